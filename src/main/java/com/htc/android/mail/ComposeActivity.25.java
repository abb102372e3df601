package com.htc.android.mail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {

	/**
	 * Holds the column names read by getColumnIndexOrThrow in queryContactsForItems. Removing one
	 * makes that lookup throw, and the catch then drops the whole batch.
	 */
	public static final String[] CONTACT_PROJECTION = { 
		"display_name", 
		"data1", 
		"_id", 
		"data2", 
		"contact_id", "photo_id" 
	};
	
	/**
	 * Static fields, so one pending result is shared by every ComposeActivity instance in the
	 * process.
	 */
	private static class ComposeLaunchState {
	    
	    public static boolean hasPendingResult = false;
	    
        public static int pendingRequestCode = -1;
        
        public static int pendingResultCode = -1;
        
        public static Intent pendingData = null;
    }
	
	/**
	 * Looks up contacts for the given recipient items off the UI thread, then hands the built
	 * receivers to the compose handler.
	 */
	private class InsertKeyEventRecipientTask extends AsyncTask<Void,Void, Void> {
		private WeakReference<Handler> handlerRef;
		private ArrayList<ReceiverList> receivers;
		private ArrayList<Rfc822Token> items;

		public InsertKeyEventRecipientTask(final ArrayList<Rfc822Token> items,
				final WeakReference<Handler> handler) {
			// Held weakly so a pending task does not keep the handler alive. If it has been
			// collected, the result is dropped.
			this.handlerRef = handler;
			this.receivers = new ArrayList<ReceiverList>();
			this.items = items;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (DebugFlags.debugLog) {
				Logger.debug("ComposeActivity", "InsertKeyEventRecipientTask, doInBackground");
			}
			// A null or empty items list skips the contact query entirely, and an empty receivers
			// list is posted.
			if (this.items != null && this.items.size() > 0) {
				final ArrayList<ReceiverList> contactList = this.queryContactsForItems();
				final int listSize = this.items.size();
				final int contactSize = (contactList != null) ? contactList.size() : 0;

				for (int i = 0; i < listSize; i++) {
					// Null entries are skipped, so receivers can be shorter than items.
					if (this.items.get(i) != null) {
						// Each item starts with -1 ids and keeps them when no contact address
						// matches.
						final ReceiverList receiver = new ReceiverList(
								-1L,
								this.items.get(i).name,
								this.items.get(i).address,
								-1L,
								-1L);
						for (int j = 0; j < contactSize; j++) {
							// The first contact with a case-insensitively equal address wins. Its
							// b, c and f are copied onto the receiver.
							if (this.items.get(i).address
									.compareToIgnoreCase(contactList.get(j).e) == 0) {
								receiver.b = contactList.get(j).b;
								receiver.c = contactList.get(j).c;
								receiver.f = contactList.get(j).f;
								break;
							}
						}
						this.receivers.add(receiver);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void params) {
			if (DebugFlags.debugLog) {
				Logger.debug("ComposeActivity", "InsertKeyEventRecipientTask, onPostExecute");
			}
			if (this.handlerRef != null) {
				// The handler behind the reference must be a ComposeHandler, or this cast throws
				// on the UI thread.
				final ComposeHandler handler = (ComposeHandler) this.handlerRef.get();
				if (handler != null) {
					handler.postAddReceivers(this.receivers);
				}
			}
		}

		@Override
		protected void onCancelled(Void params) {
			if (DebugFlags.debugLog) {
				Logger.debug("ComposeActivity", "InsertKeyEventRecipientTask, onCancelled");
			}
		}

		// Looks up the contact data of the items' addresses, 200 addresses per query step.
		private ArrayList<ReceiverList> queryContactsForItems() {
			Cursor cur = null;
			ArrayList<String> addressList = new ArrayList<String>();
			final int listSize = this.items.size();
			final ArrayList<ReceiverList> queryReceivers = new ArrayList<ReceiverList>();
			final int loopCount = (listSize / 200) + 1;
			final int eachLimit = listSize % 200;
			// Batches cover items in slices of 200. For 450 items: loopCount = 3, ranges 0–200,
			// 200–400, 400–450. For 150 items: loopCount = 1, range 0–150 from eachLimit. For
			// exactly 200 items: loopCount = 2, and the second range is 200–200, so it adds
			// nothing.
			for (int i = 0, start = 0, end = 0; i < loopCount; i++) {
				if (loopCount > 1) {
					start = (i * 200);
					end = ((i == (loopCount - 1)) ? listSize : ((i + 1) * 200));
				} else {
					start = 0;
					end = eachLimit;
				}

				for (int j = start; j < end; j++) {
					addressList.add(this.items.get(j).address);
				}
				final String[] addressArr = addressList.toArray(new String[addressList.size()]);
				// The same addressArr is passed as selection arguments, so the IN list must carry
				// one placeholder per address for the arguments to line up.
				final String selection = this.buildLookupSelection(addressArr);
				try {
					cur = ComposeActivity.this.getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							CONTACT_PROJECTION,
							selection,
							addressArr,
							null);
					if ((cur != null) && (cur.getCount() != 0)) {
						while (cur.moveToNext()) {
							final String name = cur.getString(cur
									.getColumnIndexOrThrow("display_name"));
							final String address = cur.getString(cur
									.getColumnIndexOrThrow("data1"));
							final String contactId = cur.getString(cur
									.getColumnIndexOrThrow("contact_id"));
							final long photoId = cur.getLong(cur
									.getColumnIndexOrThrow("photo_id"));
							final long dataId = cur.getLong(cur
									.getColumnIndexOrThrow("_id"));
							// Stays -1 when contact_id is not a number that parses as an int. The
							// receiver is still added with that id.
							long id = -1;
							try {
								id = Integer.parseInt(contactId);
							} catch (final NumberFormatException ex) {
								Logger.warn(
										"ComposeActivity",
										"batchQueryInsertContacts> get NumberFormatException exception in inputContactList()>"
												+ ex);
							}

							// The parsed contact id fills both the first and the last argument.
							// The data row _id goes in between.
							final ReceiverList receiver = new ReceiverList(id, name, address,
									dataId, id);
							queryReceivers.add(receiver);
						}
					}
				} catch (final Exception ex) {
					ex.printStackTrace();
				} finally {
					// Closed in finally so each batch's cursor is released even when reading a row
					// throws.
					if (cur != null) {
						ComposeActivity.this.closeCursor(cur);
					}
				}
			}
			return queryReceivers;
		}

		private String buildLookupSelection(String[] addrList) {
			final StringBuffer selection = new StringBuffer();
			// The stored address is lower-cased before the IN match. The later pairing in
			// doInBackground also ignores case.
			selection.append("lower(").append("data1").append(") IN (");
			selection.append(DeviceUtils.toSqlList(addrList)).append(")");
			return selection.toString();
		}
	}

	class RecipientAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public RecipientAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a row only when no recycled view is given. Icons are chosen by row position.
         */
        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = ComposeActivity.RecipientAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Positions 0 and 1 set an icon. Other positions leave the icon view
                	// untouched.
                	switch (position) {
                    case 0:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_document);
                        break;
                    case 1:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_document);
                        break;
                    default:
                    	break;
                	}
                }
            }
            return contentView;
        }
    }

	class AttachmentInfo {
		String displayName;
		String displayName2;
		long contactId;
		long size;
		long dataId;

		private AttachmentInfo() {}
	}

	/**
	 * Outcome of an attachment size check against a custom size or the SMTP limit.
	 */
	private enum SizeCheckResult {
		OK,
		LARGER_THAN_CUSTOM_SIZE,
		LARGER_THAN_SMTP_LIMIT
	}

	/**
	 * Carries attachment URIs and a result intent. dirty marks that the data changed.
	 */
	class ActivityResultData {
		public Uri[] attachmentUris = null;
		public Intent resultIntent = null;
		public boolean dirty = false;

		private ActivityResultData() {}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive.
	 */
	public static class PickMailHandler extends Handler {
		private final WeakReference<ComposeActivity> activityRef;

		public PickMailHandler(ComposeActivity activity) {
			this.activityRef = new WeakReference<ComposeActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (DebugFlags.debugLog) {
				Logger.debug("ComposeActivity", "handleMessage>" + msg.what);
			}
			final ComposeActivity activity = this.activityRef.get();
			if (activity != null) {
				// Messages arriving after the activity is finishing or cancelled are ignored.
				if (activity.isFinishing() || activity.cancelled) {
					if (DebugFlags.debugLog) {
						Logger.debug("ComposeActivity", "ComposeActivity is finishing");
					}
					return;
				}

				switch (msg.what) {
				case 1:
					if (DebugFlags.debugLog) {
						Logger.debug("ComposeActivity", "pickMail>ACTION_GET_CONTENT  03261142");
					}
					new Intent();
					Intent getContact = new Intent(Intent.ACTION_GET_CONTENT);
					getContact.setPackage("com.htc.contacts");
					getContact.putExtra("Protocol", 4);
					getContact.setType("vnd.android.cursor.dir/email_v2");

					// For what 1, msg.obj must be a non-null ArrayList of Bundles. Any other type
					// fails at the cast or the toArray call.
					ArrayList<Bundle> frequencyContacts = (ArrayList<Bundle>) msg.obj;
					Bundle[] saveParcels = new Bundle[frequencyContacts.size()];
					frequencyContacts.toArray(saveParcels);
					getContact.putExtra("frequency_contact_data", saveParcels);

					// The query extra is only added when htmlText is set.
					if (activity.htmlText != null) {
						getContact.putExtra("query", activity.htmlText);
					}

					Intent pickContact = new Intent(Intent.ACTION_PICK);
					pickContact.setType("vnd.android.cursor.dir/email_v2");

					// Both intents go to startContactPicker together with the request codes 17 and
					// 35.
					activity.startContactPicker(getContact, pickContact, 17, 35);
					break;

				default:
					Logger.debug("ComposeActivity", "handleMessage(" + msg.what + ")");
					break;
				}
			}
		}
	}

	class AudioMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public AudioMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = AudioMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Position 0 shows the voice recorder icon, 1 the music icon, and other rows
                	// are left untouched.
                	switch (position) {
                    case 0:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_voice_recorder);
                        break;
                    case 1:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_music);
                        break;
                    default:
                    	break;
                	}
                }
            }
            return contentView;
        }
    }
	
	class VideoMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public VideoMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = VideoMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Position 0 shows the camcorder icon, 1 the video icon, and other rows are
                	// left untouched.
                	switch (position) {
                    case 0:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_camcorder);
                        break;
                    case 1:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_video);
                        break;
                    default:
                    	break;
                	}
                }
            }
            return contentView;
        }
    }
	
	class ImageMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public ImageMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = ImageMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Positions 0 to 2 map to camera, albums and drawing board. Later rows are
                	// left untouched.
                	switch (position) {
                    case 0:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_camera);
                        break;
                    case 1:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_albums);
                        break;
                    case 2:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_drawing_board);
                        break;
                    default:
                    	break;
                	}
                }
            }
            return contentView;
        }
    }
	
	class PictureMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public PictureMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = PictureMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Positions 0 to 2 map to camera, albums and drawing board. Later rows are
                	// left untouched.
                	switch (position) {
                    case 0:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_camera);
                        break;
                    case 1:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_albums);
                        break;
                    case 2:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_drawing_board);
                        break;
                    default:
                    	break;
                	}
                }
            }
            return contentView;
        }
    }
	
	/**
	 * Rows are matched against the activity's index fields, not fixed positions, so the menu order
	 * can vary.
	 */
	class AttachMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public AttachMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = AttachMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// The position fields must be assigned before the list is shown. If two fields
                	// hold the same position, the earlier branch wins.
                	if (position == albumsIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_albums);
                	} else if (position == videoIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_video);
                	} else if (position == chinaFooterTop) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_music);
                	} else if (position == appShareIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_share);
                	} else if (position == gpsIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_gps);
                	} else if (position == documentIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_document);
                	} else if (position == attachmentCount2) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_people);
                	} else if (position == calendarIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_calendar);
                	} else if (position == dummyHeight) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_folder);
                	}
                }
            }
            return contentView;
        }
    }

	com.htc.lib1.cc.widget.cf popupWindow;

	private int albumsIndex;

	private int videoIndex;

	private int chinaFooterTop;

	private int appShareIndex;

	private int gpsIndex;

	private int documentIndex;

	private int attachmentCount2;

	private int calendarIndex;
	
	private int dummyHeight;
	
	int composeState;

	public boolean cancelled;

	DialogInterface.OnClickListener dialogClickListener;

	ReceiverList receiverList;

	HtcAutoCompleteTextView bccField;

	EmailAddressAdapter accountHolder;
	
	int mode;
	
    String htmlText;
	
	HtcImageButton attachButton3;
	
	private HtcRimButton addButton;
	
	private HtcRimButton saveButton;
}

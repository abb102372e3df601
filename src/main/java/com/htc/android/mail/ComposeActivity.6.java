package com.htc.android.mail;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.RecipientCommonUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachSwitchSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

public class ComposeActivity extends MailActivity {

    ReceiverList receiverList;
    private MultiMailAddressTask loadReplyTask;
    private long lastSavedTime;
    boolean attachmentsFull;
    int mode;
    private boolean fromIntent = false;

    HtcEditText mMeetingLocation;

    private int gpsIndex;

    Time mTime;

    ComposeEditorListener bodyEditor;
    HtcEditText subjectText;
    private InsertImageTask bodyLoadTask = null;
    private Uri attachmentUri = null;
    private int attachmentCount2;
    private int cursorPosition;

    EmailAddressAdapter accountHolder;
    private SeparatorCursorAdapter attachmentBar;
    SmartCommandHelper attachmentHolder;

    Account account;

    ActivityResultData mSendState = new ActivityResultData();

    SlideAnimationLayout slideLayout;

    HtcAutoCompleteTextView bccField;

    private ToastUtil toaster;
    Boolean isDirtyFlag;
    com.htc.lib1.cc.widget.cf htcWidget;
    Attachment attachment;
    ArrayList<com.htc.lib1.HtcCalendarFramework.util.calendar.a_2> calendarItems;

    private static boolean inlineEditing = true;

    public static final String[] CONTACT_PROJECTION = { "display_name", "data1",
            "_id", "data2", "contact_id",
            "photo_id" };

    RecipientBlock toBlock;
    RecipientBlock ccBlock;
    RecipientBlock bccBlock;

    boolean isCcVisible;

    private AttachSwitchSimpleListItem attachSwitch;

    private GoogleContactPickerTask draftTask;

    private CertificateErrorNotificationTask attachTask;

    AttachmentHandler attachmentAdapter;

    private ContactPickerTask contactTask;

    RecipientAdapter recipientAdapter;

    private Handler mMainHandler;

    int attachmentCount;

    WeakReference<Handler> handlerRef;

    /**
     * These static fields hold one pending activity result at a time. Storing a second result
     * overwrites the first.
     */
    private static class ComposeLaunchState {
        public static boolean hasPendingResult = false;
        public static int pendingRequestCode = -1;
        public static int pendingResultCode = -1;
        public static Intent pendingData = null;
    }

    /**
     * A result parked in ComposeLaunchState is replayed once and the flag is then cleared. The
     * static fields live outside any single activity instance, so a result kept there can be
     * applied by a later instance.
     */
    private void applyPendingResult() {
        if (ComposeLaunchState.hasPendingResult) {
            handleActivityResult2(ComposeLaunchState.pendingRequestCode, ComposeLaunchState.pendingResultCode, ComposeLaunchState.pendingData);
            ComposeLaunchState.hasPendingResult = false;
        }
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 90) {
            if (resultCode == 103) {
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "COMPOSE_NEW_ACCOUNT_OK>");
                }
                Intent intent = getIntent();
                if (intent != null) {
                    long accountId = -1L;
                    if (data != null) {
                        accountId = data.getLongExtra("accountID", -1);
                    }
                    // The returned account id is written into the relaunch intent only when it
                    // differs from the current one. If data is null, the id becomes -1.
                    if (accountId != intent.getLongExtra("accountID", -1)) {
                        intent.putExtra("accountID", accountId);
                    }

                    // FLAG_ACTIVITY_CLEAR_TOP relaunches compose with the chosen account on top of
                    // the existing task. Then this instance exits.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // The activity exits on both outcomes. When the new-account flow gives no result
                // 103, a toast is shown first.
                exitComposeActivity();
            } else {
                toaster.showToast(getText(R.string.compose_none_account_trynewone), Toast.LENGTH_SHORT);
                exitComposeActivity();
            }
        }
    }

    private void handleActivityResult2(int requestCode, int resultCode, Intent data) {
        // The dirty flag is cleared at the start of every result, and only the branches that reach
        // markChanged() set the draft as changed again.
        isDirtyFlag = false;
        if (requestCode == 8) {
            if (resultCode == RESULT_OK && data != null) {
                long accountId = data.getLongExtra("accountId", -1);
                if (accountId != -1) {
                    changeAccount(accountId);
                }
            }
        // checking for activity result from contaPicker.
        } else if (17 == requestCode) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS>" + resultCode + "," + data);
            }
            if (RESULT_OK == resultCode && data != null) {
                ArrayList<Integer> peopleS = new ArrayList<Integer>();
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> addrList = new ArrayList<String>();
                ArrayList<String> groupLookupKeyList = new ArrayList<String>();
                ArrayList<String> frequentList = new ArrayList<String>();
                // Without a selection list the empty frequentList is passed in its place, so the
                // picker task never receives a null list.
                ArrayList tmpArr = data.getParcelableArrayListExtra("extra_selection_list");
                if (tmpArr == null) {
                    if (DebugFlags.debugLog) {
						Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS> missing frequent contact data");
					}
                    tmpArr = frequentList;
                }

                ArrayList<String> nameList2 = data.getStringArrayListExtra("cd_pickname");
                ArrayList<String> addrList2 = data.getStringArrayListExtra("cd_pickmailaddress");
                // Names and addresses are only taken when both lists exist and have the same
                // length, because they are paired by index. If they do not match, both are
                // dropped.
                if (nameList2 != null && addrList2 != null && nameList2.size() == addrList2.size()) {
                    nameList.addAll(nameList2);
                    addrList.addAll(addrList2);
                } else if (DebugFlags.debugLog) {
					Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS> missing server contact data");
				}

                ArrayList<Integer> peopleS2 = data.getIntegerArrayListExtra("mail_pickmId");
                if (peopleS2 != null) {
                    peopleS.addAll(peopleS2);
                } else if (DebugFlags.debugLog) {
					Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS> missing local contact data");
				}

                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "peopleS>" + peopleS + "," + nameList + "," + addrList);
                }
                if (DebugFlags.debugLog) {
                    if (peopleS != null) {
						Logger.debug(ComposeActivity.class.getSimpleName(), "peopleS>" + peopleS.size());
					}
                    if (nameList != null) {
						Logger.debug(ComposeActivity.class.getSimpleName(), "nameList>" + nameList.size());
					}
                }
                
                // groupLookupKeyList is always empty here. It is passed along only to fill the
                // task's parameter.
                contactTask = new ContactPickerTask(attachmentAdapter, peopleS, nameList, addrList, groupLookupKeyList, tmpArr);
                contactTask.execute();
                markChanged();
            }
        } else if (35 == requestCode) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS>" + resultCode + "," + data);
            }
            if (null != data && RESULT_OK == resultCode) {
                Uri uri = data.getData();
                if (null != uri) {
                    draftTask = new GoogleContactPickerTask(uri, handlerRef, this);
                    draftTask.execute();
                }
            }
        } else if (34 == requestCode && RESULT_OK == resultCode) {
            if (null != mMeetingLocation) {
                if (null == data) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_LOCATION_PICKER> data is null");
                    }
                } else {
                    String addr = data.getStringExtra("RETURN_ADDRESS");
                    String lat = data.getStringExtra("RETURN_LATITUDE_TEXT");
                    String lon = data.getStringExtra("RETURN_LONGITUDE_TEXT");
                    String url = data.getStringExtra("RETURN_URL");
                    int type = data.getIntExtra("RETURN_TYPE", 0);
                    if (DebugFlags.featureFlagB) {
                        Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_LOCATION_PICKER> mReturnType : " + type + ", address : " + addr + ", geo : {" + lat + "," + lon + "}, url : " + url);
                    }
                    // The location falls back in this order: address, then "{lon,lat}", then the
                    // URL, then an empty string. For example, lat "25.0" and lon "121.5" with no
                    // address give "{121.5,25.0}". Note that longitude comes first here, while the
                    // body insertion below puts latitude first.
                    if (TextUtils.isEmpty(addr)) {
                        if (!(TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon))) {
                            addr = "{" + lon + "," + lat + "}";
                        } else if (!TextUtils.isEmpty(url)) {
                            addr = url;
                        } else {
                            addr = "";
                        }
                    }
                    mMeetingLocation.setText(addr);
                }
            } else if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_LOCATION_PICKER> meeting text is not ready");
            }
        } else if (19 == requestCode && RESULT_OK == resultCode) {
            // Unlike the meeting-location branch, data is not checked for null before it is read
            // here.
            int returnType = data.getIntExtra("RETURN_TYPE", 0);
            String lat = data.getStringExtra("RETURN_LATITUDE_TEXT");
            String lon = data.getStringExtra("RETURN_LONGITUDE_TEXT");
            String addr = data.getStringExtra("RETURN_ADDRESS");
            String url = data.getStringExtra("RETURN_URL");

            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "ReturnType: " + returnType);
            }
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "lat: " + lat);
            }
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "lon: " + lon);
            }
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "address: " + addr);
            }
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "url: " + url);
            }
            String insertString = "";
            // Type 0 inserts only coordinates. Type 1 adds ", address" after them. Types 2 and 255
            // prefer the URL. If the URL is empty but an address exists, the address alone is
            // inserted.
            switch (returnType) {
                case 0:
                    if (lat != null && lon != null) {
                        insertString = getString(R.string.htc_type_location) + ":{" + lat + "," + lon + "}";
                    }
                    break;
                case 1:
                    if (lat != null && lon != null) {
                        insertString = getString(R.string.htc_type_location) + ":{" + lat + "," + lon + "}";
                    }
                    if (addr != null) {
                        insertString += ", " + addr;
                    }
                    break;
                case 2:
                case 255:
                    // This condition is also true when addr is null and url is null, which gives a
                    // label followed by "null".
                    if (url != null && url.length() != 0 || addr == null) {
                        insertString = getString(R.string.htc_type_url) + ": " + url;
                        if (addr != null) {
                            insertString += ", " + addr;
                        }
                        break;
                    }
                    // This is reached only when addr is non-null and url is null or empty.
                    insertString = addr;
                    break;
                default:
                    break;
            }
            // Nothing is inserted when every source is missing. Text is also left out when
            // insertString is an empty address.
            if (insertString.length() > 0) {
                insertTextIntoBody(insertString);
            }
        } else if (20 == requestCode && RESULT_OK == resultCode) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_ATTACH_APP_RECOMMENDATION>");
            }
            if (null != data) {
                String appRecommendation = data.getStringExtra("RETURN_SELECTION_TEXT");
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "appRecommendation>" + appRecommendation);
                }
                if (null != bodyEditor) {
                    // The text extra is read without a null check, and a null value would fail on
                    // length().
                    if (appRecommendation.length() > 0) {
                        insertTextIntoBody(appRecommendation);
                    }
                    String appRecommendationSubject = data.getStringExtra("com.htc.appsharing.intent.extra.SUBJECT_FOR_MAIL");
                    if (appRecommendationSubject != null) {
                        // The subject is the account name with the shared subject appended
                        // directly, with no separator between them.
                        String emailSubject = account.getName() + appRecommendationSubject;
                        subjectText.setText(emailSubject);
                    }
                }
            }
        } else if (21 == requestCode && RESULT_OK == resultCode) {
            // The count defaults to 1, so a result with no "result_num" still reads the first
            // entry. A count of zero or less is clamped to 0, so nothing is attached.
            int count = data.getIntExtra("result_num", 1);
            if (count <= 0) {
				count = 0;
			}
            Logger.debug(ComposeActivity.class.getSimpleName(), "result attach vcard count>" + count);
            for (int tmpPosition = 0; tmpPosition < count; tmpPosition++) {
                byte[] bytes;
                String fileName;
                // The first vCard is stored under the plain keys "result" and "name". Later
                // entries add their index, as in "result1" and "name1".
                if (tmpPosition == 0) {
                    bytes = data.getByteArrayExtra("result");
                    fileName = data.getStringExtra("name");
                } else {
                    bytes = data.getByteArrayExtra("result" + tmpPosition);
                    fileName = data.getStringExtra("name" + tmpPosition);
                }
                // The first empty or missing entry ends the whole method. Cards before it stay
                // attached, and cards after it are skipped.
                if (null == bytes || bytes.length == 0) {
                    return;
                }

                if (fileName != null) {
                    if (fileName.length() == 0) {
                        // An empty or null name becomes "Unnamed" plus the current attachment
                        // count. For example, "Unnamed3" is made safe and then becomes
                        // "Unnamed3.vcf".
                        fileName = "Unnamed" + attachmentCount;
                    }
                } else {
                    fileName = "Unnamed" + attachmentCount;
                }
                fileName = MailUtils.toSafeFileName(fileName);
                fileName = fileName + ".vcf";

                try {
                    String tmpFilePath = saveBytesToFile(bytes, fileName);
                    // A random UUID prefix keeps the stored name unique when two attachments share
                    // a file name.
                    String uuidName = UUID.randomUUID().toString() + fileName;
                    addMedia(0, "text/x-vcard", tmpFilePath, fileName, uuidName, null, false, null, null, null, -1);
                    setAttachSwitch(attachmentCount, attachmentsFull);
                } catch (Exception e) {
                    Logger.error(ComposeActivity.class.getSimpleName(), "ioe>" + e);
                }
            }
        } else if (22 == requestCode && RESULT_OK == resultCode) {
            // eventUri is built from the id even when the id is the -1 default. It is not used
            // further in this branch.
            long eventId = data.getLongExtra("event_id", -1);
            String vcs = data.getStringExtra("vcalendar");

            if (null != vcs) {
                String title = data.getStringExtra(CalendarContract.Events.TITLE);
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "vcs>>event_title>" + title);
                }

                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

                // A missing or empty event title falls back to "unknown", which gives
                // "unknown.vcs".
                if (title == null || title.equals("")) {
                    title = "unknown";
                }
                String tmpFileName = MailUtils.toSafeFileName(title);
                String tmpFileName2 = tmpFileName + ".vcs";

                try {
                    String tmpFilePath = writeCalendarFile(vcs, tmpFileName2);
                    String uuidName = UUID.randomUUID().toString() + tmpFileName2;
                    addMedia(0, "text/x-vcalendar", tmpFilePath, tmpFileName2, uuidName, null, false, null, null, null, -1);
                    setAttachSwitch(attachmentCount, attachmentsFull);
                } catch (Exception e) {
                    Logger.error(ComposeActivity.class.getSimpleName(), "ioe>" + e);
                }
            }
        } else if (requestCode == 23 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> pickedList = data.getStringArrayListExtra("SELECTED_TITLE");
            // The group key and name are read from the field receiverList, which is separate from
            // any list returned in data.
            String groupKey = receiverList.f;
            String groupName = receiverList.e;

            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "@@ composeactivity onActivityResult> REQUEST_EDIT_CONTACT_GROUP");
            }

            // The group update is posted to the main handler instead of being run inline.
            mMainHandler.post(new ContactGroupUpdateTask(
                    this,
                    pickedList,
                    groupKey,
                    groupName
                    ));
        } else if (requestCode == 24 && data != null) {
            // need_reload defaults to true, so all three blocks are replaced unless the caller
            // sets it to false.
            if (data.getBooleanExtra("need_reload", true)) {
                setRecipients(0, (ArrayList<ReceiverList>)data.getExtras().get("arg_to"));
                setRecipients(1, (ArrayList<ReceiverList>)data.getExtras().get("arg_cc"));
                setRecipients(2, (ArrayList<ReceiverList>)data.getExtras().get("arg_bcc"));
            }
        } else if (requestCode == 28 || requestCode == 29 || requestCode == 30) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "insert image> " + requestCode + ", " + resultCode + ", " + data);
            }
            if (RESULT_OK != resultCode) {
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "insert image error> result not ok");
                }
            } else {
                // Image sources are gathered in this order: the "fileUri" extra, the data URI,
                // then EXTRA_STREAM. Duplicates are not removed.
                ArrayList<Uri> list = new ArrayList<Uri>();
                if (data != null) {
                    Uri fileUri = data.getParcelableExtra("fileUri");
                    if (fileUri != null) {
                        list.add(fileUri);
                    }

                    Uri uri = data.getData();
                    if (uri != null) {
                        list.add(uri);
                    }

                    ArrayList<Uri> streams = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (streams != null) {
                        int size = streams.size();
                        if (DebugFlags.debugLog) {
                            Logger.debug(ComposeActivity.class.getSimpleName(), "list : " + size);
                        }
                        for (int i = 0; i < size; ++i) {
                            list.add(streams.get(i));
                        }
                    }
                }
                // The URI kept when the picker was launched is used only if the result carried no
                // URI. It is then cleared so a later result cannot reuse it.
                if (list.isEmpty() && attachmentUri != null) {
                    list.add(attachmentUri);
                }
                bodyLoadTask = new InsertImageTask(handlerRef, list);
                bodyLoadTask.execute();
                attachmentUri = null;
            }
        } else if (requestCode == 31) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_REDRAW_IMAGE> " + requestCode + ", " + resultCode + ", " + data);
            }
            if (RESULT_OK != resultCode) {
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "redraw image error> result not ok");
                }
            } else {
                if (data == null) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(ComposeActivity.class.getSimpleName(), "redraw image error> data is null");
                    }
                } else {
                    Uri uri = (Uri)data.getParcelableExtra("fileUri");
                    if (uri == null) {
                        if (DebugFlags.debugLog) {
                            Logger.debug(ComposeActivity.class.getSimpleName(), "redraw image error> uri is null");
                        }
                    } else {
                        attachmentAdapter.postUpdateQuoted(uri.toString());
                        if (DebugFlags.featureFlagB) {
                            Logger.debug(ComposeActivity.class.getSimpleName(), "redraw image>" + inlineEditing + "," + uri.toString());
                        }
                    }
                }
            }
        } else if (requestCode == 32) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_REPLACE_IMAGE> " + requestCode + ", " + resultCode + ", " + data);
            }
            if (RESULT_OK != resultCode) {
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "replace image error> result not ok" + requestCode + "," + data);
                }
            } else {
                if (data == null) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(ComposeActivity.class.getSimpleName(), "replace image error> data is null");
                    }
                } else {
                    Uri uri = data.getData();
                    if (uri == null) {
                        if (DebugFlags.debugLog) {
                            Logger.debug(ComposeActivity.class.getSimpleName(), "replace image error> uri is null");
                        }
                    } else {
                        // The image is replaced on its own named thread instead of an AsyncTask.
                        Thread thread = new Thread(new ReplaceImageTask(this, uri), "ReplaceImageThread");
                        thread.start();
                    }
                }
            }
        } else {
            // Every request code not handled above, including success and failure alike, goes to
            // the media handler.
            handleMediaResult(requestCode, resultCode, data);
        }
    }

    private void setRecipients(int mode, ArrayList<ReceiverList> recipients) {
        // The cc and bcc blocks are created lazily, so they must exist before any mode can
        // reference them.
        if (null == ccBlock || null == bccBlock) {
            initCcBccBlock();
        }

        switch (mode) {
            case 0:
                ComposeRecipientUtil.setReceivers(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), recipients);
                break;

            case 1:
                ComposeRecipientUtil.setReceivers(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()), recipients);
                break;

            case 2:
                ComposeRecipientUtil.setReceivers(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()), recipients);
                break;
        }

        // The To area is hidden when it ends up empty. Setting cc or bcc instead forces the cc/bcc
        // section to show.
        if (mode == 0) {
            ArrayList<ReceiverList> toList = getReceiversForBlock(0);
            if (toList == null || toList.size() <= 0) {
                ComposeRecipientUtil.setAreaVisibility(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), View.GONE);
            } else {
                ComposeRecipientUtil.setAreaVisibility(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), View.VISIBLE);
            }
        } else {
            if (isCcVisible == false) {
                toggleCcVisibility();
            }
        }
        markChanged();
    }

    // for multiple contacts, parsing multi mail addresses
    private void setMultiMailAddresses(String addrs) {
        // parse addresses, then show
        if (addrs != null && addrs.length() != 0) {
            ArrayList<Rfc822Token> addresses = AddressParser.parseAddresses(addrs, false);
            if (addresses != null && addresses.size() > 0) {
                loadReplyTask = new MultiMailAddressTask(addresses, handlerRef);
                loadReplyTask.execute();
            }
        } else if (DebugFlags.debugLog) {
            Logger.debug(ComposeActivity.class.getSimpleName(), "setMultiMailSapphire> addr is null or empty.");
        }
    }

    private void addRecipient(String mail, String displayName, long id, long subId) {
        // The current time in milliseconds is passed as the first ReceiverList argument for each
        // new entry.
        ReceiverList receiverList = new ReceiverList(System.currentTimeMillis(), displayName, mail, subId, id);

        // Only modes 1 and 2 need the cc/bcc blocks. The To block is assumed to already exist.
        if (getComposeMode() == 1 || getComposeMode() == 2) {
            initCcBccBlock();
        }

        // Any mode other than 0, 1 or 2 adds nothing, but the draft is still marked as changed.
        switch (getComposeMode()) {
            case 0: {
                ComposeRecipientUtil.addReceiver(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), receiverList, fromIntent);
                break;
            }
            case 1: {
                ComposeRecipientUtil.addReceiver(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()), receiverList, fromIntent);
                break;
            }
            case 2: {
                ComposeRecipientUtil.addReceiver(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()), receiverList, fromIntent);
                break;
            }
        }
        markChanged();
    }

	private void parseAndSetRecipients(String recipients) {
		ArrayList<ReceiverList> receivers = null;
		// Semicolons become commas before parsing, so "a@x;b@y" is parsed the same way as
		// "a@x,b@y".
		recipients = recipients.replaceAll(";", ",");
		if (getComposeMode() == 1
				|| getComposeMode() == 2) {
			initCcBccBlock();
		}
		ArrayList<Rfc822Token> addressList = Rfc822Token
				.parse(recipients);

		// With no account, or an account whose delete flag is 1, this returns before any recipient
		// is added and the draft is not marked as changed, even though the address list was
		// already parsed.
		if (account == null || account.getDeleteFlag() == 1) {
			return;
		}
		// The null check here comes too late to matter, because replaceAll has already run on
		// recipients.
		if (recipients != null && recipients.length() > 0) {
			receivers = new ArrayList<ReceiverList>();
			RecipientCommonUtil.appendAccountDomain(account, addressList,
					receivers);
			// receivers is always non-null at this point, so only the size check can skip the add.
			if (receivers != null && receivers.size() > 0) {
				addRecipients(getComposeMode(), receivers);
			}
			markChanged();
		}
	}

    private void addRecipients(int mode, ArrayList<ReceiverList> recipients) {
        if (DebugFlags.debugLog) {
            Logger.debug(ComposeActivity.class.getSimpleName(), "setMultipleReceivers>" + mode);
        }
        if (mode == 1 || mode == 2) {
            initCcBccBlock();
        }

        switch (mode) {
            case 0: {
                ComposeRecipientUtil.addReceivers(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), recipients, fromIntent);
                break;
            }
            case 1: {
                ComposeRecipientUtil.addReceivers(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()), recipients, fromIntent);
                break;
            }
            case 2: {
                ComposeRecipientUtil.addReceivers(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()), recipients, fromIntent);
                break;
            }
        }
        markChanged();
    }

    /**
     * This returns the view's parent, which is what the slide layout removes. A null view is
     * passed through unchanged.
     */
    private View findAttachmentParent(View view) {
        if (view != null) {
			return (View)view.getParent();
		} else {
			return view;
		}
    }

    private void onItemClicked(View v) {
        if (DebugFlags.debugLog) {
            Logger.debug(ComposeActivity.class.getSimpleName(), "removeAttachment> " + v);
        }

        if (null == attachSwitch) {
            if (DebugFlags.debugLog) {
                Logger.error(ComposeActivity.class.getSimpleName(), "container1 empty");
            }
        } else {
            slideLayout.removeChildAnimated(findAttachmentParent(v));
            // The size of the attachment field is subtracted from lastSavedTime. This pairs a size
            // with a time field.
            lastSavedTime -= attachment.actualSize;

            // The count is lowered before the holder refresh and the switch update, so both of
            // them see the new total.
            attachmentCount--;
            attachmentHolder.refresh();
            setAttachSwitch(attachmentCount, attachmentsFull);

            markChanged();
        }
    }
}

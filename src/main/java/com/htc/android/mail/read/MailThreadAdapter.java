/*
 * Drives a threaded mail read screen that renders every message of a thread into one web view,
 * with native views laid over placeholder divs in the page. The message list given to setMailItems
 * is addressed by list position, which doubles as the item id; one position at a time is marked
 * expanded, and the last two expanded positions keep their loaded detail. prepareWebViewContent
 * writes HTML whose div heights match the overlay views, prepareViewAdapter2 refills the overlay
 * adapter in the same order, and getItemView hands the list view an expand or collapse view per
 * position. Header clicks toggle expansion, run JavaScript in the page and re-position the
 * overlays.
 */
package com.htc.android.mail.read;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.ReadThreadActivity;
import com.htc.android.mail.util.ICaller;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.util.ReadScreenUtil.MessageData;
import com.htc.android.mail.widget.MailMeetingDetailItem;
import com.htc.android.mail.widget.ReadActionListItem;
import com.htc.android.mail.widget.ReadItemHeader;
import com.htc.android.mail.widget.ReadScreenCollapseItem;
import com.htc.android.mail.widget.ReadScreenExpandItem;
import com.htc.lib1.popup.widget.ReflectUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Receives overlay visibility changes from the page and header events from item views. Item ids
 * passed around here are positions in mailItems, and Long.MIN_VALUE is the no-item value returned
 * by getExpandedItemId, getPositionByMessageId and getMessageIdByItemId.
 */
public class MailThreadAdapter implements
		ContentBuilder.ReadOverlayListener, ReadItemHeader.ItemHeaderCallback {
    private Context context;
    /**
     * Used for account lookups and mail operations, while context serves inflation, resources and
     * placeholder views.
     */
    private Context appContext;
    /**
     * Index in this list is the item id used everywhere below; entries may be null and are skipped
     * where rendering or overlays are built.
     */
    private ArrayList<ReadScreenUtil.MessageData> mailItems = null;
    /**
     * Held weakly, so get() may return null; notifyActivityRefresh checks for that, while
     * updateExpandItemActivity passes the result on as is.
     */
    private WeakReference<Handler> handlerRef;
    private WeakReference<Activity> activityRef;
    private ICaller settingsHelper;
    private ReadThreadActivity.PageListener expandCallback;
    private LayoutInflater inflater;
    private MailThreadListView listView;
    private MailThreadWebView webView;
    /**
     * Holds one entry (view type, message id) per renderable message, rebuilt by
     * prepareViewAdapter2; its count is also recorded in each collapse snapshot.
     */
    private ThreadItemAdapter overlayAdapter;
    /**
     * Folder key handed to every newly inflated expand view.
     */
    private String mailboxKey;
	
	/*
	 * expand related members.
	 */
	private LinkedList<Long> expandedIds = new LinkedList<Long>();
	/**
	 * Expand views currently attached; onExpandItemAttached clears it before adding, so it
	 * normally holds one view. The expandedIds list above holds at most one position.
	 */
	private ArrayList<ReadScreenExpandItem> expandItems = new ArrayList<ReadScreenExpandItem>();
	/**
	 * Positions expanded most recently, oldest first, capped at two by addRecentId; a position
	 * pushed out has its loaded detail cleared.
	 */
	private LinkedList<Long> recentIds = new LinkedList<Long>();
	/**
	 * Cleared by the first getItemView call and used only for logging.
	 */
	private boolean firstRender = true;
	/**
	 * Starts from the render-all-pages setting; while that setting is on, setFullExpandEnabled
	 * cannot change it.
	 */
	private boolean fullExpand = ReadThreadActivity.isRenderAllPages();
	/**
	 * Snapshot of the item just collapsed by a header click; dropped when a different message is
	 * expanded.
	 */
	private ExpandItemStatus collapseStatus = null;
	private ReadThreadActivity.ReadScreenCallback readThreadListener;
	/**
	 * Caches overlay heights so HTML placeholder divs and native overlays use the same pixel
	 * sizes.
	 */
	private HeightCache heightCache = new HeightCache();
	
    /**
     * listView must be non-null: its web view is fetched and the new overlay adapter is installed
     * on it at once, so overlays built later all go through this adapter.
     */
    public MailThreadAdapter(Context context, WeakReference<Handler> handler,
    		WeakReference<Activity> activity,  MailThreadListView listView, ICaller caller, 
    		ReadThreadActivity.PageListener callback, ReadThreadActivity.ReadScreenCallback listener) {
        super();
        this.context = context;
        this.appContext = context.getApplicationContext();
        this.handlerRef = handler;
        this.activityRef = activity;
        this.readThreadListener = listener;
        this.settingsHelper = caller;
        this.expandCallback = callback;
        this.listView = listView;
        this.webView = this.listView.getWebView();
    	this.overlayAdapter = new ThreadItemAdapter(this);
        this.listView.setOverlayAdapter(overlayAdapter);
        this.inflater = (LayoutInflater)this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
    
	public void refreshTextZoom() {
		applyTextZoom();
	}
	
	/**
	 * Text zoom follows the account of the first non-null message; with no list or no non-null
	 * entry the account stays null and DeviceUtils.getTextZoom receives null.
	 */
	private void applyTextZoom() {
		if (webView == null) {
			return;
		}
		
		Account account = null;
		if (mailItems != null) {
	        int size = mailItems.size();
	        for(int i = 0; i < size; i++) {
	            MessageData data = mailItems.get(i);
	            if(data != null) {
	            	account = AccountPool.AccountLookup.getAccountById(appContext, data.accountRef);
	            	break;
	            }
	        }
		}

		webView.getSettings().setTextZoom(DeviceUtils.getTextZoom(account));
	}
	
	/**
	 * Null items while a list exists empties that same list instead of dropping it, so a holder of
	 * getMailItems sees it empty. Otherwise the list is stored by reference, so removeMailItem
	 * later edits the caller's list too.
	 */
	public void setMailItems(String folderMailboxKey, ArrayList<ReadScreenUtil.MessageData> items) {
		if (items == null && mailItems != null ) {
     		mailItems.clear();
     	} else {
     		mailItems = items;
     	}
		
		mailboxKey = folderMailboxKey;
	}
	
	/**
	 * Returns the adapter to a blank state: expanded and recent positions cleared, overlay entries
	 * and cached overlay positions dropped, message list emptied, then the web view's action mode,
	 * network loads, rotation state and content reset. expandItems is kept; its views are
	 * re-pointed at the current handler first.
	 */
	public void resetState() {
		if (DebugFlags.debugLog) {
			Logger.d("MailThreadAdapter", "resetInfo>");
		}
		
		setInitialScaleEnabled(true);

		expandedIds.clear();
		recentIds.clear();
		
        updateExpandItemActivity();
		
		if (overlayAdapter!= null) {
			overlayAdapter.clearItems();
		} 
		
		if (listView != null) {
			if (DebugFlags.debugLog) {
				Logger.d("MailThreadAdapter", "invalidateOverlayViewGeometry>");
			}
			listView.clearOverlayPositions();
		}
		
		// Empties mailItems in place when one exists and sets the folder key to null.
		setMailItems(null, null);
		updateWebView();
		webView.blockNetworkLoads();
		webView.finishRotation();
		webView.resetWebView();
	}
	
	/**
	 * The weak handler is cast to ReadThreadActivity.MailHandler, so it must hold that type; a
	 * collected handler is skipped.
	 */
	public void notifyActivityRefresh() {
        ReadThreadActivity.MailHandler handler = (ReadThreadActivity.MailHandler)handlerRef.get();
        if (handler != null) {
        	handler.sendFinish();
        }
	}
	
	/**
	 * Example: with recentIds [3, 5], adding 7 gives [3, 5, 7], releases position 3's detail and
	 * leaves [5, 7]. An id already present changes nothing, so re-expanding 5 does not move it to
	 * the end.
	 */
	private void addRecentId(long id) {
       if(!recentIds.contains(id)) {
           recentIds.addLast(id);
           if(recentIds.size() > 2) {
               releaseItem(recentIds.getFirst());
               recentIds.removeFirst();
           }
       }
   }

   /**
    * Long.MIN_VALUE, the no-item value, is never reported as recent.
    */
   public boolean isRecentId(long id) {
       if((id != Long.MIN_VALUE) && (recentIds != null)) {
           return recentIds.contains(id);
       }
       
       return false;
   }
   
	/**
	 * Only asks the web view to finish its action mode; called before each re-render and on reset.
	 */
	public void updateWebView() {
		webView.finishActionMode();
	}
   
	public boolean isFullExpandEnabled() {
		return fullExpand;
	}
	
	/**
	 * Ignored while render-all-pages is on, keeping fullExpand at its initial value.
	 */
	public void setFullExpandEnabled(boolean enable) {
		if (!ReadThreadActivity.isRenderAllPages()) {
			fullExpand = enable;
		}
	}
	
	public void expandItem(long itemPosition, boolean isInCurrentPage) {
		expandItemWithFlags(itemPosition, isInCurrentPage, false, true);
	}
	
	public void collapseItem(long itemPosition, boolean isInCurrentPage) {
		collapseItemWithFlag(itemPosition, isInCurrentPage, true);
	}
	
	/**
	 * Does nothing unless the position is the expanded one. Every attached expand view resets its
	 * remaining button, and in a thread of two or more messages the item's show-all state is
	 * reset; a single message keeps it. refreshCurrent receives Long.MIN_VALUE, the same no-item
	 * value getExpandedItemId returns.
	 */
	public void collapseItemWithFlag(long itemPosition, boolean isInCurrentPage, boolean needToUpdateFooterBar) {
		if (containsExpandedId(itemPosition)) {
			expandedIds.remove(itemPosition);
			updateWebView();
			for (ReadScreenExpandItem expand : expandItems) {
				expand.resetRemainingButton();
			}

			if (!hasAtMostOneItem()) {
				ReadScreenUtil.MessageData data = getItemByItemId(itemPosition);
				if (data != null) {
					data.resetShowAllContent();
				}
			}
			
			if (isInCurrentPage) {
				expandCallback.refreshCurrent(Long.MIN_VALUE, needToUpdateFooterBar);
			}
		}
	}
	
	/**
	 * The single expanded position, or Long.MIN_VALUE when nothing is expanded.
	 */
	public long getExpandedItemId() {
		return (expandedIds != null && expandedIds.size() > 0) ? expandedIds.get(0) : Long.MIN_VALUE;
	}
	
	/**
	 * True for a missing list or one holding zero or one entries.
	 */
	private boolean hasAtMostOneItem() {
		return (mailItems == null || getItemCount() <= 1);
	}
	
	/**
	 * Expands the item at the given position; only one item stays expanded at a time.
	 * @param messageId position of the item to expand
	 * @param isInCurrentPage whether the item is on the current page
	 * @param isFirstLaunch true: the method called in the first render
	 * 						false: the method called by users' real operation (collapse / expand) 
	 * @param needUpdateFooterBar whether the footer bar needs an update
	 */
	public void expandItemWithFlags(long messageId, boolean isInCurrentPage, boolean isFirstLaunch, boolean needUpdateFooterBar) {
		if (DebugFlags.debugLog) {
			Logger.w("MailThreadAdapter", "setExpandItem, itemId = "+ messageId + ", isInCurrentPage: " + isInCurrentPage
					+ ", isFirstLaunch: " + isFirstLaunch + ", isNeedUpdateFooterBar: " + needUpdateFooterBar);
		}
		// The first parameter is a list position despite its name. Negative values and the
		// already-expanded position return early, so a repeated expand call neither re-renders nor
		// re-marks the item.
		if (messageId < 0 || expandedIds.contains(messageId)) {
			return;
		}
	 
	 	// 1. Put current expand id into array, only max cache 1 data.
		expandedIds.addLast(messageId);
		// Recording in recentIds may clear the detail of the position expanded two turns earlier.
		addRecentId(messageId);
		// Adding then trimming the head keeps exactly one entry: expanding 4 while 2 is open gives
		// [2, 4] then [4]. The previous position does not go through collapseItemWithFlag here, so
		// its show-all state and remaining buttons stay as they were.
		if (expandedIds.size() > 1) {
			expandedIds.removeFirst();
		}
		
		// 2. Get expand MessageData
		ReadScreenUtil.MessageData expand = getItemByItemId(messageId);
		// A position past the end still stays recorded as expanded above; only the rendering steps
		// below are skipped.
		if (expand == null) {
			if (DebugFlags.debugLog) {
				Logger.w("MailThreadAdapter", "setExpandItem, cannot find itemId");
			}
			return;
		}
		
		
		// 3. Re-render web view
		updateWebView();
		webView.blockNetworkLoads();
		// Off-page expansions only update state. On the current page the item is marked through
		// MailOperation once, with sourceFlag set to 1 first so later calls skip it, and unless
		// this is the first render the page listener refreshes around the new position.
		if (isInCurrentPage) {
			ReadScreenUtil.logReadCurrentInfo("setExpandItem", null, this);
			setFullExpandEnabled(true);
			
			if (expand.sourceFlag != 1) {
				expand.sourceFlag = 1;
				MailOperation.markUnreadMail(this.appContext, 
						0, expand.accountRef,
						expand.mailboxId, expand.messageId, expand.contentType,
						expand.isRead, expand.isFlagged);
			}
			
			if (!isFirstLaunch) {
				expandCallback.refreshCurrent(messageId, needUpdateFooterBar);
			}
		}
	}

	/**
	 * Loads content into each attached expand view that has bound data, using the current
	 * fullExpand value.
	 */
	public void loadExpandItemWebViews() {
		if (DebugFlags.debugLog) {
			Logger.d("MailThreadAdapter", "loadExpandItemWebView 1");
		}
		for (ReadScreenExpandItem expand : expandItems) {
			if (expand.mItemData != null) {
				expand.loadWebView2(false, fullExpand);
			}
		}
	}
	
	/**
	 * Reloads only the attached view bound to the given message id; other views are left alone.
	 */
	public void reloadExpandItemWebView(long messageId, boolean isToggleForThisItem) {
		if (DebugFlags.debugLog) {
			Logger.d("MailThreadAdapter", "loadExpandItemWebView 2, mExpandItemViewArray size: " + expandItems.size());
		}
		
		for (ReadScreenExpandItem expand : expandItems) {
			if (expand.mItemData != null && expand.mItemData.messageId == messageId) {
				expand.loadWebView2(isToggleForThisItem, fullExpand);		
			}
		}
	}
	
	public ExpandItemStatus getCollapseStatus() {
		return collapseStatus;
	}
	
	public void clearCollapseStatus() {
		collapseStatus = null;
	}
	
	public void setInitialScaleEnabled(boolean enable) {
		webView.setEnableDefaultInitialScale(enable);
	}
	
	public void destroyWebView() {
		listView.destroyWebView();
	}
	
	public void freeWebViewMemory() {
		listView.freeWebViewMemory();
	}
	
	/**
	 * The argument is a position, compared against the single entry of expandedIds.
	 */
	public boolean containsExpandedId(long messageId) {
		return expandedIds.contains(messageId);
	}
	
	/**
	 * Removes every entry with that message id. Entries after a removed one shift down a position,
	 * while expandedIds and recentIds are not adjusted.
	 */
	public void removeMailItem(long messageId) {
		if (mailItems != null) {
			final Iterator<MessageData> i = mailItems.iterator();
			while (i.hasNext()) {
				MessageData data = i.next();
				if (data.messageId == messageId) {
					i.remove();
				}
			}
		}
	}
	
	public void setExpandItemsStatus(boolean showImage, int fontSize) {
		for (ReadScreenExpandItem expand : expandItems) {
			expand.setFontScale(showImage, fontSize);
		}
	}
	
	/**
	 * The flag is handed to each attached expand view as its block-images setting.
	 */
	public void setExpandItemsEnabled(boolean b) {
		for (ReadScreenExpandItem expand : expandItems) {
			expand.setBlockImages(b);
		}
	}
	
	/**
	 * Same marking step as expandItemWithFlags, applied to the already expanded position, followed
	 * by a layout request on the list view; an item already at sourceFlag 1 is left alone.
	 */
	public void markExpandedItemRead() {
		long position = getExpandedItemId();
		if (position >= 0) {
			MessageData data = getItemByItemId(position);
			if (data != null && data.sourceFlag != 1) {
				data.sourceFlag = 1;
				MailOperation.markUnreadMail(appContext, 
						0, data.accountRef,
						data.mailboxId, data.messageId,
						data.contentType, data.isRead, data.isFlagged);
				requestOverlayLayout();
			}
		}
	}
	
	/**
	 * Starts fetching the rest of the expanded message only when its account is available,
	 * meetingResponse is 1, bytes remain undownloaded and no fetch is pending; the matching
	 * attached view then binds its remaining button to the data either way.
	 */
	public void loadRemainingContent() {
		long expandPos = getExpandedItemId();
		if (expandPos == Long.MIN_VALUE) {
			return;
		}
		MessageData data = getItemByItemId(expandPos);
		if (data != null) {
			// get download part
			if(ReadThreadActivity.isAccountAvailable(this.appContext, data.accountRef)
					&& data.meetingResponse == 1 && data.unDownloadedSize > 0
					&& !data.isGetRemainingPending()) {
				data.startGetRemaining(this.appContext, handlerRef, settingsHelper, false, 0);
			}
			for (ReadScreenExpandItem expand : expandItems) {
				if (expand.mItemData != null
						&& expand.mItemData.messageId == data.messageId) {
					expand.bindRemainingButton(data);
				}
			}
		} else
			if (DebugFlags.debugLog)
				Logger.d("MailThreadAdapter", "getRemaining data is null");
	}
	
	/**
	 * handlerRef.get() may be null once the handler is collected, and that null is passed to each
	 * view.
	 */
	public void updateExpandItemActivity() {
        for (ReadScreenExpandItem expand : expandItems) {
        	expand.loadContentWithHandler(handlerRef.get());
		}
	}
	
	public void requestOverlayLayout() {
		listView.requestLayout();
	}

	/**
	 * A newly attached view replaces all others, so the list then holds only that view;
	 * re-attaching a view already present changes nothing.
	 */
	public void onExpandItemAttached(ReadScreenExpandItem item) {
		if (DebugFlags.verboseCharsetLog) {
			Logger.d("MailThreadAdapter", "notifyExpandItemAttached,  mExpandItemViewArray size: " + expandItems.size());
		}
		
		if (DebugFlags.verboseCharsetLog) {
			for (View v : expandItems) {
				if (DebugFlags.verboseCharsetLog) {
					Logger.d("MailThreadAdapter", "    => current view: " + v);
				}
			}
		}
		
		if (!expandItems.contains(item)) {
			if (expandItems.size() > 0) {
				expandItems.clear();
			}
			expandItems.add(item);
		}
	}
	
	/**
	 * The last remaining view is never removed here, so expandItems keeps it until another view
	 * attaches.
	 */
	public void onExpandItemDetached(View view) {
		if (DebugFlags.verboseCharsetLog) {
			Logger.d("MailThreadAdapter", "notifyExpandItemDetached,  mExpandItemViewArray size: " + expandItems.size());
		}
		
		if (DebugFlags.verboseCharsetLog) {
			for (View v : expandItems) {
				if (DebugFlags.verboseCharsetLog) {
					Logger.d("MailThreadAdapter", "    => current view: " + v);
				}
			}
		}
		
		if (expandItems.size() > 1 && expandItems.contains(view)) {
			expandItems.remove(view);
		}
	}
	
    /**
     * Position doubles as item id. View type 0 inflates a ReadScreenExpandItem and registers it in
     * expandItems, type 1 a ReadScreenCollapseItem; a recycled view of the wrong class is returned
     * without binding.
     */
    public View getItemView(int position, View convertView, ViewGroup parent, boolean isPrepareContent) {
    	if(DebugFlags.debugLog) Logger.d("MailThreadAdapter", "getView position>>>" + position 
    			+ ", isPrepareConten: " + isPrepareContent + ", convertView: " + convertView);
    	MessageData data = null;
    	Account account = null;
    	
    	int itemViewType = getItemViewType(position);
    	data = getItemByPosition(position);
        if(data != null) {
        	account = AccountPool.AccountLookup.getAccountById(this.appContext, data.accountRef);
            if(account == null) {
            	if(DebugFlags.debugLog) Logger.w("MailThreadAdapter", 
            			"getView account is null");
            }
        } else {
        	if(DebugFlags.debugLog) Logger.w("MailThreadAdapter", 
        			"getView data is null");
        }
        
    	// New views are created only when both data and account exist; otherwise an empty
    	// placeholder View is returned unbound.
    	if(convertView == null) {
            if((data != null) && (account != null)) {
                if(itemViewType == 0) {
                    convertView = inflater.inflate(R.layout.specific_read_screen_expand_item_layout, parent, false);
                    ((ReadScreenExpandItem)convertView).initialize(data.accountRef, this, activityRef, listView, handlerRef, settingsHelper, mailboxKey, readThreadListener, readThreadListener);
                    
                    if(!expandItems.contains(convertView)) {
                    	expandItems.add((ReadScreenExpandItem)convertView);
                    }
                } else if(itemViewType == 1) {
                    convertView = inflater.inflate(R.layout.specific_read_screen_collapse_item_layout, parent, false);
                    ((ReadScreenCollapseItem)convertView).attachCallback(this);
                }
            } else {
            	if(DebugFlags.debugLog) Logger.w("MailThreadAdapter", "new fake view because account or data is null");
            	return new View(context);
            }
        }
    	
    	if(itemViewType == 0) {
            if(convertView instanceof ReadScreenExpandItem) {
                if(account == null) {
                	Logger.w("MailThreadAdapter", "getView>TYPE_EXPAND_ITEM, account = null.");
                    return convertView;
                }
                
                ArrayList<Integer> offsets = listView.getOverlayPositions();
				
            	if(DebugFlags.debugLog && offsets != null) {
            		Logger.d("MailThreadAdapter", "posList.size() >" + offsets.size());
            	}
            	// contentHeight is the gap between the second and third overlay offsets in screen
            	// pixels: offsets [0, 120, 520] at scale 1.5 give (520 - 120) * 1.5 = 600. With
            	// fewer than three offsets it stays -1.
            	int contentHeight = -1;
            	if(offsets != null && offsets.size() > 2) {
            		contentHeight = (int)(((offsets.get(2) - offsets.get(1))) * webView.getScale());
            	}
            	if(DebugFlags.debugLog) {
            		Logger.d("MailThreadAdapter", "contentHeight: " + contentHeight + ", webviewScale: " + webView.getScale());
            	}
            	
            	// A lone message asks the view for a minimum height. The second argument to bind2
            	// is true only for a non-first position in a thread of several messages.
            	if(getItemCount() <= 1) {
            		((ReadScreenExpandItem)convertView).setNeedMinHeight(true);
            	} else {
            		((ReadScreenExpandItem)convertView).setNeedMinHeight(false);
            	}

                ((ReadScreenExpandItem)convertView).bind2(data, 
                        (getItemCount() > 1) && (getItemIdByPosition(position) > 0), 
                        fullExpand, isReadThreadFlag(), contentHeight, isPrepareContent);
            } else {
                Logger.w("MailThreadAdapter", "getView" + " bindView ClassCastException, position = " + position + " convertView = " + convertView);
                return convertView;
            }
        } else if(itemViewType == 1) {
            if(convertView instanceof ReadScreenCollapseItem) {
                if(account == null) {
                    Logger.w("MailThreadAdapter", "getView>TYPE_COLLAPSE_ITEM, account = null.");
                    return convertView;
                }

                ((ReadScreenCollapseItem)convertView).bind(getItemByPosition(position), isReadThreadFlag());
            } else {
                Logger.w("MailThreadAdapter", "getView" + " bindView ClassCastException, position = " + position + " convertView = " + convertView);
                return convertView;
            }
        }
    	
    	if(firstRender) {
            if(DebugFlags.debugLog) Logger.d("MailThreadAdapter", "getView itemViewType=" + itemViewType + ",position = " + position);
    		firstRender = false;
    	}
    	return convertView;
    }
    
    /**
     * Refills overlay entries, then sets the list view's fields directly so div heights are
     * treated as pending and auto positioning is on before layout runs.
     */
    public void notifyDataSetChangedForLaunch() {
    	if(DebugFlags.debugLog) Logger.d("MailThreadAdapter", "notifyDataSetChangedForLaunch>");
    	prepareViewAdapter2();
        listView.divHeightPending = true;
        listView.autoPosition = true;
        listView.requestLayout();
    }
    
    /**
     * Both this and positionOverlays rebuild overlay entries first; this one turns auto
     * positioning on, positionOverlays turns it off.
     */
    public void notifyContentChanged() {
    	if(DebugFlags.debugLog) Logger.d("MailThreadAdapter", "notifyDataSetChanged>");
		prepareViewAdapter2();
		listView.setAutoPosition(true);
	}
    
    private void positionOverlays() {
    	if (DebugFlags.debugLog) {
    		Logger.d("MailThreadAdapter", "positionOverlays>");
    	}
        this.prepareViewAdapter2();
		listView.setAutoPosition(false);
    }
    
	
	/**
	 * Adds one overlay entry per message with non-null data and a known account, in list order,
	 * typed by position. prepareWebViewContent skips the same cases, so overlay entries and page
	 * item bodies line up one to one.
	 */
	private void prepareViewAdapter2() {
		if (DebugFlags.debugLog) {
			Logger.d("MailThreadAdapter", "prepareViewAdapter()");
		}
		overlayAdapter.clearItems();
		
		if (mailItems == null) {
			if (DebugFlags.debugLog) {
				Logger.d("MailThreadAdapter", "    => mReadScreenMailItemList is null");
			}
			return;
		}
		
		int itemCount = mailItems.size();
		for(int i = 0; i < itemCount; i++) {
			MessageData data = mailItems.get(i);
			if(data == null) {
				if(DebugFlags.debugLog) Logger.w("MailThreadAdapter", 
						"    => data is null, index: " + i);
				continue;
			}
			
			Account account = AccountPool.AccountLookup.getAccountById(appContext, data.accountRef);
			if(account == null) {
				if(DebugFlags.debugLog) Logger.w("MailThreadAdapter", 
						"    => account is null, index: " + i + ", messageId: " + data.messageId);
				continue;
			}
			
			int itemViewType = getItemViewType(i);
			overlayAdapter.addItemOfType(itemViewType, data.messageId);
		}
	}

	/**
	 * Zero when nothing or the first position is expanded; otherwise list-item height times
	 * position minus half an item. With a 100 px item height and position 3: 100 * 2.5 = 250. The
	 * resource value is cast to Integer, so the lookup must return one.
	 */
	public int getScrollOffset() {
		long currentExpandItemId = getExpandedItemId();
		if (currentExpandItemId == Long.MIN_VALUE || currentExpandItemId == 0) {
			return 0;
		} else {
			int itemHeight = (Integer) ReflectUtil.getResourceValue(
					context, "HtcListItemHeight");

			return (int) (itemHeight * (currentExpandItemId - 0.5));
		}
	}
	
	public ReadScreenUtil.MessageData getExpandedItem() {
		long itemId = getExpandedItemId();
		return getItemByItemId(itemId);
	}
	
	/**
	 * Position is compared directly with expandedIds, since item id equals position.
	 */
	public int getItemViewType(int position) {
		// 0: expanded item, 1: collapsed item
		return containsExpandedId(position) ? 0 : 1;
	}
	
    public int getViewTypeCount() {
        return 2;
    }
    
    /**
     * Indexes mailItems directly, so position must be within 0..getItemCount()-1; getItemByItemId
     * is the bounds-checked form.
     */
    public MessageData getItemByPosition(int position) {
        long id = getItemIdByPosition(position);
        return (mailItems.get((int)id));
    }
    
    public ArrayList<MessageData> getMailItems() {
    	return mailItems;
    }
    
    /**
     * First non-null entry in list order, or null for an empty list.
     */
    public MessageData getFirstItem() {
    	int count = getCount();
    	for (int i = 0; i < count; i++) {
    		MessageData data = getItemByPosition(i);
    		if (data != null) {
    			return data;
    		}
    	}
    	return null;
    }
    
    /**
     * Linear search returning the first entry with that message id.
     */
    public MessageData getItemByMessageId(long messageId) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			MessageData data = getItemByPosition(i);
			if (data != null && data.messageId == messageId) {
				return data;
			}
		}
		return null;
	}
	
	/**
	 * Example: with three items, positions 0 to 2 resolve, while 3, -1 and Long.MIN_VALUE all give
	 * null.
	 */
	public MessageData getItemByItemId(long position) {
    	if(position < 0 || mailItems == null || position > getItemCount() - 1) {
    		return null;
    	}

		return mailItems.get((int) position);
	}
	
	/**
	 * Falls back to the first non-null message when nothing is expanded.
	 */
	public MessageData getCurrentItem() {
		long position = getExpandedItemId();
		if (position == Long.MIN_VALUE) {
			return getFirstItem();
		} else {
			return getItemByItemId(position);
		}
	}
    
    public boolean containsMessageId(long messageId) {
        if (mailItems != null) {
        	final Iterator<MessageData> i = mailItems.iterator();
        	while (i.hasNext()) {
        		if (i.next().messageId == messageId)
        			return true;
        	}
        }
        return false;
    }
    
    /**
     * Returns the first index holding that message id, or Long.MIN_VALUE when it is absent or the
     * list is null; the initial 0 is never returned.
     */
    public long getPositionByMessageId(long messageId) {
    	long itemId = 0;
    	if (mailItems != null) {
        	for (int i = 0; i < getItemCount(); i++) {
        		if (mailItems.get(i).messageId == messageId) {
        			itemId = i;
           			return itemId;
        		}
        	}
    		if (DebugFlags.debugLog) Logger.d("MailThreadAdapter", "messageId does not exist in adapter array = " + messageId);
        	itemId = Long.MIN_VALUE;
        } else {
			itemId = Long.MIN_VALUE;
		}
    	
		return itemId;
	}
    
    /**
     * Answers only for the expanded message: its position must equal the expanded position. An
     * unknown id yields Long.MIN_VALUE, which equals the expanded id when nothing is expanded, but
     * the loop still needs a view whose data carries that id.
     */
    public ReadScreenExpandItem getExpandItemByMessageId(long messageId) {
    	if (DebugFlags.debugLog)
			Logger.d("MailThreadAdapter",
					"getExpandItemByMessageId");

		if (getPositionByMessageId(messageId) != getExpandedItemId()) {
			return null;
		} else if (expandItems != null && expandItems.size() > 0) {
			for (ReadScreenExpandItem expand : expandItems) {
				if (expand.mItemData != null
						&& expand.mItemData.messageId == messageId)
					return expand;
			}
			return null;
		}
    	return null;
    }
	
	public long getItemIdByPosition(int position) {
		return position;
	}
	
	public int getItemCount() {
		return (mailItems == null) ? 0 : (mailItems.size());
	}
    
    public int getCount() {
        return getItemCount();
    }
    
    /**
     * Clears cached detail of the entry if the position is still within the list.
     */
    private void releaseItem(long position) {
    	if(position < this.getItemCount()) {
    		MessageData data = mailItems.get((int)position);
    		if(data != null) {
    			data.clearDetail();
    		}
    	}
    }

	/**
	 * True only when the expanded item has a get-remaining request set.
	 */
	public boolean hasLoadedExpandedContent() {
    	long itemId = this.getExpandedItemId();
    	if(itemId >= 0) {
    		MessageData data = this.getItemByItemId(itemId);
    		if(data != null && data.hasGetRemainingRequestSet()) {
    			return true;
    		}
    	}
		return false;
	}
	
	/**
	 * Stops at the first matching entry; its detail status becomes 2 unless a recipient notice is
	 * needed, in which case nothing changes.
	 */
	public void markItemLoading(long messageId) {
		if (mailItems != null) {
			for (Iterator<MessageData> iterator = mailItems.iterator(); iterator.hasNext();) {
				MessageData data = iterator.next();
				if (data != null && messageId == data.messageId) {
					if (!data.isRecipientNoticeNeeded()) {
						data.setDetailStatus(2);
						requestOverlayLayout();
					}
					break;
				}
			}
		}
	}

	public WeakReference<Activity> getActivityRef() {
		return activityRef;
	}
	
	/**
	 * Mirrors an overlay's visibility into the page: VISIBLE and INVISIBLE both map to block, GONE
	 * to none, so an invisible overlay still keeps its height. Height converts to page units by
	 * the web view scale, e.g. 300 px at scale 1.5 gives 200. The expanded message is always the
	 * target, whatever element raised the event.
	 */
	@Override
	public void onVisibilityChange(String elementId, int visibility, int height) {
		if (DebugFlags.debugLog) {
			Logger.d("MailThreadAdapter", "onVisibilityChange, wigetName: "
					+ elementId + ", visibility: " + visibility + ", height: "
					+ height);
		}
		
		long messageId = getMessageIdByItemId(getExpandedItemId());
		if (messageId == Long.MIN_VALUE) {
			if (DebugFlags.debugLog) {
				Logger.w("MailThreadAdapter", "can't find messageId of this widget.");
			}
			return;
		}
				
		String output = "none";
		if(visibility == View.VISIBLE || visibility == View.INVISIBLE) {
			output = "block"; 
		}

		float offsetHeight = height / webView.getScale();
		String html = ContentBuilder.buildItemDiv(elementId, height, offsetHeight, output);
		String js = String.format("javascript:onOverlayVisibilityChange(%s, \"%s\", \"%s\", %s, '%s');",
				String.valueOf(messageId), elementId, output, offsetHeight, html);
		webView.runJavascript(js);
	}
	
	public void onReadItemHeaderClickByItemId(long itemId, boolean isViewSearch) {
		if (DebugFlags.debugLog) {
			Logger.d("MailThreadAdapter",
					"onReadItemHeaderClickByItemId, itemId: " + itemId);
		}
		// Unresolvable positions are dropped silently.
		long messageId = getMessageIdByItemId(itemId);
		if (messageId != Long.MIN_VALUE) {
			onReadItemHeaderClick(messageId, itemId, isViewSearch);
		}
	}

	public void onReadItemHeaderClickByMessageId(long messageId, boolean isViewSearch) {
		if (DebugFlags.debugLog) {
			Logger.d("MailThreadAdapter", "onReadItemHeaderClickBymessageId, messageId: " + messageId);
		}
		// Messages not in the list are dropped silently.
		long itemId = getPositionByMessageId(messageId);
		if (itemId != Long.MIN_VALUE) {
			onReadItemHeaderClick(messageId, itemId, isViewSearch);
		}
	}
	
	public void onReadItemHeaderClick(long messageId, long itemId, boolean isViewSearch) {
		if (DebugFlags.debugLog) {
			Logger.d("MailThreadAdapter", "onReadItemHeaderClick, messageId: "
					+ messageId + ", itemId: " + itemId);
		}

		// Clicking the expanded item collapses it; the snapshot is taken before collapseItem,
		// since collapsing resets the item's show-all state that the snapshot records.
		if(this.containsExpandedId(itemId/* position */)) {// need collapse
			if(DebugFlags.debugLog) Logger.d("MailThreadAdapter", "to collapse item");
			MessageData currData = getItemByMessageId(messageId);
			
			/*
			* Record status
		    */
			collapseStatus = new ExpandItemStatus(overlayAdapter.getCount(), itemId, currData, webView);
			
			// Overlay positions are cleared before collapsing and rebuilt by positionOverlays
			// after the page script runs.
			listView.clearOverlayPositions();
			collapseItem(itemId, isViewSearch);
			
			String js = String.format("javascript:setMailExpandCollapse(%s, %s);", String.valueOf(messageId),
					String.valueOf(false));
			webView.runJavascript(js);
			
			this.positionOverlays();
		} else {
			// Expanding another item collapses the current one first. isViewSearch is passed on as
			// the isInCurrentPage flag. A stored snapshot survives only if it belongs to the
			// message now being expanded.
			long currentExpandItemId = getExpandedItemId();
			if (currentExpandItemId != Long.MIN_VALUE) {
				collapseItem(currentExpandItemId, isViewSearch);
			}

			if (collapseStatus != null
					&& messageId != collapseStatus.getStatusMessageId()) {
				clearCollapseStatus();
			}

			MessageData currData = getItemByMessageId(messageId);
			// With no data only the overlay entries are refreshed; nothing is expanded.
			if (currData == null) {
				Logger.w("MailThreadAdapter",
						"data is null, messageId: " + messageId);
				notifyContentChanged();
			} else {
				if (!currData.isDetailLoaded()) {
					expandCallback.showDetail(currData, getCount());
				}
				listView.clearOverlayPositions();
				expandItem(itemId, isViewSearch);
				notifyContentChanged();
			}

		}
	}

	/**
	 * Same steps as the expand branch of onReadItemHeaderClick but by position and without
	 * collapsing the current item; expandItemWithFlags still drops the old position from
	 * expandedIds.
	 */
	public void scrollToExpandItem(long itemId, boolean isViewSearch) {
		MessageData data = getItemByItemId(itemId);
		if(data == null) {
			Logger.w("MailThreadAdapter", "scrollToExpand() data is null");
			notifyContentChanged();
		} else {
			if(!data.isDetailLoaded()) {
				expandCallback.showDetail(data, getCount());
			}
			listView.clearOverlayPositions();
			expandItem(itemId, isViewSearch);
			notifyContentChanged();
		}

	}
	
	private boolean isReadThreadFlag() {
		return ReadThreadActivity.sScreenFlag;
	}

	/**
	 * 
	 * @param itemId
	 *            the position of the item clicked in read screen
	 * @return the message Id of the item clicked
	 */
	public long getMessageIdByItemId(long itemId) {
		// Out-of-range positions and null entries yield Long.MIN_VALUE.
		long messageId = 0;
		long position = itemId;

		if (position < 0 || position >= mailItems.size() || mailItems.get((int) position) == null) {
			if (DebugFlags.debugLog) {
				Logger.d("MailThreadAdapter",
						"getMessageIdByItemId, can't find messageId, itemId: "
								+ itemId);
			}

			messageId = Long.MIN_VALUE;
		} else {
			messageId = mailItems.get((int) position).messageId;
		}

		return messageId;
	}

    /**
     * Checks if the given list matches the currently expanded item.
     * @param expandList      The list of expanded message ids.
     * @return True if the first id is the expanded item's message id, or if both are empty. Otherwise, false.
     */
    public boolean isExpandItemList(ArrayList<Long> expandList) {
        if(DebugFlags.debugLog) {
            Logger.d("MailThreadAdapter", "checkIsExpandItemList() " + expandList.toString() + ", expandItem mId: " + getMessageIdByItemId(getExpandedItemId()));
        }
        // Example: with expanded message id 42, [42, 7] is true and [7] false; with nothing
        // expanded, an empty list is true.
        if (expandList.size() == 0) {
            if (getMessageIdByItemId(getExpandedItemId()) == Long.MIN_VALUE) {
                return true;
            } else {
                return false;
            }
        } else {
            if (expandList.get(0) == getMessageIdByItemId(getExpandedItemId())) {
                return true;
            } else {
                return false;
            }
        }
    }

	@Override
	public void onReadItemHeaderCreateContextMenu(long messageId, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// A context menu is offered only for collapsed items; an unknown message gives
		// Long.MIN_VALUE, finds no data and is only logged.
		long itemId = getPositionByMessageId(messageId);
		if (!containsExpandedId(itemId/* position */)) {
			MessageData currData = getItemByItemId(itemId);
			if (currData == null) {
				if (DebugFlags.debugLog) {
					Logger.w("MailThreadAdapter",
							"onReadItemHeaderCreateContextMenu, data is null");
				}
			} else {
				readThreadListener.onCreateContextMenu(menu, v, menuInfo, currData);
			}
		}
	}

	@Override
	public void onReadItemHeaderExpand(long messageId) {
		// Treated as a header click with isViewSearch set to true.
		onReadItemHeaderClickByMessageId(messageId, true);
	}
	
	/**
	 * Builds the whole-thread page in one pass: spacer, then one body per renderable message, then
	 * loads it. Heights given to the builder are in page units, screen pixels divided by the load
	 * scale.
	 */
	public void prepareWebViewContent() {
		if(DebugFlags.debugLog) Logger.d("MailThreadAdapter", "prepareWebViewFrameworkContent");

		ContentBuilder builder = new ContentBuilder();
		builder.setFirstPass(true);


		float scale = webView.getLoadDataScale();
		
		// Example: a scroll offset of 250 at load scale 1.25 gives an item height of 200.
		int offsetHeight = (int)(getScrollOffset() / scale);
		builder.setItemHeight(offsetHeight);
		
		float viewportHeight = context.getResources().getDisplayMetrics().heightPixels / scale ;
		builder.setViewportHeight((int)viewportHeight);

		builder.setViewportWidth(webView.getViewportWidth(scale));
		
		boolean isNeedRestoreRotate = webView.isRotateRestoring();
		// The spacer is a full viewport high normally; when restoring after rotation it is zero
		// and the saved scroll top is converted to page units instead.
		float defaultSpacerHeight = isNeedRestoreRotate ? 0 : viewportHeight;
		int restoreRotateScrollTop = isNeedRestoreRotate ? webView.getRestoreRotateScrollTop() : 0;
		builder.prepareSpacer(context, getExpandedItem(), defaultSpacerHeight, isNeedRestoreRotate, (int)(restoreRotateScrollTop/scale));
		if(DebugFlags.verboseCharsetLog) {
			Logger.d("MailThreadAdapter", "    => isNeedRestoreRotate: " + isNeedRestoreRotate 
					+ ", defaultSpacerHeight: " + defaultSpacerHeight
					+ ", restoreRotateScrollTop: " + restoreRotateScrollTop);
		}
		
		// mailItems must be non-null here; a null or missing-account entry is skipped, matching
		// prepareViewAdapter2.
		int itemCount = mailItems.size();
		if(DebugFlags.verboseCharsetLog) Logger.d("MailThreadAdapter", "    => itemCount: " + itemCount);
		
		for(int i = 0; i < itemCount; i++) {
			MessageData data = mailItems.get(i);
			if(data == null) {
				Logger.w("MailThreadAdapter", 
						"    => data is null, index: " + i);
				continue;
			}
			
			Account account = AccountPool.AccountLookup.getAccountById(appContext, data.accountRef);
			if(account == null) {
				Logger.w("MailThreadAdapter", 
						"    => account is null, index: " + i + ", messageId: " + data.messageId);
				continue;
			}
			
			StringBuilder sb = new StringBuilder();
			int itemViewType = getItemViewType(i);
			if(itemViewType == 0) {
				appendExpandItemHtml(builder, sb, data, (getItemCount() > 1)
						&& (getItemIdByPosition(i) > 0), scale);
			} else if(itemViewType == 1) {
				appendCollapsedItemHtml(sb, scale);
			}
			
			// Collapsed items still get a body holding their header placeholder.
			builder.addItemBody(data.messageId, itemViewType == 0, sb.toString());
		}
		
		// trigger webview to load HTML content
		String html = builder.toHtml();
		
		webView.setUseSoftwareLayer(true);
		// The base URL is the current time plus a slash, so each load uses a different base.
		webView.loadDataWithBaseURL(String.valueOf(System.currentTimeMillis()) + "/", html, "text/html", "utf-8", null);
	}
	
	/**
	 * Emits placeholder divs in a fixed order, each sized in screen pixels and page units (height
	 * / scale): header, recipient bar, meeting blocks, optional action bars, then message content
	 * built with the same builder, then zero-height action and remaining divs.
	 */
	private void appendExpandItemHtml(ContentBuilder builder, StringBuilder sb, MessageData data, boolean canShowUp, float webviewScale) {
		if(DebugFlags.debugLog) Logger.d("MailThreadAdapter", "getExpandItemHtml()");
		
		int height = heightCache.getItemHeaderHeight(context);
		float offsetHeight = height / webviewScale;
		sb.append(ContentBuilder.buildItemDiv("readItemHeader", height, offsetHeight, "block"));
		
		height = heightCache.getRecipientBarHeight(context);
		offsetHeight = height / webviewScale;
		sb.append(ContentBuilder.buildItemDiv("readRecipientBar", height, offsetHeight, "block"));
		
		if (data.hasMeetingInfo()) {
			int meetingDetailHeight = heightCache.getMeetingDetailHeight(context);
			sb.append(ContentBuilder.buildItemDiv("meetingLayout",
					meetingDetailHeight, meetingDetailHeight / webviewScale,
					"block"));

			// Sent meetings use the two-line action height, others the one-line height.
			int actionHeight = data.meetingInfo.sent ? heightCache.get2LineActionHeight(context) : heightCache.get1LineActionHeight(context);
			sb.append(ContentBuilder.buildItemDiv("checkCalendarLayout",
					actionHeight, actionHeight / webviewScale, "block"));
		} 

		if (data.isMeetingResponseAllowed(appContext)) {
			offsetHeight = heightCache.get1LineActionHeight(context) / webviewScale;
			sb.append(ContentBuilder.buildItemDiv("tagBar",
					heightCache.get1LineActionHeight(context), offsetHeight, "block"));
		}
		
		if (data.hasTags()) {
			offsetHeight = heightCache.get1LineActionHeight(context) / webviewScale;
			sb.append(ContentBuilder.buildItemDiv("attachmentBar",
					heightCache.get1LineActionHeight(context), offsetHeight, "block"));
		}
		
		if (data.shouldBlockNetwork(webView.getSettings())) {
			offsetHeight = heightCache.get1LineActionHeight(context) / webviewScale;
			sb.append(ContentBuilder
					.buildItemDiv("displayImageItem",
							heightCache.get1LineActionHeight(context),
							offsetHeight, "block"));
		}
		
		// One-element array used as an out parameter, filled by canShowBody with whether a
		// show-all button applies.
		boolean [] showAllButtonOut = new boolean[]{false};
		boolean isShowMessageActionBar = data.canShowBody(canShowUp, isFullExpandEnabled(), showAllButtonOut);
		
		if (DebugFlags.debugLog)
			Logger.d("MailThreadAdapter", "isShowMessageActionBar: "
					+ isShowMessageActionBar + "{ ShowAllBtn: "
					+ showAllButtonOut[0] + ", NewerBtn: " + canShowUp + "}");
		
		// The show-all result decides whether the get-remaining control appears, and that choice
		// is passed into buildMessageContent.
		boolean showRemaining = data.isGetRemainingVisible(showAllButtonOut[0]);
		data.bodyHtmlCache = data.buildMessageContent(context, isFullExpandEnabled(), sb, webviewScale, showRemaining, webView.getShowLoadingText());
		if (DebugFlags.debugLog)
			Logger.d("MailThreadAdapter", "messageContent length : "
					+ data.bodyHtmlCache.length());
		// The fresh HTML is merged into the cached body text so later snapshots and renders see
		// it.
		data.bodyTextCache = ContentBuilder.mergeCache(data.bodyTextCache,
				data.bodyHtmlCache);
		if(isShowMessageActionBar) {
			sb.append(ContentBuilder.buildItemDiv("messageActionBar", 0.0f, 0.0f, "block"));
		}
		if(showRemaining) {
			sb.append(ContentBuilder.buildItemDiv("getRemainingButton", 0.0f, 0.0f, "block"));
		}
	}
	
	/**
	 * Collapsed items carry only their header placeholder.
	 */
	private void appendCollapsedItemHtml(StringBuilder sb, float webviewScale) {
		if(DebugFlags.debugLog) Logger.d("MailThreadAdapter", "getCollapsedItemHtml()");
		
		int height = heightCache.getItemHeaderHeight(context);
		sb.append(ContentBuilder.buildItemDiv("readItemHeader", height, height / webviewScale, "block"));
	}
	
	/*
	 * ////////////////////////////////////////////////////////////////////////////////
	 * /////////////// static inner class ////////////////////////////////////////////
	 * ////////////////////////////////////////////////////////////////////////////////
	 */
	
	private static class HeightCache {
		/**
		 * Heights load lazily and are kept; 0 means not yet loaded, so a source returning 0 is
		 * queried again on each call.
		 */
		private int itemHeight;
		private int oneLineActionHeight;
		private int twoLineActionHeight;
		private int meetingDetailHeight;

		public HeightCache() {
			super();
		}

		/**
		 * Header and recipient bar share the cached list-item height.
		 */
		public int getItemHeaderHeight(Context context) {
			int result = loadListItemHeight(context);
			if (DebugFlags.verboseCharsetLog) {
				Logger.d("MailThreadAdapter", "getItemHeaderHeight: " + result);
			}
			return result;
		}

		public int getRecipientBarHeight(Context context) {
			int result = loadListItemHeight(context);
			if (DebugFlags.verboseCharsetLog) {
				Logger.d("MailThreadAdapter", "getRecipientBarHeight: " + result);
			}
			return result;
		}

		public int get1LineActionHeight(Context context) {
			if (oneLineActionHeight == 0) {
				oneLineActionHeight = ReadActionListItem.getItemHeight(context);
			}
			if (DebugFlags.verboseCharsetLog) {
				Logger.d("MailThreadAdapter", "get1LineActionHeight: " + oneLineActionHeight);
			}
			return oneLineActionHeight;
		}

		public int get2LineActionHeight(Context context) {
			if (twoLineActionHeight == 0) {
				twoLineActionHeight = ReadActionListItem.getTwoLineHeight(context);
			}
			if (DebugFlags.verboseCharsetLog) {
				Logger.d("MailThreadAdapter", "get2LineActionHeight: " + twoLineActionHeight);
			}
			return twoLineActionHeight;
		}

		public int getMeetingDetailHeight(Context context) {
			if (meetingDetailHeight == 0) {
				meetingDetailHeight = MailMeetingDetailItem.getMinimumItemHeight(context);
			}
			if (DebugFlags.verboseCharsetLog) {
				Logger.d("MailThreadAdapter", "getMeetingDetailHeight: " + meetingDetailHeight);
			}
			return meetingDetailHeight;
		}

		/**
		 * Reads the list-item height resource once; the value is cast to Integer.
		 */
		private int loadListItemHeight(Context context) {
			if (itemHeight == 0) {
				itemHeight = (Integer) ReflectUtil.getResourceValue(context,
						"HtcListItemHeight");
			}
			return itemHeight;
		}
	}
	
	/**
	 * Accumulates float offsets and snapshots the running total truncated to int; positions start
	 * with 0. Example: addOffset(10.7), addPosition, addOffset(5.5), addPosition gives [0, 10,
	 * 16].
	 */
	public static class OffsetList {
		private float offset = 0;
		private ArrayList<Integer> positions = new ArrayList<Integer>();
		public OffsetList() {
			positions.add(0);
		}
		
		public void addOffset(float offset) {
			this.offset += offset;
		}
		
		public void addPosition() {
			positions.add((int) offset);
		}
		
		public ArrayList<Integer> getPositions() {
			return positions;
		}
	}
	
	/*
	 * ================================================================================
	 * Status information of a previously expanded item.
	 * ================================================================================
	 */
	public static class ExpandItemStatus {
        /**
         * messageId stays -1 when the snapshot was made without data, and isSameStatus never
         * matches such a snapshot.
         */
        private int count = 0;
		private long messageId = -1;
		private String html = null;
        private boolean canShowImages = false;
        private boolean isNotFirst = false;
		private boolean hasPendingSend = false;
		private boolean hasRemaining = false;
		private boolean hasMeetingData = false;
		
		/**
		 * isNotFirst uses the same rule as bind2's second argument. hasPendingSend needs loaded
		 * detail, non-empty body text and show-all off; hasRemaining needs loaded detail, no
		 * hasPendingSend and bytes still undownloaded; hasMeetingData comes from tagCount above
		 * zero.
		 */
		public ExpandItemStatus(int count, long position, MessageData data, MailThreadWebView webView) {
			this.count = count;
			if (data == null) {
				if (DebugFlags.debugLog) {
					Logger.d("MailThreadAdapter", "expandItemStatus data is null");
				}
				return;
			}
			
			this.messageId = data.messageId;
			this.html = data.bodyHtmlCache;
			if (data.shouldBlockNetwork(webView.getSettings())) {
				this.canShowImages = true;
			}
	        if((count > 1) && (position > 0)) {
	            this.isNotFirst = true;
	        }
			if(data.isDetailLoaded() && !TextUtils.isEmpty(data.bodyText) && !data.showAllContent) {
				this.hasPendingSend = true;
			}
			if (data.isDetailLoaded() && !this.hasPendingSend && data.unDownloadedSize > 0) {
				this.hasRemaining = true;
			}
			if (data.tagCount > 0) {
				this.hasMeetingData = true;
			}
		}
		
		/**
		 * Equal only when this snapshot had data and every field matches the other; the HTML is
		 * compared by content.
		 */
		public boolean isSameStatus(ExpandItemStatus status) {
			return !(messageId == -1
					|| messageId != status.messageId
					|| count != status.count
					|| !html.equals(status.html)
					|| canShowImages != status.canShowImages
					|| isNotFirst != status.isNotFirst
					|| hasPendingSend != status.hasPendingSend 
					|| hasRemaining != status.hasRemaining 
					|| hasMeetingData != status.hasMeetingData);
		}
		
		public long getStatusMessageId() {
			return messageId;
		}
	}
}

/*
 * Builds the long-press context menu for images in the mail web view, with save, copy and
 * set-as-wallpaper entries. For a hit of type 5 or 8 it resolves the image URI in one of three
 * ways. File URIs are mapped through the expanded message's pairMap to a file name and content
 * URI, data URIs are used as they are, and HTTP URLs first go through an asynchronous loaded
 * check. For HTTP images, loadState links this class with ImageLoadedCallback. The first
 * long-press starts the check and shows nothing, the callback stores the answer and reopens the
 * menu, and the menu is built only if it then sees the loaded state.
 */
package com.htc.android.mail.read;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.htc.android.mail.R;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ReadScreenUtil;

import java.lang.ref.WeakReference;

/**
 * 
 * 		1. HTML images embedded into screen content during loading.
 *		2. Inline HTTP images after loading image content completely.
 *
 */
class ImageContextMenuListener implements View.OnCreateContextMenuListener {
    
    final MailThreadWebView webView;
    
    /**
     * Reused for every HTTP check; it writes its result into this listener's loadState.
     */
    private ValueCallback<String> loadCallback;
    /**
     * -1 means no check is pending or answered, 1 means the last check reported the image loaded,
     * and 0 means it did not. ImageLoadedCallback writes it, and it is set back to -1 after each
     * use.
     */
    int loadState;
    /**
     * Header titles longer than this many characters are cut. The constructor fixes it at 800.
     */
    private final int maxLength;
    
    ImageContextMenuListener(MailThreadWebView couple) {
    	this.webView = couple;
    	this.maxLength = 800;
    	this.loadState = -1;
        this.loadCallback = new ImageLoadedCallback(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadWebView", "onCreateContextMenu WebView");
        }
        // Only a WebView offers the hit test used below, so any other view gets no items.
        if (!(v instanceof WebView)) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadWebView", "onCreateContextMenu not WebView: " + v);
            }
            return;
        } else {
            WebView sender = (WebView) v;
            WebView.HitTestResult result = sender.getHitTestResult();
            if (result == null) {
                if (MailSettings.debugLog) {
                    Logger.debug("MailThreadWebView", "WebView.HitTestResult is null");
                }
                return;
            } else {
                int type = result.getType();
                if (MailSettings.debugLog) {
                    Logger.debug("MailThreadWebView", "getHitTestResult type: " + type);
                }
                // Only hit types 5 and 8 are handled, and their extra is read as the image URI.
                // All other hits leave the menu empty.
                if (type == 5 || type == 8) {
                    String imageUri = result.getExtra();
                    if (imageUri == null) {
                        if (MailSettings.debugLog) {
                            Logger.debug("MailThreadWebView", "extra is null");
                        }
                        return;
                    } else if (this.webView.listView == null) {
                        if (MailSettings.debugLog) {
                            Logger.warn("MailThreadWebView", "mListView is null");
                        }
                        return;
                    } else {
                        // The activity, account and message all come from the adapter's expanded
                        // item, so the menu always targets the message that is currently expanded.
                        MailThreadAdapter mailThreadAdapter = this.webView.listView.getMailThreadAdapter();
                        if (mailThreadAdapter == null) {
                            if (MailSettings.debugLog) {
                                Logger.warn("MailThreadWebView", "mailThreadAdapter is null");
                            }
                            return;
                        }
                        WeakReference<Activity> activityRef = mailThreadAdapter.getActivityRef();
                        // A missing or finishing activity gets no menu; this same reference is
                        // what the click listener receives.
                        if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
                            if (MailSettings.debugLog) {
                                Logger.debug("MailThreadWebView", "activity is finishing");
                            }
                            return;
                        }
                        ReadScreenUtil.MessageData data = mailThreadAdapter.getItemByItemId(mailThreadAdapter.getExpandedItemId());
                        // Unlike the checks above, this warning is logged even when debug logging
                        // is off.
                        if (data == null) {
                            Logger.warn("MailThreadWebView", "data is null");
                            return;
                        }
                        
                        // Resolving image URI to be a content uri
                        String title = imageUri;
                        String uri = imageUri;
                        if (imageUri.startsWith("file://")) {
                            if (data.pairMap == null || data.pairMap.get(imageUri) == null) {
                                Logger.warn("MailThreadWebView", "can't get content uri of the related attachment");
                                return;
                            }
                            Pair<String, String> fileInfo = data.pairMap.get(imageUri);
                            if (fileInfo == null || TextUtils.isEmpty((CharSequence) fileInfo.first) || TextUtils.isEmpty((CharSequence) fileInfo.second)) {
                                Logger.debug("MailThreadWebView", "can't get fileName or contentUri");
                                return;
                            }
                            title = fileInfo.first;
                            uri = fileInfo.second;
                        } else if (ReadScreenUtil.ReadScreenImage.isDataUriImage(imageUri)) {
                            uri = imageUri;
                        } else if (ReadScreenUtil.ReadScreenImage.isHttpUrl(imageUri)) {
                            int state = this.loadState;
                            // First long-press on an HTTP image: start the asynchronous loaded
                            // check and return. The menu appears only if ImageLoadedCallback
                            // reopens it.
                            if (state == -1) {
                                MailThreadWebView.checkIfHttpImageLoaded(sender, imageUri, this.loadCallback);
                                return;
                            } else if (state != 1) {
                                if (MailSettings.debugLog) {
                                    Logger.debug("MailThreadWebView", "http image not loaded yet");
                                }
                                resetLoadState();
                                return;
                            } else if (!MailSettings.debugLog) {
								resetLoadState();
							} else {
								Logger.debug("MailThreadWebView", "http image is loaded");
								resetLoadState();
							}
                        } else {
                            // Any URI that is not file, data or HTTP gets no menu.
                            if (MailSettings.debugLog) {
                                Logger.debug("MailThreadWebView", "not downloaded or unrecognized image extra");
                                return;
                            }
                            return;
                        }
                        // One listener serves all three items. It carries the resolved URI, the
                        // activity reference, and the expanded message's account and message ids.
                        MailThreadWebView.ContextMenuClickListener listener = new MailThreadWebView.ContextMenuClickListener(this.webView.context, uri, activityRef, data.accountRef, data.messageId);
                        // For example, a 5000-character data URI used as the header keeps only its
                        // first 800 characters; shorter titles are left as they are.
                        if (title != null && title.length() > this.maxLength) {
                            title = title.substring(0, this.maxLength);
                        }
                        menu.setHeaderTitle(title);
                        // All three items share one listener, so only their item ids (18, 19 and
                        // 20) differ.
                        menu.add(0, 18, 0, R.string.contextmenu_save_image).setOnMenuItemClickListener(listener);
                        menu.add(0, 19, 0, R.string.contextmenu_copy_image).setOnMenuItemClickListener(listener);
                        menu.add(0, 20, 0, R.string.contextmenu_set_as_wallpaper).setOnMenuItemClickListener(listener);
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Returns to the no-check state, so the next HTTP image long-press starts a fresh check.
     */
    final void resetLoadState() {
        this.loadState = -1;
    }
}

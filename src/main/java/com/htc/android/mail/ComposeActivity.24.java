package com.htc.android.mail;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.EditorHelper;
import com.htc.android.mail.text.CharReplacer;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.lang.ref.WeakReference;

public class ComposeActivity extends MailActivity {
    private static enum SizeCheckResult {
        OK,
        LARGER_THAN_CUSTOM_SIZE,
        LARGER_THAN_SMTP_LIMIT
    }
  
    MailOverLapLayout overlapLayout;

    private LinearLayout attachLayout;

    int composeState;

    MailActionBarExt actionBar;
 
    private HtcRimButton addButton, cancelButton, attachButton;

    boolean isCompactFooter; 
    private MailFooterBar footerBar;


	private int appShareIndex, appShareOption;
	Attachment attachment;
	int attachmentCount3;
    class AttachmentInfo {
    	long dataId;
        String displayName, displayName2;
        long size;
        long contactId;

        private AttachmentInfo() {}
    }

    private boolean isLoadComplete;

	public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder {
		private ComposeActivity activity;
		public ComposeHostBridge(ComposeActivity activity2) {
			activity = activity2;
		}
		@Override
		public void setText(String text) {
			activity.action = text;
		}
		@Override
		public void setEnabled(boolean enabled) {
			activity.hasMeeting = enabled;
		}
		@Override
		public String getText2() {
			// Returns null when there is no meeting item.
			return activity.meetingItem != null ? activity.meetingItem.getDescription() : null;
		}
		@Override
		public LinearLayout getContainer() {
			return activity.slideLayout;
		}
	}
    Account account;
  
    EmailAddressAdapter accountHolder;
    RecipientAdapter recipientAdapter;

    ReceiverList receiverList;
    String defaultSignature;

    ComposeScrollView scrollView;
    private ComposeStyleBar styleBar;

    Boolean isDirtyFlag;

    HtcAutoCompleteTextView bccField;
    HtcImageButton imageButton;
    ReceiverAdapter bccAdapter;

    com.htc.lib1.cc.widget.cf popupWindow;

    private  DialogUtil.AppDialogFragment attachmentHelper;

    Context appContext;

    private boolean isPrepared = false;

    private View mMeetingBlock;

    int layoutState;

  	public static class ScrollCallback implements ComposeUtil.ComposeCallback {
		private ComposeActivity activity2;

		public ScrollCallback(ComposeActivity composeActivity) {
			activity2 = composeActivity;
		}
		@Override
		public void onComplete() {
			// The pending layout is flushed only when change tracking is on and the activity is
			// initialized; the callback is then removed, so it runs once.
			if (activity2.changeTracking && activity2.initialized) {
				activity2.flushPendingLayout();
				activity2.scrollView.setScrollViewCallBack(null);
			}
		}
	}

	public class BodyWebEditor implements ComposeEditorListener {
		private ComposeWebView webView;
		private FrameLayout container;
		ScrollCallback scrollCallback;
		private boolean isLoadingBody = false;
		private boolean isBodyReady = true;
		private Object bodyLock = new Object();

		public BodyWebEditor(int viewId) {
			container = (FrameLayout) findViewById(viewId);
			webView = new ComposeWebView(ComposeActivity.this);
			// Weak references let the WebView reach the activity and its views without keeping
			// them alive after the activity is gone.
			webView.init(true, new WeakReference<ComposeActivity>(ComposeActivity.this), new WeakReference<MailActionBarExt>(ComposeActivity.this.actionBar), new WeakReference<FrameLayout>(container), new WeakReference<ScrollView>(scrollView));
			webView.setJavaScriptEnabled(true);
			webView.setWebViewClient(webViewClient);
			clear();
			webView.setScrollView(scrollView);
			// The scroll view and WebView are linked both ways so scroll handling can reach the
			// editor.
			scrollView.setEditableWebView(webView);
			container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			container.setClickable(true);
			container.setOnClickListener(new BodyFrameClickListener(this, ComposeActivity.this));
			// Visibility 0 is View.VISIBLE, so the body container starts shown.
			setSelection(0);
		}

		@Override
		public void clear() {
			if (webView != null) {
				webView.setTextZoom(DeviceUtils.getTextZoom(account));
			}
		}

		@Override
		public void setFontSize(int size) {
			if (webView != null) {
				webView.setActionBarVisibility(size);
			}
		}

		boolean contentChanged = false;
		int pendingRequests = 0;
		boolean editable = true;
		boolean inputBlocked = false;
		private boolean autoFocus = true;
		// Until the page has loaded, inserted text is buffered in pendingBody
		boolean pageLoaded = false;
		@Override
		public boolean isEmbeddedImage(String url) {
			// This reports true until text has been inserted or a link loaded, whatever url is
			// passed.
			return !contentChanged;
		}

		@Override
		public void setSelection(int visibility) {
			container.setVisibility(visibility);
		}

		@Override
		public int getSelectionStart() {
			return container.getVisibility();
		}

		@Override
		public void setEditable(boolean z1) {
			if (webView != null) {
				ImeUtil.setSoftInputVisible(appContext, webView, z1);
			}
		}

		@Override
		public void requestFocus() {
			if (webView != null) {
				webView.requestEditorFocus();
			}
		}

		@Override
		public boolean isDirty() {
			return webView == null ? false : webView.requestFocus();
		}

		@Override
		public void hideKeyboard() {
			if (webView != null) {
				webView.clearFocus();
			}
		}

		@Override
		public void setSpellCheck(boolean enabled) {
			if (webView != null) {
				webView.setFocusable(enabled);
			}
		}

		@Override
		public void setComposeMode(boolean enabled) {
			if (webView != null) {
				webView.setFocusableInTouchMode(enabled);
			}
		}

		@Override
		public void setHeight(int id) {
			if (webView != null) {
				webView.setNextFocusUpId(id);
			}
		}

		final void destroyWebView() {
			if (DebugFlags.debugLog)
				Logger.log("ComposeActivity", "WebView body destory");
			// The view is detached and released before destroy, and the field is nulled so every
			// null-guarded method becomes a no-op afterwards.
			container.removeView(webView);
			webView.cleanup();
			webView.release2();
			webView.destroy();
			webView = null;
		}

		@Override
		public void refresh() {
			synchronized (bodyLock) {
				// Only one body fetch runs at a time: while isLoadingBody is set, further refresh
				// calls are ignored and reuse the pending result.
				if (!isLoadingBody) {
			    	Message msg = messageHandler.obtainMessage(200);
			    	if (webView != null) {
			    		webView.getHtmlAsync(msg);
			    	}
			    	// Each async request bumps pendingRequests; scrollToEnd counts them back down
			    	// and only destroys the WebView once none are outstanding.
			    	pendingRequests++;
			    	isLoadingBody = true;
			    	isBodyReady = false;
				}
			}
		}
 
		private String bodyText;

		@Override
		public String getHtml() {
			synchronized (bodyLock) {
				// getHtml blocks the calling thread until handleGetBodySignature sets isBodyReady
				// and notifies; calling it on the thread that runs messageHandler would wait
				// forever, because the reply could never be delivered.
				while (!isBodyReady) {
					try { 
						bodyLock.wait(); 
					} catch (InterruptedException ex) {  
						ex.printStackTrace();
					}
				}
				return bodyText;
			}
		}

		@Override
		public void loadUrl(String oldSignature) {
			synchronized (bodyLock) {
				final Bundle args = new Bundle();
				args.putString("oldSignature", oldSignature);
			    final Message msg = messageHandler.obtainMessage(202);
			    msg.setData(args);
			    if (webView != null) {
			    	webView.getHtmlAsync(msg);
			    }
			    pendingRequests++;
			}
		}

		@Override
		public void showKeyboard() {
			// showKeyboard reloads the body with the default signature.
			loadHtmlBody(defaultSignature);
		}

		@Override
		public void insertLink(String string) {
			loadHtmlBody(string);
			// contentChanged is set after the reload, so later isEmbeddedImage calls return false.
			contentChanged = true;
		}

		public void loadHtmlBody(String string) {
			if(webView != null) {
				final float ratio = getScale();
				// Line height is 1.4 times the WebView's default font size, e.g. 16 gives 22.4px.
				float flt = (float) (webView.getSettings().getDefaultFontSize() * 1.4);
				float bodyMarginRatio = ComposeUtil.getHeightRatio(appContext, ratio);
				float bodyMarginWidth = ComposeUtil.getWidthRatio(appContext, ratio);	
				float bodyMarginRight = ComposeUtil.getMarginRatio(appContext, ratio);
				float bodyMarginBottom = ComposeUtil.getPaddingRatio(appContext, ratio);

				final StringBuilder htmlBuilder = new StringBuilder();
				htmlBuilder.append("<html>\n");
				htmlBuilder.append("<head>\n");
				// A null Locale is passed so the float values are formatted without
				// locale-specific separators, which would break the CSS.
				htmlBuilder.append(String.format((java.util.Locale) null, "<style> body { line-height:%spx; margin-left:%spx; margin-top:%spx; margin-right:%spx; margin-bottom:%spx;}</style>\n", flt, bodyMarginRatio, bodyMarginWidth, bodyMarginRight, bodyMarginBottom));
				// Only the low 24 bits of the selection color are kept, giving a six-digit CSS hex
				// color without alpha.
				htmlBuilder.append(String.format((java.util.Locale) null, "<style> ::selection { background:%s;}</style>\n", String.format("#%06X", 0xffffff & ListItemUtil.getTextSelectionColor(ComposeActivity.this))));
				htmlBuilder.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=0, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\">\n");
				htmlBuilder.append("</head>\n");
				htmlBuilder.append("<body contentEditable='true' dir='auto'>\n");			
				htmlBuilder.append(string);		
				htmlBuilder.append("</body>\n");
				htmlBuilder.append("</html>\n");

				final String mailContent = htmlBuilder.toString();
				DeviceUtils.logDebug("ComposeActivity", "loadMailFormatData> mailContent: ", mailContent);

				ComposeUtil.logWithTimestamp("loadURL");
				// The asset base URL lets relative references in the body resolve against the
				// app's bundled assets.
				webView.loadDataWithBaseURL("file:///android_asset/", mailContent, "text/html", "utf-8", null);
			}
		}

		String pendingBody = "";
		@Override
		public void insertText(String string) {
			if(webView != null) {
				// Before the page has loaded, text is appended to pendingBody instead of the
				// WebView; once isLoadComplete is set, a string equal to pendingBody, ignoring
				// case, is not appended again.
				if (!pageLoaded) {
					if (isLoadComplete && string.equalsIgnoreCase(pendingBody)) {
					} else
						pendingBody += string;
					return;
				} 
				// The null check comes after the pendingBody branch, so a null passed before page
				// load is appended as the text "null".
				if (string == null) {
					if (DebugFlags.debugLog)
						Logger.log("ComposeActivity", "insertText> empty string!");
					return;
				}
				// Skip text that is empty once line breaks are removed
				String stripped = CharReplacer.replaceChar(string, '\r');
				if (stripped != null) {
					stripped = CharReplacer.replaceChar(string, '\n');
				}
				if (stripped == null) {
					if (DebugFlags.debugLog)
						Logger.log("ComposeActivity", "insertText> empty string after removal!");
					return;
				}
				// The unmodified string is inserted; stripping line breaks only decides whether
				// anything is inserted.
				webView.insertText(string);
				contentChanged = true;
			}
		}

		@Override
		public void scrollToEnd() {
			synchronized (bodyLock) {
				// The WebView is torn down only when no async replies are still expected, so a
				// late reply never arrives for a destroyed view.
				if (pendingRequests > 0)
					pendingRequests--;
				else
					destroyWebView();
			}
		}

		private void handleGetBodySignature(Message msg) {
			bodyText = (String)msg.obj;
			if (DebugFlags.debugLog)
				Logger.log("ComposeActivity", "handleGetBodyText>");
			if (DebugFlags.verboseCharsetLog)
				Logger.log("ComposeActivity", "get_body_text_string:" + bodyText); 
			// isBodyReady must be set before notifyAll so the waiting getHtml loop sees it and
			// returns; this runs with bodyLock held by the caller, as notifyAll requires.
			isBodyReady = true;
			isLoadingBody = false;
			bodyLock.notifyAll();
		}

		@Override
		public void dispatchMessage(Message msg) {
			try {
				if(webView != null) {
					// arg1 and arg2 carry the cursor position in page units; multiplying by the
					// WebView scale turns them into pixels, e.g. 100 at scale 1.5 gives 150.
					int yOffset = (int) (msg.arg1 * getScale());
					int xOffset = (int) (msg.arg2 * getScale());
					overlapLayout.getRect();
					int attachLayoutHeight = 0;
					int mMeetingBlockHeight = 0;
				    int styleBarHeight = 0;
				    int extraHeight = 0;
					int widthSpec = View.MeasureSpec.makeMeasureSpec(ListItemUtil.getContentWidth(appContext), View.MeasureSpec.EXACTLY);
					int nonSpecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				    View childView = findViewById(R.id.compose_recipient_block);
				    
				    int VHeight = 0;
				    if (childView != null) {
				    	childView.measure(widthSpec, nonSpecified);
				    	VHeight = childView.getMeasuredHeight();
				    }
					if(attachLayout != null) {
						attachLayout.measure(widthSpec, nonSpecified);
						attachLayoutHeight = attachLayout.getMeasuredHeight();
					}
					if(mMeetingBlock != null) {
						mMeetingBlock.measure(widthSpec, nonSpecified);
						mMeetingBlockHeight = mMeetingBlock.getMeasuredHeight();
					}
					if(styleBar != null && styleBar.getVisibility() == View.VISIBLE) {
						styleBar.measure(widthSpec, nonSpecified);
						styleBarHeight = styleBar.getMeasuredHeight();
					}
					if(isCompactFooter && footerBar != null && footerBar.getVisibility() == View.VISIBLE) {
						footerBar.measure(widthSpec, nonSpecified);
						extraHeight = footerBar.getMeasuredHeight();
					}
					int extraComposerMargin = ListItemUtil.getComposeExtraComposerMargin(appContext);
					// composerOffset is the height of everything stacked above the body, so adding
					// yOffset gives the cursor's position inside the scroll view.
					int composerOffset = attachLayoutHeight + VHeight + mMeetingBlockHeight;	
			        // Visible height is the display height minus attachmentCount3, the style bar,
			        // a visible compact footer and a fixed margin; e.g. 1920 - (800 + 100 + 0 +
			        // 20) = 1000.
			        int visibleAreaHeight = appContext.getResources().getDisplayMetrics().heightPixels - ( attachmentCount3 + styleBarHeight + extraHeight + extraComposerMargin);
					int nonVisibleAreaHeight = ListItemUtil.getStatusBarHeight(appContext) + ListItemUtil.getTranslucentHeight(appContext);
					int visibleArea = composerOffset + yOffset;
					int screenWidth = isCompactFooter ? ListItemUtil.getContentWidth(appContext) : ListItemUtil.getScreenWidth(appContext);
					int lowerBound = scrollView.getScrollY();
					// The cursor is left alone while it lies strictly between the current scroll
					// position and the bottom of the visible area, with the status and translucent
					// bars taken off.
					int upperBound = scrollView.getScrollY() + visibleAreaHeight - nonVisibleAreaHeight;
					if(!isCompactFooter && isDirtyFlag )
					    upperBound = upperBound + ListItemUtil.getTranslucentHeight(appContext);
					// endLocation scrolls so the cursor sits at the bottom of the visible area;
					// e.g. bars 100, offset 400, cursor 1500, visible 1000 give 1000.
					int endLocation = nonVisibleAreaHeight + composerOffset + yOffset - visibleAreaHeight;
					if(!isCompactFooter && isDirtyFlag  )
				        endLocation = endLocation - ListItemUtil.getTranslucentHeight(appContext);
					if (DebugFlags.debugLog)
						Logger.log("ComposeActivity","adjustCursorPostion> AB+SB: " + nonVisibleAreaHeight + ", offsetTop: " + composerOffset + ", CartsPos: " + yOffset + ", visibleAreaHeight: " + visibleAreaHeight + ", device Height: " + appContext.getResources().getDisplayMetrics().heightPixels
  + ", IME+NB: " + attachmentCount3 + ", scrollY: " + scrollView.getScrollY() + ", styleBarHeight: " + styleBarHeight + ", visibleArea: " + visibleArea + ", lowerBound: " + lowerBound + ", upperBound: " + upperBound + ", scrollMove: " + endLocation + ", cusorLeftOffset:" + xOffset);
					if(lowerBound < visibleArea && visibleArea < upperBound) {
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Skip vertical scroll because in visible area");
					}else if(yOffset == 0) {
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Skip vertical scroll because JS cannot capture cursor position");
					}else {
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Do vertical scroll!");
						scrollView.smoothScrollTo(0, endLocation);
					}
					// A horizontal scroll is done only when xOffset falls outside (0,
					// screenWidth), which includes an offset of exactly zero.
					if(0 < xOffset && xOffset < screenWidth)
					{
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Skip horizontal scroll!");
					}
					else
					{
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Do horizontal scroll!");
						webView.scrollBy(xOffset, 0);
					}
				} 
			} catch (Exception e) {
				if (DebugFlags.debugLog)
					e.printStackTrace();
			}
		}

		private void handleSignatureMessage(Message msg) {
			StringBuffer mailContent = new StringBuffer((String)msg.obj);

			String oldSignature = msg.getData().getString("oldSignature");
			// The signature is rebuilt only when hasSignature is true; a getUseSignature value
			// other than 1 clears it, and reloading the body replaces the whole current content.
			if (ComposeActivity.this.hasSignature()) {
				if (account.getUseSignature() == 1) {
					if (account.getSignature() != null) {
						// Two empty auto-direction lines are placed above the signature so typing
						// starts above it.
						defaultSignature = "<div dir='auto'><br></div><div dir='auto'><br></div>" + buildSignatureDiv(account.getSignature());
					} else {
						// A null account signature falls back to the device default signature.
						defaultSignature = "<div dir='auto'><br></div><div dir='auto'><br></div>" + buildSignatureDiv(DeviceUtils.getDefaultSignature(ComposeActivity.this));
					}
				} else {
					defaultSignature = "";
				}
				loadHtmlBody(defaultSignature);
			}
		}

		public void attachPictureListener() {
			if (webView != null) {
				webView.setPictureListener(new NewPictureListener(this));
			}
		}

		@Override
		public void setPendingSave(boolean isBlocked) {
			inputBlocked = isBlocked;
		}

		@Override
		public boolean hasSelection() {
			return inputBlocked;
		}

		@Override
		public void insertImageAt(String uri, int imgWidth,int imgHeight) {
			if (webView != null) {
				webView.insertImage(uri, imgWidth, imgHeight);    
			}
		}

		@Override
		public void replaceText(String oldText, String newText) {
			if (webView != null) {
				webView.replaceText(oldText, newText);
			}
		}

		@Override
		public void showImageOverlay(ComposeResizeView resizeView, String filename,String uri, Rect rect) {
			if (webView != null) {
				// The container's minimum height is extended below its bottom so the resize
				// overlay has room to scroll into view.
				setScrollY(container.getBottom() + ComposeUtil.getBodyWidth(appContext));
				resizeView.bindResizeView(rect, webView, scrollView, container, uri, filename);
			}
		}

		@Override
		public void setScrollY(int scrollyHeight) {
			container.setMinimumHeight(scrollyHeight);
		}

		@Override
		public boolean isReadOnly() {
			return webView == null ? false : webView.hasFocus();
		}

		@Override
		public float getScale() {
			// Returns 0 with no WebView, so offsets scaled by it in dispatchMessage become 0.
			return webView == null? 0: webView.getScale();
		}

		@Override
		public void onPause2() {
			if(webView != null)
				webView.pause();
		}
 
		@Override
		public String[] getAllUris() {
			return webView == null ? null : webView.getImageLinks();
		}

		@Override
		public void postMessage(Message msg) {
			if (webView != null) {
				webView.getPlainTextAsync(msg);
			}
		}

		@Override
		public int getCursorOffset() {
			int widthSpec = View.MeasureSpec.makeMeasureSpec(ListItemUtil.getContentWidth(appContext), View.MeasureSpec.EXACTLY);
			int nonSpecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			container.measure(widthSpec, nonSpecified);
			return container.getMeasuredHeight();
		}

		@Override
		public void setVisible(boolean z1) {
			if(webView != null)
				webView.setEditable(z1);
		}

		@Override
		public boolean isLoading() {
			return webView == null ? false : webView.getHasFocus();
		}

		@Override
		public void setShowToolbar(boolean isFullScreen) {
			 if(webView != null)
				 webView.setFullScreenMode(appContext, isFullScreen);
		}

		private WebViewClient webViewClient = new BodyWebViewClient(this);
		EditorHelper.Callback editorCallback = new EditorCallback(this);
		private Handler messageHandler = new MessageHandler(this);
	}

    private class InsertRecipientTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Handler> handlerRef;
        private ReceiverList receiver;

        public InsertRecipientTask(long groupId, String displayName,
                String address, long contactId, long dataId,
                WeakReference<Handler> handler) {
            handlerRef = handler;
            receiver = new ReceiverList(groupId, address, displayName, dataId, contactId);
        }
 
        @Override
        protected Void doInBackground(Void... params) {
        	if (DebugFlags.debugLog)
    			Logger.log("ComposeActivity", "InsertInputTextRecipientTask, doInBackground");
            // A contact id of -1 marks a recipient not yet matched; the lookup runs off the main
            // thread and fills in the contact and data ids when found.
            if(receiver.b == -1 ) {
                 final AttachmentInfo attachVo = findAttachmentInfo(receiver.e);
                   
                   if(attachVo != null) {
                       receiver.b = attachVo.contactId;
                       receiver.c = attachVo.dataId;
                   }
               }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	if (DebugFlags.debugLog)
    			Logger.log("ComposeActivity", "InsertInputTextRecipientTask, onPostExecute");
            // The handler is held weakly so a finished task does not keep the activity alive; if
            // it has been collected, the result is dropped.
            if(handlerRef != null) {
                final Handler h = handlerRef.get();   
                if(h != null) {
                    ((ComposeHandler)h).postAddReceiver(receiver);
                }   
            }
        }

        @Override
        protected void onCancelled(Void result) {
        	if (DebugFlags.debugLog)
    			Logger.log("ComposeActivity", "InsertInputTextRecipientTask, onCancelled");
        }
    }
       
    DialogInterface.OnClickListener cameraDialogClick, photoDialogClick, cancelDialogClick, removeDialogClick;

    public DialogUtil.AppDialogFragment.DialogHook dialogListener;

}

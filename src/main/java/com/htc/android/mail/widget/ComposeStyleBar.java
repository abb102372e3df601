/*
 * A horizontal style bar for the compose screen: a toggle button expands or collapses a detail row
 * of formatting buttons, and that row is inflated from a ViewStub only when first needed. The mode
 * set through setStyleBarMenuMode decides which buttons are enabled: the five text-format buttons,
 * the two image buttons, or none. Tapping a format button records its menu type, hides the soft
 * keyboard and posts a delayed update through the Handler; showPopupWindow then anchors the popup
 * menu to the button for the recorded type. initialize must run first, because it creates the
 * Handler, the toggle button and the divider that later calls use.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.popup.widget.HtcImageButton;

public class ComposeStyleBar extends LinearLayout {
    private static final String TAG = "ComposeStyleBar";
    
    private Context context = null;
 
 // StyleBar clicked event listener
 StyleBarListener listener = null;  
    
 // sub views in main view
    private HtcImageButton pickerButton;
 private View dividerView;  

    //sub views in custom view
    //group A=======================================
    private HtcImageButton fontSizeButton;
    private HtcImageButton textColorButton;
    private HtcImageButton fontStyleButton;
    private HtcImageButton alignmentButton;
    private HtcImageButton highlightColorButton;
    
    //group B
    private HtcImageButton resizeImageButton;
    private HtcImageButton redrawImageButton;
    //========================================================
    
    View detailView;
    /**
     * Set when a SlideAnimationListener is constructed, which is before its animation starts, and
     * cleared in onAnimationEnd.
     */
    boolean animating = false;
    boolean expanded = false;
    /**
     * Kept so that a mode set before the detail row exists can be applied by ensureDetailView once
     * the row is inflated.
     */
    private int menuMode;
    /**
     * The popup type picked by the last format-button tap; showPopupWindow reads it to choose both
     * the anchor button and the menu to show.
     */
    private ComposeStyleBarPopupMenu.MenuType lastType; 
    /**
     * One value in milliseconds, used as the slide length, the delay before a popup update and the
     * delay before showing the detail row.
     */
    private int animationDuration = 500;
    private boolean enabled;
    private Handler handler = null; 
    
    ComposeStyleBarPopupMenu popupWindow = null;
  
    public ComposeStyleBar(Context context) {
        super(context);
        this.context = context;
    }
 
    public ComposeStyleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

 /**
  * initialize
  * 
  * @param enable
  * @param listener_p
  */
    public void initialize(boolean enable, StyleBarListener listener_p) {
    	this.enabled = enable;
    	this.listener = listener_p;
    	handler = new Handler();
	
    	// getLayoutParams() is read directly, so the bar must already have layout params (for
    	// example from being inflated into a parent) before initialize is called.
    	getLayoutParams().height = ListItemUtil.getFixedTabBarHeight(context);
     
    	((LayoutInflater) context
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    			.inflate(R.layout.specific_compose_activity_style_bar, this);

    	pickerButton = (HtcImageButton) findViewById(R.id.landing_style_bar_picker);
    	pickerButton.setOnClickListener(new StyleBarToggleClickListener(this));
    	// Sets the toggle icon from the current expanded flag, which is false until setExpanded
    	// runs.
    	setTootgleButton(expanded);
    	dividerView = findViewById(R.id.divider);
    }
 
 /**
  * Picks the "previous" icon while expanded and the "next" icon while collapsed, so the icon
  * always reflects the last value passed to setExpanded.
  */
 final void setTootgleButton(boolean isExpand) {
  if(isExpand) {
   pickerButton.setIconResource(R.drawable.icon_btn_previous_light_s);
  } else {
   pickerButton.setIconResource(R.drawable.icon_btn_next_light_s);
  }
 }
 
 /**
  * Inflates the detail row at most once, guarded by the null check; every public method that
  * touches the row calls this first.
  */
 private void ensureDetailView() {
  if (detailView == null) {
   detailView = ((ViewStub) findViewById(R.id.compose_activity_style_bar_detail))
     .inflate();

   fontSizeButton = (HtcImageButton) findViewById(R.id.landing_font_size);
   // Each of the five text-format buttons gets both a press-animation listener and a layout-change
   // listener; the two image buttons get only click listeners.
   attachPressAnimation(fontSizeButton);
   attachLayoutListener(fontSizeButton); 

   textColorButton = (HtcImageButton) findViewById(R.id.landing_text_color);
   attachPressAnimation(textColorButton); 
   attachLayoutListener(textColorButton); 
   
   fontStyleButton = (HtcImageButton) findViewById(R.id.landing_font_style);
   attachPressAnimation(fontStyleButton); 
   attachLayoutListener(fontStyleButton); 
   
   alignmentButton = (HtcImageButton) findViewById(R.id.landing_text_alignment);
   attachPressAnimation(alignmentButton); 
   attachLayoutListener(alignmentButton); 
   
   highlightColorButton = (HtcImageButton) findViewById(R.id.landing_text_highlight_color);
   attachPressAnimation(highlightColorButton); 
   attachLayoutListener(highlightColorButton); 

   //group B
   resizeImageButton = (HtcImageButton) findViewById(R.id.landing_resize_image);
   resizeImageButton.setOnClickListener(new StyleBarGroupAClickListener(this));
   
   redrawImageButton = (HtcImageButton) findViewById(R.id.landing_redraw_image);
   redrawImageButton.setOnClickListener(new StyleBarGroupBClickListener(this));
   
   initPopupWindow();
   // Applies the stored mode now that the buttons exist; before inflation setStyleBarMenuMode only
   // saved it.
   setStyleBarMenuMode(menuMode);
  }
 }
 
 private void initPopupWindow() {
     popupWindow =  new ComposeStyleBarPopupMenu(context, listener);
  
  if(popupWindow == null) {
   if(MailSettings.debugLog) {
        Logger.d("ComposeStyleBar", "initPopupWindow> mPopup init failed.");  
    }
  } else {
	  // The popup's input-method mode is set once here, right after the popup menu is created.
	  popupWindow.setInputMethodMode(1);
  }
 }
 
 /**
  * attach the press animation listener
  * 
  */
 private void attachPressAnimation(HtcImageButton imgBtn) {
  imgBtn.setOnPressAnimationListener(new PopupAnimationListener(this));
 }
 
 /**
  * set OnLayoutChangeListener on the HtcImageButton
  */
 private void attachLayoutListener(HtcImageButton imgBtn) {
  if(imgBtn == null) {
   if(MailSettings.debugLog) {
    Logger.w("ComposeStyleBar", "addLayoutChangeListener> button is null");
   }
   return;
  }
  imgBtn.addOnLayoutChangeListener( new PopupLayoutChangeListener(this));
 }
 
 /**
  * Ignores taps while the popup reports OPEN, so a second tap cannot schedule another popup on top
  * of an open one.
  */
 void performPopupClick(View view) {
  if(popupWindow != null) {
   if(popupWindow.getStatus() == ComposeStyleBarPopupMenu.PopupState.OPEN) {
    if(MailSettings.debugLog) {
     Logger.d("ComposeStyleBar", "onClickStyleBar> mPopup is opening.");
    }
           return;
   }
  }

  // An id not matched here leaves lastType unchanged, so the popup that follows uses the
  // previously chosen type.
  switch(view.getId()) {
   case R.id.landing_font_size:{
    lastType = ComposeStyleBarPopupMenu.MenuType.FONT_SIZE;
      break;
      }
      case R.id.landing_text_color:{
       lastType = ComposeStyleBarPopupMenu.MenuType.TEXT_COLOR;
         break;
            }
      case R.id.landing_font_style:{
       lastType = ComposeStyleBarPopupMenu.MenuType.FONT_STYLE;
         break;
            }
      case R.id.landing_text_alignment:{
       lastType = ComposeStyleBarPopupMenu.MenuType.TEXT_ALIGMENT;
         break;
            }
      case R.id.landing_text_highlight_color:{
       lastType = ComposeStyleBarPopupMenu.MenuType.TEXT_HIGHLIGHT_COLOR;
         break;
            }
     }   
  
  // The keyboard is hidden before the delayed popup update is scheduled.
  ImeUtil.setSoftInputVisible(context, view, false);
  setPopupWindowStatus(true);
 }

 /**
  * Only the five text-format types lead to showMenu; if lastType is still null, nothing is shown
  * and the log prints a null button.
  */
 public void showPopupWindow() {
  if(MailSettings.debugLog) {
   Logger.d("ComposeStyleBar", "showPopupWindow> mLastType: " + lastType);
  }
  
  if(popupWindow == null) {
   if(MailSettings.debugLog) {
    Logger.d("ComposeStyleBar", "showPopupWindow> mPopup is null." );
   }    
  } else {
   HtcImageButton imageButton = null;

   if(lastType == ComposeStyleBarPopupMenu.MenuType.FONT_SIZE) {
    imageButton = fontSizeButton;
    popupWindow.showMenu( imageButton, ComposeStyleBarPopupMenu.MenuType.FONT_SIZE);
   } else if(lastType == ComposeStyleBarPopupMenu.MenuType.TEXT_COLOR) {
    imageButton = textColorButton;
    popupWindow.showMenu(imageButton, ComposeStyleBarPopupMenu.MenuType.TEXT_COLOR);
   } else if(lastType == ComposeStyleBarPopupMenu.MenuType.FONT_STYLE) {
    imageButton = fontStyleButton;
    popupWindow.showMenu(imageButton, ComposeStyleBarPopupMenu.MenuType.FONT_STYLE);
   } else if(lastType == ComposeStyleBarPopupMenu.MenuType.TEXT_ALIGMENT) {
    imageButton = alignmentButton;
    popupWindow.showMenu(imageButton, ComposeStyleBarPopupMenu.MenuType.TEXT_ALIGMENT);
   } else if(lastType == ComposeStyleBarPopupMenu.MenuType.TEXT_HIGHLIGHT_COLOR) {
    imageButton = highlightColorButton;
    popupWindow.showMenu(imageButton, ComposeStyleBarPopupMenu.MenuType.TEXT_HIGHLIGHT_COLOR);
   } 
   
   if(MailSettings.debugLog) {
    Logger.d("ComposeStyleBar", "showPopupWindow>" + imageButton);
   }        
  }
 }
 
 public void setPopupWindowStatus(boolean isOpen) {
  if(MailSettings.debugLog) {
   Logger.d("ComposeStyleBar", "setPopupWindowStatus>" + isOpen );
  }
  
     if(popupWindow == null) {
      if(MailSettings.debugLog) {
          Logger.d("ComposeStyleBar", "setPopupWindowStatus> mPopup is null.");  
       }
    } else {
   // The state is reset to CLOSE on both branches, so the open guard in performPopupClick is
   // released even before the delayed show runs.
   popupWindow.setStatus(ComposeStyleBarPopupMenu.PopupState.CLOSE);

      if(isOpen) {
          // The update runs 500 ms later by default, the same length as the slide animation;
          // handler is created in initialize, so this path needs initialize to have run.
          handler.postDelayed(new StyleBarUpdateRunnable(this), animationDuration);
        } else {
            if(popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }   
    }
 }

 /**
  * Slides the detail row in from the left or back out, one screen width in either direction: with
  * a 1080-pixel screen, showing moves it from x = -1080 to 0 over 500 ms.
  */
 public void setAnimation(boolean isShow) {
  ensureDetailView();
  
  if (isShow) {
   TranslateAnimation translate = new TranslateAnimation(- ListItemUtil.getScreenWidth(context), 0, 0, 0);
   translate.setDuration(animationDuration);
   translate.setFillBefore(true);
   translate.setAnimationListener(new SlideAnimationListener(true));
   detailView.startAnimation(translate);
  } else {
   TranslateAnimation translate = new TranslateAnimation(0, - ListItemUtil.getScreenWidth(context), 0, 0);
   translate.setDuration(animationDuration);
   translate.setFillBefore(true);
   translate.setAnimationListener(new SlideAnimationListener(false));
   detailView.startAnimation(translate);
   }
 }
 
 /**
  * Mode 0 enables the five text buttons and disables the two image buttons, mode 1 does the
  * reverse, and mode 2 disables all seven; any other value is stored but only logged, leaving the
  * buttons as they were.
  */
 public void setStyleBarMenuMode(int mode) {
     if(MailSettings.debugLog) {
      Logger.d("ComposeStyleBar", "setStyleBarMenuMode> mCustomView: " + detailView + ", mode:" + mode);
    }     
      menuMode = mode;
     
     if(detailView != null) {
      switch (mode) {
             case 0: {
                 fontSizeButton.setEnabled(true);
                 textColorButton.setEnabled(true);
                 fontStyleButton.setEnabled(true);
                 alignmentButton.setEnabled(true);
                 highlightColorButton.setEnabled(true);
                 resizeImageButton.setEnabled(false);
                    redrawImageButton.setEnabled(false);
                 break;    
             }
             case 1: {
                 fontSizeButton.setEnabled(false);
                 textColorButton.setEnabled(false);
                 fontStyleButton.setEnabled(false);
                 alignmentButton.setEnabled(false);
                 highlightColorButton.setEnabled(false);
                 resizeImageButton.setEnabled(true);
                    redrawImageButton.setEnabled(true);
                 break;    
             }
             case 2:{
                 fontSizeButton.setEnabled(false);
                 textColorButton.setEnabled(false);
                 fontStyleButton.setEnabled(false);
                 alignmentButton.setEnabled(false);
                 highlightColorButton.setEnabled(false);
                  resizeImageButton.setEnabled(false);
                  redrawImageButton.setEnabled(false);
                  break;
             }  
             default:
             {   
              if(MailSettings.debugLog) {
               Logger.d("ComposeStyleBar", "setStyleBarMenuMode> not valuable.");
             }        
                 break; 
             }
         }
     }
 }
 
 /**
  * Expanding shows the divider and posts StyleBarShowRunnable on the detail row, 500 ms later when
  * animated and with no delay otherwise; collapsing hides the divider and the row at once and
  * drops any running slide.
  */
 public void setExpanded(boolean isExpand, boolean animation) {
	  ensureDetailView();
	  expanded = isExpand;
	  if(expanded) {
	   dividerView.setVisibility(View.VISIBLE);
    int nTime = (animation ? animationDuration : 0);
    detailView.postDelayed(new StyleBarShowRunnable(this), nTime); 
	  } else {
	   dividerView.setVisibility(View.GONE);
	   detailView.setVisibility(View.GONE);
	   detailView.clearAnimation();
	  }
	  setTootgleButton(expanded);
	 }
 
 /**
  * An overload of View.setVisibility(int); hiding also collapses the detail row without animation,
  * and through ensureDetailView this inflates the row even if it was never shown.
  */
 public void setVisibility(boolean vis) {
  if(vis){
    setVisibility(View.VISIBLE);
  } else {
    setVisibility(View.GONE);
    setExpanded(false,false);
  }
 }  

 /**
  * Sets animating in its constructor, makes the detail row visible when the slide starts, and when
  * the slide ends hands the final state to setExpanded without a second animation.
  */
 private class SlideAnimationListener implements Animation.AnimationListener {
     private boolean isShow = false;

     public SlideAnimationListener(boolean isShow){
      animating = true;
         this.isShow = isShow;
     }

     public void onAnimationStart(Animation animation) {
         if(MailSettings.debugLog) {
          Logger.d("ComposeStyleBar", "onAnimationStart>");
         } 
         detailView.setVisibility(View.VISIBLE);
     }

     public void onAnimationEnd(Animation animation) {
         if(MailSettings.debugLog) {
          Logger.d("ComposeStyleBar", "onAnimationEnd>" + isShow);
         } 
         // For a slide-in this posts StyleBarShowRunnable with no delay; for a slide-out it hides
         // the row and clears the finished animation.
         setExpanded(isShow, false);

         animating = false;
     }
     
     public void onAnimationRepeat(Animation animation) {}
 }
 
 /**
  * initialize stores the implementation and initPopupWindow passes it on to the popup menu's
  * constructor.
  */
 public interface StyleBarListener {
     public void onFontSizeClicked();
     public void onFontSizeChanged(int stage);
     public void onTextColorClicked();
     public void onTextColorChanged(int resId);
     public void onFontStyleClicked();
     public void onFontStyleChanged(int resId);
     public void onAlignmentClicked();   
     public void onHighlightColorClicked();
     public void onAlignRightClick();
     public void onResizeImageClicked();
     public void onRedrawImageClicked();
     public void onPopupDismissed(); 
 }
}

/*
 * Adds the mail list's two bars to the mail action bar. mainBar holds dropDownContainer with the
 * inflated drop-down entry, a drawer toggle, an optional provider icon and an optional title text.
 * searchBar holds searchContainer with its text field and a settings button. setUpDropDown must
 * run first: it builds mainBar and stores the click listeners that buildSearchBar and setMenuMode
 * attach later. refreshSearchMode follows the host activity's search mode and moves the one
 * overflowMenu button between the bars. The flag set by setUpdating decides whether the progress
 * and status-text calls act.
 */
package com.htc.android.mail.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.MultipleActivitiesMain;
import com.htc.android.mail.R;
import com.htc.android.mail.autotest.MailListDropDownISREntry;
import com.htc.android.mail.util.ListItemUtil;

public class MailListActionBar extends MailActionBarExt{
	public com.htc.lib1.cc.widget.g mainBar = null;
	public com.htc.lib1.cc.widget.g searchBar = null;
	public com.htc.lib1.cc.widget.r searchContainer = null;
	public AutoCompleteTextView searchTextView = null;
	public com.htc.lib1.cc.widget.k dropDownContainer = null;
	/**
	 * One button shared by both bars; setMenuMode detaches it from its current parent before
	 * adding it to the bar for the mode.
	 */
	ActionBarMenuPopup overflowMenu = null;
	public LinearLayout drawerToggle = null;
	public ImageView drawerIcon = null;
	/**
	 * Loaded from R.array.search_container_menu by buildSearchBar and setMenuMode;
	 * SearchMenuAdapter reads it for its row count and texts.
	 */
	String[] searchMenuItems;
	Activity activity2 = null;
	/**
	 * The application context, used for resources and strings; activity2 is used to create views.
	 */
	Context context = null;
	private ActionBar actionBar2 = null;
	private View.OnClickListener settingsClickListener;
    View.OnClickListener menuClickListener;
    View.OnClickListener titleClickListener;
    private View.OnClickListener backClickListener;
    private View.OnClickListener clearClickListener;
    /**
     * While true, setUpdatingState, setProgress and state 1 of setUpdateText do nothing; state 2
     * of setUpdateText acts only while it is true.
     */
    private boolean updating = false;
    private boolean searchMode = false;
    private LinearLayout titleLayout = null;
    private TextView titleText = null;
    private MailListDropDownISREntry dropDownEntry;
    private boolean dropDownEnabled = false;
    /**
     * Created with the field, so setMenuMode can hand the same adapter to the menu on each call.
     */
    private BaseAdapter menuAdapter = new SearchMenuAdapter(this);

	public MailListActionBar(Activity activity, ActionBar bar) {
		super(activity, bar);
		this.actionBar2 = bar;
		this.activity2 = activity;
		this.context = activity.getApplicationContext();
	}

	/**
	 * Builds searchBar once; later calls return at once while it is non-null. It reads
	 * backClickListener, settingsClickListener and clearClickListener, so it must follow
	 * setUpDropDown, or those listeners are null. The menu button is added here only if
	 * overflowMenu does not exist yet.
	 */
	public void buildSearchBar() {
		if (searchBar == null) {
			searchBar = g();
			searchBar.setBackgroundResource(ListItemUtil.getListSelectorDark());
			searchBar.setBackUpEnabled(true);
			searchBar.setBackUpOnClickListener(this.backClickListener);
			
			if (overflowMenu == null) {
				overflowMenu = new ActionBarMenuPopup(this.activity2);
				overflowMenu.setIcon(R.drawable.icon_btn_settings_dark);
				overflowMenu.setContentDescription(context.getString(R.string.settings_label));
				overflowMenu.setOnClickListener(settingsClickListener);
				searchBar.b(overflowMenu);
			}
			if (searchContainer == null) {
				searchContainer = new com.htc.lib1.cc.widget.r(this.activity2);
				searchMenuItems = context.getApplicationContext().getResources()
						.getStringArray(R.array.search_container_menu);
				if (searchTextView == null) {
					searchTextView = searchContainer.getAutoCompleteTextView();
					searchTextView.setHint(R.string.search_hint);
					searchTextView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				}
				// The clear icon starts hidden; only its click listener is set here.
				searchContainer.setClearIconVisibility(View.GONE);
				searchContainer.setClearIconOnClickListener(this.clearClickListener);
				searchBar.c(searchContainer);
			}
		}
	}

	/**
	 * Each call builds a new drop-down container, drawer toggle and drawer icon on mainBar, while
	 * the provider icon and title layout are created once and reused. The listeners passed in are
	 * stored at the end and used only by later calls.
	 */
	public void setUpDropDown(Account account, View.OnClickListener settingsClickListener,
	        View.OnClickListener clearClickListener, View.OnClickListener backClickListener,
	        View.OnClickListener titleClickListener, View.OnClickListener menuClickListener,
	        MultipleActivitiesMain.AccountActions accountActions) {
		this.mainBar = h();
		mainBar.setBackgroundResource(ListItemUtil.getListSelectorDark());
		this.dropDownContainer = new com.htc.lib1.cc.widget.k(this.activity2);
		this.dropDownEntry = (MailListDropDownISREntry) 
		LayoutInflater.from(context).inflate(R.layout.specific_mail_list_dropdown_auto, null);
		this.dropDownEntry.setAutoTestAdapter(accountActions);
		this.dropDownContainer.addView(this.dropDownEntry);
		this.dropDownContainer.setClickable(false);
		this.dropDownContainer.setBackgroundResource(0);
		this.mainBar.c(dropDownContainer);
		this.drawerToggle = new LinearLayout(this.activity2);
		this.drawerToggle.setClickable(true);
		this.drawerToggle.setOrientation(LinearLayout.HORIZONTAL);
		this.drawerToggle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.drawerToggle.setPadding(ListItemUtil.getMarginM(this.context), 0,
				ListItemUtil.getMarginM(this.context), 0);

		this.drawerToggle.setGravity(Gravity.CENTER_VERTICAL);
		this.drawerToggle.setOnClickListener(new DrawerClickListener(this));

		this.drawerIcon = new ImageView(this.activity2);
		this.drawerIcon.setImageResource(R.drawable.icon_btn_list_view_dark);
		// The icon is not clickable, so taps on it go to the surrounding drawerToggle and its
		// DrawerClickListener.
		this.drawerIcon.setClickable(false);
		this.drawerIcon.setContentDescription(context.getString(R.string.menu_toggle_drawer));
		this.drawerToggle.addView(this.drawerIcon);

		this.mainBar.a(this.drawerToggle);
		// providerIcon is created hidden once, then removed from any earlier parent before it is
		// added again, because a view can have only one parent.
		if (MailSettings.isDeviceFlagOneSetAgain()) {
			if (providerIcon == null) {
				providerIcon = new ImageView(activity2);
				providerIcon.setVisibility(View.GONE);
			}

			if (providerIcon.getParent() != null)
				((ViewGroup) providerIcon.getParent()).removeView(providerIcon);
			this.mainBar.a(providerIcon);
		}
		
		// Built only once; on later calls the existing layout stays where it is.
		if (MailUtils.isTitleLayoutEnabled() && titleLayout == null){
		    titleLayout = new LinearLayout(this.activity2);
		    titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		    
		    titleText = new TextView(activity2);
		    titleText.setSingleLine(true);
		    titleText.setEllipsize(TextUtils.TruncateAt.END);
		    titleText.setTextAppearance(this.activity2, R.style.fixed_title_primary_m);
		    
		    titleText.setPadding(ListItemUtil.getMarginM(this.context), 0, 
		                         ListItemUtil.getMarginM(this.context), 0);
		    LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
		    		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    params.gravity = Gravity.CENTER;
		    titleLayout.addView(titleText, params);
		    titleLayout.setGravity(Gravity.RIGHT);
		    // The title area gets half a screen dimension: half the portrait height in the
		    // alternate layout, otherwise half the screen width. For example, a width of 1080
		    // gives 540.
		    int titleLayoutWidth = 0;

 		   if (MailUtils.isAlternateLayout(this.activity2)) {
		    	titleLayoutWidth = ListItemUtil.getPortraitHeight(this.context)/2;
		    } else {
		    	titleLayoutWidth = ListItemUtil.getScreenWidth(this.context)/2;
		    }
		    ActionBar.LayoutParams actionbarParam = new ActionBar.LayoutParams(
		    		titleLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
		    mainBar.addView(titleLayout, actionbarParam);
		}

		// Stored after the bars are built; buildSearchBar and setMenuMode read them later.
		this.settingsClickListener = settingsClickListener;
		this.titleClickListener = titleClickListener;
		this.menuClickListener = menuClickListener;
		this.clearClickListener = clearClickListener;
		this.backClickListener = backClickListener;
	}

	/**
	 * Creates the menu if needed and puts it on the bar of the mode. Settings mode (the search
	 * bar) gives a single click action; otherwise (the main bar) the click opens the menu popup.
	 */
	public void setMenuMode(boolean showSettings) {
		if (overflowMenu == null) {
			overflowMenu = new ActionBarMenuPopup(this.activity2);
		}
		// The button may still sit on the other bar from an earlier call, and a view with a parent
		// cannot be added again.
		if (overflowMenu.getParent() != null)
			((ViewGroup) overflowMenu.getParent()).removeView(overflowMenu);
		(showSettings ? searchBar : mainBar).b(overflowMenu);
		// Reloaded on every call so SearchMenuAdapter has its strings even if buildSearchBar never
		// ran; showSettings true needs searchBar already built.
		searchMenuItems = context.getResources().getStringArray(R.array.search_container_menu);
		if (showSettings) {
			overflowMenu.setIcon(R.drawable.icon_btn_settings_dark);
			overflowMenu.setContentDescription(context.getString(R.string.settings_label));
			overflowMenu.setOnClickListener(settingsClickListener);
		} else {
			overflowMenu.setIcon(R.drawable.icon_btn_menu_dark);
			overflowMenu.setAdapter(menuAdapter);
			overflowMenu.setOnClickListener(new OverflowClickListener(this));
			overflowMenu
					.setOnItemClickListener(new MenuItemClickListener(this));
		}
	}

    /**
     * State 1 fills the rotation progress to its max. State 2 passes the drop-down's primary text
     * and the updating label to mainBar.a, then calls setUpdatingState(3) on mainBar. State 3
     * calls setUpdatingState(0). Other values do nothing, and so does any value while updating is
     * true.
     */
    public void setUpdatingState(int state){
        if(MailSettings.debugLog)
            Logger.debug("MailListActionBar", (new StringBuilder()).append("setUpdatingState>").append(state).toString());
        switch(state){
        case 1: 
            if(!updating)
                mainBar.setRotationProgress(mainBar.getRotationMax());
	        break;
        case 2: 
            if(!updating){
                mainBar.a(3, this.dropDownContainer.getPrimaryText().toString());
                mainBar.a(2, context.getApplicationContext().getResources().getString(R.string.action_bar_updating));
                mainBar.setUpdatingState(3);
            }
            break;
            
        case 3: 
            if(!updating)
                mainBar.setUpdatingState(0);
            break;
        }
    }
	
    /**
     * State 1 acts only while not updating and passes the timestamp, a space and the last-updated
     * label to mainBar.a. State 2 acts only while updating: it passes the drop-down text, then the
     * updating label, prefixed by the timestamp and a space unless the timestamp is empty. For
     * example, T gives "T " followed by the label. timestamp must be non-null in state 2.
     */
    public void setUpdateText(int state, String timestamp){
        switch(state){
        case 1: 
            if(!updating){
                mainBar.a(1,
                        (new StringBuilder()).append(timestamp).append(" ").append(context.getApplicationContext().getResources().getString(R.string.action_bar_last_updated)).toString());
            }
            break;
	        case 2: 
            if(updating){
                mainBar.a(3, dropDownContainer.getPrimaryText().toString());
                if(timestamp.isEmpty())
                    mainBar.a(2, context.getApplicationContext().getResources().getString(R.string.action_bar_updating));
                else
                    mainBar.a(2, (new StringBuilder()).append(timestamp).append(" ").append(context.getApplicationContext().getResources().getString(R.string.action_bar_updating)).toString());
            }
	        break;
        }

    }
     
    /**
     * The max is set to count only while getRotationProgress reports 0. Example: from 0,
     * setProgress(3, 20) sets max 20 and progress 3; if progress then reads 3, setProgress(5, 30)
     * keeps max 20 and sets progress 5.
     */
    public void setProgress(int progress, int count){
        if(!updating){
            if(mainBar.getRotationProgress() == 0)
                mainBar.setRotationMax(count);
            mainBar.setRotationProgress(progress);
        }
    }
		
	public void setUpdating(boolean updating){
	    this.updating = updating;
	}
	
	/**
	 * Returns the flag set by setUpdating.
	 */
	public boolean getResources2(){
	    return updating;
	}
	
	public void setSearchMode(boolean searchMode){
	    this.searchMode = searchMode;
	}
	
	/**
	 * Returns the flag set by setSearchMode or refreshSearchMode.
	 */
	public boolean hasResources(){
	    return searchMode;
	}

	/**
	 * Takes the host's search mode; entering search mode builds the search bar on first use, and
	 * leaving it shows the main bar again. The menu moves along.
	 */
	public void refreshSearchMode() {
	    // The cast requires activity2 to be a MultipleActivitiesMain.
	    searchMode = ((MultipleActivitiesMain) activity2).isSearchMode();
	    if (searchMode)
	        buildSearchBar();
	    else
	        h();
	    setMenuMode(searchMode);
	}
	
    /**
     * titleText exists only after setUpDropDown has run while MailUtils.isTitleLayoutEnabled
     * holds.
     */
    public void setTitleText(String titleString) {
		titleText.setText(titleString);
	}

	/**
	 * Needs titleLayout already on mainBar, as setTitleText does; the width replaces the
	 * half-screen width set in setUpDropDown.
	 */
	public void setTitleWidth(int width)
	{		

		ActionBar.LayoutParams actionbarParam = new ActionBar.LayoutParams(
				width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);

        mainBar.updateViewLayout(titleLayout, actionbarParam);
        
	}
	
	/**
	 * Unlike the two methods above, this does nothing when the title layout was never built.
	 */
	public void setTitleVisibility(int visibility) {
		if (titleLayout != null) {
			titleLayout.setVisibility(visibility);
		}
		
	}
	
	public void setDropDownEnabled(boolean dropDownEnabled) {
		this.dropDownEnabled = dropDownEnabled;
	}

	/**
	 * Returns the flag set by setDropDownEnabled.
	 */
	public boolean getActionBarView() {
		return dropDownEnabled;
	}

}

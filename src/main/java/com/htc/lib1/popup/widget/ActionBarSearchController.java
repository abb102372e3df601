package com.htc.lib1.popup.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.htc.lib1.cc.util.FontHelper;

import java.lang.ref.WeakReference;

/**
 * Drives a search transition on a window's action bar: the action bar view and a search container
 * are swapped with slide and fade animations. The window, action bar and containers are held
 * weakly, so any of them may read as null later.
 */
public class ActionBarSearchController {

	// /////////////////////////////////////////////////////////////////////////
	// class private variables
	// /////////////////////////////////////////////////////////////////////////
	@ViewDebug.ExportedProperty(category = "CommonControl", mapping = {
			@ViewDebug.IntToString(from = 0, to = "MODE_DEFAULT"),
			@ViewDebug.IntToString(from = 1, to = "MODE_TRANSPARENT"),
			@ViewDebug.IntToString(from = 2, to = "MODE_GRADIENT_TRANSPARENT")})
	
	private int backgroundMode = 0;
	
	private Drawable originalBackground = null;
	
	WeakReference<Window> windowRef = null;
	private WeakReference<ActionBar> actionBarRef = null;
	private WeakReference<ActionBarContainerView> searchContainerRef = null;
	private WeakReference<ActionBarContainerView> customViewRef = null;

	/**
	 * Integer.MIN_VALUE marks the height as not yet computed; every use fetches the action bar
	 * height once when this is negative.
	 */
	private int searchContainerHeight = Integer.MIN_VALUE;
	
	/**
	 * 0 means the action bar view is showing, 1 means the search container is showing;
	 * toggleSearch flips it on each call.
	 */
	private int toggleState = 0;
	
	/**
	 * Set by toggleSearch and read by the animation listeners to change visibility when the shared
	 * animations start and end.
	 */
	View outgoingView = null; 
	View incomingView = null;
	 
	private AnimationSet showAnimation = null;
	private AnimationSet hideAnimation = null;

	/**
	 * 0 means nothing has been saved yet, so the search container keeps its current setting when
	 * it is shown again.
	 */
	private int savedDescendantFocusability = 0;
	
	// /////////////////////////////////////////////////////////////////////////
	// constructors
	// /////////////////////////////////////////////////////////////////////////
	public ActionBarSearchController(Activity activity, ActionBar actionBar) {
		this(activity != null ? activity.getWindow() : null, actionBar);
	}

	public ActionBarSearchController(Window window, ActionBar actionBar) {
		// Fails fast because every later lookup needs the window's resources to resolve the
		// framework view ids.
		if( window == null || actionBar == null ||
			window.getContext() == null ||
			window.getContext().getResources() == null ) {
			throw new RuntimeException(
					"invalid null argument");
		}
		
		windowRef = new WeakReference<Window>(window);
		actionBarRef = new WeakReference<ActionBar>(actionBar);
		
		// Runs before the action bar view check, so title, home and backgrounds are already
		// cleared even if the constructor then throws.
		this.configureActionBar();

		// make a hidden action bar container visible again
		if (actionBarRef != null && this.getActionBarView() == null) {
			View actionBarContainer = this.getActionBarContainer();
			
			if (actionBarContainer != null && actionBarContainer.getVisibility() == View.INVISIBLE) {
				actionBarContainer.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.getActionBarView() == null) {
			throw new RuntimeException("actionbar internal view null");
		}

		// Captured once; resetViewStyle applies this same background to the action bar view.
		originalBackground = FontHelper.getActionBarBackground(this.getWindowContext(), 0); 
		
		this.resetActionBarStyle();
	}
	
	private void configureActionBar() {
		ActionBar actionBar = actionBarRef.get();
		
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			
			if (this.getActionBarContainer() != null) {
				this.getActionBarContainer().setBackground(null);
			}
			
			actionBar.setBackgroundDrawable(null);
		}
	}
	
	/**
	 * This will use an ActionBarContainerView as its search container<br>.
	 * This is for ActionBar's search icon clicked case<br>
	 * A newly created container starts with visibility View.GONE
	 * and is added to the action bar container.
	 * @return Returns the search container, creating it if it does not exist yet.
     */
	public ActionBarContainerView getSearchContainer() {
		ActionBarContainerView sb = null;
		
		if (searchContainerRef != null && searchContainerRef.get() != null) {
			sb = searchContainerRef.get();
		}
		
		if (sb == null) {			
			// A negative height here would give the container negative layout height, so it is
			// resolved before the view is built.
			if (searchContainerHeight < 0) {
				searchContainerHeight = FontHelper.getActionBarHeight(this.getWindowContext(), false);
			}
			
			// create search bar container and use it for later application
			Context context = this.getWindowContext();
			
			if (context == null) {
				throw new RuntimeException("window context is null"); 
			}
			
			sb = new ActionBarContainerView(context);
			searchContainerRef = new WeakReference<ActionBarContainerView>(sb);
			// Starts hidden; only toggleSearch's show animation makes it visible.
			sb.setVisibility(View.GONE);
			sb.setTag("searchContainer");
			
			sb.setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, searchContainerHeight));
			
			// add our search bar in action bar container
			ViewGroup actionBarContainer = this.getActionBarContainer();
			
			if (actionBarContainer != null) {
				// Index 1 puts the search container just after the first child, presumably the
				// action bar view, so both take the same slot in turn.
				actionBarContainer.addView(sb, 1);
			}
		}
		
		return sb;
	}
	
	/**
	 * This will detect if ActionBar.CustomView is an ActionBarContainerView<br>
	 * and return such view; otherwise a new ActionBarContainerView is created
	 * and set as actionbar's custom view<br>.
	 * This is for ActionBar's search menuItem clicked case<br>
	 * @return The custom view used as actionbar custom view, or null if the actionbar is gone
     */
	public ActionBarContainerView getCustomSearchContainer() {
		ActionBar ab = actionBarRef != null && actionBarRef.get() != null ? actionBarRef.get() : null;
		
		if (ab == null)
			return null;
		
		ActionBarContainerView sb = null;
		
		if (customViewRef != null && customViewRef.get() != null) {
			sb = customViewRef.get();
		}
		
		if (sb == null) {
			// An existing ActionBarContainerView custom view is reused instead of replaced, so
			// content the caller placed in it is kept.
			if (ab.getCustomView() instanceof ActionBarContainerView) {
				sb = (ActionBarContainerView) ab.getCustomView();
				customViewRef = new WeakReference<ActionBarContainerView>(sb);				
			} else {		
				if (searchContainerHeight < 0) {
					searchContainerHeight = FontHelper.getActionBarHeight(this.getWindowContext(), false);
				}
				
				// create search bar container and use it for later application
				Context context = this.getWindowContext();
				
				if (context == null) {
					throw new RuntimeException("window context is null");
				}
				
				sb = new ActionBarContainerView(context);
				customViewRef = new WeakReference<ActionBarContainerView>(sb);
				
				sb.setLayoutParams(
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, searchContainerHeight));
				
				if (sb != null) {
					ab.setCustomView(sb);
				}
			}
		}
		
		return sb;
	}


	// /////////////////////////////////////////////////////////////////////////
	// private methods
	// /////////////////////////////////////////////////////////////////////////
	
	
	private void resetViewStyle(View view) {
		if (view != null) {
			view.setBackground(this.originalBackground);		
			
			// Padding is cleared so the restored background lines up with the view edges.
			view.setPadding(0, 0, 0, 0);
			view.invalidate();
		}
	}
	
	private void initAnimations() {
		if (this.searchContainerHeight < 0) {
			this.searchContainerHeight = FontHelper.getActionBarHeight(this.getWindowContext(), false);
		}
		
		// The animations are built once; the translate distance is fixed to the height known at
		// that moment and does not follow later height changes.
		if (showAnimation == null || hideAnimation == null) {
	        Animation moveout = new TranslateAnimation(
					0,	// fromXType
					0, 	// fromXValue
					0, 	// toXType
					0.f,// toXValue
					0, 	// fromYType
					0,	// fromYValue
					0,	// toYType
					-searchContainerHeight); // toYValue
	        
	        moveout.setInterpolator(new DecelerateInterpolator(2.5f));
	        
	    	Animation fadeout = new AlphaAnimation(1.f, 0.f);
	    	fadeout.setInterpolator(new DecelerateInterpolator(2.5f));
	    	
	    	hideAnimation = new AnimationSet(true);
	    	hideAnimation.addAnimation(moveout);
	    	hideAnimation.addAnimation(fadeout);
	    	
	    	// Set on the whole set; with shareInterpolator true, the children also use the set's
	    	// interpolator.
	    	hideAnimation.setDuration(500);
	    	hideAnimation.setInterpolator(new DecelerateInterpolator(2.5f));
	    	// The hide animation hides whichever view is outgoing when it ends, and the show
	    	// animation makes the incoming view visible as it starts.
	    	hideAnimation.setAnimationListener(new SearchContainerAnimationListener(this));
	
	    	
	    	Animation movein = new TranslateAnimation(
					0,	// fromXType
					0, 	// fromXValue
					0, 	// toXType
					0.f,// toXValue
					0, 	// fromYType
					-searchContainerHeight,	// fromYValue
					0,	// toYType
					0.f); // toYValue
	        
	        movein.setInterpolator(new DecelerateInterpolator(2.5f));
	        
	        Animation fadein = new AlphaAnimation(0.f, 1.f);
	        fadein.setInterpolator(new DecelerateInterpolator(2.5f));
	        
	        
	    	showAnimation = new AnimationSet(true);
	    	showAnimation.addAnimation(movein);
	    	showAnimation.addAnimation(fadein);
	    	
	    	showAnimation.setDuration(500);
	    	showAnimation.setInterpolator(new DecelerateInterpolator(2.5f));
	    	showAnimation.setAnimationListener(new CustomViewAnimationListener(this));
		}
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// public methods
	// /////////////////////////////////////////////////////////////////////////
	/*@if[cc_PUBLIC_DOC]

    <p>Trigger the search transition, this will show the search container
    if the action bar is now on search mode, and visa versa.
    Remember if you want to show/hide the search container only, you should
    use setVisibility() api instead.</p>

	@end*/
	public void toggleSearch() {
		// check if it is safe to apply animation
		if (this.getActionBarView() != null &&
			this.searchContainerRef != null &&
			this.searchContainerRef.get() != null) {
			
			initAnimations();
			
			// Cancelling both first keeps a quick second toggle from overlapping the previous
			// transition.
			showAnimation.cancel();
			hideAnimation.cancel();
			
			if (toggleState == 0) {
				toggleState = 1;
				outgoingView = this.getActionBarView();
				incomingView = this.getSearchContainer();
				
				if (this.savedDescendantFocusability != 0) {
					this.getSearchContainer().setDescendantFocusability(this.savedDescendantFocusability);
				}
			} else {
				toggleState = 0;
				outgoingView = this.getSearchContainer();
				incomingView = this.getActionBarView();
				
				// block focus in the search container while it is hidden
				ActionBarContainerView searchContainer = this.getSearchContainer();
				if (searchContainer != null) {
					int descendantFocusability = searchContainer.getDescendantFocusability();
					// Saved only when it is not already blocked, so repeated hides never overwrite
					// the real setting with FOCUS_BLOCK_DESCENDANTS.
					if (descendantFocusability != ViewGroup.FOCUS_BLOCK_DESCENDANTS)
						savedDescendantFocusability = descendantFocusability;
					searchContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					// Clears focus so a focused child, such as a text field, does not keep input
					// focus while its container is hidden.
					searchContainer.clearFocus();
				}
			}
			
			if (incomingView != null) {
				incomingView.startAnimation(showAnimation);
			}
			
			if (outgoingView != null) {
				outgoingView.startAnimation(hideAnimation);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// actionbar utilities
	// /////////////////////////////////////////////////////////////////////////
	/** return context from windowRef (null safe) */
	private Context getWindowContext() {
		return (this.windowRef == null || this.windowRef.get() == null) ? null :
			this.windowRef.get().getContext();  
	}
	
	/** return resources from window context (null safe) */
	private Resources getResources2() {
		return this.getWindowContext() == null ? null : this.getWindowContext().getResources();
	}
	
	/** return id from window context resources (null safe) */
	private int getResourceId(String name, String type, String packageName) {
		// Returns 0 when there are no resources; callers treat any id <= 0 as not found.
		return this.getResources2() == null ? 0 :
			this.getResources2().getIdentifier(name, type, packageName);
	}
	
	/** return view from window findViewById() (null safe version) */
	private View findViewById2(int id) {
		return (this.windowRef == null || this.windowRef.get() == null)? null :
			(ViewGroup) this.windowRef.get().findViewById(id);
	}
	
	/** return if resources exists (null safe) */
	private boolean hasResources() {
		return this.getResources2() != null && this.getResources2().getDisplayMetrics() != null;
	}
	
	/** return ActionBar view from window findViewById() (null safe version) */
	private View getActionBarView() {
		// Looks up the framework's internal id by name, since it is not public API; a missing id
		// gives null, not an exception.
		int abViewId = this.getResourceId("action_bar", "id", "android");  
		return abViewId <= 0 ? null : this.findViewById2(abViewId);
	}
	
	/** return ActionBar container from window findViewById() (null safe version) */
	private ViewGroup getActionBarContainer() {
		int abContainerId = this.getResourceId("action_bar_container", "id", "android");
		return abContainerId <= 0 ? null : (ViewGroup)this.findViewById2(abContainerId);
	}

	/** reset actionbar style to normal state */
	private void resetActionBarStyle() {
		if (this.hasResources()) { // if resources exists
			View abView = this.getActionBarView();
			this.resetViewStyle(abView);
		}
	}
}

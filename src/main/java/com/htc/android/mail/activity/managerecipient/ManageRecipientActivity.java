/*
 * Screen for editing the To, Cc and Bcc recipient lists, which are tabs 1, 2 and 3.
 * ManageRecipientData, rebuilt from saved state or from the launch intent, holds the current tab
 * and one ContactsAdapter per tab. onCreate starts FetchPhotosTask, which loads contact photos for
 * all three adapters in its background step and only then adds the ManageRecipientCarousel
 * fragment. The carousel and each tab register back through the ManageRecipientHost methods so
 * refresh can update the title, footer and empty view. Back, from the key or the action bar,
 * returns the data's result with RESULT_OK.
 */
package com.htc.android.mail.activity.managerecipient;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.DialogState;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;

import java.util.ArrayList;

public class ManageRecipientActivity extends MailActivity implements
        ManageRecipientHost {

    static boolean debug = DebugFlags.debugLog;

    private MailActionBarExt actionBarHelper;
    private MailOverLapLayout overlapLayout;
    private ManageRecipientCarousel recipientTabs;
    /**
     * Every registered tab is kept, but refresh updates only the one whose id matches the current
     * tab.
     */
    private ArrayList<ManageRecipientTab> listeners = new ArrayList<ManageRecipientTab>();

    private ManageRecipientData tabController;

    private Context context3;

    /**
     * Passed to FetchPhotosTask. It is created while the activity is constructed, so it is bound
     * to that thread's looper.
     */
    private Handler handler = new Handler();
    private FetchPhotosTask photoTask;

    /*
     * recipient data methods
     */
    @Override
    public void registerCarousel(ManageRecipientCarousel carousel) {
        recipientTabs = carousel;
    }

    @Override
    public void registerTab(ManageRecipientTab tab) {
        listeners.add(tab);
    }

    @Override
    public void setCurrentTab(int index) {
        tabController.setCurrentTab(index);
    }

    @Override
    public int getCurrentTab() {
        return tabController.getCurrentTab();
    }

    @Override
    public void refresh() {
        if (debug) {
            Logger.log("ManageRecipientActivity", "refreshDisplay");
        }

        // Update current fragment
        int currentTab = tabController.getCurrentTab();
        // An adapter may be missing for the current tab; in that case nothing is updated.
        ContactsAdapter adapter = tabController.getAdapter(currentTab);
        if (adapter == null) {
            if (debug) {
                Logger.log("ManageRecipientActivity", "refreshDisplay> adapter is null");
            }
            return;
        }
        // Title and count follow the current tab; for example, tab 2 with 3 recipients shows the
        // Cc title and "3 " plus the plural text. The footer update after this needs
        // recipientTabs, which only registerCarousel sets.
        setActionBarText(currentTab, adapter.getCount());

        // Update tab
        recipientTabs.updateFooterBar(currentTab);

        for (ManageRecipientTab tab : listeners) {
            if (tab.getTabId() == currentTab) {
                tab.updateEmptyView();
            }
        }
    }

    @Override
    public void setNeedReload(boolean needReload) {
        tabController.setNeedReload(needReload);
    }

    @Override
    public ContactsAdapter getAdapter(int tabId) {
        return tabController.getAdapter(tabId);
    }

    /*
     * Background task that loads the recipient photos
     */
    static class FetchPhotosTask extends DialogState {

        /**
         * The result arrives as an Object and is cast back to Void for onPostTask.
         */
        @Override
        protected void onResult(Object o) {
            onPostTask((Void) o);
        }

        @Override
        protected Object runInBackground() {
            return doHeavyTask();
        }

        public FetchPhotosTask(ManageRecipientActivity activity, Handler handler) {
            super(activity, handler);
        }

        /**
         * activityRef comes from the DialogState base; a cleared reference or a finishing activity
         * skips the photo load.
         */
        protected Void doHeavyTask() {
            if (debug) {
                Logger.log("ManageRecipientActivity", "doHeavyTask");
            }
            ManageRecipientActivity target = (ManageRecipientActivity) activityRef.get();
            if (target == null) {
                if (debug) {
                    Logger.log("ManageRecipientActivity", "target == null");
                }
                return null;
            }
            if (target.isFinishing()) {
                if (debug) {
                    Logger.log("ManageRecipientActivity", "target isFinishing");
                }
                return null;
            }

            // Fetch recipient photos
            target.fetchRecipientPhotos(this);
            return null;
        }

        /**
         * The carousel is added only after the photo step, so the tabs are first drawn with
         * avatars already set. Nothing is added if the activity is gone or finishing.
         */
        protected void onPostTask(Void v) {
            if (debug) {
                Logger.log("ManageRecipientActivity", "doPostTask");
            }
            ManageRecipientActivity target = (ManageRecipientActivity) activityRef.get();
            if (target == null) {
                return;
            }
            if (target.isFinishing()) {
                return;
            }
            FragmentManager fm = target.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new ManageRecipientCarousel();
            ft.add(R.id.fragmentContainer, fragment);
            ft.commit();
        }

    }

    /**
     * Adapters are loaded in tab order 1, 2, 3, and all three must exist at this point. A
     * cancelled load also skips the remaining tabs.
     */
    private void fetchRecipientPhotos(FetchPhotosTask task) {
        if (debug) {
            Logger.log("ManageRecipientActivity", "fetchRecipientPhotos");
        }

        ArrayList<ContactsAdapter> adapters = new ArrayList();
        adapters.add(tabController.getAdapter(1));
        adapters.add(tabController.getAdapter(2));
        adapters.add(tabController.getAdapter(3));

        for (ContactsAdapter adapter : adapters) {
            boolean isSuccess = adapter.loadPhotos(task);
            if (!isSuccess) {
                // task cancelled
                if (debug) {
                    Logger.log("ManageRecipientActivity", "fetch photo not complete");
                }
                return;
            }
        }
    }

    /*
     * Activity life cycle
     */
    private View.OnClickListener backClickListener = new ActionBarBackListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (debug) {
            Logger.log("ManageRecipientActivity", "onCreate");
        }
        super.onCreate(savedInstanceState);
        // The layout must be set before R.id.overlap is looked up below.
        setContentView(R.layout.main_fragment_container);

        // Saved state takes precedence over the intent, so edits made before recreation are kept.
        if (savedInstanceState != null) {
            tabController = new ManageRecipientData(this, savedInstanceState);
        } else {
            Intent intent = getIntent();
            tabController = new ManageRecipientData(this, intent);
        }
        this.context3 = this;
        // initActionBar reads the current tab, so tabController must already exist.
        initActionBar();

        overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);

        // Retrieve email address photos
        photoTask = new FetchPhotosTask(this, handler);
        // The screen has no tabs until this task posts its result and adds the carousel fragment.
        photoTask.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (overlapLayout != null) {
            overlapLayout.refreshLayout();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the tab data so the savedInstanceState branch of onCreate can rebuild it.
        tabController.saveState(outState);
    }

    private void initActionBar() {
        if (debug) {
            Logger.log("ManageRecipientActivity", "initActionBar");
        }
        actionBarHelper = new MailActionBarExt(this, getActionBar());
        actionBarHelper.initAnimations();
        String primaryText = getTabTitle(tabController.getCurrentTab());
        actionBarHelper.setPrimaryText(primaryText);
        actionBarHelper.setBackUpListener(backClickListener);
    }

    /**
     * Maps tabs 1, 2 and 3 to the To, Cc and Bcc strings; any other index is logged and gets an
     * empty title.
     */
    private String getTabTitle(int currentTab) {

        String primaryText = "";
        switch (currentTab) {
        case 1:
            primaryText = getResources().getString(R.string.text_to);
            break;
        case 2:
            primaryText = getResources().getString(R.string.text_cc);
            break;
        case 3:
            primaryText = getResources().getString(R.string.text_bcc);
            break;
        default:
            if (debug) {
                Logger.log("ManageRecipientActivity", "initActionBar unknown currentTab");
            }
        }
        return primaryText;
    }

    private void setActionBarText(int currentTab, int count) {
        if (debug) {
            Logger.log("ManageRecipientActivity", "setActionBarText");
        }
        String primaryText = getTabTitle(currentTab);
        actionBarHelper.setPrimaryText(primaryText);
        String secondaryText = null;
        // Only counts above one use the plural text, so 0 and 1 both take the singular form, for
        // example "0 " plus the singular string.
        if (count > 1) {
            secondaryText = getResources().getString(R.string.text_recipient_plural);
        } else {
            secondaryText = getResources().getString(R.string.text_recipient_single);
        }
        if (secondaryText != null) {
            String text = count + " " + secondaryText;
            actionBarHelper.setSecondaryText(text);
        }
    }

    final void goBack() {
        if (debug) {
            Logger.log("ManageRecipientActivity", "back");
        }
        // Every exit through here returns the result intent from tabController with RESULT_OK.
        setResult(RESULT_OK, tabController.getResult());
        finish();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
      {
        // Back is consumed here and routed to goBack, so the result is set before finishing. Other
        // keys return false without calling the base onKeyUp.
        boolean gotKey = true;
        switch (keyCode)
          {
          case KeyEvent.KEYCODE_BACK:
            if (debug)
              {
                Logger.log("ManageRecipientActivity", "keycode_back");
              }

            goBack();
            break;

          default:
            gotKey = false;
          }

        return gotKey;
      }

    @Override
    protected final void onDestroy() {
        if (debug) {
            Logger.log("ManageRecipientActivity", "onDestroy");
        }
        super.onDestroy();

        // A running photo task is cancelled with interruption; loadPhotos then sees isCancelled
        // and stops early.
        if (photoTask != null && photoTask.getStatus() == AsyncTask.Status.RUNNING) {
            photoTask.cancel(true);
        }
    }

    @Override
    protected String[] getRequiredPermissions() {
        // READ_CONTACTS is listed because the recipients' contact photos are read through the
        // content resolver.
        ArrayList<String> list = new ArrayList<>();
        list.add(Manifest.permission.READ_CONTACTS);
        return list.toArray(new String[list.size()]);
    }

    @Override
    protected String[] getDesiredPermissions() {
        // Lists the same single permission as getRequiredPermissions.
        ArrayList<String> list = new ArrayList<>();
        list.add(Manifest.permission.READ_CONTACTS);
        return list.toArray(new String[list.size()]);
    }
}

/*
 * Builds and drives a multi-step account setup screen inside a HuxSetAccountBase activity. The
 * constructor sets the layout, looks up the views, wires the listener objects (which read and
 * change this object's package-private fields) and draws the first step. setStep later changes the
 * step code and calls updateScreen, which resets the footer, title and visible panel for that
 * code. The handled codes are 0 (waiting dialog), 11 (restore list), 20 (email entry), 21 (default
 * list), 30 (naming) and 40 (editing). showRestoreAccounts and showDefaultAccounts install
 * adapters that put a text header at row 0 and endpoint i at row i + 1.
 */
package com.htc.android.mail.huxservice;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.AccountIconMap;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.AbstractMailFooterBar;
import com.htc.android.mail.widget.AccountSetupPasswordItem;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;
import com.htc.lib1.popup.widget.HtcListItemSingleText;
import com.htc.lib1.popup.widget.HtcListView;
import com.htc.lib1.popup.widget.HtcRadioButton;

import java.util.ArrayList;

public class HuxAccountDetailView {
    /**
     * Holds whichever list adapter was installed last, restore or default.
     * DefaultAccountItemClickListener calls notifyDataSetChanged on it.
     */
    ArrayAdapter<HUXUTIL.userEndpointInfo> accountAdapter = null;
    HuxSetAccountBase activity;
    Context context;
    private TextView descriptionView;
    HtcFooterButton primaryButton;
    HtcFooterButton secondaryButton;
    MailActionBarExt titleBar = null;
    private AbstractMailFooterBar footerBar = null;
    boolean wizardMode = false;
    /**
     * Current step code read by updateScreen. A code with no case there only gets the dialog
     * dismissal and the title update.
     */
    int step = 0;
    /**
     * Background resource for the restore dialog and the list header rows, filled in by the
     * constructor.
     */
    private int dialogBackground = 0;

    public MailOverLapLayout overlapLayout;
    HtcAutoCompleteTextView emailEdit;
    AccountSetupPasswordItem passwordItem;
    HtcAutoCompleteTextView accountNameEdit;
    HtcAutoCompleteTextView yourNameEdit;
    LinearLayout screen2Layout;
    LinearLayout screen3Layout;
    LinearLayout screen4Layout;
    HtcListView screen1ListView;
    HtcListView screen21ListView;
    HtcCheckBox defaultAccountCheckBox;
    HtcListItem defaultAccountItem;
    TextView editEmail;
    HtcAutoCompleteTextView editPassword;
    HtcAutoCompleteTextView editAccountName;
    HtcAutoCompleteTextView editYourName;
    HtcCheckBox updatePwdCheckBox;
    HtcListItem updatePwdItem;
    View restoreView;
    public HtcListItemSingleText restoreEmailItem;
    HtcAutoCompleteTextView resetPwdEdit;
    HtcCheckBox showResetPwdCheckBox;
    LinearLayout showResetPwdItem;

    /**
     * Shared by the two step-40 name fields and attached to them when step 40 is drawn.
     */
    TextWatcher nameTextWatcher = new NameTextWatcher(this);

    // Listeners
    private View.OnFocusChangeListener emailFocusListener = new EmailDomainFocusListener(this);
    private CompoundButton.OnCheckedChangeListener updatePwdCheckedListener = new UpdatePwdCheckedListener(this);
    private View.OnClickListener updatePwdClickListener = new UpdatePwdClickListener(this);
    /**
     * previousClickListener leads to the activity's onCancel, while nextClickListener leads to
     * onNext. setupFooter assigns both to the footer buttons.
     */
    private View.OnClickListener previousClickListener = new NextClickListener(this);
    private View.OnClickListener nextClickListener = new DoneClickListener(this);
    private CompoundButton.OnCheckedChangeListener defaultAccountCheckedListener = new DefaultAccountCheckedListener(this);
    private View.OnClickListener defaultAccountClickListener = new DefaultAccountClickListener(this);
    private CompoundButton.OnCheckedChangeListener showResetPwdCheckedListener = new ShowResetPwdCheckedListener(this);
    private View.OnClickListener showPwdClickListener = new ShowResetPwdClickListener(this);
    private AdapterView.OnItemClickListener restoreItemClickListener = new RestoreAccountItemClickListener(this);
    private AdapterView.OnItemClickListener defaultItemClickListener = new DefaultAccountItemClickListener(this);

    /**
     * The constructor uses the activity for everything. setContentView must run before any
     * findViewById so the views below exist, and the constructor ends by drawing the given step.
     */
    protected HuxAccountDetailView(HuxSetAccountBase _activity, int _step, boolean isWizardMode) {

        activity = _activity;
        activity.setContentView(R.layout.specific_hux_account_detail);

        // The application context is used for the input method service and the stored account
        // count.
        context = activity.getApplicationContext();

        wizardMode = isWizardMode;
        // The title bar must exist before updateScreen, which writes the description into it
        // outside wizard mode.
        initTitleBar(wizardMode);

        overlapLayout = (MailOverLapLayout) activity.findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);

        emailEdit = (HtcAutoCompleteTextView) activity.findViewById(R.id.emailaddress);
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // Losing focus on this field lets EmailDomainFocusListener append the provider's domain.
        emailEdit.setOnFocusChangeListener(emailFocusListener);
        passwordItem = (AccountSetupPasswordItem) activity.findViewById(R.id.password_layout);
        accountNameEdit = (HtcAutoCompleteTextView) activity.findViewById(R.id.account_name);
        yourNameEdit = (HtcAutoCompleteTextView) activity.findViewById(R.id.your_name);

        screen2Layout = (LinearLayout) activity.findViewById(R.id.screen2);
        screen3Layout = (LinearLayout) activity.findViewById(R.id.screen3);
        screen4Layout = (LinearLayout) activity.findViewById(R.id.screen4);

        screen1ListView = (HtcListView) activity.findViewById(R.id.screen_1_listView);

        screen21ListView = (HtcListView) activity.findViewById(R.id.screen_2_1_listView);
        // With rows that hold no focusable children, taps reach the list's item click listener.
        // Single choice fits picking one default account.
        screen21ListView.setItemsCanFocus(false);
        screen21ListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        defaultAccountCheckBox = (HtcCheckBox) activity.findViewById(R.id.default_account);
        defaultAccountCheckBox.setOnCheckedChangeListener(defaultAccountCheckedListener);
        defaultAccountItem = (HtcListItem) activity.findViewById(R.id.default_account_listitem);
        defaultAccountItem.setOnClickListener(defaultAccountClickListener);
        HtcListItem2LineText temp_item = (HtcListItem2LineText) activity.findViewById(R.id.ec_default_account);
        temp_item.setPrimaryText(R.string.ec_default_account);
        temp_item.setPrimaryTextVisibility(View.VISIBLE);
        temp_item.setSecondaryTextVisibility(View.GONE);

        // With no existing default account, the box is forced checked, disabled and hidden
        // together with its label row. Otherwise it starts unchecked and enabled so the user may
        // opt in.
        if (!activity.hasDefaultAccount()) {
            defaultAccountCheckBox.setEnabled(false);
            defaultAccountCheckBox.setChecked(true);
            defaultAccountCheckBox.setVisibility(View.GONE);
            temp_item.setVisibility(View.GONE);
        } else {
            defaultAccountCheckBox.setChecked(false);
            defaultAccountCheckBox.setEnabled(true);

        }

        editEmail = (HtcAutoCompleteTextView) activity.findViewById(R.id.edit_email);
        editPassword = (HtcAutoCompleteTextView) activity.findViewById(R.id.edit_pwd);
        editAccountName = (HtcAutoCompleteTextView) activity.findViewById(R.id.edit_accountName);
        editYourName = (HtcAutoCompleteTextView) activity.findViewById(R.id.edit_your_name);
        updatePwdCheckBox = (HtcCheckBox) activity.findViewById(R.id.update_pwd);
        updatePwdCheckBox.setOnCheckedChangeListener(updatePwdCheckedListener);
        temp_item = (HtcListItem2LineText) activity.findViewById(R.id.update_pwd_text);
        temp_item.setPrimaryText(R.string.update_pwd);
        temp_item.setSecondaryTextVisibility(View.GONE);
        updatePwdItem = (HtcListItem) activity.findViewById(R.id.update_pwd_listitem);
        updatePwdItem.setOnClickListener(updatePwdClickListener);

        // Inflated with no parent, so this password-entry view is not part of the activity layout.
        // Other code reaches it through restoreView and the public restoreEmailItem.
        restoreView = LayoutInflater.from(activity).inflate(R.layout.specific_restore_account_enter_pwd,
                null);
        restoreEmailItem = (HtcListItemSingleText) restoreView.findViewById(R.id.restore_email);
        restoreEmailItem.setText("defaultAccount");
        resetPwdEdit = (HtcAutoCompleteTextView) restoreView.findViewById(R.id.reset_pwd);
        showResetPwdCheckBox = (HtcCheckBox) restoreView.findViewById(R.id.show_reset_pwd);
        showResetPwdCheckBox.setOnCheckedChangeListener(showResetPwdCheckedListener);
        showResetPwdItem = (LinearLayout) restoreView.findViewById(R.id.show_reset_pwd_listitem);
        showResetPwdItem.setOnClickListener(showPwdClickListener);
        // Aligns the reset-password masking with the show-password box's starting state before any
        // toggle.
        setPasswordVisible(showResetPwdCheckBox.isChecked());

        // A zero step keeps the default 0, which shows the waiting dialog.
        if (_step != 0) {
            step = _step;
        }

        // Computed once here and reused by every header row the list adapters build.
        dialogBackground = ListItemUtil.getCommonListItemBackground();
        restoreView.findViewById(R.id.dialog_password_layout).setBackgroundResource(dialogBackground);

        updateScreen();

    }

    // password visibility control
    void setPasswordVisible(boolean isPlain) {
        // The visible-password variation shows the text and the password variation masks it.
        // ShowResetPwdCheckedListener saves and restores the cursor around this call.
        if (isPlain) {
            resetPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            resetPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Wizard mode shows the setup-wizard icon and title from HUXUTIL. Otherwise the action bar
     * gets its regular configuration, and descriptions later go into its primary text.
     */
    private void initTitleBar(boolean isWizardMode) {
        titleBar = new MailActionBarExt(activity, activity.getActionBar());
        if (isWizardMode) {
            HUXUTIL.SetupWizardInfo swInfo = HUXUTIL.SetupWizardInfo.getSetupWizardInfo(context);
            titleBar.showTitle(swInfo.drawable, swInfo.title);

        } else {
            titleBar.configureActionBar();
        }
    }

    /**
     * In wizard mode the text goes into a TextView inflated from a ViewStub on first use. A
     * ViewStub can inflate only once and then leaves the hierarchy, so the result is cached in
     * descriptionView and the stub is looked up only while the cache is null.
     */
    private void setDescriptionText(boolean isWizardMode,
            String _text) {
        if (isWizardMode) {
            if (descriptionView == null)
                descriptionView = (TextView) ((ViewStub) activity
                        .findViewById(R.id.setup_wizard_desc_stub)).inflate();
            descriptionView.setText(_text);
        } else {
            titleBar.setPrimaryText(_text);
        }
    }

    /**
     * Resource-id form of the string version, with the same one-time stub inflation and cache.
     */
    private void setDescriptionText(boolean isWizardMode, int _resId) {
        if (isWizardMode) {
            if (descriptionView == null)
                descriptionView = (TextView) ((ViewStub) activity
                        .findViewById(R.id.setup_wizard_desc_stub)).inflate();
            descriptionView.setText(_resId);
        } else {
            titleBar.setPrimaryText(_resId);
        }
    }

    protected void updateScreen() {
        // Closing open dialogs first removes the waiting dialog from step 0 once any later step is
        // drawn.
        DialogUtil.dismissDialogs(activity.getFragmentManager());

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (titleBar != null) {
            // The activity title goes in first; steps 11 and 21 then replace it with their own
            // prompt.
            setDescriptionText(wizardMode, activity.title);
        }

        switch (step) {
            case 0:
                // Step 0 keeps two footer buttons but covers the screen with a progress dialog, id
                // 2027, whose message is the waiting text.
                setupFooter(2);
                Bundle args = new Bundle();
                args.putString("message", activity.getString(R.string.wait_progressing));
                DialogUtil.showDialogFragment(activity.getFragmentManager(),
                        2027, args, null, false);
                break;
            case 11:
                setupFooter(2);
                // After setupFooter this step relabels the buttons as Previous and add-new, while
                // the add-new button still calls onNext.
                primaryButton.setText(R.string.previous);
                secondaryButton.setText(R.string.add_new);

                if (titleBar != null) {
                    setDescriptionText(wizardMode, R.string.select_account_restore);
                }

                showScreen(screen1ListView);
                break;
            case 20:
                setupFooter(2);

                showScreen(screen2Layout);
                emailEdit.requestFocus();

                // Opens the soft keyboard on the email field right after it takes focus.
                imm.showSoftInput(emailEdit, 0);
                break;
            case 21:
                // One footer button reading Done. For calling-activity code 94 it reads Next
                // instead, with the same onNext listener.
                setupFooter(1);
                if (activity.callingActivity == 94) {
                    primaryButton.setText(R.string.common_next);
                }
                if (titleBar != null) {
                    setDescriptionText(wizardMode, R.string.select_default_account);
                }

                showScreen(screen21ListView);
                break;
            case 30:
                // The default-account row appears only when at least one account is already
                // stored.
                if (SharedPreferencesUtil.getAccountCount(context) > 0)
                    defaultAccountItem.setVisibility(View.VISIBLE);
                else
                    defaultAccountItem.setVisibility(View.GONE);

                setupFooter(1);
                primaryButton.setText(R.string.ec_done);

                // set a default name based on local part of e-mail address
                String emailAddr = activity.email;
                accountNameEdit.setText(emailAddr.substring(0, emailAddr.indexOf('@')));
                yourNameEdit.setText(activity.email);

                showScreen(screen3Layout);
                accountNameEdit.requestFocus();

                imm.showSoftInput(emailEdit, 0);
                break;
            case 40:
                setupFooter(2);

                if (titleBar != null) {
                    titleBar.setPrimaryText(activity.title);
                }

                // The edit step fills its fields from the activity's email, password and account,
                // and locks the email field against edits.
                editEmail.setText(activity.email);
                editEmail.setEnabled(false); // do not allow changing email
                editPassword.setText(activity.password);
                editAccountName.setText(activity.account.getAccountName(context));
                editYourName.setText(activity.account.getSenderName());

                // From here on, edits to either name field go to nameTextWatcher.
                editAccountName.addTextChangedListener(nameTextWatcher);
                editYourName.addTextChangedListener(nameTextWatcher);

                // This is the same show/hide rule UpdatePwdCheckedListener applies, here using the
                // box's state at the time the step is drawn.
                if (updatePwdCheckBox.isChecked()) {
                    activity.findViewById(R.id.edit_pwd_desc).setVisibility(View.VISIBLE);
                    editPassword.setVisibility(View.VISIBLE);
                    editPassword.requestFocus();
                } else {
                    activity.findViewById(R.id.edit_pwd_desc).setVisibility(View.GONE);
                    editPassword.setVisibility(View.GONE);
                }

                // The secondary button reads Done here but keeps the onNext listener from
                // setupFooter.
                secondaryButton.setText(R.string.ec_done);
                showScreen(screen4Layout);

                break;
        }
    }

    /**
     * Public entry for moving between steps; the new code takes effect at once through
     * updateScreen.
     */
    public void setStep(int _step) {
        step = _step;
        updateScreen();
    }

    /**
     * Hides all five panels, then shows the requested one. The two list steps also hide the
     * otherScreens container, and the other steps show it.
     */
    private void showScreen(View layout) {
        screen2Layout.setVisibility(View.GONE);
        screen3Layout.setVisibility(View.GONE);
        screen4Layout.setVisibility(View.GONE);

        screen1ListView.setVisibility(View.GONE);
        screen21ListView.setVisibility(View.GONE);

        if (layout == screen1ListView || layout == screen21ListView) {
            activity.findViewById(R.id.otherScreens).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.otherScreens).setVisibility(View.VISIBLE);
        }
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the footer with the given button count. With 1 there is a single Done button
     * calling onNext; with 2 there is Previous, calling onCancel, and Next, calling onNext. Both
     * button fields are refreshed on every call, so a step may relabel them afterwards.
     */
    private void setupFooter(int buttons) {
        // Looked up once and kept, since every step rebuilds the same footer.
        if (footerBar == null) {
            footerBar = (AbstractMailFooterBar) activity.findViewById(R.id.footer);
        }

        footerBar.clearButtons();
        footerBar.addButtons(buttons);
        footerBar.setDividerEnabled(true);

        primaryButton = footerBar.getButton(0);
        secondaryButton = footerBar.getButton(1);

        switch (buttons) {
            case 1:
                primaryButton.setText(R.string.ec_done);
                primaryButton.setOnClickListener(nextClickListener);
                break;
            case 2:
                primaryButton.setText(R.string.previous);
                primaryButton.setOnClickListener(previousClickListener);
                secondaryButton.setText(R.string.common_next);
                secondaryButton.setOnClickListener(nextClickListener);
                break;
        }
    }

    /**
     * Enables the secondary button, and makes it focusable, only while both edit-step name fields
     * are non-empty. For example, an account name "Work" with an empty sender name disables it.
     */
    protected void updateNextButton() {
        if (editAccountName.length() > 0 && editYourName.length() > 0) {
            secondaryButton.setEnabled(true);
            secondaryButton.setFocusable(true);
        } else {
            secondaryButton.setEnabled(false);
            secondaryButton.setFocusable(false);
        }
    }

    /**
     * Installs a fresh restore adapter on the step-11 list and sends its taps to the activity. The
     * adapter also becomes accountAdapter.
     */
    protected void showRestoreAccounts(ArrayList<HUXUTIL.userEndpointInfo> endpoints) {
        accountAdapter = new RestoreAccountAdapter(activity, endpoints);
        screen1ListView.setAdapter(accountAdapter);
        screen1ListView.setOnItemClickListener(restoreItemClickListener);
    }

    /**
     * Serves the step-11 list from its own endpoint list rather than the ArrayAdapter's storage.
     * Row 0 is an explanatory header and row i shows endpoint i - 1, so 3 endpoints give a count
     * of 4.
     */
    private class RestoreAccountAdapter extends ArrayAdapter<HUXUTIL.userEndpointInfo> {
        private Context context;
        private ArrayList<HUXUTIL.userEndpointInfo> accounts = null;

        public RestoreAccountAdapter(Context ctx, ArrayList<HUXUTIL.userEndpointInfo> _accounts) {
            super(ctx, 0, 0);
            context = ctx;
            accounts = _accounts;
        }

        /**
         * Two view types keep recycled header and account views apart, so the casts in getView
         * match the row being drawn.
         */
        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getCount() {
            return (accounts.size() + 1);
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            if (DebugFlags.debugLog) {
                Logger.log("HuxAccountUI", "in getView():" + position);
            }
            View v = view;
            int curPosition = position - 1;
            int type = getItemViewType(position);

            // Header rows are clickable so they keep their own taps, and account rows are not, so
            // their taps reach the list's item listener.
            if (v == null) {
                if (type == 0) {
                    v = new TextView(context);
                    ((TextView) v).setBackgroundResource(dialogBackground);
                    ((TextView) v).setTextAppearance(context, R.style.list_body_primary_l);
                    ((TextView) v).setPadding(ListItemUtil.getMarginM(context), ListItemUtil.getMarginM(context), ListItemUtil.getMarginM(context),
                            ListItemUtil.getMarginM(context));
                    v.setClickable(true);
                } else {
                    v = new RestoreAccountItemView(context);
                    v.setClickable(false);
                }

            }

            // Recycled views are rebound on every call. The header names the add-new action, and
            // each account row carries its endpoint as its tag for the click handlers.
            if (type == 0) {
                ((TextView) v).setText(context.getResources().getString(
                        R.string.found_restore_account, context
                                .getResources().getText(R.string.add_new)));
            } else {
                ((RestoreAccountItemView) v).bindAccount(accounts.get(curPosition).provider,
                        accounts.get(curPosition).userName, curPosition);
                ((RestoreAccountItemView) v).setTag(accounts.get(curPosition));
            }
            return v;
        }
    }

    /**
     * One restore-list row: a two-line text with the provider's display name and the user name,
     * plus a provider icon and a color bar.
     */
    private class RestoreAccountItemView extends HtcListItem {
        private HtcListItem2LineText itemview_text;
        private HtcListItemColorIcon itemview_icon;

        public RestoreAccountItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(
                    R.layout.common_restore_account_list_item, this);

            itemview_text = (HtcListItem2LineText) findViewById(R.id.text);
            itemview_icon = (HtcListItemColorIcon) findViewById(R.id.icon);
            setColorBarEnabled(true);
        }

        public void bindAccount(String provider, String userName, int pos) {
            itemview_text.setPrimaryText(HUXUTIL.resolveEndpointName(context, provider, false));
            itemview_text.setSecondaryText(userName);

            // The position wraps around the color table, so with 6 colors position 7 uses color 1.
            pos = pos % DeviceUtils.accountColors[1].length;
            a(DeviceUtils.accountColors[1][pos], false, false);
            itemview_icon.setColorIconImageResource(AccountIconMap.iconResourceFor(provider, false));
        }
    }

    /**
     * Installs the default-account adapter on the step-21 list and preselects the first endpoint's
     * user name, matching defaultAccountPosition's starting row 1. endpoints must hold at least
     * one entry, or get(0) throws.
     */
    protected void showDefaultAccounts(ArrayList<HUXUTIL.userEndpointInfo> endpoints) {
        accountAdapter = new DefaultAccountAdapter(activity, endpoints);
        screen21ListView.setAdapter(accountAdapter);
        screen21ListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        screen21ListView.setOnItemClickListener(defaultItemClickListener);
        activity.accountName = endpoints.get(0).userName;// default account
    }

    /**
     * Uses the same header-plus-accounts rows as RestoreAccountAdapter, but each account row
     * carries a radio button that is checked only at defaultAccountPosition.
     */
    private class DefaultAccountAdapter extends ArrayAdapter<HUXUTIL.userEndpointInfo> {
        private Context context;
        private ArrayList<HUXUTIL.userEndpointInfo> accounts = null;

        public DefaultAccountAdapter(Context ctx, ArrayList<HUXUTIL.userEndpointInfo> _accounts) {
            super(ctx, 0, 0);
            context = ctx;
            accounts = _accounts;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getCount() {
            return (accounts.size() + 1);
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            if (DebugFlags.debugLog) {
                Logger.log("HuxAccountUI", "in getView():" + position);
            }
            View v = view;
            int accountPostion = position - 1;
            int type = getItemViewType(position);

            if (v == null) {
                if (type == 0) {
                    v = new TextView(context);
                    ((TextView) v).setBackgroundResource(dialogBackground);
                    ((TextView) v).setTextAppearance(context, R.style.list_body_primary_l);
                    ((TextView) v).setPadding(ListItemUtil.getMarginM(context), ListItemUtil.getMarginM(context), ListItemUtil.getMarginM(context),
                            ListItemUtil.getMarginM(context));
                    v.setClickable(true);
                } else {
                    v = new DefaultAccountItemView(context);
                    v.setClickable(false);
                }
            }

            if (type == 0) {
                ((TextView) v).setText(R.string.current_available_acct);
            } else {
                ((DefaultAccountItemView) v).bindAccount(accounts.get(accountPostion).provider,
                        accounts.get(accountPostion).userName, accountPostion);

                // Compares the adapter position, not the endpoint index, because the click
                // listener stores positions.
                if (position == defaultAccountPosition)
                    ((DefaultAccountItemView) v).setChecked(true);
                else
                    ((DefaultAccountItemView) v).setChecked(false);
                ((DefaultAccountItemView) v).setTag(accounts.get(accountPostion));
            }

            return v;
        }

    }

    /**
     * Default-list row whose radio button is neither focusable nor clickable, so taps go to the
     * list and the radio state changes only through setChecked from the adapter.
     */
    private class DefaultAccountItemView extends HtcListItem {
        private HtcListItem2LineText itemview_text = null;
        private HtcRadioButton radioButton = null;

        public DefaultAccountItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(
                    R.layout.common_select_default_account_list_item, this);

            itemview_text = (HtcListItem2LineText) findViewById(R.id.text);
            itemview_text.setPrimaryTextStyle(R.style.list_primary_m_bold);
            radioButton = (HtcRadioButton) findViewById(R.id.radioButton);
            radioButton.setFocusable(false);
            radioButton.setClickable(false);
            setColorBarEnabled(true);
        }

        public void bindAccount(String provider, String userName, int position) {
            itemview_text.setPrimaryText(HUXUTIL.resolveEndpointName(context, provider, false));
            itemview_text.setSecondaryText(userName);

            // Same wrap-around of the color index as the restore rows.
            position = position % DeviceUtils.accountColors[1].length;
            a(DeviceUtils.accountColors[1][position], false, false);

            if (DebugFlags.verboseLog) {
                Logger.log("HuxAccountUI",
                        "setText()  provider:" + provider + " emailAddr:" + userName);
            }
        }

        public void setChecked(boolean set) {
            radioButton.setChecked(set);
        }
    }

    /**
     * Adapter position of the chosen default account. It starts at 1, the first account, because
     * row 0 is the header.
     */
    public int defaultAccountPosition = 1;

}

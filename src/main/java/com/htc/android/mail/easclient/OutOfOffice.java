/*
 * An out-of-office editor for one EAS account, driven by the account id in the launching intent.
 * GetOofTask reads the current settings through oofApi, and SetOofTask submits the edited ones.
 * setCurrentTab starts each task on its own thread, and the task posts its outcome back with
 * runOnUiThread. The status choice, startTime and endTime, and the two reply texts are shared
 * between the UI thread and those threads. The flags destroyed, modified and cancelled coordinate
 * the threads, the back key and teardown. onCreate must run initWidget before refreshTimeViews,
 * and oofApi must be set before either task runs.
 */
package com.htc.android.mail.easclient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.pim.EASOofMessage;
import com.htc.android.mail.eassvc.pim.EASOofRequest;
import com.htc.android.mail.eassvc.pim.EASOofResult;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.ActionBarSearchController;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcRimButton;

/**
 * The worker tasks read the edit fields, the checkbox, startTime, endTime and statusDialogListener
 * directly from this activity. Their UI callbacks return early once destroyed is true.
 */
public class OutOfOffice extends MailActivity {
    private final String tag = "OutOfOffice";
    /**
     * Gates most debug logging in this class; error logs and one debug line in SetOofTask are
     * written regardless.
     */
    boolean logEnabled = DebugFlags.debugBuild;

    /**
     * maxYear, maxMonth and maxMonthDay build the latest date in clampToMaxDate, and parseDateTime
     * caps server years at maxYear - 1.
     */
    private final int minYear = 1991;
    private final int maxYear = 2030;
    private final int maxMonth = Calendar.DECEMBER;
    private final int maxMonthDay = 31;

    /**
     * setOofStatusUI2 indexes this array by status value, so it needs an entry for each status
     * passed there.
     */
    String[] statusTexts = null;
    Context context8 = null;
    private MailOverLapLayout overlapLayout = null;
    HtcFooterButton saveButton = null;
    HtcFooterButton cancelButton = null;

    private HtcRimButton statusButton = null;
    HtcRimButton startTimeButton = null;
    HtcRimButton startTime2Button = null;
    HtcRimButton endTimeButton = null;
    HtcRimButton endTime2Button = null;
    HtcEditText messageEdit = null;
    HtcEditText externalMessageEdit = null;
    HtcCheckBox externalReplyCheckBox = null;
    
    StatusDialogListener statusDialogListener = new StatusDialogListener();
    /**
     * Local wall-clock window of the absence. Save/restore and the server conversions read or
     * write only year, month, monthDay, hour and minute.
     */
    Time startTime = new Time();
    Time endTime = new Time();
    /**
     * Set in onDestroy and checked by both tasks so that they skip UI work after teardown.
     */
    boolean destroyed = false;
    /**
     * Marks unsaved edits; onKeyDown routes the back key to closeOof only while this is true.
     */
    boolean modified = false;
    /**
     * Each task clears this just before its blocking server call and returns quietly if it is true
     * afterwards.
     */
    boolean cancelled = false;

    /**
     * -1 means no account was passed; onCreate then finishes without building the screen.
     */
    long accountId = -1;
    /**
     * Status shown in the UI, where 0 is off and 1 is on. setOofStatusUI2 keeps it in step with
     * statusDialogListener, and it survives instance-state save and restore.
     */
    private int oofStatus = 0;
    private MailFooterBar footerBar = null;
   
    private ServiceConnection serviceConnection = new OofServiceConnection(this);
    EasPimService oofApi;
    
    private final int statusEnabled = 1, statusScheduled = 2;

    /**
     * The shown code uses codes 100 and 101 with this handler: closeOof dispatches 101, and
     * onDestroy removes both.
     */
    Handler handler = new OofMessageHandler(this);

    private View.OnClickListener footerClickListener = new OofButtonClickListener(this);
    private TextWatcher textWatcher = new OofTextWatcher(this);
    private View.OnClickListener timeClickListener = new OofTimeClickListener(this);
    private TextView externalRecipientText = null;
    com.htc.lib1.popup.widget.HtcDatePickerDialog.OnDateSetListener startDatePickerListener = new StartDateChangeListener(this);
    com.htc.lib1.popup.widget.HtcDatePickerDialog.OnDateSetListener endDatePickerListener = new EndDateChangeListener(this);
    com.htc.lib1.popup.widget.HtcTimePickerDialog.OnTimeSetListener startTimePickerListener = new StartTimeChangeListener(this);
    com.htc.lib1.popup.widget.HtcTimePickerDialog.OnTimeSetListener endTimePickerListener = new EndTimeChangeListener(this);
     private DialogInterface.OnCancelListener cancelListener = new OofCancelListener(this);
     private CompoundButton.OnCheckedChangeListener checkedChangeListener = new ReplyExternalCheckedListener(this);
     private View.OnClickListener externalReplyClickListener = new ReplyExternalItemClickListener(this);
    public DialogUtil.AppDialogFragment.DialogHook loadingListener = new OofDialogFactory(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent =getIntent();
        if(intent != null){
            // Defaults to -1 when the extra is absent, which the next check treats as a fatal
            // error.
            accountId = intent.getLongExtra("accountId", -1);
        }    
        
        if(accountId==-1){
            EasLog.error(tag,"OOF cannot get accountId");
            finish();
            return;
        }
        
        if (logEnabled) EasLog.debug(tag, this.accountId, "> onCreate");   

        // Must be set before initWidget, which passes it to the action bar text and the large-font
        // check.
        context8 = this;
        destroyed = false;
        cancelled = false;
        setContentView(R.layout.main_out_of_office);
        
        // Runs before refreshTimeViews, because refreshTimeViews calls externalReplyCheckBox
        // without a null check.
        initWidget();
        
        refreshTimeViews();

        // Binds through the application context, so onDestroy must unbind through the same
        // context.
        if (!getApplicationContext().bindService(EasCommon.intentForClass(getApplicationContext(),EASAppSvc.class), serviceConnection,
                        Context.BIND_AUTO_CREATE)) {
            EasLog.error(tag, accountId, "Fail to bind EAS AppSvc!");
            finish();
        }      
        
        // progress dialog while the status is read from the server
        Bundle args = new Bundle();
        args.putString("message",
            getString(R.string.oof_reading_status_from_server));
        // The dialog fragment is shown under id 2027 with the message in its args. Both tasks call
        // DialogUtil.dismissDialogs when their server call returns.
        DialogUtil.showDialogFragment(getFragmentManager(), 2027, args, null);
        
        if (logEnabled) EasLog.debug(tag, this.accountId, "< onCreate");

    }

    /**
     * Puts a single-line title, with the primary text only and the secondary hidden, into the
     * center of the action bar's custom search container.
     */
    private void showActionBarTitle(int resId) {
        com.htc.lib1.popup.widget.ActionBarContainer container = new ActionBarSearchController(this,
                getActionBar()).getCustomSearchContainer();
        com.htc.lib1.popup.widget.ActionBarText textView = new com.htc.lib1.popup.widget.ActionBarText(context8);
        textView.setPrimaryText(resId);
        textView.setPrimaryVisibility(View.VISIBLE);
        textView.setSecondaryVisibility(View.GONE);
        container.addCenterView(textView);
    }

    private void initWidget() {
        if (logEnabled) EasLog.debug(tag, this.accountId, "> initWidget");
        statusTexts = this.getResources().getStringArray(R.array.oof_i_am_doing);

        statusButton = ((HtcRimButton) findViewById(R.id.btn_oof_status));
        statusButton.setOnClickListener(new OofStatusClickListener(this));

        this.showActionBarTitle(R.string.menu_out_of_the_office);

        overlapLayout = (MailOverLapLayout)findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);

        this.startTimeButton = (HtcRimButton) this
                .findViewById(R.id.start_time_text);
        this.startTime2Button = (HtcRimButton) this
                .findViewById(R.id.start_time2_text);

        this.endTimeButton = (HtcRimButton) this
                .findViewById(R.id.end_time_text);
        this.endTime2Button = (HtcRimButton) this
                .findViewById(R.id.end_time2_text);

        this.startTimeButton.setOnClickListener(timeClickListener);
        this.startTime2Button.setOnClickListener(timeClickListener);

        this.endTimeButton.setOnClickListener(timeClickListener);
        this.endTime2Button.setOnClickListener(timeClickListener);
        
        // With a large Chinese font, the four date and time buttons switch to the extra-small
        // button style.
        if (EasCommonUtil.isChineseLargeFont(context8)) {
            startTimeButton.setTextAppearance(context8, R.style.button_primary_xs);
            startTime2Button.setTextAppearance(context8, R.style.button_primary_xs);
            endTimeButton.setTextAppearance(context8, R.style.button_primary_xs);
            endTime2Button.setTextAppearance(context8, R.style.button_primary_xs);
            }
        
        // init if first setup
        startTime.set(System.currentTimeMillis());
        // The default window runs from now to 24 hours later. A restored state or a fetched server
        // result later overwrites these fields.
        endTime.set(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);

        footerBar = (MailFooterBar)findViewById(R.id.mailFooterBar);
        footerBar.setButtonCount(2);
        footerBar.setDividerEnabled(true);
        footerBar.updateBackgroundStyle(this);
        // Footer slot 0 becomes Cancel and slot 1 becomes Save; both share footerClickListener.
        cancelButton = footerBar.getButton(0);
        saveButton = footerBar.getButton(1);
        saveButton.setText(R.string.save);
        cancelButton.setText(R.string.cancel_string);

        this.saveButton.setOnClickListener(footerClickListener);
        this.cancelButton.setOnClickListener(footerClickListener);

        // for reply message tab
        this.messageEdit = (HtcEditText) findViewById(R.id.etOofMessage);
        this.messageEdit.addTextChangedListener(textWatcher);
        // 0x800000 is an additional flag beyond the standard text flags
        this.messageEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES |
                EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE |
                0x800000);
        
        // for external reply message
        this.externalMessageEdit = (HtcEditText) findViewById(R.id.etOofMessage_external);
        this.externalMessageEdit.addTextChangedListener(textWatcher);
        this.externalMessageEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT
                | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
                | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                | 0x800000);

        this.externalReplyCheckBox = (HtcCheckBox) findViewById(R.id.chk_reply_external);
        this.externalReplyCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        ((LinearLayout) findViewById(R.id.chk_reply_external_layout)).setOnClickListener(externalReplyClickListener);

        this.externalRecipientText = (TextView) findViewById(R.id.external_recipient);

        // Starts clean, but refreshTimeViews runs next in onCreate and calls setButtonEnabled,
        // which sets modified back to true.
        modified = false;
        if (logEnabled) EasLog.debug(tag, this.accountId, "< initWidget");
    }



    /**
     * Draws date labels on startTimeButton and endTimeButton and clock labels on the two "2"
     * buttons, reading startTime and endTime as local time. It then reapplies oofStatus through
     * the status listener, which also redraws the status text and the block visibility.
     */
    private void refreshTimeViews() {
        if (this.startTimeButton != null)
            DeviceUtils.setDateText(startTimeButton, this.startTime.toMillis(false),
                    context8);
        if (this.endTimeButton != null)
            DeviceUtils.setDateText(endTimeButton, this.endTime.toMillis(false),
                    context8);
        if (this.startTime2Button != null)
            DeviceUtils.setTimeText(startTime2Button,
                    this.startTime.toMillis(false), context8);
        if (this.endTime2Button != null)
            DeviceUtils.setTimeText(endTime2Button, this.endTime.toMillis(false),
                    context8);

        statusDialogListener.setStatus(oofStatus);
        // Unchecking fires checkedChangeListener only if the box was checked.
        this.externalReplyCheckBox.setChecked(false);

        if (this.saveButton != null) {
            // Save is enabled only when there are edits; Cancel is always enabled. Each
            // setButtonEnabled call here sets modified to true as a side effect.
            if (modified)
                setButtonEnabled(saveButton, true);
            else setButtonEnabled(saveButton, false);
        }

        if (this.cancelButton != null)
            setButtonEnabled(cancelButton, true);

    }

    @Override
    protected final void onResume() {
        super.onResume();
        if (logEnabled) EasLog.debug(tag, this.accountId, "- onResume: ");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(overlapLayout != null)
            overlapLayout.refreshLayout();
        if(footerBar != null)
            footerBar.updateBackgroundStyle(this);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Stores the flags, both reply texts and the five clock fields of each time, so edits
        // survive recreation without a server round trip.
        if (outState != null) {
            if (logEnabled) EasLog.debug(tag, this.accountId, "- onSaveInstanceState");
            outState.putBoolean("mDestroy", destroyed);
            outState.putBoolean("mModified", modified);
            outState.putInt("mOofStatus", oofStatus);
                        
            if (this.messageEdit != null) {
                String msgString = this.messageEdit.getText().toString();
                // Empty texts are not stored; onRestoreInstanceState maps a missing key back to
                // "".
                if (!TextUtils.isEmpty(msgString))
                    outState.putString("replyMessage", msgString);
            }

            if (this.externalMessageEdit != null) {
                String msgString = this.externalMessageEdit.getText().toString();
                if (!TextUtils.isEmpty(msgString))
                    outState.putString("replyMessage_external", msgString);
            }

            // Seconds and time zone are not stored; only the local wall-clock fields go into the
            // bundle.
            int startYear = this.startTime.year;
            int startMonth = this.startTime.month;
            int startDay = this.startTime.monthDay;
            int startHour = this.startTime.hour;
            int startMinute = this.startTime.minute;

            int endYear = this.endTime.year;
            int endMonth = this.endTime.month;
            int endDay = this.endTime.monthDay;
            int endHour = this.endTime.hour;
            int endMinute = this.endTime.minute;

            outState.putInt("startYear", startYear);
            outState.putInt("startMonth", startMonth);
            outState.putInt("startDay", startDay);
            outState.putInt("startHour", startHour);
            outState.putInt("startMinute", startMinute);

            outState.putInt("endYear", endYear);
            outState.putInt("endMonth", endMonth);
            outState.putInt("endDay", endDay);
            outState.putInt("endHour", endHour);
            outState.putInt("endMinute", endMinute);
            // do not save the fragment list
            if(outState.getParcelable("android:fragments") != null){
                outState.remove("android:fragments");
            }
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (logEnabled) EasLog.debug(tag, this.accountId, "- onRestoreInstanceState");
            if (this.messageEdit != null) {
                String msgString = savedInstanceState.getString("replyMessage");
                if (TextUtils.isEmpty(msgString))
                    msgString = "";
                this.messageEdit.setText(msgString);
            }

            if (this.externalMessageEdit != null) {
                String msgString = savedInstanceState.getString("replyMessage_external");
                if (TextUtils.isEmpty(msgString))
                    msgString = "";
                this.externalMessageEdit.setText(msgString);
            }

            // Missing keys read back as false or 0, so an absent mOofStatus restores the off
            // status.
            destroyed = savedInstanceState.getBoolean("mDestroy");
            modified = savedInstanceState.getBoolean("mModified");
            oofStatus = savedInstanceState.getInt("mOofStatus");

            // Fields are written directly without a normalize call, so each Time holds exactly the
            // saved values until toMillis next reads them.
            this.startTime.year = savedInstanceState.getInt("startYear");
            this.startTime.month = savedInstanceState.getInt("startMonth");
            this.startTime.monthDay = savedInstanceState.getInt("startDay");
            this.startTime.hour = savedInstanceState.getInt("startHour");
            this.startTime.minute = savedInstanceState.getInt("startMinute");

            this.endTime.year = savedInstanceState.getInt("endYear");
            this.endTime.month = savedInstanceState.getInt("endMonth");
            this.endTime.monthDay = savedInstanceState.getInt("endDay");
            this.endTime.hour = savedInstanceState.getInt("endHour");
            this.endTime.minute = savedInstanceState.getInt("endMinute");

        }
    }

    /**
     * Fills the five clock fields of startTime or endTime from a server timestamp of the form date
     * "T" time. The timestamp is read as UTC and converted to the device time zone. A null or
     * empty string changes nothing.
     */
    private void parseDateTime(boolean isStartTime, String dateTimeStr) {
        if (!TextUtils.isEmpty(dateTimeStr)) {
            if (logEnabled) EasLog.debug(tag, this.accountId, "decodingDateFormat: " + dateTimeStr);

            try {
                // Text without a "T", a date without three "-" parts, or a time without ":" throws
                // here or below. The catch then leaves the target time unchanged.
                String[] dateTimeArray = dateTimeStr.split("T");
                String dateStr = dateTimeArray[0];
                String timeStr = dateTimeArray[1];
                String[] dateArray = dateStr.split("-");
                String[] timeArray = timeStr.split(":");

                int year = Integer.parseInt(dateArray[0]);
                // Time counts months from 0, so "03" becomes 2 (March).
                int month = Integer.parseInt(dateArray[1]) - 1;
                int day = Integer.parseInt(dateArray[2]);
                int hour = Integer.parseInt(timeArray[0]);
                int minute = Integer.parseInt(timeArray[1]);

                // Caps the year at 2029; for example, a server year of 2035 becomes 2029.
                if (year > maxYear - 1)
                    year = maxYear - 1;

                Time time = new Time();
                // The parsed fields are set while the zone is UTC and then shifted to local time.
                // For example, 14:30 on 2024-03-05 UTC becomes 22:30 the same day at UTC+8.
                // Seconds in the string are ignored.
                time.switchTimezone(Time.TIMEZONE_UTC);
                time.set(0, minute, hour, day, month, year);
                time.switchTimezone(Time.getCurrentTimezone());

                // Only the five fields are copied, so the target keeps its own zone and seconds.
                if (isStartTime) {
                    this.startTime.year = time.year;
                    this.startTime.month = time.month;
                    this.startTime.monthDay = time.monthDay;
                    this.startTime.hour = time.hour;
                    this.startTime.minute = time.minute;
                } else {
                    this.endTime.year = time.year;
                    this.endTime.month = time.month;
                    this.endTime.monthDay = time.monthDay;
                    this.endTime.hour = time.hour;
                    this.endTime.minute = time.minute;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Inverse of parseDateTime: reads the chosen time as local wall-clock fields and returns it as
     * an RFC 3339 date-time in UTC. Returns null if the conversion throws.
     */
    private String formatDateTime(boolean isStartTime) {
        String formatStr = null;
        try {
            int year, month, day, hour, minute;
            if(isStartTime){
                year = startTime.year;
                month = startTime.month;
                day = startTime.monthDay;
                hour = startTime.hour;
                minute = startTime.minute;
            }else{
                year = endTime.year;
                month = endTime.month;
                day = endTime.monthDay;
                hour = endTime.hour;
                minute = endTime.minute;                
            }
            Time time1 = new Time();
            // A new Time uses the device zone, so the copied fields are read as local time with
            // seconds set to 0.
            time1.set(0, minute, hour, day, month, year);
            
            // Converting before formatting turns, for example, local 09:00 at UTC+2 into 07:00 UTC
            // in the output string.
            time1.switchTimezone(Time.TIMEZONE_UTC);
            formatStr = time1.format3339(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return formatStr;
    }

    /**
     * Enables a button only if it is currently disabled, but disables it unconditionally. Every
     * call sets modified to true, even a call that disables. Callers that want a clean state reset
     * modified afterwards, as processOofResult does.
     */
    void setButtonEnabled(HtcFooterButton button, boolean enabled) {
        if (enabled && !button.isEnabled()) {
            button.setEnabled(true);
            button.setFocusable(true);
        } else if (!enabled) {
            button.setEnabled(false);
            button.setFocusable(false);
        }

        modified = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logEnabled) EasLog.debug(tag, this.accountId, "onDestroy");
        try {
            // Set first, so that runnables posted by a still-running task see it and return
            // without touching the UI.
            this.destroyed = true;
            DialogUtil.dismissDialogs(this.getFragmentManager());
            // Wrapped in the try: when onCreate finished early on a missing account, nothing was
            // bound, unbindService throws IllegalArgumentException, and the catch absorbs it.
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection=null;
            oofApi = null;
            // Drops queued messages with these codes so the handler does not act after teardown.
            handler.removeMessages(100);
            handler.removeMessages(101);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread and builds the request from the current UI state. It blocks on
     * submitOofRequest, dismisses dialogs, and then posts a toast. A reply status of 1 closes the
     * screen; any other value leaves it open for another try.
     */
    public class SetOofTask implements Runnable {
        @Override
        public void run() {
            if (logEnabled) EasLog.debug(tag, accountId, "> setOof");  
            // Stays -1 when an exception fires before the server answers, which sends the flow
            // down the failure path.
            int replyStatus = -1;
            try {
                EASOofRequest oofRequest = new EASOofRequest();
                String replyMsg = messageEdit.getText().toString();
                String replyExternalMsg = externalMessageEdit.getText().toString();
                boolean replyInternal = true, replyExternal = false;
                if(TextUtils.isEmpty(replyMsg)){
                    // An empty text is replaced with the hint string, so each enabled message
                    // carries a non-empty body.
                    replyMsg = getString(R.string.oof_reply_msg_hint);
                    EasLog.debug(tag, accountId, "reply message empty, set reply msg as space");
                }
                
                if(TextUtils.isEmpty(replyExternalMsg)){
                    replyExternalMsg = getString(R.string.oof_reply_msg_hint);
                    if (logEnabled) EasLog.debug(tag, accountId, "reply external message empty, set reply message as sapce");
                }

                // Read from the listener rather than oofStatus; both hold the last selected
                // status.
                long oofState = statusDialogListener.getStatus();

                // UI status 0 sends server state 0 with no times. UI status 1 sends state 2 with a
                // UTC start and end from formatDateTime. Any other value leaves oofState at the
                // default of EASOofRequest.
                if (oofState == 0) {
                    replyInternal = replyExternal = false;
                    oofRequest.oofState = 0;
                } else if (oofState == 1) {
                    oofRequest.oofState = 2;
                    oofRequest.startTime = formatDateTime(true);
                    oofRequest.endTime = formatDateTime(false);
                }

                EASOofMessage internalMsg = new EASOofMessage();
                // Three message slots: type 1 for internal senders, type 2 for known external
                // senders and type 3 for unknown external senders.
                internalMsg.messageType = 1;
                internalMsg.enabled = replyInternal ? 1 : 0;
                if (replyInternal) {
                    internalMsg.body = replyMsg;
                    internalMsg.bodyType = "Text";
                }

                EASOofMessage knownExternalMsg = new EASOofMessage();
                knownExternalMsg.messageType = 2;
                // External replies are enabled only when the status is on and the checkbox is
                // checked. Types 2 and 3 then get the same external text.
                knownExternalMsg.enabled = (replyInternal && externalReplyCheckBox.isChecked())? 1 : 0;
                if (replyInternal && externalReplyCheckBox.isChecked())
                    replyExternal = true;
                if (replyExternal){
                    knownExternalMsg.body = replyExternalMsg;
                    knownExternalMsg.bodyType = "Text";
                }

                EASOofMessage unknownMsg = new EASOofMessage();
                unknownMsg.messageType = 3;
                unknownMsg.enabled = (replyInternal && externalReplyCheckBox.isChecked()) ? 1 : 0;
                if (replyInternal && externalReplyCheckBox.isChecked()) {
                    unknownMsg.body = replyExternalMsg;
                    unknownMsg.bodyType = "Text";
                }

                // All three messages are always sent; disabled ones carry enabled = 0 and no body.
                oofRequest.messages.add(internalMsg);
                oofRequest.messages.add(knownExternalMsg);
                oofRequest.messages.add(unknownMsg);

                // Cleared just before the blocking call, so that only a cancel arriving during the
                // call is seen afterwards.
                cancelled = false;
                
                if (logEnabled) EasLog.debug(tag, accountId, "set oof start");
                replyStatus = oofApi.submitOofRequest(accountId, oofRequest);
                if (logEnabled) EasLog.debug(tag, accountId, "set oof end");
                
                // A cancelled request returns before dismissDialogs and before any toast.
                if (cancelled) {
                    if (logEnabled) EasLog.debug(tag, accountId, "set oof cancelled");
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on this worker thread after success or exception alike, but not after a cancel.
            DialogUtil.dismissDialogs(getFragmentManager());
            final int replyCode = replyStatus;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread at the moment the toast would appear, because the
                    // activity may have been destroyed while the request was in flight.
                    if (destroyed) {
                        if (logEnabled) EasLog.debug(tag, accountId, "set oof finish");
                        return;
                    }
                    
                    // 1 is the only success code here: toast and finish. Anything else, including
                    // -1 from an exception, gives the failure toast and keeps the edits on screen.
                    if (replyCode == 1) {
                        Toast.makeText(getApplicationContext(), R.string.oof_done,
                                Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.oof_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            if (logEnabled) EasLog.debug(tag, accountId, "< setOof");
        }
    }

    /**
     * Runs on a worker thread and asks for the current settings with text bodies. On success it
     * applies them through processOofResult on the UI thread.
     */
    class GetOofTask implements Runnable {
        private GetOofTask() {}

        @Override
        public void run() {
            if (logEnabled) EasLog.debug(tag, accountId, "> getOof");
            boolean serverError = false;

            // Reset before the call, so that only a cancel during the fetch is detected below.
            cancelled = false;

            try {
                if (logEnabled) EasLog.debug(tag, accountId, "- get oof start");
                final EASOofResult result = oofApi.getOofStatus(accountId, "Text");
                if (logEnabled) EasLog.debug(tag, accountId, "- get oof end");
                // Both early returns skip dismissDialogs and the failure toast.
                if (cancelled) {
                    if (logEnabled) EasLog.debug(tag, accountId, "get oof cancelled");
                    return;
                }
                if (destroyed) {
                    if (logEnabled) EasLog.debug(tag, accountId, "get oof finish");
                    return;
                }
                if (result == null) {
                    EasLog.error(tag, accountId, "get oof failed, oof result is null");
                } else if (result.status != Integer.parseInt("1")) {
                    EasLog.error(tag, accountId, "get oof failed: " + result.status);
                } else {
                    if (logEnabled) EasLog.debug(tag, accountId, "get oof successfully");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processOofResult(result);
                        }
                    });
                    // Despite its name, this flag is set to true here on success. That skips the
                    // failure toast and finish() below, so the screen stays open once the
                    // fetched result has been applied.
                    serverError = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // An exception leaves the flag false, so a thrown error also leads to the failure
                // path, like a null result or a status other than 1.
                serverError = false;
            }
            DialogUtil.dismissDialogs(getFragmentManager());
            // This is reached when the result was null, its status was not 1, or the fetch threw.
            // The user sees the failure toast and the screen closes.
            if (!serverError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.oof_failed,
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            if (logEnabled) EasLog.debug(tag, accountId, "< getOof");
        }
    }

    /**
     * The lock only serializes thread creation. Each call starts a fresh thread, so two quick
     * calls run two tasks at once. Index 1 reads, index 2 writes, and other values do nothing.
     */
    public synchronized void setCurrentTab(int index) {
        if (index == 1) {
            new Thread(new GetOofTask()).start();
        } else if (index == 2) {
            new Thread(new SetOofTask()).start();
        }
    }

    /**
     * Runs on the UI thread and copies a fetched result into the widgets. It then resets the
     * buttons and the modified flag so the screen starts unedited.
     */
    private void processOofResult(EASOofResult result) {
        if (logEnabled) EasLog.debug(tag, this.accountId, "> processGetOofResult");
        boolean isKnowExternalMsg = false;
        for (EASOofMessage message : result.messages) {
            // A message with an empty body is skipped entirely. An empty internal body therefore
            // leaves the status and times as they were.
            if(TextUtils.isEmpty(message.body))
                continue;
            // Server line breaks "\r\n" become "\n" for display in the edit fields.
            String replyMessage = message.body.replace("\r\n", "\n");
            if (message.messageType == 1) { // internal
                // change Scheduled status to active status
                switch (result.oofState) {
                    case 0:
                        statusDialogListener.setStatus(0);
                        oofStatus = 0;
                        break;
                    case 1:
                    case 2:
                        statusDialogListener.setStatus(1);// share statusEnabled
                                                          // value
                        oofStatus = 1;
                        break;
                }

                    this.messageEdit.setText(replyMessage);

                    // The times are parsed into startTime and endTime, and their labels are
                    // redrawn right away from the new values.
                    this.parseDateTime(true, result.startTime);
                    this.parseDateTime(false, result.endTime);
                    DeviceUtils.setDateText(startTimeButton, this.startTime.toMillis(false),
                            this.context8);
                    DeviceUtils.setDateText(endTimeButton, this.endTime.toMillis(false),
                            this.context8);
                    DeviceUtils.setTimeText(startTime2Button,
                            this.startTime.toMillis(false), this.context8);
                    DeviceUtils.setTimeText(endTime2Button, this.endTime.toMillis(false),
                            this.context8);
            } else if (message.messageType == 3 || message.messageType == 2) {
                if (!isKnowExternalMsg) {
                    if (logEnabled) EasLog.debug(tag, this.accountId, "reply external recipient: "
                            + message.enabled);
                    if (message.enabled == 1) {
                        this.externalReplyCheckBox.setChecked(true);
                    } else {
                        this.externalReplyCheckBox.setChecked(false);
                    }
                    // Uses oofStatus as it stands at this point in the loop. If an external
                    // message comes before the internal one in the list, the previous status
                    // decides visibility.
                    setExternalReplyVisible(oofStatus == 1);
                    if (!TextUtils.isEmpty(message.body))
                        this.externalMessageEdit.setText(replyMessage);

                    isKnowExternalMsg = true;
                }
            }
        }

        // These calls set modified to true, so it is cleared on the next line to mark the fetched
        // state as unedited.
        setButtonEnabled(saveButton, false);
        setButtonEnabled(cancelButton, true);
        this.modified = false;
        if (logEnabled) EasLog.debug(tag, this.accountId, "< processGetOofResult");
    }

    /**
     * Shows or hides both time rows with their dividers; GONE also frees their layout space.
     */
    private void setTimeBlockVisible(boolean visibility){
        int visible = visibility?View.VISIBLE:View.GONE;
        findViewById(R.id.startTimeBlock).setVisibility(visible);
        findViewById(R.id.start_time_divider).setVisibility(visible);
        findViewById(R.id.endTimeBlock).setVisibility(visible);
        findViewById(R.id.end_time_divider).setVisibility(visible);
    }
    
    /**
     * Order matters for the shared divider. When shown, the divider is made visible and then
     * hidden again by setExternalReplyVisible if the external text is shown. When hidden with
     * oofStatus 0, the divider stays GONE.
     */
    private void setReplyBlockVisible(boolean visibility){
        int visible = visibility?View.VISIBLE:View.GONE;
        findViewById(R.id.reply_block).setVisibility(visible);
        findViewById(R.id.external_reply_divider).setVisibility(visible);
        setExternalReplyVisible(visibility);
    }
    
    /**
     * Applies a status choice: it records a change in oofStatus and modified, shows or hides the
     * time and reply blocks, and sets the status button text.
     */
    void setOofStatusUI2(int which) {
        if (logEnabled) EasLog.debug(tag, this.accountId, "setOofStatusUI(): which = " + which);

        if (which != oofStatus) {
            if (logEnabled) EasLog.debug(tag, this.accountId, "set status from " + oofStatus + " to "
                    + which);
            modified = true;
            oofStatus = which;
        }
        
        // Values other than 0 and 1 leave the visibility unchanged but still index statusTexts
        // below.
        switch (which) {
            case 1:
                setTimeBlockVisible(true);
                
                setReplyBlockVisible(true);
                break;
            case 0:
                setTimeBlockVisible(false);
        
                setReplyBlockVisible(false);
                break;
        }
         
        statusButton.setText(statusTexts[which]);

        // Only enables the buttons; it never disables Save when nothing changed.
        if (modified) {
            setButtonEnabled(saveButton, true);
            setButtonEnabled(cancelButton, true);
        }
    }

    /**
     * Returns a copy of the given time moved to 31 December of maxYear with its clock fields kept.
     * The input is neither compared nor changed.
     */
    Time clampToMaxDate(Time time) {
        Time maxTime = new Time(time);
        maxTime.year = maxYear;
        maxTime.month = maxMonth;
        maxTime.monthDay = maxMonthDay;

        return maxTime;
    }

    /**
     * Shows the external reply text and hides the divider above it, or hides the text and shows
     * the divider.
     */
    final void setExternalReplyVisible(boolean enabled) {
        
       
        // All three must hold. For example, status on with the box unchecked hides the text and
        // shows the divider.
        if (enabled && oofStatus == statusEnabled && externalReplyCheckBox.isChecked()) {
            externalMessageEdit.setVisibility(View.VISIBLE);
            findViewById(R.id.external_reply_divider).setVisibility(View.GONE);
        } else {
            externalMessageEdit.setVisibility(View.GONE);
            // When the status is off, the divider is left as it is; setReplyBlockVisible has
            // already hidden it.
            if (oofStatus == statusEnabled) {
                findViewById(R.id.external_reply_divider).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (logEnabled) EasLog.debug(tag, this.accountId, "KEYCODE_BACK>");

                if (modified && !destroyed) {
                    this.closeOof();
                    return true;
                } else if (logEnabled) EasLog.debug(tag, this.accountId, "modified: false");
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * dispatchMessage runs the handler synchronously on the calling thread instead of queuing the
     * message, so the removeMessages calls in onDestroy cannot drop it.
     */
    final void closeOof() {
        Message msg = handler.obtainMessage();
        msg.what = 101;
        handler.dispatchMessage(msg);
        DeviceUtils.notifyActivityEvent(getApplicationContext(), getComponentName().getClassName(),
                DeviceUtils.EVENT_FINISH);
    }

    /**
     * Holds the status chosen in the status dialog, or set in code, and routes each change through
     * setOofStatusUI2.
     */
    class StatusDialogListener implements DialogInterface.OnClickListener {
        int selectedStatus = 0;

        private StatusDialogListener() {}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (logEnabled) EasLog.debug(tag, "which=" + which);
            // Stored before the UI update, so that SetOofTask reads the new choice through
            // getStatus.
            selectedStatus = which;
            setOofStatusUI2(which);
            dialog.dismiss();
        }

        public int getStatus() {
            return selectedStatus;
        }
    
        /**
         * Lets refreshTimeViews and processOofResult apply a status without the dialog.
         */
        public void setStatus(int status){
            selectedStatus = status;
            setOofStatusUI2(selectedStatus);
        }
    }

}

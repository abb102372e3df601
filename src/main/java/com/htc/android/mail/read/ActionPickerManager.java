/*
 * Keeps track of the data-action picker dialogs opened from the read screen, so the same data is
 * not offered twice at once, and handles clicks for call, dial and browse actions. showPicker and
 * showActionPicker first look in the shared pickers list for an open entry with the same type and
 * data URI. Only when none is found do they create a DataActionPicker and record its dialog. Each
 * recorded dialog gets the shared dismiss listener, which takes its entry back out of the list,
 * and the lifecycle callback registered in the constructor dismisses every recorded dialog at
 * once. A chosen action builds an Intent and starts it from the activity, asking for the call
 * permission first when a direct call is chosen.
 */
package com.htc.android.mail.read;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.ReadThreadActivity;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.AppBackgrounds;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.lib1.cc.widget.picker.DataActionPicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActionPickerManager {
    /**
     * Open pickers. PickerDismissListener removes an entry when its dialog closes, and
     * PickerDismissAllCallback walks the list to dismiss them all.
     */
    ArrayList<PickerEntry> pickers = new ArrayList();

    /**
     * One instance of each listener is reused for every picker, so all dialogs report to the same
     * dismiss listener and one registration covers the whole manager.
     */
    private AppBackgrounds.Callback lifecycleListener = new PickerDismissAllCallback(this);
    private DialogInterface.OnDismissListener dismissListener = new PickerDismissListener(this);

    /**
     * A null registrar is allowed. Then no lifecycle callback is registered, and entries leave the
     * list only as each dialog is dismissed on its own.
     */
    public ActionPickerManager(AppBackgrounds.CallbackRegistrar callbackRegistrar) {
        if (null != callbackRegistrar) {
            callbackRegistrar.register(lifecycleListener);
        }
    }
    
    /**
     * Shows a picker with no action listener. A request with the same type and data URI as an open
     * picker does nothing.
     */
    public void showPicker(Activity activity, DataActionPicker.DataType type, String dataUri) {
        if (!hasDuplicate(type, dataUri)) {
            addDialog(new DataActionPicker(activity, type, dataUri), type, dataUri);
        }
    }
    
    /**
     * The click listener parses actionUri, not dataUri, into its intent, so the duplicate key and
     * the launched URI can differ.
     */
    public void showActionPicker(Activity activity, DataActionPicker.DataType type, String dataUri, String actionUri, ReadScreenUtil.MessageData message) {
        if (!hasDuplicate(type, dataUri)) {
            DataActionPicker picker = new DataActionPicker(activity, type, dataUri);
            picker.setOnActionClickListener(new ActionClickListener(activity, actionUri, message));
            addDialog(picker, type, dataUri);
        }        
    }

    /**
     * Only pickers that yield a dialog are tracked. If getDialog returns null, nothing is recorded
     * and a later request for the same data is not seen as a duplicate.
     */
    private void addDialog(DataActionPicker picker, DataActionPicker.DataType type, String dataUri) {
        Dialog dialog = picker.getDialog();
        if (dialog != null) {
            dialog.setOnDismissListener(this.dismissListener);
            pickers.add(new PickerEntry(type, dataUri, dialog));
        }
    }
    
    /**
     * Linear scan of the open pickers. An empty or null data URI never matches because
     * PickerEntry.matches rejects an empty tag, so such pickers can be opened again and again.
     */
    private boolean hasDuplicate(DataActionPicker.DataType type, String dataUri) {
        for (PickerEntry entry : pickers) {
            if (entry.matches(type, dataUri)) {
                if (MailSettings.debugLog) {
                    Logger.debug("DataActionPickerHandler", "duplicate picker, type: " + type);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * One open picker: its dialog, its type and the data URI kept as the duplicate key.
     */
    static class PickerEntry {
        Dialog dialog;
        DataActionPicker.DataType pickerType;
        private String tag;

        public PickerEntry(DataActionPicker.DataType pickerType, String tag, Dialog dialog) {
            this.pickerType = pickerType;
            this.tag = tag;
            this.dialog = dialog;
        }

        /**
         * True only for the same enum constant and an equal, non-empty tag. For example, (type,
         * "tel:123") matches an entry with that type and tag, while an entry tagged "" never
         * matches anything.
         */
        public boolean matches(DataActionPicker.DataType type, String dataUri) {
            return (this.pickerType != null && this.pickerType == type) && !TextUtils.isEmpty(this.tag) && this.tag.equals(dataUri);
        }
    }

    /**
     * Holds the activity weakly, so an open picker does not keep a finished activity reachable.
     * Each action that needs the activity checks the reference before using it.
     */
    private static class ActionClickListener extends DataActionPicker.OnActionClickListener {
        private WeakReference<Activity> activityRef;
        private String dataUri;
        private ReadScreenUtil.MessageData messageItem;

        public ActionClickListener(Activity activity, String dataUri, ReadScreenUtil.MessageData message) {
            activityRef = new WeakReference(activity);
            this.dataUri = dataUri;
            this.messageItem = message;
        }

        /**
         * Returns true when the action was consumed. Action 256 or 512 leads to a call or dial
         * intent, 1024 to a view intent, and any other value returns false.
         */
        @Override
        public boolean onClickAction(int action) {
            boolean isHandled = false;
            Intent intent;
            if (MailSettings.debugLog) {
                Logger.debug("DataActionPickerHandler", "onClickAction, action = " + action);
            }
            switch (action) {
                case 256:
                case 512:
                    boolean isPermitted = true;
                    Activity activity;
                    if (this.activityRef == null) {
                        if (MailSettings.debugLog) {
                            Logger.debug("DataActionPickerHandler", "mWeakActivity is null");
                        }
                        return false;
                    } else {
                        activity = this.activityRef.get();
                        // A cleared, finishing or destroyed activity is rejected, and the click is
                        // reported as unhandled.
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                            if (MailSettings.debugLog) {
                                Logger.debug("DataActionPickerHandler", "target is null");
                            }
                            return false;
                        }
                        // 256 builds a CALL intent and 512 a DIAL intent, both on the parsed
                        // action URI.
                        intent = new Intent(action == 256 ? "android.intent.action.CALL" : "android.intent.action.DIAL", Uri.parse(this.dataUri));
                        // The calendar event URI extra is added only when the message has meeting
                        // info with a non-empty global object id. For example, event id 7 and body
                        // part 3 give the messages content URI followed by /7/3.
                        if (this.messageItem != null && this.messageItem.meetingInfo != null && !TextUtils.isEmpty(this.messageItem.meetingInfo.globalObjId)) {
                            intent.putExtra("com.htc.calendar.event_uri", MailProviderContract.messages.toString() + "/" + this.messageItem.meetingInfo.eventId + "/" + this.messageItem.bodyPartId);
                        }
                        if (this.messageItem != null) {
                            intent.putExtra("accountID", this.messageItem.accountRef);
                        }
                        // Only the direct call asks for CALL_PHONE. The activity is cast to
                        // ReadThreadActivity, so this path requires the picker to have been opened
                        // from one; it is handed a runnable that starts the same intent.
                        if (action == 256) {
                            PermissionUtils.ActionRunnable actionCallRunnable = new ActionCallRunnable(activity, intent);
                            isPermitted = ((ReadThreadActivity) activity).requestPermission(this.activityRef, "android.permission.CALL_PHONE", 1, actionCallRunnable);                           
                                // Without the permission nothing is started here, yet true is
                                // returned, so the click still counts as handled.
                                if (!isPermitted) {
                                if (MailSettings.debugLog) {
                                    Logger.debug("DataActionPickerHandler", "Return, doesn't have permision:" + "android.permission.CALL_PHONE");
                                }
                                return true;
                            }
                        }
                        // A dial, or a call whose permission is already granted, starts right
                        // away.
                        if (isPermitted) {
                            activity.startActivity(intent);
                            isHandled = true;
                        }
                        return isHandled;
                    }
                // Opens the action URI with a VIEW intent, adding the account id when a message is
                // known.
                case 1024:
                    if (this.activityRef == null) {
                        if (MailSettings.debugLog) {
                            Logger.debug("DataActionPickerHandler", "mWeakActivity is null");
                            isHandled = false;
                        } else {
                            return false;
                        }
                    } else {
                        activity = this.activityRef.get();
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                            if (MailSettings.debugLog) {
                                Logger.debug("DataActionPickerHandler", "target is null");
                            }
                            return false;
                        }
                        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(this.dataUri));
                        if (this.messageItem != null) {
                            browserIntent.putExtra("accountID", this.messageItem.accountRef);
                        }
                        activity.startActivity(browserIntent);
                        isHandled = true;
                    }
                    return isHandled;
                default:
                    return false;
            }
        }
    }

    /**
     * Starts a prepared call intent later. Both the activity and the intent are checked when it
     * runs, and it does nothing if either is gone or the activity is finishing or destroyed.
     */
    private static class ActionCallRunnable extends PermissionUtils.ActionRunnable {
        private WeakReference<Activity> activityRef;
        private Intent intent;

        public ActionCallRunnable(Activity activity, Intent intent) {
            this.activityRef = new WeakReference(activity);
            this.intent = intent;
        }

        @Override
        public void run() {
            if (MailSettings.debugLog) {
                Logger.debug("DataActionPickerHandler", "ActionCallRunnable starts");
            }
            if (this.activityRef == null) {
                if (MailSettings.debugLog) {
                    Logger.debug("DataActionPickerHandler", "mWeakActivity is null");
                    return;
                }
                return;
            } else if (this.intent == null) {
                if (MailSettings.debugLog) {
                    Logger.debug("DataActionPickerHandler", "mIntent is null");
                    return;
                }
                return;
            } else {
                Activity activity = this.activityRef.get();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    if (MailSettings.debugLog) {
                        Logger.debug("DataActionPickerHandler", "target is null");
                        return;
                    }
                    return;
                }
                activity.startActivity(this.intent);
                return;
            }
        }
    }
}

/*
 * As soon as it is created, this service shows a save-as-draft alert as a system alert window, so
 * the alert can appear without an activity window. onStartCommand stores the ActivityCallback
 * passed in the intent, or closes the alert when it receives a null intent. dismissAlert closes
 * the dialog and stops the service, and onDestroy calls it again. The ok, no and cancel listeners
 * are each given this service.
 */
package com.htc.android.mail.compose;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager.LayoutParams;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.lib1.popup.widget.ac;

public class ComposeSaveAlertWindowService extends Service {
    /**
     * Read once when the class loads, so a later change to MailSettings.debugLog has no effect
     * here.
     */
    static boolean debugEnabled = MailSettings.debugLog;
    private Context appContext;
    private ac alertDialog;
    /**
     * Set from the intent extra in onStartCommand; stays null until a start command with an intent
     * arrives.
     */
    ActivityCallback callback = null;
    private static final String TAG = "ComposeSaveAlertWindowService";

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
        showSystemAlert();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debugEnabled) {
            Logger.debug(TAG, "onStartCommand>" + intent);
        }
        if (intent != null) {
            callback = intent.getParcelableExtra("compose_activity_callback");
        } else {
            // The system passes a null intent when it restarts a killed sticky service; in that
            // case the alert is closed rather than kept.
            this.dismissAlert();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void showSystemAlert() {
        if (debugEnabled) {
            Logger.debug(TAG, "showSystemAlert>");
        }
        // The yes and no strings are passed to the chain below together with their listeners,
        // after transformLabel when needsLabelTransform returns true.
        String saveLabel = appContext.getString(com.htc.android.mail.R.string.yes);
        String cancelLabel = appContext.getString(com.htc.android.mail.R.string.no);
        if (MailUtils.needsLabelTransform(appContext)) {
            saveLabel = MailUtils.transformLabel(appContext, saveLabel);
            cancelLabel = MailUtils.transformLabel(appContext, cancelLabel);
        }
        alertDialog = new ac.a_2(this).a(appContext.getText(R.string.compose_save_as_draft_title))
                .b(appContext.getText(R.string.compose_save_as_draft_content)).a(saveLabel, new SaveAlertOkListener(this))
                .b(cancelLabel, new SaveAlertNoListener(this)).a(new SaveAlertCancelListener(this)).b();
        // The window type is set before show(); TYPE_SYSTEM_ALERT lets a Service display a dialog
        // without an activity.
        alertDialog.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    /**
     * Only the first call stops the service, because the dialog reference is cleared here; later
     * calls do nothing. The dialog itself is dismissed here as well.
     */
    final void dismissAlert() {
        if (debugEnabled) {
            Logger.info(TAG, "stopService> " + alertDialog);
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (debugEnabled) {
            Logger.info(TAG, "onDestroy>");
        }

        dismissAlert();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}

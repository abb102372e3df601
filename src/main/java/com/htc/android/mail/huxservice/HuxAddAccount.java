/*
 * Runs the sign-in screen for a single provider as a sequence of steps kept in formViews.step.
 * onCreate leaves at once when the device flag is off; otherwise it reads the provider from the
 * intent and opens the detail view at step 20. At step 20, onNext validates the email and password
 * and either shows a confirmation dialog for MSN or posts an endpoint request through
 * PostEndpointTask. When AddAccountHandler receives message 3 with arg1 11, it rebuilds the
 * endpoint list and moves the view to step 30, where onNext saves the account through
 * SaveAccountTask. Back and cancel finish with result 200 only from step 0 or 20.
 */
package com.htc.android.mail.huxservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.util.DialogUtil;

import java.lang.ref.WeakReference;

public class HuxAddAccount extends HuxSetAccountBase
{

    protected DialogInterface.OnClickListener clickListener;
    /**
     * Drops the message when the activity behind the weak reference is gone, finishing or
     * destroyed; otherwise it handles message 3 here and then always passes the message on to the
     * base handler.
     */
    public class AddAccountHandler extends ResultHandler
    {

        @Override
        public void handleMessage(Message message)
        {
            if(MailSettings.debugLog)
                Logger.log("HuxAddAccount", (new StringBuilder()).append("handleMessage>").append(message.what).toString());
            HuxSetAccountBase huxsetaccountbase = activityRef.get();
            if(huxsetaccountbase != null && !huxsetaccountbase.isFinishing() && !huxsetaccountbase.destroyed)
            {
                switch(message.what)
                {
                default:
                    break;

                case 3: // '\003'
                    int i = message.arg1;
                    Object obj = message.obj;
                    if(i == 11)
                    {
                        HuxAddAccount.this.buildEndpointList();
                        // Step 30 is the step at which onNext saves the account and at which
                        // onCancel calls onBack.
                        HuxAddAccount.this.formViews.setStep(30);
                    }
                    break;
                }
                super.handleMessage(message);
            } else
            if(MailSettings.debugLog)
                Logger.log("HuxAddAccount", "target is null or target is finishing");
        }


        public AddAccountHandler(Context context, HuxSetAccountBase huxsetaccountbase)
        {
            super(context, huxsetaccountbase);
        }
    }


    public HuxAddAccount()
    {
        // The listener is created in the constructor so that it exists before onNext can show the
        // MSN dialog.
        clickListener = new AddAccountClickListener(this);
    }

    @Override
    protected void onBack()
    {
        // Only steps 0 and 20 close the screen; at any other step a back press does nothing here.
        switch(formViews.step)
        {
        case 0:
        case 20:
            setResult(200);
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCancel()
    {
        // Cancel at step 30 calls onBack, which finishes only at steps 0 and 20, so cancelling at
        // step 30 leaves the screen open.
        switch(formViews.step)
        {
        case 20:
        case 30:
            onBack();
            break;

        default:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        if(formViews != null && formViews.overlapLayout != null)
            formViews.overlapLayout.refreshLayout();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        if(MailSettings.debugLog)
            Logger.log("HuxAddAccount", "onCreate> ");
        if(!MailSettings.isDeviceFlagOne())
        {
            if(MailSettings.debugLog)
                Logger.log("HuxAddAccount", "Hux not enabled");
            finish();
            return;
        }
        handler = new AddAccountHandler(context, this);
        // The handler is held through a weak reference so that pending tasks do not keep the
        // handler object alive.
        handlerRef = new WeakReference<>(handler);
        pendingIntent = getIntent();
        provider = pendingIntent.getStringExtra("provider");
        providerDesc = pendingIntent.getStringExtra("providerDesc");
        callingActivity = pendingIntent.getIntExtra("CallingActivity", -1);
        title = (new StringBuilder()).append(providerDesc).append(" - Sign in").toString();
        if(MailSettings.debugLog)
            Logger.log("HuxAddAccount", (new StringBuilder()).append("provider=").append(provider).append(" CallingActivity=").append(callingActivity).toString());
        boolean flag = false;
        // Calling activity 94 is the only case in which the detail view receives true as its third
        // argument.
        if(callingActivity == 94)
            flag = true;
        formViews = new HuxAccountDetailView(this, 20, flag);

        return;
    }

    @Override
    protected void onNext()
    {
        switch(formViews.step)
        {
        case 20:
            email = formViews.emailEdit.getText().toString().trim();
            password = TextUtils.htmlEncode(formViews.passwordItem.passwordField.getText().toString());
            // With no stored id this is -1, which is not 0, so the request below carries
            // endpointId='-1'.
            endpointId = HUXUTIL.getStoredEndpointId(context, provider);
            if(validateEmail(email, password))
            {
                // For MSN only the dialog with clickListener is shown here, and no request is
                // posted at this point.
                if("MSN".equals(provider))
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(com.htc.android.mail.R.string.sign_in));
                    bundle.putString("message", getString(com.htc.android.mail.R.string.store_info_text));
                    DialogUtil.showDialogFragment(getFragmentManager(), 2025, bundle, null, clickListener);
                    break;
                }
                DialogUtil.showDialogFragment(getFragmentManager(), 1021, null, this.dialogCallback, false);
                // The final false leaves modifyPassword out of the request.
                String request = HUXUTIL.buildEndpointRequest(email, password, endpointId, userEndpointId, false);
                (new PostEndpointTask()).execute(new String[] {
                    "", request
                });
            }
            break;

        case 30:
            DialogUtil.showDialogFragment(getFragmentManager(), 1021, null, this.dialogCallback, false);
            // When the default-account box is not checked, accountName keeps whatever value it
            // already had.
            if(formViews.defaultAccountCheckBox.isChecked())
                accountName = email;
            (new SaveAccountTask()).execute(new Context[] {
                context
            });
            break;

        default:
            break;
        }
    }
}

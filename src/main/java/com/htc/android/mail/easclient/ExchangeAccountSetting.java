package com.htc.android.mail.easclient;

import android.content.Intent;

import com.htc.android.mail.eassvc.util.EasLog;

/**
 * This class is responsible for initializing account edit with the setup
 * information received from the launching intent.
 */

public class ExchangeAccountSetting extends ExchangeFullSetting
{

    private final String    tag = "ExchangeAccountSetting";

    @Override
        public void reLayout()
    {
        if (debug)
        {
            EasLog.logDebug(tag, "reLayout");
        }

        // change this activity is for AccountSetting (not for setaccount and
        // fromSetup)
            setupStep = SetupStep.SETTING;

        // set the servername, username, SSL received in the intent
        Intent intent = getIntent();
        if (intent != null)
        {
            String accountName = intent
                    .getStringExtra("accountName");
            String emailAddr = intent.getStringExtra("emailAddr");
            String serverAddr = intent.getStringExtra("serverAddr");
            String userName = intent.getStringExtra("username");
            String domainName = intent.getStringExtra("domain");
            // Defaults to true, so SSL stays checked when the launching intent carries no useSSL
            // extra.
            boolean useSSL = intent.getBooleanExtra("useSSL",
                    true);

            // Each field is overwritten only when its extra is present, so missing extras keep
            // what the field already held.
            if (accountName != null)
                accountNameEdit.setText(accountName);
            if (emailAddr != null)
                emailAddrField.setText(emailAddr);
            if (serverAddr != null)
                serverEdit.setText(serverAddr);
            if (userName != null)
                userNameEdit.setText(userName);
            if (domainName != null)
                domainEdit.setText(domainName);
            useSslCheckBox.setChecked(useSSL);
        }
        else
            EasLog.logError(tag, "reLayout: intent is null");
        // Runs even when the intent is null, so the base layout is still applied with the fields
        // left unchanged.
        super.reLayout();
    }

}

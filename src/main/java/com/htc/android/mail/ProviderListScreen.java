/*
 * Lists the providers a new account can be set up with, and starts the setup of the one tapped.
 * The list is built once in onCreate: hux providers come first when the intent carries
 * verifyDeviceInfo, otherwise the providers table is used, and the EXCHANGE and Other entries
 * follow. List positions index the providers field, which both the adapter and the click handler
 * read. The account count taken at creation decides, in onActivityResult and in AccountSyncTask,
 * whether an account was added and the screen should finish with a result.
 */
package com.htc.android.mail;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.android.mail.ProviderListItem.ProviderData;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.huxservice.HuxAddAccount;
import com.htc.android.mail.huxservice.HuxNewAccount;
import com.htc.android.mail.huxservice.HuxProvController;
import com.htc.android.mail.huxservice.HuxService;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.setup.EcNewAccountSetup;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * First screen of account setup: the mail providers of the providers table, then Exchange and
 * "Other". A choice opens that provider's setup; the setup's result goes back to this screen's
 * caller, and leaving the setup without an account keeps the list open. With hux on, HuxService
 * checks the device first and opens this screen again with "huxAuthReady" and the hux server's
 * providers ("verifyDeviceInfo"), which then stand in for the providers table and open the hux
 * sign-in (HuxNewAccount, or HuxAddAccount once the device holds a hux token).
 */
public class ProviderListScreen extends MailActivity {
    private static final String TAG = "ProviderListScreen";
    private static final String EXCHANGE = "Microsoft Exchange ActiveSync";

    /**
     * Passed on unchanged to the setup screens and to HuxService; -1 when the caller gave none.
     */
    private int callingActivity;
    /**
     * Number of accounts when the screen was created. It is never updated, so later counts are
     * compared against it to tell whether a setup added an account.
     */
    private int accountCount;
    private MailOverLapLayout overlapLayout;
    private final ArrayList<ProviderData> providers = new ArrayList<ProviderData>();
    /**
     * Null unless the intent carries it. When set, it replaces the providers table query, and its
     * providers fill the first list positions.
     */
    private HUXUTIL.VerifyDeviceInfo verifyDeviceInfo;
    /**
     * Package-visible so AccountSyncTask can show its dialog through the same factory.
     */
    final DialogUtil.AppDialogFragment.DialogHook dialogFactory = new ProviderDialogFactory(this);
    private final HuxSyncReceiver2 huxSyncReceiver = new HuxSyncReceiver2(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_provider_list);
        callingActivity = getIntent().getIntExtra("CallingActivity", -1);
        verifyDeviceInfo = getIntent().getParcelableExtra("verifyDeviceInfo");
        accountCount = countAccounts();

        MailActionBarExt actionBar = new MailActionBarExt(this, getActionBar());
        actionBar.configureActionBar();
        actionBar.setPrimaryText(R.string.newAccount);
        // Back up is offered only where there is somewhere to go back to.
        if (accountCount > 0 || getIntent().getBooleanExtra("showbackup", false)) {
            actionBar.setBackUpListener(new ProviderBackUpClickListener(this));
        }
        overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);

        loadProviders();
        HtcListView list = (HtcListView) findViewById(R.id.provider_list);
        list.setAdapter(new ProviderAdapter());
        list.setOnItemClickListener(new ProviderItemClickListener(this));
        // Registered before the possible finish below and unregistered in onDestroy. Because it is
        // not exported, only broadcasts from inside the app reach it.
        registerReceiver(huxSyncReceiver, new android.content.IntentFilter("com.htc.mail.SYNC_HUX_ACCOUNT"),
                RECEIVER_NOT_EXPORTED);
        // When MailSettings.isDeviceFlagOne() holds and neither huxAuthReady nor HuxCmdTimeOut is
        // set, HuxService is started with FLAG_ACTIVITY_FORWARD_RESULT so its result reaches this
        // screen's caller, and this instance finishes without showing the list built above.
        if (MailSettings.isDeviceFlagOne() && !getIntent().getBooleanExtra("huxAuthReady", false)
                && !getIntent().getBooleanExtra("HuxCmdTimeOut", false)) {
            startActivity(new Intent(this, HuxService.class).putExtra("CallingActivity", callingActivity)
                    .setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(huxSyncReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (overlapLayout != null) {
            overlapLayout.refreshLayout();
        }
    }

    /** One entry per provider of the providers table, with the domain of its first row. */
    private void loadProviders() {
        // Hux providers come first, in the server's order; onProviderItemClick tells them apart by
        // position.
        if (verifyDeviceInfo != null) {
            for (HUXUTIL.endpointInfo endpoint : verifyDeviceInfo.providers) {
                ProviderData data = new ProviderData();
                data.type = endpoint.provider;
                data.label = endpoint.name;
                providers.add(data);
            }
        }
        // Keyed by provider, so each one appears once. Insertion order plus the _id sort keep the
        // table's order, and the first row of a provider wins: rows (a, x.com) then (a, y.com)
        // give a → x.com.
        LinkedHashMap<String, String> domains = new LinkedHashMap<String, String>();
        Cursor c = verifyDeviceInfo != null ? null : getContentResolver().query(MailProviderContract.providerSettings,
                new String[] { "_provider", "_domain" }, null, null, "_id");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (c.getString(0) != null && !domains.containsKey(c.getString(0))) {
                        domains.put(c.getString(0), c.getString(1));
                    }
                }
            } finally {
                c.close();
            }
        }
        // If the table already holds the EXCHANGE key, put keeps its position but sets its domain
        // to null. Other always ends the list.
        domains.put(EXCHANGE, null);
        domains.put("Other", null);
        for (String type : domains.keySet()) {
            ProviderData data = new ProviderData();
            data.type = type;
            data.domain = domains.get(type);
            providers.add(data);
        }
    }

    /**
     * A null array from the lookup counts as no accounts.
     */
    private int countAccounts() {
        Account[] accounts = AccountPool.AccountLookup.get(this).getAccounts(this);
        return accounts == null ? 0 : accounts.length;
    }

    final void onProviderItemClick(HtcListView list, View view, int position, long id) {
        ProviderData provider = providers.get(position);
        if (DebugFlags.debugLog) {
            Logger.log(TAG, "provider clicked>" + provider.type);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("CallingActivity", callingActivity);
        // Positions below the hux provider count are hux entries. Whether a default account name
        // exists picks HuxAddAccount or HuxNewAccount.
        if (verifyDeviceInfo != null && position < verifyDeviceInfo.providers.size()) {
            intent.setClass(this, Account.getDefaultAccountName(this) != null ? HuxAddAccount.class : HuxNewAccount.class);
            intent.putExtra("provider", provider.type);
            intent.putExtra("providerDesc", provider.label);
            intent.putExtra("verifyDeviceInfo", verifyDeviceInfo);
        } else if (EXCHANGE.equals(provider.type)) {
            intent.setClassName(this, "com.htc.android.mail.easclient.ExchangeSvrSetting");
        } else if ("139".equals(provider.type)) {
            // Only one 139 account can exist.
            for (Account account : AccountPool.AccountLookup.get(this).getAccounts(this)) {
                if ("139".equals(account.getProvider())) {
                    DialogUtil.showDialogFragment(getFragmentManager(), 2, null, dialogFactory);
                    return;
                }
            }
            intent.setClassName(this, "com.htc.android.mail.chinamail.China139MailCreation");
        } else {
            // Every other provider, Other included, goes to the generic setup with its table
            // domain, which is null for Other.
            intent.setClass(this, EcNewAccountSetup.class);
            intent.putExtra("provider", provider.type);
            intent.putExtra("_domain", provider.domain);
        }
        // Request code 1; onActivityResult does not check it.
        startActivityForResult(intent, 1);
    }

    final void onBackUpPressed() {
        // Tells the caller that no account was made.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DebugFlags.debugLog) {
            Logger.log(TAG, "onActivityResult>" + requestCode + "," + resultCode);
        }
        // 200 is the setup screen's cancel; a plain cancel that added no account is the same.
        if (resultCode == 200 || (resultCode == RESULT_CANCELED && countAccounts() == accountCount)) {
            return;
        }
        // Any other result goes to the caller and the screen closes, e.g. RESULT_CANCELED after
        // the count went from 1 to 2.
        setResult(resultCode, data);
        finish();
    }

    /** Brings the local accounts in line with the hux server's, with the sync dialog up meanwhile. */
    class AccountSyncTask extends AsyncTask<Void, Void, Boolean> {
        private final ProviderListScreen screen;

        AccountSyncTask(ProviderListScreen screen) {
            this.screen = screen;
        }

        @Override
        protected void onPreExecute() {
            DialogUtil.showDialogFragment(screen.getFragmentManager(), 3, null, screen.dialogFactory);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return HuxProvController.syncHuxAccounts(screen.getApplicationContext());
        }

        @Override
        protected void onPostExecute(Boolean synced) {
            // The task can end after the screen is gone; its fragment manager is then not touched.
            if (screen.isFinishing() || screen.isDestroyed()) {
                return;
            }
            DialogUtil.dismissDialogs(screen.getFragmentManager());
            // Finishes only when the sync left more accounts than at creation; otherwise the
            // dialog closes and the list stays.
            if (screen.countAccounts() > screen.accountCount) {
                screen.setResult(RESULT_OK);
                screen.finish();
            }
        }
    }

    private class ProviderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return providers.size();
        }

        @Override
        public Object getItem(int position) {
            return providers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since the list does not change after onCreate.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when it is a ProviderListItem, else builds one, and binds it
            // either way.
            ProviderListItem item = convertView instanceof ProviderListItem ? (ProviderListItem) convertView
                    : new ProviderListItem(ProviderListScreen.this);
            item.bindProvider(ProviderListScreen.this, providers.get(position));
            return item;
        }
    }
}

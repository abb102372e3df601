package com.htc.android.mail.huxservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;

import com.htc.android.mail.Account;
import com.htc.android.mail.ProviderListScreen;
import com.htc.android.mail.R;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.lib1.popup.widget.HtcListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider list as the hux service opens it again after checking the device: the hux server's
 * providers lead to the hux sign-in, for a first account or, with a hux token, another one.
 */
@RunWith(RobolectricTestRunner.class)
public class HuxEntryTest {

    private static Intent clickFirst(ProviderListScreen screen) {
        HtcListView list = (HtcListView) screen.findViewById(R.id.provider_list);
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void huxProvidersOpenTheHuxSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        SharedPreferencesUtil.putStringValue(app, "availableEndpoints", "providerId:1", "yahoo");
        SharedPreferencesUtil.putStringValue(app, "availableEndpoints", "yahoo_1", "Yahoo Mail");
        Intent start = new Intent(Intent.ACTION_VIEW).putExtra("huxAuthReady", true)
                .putExtra("verifyDeviceInfo", new HUXUTIL.VerifyDeviceInfo(app));
        ProviderListScreen screen = Robolectric.buildActivity(ProviderListScreen.class, start).setup().get();

        Intent signIn = clickFirst(screen);
        assertEquals(HuxNewAccount.class.getName(), signIn.getComponent().getClassName());
        assertEquals("yahoo", signIn.getStringExtra("provider"));
        assertEquals("Yahoo Mail", signIn.getStringExtra("providerDesc"));

        Account.setDefaultAccountName(app, "token");
        assertEquals(HuxAddAccount.class.getName(), clickFirst(screen).getComponent().getClassName());
    }
}

package com.htc.android.mail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.mailservice.SetupAccountIntentService;
import com.htc.android.mail.provider.MailProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MailBackupAgentTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] { AccountPool.class, AccountPool.AccountLookup.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private ParcelFileDescriptor state(String name) throws Exception {
        File f = new File(context.getCacheDir(), name);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    public void probe() throws Exception {
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", "ann@example.com");
        values.put("_protocol", 2);
        values.put("_inserver", "imap.example.com");
        values.put("_inport", 993);
        values.put("_outserver", "smtp.example.com");
        values.put("_outport", 465);
        values.put("_username", "ann");
        values.put("_password", Account.scrambleString("secret"));
        values.put("_outusername", "ann");
        values.put("_outpassword", Account.scrambleString("secret"));
        MailUtils.applyDefaultValues(values, context);
        long id = ContentUris.parseId(Account.insertAccount(context, values));
        MailBackupAgent agent = Robolectric.buildBackupAgent(MailBackupAgent.class).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        agent.onBackup(state("old"), out, state("new"));
        ShadowBackupDataOutput so = Shadow.extract(out);
        List<BackupDataEntity> es = so.getEntities();
        System.out.println("PROBE entities " + es.size());
        for (BackupDataEntity e : es) System.out.println("PROBE " + e.key() + " " + e.dataSize());
        System.out.println("PROBE prefs " + context.getSharedPreferences("backup_accounts", 0).getAll());
    }
}

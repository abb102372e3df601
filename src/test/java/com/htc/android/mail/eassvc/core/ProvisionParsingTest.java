/*
 * Encodes Provision responses as WBXML and passes them to SyncManager.parseProvision, then checks
 * the parsed DownloadPolicySvrData. Other tests check the failures parseProvision reports as
 * SyncException codes and how ProvisionUtil.mergeProvisionDocs combines several documents. The
 * provision helper writes a fixed outer envelope, and a Body callback supplies the elements inside
 * EASProvisionDoc, so each test varies only the policy status and the settings.
 */
package com.htc.android.mail.eassvc.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.htc.android.mail.eassvc.account.wbxml.CodePages;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.core.parser.serverdata.DownloadPolicySvrData;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.PolicyLoader;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProvisionParsingTest {

    /**
     * Callback that writes the setting elements between the EASProvisionDoc start and end tags;
     * the tests pass it as a lambda.
     */
    private interface Body {
        void write(WbxmlSerializer s);
    }

    /**
     * The outer Status is always 1, and policyStatus only sets the Status inside Policy. With a
     * null doc the Data element is left out entirely, which the status-only tests use.
     */
    private static byte[] provision(String policyStatus, Body doc) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = new WbxmlSerializer();
        // The tag tables must be set before output so that startTag can encode element names as
        // WBXML tokens.
        s.setTagTable(14, CodePages.TAG_TABLES);
        s.setOutput(out, null);
        s.startDocument("UTF-8", null);
        s.startTag(null, "Provision").startTag(null, "Status").text("1").endTag(null, "Status");
        s.startTag(null, "Policies").startTag(null, "Policy");
        s.startTag(null, "PolicyType").text("MS-EAS-Provisioning-WBXML").endTag(null, "PolicyType");
        s.startTag(null, "Status").text(policyStatus).endTag(null, "Status");
        // parseProvision returns this key in the name field, as the first test checks.
        s.startTag(null, "PolicyKey").text("1307199584").endTag(null, "PolicyKey");
        if (doc != null) {
            s.startTag(null, "Data").startTag(null, "EASProvisionDoc");
            doc.write(s);
            s.endTag(null, "EASProvisionDoc").endTag(null, "Data");
        }
        // The bytes are taken only after endDocument has closed the document.
        s.endDocument();
        return out.toByteArray();
    }

    @Test
    public void policyElementsFillTheDocumentByName() throws Exception {
        DownloadPolicySvrData data = SyncManager.parseProvision(provision("1", s -> {
            s.startTag(null, "DevicePasswordEnabled").text("1").endTag(null, "DevicePasswordEnabled");
            s.startTag(null, "MinDevicePasswordLength").text("6").endTag(null, "MinDevicePasswordLength");
            s.startTag(null, "AllowCamera").text("0").endTag(null, "AllowCamera");
            s.startTag(null, "ApprovedApplicationList");
            s.startTag(null, "Hash").text("ab12").endTag(null, "Hash");
            s.startTag(null, "Hash").text("cd34").endTag(null, "Hash");
            s.endTag(null, "ApprovedApplicationList");
        }));
        // An inner status of 1 gives enabled true, while status 2 in the next test gives false
        // without an exception.
        assertTrue(data.enabled);
        assertEquals("1307199584", data.name);
        // The PolicyType text MS-EAS-Provisioning-WBXML selects the WBXML policy type.
        assertEquals(PolicyLoader.PolicyType.POLICY_TYPE_EAS_WBXML, data.policy);
        assertEquals("1", data.DevicePasswordEnabled);
        assertEquals("6", data.MinDevicePasswordLength);
        assertEquals("0", data.AllowCamera);
        // A setting the server did not send stays null rather than taking a default.
        assertNull(data.AllowWiFi);
        // Repeated Hash children are collected in document order into one array.
        assertArrayEquals(new String[] {"ab12", "cd34"}, data.ApprovedApplicationList);
        EASProvisionDoc copy = new EASProvisionDoc();
        // The parsed data is deep-copied into a plain EASProvisionDoc, and hasRestrictedSetting is
        // judged on the copy.
        copy.deepCopy(data);
        assertTrue(ProvisionUtil.hasRestrictedSetting(copy));
    }

    @Test
    public void noPolicyForTheDevice() throws Exception {
        // Status 2 with no Data element is not an error: parsing succeeds and only the enabled
        // flag is cleared.
        DownloadPolicySvrData data = SyncManager.parseProvision(provision("2", null));
        assertFalse(data.enabled);
    }

    @Test
    public void remoteWipeAndRefusalsAreErrors() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = new WbxmlSerializer();
        s.setTagTable(14, CodePages.TAG_TABLES);
        s.setOutput(out, null);
        s.startDocument("UTF-8", null);
        s.startTag(null, "Provision").startTag(null, "Status").text("1").endTag(null, "Status");
        // A RemoteWipe element right after Status, with no Policies element, makes parsing throw.
        s.startTag(null, "RemoteWipe").endTag(null, "RemoteWipe");
        s.endDocument();
        try {
            SyncManager.parseProvision(out.toByteArray());
            fail();
        } catch (SyncException e) {
            assertEquals(1025, e.getErrorCode());
        }
        try {
            // The helper's envelope with inner status 144 and no Data also throws, with a
            // different error code.
            SyncManager.parseProvision(provision("144", null));
            fail();
        } catch (SyncException e) {
            assertEquals(1011, e.getErrorCode());
        }
    }

    /**
     * Merging the policies of several accounts keeps the stricter value of each setting; the
     * password settings come only from the documents that require a password.
     */
    @Test
    public void mergedPolicyIsTheStricter() {
        EASProvisionDoc a = new EASProvisionDoc();
        a.DevicePasswordEnabled = "1";
        a.MinDevicePasswordLength = "4";
        a.AllowCamera = "1";
        EASProvisionDoc b = new EASProvisionDoc();
        b.DevicePasswordEnabled = "1";
        b.MinDevicePasswordLength = "8";
        b.AllowCamera = "0";
        EASProvisionDoc c = new EASProvisionDoc();
        c.DevicePasswordEnabled = "0";
        c.MinDevicePasswordLength = "12";
        c.AllowCamera = "1";
        ArrayList<EASProvisionDoc> docs = new ArrayList<EASProvisionDoc>();
        docs.add(a);
        docs.add(b);
        docs.add(c);
        // Worked example: a, b and c all have a DevicePasswordEnabled value, but only a and b set
        // it to 1. The minimum length is therefore the larger of 4 and 8, which is 8, and c's 12
        // is ignored. Camera comes out 0 because b disallows it.
        EASProvisionDoc merged = ProvisionUtil.mergeProvisionDocs(docs);
        assertEquals("1", merged.DevicePasswordEnabled);
        assertEquals("8", merged.MinDevicePasswordLength);
        assertEquals("0", merged.AllowCamera);
    }
}

/*
 * Holds one account's Exchange ActiveSync policy state in memory: a policy key and satisfied flag
 * read from shared preferences, a provision document filled from the account's saved XML file, and
 * a policy type derived from that document's protocol version. retrievePolicy runs these steps in
 * that order under a static lock, which also guards the static file reader, so loads from every
 * instance run one at a time. The document object is created once and reused, and each load writes
 * into it field by field rather than replacing it.
 */
package com.htc.android.mail.eassvc.provision;

import android.content.Context;
import android.util.Xml;

import com.htc.android.mail.eassvc.common.EasConstants;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.xml.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PolicyLoader {
    public enum PolicyType {
        POLICY_TYPE_WAP_XML("MS-WAP-Provisioning-XML"),
        POLICY_TYPE_EAS_WBXML("MS-EAS-Provisioning-WBXML");

        private String description;
        private PolicyType(String des) {
            this.description = des;
        }
        public String getDescription(){
            return description;
        }
        /**
         * Matches by exact, case-sensitive description; any other string, including null, yields
         * null.
         */
        public static PolicyType fromDescription(String des) {
            if(PolicyType.POLICY_TYPE_EAS_WBXML.getDescription().equals(des)){
                return PolicyType.POLICY_TYPE_EAS_WBXML;
            }else if(PolicyType.POLICY_TYPE_WAP_XML.getDescription().equals(des)){
                return PolicyType.POLICY_TYPE_WAP_XML;
            }
            return null;
        }
    }

    /**
     * Static, so it serializes loads across every PolicyLoader instance and every account, not
     * just this object.
     */
    private static final Object lock = new Object();

    /**
     * Volatile fields let other threads see values set during the locked load without taking the
     * lock themselves.
     */
    private volatile String policyKey;
    private volatile boolean policySatisfied;
    private final EASProvisionDoc provisionDoc = new EASProvisionDoc();
    private volatile PolicyType policyType;

    PolicyLoader() {
    }

    void setPolicySatisfied(boolean satisfied) {
        EasLog.info("Policy", "setPolicySatisfied: " + satisfied);
        this.policySatisfied = satisfied;
    }

    void setPolicyType(PolicyType type) {
        if(EasLog.DEBUG){
            EasLog.info("Policy", "setPolicyType: " + (type != null?type.getDescription():null));
        }
        this.policyType = type;
    }

    void setPolicyKey(String key) {
        if (EasLog.DEBUG) {
            EasLog.info("Policy", "setPolicyKey: " + key);
        }
        this.policyKey = key;
    }

    EASProvisionDoc getProvisionDoc() {
        return this.provisionDoc;
    }


    /**
     * Reads the policy key from the shared preferences and the provision document from its file,
     * then derives the policy type from the document's protocol version.
     *
     * @param context
     * @param accountId
     * @throws IOException
     * @throws XmlPullParserException
     */


    void retrievePolicy(Context context, long accountId) throws IOException, XmlPullParserException {
        synchronized (lock) {
            EasLog.info("Policy", accountId, "> retrievePolicy");
            setPolicyKey(SharedPreferencesUtil.getPolicyKey(context, accountId));
            setPolicySatisfied(SharedPreferencesUtil.isEasPolicySatisfied(context, accountId));
            retrieveProvisionDoc(context, accountId, this.provisionDoc);
            // The type is derived last because it reads the protocol version that
            // retrieveProvisionDoc has just written into provisionDoc.
            PolicyType policyType = retrievePolicyType();
            // When no protocol version was loaded, the type from an earlier call or setter is kept
            // rather than cleared.
            if (policyType != null) {
                setPolicyType(policyType);
            }
        }
        EasLog.info("Policy", accountId, "< retrievePolicy");
    }

    /**
     * Read saved policy of the account from its XML file into the given document
     *
     * @param mDoc -- mapped object to represent EAS provision document
     */
    public static void retrieveProvisionDoc(Context context, long accountId, EASProvisionDoc mDoc) throws IOException, XmlPullParserException {
        // The lock is reentrant, so a call from retrievePolicy, which already holds it, does not
        // block.
        synchronized (lock) {
            EasLog.info("Policy", accountId, "> retrieveProvisionDoc");
            FileReader reader = null;
            String mKey = null;
            try {
                File file = AccountBuilder.getAccountDir(context, accountId);
                File provisionFile = new File(file, "eas_provision.prefs");
                // A missing file leaves the document as it was, so values from an earlier load
                // remain; this early return also skips the debug dump and the finish log.
                if (!provisionFile.exists()) {
                    if (EasLog.DEBUG) EasLog.info("Policy", accountId, "retrievePolicy: Doesn't have policy");
                    return;
                }

                try {
                    reader = new FileReader(provisionFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                XmlPullParser mParser = Xml.newPullParser();
                mParser.setInput(reader);
                XmlUtils.beginDocument(mParser, "Provision");
                while (mParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (XmlPullParser.START_TAG == mParser.getEventType()) {
                        // The element name is remembered so that the text event that follows,
                        // which reports the same depth 2, knows which field to fill; text between
                        // sibling elements sits at depth 1 and is skipped.
                        if (2 == mParser.getDepth()) {
                            mKey = mParser.getName();
                        }
                    } else if (XmlPullParser.TEXT == mParser.getEventType()) {
                        if (2 == mParser.getDepth()) {
                            String mValue = mParser.getText();
                            try {
                                // The element name must match a declared field of the document's
                                // class exactly; an unknown name, a wrong value type or an
                                // inaccessible field throws, is logged, and parsing goes on with
                                // the next element.
                                Field field = mDoc.getClass().getDeclaredField(mKey);
                                // The two application lists are stored as arrays split on commas,
                                // so "a,b" becomes {"a","b"}; every other value is stored as its
                                // raw text.
                                if (PolicySetting.Policy_ApprovedApplicationList.getKeyName().equals(mKey) || PolicySetting.Policy_UnapprovedInROMApplicationList.getKeyName().equals(mKey)) {
                                    field.set(mDoc, mValue.split(","));
                                } else {
                                    field.set(mDoc, mValue);
                                }
                            } catch (Exception e) {
                                EasLog.error("Policy",accountId, mKey + " not supported!! "+ e.getMessage());
                            }
                        }
                    }
                    // Advances one event at a time until END_DOCUMENT, so elements deeper than
                    // depth 2 are walked over but ignored.
                    mParser.next();
                }
            } finally {
                // Runs on every exit, including the missing-file return and parser exceptions;
                // those exceptions still reach the caller after the reader is closed.
                if(reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            if(EasLog.DEBUG)logProvisionDoc(accountId, mDoc);
            EasLog.info("Policy", accountId, "< retrieveProvisionDoc finish");
        }
    }

    /**
     * Returns null when no protocol version is known. "2.0" or "2.5" map to the WAP XML type, and
     * any other version, for example "12.1", maps to EAS WBXML.
     */
    private synchronized PolicyType retrievePolicyType() {
        if (this.provisionDoc == null || this.provisionDoc.protocolVersion == null) {
            EasLog.error("Policy", "retrievePolicyType: protocol version is null");
            return null;
        }
        PolicyType policyType = PolicyType.POLICY_TYPE_EAS_WBXML;

        if ("2.0".equals(this.provisionDoc.protocolVersion) || "2.5".equals(this.provisionDoc.protocolVersion)) {
            policyType = PolicyType.POLICY_TYPE_WAP_XML;
        }
        return policyType;
    }

    /**
     * Reads each name in EasConstants.PROVISION_KEYS reflectively and logs its value as a String.
     * Any lookup or cast that throws, such as a missing field or a non-String value like a split
     * list, is logged as unsupported, and the loop continues.
     */
    protected static void logProvisionDoc(long accountId, EASProvisionDoc doc) {
        for (String key : EasConstants.PROVISION_KEYS) {
            try {
                EasLog.info("PolicyProxy", accountId,
                        "[Provision] "+key+"=" + (String) doc.getClass().getDeclaredField(key).get(doc));
            } catch (Exception e) {
                EasLog.info("PolicyProxy", accountId,
                        "[Provision] Error: "+key+"not support.");
            }
        }
    }
}

/*
 * Defines the value types and helpers for an account-provisioning flow that builds XML request
 * strings and reads XML node trees through XmlObjectUtil. The parse methods start at one node,
 * follow XmlObjectUtil.getNext across its siblings, and wrap each node in a small value type. The
 * Parcelable types TermsInfo, endpointInfo, userEndpointInfo and VerifyDeviceInfo can be passed
 * between components, but each must read its fields in the same order it wrote them. Shared
 * preferences in the "availableEndpoints" file hold provider ids and endpoint names, read by
 * getStoredEndpointId, resolveEndpointName and the VerifyDeviceInfo(Context) constructor.
 * buildAccountValues and insertHuxAccount turn a chosen user endpoint, stored settings and an
 * existing account of protocol 6 into a new account row.
 */
package com.htc.android.mail.huxservice;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.mailservice.mailAuthenticator.GoogleAuthenticator;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.setup.AccountSetupIntent;
import com.htc.android.mail.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class HUXUTIL {

    /**
     * Parcelable pair of a terms id and its text; writeToParcel writes the int first and then the
     * string, and the Parcel constructor reads them back in that same order.
     */
    public static class TermsInfo implements Parcelable
    {

        /**
         * Android looks up this static CREATOR field by name when it rebuilds a TermsInfo from a
         * Parcel, for example through readParcelable in VerifyDeviceInfo.
         */
        public static final Creator<TermsInfo> CREATOR = new TermsInfoCreator();
        int termId;
        String terms;


        public int describeContents()
        {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int i)
        {
            parcel.writeInt(termId);
            parcel.writeString(terms);
        }

        public TermsInfo(Parcel parcel)
        {
            termId = 0;
            terms = "";
            termId = parcel.readInt();
            terms = parcel.readString();
        }
        /**
         * The id comes from the node's "id" attribute and the text from its "text" child; if the
         * node has no attributes, termId stays 0.
         */
        public TermsInfo(Object obj)
        {
            termId = 0;
            terms = "";
            Object obj1 = XmlObjectUtil.getAttributes(obj);
            if(obj1 != null)
                termId = XmlObjectUtil.getInt(obj1, "id");
            terms = XmlObjectUtil.getText(obj, "text");
        }
        public String toString()
        {
            return (new StringBuilder()).append("TermsInfo{term_id=").append(termId).append(",terms=").append(terms).append("}").toString();
        }
    }

    public static class SetupWizardInfo
    {
        public String title;
        public Drawable drawable;

        public SetupWizardInfo()
        {
        }
        /**
         * Reads the label and icon of the installed setup wizard package; if the package is not
         * found, the exception is printed and an info with null title and null drawable is
         * returned, so callers must allow both to be null.
         */
        public static SetupWizardInfo getSetupWizardInfo(Context context)
        {
            SetupWizardInfo setupwizardinfo = new SetupWizardInfo();
            PackageManager packagemanager = context.getPackageManager();
            android.content.pm.ApplicationInfo applicationinfo = null;
            try {
                applicationinfo =  packagemanager.getApplicationInfo("com.htc.android.htcsetupwizard", 0);
            }
            catch(android.content.pm.PackageManager.NameNotFoundException namenotfoundexception) {
                namenotfoundexception.printStackTrace();
            }
            if (applicationinfo != null)
            {
                // A null label leaves title null, but the icon is still read.
                if(packagemanager.getApplicationLabel(applicationinfo) != null)
                    setupwizardinfo.title = packagemanager.getApplicationLabel(applicationinfo).toString();
                setupwizardinfo.drawable = packagemanager.getApplicationIcon(applicationinfo);
                if(MailSettings.debugLog)
                    Logger.log("HuxUtil", (new StringBuilder()).append("info.mTitle = ").append(setupwizardinfo.title).append(";info.mDrawable = ").append(setupwizardinfo.drawable).toString());
            }
            return setupwizardinfo;
        }
    }

    /**
     * Parcelable bundle of the available provider endpoints, the user's existing endpoints and the
     * terms to accept; it can be built from a Parcel, from shared preferences or from a parsed XML
     * response.
     */
    public static class VerifyDeviceInfo implements Parcelable
    {

        public static final Creator<VerifyDeviceInfo> CREATOR = new VerifyDeviceInfoCreator();
        public ArrayList<endpointInfo> providers;
        ArrayList<userEndpointInfo> users;
        TermsInfo terms;

        public int describeContents()
        {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int i)
        {
            parcel.writeTypedList(providers);
            parcel.writeTypedList(users);
            // The parcel order is providers, then users, then terms, and the Parcel constructor
            // reads them back in exactly this order.
            parcel.writeParcelable(terms, 0);
        }

        public VerifyDeviceInfo(Parcel parcel)
        {
            providers = new ArrayList<>();
            users = new ArrayList<>();
            terms = null;
            parcel.readTypedList(providers, endpointInfo.CREATOR);
            parcel.readTypedList(users, userEndpointInfo.CREATOR);
            // The TermsInfo class loader is passed so that the nested Parcelable can be resolved
            // when the parcel is read.
            terms = (TermsInfo)parcel.readParcelable(com.htc.android.mail.huxservice.HUXUTIL.TermsInfo.class.getClassLoader());
        }

        /**
         * Builds providers only from shared preferences; users stays empty and terms stays null.
         */
        public VerifyDeviceInfo(Context context)
        {
            providers = new ArrayList<>();
            users = new ArrayList<>();
            terms = null;
            providers.clear();
            int i = 0;
            String providerName;
            do {
                endpointInfo xendpointinfo;
                // The index is raised before each read, so keys start at "providerId:1"; reading
                // stops at the first key whose value is empty, so a gap in the numbering cuts the
                // list short there.
                i++;
                providerName = SharedPreferencesUtil.getStringValue(context, "availableEndpoints", (new StringBuilder()).append("providerId:").append(i).toString(), "");
                if("".equals(providerName))
                    break;
                // The endpoint name is stored under "<provider>_<index>", and the index itself
                // becomes the endpoint id; for example, if "providerId:2" holds "Google", the name
                // is read from "Google_2" and the endpoint id is 2.
                xendpointinfo = new endpointInfo(i, providerName, SharedPreferencesUtil.getStringValue(context, "availableEndpoints", (new StringBuilder()).append(providerName).append("_").append(i).toString(), ""));
                providers.add(xendpointinfo);
            } while(true);
        }

        /**
         * Reads providers, users and terms from fixed paths under "sncVerifyDevice" in the parsed
         * response.
         */
        public VerifyDeviceInfo(Object obj)
        {
            providers = new ArrayList<>();
            users = new ArrayList<>();
            terms = null;
            providers = HUXUTIL.parseEndpointInfos(XmlObjectUtil.findNode(obj, "sncVerifyDevice:availableEndpoint:sncEndpoint"));
            users = HUXUTIL.parseUserEndpointInfos(XmlObjectUtil.findNode(obj, "sncVerifyDevice:sncUserEndpoints:sncUserEndpoint"));
            terms = new TermsInfo(XmlObjectUtil.findNode(obj, "sncVerifyDevice:sncTerms"));
            // When the nested availableEndpoint path yields no endpoints, sibling "sncEndpoint"
            // nodes found at the top level are tried instead, so both response layouts fill
            // providers.
            if(providers == null || providers.isEmpty())
                providers = HUXUTIL.parseEndpointInfos(XmlObjectUtil.findNode(obj, "sncEndpoint"));
        }

        public String toString()
        {
            return (new StringBuilder()).append("VerifyDeviceInfo\n providers=").append(providers).append("\n users=").append(users).append("\n terms=").append(terms).toString();
        }
    }

    /**
     * One provisioning call's outcome: type is the HTTP status, extra the parsed XML, flags the
     * server's error code and note its message.
     */
    public static class AccountRecord
    {
        public int type;
        public String provider;
        public String name;
        public String email;
        public String description;
        public String title;
        public Object extra;
        public int flags;
        public String note;

        public AccountRecord(int type, String provider, String name, String email, String description, String title, Object extra, int flags, String note)
        {
            this.type = type;
            this.provider = provider;
            this.name = name;
            this.email = email;
            this.description = description;
            this.title = title;
            this.extra = extra;
            this.flags = flags;
            this.note = note;
        }
    }

    public static class RequestState
    {

        /** Set when the server accepted the request. */
        public boolean enabled;
        public int requestCode;
        public int resultCode;
        public String message;
        /** What a successful request returned (tags, profile, ...). */
        public Object payload;

        /**
         * A new request starts as enabled; the other fields stay at their defaults until a result
         * is recorded.
         */
        public RequestState()
        {
            enabled = true;
        }
    }

    /**
     * Collects the profile fields found under "sncGetProfileResponse:sncProfile"; each sub-object
     * is built from the node found at its own child path.
     */
    public static class ProfileInfo
    {

        String firstName;
        String lastName;
        public ExchangeInfo exchangeInfo;
        PushNotification pushNotification;
        SyncNotification syncNotification;

        public ProfileInfo(Object obj)
        {
            firstName = XmlObjectUtil.getText(obj, "sncGetProfileResponse:sncProfile:firstName");
            lastName = XmlObjectUtil.getText(obj, "sncGetProfileResponse:sncProfile:lastName");
            exchangeInfo = new ExchangeInfo(XmlObjectUtil.findNode(obj, "sncGetProfileResponse:sncProfile:sncExchangeInfo"));
            pushNotification = new PushNotification(XmlObjectUtil.findNode(obj, "sncGetProfileResponse:sncProfile:sncPushNotification"));
            syncNotification = new SyncNotification(XmlObjectUtil.findNode(obj, "sncGetProfileResponse:sncProfile:sncSyncNotification"));
        }
    }

    public static class SyncNotification
    {

        String startTime;
        String endTime;

        /**
         * Both times come from the node's attributes, not from its child text; if the node has no
         * attributes, both fields stay null.
         */
        public SyncNotification(Object obj)
        {
            obj = XmlObjectUtil.getAttributes(obj);
            if(obj != null)
            {
                startTime = XmlObjectUtil.getText(obj, "startTime");
                endTime = XmlObjectUtil.getText(obj, "endTime");
            }
        }
    }

    public static class PushNotification
    {

        String startDate;
        String endDate;

        /**
         * Both dates come from the node's attributes; if the node has no attributes, both fields
         * stay null.
         */
        public PushNotification(Object obj)
        {
            obj = XmlObjectUtil.getAttributes(obj);
            if(obj != null)
            {
                startDate = XmlObjectUtil.getText(obj, "startDate");
                endDate = XmlObjectUtil.getText(obj, "endDate");
            }
        }
    }

    public static class ExchangeInfo
    {
        public boolean abSyncFlag;
        public boolean calSyncFlag;
        public boolean verifyCertFlag;
        public boolean secureFlag;
        public boolean mailSyncFlag;
        public int daysToSync;
        public int fetchFreq;
        public String domain;
        public String email;
        public String nickName;
        public String server;
        public String user;

        /**
         * Every field is read directly from children of the given node by their "exchange..."
         * names; the booleans and ints come from XmlObjectUtil's typed getters.
         */
        public ExchangeInfo(Object obj)
        {
            secureFlag = false;
            abSyncFlag = XmlObjectUtil.getBoolean(obj, "exchangeABSyncFlag");
            calSyncFlag = XmlObjectUtil.getBoolean(obj, "exchangeCalSyncFlag");
            verifyCertFlag = XmlObjectUtil.getBoolean(obj, "exchangeVerifyCertFlag");
            secureFlag = XmlObjectUtil.getBoolean(obj, "exchangeSecureFlag");
            mailSyncFlag = XmlObjectUtil.getBoolean(obj, "exchangeMailSyncFlag");
            daysToSync = XmlObjectUtil.getTextInt(obj, "exchangeDaysToSync");
            fetchFreq = XmlObjectUtil.getTextInt(obj, "exchangeFetchFreq");
            email = XmlObjectUtil.getText(obj, "exchangeEmail");
            domain = XmlObjectUtil.getText(obj, "exchangeDomain");
            nickName = XmlObjectUtil.getText(obj, "exchangeNickName");
            server = XmlObjectUtil.getText(obj, "exchangeServer");
            user = XmlObjectUtil.getText(obj, "exchangeUser");
        }
    }

    public static class NamePair
    {  
        public String name;
        public String value;

        public NamePair(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * A tag with a numeric id and a display name, built either from an XML node's attributes or
     * from explicit values.
     */
    public static class SncTag
    { 
        public long tagId;
        public String tagName;

        /**
         * Returns the result of copy(), a new tag with the same id and name, without calling
         * Object.clone.
         */
        public Object clone()
        {
            return copy();
        }

        /**
         * If the node has no attributes, tagId stays 0 and tagName stays null; the id is read as
         * an int and widened to long.
         */
        public SncTag(Object obj)
        {
            obj = XmlObjectUtil.getAttributes(obj);
            if(obj != null)
            {
                tagName = XmlObjectUtil.getString(obj, "tagName");
                tagId = XmlObjectUtil.getInt(obj, "tagId");
            }
        }
        public SncTag(long l, String name)
        {
            tagId = l;
            tagName = name;
        }
        public SncTag copy()
        {
            return new SncTag(tagId, tagName);
        }

    }

    /**
     * Parcelable entry for one of the user's existing endpoints; checked holds a selection state
     * that is carried through parcels but never read from XML.
     */
    public static class userEndpointInfo implements Parcelable
    {
        public static final Creator<userEndpointInfo> CREATOR = new UserEndpointInfoCreator();
        String userName;
        String provider;
        int endpointId;
        int userEndpointId;
        Boolean checked;

        public int describeContents()
        {
            return 0;
        }

        /**
         * The write order is endpointId, userEndpointId, userName, provider, checked, and the
         * Parcel constructor must read them in the same order; checked goes through writeValue so
         * that a boxed Boolean can be written.
         */
        public void writeToParcel(Parcel parcel, int i)
        {
            parcel.writeInt(endpointId);
            parcel.writeInt(userEndpointId);
            parcel.writeString(userName);
            parcel.writeString(provider);
            parcel.writeValue(checked);
        }

        public userEndpointInfo(Parcel parcel)
        {
            userName = null;
            provider = null;
            endpointId = 0;
            userEndpointId = 0;
            checked = Boolean.valueOf(false);
            endpointId = parcel.readInt();
            userEndpointId = parcel.readInt();
            userName = parcel.readString();
            provider = parcel.readString();
            // readValue with a null loader uses the default class loader, which is enough for a
            // Boolean.
            checked = (Boolean)parcel.readValue(null);
        }

        public userEndpointInfo(String name, String providerName, int i, int j, boolean flag)
        {
            endpointId = i;
            userEndpointId = j;
            userName = name;
            provider = providerName;
            checked = Boolean.valueOf(flag);
        }

        /**
         * Reads the four fields from the node's attributes; checked always starts as false, and
         * without attributes every field keeps its default.
         */
        public userEndpointInfo(Object obj)
        {
            userName = null;
            provider = null;
            endpointId = 0;
            userEndpointId = 0;
            checked = Boolean.valueOf(false);
            Object obj1 = XmlObjectUtil.getAttributes(obj);
            if(obj1 != null)
            {
                userName = XmlObjectUtil.getString(obj1, "userName");
                provider = XmlObjectUtil.getString(obj1, "provider");
                endpointId = XmlObjectUtil.getInt(obj1, "endpointId");
                userEndpointId = XmlObjectUtil.getInt(obj1, "userEndpointId");
            }
        }

        /**
         * checked is left out of the text form.
         */
        public String toString()
        {
            return (new StringBuilder()).append("userEndpointInfo{userName=").append(userName).append(",provider=").append(provider).append(",endpointId=").append(endpointId).append(",userEndpointId=").append(userEndpointId).append("}").toString();
        }

    }

    /**
     * Parcelable description of one available provider endpoint: its id, its provider key and its
     * display name.
     */
    public static class endpointInfo implements Parcelable {
        public static final Creator<endpointInfo> CREATOR = new EndpointInfoCreator();
        public int endpointId;
        public String provider;
        public String name;

        public int describeContents()
        {
            return 0;
        }

        /**
         * The write order is endpointId, provider, name, and the Parcel constructor below reads
         * them back in that order.
         */
        public void writeToParcel(Parcel parcel, int i)
        {
            parcel.writeInt(endpointId);
            parcel.writeString(provider);
            parcel.writeString(name);
        }

        public endpointInfo(Parcel parcel)
        {
            endpointId = 0;
            provider = null;
            endpointId = parcel.readInt();
            provider = parcel.readString();
            name = parcel.readString();
        }

        /**
         * Used by VerifyDeviceInfo(Context) with the numeric index of the preference key as the
         * id.
         */
        public endpointInfo(int i, String providerName, String endpointName)
        {
            endpointId = 0;
            provider = null;
            endpointId = i;
            provider = providerName;
            name = endpointName;
        }

        /**
         * If the node has no attributes, the id stays 0 and provider and name stay null.
         */
        public endpointInfo(Object obj)
        {
            endpointId = 0;
            provider = null;
            Object obj1 = XmlObjectUtil.getAttributes(obj);
            if(obj1 != null)
            {
                endpointId = XmlObjectUtil.getInt(obj1, "endpointId");
                provider = XmlObjectUtil.getString(obj1, "provider");
                name = XmlObjectUtil.getString(obj1, "name");
            }
        }
        public String toString()
        {
            return (new StringBuilder()).append("endpointInfo{endpointId=").append(endpointId).append(",provider=").append(provider).append(",name=").append(name).append("}").toString();
        }
    }

    public HUXUTIL()
    {
    }
    /**
     * Builds the column values for a new account of protocol 6 from the chosen user endpoint, the
     * stored server settings and the device's account key; sync settings are filled in only when
     * an account of that protocol already exists.
     */
    public static ContentValues buildAccountValues(Context context, userEndpointInfo userendpointinfo, String name, String description)
    {
        ContentValues contentvalues = new ContentValues();
        Account.DeviceInfo deviceinfo = new Account.DeviceInfo(context);

        contentvalues.put("_protocol", Integer.valueOf(6));
        contentvalues.put("_inserver", Account.AccountSync.getSettingValue(context, "inserver"));
        // The stored port and flag settings are strings that Integer.parseInt turns into ints; a
        // non-numeric stored value makes this method throw NumberFormatException.
        contentvalues.put("_inport", Integer.valueOf(Integer.parseInt(Account.AccountSync.getSettingValue(context, "inport"))));
        contentvalues.put("_outserver", Account.AccountSync.getSettingValue(context, "outserver"));
        contentvalues.put("_outport", Integer.valueOf(Integer.parseInt(Account.AccountSync.getSettingValue(context, "outport"))));
        contentvalues.put("_emailaddress", userendpointinfo.userName);
        String accountName;
        // An empty or null display name falls back to the endpoint's user name.
        if(name == null || "".equals(name))
            name = userendpointinfo.userName;
        contentvalues.put("_name", name);
        if(description == null || "".equals(description))
            description = userendpointinfo.userName.substring(0, userendpointinfo.userName.indexOf('@'));
        contentvalues.put("_desc", description);
        contentvalues.put("_provider", userendpointinfo.provider);
        contentvalues.put("_accountType", Account.getAccountPackage(context, 6, userendpointinfo.provider, null));
        contentvalues.put("_providerid", Integer.valueOf(6));
        contentvalues.put("_flags", Integer.valueOf(0));
        contentvalues.put("_useSSLin", Integer.valueOf(Integer.parseInt(Account.AccountSync.getSettingValue(context, "useSSLin"))));
        contentvalues.put("_useSSLout", Integer.valueOf(Integer.parseInt(Account.AccountSync.getSettingValue(context, "useSSLout"))));
        contentvalues.put("_smtpauth", Integer.valueOf(Integer.parseInt(Account.AccountSync.getSettingValue(context, "smtpauth"))));
        // Both the incoming and the outgoing login use the device account key rather than the
        // email address.
        contentvalues.put("_username", deviceinfo.accountKey);
        contentvalues.put("_outusername", deviceinfo.accountKey);
        accountName = Account.getDefaultAccountName(context);
        // A password pair is stored only when a default account name exists; otherwise neither
        // password column is set.
        if(accountName != null)
        {
            contentvalues.put("_password", Account.scrambleString(accountName));
            contentvalues.put("_outpassword", Account.scrambleString(accountName));
        }
        com.htc.android.mail.MailUtils.applyDefaults(contentvalues, context);
        com.htc.android.mail.MailUtils.applyExtraDefaults(contentvalues, context);
        // The account pool is looked up here and released just before the method returns, after
        // the first account has been read.
        AccountPool accountpool = AccountPool.AccountLookup.getInstance(context);
        Account aaccount[] = accountpool.getAccountsByType(context, 6);
        // Sync settings are copied from the first existing account of the same protocol
        if(aaccount != null && aaccount.length > 0)
        {
            contentvalues.put("_sizelimit", Integer.valueOf(aaccount[0].getSizeLimitIndex(context)));
            contentvalues.put("_poll_frequency_number", Integer.valueOf(aaccount[0].getPollFrequency(context)));
            contentvalues.put("_fetchMailType", Integer.valueOf(aaccount[0].getFetchMailTypeValue(context)));
            contentvalues.put("_fetchMailDays", Integer.valueOf(aaccount[0].getFetchMailDaysValue(context)));
            contentvalues.put("_fetchMailNum", Integer.valueOf(aaccount[0].getFetchMailNumValue(context)));
            contentvalues.put("_peakdays", Integer.valueOf(aaccount[0].getPeakDays(context)));
            contentvalues.put("_peakonfrequency", Integer.valueOf(aaccount[0].getPeakOnFrequency(context)));
            contentvalues.put("_peakofffrequency", Integer.valueOf(aaccount[0].getPeakOffFrequency(context)));
            contentvalues.put("_peaktimestart", Integer.valueOf(aaccount[0].getPeakTimeStart(context)));
            contentvalues.put("_peaktimeend", Integer.valueOf(aaccount[0].getPeakTimeEnd(context)));
        }
        accountpool.release();
        return contentvalues;
    }

    /**
     * Optional attributes are left out when null, false or 0, so 0 means "no endpoint" and "no
     * user endpoint". Values are placed inside single quotes with XML special characters escaped.
     */
    public static String buildEndpointRequest(String email, String password, int i, int j, boolean flag)
    {
        // A trace: email "a@b", password null, i 5, j 0, flag false produce the namespace
        // attribute, then email='a@b' endpointId='5', then the sncServices body with service 1 and
        // the closing tag.
        String request = "<ns2:sncEndpoint xmlns:ns2='http://endpoints.example/snc/endpoints/request'";
        if(email != null)
            request = (new StringBuilder()).append(request).append(" email='").append(xmlEscape(email)).append("'").toString();
        String withPassword = request;
        if(password != null)
            withPassword = (new StringBuilder()).append(withPassword).append(" password='").append(xmlEscape(password)).append("'").toString();
        // modifyPassword is written only when flag is true, so its value in the output is always
        // 'true'.
        if(flag)
            withPassword = (new StringBuilder()).append(withPassword).append(" modifyPassword='").append(flag).append("'").toString();
        String withEndpoint = withPassword;
        if(i != 0)
            withEndpoint = (new StringBuilder()).append(withPassword).append(" endpointId='").append(i).append("'").toString();
        String withUser = withEndpoint;
        if(j != 0)
            withUser = (new StringBuilder()).append(withEndpoint).append(" userEndpointId='").append(j).append("'").toString();
        return (new StringBuilder()).append(withUser).append("><sncServices><sncService serviceId='1'/></sncServices></ns2:sncEndpoint>").toString();
    }

    /**
     * Unlike buildEndpointRequest, endpointId is always written, even when it is 0; userEndpointId
     * and termsId are added only when they are not 0.
     */
    public static String buildGetTokenRequest( int endp, String email, String pwd, int userep, int termId )    {
        String targetRequest = "<sncGetToken xmlns:ns2='http://endpoints.example/snc/endpoints/request'";
        targetRequest += " endpointId='" + endp + "'";

        if( userep != 0 ) {
            targetRequest += " userEndpointId='" + userep + "'";
        }

        // Email and password are always written, even when null; xmlEscape returns null for them,
        // and string concatenation then writes the text "null".
        targetRequest += " email='" + xmlEscape(email) + "'";
        targetRequest += " password='" + xmlEscape(pwd) + "'";
        targetRequest += "><sncServices><sncService serviceId='1'/></sncServices>";
        if( termId != 0 ) {
            // The terms id goes into a child element after the services block, not into an
            // attribute.
            targetRequest += "<termsId>"+termId + "</termsId>";
        }
        targetRequest += "</sncGetToken>";
        return targetRequest;
    }

    /**
     * TextUtils.htmlEncode replaces &, <, >, double quotes and single quotes with entities, so a
     * value like O'Neil becomes O&#39;Neil and cannot end a single-quoted attribute early.
     */
    private static String xmlEscape(String value)
    {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Wraps the sncProfile XML that XmlObjectUtil builds from the EAS account info and device info
     * inside an sncUpdateProfile element; joining with an empty separator simply concatenates the
     * three parts.
     */
    public static String buildUpdateProfileRequest( Context context, EASAccountInfo easaccountinfo)
    {
        String profile = XmlObjectUtil.toXmlString( XmlObjectUtil.buildAccountInfo(
        "sncProfile", easaccountinfo, new Account.DeviceInfo( context )), 1 );
        String as[] = new String[ 3 ];
        as[0] = "<sncUpdateProfile>\n";
        as[1] = profile;
        as[2] = "</sncUpdateProfile>";
        return TextUtils.join( "", as );
    }

    /**
     * Enables the GoogleAuthenticator component only when it is not already enabled and at least
     * one user endpoint has provider "Google"; otherwise the method returns at once.
     */
    public static void enableGoogleAuthenticator(Context context, ArrayList<userEndpointInfo> arraylist)
    {
        PackageManager packagemanager = context.getPackageManager();
        if(packagemanager.getComponentEnabledSetting(new ComponentName(context, GoogleAuthenticator.class)) != 1)
        {
            boolean flag = false;
            // The loop stops at the first "Google" entry; the list must not be null.
            Iterator<userEndpointInfo> iterator = arraylist.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                if(!"Google".equals(iterator.next().provider))
                    continue;
                flag = true;
                break;
            } while(true);
            if(flag)
            {
                // Sets the component to the enabled state and passes the don't-kill-app flag, so
                // the running process is not stopped.
                packagemanager.setComponentEnabledSetting(new ComponentName(context, GoogleAuthenticator.class), 1, 1);
                // Block until the account manager reports the newly enabled authenticator
                while(!hasAuthenticator(context, "com.htc.android.mail.huxservice.google"))
                {
                    // The loop has no limit, so the calling thread stays blocked, checking every
                    // three seconds, until the authenticator type appears; an interrupt is only
                    // printed and the wait goes on.
                    Logger.log("HuxUtil", "wait for turn on HUX GoogleMailAuthenticator ");
                    try
                    {
                        Thread.sleep(3000L);
                    }
                    catch(InterruptedException interruptedexception)
                    {
                        interruptedexception.printStackTrace();
                    }
                }
                Logger.log("HuxUtil", "turn on HUX GoogleMailAuthenticator ");
            }
        }
    }

    /**
     * Returns -1 when no id is stored for the provider; the provider string itself is the
     * preference key.
     */
    public static int getStoredEndpointId(Context context, String provider)
    {
        return SharedPreferencesUtil.getIntValue(context, "availableEndpoints", provider, -1);
    }

    /**
     * A linear scan of the authenticator types registered with AccountManager; it returns true at
     * the first type that matches exactly and logs it.
     */
    public static boolean hasAuthenticator(Context context, String type)
    {
        AuthenticatorDescription aauthenticatordescription[] = AccountManager.get(context).getAuthenticatorTypes();
        int i = aauthenticatordescription.length;
        int j = 0;
         while(j < i)
        {
            AuthenticatorDescription authenticatordescription = aauthenticatordescription[j];
            if(type.equals(authenticatordescription.type))
            {
                Logger.log("HuxUtil", (new StringBuilder()).append("authenticator found = ").append(authenticatordescription.type).toString());
                return true;
            }
            j++;
        }
        return false;
    }

    /**
     * Returns the userEndpointId of the first entry whose user name equals the given one, or -1
     * when the list is null or nothing matches; each entry must have a non-null user name.
     */
    public static int matchUserEndpointId(ArrayList<userEndpointInfo> arraylist, String userName)
    {
        if(arraylist != null)
        {
            userEndpointInfo userendpointinfo;
            for(Iterator<userEndpointInfo> iterator = arraylist.iterator(); iterator.hasNext();)
            {
                userendpointinfo = iterator.next();
                if(userendpointinfo.userName.equals(userName))
                    return userendpointinfo.userEndpointId;
            }

        } else
        if(MailSettings.debugLog)
            Logger.log("HuxUtil", "matchUserEndPointId>> userEndPointInfoS is null");
        return -1;
    }

    /**
     * Walks the sibling chain from the given node; a null start gives an empty list, so the result
     * is never null.
     */
    public static ArrayList<endpointInfo> parseEndpointInfos(Object obj)
    {
        ArrayList<endpointInfo> arraylist = new ArrayList<>();
        Object node = obj;
        while ( node != null)
        {
            arraylist.add(new endpointInfo(node));
            node = XmlObjectUtil.getNext(node);
        }
        return arraylist;
    }

    /**
     * Records an account name in the setup accounts table once: the name is trimmed, the table is
     * queried for an equal _account value, and a row is inserted only when none exists, so
     * repeated calls leave a single row.
     */
    public static void insertSetupAccount(Context context, String account)
    {
        // A null account throws here, since trim is called before any check.
        String trimmed = account.trim();
        if(trimmed != null && trimmed.length() > 0)
        {
            Cursor cursor = null;
            boolean flag = false;
            try
            {
                 cursor = context.getContentResolver().query(AccountSetupIntent.ACCOUNTS_URI,
                    new String[] {
                        "_account"
                    }, "_account=?", new String[] {
                        trimmed
                    }, null);
                if(cursor != null)
                    flag = cursor.getCount() > 0;
            }
            finally
            {
                // The cursor is closed in finally so that it is released even if reading the count
                // throws.
                if(cursor != null)
                    cursor.close();
            }
            if(!flag)
            {
                ContentValues contentvalues = new ContentValues();
                contentvalues.put("_account", trimmed);
                context.getContentResolver().insert(AccountSetupIntent.ACCOUNTS_URI, contentvalues);
            }
        }
    }

    public static boolean isAddAccountResult(Intent intent)
    {
        // A null intent, or one without the extra, gives false, because the extra's default 0
        // never equals 3002.
        return intent != null && intent.getIntExtra("activity_request_code", 0) == 3002;
    }

    /**
     * Returns an empty list, without the extra "Starred" entry, when there is no sncTags node or
     * it holds no sncTag; otherwise every server tag plus the added entry is sorted with
     * EndpointComparator.
     */
    public static ArrayList<SncTag> parseSncTags(Object obj)
    {
        ArrayList arraylist = new ArrayList();
        obj = XmlObjectUtil.findNode(obj, "sncTags");
        if(obj != null)
        {
            Object tagNode = XmlObjectUtil.findNode(obj, "sncTag");
            if(tagNode != null)
            {
                // The first tag is added before the loop, so the loop only has to follow the
                // siblings.
                arraylist.add(new SncTag(tagNode));
                tagNode = XmlObjectUtil.getNext(tagNode);
                while(tagNode != null)
                {
                    arraylist.add(new SncTag(tagNode));
                    tagNode = XmlObjectUtil.getNext(tagNode);
                }
                // The built-in starred tag is always appended to the server's tags
                arraylist.add(new SncTag(1000L, "Starred"));
                Collections.sort(arraylist, new EndpointComparator());
            }
        }
        return arraylist;
    }

    /**
     * Same sibling walk as parseEndpointInfos; a null start gives an empty list.
     */
    public static ArrayList<userEndpointInfo> parseUserEndpointInfos(Object obj)
    {
        ArrayList<userEndpointInfo> arraylist = new ArrayList<>();
        Object node = obj;
        while (node != null)
        {
            arraylist.add(new userEndpointInfo(node));
            node = XmlObjectUtil.getNext(node);
        }
        return arraylist;
    }

    /**
     * Returns provider unchanged when it equals the localized exchange_active_sync string;
     * otherwise it returns the endpoint name stored under "<provider>_<stored id>", falling back
     * to "Email".
     */
    public static String resolveEndpointName(Context context, String provider, boolean flag)
    {
        if(provider == null || !provider.equals(context.getString(R.string.exchange_active_sync)))
        {
            // With no stored id, the key ends in "_-1"; for example, provider "Google" with no id
            // reads "Google_-1", which is usually absent and so gives "Email".
            String name = SharedPreferencesUtil.getStringValue(context, "availableEndpoints", (new StringBuilder()).append(provider).append("_").append(getStoredEndpointId(context, provider)).toString(), "Email");
            // When flag is set and the name is still "Email", from the default or stored
            // literally, the provider's _description from the providers table replaces it, if that
            // table has a row for the provider.
            if( flag && "Email".equals(name) )
            {
                Cursor cursor = context.getContentResolver().query(MailProviderContract.PROVIDERS_URI, new String[] {
                    "_provider, _description"
                }, "_provider = ?", new String[] {
                    String.valueOf(provider)
                }, null);
                if(cursor != null)
                {
                    if(cursor.moveToFirst())
                        name = cursor.getString(cursor.getColumnIndexOrThrow("_description"));
                    cursor.close();
                }
            }
            provider = name;
        }
        return provider;
    }

    /**
     * Builds the same values as buildAccountValues, adds AccountVerify set to 3, and inserts the
     * account, returning the URI that Account.insertAccount gives back.
     */
    protected static Uri insertHuxAccount(Context context, userEndpointInfo userendpointinfo, String name, String description) {
        ContentValues contentvalues = buildAccountValues(context, userendpointinfo, name, description);
        contentvalues.put("AccountVerify", Integer.valueOf(3));
        return  Account.insertAccount(context, contentvalues);
    }
}

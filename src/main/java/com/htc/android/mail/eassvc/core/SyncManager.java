package com.htc.android.mail.eassvc.core;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Base64;

import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.HttpClientFactory;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlParser;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.core.parser.a.DownloadPolicyConverter;
import com.htc.android.mail.eassvc.core.parser.serverdata.DownloadPolicySvrData;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.PolicyLoader;
import com.htc.android.mail.eassvc.provision.ProvisionManager;
import com.htc.android.mail.eassvc.provision.ProvisionRecord;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.SharedPreferencesUtil;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Talks ActiveSync to the account's server: builds the POSTs of the commands
 * ({scheme}://{server}/Microsoft-Server-ActiveSync?Cmd=..&User=..&DeviceId=..&DeviceType=.. with
 * the protocol version, policy key and Basic credentials), runs them through the account's
 * client (and the device proxy when the account uses it), asks the server for its versions
 * (OPTIONS) and provisions the account (Provision download and acknowledge, policy check).
 * Its static helpers turn any failure into a SyncException and classify the codes.
 */
public class SyncManager {
    private static final String TAG = "SyncManager";
    static final String WBXML = "application/vnd.ms-sync.wbxml";
    static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";
    /** Protocol versions this client speaks, oldest first. */
    static final String[] CLIENT_VERSIONS = {"2.5", "12.0", "12.1", "14.0", "14.1"};

    private final Context context;

    public SyncManager(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------- HTTP

    /** The Basic credentials: "domain\\user:password", or "user:password" with no domain. */
    static String credentials(ExchangeAccount account) {
        String text = TextUtils.isEmpty(account.password)
                ? account.certificate + ':' + account.syncKey
                : account.password + '\\' + account.certificate + ':' + account.syncKey;
        // NO_WRAP keeps the encoded value on one line; the default flags would insert line breaks,
        // which a header value cannot hold.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    static String baseUrl(ExchangeAccount account) {
        // The path is fixed and account.domain is inserted unchanged, so it must hold only the
        // host (and port).
        return (account.useSsl ? "https" : "http") + "://" + account.domain + "/Microsoft-Server-ActiveSync";
    }

    /** A command POST with the account's query, version, policy key ("0" when none) and credentials. */
    public static HttpPost createPost(ExchangeAccount account, String command, String policyKey, String extraQuery) {
        // Values are appended as they are, not URL-encoded, and extraQuery must start with '&' to
        // join the query.
        String url = baseUrl(account) + "?Cmd=" + command + "&User=" + account.taskFolderId
                + "&DeviceId=" + account.contactsFolderId + "&DeviceType=" + account.calendarFolderId
                + (extraQuery != null ? extraQuery : "");
        HttpPost post = new HttpPost(url);
        post.addHeader("Content-Type", WBXML);
        // Before createAccount has chosen a version (empty or "Unknown"), requests go out as 2.5,
        // the oldest version in CLIENT_VERSIONS.
        post.addHeader("MS-ASProtocolVersion", TextUtils.isEmpty(account.statusText) || "Unknown".equals(account.statusText) ? "2.5" : account.statusText);
        post.addHeader("X-MS-PolicyKey", TextUtils.isEmpty(policyKey) ? "0" : policyKey);
        post.addHeader("Authorization", "Basic " + credentials(account));
        return post;
    }

    public static HttpPost createPost(ExchangeAccount account, String command, String policyKey, byte[] body) {
        // The cast selects the String overload; a bare null would be ambiguous between String and
        // byte[].
        HttpPost post = createPost(account, command, policyKey, (String) null);
        // A null body leaves the POST without an entity.
        if (body != null) {
            post.setEntity(new ByteArrayEntity(body));
        }
        return post;
    }

    /** Runs the request (through the device proxy when the account uses it). */
    public static HttpResponse execute(Context context, ExchangeAccount account, AndroidHttpClient client, HttpUriRequest request) throws IOException {
        // The proxy decision is made again for each request, so a proxy change applies to the next
        // call.
        if (HttpClientFactory.useProxy(context, account.accountId)) {
            return client.execute(getProxyHost(account, context), request);
        }
        return client.execute(request);
    }

    /**
     * Throws for a response that is not 200, once its body is consumed (which hands the
     * connection back): a 451 asks for a redirect (408), any other status is a SyncException with
     * that status.
     */
    public static void checkResponse(Context context, ExchangeAccount account, HttpResponse response) {
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() != 200) {
            // The body is consumed before throwing so the client can reuse the connection; errors
            // while consuming are ignored.
            EntityUtils.consumeQuietly(response.getEntity());
            // The 451 check runs before the generic mapping, so a redirect is handled before the
            // status becomes a plain SyncException.
            EasCommonUtil.checkHttp451Redirect(context, status, TAG, account.accountId);
            throw ContactSyncTags.httpStatusToException(status);
        }
    }

    /** The whole body of a response (empty for none). */
    public static byte[] readBody(HttpResponse response) throws IOException {
        if (response.getEntity() == null) {
            return new byte[0];
        }
        InputStream in = response.getEntity().getContent();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read blocks until at least one byte is available, so 0 does not come before the end;
            // -1 ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally so the stream is released even when a read throws.
            in.close();
        }
    }

    /** A parser over a WBXML body, positioned before its first element. */
    public static WbxmlParser parse(byte[] body) throws Exception {
        WbxmlParser parser = new WbxmlParser();
        parser.setInput(new java.io.ByteArrayInputStream(body), null);
        return parser;
    }

    /** A WBXML writer into out, its document started on the given code page. */
    public static WbxmlSerializer serializer(ByteArrayOutputStream out, int page) {
        WbxmlSerializer s = new WbxmlSerializer();
        s.setTagTable(page, ContactSyncTags.TAG_TABLES);
        s.setOutput(out, null);
        // The document is started here; callers must end it with endDocument before reading out.
        s.startDocument("UTF-8", null);
        return s;
    }

    /** The device proxy as set in the system properties. */
    public static HttpHost getProxyHost(ExchangeAccount account, Context context) {
        String host = System.getProperty("http.proxyHost");
        // 8080 is the fallback handed to getInteger when the port property is not set.
        int port = EasCommonUtil.getInteger(System.getProperty("http.proxyPort"), 8080);
        return new HttpHost(host, port);
    }

    // ---------------------------------------------------------------- errors

    /** Any failure as a SyncException: network failures give 600, anything unknown 800. */
    public static SyncException toSyncException(Exception e) {
        // Already classified failures pass through unchanged, keeping codes such as 1024 and their
        // payload.
        if (e instanceof SyncException) {
            return (SyncException) e;
        }
        // MalformedURLException and SSLException are IOExceptions, so both checks must come before
        // the IOException branch or they would become 600.
        if (e instanceof MalformedURLException || e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
            return new SyncException(801, "Bad server address: " + e.getMessage());
        }
        if (e instanceof javax.net.ssl.SSLException) {
            return new SyncException(811, "SSL: " + e.getMessage());
        }
        // ConnectTimeoutException and SocketTimeoutException are InterruptedIOExceptions; this
        // branch and the next both give 600 and differ only in the message prefix.
        if (e instanceof UnknownHostException || e instanceof SocketException
                || e instanceof ConnectTimeoutException || e instanceof InterruptedIOException) {
            return new SyncException(600, "Network: " + e);
        }
        if (e instanceof IOException) {
            return new SyncException(600, "IO: " + e);
        }
        // Anything else, such as a NullPointerException, becomes 800.
        return new SyncException(800, String.valueOf(e));
    }

    public static SyncException classify(Exception e) {
        return toSyncException(e);
    }

    /** Network failures and server unavailability are worth another try. */
    public static boolean isRetryable(int code) {
        return code == 600 || code == 408 || code == 500 || code == 503 || code == 711 || code == 713;
    }

    /** A source that failed with this code may be synced again once the network is back. */
    public static boolean isResyncable(int code) {
        return isRetryable(code) || code == 714 || code == 716 || code == 724;
    }

    public static boolean isWipeError(Exception e) {
        // toSyncException never creates 1025, so only a SyncException carrying 1025, as thrown for
        // RemoteWipe in parseProvision, counts.
        return toSyncException(e).getErrorCode() == 1025;
    }

    public static boolean isMalformedUrlError(Exception e) {
        return toSyncException(e).getErrorCode() == 801;
    }

    /** A request aborted on purpose (cancel, shutdown), which is not reported as a failure. */
    public static boolean isAborted(Exception e) {
        Throwable t = e;
        while (t != null) {
            // String.valueOf turns a null message into "null", so no check needs a null guard.
            if (t instanceof SocketException && String.valueOf(t.getMessage()).toLowerCase().contains("closed")) {
                return true;
            }
            // Read timeouts (SocketTimeoutException) are network failures and are not counted as
            // aborts.
            if (t instanceof InterruptedIOException && !(t instanceof java.net.SocketTimeoutException)) {
                return true;
            }
            if (t instanceof IOException && String.valueOf(t.getMessage()).contains("aborted")) {
                return true;
            }
            // The cause chain is walked, so an abort wrapped in another exception is still found.
            t = t.getCause();
        }
        return false;
    }

    // ---------------------------------------------------------------- account setup

    /**
     * Asks the server which protocol versions and commands it supports (OPTIONS) and sets the
     * account to the highest version both sides speak.
     */
    public void createAccount(ExchangeAccount account, AndroidHttpClient client, AccountSetup.CreateResult result) throws IOException {
        HttpOptions options = new HttpOptions(baseUrl(account));
        // OPTIONS carries only the credentials: no version header and no policy key.
        options.addHeader("Authorization", "Basic " + credentials(account));
        HttpResponse response = execute(context, account, client, options);
        checkResponse(context, account, response);
        // The body is read only to release the connection; the answer is in the headers.
        readBody(response);
        Header versions = response.getFirstHeader("MS-ASProtocolVersions");
        Header commands = response.getFirstHeader("MS-ASProtocolCommands");
        result.serverVersion = versions != null ? versions.getValue() : null;
        result.serverCommand = commands != null ? commands.getValue() : null;
        String version = chooseVersion(result.serverVersion);
        // No common version means a missing or empty header, or no listed version that this client
        // speaks.
        if (version == null) {
            throw new SyncException(720, "No common protocol version: " + result.serverVersion);
        }
        // statusText becomes the MS-ASProtocolVersion header of every later POST built by
        // createPost.
        account.statusText = version;
        account.timeZoneOffset = Double.parseDouble(version);
        EasLog.info(TAG, account, "createAccount: server versions " + result.serverVersion + ", using " + version);
    }

    /** The highest client version in the server's comma-separated list, or null. */
    static String chooseVersion(String serverVersions) {
        if (TextUtils.isEmpty(serverVersions)) {
            return null;
        }
        String best = null;
        for (String v : serverVersions.split(",")) {
            v = v.trim();
            for (String mine : CLIENT_VERSIONS) {
                // Versions are compared as numbers: for "2.5,12.0,14.0" the result is "14.0",
                // while a string comparison would rank "2.5" above "12.0". Server versions not in
                // CLIENT_VERSIONS, such as "16.0", are ignored.
                if (mine.equals(v) && (best == null || Double.parseDouble(v) > Double.parseDouble(best))) {
                    best = v;
                }
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- provisioning

    /**
     * Provisions the account: downloads the policy (Provision with policy key 0), checks that the
     * device satisfies it, applies it to the sync options and acknowledges it, which gives the
     * final policy key. The policy document and key are kept in src.provisionSettings and stored.
     * Returns the record; throws SyncException(1024, .., doc) when the device does not satisfy
     * the policy (nothing is acknowledged then) and 1025 when the server asks for a wipe.
     */
    public ProvisionRecord provision(ExchangeSyncSources src) throws Exception {
        ExchangeAccount account = src.account;
        AndroidHttpClient client = src.getHttpClient();
        // The download uses key "0" and a request body without a PolicyKey.
        HttpResponse response = execute(context, account, client, createPost(account, "Provision", "0", buildProvision(null, null)));
        checkResponse(context, account, response);
        DownloadPolicySvrData policy = parseProvision(readBody(response));
        EasLog.info(TAG, account, "provision: policy " + (policy.enabled ? "received" : "not required") + ", key=" + policy.name);

        // Reusing the stored record keeps its earlier policy document available as oldDoc for the
        // sufficiency check.
        ProvisionRecord record = src.provisionSettings != null ? src.provisionSettings : new ProvisionRecord(context, account.accountId);
        EASProvisionDoc oldDoc = record.provisionDoc;
        if (!policy.enabled) {
            // the server has no policy for this device: the account needs no key and has no policy document
            record.provisionDoc = null;
            // When the server sends no key, "0" is stored.
            record.policyKey = policy.name != null ? policy.name : "0";
            record.policySatisfied = true;
        } else {
            DownloadPolicyConverter<ProvisionManager> converter = new DownloadPolicyConverter<ProvisionManager>(policy);
            // convert runs before deepCopy, so doc receives the converted values.
            converter.convert();
            EASProvisionDoc doc = new EASProvisionDoc();
            doc.deepCopy(policy);
            doc.protocolVersion = account.statusText;
            record.provisionDoc = doc;
            // On a first provisioning there is no old document, so the new one is checked against
            // itself. A failure here throws before the acknowledge and before anything is stored.
            ProvisionUtil.checkPolicySufficient2(context, account.accountId, oldDoc != null ? oldDoc : doc, doc);
            ProvisionUtil.enforceSettingPolicy2(context, doc, src);
            // The acknowledge sends the temporary key from the download with status 1; the server
            // answers with the key to use from then on.
            response = execute(context, account, client, createPost(account, "Provision", policy.name, buildProvision(policy.name, "1")));
            checkResponse(context, account, response);
            DownloadPolicySvrData ack = parseProvision(readBody(response));
            record.policyKey = ack.name;
            record.policySatisfied = true;
        }
        src.provisionSettings = record;
        src.policyKey = record.policyKey;
        // These writes are reached only after every request succeeded, so any throw above leaves
        // the stored provisioning data unchanged.
        SharedPreferencesUtil.setEasPolicySatisfied(context, account.accountId, true);
        ProvisionUtil.writeProvisionData(context, account.accountId, record);
        src.writeGlobalInfo();
        return record;
    }

    /** The Provision request: download (key null) or acknowledge (key and status). */
    static byte[] buildProvision(String policyKey, String status) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = serializer(out, 14);
        s.startTag(null, "Provision").startTag(null, "Policies").startTag(null, "Policy");
        s.startTag(null, "PolicyType").text(POLICY_TYPE).endTag(null, "PolicyType");
        if (policyKey != null) {
            s.startTag(null, "PolicyKey").text(policyKey).endTag(null, "PolicyKey");
            // status must be given together with a key; provision passes "1".
            s.startTag(null, "Status").text(status).endTag(null, "Status");
        }
        s.endDocument();
        return out.toByteArray();
    }

    /**
     * Reads a Provision response: the policy key into name, the policy type, enabled when a
     * policy document came, and each policy element into the field of the same name.
     */
    static DownloadPolicySvrData parseProvision(byte[] body) throws Exception {
        DownloadPolicySvrData data = new DownloadPolicySvrData();
        WbxmlParser p = parse(body);
        ArrayList<String> approved = null;
        ArrayList<String> unapproved = null;
        String listName = null;
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                if (p.getEventType() == XmlPullParser.END_TAG
                        && ("ApprovedApplicationList".equals(p.getName()) || "UnapprovedInROMApplicationList".equals(p.getName()))) {
                    // Closing a list ends collection, so an ApplicationName or Hash outside a list
                    // is not added to either list.
                    listName = null;
                }
                continue;
            }
            String tag = p.getName();
            if ("RemoteWipe".equals(tag)) {
                // A wipe request ends parsing at once, so provision stores nothing.
                throw new SyncException(1025, "Remote wipe requested");
            } else if ("Status".equals(tag)) {
                String status = p.nextText();
                // 2 in a policy: the server has no policy for this client
                if (!"1".equals(status) && !"2".equals(status)) {
                    // A status that statusToException maps to null is ignored.
                    SyncException e = ContactSyncTags.statusToException(status);
                    if (e != null) {
                        throw e;
                    }
                }
            } else if ("PolicyKey".equals(tag)) {
                // When several PolicyKey elements come, the last one wins.
                data.name = p.nextText();
            } else if ("PolicyType".equals(tag)) {
                data.policy = PolicyLoader.PolicyType.fromDescription(p.nextText());
            } else if ("EASProvisionDoc".equals(tag)) {
                // Policy elements are read only after the EASProvisionDoc start tag; elements
                // before it are skipped.
                data.enabled = true;
            } else if ("ApprovedApplicationList".equals(tag)) {
                listName = tag;
                approved = new ArrayList<String>();
            } else if ("UnapprovedInROMApplicationList".equals(tag)) {
                listName = tag;
                unapproved = new ArrayList<String>();
            } else if (listName != null && ("ApplicationName".equals(tag) || "Hash".equals(tag))) {
                (approved != null && "ApprovedApplicationList".equals(listName) ? approved : unapproved).add(p.nextText());
            } else if (data.enabled) {
                try {
                    // The element name must match a field declared in EASProvisionDoc exactly,
                    // case included; inherited fields are not found.
                    Field field = EASProvisionDoc.class.getDeclaredField(tag);
                    if (field.getType() == String.class) {
                        field.set(data, p.nextText());
                    }
                } catch (NoSuchFieldException e) {
                    EasLog.warn(TAG, "provision: unknown policy " + tag);
                }
            }
        }
        // An empty list element still gives an empty array; a list that never appeared leaves the
        // field unchanged.
        if (approved != null) {
            data.ApprovedApplicationList = approved.toArray(new String[0]);
        }
        if (unapproved != null) {
            data.UnapprovedInROMApplicationList = unapproved.toArray(new String[0]);
        }
        return data;
    }

    /**
     * Provisions the account again and applies the merged policy of all accounts to the device.
     * Returns 0 when the device satisfies the policy, else the error code.
     */
    public int checkPolicy(ExchangeAccountList accounts, ExchangeSyncSources src) {
        try {
            provision(src);
            // Auto-sync is turned on only after provisioning succeeded.
            src.setAutoSync(true, context);
            ProvisionUtil.resetDevicePolicy(context, accounts);
            return 0;
        } catch (Exception e) {
            SyncException se = toSyncException(e);
            EasLog.error(TAG, src, "checkPolicy: " + se);
            // Only 1024 turns auto-sync off; other failures, such as 600, leave it as it was.
            if (se.getErrorCode() == 1024) {
                src.setAutoSync(false, context);
            }
            return se.getErrorCode();
        }
    }
}

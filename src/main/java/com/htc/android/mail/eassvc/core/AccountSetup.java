/*
 * AutoDiscoverTask.discover builds the Basic credentials once and, for each address, tries two
 * URLs through post, whose parseResponse reduces the XML reply to a server URL, a redirect address
 * or nothing. A redirect restarts the loop with the new address. TestServerTask.test runs
 * SyncManager.createAccount over a new client and maps the error code of the resulting
 * SyncException to a small result code. Each task keeps its in-flight request or client in a
 * volatile field so cancel, from another thread, can stop it; the cancelled flag then decides the
 * result.
 */
package com.htc.android.mail.eassvc.core;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.HttpClientFactory;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;

/**
 * The steps of adding an Exchange account before it exists: finding the server of an address
 * (Autodiscover) and checking that the server answers for the credentials (OPTIONS).
 */
public class AccountSetup {
    private static final String TAG = "AccountSetup";

    /** What creating an account on the server gave. */
    public static class CreateResult extends ContactSyncTags.AddAccountResult {
        public CreateResult() {
        }
    }

    /**
     * ActiveSync Autodiscover for an e-mail address: POSTs the mobilesync request to
     * https://{domain}/autodiscover/autodiscover.xml, then to https://autodiscover.{domain}/...,
     * and follows Redirect answers (another address) up to ten times. The result bundle holds
     * "return" (1 found, -11 cancelled, 401 refused, also under "errorCode", 300 not found) and
     * on success "email", "server" (the ActiveSync URL), "domain", "account" (the user name) and
     * "password".
     */
    public static class AutoDiscoverTask {
        /**
         * Sent as the namespace of the request.
         */
        static final String REQUEST_SCHEMA = "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006";
        /**
         * Named in the request as the only response schema accepted.
         */
        static final String RESPONSE_SCHEMA = "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";
        private final Context context;
        private volatile boolean cancelled;
        /**
         * The POST in flight, read by cancel from another thread; null between requests.
         */
        private volatile HttpPost current;

        public AutoDiscoverTask(Context context) {
            this.context = context;
        }

        public void cancel() {
            // The flag is set before the abort, so when the aborted request fails, the loop sees
            // cancelled and stops.
            cancelled = true;
            HttpPost post = current;
            if (post != null) {
                post.abort();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Bundle discover(String emailAddress, String user, String password, String domain) {
            Bundle result = new Bundle();
            // Preset so that every path that finds no server ends as 300.
            result.putInt("return", 300);
            if (TextUtils.isEmpty(emailAddress) || emailAddress.indexOf('@') < 0) {
                return result;
            }
            // Without a user name, the address itself is the login.
            String userName = TextUtils.isEmpty(user) ? emailAddress : user;
            String auth = (TextUtils.isEmpty(domain) ? "" : domain + "\\") + userName + ":" + (password == null ? "" : password);
            AndroidHttpClient client = HttpClientFactory.createHttpClient(context, null);
            try {
                String address = emailAddress;
                // At most ten addresses are tried, the original one included.
                for (int hop = 0; hop < 10 && !cancelled; hop++) {
                    // The host is everything after the first '@'; an address with no '@' is used
                    // whole as the host.
                    String host = address.substring(address.indexOf('@') + 1);
                    String[] urls = {
                        "https://" + host + "/autodiscover/autodiscover.xml",
                        "https://autodiscover." + host + "/autodiscover/autodiscover.xml"
                    };
                    String redirect = null;
                    for (String url : urls) {
                        if (cancelled) {
                            break;
                        }
                        String[] answer = post(client, url, address, auth);
                        // This URL gave nothing (error, other status, no MobileSync URL): try the
                        // next one.
                        if (answer == null) {
                            continue;
                        }
                        // A refusal ends the whole search at once; later URLs and redirects are
                        // not tried.
                        if ("401".equals(answer[0])) {
                            result.putInt("return", 401);
                            result.putInt("errorCode", 401);
                            return result;
                        }
                        // A redirect skips any URL left for this address.
                        if (answer[1] != null) {
                            redirect = answer[1];
                            break;
                        }
                        if (answer[0] != null) {
                            result.putInt("return", 1);
                            // Reports the address the user entered, not the one reached by
                            // redirects.
                            result.putString("email", emailAddress);
                            result.putString("server", answer[0]);
                            result.putString("domain", domain);
                            result.putString("account", userName);
                            result.putString("password", password);
                            return result;
                        }
                    }
                    // Neither URL gave a redirect: the search ends with the result still at 300.
                    if (redirect == null) {
                        break;
                    }
                    address = redirect;
                }
            } finally {
                // The client is closed on every way out, including the early returns.
                client.close();
            }
            // Cancellation replaces the not-found code; a result found before the cancel has
            // already been returned.
            if (cancelled) {
                result.putInt("return", -11);
            }
            return result;
        }

        /**
         * One Autodiscover POST: {server URL, null}, {null, redirect address}, {"401", null} or
         * null when this URL gave nothing.
         */
        private String[] post(AndroidHttpClient client, String url, String address, String auth) {
            try {
                HttpPost post = new HttpPost(url);
                post.addHeader("Content-Type", "text/xml");
                // Basic authentication over the UTF-8 bytes, Base64 without line breaks.
                post.addHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
                post.setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<Autodiscover xmlns=\"" + REQUEST_SCHEMA + "\"><Request>"
                        + "<EMailAddress>" + address + "</EMailAddress>"
                        + "<AcceptableResponseSchema>" + RESPONSE_SCHEMA + "</AcceptableResponseSchema>"
                        + "</Request></Autodiscover>", "UTF-8"));
                // Published before execute so cancel can abort it; cleared in finally.
                current = post;
                HttpResponse response = client.execute(post);
                int code = response.getStatusLine().getStatusCode();
                byte[] body = SyncManager.readBody(response);
                if (code == 401) {
                    return new String[] {"401", null};
                }
                // Any other status, for example 302 or 500, counts as no answer from this URL.
                if (code != 200) {
                    return null;
                }
                return parseResponse(body);
            } catch (Exception e) {
                EasLog.warn(TAG, "autodiscover " + url + ": " + e);
                return null;
            } finally {
                current = null;
            }
        }

        /**
         * A Redirect element wins as soon as it is met. A Url counts only when the last Type seen
         * before it was MobileSync, and the last such Url wins; with none, the result is null.
         */
        static String[] parseResponse(byte[] body) throws Exception {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new ByteArrayInputStream(body), "UTF-8");
            String type = null;
            String url = null;
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = p.getName();
                if ("Redirect".equals(name)) {
                    return new String[] {null, p.nextText().trim()};
                } else if ("Type".equals(name)) {
                    type = p.nextText().trim();
                } else if ("Url".equals(name) && "MobileSync".equals(type)) {
                    url = p.nextText().trim();
                }
            }
            return url != null ? new String[] {url, null} : null;
        }
    }

    /**
     * Checks a server and the credentials of an account before it is added: the server must
     * answer OPTIONS with a protocol version this client speaks. test gives 0 on success, -1 when
     * no server answers at the address, -2 when the credentials are refused, -5 for HTTP 403, -6
     * for an untrusted certificate, -11 when cancelled and -3 for any other failure.
     */
    public static class TestServerTask {
        private final Context context;
        private volatile boolean cancelled;
        /**
         * Read by cancel from another thread; null while no test runs.
         */
        private volatile AndroidHttpClient client;

        public TestServerTask(Context context) {
            this.context = context;
        }

        public void cancel() {
            // Closing the client makes the running request fail, and test then reports -11.
            cancelled = true;
            AndroidHttpClient c = client;
            if (c != null) {
                c.close();
            }
        }

        public int test(ExchangeAccount account) {
            // A new client for every test, stored before use so cancel can reach it.
            client = HttpClientFactory.createHttpClient(context, account);
            try {
                // The created account data is discarded; only whether the call throws matters.
                new SyncManager(context).createAccount(account, client, new CreateResult());
                return 0;
            } catch (Exception e) {
                // Checked first, so any failure after a cancel reports -11 whatever its cause.
                if (cancelled) {
                    return -11;
                }
                SyncException se = SyncManager.toSyncException(e);
                EasLog.warn(TAG, account, "testServer: " + se);
                // For example, error code 811 gives -6 and 600 or 801 give -1; codes not listed
                // give -3.
                switch (se.getErrorCode()) {
                    case 401:
                        return -2;
                    case 403:
                        return -5;
                    case 811:
                        return -6;
                    case 600:
                    case 801:
                        return -1;
                    default:
                        return -3;
                }
            } finally {
                // Closed after success too; the field is cleared so a later cancel finds no
                // client.
                client.close();
                client = null;
            }
        }
    }
}

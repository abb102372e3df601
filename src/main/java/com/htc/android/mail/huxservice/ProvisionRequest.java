/*
 * Sends one HTTP call to the provisioning server and packs the status, body, parsed XML and error
 * details into an HUXUTIL.AccountRecord. The constructor loads the keys, account name and server
 * URL from account settings. sendRequest then has buildRequest pick the Authorization credential
 * by URI, executes the call, and reads the body through messageToString and readEntity. readEntity
 * leaves the body in the static responseBody, which sendRequest parses right afterwards, so no
 * other readEntity call may run in between.
 */
package com.htc.android.mail.huxservice;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Base64;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.core.SyncManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;

public class ProvisionRequest {
    Context context;
    String accountName = null;
    String token = null;
    String accountId = null;   //account id
    String emailAddress = null;

    String provServerUrl = null;
    /**
     * Starts as registered or notVerified from the constructor and becomes pinsent once a getPIN
     * request is built.
     */
    String accountState = null;
    boolean verified = false;
    /**
     * Chosen by buildRequest from the URI and sent with accountName in the Authorization header.
     * It is kept across calls and copied into each AccountRecord.
     */
    String credential = null;   //return in AccountRecord

    long requestStartTime;     //start the request

    //prov_cmd error code
    int errorCode = -1;
    /**
     * Reset to the service-unavailable text on every sendRequest, then overridden by the HTTP
     * reason phrase and after that by an XML error message.
     */
    String errorMessage  = null;

    //ProvisionRequest input
    String command  = null;
    String uri      = null;
    String body     = null;

    //ProvisionRequest output
    HttpRequestBase request = null;
    HttpResponse    response = null;
    /**
     * Static, so all instances share it: readEntity overwrites it on every call.
     */
    static String responseBody;

    public ProvisionRequest(Context ctx) {
        this.context = ctx;
        accountName  = new com.htc.android.mail.Account.DeviceInfo(ctx).accountKey;
        token        = com.htc.android.mail.Account.getDefaultAccountKey(ctx);
        accountId    = com.htc.android.mail.Account.getDefaultAccountName(ctx);
        provServerUrl = com.htc.android.mail.Account.AccountSync.getSetting(ctx, "provserver");

        accountState = (accountId != null && accountId.length() > 0) ?
                "snc.account.state.registered" : "snc.account.state.notVerified";
    }

    public HUXUTIL.AccountRecord sendRequest(String cmd, String uri, String body) {
        this.command = cmd;
        this.uri = uri;
        this.body = body;
        // Per-call error state is reset before the request, so a record does not carry the
        // previous call's error.
        errorCode    = -1;
        errorMessage = context.getText(R.string.hux_service_unavailable).toString();

        this.requestStartTime = System.currentTimeMillis();

        Logger.d("HUXPROV","ProvRequest: " +cmd+" "+provServerUrl + uri);
        if (DebugFlags.verboseCharsetLog)
            Logger.d("HUXPROV","ProvRequest body:" + body);

        HUXUTIL.AccountRecord result = null;
        // Without a network no request is built; the status and error code are both -3, with the
        // no-network message.
        if(!DeviceUtils.isNetworkAvailable(context)) {
            Logger.d("HUXPROV","HTTP_NO_NETWORK");
            result = new HUXUTIL.AccountRecord(-3,
                    command, credential, uri, body, null, null, -3,
                    context.getString(R.string.account_no_network_access));
        } else {
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android-HUX/0.1");
            httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 60000);
            httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60000);

            Object xmlObj = new Object();
            int status = -1;
            String  text = "";
            try {
                request = buildRequest(command, uri, body);
                response = httpClient.execute(request);

                text = messageToString(response);
                // messageToString returns null only for a null message, so this marker text marks
                // a missing response.
                if (text == null) text = "HttpTask Exception~";
                if (response == null) {
                    status = -1;
                } else {
                    status = response.getStatusLine().getStatusCode();
                }

                // A status below 200 or above 300 replaces the default message with the server's
                // reason phrase, e.g. 404 gives "Not Found".
                if (status > 0 && (status < 200 || status > 300)) {
                    if (response != null) {
                        errorMessage    = response.getStatusLine().getReasonPhrase();
                    } else {
                        if (DebugFlags.debugLog) Logger.d("HUXPROV","prov_cmd>> mResponse is null");
                    }
                }

                // responseBody was set by readEntity inside messageToString above, so this parses
                // the same text that was read from the entity.
                xmlObj = XmlObjectUtil.parseXml(responseBody);

                HashMap<String, Object> error_xmlObj = (HashMap<String, Object>) XmlObjectUtil.getObject(xmlObj, "error");
                if (error_xmlObj != null) {
                    String error_code = XmlObjectUtil.getText(error_xmlObj, "code");
                    String error_mess = XmlObjectUtil.getText(error_xmlObj, "message");
                    // An XML error block wins over the HTTP reason phrase. A non-numeric code
                    // makes parseInt throw into the catch, which then reclassifies the status.
                    if (error_code != null) errorCode  = Integer.parseInt(error_code);
                    if (error_mess != null) errorMessage = error_mess;
                    Logger.d("HUXPROV","mError_code: "+errorCode+" mError_mess: "+errorMessage);
                }
            } catch (Exception e) {
                Logger.e("HUXPROV","HttpTask Exception!!!",e);
                e.printStackTrace();
                // SyncManager maps the exception to a status. Retryable kinds collapse to status
                // and error code -1; other kinds keep the classified code.
                status = SyncManager.classify(e).getCode();
                if (SyncManager.isRetryable(status)) {
                    status = -1;
                    errorCode = -1;
                }
            } finally {
                // Closed on every path, so the client's connections are released even after an
                // exception.
                httpClient.close();
            }

            // Outcomes outside 2xx, including -1, also log the error code and message.
            if (status < 200 || status >= 300) {
                Logger.d("HUXPROV","ProvResponse: status:" + status + " cmd:"+cmd+" uri:"+uri+" error_code:"+errorCode+ " error_msg:"+errorMessage+"Server response time: "+ (System.currentTimeMillis() - requestStartTime)+"ms");
            } else {
                Logger.d("HUXPROV","ProvResponse: status:" + status + " cmd:"+cmd+" uri:"+uri+"Server response time: "+ (System.currentTimeMillis() - requestStartTime)+"ms");
            }
            if(DebugFlags.debugLog) Logger.d("HUXPROV","ProvResponse body:" + text);

            result = new HUXUTIL.AccountRecord(status, command, credential, uri, body, text, xmlObj, errorCode, errorMessage);
        }

        return result;
    }

    /**
     * Builds the request for cmd against provServerUrl + uri and chooses the credential by URI.
     * getPIN sends an empty credential and sets the state to pinsent; verifyDevice and getToken
     * send token; other URIs send accountId when the next condition holds. Otherwise credential
     * keeps its value from an earlier call.
     */
    HttpRequestBase buildRequest(String cmd, String uri, String body) {

        HttpRequestBase request = null;


        String server_path = provServerUrl + uri;

        String base64string = null;
        if (uri.equals("/snc/user/authOne/getPIN")) {
            credential = ""; // no authme
            accountState = "snc.account.state.pinsent";
        } else if (uri.equals("/snc/user/authTwo/verifyDevice")
                || uri.equals("/snc/user/authTwo/getToken")) {
            credential = token;
        } else if ((accountId != null) || "".equals(accountId)) {
            credential = accountId; //all other commands use accountID
        }

        // The header value is base64 of "accountName:credential" without line wraps, in the HTTP
        // Basic scheme.
        String account = accountName+":"+credential;
        base64string = new String(Base64.encode(account.getBytes(), Base64.NO_WRAP ));

        StringEntity stringEntity = null;
        // Only POST and PUT carry a body. A null or empty body leaves them with no entity.
        if (body != null && body.length() !=0) {
            try {
                stringEntity = new StringEntity(body, "UTF-8");
            } catch (UnsupportedCharsetException e) { }
        }

        if (cmd.equals("GET")) {
            HttpGet httpGet = new HttpGet(server_path);
            request = httpGet;
        } else if (cmd.equals("POST")) {
            HttpPost httpPost = new HttpPost(server_path);
            if (stringEntity != null) {
                httpPost.setEntity(stringEntity);
            }
            request = httpPost;
        } else if (cmd.equals("PUT")) {
            HttpPut httpPut = new HttpPut(server_path);
            if (stringEntity != null) {
                httpPut.setEntity(stringEntity);
            }
            request = httpPut;
        } else if (cmd.equals("DELETE")) {
            HttpDelete httpDelete = new HttpDelete(server_path);
            request = httpDelete;
        } else {
            // Any command other than GET, POST, PUT or DELETE returns null without headers.
            return request;
        }

        request.addHeader("Authorization", "Basic " + base64string);
        request.addHeader("X-VZW-DEVICE-INFO", "Android;"+com.htc.lib2.opensense.internal.SystemWrapper.SystemProperties.get("ro.product.version", "Unknown"));
        request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        request.addHeader("Accept-Encoding", "identity");
        request.addHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
        request.addHeader("Content-type", "application/xhtml+xml");
        request.addHeader("Content-language", "en-US");

        return request;
    }

    /**
     * Renders a request as its request line and a response as its status line, then adds a newline
     * and the entity text; a null message gives null.
     */
    public String messageToString(HttpMessage message) {
        if (message == null) return null;

        String result = "";

        if(message instanceof HttpRequestBase) {
            result = ((HttpRequestBase) message).getRequestLine() + "\n";
        } else if (message instanceof HttpResponse) {
            result = ((HttpResponse) message).getStatusLine() + "\n";
        }

        String text = readEntity(message);
        if(text != null) {
            result += text;
        }

        return result;
    }

    public  String readEntity(HttpMessage message) {
        // Cleared first, so a null message, a missing entity or a read failure leaves responseBody
        // null for the caller's XML parse.
        responseBody = null;
        if (message == null) return null;

        HttpEntity entity = null;
        if(message instanceof HttpPost) {
            entity = ((HttpPost) message).getEntity();
        } else if(message instanceof HttpPut) {
            entity = ((HttpPut) message).getEntity();
        } else if(message instanceof HttpResponse) {
            entity = ((HttpResponse) message).getEntity();
        }

        if (entity == null) return null;

        long   contentLen = entity.getContentLength();
        // An unknown or zero length caps the read at 100000 bytes.
        if (contentLen <= 0) contentLen = 100000;
        byte[] buffer = new byte[8192];
        long   total = 0;
        int    n = 0;

        String text = null;
        try {
            InputStream in = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (total < contentLen
                    && 0<(n=in.read(buffer, 0, (int) Math.min(buffer.length, contentLen - total)))) {
                out.write(buffer, 0, n);
                total+=n;
            }
            // The bytes are decoded with the platform default charset.
            text = new String(out.toByteArray());
            in.close();

        } catch(Exception e) {
            // Any read exception leaves text and responseBody null.
            if(DebugFlags.debugLog)
                Logger.e("HUXPROV","*read exception",e);
        }

        responseBody = text;
        return text;
    }
}

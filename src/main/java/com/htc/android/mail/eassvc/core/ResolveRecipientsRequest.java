/*
 * Sends an Exchange ActiveSync ResolveRecipients command over HTTP and turns the WBXML reply into
 * an EASResolveRecipientsResult. search hands off to executeResolve. executeResolve aborts pending
 * posts, builds a POST with createPost and a WBXML body with buildRequestBody, sends it (through a
 * proxy when configured) and feeds the reply stream to processResponses. The static activeRequests
 * list is shared by all instances, so abortAll cancels posts started by any of them. The HTTP
 * client is created lazily by getHttpClient and closed by releaseClient at the end of every
 * executeResolve, so each call gets a fresh client.
 */
package com.htc.android.mail.eassvc.core;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Base64;

import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.HttpClientFactory;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlParser;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlParserFactory;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.lib1.HtcEasPim.eas.EASResolveRecipientsRecipientElement;
import com.htc.lib1.HtcEasPim.eas.EASResolveRecipientsResponse;
import com.htc.lib1.HtcEasPim.eas.EASResolveRecipientsResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.xmlpull.v1.XmlPullParser;

public class ResolveRecipientsRequest
{
    private static final String TAG = "EAS_ResolveRecipients";
    private static final boolean DEBUG = EasLog.DEBUG;
    private Context context;
    private ExchangeAccount account;
    /**
     * Base64 string derived in setAccount and sent by createPost as the Basic Authorization header
     * value.
     */
    private String credentials;
    /**
     * Created on demand by getHttpClient and set back to null by releaseClient.
     */
    private AndroidHttpClient httpClient;
    private String policyKey;
    /**
     * The post currently being sent; the finally block of executeResolve uses it to find and
     * remove its own entry in activeRequests.
     */
    private HttpPost request;
    /**
     * Shared by every instance and guarded by synchronizing on the list itself; executeResolve
     * adds its post before sending and removes it in finally, while abortAll aborts and empties
     * it.
     */
    static public ArrayList<HttpPost> activeRequests = new ArrayList<HttpPost>();

    /**
     * Going through setAccount derives credentials at construction; policyKey may be null, which
     * createPost sends as "0".
     */
    public ResolveRecipientsRequest(Context context, ExchangeSyncSources src) {
        super();
        setAccount(src.account);
        this.policyKey = src.policyKey;
        this.context = context;
    }
    
    /**
     * This method and executeResolve lock the same instance, and the lock is reentrant, so one
     * instance runs one resolve at a time. A result object is always returned, because
     * executeResolve catches every exception.
     */
    public synchronized EASResolveRecipientsResult search(String[] names, long fromTimer, long toTimer) {
        return executeResolve(names, fromTimer, toTimer);
    }

    /**
     * Formats epoch milliseconds as UTC ISO-8601 with milliseconds, e.g. 0 gives
     * 1970-01-01T00:00:00.000Z; a fresh SimpleDateFormat per call avoids sharing that class, which
     * is not thread-safe.
     */
    private String formatTime(long time){
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        fmt.setTimeZone(tz);
        
        if(DEBUG) EasLog.debug(TAG , "> iso8061:" + fmt.format(new Date(time))  );
        return fmt.format(new Date(time));
    }
    
    /**
     * Widens each UTF-8 byte of str into one char in the range 0 to 255 via the 0xFF mask, e.g.
     * "é" becomes the two chars 0xC3 and 0xA9; a null string gives an empty array, so a null name
     * yields an empty To element.
     */
    private char[] toLatinChars(String str) throws UnsupportedEncodingException {
        if (str == null) return new char[0];
        byte[] bytes = str.getBytes("UTF8");
        char[] result = new char[bytes.length];
        for (int j = 0; j < bytes.length; j++) {
            result[j] = (char)(bytes[j] & 0xFF);
        }
        return result;
    }
    
    /**
     * Writes ResolveRecipients with one To per name in array order, then Options asking for at
     * most 100 ambiguous recipients and availability from fromTime to toTime. An empty names array
     * yields no To elements; a null one throws at names.length.
     */
    private byte[] buildRequestBody(String[] names, long fromTime, long toTime) throws UnsupportedEncodingException
    {
        WbxmlSerializer s = new WbxmlSerializer();
        // The parser in executeResolve is given the same page and table, so request and reply use
        // one tag mapping.
        s.setTagTable(10, ContactSyncTags.TAG_TABLES);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        s.setOutput(bao, null);
        s.startDocument("UTF-8", null);

        s.startTag(null, "ResolveRecipients");

        char[] str = null;
        int len = names.length;
        for (int j = 0; j < len; j++) {
            s.startTag(null, "To");
            if( EasLog.VERBOSE ) EasLog.debug(TAG, j+":"+names[j]);
            str = toLatinChars(names[j]);
            s.text(str, 0, str.length);
            s.endTag(null, "To");
        }

        s.startTag(null, "Options");
            s.startTag(null, "MaxAmbiguousRecipients");
                str = toLatinChars("100");
                s.text(str, 0, str.length);
            s.endTag(null, "MaxAmbiguousRecipients");
            s.startTag(null, "Availability");
                s.startTag(null, "StartTime");
                if(DEBUG) EasLog.debug(TAG, "from:"+fromTime);
                s.text(formatTime(fromTime));
                s.endTag(null, "StartTime");
                s.startTag(null, "EndTime");
                if(DEBUG) EasLog.debug(TAG, "to:"+toTime);
                s.text(formatTime(toTime));
                s.endTag(null, "EndTime");
            s.endTag(null, "Availability");
        s.endTag(null, "Options");

        s.endTag(null, "ResolveRecipients");
        s.endDocument();
        // Flushing before toByteArray moves any buffered serializer output into bao.
        s.flush();

        return bao.toByteArray();
    }

    /**
     * Walks the parser to END_DOCUMENT, remembering the last start tag name so each TEXT event is
     * stored in the field that tag names. A Response start creates a response with an empty
     * recipient list, added to result at its end tag; a Recipient start creates an element,
     * attached to the current response at its end tag. Top-level status 1 then becomes 0.
     */
    private void processResponses(WbxmlParser p, EASResolveRecipientsResult result) {
    	
    	if(DEBUG) EasLog.debug(TAG,"> processResolveRecipientsResponses()");
    	
    	// Guarantees a list for the adds in the loop and the debug loop at the end.
    	if(result.getResponses() == null){
    		result.setResponses(new ArrayList<EASResolveRecipientsResponse> ());
    	}
    	
    	EASResolveRecipientsResponse rrResponse = null;
    	EASResolveRecipientsRecipientElement rrrElement = null;
    	
        try {
        	String curTagVal = null;
    		String curTagName = null;
        	      	
            while (XmlPullParser.END_DOCUMENT != p.getEventType()) {
                if (XmlPullParser.START_TAG == p.getEventType()) {
                	curTagName = p.getName();
                	
                	if("Response".equals(curTagName)){
                		rrResponse  = new EASResolveRecipientsResponse();
        				rrResponse.setRecipients(new ArrayList<EASResolveRecipientsRecipientElement>()  );
                		
                	}else if("Recipient".equals(curTagName)){
                		rrrElement  = new EASResolveRecipientsRecipientElement();
                	}
                }else if (XmlPullParser.END_TAG == p.getEventType()) {
                	curTagName = p.getName();
                	
                	if("Response".equals(curTagName)){
                			result.getResponses().add(rrResponse);

                	}else if("Recipient".equals(curTagName)){
                		if(rrResponse!=null && rrResponse.getRecipients()!=null && rrrElement!=null)
                			rrResponse.getRecipients().add(rrrElement);
                		else
                			EasLog.error(TAG, "processResolveRecipientsResponses: Recipient is null");
                	}
                	
                }else if (XmlPullParser.TEXT == p.getEventType()) {
                	
					String str = p.getText();
					curTagVal = str;
						
					// Each Status value is first mapped by ContactSyncTags.statusToException; only
					// a mapped code of 1011 is rethrown, any other mapping is ignored and the
					// number is still stored below.
					if ("Status".equals(curTagName)) {
						if (curTagVal != null) {
							SyncException ex = ContactSyncTags
									.statusToException(curTagVal);
							if (ex != null) {
								// 1011: the server asks for provisioning again
								if (ex.getErrorCode() == 1011) {
									throw ex;
								}
							}
						}else {
							EasLog.error(TAG, "processResolveRecipientsResponses: curTagVal is null");
						}
						// The parser depth of the text tells whose Status it is: depth 2 sets the
						// overall result, 3 the current Response, 5 the current recipient's
						// availability; other depths are ignored. Non-numeric text makes parseInt
						// throw, which ends the walk through the catch below.
						if (p.getDepth() == 2) {
							result.setStatus(Integer.parseInt(curTagVal));
						} else if (p.getDepth() == 3) {
							if (rrResponse == null || curTagVal == null)
								EasLog.error(TAG, "processResolveRecipientsResponses: parser.getDepth() == 3,  rrResponse or curTagVal is null");
							else
								rrResponse.setStatus(Integer.parseInt(curTagVal));
						} else if (p.getDepth() == 5) {
							if (rrrElement == null || curTagVal == null)
								EasLog.error(TAG, "processResolveRecipientsResponses: parser.getDepth() == 5,  rrrElement or curTagVal is null");
							else
								rrrElement.setAvailability(Integer.parseInt(curTagVal));
						}
					}else if ("To".equals(curTagName)) {
						if (rrResponse == null || curTagVal == null)
							EasLog.error(TAG, "processResolveRecipientsResponses: To,  rrResponse or curTagVal is null");
						else
							rrResponse.setAddress(curTagVal);
					}else if ("RecipientCount".equals(curTagName)) {
						if (rrResponse == null || curTagVal == null)
							EasLog.error(TAG, "processResolveRecipientsResponses: RecipientCount,  rrResponse or curTagVal is null");
						else
							rrResponse.setRecipientCount(Integer.parseInt(curTagVal));
					}else if ("Type".equals(curTagName)) {
						if (rrrElement == null || curTagVal == null)
							EasLog.error(TAG, "processResolveRecipientsResponses: Type,  rrrElement or curTagVal is null");
						else
							rrrElement.setType(Integer.parseInt(curTagVal));
					}else if ("DisplayName".equals(curTagName)) {
						if (rrrElement == null || curTagVal == null)
							EasLog.error(TAG, "processResolveRecipientsResponses: DisplayName,  rrrElement or curTagVal is null");
						else
							rrrElement.setDisplayName(curTagVal);
					}else if ("EmailAddress".equals(curTagName)) {
						if (rrrElement == null || curTagVal == null)
							EasLog.error(TAG, "processResolveRecipientsResponses: EmailAddress,  rrrElement or curTagVal is null");
						else
							rrrElement.setEmailAddress(curTagVal);
					}else if ("MergedFreeBusy".equals(curTagName)) {
						// MergedFreeBusy text is stored through setCertificate, and the debug log
						// prints it back as getMergedFreeBusy.
						if (rrrElement == null || curTagVal == null)
							EasLog.error(TAG, "processResolveRecipientsResponses: MergedFreeBusy,  rrrElement or curTagVal is null");
						else
							rrrElement.setCertificate(curTagVal);
					}
                }
                // Advancing only here, after the event has been handled, means every event is
                // examined once.
                p.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Maps top-level status 1 to 0 and every other value to -1; e.g. a top-level Status of 2
        // gives -1.
        if (result.getStatus() == 1) {
        	EasLog.info(TAG, "processResolveRecipientsResponses search successfully");
        	result.setStatus(0);
        } else {
        	result.setStatus(-1);
        	EasLog.warn(TAG, "ResolveRecipients Search fail, SearchReturnCode = " +  result.getStatus() );
        }
        
        // Debug-only dump; display names and addresses are logged only when verbose logging is
        // also on.
        if (DEBUG)
        for (EASResolveRecipientsResponse rsp : result.getResponses()){
			EasLog.info(TAG, "status:" + rsp.getStatus() + ", RecipientCount:"
					+ rsp.getRecipientCount() + ", To:" + rsp.getAddress()  );
			ArrayList<EASResolveRecipientsRecipientElement> singleRecipientList = rsp
					.getRecipients();
			for (EASResolveRecipientsRecipientElement singleRecipient : singleRecipientList) {
				EasLog.info(TAG, "Type:" + singleRecipient.getType() + ", status:"
						+ singleRecipient.getAvailability() + ", getMergedFreeBusy:" + singleRecipient.getCertificate());
				if (EasLog.VERBOSE) 
					EasLog.info(TAG, "DisplayName:" + singleRecipient.getDisplayName() + ", EmailAddress:" + singleRecipient.getEmailAddress());
			}
		}
        
		if (DEBUG)
			EasLog.debug(TAG, "< processResolveRecipientsResponses(), # = " + result.getResponses().size());
    }

	/**
	 * Aborts posts already in flight, sends one ResolveRecipients POST and returns crr in every
	 * case. Failures are caught and leave crr's status as set so far, e.g. -2 for HTTP 500. When
	 * SyncManager maps the failure to code 449, provisioning is requested for the account; aborted
	 * requests are left alone.
	 */
	private synchronized EASResolveRecipientsResult executeResolve(String[] names, long fromTime, long toTime) {	
		EASResolveRecipientsResult crr = new EASResolveRecipientsResult();
		InputStream instr = null;

		try {
			// Abort any in-progress call already running
			abortAll();

			// account.statusText becomes the MS-ASProtocolVersion header value.
			request = createPost("ResolveRecipients", account.statusText);
			// Registering before sending lets abortAll, from any thread or instance, cancel this
			// post while it runs.
			synchronized (activeRequests) {
				activeRequests.add(request);
			}

			if (DEBUG) EasLog.debug(TAG, "doRetrieving(), ResolveRecipients, ");
			byte[] requestBytes = buildRequestBody(names, fromTime, toTime);

			ByteArrayEntity entity = new ByteArrayEntity(requestBytes);
			request.setEntity(entity);
			
			HttpResponse response;

			// A proxy host from SyncManager is used only when HttpClientFactory reports a proxy
			// for this account id.
			if( HttpClientFactory.useProxy(context, this.account.accountId) ){
				HttpHost host = SyncManager.getProxyHost(account, context);
				response = getHttpClient().execute(host, request);
			} else {
				response = getHttpClient().execute(request);
			}
			
			StatusLine status = response.getStatusLine();
			// The stream is taken before the status checks so the finally block closes it on error
			// paths too.
			instr = response.getEntity().getContent();
			// Runs for every reply status, before the 200 check.
			EasCommonUtil.checkHttp451Redirect(context, status, account.emailAddress, account.accountId);
			EasLog.debug(TAG, "doRetrieving(), ResolveRecipients, status code: " + status.getStatusCode());
			// A 500 sets status -2 and throws a plain exception; any other non-200 code is mapped
			// by httpStatusToException; both land in the catch below.
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				if (status.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					crr.setStatus(-2);
					throw new Exception("HTTP Status: " + status.getStatusCode());
				}
				throw ContactSyncTags.httpStatusToException(status);
			}

			WbxmlParser p = WbxmlParserFactory.createParser();
			p.setTagTable(10, ContactSyncTags.TAG_TABLES);
			p.setInput(instr, null);

			processResponses(p, crr);

		} catch (Exception ex) {
			ex.printStackTrace();
			int wst = SyncManager.toSyncException(ex).getErrorCode();
			if (SyncManager.isAborted(ex)) {
			} else if (wst == 449) {
				ContactSyncTags.requestProvision(context, account.accountId);
			}
			
		} finally {
			// Ensure the connection gets freed
			try {
				if (instr != null) {
					instr.close();
				}
				// Closing the client on every call means the next call builds a new one through
				// getHttpClient.
				releaseClient();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Don't need to abort this request any longer
			synchronized (activeRequests) {
				// If abortAll has already cleared the list, indexOf gives -1 and nothing is
				// removed.
				int idx = activeRequests.indexOf(request);
				if (idx >= 0) {
					activeRequests.remove(idx);
				}
			}
		}
		return crr;
	}

    /**
     * Uses https unless account.useSsl is false and fills the Cmd, User, DeviceId and DeviceType
     * query parameters from command, taskFolderId, contactsFolderId and calendarFolderId. Headers
     * carry the WBXML content type, the given version, policyKey (or "0" when null) and Basic
     * credentials.
     */
    private HttpPost createPost(String command, String ver) {
        String requestUriScheme = "https";
        if(!account.useSsl){
        	requestUriScheme = "http";
        }
        String absUrl = requestUriScheme+"://"+account.domain + "/" + "Microsoft-Server-ActiveSync?" 
        + "Cmd=" + command + "&" 
        + "User=" + account.taskFolderId + "&"
        + "DeviceId=" + account.contactsFolderId + "&" 
        + "DeviceType=" + account.calendarFolderId;

        HttpPost res = new HttpPost(absUrl);
        res.addHeader("Content-Type", "application/vnd.ms-sync.wbxml");
        res.addHeader("MS-ASProtocolVersion", ver);
        if( policyKey!=null ){
            res.addHeader("X-MS-PolicyKey", policyKey);
        }else{
            res.addHeader("X-MS-PolicyKey", "0");
        }
        res.addHeader("Authorization", "Basic " + credentials);
        return res;
    }

	/**
	 * Returns null if HttpClientFactory does; a non-null client is reused until releaseClient
	 * clears it.
	 */
	private AndroidHttpClient getHttpClient() {
		if (httpClient == null) {
			this.httpClient = HttpClientFactory.createHttpClient(context, account);
			if(httpClient!=null)
				EasLog.info(TAG, "[HttpClientLifeCycle] Created:"+ httpClient.hashCode());
		}
        return httpClient;
    }

    /**
     * Requires a non-null account. With an empty password credentials are certificate:syncKey,
     * otherwise password\certificate:syncKey, then Base64 without line breaks over the platform
     * default charset; e.g. certificate "c" and syncKey "k" give "c:k" and then "Yzpr".
     */
    public void setAccount(ExchangeAccount account) {
        this.account = account;
        if (TextUtils.isEmpty(this.account.password)) {
            this.credentials = this.account.certificate + ':' + this.account.syncKey;
        } else {
            this.credentials = this.account.password + '\\' + this.account.certificate + ':' + this.account.syncKey;
        }

        try {
        	this.credentials = Base64.encodeToString(this.credentials.getBytes(), Base64.NO_WRAP);
        } catch(Exception e) {
        	EasLog.exception(TAG, account, e);
        }
    }

    /**
     * Closes and drops the current HTTP client.
     */
    public void releaseClient() {
        // Can be called repeatedly; it always leaves httpClient null.
        if (httpClient != null) {
            EasLog.info(TAG, "[HttpClientLifeCycle] Closed: "+httpClient.hashCode());
            httpClient.close();
        }
        httpClient = null;
    }
    
    /**
     * Aborts every request still in progress and clears the list.
     */
    public static void abortAll() {
        // Static, so it aborts posts of every instance; any exception is only printed.
        try {
            synchronized (activeRequests) {
                for (HttpPost post : activeRequests) {
                    post.abort();
                }
                activeRequests.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

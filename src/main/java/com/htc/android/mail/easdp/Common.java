/*
 * Maps exceptions from server communication to numeric error codes and says which codes may be
 * retried. It also defines a parcelable push item and an unchecked exception that carries an HTTP
 * status. errorCodeFor first searches the cause chain for certificate failures and an HttpClient
 * null pointer, then classifies the exception by its own type.
 */
package com.htc.android.mail.easdp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.htc.android.mail.eassvc.util.EASException;
import com.htc.android.mail.eassvc.util.EasLog;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;

public class Common {
	public static final boolean DEBUG = EasLog.DEBUG;
	
	public static final String TAG_NAMES[] = new String[] { "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class", "MaxFolders" };
	
	/**
	 * Works by throwing a replacement or the original exception and letting the nested catch
	 * clauses pick the code, with 800 for anything unlisted. For example, an IOException caused by
	 * a CertificateExpiredException returns 518, not 802.
	 */
	public static int errorCodeFor(Exception inException) {
		Throwable t = inException;
		try {
			try {
				// Certificate failures and HttpClient's internal NPE are looked for by exact class along the cause chain;
				// everything else is classified by the type of the original exception.
				while (null != t) {
					String className = t.getClass().getName();
					if (className.equals("java.security.cert.CertificateException")) {
						throw new CertificateException(t.getMessage(), t);
					}
					if (className.equals("java.security.cert.CertificateNotYetValidException")) {
						throw new CertificateNotYetValidException(t.getMessage());
					}
					if (className.equals("java.security.cert.CertificateExpiredException")) {
						throw new CertificateExpiredException(t.getMessage());
					}
					if (className.equals("java.lang.NullPointerException")) {
						// A null pointer counts as a dropped socket, code 508, only when
						// DefaultRequestDirector.execute is on its stack.
						StackTraceElement elements[] = t.getStackTrace();
						boolean isHttpClientException = false;
						
						for (StackTraceElement element : elements) {
						    if (element.getClassName().endsWith("DefaultRequestDirector") && element.getMethodName().equals("execute")) {
						        isHttpClientException = true;
						        break;
						    }
						}
						
						if (isHttpClientException) throw new SocketException(t.getMessage());
					}
					t = t.getCause();
				}
				// Nothing in the chain matched, so the original exception's own type decides.
				throw inException;
			} catch (CertificateExpiredException x) {
				return 518;
			} catch (CertificateNotYetValidException x) {
				return 519;
			} catch (CertificateException x) {
				return 516;
			} catch (EASException x) {
				return 520;
			}
		} catch (HttpException x) {
			return 450;
		} catch (UnknownHostException x) {
			return 452;
		} catch (SocketException x) {
			return 508;
		} catch (SocketTimeoutException x) {
			return 509;
		} catch (SSLException x) {
		    // Host name mismatch in the server certificate
		    String message = x.getMessage();
            if (!TextUtils.isEmpty(message) && message.toLowerCase().contains("hostname in certificate didn't match")) {
                return 516;
            } else {
                return 515;
            }
		} catch (IOException x) {
            // The checks run in order on the message: "Socket closed" gives 507, "SSL error" 515,
            // "Connection refused" 450, and null or anything else 802.
            if (null != x.getMessage() && x.getMessage().indexOf("Socket") >= 0)
                return 507;
            else if (null != x.getMessage() && x.getMessage().contains("SSL"))
                return 515;
            else if (null != x.getMessage() && x.getMessage().contains("Connection"))
                return 450;
            else
                return 802;
		} catch (HttpStatusException x) {
			// Only 408, 400 and 401 keep their status; 500, for example, becomes 800.
			return (HttpStatus.SC_REQUEST_TIMEOUT == x.getStatusCode()) ? 408 : 
			       (x.getStatusCode() == HttpStatus.SC_BAD_REQUEST) ? 400 :
			       (x.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) ? 401 :
			       800; 
		} catch (Exception x) {
		    return 800;
		}
	}
	
    /**
     * True for 450 through 515 inclusive and for 702. For example, 508 is retryable, while 516 and
     * 802 are not.
     */
    public static boolean isRetryableCode(int inErrorCode) {
        return (
            (450 <= inErrorCode &&
             inErrorCode <= 515) ||
            (702 == inErrorCode) ||
            (509 == inErrorCode) ||
            (508 == inErrorCode) ||
            (515 == inErrorCode)
        );
    }
    
    public static class DirectpushItem implements Parcelable, Serializable {
        public static final Parcelable.Creator<DirectpushItem> CREATOR = new DirectpushItemCreator();

        public String name;
        public int priority;
        public boolean enabled = true;
        
        public DirectpushItem() {}
        
        /**
         * Reads the fields in the order writeToParcel writes them, so both sides must change
         * together. Any nonzero int restores enabled as true.
         */
        DirectpushItem(Parcel inParcel) {
            name = inParcel.readString();
            priority = inParcel.readInt();
            enabled = (0 != inParcel.readInt());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeInt(priority);
            dest.writeInt(enabled ? 1 : 0);
        }
    }
    
    static  class HttpStatusException extends RuntimeException {
        private int mStatusCode;
        
        public HttpStatusException(int inStatusCode, String inMessage) {
            super(inMessage);
            mStatusCode = inStatusCode;
        }
        
        public int getStatusCode() {
            return mStatusCode;
        }
    }
}

/*
 * Opens TCP connections for the mail code, either as plain sockets or as SSL sockets from cached
 * SSLCertificateSocketFactory instances, chosen by sslType. createConnection builds an unconnected
 * socket with createSocket2 and connects it. On ConnectException it closes that socket on a
 * background thread and retries once with a fresh socket against the host's first address of the
 * other IP family. For SSL types it then handshakes and checks the hostname unless
 * useInsecureConnection is set, and applies the read timeout last. Failures of any kind leave
 * through rethrow, so createConnection declares no checked exceptions.
 */
package com.htc.android.mail.util;

import android.net.SSLCertificateSocketFactory;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.util.InetAddressUtils;

public class SocketFactoryHelper {

    /**
     * Built lazily under the class lock; the timeout passed on the first call is the one each
     * cached factory keeps, later socketTimeout values are ignored.
     */
    private static SSLSocketFactory defaultSocketFactory;
    private static SSLSocketFactory insecureSocketFactory;

    /**
     * The platform default verifier is captured once when the class loads.
     */
    private static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Synchronized so concurrent first calls create only one factory of each kind.
     */
    public static final synchronized SSLSocketFactory getSocketFactory(int socketTimeout, boolean useInsecureConnection) {
        SSLSocketFactory secfact;
        if (useInsecureConnection) {
            if (insecureSocketFactory == null) {
                insecureSocketFactory = SSLCertificateSocketFactory.getInsecure(socketTimeout, null);
            }
            secfact = insecureSocketFactory;
        } else {
            if (defaultSocketFactory == null) {
                defaultSocketFactory = SSLCertificateSocketFactory.getDefault(socketTimeout, null);
            }
            secfact = defaultSocketFactory;
        }
        return secfact;
    }

    /**
     * Forces the handshake before reading the session so the certificate chain is available;
     * handshake errors surface as IOException. The cast requires an SSLSocket, so this is only
     * called for SSL types.
     */
    public static void verifyHostname(Socket socket, String hostname) throws IOException {
        SSLSocket ssl = (SSLSocket) socket;
        ssl.startHandshake();
        SSLSession session = ssl.getSession();
        if (session==null) {
            throw new SSLException("Cannot verify SSL socket without session");
        }
        if (!hostnameVerifier.verify(hostname, session)) {
            throw new SSLPeerUnverifiedException("Certificate hostname not useable for server: " + hostname);
        }
        if (MailSettings.featureFlagB) Logger.debug("SSLUtils", "verify: " + hostname+" OK");
    }

    /**
     * Returns a connected socket with ReadTimeout applied; host and port are resolved into an
     * InetSocketAddress before connecting, and any checked exception escapes undeclared through
     * rethrow.
     */
    public static Socket createConnection( int sslType, String host, int port, int dialTimeout, int socketTimeout, boolean useInsecureConnection, int ReadTimeout) {
        Socket sock;

        try {
            sock = createSocket2(sslType, host, port, dialTimeout, socketTimeout, useInsecureConnection);
            InetSocketAddress inetAddress = new InetSocketAddress(host, port);

            try {
                sock = connectSocket(sock, inetAddress, dialTimeout);
            } catch (ConnectException e) {
                if(MailSettings.debugLog) {
                    Logger.error("SSLUtils", "Connection Exception");
                }
                e.printStackTrace();
                // A socket whose connect failed is not reused; it is closed in the background and
                // a new socket is created for the retry.
                closeSocketAsync(sock);
                InetAddress address = inetAddress.getAddress();
                // A null address means the host name was not resolved, so there is no other family
                // to try and the original exception propagates.
                if ( address == null) {
                    throw e;
                }
                // E.g. if the host resolved to an IPv6 address that refused the connection, the
                // retry looks for an IPv4 address of the same host, and the other way round.
                if (InetAddressUtils.isIPv6Address(address.getHostAddress())) {
                    /** try connection over IPv4*/
                    sock = createSocket2(sslType, host, port, dialTimeout,socketTimeout, useInsecureConnection);
                    sock = retryConnectByAddressFamily(sock, host, port, dialTimeout, true, e);
                } else {
                    /** try connection over IPv6 */
                    sock = createSocket2(sslType, host, port, dialTimeout,
                            socketTimeout, useInsecureConnection);
                    sock = retryConnectByAddressFamily(sock, host, port, dialTimeout, false, e);
                }
            }

            // sslType 0 and 2 get plain sockets from createSocket2, so only other values are
            // hostname-checked.
            if (sslType != 0 && sslType != 2) {
                if (MailSettings.debugLog)
                    Logger.debug("SSLUtils", "useInsecureConnection : " + useInsecureConnection);
                if (!useInsecureConnection) {
                    verifyHostname(sock, host);
                }
            }
            // Applied only after connect and verification have succeeded, to the socket actually
            // returned.
            sock.setSoTimeout(ReadTimeout);

        } catch (Throwable th) {
            // Rethrows the original throwable unchanged instead of wrapping it.
            throw rethrow(th);
        }

        return sock;
    }

    private static Socket createSocket2(int sslType,
                                        String host, int port, int dialTimeout,
                                        int socketTimeout, boolean useInsecureConnection) throws IOException {
        Socket sock;
        // Returns an unconnected socket; SSL sockets come from the cached factory matching
        // useInsecureConnection.
        if (sslType == 0 || sslType == 2) {
            // use plain sockets
            if (MailSettings.debugLog) Logger.info("SSLUtils", "no ssl or tls");
            sock = new Socket();
        } else {
            if (MailSettings.debugLog) Logger.info("SSLUtils", "ssl");
            SSLSocketFactory secfact = getSocketFactory(socketTimeout, useInsecureConnection);
            sock = secfact.createSocket();
        }
        return sock;
    }

    /**
     * An AssertionError raised by connect is turned into IOException("connect fail");
     * ConnectException and other IOExceptions pass through unchanged to the caller.
     */
    private static Socket connectSocket(Socket socket, InetSocketAddress inetAddr, int dialTimeout) throws IOException {
        try {
            socket.connect(inetAddr, dialTimeout);
        } catch (AssertionError e) {
            if(MailSettings.debugLog) {
                Logger.error("SSLUtils", "Failed to create a connection");
            }
            e.printStackTrace();
            throw new IOException("connect fail");
        }
        return socket;
    }

    /**
     * Resolves all addresses of host and connects to the first one in the requested family (ipV4
     * true for IPv4, false for IPv6); e.g. [v6a, v4a, v4b] with ipV4 true picks v4a. If none
     * match, the original ConnectException ce is thrown.
     */
    private static Socket retryConnectByAddressFamily(Socket socket, String host, int port, int dialTimeout, boolean ipV4, ConnectException ce) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            InetAddress target = null;
            if (addresses != null) {
                for (InetAddress address : addresses) {
                    boolean checkIpV4 = ipV4 && InetAddressUtils.isIPv4Address(address.getHostAddress());
                    boolean checkIpV6 = !ipV4 && InetAddressUtils.isIPv6Address(address.getHostAddress());
                    if (checkIpV4 || checkIpV6) {
                        target = address;
                        break;
                    }
                }
            }
            if (target == null) {
                throw ce;
            }

            InetSocketAddress inetAddr2 = new InetSocketAddress(target, port);
            socket = connectSocket(socket, inetAddr2, dialTimeout);
        } catch (Throwable th) {
            throw rethrow(th);
        }

        return socket;
    }

    /**
     * Hands the socket to a SocketCloser run on a new thread so the caller does not wait for the
     * close.
     */
    private static void closeSocketAsync(Socket sockToClose) {
        Runnable sockCloser = new SocketCloser(sockToClose);
        Thread t = new Thread(sockCloser);
        t.start();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so no check happens and the throwable is
        // thrown as is; the RuntimeException return type only lets callers write throw
        // rethrow(th).
        throw (T) thrown;
    }
}

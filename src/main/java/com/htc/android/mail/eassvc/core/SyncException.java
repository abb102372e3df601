package com.htc.android.mail.eassvc.core;

import android.content.Context;

/**
 * A failed Exchange operation. The code is an HTTP status (401, 403, 449, 500, ...) or one of the
 * service's own codes: 600 network, 711-730 server status mapped by StatusConverter, 750/751
 * settings and fetch failures, 790 too many device partnerships, 800 general failure, 811 client
 * certificate, 1011 provisioning needed, 1020-1024 policy, 1025 remote wipe. The payload, when
 * set, is the policy document the failure concerns.
 */
public class SyncException extends RuntimeException {
    private final int errorCode;
    private final Object payload;

    public SyncException(int errorCode, String message) {
        // The payload stays null for failures that concern no policy document.
        this(errorCode, message, null);
    }

    public SyncException(int errorCode, String message, Object payload) {
        super(message);
        this.errorCode = errorCode;
        this.payload = payload;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The error code, under the name the hux provisioning uses. */
    public int getCode() {
        return errorCode;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // The code comes first, as in "SyncException(600): IO: ...", so logs show it even when the
        // message is null.
        return "SyncException(" + errorCode + "): " + getMessage();
    }

    /** The text shown to the user for an error code; pkg tells Windows Live from Exchange. */
    public static String getErrorString(Context context, int code, String pkg) {
        // Only this exact package name selects Windows Live; any other value, null included, gives
        // Exchange.
        String server = "com.htc.android.windowslive".equals(pkg) ? "Windows Live" : "Exchange";
        switch (code) {
            case 401:
                return "The user name or password is incorrect.";
            case 403:
                return "The " + server + " server refused the access.";
            case 404:
            case 711:
            case 500:
            case 503:
                return "The " + server + " server is not available.";
            case 600:
            // 408 shares the network text with 600, and isRetryable treats both alike.
            case 408:
                return "The network is not available.";
            case 712:
                return "Access to the " + server + " server was denied.";
            case 713:
                return "The " + server + " server did not answer in time.";
            case 714:
            case 716:
                return "The synchronization state was reset; the next sync starts over.";
            case 720:
            case 721:
            case 722:
            case 725:
                return "The " + server + " server sent an answer that could not be used.";
            case 723:
                return "The item was changed on the server and on the phone.";
            case 724:
                return "The folders on the server have changed.";
            case 730:
                return "This phone is blocked by the " + server + " server.";
            case 750:
                return "The setting is not allowed by the policy.";
            case 751:
                return "The item was not found on the server.";
            case 790:
                return "The account has too many device partnerships.";
            case 811:
                return "The client certificate was not accepted.";
            case 1011:
            case 1020:
            case 1022:
            case 1023:
            case 1024:
                return "The " + server + " security policy must be applied to this phone.";
            case 1025:
                return "The " + server + " server asked to wipe this phone.";
            default:
                // Codes with no case of their own, such as 800, 801 or 1021, show the number: 801
                // gives "Synchronization with the Exchange server failed (801)."
                return "Synchronization with the " + server + " server failed (" + code + ").";
        }
    }

    public static CharSequence getErrorMessage(Context context, int code, String pkg) {
        return getErrorString(context, code, pkg);
    }
}

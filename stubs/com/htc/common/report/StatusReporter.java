// Stand-in for the device maker's sync status reporting service (com.htc.common.report.StatusReporter): the service
// can't be had, so each report goes to the log.
package com.htc.common.report;

import android.content.Context;
import android.util.Log;

public final class StatusReporter {

    private StatusReporter() {
    }

    public static void report(Context context, String server, int status, int resultCode, String message) {
        Log.i("StatusReporter", "server=" + server + " status=" + status + " result=" + resultCode
                + (message != null ? " " + message : ""));
    }
}

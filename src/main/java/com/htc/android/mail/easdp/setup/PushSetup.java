package com.htc.android.mail.easdp.setup;

import android.content.Context;

/**
 * Process setup of direct push: its long polls must not reuse a pooled connection that the
 * network may have dropped while a ping waited.
 */
public class PushSetup {
    public static void setup(Context context) {
        // Process-wide: keep-alive goes off for every HttpURLConnection in the process, not only
        // pings.
        System.setProperty("http.keepAlive", "false");
    }
}

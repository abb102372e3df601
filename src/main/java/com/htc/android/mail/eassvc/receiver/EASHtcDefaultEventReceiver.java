/*
 * A concrete event receiver that adds no behavior beyond the EASEventReceiver parent it extends.
 */
package com.htc.android.mail.eassvc.receiver;

import com.htc.android.mail.eassvc.EASEventReceiver;

public class EASHtcDefaultEventReceiver extends EASEventReceiver {
    private final String logTag = "EASHtcEventReceiver";

    public EASHtcDefaultEventReceiver() {
        super();
    }
}

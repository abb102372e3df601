/*
 * Aborts the source's pendingPost when run, doing nothing if none is pending at that moment.
 */
package com.htc.android.mail.eassvc.account;

class SyncAbortTask implements Runnable {

    final ExchangeSyncSources source;

    SyncAbortTask(ExchangeSyncSources source) {
        this.source = source;
    }

    public void run() {
        if (source.pendingPost != null) {
            source.pendingPost.abort();
        }
    };
}

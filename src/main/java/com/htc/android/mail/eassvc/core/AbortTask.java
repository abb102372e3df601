/*
 * Runnable that aborts a sync source's in-flight HTTP request, drops it from the source, and calls
 * prepare() again when the source was already prepared.
 */
package com.htc.android.mail.eassvc.core;

class AbortTask implements Runnable  {
    final SyncSource source;
    
    AbortTask(SyncSource source) {
        this.source = source;
    }
    
    @Override
    public void run() {
        if (source.request != null) {
            try {
                source.request.abort();
                source.setRequest(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if(source.prepared != null) {
            source.prepare();
        }
    }
}

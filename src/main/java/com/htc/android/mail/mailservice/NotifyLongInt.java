/*
 * Broadcast action that replays one onProgress event: each listener receives the id and progress
 * value captured when listenerStub.onProgress created it.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongInt implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final int progress;
    NotifyLongInt(ControllerBinder.ControllerListenerStub owner,final long id,final int progress){
        this.owner = owner;
        this.id = id;
        this.progress = progress;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onProgress(this.id,this.progress);
    }
}

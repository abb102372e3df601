/*
 * Broadcast action that ControllerBroadcaster.notifyKeyValueStatus creates. It calls
 * onKeyValueStatus with the captured key, value and status, in that order, on each entry of
 * remoteListeners.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyStringLongInt implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerBroadcaster owner;
    final String key;
    final long value;
    final int status;
    NotifyStringLongInt(ControllerBinder.ControllerBroadcaster owner,final String key,final long value,final int status){
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.status = status;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onKeyValueStatus(this.key,this.value,this.status);
    }
}

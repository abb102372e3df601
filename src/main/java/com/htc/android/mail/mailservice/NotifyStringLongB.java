/*
 * Broadcast action that ControllerBroadcaster.notifyKeyRemoved creates. It calls onKeyRemoved with
 * the captured key and value on each entry of remoteListeners.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyStringLongB implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerBroadcaster owner;
    final String key;
    final long value;
    NotifyStringLongB(ControllerBinder.ControllerBroadcaster owner,final String key,final long value){
        this.owner = owner;
        this.key = key;
        this.value = value;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onKeyRemoved(this.key,this.value);
    }

}

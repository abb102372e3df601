/*
 * Broadcast action that ControllerBroadcaster.notifyKeyValue creates. It calls onKeyValue with the
 * captured key and value on each entry of remoteListeners.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyStringLong implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerBroadcaster owner;
    final String key;
    final long value;
    NotifyStringLong(ControllerBinder.ControllerBroadcaster owner,final String key, final long value){
        this.owner = owner;
        this.key = key;
        this.value = value;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onKeyValue(this.key,this.value);
    }

}

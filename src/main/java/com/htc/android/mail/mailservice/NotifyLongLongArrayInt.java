/*
 * Broadcast action that replays one onIdListUpdate event.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongLongArrayInt implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final long pair;
    final long[] ids;
    /**
     * listenerStub passes its idType argument here, and the value goes back unchanged as
     * onIdListUpdate's fourth argument.
     */
    final int count;
    NotifyLongLongArrayInt(ControllerBinder.ControllerListenerStub owner,final long id,final long pair,final long[] ids,final int count){

        this.owner = owner;
        this.id = id;
        this.pair = pair;
        // The ids array is kept by reference, so every listener gets the same array.
        this.ids = ids;
        this.count = count;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onIdListUpdate(this.id, this.pair, this.ids, this.count);
    }
}

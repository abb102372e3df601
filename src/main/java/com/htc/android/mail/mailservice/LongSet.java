/*
 * Broadcast action that replays one onNamed event, carrying the id and name captured at
 * construction, to each listener the loop hands it.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class LongSet implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final String name;
    LongSet(ControllerBinder.ControllerListenerStub owner,final long id,final String name){
        this.owner = owner;
        this.id=id;
        this.name=name;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onNamed(this.id,this.name);
    }
}

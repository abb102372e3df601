/*
 * Broadcast action that replays one onIdLists event carrying three long arrays.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongArrays implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long[] first;
    final long[] nonDownloaded;
    final long[] string;
    /**
     * The array references are stored as given, so every listener in one broadcast receives the
     * same three arrays, null ones included.
     */
    NotifyLongArrays(ControllerBinder.ControllerListenerStub owner,final long[] first,final long[] nonDownloaded,final long[] string){
        this.owner = owner;
        this.first = first;
        this.nonDownloaded = nonDownloaded;
        this.string = string;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onIdLists(this.first,this.nonDownloaded,this.string);
    }
}

/*
 * Implements the email-service binder and keeps callback registration here. Apart from the two
 * listener methods, every IEmailService method is forwarded to the ControllerService2 instance for
 * the application context. Two static callback lists hold clients: every registered callback goes
 * into listeners, and those whose isBusy() was true at registration also go into remoteListeners.
 * Events flow back out through two shared objects. listenerStub is itself a callback and relays
 * most item and pair events to listeners, while broadcaster sends key/value and request-message
 * events to remoteListeners. Both loops wrap each event in a BroadcastAction and run under the
 * static lock.
 */
package com.htc.android.mail.mailservice;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Request;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.util.ICaller;

public class ControllerBinder extends IEmailService.Stub {
    /**
     * Every non-null callback given to registerListener, with at most one entry per binder; the
     * target of listenerStub's relays. It is static, so all ControllerBinder instances share it.
     */
    private static RemoteCallbackList<IEmailServiceCallback> listeners = new RemoteCallbackList<IEmailServiceCallback>();
    /**
     * Callbacks that reported isBusy() true when registered; the target of broadcaster and the
     * only list resolveName looks at.
     */
    private static RemoteCallbackList<IEmailServiceCallback> remoteListeners = new RemoteCallbackList<IEmailServiceCallback>();
    /**
     * Single shared relay: events delivered to this callback object are re-sent to each entry of
     * listeners.
     */
    public static ControllerListenerStub listenerStub = new ControllerListenerStub();
    /**
     * Shared sender for key/value and request-message events, which it delivers to
     * remoteListeners.
     */
    public static ControllerBroadcaster broadcaster = new ControllerBroadcaster();
    /**
     * Monitor held by both broadcast loops, so a loop over one list never runs at the same time as
     * a loop over the other, whichever object started it.
     */
    public static Object lock = new Object();
    private Context context;


    public ControllerBinder(ControllerService controller) {
        // Only the application context is kept; every forwarded call passes it to
        // ControllerService2.getInstance.
        this.context = controller.getApplicationContext();
    }


    /**
     * isBusy() is a remote call made before either list changes, so a RemoteException from it
     * leaves both lists as they were. Each list is updated by unregister and then register, so
     * repeating the call keeps one entry per binder. When isBusy() is now false, remoteListeners
     * is left alone, and an earlier busy registration stays there until unregisterListener.
     */
    @Override
    public void registerListener(IEmailServiceCallback callback)
    throws RemoteException {
        if (callback != null) {
            if (callback.isBusy()) {
                remoteListeners.unregister(callback);
                remoteListeners.register(callback);
            }
            listeners.unregister(callback);
            listeners.register(callback);
        }
    }

    /**
     * A null callback is ignored. The callback is removed from remoteListeners too, whatever
     * isBusy() returns now.
     */
    @Override
    public void unregisterListener(IEmailServiceCallback callback)
    throws RemoteException {
        if (callback != null) {
            // isBusy() may have changed since registration, so an entry in remoteListeners is
            // removed without asking; unregister is a no-op for a callback that is not there.
            remoteListeners.unregister(callback);
            listeners.unregister(callback);
        }
    }

    /**
     * From here on, each method forwards its arguments unchanged to
     * ControllerService2.getInstance(context), looked up again on every call, and returns its
     * result where there is one.
     */
    @Override
    public void updateFlags(long accountId, int[] updates) {
        ControllerService2.getInstance(context).updateFlags(accountId, updates);
    }

    @Override
    public void cancel(long accountId) {
        ControllerService2.getInstance(context).cancel(accountId);
    }

    @Override
    public void setStatus(long accountId, int status) {
        ControllerService2.getInstance(context).setStatus(accountId, status);
    }

    @Override
    public void linkItems(long from, long new2lingId) {
        ControllerService2.getInstance(context).linkItems(from, new2lingId);
    }

    @Override
    public void sendMessage(Request request, boolean active) {
        ControllerService2 ctrl2 = ControllerService2.getInstance(context);
        // Any exception from the controller is printed and rethrown as an Error, an unchecked
        // throwable, so callers never see a checked exception from this method.
        try {
            ctrl2.sendMessage(request, active);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("Exception occur in controller.removeRequest");
        }
    }

    @Override
    public void registerCallback(ICaller caller) {
        ControllerService2.getInstance(context).registerCallback(caller);
    }

    @Override
    public void sendRequest(Request request, boolean isAsync) {
        ControllerService2.getInstance(context).sendRequest(request, isAsync);
    }

    @Override
    public void queueRequest(Request request) {
        ControllerService2.getInstance(context).queueRequest(request);
    }

    @Override
    public void cancelRequest(Request request) {
        ControllerService2.getInstance(context).cancelRequest(request);
    }

    @Override
    public void retryRequest(Request request) {
        ControllerService2.getInstance(context).retryRequest(request);
    }

    @Override
    public void startRequest(Request request) {
        ControllerService2.getInstance(context).startRequest(request);
    }

    @Override
    public void moveItem(long accountCode, long newItemId) {
        ControllerService2.getInstance(context).moveItem(accountCode, newItemId);
    }

    @Override
    public void deleteItem(long itemId) {
        ControllerService2.getInstance(context).deleteItem(itemId);
    }

    @Override
    public void pauseRequest(Request request) {
        ControllerService2.getInstance(context).pauseRequest(request);
    }

    @Override
    public void moveItems(long accountCode, long newItemId, long[] itemIds) {
        ControllerService2.getInstance(context).moveItems(accountCode, newItemId, itemIds);
    }

    @Override
    public void deleteItems(long[] itemIds) {
        ControllerService2.getInstance(context).deleteItems(itemIds);
    }

    @Override
    public void resumeRequest(Request request) {
        ControllerService2.getInstance(context).resumeRequest(request);
    }

    @Override
    public void syncRequest(Request request) {
        ControllerService2.getInstance(context).syncRequest(request);
    }

    @Override
    public void fetchRequest(Request request) {
        ControllerService2.getInstance(context).fetchRequest(request);
    }

    @Override
    public void markRead(long messageId) {
        ControllerService2.getInstance(context).markRead(messageId);
    }

    @Override
    public void downloadRequest(Request request) {
        ControllerService2.getInstance(context).downloadRequest(request);
    }

    @Override
    public void copyItem(long accountCode, long messageId) {
        ControllerService2.getInstance(context).copyItem(accountCode, messageId);
    }

    @Override
    public boolean hasItem(long itemId) {
        return ControllerService2.getInstance(context).hasItem(itemId);
    }

    @Override
    public long[] lookupIds(long[] ids) {
        return ControllerService2.getInstance(context).lookupIds(ids);
    }

    @Override
    public void setState(long accountId, long itemId, int state) {
        ControllerService2.getInstance(context).setState(accountId, itemId, state);
    }

    @Override
    public EASEventCallback getPimService(long accountId) {
        return ControllerService2.getInstance(context).getPimService(accountId);
    }

    /**
     * One call on one listener. Each implementing class stores the arguments of a single event in
     * its constructor and replays them to every listener the broadcast loop hands it.
     */
    interface BroadcastAction {
        void invoke(IEmailServiceCallback listener) throws RemoteException;
    };

    /**
     * Sends events only to remoteListeners; when that list is empty, the loop body never runs.
     */
    public static class ControllerBroadcaster {
        /**
         * Holds this broadcaster's monitor and then lock. beginBroadcast fixes a snapshot count,
         * each entry is invoked in turn, and finishBroadcast releases the snapshot. A
         * RemoteException from one listener is dropped so the remaining listeners are still
         * called. Example: with three entries and the second throwing RemoteException, entries 0,
         * 1 and 2 are all called and only 1 fails.
         */
        private synchronized void broadcast(BroadcastAction action) {
            synchronized (lock) {
	            if (remoteListeners != null) {
	                int size = remoteListeners.beginBroadcast();
	                for (int i = 0; i < size; i++) {
	                    try {
	                        action.invoke(remoteListeners.getBroadcastItem(i));
	                    } catch (RemoteException e) {/*ignored*/}
	                }
	                remoteListeners.finishBroadcast();
	            }
            }
        }

        /**
         * Each notify method below captures its arguments in an action object and passes it to
         * broadcast.
         */
        public void notifyKeyValueStatus(final String key, final long value, final int status) {
            this.broadcast(new NotifyStringLongInt(this,key,value,status));
        }
        public void notifyKeyValue(final String key, final long value) {
            this.broadcast(new NotifyStringLong(this,key,value));
        }
        public void notifyKeyRemoved(final String key, final long value) {
            this.broadcast(new NotifyStringLongB(this,key,value));
        }

        /**
         * Queries a remote listener only when exactly one is registered. With zero or several, or
         * when the remote call throws RemoteException, the result is the empty string; any value
         * the listener returns, null included, is passed through. Example: two busy callbacks make
         * beginBroadcast return 2, so finishBroadcast runs at once and "" comes back. It holds
         * only this broadcaster's monitor, not lock.
         */
        public synchronized String resolveName(final String key) {
            String ret = "";
            if (remoteListeners != null) {
                // beginBroadcast is called before the size test, so both branches must end with
                // finishBroadcast.
                if(remoteListeners.beginBroadcast()==1){
                    try{
                        final IEmailServiceCallback remote = remoteListeners.getBroadcastItem(0);
                        try{
                            ret=remote.resolveName(key);
                        }catch(RemoteException e){
                            e.printStackTrace();
                        }
                    }finally{
                        remoteListeners.finishBroadcast();
                    }
                }else{
                    remoteListeners.finishBroadcast();
                }
            }
            return ret;
        }

        public void notifyRequestMessagesCount(final long id,final Request request,final MailMessage[] list,final int total) {
            this.broadcast(new NotifyRequestMessages(this,id,request,list,total));
        }

        public void notifyRequestMessages(final long id,final Request request,final MailMessage[] list) {
            this.broadcast(new NotifyRequestMessagesB(this,id,request,list));
        }

        public void notifyRequestMessagesDone(final long id,final Request request,final MailMessage[] list) {
            this.broadcast(new NotifyRequestMessagesC(this,id,request,list));
        }

    }

    /**
     * Callback object whose handlers relay events to every entry of listeners; the
     * request-message, key/value, status, range and state handlers further down have empty bodies
     * and relay nothing.
     */
    public static class ControllerListenerStub extends IEmailServiceCallback.Stub {
        /**
         * Same loop as ControllerBroadcaster.broadcast but over listeners; lock keeps the two
         * loops from running at once.
         */
        private synchronized void broadcast(BroadcastAction action) {
            synchronized (lock) {
	            if (listeners != null) {
	                int size = listeners.beginBroadcast();
	                for (int i = 0; i < size; i++) {
	                    try {
	                        action.invoke(listeners.getBroadcastItem(i));
	                    } catch (RemoteException e) {/*ignored*/}
	                }
	                listeners.finishBroadcast();
	            }
            }
        }

        /**
         * Reports itself as never busy and resolves no names, returning null.
         */
        @Override public boolean isBusy() { return false; }
        @Override public String resolveName(final String key) {return null;}

        @Override public void onItemFlag(final long id,final int index,final String text,final boolean msg){
            this.broadcast(new NotifyAccountEvent(this,id,index,text,msg));
        }
        @Override
        public void onNamed(final long id,final String name) {
            this.broadcast(new LongSet(this,id,name));
        }
        @Override
        public void onComplete(final long id) {
            this.broadcast(new NotifyLong(this,id));
        }
        @Override
        public void onPairTextSize(final long id,final long pair, final String text, final long size) {
            this.broadcast(new NotifyLongLongStringLong(this,id,pair,text,size));
        }
        @Override
        public void onIdLists(final long[] first, final long[] nonDownloaded, final long[] string) {
            this.broadcast(new NotifyLongArrays(this,first,nonDownloaded,string));
        }
        @Override
        public void onIdListUpdate(final long accountId,final long pairId, final long[] idList, final int idType) {
            this.broadcast(new NotifyLongLongArrayInt(this,accountId,pairId,idList,idType));
        }
        @Override
        public void onTripleUpdated(final long id,final long pairId,final long triple){
            this.broadcast(new NotifyThreeLongs(this,id,pairId,triple));
        }
        @Override
        public void onTripleStatus(final long id,final long pairId,final long triple,final int status){
            this.broadcast(new NotifyLongLongLongInt(this,id,pairId,triple,status));
        }
        @Override
        public void onTripleDetail(final long id,final long pairId,final long triple,final int roomId,final int length,final String text) {
            this.broadcast(new NotifySixArgs(this,id,pairId,triple,roomId,length,text));
        }

        @Override
        public void onPairUpdated(final long id,final long pair){
            this.broadcast(new NotifyLongPair(this,id,pair));
        }
        @Override
        public void onPairRemoved(final long id,final long pair){
            this.broadcast(new NotifyLongPairB(this,id,pair));
        }
        @Override
        public void onPairCounted(final long id,final long pair,final int num){
            this.broadcast(new NotifyLongPairInt(this,id,pair,num));
        }
        @Override
        public void onItemText(final long id,final int index,final String text){
            this.broadcast(new NotifyIntString(this,id,index,text));
        }
        @Override
        public void onProgress(final long id,final int progress){
            this.broadcast(new NotifyLongInt(this,id,progress));
        }
        @Override
        public void onPairText(final long id,final long pair,final String text){
            this.broadcast(new NotifyLongLongString(this,id,pair,text));
        }

        /**
         * These request-message handlers accept the event and drop it; ControllerBroadcaster's
         * matching notify methods send such events to remoteListeners.
         */
        @Override
        public void onRequestMessagesCount(long id,Request request,MailMessage[] list,int total){}
        @Override
        public void onRequestMessages(long id,Request request,MailMessage[] list){}
        @Override
        public void onRequestMessagesDone(long id,Request request,MailMessage[] list){}

        /**
         * The key/value handlers likewise do nothing here; ControllerBroadcaster's notifyKey
         * methods send these events to remoteListeners.
         */
        @Override
        public void onKeyValueStatus(String key,long value,int status){}
        @Override
        public void onKeyValue(String key,long value){}
        @Override
        public void onKeyRemoved(String key,long value){}

        @Override
        public void onPairCleared(final long id,final long pair){
            this.broadcast(new NotifyLongPairC(this,id,pair));
        }

        @Override
        public void setState(final int newstate){
            this.broadcast(new NotifyInt(this, newstate));
        }

        /**
         * oldState ends up in NotifyLongIntB.index and is passed back as onItemReset's second
         * argument.
         */
        @Override
        public void onItemReset(final long id, final int oldState){
            this.broadcast(new NotifyLongIntB(this,id, oldState));
        }

        /**
         * Arguments go on by position: oldState, folder and unread become NotifyIntQuad's count,
         * max and unreadCount, and they return in the same order to onItemCount.
         */
        @Override
        public void onItemCount(final long id, final int oldState, final int folder, final int unread){
            this.broadcast(new NotifyIntQuad(this,id, oldState, folder, unread));
        }

        /**
         * Status handlers accept the event and drop it; nothing reaches listeners.
         */
        @Override
        public void onPairStatus(long id, long pairid, int status, int code){}
        @Override
        public void onNamedStatus(long id, String key, int status, int code){}

        @Override
        public void onItemInfo(final long id,final int index,final long otherId,final String text) {
            this.broadcast(new NotifyLongIntLongString(this,id,index,otherId,text));
        }
        /**
         * Range and state handlers are also dropped.
         */
        @Override
        public void onItemRange(long id, int unread, int deleted){}
        @Override
        public void onItemState(long id, int state, int status){}
    }

}

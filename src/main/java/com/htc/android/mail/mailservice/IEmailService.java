/*
 * Carries twenty-eight calls, which pass mail requests, account ids, mailbox ids and message ids
 * between a client process and a service over Android binder IPC. On the client, Stub.asInterface
 * returns either the local object or a Proxy. Each Proxy method writes an interface token and its
 * arguments into a Parcel, transacts with a fixed code, and then reads back an exception status
 * and any result. On the service side, onTransact switches on that code, checks the token, reads
 * the arguments in the same order, runs the abstract method, and writes the status and then the
 * result. Both sides must agree on the codes and on the argument order, or a call reaches the
 * wrong method or reads misaligned data.
 */
package com.htc.android.mail.mailservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.android.mail.Request;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.util.ICaller;

/**
 * Binder interface of ControllerService, written as the AIDL tool would make it. ControllerBinder
 * implements it in the service; ServiceProxy implements it on the client side and forwards each
 * call to the bound binder. The method names are the ones the callers use; ServiceProxy's task
 * labels tell what each call does in the request engine (ControllerService2).
 */
public interface IEmailService extends IInterface {
    /**
     * Callbacks here and in registerCallback cross the process boundary as binders, so the
     * receiver gets an object that calls back into the sender's process, not a copy of the
     * sender's object.
     */
    void registerListener(IEmailServiceCallback callback) throws RemoteException;
    void unregisterListener(IEmailServiceCallback callback) throws RemoteException;
    /**
     * commands may be null: Parcel encodes a null array as length -1, and the service then reads
     * null rather than an empty array.
     */
    void updateFlags(long accountId, int[] commands) throws RemoteException;
    void cancel(long accountId) throws RemoteException;
    void setStatus(long accountId, int command) throws RemoteException;
    void linkItems(long accountId, long mailboxId) throws RemoteException;
    /**
     * Each Request-taking call accepts null. A null request is sent as a single 0 flag and reaches
     * the implementing method as null, so implementations must handle it.
     */
    void sendMessage(Request request, boolean active) throws RemoteException;
    void registerCallback(ICaller caller) throws RemoteException;
    void sendRequest(Request request, boolean cancelPrevious) throws RemoteException;
    void queueRequest(Request request) throws RemoteException;
    void cancelRequest(Request request) throws RemoteException;
    void retryRequest(Request request) throws RemoteException;
    void startRequest(Request request) throws RemoteException;
    void moveItem(long accountId, long mailboxId) throws RemoteException;
    void deleteItem(long accountId) throws RemoteException;
    void pauseRequest(Request request) throws RemoteException;
    void moveItems(long accountId, long messageId, long[] partIds) throws RemoteException;
    void deleteItems(long[] partIds) throws RemoteException;
    void resumeRequest(Request request) throws RemoteException;
    void syncRequest(Request request) throws RemoteException;
    void fetchRequest(Request request) throws RemoteException;
    void markRead(long accountId) throws RemoteException;
    void downloadRequest(Request request) throws RemoteException;
    void copyItem(long accountId, long messageId) throws RemoteException;
    /**
     * hasItem, lookupIds and getPimService are the only calls whose reply carries a value after
     * the exception status. Every other call returns only that status.
     */
    boolean hasItem(long messageId) throws RemoteException;
    /**
     * A null messageIds array arrives as null, and a null result comes back to the client as null,
     * because both directions use the -1 length encoding.
     */
    long[] lookupIds(long[] messageIds) throws RemoteException;
    void setState(long accountId, long messageId, int retryCount) throws RemoteException;
    /**
     * The result crosses as a binder. A null result reaches the caller as null, and a non-null one
     * from another process reaches it as a proxy of EASEventCallback.
     */
    EASEventCallback getPimService(long accountId) throws RemoteException;

    /**
     * Service side: onTransact unpacks each call and runs it on this object.
     */
    public static abstract class Stub extends Binder implements IEmailService {
        /**
         * Proxy writes this token first in every request, and onTransact checks it with
         * enforceInterface before reading any argument. A caller that sends a different token
         * makes enforceInterface throw a SecurityException instead of running the method.
         */
        private static final String DESCRIPTOR = "com.htc.android.mail.mailservice.IEmailService";
        /**
         * Codes are offsets from IBinder.FIRST_CALL_TRANSACTION, which is 1, taken in declaration
         * order. So registerListener is 1 and getPimService is 28. Inserting or reordering a
         * method shifts every later code, so both processes must be built from the same numbering.
         */
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_updateFlags = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setStatus = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_linkItems = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_queueRequest = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_cancelRequest = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_retryRequest = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_startRequest = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_moveItem = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_deleteItem = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_pauseRequest = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_moveItems = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_deleteItems = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_resumeRequest = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_syncRequest = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_fetchRequest = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_markRead = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_downloadRequest = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_copyItem = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_hasItem = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_lookupIds = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setState = IBinder.FIRST_CALL_TRANSACTION + 26;
        /**
         * Highest code in use, 1 + 27 = 28. A new call would take offset 28 at the end, which
         * keeps the existing codes unchanged.
         */
        static final int TRANSACTION_getPimService = IBinder.FIRST_CALL_TRANSACTION + 27;

        public Stub() {
            // Registers this object under DESCRIPTOR. queryLocalInterface in asInterface can then
            // find it when caller and service share a process, and the call runs directly without
            // any Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the object itself; any other is wrapped in a Proxy. A null
         * binder gives null.
         */
        public static IEmailService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the attached object only if the binder lives in this process and was
            // attached under the same descriptor. For a binder from another process it returns
            // null, the instanceof test fails, and a Proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEmailService) {
                return (IEmailService) iin;
            }
            // Each call wraps the binder in a new Proxy. Two calls with the same binder give two
            // wrappers that reach one remote object.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // Stub is itself the Binder, so handing out this object hands out the channel that
            // remote callers transact on.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read the arguments in the exact order and encoding that the matching
            // Proxy method writes them. A mismatch silently shifts every later read.
            switch (code) {
            // Answers a descriptor query from the binder framework. It skips enforceInterface
            // because the caller is asking for the token rather than presenting one.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_registerListener: {
                data.enforceInterface(DESCRIPTOR);
                // A null binder gives a null callback. A binder from the client's process is
                // wrapped in the callback type's own proxy, so calls on it go back across
                // processes.
                IEmailServiceCallback _arg0 = IEmailServiceCallback.Stub.asInterface(data.readStrongBinder());
                registerListener(_arg0);
                // The zero status must come before any result. On the client, readException
                // consumes it first, and only then is a returned value read.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unregisterListener: {
                data.enforceInterface(DESCRIPTOR);
                IEmailServiceCallback _arg0 = IEmailServiceCallback.Stub.asInterface(data.readStrongBinder());
                unregisterListener(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_updateFlags: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // Reads a length and then that many ints. A length of -1, written for a null
                // array, gives null.
                int[] _arg1 = data.createIntArray();
                updateFlags(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_cancel: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                cancel(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setStatus: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                int _arg1 = data.readInt();
                setStatus(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_linkItems: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                linkItems(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_sendMessage: {
                data.enforceInterface(DESCRIPTOR);
                // The leading int is the presence flag that Proxy writes as 1 or 0. Only when it
                // is non-zero does Request.CREATOR read the request body that follows in the
                // parcel.
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                // Booleans travel as ints. Any non-zero value counts as true, though Proxy only
                // ever writes 1 or 0.
                boolean _arg1 = data.readInt() != 0;
                sendMessage(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_registerCallback: {
                data.enforceInterface(DESCRIPTOR);
                // Uses ICaller.CallerStub.asInterface rather than a nested Stub. As with the
                // listener, a null binder gives a null argument.
                ICaller _arg0 = ICaller.CallerStub.asInterface(data.readStrongBinder());
                registerCallback(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_sendRequest: {
                data.enforceInterface(DESCRIPTOR);
                // Same layout as sendMessage: the flag, the request body if the flag is non-zero,
                // and then the boolean as an int. The boolean is read only after the request body
                // has been consumed.
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                boolean _arg1 = data.readInt() != 0;
                sendRequest(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_queueRequest: {
                data.enforceInterface(DESCRIPTOR);
                // Request-only calls have no trailing field. The parcel ends after the flag and
                // the optional request body.
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                queueRequest(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_cancelRequest: {
                data.enforceInterface(DESCRIPTOR);
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                cancelRequest(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_retryRequest: {
                data.enforceInterface(DESCRIPTOR);
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                retryRequest(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_startRequest: {
                data.enforceInterface(DESCRIPTOR);
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                startRequest(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_moveItem: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                // The two longs are read as accountId and then mailboxId, the order in which
                // Proxy.moveItem writes them. Swapping them would pass each id in the other's
                // place without any error.
                moveItem(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_deleteItem: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                deleteItem(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_pauseRequest: {
                data.enforceInterface(DESCRIPTOR);
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                pauseRequest(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_moveItems: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                // Reads two longs and then a length-prefixed array, matching the writes in
                // Proxy.moveItems. The array may come back null when the client passed null.
                long[] _arg2 = data.createLongArray();
                moveItems(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_deleteItems: {
                data.enforceInterface(DESCRIPTOR);
                // The whole payload of deleteItems is the array, with no account id before it.
                long[] _arg0 = data.createLongArray();
                deleteItems(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_resumeRequest: {
                data.enforceInterface(DESCRIPTOR);
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                resumeRequest(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_syncRequest: {
                data.enforceInterface(DESCRIPTOR);
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                syncRequest(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_fetchRequest: {
                data.enforceInterface(DESCRIPTOR);
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                fetchRequest(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_markRead: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                markRead(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_downloadRequest: {
                data.enforceInterface(DESCRIPTOR);
                Request _arg0 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                downloadRequest(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_copyItem: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                copyItem(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_hasItem: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // Calls the implementation before writing the status, so an exception thrown here
                // ends the case before anything is written to the reply.
                boolean _result = hasItem(_arg0);
                reply.writeNoException();
                // The result is encoded as 1 or 0 after the status. Proxy.hasItem reads it back as
                // readInt() != 0.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_lookupIds: {
                data.enforceInterface(DESCRIPTOR);
                long[] _arg0 = data.createLongArray();
                long[] _result = lookupIds(_arg0);
                reply.writeNoException();
                // writeLongArray writes the length and then the elements. A null result is written
                // as -1 and reaches the client as null.
                reply.writeLongArray(_result);
                return true;
            }
            case TRANSACTION_setState: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                // Two longs and then an int, matching Proxy.setState's writes of accountId,
                // messageId and retryCount.
                int _arg2 = data.readInt();
                setState(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getPimService: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                EASEventCallback _result = getPimService(_arg0);
                reply.writeNoException();
                // Sends the binder behind the result, or a null binder when the implementation
                // returns null, so the client can tell "no service" from a failure.
                reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                return true;
            }
            default:
                // Any other code goes to Binder.onTransact, which handles the framework's own
                // codes and returns false for codes it does not know.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the descriptor and the arguments in declaration order, transacts, and reads the
         * reply; a remote exception is rethrown here.
         */
        private static class Proxy implements IEmailService {
            /**
             * Binder of the service, held for the proxy's lifetime. If the service process dies,
             * transact throws a DeadObjectException, which is a RemoteException, and it reaches
             * the caller of whichever method is running.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than a new one, so passing this proxy through
                // another binder call forwards the original service object.
                return remote;
            }

            @Override
            public void registerListener(IEmailServiceCallback callback) throws RemoteException {
                // Both parcels come from Parcel's pool. The finally block returns them even when
                // transact or readException throws, and neither may be touched after recycle.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be the first thing written, because the service's
                    // enforceInterface reads it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the service turns back into
                    // a null listener.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes the call synchronous: the thread blocks until the service has
                    // run the method and filled the reply. Without it, the exception status could
                    // not be read.
                    remote.transact(TRANSACTION_registerListener, _data, _reply, 0);
                    // Throws in this thread any exception the service reported in the reply
                    // status. With no such exception it returns, and any result can then be read.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterListener(IEmailServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateFlags(long accountId, int[] commands) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // Writes the array's length and then its elements. A null commands array is
                    // written as length -1.
                    _data.writeIntArray(commands);
                    remote.transact(TRANSACTION_updateFlags, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    remote.transact(TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setStatus(long accountId, int command) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // The int follows the long, the order in which onTransact reads accountId and
                    // then command.
                    _data.writeInt(command);
                    remote.transact(TRANSACTION_setStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void linkItems(long accountId, long mailboxId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(mailboxId);
                    remote.transact(TRANSACTION_linkItems, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendMessage(Request request, boolean active) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the request's own fields, or just 0 for null. The
                    // service reads the flag first to decide whether a body follows.
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    // Written after the request body, so the service reads this int only after
                    // Request.CREATOR has consumed every field the request wrote.
                    _data.writeInt(active ? 1 : 0);
                    remote.transact(TRANSACTION_sendMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ICaller caller) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The ICaller's binder goes across, so the service can later call back into
                    // this process through it.
                    _data.writeStrongBinder(caller != null ? caller.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendRequest(Request request, boolean cancelPrevious) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    // cancelPrevious is the last int in the parcel, after the optional request
                    // body.
                    _data.writeInt(cancelPrevious ? 1 : 0);
                    remote.transact(TRANSACTION_sendRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void queueRequest(Request request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // queueRequest writes only the flag and the optional request, with no other
                    // argument.
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    remote.transact(TRANSACTION_queueRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelRequest(Request request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    remote.transact(TRANSACTION_cancelRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void retryRequest(Request request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the same flag-and-body encoding as every other Request call, so a
                    // retried request is marshalled exactly like a new one.
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    remote.transact(TRANSACTION_retryRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startRequest(Request request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    remote.transact(TRANSACTION_startRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void moveItem(long accountId, long mailboxId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // mailboxId follows accountId, the order onTransact reads them in. Both are
                    // plain longs with no flag, so a zero id is sent as is.
                    _data.writeLong(mailboxId);
                    remote.transact(TRANSACTION_moveItem, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteItem(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single long is the whole payload.
                    _data.writeLong(accountId);
                    remote.transact(TRANSACTION_deleteItem, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pauseRequest(Request request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null request is valid on the wire here too and reaches pauseRequest as
                    // null.
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    remote.transact(TRANSACTION_pauseRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void moveItems(long accountId, long messageId, long[] partIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(messageId);
                    // partIds comes last, after the two longs, and may be null, in which case it
                    // is written as length -1.
                    _data.writeLongArray(partIds);
                    remote.transact(TRANSACTION_moveItems, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteItems(long[] partIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The array is the only argument. An empty array is sent as length 0 and
                    // arrives empty, not null.
                    _data.writeLongArray(partIds);
                    remote.transact(TRANSACTION_deleteItems, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resumeRequest(Request request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    remote.transact(TRANSACTION_resumeRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void syncRequest(Request request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same flag-and-body layout as the other Request calls. Only the transaction
                    // code separates syncRequest from fetchRequest or downloadRequest on the wire.
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    remote.transact(TRANSACTION_syncRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void fetchRequest(Request request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    remote.transact(TRANSACTION_fetchRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void markRead(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single long is the whole payload, as in cancel and deleteItem.
                    _data.writeLong(accountId);
                    remote.transact(TRANSACTION_markRead, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void downloadRequest(Request request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    remote.transact(TRANSACTION_downloadRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void copyItem(long accountId, long messageId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // messageId is written after accountId, matching the order onTransact reads
                    // them in.
                    _data.writeLong(messageId);
                    remote.transact(TRANSACTION_copyItem, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasItem(long messageId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Declared outside the try so it can be returned after the parcels are recycled.
                // If readException throws, the return is never reached.
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(messageId);
                    remote.transact(TRANSACTION_hasItem, _data, _reply, 0);
                    _reply.readException();
                    // The int after the status decodes the boolean. The service writes 1 for true
                    // and 0 for false.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long[] lookupIds(long[] messageIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLongArray(messageIds);
                    remote.transact(TRANSACTION_lookupIds, _data, _reply, 0);
                    _reply.readException();
                    // Reads the length-prefixed array from the reply. A length of -1 gives null,
                    // so callers must allow a null result.
                    _result = _reply.createLongArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setState(long accountId, long messageId, int retryCount) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(messageId);
                    // retryCount is written as an int after the two longs, matching the service's
                    // reads of long, long and int.
                    _data.writeInt(retryCount);
                    remote.transact(TRANSACTION_setState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public EASEventCallback getPimService(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                EASEventCallback _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    remote.transact(TRANSACTION_getPimService, _data, _reply, 0);
                    // Reads the status before the binder, since the service writes them in that
                    // order.
                    _reply.readException();
                    // Turns the reply binder into an EASEventCallback. A null binder gives null, a
                    // binder local to this process gives the object itself, and a remote one gives
                    // a proxy.
                    _result = EASEventCallback.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}

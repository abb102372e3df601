/*
 * Defines a callback contract of thirty void event methods and two queries, isBusy and
 * resolveName, along with the Binder plumbing that carries them between processes. A sender gets
 * an IEmailServiceCallback from Stub.asInterface. For a binder in its own process it calls the
 * receiver's methods directly. For any other binder it goes through Proxy, which packs the
 * interface token and the arguments into a Parcel and transacts with a numbered code. On the
 * receiving side, Stub.onTransact checks the token, reads the arguments back in the same order,
 * calls the abstract method a subclass supplies, and writes a no-exception header, plus a result
 * for the two queries. Proxy and onTransact share only DESCRIPTOR and the TRANSACTION_ codes, so
 * any change to a method's parameters must be made in the interface, the proxy method and the stub
 * case, in the same read and write order.
 */
package com.htc.android.mail.mailservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Request;

/**
 * Callback binder through which the request engine reports to its clients (RequestController,
 * AttachmentDownloadService, ControllerBinder's relays), written as the AIDL tool would make it.
 */
public interface IEmailServiceCallback extends IInterface {
    /**
     * The only call whose reply carries a boolean. Because the proxy blocks until the receiver
     * answers, the sender learns the receiver's answer synchronously. On the wire the value
     * travels as an int, 1 for true and 0 for false.
     */
    boolean isBusy() throws RemoteException;
    /**
     * Both the key and the result travel as Parcel strings, so a null key or a null answer arrives
     * as null on the other side rather than as an empty string.
     */
    String resolveName(String key) throws RemoteException;
    /**
     * confirmable has no boolean slot in a Parcel, so it is sent as an int. The matching stub case
     * turns any nonzero value back into true.
     */
    void onItemFlag(long accountId, int status, String message, boolean confirmable) throws RemoteException;
    void onNamed(long accountId, String name) throws RemoteException;
    void onComplete(long accountId) throws RemoteException;
    void onPairTextSize(long accountId, long mailboxId, String name, long value) throws RemoteException;
    /**
     * The three arrays are written separately, each with its own length prefix, so nothing in the
     * transport ties their lengths together. Any of them may be null or empty, and null and empty
     * stay distinct after the call.
     */
    void onIdLists(long[] messageIds, long[] partIds, long[] progress) throws RemoteException;
    void onIdListUpdate(long accountId, long messageId, long[] partIds, int status) throws RemoteException;
    void onTripleUpdated(long accountId, long messageId, long partId) throws RemoteException;
    void onTripleStatus(long accountId, long messageId, long partId, int progress) throws RemoteException;
    void onTripleDetail(long accountId, long messageId, long partId, int flags, int status, String requestId) throws RemoteException;
    void onPairUpdated(long accountId, long mailboxId) throws RemoteException;
    /**
     * Unlike the neighbouring pair events, the first parameter here is messageId and the second is
     * accountId. The proxy and the stub both keep this order, so callers must pass the ids in this
     * order too.
     */
    void onPairRemoved(long messageId, long accountId) throws RemoteException;
    void onPairCounted(long accountId, long messageId, int count) throws RemoteException;
    void onItemText(long accountId, int status, String message) throws RemoteException;
    void onProgress(long messageId, int status) throws RemoteException;
    void onPairText(long accountId, long mailboxId, String name) throws RemoteException;
    /**
     * request may be null and is sent behind a presence flag. messages may be null, empty, or
     * contain null slots. count is a separate int and is not taken from messages.length.
     */
    void onRequestMessagesCount(long accountId, Request request, MailMessage[] messages, int count) throws RemoteException;
    void onRequestMessages(long accountId, Request request, MailMessage[] messages) throws RemoteException;
    void onRequestMessagesDone(long accountId, Request request, MailMessage[] messages) throws RemoteException;
    void onKeyValueStatus(String key, long id, int status) throws RemoteException;
    void onKeyValue(String key, long id) throws RemoteException;
    void onKeyRemoved(String key, long id) throws RemoteException;
    void onPairCleared(long accountId, long mailboxId) throws RemoteException;
    void setState(int state) throws RemoteException;
    void onItemReset(long accountId, int status) throws RemoteException;
    /**
     * messageId here is an int, not a long as in the other events, and it is written with
     * writeInt. A caller holding a long id must narrow it before calling.
     */
    void onItemCount(long accountId, int messageId, int newFlags, int oldFlags) throws RemoteException;
    void onPairStatus(long accountId, long mailboxId, int status, int code) throws RemoteException;
    void onNamedStatus(long accountId, String name, int status, int code) throws RemoteException;
    void onItemInfo(long accountId, int status, long mailboxId, String text) throws RemoteException;
    void onItemRange(long accountId, int start, int count) throws RemoteException;
    void onItemState(long accountId, int state, int status) throws RemoteException;

    /**
     * Client side: onTransact unpacks each event and runs it on this object.
     */
    public static abstract class Stub extends Binder implements IEmailServiceCallback {
        /**
         * Every proxy call writes this token first, and every stub case checks it before reading
         * arguments. Sender and receiver must use the identical string, or each transaction is
         * rejected at the check.
         */
        private static final String DESCRIPTOR = "com.htc.android.mail.mailservice.IEmailServiceCallback";
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, which is 1. That makes isBusy
         * 1, onComplete 1 + 4 = 5, and onItemState 32. Proxy and stub pick the method only by this
         * number, so inserting or reordering an entry shifts every later code, and both ends must
         * agree.
         */
        static final int TRANSACTION_isBusy = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_resolveName = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onItemFlag = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onNamed = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onPairTextSize = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onIdLists = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onIdListUpdate = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onTripleUpdated = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onTripleStatus = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onTripleDetail = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_onPairUpdated = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onPairRemoved = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_onPairCounted = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_onItemText = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_onPairText = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_onRequestMessagesCount = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_onRequestMessages = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_onRequestMessagesDone = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_onKeyValueStatus = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_onKeyValue = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_onKeyRemoved = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_onPairCleared = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setState = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_onItemReset = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_onItemCount = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_onPairStatus = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_onNamedStatus = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_onItemInfo = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_onItemRange = IBinder.FIRST_CALL_TRANSACTION + 30;
        /**
         * This is the highest code in use. A new method would take FIRST_CALL_TRANSACTION + 32 and
         * would need its own stub case and proxy method.
         */
        static final int TRANSACTION_onItemState = IBinder.FIRST_CALL_TRANSACTION + 31;

        /**
         * Registering this object under DESCRIPTOR lets asInterface in the same process find it
         * through queryLocalInterface and skip parceling altogether.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the object itself; any other is wrapped in a Proxy. A null
         * binder gives null.
         */
        public static IEmailServiceCallback asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers can pass a possibly absent
            // binder and test the result.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns an object only when this binder lives in the calling
            // process and was attached under the same descriptor. For a binder from another
            // process it returns null, and the proxy path is taken.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // On the local path the sender calls the receiver's methods on its own thread. No
            // Parcel is built and onTransact is not involved.
            if (iin instanceof IEmailServiceCallback) {
                return (IEmailServiceCallback) iin;
            }
            // Each call creates a new Proxy, so two calls with the same binder give different
            // wrapper objects. To tell whether two callbacks are the same, compare their
            // asBinder() results, not the wrappers.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // Stub is its own binder, so passing asBinder() to another process is what lets that
            // process reach onTransact.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                // Answers a descriptor query without checking a token, since the caller is asking
                // which interface this binder implements.
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_isBusy: {
                // Throws if the parcel's token is not DESCRIPTOR. The check runs before any
                // argument is read, so a parcel meant for another interface never reaches isBusy.
                data.enforceInterface(DESCRIPTOR);
                boolean _result = isBusy();
                // The no-exception header must come before the result. The proxy calls
                // readException first and then reads the int, so swapping these two writes would
                // make it misread the reply.
                reply.writeNoException();
                // Example: a busy receiver writes 1, and the proxy's readInt() != 0 turns it back
                // into true; an idle one writes 0, which becomes false.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_resolveName: {
                data.enforceInterface(DESCRIPTOR);
                // A null key written by the proxy is read back here as null.
                String _arg0 = data.readString();
                String _result = resolveName(_arg0);
                reply.writeNoException();
                // A null result is written as a null string, and the proxy returns it as null.
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_onItemFlag: {
                data.enforceInterface(DESCRIPTOR);
                // Reads follow the proxy's write order exactly: long, int, string, then the
                // int-encoded boolean.
                long _arg0 = data.readLong();
                int _arg1 = data.readInt();
                String _arg2 = data.readString();
                // Any nonzero int counts as true, not just 1.
                boolean _arg3 = data.readInt() != 0;
                onItemFlag(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onNamed: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                String _arg1 = data.readString();
                onNamed(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onComplete: {
                data.enforceInterface(DESCRIPTOR);
                // onComplete carries only the account id. Reading it consumes the whole argument
                // payload after the token.
                long _arg0 = data.readLong();
                onComplete(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPairTextSize: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                // onPairTextSize mixes types in the order long, long, string, long. Reading value
                // before name would shift every later field.
                String _arg2 = data.readString();
                long _arg3 = data.readLong();
                onPairTextSize(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onIdLists: {
                data.enforceInterface(DESCRIPTOR);
                // createLongArray gives null when the proxy sent a null array, which is written as
                // length -1, and an empty array for length 0. Example: partIds sent as null
                // arrives as null, and new long[0] arrives as an empty array.
                long[] _arg0 = data.createLongArray();
                long[] _arg1 = data.createLongArray();
                long[] _arg2 = data.createLongArray();
                onIdLists(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onIdListUpdate: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                // The array sits between the two ids and the status int. Its length prefix tells
                // the reader how many longs to consume before it reaches status.
                long[] _arg2 = data.createLongArray();
                int _arg3 = data.readInt();
                onIdListUpdate(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTripleUpdated: {
                data.enforceInterface(DESCRIPTOR);
                // Three longs in the order account, message, part. Nothing in the parcel labels
                // them, so this order is the whole contract.
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                long _arg2 = data.readLong();
                onTripleUpdated(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTripleStatus: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                long _arg2 = data.readLong();
                int _arg3 = data.readInt();
                onTripleStatus(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTripleDetail: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                long _arg2 = data.readLong();
                // flags and status are adjacent ints. Swapping them on either side would not fail;
                // it would silently exchange the two values.
                int _arg3 = data.readInt();
                int _arg4 = data.readInt();
                // requestId is the last field. A null string sent by the proxy arrives as null.
                String _arg5 = data.readString();
                onTripleDetail(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPairUpdated: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                onPairUpdated(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPairRemoved: {
                data.enforceInterface(DESCRIPTOR);
                // The first long read is passed as the first parameter, which for onPairRemoved is
                // messageId, matching the proxy's write order.
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                onPairRemoved(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPairCounted: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                // The count is the only int in this event and follows both ids.
                int _arg2 = data.readInt();
                onPairCounted(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onItemText: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                int _arg1 = data.readInt();
                // Same long, int, string layout as the first three fields of onItemFlag, without
                // the trailing boolean.
                String _arg2 = data.readString();
                onItemText(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onProgress: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // The id here is followed directly by the status int, and there is no account id.
                int _arg1 = data.readInt();
                onProgress(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPairText: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                // Same layout as onPairTextSize without the trailing long value.
                String _arg2 = data.readString();
                onPairText(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onRequestMessagesCount: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // The proxy writes 1 before a Request body and 0 for null. Only a nonzero flag
                // means a body follows; reading a body after a 0 would consume the message array's
                // bytes as a Request.
                Request _arg1 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                // createTypedArray reads the length, giving null for -1. For each slot it then
                // reads a presence int and, when that int is set, builds a MailMessage with its
                // CREATOR.
                MailMessage[] _arg2 = data.createTypedArray(MailMessage.CREATOR);
                // count follows the whole array, so it is read only after every element has been
                // consumed.
                int _arg3 = data.readInt();
                onRequestMessagesCount(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onRequestMessages: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // Same nullable request and typed array encoding as onRequestMessagesCount,
                // without the trailing count.
                Request _arg1 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                MailMessage[] _arg2 = data.createTypedArray(MailMessage.CREATOR);
                onRequestMessages(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onRequestMessagesDone: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // Same layout as onRequestMessages; only the transaction code tells the two apart.
                Request _arg1 = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                MailMessage[] _arg2 = data.createTypedArray(MailMessage.CREATOR);
                onRequestMessagesDone(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onKeyValueStatus: {
                data.enforceInterface(DESCRIPTOR);
                // The three key-based events start with a string rather than an account id.
                String _arg0 = data.readString();
                long _arg1 = data.readLong();
                // status is the third field here; onKeyValue and onKeyRemoved stop after the id.
                int _arg2 = data.readInt();
                onKeyValueStatus(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onKeyValue: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                long _arg1 = data.readLong();
                onKeyValue(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onKeyRemoved: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                long _arg1 = data.readLong();
                onKeyRemoved(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPairCleared: {
                data.enforceInterface(DESCRIPTOR);
                // The same two-long layout as onPairUpdated. Only the code selects which method
                // runs.
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                onPairCleared(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setState: {
                data.enforceInterface(DESCRIPTOR);
                // setState carries a single int and no id.
                int _arg0 = data.readInt();
                setState(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onItemReset: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // onItemReset carries an account id and one int.
                int _arg1 = data.readInt();
                onItemReset(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onItemCount: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // messageId arrives as an int, followed by newFlags and oldFlags. The two flag
                // ints are adjacent and unlabeled, so their order must match the proxy's.
                int _arg1 = data.readInt();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                onItemCount(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onPairStatus: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                long _arg1 = data.readLong();
                // status is read before code, and both are ints, so only the order separates them.
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                onPairStatus(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onNamedStatus: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // Same as onPairStatus, except that the second field is a name string instead of a
                // mailbox id.
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                onNamedStatus(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onItemInfo: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // onItemInfo interleaves types as long, int, long, string. This differs from
                // onItemText, where the string directly follows the int.
                int _arg1 = data.readInt();
                long _arg2 = data.readLong();
                String _arg3 = data.readString();
                onItemInfo(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onItemRange: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // start and count are read in that order.
                int _arg1 = data.readInt();
                int _arg2 = data.readInt();
                onItemRange(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onItemState: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                // state comes before status; both are ints.
                int _arg1 = data.readInt();
                int _arg2 = data.readInt();
                onItemState(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            default:
                // Codes outside this interface are left to Binder, including framework ones such
                // as ping or dump; an unrecognised code returns false there.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the descriptor and the arguments in declaration order, transacts, and reads the
         * reply; a remote exception is rethrown here.
         */
        private static class Proxy implements IEmailServiceCallback {
            /**
             * The other process's binder. Every call transacts on it, and asBinder returns it so
             * the sender can pass the same binder on or compare it.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isBusy() throws RemoteException {
                // Parcels come from a shared pool and must be returned with recycle. The finally
                // block does that even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call: the calling thread blocks until the
                    // receiver's onTransact returns, so a slow receiver stalls the sender.
                    remote.transact(TRANSACTION_isBusy, _data, _reply, 0);
                    // Must run before any result is read, because the reply begins with the
                    // exception header that the stub writes first.
                    _reply.readException();
                    // Mirror of the stub's 1/0 encoding: any nonzero int becomes true.
                    _result = _reply.readInt() != 0;
                } finally {
                    // _result is read into a local before the parcels are recycled, because a
                    // recycled reply can no longer be read.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String resolveName(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The key is written right after the token, which is where the stub case reads
                    // it.
                    _data.writeString(key);
                    remote.transact(TRANSACTION_resolveName, _data, _reply, 0);
                    _reply.readException();
                    // The string the receiver wrote, possibly null, is taken from the reply after
                    // the exception check.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onItemFlag(long accountId, int status, String message, boolean confirmable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeInt(status);
                    _data.writeString(message);
                    // Encodes true as 1 and false as 0 for the stub's nonzero test.
                    _data.writeInt(confirmable ? 1 : 0);
                    remote.transact(TRANSACTION_onItemFlag, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNamed(long accountId, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // onNamed layout: one long, then one string.
                    _data.writeLong(accountId);
                    _data.writeString(name);
                    remote.transact(TRANSACTION_onNamed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onComplete(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The account id is the only argument, so the payload after the token is a
                    // single long.
                    _data.writeLong(accountId);
                    remote.transact(TRANSACTION_onComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPairTextSize(long accountId, long mailboxId, String name, long value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(mailboxId);
                    _data.writeString(name);
                    // value is written after the name string, matching the stub's read order of
                    // long, long, string, long.
                    _data.writeLong(value);
                    remote.transact(TRANSACTION_onPairTextSize, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onIdLists(long[] messageIds, long[] partIds, long[] progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeLongArray writes -1 for a null array, and otherwise the length followed
                    // by each element.
                    _data.writeLongArray(messageIds);
                    _data.writeLongArray(partIds);
                    _data.writeLongArray(progress);
                    remote.transact(TRANSACTION_onIdLists, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onIdListUpdate(long accountId, long messageId, long[] partIds, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(messageId);
                    // The array is written between the ids and status, so its length prefix must
                    // precede the status int.
                    _data.writeLongArray(partIds);
                    _data.writeInt(status);
                    remote.transact(TRANSACTION_onIdListUpdate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTripleUpdated(long accountId, long messageId, long partId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(messageId);
                    // partId is the third long, matching the stub's third readLong.
                    _data.writeLong(partId);
                    remote.transact(TRANSACTION_onTripleUpdated, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTripleStatus(long accountId, long messageId, long partId, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(messageId);
                    _data.writeLong(partId);
                    // progress is an int, the only field in this event that is not a long.
                    _data.writeInt(progress);
                    remote.transact(TRANSACTION_onTripleStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTripleDetail(long accountId, long messageId, long partId, int flags, int status, String requestId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(messageId);
                    _data.writeLong(partId);
                    _data.writeInt(flags);
                    // status follows flags, and both are ints; the stub reads them in this same
                    // order.
                    _data.writeInt(status);
                    // requestId is the last field and may be null.
                    _data.writeString(requestId);
                    remote.transact(TRANSACTION_onTripleDetail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPairUpdated(long accountId, long mailboxId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // Two longs, account then mailbox, in the order the stub reads them.
                    _data.writeLong(mailboxId);
                    remote.transact(TRANSACTION_onPairUpdated, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPairRemoved(long messageId, long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // messageId goes first here, following this method's parameter order rather
                    // than the account-first order of the other events.
                    _data.writeLong(messageId);
                    _data.writeLong(accountId);
                    remote.transact(TRANSACTION_onPairRemoved, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPairCounted(long accountId, long messageId, int count) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(messageId);
                    // The count goes after both ids as a single int.
                    _data.writeInt(count);
                    remote.transact(TRANSACTION_onPairCounted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onItemText(long accountId, int status, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeInt(status);
                    // The message string follows the int status and may be null.
                    _data.writeString(message);
                    remote.transact(TRANSACTION_onItemText, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(long messageId, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(messageId);
                    // The id is written as a long and the status as an int; there is no account
                    // id.
                    _data.writeInt(status);
                    remote.transact(TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPairText(long accountId, long mailboxId, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(mailboxId);
                    // The name string is last and may be null.
                    _data.writeString(name);
                    remote.transact(TRANSACTION_onPairText, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestMessagesCount(long accountId, Request request, MailMessage[] messages, int count) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // A presence flag comes before the body, so a null request becomes a single 0
                    // and writeToParcel is not called.
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    // Flags 0 requests no return-value handling. Each element is written behind
                    // its own presence int, so null slots in messages stay null on the other side.
                    _data.writeTypedArray(messages, 0);
                    // count goes after the array as its own int.
                    _data.writeInt(count);
                    remote.transact(TRANSACTION_onRequestMessagesCount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestMessages(long accountId, Request request, MailMessage[] messages) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // Same nullable request encoding as onRequestMessagesCount.
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    // The typed array is the last field, so the stub reads it last.
                    _data.writeTypedArray(messages, 0);
                    remote.transact(TRANSACTION_onRequestMessages, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestMessagesDone(long accountId, Request request, MailMessage[] messages) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // Same request and array encoding as onRequestMessages; only the transaction
                    // code differs.
                    if (request != null) { _data.writeInt(1); request.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    _data.writeTypedArray(messages, 0);
                    remote.transact(TRANSACTION_onRequestMessagesDone, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onKeyValueStatus(String key, long id, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The key comes first, then the id, then the status, unlike the account-based
                    // events.
                    _data.writeString(key);
                    _data.writeLong(id);
                    _data.writeInt(status);
                    remote.transact(TRANSACTION_onKeyValueStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onKeyValue(String key, long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Key then id, the same first two fields as onKeyValueStatus.
                    _data.writeString(key);
                    _data.writeLong(id);
                    remote.transact(TRANSACTION_onKeyValue, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onKeyRemoved(String key, long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as onKeyValue; the stub tells them apart only by transaction
                    // code.
                    _data.writeString(key);
                    _data.writeLong(id);
                    remote.transact(TRANSACTION_onKeyRemoved, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPairCleared(long accountId, long mailboxId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Account then mailbox, both longs, in the order the stub reads them.
                    _data.writeLong(accountId);
                    _data.writeLong(mailboxId);
                    remote.transact(TRANSACTION_onPairCleared, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setState(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single int is the whole payload after the token.
                    _data.writeInt(state);
                    remote.transact(TRANSACTION_setState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onItemReset(long accountId, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // Account id as a long, then the status int.
                    _data.writeInt(status);
                    remote.transact(TRANSACTION_onItemReset, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onItemCount(long accountId, int messageId, int newFlags, int oldFlags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // Written as an int because the parameter is an int, and the stub reads it
                    // with readInt.
                    _data.writeInt(messageId);
                    _data.writeInt(newFlags);
                    _data.writeInt(oldFlags);
                    remote.transact(TRANSACTION_onItemCount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPairStatus(long accountId, long mailboxId, int status, int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(mailboxId);
                    _data.writeInt(status);
                    // status is written before code, and both are ints, so the stub relies on this
                    // order alone.
                    _data.writeInt(code);
                    remote.transact(TRANSACTION_onPairStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNamedStatus(long accountId, String name, int status, int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // The name takes the place that mailboxId holds in onPairStatus, followed by
                    // the same two ints.
                    _data.writeString(name);
                    _data.writeInt(status);
                    _data.writeInt(code);
                    remote.transact(TRANSACTION_onNamedStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onItemInfo(long accountId, int status, long mailboxId, String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeInt(status);
                    // mailboxId is written after the status int, which is the interleaved order
                    // the stub reads.
                    _data.writeLong(mailboxId);
                    _data.writeString(text);
                    remote.transact(TRANSACTION_onItemInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onItemRange(long accountId, int start, int count) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeInt(start);
                    // start, then count, both ints.
                    _data.writeInt(count);
                    remote.transact(TRANSACTION_onItemRange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onItemState(long accountId, int state, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeInt(state);
                    // state first, then status, matching the stub's two readInt calls for
                    // onItemState.
                    _data.writeInt(status);
                    remote.transact(TRANSACTION_onItemState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

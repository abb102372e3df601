/*
 * Defines a Binder IPC contract for three account operations: setting an account's state, removing
 * one account, and clearing all accounts. A service subclasses Stub, whose onTransact decodes each
 * incoming call and invokes the matching abstract method. Clients call asInterface, which returns
 * the local object in the same process or a Proxy that marshals each call into a Parcel. Proxy
 * writes the interface token and arguments in an order that onTransact must read back identically,
 * under the same transaction code.
 */
package com.htc.android.mail;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountPool extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IAccountPool {
        private static class Proxy implements IAccountPool {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            public void setAccountState(long accountId, int state, boolean autoLogin) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.android.mail.IAccountPool");
                    _data.writeLong(accountId);
                    _data.writeInt(state);
                    // The boolean travels as an int; onTransact treats any nonzero value as true.
                    _data.writeInt((autoLogin?1:0));
                    mRemote.transact(Stub.TRANSACTION_setAccountState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public void removeAccount(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.android.mail.IAccountPool");
                    _data.writeLong(accountId);
                    mRemote.transact(Stub.TRANSACTION_removeAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public void clearAccounts() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.android.mail.IAccountPool");
                    mRemote.transact(Stub.TRANSACTION_clearAccounts, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * The codes are shared by Proxy and onTransact, and a mismatch would dispatch a call to
         * the wrong method; they start at 1, the value of IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_clearAccounts = 3;
        static final int TRANSACTION_removeAccount = 2;
        static final int TRANSACTION_setAccountState = 1;
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface in this process return
            // this object directly, so same-process calls skip marshalling.
            attachInterface(this, "com.htc.android.mail.IAccountPool");
        }
        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements the interface, and otherwise a new Proxy wrapping it.
         */
        public static IAccountPool asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.htc.android.mail.IAccountPool");
            if ((iin == null) || !(iin instanceof IAccountPool)) {
                return new Proxy(obj);
            }
            return ((IAccountPool) iin);
        }
        public IBinder asBinder() {
            return this;
        }
        
        /**
         * Each case checks the interface token with enforceInterface before reading the arguments
         * in the order Proxy wrote them; codes not handled here fall through to Binder's default
         * handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int _arg2=0;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.htc.android.mail.IAccountPool");
                    return true;
                    
                case TRANSACTION_setAccountState:
                    data.enforceInterface("com.htc.android.mail.IAccountPool");
                    long _arg0 = data.readLong();
                    int _arg1 = data.readInt();
                    _arg2 = data.readInt();
                    boolean bClose = (false);
                    // The flag is decoded from an int, so a 1 from Proxy becomes true and a 0
                    // becomes false.
                    if (_arg2 != 0) {
                        bClose = (true);
                    }
                    this.setAccountState(_arg0, _arg1, bClose);
                    // Writing no exception marks success, so the caller's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                    
                case TRANSACTION_removeAccount:
                    data.enforceInterface("com.htc.android.mail.IAccountPool");
                    long _arg3 = data.readLong();
                    removeAccount(_arg3);
                    reply.writeNoException();
                    return true;
                    
                case TRANSACTION_clearAccounts:
                    data.enforceInterface("com.htc.android.mail.IAccountPool");
                    clearAccounts();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Implemented by the service's Stub subclass or carried across by Proxy; either way they may
     * throw RemoteException.
     */
    public abstract void clearAccounts() throws RemoteException;
    public abstract void removeAccount(long accountId) throws RemoteException;
    public abstract void setAccountState(long accountId1, int state, boolean autoLogin) throws RemoteException;
}

/*
 * Exposes a single yes/no query, isEnabled, over a Binder using a stub-and-proxy split. The proxy
 * sends transaction code 1 and decodes the reply. The stub's onTransact calls the local
 * implementation and encodes its answer. The boolean travels as an int, 1 for true and 0 for
 * false.
 */
package com.htc.android.mail.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICaller extends IInterface {

    public static abstract class CallerStub extends Binder implements ICaller {

        private static class CallerProxy implements ICaller {

            private IBinder remote;

            CallerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean isEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.htc.android.mail.util.ICaller");
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, which matches the 1 or 0 written by
                    // onTransact.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public CallerStub() {
            attachInterface(this, "com.htc.android.mail.util.ICaller");
        }

        /**
         * Same-process callers get the local CallerStub back without any marshalling. A remote
         * binder, or one whose local interface is not an ICaller, is wrapped in a CallerProxy.
         */
        public static ICaller asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.htc.android.mail.util.ICaller");
            if (iin == null || !(iin instanceof ICaller)) {
                return new CallerProxy(obj);
            }
            return (ICaller) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.htc.android.mail.util.ICaller");
                    boolean _result = isEnabled();
                    // Written before the result so the proxy's readException finds it first.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 1598968902:
                    reply.writeString("com.htc.android.mail.util.ICaller");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    boolean isEnabled() throws RemoteException;
}

package com.htc.android.mail.mailservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Defines the service interface.
 */
public interface AccountServiceInterface extends IInterface {
    /**
     * Executes a named query on this service.
     * @param name a name for the desired bundle
     * @return the bundle; null if no such bundle exists
     * @throws RemoteException
     */
    public Bundle queryBundle(String name) throws RemoteException;

    /**
     * The base stub implementation for the service.
     */
    public static abstract class AccountServiceStub extends Binder implements AccountServiceInterface {
        /**
         * Attaches the interface to this binder.
         */
        public AccountServiceStub() {
            // The descriptor string must match the one the proxy writes and the one onTransact
            // enforces. Otherwise the calls are rejected.
            this.attachInterface(this, "com.htc.android.mail.mailservice.IAccountService");
        }

        /**
         * Associates an IBinder with the correct stub class.
         * @param obj the original binder
         * @return the local interface of the binder if it has one, otherwise a new
         * <code>AccountServiceProxy</code>; null if the binder is null
         */
        public static AccountServiceInterface asInterface(final IBinder obj) {
            // A null binder yields null, so callers must check the result before use.
            if (obj == null) {
                return null;
            }

            // Inside the same process, the binder answers with the stub itself, so calls skip
            // parceling.
            IInterface in = obj.queryLocalInterface("com.htc.android.mail.mailservice.IAccountService");
            if (in != null && (in instanceof AccountServiceInterface)) {
                return (AccountServiceInterface)in;
            } else {
                // Any other binder is wrapped so that each call is marshalled through transact.
                return new AccountServiceProxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply,
                                  final int flags) throws RemoteException {
            boolean rc = true;
            switch (code) {
                // The interface transaction only reports the descriptor, so callers can check
                // which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.htc.android.mail.mailservice.IAccountService");
                    break;
                case 1:
                    // enforceInterface throws SecurityException when the caller wrote a different
                    // token.
                    data.enforceInterface("com.htc.android.mail.mailservice.IAccountService");
                    String arg = data.readString();
                    Bundle rb = this.queryBundle(arg);
                    reply.writeNoException();
                    // The leading int tells the proxy whether a bundle follows: 1 means present, 0
                    // means null. The proxy reads the same int.
                    if (rb != null) {
                        reply.writeInt(1);
                        rb.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                default:
                    // Unknown codes are passed to Binder. The value it returns is what this method
                    // returns.
                    rc = super.onTransact(code, data, reply, flags);
                    break;
            }
            return rc;
        }

        /**
         * Proxy that forwards calls to a remote service through its binder.
         */
        private static class AccountServiceProxy implements AccountServiceInterface {
            /**
             * The binder to the service.
             */
            private IBinder remote;

            /**
             * Creates a new object.
             * @param remote the binder used to communicate with the service
             */
            AccountServiceProxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle queryBundle(final String name) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle rb;
                try {
                    data.writeInterfaceToken("com.htc.android.mail.mailservice.IAccountService");
                    data.writeString(name);
                    // Transaction code 1 must match the case that onTransact handles. Flag 0 means
                    // a blocking call that waits for the reply.
                    remote.transact(1, data, reply, 0);
                    // readException rethrows any exception the service wrote into the reply before
                    // the result is read.
                    reply.readException();
                    // 0 means the service returned no bundle, so null is returned here as well.
                    if (reply.readInt() != 0) {
                        rb = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        rb = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return rb;
            }
        }
    }
}

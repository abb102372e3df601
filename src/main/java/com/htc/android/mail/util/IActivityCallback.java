/*
 * Carries three calls across a Binder. A client holds a proxy that writes each call into a Parcel
 * under a transaction code. The receiving side subclasses the stub, whose onTransact maps the code
 * back to the same abstract method. The proxy and onTransact must agree on each code and on the
 * order of values in the reply: the exception slot first, then any result. asInterface decides
 * which side a caller talks to, and hands back the local object when the binder lives in the same
 * process.
 */
package com.htc.android.mail.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that lets a remote process ask an activity for a text and tell it when a step
 * it waits for has started or finished.
 */
public interface IActivityCallback extends IInterface {

    public static abstract class ActivityCallbackStub extends Binder implements IActivityCallback {

        /**
         * Client-side half; each method blocks in transact until the other side's onTransact has
         * run and filled the reply.
         */
        private static class ActivityCallbackProxy implements IActivityCallback {

            private IBinder remote;

            ActivityCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getText() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The receiving side checks this token with enforceInterface, so a mismatched
                    // descriptor makes the call fail there.
                    data.writeInterfaceToken("com.htc.android.mail.util.IActivityCallback");
                    // Code 1 is getText; codes must stay in step with the cases in
                    // onTransact.
                    this.remote.transact(1, data, reply, 0);
                    // Must come before readString because the stub writes the no-exception marker
                    // ahead of the result; it rethrows any exception the remote side reported.
                    reply.readException();
                    String activityName = reply.readString();
                    return activityName;
                } finally {
                    // Both parcels come from a shared pool and go back to it here, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.htc.android.mail.util.IActivityCallback");
                    // Flags 0 makes this a two-way call, so it waits until onStarted has returned
                    // on the other side.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.htc.android.mail.util.IActivityCallback");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public ActivityCallbackStub() {
            attachInterface(this, "com.htc.android.mail.util.IActivityCallback");
        }

        /**
         * Returns null for a null binder. When queryLocalInterface finds the IActivityCallback the
         * constructor attached in this process, it returns that object itself. Otherwise it wraps
         * the binder in a proxy.
         */
        public static IActivityCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.htc.android.mail.util.IActivityCallback");
            if (iin == null || !(iin instanceof IActivityCallback)) {
                return new ActivityCallbackProxy(obj);
            }
            return (IActivityCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the receiving side for each incoming call; the case numbers mirror the codes
         * used by the proxy methods.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws SecurityException when the caller's interface token differs from this
                    // descriptor.
                    data.enforceInterface("com.htc.android.mail.util.IActivityCallback");
                    String activityName = getText();
                    reply.writeNoException();
                    reply.writeString(activityName);
                    return true;
                case 2:
                    data.enforceInterface("com.htc.android.mail.util.IActivityCallback");
                    onStarted();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.htc.android.mail.util.IActivityCallback");
                    onFinished();
                    reply.writeNoException();
                    return true;
                // Answers with the descriptor string alone, without checking a token or calling
                // any method.
                case 1598968902:
                    reply.writeString("com.htc.android.mail.util.IActivityCallback");
                    return true;
                default:
                    // Codes not handled here go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    String getText() throws RemoteException;

    void onStarted() throws RemoteException;

    void onFinished() throws RemoteException;
}

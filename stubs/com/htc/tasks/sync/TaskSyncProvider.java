// Stand-in for the device maker's tasks sync interface (com.htc.tasks.sync.TaskSyncProvider): the binder interface
// through which the maker's Tasks app asks a sync source about its accounts; Stub unpacks the calls it receives.
package com.htc.tasks.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TaskSyncProvider extends IInterface {

    String getAppPackage() throws RemoteException;

    String getSyncDescription() throws RemoteException;

    String getIconResource() throws RemoteException;

    int getTaskVersion() throws RemoteException;

    boolean isSyncEnabled(String accountName) throws RemoteException;

    void onSyncProgress(String accountName, int progress) throws RemoteException;

    void requestSync(String accountName) throws RemoteException;

    void requestSyncLegacy(String accountName, boolean syncFlag) throws RemoteException;

    void stopSync(String accountName) throws RemoteException;

    boolean supportsPeriodicSync() throws RemoteException;

    abstract class Stub extends Binder implements TaskSyncProvider {
        static final String DESCRIPTOR = "com.htc.tasks.sync.TaskSyncProvider";

        static final int TRANSACTION_getAppPackage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSyncDescription = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getIconResource = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getTaskVersion = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isSyncEnabled = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onSyncProgress = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_requestSync = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_requestSyncLegacy = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_stopSync = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_supportsPeriodicSync = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getAppPackage || code > TRANSACTION_supportsPeriodicSync) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getAppPackage:
                    reply.writeNoException();
                    reply.writeString(getAppPackage());
                    return true;
                case TRANSACTION_getSyncDescription:
                    reply.writeNoException();
                    reply.writeString(getSyncDescription());
                    return true;
                case TRANSACTION_getIconResource:
                    reply.writeNoException();
                    reply.writeString(getIconResource());
                    return true;
                case TRANSACTION_getTaskVersion:
                    reply.writeNoException();
                    reply.writeInt(getTaskVersion());
                    return true;
                case TRANSACTION_isSyncEnabled: {
                    boolean enabled = isSyncEnabled(data.readString());
                    reply.writeNoException();
                    reply.writeInt(enabled ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onSyncProgress: {
                    String account = data.readString();
                    onSyncProgress(account, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestSync:
                    requestSync(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_requestSyncLegacy: {
                    String account = data.readString();
                    requestSyncLegacy(account, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopSync:
                    stopSync(data.readString());
                    reply.writeNoException();
                    return true;
                default: {
                    boolean periodic = supportsPeriodicSync();
                    reply.writeNoException();
                    reply.writeInt(periodic ? 1 : 0);
                    return true;
                }
            }
        }
    }
}

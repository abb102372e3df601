/*
 * Defines a cross-process service contract for Exchange accounts, sync, mail, search, Oof and
 * device policy, together with the Binder plumbing that carries each call between processes. A
 * client gets an EasPimService from EasPimServiceStub.asInterface. Inside the service's own
 * process that is the service object itself; elsewhere it is EasPimServiceProxy, which writes the
 * interface token and the arguments into a Parcel, sends them under a transaction code and reads
 * back an exception status and the result. On the service side onTransact checks the token, reads
 * the arguments in the same order, calls the abstract method a subclass supplies and writes the
 * reply. The proxy's writes and onTransact's reads must stay in step, field for field and type for
 * type, or the service silently reads wrong values.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.android.mail.eassvc.provision.EASProvisionDoc;

import java.util.List;

/**
 * A concrete subclass of Stub serves each of these methods. A caller in another process reaches
 * them through EasPimServiceProxy. Every method declares RemoteException because the proxy's
 * transact and readException can throw it, even though a same-process call goes straight to the
 * implementation.
 */
public interface EasPimService extends IInterface {
    /**
     * The proxy sends a presence flag and the account, then the id, and returns the int the
     * service wrote back unchanged. A null account crosses as a lone flag 0 and reaches the
     * implementation as null.
     */
    int testServer(ExchangeAccount account, long accountId) throws RemoteException;

    /**
     * The array travels through writeStringArray and createStringArray. A null array therefore
     * reaches the service as null and an empty one as an empty array, so the implementation must
     * handle both.
     */
    void setDefaultSyncMailbox(long accountId, String[] serverIds) throws RemoteException;

    void stopAutoDiscover() throws RemoteException;

    /**
     * Only the callback's binder crosses the process. The service receives an EASEventCallback
     * rebuilt from that binder by EASEventCallback.Stub.asInterface, not the caller's object, so
     * identity checks on the service side must compare binders.
     */
    void registerCallback(EASEventCallback cb) throws RemoteException;

    void unregisterCallback(EASEventCallback cb) throws RemoteException;

    /**
     * Unlike updateAccount, this call carries no account id, only the nullable account parcel, so
     * the implementation has to work out which account it concerns from the account object alone.
     */
    void applyPolicy(ExchangeAccount account) throws RemoteException;

    String getMailboxRefreshing(long accountId) throws RemoteException;

    String getErrorMessage(long accountId, int folderType) throws RemoteException;

    void cancelMailOperation(long accountId, int folderType, String folderName) throws RemoteException;

    long getAccountId(String key) throws RemoteException;

    int getAccountCount() throws RemoteException;

    void applySSLCertificate(long accountId, String key) throws RemoteException;

    /**
     * The result crosses as a presence flag followed by an EASProvisionDoc parcel, so a null
     * returned by the service reaches the caller as null rather than as an empty document.
     */
    EASProvisionDoc getAggregatedProvisionDoc() throws RemoteException;

    EASAccountInfo getExchangeAccountInfo(long accountId) throws RemoteException;

    ExchangeAccount getAccountInfo(long accountId) throws RemoteException;

    void stopTestServer() throws RemoteException;

    void resetDevicePolicy() throws RemoteException;

    void cancelGALSearch() throws RemoteException;

    boolean deleteExchangeRemainDatas() throws RemoteException;

    /**
     * Every sync* method returns the boolean the service wrote as 1 or 0. The proxy turns any
     * nonzero reply into true.
     */
    boolean syncCalendar(long accountId) throws RemoteException;

    void cancelSearchGlobalMail(long accountId) throws RemoteException;

    void cancelErrorNotification(long accountId) throws RemoteException;

    void cancelSync(long accountId) throws RemoteException;

    void emptyFolderContents(long accountId, String accountUuid, boolean syncEnabled) throws RemoteException;

    boolean syncContacts(long accountId) throws RemoteException;

    void startSync(long accountId) throws RemoteException;

    boolean deleteExchangeAccount(long accountId) throws RemoteException;

    boolean isSupportSearchOnServer(long accountId) throws RemoteException;

    /**
     * The eight arguments travel as three longs, two strings and three ints, with the boolean
     * piggyback encoded as 1 or 0. The int the service returns comes back unchanged, so its
     * meaning is set entirely by the implementation.
     */
    int getAttachment(long accountId, long accountServerId, long mailboxId, String name, String syncKey, boolean piggyback, int delayseconds, int options) throws RemoteException;

    EASMailbox[] getMailboxes(long accountId) throws RemoteException;

    void cancelSyncSource(long accountId, int priority) throws RemoteException;

    void cancelOof(long accountId) throws RemoteException;

    void updateAccount(long accountId, ExchangeAccount account) throws RemoteException;

    void cancelSyncSourceByMode(long accountId, int provisionResult, int settingsResult) throws RemoteException;

    int submitOofRequest(long accountId, EASOofRequest param) throws RemoteException;

    EASOofResult getOofStatus(long accountId, String emailAddress) throws RemoteException;

    boolean isAnyAccountProvision() throws RemoteException;

    /**
     * Takes no account id, so the int it yields cannot depend on an account chosen by the caller.
     * The same holds for getErrorCode below.
     */
    int getProgressing() throws RemoteException;

    int getErrorCode() throws RemoteException;

    boolean isSyncSourceEnabled(long accountId, int feature) throws RemoteException;

    EASOptions getOptions(long accountId) throws RemoteException;

    void setOptions(long accountId, EASOptions options) throws RemoteException;

    int getScheduleOption(long accountId) throws RemoteException;

    boolean syncTasks(long accountId, boolean autoSync) throws RemoteException;

    Bundle getProvisionDoc(long accountId) throws RemoteException;

    boolean syncTasksWith(long accountId, boolean fullSync, Bundle settings) throws RemoteException;

    boolean syncContactsWith(long accountId, Bundle settings) throws RemoteException;

    boolean syncMail(long accountId) throws RemoteException;

    Bundle getAllowSchedulingStatus(long accountId) throws RemoteException;

    boolean isBusy(long accountId) throws RemoteException;

    boolean syncCalendarWith(long accountId, Bundle userInput) throws RemoteException;

    boolean syncMailWith(long accountId, Bundle accountInfo) throws RemoteException;

    boolean syncMailbox(long accountId, String folderId, Bundle settings) throws RemoteException;

    boolean syncMailboxes(long accountId, String[] folderIds, Bundle settings) throws RemoteException;

    void meetingResp(long accountId, String collectionServerId, String syncKey, int classType) throws RemoteException;

    /**
     * The parameters cross as long, string, string, int, long, int and a 1/0 int, in this order.
     * The service-side case 42 reads them in exactly that sequence.
     */
    int fetchMailItem(long accountId, String collectionId, String itemId, int response, long suid, int parentSuid, boolean reconcile) throws RemoteException;

    boolean isSyncSourceRunning(long accountId, int folderType) throws RemoteException;

    String[] getDefaultSyncMailboxes(long accountId) throws RemoteException;

    int sendMail(long accountId, long mailboxSuid) throws RemoteException;

    boolean moveItems(long accountId, EASMoveItems moveItems) throws RemoteException;

    EASGalSearchResult searchGal(String name, String range) throws RemoteException;

    EASMailSearchResult searchMail(EASMailSearchElement searchElem) throws RemoteException;

    boolean isAttachDownloading(long accountId, String serverId) throws RemoteException;

    boolean isSendingMail(long accountId) throws RemoteException;

    /**
     * The only method that returns a floating-point value. The proxy reads it with readDouble to
     * match the service's writeDouble; any other read width would misread the reply.
     */
    double getServerProtocol(long accountId) throws RemoteException;

    /**
     * The list is rebuilt element by element with EASLastSyncInfo.CREATOR on the caller's side. A
     * null list written by the service arrives as null, not as an empty list.
     */
    List<EASLastSyncInfo> getLastSyncInfos(long accountId) throws RemoteException;

    /**
     * Carries four plain strings and returns a nullable Bundle. Compared with verifyServer it
     * lacks only the trailing fifth string.
     */
    Bundle autoDiscover(String uri, String projection, String selection, String selectionArgs) throws RemoteException;

    Bundle verifyServer(String uri, String projection, String selection, String selectionArgs, String order) throws RemoteException;


    /** The binder base under its usual AIDL name. */
    public abstract class Stub extends EasPimServiceStub {
    }

    /**
     * Service-side base class. It is itself a Binder, so the service can hand it out as its
     * IBinder; onTransact unpacks each incoming call and dispatches it to the abstract method a
     * subclass implements. The static asInterface is the entry point clients use to turn a
     * received IBinder into an EasPimService.
     */
    public abstract class EasPimServiceStub extends Binder implements EasPimService {
        /**
         * The interface token every proxy call writes first and every onTransact case checks with
         * enforceInterface. Both processes must use the identical string. What counts is this
         * text, not the Java interface name, which differs from it.
         */
        private static final String DESCRIPTOR = "com.htc.android.mail.eassvc.pim.IEASService";
        /**
         * The transaction codes are listed in no particular order. Their values run from 1 to 68
         * with each number used exactly once. Only the number crosses the process, so renumbering
         * one on a single side sends calls to the wrong method without any error.
         */
        static final int TRANSACTION_syncContactsWith = 20;
        static final int TRANSACTION_startSync = 16;
        static final int TRANSACTION_syncMailWith = 24;
        static final int TRANSACTION_testServer = 2;
        static final int TRANSACTION_setDefaultSyncMailbox = 61;
        static final int TRANSACTION_stopAutoDiscover = 4;
        static final int TRANSACTION_getAccountInfo = 57;
        static final int TRANSACTION_getExchangeAccountInfo = 68;
        static final int TRANSACTION_getErrorCode = 8;
        static final int TRANSACTION_getErrorMessage = 7;
        static final int TRANSACTION_getDefaultSyncMailboxes = 62;
        static final int TRANSACTION_getLastSyncInfos = 10;
        static final int TRANSACTION_getAccountId = 1;
        static final int TRANSACTION_sendMail = 40;
        static final int TRANSACTION_getMailboxes = 63;
        static final int TRANSACTION_getOofStatus = 39;
        static final int TRANSACTION_getOptions = 11;
        static final int TRANSACTION_getAllowSchedulingStatus = 32;
        static final int TRANSACTION_getServerProtocol = 47;
        static final int TRANSACTION_getAggregatedProvisionDoc = 60;
        static final int TRANSACTION_getMailboxRefreshing = 53;
        static final int TRANSACTION_getProvisionDoc = 59;
        static final int TRANSACTION_getScheduleOption = 13;
        static final int TRANSACTION_getProgressing = 15;
        static final int TRANSACTION_getAccountCount = 58;
        static final int TRANSACTION_isAttachDownloading = 46;
        static final int TRANSACTION_isSendingMail = 33;
        static final int TRANSACTION_isSupportSearchOnServer = 65;
        static final int TRANSACTION_deleteExchangeAccount = 6;
        static final int TRANSACTION_isSyncSourceEnabled = 9;
        static final int TRANSACTION_isSyncSourceRunning = 55;
        static final int TRANSACTION_isBusy = 14;
        static final int TRANSACTION_syncMail = 23;
        static final int TRANSACTION_isAnyAccountProvision = 64;
        static final int TRANSACTION_syncCalendar = 18;
        static final int TRANSACTION_deleteExchangeRemainDatas = 5;
        static final int TRANSACTION_syncContacts = 17;
        static final int TRANSACTION_moveItems = 44;
        static final int TRANSACTION_cancelSearchGlobalMail = 35;
        static final int TRANSACTION_autoDiscover = 49;
        static final int TRANSACTION_verifyServer = 48;
        static final int TRANSACTION_applyPolicy = 54;
        static final int TRANSACTION_registerCallback = 51;
        static final int TRANSACTION_cancelGALSearch = 36;
        static final int TRANSACTION_cancelSync = 27;
        static final int TRANSACTION_syncCalendarWith = 21;
        static final int TRANSACTION_cancelErrorNotification = 30;
        static final int TRANSACTION_searchGal = 66;
        static final int TRANSACTION_searchMail = 34;
        static final int TRANSACTION_fetchMailItem = 42;
        static final int TRANSACTION_syncTasks = 19;
        static final int TRANSACTION_cancelMailOperation = 31;
        static final int TRANSACTION_setOptions = 12;
        static final int TRANSACTION_cancelSyncSource = 28;
        static final int TRANSACTION_emptyFolderContents = 45;
        static final int TRANSACTION_applySSLCertificate = 50;
        static final int TRANSACTION_resetDevicePolicy = 67;
        static final int TRANSACTION_stopTestServer = 3;
        static final int TRANSACTION_submitOofRequest = 38;
        static final int TRANSACTION_getAttachment = 41;
        static final int TRANSACTION_cancelOof = 37;
        static final int TRANSACTION_unregisterCallback = 52;
        static final int TRANSACTION_updateAccount = 56;
        static final int TRANSACTION_syncMailbox = 25;
        static final int TRANSACTION_syncMailboxes = 26;
        static final int TRANSACTION_syncTasksWith = 22;
        static final int TRANSACTION_meetingResp = 43;
        static final int TRANSACTION_cancelSyncSourceByMode = 29;

        /**
         * Client-side implementation used when the service lives in another process. Each method
         * marshals its arguments into a pooled Parcel, sends them through the wrapped binder under
         * the matching TRANSACTION_ code and unmarshals the reply. It keeps no state beyond the
         * binder.
         */
        private static class EasPimServiceProxy implements EasPimService {
            /**
             * The binder passed to asInterface. The constructor sets it once and every call goes
             * through it.
             */
            private IBinder remote;

            EasPimServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than the proxy, so code asking for the
                // binder gets the object that actually receives the transactions.
                return this.remote;
            }

            @Override
            public long getAccountId(String key) throws RemoteException {
                // Every proxy method follows this shape: obtain two parcels, write the token and
                // arguments, call transact, run readException, read the result, then recycle. The
                // returned value always comes from reply.readLong(); the initial 0 is overwritten
                // before any return.
                long res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written before any argument. onTransact calls
                    // enforceInterface first and rejects a parcel whose leading token does not
                    // equal DESCRIPTOR.
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeString(key);
                    // Flags 0 makes this a two-way call. transact blocks until the service's
                    // onTransact has written the reply, which is why even the void methods here
                    // wait for the service to finish.
                    this.remote.transact(TRANSACTION_getAccountId, data, reply, 0);
                    // readException consumes the status the service wrote with writeNoException.
                    // If the service side wrote an exception instead, it is rethrown here in the
                    // caller's thread before any result is read.
                    reply.readException();
                    res = reply.readLong();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int testServer(ExchangeAccount acc, long accountId) throws RemoteException {
                int res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    int i;
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    // A nullable parcelable is sent as an int flag: 1 followed by the object's
                    // fields, or a lone 0. onTransact can then tell null from an object before
                    // reading further. For a null account the data holds the token, 0 and then
                    // accountId.
                    if (acc != null) {
                        data.writeInt(1);
                        acc.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The id is written after the account, and case 2 reads it only after building
                    // the account. Swapping the two writes would make the service read the id's
                    // bytes as the flag and the account.
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_testServer, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    res = i;
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopTestServer() throws RemoteException {
                // Methods with no arguments and no result still send the token and read the reply.
                // A service-side exception therefore still surfaces here, and the call still waits
                // until stopTestServer has run on the service.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_stopTestServer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopAutoDiscover() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_stopAutoDiscover, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean deleteExchangeRemainDatas() throws RemoteException {
                // Boolean results start as true and are replaced by the reply. The service writes
                // 1 or 0, so a reply of 1 keeps true and a reply of 0 yields false. Any nonzero
                // int counts as true.
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_deleteExchangeRemainDatas, data, reply, 0);
                    reply.readException();
                    // The ternary keeps res when the int is nonzero. Because res is already true,
                    // this is the same as readInt() != 0; for example, a reply int of 0 makes the
                    // method return false.
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean deleteExchangeAccount(long accountId) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_deleteExchangeAccount, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getErrorMessage(long accountId, int folderType) throws RemoteException {
                String res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    // The folder type follows the id as an int. Case 7 passes data.readLong() and
                    // data.readInt() as call arguments, and Java's left-to-right argument
                    // evaluation makes the long read first, matching this order.
                    data.writeInt(folderType);
                    this.remote.transact(TRANSACTION_getErrorMessage, data, reply, 0);
                    reply.readException();
                    res = reply.readString();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getErrorCode() throws RemoteException {
                int res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getErrorCode, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSyncSourceEnabled(long accountId, int feature) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeInt(feature);
                    this.remote.transact(TRANSACTION_isSyncSourceEnabled, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<EASLastSyncInfo> getLastSyncInfos(long accountId) throws RemoteException {
                List<EASLastSyncInfo> res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getLastSyncInfos, data, reply, 0);
                    reply.readException();
                    // createTypedArrayList rebuilds each element with EASLastSyncInfo.CREATOR from
                    // what case 10 wrote with writeTypedList. A null list from the service arrives
                    // as null and an empty one as an empty list.
                    res = reply.createTypedArrayList(EASLastSyncInfo.CREATOR);
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public EASOptions getOptions(long accountId) throws RemoteException {
                EASOptions res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getOptions, data, reply, 0);
                    reply.readException();
                    // Nullable parcelable results use the same flag as arguments: case 11 writes 1
                    // and the object, or 0 alone. The proxy builds an EASOptions only when the
                    // flag is nonzero and otherwise returns null.
                    res = reply.readInt() != 0 ? EASOptions.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOptions(long accountId, EASOptions ops) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    // Same flag convention as testServer. Here the flag follows the account id,
                    // because that is the order onTransact reads them in.
                    if (ops != null) {
                        data.writeInt(1);
                        ops.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // After the token the data holds the long id, the flag and, when ops is
                    // present, its fields. Case 12 reads the long into _arg0 before looking at the
                    // flag.
                    this.remote.transact(TRANSACTION_setOptions, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getScheduleOption(long accountId) throws RemoteException {
                int res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getScheduleOption, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBusy(long accountId) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_isBusy, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getProgressing() throws RemoteException {
                int res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getProgressing, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startSync(long accountId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_startSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncContacts(long accountId) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_syncContacts, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncCalendar(long accountId) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_syncCalendar, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncTasks(long accountId, boolean autoSync) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    // The boolean crosses as an int, 1 for true and 0 for false. Case 19 reads it
                    // back with readInt() != 0, so autoSync true travels as 1 and arrives as true.
                    data.writeInt(autoSync ? 1 : 0);
                    this.remote.transact(TRANSACTION_syncTasks, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncContactsWith(long accountId, Bundle settings) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    // Bundles use the same presence flag as other parcelables. A null settings
                    // bundle sends only a 0 and the service receives null, which keeps it distinct
                    // from an empty bundle.
                    if (settings != null) {
                        data.writeInt(1);
                        settings.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_syncContactsWith, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncCalendarWith(long accountId, Bundle settings) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    if (settings != null) {
                        data.writeInt(1);
                        settings.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_syncCalendarWith, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncTasksWith(long accountId, boolean fullSync, Bundle settings) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    // The fullSync int comes before the bundle's presence flag, and case 22 reads
                    // the two ints in that order. For fullSync true and a null bundle, the data
                    // after the id is 1 followed by 0.
                    data.writeInt(fullSync ? 1 : 0);
                    if (settings != null) {
                        data.writeInt(1);
                        settings.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_syncTasksWith, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncMail(long accountId) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_syncMail, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncMailWith(long accountId, Bundle settings) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    if (settings != null) {
                        data.writeInt(1);
                        settings.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_syncMailWith, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncMailbox(long accountId, String id, Bundle settings) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    // A null folder id travels as a null string and reaches syncMailbox as null.
                    // The string sits between the id and the bundle flag, matching case 25's read
                    // order.
                    data.writeString(id);
                    if (settings != null) {
                        data.writeInt(1);
                        settings.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_syncMailbox, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean syncMailboxes(long accountId, String[] ids, Bundle settings) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    // writeStringArray writes the length and then each string. Case 26 rebuilds
                    // the array with createStringArray before reading the bundle flag, so a
                    // two-element array is followed by its two strings and only then by the flag.
                    data.writeStringArray(ids);
                    if (settings != null) {
                        data.writeInt(1);
                        settings.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_syncMailboxes, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelSync(long accountId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_cancelSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelSyncSource(long accountId, int priority) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeInt(priority);
                    this.remote.transact(TRANSACTION_cancelSyncSource, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelSyncSourceByMode(long accountId, int provisionResult, int settingsResult)
                    throws RemoteException {
                // The two ints are written in parameter order and case 29 reads them in the same
                // order. Swapping provisionResult and settingsResult on one side only would hand
                // each value to the other parameter with no error.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeInt(provisionResult);
                    data.writeInt(settingsResult);
                    this.remote.transact(TRANSACTION_cancelSyncSourceByMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelErrorNotification(long accountId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_cancelErrorNotification, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelMailOperation(long accountId, int ftype, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeInt(ftype);
                    data.writeString(name);
                    this.remote.transact(TRANSACTION_cancelMailOperation, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getAllowSchedulingStatus(long accountId) throws RemoteException {
                Bundle res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getAllowSchedulingStatus, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSendingMail(long accountId) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_isSendingMail, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public EASMailSearchResult searchMail(EASMailSearchElement srch) throws RemoteException {
                EASMailSearchResult res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    if (srch != null) {
                        data.writeInt(1);
                        srch.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_searchMail, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? EASMailSearchResult.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelSearchGlobalMail(long accountId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_cancelSearchGlobalMail, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelGALSearch() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_cancelGALSearch, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelOof(long accountId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_cancelOof, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int submitOofRequest(long accountId, EASOofRequest oofRequest)
                    throws RemoteException {
                // The request goes after the id with the presence flag. The int reply is returned
                // unchanged, so a null request is not rejected here and reaches the service as
                // null.
                int res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    if (oofRequest != null) {
                        data.writeInt(1);
                        oofRequest.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_submitOofRequest, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public EASOofResult getOofStatus(long accountId, String emailAddress)
                    throws RemoteException {
                // The e-mail address follows the id as a string. The reply is a flagged
                // EASOofResult, and a 0 flag yields null.
                EASOofResult res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeString(emailAddress);
                    this.remote.transact(TRANSACTION_getOofStatus, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? EASOofResult.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int sendMail(long accountId, long mailboxSuid) throws RemoteException {
                // Two longs travel in parameter order; case 40 reads them with two readLong calls.
                // Swapping them on one side only would swap the id and the mailbox suid.
                int res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeLong(mailboxSuid);
                    this.remote.transact(TRANSACTION_sendMail, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAttachment(long accountId, long accountServerId, long mailboxId,
                    String name, String syncKey, boolean piggyback, int delayseconds, int options)
                    throws RemoteException {
                int res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeLong(accountServerId);
                    data.writeLong(mailboxId);
                    data.writeString(name);
                    data.writeString(syncKey);
                    // piggyback becomes 1 or 0. For example, piggyback true, delayseconds 30 and
                    // options 2 are written as the ints 1, 30 and 2. Case 41 reads them back as
                    // true, 30 and 2.
                    data.writeInt(piggyback ? 1 : 0);
                    data.writeInt(delayseconds);
                    data.writeInt(options);
                    this.remote.transact(TRANSACTION_getAttachment, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int fetchMailItem(long accountId, String name, String itemServerId, int action,
                    long suid, int parentSuid, boolean deleteSrc) throws RemoteException {
                // The layout is long, string, string, int, long, int, int. The long suid sits
                // between two ints, so changing a single type on one side shifts every later read.
                int res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeString(name);
                    data.writeString(itemServerId);
                    data.writeInt(action);
                    data.writeLong(suid);
                    data.writeInt(parentSuid);
                    // deleteSrc is converted to 1 or 0 here, and case 42 turns it back into a
                    // boolean with readInt() != 0.
                    int i = deleteSrc ? 1 : 0;
                    data.writeInt(i);
                    this.remote.transact(TRANSACTION_fetchMailItem, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void meetingResp(long accountId, String serverId, String syncKey, int classtype)
                    throws RemoteException {
                // Writes long, string, string and int, matching case 43's reads. The method
                // returns nothing but still blocks until the service has handled the response.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeString(serverId);
                    data.writeString(syncKey);
                    data.writeInt(classtype);
                    this.remote.transact(TRANSACTION_meetingResp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean moveItems(long accountId, EASMoveItems items) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    // The EASMoveItems object uses the presence flag after the id. A null
                    // moveItems reaches the service as null, and the boolean reply follows the
                    // usual 1/0 convention.
                    if (items != null) {
                        data.writeInt(1);
                        items.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_moveItems, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void emptyFolderContents(long accountId, String serverId, boolean enabled)
                    throws RemoteException {
                // i starts at 0 and becomes 1 only when enabled is true, the same 1/0 encoding
                // used by the other boolean arguments. Case 45 decodes it with readInt() != 0.
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeString(serverId);
                    if (enabled) {
                        i = 1;
                    }
                    data.writeInt(i);
                    this.remote.transact(TRANSACTION_emptyFolderContents, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAttachDownloading(long accountId, String serverId) throws RemoteException {
                // The server id string follows the account id. Case 46 reads long then string, and
                // the boolean reply follows the 1/0 convention.
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeString(serverId);
                    this.remote.transact(TRANSACTION_isAttachDownloading, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public double getServerProtocol(long accountId) throws RemoteException {
                double res = 0.0d;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getServerProtocol, data, reply, 0);
                    reply.readException();
                    // readDouble reads the eight bytes case 47 wrote with writeDouble. Reading
                    // them as an int or a long would return a meaningless number.
                    res = reply.readDouble();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public Bundle verifyServer(String collection, String projection, String selection, String selectionArgs, String orderby)
                    throws RemoteException {
                Bundle res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    // The five strings are written in parameter order, and case 48 reads five
                    // strings in the same order. Each may be null on its own and still land in its
                    // own parameter.
                    data.writeString(collection);
                    data.writeString(projection);
                    data.writeString(selection);
                    data.writeString(selectionArgs);
                    data.writeString(orderby);
                    this.remote.transact(TRANSACTION_verifyServer, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle autoDiscover(String collection, String projection, String selection, String selectionArgs)
                    throws RemoteException {
                Bundle res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Four strings, one fewer than verifyServer. Case 49 reads exactly four, so
                    // adding a fifth write here alone would leave it unread.
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeString(collection);
                    data.writeString(projection);
                    data.writeString(selection);
                    data.writeString(selectionArgs);
                    this.remote.transact(TRANSACTION_autoDiscover, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void applySSLCertificate(long accountId, String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The id and the key string travel in that order. Case 50 reads the long into
                    // _arg010 first, then passes readString as the second argument.
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeString(key);
                    this.remote.transact(TRANSACTION_applySSLCertificate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(EASEventCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise its binder is written,
                    // so the service receives a handle to the caller's callback object rather than
                    // a copy of its state.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(EASEventCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    // Sends the same binder that registerCallback sent for this callback. A
                    // service that matches callbacks by binder can therefore find the earlier
                    // registration.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getMailboxRefreshing(long accountId) throws RemoteException {
                // The reply holds a single string, which may be null. readString returns exactly
                // what case 53 wrote.
                String res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getMailboxRefreshing, data, reply, 0);
                    reply.readException();
                    res = reply.readString();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void applyPolicy(ExchangeAccount acc) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    // applyPolicy sends only the account, with no id. The flag convention is
                    // the same as in testServer.
                    if (acc != null) {
                        data.writeInt(1);
                        acc.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The data holds only the token, the flag and the account fields. Case 54
                    // reads them without a preceding long, unlike case 56.
                    this.remote.transact(TRANSACTION_applyPolicy, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSyncSourceRunning(long accountId, int ftype) throws RemoteException {
                // The folder type follows the id as an int, the same layout as isSyncSourceEnabled
                // but under code 55.
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeInt(ftype);
                    this.remote.transact(TRANSACTION_isSyncSourceRunning, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateAccount(long accountId, ExchangeAccount acc) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    // The account id comes first, then the nullable account. This is the reverse
                    // of testServer's order.
                    if (acc != null) {
                        data.writeInt(1);
                        acc.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // After the token the data holds the long id, the flag and the optional
                    // account. Case 56 reads _arg011 before the flag.
                    this.remote.transact(TRANSACTION_updateAccount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ExchangeAccount getAccountInfo(long accountId) throws RemoteException {
                // The account comes back flagged. A 0 flag means the service returned null, and
                // the caller must handle that rather than expect an empty ExchangeAccount.
                ExchangeAccount res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getAccountInfo, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? ExchangeAccount.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAccountCount() throws RemoteException {
                int res = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getAccountCount, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getProvisionDoc(long accountId) throws RemoteException {
                // Returns a flagged Bundle for one account. getAggregatedProvisionDoc below
                // returns a typed EASProvisionDoc and takes no id.
                Bundle res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getProvisionDoc, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public EASProvisionDoc getAggregatedProvisionDoc() throws RemoteException {
                // No id is sent, so the document the service returns is not chosen by an account
                // argument. A 0 flag yields null.
                EASProvisionDoc res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getAggregatedProvisionDoc, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? EASProvisionDoc.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDefaultSyncMailbox(long accountId, String[] ids) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeStringArray(ids);
                    this.remote.transact(TRANSACTION_setDefaultSyncMailbox, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] getDefaultSyncMailboxes(long accountId) throws RemoteException {
                String[] res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getDefaultSyncMailboxes, data, reply, 0);
                    reply.readException();
                    res = reply.createStringArray();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public EASMailbox[] getMailboxes(long accountId) throws RemoteException {
                EASMailbox[] res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getMailboxes, data, reply, 0);
                    reply.readException();
                    res = reply.createTypedArray(EASMailbox.CREATOR);
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAnyAccountProvision() throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_isAnyAccountProvision, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSupportSearchOnServer(long accountId) throws RemoteException {
                boolean res = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_isSupportSearchOnServer, data, reply, 0);
                    reply.readException();
                    boolean z = reply.readInt() != 0 ? res : false;
                    res = z;
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public EASGalSearchResult searchGal(String query, String range) throws RemoteException {
                EASGalSearchResult res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeString(query);
                    data.writeString(range);
                    this.remote.transact(TRANSACTION_searchGal, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? EASGalSearchResult.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resetDevicePolicy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_resetDevicePolicy, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public EASAccountInfo getExchangeAccountInfo(long accountId) throws RemoteException {
                EASAccountInfo res = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(EasPimServiceStub.DESCRIPTOR);
                    data.writeLong(accountId);
                    this.remote.transact(TRANSACTION_getExchangeAccountInfo, data, reply, 0);
                    reply.readException();
                    res = reply.readInt() != 0 ? EASAccountInfo.CREATOR.createFromParcel(reply) : null;
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in the
         * same process returns it and asInterface can skip the proxy.
         */
        public EasPimServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns an IBinder into an EasPimService. It returns null for a null binder, the object
         * itself when it lives in this process and implements the interface, and a new
         * EasPimServiceProxy otherwise.
         */
        public static EasPimService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object registered by attachInterface only when the
            // binder is local. For a binder from another process it gives null, which leads to the
            // proxy branch.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof EasPimService)) {
                // A new proxy is built on each call, so two calls with the same remote binder give
                // two different proxy objects that talk to the same service.
                return new EasPimServiceProxy(obj);
            }
            // A same-process caller gets the service object itself. Its calls then run directly on
            // the caller's thread, with no parcels and no transaction.
            return (EasPimService) iin;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so passing it out gives other processes a handle to this
            // object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each case checks the token, reads the arguments in the proxy's write order, calls
            // the implementation and writes the exception status followed by any result. Returning
            // true tells Binder that the code was handled.
            switch (code) {
                case TRANSACTION_getAccountId /*1*/:
                    // enforceInterface reads the token the proxy wrote first and throws if it does
                    // not equal DESCRIPTOR. No argument is read from a parcel with the wrong
                    // token.
                    data.enforceInterface(DESCRIPTOR);
                    long _result = getAccountId(data.readString());
                    // writeNoException must come before the result, because the proxy calls
                    // readException before reading any value. If getAccountId throws, this line is
                    // never reached and the exception leaves onTransact.
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                case TRANSACTION_testServer /*2*/:
                    ExchangeAccount exchangeAccount;
                    data.enforceInterface(DESCRIPTOR);
                    // The flag decides whether an account follows. Only when it is nonzero does
                    // CREATOR consume the account's fields, leaving the long id as the next value
                    // to read.
                    if (data.readInt() != 0) {
                        exchangeAccount = ExchangeAccount.CREATOR
                                .createFromParcel(data);
                    } else {
                        exchangeAccount = null;
                    }
                    // exchangeAccount has already been read, so data.readLong() here picks up the
                    // id written after the account, in the proxy's order.
                    int _result2 = testServer(exchangeAccount, data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                case TRANSACTION_stopTestServer /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    stopTestServer();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopAutoDiscover /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    stopAutoDiscover();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_deleteExchangeRemainDatas /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result3 = deleteExchangeRemainDatas();
                    reply.writeNoException();
                    // The boolean is written as 1 or 0, which the proxy turns back into true or
                    // false with its nonzero test.
                    reply.writeInt(_result3 ? 1 : 0);
                    return true;
                case TRANSACTION_deleteExchangeAccount /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result4 = deleteExchangeAccount(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case TRANSACTION_getErrorMessage /*7*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates call arguments left to right, so readLong runs before readInt
                    // and consumes the values in the order the proxy wrote them.
                    String _result5 = getErrorMessage(data.readLong(), data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result5);
                    return true;
                case TRANSACTION_getErrorCode /*8*/:
                    data.enforceInterface(DESCRIPTOR);
                    int _result6 = getErrorCode();
                    reply.writeNoException();
                    reply.writeInt(_result6);
                    return true;
                case TRANSACTION_isSyncSourceEnabled /*9*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result7 = isSyncSourceEnabled(data.readLong(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result7 ? 1 : 0);
                    return true;
                case TRANSACTION_getLastSyncInfos /*10*/:
                    data.enforceInterface(DESCRIPTOR);
                    List<EASLastSyncInfo> _result8 = getLastSyncInfos(data.readLong());
                    reply.writeNoException();
                    // writeTypedList writes the size and then each element. The proxy's
                    // createTypedArrayList expects that layout with EASLastSyncInfo elements.
                    reply.writeTypedList(_result8);
                    return true;
                case TRANSACTION_getOptions /*11*/:
                    data.enforceInterface(DESCRIPTOR);
                    EASOptions _result9 = getOptions(data.readLong());
                    reply.writeNoException();
                    if (_result9 != null) {
                        reply.writeInt(1);
                        // Results are written with flag 1, Parcelable's return-value flag, while
                        // the proxy writes arguments with 0. How the flag is used is up to each
                        // type's writeToParcel.
                        _result9.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_setOptions /*12*/:
                    EASOptions eASOptions;
                    data.enforceInterface(DESCRIPTOR);
                    // The id is read into _arg0 before the flag because the proxy wrote the long
                    // first. Reading the flag first would take part of the long as the flag.
                    long _arg0 = data.readLong();
                    if (data.readInt() != 0) {
                        eASOptions = EASOptions.CREATOR.createFromParcel(data);
                    } else {
                        eASOptions = null;
                    }
                    setOptions(_arg0, eASOptions);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getScheduleOption /*13*/:
                    data.enforceInterface(DESCRIPTOR);
                    int _result10 = getScheduleOption(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result10);
                    return true;
                case TRANSACTION_isBusy /*14*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result11 = isBusy(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result11 ? 1 : 0);
                    return true;
                case TRANSACTION_getProgressing /*15*/:
                    data.enforceInterface(DESCRIPTOR);
                    int _result12 = getProgressing();
                    reply.writeNoException();
                    reply.writeInt(_result12);
                    return true;
                case TRANSACTION_startSync /*16*/:
                    data.enforceInterface(DESCRIPTOR);
                    startSync(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_syncContacts /*17*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result13 = syncContacts(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result13 ? 1 : 0);
                    return true;
                case TRANSACTION_syncCalendar /*18*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result14 = syncCalendar(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result14 ? 1 : 0);
                    return true;
                case TRANSACTION_syncTasks /*19*/:
                    data.enforceInterface(DESCRIPTOR);
                    // readInt() != 0 decodes the proxy's 1/0 encoding, so any nonzero int becomes
                    // true.
                    boolean _result15 = syncTasks(data.readLong(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result15 ? 1 : 0);
                    return true;
                case TRANSACTION_syncContactsWith /*20*/:
                    Bundle bundle;
                    data.enforceInterface(DESCRIPTOR);
                    // The id is read into a local before the flag and bundle, keeping the reads in
                    // the proxy's write order even though the call takes them as separate
                    // arguments.
                    long _arg02 = data.readLong();
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    boolean _result16 = syncContactsWith(_arg02, bundle);
                    reply.writeNoException();
                    reply.writeInt(_result16 ? 1 : 0);
                    return true;
                case TRANSACTION_syncCalendarWith /*21*/:
                    Bundle bundle2;
                    data.enforceInterface(DESCRIPTOR);
                    long _arg03 = data.readLong();
                    if (data.readInt() != 0) {
                        bundle2 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle2 = null;
                    }
                    boolean _result17 = syncCalendarWith(_arg03, bundle2);
                    reply.writeNoException();
                    reply.writeInt(_result17 ? 1 : 0);
                    return true;
                case TRANSACTION_syncTasksWith /*22*/:
                    Bundle bundle3;
                    data.enforceInterface(DESCRIPTOR);
                    long _arg04 = data.readLong();
                    // z holds fullSync from the first int, and the next readInt is the bundle's
                    // presence flag. The two ints must be read in this order.
                    boolean z = data.readInt() != 0;
                    if (data.readInt() != 0) {
                        bundle3 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle3 = null;
                    }
                    boolean _result18 = syncTasksWith(_arg04, z, bundle3);
                    reply.writeNoException();
                    reply.writeInt(_result18 ? 1 : 0);
                    return true;
                case TRANSACTION_syncMail /*23*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result19 = syncMail(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result19 ? 1 : 0);
                    return true;
                case TRANSACTION_syncMailWith /*24*/:
                    Bundle bundle4;
                    data.enforceInterface(DESCRIPTOR);
                    long _arg05 = data.readLong();
                    if (data.readInt() != 0) {
                        bundle4 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle4 = null;
                    }
                    boolean _result20 = syncMailWith(_arg05, bundle4);
                    reply.writeNoException();
                    reply.writeInt(_result20 ? 1 : 0);
                    return true;
                case TRANSACTION_syncMailbox /*25*/:
                    Bundle bundle5;
                    data.enforceInterface(DESCRIPTOR);
                    long _arg06 = data.readLong();
                    // The folder id string is read between the long and the bundle flag, as
                    // syncMailbox in the proxy wrote it.
                    String _arg1 = data.readString();
                    if (data.readInt() != 0) {
                        bundle5 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle5 = null;
                    }
                    boolean _result21 = syncMailbox(_arg06, _arg1, bundle5);
                    reply.writeNoException();
                    reply.writeInt(_result21 ? 1 : 0);
                    return true;
                case TRANSACTION_syncMailboxes /*26*/:
                    Bundle bundle6;
                    data.enforceInterface(DESCRIPTOR);
                    long _arg07 = data.readLong();
                    // createStringArray consumes the length and all the strings before the bundle
                    // flag is read. A null array written by the proxy comes back as null.
                    String[] _arg12 = data.createStringArray();
                    if (data.readInt() != 0) {
                        bundle6 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle6 = null;
                    }
                    boolean _result22 = syncMailboxes(_arg07, _arg12, bundle6);
                    reply.writeNoException();
                    reply.writeInt(_result22 ? 1 : 0);
                    return true;
                case TRANSACTION_cancelSync /*27*/:
                    data.enforceInterface(DESCRIPTOR);
                    cancelSync(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelSyncSource /*28*/:
                    data.enforceInterface(DESCRIPTOR);
                    cancelSyncSource(data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelSyncSourceByMode /*29*/:
                    data.enforceInterface(DESCRIPTOR);
                    // readLong and then two readInt calls, in argument order, hand provisionResult
                    // and settingsResult to the same parameters the proxy took them from.
                    cancelSyncSourceByMode(data.readLong(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelErrorNotification /*30*/:
                    data.enforceInterface(DESCRIPTOR);
                    cancelErrorNotification(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelMailOperation /*31*/:
                    data.enforceInterface(DESCRIPTOR);
                    cancelMailOperation(data.readLong(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getAllowSchedulingStatus /*32*/:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result23 = getAllowSchedulingStatus(data.readLong());
                    reply.writeNoException();
                    if (_result23 != null) {
                        reply.writeInt(1);
                        _result23.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_isSendingMail /*33*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result24 = isSendingMail(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result24 ? 1 : 0);
                    return true;
                case TRANSACTION_searchMail /*34*/:
                    EASMailSearchElement eASMailSearchElement;
                    data.enforceInterface(DESCRIPTOR);
                    // The search element is rebuilt only when the flag is nonzero. A 0 flag passes
                    // null to searchMail.
                    if (data.readInt() != 0) {
                        eASMailSearchElement = EASMailSearchElement.CREATOR
                                .createFromParcel(data);
                    } else {
                        eASMailSearchElement = null;
                    }
                    EASMailSearchResult _result25 = searchMail(eASMailSearchElement);
                    reply.writeNoException();
                    if (_result25 != null) {
                        reply.writeInt(1);
                        _result25.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_cancelSearchGlobalMail /*35*/:
                    data.enforceInterface(DESCRIPTOR);
                    cancelSearchGlobalMail(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelGALSearch /*36*/:
                    data.enforceInterface(DESCRIPTOR);
                    cancelGALSearch();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelOof /*37*/:
                    data.enforceInterface(DESCRIPTOR);
                    cancelOof(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_submitOofRequest /*38*/:
                    EASOofRequest eASOofRequest;
                    data.enforceInterface(DESCRIPTOR);
                    long _arg08 = data.readLong();
                    if (data.readInt() != 0) {
                        eASOofRequest = EASOofRequest.CREATOR
                                .createFromParcel(data);
                    } else {
                        eASOofRequest = null;
                    }
                    // The request is built after the id has been read into _arg08; the int result
                    // goes back unchanged after the exception status.
                    int _result26 = submitOofRequest(_arg08, eASOofRequest);
                    reply.writeNoException();
                    reply.writeInt(_result26);
                    return true;
                case TRANSACTION_getOofStatus /*39*/:
                    data.enforceInterface(DESCRIPTOR);
                    EASOofResult _result27 = getOofStatus(data.readLong(), data.readString());
                    reply.writeNoException();
                    if (_result27 != null) {
                        reply.writeInt(1);
                        _result27.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_sendMail /*40*/:
                    data.enforceInterface(DESCRIPTOR);
                    int _result28 = sendMail(data.readLong(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result28);
                    return true;
                case TRANSACTION_getAttachment /*41*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The eight reads run left to right, matching the proxy's three longs, two
                    // strings and three ints. The first of the three ints is decoded to the
                    // piggyback boolean.
                    int _result29 = getAttachment(data.readLong(), data.readLong(),
                            data.readLong(), data.readString(), data.readString(),
                            data.readInt() != 0, data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result29);
                    return true;
                case TRANSACTION_fetchMailItem /*42*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The reads match fetchMailItem's writes, including the int parentSuid
                    // between the long suid and the boolean.
                    int _result30 = fetchMailItem(data.readLong(), data.readString(),
                            data.readString(), data.readInt(), data.readLong(), data.readInt(),
                            data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result30);
                    return true;
                case TRANSACTION_meetingResp /*43*/:
                    data.enforceInterface(DESCRIPTOR);
                    meetingResp(data.readLong(), data.readString(), data.readString(),
                            data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_moveItems /*44*/:
                    EASMoveItems eASMoveItems;
                    data.enforceInterface(DESCRIPTOR);
                    long _arg09 = data.readLong();
                    if (data.readInt() != 0) {
                        eASMoveItems = EASMoveItems.CREATOR.createFromParcel(data);
                    } else {
                        eASMoveItems = null;
                    }
                    // _arg09 is read before the flag, mirroring the proxy, which writes the id
                    // before the EASMoveItems presence flag.
                    boolean _result31 = moveItems(_arg09, eASMoveItems);
                    reply.writeNoException();
                    reply.writeInt(_result31 ? 1 : 0);
                    return true;
                case TRANSACTION_emptyFolderContents /*45*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The third read decodes the 1/0 int the proxy derived from its boolean
                    // parameter.
                    emptyFolderContents(data.readLong(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isAttachDownloading /*46*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result32 = isAttachDownloading(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result32 ? 1 : 0);
                    return true;
                case TRANSACTION_getServerProtocol /*47*/:
                    data.enforceInterface(DESCRIPTOR);
                    double _result33 = getServerProtocol(data.readLong());
                    reply.writeNoException();
                    // writeDouble matches the proxy's readDouble, so the protocol value keeps its
                    // fractional part across the process.
                    reply.writeDouble(_result33);
                    return true;
                case TRANSACTION_verifyServer /*48*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Five readString calls in argument order match the five strings the proxy
                    // wrote, null ones included.
                    Bundle _result34 = verifyServer(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result34 != null) {
                        reply.writeInt(1);
                        _result34.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_autoDiscover /*49*/:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result35 = autoDiscover(data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result35 != null) {
                        reply.writeInt(1);
                        _result35.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_applySSLCertificate /*50*/:
                    data.enforceInterface(DESCRIPTOR);
                    long _arg010 = data.readLong();
                    // The id is read into _arg010 first so the following readString gets the key
                    // string that the proxy wrote after it.
                    this.applySSLCertificate(_arg010, data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback /*51*/:
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder returns the binder the proxy wrote, and
                    // EASEventCallback.Stub.asInterface wraps it so the service can call back into
                    // the client.
                    registerCallback(EASEventCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback /*52*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The binder is wrapped the same way as in registerCallback, so the
                    // implementation receives an EASEventCallback built from the same binder the
                    // client registered.
                    unregisterCallback(EASEventCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getMailboxRefreshing /*53*/:
                    data.enforceInterface(DESCRIPTOR);
                    String _result36 = getMailboxRefreshing(data.readLong());
                    reply.writeNoException();
                    reply.writeString(_result36);
                    return true;
                case TRANSACTION_applyPolicy /*54*/:
                    ExchangeAccount exchangeAccount2;
                    data.enforceInterface(DESCRIPTOR);
                    // Case 54 starts with the flag because applyPolicy's proxy writes no id.
                    // Reading a long here would break the account's layout.
                    if (data.readInt() != 0) {
                        exchangeAccount2 = ExchangeAccount.CREATOR
                                .createFromParcel(data);
                    } else {
                        exchangeAccount2 = null;
                    }
                    applyPolicy(exchangeAccount2);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isSyncSourceRunning /*55*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result37 = isSyncSourceRunning(data.readLong(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result37 ? 1 : 0);
                    return true;
                case TRANSACTION_updateAccount /*56*/:
                    ExchangeAccount exchangeAccount3;
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike case 54, the id comes first here, so _arg011 is read before the flag.
                    long _arg011 = data.readLong();
                    if (data.readInt() != 0) {
                        exchangeAccount3 = ExchangeAccount.CREATOR
                                .createFromParcel(data);
                    } else {
                        exchangeAccount3 = null;
                    }
                    updateAccount(_arg011, exchangeAccount3);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getAccountInfo /*57*/:
                    data.enforceInterface(DESCRIPTOR);
                    ExchangeAccount _result38 = getAccountInfo(data.readLong());
                    reply.writeNoException();
                    if (_result38 != null) {
                        reply.writeInt(1);
                        _result38.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getAccountCount /*58*/:
                    data.enforceInterface(DESCRIPTOR);
                    int _result39 = getAccountCount();
                    reply.writeNoException();
                    reply.writeInt(_result39);
                    return true;
                case TRANSACTION_getProvisionDoc /*59*/:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result40 = getProvisionDoc(data.readLong());
                    reply.writeNoException();
                    if (_result40 != null) {
                        reply.writeInt(1);
                        _result40.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getAggregatedProvisionDoc /*60*/:
                    data.enforceInterface(DESCRIPTOR);
                    EASProvisionDoc _result41 = getAggregatedProvisionDoc();
                    reply.writeNoException();
                    if (_result41 != null) {
                        reply.writeInt(1);
                        _result41.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_setDefaultSyncMailbox /*61*/:
                    data.enforceInterface(DESCRIPTOR);
                    long _arg012 = data.readLong();
                    // The long is read into _arg012 before createStringArray, matching
                    // setDefaultSyncMailbox's write order.
                    this.setDefaultSyncMailbox(_arg012, data.createStringArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getDefaultSyncMailboxes /*62*/:
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result42 = getDefaultSyncMailboxes(data.readLong());
                    reply.writeNoException();
                    reply.writeStringArray(_result42);
                    return true;
                case TRANSACTION_getMailboxes /*63*/:
                    data.enforceInterface(DESCRIPTOR);
                    EASMailbox[] _result43 = getMailboxes(data.readLong());
                    reply.writeNoException();
                    // writeTypedArray writes the length and each EASMailbox with flag 1, the
                    // layout the proxy's createTypedArray reads.
                    reply.writeTypedArray(_result43, 1);
                    return true;
                case TRANSACTION_isAnyAccountProvision /*64*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result44 = isAnyAccountProvision();
                    reply.writeNoException();
                    reply.writeInt(_result44 ? 1 : 0);
                    return true;
                case TRANSACTION_isSupportSearchOnServer /*65*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result45 = isSupportSearchOnServer(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result45 ? 1 : 0);
                    return true;
                case TRANSACTION_searchGal /*66*/:
                    data.enforceInterface(DESCRIPTOR);
                    EASGalSearchResult _result46 = searchGal(data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result46 != null) {
                        reply.writeInt(1);
                        _result46.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_resetDevicePolicy /*67*/:
                    data.enforceInterface(DESCRIPTOR);
                    resetDevicePolicy();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getExchangeAccountInfo /*68*/:
                    data.enforceInterface(DESCRIPTOR);
                    EASAccountInfo _result47 = getExchangeAccountInfo(data.readLong());
                    reply.writeNoException();
                    if (_result47 != null) {
                        reply.writeInt(1);
                        _result47.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                // This code is answered without enforceInterface: the reply holds only the
                // descriptor string, letting a client ask which interface this binder serves.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any code not listed above goes to Binder's own onTransact, so an unknown
                    // number does not reach any method of this interface.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

/*
 * Defines a Binder interface with four calls: account listing, a search by account name and
 * string, a sync start, and recipient resolution. Stub.onTransact handles incoming transactions.
 * It checks the interface token, reads the arguments in declaration order and calls the matching
 * abstract method. It then writes a no-exception marker and the result. Nullable Parcelable
 * results and arguments are framed by an int flag, 1 for present and 0 for null.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Bundle;

public interface IEASSvc extends android.os.IInterface
{
public static abstract class Stub extends android.os.Binder implements com.htc.lib1.HtcEasPim.eas.IEASSvc
{
private static final java.lang.String DESCRIPTOR = "com.htc.lib1.HtcEasPim.eas.IEASSvc";
public Stub()
{
// attachInterface lets queryLocalInterface return this object for the descriptor, so callers in
// the same process skip parceling.
this.attachInterface(this, DESCRIPTOR);
}
public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
// Answers with the descriptor so a remote caller can check which interface this binder implements.
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_getAccounts:
{
data.enforceInterface(DESCRIPTOR);
android.os.Bundle[] _result = this.getAccounts();
reply.writeNoException();
// writeTypedArray writes the length, or -1 for a null array, then a presence flag before each
// element.
reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
return true;
}
case TRANSACTION_searchGal:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _arg1;
_arg1 = data.readString();
com.htc.lib1.HtcEasPim.eas.EASGalSearchResult _result = this.searchGal(_arg0, _arg1);
reply.writeNoException();
if ((_result!=null)) {
reply.writeInt(1);
_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
}
else {
reply.writeInt(0);
}
return true;
}
case TRANSACTION_startSync:
{
data.enforceInterface(DESCRIPTOR);
long _arg0;
_arg0 = data.readLong();
long _arg1;
_arg1 = data.readLong();
int _arg2;
_arg2 = data.readInt();
Bundle _arg3;
// The Bundle argument is optional, and a leading 0 means the caller passed null.
if ((0!=data.readInt())) {
_arg3 = android.os.Bundle.CREATOR.createFromParcel(data);
}
else {
_arg3 = null;
}
int _result = this.startSync(_arg0, _arg1, _arg2, _arg3);
reply.writeNoException();
reply.writeInt(_result);
return true;
}
case TRANSACTION_resolveRecipients:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String[] _arg1;
_arg1 = data.createStringArray();
long _arg2;
_arg2 = data.readLong();
long _arg3;
_arg3 = data.readLong();
com.htc.lib1.HtcEasPim.eas.EASResolveRecipientsResult _result = this.resolveRecipients(_arg0, _arg1, _arg2, _arg3);
reply.writeNoException();
if ((_result!=null)) {
reply.writeInt(1);
_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
}
else {
reply.writeInt(0);
}
return true;
}
}
// Unknown codes fall back to Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
/**
 * Codes are offsets from FIRST_CALL_TRANSACTION, so this numbering must match the codes the caller
 * sends.
 */
static final int TRANSACTION_getAccounts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_searchGal = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_startSync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_resolveRecipients = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
}
public android.os.Bundle[] getAccounts();
public com.htc.lib1.HtcEasPim.eas.EASGalSearchResult searchGal(java.lang.String accountName, java.lang.String searchString);
public int startSync(long accountId, long folderId, int flags, Bundle paramBundle);
public com.htc.lib1.HtcEasPim.eas.EASResolveRecipientsResult resolveRecipients(java.lang.String accountName, java.lang.String[] recipients, long size, long complete);
}

/*
 * A unit of work handed to the mail service, made Parcelable so it can be written to and read from
 * a Parcel. Each new request gets a random UUID as requestId, which drives equals and hashCode, so
 * a request read back from a parcel equals its source. It records the collections it was added to.
 * cancel marks it cancelled, notifies the cancel listener, removes it from each of those
 * collections and then tells the callback. Only copy, extras, urgent, accountId, showProgress,
 * serviceBinder and requestId travel through the parcel.
 */
package com.htc.android.mail;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.android.mail.mailservice.ControllerService2;
import com.htc.android.mail.util.ICaller;
import com.htc.android.mail.util.SafeRemoteFlag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class Request implements Parcelable {
    public static final Parcelable.Creator<Request> CREATOR = new RequestCreator();

    public int copy;
    public Bundle extras;
    public int startIndex = -1;
    public int endIndex = -1;
    public int priority;
    public boolean urgent;
    public boolean cancelled;
    private ControllerService2.RequestCallback callback;
    private ControllerService2.RequestCancelListener cancelListener;
    public ICaller serviceBinder;
    public WeakReference<Handler> callbackHandler;
    public WeakReference<Handler> notifyHandler;
    public Object tag;
    public boolean completed;
    private long accountId = -1;
    public int resultCode = -1;
    /**
     * Every collection this request was added to, so cancel can remove it from each. Guarded by
     * the list's own monitor.
     */
    private ArrayList<Collection> collections = new ArrayList<Collection>();
    public boolean showProgress = true;
    public String requestId;

    public Request() {
        this.requestId = UUID.randomUUID().toString();
    }

    /**
     * Field initializers still run, so fields not in the parcel keep their defaults, such as
     * startIndex -1 and an empty collection list. requestId stays null when the parcel marked it
     * absent.
     */
    Request(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The copy gets its own new requestId, so it does not equal this request. extras must be
     * non-null, since it is cloned without a check. The handler references, the tag and the
     * collections list are shared, not copied. callback, cancelListener, serviceBinder and
     * showProgress are not carried over.
     */
    public Request copy() {
        Request request = new Request();
        request.copy = this.copy;
        request.extras = (Bundle) this.extras.clone();
        request.startIndex = this.startIndex;
        request.endIndex = this.endIndex;
        request.priority = this.priority;
        request.urgent = this.urgent;
        request.cancelled = this.cancelled;
        request.tag = this.tag;
        request.completed = this.completed;
        request.accountId = this.accountId;
        request.resultCode = this.resultCode;
        request.callbackHandler = this.callbackHandler;
        request.notifyHandler = this.notifyHandler;
        request.collections = this.collections;
        return request;
    }

    public void setAccountId(long id) {
        this.accountId = id;
    }

    public long getAccountId() {
        return this.accountId;
    }

    /**
     * Looks up the account through AccountPool by accountId. A null result is logged as a warning
     * and still returned, so callers must handle null.
     */
    public Account getAccount(Context context) {
        Account result = AccountPool.getInstance(context).getAccount(context, accountId);
        if (result == null) {
            Logger.warn("Request", "accountId = " + accountId);
        }
        return result;
    }

    public void setCancelListener(ControllerService2.RequestCancelListener listener) {
        this.cancelListener = listener;
    }

    public void addCollection(Collection collection) {
        synchronized (this.collections) {
            this.collections.add(collection);
        }
    }

    /**
     * The cancel listener is told first, then the request is removed from every collection it
     * joined; the list itself is not cleared.
     */
    public void detachFromCollections() {
        if (this.cancelListener != null) {
            this.cancelListener.onRequestCancelled(this);
        }

        synchronized (this.collections) {
            for (Collection collection : this.collections) {
                collection.remove(this);
            }
        }
    }

    /**
     * Sets cancelled before detaching, so the cancel listener already sees the flag. The callback
     * is told last, with sync passed through.
     */
    public void cancel(boolean sync) {
        cancelled = true;
        detachFromCollections();
        if (callback != null) {
            callback.onCancelled(sync);
        }
    }

    public void cancelRequest() {
        this.cancel(true);
    }

    public void setCallback(ControllerService2.RequestCallback callback) {
        this.callback = callback;
    }

    public ControllerService2.RequestCallback getCallback() {
        return this.callback;
    }

    /**
     * finish and notifyError only forward to the callback and do nothing when none is set; neither
     * changes completed or resultCode.
     */
    public void finish() {
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Identity matches first. Otherwise another Request matches when its non-null requestId equals
     * this one's; an other side with a null requestId never matches.
     */
    @Override
    public boolean equals(Object that) {
        boolean result = false;

        if (super.equals(that)) {
            result = true;
        } else if (that != null && that instanceof Request) {
            String id = ((Request) that).requestId;

            if (id != null) {
                result = this.requestId.equals(id);
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return this.requestId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in a fixed order that readFromParcel reads back exactly: int copy, a presence byte
     * plus the Bundle, the urgent byte, long accountId, the showProgress byte, the binder, and a
     * presence byte plus requestId. Changing one side requires the same change on the other.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(copy);

        if (null != extras) {
            out.writeByte((byte) 1);
            out.writeBundle(extras);
        } else {
            out.writeByte((byte) 0);
        }

        if (urgent) {
            out.writeByte((byte) 1);
        } else {
            out.writeByte((byte) 0);
        }

        out.writeLong(accountId);

        if (showProgress) {
            out.writeByte((byte) 1);
        } else {
            out.writeByte((byte) 0);
        }

        out.writeStrongInterface(serviceBinder);

        if (requestId != null) {
            out.writeByte((byte) 1);
            out.writeString(requestId);
        } else {
            out.writeByte((byte) 0);
        }
    }

    public void readFromParcel(Parcel in) {
        copy = in.readInt();
        // A presence byte of 1 means the value follows; any other value leaves extras or requestId
        // as they were. The Bundle gets this class's loader before reading so that parcelable
        // values inside it can be rebuilt.
        if (in.readByte() == 1) {
            this.extras = new Bundle();
            this.extras.setClassLoader(Request.class.getClassLoader());
            extras.readFromParcel(in);
        }
        urgent = (in.readByte() == 1);
        accountId = in.readLong();
        showProgress = (in.readByte() == 1);

        // Turns the raw binder back into the serviceBinder field's ICaller type through
        // SafeRemoteFlag.asInterface.
        serviceBinder = SafeRemoteFlag.asInterface(in.readStrongBinder());

        if (in.readByte() == 1) {
            this.requestId = in.readString();
        }
    }

    public void notifyError() {
        if (callback != null) {
            callback.onError();
        }
    }
}

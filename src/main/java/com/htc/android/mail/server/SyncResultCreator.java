package com.htc.android.mail.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Creator pattern must be implemented to recreate the object
 * on the other side of a Binder transaction.
 */
final class SyncResultCreator implements Parcelable.Creator {
	/**
	 * parcelable interface, read whole object from parcel.
	 * @param source parcel.
	 * @return object.
	 */
	public Object createFromParcel(Parcel source) {
		// Rebuilds a Server.SyncResult from the parcel through its parcel constructor.
		return readSyncResult(source);
	}

	/**
	 * new array of elements.
	 * @param size vector size.
	 * @return elements.
	 */
	public Object[] newArray(int size) {
		return newSyncResultArray(size);
	}

	/**
	 * create SyncResult from parcel.
	 *
	 * @param parcel The parcel containing the serialized summary data.
	 * @return The new sync result.
	 */
	public Server.SyncResult readSyncResult(android.os.Parcel parcel) {
		return new Server.SyncResult(parcel);
	}

	/**
	 * create elements.
	 * @param size vector size.
	 * @return elements.
	 */
	public Server.SyncResult[] newSyncResultArray(int size) {
		// The returned array holds only nulls, for the caller to fill.
		return new Server.SyncResult[size];
	}
}

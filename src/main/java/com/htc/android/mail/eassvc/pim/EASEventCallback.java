/*
 * Defines a one-method Binder callback that carries an optional Bundle between processes. Stub is
 * the receiving side. Stub.asInterface returns the local object when the binder lives in this
 * process and otherwise wraps the binder in Proxy. Proxy writes the interface token, a 1 or 0
 * presence flag and then the bundle, and sends them as a one-way transaction. Stub.onTransact
 * checks the token, reads the flag and calls onEvent.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Declare event callback
 */
public interface EASEventCallback extends IInterface {
	
	/** Event callback */
	public void onEvent(Bundle bundle) throws RemoteException;
	
	abstract class Stub extends Binder implements EASEventCallback {
		
		private static final String DESCRIPTOR = "com.htc.android.mail.eassvc.pim.EASEventCallback";
		private static final int TRANSACTION_onEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static EASEventCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			
			IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
			// queryLocalInterface only finds an object attached under DESCRIPTOR inside this
			// process, so a binder from another process always ends up wrapped in a Proxy.
			return (((iInterface != null) && (iInterface instanceof EASEventCallback)) ? (EASEventCallback) iInterface
					: new Proxy(obj));
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			boolean result = true;
			
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				break;
			
			case TRANSACTION_onEvent:
				// The int read next must be the presence flag that Proxy writes before the bundle.
				// A 0 means no bundle follows, and onEvent receives null.
				data.enforceInterface(DESCRIPTOR);
				onEvent((data.readInt() != 0) ? Bundle.CREATOR
						.createFromParcel(data) : null);
				break;
			
			default:
				result = super.onTransact(code, data, reply, flags);
			}
			
			return result;
		}
		
		private static class Proxy implements EASEventCallback {
			private IBinder remote;
			
			Proxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return this.remote;
			}
			
			@Override
			public void onEvent(Bundle bundle) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					// The token must come first, because the receiving Stub calls enforceInterface
					// on it before it reads anything else.
					parcel.writeInterfaceToken(DESCRIPTOR);
					if (bundle != null) {
						parcel.writeInt(1);
						bundle.writeToParcel(parcel, 0);
					} else {
						parcel.writeInt(0);
					}
					
					// FLAG_ONEWAY returns without waiting for the receiver, which is why no reply
					// parcel is passed. Exceptions that onEvent throws on the far side do not come
					// back to this caller.
					remote.transact(Stub.TRANSACTION_onEvent, parcel, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					parcel.recycle();
				}
			}
		}
	}
}

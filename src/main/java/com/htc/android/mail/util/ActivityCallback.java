/*
 * Wraps an IActivityCallback binder so it can travel inside a Parcel and lets the receiving side
 * call back into the activity. Remote failures are printed and swallowed rather than thrown.
 */
package com.htc.android.mail.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class ActivityCallback implements Parcelable {

	private IActivityCallback callback;

	public ActivityCallback(IActivityCallback callback) {
		this.callback = callback;
	}

	public String getText() {
		String text = "";
		try {
			// A RemoteException leaves the empty-string default, but a successful call may still
			// return null, as EmptyCallback does.
			text= callback.getText();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * The user confirmed: tells the activity through onStarted.
	 */
	public void onConfirm() {
		try {
			callback.onStarted();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The user declined: tells the activity through onFinished.
	 */
	public void onDecline() {
		try {
			callback.onFinished();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Only the binder is written; readFromParcel turns it back into a callable interface
    	// through asInterface.
    	out.writeStrongBinder(callback.asBinder());
    }
    
    public static final Parcelable.Creator<ActivityCallback> CREATOR = new ActivityCallbackCreator();

    ActivityCallback(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
    	callback = IActivityCallback.ActivityCallbackStub.asInterface(in.readStrongBinder());
    }

	/**
	 * No-op stub for callers that need a callback object but have nothing to notify.
	 */
	public static class EmptyCallback extends IActivityCallback.ActivityCallbackStub {

		@Override
		public String getText() {
			return null;
		}

		@Override
		public void onStarted() {
		}

		@Override
		public void onFinished() {
		}
	}

}

/*
 * Parcelable creator for MailDLAttachPreference.SavedState. createFromParcel builds one through
 * its Parcel constructor, and newArray returns a typed array of size i whose entries start null.
 */
package com.htc.android.mail.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator{

    public Object createFromParcel(Parcel parcel){
        return createSavedState(parcel);
    }

    public Object[] newArray(int i){
        return createSavedStateArray(i);
    }

    public MailDLAttachPreference.SavedState createSavedState(Parcel parcel){
        return new MailDLAttachPreference.SavedState(parcel);
    }

    public MailDLAttachPreference.SavedState[] createSavedStateArray(int i){
        return new MailDLAttachPreference.SavedState[i];
    }

    SavedStateCreator(){
    }
}

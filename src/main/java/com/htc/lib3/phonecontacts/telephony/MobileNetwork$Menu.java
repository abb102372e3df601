/*
 * Holds a title and a summary string and moves them across a Parcel as two strings. The Object
 * constructor copies another instance, reads a Parcel, takes an Object[] of up to two strings, or
 * reads fields named title and summary by reflection from any other object.
 */
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

public class MobileNetwork$Menu implements Parcelable {
	public String title;
	public String summary;
	
	public MobileNetwork$Menu() {
	}
	public MobileNetwork$Menu(Object src) {
		if (src != null) {
			if (src instanceof MobileNetwork$Menu) {
				title = ((MobileNetwork$Menu) src).title;
				summary = ((MobileNetwork$Menu) src).summary;
			}
			else if (src instanceof Parcel) {
				// The two strings are read in the order writeToParcel writes them: title, then
				// summary.
				title = ((Parcel) src).readString();
				summary = ((Parcel) src).readString();
			}
			else {
				boolean success = false;
				if (src instanceof Object[]) {
					Object[] args = (Object[]) src;
					int index = 0;
					if (args.length > index) { // title
						if (args[index] != null) {
							// A non-String element sets success to false, which skips the summary
							// and sends the array to the reflective fallback. Arrays declare no
							// fields, so that path ends in IllegalArgumentException.
							success = (args[index] instanceof String);
							if (success) {
								title = (String) args[index];
							}
						}
						else {
							success = true;
						}
						index += 1;
					}
					else {
						success = true;
					}
					if (success && args.length > index) { // summary
						if (args[index] != null) {
							success = (args[index] instanceof String);
							if (success) {
								summary = (String) args[index];
							}
						}
						index += 1;
					}
				}
				if (!success) { // unknown
					boolean info = false;
					try {
						Object getter = MobileNetwork.readField(src, "title");
						title = (String) getter;
						info = true;
					} catch (Throwable t) {
					}
					try {
						Object getter = MobileNetwork.readField(src, "summary");
						summary = (String) getter;
						info = true;
					} catch (Throwable t) {
					}
					if (!info) {
						throw new IllegalArgumentException(src.toString());
					}
				}
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (dest != null) {
			dest.writeString(title);
			dest.writeString(summary);
		}
	}
	
	public static final Parcelable.Creator<MobileNetwork$Menu> CREATOR = new MenuCreator();
}

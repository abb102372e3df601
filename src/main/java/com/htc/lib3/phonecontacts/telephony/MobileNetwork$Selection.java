/*
 * Identifies a phone by slot and phone type, both optional, and moves them across a Parcel as one
 * "slot+phoneType" string. serialize builds that string and parse reads it back. The Object
 * constructor also copies another instance, takes an Object[] of a Long and an Integer, or reads
 * same-named fields by reflection.
 */
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

public class MobileNetwork$Selection implements Parcelable {
	public Long slot;
	public Integer phoneType;
	
	public MobileNetwork$Selection() {
	}
	public MobileNetwork$Selection(Object src) {
		if (src != null) {
			if (src instanceof MobileNetwork$Selection) {
				slot = ((MobileNetwork$Selection) src).slot;
				phoneType = ((MobileNetwork$Selection) src).phoneType;
			}
			else if (src instanceof Parcel) {
				String str = ((Parcel) src).readString();
				parse(str, this);
			}
			else {
				boolean success = false;
				if (src instanceof Object[]) {
					Object[] args = (Object[]) src;
					int index = 0;
					if (args.length > index) { // slot
						if (args[index] != null) {
							success = (args[index] instanceof Long);
							if (success) {
								slot = (Long) args[index];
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
					if (success && args.length > index) { // phoneType
						if (args[index] != null) {
							success = (args[index] instanceof Integer);
							if (success) {
								phoneType = (Integer) args[index];
							}
						}
						index += 1;
					}
				}
				if (!success) { // unknown
					boolean info = false;
					try {
						Object getter = MobileNetwork.readField(src, "slot");
						slot = (Long) getter;
						info = true;
					} catch (Throwable t) {
					}
					try {
						Object getter = MobileNetwork.readField(src, "phoneType");
						phoneType = (Integer) getter;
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
			dest.writeString(serialize(this));
		}
	}
	
	/**
	 * A missing slot writes nothing, and a missing phone type also drops the '+'. Slot 3 with type
	 * 2 gives "3+2", type 2 alone gives "+2", slot 3 alone gives "3", and neither gives an empty
	 * string.
	 */
	private static String serialize(MobileNetwork$Selection o) {
		if (o != null) {
			StringBuilder sb = new StringBuilder();
			if (o.slot != null) {
				sb.append(o.slot);
			}
			if (o.phoneType != null) {
				sb.append('+');
				sb.append(o.phoneType);
			}
			return sb.toString();
		}
		return null;
	}
	
	private static MobileNetwork$Selection parse(String str, MobileNetwork$Selection out) {
		if (str != null) {
			if (out == null) {
				out = new MobileNetwork$Selection();
			}
			// Each part is parsed separately, and a failure leaves that field unchanged. "+2"
			// splits into "" and "2", so slot stays null and phoneType becomes 2. "3" has no
			// second part, so phoneType stays null.
			String[] split = str.split("\\+");
			try {
				out.slot = Long.valueOf(split[0]);
			} catch (Throwable t) {
			}
			try {
				out.phoneType = Integer.valueOf(split[1]);
			} catch (Throwable t) {
			}
		}
		return out;
	}
	
	public static final Parcelable.Creator<MobileNetwork$Selection> CREATOR = new SelectionCreator();
}

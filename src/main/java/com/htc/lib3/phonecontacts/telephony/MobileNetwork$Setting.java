/*
 * Holds three optional flags, value, grayOut and hide, and encodes them as one character each
 * through the MobileNetwork char codec. MobileNetwork$DataRoamingSetting uses the same
 * writeSetting and readSetting to pack several settings into one string, so both sides must keep
 * the same format. The Object constructor copies another instance, reads a Parcel, takes an
 * Object[] of up to three Booleans, or reads same-named fields by reflection.
 */
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;

public class MobileNetwork$Setting implements Parcelable {
	public Boolean value;
	public Boolean grayOut;
	public Boolean hide;
	
	public MobileNetwork$Setting() {
	}
	public MobileNetwork$Setting(Object src) {
		if (src != null) {
			if (src instanceof MobileNetwork$Setting) {
				value = ((MobileNetwork$Setting) src).value;
				grayOut = ((MobileNetwork$Setting) src).grayOut;
				hide = ((MobileNetwork$Setting) src).hide;
			}
			else if (src instanceof Parcel) {
				String str = ((Parcel) src).readString();
				if (!TextUtils.isEmpty(str)) {
					char[] chars = str.toCharArray();
					CharArrayReader reader = new CharArrayReader(chars);
					// readSetting fills this instance in place. If the string starts with '_', all
					// three flags stay null.
					readSetting(reader, this);
				}
			}
			else {
				boolean success = false;
				if (src instanceof Object[]) {
					Object[] args = (Object[]) src;
					int index = 0;
					// Elements map to value, grayOut and hide in that order, and a null element
					// keeps its flag null. The first non-Boolean element stops the scan and
					// triggers the reflective fallback.
					if (args.length > index) { // value
						if (args[index] != null) {
							success = (args[index] instanceof Boolean);
							if (success) {
								value = (Boolean) args[index];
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
					if (success && args.length > index) { // grayOut
						if (args[index] != null) {
							success = (args[index] instanceof Boolean);
							if (success) {
								grayOut = (Boolean) args[index];
							}
						}
						index += 1;
					}
					if (success && args.length > index) { // hide
						if (args[index] != null) {
							success = (args[index] instanceof Boolean);
							if (success) {
								hide = (Boolean) args[index];
							}
						}
						index += 1;
					}
				}
				if (!success) { // unknown
					boolean info = false;
					try {
						Object getter = MobileNetwork.readField(src, "value");
						value = (Boolean) getter;
						info = true;
					} catch (Throwable t) {
					}
					try {
						Object getter = MobileNetwork.readField(src, "grayOut");
						grayOut = (Boolean) getter;
						info = true;
					} catch (Throwable t) {
					}
					try {
						Object getter = MobileNetwork.readField(src, "hide");
						hide = (Boolean) getter;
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
			CharArrayWriter writer = new CharArrayWriter();
			writeSetting(writer, this);
			dest.writeString(writer.toString());
		}
	}
	
	// A missing setting is written as '_', otherwise as three characters.
	static void writeSetting(CharArrayWriter writer, MobileNetwork$Setting o) {
		if (o == null) {
			writer.append('_');
		}
		else {
			writer.append(MobileNetwork.toSettingChar(o.value));
			writer.append(MobileNetwork.toSettingChar(o.grayOut));
			writer.append(MobileNetwork.toSettingChar(o.hide));
		}
	}
	
	/**
	 * A leading '_' or an exhausted reader returns out unchanged, which is null when out is null.
	 * Otherwise up to three characters are decoded. Example: "1-0" gives value true, grayOut null
	 * and hide false; "1" alone sets value true and leaves the other two as they were.
	 */
	static MobileNetwork$Setting readSetting(CharArrayReader reader, MobileNetwork$Setting out) {
		try {
			if (reader != null) {
				int n = (reader.ready() ? reader.read() : '_');
				if (n != '_') {
					if (out == null) {
						out = new MobileNetwork$Setting();
					}
					out.value = MobileNetwork.toSettingBoolean(n);
					if (reader.ready()) {
						n = reader.read();
						out.grayOut = MobileNetwork.toSettingBoolean(n);
					}
					if (reader.ready()) {
						n = reader.read();
						out.hide = MobileNetwork.toSettingBoolean(n);
					}
				}
			}
		} catch (Throwable t) {
		}
		return out;
	}
	
	public static final Parcelable.Creator<MobileNetwork$Setting> CREATOR = new SettingCreator();
}

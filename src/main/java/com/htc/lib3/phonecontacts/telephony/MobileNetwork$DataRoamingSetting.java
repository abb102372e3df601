/*
 * Holds three optional settings, generic, national and area, and moves them across a Parcel as one
 * string. The Object constructor accepts another instance, a Parcel, an Object[] of up to three
 * elements, or any object with fields of those names, which it reads by reflection. writeSettings
 * and readSettings keep the three settings in a fixed order, using the per-setting codec in
 * MobileNetwork$Setting. A null field means that setting is absent.
 */
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;

public class MobileNetwork$DataRoamingSetting implements Parcelable {
	public MobileNetwork$Setting generic;
	public MobileNetwork$Setting national;
	public MobileNetwork$Setting area;
	
	public MobileNetwork$DataRoamingSetting() {
	}
	public MobileNetwork$DataRoamingSetting(Object src) {
		if (src != null) {
			if (src instanceof MobileNetwork$DataRoamingSetting) {
				if (((MobileNetwork$DataRoamingSetting) src).generic != null)
					generic = new MobileNetwork$Setting(((MobileNetwork$DataRoamingSetting) src).generic);
				if (((MobileNetwork$DataRoamingSetting) src).national != null)
					national = new MobileNetwork$Setting(((MobileNetwork$DataRoamingSetting) src).national);
				if (((MobileNetwork$DataRoamingSetting) src).area != null)
					area = new MobileNetwork$Setting(((MobileNetwork$DataRoamingSetting) src).area);
			}
			else if (src instanceof Parcel) {
				String str = ((Parcel) src).readString();
				if (!TextUtils.isEmpty(str)) {
					char[] chars = str.toCharArray();
					CharArrayReader reader = new CharArrayReader(chars);
					readSettings(reader, this);
				}
			}
			else {
				boolean success = false;
				if (src instanceof Object[]) {
					Object[] args = (Object[]) src;
					int index = 0;
					// Elements map to generic, national and area in that order, and each is
					// converted by the Setting Object constructor. A null element leaves its
					// setting null, and a shorter array leaves the rest null.
					if (args.length > index) { // generic
						if (args[index] != null) {
							try {
								generic = new MobileNetwork$Setting(args[index]);
								success = true;
							} catch (Throwable t) {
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
					// Once an element fails to convert, later elements are not read and the
					// reflective fallback below runs on the array itself.
					if (success && args.length > index) { // national
						if (args[index] != null) {
							try {
								national = new MobileNetwork$Setting(args[index]);
								success = true;
							} catch (Throwable t) {
								success = false;
							}
						}
						index += 1;
					}
					if (success && args.length > index) { // area
						if (args[index] != null) {
							try {
								area = new MobileNetwork$Setting(args[index]);
								success = true;
							} catch (Throwable t) {
								success = false;
							}
						}
						index += 1;
					}
				}
				// info becomes true as soon as one field exists, even if its value is null.
				// IllegalArgumentException is thrown only when none of the three fields can be
				// read. Arrays declare no fields, so an array that failed above always ends here.
				if (!success) { // unknown
					boolean info = false;
					try {
						Object getter = MobileNetwork.readField(src, "generic");
						info = true;
						if (getter != null) {
							generic = new MobileNetwork$Setting(getter);
						}
					} catch (Throwable t) {
					}
					try {
						Object getter = MobileNetwork.readField(src, "national");
						info = true;
						if (getter != null) {
							national = new MobileNetwork$Setting(getter);
						}
					} catch (Throwable t) {
					}
					try {
						Object getter = MobileNetwork.readField(src, "area");
						info = true;
						if (getter != null) {
							area = new MobileNetwork$Setting(getter);
						}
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
			// Example: with only national set and all three of its flags true, the string is
			// "_111_". It is never shorter than three characters, because each missing setting is
			// written as '_'.
			writeSettings(writer, this);
			dest.writeString(writer.toString());
		}
	}
	
	private static void writeSettings(CharArrayWriter writer, MobileNetwork$DataRoamingSetting o) {
		if (o != null) {
			MobileNetwork$Setting.writeSetting(writer, o.generic);
			MobileNetwork$Setting.writeSetting(writer, o.national);
			MobileNetwork$Setting.writeSetting(writer, o.area);
		}
	}
	
	/**
	 * Reads the settings back in the order they were written. Each readSetting call consumes
	 * either one '_' or up to three flag characters. Errors are swallowed, which keeps whatever
	 * was read so far.
	 */
	private static MobileNetwork$DataRoamingSetting readSettings(CharArrayReader reader, MobileNetwork$DataRoamingSetting out) {
		try {
			if (reader != null && reader.ready()) {
				if (out == null) {
					out = new MobileNetwork$DataRoamingSetting();
				}
				out.generic = MobileNetwork$Setting.readSetting(reader, null);
				out.national = MobileNetwork$Setting.readSetting(reader, null);
				out.area = MobileNetwork$Setting.readSetting(reader, null);
			}
		} catch (Throwable t) {
		}
		return out;
	}
	
	public static final Parcelable.Creator<MobileNetwork$DataRoamingSetting> CREATOR = new DataRoamingSettingCreator();
}

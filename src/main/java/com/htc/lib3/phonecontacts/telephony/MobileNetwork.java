package com.htc.lib3.phonecontacts.telephony;

import java.lang.reflect.Field;

public class MobileNetwork {
	static Object readField(Object src, String fieldName) throws IllegalAccessException, NoSuchFieldException {
		Field f = src.getClass().getDeclaredField(fieldName);
		// Lets private fields of any source object be read by name for the field-copy fallback.
		f.setAccessible(true); // fix Java access rules
		return f.get(src);
	}
	
	// Encodes a Boolean as '1', '0' or '-' for null.
	static char toSettingChar(Boolean v) {
		if (v == null) {
			return '-';
		}
		else if (v) {
			return '1';
		}
		else {
			return '0';
		}
	}
	
	// Decodes '-' as null, '0' as false and any other character as true.
	static Boolean toSettingBoolean(int i) {
		// '_' is not special here; it decodes as true, which is why readSetting checks for it
		// first.
		if (i == '-') {
			return null;
		}
		else if (i == '0') {
			return false;
		}
		else {
			return true;
		}
	}
}

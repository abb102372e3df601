/*
 * Reads a static field by class and field name through reflection and returns it as a String,
 * falling back to a default when the lookup fails.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

import java.lang.reflect.Field;

public class ReflectionGetter {

    private static Object getStaticField(String className, String fieldName)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Class<?> cls = Class.forName(className);
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    public static String getStaticString(String className, String fieldName, String defStr) {
        String value = defStr;
        try {
            // Any failure, such as a missing class or field or a non-String value that fails the
            // cast, leaves defStr; a field that holds null returns null, not the default.
            value = (String) getStaticField(className, fieldName);
        } catch (Exception e) {
            if(MailSettings.DEBUG)Logger.info("ReflectionGetter", "get String field failed", e);
        }
        return value;
    }
}

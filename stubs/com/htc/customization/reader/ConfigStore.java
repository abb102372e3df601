// Stand-in for the device maker's customization store (com.htc.customization.reader.ConfigStore): the operator
// settings of one named store. The device's customization files can't be had; a value comes from the Java system
// property "customization.<store>.<key>" when it is set, else the caller's default.
package com.htc.customization.reader;

public class ConfigStore {

    private final String name;

    ConfigStore(String name) {
        this.name = name;
    }

    private String value(String key) {
        return System.getProperty("customization." + name + "." + key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String v = value(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public int getInt(String key, int defaultValue) {
        String v = value(key);
        if (v == null) return defaultValue;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        String v = value(key);
        return v == null ? defaultValue : v;
    }
}

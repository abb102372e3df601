// Stand-in for the device maker's customization store factory (com.htc.customization.reader.ConfigStoreFactory): opens
// a named ConfigStore; the mode and the shared flag only matter to the maker's files.
package com.htc.customization.reader;

public class ConfigStoreFactory {

    public ConfigStore open(String name, int mode, boolean shared) {
        return new ConfigStore(name);
    }
}

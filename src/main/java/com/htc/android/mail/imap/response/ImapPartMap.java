/*
 * Wraps a caller-supplied map from names to parsed values as a single ImapValue; the map may stay
 * null.
 */
package com.htc.android.mail.imap.response;

import java.util.HashMap;
import java.util.Iterator;

public class ImapPartMap extends ImapValue {
    
    private HashMap<String, ImapValue> entries = null;

    public void setEntries(HashMap<String, ImapValue> entryMap) {
        entries = entryMap;
    }
    
    @Override
    public HashMap<String, ImapValue> getEntries() {
        return entries;
    }
    
    @Override
    public void close() {
        if(entries != null) {
            Iterator<String> iter = entries.keySet().iterator();
            
            while(iter.hasNext()) {
                String key = iter.next();
                if(key != null) {
                    ImapValue value;
                    
                    value = entries.get(key);
                    if(value != null) {
                        value.close();
                    }
                }
            }
        }
    }
    
    public ImapPartMap() {
        super();
    }
}

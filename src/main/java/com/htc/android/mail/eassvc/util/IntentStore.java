/*
 * Keeps Intents in a map keyed by caller-chosen keys, and every read or write goes through one
 * private lock object, so callers on different threads can share a store. A put with a null key or
 * intent is ignored, and a repeated key replaces the earlier intent. Entries leave by key, by
 * matching action, or all at once, and logRemaining dumps the stored actions for debugging.
 */
package com.htc.android.mail.eassvc.util;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntentStore<K>  {

    private final Object lock = new Object();
    private final Map<K, Intent> intents;
    private final int maxLogCount = 15;
    
    public IntentStore() {
        intents = new HashMap<K, Intent>();
    }

    public void putIntent(K key, Intent intent) {
        if (key == null || intent == null) {
            return;
        }

        synchronized(lock) {
            intents.put(key, intent);
        }
    }

    public Intent removeIntent(K key) {
        if (key == null) {
            return null;
        }

        synchronized(lock) {
            return intents.remove(key);
        }
    }

    /**
     * Removes every entry whose intent action appears in the list, checking each action against
     * every key. A key already removed for an earlier action reads back null, hence the null
     * check.
     */
    public void removeByActions(List<String> actions) {
        if (actions == null || actions.isEmpty()) {
            return;
        }

        synchronized(lock) {
            // Copies the keys so entries can be removed while iterating. The array is typed
            // Object[], so keys of any type can be copied.
            K[] keys = (K[]) intents.keySet().toArray();
            if (keys == null || keys.length == 0) {
                return;
            }

            for (String action : actions) {
                for (K key : keys) {
                    Intent intent = intents.get(key);
                    if (intent != null && action.equals(intent.getAction())) {
                        intents.remove(key);
                    }
                }
            }
        }
    }

    public int getSize() {
        synchronized(lock) {
            return intents.size();
        }
    }

    public boolean isEmpty() {
        synchronized(lock) {
            return intents.isEmpty();
        }
    }

    public void clear() {
        synchronized(lock) {
            intents.clear();
        }
    }

    /**
     * Scans the stored intents in turn and returns true at the first action match.
     */
    public boolean containsAction(String action) {
        if (action == null) {
            return false;
        }

        synchronized(lock) {
            for (Intent intent:intents.values()) {
                if (action.equals(intent.getAction())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With maxLogCount 15, up to 16 actions are logged: after the 16th, ++i reaches 16, which
     * exceeds 15, so the skip line is written and the loop ends. getSize takes the same lock
     * again, which Java monitors allow.
     */
    public void logRemaining(String tag, String msg) {
        synchronized(lock) {
            EasLog.debug(tag, (msg + ": remain action count =" + getSize()));

            int i = 0;
            for (Intent intent : intents.values()) {
                if (intent == null) continue;
                EasLog.debug(tag, (msg + ": remain=" + intent.getAction()));

                if (++i > maxLogCount) {
                    EasLog.debug(tag, (msg + ": *** skip ***"));
                    break;
                }
            }
        }
    }
}

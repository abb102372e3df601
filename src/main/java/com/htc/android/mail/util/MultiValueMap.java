/*
 * Maps each key to a first-in, first-out queue of values: put appends to the key's queue and poll
 * removes from its head.
 */
package com.htc.android.mail.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MultiValueMap<K, V> {
    private final Map<K, LinkedList<V>> listsByKey = new HashMap<>();

    public void put(K key, V value) {
        LinkedList<V> list = this.listsByKey.get(key);
        if (list == null) {
            list = new LinkedList<>();
            this.listsByKey.put(key, list);
        }
        list.add(value);
    }

    public V poll(K key) {
        LinkedList<V> queue = this.listsByKey.get(key);
        // Gives null for an unknown key and for a key whose queue is drained; drained queues stay
        // in the map.
        return queue == null ? null : queue.poll();
    }

    public void clear() {
        for (LinkedList<V> list : this.listsByKey.values()) {
            list.clear();
        }
        this.listsByKey.clear();
    }

    /**
     * Values within one key keep insertion order, but keys come in HashMap iteration order.
     */
    public ArrayList<V> values() {
        ArrayList<V> values = new ArrayList<>();
        for (Map.Entry<K, LinkedList<V>> entry : this.listsByKey.entrySet()) {
            for (V value : entry.getValue()) {
                values.add(value);
            }
        }
        return values;
    }
}

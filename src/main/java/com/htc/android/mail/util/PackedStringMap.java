package com.htc.android.mail.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Packs a HashMap<String,String> into a single String with binary delimiters:
 * entries are separated by '\u0001', and each entry is the value, '\u0002', then the key.
 * Entries without a key are keyed by their index when parsed.
 */
public class PackedStringMap {
  public static class MapPacker {
    HashMap<String, String> entries;

    public MapPacker() {
      entries = new HashMap<String, String>();
    }

    public void put(String key, String value) {
      if (value == null) { // remove the key
        entries.remove(key);
      } else
        entries.put(key, value);
    }

    public String get(String key) {
      return entries.get(key);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> e : entries.entrySet()) {
        if (sb.length() > 0) {
          sb.append('\u0001');
        }
        sb.append(e.getValue()).append('\u0002');
        sb.append(e.getKey());
      }
      return sb.toString();
    }
  }

  public PackedStringMap(String s) {
    source = s;
    map = null;
  }

  public String getValue(String key) {
    if (map == null) map = parse(source);
    return map.get(key);
  }

  private String source;
  private HashMap<String, String> map;

  private static final HashMap<String, String> EMPTY_MAP = new HashMap<String, String>();

  private static HashMap<String, String> parse(String packed) {
    if (packed == null || packed.length() == 0) return EMPTY_MAP;
    HashMap<String, String> m = new HashMap<String, String>();
    final int n = packed.length();
    String k, v;
    int v0, v1;
    v0 = packed.indexOf('\u0002');
    for (int k0 = 0; k0 < n; k0 = v1 + 1) {
      v1 = packed.indexOf('\u0001', k0);
      if (v1 == -1) v1 = n;
      if (v0 != -1 && v1 > v0) {
        k = packed.substring(k0, v0);
        v = packed.substring(v0 + 1, v1);
        v0 = packed.indexOf('\u0002', v1 + 1);
      } else {
        k = packed.substring(k0, v1);
        v = Integer.toString(m.size());
      }
      m.put(v, k);
    }
    return m;
  }
}

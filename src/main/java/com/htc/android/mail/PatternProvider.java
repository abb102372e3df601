package com.htc.android.mail;

import android.util.SparseArray;

import java.util.regex.Pattern;

/**
 * The regular expressions the mail code shares, by number, compiled once:
 * 4 a file name with an extension; 20 one address of an address list (group 1 a quoted name and
 * group 2 a bare address, or group 3 an address in angle brackets); 21 a URL (group 3 its host).
 */
public class PatternProvider {

    private static PatternProvider instance;
    private final SparseArray<Pattern> patterns = new SparseArray<Pattern>();

    /**
     * Created on first use; the lock makes every caller share one cache.
     */
    public static synchronized PatternProvider getInstance() {
        if (instance == null) {
            instance = new PatternProvider();
        }
        return instance;
    }

    private static String source(int id) {
        switch (id) {
        case 4:
            return "\\.[A-Za-z0-9]{1,8}$";
        case 20:
            return "(\"[^\"]*\")?\\s*([^\\s<>\",;]+@[^\\s<>\",;]+)\\s*[,;]?|<([^<>]*)>\\s*[,;]?";
        case 21:
            return "^(([a-z][a-z0-9+.-]*):)?//([^/?#:]+)(:\\d+)?([/?#].*)?$";
        default:
            // An unknown id throws before anything is cached.
            throw new IllegalArgumentException("no pattern " + id);
        }
    }

    public Pattern getPattern(int id) {
        return getPattern(id, 0);
    }

    /** The pattern compiled with the given java.util.regex.Pattern flags. */
    public synchronized Pattern getPattern(int id, int flags) {
        // One cache entry per id and flag set. The java.util.regex flags together stay below 1024,
        // so keys never collide: id 20 with CASE_INSENSITIVE (2) gives 20482.
        int key = id * 1024 + flags;
        Pattern p = patterns.get(key);
        if (p == null) {
            p = Pattern.compile(source(id), flags);
            patterns.put(key, p);
        }
        return p;
    }
}

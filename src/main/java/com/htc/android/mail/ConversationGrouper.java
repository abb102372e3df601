package com.htc.android.mail;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Groups mails into conversations: mails whose subjects are the same once reply and forward
 * prefixes ("Re:", "Fwd:", "AW:", ...) are taken off share a group (the _group column) and a
 * numeric group id (_groupPseudo).
 */
public class ConversationGrouper {

    /**
     * This set also takes "rif", "antw" and two Chinese prefixes, plus "[n]" counters. It does not
     * take the "(n)" form that BaseStone accepts.
     */
    private static final Pattern PREFIX = Pattern.compile(
            "^\\s*((re|fw|fwd|aw|wg|sv|vs|tr|rif|antw|回复|转发)\\s*(\\[\\d+\\])?\\s*[:：]\\s*)+",
            Pattern.CASE_INSENSITIVE);

    /** The subject without reply/forward prefixes, blank space collapsed, lower case. */
    static String baseSubject(String subject) {
        if (subject == null) return "";
        // The + group strips the whole run of prefixes at once, e.g. "Re: Fwd: Lunch  plans"
        // becomes "lunch plans".
        String s = PREFIX.matcher(subject).replaceFirst("");
        // Locale.ROOT keeps lowercasing the same in every device locale, so group keys do not
        // change with the language.
        return s.replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    /** A stable 64-bit id of a group key (FNV-1a), never 0. */
    static long groupId(String key) {
        // FNV-1a 64-bit offset basis and prime. Changing them, or the UTF-8 encoding, changes
        // every group id computed from then on.
        long h = 0xcbf29ce484222325L;
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        // A hash of 0 becomes 1, so the id is never 0.
        return h == 0 ? 1 : h;
    }

    /**
     * The conversation group of a mail; its numeric id goes to groupId[0]. A mail without a
     * subject is a conversation of its own, keyed by its references or its people.
     */
    public static String computeGroup(String from, String to, String subject, String cc, String bcc,
            String references, long[] groupId) {
        String base = baseSubject(subject);
        String key;
        if (base.length() > 0) {
            // The "s:", "r:" and "p:" prefixes keep the three kinds of key apart, e.g. a subject
            // that equals a reference.
            key = "s:" + base;
        } else if (references != null && references.trim().length() > 0) {
            // Only the first reference is used, so mails whose References start with the same id
            // share a group.
            key = "r:" + references.trim().split("\\s+")[0];
        } else {
            // String.valueOf turns null into "null", so a missing sender or recipient still gives
            // a key. cc and bcc take no part.
            key = "p:" + String.valueOf(from).toLowerCase(Locale.ROOT) + "|" + String.valueOf(to).toLowerCase(Locale.ROOT);
        }
        // groupId may be null or empty when only the key is wanted.
        if (groupId != null && groupId.length > 0) groupId[0] = groupId(key);
        return key;
    }

    /** The group of a mail written on the phone (the sender is the account). */
    public static String buildGroup(Context context, String sender, String to, String subject, String cc, String bcc,
            String references, long messageId, long[] groupId) {
        return computeGroup(sender, to, subject, cc, bcc, references, groupId);
    }

    public static String getGroup(Context context, String sender, String to, String subject, String cc, String bcc,
            String references, long messageId, long[] groupId) {
        return buildGroup(context, sender, to, subject, cc, bcc, references, messageId, groupId);
    }

    /**
     * The References of a new mail: none for a mail that answers nothing stored (messageId &lt; 0);
     * otherwise the local id of the mail it answers.
     */
    public static String buildReferences(String subject, long messageId) {
        // A messageId of 0 or below gives null; subject is not used.
        return messageId > 0 ? "<" + messageId + "@local>" : null;
    }

    public static String getReferences(String subject, long messageId) {
        return buildReferences(subject, messageId);
    }
}

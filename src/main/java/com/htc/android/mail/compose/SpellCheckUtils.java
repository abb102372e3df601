/*
 * Provides static helpers for spell checking in the compose editor: classifying characters,
 * measuring word boundaries, reading internal platform resource ids by reflection, and testing
 * whether a spell checker session can be opened. Each reflection getter looks up a field by name
 * and returns -1, or an empty array, when the lookup fails, so callers must check the value before
 * using it. getSuggestionUnderlineColor combines two of those getters and caches the result in
 * static state. The enabled flag is separate static state, written and read only through its
 * setter and getter.
 */
package com.htc.android.mail.compose;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextServicesManager;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

import java.lang.reflect.Field;

public class SpellCheckUtils {
    /**
     * Holds the default until getSuggestionUnderlineColor sets colorInitialized, and the resolved
     * color after that.
     */
    private static int underlineColor = -65536;
    private static boolean colorInitialized = false;
    /**
     * Changed only by setSpellCheckerEnabled; checkSpellCheckerEnabled does not write it.
     */
    private static boolean spellCheckerEnabled = false;

    public interface SpellCheckCallback {
        void onReady();
    }

    /**
     * Plain holder for one suggestion and the span it covers; the constructor copies its arguments
     * and checks none of them.
     */
    public static class SpellCheckResult {
        public int count = 0;
        public int end = 0;
        public int flags = 0;
        public boolean editable = false;
        public String suggestion = null;
        public int start = 0;

        public SpellCheckResult(String text, int start, int end, int count, int flags, boolean editable) {
            this.suggestion = text;
            this.start = start;
            this.end = end;
            this.count = count;
            this.flags = flags;
            this.editable = editable;
        }
    }

    /**
     * A character counts when its Unicode block is one of the listed East Asian blocks or General
     * Punctuation, so an em dash or a curly quote also returns true.
     */
    public static boolean isCJKChar(char ReadChar) {
        return Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.CJK_COMPATIBILITY ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.GENERAL_PUNCTUATION ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.BOPOMOFO ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.HIRAGANA ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.KATAKANA ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.HANGUL_SYLLABLES ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.HANGUL_JAMO ||
                Character.UnicodeBlock.of(ReadChar) == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO;
    }

    /**
     * Whitespace and these block characters both act as word separators for the boundary helpers
     * below; the debug branches return the same value as the plain path.
     */
    public static boolean isSpaceOrCJK(char character) {
        if (Character.isWhitespace(character)) {
            if (DebugFlags.debugLog) {
                Logger.debug("SpellCheckUtils", "[isSpaceOrCJK] Space case : 0x" + Integer.toHexString(character));
                return true;
            }
            return true;
        } else if (isCJKChar(character)) {
            if (DebugFlags.debugLog) {
                Logger.debug("SpellCheckUtils", "[isSpaceOrCJK] CJK case : [" + character + "]");
                return true;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only ASCII letters and the apostrophe count, so digits, hyphens and accented letters end a
     * word.
     */
    public static boolean isWordChar(char c) {
        return (c <= 'z' && c >= 'a') || (c <= 'Z' && c >= 'A') || c == '\'';
    }

    /**
     * Counts word characters from the start up to the first separator or non-word character;
     * "don't go" gives 5 and "9am" gives 0.
     */
    public static int leadingWordLength(CharSequence word) {
        int length = word.length();
        int i = 0;
        while (i < length && !isSpaceOrCJK(word.charAt(i)) && isWordChar(word.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Scans backward to the last whitespace or block character and returns the index just after
     * it; "foo bar" gives 4, while "foo,bar" and an empty sequence both give 0.
     */
    public static int trailingWordStart(CharSequence charSequence) {
        int length = charSequence.length() - 1;
        while (length >= 0 && !isSpaceOrCJK(charSequence.charAt(length))) {
            length--;
        }
        return length + 1;
    }

    /**
     * Every character must be a word character, except that with ignoreLastChar the final one may
     * be anything. For "abc," the leading length is 3 against a length of 4, so the result is true
     * only when ignoreLastChar is set. A single non-word character such as "," also passes in that
     * mode, because 0 >= 0.
     */
    public static boolean isWord(CharSequence cs, boolean ignoreLastChar) {
        int len = cs.length();
        if (len == 0) {
            if (DebugFlags.debugLog) {
                Logger.debug("SpellCheckUtils", "isWord> empty word");
            }
            return false;
        } else if (isOnlyQuotes(cs)) {
            if (DebugFlags.debugLog) {
                Logger.debug("SpellCheckUtils", "isWord> all single quote");
            }
            return false;
        } else {
            int i = leadingWordLength(cs);
            if (DebugFlags.debugLog) {
                Logger.debug("SpellCheckUtils", "isWord> ignoreLastChar : " + ignoreLastChar + ", textLen : " + len + ", index : " + i);
            }
            return ignoreLastChar ? i >= len + (-1) : i >= len;
        }
    }

    /**
     * Strips every apostrophe and tests for emptiness, so "''" matches; isWord rules out the empty
     * string before calling this.
     */
    private static boolean isOnlyQuotes(CharSequence text) {
        return TextUtils.isEmpty(text.toString().replace("'", ""));
    }

    // Resolved once from the platform's misspelled-suggestion style and then cached.
    public static int getSuggestionUnderlineColor(Context context) {
        // Only the first call reads the theme, so the color comes from the first context passed in
        // and later contexts are ignored.
        if (!colorInitialized) {
            int defStyleAttr = getTextAppearanceMisspelledSuggestionId();
            int defStyleRes = 0;
            // If reflection failed, the attribute array is empty and the style id is -1, so
            // the index check below falls back to red.
            TypedArray ta = context.obtainStyledAttributes(null, getSuggestionSpanAttributes(), defStyleAttr, defStyleRes);
            int colorIndex = getSuggestionSpanTextUnderlineColorId();
            // ta.getColor also returns the default when the resolved style does not set that
            // attribute.
            underlineColor = (colorIndex >= 0 && colorIndex < ta.length()) ? ta.getColor(colorIndex, -65536) : -65536;
            colorInitialized = true;
        }
        return underlineColor;
    }

    /**
     * Reads the int field by name from the internal attr class; any failure, such as a missing
     * class or field, is logged and leaves -1.
     */
    public static int getSuggestionsPopupStyleId() {
        int value = -1;
        try {
            Class<?> attr = Class.forName("com.android.internal.R$attr");
            Field declaredField = attr.getDeclaredField("textSuggestionsWindowStyle");
            value = ((Integer) declaredField.get(null)).intValue();
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "Reflection::getPopupWindowDefStyle ERROR");
        }
        return value;
    }

    /**
     * Same lookup pattern against the internal string class, returning -1 on failure.
     */
    public static int getAddToDictionaryStringId() {
        int value = -1;
        try {
            Class<?> string = Class.forName("com.android.internal.R$string");
            Field declaredField = string.getDeclaredField("addToDictionary");
            value = ((Integer) declaredField.get(null)).intValue();
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "Reflection::getListSelectorAttribute ERROR");
        }
        return value;
    }

    /**
     * Returns -1 when the field cannot be read.
     */
    public static int getDeleteTextStringId() {
        int value = -1;
        try {
            Class<?> string = Class.forName("com.android.internal.R$string");
            Field declaredField = string.getDeclaredField("deleteText");
            value = ((Integer) declaredField.get(null)).intValue();
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "Reflection::getDeleteTextStringId ERROR");
        }
        return value;
    }

    /**
     * Returns an empty array rather than null on failure, so callers must check its length before
     * indexing.
     */
    public static int[] getTextViewAttributes() {
        int[] value;
        try {
            Class<?> styleable = Class.forName("com.android.internal.R$styleable");
            Field declaredField = styleable.getDeclaredField("TextView");
            value = (int[]) declaredField.get(null);
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "Reflection::getTextViewAttributes ERROR: " + e);
            value = new int[0];
        }
        return value;
    }

    public static int getSuggestionItemLayoutId() {
        int value = -1;
        try {
            Class<?> styleable = Class.forName("com.android.internal.R$styleable");
            Field declaredField = styleable.getDeclaredField("TextView_textEditSuggestionItemLayout");
            value = ((Integer) declaredField.get(null)).intValue();
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "Reflection::getSuggestionItemLayoutId ERROR");
        }
        return value;
    }

    /**
     * Used as the default style attribute when resolving the underline color; -1 on failure.
     */
    public static int getTextAppearanceMisspelledSuggestionId() {
        int value = -1;
        try {
            Class<?> attr = Class.forName("com.android.internal.R$attr");
            Field declaredField = attr.getDeclaredField("textAppearanceMisspelledSuggestion");
            value = ((Integer) declaredField.get(null)).intValue();
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "Reflection::getTextAppearanceMisspelledSuggestionId ERROR");
        }
        return value;
    }

    public static int[] getSuggestionSpanAttributes() {
        int[] value;
        try {
            Class<?> styleable = Class.forName("com.android.internal.R$styleable");
            Field declaredField = styleable.getDeclaredField("SuggestionSpan");
            value = (int[]) declaredField.get(null);
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "Reflection::getSuggestionSpanAttributes ERROR: " + e);
            value = new int[0];
        }
        return value;
    }

    /**
     * Returns -1 on failure. TypedArray.getColor with index -1 is out of range, so
     * getSuggestionUnderlineColor checks the index before reading.
     */
    public static int getSuggestionSpanTextUnderlineColorId() {
        int i = -1;
        try {
            Class<?> styleable = Class.forName("com.android.internal.R$styleable");
            Field declaredField = styleable.getDeclaredField("SuggestionSpan_textUnderlineColor");
            i = ((Integer) declaredField.get(null)).intValue();
            // Both paths return i, which stays -1 when the lookup throws before the assignment.
            return i;
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "Reflection::getSuggestionSpanTextUnderlineColorId ERROR");
            return i;
        }
    }

    /**
     * The callbacks do nothing; the listener exists only because newSpellCheckerSession needs one,
     * and no check is ever requested through the test session.
     */
    private static class SpellCheckerListener implements SpellCheckerSession.SpellCheckerSessionListener {
        private SpellCheckerListener() {
        }

        @Override // android.view.textservice.SpellCheckerSession.SpellCheckerSessionListener
        public void onGetSuggestions(SuggestionsInfo[] infos) {
        }

        @Override // android.view.textservice.SpellCheckerSession.SpellCheckerSessionListener
        public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] infos) {
        }
    }

    public static boolean checkSpellCheckerEnabled(Context mContext) {
        boolean result = false;
        try {
            // "textservices" is the system service name for TextServicesManager; if the lookup or
            // the cast throws, the result is false.
            TextServicesManager tsm = (TextServicesManager) mContext.getSystemService("textservices");
            return canOpenSpellCheckerSession(tsm);
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "isSpellCheckerEnabled> ERROR: " + e);
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Opens a session with no locale and no extras, following the user's spell checker language
     * settings, then closes it at once. A null session, a null manager or any exception gives
     * false.
     */
    public static boolean canOpenSpellCheckerSession(TextServicesManager tsm) {
        boolean result = false;
        try {
            SpellCheckerSession session = tsm.newSpellCheckerSession(null, null, new SpellCheckerListener(), true);
            if (session != null) {
                session.close();
                result = true;
            } else {
                result = false;
            }
            if (DebugFlags.debugLog) {
                Logger.debug("SpellCheckUtils", "isSpellCheckerEnabled>" + result);
                return result;
            }
            return result;
        } catch (Exception e) {
            Logger.error("SpellCheckUtils", "isSpellCheckerEnabled> ERROR: " + e);
            e.printStackTrace();
            return false;
        }
    }

    public static void setSpellCheckerEnabled(boolean enabled) {
        spellCheckerEnabled = enabled;
    }

    public static boolean isSpellCheckerEnabled() {
        return spellCheckerEnabled;
    }

    /**
     * Holds a text slice with its drawing offset and a length breakdown; the constructor derives
     * the suffix and the total rather than taking them.
     */
    public static class WordSegment {
        int index;
        boolean trimmed;
        String text = "";
        float offsetX = 0.0f;
        float offsetY = 0.0f;
        int prefixLength = 0;
        int wordLength = 0;
        int suffixLength = 0;
        int totalLength = 0;

        public WordSegment(String segment, float x, float y, boolean isTrimmed, int prefixLen, int wordLen, int index) {
            this.text = segment;
            this.offsetX = x;
            this.offsetY = y;
            this.trimmed = isTrimmed;
            this.prefixLength = prefixLen;
            this.wordLength = wordLen;
            // suffixLength is the text length minus the prefix, and totalLength adds the word
            // length back on; for text "abc" with prefix 1 and word 2 that gives suffix 2 and
            // total 5.
            this.suffixLength = this.text.length() - this.prefixLength;
            this.totalLength = this.prefixLength + this.wordLength + this.suffixLength;
            this.index = index;
        }
    }
}

/*
 * Scans a mail body once, character by character, for up to three things at a time: the first
 * quoted-reply marker, the first image tag whose source starts with http, and URLs, whose ranges
 * linkify can later wrap in anchor tags. Each search is a rule made of KeywordSequence tokens,
 * built lazily into fields of the shared instance. On each call findLinks makes fresh
 * KeywordMatcher objects, which take one lowercased character at a time and report where a
 * completed match began. ParseOptions chooses which searches run and how far each may read.
 * ParseResult carries the found positions and the inclusive link ranges, in the ascending order
 * linkify expects.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

import java.util.ArrayList;

public class BodyLinkParser {

    private static final String TAG = "ParsingDroid";

    /**
     * Token type codes that KeywordMatcher.matchChar switches on. A type without a case of its
     * own, such as the codes from 1100 up or 0, is matched literally against the token's text.
     */
    private static final int TOKEN_ALPHA_WORD = 1001;
    private static final int TOKEN_ALPHA_LETTER = 1002;
    private static final int TOKEN_DASHES = 1004;
    private static final int TOKEN_NON_QUOTE = 1006;
    private static final int TOKEN_NON_ALPHA = 1007;
    private static final int TOKEN_QUOTE_ALL = 1008;
    private static final int TOKEN_QUOTE_UNTILSPACE = 1009;
    private static final int TOKEN_ALPHANUMERIC = 1010;
    private static final int TOKEN_NUMERIC_OPT = 1011;
    private static final int TOKEN_NOT_AT = 1012;
    private static final int TOKEN_NOT_COLON = 1013;
    private static final int TOKEN_NOT_AMP = 1014;
    private static final int TOKEN_STYLE = 1015;
    private static final int TOKEN_DASH_WORD = 1100;
    private static final int TOKEN_CLOSE_ANGLE = 1101;
    private static final int TOKEN_SPACE = 1102;
    private static final int TOKEN_ORIGINAL = 1103;
    private static final int TOKEN_MESSAGE = 1104;
    private static final int TOKEN_BLOCKQUOTE_OPEN = 1106;
    private static final int TOKEN_BLOCKQUOTE_CITE = 1107;
    private static final int TOKEN_REPLY = 1108;
    private static final int TOKEN_AT_SIGN = 1109;
    private static final int TOKEN_COLON = 1110;
    private static final int TOKEN_ENTITY_LT = 1111;
    private static final int TOKEN_ENTITY_GT = 1112;
    private static final int TOKEN_BR_TAG = 1113;

    /**
     * matchChar maps '\n', '\r' and ' ' to this value both in the input and in literal token text,
     * so a space inside a literal matches any one of those three characters.
     */
    private static final int PRESET_TERMINATOR = 1005; // stands for any whitespace character while matching

    /**
     * Matcher states. Q_FAIL means no attempt is in progress. Q_SUCCESS means at least one
     * character matched and matchPosition is set. Q_PARTSUCCESS means the current character broke
     * the attempt in progress.
     */
    private static final int Q_FAIL = 201;
    private static final int Q_SUCCESS = 202;
    private static final int Q_PARTSUCCESS = 203;

    private static BodyLinkParser _instance = null;

    private static final String[] URL_PREFIXES = new String[] {
        "http://",
        "https://",
        "rtsp://",
        "www."
    };

    /**
     * Built on first use by the init methods and only read afterwards. All per-call matching state
     * lives in KeywordMatcher objects, not in these fields.
     */
    private KeywordSequence[] quoteRules;
    private KeywordSequence[] imgRules;

    /**
     * One prefix rule per URL start. linkStartRule and linkEndRule match an opening anchor tag up
     * to href and a closing anchor tag, and only initLinkRules builds them.
     */
    private KeywordSequence[] linkRules;
    private KeywordSequence linkStartRule;
    private KeywordSequence linkEndRule;

    /**
     * Tokens shared by every rule. They hold no matching state, so one set can serve all
     * sequences.
     */
    private TokenSet tokens = new TokenSet();

    /**
     * A positive linkStart turns on the quote-marker search and is the last index it examines; a
     * positive linkEnd does the same for the image search. A positive urlLength bounds the URL
     * search, whose type is 1 for HTML input or 2 for plain scanning. Zero, negative values or
     * another type leave that search off.
     */
    public static class ParseOptions {
        private int linkStart = -1;
        private int linkEnd = -1;
        private int urlLength = -1;
        private int urlType = -1;

        public void setLinkStart(int index) {
            linkStart = index;
        }

        public void setLinkEnd(int index) {
            linkEnd = index;
        }

        /**
         * Chooses type 1, the HTML mode, in which anchors and the insides of tags are skipped.
         */
        public void setUrlLength(int length) {
            setUrlLengthAndType(length, 1);
        }

        public void setUrlLengthAndType(int length, int type) {

            if (MailSettings.verboseLog) {
                Logger.d(TAG, "parseUrlLink with " +length+" chars with " + type + " type");
            }

            this.urlLength = length;
            this.urlType = type;

        }
    }


    /**
     * startIndex is where the first quote marker begins and endIndex is where the first matching
     * image tag begins; each is -1 when nothing was found or the search was off. links holds
     * inclusive ranges in scan order, so they ascend and never overlap.
     */
    public static class ParseResult {
        private int startIndex = -1;
        private int endIndex = -1;
        private ArrayList <LinkRange> links = new ArrayList <LinkRange>();

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        /**
         * Returns the field itself, not a copy, so it can be handed straight to linkify.
         */
        public ArrayList <LinkRange> getLinks() {
            return links;
        }
    }

    /**
     * Creates the parser on the first call and returns that same object afterwards, so rules built
     * during one call are reused by later ones.
     */
    public static BodyLinkParser getInstance() {
        if (_instance == null) {
            _instance = new BodyLinkParser();
        }
        return _instance;
    }

    /**
     * Runs every enabled search in a single pass over input. Null or empty input, or null options,
     * returns an empty result with both indexes at -1. The pass stops once no enabled search still
     * needs the next character. For example, with only a quote search at linkStart 500 and a
     * marker completed at index 60, the loop breaks at 60.
     */
    public ParseResult findLinks(String input, ParseOptions parseOptions) {

        ParseResult result = new ParseResult();

        if ( input == null || input.length() <= 0 || parseOptions == null) {
            return result;
        }

        if (MailSettings.debugLog) {
            Logger.d(TAG, "parsingDroid before parsing");
        }

        // Each option is both a switch (when positive) and an inclusive upper bound on the index
        // searched; urlType picks which of the two URL modes runs.
        boolean linkStartOption = parseOptions.linkStart > 0;
        boolean linkEndOption = parseOptions.linkEnd > 0;
        boolean linkLengthOption = parseOptions.urlLength > 0 &&
                                   parseOptions.urlType == 0x01;

        boolean socialParse = parseOptions.urlLength > 0 &&
                              parseOptions.urlType == 0x02;


        int i = 0;
        int j = 0;
        char currentChar;

        // Matchers are created anew on every call, so their progress never carries over from an
        // earlier call; only the rule sequences they read are shared.
        KeywordMatcher[] quoteMatchers = null;

        if (linkStartOption) {
            if (quoteRules == null) {
                initQuoteRules(tokens);
            }
            quoteMatchers = new KeywordMatcher[quoteRules.length];
            for (i = 0; i < quoteRules.length; i++) {
                quoteMatchers[i] = new KeywordMatcher(quoteRules[i]);
            }
        }

        KeywordMatcher[] imgMatchers = null;
        if (linkEndOption) {
            if (imgRules == null) {
                initImgRules(tokens);
            }
            imgMatchers = new KeywordMatcher[imgRules.length];
            for (i = 0; i < imgRules.length; i++) {
                imgMatchers[i] = new KeywordMatcher(imgRules[i]);
            }
        }

        KeywordMatcher[] linkMatchers = null;
        KeywordMatcher linkStartMatcher = null;
        KeywordMatcher linkEndMatcher = null;
        if (linkLengthOption) {
            // linkRules is shared by both link modes; the HTML mode also needs the anchor rules, so
            // it builds its rules again when those are missing. Both builders produce the same
            // prefix rules, so the result is the same.
            if (linkRules == null || linkStartRule == null || linkEndRule == null) {
                initLinkRules(tokens);
            }
            linkMatchers = new KeywordMatcher[linkRules.length];
            for (i = 0; i < linkRules.length; i++) {
                linkMatchers[i] = new KeywordMatcher(linkRules[i]);
            }
            // These two matchers track whether the scan is between an opening anchor tag and its
            // closing tag.
            linkStartMatcher = new KeywordMatcher(linkStartRule);
            linkEndMatcher = new KeywordMatcher(linkEndRule);
        } else if (socialParse) {
            if (linkRules == null) {
                initUrlRules(tokens);
            }
            linkMatchers = new KeywordMatcher[linkRules.length];
            for (i = 0, j = linkRules.length; i < j; ++i) {
                linkMatchers[i] = new KeywordMatcher(linkRules[i]);
            }
        }

        // match stays true while a URL is open, from the last character of its prefix to the
        // character that ends it. urlStartIndex is where the prefix began, and bracketed records a
        // '(' seen inside the URL.
        boolean match = false;
        int urlStartIndex = -1;
        int urlEndIndex;
        int textLength = input.length();
        boolean bracketed = false;
        boolean inTag = false; // to prevent link within compliant tag
        // True after an opening anchor tag up to href completes, and false again after a closing
        // anchor tag; while it is true the URL search ignores characters.
        boolean inLink = false;

        for (i = 0; i < textLength; ++i) {
            // stays false when no active search needs the following characters
            boolean keepParsing = false;
            currentChar = input.charAt(i);

            // Quote search, limited to index linkStart and to its first hit. On a hit, startIndex
            // gets the index of the marker's first character and this search stops asking for more
            // input.
            if (linkStartOption && parseOptions.linkStart >= i && result.startIndex < 0) {
                keepParsing = true;
                for (KeywordMatcher tokenizer : quoteMatchers) {
                    if (tokenizer.matchChar(currentChar, i)) {
                        result.startIndex = tokenizer.matchPosition;
                        keepParsing = false;
                        break;
                    }
                }
            }

            // Image search, with the same bound and first-hit rule. After a hit the pass continues
            // only if the quote search is still running, unless the URL block below sets
            // keepParsing again.
            if (linkEndOption && parseOptions.linkEnd >= i && result.endIndex < 0) {
                keepParsing = true;
                for (KeywordMatcher tokenizer : imgMatchers) {
                    if (tokenizer.matchChar(currentChar, i)) {
                        result.endIndex = tokenizer.matchPosition;
                        keepParsing = linkStartOption && parseOptions.linkStart >= i && result.startIndex < 0;
                        break;
                    }
                }
            }

            // While i is within urlLength this block always asks to continue, so in either URL
            // mode the pass runs at least up to that bound or to the end of the input.
            if ((linkLengthOption || socialParse) && parseOptions.urlLength >= i) {

                if (linkLengthOption) {
                    // Both anchor matchers see every character in range, even while a URL is open.
                    // Each is reset after a hit so that it can find the next tag.
                    if (linkStartMatcher.matchChar(currentChar, i)) {
                        linkStartMatcher.reset();
                        inLink = true;
                    }
                    if (linkEndMatcher.matchChar(currentChar, i)) {
                        linkEndMatcher.reset();
                        inLink = false;
                    }

                    // The continue here also skips the break check at the bottom, so the pass goes
                    // on.
                    if (inLink) {
                        continue;
                    }
                    // The '>' that closes a tag clears inTag and still reaches the URL code, where
                    // it ends any open URL.
                    if (inTag && currentChar != '>') {
                        continue;
                    } else { // track whether we are inside a tag
                        if (currentChar == '<') {
                            inTag = true;
                        } else if (currentChar == '>') {
                            inTag = false;
                        }
                    }
                } //end if links option

                if (!match && linkMatchers != null) {
                    for (KeywordMatcher objtokenizer : linkMatchers) {
                        if (objtokenizer.matchChar(currentChar, i) ) {
                            match = true;
                            urlStartIndex = objtokenizer.matchPosition;

                            bracketed = false;
                            // Reset so that the same prefix can start a later URL.
                            objtokenizer.reset();
                            break;
                        }
                    }
                }

                if (match) {
                    boolean end = false;
                    // If this character ends the URL, the URL's last index is the one before it,
                    // or this one when it is the final character of input.
                    int startOffset = i - 1;

                    // In HTML mode the entities &lt;, &gt;, &#32; and &nbsp; also end the URL.
                    // Each is only checked when enough characters remain. Any other '&' stays part
                    // of the URL.
                    if (linkLengthOption && currentChar == '&') {
                        if (i + 3 < input.length() && input.charAt(i + 1) == 'l' &&
                                input.charAt(i + 2) == 't' && input.charAt(i + 3) == ';') {
                            end = true;
                        } else if (i + 3 < input.length() && input.charAt(i + 1) == 'g' &&
                                   input.charAt(i + 2) == 't' && input.charAt(i + 3) == ';') {
                            end = true;
                        } else if (i + 4 < input.length() && input.charAt(i + 1) == '#' &&
                                   input.charAt(i + 2) == '3' && input.charAt(i + 3) == '2' &&
                                   input.charAt(i + 4) == ';') {
                            end = true;
                        } else if (i + 5 < input.length() && input.charAt(i + 1) == 'n' &&
                                   input.charAt(i + 2) == 'b' && input.charAt(i + 3) == 's' &&
                                   input.charAt(i + 4) == 'p' && input.charAt(i + 5) == ';') {
                            end = true;
                        }
                    }

                    if (!end) {
                        if (currentChar == '\n' || currentChar == '\r' ||
                                currentChar == ' ' || currentChar == '<' || currentChar == '>') {
                            end = true;
                        } else if (currentChar == '(') {
                            bracketed = true;
                        } else if (currentChar == ')') {
                            if (!bracketed) {
                                end = true;
                            }
                        } else if (i == input.length() - 1) {
                            end = true;
                            // the last character belongs to the link; advancing i also ends the loop
                            startOffset = i++;
                        }
                    }

                    if (end) { // if end of link
                        if (i - 1 >= 0 && input.charAt(i - 1) == ',') {
                            startOffset--;
                        }

                        urlEndIndex = (startOffset) - urlStartIndex + 1 ;

                        // skip links that consist of a bare URL prefix only
                        boolean skip = false;
                        // A candidate no longer than its prefix is not a link. The
                        // case-insensitive comparison catches the prefix in whatever case the
                        // input used.
                        for (String prefix : URL_PREFIXES) {
                            if (urlEndIndex == prefix.length() && prefix.equalsIgnoreCase
                                    (input.substring(urlStartIndex, startOffset + 1))) {
                                skip = true;
                                break;
                            }
                        }
                        if (!skip) {
                            // Inclusive range of the link, which is the form linkify reads.
                            LinkRange lr = new LinkRange(urlStartIndex, startOffset);
                            result.links.add(lr);
                        }

                        // Closing the URL lets the following characters be searched for a new
                        // prefix. The character that ended the URL was never fed to the prefix
                        // matchers.
                        match = false;
                    }
                }
                keepParsing = true;
            }

            if (!keepParsing) {
                break;
            }

        }

        if (MailSettings.debugLog) {
            Logger.d(TAG, "parsingDroid after parsing");
        }
        return result;
    }

    private void initImgRules(TokenSet tokens) {

        imgRules = new KeywordSequence[1];

        KeywordSequence imgRule = new KeywordSequence();
        imgRule.addTokens(
            new KeywordToken(0, "<img"),
            tokens.alphaToken,
            tokens.styleToken,
            tokens.untilSpaceToken,
            new KeywordToken(0, "http")
        );
        imgRules[0] = imgRule;
    }

    /**
     * Builds the prefix rules plus the anchor rules. The opening rule is '<', optional whitespace,
     * 'a', required whitespace and 'href', so '< a  HREF' matches but '<abbr' does not. The
     * closing rule allows optional whitespace between '<', '/', 'a' and '>', as in '< / A >'.
     */
    private void initLinkRules(TokenSet tokens) {

        linkRules = new KeywordSequence[URL_PREFIXES.length];
        for (int i = 0; i < URL_PREFIXES.length; i++) {

            KeywordSequence prefixRule = new KeywordSequence();
            prefixRule.addTokens( new KeywordToken(0, URL_PREFIXES[i]));
            linkRules[i] = prefixRule;
        }

        KeywordSequence startRule = new KeywordSequence();
        startRule.addTokens(
            new KeywordToken(0, "<"),
            tokens.anyWordToken,
            new KeywordToken(0, "a"),
            tokens.alphaToken,
            new KeywordToken(0, "href")
        );
        linkStartRule = startRule;

        KeywordSequence endRule = new KeywordSequence();
        endRule.addTokens(
            new KeywordToken(0, "<"),
            tokens.anyWordToken,
            new KeywordToken(0, "/"),
            tokens.anyWordToken,
            new KeywordToken(0, "a"),
            tokens.anyWordToken,
            new KeywordToken(0, ">")
        );
        linkEndRule = endRule;

    }

    /**
     * Builds only the prefix rules, for the plain mode, which has no anchor tracking.
     */
    private void initUrlRules(TokenSet tokens) {

        linkRules = new KeywordSequence[URL_PREFIXES.length];
        for (int i = 0; i < URL_PREFIXES.length; i++) {

            KeywordSequence prefixRule = new KeywordSequence();
            prefixRule.addTokens(new KeywordToken(0, URL_PREFIXES[i]));
            linkRules[i] = prefixRule;
        }

    }

    /**
     * Builds the fifteen rules the quote search tries; whichever completes first within the bound
     * decides startIndex.
     */
    private void initQuoteRules(TokenSet tokens) {

        quoteRules = new KeywordSequence[15];

        // Dashes, optional whitespace, 'reply', whitespace, 'message', optional whitespace and one
        // dash. In '----- Reply Message -----' it completes at the first dash after 'message',
        // with matchPosition at the first dash.
        KeywordSequence rule1a = new KeywordSequence();
        rule1a.addTokens(
            tokens.dashToken,
            tokens.anyWordToken,
            tokens.replyWord,
            tokens.alphaToken,
            tokens.messageWord,
            tokens.anyWordToken,
            tokens.dash
        );
        quoteRules[0] = rule1a;

        // Same shape with 'original'. '-----Original Message-----' matches, since the whitespace
        // around the words may be empty.
        KeywordSequence rule1b = new KeywordSequence();
        rule1b.addTokens (
            tokens.dashToken,
            tokens.anyWordToken,
            tokens.originalWord,
            tokens.alphaToken,
            tokens.messageWord,
            tokens.anyWordToken,
            tokens.dash
        );
        quoteRules[1] = rule1b;

        // Next come single literal markers: a quote container div, a long run of underscores, and
        // horizontal rules or spans with particular ids or attributes.
        KeywordSequence rule1c = new KeywordSequence();
        rule1c.addTokens (
            new KeywordToken(0, "<div class=\"gmail_quote\">")
        );
        quoteRules[2] = rule1c;

        KeywordSequence rule1d = new KeywordSequence();
        rule1d.addToken (
            new KeywordToken(0, "________________________________")
        );
        quoteRules[3] = rule1d;

        KeywordSequence rule1e = new KeywordSequence();
        rule1e.addToken(
            new KeywordToken(0, "<hr id=\"stopspelling\">")
        );
        quoteRules[4] = rule1e;

        KeywordSequence rule1f = new KeywordSequence();
        rule1f.addToken(
            new KeywordToken(0, "<hr id=\"ecxstopspelling\">")
        );
        quoteRules[5] = rule1f;

        KeywordSequence rule1g = new KeywordSequence();
        // Matches 'From:' in the input as well, because input letters are lowercased and the
        // literal is all lowercase.
        rule1g.addToken(
            new KeywordToken(0, "<hr size=\"1\"><b><span style=\"font-weight:bold\">from:")
        );
        quoteRules[6] = rule1g;

        KeywordSequence rule2a = new KeywordSequence();
        // '<blockquote', whitespace, one attribute containing no whitespace, whitespace, then
        // 'type="cite">', as in '<blockquote class="q" type="cite">'. The attribute token would
        // swallow 'type="cite">' itself, so the form with type first is left to rule2c.
        rule2a.addTokens(
            tokens.blockquoteTag,
            tokens.anyWordToken,
            tokens.nonAlphaToken,
            tokens.anyWordToken,
            tokens.citeType
        );
        quoteRules[7] = rule2a;

        KeywordSequence rule2b = new KeywordSequence();
        rule2b.addToken(
            new KeywordToken(0, "<br class=\"apple-interchange-newline\">")
        );
        quoteRules[8] = rule2b;

        KeywordSequence rule2c = new KeywordSequence();
        // '<blockquote', at least one whitespace, then 'type="cite">' directly.
        rule2c.addTokens(
            tokens.blockquoteTag,
            tokens.alphaToken,
            tokens.citeType
        );
        quoteRules[9] = rule2c;

        KeywordSequence rule2d = new KeywordSequence();
        rule2d.addToken(
            new KeywordToken(0, "<span id=\"olk_src_body_section\"")
        );
        quoteRules[10] = rule2d;

        KeywordSequence rule2e = new KeywordSequence();
        // A div whose quoted style holds these border and padding declarations, separated by
        // optional whitespace. It ends with three values, each a number and exactly two more
        // non-whitespace characters, then a quote and '>', as in 'padding:3.0pt 0in 0in 0in">'.
        rule2e.addTokens(
            new KeywordToken(0, "<div style="), tokens.quoteToken,
            new KeywordToken(0, "border:none;"), tokens.anyWordToken,
            new KeywordToken(0, "border-top:solid #b5c4df 1.0pt;"), tokens.anyWordToken,
            new KeywordToken(0, "padding:3.0pt"), tokens.anyWordToken,
            tokens.numericStartToken, tokens.notQuoteToken,tokens.notQuoteToken, tokens.alphaToken,
            tokens.numericStartToken, tokens.notQuoteToken,tokens.notQuoteToken, tokens.alphaToken,
            tokens.numericStartToken, tokens.notQuoteToken,tokens.notQuoteToken,
            tokens.quoteToken,tokens.closeAngle
        );
        quoteRules[11] = rule2e;

        KeywordSequence rule = new KeywordSequence();
        // An hr tag with a numeric size, width and centered alignment and a numeric tabindex, each
        // value optionally quoted, then '</span></font></div>' and a paragraph of class msonormal.
        // Whitespace is allowed only where anyWordToken sits.
        rule.addTokens(
            new KeywordToken(0, "<hr size="), tokens.untilSpaceToken, tokens.numericToken, tokens.untilSpaceToken,
            tokens.anyWordToken, new KeywordToken(0, "width=\"100%\" align="), tokens.untilSpaceToken, new KeywordToken(0, "center"),
            tokens.untilSpaceToken, tokens.anyWordToken, new KeywordToken(0, "tabindex="), tokens.untilSpaceToken, tokens.numericToken, tokens.untilSpaceToken,
            tokens.closeAngle, tokens.anyWordToken, new KeywordToken(0, "</span></font></div>"), tokens.anyWordToken,
            new KeywordToken(0, "<p class="), tokens.untilSpaceToken, new KeywordToken(0, "msonormal"), tokens.untilSpaceToken, tokens.closeAngle
        );
        quoteRules[12] = rule;

        rule = new KeywordSequence();
        // '<hr tabindex=' with an optionally quoted number and '>', as in '<hr tabindex="-1">'.
        rule.addTokens(
            new KeywordToken(0, "<hr tabindex="), tokens.untilSpaceToken, tokens.numericToken, tokens.untilSpaceToken,
            tokens.closeAngle
        );
        quoteRules[13] = rule;

        rule = new KeywordSequence();
        rule.addTokens(
            tokens.entityLt,tokens.notAtToken,tokens.atSign,tokens.notAmpToken,
            tokens.entityGt,tokens.notColonToken,tokens.colon,tokens.brTag,tokens.entityGt,
            tokens.space
        );
        quoteRules[14] = rule;
    }

    /**
     * Type is one of the codes above, or 0 for a literal. text is the literal to match, and is
     * null for the pattern types, which never read it.
     */
    private static class KeywordToken {
        int type;
        String text = "";
        KeywordToken(int type, String nonTokenPrefix) {
            this.type = type;
            this.text = nonTokenPrefix;
        }
    };

    /**
     * Holds one instance of each reusable token, all created by the constructor. Tokens with text
     * are literals handled by the default case of matchChar; the rest are character-class
     * patterns.
     */
    private static class TokenSet {

        public KeywordToken replyWord;
        public KeywordToken originalWord;
        public KeywordToken messageWord;
        public KeywordToken dash;
        public KeywordToken blockquoteTag;
        public KeywordToken citeType;
        public KeywordToken atSign;
        public KeywordToken colon;
        public KeywordToken space;
        public KeywordToken brTag;
        public KeywordToken closeAngle;
        public KeywordToken entityLt;
        public KeywordToken entityGt;
        public KeywordToken anyWordToken;
        public KeywordToken alphaToken;
        public KeywordToken dashToken;
        public KeywordToken untilSpaceToken;
        public KeywordToken nonAlphaToken;
        public KeywordToken quoteToken;
        public KeywordToken notQuoteToken;
        public KeywordToken numericToken;
        public KeywordToken numericStartToken;
        public KeywordToken notAtToken;
        public KeywordToken notColonToken;
        public KeywordToken notAmpToken;
        public KeywordToken styleToken;


        TokenSet() {
             initTokens();
        }

        public void initTokens() {
            //initialize all tokens once
            dash = new KeywordToken(TOKEN_DASH_WORD, "-");
            closeAngle = new KeywordToken(TOKEN_CLOSE_ANGLE, ">");
            entityLt = new KeywordToken(TOKEN_ENTITY_LT, "&lt;");
            replyWord = new KeywordToken(TOKEN_REPLY, "reply");
            originalWord = new KeywordToken(TOKEN_ORIGINAL, "original");
            messageWord = new KeywordToken(TOKEN_MESSAGE, "message");
            blockquoteTag  = new KeywordToken(TOKEN_BLOCKQUOTE_OPEN, "<blockquote");
            citeType  = new KeywordToken(TOKEN_BLOCKQUOTE_CITE, "type=\"cite\">");
            atSign = new KeywordToken(TOKEN_AT_SIGN, "@");
            colon = new KeywordToken(TOKEN_COLON, ":");
            space = new KeywordToken(TOKEN_SPACE, " ");
            entityGt = new KeywordToken(TOKEN_ENTITY_GT, "&gt;");
            brTag = new KeywordToken(TOKEN_BR_TAG, "<br>");

            // Pattern tokens with null text. Each is handled by its own case in matchChar, which
            // defines what it consumes.
            dashToken = new KeywordToken(TOKEN_DASHES, null);
            anyWordToken = new KeywordToken(TOKEN_ALPHA_WORD, null);
            alphaToken = new KeywordToken(TOKEN_ALPHA_LETTER, null);
            quoteToken = new KeywordToken(TOKEN_QUOTE_ALL, null);
            untilSpaceToken = new KeywordToken(TOKEN_QUOTE_UNTILSPACE, null);
            numericToken = new KeywordToken(TOKEN_ALPHANUMERIC, null);
            numericStartToken = new KeywordToken(TOKEN_NUMERIC_OPT, null);
            notQuoteToken = new KeywordToken(TOKEN_NON_QUOTE, null);
            nonAlphaToken = new KeywordToken(TOKEN_NON_ALPHA, null);
            notAtToken = new KeywordToken(TOKEN_NOT_AT, null);
            notColonToken = new KeywordToken(TOKEN_NOT_COLON, null);
            notAmpToken = new KeywordToken(TOKEN_NOT_AMP, null);
            styleToken = new KeywordToken(TOKEN_STYLE, null);

        }
    }

    /**
     * An ordered list of tokens that must match one after another; a match completes when the
     * index moves past the last token.
     */
    private static class KeywordSequence {
        private KeywordToken[] tokens;

        KeywordSequence() {

        }

        void addToken (KeywordToken keyword) {
            if (tokens == null) {
                tokens = new KeywordToken[] {keyword};
            } else {
                KeywordToken[] temp = new KeywordToken[tokens.length + 1];
                System.arraycopy(tokens, 0, temp, 0, tokens.length);
                temp[tokens.length] = keyword;
                tokens = temp;
            }
        }

        /**
         * On the first call the varargs array itself becomes the token list; later calls copy both
         * arrays into a longer one.
         */
        void addTokens(KeywordToken... keywords) {
            if (tokens == null) {
                tokens = keywords;
            } else {
                KeywordToken[] temp = new KeywordToken[tokens.length + keywords.length];
                System.arraycopy(tokens, 0, temp, 0, tokens.length);
                System.arraycopy(keywords, 0, temp,  tokens.length, keywords.length);
                tokens = temp;
            }
        }
    }

    /**
     * Keeps its place across calls, so each search needs its own instance. After reporting a
     * completed match it must be reset before it is fed again, because its index then points past
     * the last token.
     */
    private static class KeywordMatcher {

        /**
         * charOffset counts characters the current token has consumed. sequenceIndex is the token
         * being matched, and lastSequenceIndex is the one currentToken was loaded for, so a
         * difference between them triggers loading the next token.
         */
        private int charOffset = 0;
        private int state = Q_FAIL;
        private boolean matched = false;
        private int sequenceIndex = 0;
        private int lastSequenceIndex = 0;

        private KeywordSequence sequence;
        private KeywordToken currentToken;

        /**
         * Index passed in with the first consumed character of the current attempt; findLinks
         * reads it after a completed match.
         */
        private int matchPosition;

        KeywordMatcher(KeywordSequence keywordSequence) {
            sequence = keywordSequence;
        }

        public boolean matchChar(char currentChar, int refPos) {

            //32 is the bit that represents capital/lower casing
            char charLower = (currentChar >= 'A' && currentChar <= 'Z') ?
                (char)(currentChar | 32 ) : currentChar;

            // Tabs are not mapped, so for every token a tab counts as an ordinary character.
            if (currentChar == '\n' || currentChar == '\r' || currentChar == ' ') {
                charLower = PRESET_TERMINATOR;
            }

            matched = false;

            // Loops until the character is consumed or dropped. A token that passes the character
            // on leaves matched false, so the next pass loads the following token.
            while (!matched) {

                if (lastSequenceIndex != sequenceIndex || state == Q_FAIL) {
                    //new word
                    if (sequence != null) {
                        currentToken = sequence.tokens[sequenceIndex];
                    } else {
                        if (MailSettings.debugLog) {
                            Logger.d(TAG, "parsingOneChar>> keywordSequence is null");
                        }
                    }

                    lastSequenceIndex = sequenceIndex;
                }

                // Only reached when there is no sequence; the matcher resets and drops the
                // character.
                if (currentToken == null) {
                    Logger.w(TAG, "currentWord is null");
                    reset();
                    break;
                }

                switch (currentToken.type) {
                    // Zero or more whitespace characters; anything else goes on to the next token.
                    case TOKEN_ALPHA_WORD:
                        if (charLower == PRESET_TERMINATOR) {
                            charOffset++;
                            matched = true;
                        } else {
                            sequenceIndex++;
                            charOffset = 0;
                        }
                        break;
                    // One or more whitespace characters. A non-whitespace first character breaks
                    // the attempt; a non-whitespace character later goes on to the next token.
                    case TOKEN_ALPHA_LETTER:
                        if (charLower == PRESET_TERMINATOR) {
                            charOffset++;
                            matched = true;
                        } else if (charOffset == 0) {
                            state = Q_PARTSUCCESS;
                        } else {
                            sequenceIndex++;
                            charOffset = 0;
                        }

                        break;
                    // One or more '-', with the same first-character rule.
                    case TOKEN_DASHES:
                        if (charLower == '-') {
                            charOffset++;
                            matched = true;
                        } else if (charOffset == 0) {
                            state = Q_PARTSUCCESS;
                        } else {
                            sequenceIndex++;
                            charOffset = 0;
                        }
                        break;
                    case PRESET_TERMINATOR:
                        if (charLower == PRESET_TERMINATOR) {
                            matched = true;
                            sequenceIndex++;
                            charOffset = 0;
                        } else {
                            state = Q_PARTSUCCESS;
                        }
                        break;
                    // Zero or more digits, '-' or '.'; the case below needs at least one.
                    case TOKEN_ALPHANUMERIC:
                        if ((charLower >= '0' && charLower <= '9') || charLower == '-' || charLower == '.') {
                            charOffset++;
                            matched = true;
                        } else {
                            sequenceIndex++;
                            charOffset = 0;
                        }
                        break;

                    case TOKEN_NUMERIC_OPT:
                        if ((charLower >= '0' && charLower <= '9') || charLower == '-' || charLower == '.') {
                            charOffset++;
                            matched = true;
                        } else if (charOffset == 0) {
                            state = Q_PARTSUCCESS;
                        }  else {
                            sequenceIndex++;
                            charOffset = 0;
                        }
                        break;
                    // One or more characters other than '@'. The two cases after it accept zero or
                    // more characters other than ':' or '&', and pass the stopping character on
                    // unconsumed.
                    case TOKEN_NOT_AT:
                        if (charLower != '@') {
                            charOffset++;
                            matched = true;
                        } else if (charOffset == 0) {
                            state = Q_PARTSUCCESS;
                        } else {
                            sequenceIndex++;
                            charOffset = 0;
                        }
                        break;
                    case TOKEN_NOT_COLON:
                        if (charLower != ':') {
                            charOffset++;
                            matched = true;
                        } else {
                            sequenceIndex++;
                            charOffset = 0;
                        }
                        break;
                    case TOKEN_NOT_AMP:
                        if (charLower != '&') {
                            charOffset++;
                            matched = true;
                        } else {
                            sequenceIndex++;
                            charOffset = 0;
                        }
                        break;
                    // Skips characters until it has seen 's', 'r', 'c', '=' in a row, then moves
                    // on with the '=' consumed. A '>' first breaks the attempt, and any other
                    // break in the run restarts the count, so for ' alt="x" src=' it consumes
                    // everything through '='.
                    case TOKEN_STYLE:
                        if (charLower == '>') {
                            state = Q_PARTSUCCESS;
                        } else {
                            if (charLower == 's' && charOffset == 0) {
                                charOffset++;
                            } else if (charLower == 'r' && charOffset == 1) {
                                charOffset++;
                            } else if (charLower == 'c' && charOffset == 2) {
                                charOffset++;
                            } else if (charLower == '=' && charOffset == 3) {
                                sequenceIndex++;
                                charOffset = 0;
                            } else {
                                charOffset = 0;
                            }
                            matched = true;
                        }
                        break;
                    // Zero or more non-whitespace characters; whitespace goes on to the next
                    // token.
                    case TOKEN_NON_ALPHA:
                        if (charLower == PRESET_TERMINATOR) {
                            sequenceIndex++;
                            charOffset = 0;
                        } else {
                            charOffset++;
                            matched = true;
                        }
                        break;
                    // Exactly one non-whitespace character; whitespace breaks the attempt.
                    case TOKEN_NON_QUOTE:
                        if (charLower == PRESET_TERMINATOR) {
                            state = Q_PARTSUCCESS;
                        } else {
                            matched = true;
                            sequenceIndex++;
                            charOffset = 0;
                        }
                        break;
                    // An optional single or double quote: consumed if present, otherwise the
                    // character goes on to the next token.
                    case TOKEN_QUOTE_UNTILSPACE:
                        if (!(charLower == '\'' || charLower == '"')) {
                            sequenceIndex++;
                            charOffset = 0;
                        } else {
                            matched = true;
                            sequenceIndex++;
                            charOffset = 0;
                        }
                        break;
                    // Exactly one single or double quote.
                    case TOKEN_QUOTE_ALL:
                        if (charLower == '\'' || charLower == '"') {
                            matched = true;
                            sequenceIndex++;
                            charOffset = 0;
                        } else {
                            state = Q_PARTSUCCESS;
                        }
                        break;
                    // Literal text compared at charOffset; the token ends once its whole text has
                    // matched. Only the input is lowercased, so a literal with an uppercase letter
                    // could never match.
                    default:
                        char currentChar2 = currentToken.text.charAt(charOffset);
                        if (currentChar2 == '\n' || currentChar2 == '\r' || currentChar2 ==  ' ') {
                            currentChar2 = PRESET_TERMINATOR;
                        }
                        if (charLower == currentChar2) {
                            charOffset++;
                            if (charOffset == currentToken.text.length()) {
                                sequenceIndex++;
                                charOffset = 0;
                            }
                            matched = true;
                        } else {
                            state = Q_PARTSUCCESS;
                        }
                        break;

                }

                // The first consumed character of an attempt moves the state out of Q_FAIL and
                // records its index.
                if (matched) {
                    if (state == Q_FAIL) {
                        state = Q_SUCCESS;
                        matchPosition = refPos;
                    }

                    if (sequence != null && sequenceIndex == sequence.tokens.length) {
                        return true;
                    }
                } else if (state == Q_PARTSUCCESS) {
                    if (sequenceIndex == 0 && charOffset == 0) {
                        matched = true;
                        state = Q_FAIL;
                    } else {
                        reset();
                    }
                }
            }
            return false;
        }

        /**
         * Because the state returns to Q_FAIL, the next call reloads the first token.
         */
        public void reset() {
            sequenceIndex = 0;
            charOffset = 0;
            state = Q_FAIL;
        }
    }

    public static String linkify(String bodyText,  ArrayList<LinkRange> urlIndexPair) {
        if (MailSettings.debugLog) {
            Logger.d(TAG, "ParsingDroid::linkifyUrl");
        }

        if (bodyText == null) {
            if (MailSettings.debugLog) {
                Logger.d(TAG, "linkifyUrl> bodyText is null");
            }
            return bodyText;
        }

        if (urlIndexPair == null || urlIndexPair.size() == 0) {
            if (MailSettings.debugLog) {
                Logger.d(TAG, "linkifyUrl> urlIndexPair is null or no valid url to link");
            }
            return bodyText;
        }

        StringBuilder buffer = new StringBuilder(bodyText.length()+"<a href=\"http://\"></a>".length()*urlIndexPair.size());
        int left = 0;
        for (int idx = 0; idx < urlIndexPair.size(); idx++) {
            int matchStart = urlIndexPair.get(idx).getStart();
            // Copies the text between the previous range and this one.
            if (matchStart!= left) {
                buffer.append(bodyText.substring(left, matchStart));
            }
            // Moves past this range's inclusive end, so left is both the substring's exclusive end
            // and the start of the next copy.
            left = urlIndexPair.get(idx).getEnd()+1;
            String linkStr = bodyText.substring(matchStart, left);
            // Only the attribute value is escaped; the visible link text is appended unchanged.
            String hrefStr = linkStr.replace("\"", "&quot;");
            if (linkStr.substring(0, 4).equalsIgnoreCase("www.")) {
                buffer.append("<a href=\"http://" + hrefStr + "\">");
            } else {
                buffer.append("<a href=\"" + hrefStr + "\">");
            }
            buffer.append(linkStr);
            buffer.append("</a>");
        }

        int end = bodyText.length();
        // Appends whatever follows the last range.
        if (end > left) {
            buffer.append(bodyText.substring(left, end));
        }

        return buffer.toString();
    }


    /**
     * Start and end indexes of one link in the parsed text, both inclusive.
     */
    public static class LinkRange {

        private int start = 0;
        private int end = 0;

        public LinkRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

}

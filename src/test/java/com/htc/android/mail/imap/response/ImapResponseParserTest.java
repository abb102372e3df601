/*
 * Feeds recorded IMAP server lines to ImapResponseParser.parseAll and a BODYSTRUCTURE string to
 * ImapBodyStructure.parse, then checks what comes out. The first test covers several things:
 * EXISTS and UIDNEXT reach the mailbox status, each FETCH with a multi-line literal becomes one
 * map of items, VANISHED ranges become a RangeResponse, and reading stops at the tagged
 * completion. The second test covers part numbering, summed sizes, lookup by MIME type and which
 * leaves count as attachments.
 */
package com.htc.android.mail.imap.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.htc.android.mail.ImapString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The parser of IMAP responses that the QRESYNC sync and the body structures rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImapResponseParserTest {

    /**
     * Wraps each raw line, CRLF included, in an ImapString, keeping the order the parser will read
     * them in.
     */
    private static List<ImapString> lines(String... lines) {
        List<ImapString> list = new ArrayList<ImapString>();
        for (String line : lines) {
            list.add(new ImapString(line));
        }
        return list;
    }

    @Test
    public void fetchItemsLiteralsSearchAndVanishedAreParsedUpToTheTaggedLine() {
        // The literal {21} covers "Subject: Hi there\r\n" (19 characters) plus the blank "\r\n"
        // line, 21 in all; the following ")" line then closes that FETCH list.
        ParsedResponses parsed = ImapResponseParser.parseAll(RuntimeEnvironment.getApplication(), lines(
                "* 3 EXISTS\r\n",
                "* OK [UIDNEXT 12] next\r\n",
                "* 1 FETCH (UID 7 FLAGS (\\Seen \\Answered) BODY[HEADER.FIELDS (SUBJECT FROM)] {21}\r\n",
                "Subject: Hi there\r\n",
                "\r\n",
                ")\r\n",
                "* 2 FETCH (UID 9 FLAGS ())\r\n",
                "* VANISHED (EARLIER) 3:5,11\r\n",
                "A7 OK FETCH done\r\n",
                "* 4 FETCH (UID 99)\r\n"));
        try {
            assertEquals(3, parsed.getMailboxStatus().total);
            // The UIDNEXT value 12 is expected back through the status's sizeBytes field.
            assertEquals(12, parsed.getMailboxStatus().sizeBytes);
            ArrayList<HashMap<String, ImapValue>> responses = parsed.getResponses();
            // the response after the tagged completion is not read
            assertEquals(2, responses.size());
            assertEquals("7", responses.get(0).get("UID").getText());
            assertTrue(responses.get(0).get("FLAGS").getText().contains("\\Answered"));
            // The item key keeps the section name but drops its field list "(SUBJECT FROM)", and
            // the literal's text is kept byte for byte.
            assertEquals("Subject: Hi there\r\n\r\n", responses.get(0).get("BODY[HEADER.FIELDS]").getText());
            assertEquals("9", responses.get(1).get("UID").getText());
            RangeResponse vanished = parsed.getSearchResult();
            // The set 3:5 gives three UIDs, and 11 adds one more, so the count is 4.
            assertEquals(4, vanished.getCount());
            // Runs of whitespace are collapsed so the check does not depend on how the clause is
            // laid out; the range becomes bounds on ABS(_uid) and the lone UID an IN list.
            String where = vanished.buildWhereClause("_uid").replaceAll("\\s+", " ");
            assertTrue(where, where.contains("ABS(_uid) <= 5 AND ABS(_uid) >= 3") && where.contains("IN ( 11 )"));
        } finally {
            // Done in finally so the parsed result is released even when an assertion fails.
            parsed.release();
        }
    }

    @Test
    public void bodyStructureNumbersPartsAndKeepsOnlyFilesAsAttachments() {
        // A mixed multipart holding an alternative multipart (plain and HTML text) and a PDF whose
        // NAME is an encoded word.
        ImapBodyStructure structure = ImapBodyStructure.parse(RuntimeEnvironment.getApplication(), new ImapString(
                "(((\"TEXT\" \"PLAIN\" (\"CHARSET\" \"utf-8\") NIL NIL \"QUOTED-PRINTABLE\" 120 4 NIL NIL NIL)"
                + "(\"TEXT\" \"HTML\" (\"CHARSET\" \"utf-8\") NIL NIL \"BASE64\" 300 5 NIL NIL NIL) \"ALTERNATIVE\""
                + " (\"BOUNDARY\" \"b2\") NIL NIL)"
                + "(\"APPLICATION\" \"PDF\" (\"NAME\" \"=?utf-8?B?5aCx5ZGK?=.pdf\") NIL NIL \"BASE64\" 2048 NIL"
                + " (\"ATTACHMENT\" NIL) NIL) \"MIXED\" (\"BOUNDARY\" \"b1\") NIL NIL)"));
        ArrayList<AbstractImapPart> files = structure.getAllParts();
        // Only the PDF is returned; the two text leaves are bodies, not files.
        assertEquals(1, files.size());
        ImapLeafPart pdf = (ImapLeafPart) files.get(0);
        // The PDF is the second child of the root, so it is numbered "2".
        assertEquals("2", pdf.getName());
        // The encoded-word file name is expected to decode to this name, with its ".pdf" suffix
        // kept outside the encoded word.
        assertEquals("\u5831\u544a.pdf", pdf.getFileName());
        AbstractImapPart plain = structure.getRoot().findPart("text", "plain");
        // Parts nested in the alternative multipart get dotted numbers under their parent's "1".
        assertEquals("1.1", plain.getName());
        assertEquals("1.2", structure.getRoot().findPart("text", "html").getName());
        // The root's size is the sum of its leaves: 120 + 300 + 2048 = 2468.
        assertEquals(120 + 300 + 2048, structure.getRoot().getSize());
        // A type that no part has gives null rather than an exception.
        assertNull(structure.getRoot().findPart("image", "png"));
    }
}

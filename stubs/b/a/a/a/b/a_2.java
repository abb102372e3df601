// Stand-in for the quoted-printable codec of a shrunk copy of Apache Commons Codec (b.a.a.a.b.a_2): hands on to
// org.apache.commons.codec.net.QuotedPrintableCodec of the served commons-codec.
package b.a.a.a.b;

import b.a.a.a.b_2;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class a_2 {

    private final QuotedPrintableCodec codec;

    public a_2(String charset) {
        codec = new QuotedPrintableCodec(charset);
    }

    /** The text in quoted-printable form; null stays null. */
    public String b(String text) throws b_2 {
        try {
            return codec.encode(text);
        } catch (EncoderException e) {
            throw new b_2(e);
        }
    }
}

// Stand-in for an encoder exception of a shrunk copy of Apache Commons Codec (b.a.a.a.b_2): hands on to
// org.apache.commons.codec.EncoderException.
package b.a.a.a;

import org.apache.commons.codec.EncoderException;

public class b_2 extends EncoderException {

    public b_2(Throwable cause) {
        super(cause);
    }
}

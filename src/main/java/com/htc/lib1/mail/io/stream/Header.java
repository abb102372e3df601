package com.htc.lib1.mail.io.stream;

/**
 * The header block of one MIME part, as a PartHandler receives it.
 */
public class Header {
}

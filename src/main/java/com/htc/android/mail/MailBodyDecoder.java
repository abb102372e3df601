/*
 * Turns a raw message body into text in two stages: decodeBody strips the transfer encoding by
 * wrapping the value's stream in a Base64 or quoted-printable decoder, then hands it to
 * decodeStream, which reads it as characters in the body's charset. decodeBody then trims the
 * decoded text at an index found by CharsetUtil. decodeStream can also be called alone on any byte
 * stream.
 */
package com.htc.android.mail;

import android.content.Context;

import com.htc.android.mail.imap.response.ImapValue;
import com.htc.android.mail.stream.CharMappingReader;
import com.htc.lib1.mail.mime.codec.decoder.Base64InputStream;
import com.htc.lib1.mail.mime.codec.decoder.QuotedPrintableInputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class MailBodyDecoder {

	private static boolean sVerbose = DebugFlags.debugLog;

	private final static Pattern NAME_ADDRESS_PATTERN =
		    Pattern.compile("^(.*) <(.*)>.*$");

	/**
	 * Decodes the transfer encoding and the charset of a message body.
	 */
	public static String decodeBody(Context context, ImapValue value, MailDataBean mailData) {
		InputStream decodedIs = null;
		// The charset name comes from getDescription; null or empty falls back to the default
		// charset.
		String encoding = mailData.getDescription();
		if (encoding == null || "".equals(encoding))
			encoding = DebugFlags.getDefaultCharset();
		// getAddress holds the transfer encoding name, matched case-insensitively; any other value
		// passes the stream through undecoded.
		String format = mailData.getAddress();

		if (format.equalsIgnoreCase("base64")) {
			decodedIs = new Base64InputStream(value.openStream());
		} else if (format.equalsIgnoreCase("QUOTED-PRINTABLE")) {
			decodedIs = new QuotedPrintableInputStream(value.openStream());
		} else
			decodedIs = value.openStream();

		String content = decodeStream(context, decodedIs, encoding);

		int cutIndex = CharsetUtil.findCutIndex(content);
		// The text is only cut for an index above zero; zero or negative keeps it whole.
		if (cutIndex > 0) {
			content = CharsetUtil.cutAt(content, cutIndex);
		}
		return content;
	}
	
	public static String decodeStream(Context context, InputStream is, String encoding) {
		if (encoding == null || "".equals(encoding))
			encoding = DebugFlags.getDefaultCharset();

		Reader reader;
		BufferedWriter writer;
		StringWriter sw = new StringWriter(); 
		String ret = "";
		    
		try {
			// BIG5 input gets an extra CharMappingReader layer over the usual buffered reader.
			if ("BIG5".equalsIgnoreCase(encoding)) {
				reader = new CharMappingReader(new BufferedReader(new InputStreamReader(is, encoding)));
			} else
				reader = new BufferedReader(new InputStreamReader(is, encoding));
			writer = new BufferedWriter(sw);

			int cha = -1;
			while ((cha = reader.read()) != -1) {
				writer.write((char) cha);
			}
			reader.close();
			writer.close();
			ret = sw.toString();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unknown charset yields a gray, centered HTML notice with localized text instead
			// of the body.
			ret = "<div align=\"center\" style=\"color: gray\">[" + context.getString(R.string.unsupport_charset) + "]</div>";
		} catch (Exception e) {
			// Any other failure leaves ret empty, since it is set only after both streams close.
			e.printStackTrace();
		}
		
		// Runs on the error notice and the empty result as well as on decoded text.
		ret = com.htc.android.mail.util.CharReplacer.replace(ret, '\r');
		
		return ret;
	}
}

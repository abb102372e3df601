package com.htc.lib1.mail;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class MailUtils {

	/**
	 * Copied from MailState.debug when this class initializes; setting MailState.debug afterwards
	 * does not turn on logging here.
	 */
	private static final boolean debug = MailState.debug;

	public static final Uri PROVIDERS_URI = Uri.parse("content://mail/providers");
	public static final Uri MESSAGES_URI = Uri.parse("content://mail/messages");
	public static final Uri ACCOUNTS_URI = Uri.parse("content://mail/accounts");
	public static final Uri DECRYPT_ACCOUNTS_URI = Uri.parse("content://mail/decryptAccounts");
	public static final Uri MAILBOXES_URI = Uri.parse("content://mail/mailboxs");
	public static final Uri PARTS_URI = Uri.parse("content://mail/parts");
	public static final Uri ALL_UNREAD_MAIL_URI = Uri.parse("content://mail/allUnreadMail");
	public static final Uri SET_MESSAGE_STATUS_URI = Uri.parse("content://mail/setMessageStatus");
	public static final Uri DELETE_MESSAGE_URI = Uri.parse("content://mail/deleteMessage");

	public static final String[] MESSAGE_PROJECTION = new String[] {
		"_id",
			"_subject",
			"_internaldate",
			"_from",
			"_fromEmail",
			"_to",
			"_cc",
			"_bcc",
			"_flags",
			"_read",
			"_messagesize",
			"_incAttachment",
			"_account",
			"_mailboxId",
			"_importance",
			"_mailAct",
			"_messageClassInt",
			"_subjtype"
	};

	public static final String[] PROVIDER_PROJECTION = new String[] {                
		"_id", 
			"_provider", 
			"_domain"
	};

	public static final String[] ACCOUNT_PROJECTION = new String[] {                
		"_id",
			"_name", 
			"_desc",
			"_protocol",
			"_defaultfolderId",
			"_trashfolderId",
			"_sentfolderId",
			"_draftfolderId",
			"_outfolderId",
			"_emailaddress", 
			"_defaultaccount",
			"_colorIdx"        	
	};

	public static final String[] FLAGS_PROJECTION = new String[] {                
		"_id",
			"_flags", 
			"_read" 
	};

	public static final String[] MAILBOX_PROJECTION = new String[] {                
		"_id",
			"_decodename", 
			"_shortname",
			"_defaultfolder",
			"_account",
			"_serverid", 
			"_parentid"
	};

	/**
	 * Mail content can be in different format, so it needs to be reconstructed back to plain text
	 * @param input HTML string 
	 * @param isMerge whether consecutive line feeds are merged into one
	 * @return the plain text, trimmed
	 */
	public static String convertHtmlToPlainText(String input, boolean isMerge) {
		String s = null;
		// A null input yields an empty string rather than null.
		if (input == null) {
			s = "";
		} else {
			String mCharset = "UTF-8";
			byte[] bytes;
			// If UTF-8 encoding fails, mCharset becomes null, which later selects two-byte output
			// for numeric references and platform-default decoding at the end.
			try {
				bytes = input.getBytes(mCharset);
			} catch (UnsupportedEncodingException ex) {
				mCharset = null;
				bytes = input.getBytes();
			}

			// Output never outgrows the input: tags vanish and each replacement writes fewer bytes
			// than it consumes, e.g. "&#65;" is 5 bytes in and 1 out.
			byte[] out = new byte [bytes.length];

			int iPos = 0;
			int iOutPos = 0;
			// The last byte actually written, used to merge newlines and to drop spaces that start
			// a line.
			byte lastByte = 0;

			if (debug) Log.d("MailUtils", "converHTMLtoPlainText start...");
			long start = System.currentTimeMillis();

			int lines = 0;
			int outCount = 0;


			//Process all bytes of the raw data
			while (iPos < bytes.length) {
				// Java bytes are signed, so the bytes of multi-byte UTF-8 characters are negative
				// and never match the ASCII tests below; outside tags they pass through as text.
				byte currentByte = bytes[iPos];

				if (currentByte == '<') {
					boolean tagClosed = false;
					//skip styles <style>...<style>
					if (iPos + 5 < bytes.length
							&& (bytes[iPos+1]=='s' || bytes[iPos+1]=='S')
							&& (bytes[iPos+2]=='t' || bytes[iPos+2]=='T')
							&& (bytes[iPos+3]=='y' || bytes[iPos+3]=='Y')
							&& (bytes[iPos+4]=='l' || bytes[iPos+4]=='L')
							&& (bytes[iPos+5]=='e' || bytes[iPos+5]=='E')) {
						// Searches for the next "style>", normally the tail of "</style>", and
						// moves iPos to its '>'; if none is found, iPos stays put and the tag scan
						// below handles the '<'.
						for (int i = iPos + 6; i < bytes.length; i++) {
							if (i + 5 < bytes.length
									&& (bytes[i] == 's' || bytes[i] == 'S')
									&& (bytes[i+1] == 't' || bytes[i+1] == 'T')
									&& (bytes[i+2] == 'y' || bytes[i+2] == 'Y')
									&& (bytes[i+3] == 'l' || bytes[i+3] == 'L')
									&& (bytes[i+4] == 'e' || bytes[i+4] == 'E')
									&& bytes[i+5] == '>') {
								iPos = i + 5;
								currentByte = ' ';
								break;
							}
						}
					}

					//skip comments <!-- ... -->
					if (iPos + 3 < bytes.length
							&& bytes[iPos+1] == '!'
							&& bytes[iPos+2] == '-'
							&& bytes[iPos+3] == '-') {
						// Moves iPos to the '>' of the first "-->"; without one, the tag scan
						// below ends the comment at the next '>'.
						for (int i = iPos + 4; i < bytes.length; i++) {
							if (i + 2 < bytes.length
									&& bytes[i] == '-'
									&& bytes[i+1] == '-'
									&& bytes[i+2] == '>') {
								iPos = i + 2;
								currentByte = ' ';
								break;
							}
						}
					}

					//skip html and text tags <>...</>
					if (iPos + 1 < bytes.length && bytes[iPos+1] != ' ') {
						for (int i = iPos + 1; i < bytes.length; i++) {
							if (bytes[i] == '>') {
								iPos = i;
								currentByte = ' ';
								tagClosed = true;
								break;
							} else if (bytes[i] == '<') {
								break;
							}
							if (i == bytes.length - 1) {
								currentByte = ' ';
								iPos = bytes.length;
							}
						}
					}

					//a closed tag produces no output
					if (tagClosed) {
						iPos++;
						continue;
					}

				} // if (bytes[iPos] == '<')

				// The lookahead reads up to offset 7, so numeric references starting fewer than
				// eight bytes before the end are copied as text.
				if (currentByte == '&' && iPos + 7 < bytes.length) {

					//try numeric (digits) encoded entities &#<numeric>;
					int len = 0;
					// len counts the bytes between "&#" and ';' (1 to 5); no ';' in range, or one
					// right after "&#", leaves len 0 and no decoding.
					for (int i = 2; i <= 7; i++) {

						if (bytes[iPos + i] == ';') {
							len = i - 2;
							break;
						}

					}

					if (bytes[iPos+1] == '#' && len > 0) {//numeric character reference

						int result = 0;

						if (bytes[iPos+2] == 'x' || bytes[iPos+2] == 'X') { 						//hex

							// Starts at offset 2, so the 'x' is read too and adds 0. Example:
							// &#xE9; gives len 3 and result 0xE9.
							for (int i = 1; i <= len; i++) {

								int seq = 0;

								int b = bytes[iPos + i + 1];

								if (b >= '0' && b <= '9') {
									seq = b - '0';
								} else if (b >= 'A' && b <= 'F') {
									seq = b - 'A';
									seq += 10;
								} else if (b >= 'a' && b <= 'f') {
									seq = b - 'a';
									seq += 10;
								}

								result += seq;

								if (i < len) {
									result *= 16;
								}

							}

						} else { 																//decimal

							int seq = 0;					

							// Example: "&#65;" has len 2 and reads '6' then '5': 6*10+5 = 65.
							for (int i = 1; i <= len; i++) {

								seq =  bytes[iPos + i + 1] - '0';


								result += seq;

								if (i < len) {
									result *= 10;
								}
							}	
						}

						// Without UTF-8 the value is written as two bytes, high then low, e.g. 233
						// gives 0x00 0xE9.
						if (mCharset == null) {//UTF-16
							int first = (result >> 8) & 0xFF;

							out[iOutPos++] = (byte)first;
							out[iOutPos++] = (byte)(result & 0xFF);

							iPos += len + 2;

							outCount += 2;
						} else {//UTF-8
							// Example: &#65; gives 65, one byte 'A'; &#233; (0xE9) gives two bytes
							// 0xC3 0xA9.
							int chars = 1;
							if (result < 0x7E) {
								chars = 1;
							} else if (result >= 0x80 && result <= 0x7FF) {
								chars = 2;
							} else {
								chars = 3;
							}

							if (chars == 1) {//1Byte
								out[iOutPos++] = (byte)(result & 0x7F);
								outCount++;
							} else {
								if (chars == 2) {//ByYTES_2

									int c1 = (result & 0x7C0) >> 6;
									c1 |= 0xC0;

									int c2 = (result & 0x3F);
									c2 |= 0x80;

									out[iOutPos++] = (byte)c1;
									out[iOutPos++] = (byte)c2;
									outCount += 2;
								} else if(chars == 3) {//ByYTES_3
									int c1 = (result & 0xF000) >> 12;
									c1 |= 0xE0;

									int c2 = (result & 0xFC0) >> 6;
									c2 |= 0x80;

									int c3 = (result & 0x3F);
									c3 |= 0x80;

									out[iOutPos++] = (byte)c1;
									out[iOutPos++] = (byte)c2;
									out[iOutPos++] = (byte)c3;
									outCount += 3;
								}
							}

							iPos += len + 2;
						}

						// iPos sits on ';'; stepping past it and continuing skips the shared write
						// below, since the bytes are already out.
						iPos++;
						continue;

					}



				} // if (bytes[iPos] == '&' && iPos + 7 < bytes.length)

				if (currentByte == '&' && iPos + 5 < bytes.length 
						&& bytes[iPos+1] == 'n'
						&& bytes[iPos+2] == 'b'
						&& bytes[iPos+3] == 's'
						&& bytes[iPos+4] == 'p'
						&& bytes[iPos+5] == ';') {

					currentByte = ' ';
					iPos += 5;
				}

				if (currentByte == '&' && iPos + 5 < bytes.length
						&& bytes[iPos+1] == 'q'
						&& bytes[iPos+2] == 'u'
						&& bytes[iPos+3] == 'o'
						&& bytes[iPos+4] == 't'
						&& bytes[iPos+5] == ';') {

					currentByte = '\"';
					iPos += 5;

				}

				//&lt; and &gt;
				if (currentByte == '&' && iPos + 3 < bytes.length
						&& bytes[iPos+1] == 'l'
						&& bytes[iPos+2] == 't'
						&& bytes[iPos+3] == ';') {

					currentByte = '<';
					iPos += 3;
				}

				if (currentByte == '&' && iPos + 3 < bytes.length
						&& bytes[iPos+1] == 'g'
						&& bytes[iPos+2] == 't'
						&& bytes[iPos+3] == ';') {
					currentByte = '>'; 
					iPos += 3;

				}
				// Checked last because its result is '&' again: any check after it would test the
				// bytes following ';' and decode "&amp;lt;" a second time.
				if (currentByte == '&' && iPos + 4 < bytes.length
						&& bytes[iPos+1] == 'a'
						&& bytes[iPos+2] == 'm'
						&& bytes[iPos+3] == 'p'
						&& bytes[iPos+4] == ';') {
					currentByte = '&';
					iPos += 4;

				}

				//when merging, drop a LF that follows the last LF
				if (currentByte == '\n') {
					// lastByte stays '\n' across dropped bytes, so with merging "\n \n" also
					// collapses to one newline, because the space is dropped too.
					if (isMerge && lastByte == '\n') {
						iPos++;
						continue;
					} else {
						lines ++;
					}
				}

				// A CR becomes a space, so "a\r\nb" gives "a \nb".
				if (currentByte == '\t' || currentByte == '\r') {
					currentByte = ' ';
				}

				// Spaces right after a newline are skipped without updating lastByte, so all
				// leading spaces of a line vanish, e.g. "a\n   b" gives "a\nb".
				if (currentByte == ' ' && lastByte == '\n') {
					iPos++;	
				} else {
					out[iOutPos++] = currentByte;
					outCount += 1;
					lastByte = currentByte;
					iPos++;
				}


			}
			if (mCharset != null) {
				try {
					s = new String(out, 0, iOutPos, mCharset);
				} catch (UnsupportedEncodingException ex) {
					s = new String(out, 0, iOutPos);
				}
			} else {
				s = new String(out, 0, iOutPos);
			}

			long end = System.currentTimeMillis();
			if (debug) Log.d("MailUtils", "converHTMLtoPlainText end...time used: "+ (end - start) +" milliseconds" );

			s = s.trim();
		}
		return s;
	}
}

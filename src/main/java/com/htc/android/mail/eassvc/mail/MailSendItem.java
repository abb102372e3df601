/*
 * Pairs each mail header label (with its trailing space) with a public field that holds that
 * header's value, plus a CRLF line ending and the message body.
 */
package com.htc.android.mail.eassvc.mail;

public class MailSendItem {
	
	public static String END_LINE = "\r\n";
	public static String TO = "To: ";
	public static String FROM = "From: ";
	public static String SUBJECT = "Subject: ";
	public static String CC = "Cc: ";
	public static String MIME_VER = "MIME-Version: ";
	public static String CONTENT_TYPE = "Content-Type: ";
	public static String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding: ";
	public static String X_MIMEOLE ="X-MimeOLE: ";
	/**
	 * An empty CRLF line, which in mail format separates the headers from the body.
	 */
	public static String BODY = END_LINE;
	
	/**
	 * Every field starts null and nothing checks it.
	 */
	public String mFrom = null;
	public String mTo = null;
	public String mCc = null;
	public String mSubject = null;
	public String mMIME_Version = null;
	public String mContentType = null;
	public String mContent_Transfer_Encoding = null;
	public String mX_MimeOLE = null;
	public String mBody = null;
}

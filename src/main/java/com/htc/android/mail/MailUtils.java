package com.htc.android.mail;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailAccountCustomization;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the mail screens and services: intents, URIs of the mail provider, file names,
 * device and network checks, and the encryption of stored account values.
 */
public class MailUtils {

	private static final String TAG = "MailUtils";

	public static final boolean DEBUG = DebugFlags.debugLog;

	/** Minimum font size (pt) of mail bodies in web views. */
	public static final int minFontSize = 8;

	/** DateFormatter flags of list stamps: time today, else date. */
	public static final int dateFormatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_ABBREV_MONTH;
	public static final int dateFormatOption = dateFormatFlags;

	/** Account colours (R.color ids): row = colour set, column = the account's colour index. */
	public static final int[][] accountColorTable = buildColorTable();

	/**
	 * Both rows get the same set. The plain set is chosen when EasCommon.accountColors holds its
	 * first id; a null map picks the other set. Each set has 21 ids, matching the % 21 in
	 * applyExtraDefaults.
	 */
	static int[][] buildColorTable() {
		int[] plain = { R.color.account_color01, R.color.account_color02, R.color.account_color03,
				R.color.account_color04, R.color.account_color05, R.color.account_color06, R.color.account_color07,
				R.color.account_color08, R.color.account_color09, R.color.account_color10, R.color.account_color11,
				R.color.account_color12, R.color.account_color13, R.color.account_color14, R.color.account_color15,
				R.color.account_color16, R.color.account_color17, R.color.account_color18, R.color.account_color19,
				R.color.account_color20, R.color.account_color21 };
		int[] kddi = { R.color.kddi_jp_account_color01, R.color.kddi_jp_account_color02,
				R.color.kddi_jp_account_color03, R.color.kddi_jp_account_color04, R.color.kddi_jp_account_color05,
				R.color.kddi_jp_account_color06, R.color.kddi_jp_account_color07, R.color.kddi_jp_account_color08,
				R.color.kddi_jp_account_color09, R.color.kddi_jp_account_color10, R.color.kddi_jp_account_color11,
				R.color.kddi_jp_account_color12, R.color.kddi_jp_account_color13, R.color.kddi_jp_account_color14,
				R.color.kddi_jp_account_color15, R.color.kddi_jp_account_color16, R.color.kddi_jp_account_color17,
				R.color.kddi_jp_account_color18, R.color.kddi_jp_account_color19, R.color.kddi_jp_account_color20,
				R.color.kddi_jp_account_color21 };
		// The ids must come from the set EasCommon loaded its colours for.
		int[] set = EasCommon.accountColors != null && EasCommon.accountColors.containsKey(R.color.account_color01)
				? plain : kddi;
		return new int[][] { set, set };
	}

	/* ---------------------------------------------------------------------------------------
	 * Logging of values that may be personal: only with the sensitive log switch on.
	 * --------------------------------------------------------------------------------------- */

	public static void logValue(String tag, String label, String value) {
		// Nothing is logged unless debugLog is on. Even then the value itself appears only with
		// sensitiveLog, else just its length, e.g. "<12 chars>".
		if (DebugFlags.debugLog) Logger.debug(tag, label + (DebugFlags.sensitiveLog ? value : mask(value)));
	}

	public static void logText(String tag, String label, String value) {
		logValue(tag, label, value);
	}

	public static void logDebugValue(String tag, String label, String value) {
		logValue(tag, label, value);
	}

	public static void log(String tag, String label, String value) {
		logValue(tag, label, value);
	}

	/**
	 * Null is shown as "null" so masked and unmasked logs read alike.
	 */
	static String mask(String value) {
		return value == null ? "null" : "<" + value.length() + " chars>";
	}

	/* ---------------------------------------------------------------------------------------
	 * URIs of the mail provider
	 * --------------------------------------------------------------------------------------- */

	/** The message list of one mailbox of an account (Long.MAX_VALUE: all accounts). */
	public static Uri getMailboxUri(long accountId, long mailboxId) {
		// Ids go in as decimal path segments. Mailbox Long.MAX_VALUE - 5 is read as all of the
		// account's mailboxes (see getUnreadCount).
		return Uri.parse("content://mail/summary/account/" + accountId + "/mailbox/" + mailboxId);
	}

	public static Uri getMessagesUri(long accountId, long mailboxId) {
		return getMailboxUri(accountId, mailboxId);
	}

	public static Uri buildNotifyUri(long accountId, long mailboxId) {
		return getMailboxUri(accountId, mailboxId);
	}

	/** The list narrowed by a path: "unread", "markStar". */
	public static Uri getMailboxUriWithPath(long accountId, long mailboxId, String path) {
		return Uri.withAppendedPath(getMailboxUri(accountId, mailboxId), path);
	}

	public static Uri buildMailboxUri(long accountId, long mailboxId, String path) {
		return path == null ? getMailboxUri(accountId, mailboxId) : getMailboxUriWithPath(accountId, mailboxId, path);
	}

	/** A part of a mail (downloaded from the server or stored locally: the same table). */
	public static Uri getPartUri(long partId, boolean fromServer) {
		return ContentUris.withAppendedId(MailProviderContract.parts, partId);
	}

	/* ---------------------------------------------------------------------------------------
	 * Counts and notification rows
	 * --------------------------------------------------------------------------------------- */

	private static int count(Context context, Uri uri, String selection, String[] args) {
		// A failure, a null cursor or an empty result all give 0, so callers cannot tell an error
		// from no mails.
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { "count(*)" }, selection, args, null);
			return c != null && c.moveToFirst() ? c.getInt(0) : 0;
		} catch (Exception e) {
			Logger.warn(TAG, "count " + uri + ": " + e);
			return 0;
		} finally {
			if (c != null) c.close();
		}
	}

	/** Unread mails of the account in the mailbox (MAX - 5: all its mailboxes). */
	public static int getUnreadCount(Context context, long accountId, long mailboxId) {
		// The column is qualified with the messages table, so the summary query must use that
		// table name.
		return count(context, getMailboxUri(accountId, mailboxId), "messages._read = 0", null);
	}

	/** Unread mails not seen yet, from the first mail a notification tells of. */
	public static int getUnreadCountForMessage(Context context, long accountId, long mailboxId, long firstMessageId) {
		// firstMessageId is inclusive.
		return count(context, getMailboxUri(accountId, mailboxId),
				"messages._read = 0 AND messages._seen = 0 AND messages._id >= ?",
				new String[] { String.valueOf(firstMessageId) });
	}

	/** Sets the number and time of a stored new-mail notification. */
	public static void updateNotificationCount(Context context, long rowId, int number, long time) {
		ContentValues cv = new ContentValues();
		cv.put("_number", number);
		cv.put("_date", time);
		context.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.notification, rowId),
				cv, null, null);
	}

	/**
	 * With mailbox MAX - 5 (all mailboxes): marks the account's unread mails from firstMessageId on
	 * as seen and returns the id of its inbox. Otherwise id is a stored notification row whose time
	 * becomes value, and mailboxId is returned.
	 */
	public static long updateSeenTime(Context context, long id, long mailboxId, long value) {
		// id is the account in the first branch and a notification row in the second. value is a
		// mail id in the first and a time in the second. The first branch returns -1 when the
		// account or its inbox is missing.
		ContentResolver cr = context.getContentResolver();
		if (mailboxId == 9223372036854775802L) {
			ContentValues cv = new ContentValues();
			cv.put("_seen", 1);
			cr.update(MailProviderContract.messages, cv, "_account = ? AND _read = 0 AND _id >= ?",
					new String[] { String.valueOf(id), String.valueOf(value) });
			Account account = AccountPool.AccountLookup.getAccountById(context, id);
			Mailbox inbox = account == null ? null : account.getInboxMailbox();
			return inbox == null ? -1L : inbox.getMailboxId();
		}
		ContentValues cv = new ContentValues();
		cv.put("_date", value);
		cr.update(ContentUris.withAppendedId(MailProviderContract.notification, id), cv, null, null);
		return mailboxId;
	}

	/** Whether the mail's whole text is here: none of it is left on the server. */
	public static boolean hasRemainMail(ContentResolver resolver, long messageId) {
		Cursor c = null;
		try {
			// True also when no mail has this id, since no row matches. A null cursor gives false.
			c = resolver.query(MailProviderContract.messages, new String[] { "_id" },
					"_id = ? AND _readsize < _readtotalsize",
					new String[] { String.valueOf(messageId) }, null);
			return c != null && c.getCount() == 0;
		} finally {
			if (c != null) c.close();
		}
	}

	/** Whether the files of the mail's attachments are all here. */
	public static boolean hasValidAttachment(ContentResolver resolver, long messageId) {
		Cursor c = null;
		try {
			// A mail with no attachment parts, or a null cursor, gives true. One part with no
			// path, or whose file is gone, gives false.
			c = resolver.query(MailProviderContract.parts, new String[] { "_filepath" }, "_message = ? AND _contenttype = ?",
					new String[] { String.valueOf(messageId), String.valueOf(StorageType.ATTACHMENT) }, null);
			while (c != null && c.moveToNext()) {
				String path = c.getString(0);
				if (path == null || !new File(path).exists()) return false;
			}
			return true;
		} finally {
			if (c != null) c.close();
		}
	}

	/* ---------------------------------------------------------------------------------------
	 * Text
	 * --------------------------------------------------------------------------------------- */

	/** A mail body as stored in a part: text as is, HTML with its tags kept for the caller. */
	public static String decodeBody(String text, String mimeType) {
		if (text == null) return null;
		// Only text/plain has CRLF turned into LF. Other types, and a null type, pass as they are.
		return "text/plain".equals(mimeType) ? text.replace("\r\n", "\n") : text;
	}

	/** Collapses runs of blank space into one space and trims. */
	public static String normalizeText(String text) {
		return text == null ? null : text.replaceAll("[\\s\\u00a0]+", " ").trim();
	}

	/** The first http(s) URL in a text, else null. */
	public static String normalizeUrl(String text) {
		if (text == null) return null;
		java.util.regex.Matcher m = android.util.Patterns.WEB_URL.matcher(text);
		if (!m.find()) return null;
		String url = m.group();
		return url.toLowerCase(Locale.US).startsWith("http") ? url : "http://" + url;
	}

	/** The Importance header: 0 low, 1 normal, 2 high. */
	public static int parseImportance(String header) {
		if (header == null) return 1;
		// Prefixes are checked after trimming and lower casing, so "High (1)" and "URGENT" give 2.
		// Anything else, null included, gives 1.
		String h = header.trim().toLowerCase(Locale.US);
		if (h.startsWith("high") || h.startsWith("urgent")) return 2;
		if (h.startsWith("low") || h.startsWith("non-urgent")) return 0;
		return 1;
	}

	public static String joinIds(long[] ids) {
		// Null or empty gives "". {3, 7} gives "3,7".
		StringBuilder sb = new StringBuilder();
		if (ids != null) {
			for (long id : ids) {
				if (sb.length() > 0) sb.append(',');
				sb.append(id);
			}
		}
		return sb.toString();
	}

	public static String joinFlags(int[] flags) {
		StringBuilder sb = new StringBuilder();
		if (flags != null) {
			for (int f : flags) {
				if (sb.length() > 0) sb.append(',');
				sb.append(f);
			}
		}
		return sb.toString();
	}

	public static String formatLongs(long[] values) {
		return joinIds(values);
	}

	/** A PendingIntent request code: a kind in the high bits and an id in the low ones. */
	public static int buildRequestCode(int kind, int id) {
		// id keeps only its low 28 bits, so kind should use only the top 4 to stay apart. Kind
		// 0x10000000 with id 5 gives 0x10000005, and id 0x1fffffff loses its top bit.
		return kind | (id & 0x0fffffff);
	}

	/** Yes/No labels are upper case where the locale's buttons are. */
	public static boolean needsLabelTransform(Context context) {
		// Only German is matched.
		return context.getResources().getConfiguration().locale.getLanguage().equals("de");
	}

	public static String transformLabel(Context context, String label) {
		return label == null ? null : label.toUpperCase(context.getResources().getConfiguration().locale);
	}

	/** One-argument SQL function that folds a name for matching: LOWER (callers write name(column)). */
	public static String getCollateFunction(Context context) {
		// LOWER is always returned, whatever the locale.
		return "LOWER";
	}

	/** Shows a date (weekday, day, month, year) on a button or text view. */
	public static void setDateText(TextView view, long millis, Context context) {
		view.setText(DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
	}

	/** Shows a time of day, in the user's 12 or 24 hour format. */
	public static void setTimeText(TextView view, long millis, Context context) {
		view.setText(DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME));
	}

	public static void setDateButton(TextView view, long millis, Context context) {
		setDateText(view, millis, context);
	}

	public static void setTimeButton(TextView view, long millis, Context context) {
		setTimeText(view, millis, context);
	}

	public static void formatDateButton(TextView view, long millis, Context context) {
		setDateText(view, millis, context);
	}

	public static void formatTimeButton(TextView view, long millis, Context context) {
		setTimeText(view, millis, context);
	}

	/** The mailbox a stored mail is in, or -1. */
	public static long getMailboxIdForMessage(Context context, long messageId) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ContentUris.withAppendedId(MailProviderContract.messages, messageId),
					new String[] { "_mailboxId" }, null, null, null);
			return c != null && c.moveToFirst() ? c.getLong(0) : -1L;
		} finally {
			if (c != null) c.close();
		}
	}

	/* ---------------------------------------------------------------------------------------
	 * Files
	 * --------------------------------------------------------------------------------------- */

	/** The extension of a file name, lower case, without the dot; "" if none. */
	public static String getFileExtension(String fileName) {
		if (fileName == null) return "";
		int slash = fileName.lastIndexOf('/');
		int dot = fileName.lastIndexOf('.');
		// The dot must come after the last slash and must not be the last character. "a/b.c/d"
		// gives "", "x." gives "", and "A.TXT" gives "txt".
		return dot > slash && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
	}

	public static String getExtension(String fileName) {
		return getFileExtension(fileName);
	}

	/** The file name without its extension. */
	public static String getBaseFileName(String fileName) {
		if (fileName == null) return null;
		int dot = fileName.lastIndexOf('.');
		// Unlike getFileExtension, slashes are not looked at. A leading dot keeps the whole name:
		// ".profile" stays ".profile".
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** A file name without the characters file systems refuse. */
	public static String toSafeFileName(String name) {
		// Backslash, slash, colon, * ? " < > | and control characters 0 to 31 each become "_".
		// "a/b:c" gives "a_b_c".
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	/** The last segment of a path, made safe. */
	public static String sanitizeFileName(String path) {
		if (path == null) return null;
		// With no slash, lastIndexOf gives -1 and the whole text is kept.
		return toSafeFileName(path.substring(path.lastIndexOf('/') + 1));
	}

	public static String encodeFileName(String name) {
		return toSafeFileName(name);
	}

	/** A suffix that makes a file name unique in time. */
	public static String getUniqueSuffix() {
		return "_" + System.currentTimeMillis();
	}

	/** A name not used yet in dir: "a.txt", else "a(1).txt", "a(2).txt"... */
	public static String getUniqueFileName(String fileName, String dir) {
		// Numbers count up from 1 until a free name is found. If "a.txt" is taken, "a(1).txt" is
		// tried. A name without an extension gets no dot: "a" gives "a(1)".
		String safe = toSafeFileName(fileName == null ? "file" : fileName);
		if (!new File(dir, safe).exists()) return safe;
		String base = getBaseFileName(safe);
		String ext = getFileExtension(safe);
		for (int i = 1; ; i++) {
			String candidate = base + "(" + i + ")" + (ext.length() > 0 ? "." + ext : "");
			if (!new File(dir, candidate).exists()) return candidate;
		}
	}

	public static void makeDirs(String path) {
		if (path != null) new File(path).mkdirs();
	}

	/** A name for a copy of an attachment: unique, keeping the extension. */
	public static String getTempFileName(int enableSdSave, String fileName, Context context, int type, long accountId) {
		// The time in milliseconds goes between base and extension: "a.pdf" gives "a_<ms>.pdf".
		// Two calls in the same millisecond give the same name.
		String safe = toSafeFileName(TextUtils.isEmpty(fileName) ? "file" : fileName);
		return getBaseFileName(safe) + getUniqueSuffix()
				+ (getFileExtension(safe).length() > 0 ? "." + getFileExtension(safe) : "");
	}

	/** The hex SHA-1 of a text (thumbnail file names). */
	public static String getHashedName(String text) {
		try {
			// String.valueOf turns null into the text "null". The result is 40 hex digits. Without
			// SHA-1, the decimal hashCode is returned instead.
			byte[] d = MessageDigest.getInstance("SHA-1").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			return String.valueOf(String.valueOf(text).hashCode());
		}
	}

	/** The folder of an account under the mail storage, relative: "&lt;accountId&gt;/&lt;sub&gt;". */
	public static String getAccountPath(Context context, long accountId, String sub) {
		// This path is relative. Account 3 with "attach" gives "3/attach" where the separator is
		// "/".
		return accountId + File.separator + sub;
	}

	public static String getMailFolder(Context context, long accountId, String sub) {
		return getAccountPath(context, accountId, sub);
	}

	public static String getAccountDirectory(Context context, long accountId, String sub) {
		return getAccountPath(context, accountId, sub);
	}

	public static String getRelatedDirectory(Context context, long accountId, String sub) {
		return getAccountPath(context, accountId, sub);
	}

	/** The MIME type of a file by its extension, else def. */
	public static String getMimeType(String path, String def) {
		String ext = getFileExtension(path);
		String type = ext.length() == 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : def;
	}

	public static String guessMimeType(String path, String def) {
		return getMimeType(path, def);
	}

	/** Types that can be attached as they are shared with the composer. */
	public static boolean isSupportedMimeType(String mimeType) {
		// Cursor item types such as "vnd.android.cursor.item/..." are refused, as they name
		// provider rows, not file content.
		return mimeType != null && mimeType.contains("/") && !mimeType.startsWith("vnd.android.cursor");
	}

	/** Whether a file can be opened by some app (by the type of its extension). */
	public static class AttachmentChecker {
		final String filePath;
		final Context context;

		public AttachmentChecker(String filePath, Context context) {
			this.filePath = filePath;
			this.context = context;
		}

		public boolean isSupported() {
			String type = getMimeType(filePath, null);
			return type != null && canOpenWith(context, Intent.ACTION_VIEW, filePath, type);
		}

		public boolean canOpen() {
			return isSupported();
		}
	}

	/* ---------------------------------------------------------------------------------------
	 * Intents
	 * --------------------------------------------------------------------------------------- */

	static Uri fileUri(Context context, String path) {
		if (path == null) return null;
		// Text starting with content: or file: is taken as a URI already. Any other text is a file
		// path.
		if (path.startsWith("content:") || path.startsWith("file:")) return Uri.parse(path);
		try {
			// A path outside the FileProvider's roots makes getUriForFile throw
			// IllegalArgumentException, and a file: URI is used instead.
			return android.support.v4.content.FileProvider.getUriForFile(context,
					"com.htc.android.mail.fileprovider", new File(path));
		} catch (IllegalArgumentException e) {
			return Uri.fromFile(new File(path));
		}
	}

	public static boolean canOpenWith(Context context, String action, String path, String mimeType) {
		Intent intent = new Intent(action);
		intent.setDataAndType(fileUri(context, path), TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
		// Flags 0 also count activities without the DEFAULT category, unlike isIntentAvailable.
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static boolean isIntentAvailable(Context context, String action) {
		return !context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static boolean isActionSupported(Context context, String action) {
		return isIntentAvailable(context, action);
	}

	public static boolean hasIntentHandler(Context context, String action) {
		return isIntentAvailable(context, action);
	}

	/** Starts an activity; a missing handler is logged and reported by false. */
	public static boolean startActivity(Activity activity, Intent intent, Intent fallback, int requestCode, int fallbackCode) {
		try {
			// A negative requestCode starts without a result. On ActivityNotFoundException the
			// fallback is tried once, with fallbackCode and no further fallback.
			if (requestCode >= 0) activity.startActivityForResult(intent, requestCode);
			else activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			if (fallback == null) {
				Logger.warn(TAG, "no activity for " + intent);
				return false;
			}
			return startActivity(activity, fallback, null, fallbackCode, -1);
		}
	}

	/** The mail list of an account (MultipleActivitiesMain). */
	public static Intent createAccountIntent(Context context, long accountId) {
		Intent intent = new Intent(context, MultipleActivitiesMain.class);
		intent.setAction(Intent.ACTION_VIEW);
		// The account id is put both in the data URI and in the "accountId" extra.
		intent.setData(ContentUris.withAppendedId(MailProviderContract.accounts, accountId));
		intent.putExtra("accountId", accountId);
		return intent;
	}

	public static Intent buildMainIntent(Context context, long accountId) {
		return createAccountIntent(context, accountId);
	}

	public static void launchMailList(Activity activity, long accountId, boolean newTask) {
		Intent intent = createAccountIntent(activity, accountId);
		if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With CLEAR_TOP, a list activity already in the task gets the intent and the activities
		// above it close.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/** A new mail to an address from the account. */
	public static void composeMail(Activity activity, long accountId, String email, String displayName) {
		Intent intent = new Intent(activity, ComposeActivity.class);
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.fromParts("mailto", email, null));
		// The extra key is "accountID", not the "accountId" of createAccountIntent.
		intent.putExtra("accountID", accountId);
		if (!TextUtils.isEmpty(displayName)) {
			// EXTRA_EMAIL is added only with a name, in the form "Name" <address>.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "\"" + displayName + "\" <" + email + ">" });
		}
		startActivity(activity, intent, null, -1, -1);
	}

	/** Adds a new contact with this address and name, in the account's contacts when it has them. */
	public static void addContactWithEmail(Activity activity, Account account, String displayName, String email) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		if (!TextUtils.isEmpty(displayName)) intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
		// Only special-type accounts tie the new contact to their own account type and address.
		if (account != null && account.isSpecialType()) {
			intent.putExtra("account_type", account.getAccountType());
			intent.putExtra("account_name", account.getEmailAddress());
		}
		startActivity(activity, intent, null, -1, -1);
	}

	public static void addContact(Activity activity, String email) {
		addContactWithEmail(activity, null, null, email);
	}

	public static void addToExistingContact(Activity activity, String email) {
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		startActivity(activity, intent, null, -1, -1);
	}

	/** The system's sync settings of the account. */
	public static void openAccountSettings(Fragment fragment, android.accounts.Account syncAccount) {
		Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
		if (syncAccount != null) {
			// With an account, the per-account sync screen is asked for. If nothing handles it,
			// the general sync settings open.
			intent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");
			intent.putExtra("account", syncAccount);
		}
		startActivity(fragment.getActivity(), intent, new Intent(Settings.ACTION_SYNC_SETTINGS), -1, -1);
	}

	/** Opens an attachment's file with the app for its type; the listener hears of failures. */
	public static void openMedia(Attachment attachment, Context context, int accountId,
			Attachment.AttachmentListener listener, boolean newTask) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String type = attachment.mimeType != null ? attachment.mimeType : getMimeType(attachment.fileName, "*/*");
		intent.setDataAndType(fileUri(context, attachment.filePath), type);
		// The read grant lets the viewer open a FileProvider content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// A context that is not an activity needs NEW_TASK, or startActivity throws.
		if (newTask || !(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (listener != null) {
				Bundle data = new Bundle();
				data.putString("attachName", attachment.fileName);
				// Error 102 carries the file name under "attachName".
				listener.showError(102, data);
			}
		}
	}

	/** Opens a vCard attachment in the contacts app (import). */
	public static void openVCard(Context context, Attachment attachment, boolean newTask) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(fileUri(context, attachment.filePath), "text/x-vcard");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (newTask || !(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// ActivityNotFoundException is not caught here; it reaches the caller.
		context.startActivity(intent);
	}

	/** Asks to exempt the app from battery optimizations (needed by frequent sync schedules). */
	public static void showRequestDialog(Activity activity, boolean fromSettings, int requestCode) {
		DeviceUtils.showStartupDialog(activity, fromSettings, requestCode);
	}

	/* ---------------------------------------------------------------------------------------
	 * Device, screen and system state
	 * --------------------------------------------------------------------------------------- */

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// The network must be connected, not only connecting. A missing service gives false.
		return info != null && info.isConnected();
	}

	public static boolean isIgnoringBatteryOptimizations(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
	}

	public static boolean isSyncAllowed(Context context) {
		return isIgnoringBatteryOptimizations(context);
	}

	public static boolean isSystemAutoSyncEnabled(Context context) {
		return ContentResolver.getMasterSyncAutomatically();
	}

	public static boolean isAutoSyncEnabled(Context context) {
		return isSystemAutoSyncEnabled(context);
	}

	/** The account's own automatic sync switch in the system settings. */
	public static boolean isAccountAutoSyncEnabled(Context context, Account account) {
		android.accounts.Account sync = account == null ? null : account.toSyncAccount(context);
		// With no sync account, the account's switch counts as on.
		return sync == null || ContentResolver.getSyncAutomatically(sync, MailProviderContract.AUTHORITY);
	}

	/** Whether a schedule with peak and off-peak times is used (not push, 9, nor manual, 0). */
	public static boolean usesPeakSchedule(Context context, Account account) {
		int f = account.getPollFrequency(context);
		return f != 9 && f != 0;
	}

	/** 0 when the mail data needs no upgrade (the database is current). */
	public static int needsUpgrade(Context context) {
		return 0;
	}

	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static boolean isLandscape(Resources resources) {
		return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isHorizontal(Context context) {
		return isLandscape(context.getResources());
	}

	public static boolean hasFixedLandscapeFooter(Context context) {
		return isHorizontal(context) && !isTablet(context);
	}

	public static boolean isTablet(Context context) {
		// Large and xlarge screen sizes count as tablets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isWideScreen(Context context) {
		// This uses the smallest width, so rotation does not change the answer.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Phones whose aspect is so long that the status bar colour is drawn by the window. */
	public static boolean isSpecialDevice(Context context) {
		android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
		// The screen counts only if longer than 19:9. 1080x2280 gives 20520 against 20520, which
		// is false. 1080x2400 gives 21600 against 20520, which is true.
		return longSide * 9 > shortSide * 19;
	}

	public static boolean isAlternateLayout(Activity activity) {
		return isLandscape(activity.getResources());
	}

	/** The action bar shows its title layout on every device but the carrier (hux) ones. */
	public static boolean isTitleLayoutEnabled() {
		return !DebugFlags.isDeviceFlagOne();
	}

	public static boolean isResourceFlagSet(Resources resources) {
		return isLandscape(resources);
	}

	public static boolean isDeviceFlagOne() {
		return DebugFlags.isDeviceFlagOne();
	}

	public static boolean isDeviceFlagTwo() {
		return DebugFlags.isDeviceFlagTwo();
	}

	public static boolean needsLayoutHideNavigation(Context context) {
		return false;
	}

	/** Applies the app's font scale setting to the context's resources. */
	public static void updateConfiguration(Context context) {
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		// Reads the system font scale, falling back to the current one when it is unset. Only a
		// change calls updateConfiguration.
		float scale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, config.fontScale);
		if (scale != config.fontScale) {
			config.fontScale = scale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	/** After a recreate (theme or font change): cached list layouts and paints are dropped. */
	public static void resetAfterRecreate(Context context) {
		com.htc.android.mail.util.ListItemUtil.clearCaches(context);
	}

	public static boolean hasCalendarAccess(Context context) {
		return context.checkSelfPermission(android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasCalendarWriteAccess(Context context) {
		return context.checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
	}

	/* ---------------------------------------------------------------------------------------
	 * Accounts
	 * --------------------------------------------------------------------------------------- */

	public static boolean isAccountValid(Account account) {
		// -1 in the delete flag marks a live account, as in the "_del = -1" selections below.
		return account != null && account.getDeleteFlag() == -1;
	}

	/** The address of the default account, the sender of service mails. */
	public static String getDefaultSender(Context context) {
		AccountPool pool = AccountPool.AccountLookup.getAccountPool(context);
		if (pool == null) return null;
		// Gives null when the pool, the default account or its row is missing.
		Account account = pool.getAccount(context, pool.getDefaultAccountId(context));
		return account == null ? null : account.getEmailAddress();
	}

	/** Whether another account than lastError's already uses this Exchange account name. */
	public static boolean isAccountNameInUse(Context context, String accountName, String current) {
		if (TextUtils.isEmpty(accountName)) return false;
		Cursor c = null;
		try {
			// Only live accounts are searched. With current given, rows named current are left
			// out, so an account does not clash with its own name. If accountName equals current,
			// the answer is always false.
			c = context.getContentResolver().query(MailProviderContract.accounts, new String[] { "_id" },
					"_desc = ? AND _del = -1" + (current != null ? " AND _desc <> ?" : ""),
					current != null ? new String[] { accountName, current } : new String[] { accountName }, null);
			return c != null && c.getCount() > 0;
		} finally {
			if (c != null) c.close();
		}
	}

	/** Settings every new account starts with, where the values do not set them. */
	public static void applyDefaults(ContentValues values, Context context) {
		// Only keys the caller did not set are filled. A key set to null counts as set.
		putIfAbsent(values, "_del", -1);
		putIfAbsent(values, "_fetchMailType", 0);
		putIfAbsent(values, "_fetchMailNum", 0);
		putIfAbsent(values, "_fetchMailDays", 2);
		putIfAbsent(values, "_sizelimit", 7);
		putIfAbsent(values, "_peakonfrequency", 3);
		putIfAbsent(values, "_peakofffrequency", 3);
		putIfAbsent(values, "_peakdays", 62);
		putIfAbsent(values, "_peaktimestart", 480);
		putIfAbsent(values, "_peaktimeend", 1080);
		putIfAbsent(values, "_poll_frequency_number", 3);
		putIfAbsent(values, "_syncWithServer", 1);
		putIfAbsent(values, "_replyWithText", 1);
		putIfAbsent(values, "_downloadMessageWhenScroll", 1);
		putIfAbsent(values, "_forward_with_attach", 1);
		putIfAbsent(values, "_emailnotifications", 1);
		putIfAbsent(values, "_sound", 1);
		putIfAbsent(values, "_vibrate", 0);
		putIfAbsent(values, "_useSignature", 1);
		putIfAbsent(values, "_askBeforeDelete", 1);
		putIfAbsent(values, "_previewLinesNumber", 1);
		putIfAbsent(values, "_fontSize", 1);
		putIfAbsent(values, "_showSubjectInPrimaryView", MailAccountCustomization.isSubjectShownInPrimaryView() ? 1 : 0);
	}

	/** The account colour: the next one after those the live accounts use. */
	public static void applyExtraDefaults(ContentValues values, Context context) {
		if (values.containsKey("_colorIdx") || context == null) return;
		// Live accounts are counted before the insert, so the new one gets count % 21. With 21
		// live accounts the colours start again at 0, and a failed count gives 0.
		values.put("_colorIdx", count(context, MailProviderContract.accounts, "_del = -1", null) % 21);
	}

	public static void applyDefaultValues(ContentValues values, Context context) {
		applyDefaults(values, context);
		applyExtraDefaults(values, context);
	}

	private static void putIfAbsent(ContentValues values, String key, int value) {
		if (!values.containsKey(key)) values.put(key, value);
	}

	/* ---------------------------------------------------------------------------------------
	 * Encryption of stored account values (addresses of accounts whose provider asks for it)
	 * --------------------------------------------------------------------------------------- */

	private static final String ENCRYPTED_MARK = "~e1:";
	/**
	 * Cached for the process after the first read. Every stored encrypted value depends on this
	 * key staying the same.
	 */
	private static byte[] sKey;

	/** The app's AES key, made once and kept in the app's private preferences. */
	public static synchronized byte[] getKey(Context context) {
		if (sKey == null) {
			SharedPreferences prefs = context.getSharedPreferences("mail_key", Context.MODE_PRIVATE);
			String stored = prefs.getString("key", null);
			if (stored == null) {
				// 16 random bytes make an AES-128 key. commit() writes at once, so the key is
				// stored before any value is encrypted with it.
				byte[] key = new byte[16];
				new SecureRandom().nextBytes(key);
				stored = Base64.encodeToString(key, Base64.NO_WRAP);
				prefs.edit().putString("key", stored).commit();
			}
			sKey = Base64.decode(stored, Base64.NO_WRAP);
		}
		return sKey;
	}

	/**
	 * AES-CBC with an IV derived from the text (HMAC-SHA256), so the same text always gives the
	 * same value and can be looked up by it. Returns the text unchanged on failure.
	 */
	public static String encrypt(Context context, byte[] key, String plain) {
		// With a null text or key, the text comes back unchanged and without the mark.
		if (plain == null || key == null) return plain;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			// The IV is the first 16 bytes of the HMAC-SHA256 of the text under the same key.
			byte[] iv = Arrays.copyOf(mac.doFinal(plain.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			// After the mark comes Base64 of the 16 IV bytes followed by the cipher text; decrypt
			// splits it the same way.
			return ENCRYPTED_MARK + Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.error(TAG, "encrypt failed", e);
			return plain;
		}
	}

	public static boolean isEncrypted(String value) {
		return value != null && value.startsWith(ENCRYPTED_MARK);
	}

	public static String decrypt(Context context, String value) {
		// Values without the mark pass through, so plain stored values still read. The key is
		// always the one from getKey; a failure returns the value unchanged, mark included.
		if (!isEncrypted(value) || context == null) return value;
		try {
			byte[] in = Base64.decode(value.substring(ENCRYPTED_MARK.length()), Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(context), "AES"),
					new IvParameterSpec(Arrays.copyOf(in, 16)));
			// The cipher text starts at byte 16, after the IV.
			return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Logger.error(TAG, "decrypt failed", e);
			return value;
		}
	}

	/** Encrypts the address and user names of an account whose provider is Yahoo. */
	public static void encryptAccountValues(ContentValues values, Context context) {
		String provider = values.getAsString("_provider");
		String group = values.getAsString("_providerGroup");
		// The word is matched case-insensitively in either the provider or the provider group.
		boolean yahoo = (provider != null && provider.toLowerCase(Locale.US).contains("yahoo"))
				|| (group != null && group.toLowerCase(Locale.US).contains("yahoo"));
		if (!yahoo) return;
		byte[] key = getKey(context);
		for (String column : new String[] { "_emailaddress", "_username", "_outusername" }) {
			String v = values.getAsString(column);
			// Values already marked are skipped, so a second call does not encrypt twice. Columns
			// not listed stay plain.
			if (v != null && !isEncrypted(v)) values.put(column, encrypt(context, key, v));
		}
	}
}

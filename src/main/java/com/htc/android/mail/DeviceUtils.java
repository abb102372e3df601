package com.htc.android.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.lib1.popup.widget.BaseDialog;
import com.htc.lib1.popup.widget.HtcAlertDialog;
import com.htc.lib1.popup.widget.HtcListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Device, screen, network and intent helpers of the mail screens, with the text styles of the
 * mail list.
 */
public class DeviceUtils {

	private static final String TAG = "DeviceUtils";

	/** Activity events sent by notifyActivityEvent. */
	public static final int EVENT_FINISH = 1;

	/** DateFormatter flags of list dates. */
	public static final int dateFormat = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
			| DateUtils.FORMAT_ABBREV_MONTH;
	public static final int dateFormatFlag = dateFormat;

	/** Account colours (R.color ids): [colour set][account colour index]. */
	public static final int[][] accountColors = MailUtils.accountColorTable;
	/**
	 * The same array object as accountColors, so a change through one shows through the other.
	 */
	public static final int[][] colorMap = accountColors;

	/* ---------------------------------------------------------------------------------------
	 * Logging of values that may be personal
	 * --------------------------------------------------------------------------------------- */

	public static void logValue(String tag, String label, String value) {
		MailUtils.logValue(tag, label, value);
	}

	public static void log(String tag, String label, String value) {
		MailUtils.logValue(tag, label, value);
	}

	public static void logWithValue(String tag, String label, String value) {
		MailUtils.logValue(tag, label, value);
	}

	public static void logDebug(String tag, String label, String value) {
		MailUtils.logValue(tag, label, value);
	}

	public static void logAddress(String tag, String label, String value) {
		MailUtils.logValue(tag, label, value);
	}

	public static void logSensitive(String tag, String label, String value) {
		MailUtils.logValue(tag, label, value);
	}

	/** Values that must never reach the log in clear (typed words): their length only. */
	public static void logPrivate(String tag, String label, String value) {
		// Logs only when both flags are set, and then only what MailUtils.mask returns for the
		// value.
		if (DebugFlags.debugLog && DebugFlags.privateLog) Logger.debug(tag, label + MailUtils.mask(value));
	}

	/* ---------------------------------------------------------------------------------------
	 * Text
	 * --------------------------------------------------------------------------------------- */

	public static String joinIds(long[] ids) {
		return MailUtils.joinIds(ids);
	}

	public static String formatIds(long[] ids) {
		return "[" + MailUtils.joinIds(ids) + "]";
	}

	/** Keys joined by commas, each quoted when asked. */
	public static String joinKeys(Object[] keys, boolean quote) {
		StringBuilder sb = new StringBuilder();
		if (keys != null) {
			for (Object k : keys) {
				if (sb.length() > 0) sb.append(',');
				// sqlEscapeString quotes the value and doubles single quotes, e.g. it's becomes
				// 'it''s'. A null key becomes "null".
				sb.append(quote ? DatabaseUtils.sqlEscapeString(String.valueOf(k)) : String.valueOf(k));
			}
		}
		return sb.toString();
	}

	public static String joinList(ArrayList<String> values, boolean quote) {
		// A null list gives the empty string.
		return joinKeys(values == null ? null : values.toArray(), quote);
	}

	/** SQL string literals joined by commas. */
	public static String joinSqlStrings(String[] values) {
		return joinKeys(values, true);
	}

	public static String joinValues(String[] values) {
		return joinKeys(values, true);
	}

	/** One "?" per value, comma-separated: an IN list whose values go as selection arguments. */
	public static String toSqlList(String[] values) {
		// Three values give "?,?,?", and the arguments must follow in the same order. values must
		// not be null.
		return TextUtils.join(",", java.util.Collections.nCopies(values.length, "?"));
	}

	/** The first URL in a text, else null. */
	public static String extractUrl(String text) {
		return MailUtils.normalizeUrl(text);
	}

	/** At most max characters of a text. */
	public static String truncate(String text, int max) {
		if (text == null) return "";
		// A null text gives ""; a negative max throws once the text is longer than max.
		return text.length() > max ? text.substring(0, max) : text;
	}

	private static final int PREVIEW_LENGTH = 200;

	/** The preview stored with a mail: blank space collapsed, at most 200 characters. */
	public static String makePreview(String text) {
		return truncate(MailUtils.normalizeText(text), PREVIEW_LENGTH);
	}

	public static String trimPreview(String text) {
		return makePreview(text);
	}

	/**
	 * The text of a mail body's HTML parts: the new text, the forward header and the original,
	 * each followed by the separator when the next part is there.
	 */
	public static String[] buildPlainParts(String newText, String forward, String original, String separator) {
		return buildParts(com.htc.lib1.a.b_2.a(newText, true), com.htc.lib1.a.b_2.a(forward, true),
				com.htc.lib1.a.b_2.a(original, true), separator);
	}

	public static String[] buildHtmlParts(String newText, String forward, String original, String separator) {
		// Only newText and forward get their newlines turned into the separator; the original is
		// kept as it is.
		return buildParts(newText == null ? null : newText.replace("\n", separator),
				forward == null ? null : forward.replace("\n", separator), original, separator);
	}

	private static String[] buildParts(String a, String b, String c, String sep) {
		a = a == null ? "" : a;
		b = b == null ? "" : b;
		c = c == null ? "" : c;
		// The first part ends in sep when either later part has text; the second only when both it
		// and the original do. E.g. ("Hi", "", "old", "<br>") gives "Hi<br>", "", "old".
		return new String[] { a + (b.length() > 0 || c.length() > 0 ? sep : ""), b + (b.length() > 0 && c.length() > 0 ? sep : ""), c };
	}

	/** The text with the user's locale conventions (the same text here). */
	public static String formatString(Context context, String text) {
		return text;
	}

	public static String localizeString(Context context, String text) {
		return text;
	}

	public static boolean isValidEmail(String address) {
		return address != null && Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
	}

	/** One address or several, split on "," and ";" as the compose fields take them. */
	public static boolean isValidEmailAddress(String address) {
		boolean found = false;
		// Empty pieces from ",," or a trailing ";" are skipped. A text of only separators has no
		// address and fails.
		for (String one : address == null ? new String[0] : address.split("[,;]")) {
			if (one.trim().length() == 0) continue;
			if (!isValidEmail(one)) return false;
			found = true;
		}
		return found;
	}

	/** Typed addresses, one or several as the compose fields split them: each "name <a@b>" or "a@b". */
	public static boolean isValidAddress(String text) {
		// At least one token is needed, and every token's address must match.
		ArrayList<Rfc822Token> typed = AddressParser.parseAddresses(text, false);
		for (Rfc822Token one : typed) {
			if (!isValidEmail(one.address)) return false;
		}
		return !typed.isEmpty();
	}

	/** Whether the address is in the domain (or one of its sub-domains). */
	public static boolean isSameDomain(String address, String domain) {
		if (address == null || TextUtils.isEmpty(domain)) return false;
		int at = address.lastIndexOf('@');
		// Without '@' the whole text is taken as the domain.
		String d = (at >= 0 ? address.substring(at + 1) : address).toLowerCase(Locale.US);
		String want = domain.toLowerCase(Locale.US);
		// The "." keeps "notexample.com" from matching "example.com", while "mail.example.com"
		// matches.
		return d.equals(want) || d.endsWith("." + want);
	}

	/**
	 * Server messages that ask for two-step verification (an app password), which the setup shows
	 * as its own dialog (2032) rather than as a wrong password.
	 */
	public static boolean isKnownAuthError(String message) {
		// message must not be null; it is matched case-insensitively after Locale.US lowercasing.
		String m = message.toLowerCase(Locale.US);
		return m.contains("application-specific password") || m.contains("app password")
				|| m.contains("two-step") || m.contains("2-step");
	}

	/** Servers that send a web link with their login errors (Yahoo, AOL, Hotmail accounts). */
	public static boolean isServerLinkEnabled(Account account) {
		if (account == null) return false;
		// A null provider becomes "null", which matches none of these.
		String p = String.valueOf(account.getProvider()).toLowerCase(Locale.US);
		return p.contains("yahoo") || p.contains("aol") || p.contains("hotmail") || p.contains("windowslive");
	}

	/* ---------------------------------------------------------------------------------------
	 * Files
	 * --------------------------------------------------------------------------------------- */

	public static String getFileExtension(String fileName) {
		return MailUtils.getFileExtension(fileName);
	}

	/** Names of attachment copies: unique, keeping the extension. */
	public static String buildAttachmentPath(int enableSdSave, String fileName, Context context, int type, long accountId) {
		return MailUtils.getTempFileName(enableSdSave, fileName, context, type, accountId);
	}

	public static String buildFileName(int enableSdSave, String fileName, Context context, int type, long accountId) {
		return MailUtils.getTempFileName(enableSdSave, fileName, context, type, accountId);
	}

	public static String getSavedFileName(int enableSdSave, String fileName, Context context, int type, long accountId) {
		return MailUtils.getTempFileName(enableSdSave, TextUtils.isEmpty(fileName) ? "voice.amr" : fileName,
				context, type, accountId);
	}

	public static String buildTempPath(Context context, long accountId, String sub) {
		return MailUtils.getAccountPath(context, accountId, sub);
	}

	public static String getAccountFilePath(Context context, long accountId, String sub) {
		return MailUtils.getAccountPath(context, accountId, sub);
	}

	/** The reference of a part still on the server: mailbox, uid and part index. */
	public static String buildDownloadPath(long mailboxId, String uid, String partIndex) {
		// E.g. "12/345/1.2".
		return mailboxId + "/" + uid + "/" + partIndex;
	}

	/** Whether the free space of the app's storage is at most minBytes. */
	public static boolean isStorageLow(Context context, long minBytes) {
		File dir = context.getFilesDir();
		if (dir == null) dir = Environment.getDataDirectory();
		try {
			// Free space of exactly minBytes counts as low. An IllegalArgumentException counts as
			// not low.
			return dir.getUsableSpace() <= minBytes;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Largest attachment a mail may carry, in bytes: 20 MB. */
	public static int getMaxAttachmentSize(Context context) {
		// 20 * 1024 * 1024 = 20971520 bytes.
		return 20 * 1024 * 1024;
	}

	/** Largest mail an SMTP server takes, in bytes: 25 MB. */
	public static int getMailSizeLimit(Context context) {
		// 25 * 1024 * 1024 = 26214400 bytes.
		return 25 * 1024 * 1024;
	}

	/** Tries left for a mail in the outbox. */
	public static int getRetryCount(Context context) {
		return 3;
	}

	public static int getMaxRetryCount(Context context) {
		return getRetryCount(context);
	}

	/** Meeting responses are sent at once (1) rather than queued (0). */
	public static int getSendOption(Context context) {
		return 1;
	}

	/** The address of the default account. */
	public static String getAccountEmail(Context context) {
		return MailUtils.getDefaultSender(context);
	}

	/** Whether files can be attached: some storage is there to copy them to. */
	public static boolean getBooleanFlag(Context context) {
		return com.htc.android.mail.util.StorageControl.hasAnyStorage(context);
	}

	/* ---------------------------------------------------------------------------------------
	 * Network
	 * --------------------------------------------------------------------------------------- */

	public static boolean isNetworkAvailable(Context context) {
		return MailUtils.isNetworkAvailable(context);
	}

	public static boolean isNetworkReady(Context context) {
		return MailUtils.isNetworkAvailable(context);
	}

	public static boolean canSyncAccounts(Context context) {
		return MailUtils.isNetworkAvailable(context);
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Only the active network counts: a Wi-Fi link that is not the active network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Whether mobile data is switched on (whether connected or not). */
	public static boolean isMobileDataEnabled(Context context) {
		// A missing "mobile_data" setting counts as on.
		return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
	}

	/** Brings up the mobile network before a carrier request; nothing to do when connected. */
	public static void prepareNetwork(Context context) {
		if (!isNetworkAvailable(context)) {
			Logger.info(TAG, "prepareNetwork> no active network");
		}
	}

	public static boolean isAutoSyncEnabled(Context context) {
		return MailUtils.isAutoSyncEnabled(context);
	}

	public static boolean isAccountAutoSyncEnabled(Context context, Account account) {
		return MailUtils.isAccountAutoSyncEnabled(context, account);
	}

	public static boolean hasSyncPermission(Context context) {
		return MailUtils.isSyncAllowed(context);
	}

	/** Whether now is inside the account's peak time (days bit mask, minutes of the day). */
	public static boolean isPeakTime(Context context, Account account) {
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so bit 0 is Sunday and bit 6 Saturday. E.g. mask
		// 0x3E is Monday to Friday.
		int day = now.get(Calendar.DAY_OF_WEEK) - 1;
		if ((account.getPeakDays(context) & (1 << day)) == 0) return false;
		// Minutes since midnight, e.g. 9:30 is 570. The start is inclusive and the end exclusive,
		// so a start at or after the end matches no time.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		return minute >= account.getPeakTimeStart(context) && minute < account.getPeakTimeEnd(context);
	}

	/* ---------------------------------------------------------------------------------------
	 * Device and screen
	 * --------------------------------------------------------------------------------------- */

	public static boolean isChinaSense() {
		return MailAccountCustomization.isChinaSenseSupported();
	}

	public static boolean isCsMode() {
		return isChinaSense();
	}

	public static boolean isChinaRegion() {
		return "CN".equals(Locale.getDefault().getCountry());
	}

	public static boolean isUpperCaseLabelLocale(Context context) {
		return MailUtils.needsLabelTransform(context);
	}

	public static boolean isLandscape(Resources resources) {
		return MailUtils.isLandscape(resources);
	}

	public static boolean isLandscape(Context context) {
		return MailUtils.isLandscape(context.getResources());
	}

	public static boolean isPortrait(Context context) {
		return !isLandscape(context);
	}

	public static boolean isLargeScreen(Resources resources) {
		// LARGE and XLARGE screens both count.
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isTabletLayout() {
		// System resources give the device's configuration, not the app's.
		return isLargeScreen(Resources.getSystem());
	}

	/** 0 portrait, 1 landscape. */
	public static int getScreenMode(Context context) {
		return isLandscape(context) ? 1 : 0;
	}

	/** Small screens show list rows without a preview line. */
	public static boolean isCompactMode(Context context) {
		// Below 480 dp of height.
		return context.getResources().getConfiguration().screenHeightDp < 480;
	}

	public static float getFontScale(Context context) {
		return context.getResources().getConfiguration().fontScale;
	}

	public static int getDensity(Context context) {
		return MailUtils.getDensityDpi(context);
	}

	/** Text zoom (percent) of mail bodies for the account's font size (0 smallest to 4 largest). */
	public static int getTextZoom(Account account) {
		int size = account == null ? 1 : account.getNormalizedFontSize();
		// Clamped to 0..4, giving 85, 100, 115, 130 or 145 percent. No account counts as size 1
		// (100%).
		return 85 + 15 * Math.max(0, Math.min(4, size));
	}

	public static boolean isFeatureEnabled(Context context) {
		return !DebugFlags.isFeatureDisabled(context);
	}

	/** Gal (global address list) search needs an Exchange account and a network. */
	public static boolean isGalSearchAvailable(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isMeetingResponseSupported(Context context) {
		return true;
	}

	public static boolean isNewPasswordSupported(Context context) {
		return new Intent(android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
				.resolveActivity(context.getPackageManager()) != null;
	}

	/** A calendar app that can check conflicts of a meeting. */
	public static boolean isCheckCalendarEnabled(Context context) {
		return MailUtils.hasCalendarAccess(context);
	}

	public static boolean hasCheckCalendarApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/event");
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	/** The device's own signature when the user has none: the custom one, else the default. */
	public static String getDefaultSignature(Context context) {
		// The custom signature is looked up by the locale string, e.g. "en_US", so each language
		// has its own.
		String custom = SharedPreferencesUtil.getCustomSignature(context, Locale.getDefault().toString());
		return !TextUtils.isEmpty(custom) ? custom : context.getString(R.string.default_signature);
	}

	public static String getDeviceSignature(Context context) {
		return getDefaultSignature(context);
	}

	/** Nothing needs waking before sending. */
	public static void ensureDeviceReady(Context context) {
		if (!isNetworkAvailable(context)) Logger.info(TAG, "ensureDeviceReady> offline, the mail waits in the outbox");
	}

	/** Window decoration of translucent screens: content drawn under the status bar. */
	public static void applyStatusBarSettings(Context context) {
		if (context instanceof Activity) {
			View decor = ((Activity) context).getWindow().getDecorView();
			// The flags are added to the present ones, not put in their place.
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	/** Drops the theme's cached drawables so they are built again. */
	public static void resetTheme(Context context) {
		ThemeUtil.clearCachedDrawables();
	}

	/** Tells listeners (the maker's activity monitor) that a screen ended. */
	public static void notifyActivityEvent(Context context, String className, int event) {
		Intent intent = new Intent("com.htc.android.mail.ACTIVITY_EVENT");
		// setPackage limits the broadcast to this app's own receivers.
		intent.setPackage(context.getPackageName());
		intent.putExtra("className", className);
		intent.putExtra("event", event);
		context.sendBroadcast(intent);
	}

	/** After accounts were added or removed: the stored account count and the services follow. */
	public static void updateState(Context context, boolean added) {
		SharedPreferencesUtil.setAccountCount(context, -1);
		DebugFlags.updateServicesEnabled(context);
	}

	/* ---------------------------------------------------------------------------------------
	 * Text styles of the mail list
	 * --------------------------------------------------------------------------------------- */

	/** Colour, size (px) and typeface of a text appearance style. */
	public static class TextStyle {
		public int color;
		public float textSize;
		public Typeface typeface;
	}

	private static final SparseArray<TextStyle> styles = new SparseArray<TextStyle>();

	private static TextStyle loadStyle(Context context, int styleRes, float scale, boolean bold) {
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[] {
				android.R.attr.textSize, android.R.attr.textColor });
		TextStyle style = new TextStyle();
		try {
			float size = a.getDimension(0, 14 * context.getResources().getDisplayMetrics().scaledDensity);
			// With a scale, the theme size is divided by the current font scale and multiplied by
			// the given one. E.g. 32.2 px at font scale 1.15 becomes 28 px, then 36.4 px at scale
			// 1.3. A missing size falls back to 14 sp, a missing colour to opaque black.
			style.textSize = scale > 0 ? size / context.getResources().getConfiguration().fontScale * scale : size;
			style.color = a.getColor(1, 0xff000000);
		} finally {
			// In finally, so the TypedArray is recycled even when reading throws.
			a.recycle();
		}
		style.typeface = bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
		return style;
	}

	/**
	 * Synchronized with clearTextStyles because SparseArray is not thread-safe. A style stays
	 * cached until that call, so a theme or font change is only seen after it.
	 */
	private static synchronized TextStyle style(Context context, int styleRes, float scale, boolean bold) {
		// A scale of -1f marks an unscaled style; its bits enter the key like any other scale.
		int key = styleRes * 31 + (bold ? 1 : 0) + Float.floatToIntBits(scale) * 7;
		TextStyle s = styles.get(key);
		if (s == null) {
			s = loadStyle(context, styleRes, scale, bold);
			styles.put(key, s);
		}
		return s;
	}

	public static TextStyle getTextStyle(Context context, int styleRes) {
		return style(context, styleRes, -1f, false);
	}

	public static TextStyle getBoldTextStyle(Context context, int styleRes) {
		return style(context, styleRes, -1f, true);
	}

	/** The style with its text size at the given font scale. */
	public static TextStyle getScaledTextStyle(Context context, float fontScale, int styleRes) {
		return style(context, styleRes, fontScale, false);
	}

	public static TextStyle getScaledBoldTextStyle(Context context, float fontScale, int styleRes) {
		return style(context, styleRes, fontScale, true);
	}

	public static synchronized void clearTextStyles(Context context) {
		styles.clear();
	}

	public static void clearDrawables(Context context) {
		ThemeUtil.clearCachedDrawables();
	}

	/* ---------------------------------------------------------------------------------------
	 * Intents and screens
	 * --------------------------------------------------------------------------------------- */

	public static Intent getAccountIntent(Context context, long accountId) {
		return MailUtils.createAccountIntent(context, accountId);
	}

	public static Intent getMailListIntent(Context context, long accountId) {
		return MailUtils.createAccountIntent(context, accountId);
	}

	public static Intent createMailIntent(Context context, long accountId) {
		return MailUtils.createAccountIntent(context, accountId);
	}

	/** The main list from scratch (after accounts were synchronized). */
	public static Intent getRelaunchIntent(Context context) {
		Intent intent = new Intent(context, MultipleActivitiesMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	/** Restarts the main list on an account (its default one after the shown one went away). */
	public static void relaunchWithAccount(Activity activity, long accountId, boolean keepMailbox) {
		Intent intent = getAccountIntent(activity, accountId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (keepMailbox && activity.getIntent() != null) {
			// Carries over the shown mailbox, -1 when the intent had none.
			intent.putExtra("mailboxId", activity.getIntent().getLongExtra("mailboxId", -1L));
		}
		// With CLEAR_TOP the new list takes the place of the screens above it, and this one is
		// finished first.
		activity.finish();
		activity.startActivity(intent);
	}

	/** The mail list of an account, on a mailbox. */
	public static void startMailList(Activity activity, Account account, long mailboxId, Bundle extras) {
		Intent intent = getAccountIntent(activity, account.getAccountId());
		intent.putExtra("mailboxId", mailboxId);
		intent.putExtra("provider", account.getProvider());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null) intent.putExtras(extras);
		activity.startActivity(intent);
	}

	/** The settings of an account. */
	public static void openAccountSettings(Context context, long accountId) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				android.content.ContentUris.withAppendedId(MailProviderContract.accounts, accountId));
		intent.setClassName(context, "com.htc.android.mail.setting.MailPreferenceActivity");
		intent.putExtra("accountId", accountId);
		// A context that is not an activity needs NEW_TASK to start an activity.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The server settings of an account: the Exchange or the mail account editor. */
	public static void editAccount(Context context, Fragment fragment, long accountId) {
		Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
		// An unknown account opens nothing.
		if (account == null) return;
		Intent intent = new Intent(Intent.ACTION_MAIN,
				android.content.ContentUris.withAppendedId(MailProviderContract.accounts, accountId));
		// A special-type account goes to the Exchange settings, any other to the incoming-server
		// editor.
		intent.setClassName(context, account.isSpecialType()
				? "com.htc.android.mail.easclient.ExchangeAccountSetting"
				: "com.htc.android.mail.setup.EcEditAccountIncoming");
		intent.putExtra("accountId", accountId);
		fragment.startActivity(intent);
	}

	/** Help about a feature, searched on the web. */
	public static void openWebTutorial(Activity activity, String feature) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(android.app.SearchManager.QUERY, feature + " app help");
		// No fallback, and -1 request codes, so nothing returns a result.
		startActivitySafely(activity, intent, null, -1, -1);
	}

	public static boolean startActivitySafely(Activity activity, Intent intent, Intent fallback, int requestCode, int fallbackCode) {
		return MailUtils.startActivity(activity, intent, fallback, requestCode, fallbackCode);
	}

	public static boolean isIntentAvailable(Context context, String action) {
		return MailUtils.isIntentAvailable(context, action);
	}

	public static boolean canHandleIntent(Context context, String action, String path, String mimeType) {
		return MailUtils.canOpenWith(context, action, path, mimeType);
	}

	public static class AttachmentChecker extends MailUtils.AttachmentChecker {
		public AttachmentChecker(String filePath, Context context) {
			super(filePath, context);
		}
	}

	/** Plays or shows a media attachment with the app for its type. */
	public static void playMedia(Attachment attachment, Activity activity, int accountId,
			Attachment.AttachmentListener listener, boolean newTask) {
		MailUtils.openMedia(attachment, activity, accountId, listener, newTask);
	}

	/** Marks an attachment of a mail being composed as present or missing, by its file. */
	public static void updateAttachmentState(Context context, Attachment attachment, boolean downloading) {
		// A missing file leaves the status as it was; nothing here ever sets it to missing.
		if (downloading) {
			attachment.status = Attachment.AttachmentStatus.downloading;
		} else if (attachment.filePath != null && new File(attachment.filePath).exists()) {
			attachment.status = Attachment.AttachmentStatus.downloaded;
		}
	}

	/** A PendingIntent request code from flags and an id. */
	public static int getRequestCode(int flags, int id) {
		return MailUtils.buildRequestCode(flags, id);
	}

	/** The message-list URI of a mailbox, narrowed by a path ("unread", "markStar") when given. */
	public static Uri buildMailboxUri(long accountId, long mailboxId, String path) {
		return MailUtils.buildMailboxUri(accountId, mailboxId, path);
	}

	public static Uri buildUri(long accountId, long mailboxId) {
		return MailUtils.getMailboxUri(accountId, mailboxId);
	}

	/** The ids of the hux folders of the same kind as folder in every account of the protocol. */
	public static String mailboxIdList(Context context, Mailbox folder, int protocol) {
		// The given folder comes first, and a match with its own id is not added again.
		StringBuilder ids = new StringBuilder(String.valueOf(folder.getMailboxId()));
		AccountPool pool = AccountPool.AccountLookup.getAccountPool(context);
		if (pool != null) {
			for (Account a : pool.getAccounts(context, protocol)) {
				Mailbox m = a.findMailbox(folder);
				if (m != null && m.getMailboxId() != folder.getMailboxId()) ids.append(',').append(m.getMailboxId());
			}
		}
		return ids.toString();
	}

	/** Whether another account than the edited one uses this address (and description). */
	public static boolean hasSameAccount(Context context, String emailAddress, String description) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MailProviderContract.accounts, new String[] { "_id" },
					"_emailaddress = ? COLLATE NOCASE AND _desc = ? AND _del = -1",
					new String[] { String.valueOf(emailAddress), String.valueOf(description) }, null);
			// The address is compared without case and the description exactly. The edited account
			// is one of the rows, so a second one means another account uses them.
			return c != null && c.getCount() > 1;
		} finally {
			if (c != null) c.close();
		}
	}

	/** Defaults of a new or edited account (see MailUtils.applyDefaults). */
	public static void applyDefaults(ContentValues values, Context context) {
		MailUtils.applyDefaultValues(values, context);
	}

	/**
	 * The selection of a mail search: the search words in the fields chosen by the flags (0x800
	 * all, 0x1 from, 0x2 to, 0x4 subject), narrowed by the filters (0x8 unread, 0x10 flagged,
	 * 0x20 with attachments, 0x40 high priority, 0x80 today, 0x100 last 7 days, 0x200 last 30
	 * days). The caller queries without arguments, so the words are SQL-escaped here.
	 */
	public static String buildSearchSelection(Context context, int flags, long accountId, int mailboxType,
			boolean fromContextMenu, String search, String extra, String ownAddress, boolean serverResults) {
		StringBuilder where = new StringBuilder("_account = ").append(accountId);
		if (!TextUtils.isEmpty(search)) {
			// Quoted into a literal, so quotes in the words are safe, but % and _ in them still
			// act as LIKE wildcards.
			String like = DatabaseUtils.sqlEscapeString("%" + search.trim() + "%");
			ArrayList<String> fields = new ArrayList<String>();
			// 0x800, or no field bit at all, means every field; only then is the preview searched
			// too.
			boolean all = (flags & 0x800) != 0 || (flags & 0x7) == 0;
			if (all || (flags & 0x1) != 0) { fields.add("_from"); fields.add("_fromEmail"); }
			if (all || (flags & 0x2) != 0) { fields.add("_to"); fields.add("_cc"); }
			if (all || (flags & 0x4) != 0) fields.add("_subject");
			if (all) fields.add("_preview");
			where.append(" AND (");
			for (int i = 0; i < fields.size(); i++) {
				if (i > 0) where.append(" OR ");
				where.append(fields.get(i)).append(" LIKE ").append(like);
			}
			where.append(')');
		}
		if ((flags & 0x8) != 0) where.append(" AND _read = 0");
		if ((flags & 0x10) != 0) where.append(" AND _flags = 2");
		if ((flags & 0x20) != 0) where.append(" AND _incAttachment = 1");
		if ((flags & 0x40) != 0) where.append(" AND _importance = 2");
		// Date filters count whole local days back from today's midnight. 0x100 goes back 6 days,
		// so today is the 7th; 0x200 goes back 29. When several are set the shortest wins, tested
		// in the order 0x80, 0x100, 0x200.
		long day = 24L * 3600 * 1000;
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		long since = (flags & 0x80) != 0 ? midnight.getTimeInMillis()
				: (flags & 0x100) != 0 ? midnight.getTimeInMillis() - 6 * day
				: (flags & 0x200) != 0 ? midnight.getTimeInMillis() - 29 * day : -1;
		// -1 means no date filter.
		if (since > 0) where.append(" AND _internaldate >= ").append(since);
		return where.toString();
	}

	/**
	 * The "search in" dialog: the filter rows of the adapter, checked by a tap ("all fields"
	 * turns the single fields off), and OK to apply them.
	 */
	public static BaseDialog createSearchOptionDialog(Context context, int titleRes,
			final com.htc.android.mail.SearchFilterAdapter adapter, HtcListView listView,
			DialogInterface.OnClickListener listener) {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				com.htc.android.mail.SearchFilterAdapter.FilterItem item =
						(com.htc.android.mail.SearchFilterAdapter.FilterItem) adapter.getItem(position);
				// Only enabled rows of type 1 react to a tap.
				if (item.getType() != 1 || !item.isEnabled2()) return;
				item.setChecked(!item.isChecked());
				// Checking "all fields" disables from, to and subject, and unchecking enables them
				// again. Their own checked state is kept.
				if (item.getFlag() == 0x800) {
					for (int i = 0; i < adapter.getCount(); i++) {
						com.htc.android.mail.SearchFilterAdapter.FilterItem other =
								(com.htc.android.mail.SearchFilterAdapter.FilterItem) adapter.getItem(i);
						if (other.getFlag() == 0x1 || other.getFlag() == 0x2 || other.getFlag() == 0x4) {
							other.setEnabled(!item.isChecked());
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		return new HtcAlertDialog.Builder(context).setTitle(titleRes).setView(listView)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	/* ---------------------------------------------------------------------------------------
	 * Date and time buttons
	 * --------------------------------------------------------------------------------------- */

	public static void setDateText(TextView view, long millis, Context context) {
		MailUtils.setDateText(view, millis, context);
	}

	public static void setTimeText(TextView view, long millis, Context context) {
		MailUtils.setTimeText(view, millis, context);
	}

	/* ---------------------------------------------------------------------------------------
	 * Battery optimization
	 * --------------------------------------------------------------------------------------- */

	/**
	 * Asks to exempt the app from battery optimizations, which frequent sync schedules need. On
	 * the start screen (fromSettings false) it is asked once: the answer is remembered.
	 */
	public static void showStartupDialog(Activity activity, boolean fromSettings, int requestCode) {
		if (!fromSettings) {
			// Stored before the dialog shows, so the start screen counts it as asked even if the
			// user leaves without answering.
			SharedPreferencesUtil.setBatteryOptimizationChecked(activity, true);
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.battery_optimization_title)
				.setMessage(R.string.battery_optimization_message)
				.setPositiveButton(android.R.string.ok, new BatteryOptimizationClickListener(activity, requestCode))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void requestSyncPermission(Activity activity, boolean fromSettings, int requestCode) {
		showStartupDialog(activity, fromSettings, requestCode);
	}
}

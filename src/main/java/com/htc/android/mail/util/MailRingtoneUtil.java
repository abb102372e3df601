/*
 * Converts notification sounds between MediaStore audio content URIs and the audio file paths held
 * in the DATA column, and builds display titles for them. Account ringtones are stored in path
 * form. setAccountRingtone and backupRingtoneData turn content URIs into paths with
 * getAudioFileUri, and getAccountRingtone turns the stored path back into a content URI with
 * getAudioContentUri. The account-level methods keep the system default notification alias as is.
 * When a stored sound no longer resolves, they fall back to the "email_sound" system setting and
 * then to that alias.
 */
package com.htc.android.mail.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;

import java.io.File;
import java.io.FileDescriptor;

public class MailRingtoneUtil {
    
    private static final String TAG = "MailRingtoneUtil";
    
    private static boolean debugEnabled = DebugFlags.debugLog;
    
    /**
     * Filled by getSilentNotificationTitle from the first context it receives, then reused by
     * every caller; it is public and static, so setting it back to null forces the next call to
     * reload it.
     */
    public static String silentTitle = null;
    /**
     * Returns the raw "email_sound" system setting only if getAudioFileUri can resolve it to an
     * audio row. An unset setting, a string naming neither volume, or a deleted row all give "".
     * The value returned is the content URI form, not the resolved path.
     */
    public static String getEmailSoundSetting(Context context){
        String tmpPath = Settings.System.getString(context.getContentResolver(), "email_sound");
        Uri uri = getAudioFileUri(context.getContentResolver(), tmpPath);
        String emailSoundSetting = "";
        
        if( uri == null ){
            emailSoundSetting = "";
        }else{
            if(TextUtils.isEmpty(uri.toString())){
                emailSoundSetting = "";
            } else {
                emailSoundSetting = tmpPath;
            }
        }
        
        return emailSoundSetting;
    }
    
    /**
     * This is the settings alias, not the concrete sound it points to, and isDefaultNotification
     * compares against this exact string.
     */
    public static String getDefaultNotificationUri() {
        Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        return uri != null ? uri.toString() : "";
    }
    
    /**
     * Unlike getDefaultNotificationUri, this resolves to the concrete sound URI currently chosen
     * for notifications, or "" when there is none.
     */
    public static String getDefaultRingtoneUri(Context context) {
        Uri uri  = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        return uri != null ? uri.toString() : "";
    }
    
    public static void setAccountRingtone(Context context, Account account, String soundUri) {
        if (account != null && context != null) {
            String ringtone = soundUri;
            if (!isDefaultNotification(soundUri)) {
                Uri contentUri = getAudioFileUri(context.getContentResolver(), soundUri);
                ringtone = contentUri != null ? contentUri.toString() : "";
            }

            account.setRingtone(ringtone);
        }
    }
    
    /**
     * Returns the account ringtone as a content uri string. When the stored path can no
     * longer be resolved, the email sound setting or the default notification is stored instead.
     */
    public static String getAccountRingtone(Context context, Account account, boolean inputMethod) {
        String resultString = "";
        if (account!=null && context != null) {
            // inputMethod returns the stored string untouched. The default alias also skips the
            // lookup, because it is not a MediaStore path.
            if ( inputMethod || isDefaultNotification(account.getRingtone()) ){
                resultString = account.getRingtone();
            } else {
            
                //check if filePath has content uri
                Uri contentUri = getAudioContentUri(context.getContentResolver() ,account.getRingtone());
                
                // A non-empty path that matches no audio row any more is repaired. The email sound
                // setting is tried first, then the default alias, and the choice is written back
                // in path form before disconnect() is called on the account. An empty stored value
                // yields "" with no write.
                if ( !TextUtils.isEmpty(account.getRingtone()) && contentUri == null ){
                    resultString = getEmailSoundSetting(context);
                    if (resultString == null || resultString.isEmpty() ){
                        resultString = getDefaultNotificationUri();
                    }
                    
                    if( DebugFlags.featureFlagB ){
                        Logger.debug("MailRingtoneUtil", "getAccountRingtone>" + resultString);
                    }
                    setAccountRingtone(context, account, resultString);
                    
                    account.disconnect();
                }else if(contentUri == null) {
                    resultString = "";
                }else{
                    resultString = contentUri.toString();
                }
            }
        }
        
        return resultString;
    }

    /**
     * This is a case-insensitive match against the alias, so null input gives false. A concrete
     * sound URI never matches, even the one the alias currently points to.
     */
    public static boolean isDefaultNotification(String ringtoneString) {
        boolean isDefaultNotification = false;
        String defaultNotificationUri = getDefaultNotificationUri();
        isDefaultNotification = defaultNotificationUri.equalsIgnoreCase(ringtoneString);
        return isDefaultNotification;
    }

    /**
     * Get account ringtone title.
     * 
     * @param context
     * @param strRingtone Uri string.
     * @return String of ringtone title.
     */
    public static String getRingtoneTitle(Context context, String strRingtone) {
        if (DebugFlags.featureFlagB) {
            Logger.debug(TAG, "getRingtoneTitle> " + strRingtone);
        }
        String sTitle = "";
        if (strRingtone == null) {
            return sTitle;
        }

        Uri uri = Uri.parse(strRingtone);
        if (uri == null) {
            return sTitle;
        }

        // For the alias, the title is the default-notification label followed by the resolved
        // sound's title in brackets. When isValidUri cannot open the alias, the silent label is
        // used in the brackets instead.
        if (isDefaultNotification(uri.toString())) {
            if (!isValidUri(context, uri)) {
                sTitle = context.getString(R.string.account_detail_notify_default_notification)
                        + " (" + getSilentNotificationTitle(context) + ")";
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                sTitle = context.getString(R.string.account_detail_notify_default_notification)
                        + " (" + ringtone.getTitle(context) + ")";
            }
        } else {
            // Other URIs use the ringtone's own title; if RingtoneManager returns null, the title
            // stays "".
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                sTitle = ringtone.getTitle(context);
            }
        }

        return sTitle;
    }

    /**
     * Checks whether the ringtone Uri exists or not.
     * 
     * @param context The context.
     * @param uri The ringtone uri.
     * @return True means exists, false means not exist.
     */
    private static boolean isValidUri(Context context, Uri uri) {
        boolean isValid = false;
        if (uri != null) {
            try {
                String scheme = uri.getScheme();
                // A URI with no scheme is treated as a plain path, which is the form
                // getAudioFileUri returns, and only existence on disk is checked.
                if (scheme == null || scheme.equals("file")) {
                    File file = new File(uri.getPath());
                    isValid = file.exists();
                } else {
                    // Content URIs are probed by opening them read-only. A missing row or provider
                    // throws, and the catch turns that into false.
                    AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(
                            uri, "r");
                    if (afd != null) {
                        FileDescriptor fd = afd.getFileDescriptor();
                        isValid = fd.valid();
                    }
                }
            } catch (Exception e) {
                if (DebugFlags.debugLog) {
                    Logger.error(TAG, "isValidUri> uri " + uri.toString() + " is invalid !!");
                }
            }
        }
        return isValid;
    }

    public static String getSilentNotificationTitle(Context context) {
        if (silentTitle == null) {
            silentTitle = context.getString(R.string.account_detail_notify_silent_notification);
        }
        return silentTitle;
    }

    /**
     * Finds the content URI for a file path by searching the internal audio table first, then the
     * external one, and returns the first hit. DATA is matched with LIKE, so % and _ in the path
     * act as wildcards. Example: a path whose row is in the external table with _ID 42 yields the
     * external audio content URI followed by "/42". A null or empty path, or no match on either
     * volume, gives null.
     */
    public static Uri getAudioContentUri(ContentResolver curContentResolver, String filePath) {
        if (DebugFlags.featureFlagB) {
            Logger.debug("MailRingtoneUtil" , "[getAudioContentUri] filePath=" + filePath);
        }
        Uri resultUri = null;
        if (filePath == null || filePath.isEmpty()) {
            return resultUri;
        }

        long fileIdInDb = -1;
        for (int i = 0; i < 2; i++) {
            Cursor curCursor = null;
            Uri uri = null;
            try {

                switch (i) {
                case 0:
                    uri = MediaStore.Audio.Media.getContentUri("internal");
                    break;
                default:
                    uri = MediaStore.Audio.Media.getContentUri("external");
                    break;
                }

                String[] projection = new String[] {
                    MediaStore.Audio.Media._ID
                }; // this is the thing we want from the query
                String where = MediaStore.Audio.Media.DATA + " LIKE ?";
                String[] selectionArgs = new String[] {
                    filePath
                };
                curCursor = curContentResolver.query(uri, projection, where, selectionArgs, null);

                // On an empty cursor, moveToFirst fails and getLong throws. The catch leaves
                // fileIdInDb at -1, so the loop moves on to the next volume.
                curCursor.moveToFirst();

                fileIdInDb = curCursor.getLong(curCursor.getColumnIndex(projection[0]));

            } catch (Exception e) {
                Logger.debug("MailRingtoneUtil" , "[getAudioContentUri] exception: " + e );
                e.printStackTrace();
            } finally {
                if(curCursor != null) {
                    curCursor.close();
                }

            }

            if (-1 != fileIdInDb) {
                // On Android File.separator is "/", so the row id becomes the last path segment,
                // which is the form ContentUris.parseId reads back.
                resultUri = Uri.parse(uri.toString() + File.separator + fileIdInDb);
                break;
            }
        }
        if (DebugFlags.featureFlagB) {
            Logger.debug("MailRingtoneUtil" , "[getAudioContentUri] contentUri = " + resultUri);
        }
        return resultUri;
    }

    /**
     * Does the reverse of getAudioContentUri. It picks the volume by finding "external" (checked
     * first) or "internal" in the string, reads the trailing id with ContentUris.parseId, and
     * returns that row's DATA path parsed as a scheme-less Uri. A string naming neither volume
     * returns null without any query.
     */
    public static Uri getAudioFileUri(ContentResolver curContentResolver ,String contentPath) {
        if (DebugFlags.featureFlagB) {
            Logger.debug("MailRingtoneUtil" , "[getAudioFileUri] contentPath=" + contentPath);
        }
        Uri resultFileUri = null;
        if (contentPath == null || contentPath.isEmpty()) {
            return resultFileUri;
        }

        Cursor curCursor = null;
        try {

            Uri externalUri = null;
            if (contentPath.toString().contains("external")) {
                externalUri = MediaStore.Audio.Media.getContentUri("external");
            } else if (contentPath.toString().contains("internal")) {
                externalUri = MediaStore.Audio.Media.getContentUri("internal");
            }

            if (externalUri != null) {
                String[] projection = new String[] {
                    MediaStore.Audio.Media.DATA
                }; // this is the thing we want from the query
                String where = MediaStore.Audio.Media._ID + " = ?";
                String[] selectionArgs = new String[] {
                    Long.toString(ContentUris.parseId(Uri.parse(contentPath)))
                };
                curCursor = curContentResolver.query(externalUri, projection, where, selectionArgs,
                        null);

                // If no row has this id, the getString call throws and the result stays null.
                curCursor.moveToFirst();

                resultFileUri = Uri.parse(curCursor.getString(curCursor.getColumnIndex(projection[0])));
            }
        } catch (Exception e) {
            Logger.debug("MailRingtoneUtil" , "[getAudioFileUri] exception: " + e );
            e.printStackTrace();
        } finally {
            if(curCursor != null) {
                curCursor.close();
            }
        }

        if (DebugFlags.featureFlagB) {
            Logger.debug("MailRingtoneUtil" , "[getAudioFileUri] fileUri = " + resultFileUri);
        }

        return resultFileUri;
    }
    
    /**
     * Rewrites _ringtone on every row of accounts into the form setAccountRingtone produces. ""
     * stays "", the default alias is normalized to its exact framework spelling, and any other
     * value becomes a DATA path via getAudioFileUri, or "" if it no longer resolves. An exception
     * on any row stops the loop: earlier rows stay updated and later ones are left untouched.
     */
    public static void backupRingtoneData(Context context, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("accounts", null, null, null, null, null, null);
            
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String ringtone = cursor.getString(cursor.getColumnIndexOrThrow("_ringtone"));
                
                if (DebugFlags.debugLog) Logger.debug(TAG, "backupRingtoneData> account: " + id + ", orignal ringtone: " + ringtone);
                
                if (ringtone == null || ringtone.isEmpty()) {
                    ringtone = "";
                } else {
                    // isDefaultNotification ignores case, so this replaces a differently cased
                    // alias with the exact framework string.
                    if (isDefaultNotification(ringtone)) {
                        ringtone = getDefaultNotificationUri();
                        
                    } else {
                        Uri uri  = Uri.parse(ringtone);
                        if (uri != null) {
                            ringtone = uri.toString();
                        }
                        
                        String tmpRingtoneString = ringtone;
                        // The fallback order matches getAccountRingtone: the email sound setting
                        // first, then the default alias.
                        if (ringtone == null || ringtone.isEmpty()) {
                            tmpRingtoneString = getEmailSoundSetting(context);
                        }
                        
                        if (tmpRingtoneString == null || tmpRingtoneString.isEmpty()) {
                            tmpRingtoneString = getDefaultNotificationUri();
                        }
                        
                        // If the fallback ends up as the alias, it must be stored as is, because
                        // getAudioFileUri cannot resolve it.
                        if (isDefaultNotification(tmpRingtoneString)) {
                            ringtone = tmpRingtoneString;
                        } else {
                            Uri tmpUri = MailRingtoneUtil.getAudioFileUri(context.getContentResolver(), tmpRingtoneString);
                            ringtone = tmpUri != null ? tmpUri.toString() : "";
                        }
                        
                    }
                }
                
                String sSqlCmd = "UPDATE accounts SET _ringtone = ? WHERE _id = ? ";
                // This runs once for each row, even when the value did not change; the values are
                // bound as arguments rather than written into the SQL text.
                db.execSQL(sSqlCmd, new String[] {ringtone, String.valueOf(id)});
                if (DebugFlags.debugLog) Logger.debug(TAG, "backupRingtoneData> update account: " + id + ", ringtone: " + ringtone);
            }
        }catch(Exception e) {
            if (debugEnabled) Logger.warn(TAG, "backupRingtoneData> exception happens");
            e.printStackTrace();
        }finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                if (debugEnabled) Logger.warn(TAG, "backupRingtoneData> close cursor exception");
                e.printStackTrace();
            }
        }
    }

}

/*
 * Decides where mail attachments and data files are written. The choices are phone storage, an SD
 * card or the app's private `mail` directory, and the class checks free space before writing. The
 * main path runs from `getStoragePath` or `getRelatedStoragePath` through
 * `getFileStoragePathWithSpace` into `getStorageDirPath`. That method picks a root by the
 * `enableSDSave` code, builds and creates the folder chain, and the result can then be re-chosen
 * when `StatFs` shows too little space. Volume information is re-read from `StorageDirectories`
 * and `Environment` on every call, and the class keeps no state. Helpers also classify file paths
 * and document URIs and summarise storage availability as codes.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.util.StorageInfo.StorageVolume;
import com.htc.lib1.storage.StorageDirectories;
import com.htc.lib2.opensense.internal.SystemWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class StorageControl {
    private static final String LOG_TAG = "StorageControl";

    public static StorageVolume getPhoneStorageVolume(Context context) {
        StorageVolume sv = null;
        if (context != null) {
            try {
                File phoneStorage = StorageDirectories.getPhoneStorageDir(context);
                if (phoneStorage != null) {
                    // Built with `MEDIA_MOUNTED` as a fixed state argument rather than a queried
                    // one. This volume therefore always exists whenever `StorageDirectories`
                    // reports a phone directory.
                    sv = new StorageVolume(0, phoneStorage.getPath(), false, true, android.os.Environment.MEDIA_MOUNTED, null);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return sv;
    }

    public static StorageVolume getSdCardVolume(Context context) {
        StorageVolume sdCardVolume = null;
        if (context != null) {
            try {
                ArrayList<StorageVolume> svList = listStorageVolumes(context);
                if (svList != null) {
                    for (StorageVolume volume : svList) {
                        // The first volume that reports itself as external storage is treated as
                        // the SD card.
                        if (volume.isExternalStorage()) {
                            sdCardVolume = volume;
                            break;
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return sdCardVolume;
    }

    public static boolean hasExternalVolumes(Context context) {
        ArrayList<StorageVolume> svList = listStorageVolumes(context);
        return svList != null && svList.size() > 0;
    }

    /**
     * Returns null, not an empty list, when there are no external directories or the context is
     * null.
     */
    private static ArrayList<StorageVolume> listStorageVolumes(Context context) {
        ArrayList<StorageVolume> list = null;
        if (context != null) {
            try {
                File[] dirs = StorageDirectories.getExternalStorageDirs(context);
                if (dirs != null && dirs.length > 0) {
                    for (File dir : dirs) {
                        if (list == null) {
                            list = new ArrayList<StorageVolume>();
                        }

                        // Unlike the phone volume, each entry here carries the real emulated flag
                        // and state that `Environment` reports for its directory.
                        StorageVolume sv = new StorageVolume(0, dir.getPath(), true, Environment.isExternalStorageEmulated(dir), Environment
                                .getExternalStorageState(dir), null);
                        sv.setDirectory(dir);
                        list.add(sv);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public static String getFileStoragePath(Context context, int enableSDSave, String subFolder, String fileName, boolean isData) {
        return getFileStoragePathWithSpace(context, enableSDSave, subFolder, fileName, isData, -1);
    }

    /**
     * `fileSize` of -1 (or any value up to 0) skips the space check entirely. A null result means
     * no storage location has room.
     */
    public static String getFileStoragePathWithSpace(Context context, int enableSDSave, String subFolder,
            String fileName, boolean isData, long fileSize) {
        if (MailSettings.debugLog)
            Logger.log(LOG_TAG, "getFileStoragePath, enableSDSave=" + Integer.toString(enableSDSave));

        String path = getStorageDirPath(context, enableSDSave, subFolder, isData);

        // When the chosen storage lacks space, fall back to another storage that has enough
        spaceCheck:
        if (fileSize > 0) {
            if (!hasEnoughSpace(path, fileSize)) {
                // Tries codes 2, 1 and 0 in that order, skipping the one already checked; the
                // first with enough space wins. For example, with `enableSDSave` 1 and a full SD
                // card, it tries 2 (auto, phone first), then 0 (internal directory).
                for (int i = 2; i >= 0; i--) {
                    if (enableSDSave != i) {
                        path = getStorageDirPath(context, i, subFolder, isData);
                        if (!TextUtils.isEmpty(path) && hasEnoughSpace(path, fileSize)) {
                            break spaceCheck;
                        }
                    }
                }
                // Reached only when no alternative had room, so the caller gets null instead of a
                // full location.
                path = null;
            }
        }

        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(fileName)) {
            // The directory path already ends with a separator, so the name is appended directly.
            path += fileName;
            if (MailSettings.verboseLog)
                Logger.log(LOG_TAG, "retrun file path:" + path);
        }
        return path;
    }

    private static String getStorageDirPath(Context context, int enableSDSave, String subFolder, boolean isData) {
        if (MailSettings.debugLog)
            Logger.log(LOG_TAG, "getStorageDirPath, enableSDSave = " + Integer.toString(enableSDSave));

        String storagehPath = null;
        // Codes 2 and -1 mean auto (phone first), and 1 means SD first. Any other code leaves the
        // path empty and falls through to the internal directory below.
        if (enableSDSave == 2 || enableSDSave == -1)
            storagehPath = getAutoStorageDir(context);
        else if (enableSDSave == 1)
            storagehPath = getDefaultStorageDir(context);

        if (TextUtils.isEmpty(storagehPath)) {
            if (MailSettings.debugLog)
                Logger.log(LOG_TAG, "getStorageDirPath, Path is empty!!");
            storagehPath = getInternalDirPath(context);
        }

        if (!TextUtils.isEmpty(storagehPath)) {
            StringBuilder sb = new StringBuilder(storagehPath);
            if (isData) {
                // Data files go under a `.data` folder at the storage root. Other files go under
                // the Downloads directory name, plus an optional custom folder.
                sb.append(File.separator).append(".data");
            } else {
                sb.append(File.separator).append(Environment.DIRECTORY_DOWNLOADS);
                String customFolder = MailAccountCustomization.getCustomDownloadFolder();
                if (!TextUtils.isEmpty(customFolder))
                    sb.append(File.separator).append(customFolder);
            }
            // Created before `subFolder` is appended so each level exists. For example, a root
            // with `isData` false and `subFolder` "x" yields "<root>/Download/x/".
            createDirectory(sb.toString());
            if (!TextUtils.isEmpty(subFolder)) {
                sb.append(File.separator).append(subFolder);
            }
            createDirectory(sb.toString());
            storagehPath = sb.append(File.separator).toString();
            if (MailSettings.verboseLog)
                Logger.log(LOG_TAG, "retrun folder path:" + storagehPath);
        }

        return storagehPath;
    }

    public static String getStoragePath(Context context, int enableSDSave, String subFolder, String fileName,
            int attachmentType, long accountId) {
        return getRelatedStoragePath(context, enableSDSave, subFolder, fileName, attachmentType, accountId, -1);
    }

    public static String getRelatedStoragePath(Context context, int enableSDSave, String subFolder,
            String fileName, int attachmentType, long accountId, long fileSize) {
        if (attachmentType == AttachmentType.RELATED) {
            // Related parts are kept per account under the mail folder and stored as data, not in
            // the Downloads area.
            String folder = MailUtils.getMailFolder(context, accountId, "mail/related");
            if (subFolder == null) {
                subFolder = folder;
            } else {
                subFolder = folder + File.separator + subFolder;
            }
            return getFileStoragePathWithSpace(context, enableSDSave, subFolder, fileName, true, fileSize);
        }

        return getFileStoragePathWithSpace(context, enableSDSave, subFolder, fileName, false, fileSize);
    }

    private static String getDefaultStorageDir(Context context) {
        // SD card first, then phone storage, then the private `mail` directory.
        return isSdCardAvailable(context) ? getSdCardPath(context) : isPhoneStorageAvailable(context) ? getPhoneStoragePath(context) : getInternalDirPath(context);
    }

    private static String getAutoStorageDir(Context context) {
        // Phone storage first, then SD card, then the private `mail` directory.
        return isPhoneStorageAvailable(context) ? getPhoneStoragePath(context) : isSdCardAvailable(context) ? getSdCardPath(context) : getInternalDirPath(context);
    }

    public static String getPhoneStoragePath(Context context) {
        StorageVolume sv = getPhoneStorageVolume(context);
        // Without a phone volume this falls back to the primary external storage directory, so the
        // result is never null.
        return sv != null ? sv.getPath() : Environment.getExternalStorageDirectory().toString();
    }

    public static String getSdCardPath(Context context) {
        StorageVolume sdCardVolume = getSdCardVolume(context);
        // Also falls back to the primary external storage directory. `isOnSdCardPath` can
        // therefore match that directory when no SD volume exists.
        return sdCardVolume != null ? sdCardVolume.getPath() : Environment.getExternalStorageDirectory().toString();
    }

    public static String getInternalDirPath(Context context) {
        // Mode 0 makes the directory app-private, and `getDir` creates it if needed. Unlike most
        // helpers here, the context must not be null.
        return context.getDir("mail", 0).getPath();
    }

    public static boolean isOnSdCardPath(Context context, String filePath) {
        if (filePath != null) {
            String sdPath = getSdCardPath(context);
            if (!TextUtils.isEmpty(sdPath) && filePath.startsWith(sdPath)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOnPhoneStoragePath(Context context, String filePath) {
        if (filePath != null) {
            String phonePath = getPhoneStoragePath(context);
            if (!TextUtils.isEmpty(phonePath) && filePath.startsWith(phonePath)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInAppDataDirectory(Context context, String filePath) {
        // The package name may appear anywhere in the path, not only as a directory right under
        // the data directory.
        return filePath != null && context != null && filePath.startsWith(Environment.getDataDirectory().getPath())
                && filePath.contains(context.getPackageName());
    }

    public static boolean isFuseStorage() {
        boolean fuseSdCard = Environment.isExternalStorageEmulated();
        if (MailSettings.debugLog)
            Logger.log(LOG_TAG, "isFuseStorage: " + Boolean.toString(fuseSdCard));
        return fuseSdCard;
    }

    public static boolean isPhoneStorageAvailable(Context context) {
        StorageVolume sv = getPhoneStorageVolume(context);
        return sv != null && sv.isAvailable();
    }

    public static boolean isSdCardAvailable(Context context) {
        StorageVolume sv = getSdCardVolume(context);
        if (sv != null)
            return sv.isAvailable();

        return false;
    }

    public static String getSdCardLabel(Context context) {
        StorageVolume sv = getSdCardVolume(context);
        // Returns the volume's state string, or "unknown" when there is no SD volume.
        return sv != null ? sv.state : "unknown";
    }

    public static void createDirectory(String path) {
        if (path != null) {
            File folder = new File(path);
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
        }
    }

    public static int checkAvailableToDownloadFile(Context context, long accountId, int enableSDSave,
            long fileSize) {
        if (MailSettings.debugLog)
            Logger.log(LOG_TAG, "checkAvailableToDownloadFile>" + accountId + "," + enableSDSave + "," + fileSize);
        // The requested code is returned unchanged when there is room, and -2 otherwise. Resolving
        // the check path also creates its folders.
        int result = enableSDSave;
        String checkPath = getStoragePath(context, enableSDSave, null, null, AttachmentType.DOWNLOAD, accountId);
        if (!hasEnoughSpace(checkPath, fileSize)) {
            result = -2;
        }
        if (MailSettings.debugLog)
            Logger.log(LOG_TAG, "checkAvailableToDownloadFile<" + result);
        return result;
    }

    private static boolean hasEnoughSpace(String storageDirectory, long fileSize) {
        boolean result = false;
        if (MailSettings.debugLog)
            Logger.log(LOG_TAG, "checkSpaceSize>" + storageDirectory + ", " + fileSize);
        if (!TextUtils.isEmpty(storageDirectory)) {
            try {
                StatFs stat = new StatFs(storageDirectory);
                long availableBlocks = stat.getAvailableBlocks();
                long blockSize = stat.getBlockSize();
                // For example, 1000 free blocks of 4096 bytes give 4,096,000 bytes, so a
                // 5,000,000-byte file fails.
                long availableSize = availableBlocks * blockSize;
                if (MailSettings.debugLog)
                    Logger.log(LOG_TAG, "storageDirectory>" + storageDirectory + "," + fileSize + "," + availableSize
                            + ",availableBlocks=" + availableBlocks + "blockSize=" + blockSize);
                // -1 stands for an unknown size and is always accepted. An empty path or a
                // `StatFs` failure leaves the result false.
                result = fileSize == -1 || fileSize <= availableSize;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static boolean hasAnyStorage(Context context) {
        // Counts only the phone volume; an SD card alone does not make this true.
        return getPhoneStorageVolume(context) != null;
    }

    public static boolean hasBothStorages(Context context) {
        return getPhoneStorageVolume(context) != null && getSdCardVolume(context) != null;
    }

    public static byte getStorageType(Context context) {
        // A bit mask: 2 means phone storage is available and 1 means the SD card is. Both give 3,
        // and neither gives 0.
        byte storageSupport = 0;
        if (StorageControl.hasBothStorages(context)) {
            if (MailSettings.debugLog) {
                Logger.log(LOG_TAG, "Support both phone storage and sd card.");
            }
            if (StorageControl.isPhoneStorageAvailable(context)) {
                if (MailSettings.debugLog) {
                    Logger.log(LOG_TAG, "Phone Storage is available.");
                }
                storageSupport = (byte) 2;
            }
            if (StorageControl.isSdCardAvailable(context)) {
                if (MailSettings.debugLog) {
                    Logger.log(LOG_TAG, "Sdcard is available.");
                }
                storageSupport |= 1;
            }
        } else if (StorageControl.hasAnyStorage(context)) {
            if (MailSettings.debugLog) {
                Logger.log(LOG_TAG, "Only support phone storage.");
            }
            if (StorageControl.isPhoneStorageAvailable(context)) {
                if (MailSettings.debugLog) {
                    Logger.log(LOG_TAG, "Phone Storage is available.");
                }
                storageSupport = (byte) 2;
            }
        } else if (StorageControl.isSdCardAvailable(context)) {
            if (MailSettings.debugLog) {
                Logger.log(LOG_TAG, "Sdcard is availabe.");
            }
            storageSupport = (byte) 1;
        }
        return storageSupport;
    }

    public static boolean isPhoneStorageFused() {
        // Reads a system property and treats it as false when it is absent.
        boolean result = SystemWrapper.PropertyReader.getBoolean("persist.fuse_sdcard", false);
        if (MailSettings.debugLog) {
            Logger.log(LOG_TAG, "Phone storage is " + (result ? "fuse." : "not fuse."));
        }
        return result;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        // Compares the URI authority against the platform's external-storage document provider.
        return uri != null && "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return uri != null && "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return uri != null && "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isStorageAvailableForPath(Context context, String filePath, long fileSize) {
        boolean result = false;
        if (MailSettings.debugLog)
            Logger.log(LOG_TAG, "isStorageAvailableToFilePath> " + fileSize);

        try {
            // A non-directory path is cut back to its parent folder. A path without a separator
            // makes `substring` throw, and a null path also throws. Both cases are caught below
            // and the method returns false.
            filePath = new File(filePath).isDirectory() ? filePath : filePath.substring(0, filePath.lastIndexOf(File.separator));

            if (MailSettings.verboseCharsetLog) {
                Logger.log(LOG_TAG, "filePath = " + filePath);
            }

            StatFs stat = new StatFs(filePath);
            long availableBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            long availableSize = availableBlocks * blockSize;
            if (MailSettings.debugLog) {
                Logger.log(LOG_TAG, "availableBlocks = " + availableBlocks + ", blockSize = " + blockSize);
            }

            result = fileSize == -1 || fileSize <= availableSize;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int storageIndexToCode(int storageIndex) {
        int storageCode = 1;
        // Maps 2 to 0, 1 to 1, and every other index to -1.
        if (storageIndex == 2) {
            storageCode = 0;
        } else if (storageIndex != 1) {
            storageCode = -1;
        }
        return storageCode;
    }

    public static int resolveStorageMode(Context context, int storageMode) {
        // SD mode (1) is kept only while the card is available; every other case resolves to 2.
        if (isSdCardAvailable(context) && storageMode == 1) {
            return 1;
        }
        return 2;
    }
}

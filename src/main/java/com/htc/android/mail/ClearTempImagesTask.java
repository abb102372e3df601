/*
 * Removes the temporary copyImage and wallpaper folders under .data/mail/TMP in phone storage and
 * in the internal directory, deleting each folder's files and then the folder.
 */
package com.htc.android.mail;

import android.text.TextUtils;

import com.htc.android.mail.util.StorageControl;

import java.io.File;

class ClearTempImagesTask implements Runnable {
    final MailProvider.ProviderHelper provider;

    ClearTempImagesTask(MailProvider.ProviderHelper providerhelper) {
        provider = providerhelper;
    }

    @Override
    public void run() {
        String phonePath = StorageControl.isPhoneStorageAvailable(provider.context)
                ? StorageControl.getPhoneStoragePath(provider.context) : "";
        if (StorageControl.isSdCardAvailable(provider.context))
            StorageControl.getSdCardPath(provider.context);
        // Base directories to search; an entry is empty when phone storage is unavailable.
        String adirPath[] = { 
            phonePath, 
            phonePath, 
            StorageControl.getInternalDirPath(provider.context) };
        String ats[] = { 
            "mail/TMP/copyImage",
            "mail/TMP/wallpaper" };
        String as[] = ats;
        int i = as.length;
        for (int j = 0; j < i; j++) {
            String s = as[j];
            String as1[] = adirPath;
            int k = as1.length;
            for (int l = 0; l < k; l++) {
                String s1 = as1[l];
                // Empty base paths are skipped instead of producing a path that starts at the
                // filesystem root.
                if (TextUtils.isEmpty(s1))
                    continue;
                // For example, base B and folder mail/TMP/copyImage give
                // B/.data/mail/TMP/copyImage.
                String s2 = (new StringBuilder()).append(s1).append(File.separator).append(".data")
                        .append(File.separator).append(s).toString();
                try {
                    File file = new File(s2);
                    // Only an existing directory is processed; a missing path or a plain file here
                    // is left alone.
                    if (file.isDirectory()) {
                        File afile[] = file.listFiles();
                        if (afile != null) {
                            File af[] = afile;
                            int i1 = af.length;
                            for (int j1 = 0; j1 < i1; j1++) {
                                File file1 = af[j1];
                                // Only direct children are removed; a child folder that still
                                // holds files stays, and the folder's own delete then fails
                                // without notice.
                                file1.delete();
                            }

                        }
                        file.delete();
                    }
                } catch (Exception exception) {
                    if (DebugFlags.debugLog)
                        Logger.info("MailProvider", "delete readscreen copy & wallpaper redundant file exception",
                                exception);
                }
            }

        }
    }
}

/*
 * Deletes each entry directly inside the app's private mail and mail_eas directories; getDir
 * creates either directory if it is missing. File.delete removes only empty subdirectories, and
 * every result is ignored.
 */
package com.htc.android.mail;

import java.io.File;

class ClearMailCacheTask implements Runnable {
    final MailProvider.ProviderHelper provider;

    ClearMailCacheTask(MailProvider.ProviderHelper providerhelper) {
        provider = providerhelper;
    }

    @Override
    public void run() {
        File afile[] = provider.context.getDir("mail", 0).listFiles();
        // listFiles returns null on an I/O error, so that case skips the directory.
        if (afile != null) {
            int i = 0;
            int j = afile.length;
            while (i < j) {
                afile[i].delete();
                i++;
            }
        }
        File afile2[] = provider.context.getDir("mail_eas", 0).listFiles();
        if (afile2 != null) {
            int k = 0;
            int l = afile2.length;
            while (k < l) {
                afile2[k].delete();
                k++;
            }
        }
    }
}

/*
 * Collects the account types of registered sync adapters that do not support uploading. There is
 * one entry per adapter, so a type can repeat; adapters with a null type are skipped.
 */
package com.htc.android.mail.util;

import android.content.ContentResolver;
import android.content.SyncAdapterType;

import java.util.ArrayList;

public class SyncAdapterAccounts {
    public static ArrayList<String> getNonUploadingAccountTypes() {
        ArrayList<String> result = new ArrayList();
        SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType type : types) {
            if (type.accountType != null && (!type.supportsUploading() ? 1 : 0) != 0) {
                result.add(type.accountType);
            }
        }
        return result;
    }
}

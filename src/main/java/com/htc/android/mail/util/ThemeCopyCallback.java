/*
 * Callback for the asynchronous theme file copy that records where the files landed once copying
 * completes.
 */
package com.htc.android.mail.util;

import android.content.Context;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.lib1.theme.ThemeFileUtil;

final class ThemeCopyCallback extends ThemeFileUtil.FileCallback{
    @Override
    public void onCompleted(Context ctx, ThemeFileUtil.ThemeFileTaskInfo taskInfo) {
        String localPath = taskInfo.getAppLocalThemePath();
        if (MailSettings.debugLog)
            Logger.log("ThemeUtil", "File copy to " + localPath
                    + " cost " + taskInfo.getTimeCost() + "ms");
        // Only now does ThemeUtil see the new path; until then it keeps the previous one.
        ThemeUtil.saveAppliedThemePath(ctx, localPath);
    }
}

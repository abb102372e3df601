/*
 * Builds or reuses an attachment thumbnail and hands it to the Attachment for delivery to the
 * listener. With useThumbnail set, an existing thumbnail file is loaded from disk. Otherwise a new
 * thumbnail is created, saved as PNG and passed on directly, and if creation fails the computed
 * file path is loaded instead. Without useThumbnail, the thumbnail is created and set only when
 * creation succeeds, and nothing is written to disk.
 */
package com.htc.android.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileOutputStream;

class ThumbnailTask implements Runnable {

    final Attachment loader;

    /**
     * Unboxed in run, so it must not be null.
     */
    final Boolean useThumbnail;
    final Context context;
    final BitmapFactory.Options options;
    final int size;
    final MailRequestHandler listener;

    ThumbnailTask(Attachment loader, Boolean useThumb, Context c, BitmapFactory.Options options, int thumbnailSize,
            MailRequestHandler listener) {
        this.loader = loader;
        this.useThumbnail = useThumb;
        this.context = c;
        this.options = options;
        this.size = thumbnailSize;
        this.listener = listener;
    }

    @Override
    public void run() {
        BitmapDrawable thumbnail;
        if (this.useThumbnail) {
            String thumbFile = Attachment.getThumbFileName(loader.filePath);
            String thumbfilepath = Attachment.findExistingThumbFile(thumbFile, this.context, loader.accountId);
            if (MailSettings.featureFlagB) {
                Logger.debug("Attachment", "thumbFilePath = " + thumbfilepath);
            }
            // A found file leaves thumbnail null, so the load branch below reads it from disk.
            if (thumbfilepath != null) {
                thumbnail = null;
            } else {
                thumbfilepath = Attachment.getThumbFilePath(this.context, loader.accountId, null, thumbFile,
                        1);
                if (MailSettings.featureFlagB) {
                    Logger.debug("Attachment", "create attach indicator and save to thumbFilepath = "
                            + thumbfilepath);
                }
                thumbnail = loader.createThumbnail(this.context, this.options, this.size);
                if (thumbnail != null) {
                    Bitmap bitmap = thumbnail.getBitmap();
                    try {
                        FileOutputStream fos = new FileOutputStream(thumbfilepath);
                        // Saved as lossless PNG; a failed write is logged, and the in-memory
                        // thumbnail is still passed on.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                    } catch (Exception e) {
                        if (MailSettings.debugLog) {
                            Logger.error("Attachment", "save thumbFile has exception");
                        }
                        e.printStackTrace();
                    }
                }
            }
            if (thumbnail != null) {
                loader.setThumbnail(this.context, thumbnail, this.listener);
            } else {
                if (Attachment.logEnabled) {
                    Logger.debug("Attachment", "use existed attachment indicator = " + thumbfilepath);
                }
                loader.loadThumbnail(this.context, this.options, thumbfilepath, this.listener);
            }
        } else {
            thumbnail = loader.createThumbnail(this.context, this.options, this.size);
            if (thumbnail != null) {
                loader.setThumbnail(this.context, thumbnail, this.listener);
            }
        }
    }
}

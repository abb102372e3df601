/*
 * Builds and caches SQL column lists for message-list queries, each ending in a `substr` of the
 * `_preview` column sized to the requested preview level. `getInstance` hands out one shared
 * instance behind a soft reference. `getPreviewProjection` picks one of four static caches by the
 * two flags, then fills the slot for the clamped level on first use. Because the caches are
 * static, they outlive the instance itself. Every access to them happens under the shared `lock`.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.provider.MailProviderContract;

import java.lang.ref.SoftReference;

public class PreviewProjectionCache {
    /**
     * Held softly so the garbage collector may drop the instance; the projection caches below are
     * static and survive that.
     */
    private static SoftReference<PreviewProjectionCache> sInstance;
    private static int levelCount = 6;                      //project levels = (levelCount - 1)
    public static int unitLength = 60;                      //a size unit of substr()
    /**
     * With `unitLength` 60 and 5 usable levels this is 300 characters, the longest preview any
     * projection requests.
     */
    public static int maxLength  = unitLength * (levelCount - 1); //maximum length to project

    /**
     * Indexed by clamped level; only indices 2 to 5 are ever filled by `getPreviewProjection`.
     */
    private static String[][] projections = new String[levelCount][];
    private static String[][] projectionsAlt = new String[levelCount][];
    private static String[][] projectionsWithPreview = new String[levelCount][];
    private static String[][] projectionsAltWithPreview = new String[levelCount][];
    private static Object lock = new Object();

    public static PreviewProjectionCache getInstance() {
        synchronized(lock) {
            // A cleared reference reads as null and falls into the creation branch below.
            PreviewProjectionCache instance = sInstance != null ? sInstance.get() : null;

            if(instance == null){
                instance = new PreviewProjectionCache();
                sInstance = new SoftReference<PreviewProjectionCache>(instance);
            }

            return instance;
        }
    }

	public String[] getPreviewProjection(boolean groupByUid, boolean withRecipients, int limit) {
		// Levels below 2 are raised to 2, and levels above 5 are capped at 5. For example, `limit`
		// 0 gives 120 characters, 3 gives 180 and 9 gives 300.
		int limitLevel = limit <= 1 ? 2 : limit;
		
		if(limit > levelCount - 1) {
			limitLevel = levelCount - 1;
		}
		
		synchronized(lock) {
			if(groupByUid) {
				if(withRecipients) {
					if(projectionsWithPreview[limitLevel] == null || projectionsWithPreview[limitLevel].length == 0) {
						// Cloned so the contract array is left untouched; its last column is then
						// replaced by the `substr` expression. Callers receive this cached array
						// itself, shared across calls.
						projectionsWithPreview[limitLevel] = MailProviderContract.groupedMessageColumns.clone();
						projectionsWithPreview[limitLevel][projectionsWithPreview[limitLevel].length - 1] = buildPreviewSubstr(unitLength * limitLevel);
					}
					return projectionsWithPreview[limitLevel];
				} else {
					if(projections[limitLevel] == null || projections[limitLevel].length == 0) {
						projections[limitLevel] = MailProviderContract.messageListColumns.clone();
						projections[limitLevel][projections[limitLevel].length - 1] = buildPreviewSubstr(unitLength * limitLevel);
					}
					return projections[limitLevel];
				}
			} else {
				if(withRecipients) {
					if(projectionsAltWithPreview[limitLevel] == null || projectionsAltWithPreview[limitLevel].length == 0) {
						projectionsAltWithPreview[limitLevel] = MailProviderContract.groupedRecipientsMessageColumns.clone();
						projectionsAltWithPreview[limitLevel][projectionsAltWithPreview[limitLevel].length - 1] = buildPreviewSubstr(unitLength * limitLevel);
					}
					return projectionsAltWithPreview[limitLevel];
				} else {
					if(projectionsAlt[limitLevel] == null || projectionsAlt[limitLevel].length == 0) {
						projectionsAlt[limitLevel] = MailProviderContract.messageListWithRecipientsColumns.clone();
						projectionsAlt[limitLevel][projectionsAlt[limitLevel].length - 1] = buildPreviewSubstr(unitLength * limitLevel);
					}
	                return projectionsAlt[limitLevel];
				}
			}
		}
	}

	private String buildPreviewSubstr(int length) {
		StringBuilder sb = new StringBuilder();
		sb.append("substr(_preview, 0, ")
		  .append(length)
		  .append(") as _preview");
		return sb.toString();
	}
	
}

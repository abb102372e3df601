package com.htc.android.mail.compose;

import android.net.Uri;
import android.text.TextUtils;

import com.htc.android.mail.Attachment;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.RelatedInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class RelatedInfoHelper {

    private static boolean debugEnabled = MailSettings.debugLog;

    private ArrayList<String> uriList;
    private ArrayList<RelatedInfo> relatedInfos;
    /**
     * Null until first built, and never rebuilt afterwards, so later changes to uriList or
     * relatedInfos are not picked up.
     */
    private ArrayList<RelatedInfo> relatedInfoCache;

    public RelatedInfoHelper(ArrayList<String> uris, ArrayList<RelatedInfo> relatedInfos){
        this.uriList = uris;
        this.relatedInfos = relatedInfos;
    }

    public boolean hasFileUri(){
        for (String uri: uriList){
            if(uri!=null&&uri.toLowerCase().startsWith("file://"))
                return true;
        }
        return false;
    }

    public long getRelatedSize(){
        // Uses the same cache, so the total reflects any removals made by removeRelatedInfoFor.
        if(relatedInfoCache==null){
            relatedInfoCache = getRelatedInfo();
        }
        return computeTotalSize(relatedInfoCache);
    }

    private static long computeTotalSize(ArrayList<RelatedInfo> relatedInfos) {
        long total = 0;
        for (RelatedInfo info : relatedInfos) {
            // Only an existing file at the URI's path adds its length; for example, a 2048-byte
            // file adds 2048. Null infos, empty URIs and missing paths add nothing.
            if (info == null || TextUtils.isEmpty(info.getUri()) ) continue;
            String path = Uri.parse(info.getUri()).getPath();
            if (path != null){
                File file = new File(path);
                if (file.exists())
                    total += file.length();
            } else {
                if(debugEnabled){
                    Logger.debug("RelatedInfoHelper", "getRelatedSize: path == null");
                }
            }
        }
        if (debugEnabled) {
            Logger.debug("RelatedInfoHelper", "getRelatedSize: total = " + total);
        }
        return total;
    }


    private static ArrayList<String> filterFileUris(ArrayList<String> uriList){
        return filterUrisByPrefix( "file://", uriList);
    }

    private static ArrayList<String> filterContentUris(ArrayList<String> uriList){
        return filterUrisByPrefix( "content://", uriList);
    }

    private static ArrayList<String> filterUrisByPrefix(String prefix,ArrayList<String> uriList) {
        ArrayList<String> retList = new ArrayList<String>();
        for (String uri : uriList) {
            if (uri == null) {
                continue;
            }

            // The prefix test is case-insensitive, but duplicates are dropped by exact string, so
            // two URIs that differ only in case are both kept.
            if ( uri.toLowerCase().startsWith(prefix)  && !retList.contains(uri)) {
                retList.add(uri);
            }
        }
        return retList;
    }

    /**
     * remove useless info when attachment removed
     */
    private static ArrayList<RelatedInfo> getUpdatedRelatedInfo(ArrayList<String> contentUrisList,
            ArrayList<RelatedInfo> relatedInfoList) {
        ArrayList<RelatedInfo> retList = new ArrayList<RelatedInfo>();
        for (RelatedInfo info : relatedInfoList) {
            if (info == null) {
                if (debugEnabled) {
                    Logger.debug("RelatedInfoHelper", "getUpdatedRelatedInfo: info == null");
                }
                continue;
            }
            String subject = info.getSubject();
            long uriId = info.getUriId();
            boolean isFound = false;
            if (!TextUtils.isEmpty(subject)) {
                for (String uri : contentUrisList) {
                    try {
                        if (Long.parseLong(Uri.parse(uri).getLastPathSegment()) == uriId) {
                            isFound = true;
                            break;
                        }
                    } catch (Exception e) {
                        // A segment that is not numeric is skipped, and content URIs after it are
                        // still checked.
                        continue;
                    }
                }
                if (isFound) {
                    retList.add(info);
                }
            } else {
                retList.add(info);
            }
        }

        return retList;
    }


    /**
     * adds an info for each file uri; image/bmp is the fallback content type
     */
    private static void addRelatedInfo(ArrayList<String> fileUris, ArrayList<RelatedInfo> infoList) {
        if (debugEnabled) Logger.debug("RelatedInfoHelper", "addRelatedInfo");
        if (fileUris == null || infoList == null) {
            return;
        }
        for (String uri : fileUris) {
            // Each file URI gets a new random UUID string, the reparsed URI, its last path segment
            // and -1.
            String contentType = MailUtils.getMimeType(uri, "image/bmp");
            Uri parsedUri = Uri.parse(uri);
            RelatedInfo info = new RelatedInfo(UUID.randomUUID().toString(), parsedUri.toString(),
                    parsedUri.getLastPathSegment(), -1, contentType);
            infoList.add(info);
        }
    }

    private static ArrayList<RelatedInfo> filterByMessages(ArrayList<RelatedInfo> infoList,
            ArrayList<Attachment> attachments) {
            // A null or empty attachment list returns the input list itself, not a copy.
            if (attachments != null && attachments.size() != 0 ) {
                ArrayList<RelatedInfo> retList = new ArrayList<RelatedInfo>();
                for (RelatedInfo info : infoList) {
                    String subject = info.getSubject();
                    boolean shouldRetain = true;
                    // An info is dropped when its subject equals an attachment's subject; for
                    // example, "a.png" matching an attachment's "a.png" is removed. Infos with an
                    // empty subject always stay.
                    if (!TextUtils.isEmpty(subject)) {
                        boolean isFound = false;
                        for (Attachment attachment : attachments) {
                            if (attachment == null || TextUtils.isEmpty(attachment.subject))
                                continue;
                            if (attachment.subject.equals(subject)) {
                                isFound = true;
                                break;
                            }
                        }
                        shouldRetain = !isFound;
                    }
                    if (shouldRetain) {
                        retList.add(info);
                    }
                }
                return retList;
            }

        return infoList;
    }


    /**
     * Replaces the cache with the filtered list, so the removal lasts for later getRelatedInfo and
     * getRelatedSize calls.
     */
    public void removeRelatedInfoFor(ArrayList<Attachment> attachments) {
        if (relatedInfoCache == null) {
            relatedInfoCache = getRelatedInfo();
        }
        relatedInfoCache = filterByMessages(relatedInfoCache, attachments);
    }

    public ArrayList<RelatedInfo> getRelatedInfo() {
        if (relatedInfoCache == null) {
            // Stored infos are filtered into a new list and file-URI infos are appended to it, so
            // relatedInfos itself is not changed.
            relatedInfoCache = getUpdatedRelatedInfo(filterContentUris(uriList), relatedInfos);
            addRelatedInfo(filterFileUris(uriList), relatedInfoCache);
        }
        return relatedInfoCache;
    }

}

package com.htc.android.mail.eassvc.core;

import java.util.ArrayList;

/** 
 * <p>
 * SyncSourceList class.
 * </p>
 *
 */
class SyncSourceList {
    ArrayList<BaseSyncSource> mSyncSrcList = null;
    
    /**
     * <p>Constructor for SyncSourceList.</p>
     *
     * @param list a {@link java.util.ArrayList} object.
     */
    SyncSourceList(ArrayList<BaseSyncSource> list) 
    {
        mSyncSrcList = list;
    }
    
    /**
     * <p>getByType.</p>
     *
     * @param t a int.
     * @return a {@link com.htc.android.mail.eassvc.core.SyncSource} object.
     */
    public SyncSource getByType(int t) 
    {
        // Returns the first source whose type equals t, or null when none matches; with duplicate
        // types, later ones are never returned.
        SyncSource src = null;
        
        // Throws NullPointerException if the list given to the constructor was null.
        ArrayList<BaseSyncSource> list = mSyncSrcList;
        for (BaseSyncSource s : list) {           
            if (s.getType() == t) {
                src = s;
                break;
            }
        }
        return src;
    }
    
    /**
     * <p>Getter for the field <code>mSyncSrcList</code>.</p>
     *
     * @return a {@link java.util.ArrayList} object.
     */
    public ArrayList<BaseSyncSource> getList() 
    {
        return mSyncSrcList;
    } 
    
    /**
     * <p>getRunningList.</p>
     *
     * @return a {@link java.util.ArrayList} object.
     */
    public ArrayList<SyncSource> getRunningList() 
    {
        // Builds a new list on each call, so callers may change it without touching mSyncSrcList;
        // it is empty when nothing is running.
        ArrayList<SyncSource> list = new ArrayList<SyncSource>();
        
        for (SyncSource src : mSyncSrcList) {           
            if (src.isRunning()) {
                list.add(src);
            }
        }
        
        return list;
    }
}

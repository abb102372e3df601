package com.htc.android.mail.eassvc.util;

import android.content.Context;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class use for the information of Eas Folder include Type, CollectionID,
 * DisplayName, ParentID.
 */
public class EASFolderInfo implements Serializable{

    public static final String SUB_FILE_NAME = "_FolderInfo.pref";
    static Object mSyncObject = new Object();
    private String Type = null;
    private String ColletcionID = null;
    private String DisplayName = null;
    private String ParentID = null;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getColletcionID() {
        return ColletcionID;
    }

    public void setColletcionID(String colletcionID) {
        ColletcionID = colletcionID;
    }

    public String getParentID() {
        return ParentID;
    }

    public void setParentID(String parentID) {
        ParentID = parentID;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    /**
     * Set Eas Folder information into instance.
     * 
     * @param Type Folder type.
     * @param ColletcionID Folder collection id.
     * @param DisplayName String for display.
     * @param ParentID Parent folder id.
     */
    public void setEASFolderInfo(String Type, String ColletcionID, String DisplayName,
            String ParentID) {
        this.Type = Type;
        this.ColletcionID = ColletcionID;
        this.DisplayName = DisplayName;
        this.ParentID = ParentID;
    }

    /**
     * toString of class EasFolderInfo.
     */
    @Override
    public String toString() {
        StringBuffer value = new StringBuffer();
        value.append(Type).append("\n").append(ColletcionID).append("\n")
                .append(DisplayName).append("\n").append(ParentID).append("\n");
        return value.toString();
    }

    /**
     * A static method for saving Eas Folder Information.
     * 
     * @param mContext Android context for get building context.
     * @param nAccountId account id.
     * @param easFolderInfo list of EasFolderInfo.
     */
    public static void writeEASFolderInfo(final Context mContext, final long nAccountId,
            final ArrayList<EASFolderInfo> easFolderInfo) {
        // A null context, a null list or an empty list returns without touching the file, so an
        // empty list never clears a previously saved one.
        if (mContext == null || easFolderInfo == null
                || ((easFolderInfo != null) && (easFolderInfo.size() == 0))) {
            return;
        }
        // The file path is the account directory plus "<accountId>_FolderInfo.pref", so each
        // account keeps its own folder list.
        String PrefFile = AccountBuilder.getAccountDir(mContext, nAccountId).toString()
                + "/" + nAccountId + SUB_FILE_NAME;
        ObjectOutputStream oos = null;
            try {

                // Writes and reads share mSyncObject, so a reader never sees a file that is half
                // rewritten within this process.
                synchronized (mSyncObject) {
                // FileOutputStream truncates the file, so the saved list is replaced, not appended
                // to.
                oos = new ObjectOutputStream(new FileOutputStream(PrefFile));
                // Entries are written one object at a time; readEASFolderInfo reads until end of
                // stream, so no count is stored.
                for (int i = 0; i < easFolderInfo.size(); i++) {
                    oos.writeObject(easFolderInfo.get(i));
                }
                oos.flush();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
    }

    /**
     * A static method for loading Eas Folder Information.
     * 
     * @param mContext Android context for get building context.
     * @param nAccountId account id.
     * @param easFolderInfo list of EasFolderInfo.
     */
    public static void readEASFolderInfo(final Context mContext, final long nAccountId,
            final ArrayList<EASFolderInfo> easFolderInfo) {
        if (mContext == null || easFolderInfo == null) {
            return;
        }
        // The caller's list is emptied first, so a missing or unreadable file leaves it empty
        // rather than stale.
        easFolderInfo.clear();
        String PrefFile = AccountBuilder.getAccountDir(mContext, nAccountId).toString()
                + "/" + nAccountId + SUB_FILE_NAME;
        ObjectInputStream in = null;
            try {
                synchronized (mSyncObject) {

                in = new ObjectInputStream(new FileInputStream(PrefFile));
                // The loop ends on EOFException at end of stream; the null check only covers a
                // null that was written explicitly.
                while (true) {
                    Object readObject = in.readObject();
                    if (readObject == null) {
                        break;
                    }
                    // Objects of any other type are skipped, not added.
                    if (readObject instanceof EASFolderInfo) {
                        EASFolderInfo vFolderInfo = (EASFolderInfo) readObject;
                        easFolderInfo.add(vFolderInfo);
                    }
                }
            }
            } catch (EOFException e) {
                // End of stream reached, all entries have been read.
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

    }
}

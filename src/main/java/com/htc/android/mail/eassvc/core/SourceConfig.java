package com.htc.android.mail.eassvc.core;

import com.htc.android.mail.Mail;
import com.htc.android.mail.eassvc.storage.Serializable;
import com.htc.android.mail.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 
 * <p>
 * SourceConfig class.
 * </p>
 */
public class SourceConfig implements Serializable {
    private static final boolean DEBUG = Mail.EAS_DEBUG;
    /** Constant <code>VERSION=100</code> */
    protected static final int VERSION = 100;
    private int version = VERSION;
    private int type;
    private String syncKey;
    private int syncMode;
    private String colID;

    /**
     * <p>Constructor for SourceConfig.</p>
     */
    public SourceConfig()
    {
        // A type of -1 marks a config whose type has not been set.
        type = -1;
    }

    /**
     * <p>Constructor for SourceConfig.</p>
     *
     * @param t a int.
     */
    public SourceConfig(int t)
    {
        type = t;
    }

    /**
     * <p>Getter for the field <code>type</code>.</p>
     *
     * @return a int.
     */
    public int getType()
    {
        return type;
    }

    public void setType(int t)
    {
        type = t;
    }

    /**
     * <p>Getter for the field <code>syncMode</code>.</p>
     *
     * @return a int.
     */
    public int getSyncMode()
    {
        return syncMode;
    }

    public void setSyncMode(int mode)
    {
        syncMode = mode;
    }

    /**
     * <p>Getter for the field <code>syncKey</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getSyncKey()
    {
        return syncKey;
    }

    public void setSyncKey(String key)
    {
        syncKey = key;
    }

    /**
     * <p>Getter for the field <code>colID</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getColID()
    {
        return colID;
    }

    public void setColID(String id)
    {
        colID = id;
    }

    /* (非 Javadoc)
     * @see com.htc.android.mail.eassvc.storage.Serializable#serialize(java.io.DataOutputStream)
     */
    /**
     * <p>serialize.</p>
     *
     * @param out a {@link java.io.DataOutputStream} object.
     * @throws java.io.IOException if any.
     */
    public void serialize(DataOutputStream out)
            throws IOException
    {
        // Only the version number is written; type, sync key, sync mode and collection ID are not
        // persisted, so they must be set again after a load.
        out.writeInt(version);
    }

    /* (非 Javadoc)
     * @see com.htc.android.mail.eassvc.storage.Serializable#deserialize(java.io.DataInputStream)
     */
    /**
     * <p>deserialize.</p>
     *
     * @param in a {@link java.io.DataInputStream} object.
     * @throws java.io.IOException if any.
     */
    public void deserialize(DataInputStream in)
            throws IOException
    {
        // Exactly one int is read, matching what serialize writes; any other field order would
        // misalign the stream.
        int dVersion = in.readInt();
        // A mismatched version is only logged when debugging and otherwise ignored; the stored
        // version stays at VERSION and no exception is thrown.
        if (dVersion != VERSION) {
            if (DEBUG) Logger.e(null, "Invalid source config version.");
        } else {
            version = dVersion;
        }
    }

}

/*
 * Defines a contract for objects that write their state to a binary stream and read it back.
 */
package com.htc.android.mail.eassvc.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Serializable {
    void serialize(DataOutputStream outStream) throws IOException;
    void deserialize(DataInputStream inStream) throws IOException;
}

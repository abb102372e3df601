/*
 * Mutable holder for one named property: its value as a string, bytes or collection, plus its
 * parameters.
 */
package com.htc.android.mail;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collection;

public class PropertyNode {
    public String propName;
    /**
     * Starts as an empty string, while the byte and collection fields start null.
     */
    public String propValue = "";
    public byte[] propValue_byts;
    public Collection<String> propValue_vector;
    public ContentValues paraMap = new ContentValues();
    public ArrayList<String> paraMap_TYPE = new ArrayList<String>();
}

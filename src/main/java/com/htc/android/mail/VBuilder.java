package com.htc.android.mail;

import java.util.Collection;

/**
 * Interface used to build vCard. The "events" are fired in the following order
 * <p>
 * 1. (optional) {@link #start()}<br />
 * 2. {@link #startRecord(String)} and {@link #endRecord()} pair is repeated<br />
 * * Property related methods are between {@link #startProperty()} and
 * {@link #endProperty()}, <br />
 * * between {@link #startProperty()} and {@link #endProperty()}, there would be
 * -- {@link #propertyName(String)} must be called once<br />
 * -- {@link #propertyParamType(String)} (optional)<br />
 * -- {@link #propertyParamValue(String)} (optional, but must after
 * {@link #propertyParamType(String)} is called)<br />
 * -- {@link #propertyValues(Collection)} (optional)<br />
 * 3. (optional) {@link #end()}
 */
public interface VBuilder {

    /**
     * Called when vCard parsing starts. After this method is called, only
     * {@link #startRecord(String)} is allowed to be called.
     */
    public void start();

    /**
     * Called at the end of vCard parsing.
     */
    public void end();

    /**
     * Called at beginning of VCARD/VCALENDAR.
     */
    public void startRecord(String type);

    /**
     * Called at end of VCARD/VCALENDAR.
     */
    public void endRecord();

    /**
     * Called at beginning of property.
     */
    public void startProperty();

    /**
     * Called at end of property.
     */
    public void endProperty();

    /**
     * <p>
     * E.g. "tel" in "item1.TEL:+81-11-1111-1111"
     * </p>
     * 
     * @param name
     */
    public void propertyName(String name);

    /**
     * @param type
     *            TYPE string given without toLowerCase() transform.
     */
    public void propertyParamType(String type);

    /**
     * @param value
     */
    public void propertyParamValue(String value);

    /**
     * @param valueList
     *            Unescaped values.
     */
    public void propertyValues(Collection<String> valueList);
}

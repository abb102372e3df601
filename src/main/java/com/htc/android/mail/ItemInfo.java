/*
 * Holds a text with start and end indexes; nothing checks them.
 */
package com.htc.android.mail;

public class ItemInfo
{
    public int endIndex;
    public String text;
    public int startIndex;
}

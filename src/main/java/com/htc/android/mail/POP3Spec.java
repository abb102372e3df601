/*
 * Plain data holder for an index, a size and a uidl string.
 */
package com.htc.android.mail;

public class POP3Spec
{
    public int index;
    public int size;
    public String uidl;
}

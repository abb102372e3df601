/*
 * Pairs a name with a rank and orders entries by name alone, using case-sensitive
 * String.compareTo; rank plays no part in comparison.
 */
package com.htc.android.mail;

class SortableEntry implements Comparable
{
    String name;
    int rank;

    public int compareTo(Object object)
    {
        return compareName((SortableEntry)object);
    }

    public SortableEntry(String str, int num)
    {
        name = str;
        rank = num;
    }

    public int compareName(SortableEntry other)
    {
        return name.compareTo(other.name);
    }
}

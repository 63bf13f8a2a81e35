/*
 * Holds a fixed-size array of StringTable slots, null until filled.
 */
package app.archive;

public final class StringTableSet {

    public StringTableSet(int i)
    {
        count = i;
        tables = new StringTable[i];
    }

    public int count;
    public StringTable tables[];
}

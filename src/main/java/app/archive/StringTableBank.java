/*
 * Holds a fixed-size array of StringTableSet slots, null until filled.
 */
package app.archive;

public final class StringTableBank {

    public StringTableBank(int i)
    {
        count = i;
        groups = new StringTableSet[i];
    }

    public int count;
    public StringTableSet groups[];
}

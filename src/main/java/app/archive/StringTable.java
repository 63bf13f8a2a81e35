/*
 * Holds a string array and its count; the no-argument form leaves both unset.
 */
package app.archive;

public final class StringTable {

    public StringTable()
    {
    }

    public StringTable(int i)
    {
        count = i;
        values = new String[i];
    }

    public int count;
    public String values[];
}

/*
 * Maps string keys to string values in two parallel arrays searched linearly. put overwrites an
 * existing key's value or appends a new pair, returning the slot index that keyAt accepts; get
 * returns null for an absent key.
 */
package app.archive;

public final class KeyValueTable
{

    public KeyValueTable(int i)
    {
        keys = new String[i];
        vals = new String[i];
        size = 0;
    }

    public final int put(String key, String val)
    {
        for(int i = 0; i < size; i++)
        {
            if(key.equals(keys[i]))
            {
                vals[i] = val;
                return i;
            }
        }
        // When full, both arrays double, so a table made with capacity 4 grows to 8 on the fifth
        // new key.
        if(size >= keys.length)
        {
            String ts[] = new String[keys.length * 2];
            String ss[] = new String[keys.length * 2];
            System.arraycopy(keys, 0, ts, 0, size);
            System.arraycopy(vals, 0, ss, 0, size);
            keys = ts;
            vals = ss;
        }
        keys[size] = key;
        vals[size] = val;
        return size++;
    }

    public final String keyAt(int i)
    {
        return keys[i];
    }

    public final String get(String key)
    {
        for(int i = 0; i < size; i++)
        {
            if(key.equals(keys[i]))
                return vals[i];
        }
        return null;
    }

    private String keys[];
    private String vals[];
    public int size;
}

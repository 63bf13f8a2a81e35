/*
 * Keeps a static table of Symbol objects keyed by text, so repeated intern or lookup calls with
 * equal text share one instance, and count grows once per new entry. internAll and
 * createUnregistered build symbols that never enter the table.
 */
package app.archive;

import java.util.Hashtable;

public final class Symbol {

    public String text;
    public String display;

    public static Hashtable table = new Hashtable();
    public static int count;

    public static Symbol intern(String text) {
        Symbol sym = (Symbol) Symbol.table.get(text);
        if (sym == null) {
            sym = new Symbol();

            sym.text = text;
            sym.display = text;

            Symbol.table.put(text, sym);
            count++;
        }
        return sym;
    }

    /**
     * With extras set, returns the entry stored under the tilde-prefixed text when there is one,
     * and the plain entry otherwise; a missing plain entry is created and returned even if a tilde
     * entry exists.
     */
    public static Symbol lookup(String text, boolean extras) {
        Symbol r1 = (Symbol) Symbol.table.get(text);
        Symbol r2 = (Symbol) Symbol.table.get("~" + text);

        if (r1 == null) {

            r1 = new Symbol();

            r1.text = text;
            r1.display = text;

            Symbol.table.put(text, r1);
            count++;
            return r1;
        }
        else if (extras && r2 == null)
            return r1;

        return extras ? r2 : r1;
    }

    public static Symbol[] internAll(String[] names) {
        Symbol[] syms = new Symbol[names.length];
        for (int i = 0; i < names.length; i++)
            syms[i] = Symbol.createUnregistered(names[i]);
        return syms;
    }

    public static Symbol createUnregistered(String name) {
        Symbol sym = new Symbol();

        sym.text = name;
        sym.display = name;

        return sym;
    }
}

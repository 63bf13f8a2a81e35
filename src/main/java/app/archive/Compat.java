/*
 * Holds one process-wide flag, legacyApi, that any code can read or set.
 */
package app.archive;

public final class Compat
{
    public static boolean legacyApi;
}

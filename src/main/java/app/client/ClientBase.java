/*
 * Holds static connection settings and two helpers for login input: a username check and a digit
 * extractor used on version strings.
 */
package app.client;

public class ClientBase
{
    public static int port = 27887;
    public static String host = "play.example";
    public static String backupHost = "play.example";
    public static int backupPort = 27888;
    public static String statusMessage = "";
    // Base URL of the studio's web files (version list, server list, updates) and the geoip URL.
    public static String webUrl = "http://www.studio.example/";
    public static String geoipUrl = "http://www.telize.com/geoip";

    /**
     * Returns null when valid, otherwise a message with \r between its lines; 4–15 characters of
     * ASCII letters, digits and '_' are required, e.g. "ab_1" passes while "ab-12" fails.
     */
    public static String validateUsername(String text)
    {
        if (text.length() < 4 || text.length() > 15)
            return String.format("USERNAME MUST BE\rBETWEEN %d-%d CHARS", 4, 15);

        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != '_')
                return "INVALID USERNAME\rUSE A-Z LETTERS,DIGITS AND '_' ONLY";
        }
        return null;
    }

    // Builds a number from all decimal digits in the string, ignoring other characters.
    public static final int parseTrailingNumber(String str)
    {
        // Null or strings under 3 characters give -1; longer strings with no digits give 0. Digits
        // are read right to left with a growing place value, e.g. "v1.2.3" gives 123.
        int result = -1;
        if (str != null && str.length() >= 3)
        {
            result = 0;
            int multiplier = 1;
            for (int i = str.length() - 1; i >= 0; i--)
            {
                int ch = str.charAt(i);
                if (ch >= 48 && ch <= 57)
                {
                    result += (ch - 48) * multiplier;
                    multiplier *= 10;
                }
            }
        }
        return result;
    }
}

/*
 * Holds one player's profile: a string-to-string property table filled from a packet by
 * readProperties, and typed fields that load copies out of it with defaults. Callers run
 * readProperties before load. The getters parse on every read, so a non-numeric value throws
 * NumberFormatException from the int and float getters.
 */
package app.client;

import app.archive.Packet;
import app.archive.TelemetryReport;

import java.util.Hashtable;
import java.util.Locale;

public final class PlayerSession
{
    public String name = "";
    public String password = "";
    public String uuid = "";
    public int playerId;
    public int slot;
    public int score;
    public int wins;
    public int loses;
    public int draws;
    public int matches;
    public int disconnects;
    public int errors;
    public int level;
    public int rank;
    public int teamId;
    public int expPoints;
    public int highestLevel;
    public int idleTime;
    public int gameTime;
    public int playCount;
    /**
     * Both keys and values are Strings as put by readProperties; the getters cast without
     * checking.
     */
    public Hashtable properties = new Hashtable();
    public String country;
    public String ignoreList = "";
    public String favorites = "";
    public int sessionState;
    public int ping;
    public int maxPing = 9999;
    public boolean banned;
    public boolean hidden;
    public String device = "PC";
    public String deviceFlag = "MTS";
    public int version;
    public TelemetryReport connection;
    public long lastLogin;
    public String platform = "Unknown";
    public int hash;
    public int accept;
    public boolean ready;
    public int extraFlag;
    public int outs;
    public int sessionOffset;
    public String tag;
    /**
     * Only fighterId starts at -1; the other four start at 0.
     */
    public int counter, pendingCount, powerId, goalId, fighterId = -1;
    public String inventory = "";

    public static int bufferSize = 2048;

    private static final String[] profileKeys = {
        "PID", "PLID", "RPNG", "QM", "ACC", "MSGID", "CHAT", "CAPT",
        "RES", "PNTS", "UUID", "MTCID", "LPARAM", "JRNY", "RSN", "NAME",
        "PWD", "MAC", "UUID", "MODE", "VER", "STORE", "DEV", "DEVFLG",
        "KUNI", "LOCIP", "LOCPORT", "GTIME", "PLAYC", "MAXEXP", "HIGHEXP",
        "HIGHLVL", "ACADE", "NBOUTS", "NSKILL", "NREGION", "NEASY",
        "OP", "APTR", "ACK", "BFLAGS", "PRS"
    };

    private static final String[] accountKeys = {
        "NAME", "PWD", "MAC", "UUID", "VER", "LSTLGN", "FAVLST", "PASS",
        "SRVINFO", "LSTLS", "LSTMC", "LASTIP", "SCORE", "WINS", "LOSES",
        "DRAWS", "MATCHES", "DISCON", "OFFMSG", "DEVELOPER", "PRS", "DEV",
        "DEVFLG", "KUNI", "GTIME", "PLAYC", "HIGHEXP", "HIGHLVL", "ACADE",
        "BANNED", "JRNY"
    };

    public final String getString(String key, String def)
    {
        Object val = this.properties.get(key);
        return val != null ? (String) val : def;
    }

    /**
     * e.g. an absent key returns 0 and "12" returns 12.
     */
    public final int getIntOrZero(String key)
    {
        String str = (String) this.properties.get(key);
        return str == null ? 0 : Integer.parseInt(str);
    }

    public final int getInt(String key, int def)
    {
        String str = (String) properties.get(key);
        return str != null ? Integer.parseInt(str) : def;
    }

    public final float getFloat(String key, float def)
    {
        String str = (String) this.properties.get(key);
        return str != null ? Float.parseFloat(str) : def;
    }

    // Reads key/value string pairs until an empty key; pairs with an empty value are skipped.
    public final void readProperties(Packet packet)
    {
        String key;
        while ((key = packet.readNullableString()) != null)
        {
            String value = packet.readNullableString();
            if (value != null)
                this.properties.put(key, value);
        }
    }

    public final String getRaw(String key)
    {
        return (String) properties.get(key);
    }

    public final void load()
    {
        this.name = this.getString("NAME", this.name);
        // Unlike name, which keeps its current value when NAME is absent, password and UUID
        // default to empty strings.
        this.password = getString("PWD", "");
        // toUpperCase here uses the default locale, whereas country below uses Locale.US.
        this.uuid = getString("UUID", "").toUpperCase();
        this.playerId = getIntOrZero("ID");
        // -1 stands for no slot when PLID is absent.
        this.slot = getInt("PLID", -1);
        this.score = getIntOrZero("SCORE");
        this.wins = getIntOrZero("WINS");
        this.loses = getIntOrZero("LOSES");
        this.draws = getIntOrZero("DRAWS");
        this.matches = getIntOrZero("MATCHES");
        this.disconnects = getIntOrZero("DISCON");
        this.errors = getIntOrZero("ERRORS");
        // An absent country becomes "zz".
        this.country = getString("KUNI", "ZZ").toLowerCase(Locale.US);
        // Reset on every load regardless of properties.
        this.sessionState = 0;
        this.ping = getIntOrZero("PING");
        this.banned = getIntOrZero("BANNED") != 0;
        this.device = getString("DEV", "PC");
        this.deviceFlag = getString("DEVFLG", "MTS");
        // Keeps only the digits of VER, e.g. "1.05" gives 105; an absent VER gives -1.
        this.version = ClientBase.parseTrailingNumber(getRaw("VER"));
        String tm = (String) this.properties.get("LSTLGN");
        // An absent LSTLGN gives 0; otherwise it is parsed as a long.
        this.lastLogin = tm == null ? 0L : Long.parseLong(tm);
        this.ignoreList = getString("IGNORELST", "");
        this.favorites = getString("FAVLST", "");
        // Device "PC" is reported as "Windows"; any other device string is used as is.
        this.platform = this.device.equals("PC") ? "Windows" : this.device;
    }
}

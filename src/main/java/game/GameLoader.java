/*
 * Loads the game's data files through one shared static InputStream, stores player settings as
 * string properties of a PlayerSession, and passes drawing, sound and texture calls through to the
 * static Renderer adapter. openFile chooses the stream and closes any earlier one, and every byte,
 * line and script reader below then reads that same stream until closeReader, so only one file can
 * be read at a time. loadSettings and saveSettings move the same property keys between the session
 * and the player, renderer, billing and client state, in opposite directions. readUnicodeLine maps
 * characters against the extendedCharset that loadDefinitions builds, and loadLocalizedText fills
 * stringTable before reading local.txt, whose ~NNNN references point into that table. Two separate
 * random streams, randomSeed and randomState, both step by x * 10 mod 2029.
 */
package game;

import app.archive.Achievement;
import app.archive.GlyphData;
import app.archive.KeyValueTable;
import app.archive.StringTable;
import app.archive.StringTableBank;
import app.archive.StringTableSet;
import app.archive.Symbol;
import app.archive.TelemetryReport;
import app.client.ClientBase;
import app.client.GameClient;
import app.client.PlayerSession;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class GameLoader extends Game {

    // ─── Platform adapter and state ─────────────────────────────────

    private static InputStream reader;                          // asset file reader
    /**
     * Number of filled entries in paramNames and paramValues; loadConfig resets it to 0 and
     * lookupParam searches only that many.
     */
    private static int paramCount;                // parsed config param count
    /**
     * Every drawing, sound, texture and file call in this class goes through this adapter, so
     * setPlatform must run before any of them; while it is null, the first such call throws
     * NullPointerException.
     */
    public static Renderer platform;          // platform adapter interface
    /**
     * Only loadLocalizedText assigns this, and only for a language other than "en": one entry per
     * localized line, used as the keys that local.txt ranges link to translations. While it is
     * null, those range lines are read but ignored.
     */
    private static String[] englishText;      // English strings, loaded when another language is active

    /** true = look up assets by base name through the platform first */
    public static boolean useBundled = true;
    /**
     * State of the stream behind nextRandom and randomInt. The time-based start can be 0, and
     * nextRandom replaces 0 with 577 before it steps.
     */
    public static int randomSeed = (int)(System.currentTimeMillis() % 2029);     // LCG state
    /**
     * Separate state used only by randomRange and stepped by the same recurrence; setSeed puts
     * both streams on the same value, so from then on they pass through the same sequence of
     * states.
     */
    public static int randomState = (int)(System.currentTimeMillis() % 2029);    // current random state
    /** Extended character set for localized text */
    protected static String extendedCharset = "";
    /**
     * Saved as UNCOLORS and parsed back in loadSettings; parseIntList overwrites only as many
     * leading entries as the saved list holds, so entries past a shorter list keep 1.
     */
    static int[] unlockColors = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};     // colours each fighter has unlocked: Color 1 from the start
    /**
     * Cleared and refilled by loadSettings from moveTable rows: each applied row stores entry[1]
     * at fighter index entry[0].
     */
    static int[] unlockLevels = new int[10];
    static int[][] levelTable = new int[7][2];

    // ─── Config / text buffers ──────────────────────────────────────

    private static String[] paramNames = new String[100];       // parsed config keys
    /**
     * Parallel to paramNames; main.txt may define at most 100 '$' parameters.
     */
    private static float[] paramValues = new float[100];        // parsed config values
    /**
     * Staging for readStringArray and readStringList, which copy from it into a StringTable of
     * exact size; one quoted line or one list holds at most 100 strings.
     */
    private static String[] tempStrings = new String[100];      // general-purpose temp string buffer
    /**
     * Collects the string arrays of one group in readBlockTable before they are copied into a set
     * of exact size; a group holds at most 100 arrays.
     */
    private static StringTableSet scratchBlock = new StringTableSet(100); // temp block used during parsing
    /**
     * Holds the cards of one deck group while loadConfig reads it, so a group may have at most 50
     * cards.
     */
    private static Object[] scratchObjects = new Object[50];    // temp card/object array
    /**
     * Line n of the language file, counting from 1, is stored at index n - 1, which is why
     * readScriptLine subtracts 1 from a ~NNNN reference; room for 2048 lines.
     */
    private static String[] stringTable = new String[2048];     // master localized string table (loaded from *.txt)
    /**
     * Shared by loadMovieStrings, which maps each key to its slot number as text, and
     * readScriptText, which stores $\name$ definitions and resolves $name$ and $*name$ references.
     */
    static KeyValueTable labelTable = new KeyValueTable(256);        // script label lookup table
    /**
     * Keys are code points, as decimal text, that readUnicodeLine could not find in
     * extendedCharset; loadLocalizedText prints them for languages other than English.
     */
    private static KeyValueTable missingChars = new KeyValueTable(256); // missing character log (for debug)
    /** Reusable bounds buffers (left, top, right, bottom) */
    private static float[] boundsA = new float[4];
    /**
     * Every draw helper overwrites both buffers, so an array handed to the platform holds new
     * contents after the next helper call.
     */
    private static float[] boundsB = new float[4];

    /** Hexadecimal digit lookup table. */
    private static final char[] hexDigits = {
        '0','1','2','3','4','5','6','7',
        '8','9','A','B','C','D','E','F'
    };

    /**
     * Read a line of text from the current reader.
     * Collects characters until a newline is encountered.
     * Returns null on EOF with no data read.
     */
    public static final String readLine() {
        StringBuffer buf = new StringBuffer();
        int b = -1;
        try {
            b = readUnsignedByte();  // read first byte
            // b > 0 stops on end of stream (-1) and also on a zero byte; the CR of a CRLF line
            // ending fails the 0x20 test and is dropped.
            while (b > 0 && b != 0x0A) {  // not EOF and not newline
                if (b >= 0x20) {  // printable ASCII
                    buf.append((char) b);
                }
                b = readUnsignedByte();  // next byte
            }
        } catch (Exception ex) {}
        // A read error, including one from a null reader, is swallowed. null comes back only when
        // nothing was collected and the last byte was not a newline, so an empty line gives an
        // empty string rather than null.
        return b <= 0 && buf.length() <= 0 ? null : buf.toString();
    }

    /**
     * Close the current file reader.
     */
    public static final void closeReader() {
        try {
            // Setting reader to null here is what openFile checks to see that no file is open; an
            // error from close is ignored.
            if (reader != null) {
                reader.close();
                reader = null;
            }
        } catch (Exception ex) {}
    }

    // ─── Sound / text subsystem ─────────────────────────────────────

    /**
     * Stop currently playing sound channel.
     */
    public static final void stopChannel() {
        // A negative chosenA means no channel is selected; otherwise the channel gets the same
        // code 1 that setChannel sends when leaving a channel, and chosenA is not changed.
        if (chosenA >= 0) {
            platform.playMusic(chosenA, 1);
        }
    }

    /**
     * A message that arrives while the chat is closed opens the peek panel (menuState 2), which
     * renderFrame closes again when messageTimer runs out.
     */
    static void notifyChat(String text) {
        // The text is not used here. Only a closed chat (menuState 0) changes; any other state
        // stays as it is.
        if (menuState == 0) {
            menuState = 2;
        }
    }

    /**
     * The conversation shown when the chat opens counts as read.
     */
    public static void onChatOpened() {
        logFlags[selectedSlot] = 0;
    }

    /**
     * Get current system time in milliseconds.
     * @return Current time in ms
     */
    public static final long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Resets per-bout game state.
     */
    public static void resetState() {
        // Frame state is cleared and the replay rewound before the save buffer position and the
        // action count go back to 0; platform.endFrame is called only after all of these are
        // reset.
        GameClient.resetFrameState();
        GameClient.replay.rewind();
        saveBuffer.position = 0;
        player.actionCount = 0;
        platform.endFrame();
    }

    // ─── Static helpers ─────────────────────────────────────────────

    /**
     * Get the current resolution scale factor.
     * @return Scale factor as float
     */
    public static float getScaleFactor() {
        // Read from the alpha field of Renderer.currentSprite, so the value depends on which
        // sprite is current at call time.
        return Renderer.currentSprite.alpha;
    }

    /**
     * Pump platform input.
     */
    static final void pumpPlatform() {
        platform.quit();
    }

    // ─── Locale / data file loading ─────────────────────────────────

    /**
     * Write client settings into the local player session and hand it to the platform.
     */
    public static void saveSettings() {
        // Each key written here is read back by loadSettings, mostly through getInt or
        // getIntOrZero with a default, so a new setting needs a matching read there to survive a
        // restart.
        int i = 0;
        PlayerSession settings = GameClient.localPlayer;
        settings.properties.put("KUNI", GameClient.localCountry);
        settings.properties.put("UPVER", GameClient.displayVersion);
        settings.properties.put("SRVADR", GameClient.host);
        settings.properties.put("SRVLOC", String.valueOf(GameClient.serverLookupState));
        settings.properties.put("SRVPRT", String.valueOf(GameClient.port));
        settings.properties.put("TUT", String.valueOf(player.roundCount));
        settings.properties.put("QUERY", String.valueOf(player.flags));
        settings.properties.put("NP_SUPPORT", String.valueOf(player.goldReward));
        settings.properties.put("VSMATCHES", String.valueOf(player.vsMatches));
        
        // The branches store different settings: while textEnabled is false, the two playerPads
        // entries and one comma list per keyboard id; otherwise scaleGlobal, scaleRight, showHints
        // and dimAlpha. loadSettings reads back the same branch.
        if (!Renderer.textEnabled) {
            settings.properties.put("SIDE0", String.valueOf(Renderer.playerPads[0]));
            settings.properties.put("SIDE1", String.valueOf(Renderer.playerPads[1]));
            for (i = 0; i < Renderer.maskB.length; i++) {
                // Each keyboard id is its own key holding that id's maskB row as a comma list; a
                // row {3, 5} is saved as "3,5".
                settings.properties.put(Renderer.keyboardIds[i], joinInts(Renderer.maskB[i]));
            }
        } else {
            settings.properties.put("BUTTSZ", String.valueOf(Renderer.scaleGlobal));
            settings.properties.put("PADSZ", String.valueOf(Renderer.scaleRight));
            settings.properties.put("BTSHORT", String.valueOf(Renderer.showHints));
            settings.properties.put("PADA", String.valueOf(Renderer.dimAlpha));
        }
        
        settings.properties.put("DIFF", String.valueOf(player.difficulty));
        settings.properties.put("SFX", String.valueOf(player.wins));
        settings.properties.put("MUSIC", String.valueOf(player.losses));
        // RESOL is written only for a non-empty displayName, so an empty name leaves any previous
        // RESOL value in the properties.
        if (player.displayName.length() > 0) {
            settings.properties.put("RESOL", player.displayName);
        }
        
        settings.properties.put("CONTROL", String.valueOf(player.controlType));
        settings.properties.put("FSKIP", String.valueOf(player.rank));
        settings.properties.put("FREQ", String.valueOf(player.frequency));
        settings.properties.put("CONTINUES", String.valueOf(player.continues));
        settings.properties.put("PLSIDE", String.valueOf(player.localSlot));
        settings.properties.put("PLCNTRL", String.valueOf(player.presetLevel));
        settings.properties.put("PLARCA", String.valueOf(player.presetCharacter));
        settings.properties.put("PLPAL", String.valueOf(player.presetColor));
        settings.properties.put("CUSTOMI", String.valueOf(player.presetCustom));
        settings.properties.put("SECRETI", String.valueOf(player.presetCostume));
        settings.properties.put("ENDINGS", String.valueOf(player.endings));
        settings.properties.put("LANG", String.valueOf(player.language));
        
        for (i = 0; i < player.messageLogs.length; i++) {
            // A null log leaves its previous JRNY entry in place. A negative code saves it empty,
            // which the start-up reading takes as an empty slot.
            if (player.messageLogs[i] == null) continue;
            if (player.messageLogs[i].code < 0) {
                settings.properties.put("JRNY" + i, "");
            } else {
                settings.properties.put("JRNY" + i, player.messageLogs[i].serialize(false));
            }
        }
        
        settings.properties.put("JSLOT", String.valueOf(player.jumpSlot));
        settings.properties.put("HIGHEXP", String.valueOf(player.highExp));
        settings.properties.put("HIGHLVL", String.valueOf(player.highLevel));
        settings.properties.put("ACADATA", String.valueOf(player.academyData));
        // frameCounter is a long; loadSettings reads it back with Long.parseLong.
        settings.properties.put("GTIME", String.valueOf(frameCounter));
        settings.properties.put("PL", joinInts(player.plValues));
        settings.properties.put("PLT", joinInts(player.pltValues));
        // UNLF is written before the hasOverlay block below updates unlockProgress, so that update
        // reaches the stored properties only on the next save.
        settings.properties.put("UNLF", joinInts(unlockProgress));
        settings.properties.put("UNCOLORS", joinInts(unlockColors));
        settings.properties.put("PLAYC", joinInts(player.statsArray));
        
        if (Billing.extraUnlocked) {
            StringBuffer customBuf = new StringBuffer();
            customBuf.setLength(0);
            
            // Packs comboTable into 180 letters: 10 slots, 3 passes and 6 fields, each value
            // divided by 5 and added to 65. A value of 35 becomes 7 and is stored as 'H';
            // loadSettings multiplies back to 35, and 37 would also come back as 35 because the
            // remainder is dropped.
            for (i = 0; i < 10; i++) {
                for (int pass = 0; pass < 3; pass++) {
                    for (int field = 0; field < 6; field++) {
                        customBuf.append((char)(player.comboTable[i][pass][field] / 5 + 65));
                    }
                }
            }
            settings.properties.put("CUSTCL", customBuf.toString());
        }
        
        for (i = 0; i < 10; i++) {
            // Each row is joined with '|', and empty strings are written as a single space,
            // because splitPipe uses StringTokenizer, which merges adjacent separators and would
            // shift later entries.
            settings.properties.put("COMBO" + i, joinPipe(TextGrid.labelTable[i], TextGrid.labelTable[i].length));
        }
        
        settings.properties.put("CREDITS", String.valueOf(player.credits));
        settings.properties.put("NBOUTS", String.valueOf(player.boutCount));
        settings.properties.put("NSTATUS", String.valueOf(player.statusCode));
        settings.properties.put("NBEGINNER", String.valueOf(player.beginnerMode));
        
        // Selected rules store their quantity under their own key; unselected ones have the key
        // removed, which loadSettings reads as the "!" default and skips.
        for (Achievement rule : Achievement.allUnlocks) {
            if (rule.selected) {
                settings.properties.put(rule.key, String.valueOf(rule.quantity));
            } else {
                settings.properties.remove(rule.key);
            }
        }
        
        settings.properties.put("ACHIEVE", joinInts(unlockRules));
        
        if (!Renderer.hasOverlay) {
            // unlockRules is read as triples. A triple whose first value is 2 and whose third is
            // non-zero marks fighter row defaultCharacters[second] as unlocked; {2, 4, 1} with
            // defaultCharacters[4] = 6 sets unlockProgress[6] to 1, and rows outside 0..9 are
            // ignored.
            for (i = 0; i < unlockRules.length; i += 3) {
                if (unlockRules[i + 0] == 2 && unlockRules[i + 2] != 0) {
                    int row = defaultCharacters[unlockRules[i + 1]];
                    if (row >= 0 && row < 10) unlockProgress[row] = 1;
                }
            }
        }
        
        settings.properties.put("LINKS", Billing.linkText);
        
        // INFO is skipped while the list is empty, so a previously saved list stays in the
        // properties.
        if (GameClient.serverCount > 0) {
            settings.properties.put("INFO", joinPipe(GameClient.serverList, GameClient.serverCount));
        }
        
        settings.properties.put("LKREP", player.chatLog);
        settings.properties.put("COMBODONE", player.lobbyNames);
        // The session is handed to the platform only after every key has been set.
        platform.addResource(settings);
    }

    public static boolean isSaveAvailable() {
        return platform.isKeyDown(-2);
    }

    public static boolean isReady() {
        return platform.isKeyDown(0);
    }

    public static boolean isIdle() {
        return platform.isKeyDown(0);
    }

    /**
     * Returns the share of the first box's area covered by the second: the first is centred at
     * (x1, y1) with full size w by h, the second at (x2, y2) with half-extents bW and bH. A 4 by 4
     * box at (0, 0) and a box at (1, 0) with bW = bH = 2 overlap on x from -1 to 2 and on y from
     * -2 to 2, which gives 12 / 16 = 0.75.
     */
    public static final float computeOverlap(float x1, float y1, float w, float h, float x2, float y2, float bW, float bH) {
        float overlap = 0.0f;
        float left1 = x1 - w / 2.0f;
        float top1 = y1 - h / 2.0f;
        float right1 = x1 + w / 2.0f;
        float bottom1 = y1 + h / 2.0f;
        float left2 = x2 - bW;
        float right2 = x2 + bW;

        // Clipping left1 and right1 to the second box leaves the x range of the intersection;
        // left1 > right1 means the boxes are apart, while touching edges give zero width and a
        // result of 0.
        if (!(left2 < left1)) left1 = left2;
        if (right2 < right1) right1 = right2;
        if (left1 > right1) {
            return overlap;
        }

        // left2 is reused here as the second box's top edge.
        left2 = y2 - bH;
        float top2 = left2;
        float bottom2 = y2 + bH;

        if (!(top2 < top1)) top1 = top2;
        if (bottom2 < bottom1) bottom1 = bottom2;
        if (top1 > bottom1) {
            return overlap;
        }

        overlap = (right1 - left1) * (bottom1 - top1) / (w * h);
        return overlap;
    }

    /**
     * Linear search over the first paramCount names. If a name repeats, the first match wins; an
     * absent name gives 0, which loadConfig then stores in the matching tune field.
     */
    private static final float lookupParam(String entry) {
        float savedParam;
        for (int i = 0; i < paramCount; i++) {
            if (entry.equals(paramNames[i])) {
                return paramValues[i];
            }
        }
        savedParam = 0.0f;
        return savedParam;
    }

    /**
     * Passes colorU32 and 0 in the two argument slots that drawTextRange fills with endIdx and
     * startIdx, and returns whatever platform.drawText returns.
     */
    public static final float drawTextAt(String text, Bounds cfg, float[] matRect, int colorU32, float alpha) {
        // Copy bounds into the shared buffer
        boundsA[0] = cfg.left;
        boundsA[1] = cfg.top;
        boundsA[2] = cfg.right;
        boundsA[3] = cfg.bottom;

        return platform.drawText(text, boundsA, matRect, colorU32, 0, alpha);
    }

    public static final float drawTextRange(String text, Bounds cfg, float[] matRect, int endIdx, int startIdx, float alpha) {
        // Copy bounds into the shared buffer
        boundsA[0] = cfg.left;
        boundsA[1] = cfg.top;
        boundsA[2] = cfg.right;
        boundsA[3] = cfg.bottom;

        return platform.drawText(text, boundsA, matRect, endIdx, startIdx, alpha);
    }

    /**
     * Scales nextRandom, which lies in (0, 1], to the span and rounds, so both c and e can come
     * out. With randomSeed 577 the next value is 1712 / 2028 ≈ 0.844, so randomInt(0, 10) returns
     * round(8.44) = 8.
     */
    public static final int randomInt(int c, int e) {
        return Math.round(nextRandom() * (e - c)) + c;
    }

    /**
     * Fills out from the front and returns how many values it stored. Values past out.length are
     * ignored, and entries past the count keep their old contents. StringTokenizer skips empty
     * fields, so "1,,2" stores 1 and 2. null gives 0, and a non-numeric field throws
     * NumberFormatException.
     */
    public static int parseIntList(String str, int[] out) {
        int i = 0;

        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, ",");
            while (st.hasMoreTokens() && i < out.length) {
                out[i++] = Integer.parseInt(st.nextToken());
            }
        }

        return i;
    }

    /**
     * Same scheme as parseIntList, with '|' as separator and strings as output; empty fields
     * vanish, which is why joinPipe writes them as a space.
     */
    private static int splitPipe(String str, String[] tokens) {
        int i = 0;

        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, "|");
            while (st.hasMoreTokens() && i < tokens.length) {
                tokens[i++] = st.nextToken();
            }
        }

        return i;
    }

    /**
     * Returns the count from InputStream.read, which is -1 at end of stream; it is also -1 when
     * the read throws, including when no file is open.
     */
    public static final int readBytes(byte[] buf) {
        int n = -1;

        try {
            n = reader.read(buf);
        } catch (Exception e) {}

        return n;
    }

    /**
     * Splits on '\r' only, writing from cfg[start] and returning the next free index: "a\rb" with
     * start 0 fills cfg[0] = "a" and cfg[1] = "b" and returns 2. The piece after the last '\r' is
     * always added, even when empty, and cfg needs room for every piece after start.
     */
    public static final int splitLines(String[] cfg, int start, String text) {
        int len = text.length();
        int begin = 0;
        int count_ = start;

        int i;
        for (i = 0; i < len; i++) {
            if (text.charAt(i) == '\r') {
                cfg[count_++] = text.substring(begin, i);
                begin = i + 1;
            }
        }

        cfg[count_++] = text.substring(begin);
        return count_;
    }

    /**
     * Unlike StringTokenizer this keeps empty fields, so "a,,b" gives three entries. With more
     * fields than slots the result stops at rect.length and the rest of the line is dropped:
     * "a,b,c" into two slots gives "a" and "b" and returns 2.
     */
    public static final int splitChar(String[] rect, String line, char delim) {
        int len = line.length();
        int offset = 0;
        int n = 0;

        int i;
        for (i = 0; i < len; i++) {
            if (line.charAt(i) == delim) {
                if (n >= rect.length) {
                    return rect.length;
                }

                rect[n++] = line.substring(offset, i);
                offset = i + 1;
            }
        }

        if (n < rect.length) rect[n++] = line.substring(offset);
        return n;
    }

    /**
     * Reads one line like readLine, but turns backslash-n and backslash-r into LF and CR. Any
     * other character after a backslash is consumed and a backslash is appended in its place, so
     * backslash-t becomes a lone backslash.
     */
    private static final String readEscapedLine() {
        StringBuffer str = new StringBuffer();
        int b = 0;

        try {
            // A zero byte ends the line as end of stream does; other bytes below 0x20 are skipped.
            for (b = readUnsignedByte(); b > 0 && b != 0x0a; b = readUnsignedByte()) {
                if (b >= 0x20) {
                    if (b == 0x5c) {
                        switch (readUnsignedByte()) {
                            case 110:
                                b = 10;
                                break;

                            case 114:
                                b = 13;
                                break;

                            default:
                                b = 92;
                                break;
                        }
                    }

                    str.append((char) b);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // null only when nothing was collected and the stream ended; an empty line between two
        // newlines returns an empty string.
        return str.length() == 0 && b < 0 ? null : str.toString();
    }

    // ─── File / stream I/O ──────────────────────────────────────────

    /**
     * Format a timestamp using a date pattern.
     * @param time Unix timestamp in ms
     * @param format SimpleDateFormat pattern string
     * @return Formatted date string
     */
    public static String formatDate(long time, String format) {
        // SimpleDateFormat uses the default locale and time zone, so the same time can print
        // differently on other devices; an invalid pattern throws IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(time));
    }

    /**
     * Reads the given stream, not the shared reader. Bytes up to 0x0D, such as CR and tab, are
     * dropped, and a newline ends the line. At end of stream it returns null even if bytes were
     * collected, so only lines ending in a newline come back.
     */
    public static String readLineFrom(InputStream is) throws IOException {
        StringBuffer line = new StringBuffer();
        String result = null;

        while (true) {
            int b = is.read();
            if (b == -1) {
                break;
            }

            if (b == 0x0a) {
                result = line.toString();
                break;
            }

            if (b > 0x0d) {
                line.append((char) b);
            }
        }

        return result;
    }

    static final void fillRect(float x, float y, float w, float h, float[] out) {
        platform.drawQuad(x, y, w, h, out);
    }

    /**
     * Handles slots 0..9: the slots named by right and middle get their sprite data, and every
     * other slot has its texture group passed to setFilter. Texture groups are numbered slot + 10
     * for fighters, set index + 200 for stage sets and 0 for effects. With hd set, sprite data of
     * the chosen slots is reloaded even when present, and no texture is touched.
     */
    public static final void loadSlots(int right, int middle, boolean hd) {
        for (int slot = 0; slot < 10; slot++) {
            if (slot == right || slot == middle) {
                MeshChunk arena = MeshChunk.pool[slot];
                String set = characterNames[slot];

                // Reload sprite data if the slot is empty or a reload is forced.
                if (arena.vertexCount == 0 || hd) {
                    // loadSprites sets vertexCount to the number of textures the frames use, and
                    // the texture loop below loads exactly that many files.
                    loadSprites(slot, set + "sp", 2);

                    // A movie table that already has 72 entries is kept, and loadMovieStrings
                    // overwrites its values.
                    if (arena.clipRect == null || arena.clipRect.count != 72) {
                        arena.clipRect = new StringTable(72);
                    }

                    loadMovieStrings(set + "mv", arena.clipRect);
                }
            } else {
                platform.setFilter(slot + 10);
            }
        }

        // Textures are loaded only when no forced reload was requested.
        if (!hd) {
            for (int setIdx = 0; setIdx < Arena.stageTable.length; setIdx++) {
                Frame[] arr = Arena.stageTable[setIdx];

                // Only the set that is Arena.stageLayers gets textures; every other stage set has
                // its group passed to setFilter.
                if (arr == Arena.stageLayers) {
                    // Default frames also update the matching active frames.
                    for (int fi = 0; fi < arr.length; fi++) {
                        arr[fi].index = platform.loadTexture(arr[fi].label, false, setIdx + 200);
                        // activeLayers is filled at the same indices as stageLayers, so it needs
                        // at least as many entries.
                        Arena.activeLayers[fi].index = arr[fi].index;
                    }
                } else {
                    platform.setFilter(setIdx + 200);
                }
            }

            // Load textures of the selected fighter slots.
            for (int slot = 0; slot < 10; slot++) {
                MeshChunk box = MeshChunk.pool[slot];
                String set = characterNames[slot];

                if (slot == right || slot == middle) {
                    for (int i = 1; i <= box.vertexCount; i++) {
                        // Texture files are numbered from 1: for a set named "x" with vertexCount
                        // 2 this loads x1 and x2, or x-hd-1 and x-hd-2 in HD mode, into indices[0]
                        // and indices[1].
                        String file = Renderer.hdMode == 0
                                ? set + i
                                : set + "-hd-" + i;

                        box.indices[i - 1] = platform.loadTexture(file, false, slot + 10);
                    }
                    // Flags are numbered one above the slot index.
                    platform.setFlagState(slot + 1, true);
                } else {
                    platform.setFlagState(slot + 1, false);
                }
            }

            // Load FX textures.
            MeshChunk fx = MeshChunk.pool[15];
            // Pool entry 15 holds effect textures; this method never loads its sprite data, so its
            // vertexCount must already be set.
            for (int i = 1; i <= fx.vertexCount; i++) {
                fx.indices[i - 1] = platform.loadTexture("fx" + i, false, 0);
            }
        }
    }

    /**
     * The platform gets cfg's edges as separate arguments, with a placed between top and right;
     * rect, when given, is copied into boundsB, and null is passed otherwise.
     */
    static final void drawSprite(int idx, Bounds cfg, float a, Bounds rect, float[] matRect, int colorU32, float alpha) {
        if (rect != null) {
            boundsB[0] = rect.left;
            boundsB[1] = rect.top;
            boundsB[2] = rect.right;
            boundsB[3] = rect.bottom;
        }

        platform.drawSprite(idx,
                cfg.left, cfg.top, a, cfg.right, cfg.bottom,
                rect == null ? null : boundsB,
                alpha, matRect, colorU32);
    }

    /**
     * Same as drawQuadAt with a colour of 0.
     */
    static final void drawQuad(int idx, Bounds cfg, Bounds rect, float[] matRect) {
        // Copy bounds into the shared buffer
        boundsA[0] = cfg.left;
        boundsA[1] = cfg.top;
        boundsA[2] = cfg.right;
        boundsA[3] = cfg.bottom;

        if (rect == null) {
            platform.drawQuadBatch(idx, boundsA, null, matRect, 0);
        } else {
            boundsB[0] = rect.left;
            boundsB[1] = rect.top;
            boundsB[2] = rect.right;
            boundsB[3] = rect.bottom;

            platform.drawQuadBatch(idx, boundsA, boundsB, matRect, 0);
        }
    }

    static final void drawQuadAt(int idx, Bounds cfg, Bounds rect, float[] matRect, int colorU32) {
        // Copy bounds into the shared buffer
        boundsA[0] = cfg.left;
        boundsA[1] = cfg.top;
        boundsA[2] = cfg.right;
        boundsA[3] = cfg.bottom;

        if (rect != null) {
            boundsB[0] = rect.left;
            boundsB[1] = rect.top;
            boundsB[2] = rect.right;
            boundsB[3] = rect.bottom;
        }

        platform.drawQuadBatch(idx, boundsA, rect != null ? boundsB : null,
                matRect, colorU32);
    }

    /**
     * Loads sprite data for a character slot.
     * Parses the .fko binary format which contains: front atlas quads, back atlas quads,
     * frames (sprite rectangles with scale/position/index mapping), and optional triangle meshes.
     *
     * Each frame's atlas quads (front/back) are converted into frame-local
     * coordinates in the slot's vertex data.
     */
    static final void loadSprites(int slot, String name, float scaleFactor) {
        try {
            // Atlas quads of both kinds are staged here before conversion; 8192 shorts hold up to
            // 2048 quads, front and back together.
            short[] tempVerts = new short[8192];
            MeshChunk box = MeshChunk.pool[slot];
            boolean useHD = false;

            // HD .fko sprite files are used when HD mode is enabled and the slot
            // belongs to a playable fighter (slot < 3).
            if (Renderer.hdMode != 0 && (slot == 2 || slot == 1 || slot == 0)) {
                useHD = true;
            }

            // Open binary sprite file for this fighter slot.
            openFile(name + (useHD ? "-hd.fko" : ".fko"));
            
            // Header: skip 2-byte signature.
            readSignedShort();

            // Load front atlas quads.
            // Each quad uses 4 values: x1, y1, x2, y2.
            int frontCount = readSignedShort();
            // Each value is read as a 32-bit little-endian int and narrowed to short.
            for (int i = 0; i < frontCount * 4; i++) {
                tempVerts[i] = (short) readInt();
            }

            // Load back atlas quads into the same array (offset by front count).
            int backCount = readSignedShort();
            int bi = 0;
            // Back quads follow the front ones, so back quad k sits at tempVerts[(frontCount + k)
            // * 4]; the quad loop below adds frontCount for that reason.
            for (int i = frontCount * 4; bi < backCount * 4; bi++, i++) {
                tempVerts[i] = (short) readInt();
            }

            // Create vertex buffer: 4 shorts per quad.
            box.vertexIndices = new short[(frontCount + backCount) * 4];
            int frameCount = readSignedShort();
            int triIndex = 0;

            // Initialize animation frame slots.
            box.frames = new SpriteFrame[frameCount];
            // indexCount records the frame count; vertexCount restarts at 0 and grows to one more
            // than the largest texture index any frame names.
            box.indexCount = frameCount;
            box.vertexCount = 0;
            
            // Load all animation frames: scale, position, indices, flags.
            for (int set = 0; set < frameCount; set++) {
                SpriteFrame sprite = new SpriteFrame();
                box.frames[set] = sprite;

                // Read frame X/Y scale and the four extent values.
                sprite.scaleX = readSignedShort();
                sprite.scaleY = readSignedShort();
                sprite.uvX = readInt();
                sprite.uvY = readInt();
                sprite.lifeLeft = readInt();
                sprite.uvW = readInt();
                sprite.colorA = readSignedShort();
                sprite.kind = readUnsignedByte();   // front sprite count
                sprite.id = readUnsignedByte();   // back sprite count
                sprite.layer = readUnsignedByte(); // layer flags

                // Scale coordinates: HD sprites use /4, standard sprites use scaleFactor.
                float hs = 4;
                float vs = 4;
                if (!useHD) {
                    hs = scaleFactor;
                    vs = scaleFactor;
                }
                // scaleX and scaleY are divided by hs and the four extents by vs, both 4 for HD
                // files and scaleFactor otherwise; with scaleFactor 2, a stored extent of 40
                // becomes 20.
                sprite.scaleX /= hs;
                sprite.scaleY /= hs;
                sprite.rotation = sprite.uvX / vs;
                sprite.alpha = sprite.lifeLeft / vs;
                sprite.width = sprite.uvY / vs;
                sprite.height = sprite.uvW / vs;

                // colorA is the frame's texture index: negatives are clamped to 0, and vertexCount
                // becomes the highest index plus 1, which is how many textures loadSlots loads.
                if (sprite.colorA < 0) sprite.colorA = 0;
                if (sprite.colorA >= box.vertexCount) {
                    box.vertexCount = sprite.colorA + 1;
                }

                // Derive extents.
                sprite.depth = sprite.alpha - sprite.rotation;
                sprite.speed = sprite.height - sprite.width;
                sprite.uvH = sprite.lifeLeft - sprite.uvX;
                sprite.frameIndex = sprite.uvW - sprite.uvY;
                // cx is the midpoint of rotation and alpha. cy is the height value itself when
                // layer bit 64 is clear and the midpoint of width and height when it is set; the
                // quad loop uses the matching anchor.
                float cx = (sprite.rotation + sprite.alpha) / 2;
                float cy;
                if ((sprite.layer & 64) == 0) {
                    cy = sprite.height;
                } else {
                    cy = (sprite.width + sprite.height) / 2;
                }
                // Save the vertex-buffer offsets for this frame's front and back quads.
                sprite.colorG = sprite.kind > 0 ? triIndex : -1;
                // Front quads start at triIndex and back quads follow the kind front quads, 4
                // shorts each; triIndex 40 with kind 2 gives colorG 40 and colorR 48. -1 means the
                // frame has no quads of that kind.
                sprite.colorR = sprite.id > 0 ? sprite.kind * 4 + triIndex : -1;

                // Convert each frame quad from atlas rectangle into local sprite-space coordinates.
                // cx/cy are used as the frame center offset subtracted from each vertex position.
                for (int qi = 0; qi < sprite.kind + sprite.id; qi++) {
                    // Each reference is a quad index in file order; references after the first
                    // kind point into the back list.
                    int ai = readSignedShort();
                    if (qi >= sprite.kind) {
                        ai += frontCount;
                    }
                    ShortRect rect = ShortRect.fromArray(tempVerts, ai * 4);
                    // From here on, maxX and maxY hold the quad's width and height.
                    rect.maxX -= rect.minX;
                    rect.maxY -= rect.minY;

                    // Each quad is stored as four shorts: x offset from cx, y offset from cy,
                    // width and height. With cx 20, a quad from x 12 to 40 gives width 28 and x
                    // offset 12 + 14 - 20 = 6.
                    box.vertexIndices[triIndex + 2] = (short) rect.maxX;
                    box.vertexIndices[triIndex + 3] = (short) rect.maxY;
                    box.vertexIndices[triIndex + 0] = (short) (rect.minX + rect.maxX / 2 - cx);

                    if ((sprite.layer & 64) == 0) {
                        // Without bit 64 the y offset is of minY + height from cy; with it, of the
                        // quad's vertical centre.
                        box.vertexIndices[triIndex + 1] = (short) (rect.minY + rect.maxY - cy);
                    } else {
                        box.vertexIndices[triIndex + 1] = (short) (rect.minY + rect.maxY / 2 - cy);
                    }
                    triIndex += 4;
                }

                // colorB stays -1 unless the triangle section below names this frame.
                sprite.colorB = -1;
            }

            // Optional triangle meshes, terminated by a row of -1.
            int triCount = readSignedShort();
            // When triCount is 0 or less, triangleIndices is not assigned and keeps whatever an
            // earlier load put there.
            if (triCount > 0) {
                // Six shorts per record plus one terminating row: four values read from the file,
                // slot 4 left at 0, and slot 5 holding the frame number; that frame's colorB gets
                // the record's start offset.
                box.triangleIndices = new short[(triCount + 1) * 6];
                for (int i = 0; i < triCount; i++) {
                    int frameNo = readSignedShort();
                    box.frames[frameNo].colorB = i * 6;
                    box.triangleIndices[i * 6 + 0] = (short) readSignedShort();
                    box.triangleIndices[i * 6 + 1] = (short) readSignedShort();
                    box.triangleIndices[i * 6 + 2] = (short) readSignedShort();
                    box.triangleIndices[i * 6 + 3] = (short) readSignedShort();
                    box.triangleIndices[i * 6 + 5] = (short) frameNo;
                }
                box.triangleIndices[triCount * 6 + 0] = -1;
                box.triangleIndices[triCount * 6 + 1] = -1;
                box.triangleIndices[triCount * 6 + 2] = -1;
                box.triangleIndices[triCount * 6 + 3] = -1;
                box.triangleIndices[triCount * 6 + 4] = -1;
                box.triangleIndices[triCount * 6 + 5] = -1;
            }

            closeReader();

            // indices is allocated when absent or shorter than vertexCount. An existing array that
            // is long enough is reused as is.
            if (box.indices == null || box.indices.length < box.vertexCount) {
                box.indices = new int[box.vertexCount];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must be called before any other method here that draws, plays sound or opens a file.
     */
    public static void setPlatform(Renderer plat) {
        platform = plat;
    }

    /**
     * Reads dest.count pairs of quoted strings from baseName.mvs: the first of each pair is a key
     * mapped in labelTable to the slot number as text, and the second becomes dest.values at that
     * slot. readScriptText returns "" once the file runs out, so a short file fills the remaining
     * slots with empty strings.
     */
    static final void loadMovieStrings(String baseName, StringTable dest) {
        try {
            openFile(baseName + ".mvs");
            for (int si = 0; si < dest.count; si++) {
                String key = readScriptText();
                labelTable.put(key, String.valueOf(si));
                dest.values[si] = readScriptText();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads four two-digit hex pairs from the start of hex in reverse order: the first pair goes
     * to outColor[3] and the last to outColor[0]. "FF000080" gives outColor[3] = 1.0, [2] = [1] =
     * 0 and [0] = 128 / 255 ≈ 0.502. hex needs at least 8 characters and outColor at least 4
     * slots.
     */
    static final void parseHexColor(float[] outColor, String hex) {
        outColor[3] = Integer.parseInt(hex.substring(0, 2), 16);
        outColor[2] = Integer.parseInt(hex.substring(2, 4), 16);
        outColor[1] = Integer.parseInt(hex.substring(4, 6), 16);
        outColor[0] = Integer.parseInt(hex.substring(6, 8), 16);

        // Normalize values to the renderer's 0.0f-1.0f range.
        outColor[3] /= 255.0f;
        outColor[2] /= 255.0f;
        outColor[1] /= 255.0f;
        outColor[0] /= 255.0f;
    }

    /**
     * Load client settings from a player session.
     */
    public static boolean loadSettings(PlayerSession ps) {
        platform.removeResource(ps);

        // A two-letter detected country overrides the saved KUNI value, which in turn falls back
        // to the default locale's country.
        GameClient.localCountry = GameClient.detectedCountry.length() == 2
                ? GameClient.detectedCountry
                : ps.getString("KUNI", Locale.getDefault().getCountry());
        GameClient.displayVersion = ps.getString("UPVER", GameClient.clientVersion);

        // useBundled becomes true only when the saved UPVER has a larger trailing number than the
        // current clientVersion; then clientVersion takes the saved value, and openFile tries the
        // base name through the platform first.
        useBundled = ClientBase.parseTrailingNumber(GameClient.displayVersion) > ClientBase.parseTrailingNumber(GameClient.clientVersion);
        if (useBundled) GameClient.clientVersion = GameClient.displayVersion;

        // A non-empty latestUrl becomes the host with lookup state 2. A localhost or 192.168. host
        // keeps its host and also gets state 2. Otherwise host, state and port come from the
        // session, and a saved state of 1 is stored as 0.
        if (GameClient.latestUrl.length() > 0) {
            GameClient.host = GameClient.latestUrl;
            GameClient.serverLookupState = 2;
        } else if (GameClient.host.equals("localhost") || GameClient.host.startsWith("192.168.")) {
            GameClient.serverLookupState = 2;
        } else {
            GameClient.host   = ps.getString("SRVADR", GameClient.backupHost);
            GameClient.serverLookupState   = ps.getInt("SRVLOC", 0);
            GameClient.port    = ps.getInt("SRVPRT", 27888);
            if( GameClient.serverLookupState == 1 )
            	GameClient.serverLookupState = 0;
        }

        if (!Renderer.textEnabled) {
            // Masks are read in keyboard-id order, and reading stops at the first id without a
            // saved entry, so later ids keep their current masks.
            for (int ti = 0; ti < Renderer.keyboardIds.length; ti++) {
                String tName = ps.getRaw(Renderer.keyboardIds[ti]);
                if (tName == null) break;
                parseIntList(tName, Renderer.maskB[ti]);
            }

            // These two values come from GameClient.localPlayer. The modulo keeps each pad below
            // playerCount, so a saved SIDE1 of 3 with 2 players gives 1; with more than two
            // players pad 0 is set to 2, and with more than three pad 1 is set to 3.
            Renderer.playerPads[0] = GameClient.localPlayer.getInt("SIDE0", 0) % Renderer.playerCount;
            Renderer.playerPads[1] = GameClient.localPlayer.getInt("SIDE1", 1) % Renderer.playerCount;

            if (Renderer.playerCount > 2) {
                Renderer.playerPads[0] = 2;
            }
            if (Renderer.playerCount > 3) {
                Renderer.playerPads[1] = 3;
            }
        } else {
            Renderer.scaleGlobal = ps.getFloat("BUTTSZ", Renderer.scaleLeft);
            Renderer.scaleRight = ps.getFloat("PADSZ", Renderer.scaleLeft);
            Renderer.showHints = ps.getInt("BTSHORT", 1);
            Renderer.dimAlpha = ps.getFloat("PADA", 0.7f);
        }

        // A fighterTag that is already set is kept; only an empty one is filled from the session.
        Billing.fighterTag = Billing.fighterTag.length() == 0 ? ps.getString("NAME", "") : Billing.fighterTag;

        if (Billing.fighterTag.length() == 0) {
            Billing.gamerIdLabels[0].display = "<Not Set>";
        } else {
            Billing.gamerIdLabels[0].display = Billing.fighterTag;
        }

        Billing.gamerPassword = ps.getString("PWD", "");
        ps.name = Billing.fighterTag;
        ps.country = GameClient.localCountry;

        player.difficulty = ps.getInt("DIFF", 1);
        player.wins = ps.getInt("SFX", 4);
        player.losses = ps.getInt("MUSIC", 4);
        player.displayName = ps.getString("RESOL", Renderer.pendingText);
        player.roundCount = ps.getIntOrZero("TUT");
        player.flags = ps.getIntOrZero("QUERY");
        player.goldReward = ps.getInt("NP_SUPPORT", 5);
        player.vsMatches = ps.getIntOrZero("VSMATCHES");
        player.controlType = ps.getIntOrZero("CONTROL");
        player.nameKey = ps.getString("README", "");
        player.rank = ps.getIntOrZero("FSKIP");
        player.frequency = ps.getIntOrZero("FREQ");
        player.continues = ps.getIntOrZero("CONTINUES");
        player.localSlot = ps.getIntOrZero("PLSIDE");
        player.presetLevel = ps.getIntOrZero("PLCNTRL");
        player.presetCharacter = ps.getIntOrZero("PLARCA");
        player.presetColor = ps.getIntOrZero("PLPAL");
        player.presetCustom = ps.getIntOrZero("CUSTOMI");
        player.presetCostume = ps.getIntOrZero("SECRETI");
        player.endings = ps.getIntOrZero("ENDINGS");
        // LANG defaults to the current language and passes through Renderer.normalizeLanguage.
        player.language = Renderer.normalizeLanguage(ps.getString("LANG", player.language));
        player.highExp = ps.getIntOrZero("HIGHEXP");
        player.highLevel = ps.getIntOrZero("HIGHLVL");
        player.academyData = ps.getIntOrZero("ACADATA");
        // GTIME is parsed as a long; a non-numeric value throws NumberFormatException out of this
        // method.
        frameCounter = Long.parseLong(ps.getString("GTIME", "0"));

        parseIntList(ps.getRaw("PL"), player.plValues);
        // After parsing, the first two PL values are clamped to 0 or more.
        if (player.plValues[0] < 0) player.plValues[0] = 0;
        if (player.plValues[1] < 0) player.plValues[1] = 0;
        parseIntList(ps.getRaw("PLT"), player.pltValues);

        parseIntList(ps.getRaw("UNLF"), unlockProgress);
        parseIntList(ps.getRaw("UNCOLORS"), unlockColors);
        parseIntList(ps.getRaw("PLAYC"), player.statsArray);

        for (int ci = 0; ci < 10; ci++) {
            splitPipe(ps.getRaw("COMBO" + ci), TextGrid.labelTable[ci]);
        }

        // An empty or absent JRNY entry clears its log slot, except slot 0, which keeps its
        // current object. Other slots reuse their existing report, or get a new one, before
        // parsing.
        for (int tl = 0; tl < player.messageLogs.length; tl++) {
            String tok2 = ps.getString("JRNY" + tl, "");
            if (tok2.length() == 0) {
                if (tl > 0) player.messageLogs[tl] = null;
                continue;
            }
            if (player.messageLogs[tl] == null) {
                player.messageLogs[tl] = new TelemetryReport();
            }
            TelemetryReport report = player.messageLogs[tl];
            report.parse(tok2, false);

            // A parsed report with a positive checksum and a level above 101 is restored, and its
            // entry count and read and write positions are reset to 0.
            if (report.checksum > 0 && report.level > 101) {
                report.restore();
                report.entryCount = 0;
                report.readIndex = 0;
                report.writeIndex = 0;
            }
        }

        // Each fighter index ti whose default character is above 0 and unlocked is unlocked too
        // and sets bit ti of endings. With defaultCharacters[3] = 7 and unlockProgress[7] = 1, ti
        // 3 sets unlockProgress[3] and adds 8 to endings.
        for (int ti = 0; ti < 10; ti++) {
            if (defaultCharacters[ti] <= 0) continue;
            if (unlockProgress[defaultCharacters[ti]] > 0) {
                player.endings |= 1 << ti;
                unlockProgress[ti] = 1;
            }
        }

        player.jumpSlot = ps.getIntOrZero("JSLOT");

        for (int ti = 0; ti < 10; ti++) {
            unlockLevels[ti] = 0;
        }
        // One boss row of moveTable unlocks per 20 levels reached. For example, highLevel 65 applies rows
        // 0..2.
        int maxLevel = Math.min(player.highLevel / 20, moveTable.length);
        for (int li = 0; li < maxLevel; li++) {
            int[] entry = moveTable[li];
            // A row whose first value is negative has no effect.
            if (entry[0] >= 0) {
                unlockLevels[entry[0]] = entry[1];
            }
        }

        String custom = ps.getRaw("CUSTCL");

        if (custom != null) {
            // cLen is the number of fields per pass in the saved string, 6 for 180 letters. Only
            // the first 6 fields of each pass are stored, but the cursor steps over all cLen, so
            // longer saved rows still line up.
            int cLen = custom.length() / 30;

            int cStart = 0;

            for (int cSlot = 0; cSlot < 10; cSlot++) {
                for (int cPass = 0; cPass < 3; cPass++) {
                    for (int cField = 0; cField < cLen; cField++) {
                        if (cField < 6) {
                            // (letter - 65) * 5 reverses the / 5 + 65 encoding in saveSettings.
                            player.comboTable[cSlot][cPass][cField] = (custom.charAt(cStart) - 65) * 5;
                        }

                        cStart++;
                    }
                }
            }
        }

        // With wideEnabled, Billing.extraUnlocked is set and all ten fighters are unlocked,
        // whatever was saved.
        if (Renderer.wideEnabled) {
            Billing.extraUnlocked = true;
            for (int ti = 0; ti < 10; ti++) {
                unlockProgress[ti] = 1;
            }
        }

        player.credits = ps.getIntOrZero("CREDITS");
        player.boutCount = ps.getInt("NBOUTS", 1);
        player.statusCode = ps.getInt("NSTATUS", 0);
        player.beginnerMode = ps.getInt("NBEGINNER", 0);

        parseIntList(ps.getRaw("ACHIEVE"), unlockRules);
        Billing.linkText = ps.getString("LINKS", "");

        // The saved server list is used only when no list is present yet; hasServerList records
        // whether it gave any entries.
        if (GameClient.serverCount == 0) {
            GameClient.serverCount = splitPipe(ps.getString("INFO", ""), GameClient.serverList);
            GameClient.hasServerList = GameClient.serverCount > 0;
        }

        player.chatLog = ps.getString("LKREP", "");
        player.lobbyNames = ps.getString("COMBODONE", "");

        // A key missing from the session reads as "!" and leaves the rule untouched, and a present
        // but non-numeric value counts as quantity 1. Each rule with a key is passed to
        // Billing.unlockAchievement with false.
        for (Achievement rule : Achievement.allUnlocks) {
            String tok3 = ps.getString(rule.key, "!");

            if (!tok3.equals("!")) {
                try {
                    rule.quantity = Integer.parseInt(tok3);
                } catch (Exception ex) {
                    rule.quantity = 1;
                }

                Billing.unlockAchievement(rule, false);
            }
        }

        // FSKIP, held in player.rank, is passed to the platform as the fps mode; the method
        // returns true on every path that reaches the end.
        platform.setFpsMode(player.rank);

        return true;
    }

    /**
     * Copy a int array slice.
     * @param src Source array
     * @param count Number of elements to copy
     * @return New array slice
     */
    public static int[] copyArray(int[] src, int count) {
        // A count larger than src.length makes System.arraycopy throw IndexOutOfBoundsException,
        // and a count of 0 gives an empty array.
        int[] dst = new int[count];
        System.arraycopy(src, 0, dst, 0, count);
        return dst;
    }

    /**
     * Closes a stream, file or channel if there is one, ignoring any error.
     */
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        }
        catch (Exception ex) {}
    }

    public static final int pollInput(boolean update) {
        return platform.loadStep(update);
    }

    /**
     * Reads one UTF-16 little-endian line. Code points above 0x180 become 0x800 | their index in
     * extendedCharset. For example, the fourth extended glyph is stored as 0x803.
     */
    private static final String readUnicodeLine() {
        // Each character is two little-endian bytes. A zero value ends the line as end of stream
        // does, values below 0x20 are dropped, and values from 0x20 to 0x180 pass through
        // unchanged.
        StringBuffer dstStr = new StringBuffer();
        int ch = 0;
        String unicodeResult;

        try {
            for (ch = readUnsignedShort(); ch > 0 && ch != '\n'; ch = readUnsignedShort()) {
                if (ch >= 0x20) {
                    if (ch > 0x180) {
                        // Map characters beyond 0x180 through the extended charset.
                        int mapIdx = extendedCharset.indexOf(ch);

                        // loadDefinitions builds extendedCharset in the order the glyphs appear in
                        // its file, so this index matches the slot in the extended glyph table.
                        if (mapIdx >= 0) {
                            ch = 0x800 | mapIdx;
                        } else {
                            // An unmapped code point is recorded in missingChars and shown as
                            // 0x7f.
                            missingChars.put(String.valueOf(ch), null);
                            ch = 0x7f; // unknownsymbol
                        }
                    }
                    dstStr.append((char) ch);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only return null on EOF when no data has been read.
        unicodeResult = dstStr.length() == 0 && ch < 0 ? null : dstStr.toString();
        return unicodeResult;
    }

    /**
     * Writes two digits from hexDigits per byte, so the result is twice the array length; a null
     * array gives null.
     */
    public static String toHex(byte[] in) {
        if (in != null) {
            StringBuffer hash = new StringBuffer(in.length * 2);

            for (int i = 0; i < in.length; i++) {
                hash.append(hexDigits[in[i] & 0x0F]);
                // The mask and shift take the high nibble without sign extension, so negative
                // bytes still index 0..15.
                hash.append(hexDigits[(in[i] & 0x000000F0) >> 4]);
            }

            return hash.toString();
        } else {
            return null;
        }
    }

    /**
     * Comma-separated with no trailing comma: {1, 2, 3} gives "1,2,3", the form parseIntList reads
     * back.
     */
    public static String joinInts(int[] tokens) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < tokens.length; i++) {
            buf.append(tokens[i]);
            if (i < tokens.length - 1) {
                buf.append(",");
            }
        }

        return buf.toString();
    }

    /**
     * Stops at the first null among the first len entries and writes empty strings as one space,
     * so splitPipe keeps their positions.
     */
    private static String joinPipe(String[] tokens, int len) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < len; i++) {
            if (tokens[i] == null) break;

            buf.append(tokens[i].length() == 0 ? " " : tokens[i]);
            if (i < tokens.length - 1) {
                buf.append("|");
            }
        }

        return buf.toString();
    }

    /**
     * Steps randomState, not randomSeed, and scales the new state from 0..2028 to min..max. From
     * state 406 the next state is 4060 mod 2029 = 2, giving min + round(2 / 2028 * (max - min)). A
     * state of 0 stays 0, so every call returns min until setSeed sets a non-zero state.
     */
    public static final int randomRange(int min, int max) {
        randomState = randomState * 10 % 2029;
        return Math.round(randomState / 2028.0f * (max - min)) + min;
    }

    // ─── Utility methods ────────────────────────────────────────────

    private static final String readScriptLine() {
        // Returns the next line that is not skipped: lines starting with // and conditional lines
        // whose flags fail are read past. out starts as "//" only so that the loop runs at least
        // once.
        StringBuffer buf = new StringBuffer();
        String out = "//";
        String strResult;

        while (out.startsWith("//")) {
            buf.setLength(0);

            int ch = -1;

            try {
                ch = readUnsignedByte();

                // A zero byte ends the line as end of stream does; bytes below 0x20 are dropped.
                while (ch > 0 && ch != '\n') {

                    if (ch >= 0x20) {

                        if (ch == 0x007E) {
                            // Expand ~NNNN string table references.
                            int num = (readUnsignedByte() - '0') * 1000 +
                                    (readUnsignedByte() - '0') * 100 +
                                    (readUnsignedByte() - '0') * 10 +
                                    (readUnsignedByte() - '0');

                            // The four bytes after '~' must be ASCII digits forming a 1-based
                            // index, so ~0012 inserts stringTable[11]; the inserted text is not
                            // scanned again.
                            buf.append(stringTable[num - 1]);
                        } else {

                            // Bytes above 127 become '?'.
                            if (ch > 127) {
                                ch = '?'; // unknownsymbol
                            }

                            buf.append((char) ch);
                        }
                    }

                    ch = readUnsignedByte();
                }

            } catch (Exception ex) {}

            // At end of stream the partial line is returned without the comment and flag checks,
            // or null when nothing was read.
            if (ch < 0) {
                strResult = buf.length() > 0 ? buf.toString().replace("\\r", "\r") : null;
                return strResult;
            }

            out = buf.toString();

            // Keep conditional lines only when their flags are set.
            if (out.length() > 0 && out.charAt(0) == '[') {
                // A line such as [xy]Text keeps Text only when Renderer.checkFlags accepts xy; a
                // line that opens with '[' but has no ']' is skipped.
                int close = out.indexOf(']');
                String code = close > 0 ? out.substring(1, close) : "";

                if (close > 0 && Renderer.checkFlags(code)) {
                    out = out.substring(close + 1);
                } else {
                    out = "//";	// skip
                }
            }
        }

        // The two-character sequence backslash-r becomes a carriage return in the returned line.
        strResult = out.replace("\\r", "\r");
                    return strResult;
    }

    /**
     * Collects every double-quoted piece of one script line into a StringTable, so "a","b" gives
     * two entries and text outside quotes is ignored. A "#" line or the end of the file returns
     * null, which ends a group in readBlockTable.
     */
    private static final StringTable readStringArray() {
        String out = readScriptLine();
        StringTable s = null;

        if (out != null && !out.equals("#")) {
            int len = out.length();
            int index = 0;

            for (int i = 0; i < len; i++) {
                if (out.charAt(i) == '\"') {
                    int j = i + 1;
                    // Every opening quote needs a closing one on the same line; otherwise charAt
                    // throws StringIndexOutOfBoundsException.
                    while (out.charAt(j++) != '\"')
                        ;
                    tempStrings[index++] = out.substring(i + 1, j - 1);
                    // i = j lands just past the closing quote, and the loop's i++ then steps over
                    // the separator after it.
                    i = j;
                }
            }

            s = new StringTable(index);
            System.arraycopy(tempStrings, 0, s.values, 0, index);
        }

        return s;
    }

    /**
     * Expects a header line =N followed by N groups, each a run of quoted lines ended by a "#"
     * line. A header without '=' gives null, and that line is consumed.
     */
    private static StringTableBank readBlockTable() {
        String head = readScriptLine();
        StringTableBank blocks = null;

        if (head.startsWith("=")) {
            int blockCount = Integer.parseInt(head.substring(1));
            blocks = new StringTableBank(blockCount);

            for (int i = 0; i < blockCount; i++) {
                StringTable s = readStringArray();
                int index = 0;

                while (s != null) {
                    scratchBlock.tables[index] = s;
                    s = readStringArray();
                    index++;
                }

                // Each group is copied into a set of exact size because scratchBlock is reused for
                // the next group.
                StringTableSet entry = new StringTableSet(index);
                System.arraycopy(scratchBlock.tables, 0, entry.tables, 0, index);
                blocks.groups[i] = entry;
            }
        }

        return blocks;
    }

    /**
     * Reads lines until "#" or the end of the file and strips the first and last character of
     * each, so a quoted line "Hi" becomes Hi. Each line needs at least two characters, and at most
     * 100 lines fit.
     */
    private static StringTable readStringList() {
        String line = readScriptLine();
        int index = 0;

        while (line != null && !line.equals("#")) {
            tempStrings[index] = line.substring(1, line.length() - 1);
            line = readScriptLine();
            index++;
        }

        StringTable s = new StringTable(index);
        System.arraycopy(tempStrings, 0, s.values, 0, index);
        return s;
    }

    /**
     * Parses tableName + "def.txt" into glyph metrics. A line containing a quote only increments
     * glyphCount, which starts a new group; any other line with more than four comma fields is a
     * glyph row holding a code point and up to seven shorts. Lines with four fields or fewer are
     * ignored.
     */
    public static GlyphData loadDefinitions(String tableName) {
        GlyphData widths = new GlyphData();
        StringBuffer extChars = new StringBuffer();
        String[] tokens = new String[8];

        try {
            openFile(tableName + "def.txt");
            String str;

            while ((str = readLine()) != null) {
                if (str.contains("\"")) {
                    // Lines with quotes advance the offset stored with later glyphs.
                    widths.glyphCount++;
                    continue;
                }

                int count = splitChar(tokens, str, ',');

                // Glyph rows: code point followed by its values.
                if (count > 4) {

                    // Any code point above 127 sets accentsMapped.
                    int ch = Integer.parseInt(tokens[0]);

                    if (ch > 127) {
                        widths.accentsMapped = true;
                    }

                    short[] cfg;
                    int offset;

                    // Code points above 384 go to the extended table in order of appearance.
                    if (ch > 0x180) {
                        // Order of first appearance gives each extended glyph its index, both here
                        // and in extendedCharset, so the nth extended row fills extendedGlyphs
                        // from offset (n - 1) * 8; the array has room for 4096 such glyphs.
                        extChars.append((char)ch);
                        if (widths.extendedGlyphs == null) {
                            widths.extendedGlyphs = new short[32768];
                        }

                        cfg = widths.extendedGlyphs;
                        offset = (extChars.length() - 1) * 8;                         
                    } else {
                        cfg = widths.glyphTable;
                        // Other code points index glyphTable directly at 8 shorts each, so 'A'
                        // (65) starts at 520.
                        offset = ch * 8;
                    }

                    // Field i of the row goes to slot i - 1, so slots 0..6 at most come from the
                    // file and slot 7 is never written.
                    for (int i = 1; i < count; i++) {
                        cfg[offset + i - 1] = Short.parseShort(tokens[i]);
                    }

                    // The space glyph gives the default metrics.
                    if (ch == 0x20) {
                        widths.scaleX = cfg[offset + 2];
                        widths.scaleY = cfg[offset + 3];
                    }

                    // Slot 6 is then overwritten with the group number: glyphCount - 1 after at
                    // least one quote line and 0 otherwise, so rows before the first quote line
                    // and rows after it both get 0.
                    if (widths.glyphCount == 0)
                        cfg[offset += 6] = 0;
                    else
                        cfg[offset + 6] = (short)(widths.glyphCount - 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // When the file gave no space metrics, scaleX and scaleY come from the first extended
        // glyph, with scaleX cut to 0.6 of its value, or else from glyphTable entry 0.
        if (widths.scaleY == 0) {
            if (widths.extendedGlyphs != null) {
                widths.scaleX = widths.extendedGlyphs[2] * 0.6f;
                widths.scaleY = widths.extendedGlyphs[3];
            } else {
                widths.scaleX = widths.glyphTable[2];
                widths.scaleY = widths.glyphTable[3];
            }
        }

        // extendedCharset is replaced only when the file had extended glyphs, so a table without
        // them keeps the previous charset.
        if( extChars.length() > 0 ) extendedCharset = extChars.toString();
        return widths;
    }

    /**
     * Like readBlockTable, but each of the N entries after =N is one readStringList list.
     */
    private static StringTableSet readBlockList() {
        String out = readScriptLine();
        StringTableSet blocks = null;

        if (out.startsWith("=")) {
            int blockCount = Integer.parseInt(out.substring(1));
            blocks = new StringTableSet(blockCount);

            for (int i = 0; i < blockCount; i++) {
                blocks.tables[i] = readStringList();
            }
        }

        return blocks;
    }

    /**
     * Keeps the text after the last '/' or '\': "data/fx/a.png" gives "a.png", and a path with no
     * separator comes back unchanged.
     */
    public static final String baseName(String src) {
        int slash;

        for (slash = src.length() - 1; slash >= 0; slash--) {
            char c = src.charAt(slash);
            if (c == '/' || c == '\\') {
                src = src.substring(slash + 1);
                break;
            }
        }

        return src;
    }

    /**
     * All readers in this class use the one reader opened here, so opening another file ends the
     * current one. With useBundled the base name is tried through openAsset first, and the full
     * path through openStream only when that gives null. Returns false when neither opened,
     * leaving reader null.
     */
    public static final boolean openFile(String path) {
        if (reader != null) {
            closeReader();
        }

        if (useBundled) {
            String baseName = baseName(path);

            reader = platform.openAsset(baseName);
            if (reader == null) {
                reader = platform.openStream(path);
            }
        } else {
            reader = platform.openStream(path);
        }

        return reader != null;
    }

    static final void logMessage(String msg) {
    	Renderer r = platform;
    	r.selectSpriteByName(msg);
    }

    public static final void showMessage(String msg) {
        // readScriptText reports unknown labels through this same platform.playSound call.
        platform.playSound(msg);
    }

    /**
     * Hash a string into a hex hash string.
     * Not a cryptographic hash.
     * @param raw Raw string to hash
     * @return Hex-encoded hash string
     */
    public static String hashToHex(String raw) {
        // h + 31 * h + c equals 32 * h + c, computed in wrapping long arithmetic from a fixed
        // start value; the 8 bytes of h go to toHex lowest byte first, giving 16 hex digits.
        int i;
        long h = 1311862288733744077L;
        int len = raw.length();
        byte[] d = new byte[8];

        for (i = 0; i < len; i++) {
            h = h + 31 * h + raw.charAt(i);
        }

        d[0] = (byte) (h >> 0);
        d[1] = (byte) (h >> 8);
        d[2] = (byte) (h >> 16);
        d[3] = (byte) (h >> 24);
        d[4] = (byte) (h >> 32);
        d[5] = (byte) (h >> 40);
        d[6] = (byte) (h >> 48);
        d[7] = (byte) (h >> 56);
        return toHex(d);
    }

    /**
     * Set the LCG random seed.
     * @param val Seed value (masked to 0-65535, 0 selects the default)
     */
    public static void setSeed(int val) {
        val = 0xffff & (val != 0 ? val : 577);
        // Both streams restart from the same value: setSeed(70000) masks to 4464 and stores 4464
        // mod 2029 = 406.
        randomState = randomSeed = val % 2029;
    }

    public static final void setCurrentIndex(int idx) {
        // Indices 1000..1999 are tracked in chosenB, and the previous one is passed to stopEffect
        // before being replaced.
        if (idx >= 1000 && idx < 2000) {
            platform.stopEffect(chosenB);
            chosenB = idx;
        }

        // Every index, including those outside 1000..1999, is passed to playEffect.
        platform.playEffect(idx);
    }

    public static boolean hasFile(String fileName) {
        return platform.fileExists(fileName);
    }

    /**
     * Lowers one char at a time with Character.toLowerCase, which ignores the default locale,
     * unlike String.toLowerCase(); 'I' is mapped to 'i' explicitly.
     */
    public static final String toLowerCase(String line) {
        StringBuffer str = new StringBuffer(line);

        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            switch (ch) {
                case 73:
                    ch = 0x69;
                    break;
                default:
                    ch = Character.toLowerCase(ch);
                    break;
            }

            str.setCharAt(i, ch);
        }

        return str.toString();
    }

    public static final void stopSound(int idx) {
        platform.stopEffect(idx);
    }

    // ─── Internal helpers ───────────────────────────────────────────

    private static final int readUnsignedShort() throws IOException {
        // Little-endian, with the first byte as the low half: the bytes FF FE give 0xFEFF, the
        // value loadLocalizedText checks for. Returns -1 when either byte is missing.
        int a = -1;
        int l = reader.read();

        if (l != -1) {
            int h = reader.read();

            if (h != -1) {
                a = (h << 8) | l;
            }
        }

        return a;
    }

    /**
     * Maps the listed Latin-1 letters to ASCII letters, such as 0xFC to 'u' and 0xC7 to 'C'. Every
     * other character outside 0x20..0x7E, including tabs and newlines, becomes '?', and the result
     * keeps the length of src.
     */
    public static String stripAccents(String src) {
        StringBuffer str = new StringBuffer(src);

        for (int i = 0; i < src.length(); i++) {
            char ch = src.charAt(i);

            switch (ch) {
                case 0x00c7:
                    ch = 'C';
                    break;

                case 0x00d0:
                    ch = 'G';
                    break;

                case 0x00d6:
                    ch = 'O';
                    break;

                case 0x00dc:
                    ch = 'U';
                    break;

                case 0x00dd:
                    ch = 'I';
                    break;

                case 0x00de:
                    ch = 'S';
                    break;

                case 0x00e7:
                    ch = 'c';
                    break;

                case 0x00f0:
                    ch = 'g';
                    break;

                case 0x00f6:
                    ch = 'o';
                    break;

                case 0x00fc:
                    ch = 'u';
                    break;

                case 0x00fd:
                    ch = 'i';
                    break;

                case 0x00fe:
                    ch = 's';
                    break;

                default:
                    if (ch < 0x20 || ch > 0x7e) {
                        ch = '?';
                    }
                    break;
            }

            str.setCharAt(i, ch);
        }

        return str.toString();
    }

    public static final void setChannel(int channel) {
        // Switching calls playMusic with 1 for the old channel and 2 for the new one. Selecting
        // the current channel again does nothing.
        if (channel != chosenA) {
            if (chosenA >= 0) {
                platform.playMusic(chosenA, 1);
            }
            chosenA = channel;
            platform.playMusic(channel, 2);
        }
    }

    /**
     * Two bytes, little-endian, sign-extended by the short cast: the bytes FE FF give -2.
     */
    private static final int readSignedShort() throws IOException {
        return (short) (reader.read() | (reader.read() << 8));
    }

    public static final void startSound(int idx) {
        platform.selectSprite(idx);
        
    }

    /**
     * Four bytes, little-endian: the bytes 10 00 00 00 give 16.
     */
    private static final int readInt() throws IOException {
        return (reader.read() | (reader.read() << 8) | (reader.read() << 16) | (reader.read() << 24));
    }

    static final int getChannelState(int idx) {
        return platform.getTextureSize(idx);
    }

    /**
     * Returns 0..255, or -1 at end of stream.
     */
    private static final int readUnsignedByte() throws IOException {
        int a = reader.read();
        return a != -1 ? a & 0xff : -1;
    }

    /**
     * Counts set bits over all 32 positions, so 11 (binary 1011) gives 3 and -1 gives 32.
     */
    public static int countBits(int bits) {
        int cnt = 0;

        for (int i = 0; i < 32; i++) {
            if (((1 << i) & bits) != 0) {
                cnt++;
            }
        }

        return cnt;
    }

    /**
     * Skips empty lines and lines starting with //, then returns null for "#" or the end of the
     * file. The rest is split on commas by StringTokenizer, so empty fields vanish.
     */
    private static final String[] readLineTokens() {
        String out;

        do {
            out = readLine();
        } while (out != null && (out.length() == 0 || out.startsWith("//")));	// skip empty and commented lines

        if (out == null || out.equals("#")) {
            return null;
        }

        StringTokenizer tokens = new StringTokenizer(out, ",");
        String[] args = new String[tokens.countTokens()];

        for (int i = 0; i < args.length; i++) {
            String tok = tokens.nextToken();
            // Only a token that both starts and ends with a quote is unquoted and has backslash-r
            // turned into CR; other tokens pass unchanged.
            if (tok.startsWith("\"") && tok.endsWith("\"")) {
                tok = tok.substring(1, tok.length() - 1);
                tok = tok.replace("\\r", "\r");
            }

            args[i] = tok;
        }

        return args;
    }

    /**
     * Returns the next double-quoted string, skipping any bytes before its opening quote, or ""
     * when the file ends first or a read throws. Inside the string, $ starts a label reference or
     * definition and // starts a comment; every result ends with the four characters "   Q".
     */
    private static String readScriptText() {
        String finalStr;

        try {
            StringBuffer str = new StringBuffer();
            StringBuffer key = new StringBuffer();
            String value;
            int ch;

            do {
                ch = readUnsignedByte();
            } while (ch != '\"' && ch != -1);
            
            if (ch == -1) return "";

            while ((ch = readUnsignedByte()) != '\"' && ch != -1) {
                // The byte after '$' picks the form: a backslash defines a label, '*' looks one up
                // and adds nothing when it is unknown, and anything else looks one up and falls
                // back to the name itself.
                if (ch == '$') {
                    key.setLength(0);

                    ch = readUnsignedByte();

                    // "\" defines a label: $\name$value$
                    if (ch == 0x5c) {
                        ch = readUnsignedByte();
                        while (ch != '$') {
                            key.append((char)ch);
                            ch = readUnsignedByte();
                        }
                        value = key.toString();
                        key.setLength(0);
                        // Value bytes up to 13, such as CR and LF, are stored as spaces. At the
                        // closing '$' the value is stored under the name and appended to the text,
                        // and the bytes up to one more '$' are discarded.
                        while (true) {
                            ch = readUnsignedByte();
                            if (ch == '$') {
                                String ev = key.toString();
                                labelTable.put(value, ev);
                                str.append(ev);
                                // Skip up to the next '$'.
                                do {
                                    ch = readUnsignedByte();
                                } while (ch != '$');
                                break;
                            } else if (ch > 13) {	// CR control
                                key.append((char)ch);
                            } else {
                                key.append((char)0x20); 
                            }
                        }
                        continue;
                    } else if (ch == '*') {
                        ch = readUnsignedByte();
                        while (ch != '$') {
                            key.append((char)ch);
                            ch = readUnsignedByte();
                        }
                        value = key.toString();
                        String ev = labelTable.get(value);
                        if (ev == null) {
                            ev = "UNKNOWN SCRIPT LABEL: " + value;
                            platform.playSound(ev);
                        } else {
                            str.append(ev);
                        }
                        ch = 0;
                        continue;
                    }
                    
                    while (ch != '$' && ch > 0) {
                        key.append((char)ch);
                        ch = readUnsignedByte();
                    }

                    value = key.toString();
                    String ev = labelTable.get(value);
                    // An unknown plain label keeps its name in the text and is reported through
                    // platform.playSound.
                    if (ev != null) {
                        str.append(ev);
                    } else {
                        str.append(value);
                        // MEMO: just show localize label name 
                        ev = "UNKNOWN SCRIPT LABEL: " + value;
                        platform.playSound(ev);
                    }

                } else if (ch != '/') {
                    // Bytes 11..31 become spaces, and bytes up to 10, such as LF, are dropped.
                    if(ch > 10) str.append((char)(ch < 0x20 ? 0x20 : ch));
                } else {

                    ch = readUnsignedByte();

                    // Code Comment
                    if (ch == '/') {
                        // A // comment runs to CR (13) or the end of the file; that CR is consumed
                        // and not kept.
                        while (ch != 13 && ch != -1) { // CR control
                            ch = readUnsignedByte();													
                        }
                        continue;
                    }

                    // A '/' that does not start a comment is kept together with the byte after it.
                    str.append((char)'/');
                    str.append((char)ch);
                }
            }

            str.append("   Q");
            finalStr = str.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            finalStr = "";
        }

        return finalStr;
        
    }

    /**
     * Returns a value in (0, 1]: 2029 is prime, so multiplying a non-zero state by 10 mod 2029
     * never gives 0, and the state stays in 1..2028. From 577 the next state is 5770 mod 2029 =
     * 1712, returned as 1712 / 2028 ≈ 0.844.
     */
    public static final float nextRandom() {
        if (randomSeed == 0) {
            randomSeed = 577;
        }

        randomSeed = randomSeed * 10 % 2029;
        return (float)randomSeed / 2028.0f;
    }

    /**
     * Works in three steps: the current language's .txt into stringTable, then en.txt into
     * englishText for other languages, then local.txt, whose lines before "#" link English strings
     * to translations and whose remaining content fills the text tables.
     */
    protected static final void loadLocalizedText() {
        String str;
        int count = 0;

        try {
            openFile(Renderer.language + ".txt");

            boolean unicode = false;

            // A leading 0xFEFF marks UTF-16 little-endian text, which is read with
            // readUnicodeLine; otherwise the byte readers are used.
            if (readUnsignedShort() == 0xFEFF) unicode = true;
            str = unicode ? readUnicodeLine() : readScriptLine();

            while (str != null) {
                str = str.replace("\\r", "\r");
                // count ends as the number of lines read, with line n at index n - 1; at most 2048
                // fit.
                stringTable[count++] = str;
                str = unicode ? readUnicodeLine() : readEscapedLine();
            }
            closeReader();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!Renderer.language.equals("en")) {
            // Print characters missing from the extended charset.
            for (int uc = 0; uc < missingChars.size; uc++) {
                System.out.print(missingChars.keyAt(uc));
                System.out.print(";");
            }
            
            // englishText takes exactly count lines from en.txt, so index i holds the English text
            // for localized line i.
            englishText = new String[count];
            openFile("en.txt");
            for (int i = 0; i < count; i++) {
                englishText[i] = readEscapedLine();
            }
            englishText[0] = "";

            closeReader();
        }

        openFile("local.txt");
        do {
            str = readScriptLine();
            // Reading stops at the first "#" line; the tables after it are read in a fixed order
            // that must match local.txt, and the method returns from inside the loop.
            if (str.equals("#")) {
                try {
                    // Read the tables that follow the "#" line.
                    textBank = readBlockTable();
                    textSet = readBlockList();
                    lookupTable = readStringList();
                    setA = readBlockList();
                    tableA = readStringList();
                    tableB = readStringList();
                    tableC = readStringList();
                    setB = readBlockList();
                    tableD = readStringList();

                    closeReader();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            if (englishText != null) {
                // Map English keys with custom translations indexed by 1.
                int dash = str.indexOf('-');
                // A line "5-7" relinks indices 4 to 6, and "5-?" runs from index 4 to the last
                // localized line.
                int from = Integer.parseInt(str.substring(0, dash)) - 1;
                str = str.substring(dash + 1);
                int to = str.equals("?")
                        ? count - 1
                        : Integer.parseInt(str) - 1;

                while (from <= to) {
                    // Link strings by key and replace the English value with translation
                    Symbol sl = Symbol.intern(englishText[from]);
                    // Update symbol with override value
                    sl.display = stringTable[from];
                    from++;
                }
            }

        } while (true);
    }

    /**
     * Reads main.txt through readLineTokens. The first character of each line's first token
     * selects the record type, and lines with other first characters are ignored; afterwards every
     * tune field is set from the collected $ parameters.
     */
    protected static final void loadConfig() {
        String[] args;

        // Initialize configuration counter
        paramCount = 0;

        openFile("main.txt");

        while (true) {
            // Read the line and tokenize
            args = readLineTokens();
            if (args == null) break;

            switch (args[0].charAt(0)) {
                case '$':  // Parameter list
                    // $NAME,value stores NAME without the '$' and value as a float, so
                    // $BLOCK_DELAY,12 is later found by lookupParam as 12.0.
                    paramNames[paramCount] = args[0].substring(1);
                    paramValues[paramCount] = Float.parseFloat(args[1]);
                    paramCount++;
                    break;
                case 'M':  // Character move data
                    // M<n> is followed by n groups of card lines, each group ended by a "#" line;
                    // a group may hold at most 50 cards.
                    int size = Integer.parseInt(args[0].substring(1));
                    Game.deck = new Card[size][];

                    for (int i = 0; i < size; i++) {
                        int index = 0;
                        args = readLineTokens();
                        while (args != null) {
                            // args[0] is interned and the card takes that Symbol's display text as
                            // it stands when loadConfig runs; args[5] is looked up in
                            // Game.stateNames.
                            Card card = new Card(Symbol.intern(args[0]).display, args[1], args[2], args[3], args[4], indexOfString(args[5], Game.stateNames, Game.stateNames.length));

                            if (args.length > 6) {
                                card.parseFlags(args[6]);
                            }

                            if (args.length > 7) {
                                card.score = Float.parseFloat(args[7]);
                            }

                            scratchObjects[index] = card;
                            args = readLineTokens();
                            index++;
                        }
                        // Each deck row gets one extra slot, left null after the last card, to
                        // mark its end.
                        Game.deck[i] = new Card[index + 1];
                        System.arraycopy(scratchObjects, 0, Game.deck[i], 0, index);
                        Game.deck[i][index] = null;
                    }
                    break;
                case 'P':
                    // Stage data initialization
                    size = Integer.parseInt(args[0].substring(1));
                    Game.snapshots = new Snapshot[size];
                    for (int i = 0; i < size; i++) {
                        args = readLineTokens();
                        Game.snapshots[i] = new Snapshot(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                            Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]), Float.parseFloat(args[6]),
                            Float.parseFloat(args[7]), Float.parseFloat(args[8]));
                    }
                    break;
            }
        }

        closeReader();
        // Apply the parsed config values.
        {            
            // Each tune field is set from one parameter by name. A name missing from main.txt
            // gives 0, and int fields truncate toward zero, so 12.7 becomes 12.
            Game.tune0 = (int) lookupParam("CLOSE_DIST"); 
            Game.tune1 = (int) lookupParam("COLL_Y_DIFF");
            Game.tune2= lookupParam("FREE_CANCEL_ENERGY");
            Game.tune3= lookupParam("RECOVERY_ENERGY");
            Game.tune4= lookupParam("LAST_CHANCE_ENERGY");
            Game.tune5= lookupParam("PLFADE_SPEED");
            Game.tune6= lookupParam("THROW_PW_GAIN");
            Game.tune7= lookupParam("RECOVERY_RATIO");
            Game.tune9= (int) lookupParam("STANDUP_INV_COUNT");
            Game.tune10= (int) lookupParam("SAFEFALL_INV_COUNT");
            Game.tune11= (int) lookupParam("THROW_INV_COUNT");
            Game.tune12= (int) lookupParam("DASH_INV_COUNT");
            Game.tune13= (int) lookupParam("WAKEUP_INV_COUNT");
            Game.tune14= (int) lookupParam("MEDITATE_START_UP_FRAMES");
            Game.tune15= (int) lookupParam("POWER_INV_COUNT");
            Game.tune16= (int) lookupParam("THROW_ESCAPE_FRAMES");
            Game.tune17= (int) lookupParam("BLOCK_FRAMES");
            Game.tune18= (int) lookupParam("BLOCK_INV_COUNT");
            Game.tune19= (int) lookupParam("TAUNT_THRESHOLD_FRAMES");
            Game.tune20= (int) lookupParam("TAUNT_DASH_CANCEL_FRAMES");
            Game.tune21= lookupParam("RECOVERY_POWER_MODIFIER");
            Game.tune22= lookupParam("PW_RECOVERY_POWER_MODIFIER");
            Game.tune23= lookupParam("KNOCKED_DOWN_POWER_MODIFIER");
            Game.tune32= (int) lookupParam("FURY_HITS");
            Game.tune33= (int) lookupParam("FURY_EVERY");
            Game.tune34= lookupParam("HIT_POWER_LOSS_SL");
            Game.tune35= lookupParam("HIT_POWER_LOSS_BS");
            Game.tune36= lookupParam("HIT_POWER_LOSS_K");
            Game.tune37= lookupParam("HIT_POWER_LOSS_DK");
            Game.tune38= lookupParam("CANCEL_POWER_LOSS");
            Game.tune39= lookupParam("PWCANCEL_POWER_LOSS");
            Game.tune40= lookupParam("PWRECOVERY_POWER_LOSS");
            Game.tune41= lookupParam("MIN_POWER");
            Game.tune42= (int) lookupParam("MAX_BLOCK_DAMAGE");
            Game.tune44= lookupParam("BLOCK_DAMAGE_MODIFIER");
            Game.tune46= (int) lookupParam("BLOCK_DELAY");
            Game.tune47= lookupParam("BLOCK_HEAL");
            Game.tune48= lookupParam("THROW_RANGE");
            Game.tune49= lookupParam("SHAKE_VAL");
            Game.tune50= lookupParam("KEYDELAY");
            Game.tune51= lookupParam("HOLDBACK_DELAY");
            Game.tune52= lookupParam("KEYDELAY_1ST");
            Game.tune53= lookupParam("KEYDELAY_PRESS");
            Game.tune54= lookupParam("KEYDELAY_PRESS_EASY");
            Game.tune55= lookupParam("THROW_ESC_DLY");
            Game.tune24= lookupParam("PE_PW_MIN");
            Game.tune25= lookupParam("PE_PW_MULTI");
            Game.tune26= lookupParam("PE_GAIN");
            Game.tune27= lookupParam("PE_HIT_MODIFIER");
            Game.tune28= lookupParam("PE_GUARD_MODIFIER");
            Game.tune29= lookupParam("PE_FURY_MODIFIER");
            Game.tune30= lookupParam("PE_EATER_MODIFIER");
            Game.tune31= lookupParam("PE_EATER_GUARD");
            Game.tune8= lookupParam("FURY_ESCAPE_PWRATIO");
        }
    }
}

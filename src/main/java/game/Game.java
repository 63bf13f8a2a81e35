/*
 * Holds the process-wide state for a fighting game's front end: static settings, lookup tables,
 * chat channels, a modal prompt, a pool of script-driven sprites and one save-state buffer, plus
 * the instance fields of the shared session record `player`. Prompts are opened by setStatusText
 * or setPrompt, drawn and counted down each frame by renderFrame, and closed by handleTouch, which
 * hands the chosen code to applyMenuAction (or to Billing for low codes). Chat lines go through
 * appendChatLine and selectMessageChannel into parallel per-channel arrays that addLogChannel
 * grows and resetState compacts. Sprites claim entries of spriteSlots through spawnObject or
 * spawnSprite, are stepped by updateSprites, and are written and restored by saveState and
 * loadState, which must read back in exactly the order they write.
 */
package game;

import app.archive.Achievement;
import app.archive.BinaryBuffer;
import app.archive.PackedBlock;
import app.archive.Packet;
import app.archive.StringTable;
import app.archive.StringTableBank;
import app.archive.StringTableSet;
import app.archive.Symbol;
import app.archive.TelemetryReport;
import app.client.GameClient;

import java.util.Arrays;
import java.util.Vector;

/**
 * Nearly every member is static. The instance fields are reached through the static field player,
 * which the static methods here use as their session record instead of taking an instance as a
 * parameter.
 */
public class Game {
    public static boolean sceneChanged;
    public static int menuState;
    public static int inputMode;
    public static String chatTarget;
    /**
     * Set to 400 by appendChatLine. renderFrame counts it down one per frame only while menuState
     * is 2, and closes the menu and text entry when it reaches zero.
     */
    public static int messageTimer;
    /**
     * Index into logChannels of the channel shown as selected. appendChatLine and
     * selectMessageChannel move it, and resetState remaps it when empty channels are removed.
     */
    public static int selectedSlot;
    /**
     * Running count of lines that buildMenu has written into menuItems.values.
     */
    public static int menuCount;
    static PlayerState leftFighter;
    static PlayerState rightFighter;
    static boolean pauseRequested;
    static PlayerState actorFighter;
    static PlayerState opponentFighter;
    static PlayerState focusPlayer;
    static PlayerState currentPlayer;
    static PlayerState opponent;
    /**
     * True for the first 2 of every 4 units of blinkPhase. With timeScale 1 that is 2 frames on,
     * then 2 frames off.
     */
    static boolean blinkOn;
    static boolean flashA;
    static boolean flashB;
    static float phaseA;
    static float phaseB;
    /**
     * Message shown in the status box. Null means there is no prompt, and renderFrame stops
     * lowering promptTimer.
     */
    public static String promptText;
    /**
     * checkRatingPrompt compares this against 14400 and 54000 and sets it back to 0 whenever it
     * opens a prompt.
     */
    public static long idleTicks;
    /**
     * Incremented once per renderFrame. pulse treats each increment as 16.666 ms, and the
     * connecting icon takes its animation frame from it.
     */
    public static long frameCounter;
    /**
     * Set true at the start of each renderFrame and cleared by whatever fills the status area that
     * frame, so the text-entry box is drawn only when nothing else claimed that space.
     */
    static boolean promptPending;
    /**
     * Lowered by 17 each frame while promptText is set. A mode-0 prompt can be dismissed in
     * handleTouch only once this is zero or below. setPrompt sets it to -1 because choice prompts
     * do not use it.
     */
    static int promptTimer;
    /**
     * For a timed message this is the code run when it is dismissed. For a two-choice prompt it is
     * the base code, and choice i runs promptAction + i.
     */
    public static int promptAction;
    public static int replaySeed;
    /**
     * 0 selects a timed message closed by any input, and 1 selects a two-choice prompt opened by
     * setPrompt.
     */
    public static int promptMode;
    /**
     * Index 0 or 1 of the highlighted choice. Toggled with XOR 1, so it flips between the two
     * buttons.
     */
    public static int selectedChoice;
    /**
     * Frames left before the choice buttons are drawn. Until it reaches 0, handleTouch ignores all
     * input for a choice prompt.
     */
    public static int choiceTimer;
    /**
     * renderFrame treats the value 1 as a one-line chat entry, and any value with a bit of 24 set
     * (8 or 16) as masked input.
     */
    public static int inputFlags;
    public static int spareCount;
    static Card[][] deck;
    static StringTableBank textBank;
    static StringTableSet textSet;
    public static StringTable lookupTable;
    static Snapshot[] snapshots;
    public static boolean quickMode;
    public static boolean noIntro;
    public static boolean pauseLatched;
    public static String versionLabel;
    public static boolean debugOverlay;
    static StringTableSet setA;
    static StringTable tableA;
    static StringTable tableB;
    static StringTable tableC;
    static StringTableSet setB;
    static StringTable tableD;
    /**
     * Rebuilt from scratch on every renderFrame, so it only holds text for the frame being drawn.
     */
    public static boolean stopRequested = false;
    public static boolean showHud = false;
    public static float timeScale = 1.0F;
    public static StringBuffer statusText = new StringBuffer();
    /**
     * Created while the class is being initialized, before the static fields declared below it get
     * their values. That is why resetTextState, called from the constructor, must check player for
     * null.
     */
    public static Game player = new Game();
    /**
     * Advances by timeScale each frame. blinkOn and the text cursor blink are both derived from
     * it.
     */
    static float blinkPhase = 0.0F;
    /**
     * Output of pulse(500.0F), refreshed every frame. Always between 0 and 1.
     */
    static float pulseSlow = 0.0F;
    /**
     * Output of pulse(1000.0F), refreshed every frame. Used as the alpha of pulsing text.
     */
    static float pulseFast = 0.0F;
    /**
     * logSet, logFlags, logChannels and messageCounts are parallel arrays indexed by channel.
     * addLogChannel and resetState replace all four together, so an index stays valid across them.
     */
    public static StringTableSet logSet = new StringTableSet(6);
    /**
     * Set to 1 when a message from someone else arrives while menuState is 1, and cleared to 0
     * when that channel is selected.
     */
    public static int[] logFlags = new int[6];
    /**
     * Channel names. A null entry is a free position that addLogChannel reuses before it grows the
     * arrays.
     */
    public static StringTable logChannels = new StringTable(6);
    /**
     * Number of lines stored in each channel's table. It tops out at 100: appendChatLine then
     * shifts the table instead of counting further.
     */
    public static int[] messageCounts = new int[6];
    /**
     * Holds up to 100 lines written by buildMenu.
     */
    public static StringTable menuItems = new StringTable(100);
    public static int menuBase = 0;
    public static int cursor;
    public static boolean inputReady;
    public static boolean forceInput;
    public static int targetIndex;
    public static int activeIndex;
    public static boolean cutscene;
    public static boolean skippable;
    /**
     * The two fighters. A PlayerState's mapWidth is used as its index here, so players[1 -
     * mapWidth] is its opponent.
     */
    public static PlayerState[] players = new PlayerState[2];
    protected static int chosenA = -1;
    protected static int chosenB = -1;
    /**
     * Each entry is {x, y, width, height} of one choice button in the 320x240 screen space.
     * handleTouch hit-tests around the centre x + width / 2, y + height / 2, and renderFrame draws
     * the buttons at these rectangles.
     */
    private static final float[][] choiceRects = {{92.0F, 126.0F, 50.0F, 30.0F}, {172.0F, 126.0F, 50.0F, 30.0F}};
    /**
     * The static block fills objectSlots, spriteSlots and saveBuffer before first use.
     */
    public static Frame[] objectSlots;
    /**
     * Pool of 100 sprite nodes. An entry whose text is null is free and may be reused by
     * spawnObject or spawnSprite.
     */
    static Node[] spriteSlots;
    /**
     * The single save-state buffer. Each saveState overwrites it from position 0, and loadState
     * restores the last state saved.
     */
    public static BinaryBuffer saveBuffer;
    public static final float focalLength;
    public static final float fovDegrees;
    /**
     * 72 entries, the same length as stateCodes.
     */
    static final String[] stateNames = new String[]
            {
                    "STAND", "WALK_FORW", "DUCK", "JUMP", "JUMP_REST", "CHANGE_WAY", "LOOK", "POW_UP", "DEATH",
                    "BLOCK", "STUNNED", "WIN", "DASH", "STUNNED_ST", "BEGINNING", "THROW", "SL", "BS",
                    "K", "BK", "D_SL", "D_BS", "D_K", "D_BK", "A_SL", "A_BS", "A_K", "A_BK",
                    "PW1", "PW2", "PW3", "PW4", "MEGA",
                    "SP_1", "SP_2", "SP_3", "SP_4", "SP_5", "SP_6", "SP_7", "SP_8", "SP_9",
                    "SPRITE_1", "SPRITE_2", "SPRITE_3", "SPRITE_4", "SPRITE_5", "SPRITE_6", "SPRITE_7", "SPRITE_8", "SPRITE_9",
                    "NONE", "NONE2",
                    "PAIN_STAND", "DAMAGE", "FALL", "STAND_UP", "SAFE_FALL", "LIE",
                    "GUARD", "UNSAFE_FALL", "TIME_UP", "SHORT_FALL",
                    "DEAD", "TAG", "BREAKER", "WAKEUP", "FALL_BACK",
                    "DRAW", "WALK_BACK", "TORSO_ATTACK", "THROW_ESCAPE"
            };

    static final String[] stateCodes = new String[]
            {
                    "ST", "WF", "D", "J", "JUMP_REST", "CHANGE_WAY", "LOOK", "MEDITATE", "DEATH",
                    "BL", "STUNNED", "WIN", "DS", "STUNNED_ST", "BEGINNING", "TH",
                    "SL", "BS", "K", "POW", "DSL", "DBS", "DK", "DBK",
                    "ASL", "ABS", "AK", "ABK",
                    "P1", "P2", "P3", "P4", "P5", "S1", "S2", "S3", "S4", "S5", "S6", "S7", "S8", "S9",
                    "SP1", "SP2", "SP3", "SP4", "SP5", "SP6", "SP7", "SP8", "SP9",
                    "NONE", "NONE2",
                    "PAIN_STAND", "DMG", "FALL", "SUP", "SAFE_FALL", "LIE",
                    "GRD", "UNSAFE_FALL", "TIME_UP", "SHORT_FALL",
                    "DEAD", "TAG", "BRK", "WU", "FALL_BACK",
                    "DRAW", "WB", "OH", "ESC"
            };

    static int tune0 = 32;
    static int tune1 = 40;
    static float tune2 = 16.0F;
    static float tune3 = 24.0F;
    static float tune4 = -4.0F;
    static float tune5 = 0.04F;
    static float tune6 = 3.0F;
    static float tune7 = 0.35F;
    static float tune8 = 0.08F;
    static int tune9 = 5;
    static int tune10 = 3;
    static int tune11 = 64;
    static int tune12 = 7;
    static int tune13 = 18;
    static int tune14 = 15;
    static int tune15 = 4;
    static int tune16 = 7;
    static int tune17 = 20;
    static int tune18 = 7;
    static int tune19 = 3;
    static int tune20 = 20;
    static float tune21 = 0.33F;
    static float tune22 = 0.9F;
    static float tune23 = 0.33F;
    static float tune24 = 0.1F;
    static float tune25 = 1.5F;
    static float tune26 = 0.6F;
    static float tune27 = 1.0F;
    static float tune28 = 0.5F;
    static float tune29 = 2.5F;
    static float tune30 = 0.5F;
    static float tune31 = 0.5F;
    static int tune32 = 3;
    static int tune33 = 3;
    static float tune34 = 0.04F;
    static float tune35 = 0.05F;
    static float tune36 = 0.08F;
    static float tune37 = 0.1F;
    static float tune38 = 0.075F;
    static float tune39 = 0.2F;
    static float tune40 = 0.1F;
    static float tune41 = 0.1F;
    static int tune42 = 4;
    static int tune43 = 40;
    static float tune44 = 0.1F;
    static int tune45 = 900;
    static int tune46 = 5;
    static float tune47 = 1.0F;
    static float tune48 = 50.0F;
    static float tune49 = 2.0F;
    static float tune50 = 12.0F;
    static float tune51 = 20.0F;
    static float tune52 = 8.0F;
    static float tune53 = 1.0F;
    static float tune54 = 5.0F;
    static float tune55 = 7.0F;
    /**
     * Eleven rows of differing length. The row count matches the eleven entries of abilityCodes
     * and the value of abilityCount.
     */
    public static final int[][] abilityIds = {new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 200, 201, 202, 203, 204}, new int[]{1, 2, 3, 4, 10, 11, 12, 13, 20, 21, 30, 31, 40, 41, 42, 50, 51, 60, 61, 70, 71, 80, 81, 90, 91, 100, 101, 102}, new int[]{1, 2, 3, 4, 10, 11, 12, 21, 30, 42, 50, 51, 52, 80, 81, 100, 102, 103}, new int[]{1, 2, 3, 4, 10, 11, 12, 13, 20, 21, 30, 31, 40, 41, 42, 43, 50, 51, 52, 53, 54, 55, 56, 57, 60, 61, 70, 71, 80, 81, 90, 91, 100, 101, 102, 103, 110, 111, 112}, new int[]{1, 2, 3, 4, 10, 11, 12, 13, 20, 21, 30, 31, 40, 41, 50, 51, 52, 53, 54, 60, 61, 70, 71, 80, 81, 90, 91, 92, 100, 101, 102, 103, 104, 105, 106}, new int[]{1, 2, 3, 4, 10, 11, 12, 13, 20, 21, 30, 31, 40, 41, 42, 50, 51, 52, 53, 54, 60, 61, 70, 71, 80, 81, 90, 91, 92, 93, 100, 101, 102, 103, 104}, new int[]{1, 2, 3, 4, 10, 11, 12, 13, 20, 21, 30, 31, 32, 40, 41, 42, 50, 51, 52, 53, 54, 55, 56, 57, 60, 61, 70, 71, 80, 81, 90, 91}, new int[]{1, 2, 3, 4, 10, 11, 12, 13, 20, 21, 30, 31, 40, 41, 42, 50, 51, 52, 53, 54, 60, 61, 70, 71, 80, 81, 90, 91, 92, 93, 100, 101, 102, 103, 104}, new int[]{1, 2, 3, 4, 10, 11, 12, 13, 20, 21, 30, 31, 32, 40, 41, 42, 50, 51, 52, 53, 54, 60, 61, 70, 71, 80, 81, 90, 91, 92, 93, 100, 101, 102, 103}, new int[]{1, 2, 3, 4, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 53, 54, 60, 61, 70, 71, 80, 81, 90, 91, 92, 93, 100, 101, 102, 103, 104}, new int[]{1, 2, 3, 4, 10, 11, 12, 13, 20, 31, 41, 42, 50, 52, 60, 61, 70, 71, 80, 81, 90, 91, 101, 102, 104}};
    public static final String[] abilityCodes = {"A", "E", "K", "B", "S", "D", "N", "R", "J", "L", "M"};
    public static int abilityCount = 11;
    /**
     * The per-character arrays from here to characterFlags each have 10 entries, indexed 0 to 9 as
     * isCharacterUnlocked checks.
     */
    public static final int[] abilityCosts = {4, 10, 2, 6, 8, 9, 5, 6, 3, 10};
    public static final int[] requiredLevels = {0, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] unlockRequirements = {1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    public static boolean debugUnlocked = false;
    /**
     * A nonzero entry lets isCharacterUnlocked unlock a character whose requirement is 0 without
     * looking up an achievement.
     */
    public static int[] unlockProgress = new int[10];
    public static final int[] defaultCharacters = {7, 5, 4, 6, -1, -1, -1, -1, -1, -1};
    public static final String[] characterNames = {"efe", "kanae", "brandon", "shin", "duke", "nagashapa", "rungard", "jaman", "alp", "mirei"};
    public static final String[] characterDisplayNames = {"EFE", "KANAE", "BRANDON", "SHIN", "ANDRE", "NAGASHAPA", "RUNGARD", "JAMAN", "ALPEREN", "MIREI"};
    public static final boolean[] characterFlags = {false, true, false, false, false, true, false, false, false, true};
    /**
     * The static block creates banks only at positions 3, 4 and 7. The other positions start null.
     */
    static StringTableBank[] textBanks = new StringTableBank[8];
    static String[][] menuLabelsA = new String[10][5];
    static String[][] menuLabelsB = new String[10][5];
    public static int[] characterWins = new int[10];
    static int[] stageSizes = {2, 2, 2, 2, 3, 3, 2, 3, 2, 2, 2, 2};
    /**
     * getBarColor picks a row with chosenSlots and walks it with chosenCounts, wrapping by the row
     * length, which is 4 or 5 here.
     */
    static final int[][] comboLookup = {
            new int[]{0, 1280, 1792, 3072}, new int[]{0, 1792, 2560, 3072}, new int[]{0, 2560, 2048, 3072}, new int[]{0, 1792, 2304, 3072}, new int[]{0, 2560, 2048, 3072}, new int[]{0, 1280, 1792, 2560, 3072}, new int[]{0, 2560, 2048, 3072},
            new int[]{0, 2304, 1792, 1280, 3072}, new int[]{0, 1280, 1792, 2304, 3072}, new int[]{0, 2304, 1536, 3072}
    };
    static final Snapshot defaultSnapshot = new Snapshot(6, 6, 10, 10, 2, 1.3F, 0.8F, 0.5F, 100.0F);
    static Symbol[] colorBiasOptions = new Symbol[]{Symbol.intern("Color Bias 1"), Symbol.intern("Color Bias 2"), Symbol.intern("Color Bias 3"), Symbol.intern("Color Bias 4"), Symbol.intern("Contrass"), Symbol.intern("Saturation")};
    static final int[][] portraitRects = {new int[]{10, 20, 228, 266}, new int[]{262, 114, 254, 184}, new int[]{520, 50, 260, 240}, new int[]{300, 300, 270, 225}, new int[]{782, 68, 220, 314}, new int[]{26, 305, 250, 195}, new int[]{30, 505, 170, 290}, new int[]{195, 565, 350, 245}, new int[]{585, 435, 190, 295}, new int[]{25, 848, 238, 120}};
    /**
     * Ten groups of four rectangles. The last rectangle in each group covers the full 1024x768
     * area.
     */
    static final int[][][] stageRects = {new int[][]{new int[]{210, 300, 320, 240}, new int[]{505, 217, 320, 240}, new int[]{328, 115, 320, 240}, new int[]{0, 0, 1024, 768}}, new int[][]{new int[]{220, 400, 320, 240}, new int[]{370, 224, 320, 240}, new int[]{370, 92, 320, 240}, new int[]{0, 0, 1024, 768}}, new int[][]{new int[]{590, 270, 320, 240}, new int[]{344, 256, 320, 240}, new int[]{406, 74, 320, 240}, new int[]{0, 0, 1024, 768}}, new int[][]{new int[]{43, 764, 320, 240}, new int[]{235, 458, 320, 240}, new int[]{367, 128, 320, 240}, new int[]{0, 0, 1024, 768}}, new int[][]{new int[]{353, 500, 320, 240}, new int[]{607, 257, 320, 240}, new int[]{368, 88, 320, 240}, new int[]{0, 0, 1024, 768}}, new int[][]{new int[]{128, 542, 320, 240}, new int[]{410, 380, 320, 240}, new int[]{460, 200, 320, 240}, new int[]{0, 0, 1024, 768}}, new int[][]{new int[]{628, 571, 320, 240}, new int[]{316, 55, 320, 240}, new int[]{446, 247, 320, 240}, new int[]{0, 0, 1024, 768}}, new int[][]{new int[]{20, 343, 320, 240}, new int[]{704, 434, 320, 240}, new int[]{330, 110, 320, 240}, new int[]{0, 0, 1024, 768}}, new int[][]{new int[]{95, 418, 320, 240}, new int[]{532, 83, 320, 240}, new int[]{266, 95, 320, 240}, new int[]{0, 0, 1024, 768}}, new int[][]{new int[]{451, 311, 320, 240}, new int[]{316, 218, 320, 240}, new int[]{410, 41, 320, 240}, new int[]{0, 0, 1024, 768}}
    };
    static final String[] fontCodes = {"K", "L", "M", "N"};
    static Symbol[] statNames = new Symbol[]{Symbol.intern("Strength"), Symbol.intern("Armour"), Symbol.intern("Energy"), Symbol.intern("Soul Factor")};
    static Symbol[] skillOptions = new Symbol[]{Symbol.intern("Level +30"), Symbol.intern("Counter +%5"), Symbol.intern("Counter +%10"), Symbol.intern("Counter +%15"), Symbol.intern("Life Steal"), Symbol.intern("Fast Learner"), Symbol.intern("Roll the Dice Again"), Symbol.intern("Child of Sun"), Symbol.intern("Vampire"), Symbol.intern("Berserk"), Symbol.intern("Boss Hunter"), Symbol.intern("Shocker"), Symbol.intern("Block Master"), Symbol.intern("Credit +1")};
    static Symbol[] skillDescriptions = new Symbol[]{Symbol.intern("Gain 30 Level experience immediately and skip next boss fight."), Symbol.intern(""), Symbol.intern(""), Symbol.intern(""), Symbol.intern("Heal as much as some portion of the damage you dealt to your opponents."), Symbol.intern("Gain %50 more experience with each blow."), Symbol.intern(""), Symbol.intern("Gain 'Apollo Boss' Powers! But lose %25 of all your stats."), Symbol.intern("Heal same amount of damage you dealt to your opponents!"), Symbol.intern("Get a Max Power meter and gain healing and movement speed bonus when your health falls below %25."), Symbol.intern("Tone down Bosses' abilities like healing rate, total armour hits..."), Symbol.intern("With %50 chance your initial normal attack is registered as a Counter Hit!"), Symbol.intern("Blocking becomes easier and Power Blocks cost no Power Bar energy."), Symbol.intern("")};
    static final int[][][] skillTriggers = {new int[][]{new int[]{0, 1}, new int[]{1, 1}, new int[]{2, 1}, new int[]{3, 1}}, new int[][]{new int[]{0, 1}, new int[]{1, 1}, new int[]{2, 1}, new int[]{3, 1}, new int[]{0, 2}}, new int[][]{new int[]{0, 2}, new int[]{1, 2}, new int[]{2, 1}, new int[]{3, 1}, new int[]{3, 2}, new int[]{0, 1}, new int[]{1, 1}}, new int[][]{new int[]{0, 1}, new int[]{1, 1}, new int[]{2, 2}, new int[]{3, 2}, new int[]{0, 2}, new int[]{1, 2}}, new int[][]{new int[]{0, 2}, new int[]{1, 2}, new int[]{2, 2}, new int[]{3, 2}}, new int[][]{new int[]{0, 2}, new int[]{1, 2}, new int[]{2, 2}, new int[]{3, 2}, new int[]{0, 3}, new int[]{1, 3}}, new int[][]{new int[]{0, 2}, new int[]{1, 2}, new int[]{2, 2}, new int[]{3, 2}, new int[]{0, 1}, new int[]{1, 1}, new int[]{2, 1}, new int[]{3, 1}}};
    static final int[][][] comboTriggers = {new int[][]{new int[]{100, 0}, new int[]{100, 0}, new int[]{101, 0}, new int[]{105, 0}, new int[]{106, 0}}, new int[][]{new int[]{100, 0}, new int[]{100, 0}, new int[]{101, 0}, new int[]{104, 0}, new int[]{105, 0}, new int[]{106, 0}, new int[]{106, 0}}, new int[][]{new int[]{112, 0}, new int[]{100, 0}, new int[]{101, 0}, new int[]{102, 0}, new int[]{104, 0}, new int[]{109, 0}, new int[]{105, 0}, new int[]{110, 0}, new int[]{106, 0}}, new int[][]{new int[]{111, 0}, new int[]{112, 0}, new int[]{101, 0}, new int[]{102, 0}, new int[]{102, 0}, new int[]{109, 0}, new int[]{104, 0}, new int[]{105, 0}, new int[]{110, 0}, new int[]{106, 0}}, new int[][]{new int[]{112, 0}, new int[]{111, 0}, new int[]{101, 0}, new int[]{102, 0}, new int[]{103, 0}, new int[]{104, 0}, new int[]{109, 0}, new int[]{105, 0}, new int[]{110, 0}, new int[]{106, 0}}, new int[][]{new int[]{112, 0}, new int[]{111, 0}, new int[]{101, 0}, new int[]{102, 0}, new int[]{103, 0}, new int[]{104, 0}, new int[]{109, 0}, new int[]{105, 0}, new int[]{110, 0}, new int[]{106, 0}}, new int[][]{new int[]{108, 0}, new int[]{107, 0}, new int[]{101, 0}, new int[]{102, 0}, new int[]{103, 0}, new int[]{109, 0}, new int[]{105, 0}, new int[]{111, 0}, new int[]{112, 0}, new int[]{110, 0}, new int[]{106, 0}}};
    static final int[] tagIds = new int[]{0, 107, 108, 113};
    static Symbol[] bossNames = {Symbol.intern(""), Symbol.intern("SHADOW BOSS"), Symbol.intern("APOLLO BOSS"), Symbol.intern("DEMONIC BOSS"), Symbol.intern("ANGELIC BOSS"), Symbol.intern("GOD"), Symbol.intern("TITAN")};
    static final float[][] bossScales = {new float[]{1.0F, 0.9F, 1.0F}, new float[]{1.15F, 0.7F, 1.5F}, new float[]{1.3F, 0.65F, 1.5F}, new float[]{1.45F, 0.6F, 1.5F}, new float[]{1.55F, 0.55F, 1.6F}, new float[]{1.65F, 0.5F, 1.75F}};
    public static final int[] stageTimes = new int[]{0, 0, 0, 0, 360, 260, 460, 560, 600, 780};
    /**
     * Sixty rows in six groups of ten by the second column (1 to 6). Each group holds every
     * first-column value 0 to 9 exactly once, and always ends with 9 and 8, whose third column is
     * -1.
     */
    static final int[][] moveTable = {
            new int[]{2, 1, -1, 0}, new int[]{6, 1, -1, 0}, new int[]{7, 1, -1, 0}, new int[]{4, 1, -1, 0}, new int[]{3, 1, -1, 0},
            new int[]{5, 1, -1, 0}, new int[]{0, 1, -1, 0}, new int[]{1, 1, -1, 1}, new int[]{9, 1, -1, 0}, new int[]{8, 1, -1, 0},
            new int[]{6, 2, 0, 0}, new int[]{0, 2, -1, 0}, new int[]{5, 2, 1, 0}, new int[]{2, 2, 1, 0}, new int[]{7, 2, 0, 1},
            new int[]{1, 2, -1, 0}, new int[]{3, 2, -1, 1}, new int[]{4, 2, 1, 0}, new int[]{9, 2, -1, 0}, new int[]{8, 2, -1, 0},
            new int[]{0, 3, 0, 0}, new int[]{4, 3, 0, 0}, new int[]{6, 3, 0, 1}, new int[]{2, 3, 0, 0}, new int[]{3, 3, -1, 0},
            new int[]{5, 3, 1, 0}, new int[]{1, 3, -1, 0}, new int[]{7, 3, 0, 0}, new int[]{9, 3, -1, 0}, new int[]{8, 3, -1, 1},
            new int[]{4, 4, 0, 0}, new int[]{7, 4, 1, 0}, new int[]{0, 4, 1, 1}, new int[]{6, 4, 1, 0}, new int[]{2, 4, 0, 1},
            new int[]{5, 4, 1, 0}, new int[]{3, 4, -1, 0}, new int[]{1, 4, -1, 2}, new int[]{9, 4, -1, 0}, new int[]{8, 4, -1, 0},
            new int[]{3, 5, -1, 0}, new int[]{2, 5, 0, 0}, new int[]{4, 5, 0, 0}, new int[]{0, 5, 0, 1}, new int[]{6, 5, 0, 0},
            new int[]{5, 5, 1, 2}, new int[]{7, 5, 0, 1}, new int[]{1, 5, -1, 0}, new int[]{9, 5, -1, 0}, new int[]{8, 5, -1, 0},
            new int[]{2, 6, 0, 1}, new int[]{4, 6, 0, 0}, new int[]{6, 6, 0, 1}, new int[]{3, 6, -1, 0}, new int[]{5, 6, 1, 0},
            new int[]{7, 6, 0, 1}, new int[]{0, 6, 0, 1}, new int[]{1, 6, -1, 0}, new int[]{9, 6, -1, 1}, new int[]{8, 6, -1, 2}
    };
    static final int[][] hitboxOffsetsA = {new int[]{-80, 20}, new int[]{-80, 25}, new int[]{-80, 20}, new int[]{-80, 20}, new int[]{-70, 20}, new int[]{-70, 20}, new int[]{-80, 0}, new int[]{-70, 50}, new int[]{-60, 20}, new int[]{-80, 25}, new int[]{0, 0}};
    static final int[][] hitboxOffsetsB = {new int[]{-80, 0}, new int[]{-80, 0}, new int[]{-80, 0}, new int[]{-80, 0}, new int[]{-80, 0}, new int[]{-80, 0}, new int[]{-80, 0}, new int[]{-80, 0}, new int[]{-80, 0}, new int[]{-80, 0}, new int[]{-80, 0}};
    // triples of rule type, target value and progress
    public static int[] unlockRules = new int[]{1, 1, 0, 1, 2, 0, 1, 3, 0, 1, 4, 0, 1, 5, 0, 1, 6, 0, 2, 0, 0, 2, 1, 0, 2, 2, 0, 2, 3, 0, 2, 4, 0, 2, 5, 0, 2, 6, 0, 2, 7, 0, 2, 8, 0, 4, 8, 0, 3, 10, 0, 3, 25, 0, 3, 50, 0, 3, 100, 0, 10, 15, 0, 9, 25, 0, 5, 100, 0, 6, 100, 0, 7, 100, 0, 8, 50, 0, 11, 500, 0, 12, 500, 0, 13, 0, 0, 2, 9, 0};
    static final int[][] tutorialSteps = {new int[]{0, 2}, new int[]{1, 2}, new int[]{0, 3}, new int[]{1, 3}};
    /**
     * Colours from here to gradientB are RGBA values in the 0 to 1 range. colorPalette holds four
     * rows and the tint arrays carry partial alpha.
     */
    static final float[][] colorQuads = {new float[]{0.1F, 0.1F, 0.8F, 0.8F}, new float[]{0.1F, 0.8F, 0.1F, 0.8F}, new float[]{0.8F, 0.1F, 0.1F, 0.8F}, new float[]{0.8F, 0.8F, 0.1F, 0.8F}, new float[]{0.6F, 0.1F, 0.8F, 0.8F}, new float[]{0.1F, 0.8F, 0.8F, 0.8F}};
    static final float[] colorA = {0.0F, 0.0F, 0.0F, 0.5F};
    static final float[] colorB = {1.0F, 1.0F, 0.0F, 1.0F};
    static final float[] colorC = {0.8F, 0.8F, 0.3F, 1.0F};
    static final float[] colorD = {1.0F, 0.0F, 0.0F, 1.0F};
    static final float[] colorE = {0.1F, 0.3F, 1.0F, 1.0F};
    static final float[] colorF = {0.0F, 1.0F, 1.0F, 1.0F};
    static final float[][] colorPalette = {{1.0F, 1.0F, 1.0F, 1.0F}, {0.1F, 0.1F, 1.0F, 1.0F}, {0.1F, 1.0F, 0.1F, 1.0F}, {1.0F, 0.1F, 0.1F, 1.0F}};
    static final float[] tintRed = new float[]{1.0F, 0.0F, 0.0F, 0.6F};
    static final float[] tintGreen = new float[]{0.0F, 1.0F, 0.0F, 0.6F};
    static final float[] tintYellow = new float[]{1.0F, 1.0F, 0.0F, 0.65F};
    static final float[] fadeCurve = new float[]{1.0F, 0.9F, 0.8F, 0.7F, 0.6F, 0.55F, 0.5F, 0.45F, 0.4F, 0.4F};
    static final float[] gradientA = new float[]{0.0F, 0.0F, 0.65F, 1.25F};
    static final float[] gradientB = new float[]{0.0F, 0.7F, 0.85F, 1.0F};
    /**
     * Shared scratch rectangles returned by the tempRect overloads. A caller must use the result
     * before the next call that hands out the same object.
     */
    static Bounds tempRectA;
    static Bounds tempRectB;
    static Bounds tempRectC;
    /**
     * Scratch arrays for the vec4 helpers. tempVec4 and tempVec42 both fill tempVec4A, while vec4
     * fills tempVec4B.
     */
    private static float[] tempVec4A;
    private static float[] tempVec4B;
    static final int[] tableSizes = new int[]{0, 3, 10, 0, 0, 1, 2, 1, 7};
    public static StringBuffer tmpText;
    int x;
    int y;
    /**
     * The scroll, pan and shake values below are camera state that saveState writes and loadState
     * restores.
     */
    float scrollX;
    float scrollY;
    float scrollTargetX;
    float scrollTargetY;
    Sprite animation;
    public boolean isActive;
    public boolean isDirty;
    float shakeX;
    float shakeY;
    float shakeAmount;
    float shakeDecay;
    int cameraMode;
    int cameraStep;
    /**
     * Stored as a short in the save state.
     */
    int lockedSlot;
    public String inputTitle;
    public String inputText;
    public int inputMaxLength;
    public int iconId;
    public boolean muteSound;
    public int mixLevel;
    public float volume;
    public int roundCount;
    public int flags;
    public int goldReward;
    public int streakCount;
    public int trainTicks;
    public int roundTick;
    public boolean roundActive;
    public int comboCount;
    public int specialCount;
    public int rank;
    public int menuDepth;
    public boolean usesBackground;
    public String displayName;
    public int bestRound;
    public int goldTotal;
    public int inputTexture;
    public int inputCursor;
    /**
     * Saved as their nodes' slot indices and resolved back to nodes through spriteAtSlot when
     * loading.
     */
    Node anchorA;
    Node anchorB;
    /**
     * canTaunt compares a fighter's exp with this. The save state stores it in one byte and
     * loadState reads it unsigned, so only 0 to 255 survives a save and load.
     */
    public int pendingChoice;
    float panX;
    float panY;
    public boolean hasCursor;
    boolean flipped;
    int hitCount;
    int hitLimit;
    public int pendingBattle;
    int spawnTick;
    int phaseTick;
    int pauseDepth;
    int spareSlot;
    /**
     * Tested both as a bit mask (256, 4096, and 4352 = 4096 + 256) and as exact values (17, 32,
     * 512, 1041, 24576), so a value matching several tests takes whichever branch renderFrame
     * checks first.
     */
    public int buttonState;
    /**
     * Any nonzero value stops checkRatingPrompt from opening the contribution prompt.
     */
    public int ratingDisabled;
    public int ticksSinceBuy;
    public int shakeCount;
    public int scoreLimit;
    public int winLimit;
    public int lossLimit;
    public int hostMode;
    public int rivalId;
    public int tier;
    public String pendingName;
    public int lastRound;
    public int maxRounds;
    public int bonusCoins;
    public int bonusStep;
    public int bonusIndex;
    public int bossKills;
    /**
     * chosenSlots[side] selects a row of comboLookup, and chosenCounts[side] is the position in
     * that row. getBarColor wraps the position to the row length.
     */
    public int[] chosenSlots = new int[2];
    public int[] chosenCounts = new int[2];
    /**
     * The constructor puts report in slot 0. The other four slots start null.
     */
    public TelemetryReport[] messageLogs = new TelemetryReport[5];
    public String nameKey = "";
    public String serverTag = "";
    public String language = "en";
    public int[] statsArray = new int[10];
    public int[][][] comboTable = new int[10][3][6];
    /**
     * Two rows of 16 floats, both stored in the save state.
     */
    public float[][] colorTable = new float[2][16];
    /**
     * Action 1800 appends a pending fighter stamp followed by '|' and then saves settings.
     */
    public String chatLog;
    /**
     * Holds entries of the form stamp followed by ';'. Action 2150 removes the entry of every
     * replay in Billing.replays.
     */
    public String lobbyNames;
    public StringBuffer lineBuffer;
    public int sessionPhase;
    int lastHover;
    int lastSelected;
    public int maxPlayers;
    /**
     * Both start at 4. Action 100 sets them to 0.
     */
    public int wins;
    public int losses;
    public int volumeLevel;
    String scoreText;
    String winsText;
    String lossText;
    int scoreCount;
    public TelemetryReport report;
    public int frontIndex;
    public int backIndex;
    public Node cameraTarget;
    public boolean paused;
    public boolean allowRegen;
    public int winnerIndex;
    public int flashScript;
    public boolean challengeActive;
    public int slowTimer;
    public boolean slowMotion;
    public int introTimer;
    public int roundNumber;
    public int replayMode;
    public int netFlag;
    /**
     * renderFrame shows the replay label when this is above 99 and hides the demo text and menu
     * while it is 4 to 9.
     */
    public int tutorialStep;
    public float fadeLevel;
    public float fadeSpeed;
    public boolean fadeRequested;
    public boolean jumpEnabled;
    public boolean finishersEnabled;
    public int energyMode;
    public int pausedMask;
    public int onlineMatches;
    public int selectedStage;
    public int focusIndex;
    public String levelText;
    public String bannerText;
    public int featureFlags;
    public int damageStats;
    public double speedScale;
    public boolean waiting;
    public int activeLayer;
    public int battleState;
    public boolean bgShaderLock;
    public float cameraValue;
    public int animDelay;
    public int bonusTotal;
    public int cursorDelay;
    public int inputMode2;
    public boolean introDone;
    public int pauseTicks;
    public int pendingFlag;
    public int playerPadCount;
    public int popupTimer;
    public int demoTimer;
    public int difficulty;
    public int vsMatches, controlType, frequency, continues;
    public int endings, jumpSlot, highExp, highLevel, academyData, credits, boutCount, statusCode, news;
    public int[] plValues = new int[2];
    public int[] pltValues = new int[2];
    public boolean hideControls;
    public boolean showControls;
    public int teamIndex;
    public int displayFlags;
    public int busy;
    public int anchors;
    public int beginnerMode;
    public int arcadeFlags, autoHeal, bonusAmount, captchaTexture, counters, currentInput, effectsLevel;
    public int fighterIndex, firstPlayer, fullscreen, lastChoice, matchCounter, matchFlags, matchOption, onlineFlag;
    public int pauseTimer, playCount, playerB, playerSkill, powerBars, presetCharacter, presetColor, presetCostume, presetCustom, presetLevel;
    public int randomFighter, roundIndex, savedAction, savedFighter, savedGoal, savedPower, showHelpers, skillLevel;
    public int trainingFlags, tutorialsDone, ultimate, unlockMask, wakeUp;
    public boolean dirty, keysLocked, remapping;
    public int[] scores = new int[2], selectTimers = new int[2], unlockIds = new int[2];
    public int[][] sideFlags = new int[2][8];
    public StringBuilder comboInput = new StringBuilder(), dialogText = new StringBuilder();
    public int localSlot;
    public Object menuRoot;
    public int actionCount;

    static {
        // The pools are created here instead of in their declarations. This still happens before
        // any static method runs, but after player's constructor has already run.
        objectSlots = new Frame[100];
        spriteSlots = new Node[100];
        saveBuffer = new BinaryBuffer();
        // 0.17453289 rad is 10 degrees, so tan is about 0.17633 and focalLength = 80 / 0.17633,
        // roughly 453.7.
        focalLength = (float) (80.0 / Math.tan(0.17453289031982422));
        // Twice the angle whose tangent is 120 / focalLength, in degrees: atan2(120, 453.7) is
        // about 0.2586 rad, and times 360 / pi that gives about 29.6.
        fovDegrees = (float) (Math.atan2(120.0, (double) focalLength) * 360.0 / 3.1415920257568359375);
        textBanks[3] = new StringTableBank(0);
        textBanks[4] = new StringTableBank(0);
        textBanks[7] = new StringTableBank(0);
        tempRectA = new Bounds();
        tempRectB = new Bounds();
        tempRectC = new Bounds();
        tempVec4A = new float[4];
        tempVec4B = new float[4];
        tmpText = new StringBuffer();
    }

    /**
     * Sets the session defaults and then clears the static prompt and input state through
     * resetTextState, so every new instance also resets those globals.
     */
    public Game() {
        this.chatLog = "";
        this.lobbyNames = "";
        this.lineBuffer = new StringBuffer(256);
        this.sessionPhase = 1;
        this.lastHover = -1;
        this.lastSelected = -1;
        this.maxPlayers = 3;
        this.chosenSlots[0] = 2;
        this.chosenSlots[1] = 0;
        this.wins = 4;
        this.losses = 4;
        this.volumeLevel = 1;
        this.scoreText = "   0(    0)";
        this.winsText = "   0";
        this.lossText = "   0";
        this.scoreCount = 0;
        this.report = new TelemetryReport();
        this.messageLogs[0] = this.report;
        resetTextState();
    }

    /**
     * Moves f toward f2 by the fraction f3, but snaps to f2 once the gap is under 1. For example
     * lerp(0, 10, 0.5) gives 5, while lerp(9.5, 10, 0.5) gives 10 because the gap is only 0.5.
     */
    static final float lerp(float f, float f2, float f3) {
        float f4 = f2 - f;
        return !(Math.abs(f4) < 1.0F) ? f + (f4 * f3) : f2;
    }

    /**
     * Returns -1 for a null or empty name. The first free slot is reused. When there is none, the
     * channel, log, count and flag arrays grow by one and the channel takes the index equal to the old size. The
     * new channel always starts with a message count of 0.
     */
    private static int addLogChannel(String channel) {
        if (channel == null || channel.length() == 0) {
            return -1;
        }
        int i = -1;
        int channelCount = logChannels.count;
        for (int i2 = 0; i2 < channelCount; i2++) {
            if (logChannels.values[i2] == null) {
                i = i2;
                break;
            }
        }
        if (i < 0) {
            // The arrays grow by exactly one, so a full log with 6 channels becomes 7 and the new
            // channel takes index 6.
            int i3 = channelCount + 1;
            messageCounts = Arrays.copyOf(messageCounts, i3);
            logFlags = Arrays.copyOf(logFlags, i3);
            StringTableSet newSets = new StringTableSet(i3);
            StringTable newChannels = new StringTable(i3);
            // Only the table and name references are copied, so the existing channels keep their
            // stored lines.
            for (int k = 0; k < channelCount; k++) {
                newSets.tables[k] = logSet.tables[k];
                newChannels.values[k] = logChannels.values[k];
            }
            logSet = newSets;
            logChannels = newChannels;
            logSet.tables[i3 - 1] = new StringTable(100);
            i = channelCount;
        } else if (logSet.tables[i] == null) {
            logSet.tables[i] = new StringTable(100);
        }
        logChannels.values[i] = channel;
        messageCounts[i] = 0;
        return i;
    }

    /**
     * Searches only the first i entries of ss. It calls s1.equals, so a null s1 throws
     * NullPointerException, while null entries in ss simply do not match. Returns -1 when nothing
     * matches.
     */
    public static final int indexOfString(String s1, String[] ss, int i) {
        int i1;
        for (i1 = 0; i1 < i; i1++) {
            if (s1.equals(ss[i1])) {
                return i1;
            }
        }

        i1 = -1;
        return i1;
    }

    /**
     * Always fills and returns tempRectA, the same object that tempRect(..., 0) returns, so a
     * later call overwrites a rectangle still held from an earlier one.
     */
    public static final Bounds tempRect(float left, float top, float right, float bottom) {
        tempRectA.left = left;
        tempRectA.top = top;
        tempRectA.right = right;
        tempRectA.bottom = bottom;
        return tempRectA;
    }

    /**
     * Index 0 selects tempRectA, 1 selects tempRectB, and any other value selects tempRectC. Using
     * three different indices gives three rectangles that can be live at once.
     */
    static final Bounds tempRect(float left, float top, float right, float bottom, int index) {
        Bounds rect;
        if (index == 0) {
            rect = tempRectA;
        } else if (index == 1) {
            rect = tempRectB;
        } else {
            rect = tempRectC;
        }

        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        return rect;
    }

    /**
     * Claims the first of the 100 slots that is either empty or holds a node with null text. A new
     * Node is created only for an empty slot. Returns null when every slot is busy, and otherwise
     * resets the node and binds it to script entry scriptIndex.
     */
    static final Node spawnObject(float posX, float posY, int scriptIndex, int layer) {
        Node sprite = null;
        int i;
        // After the break, i still holds the claimed slot, and it is stored in textureIndex below.
        for (i = 0; i < 100; i++) {
            if (spriteSlots[i] == null) {
                sprite = new Node(0, 0, 4);
                spriteSlots[i] = sprite;
                break;
            }

            if (spriteSlots[i].text == null) {
                sprite = spriteSlots[i];
                break;
            }
        }

        if (sprite != null) {
            sprite.posX = posX;
            sprite.posY = posY;
            sprite.pivotX = 0.0F;
            sprite.pivotY = 0.0F;
            sprite.skewY = 0.0F;
            sprite.skewX = 0.0F;
            sprite.zOrder = layer;
            // The int layer is also stored as the float scale, so layer 2 gives scaleAll 2.0.
            sprite.scaleAll = layer;
            // textureIndex records the slot, and saveState uses it to write anchor references.
            sprite.textureIndex = i;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            sprite.rotation = 0.0F;
            sprite.alpha = 0.0F;
            sprite.depth = 0.0F;
            sprite.priority = 10000;

            for (int j = 0; j < 16; j++) {
                sprite.matrix[j] = 0.0F;
            }

            sprite.anchorIds[0] = -1;
            sprite.anchorIds[1] = -1;
            sprite.anchorIds[2] = -1;
            sprite.anchorWeights[0] = -1.0F;
            sprite.anchorWeights[1] = -1.0F;
            sprite.anchorWeights[2] = -1.0F;
            sprite.sortKey = 0;
            sprite.mouseGroup = 1;
            // The slot counts as occupied only if this lookup returns non-null text. A null entry
            // leaves the slot free for the next search.
            sprite.text = MeshChunk.pool[15].clipRect.values[scriptIndex];
            sprite.animCount = 0;
            // OR-ing in 1024 sets bit 10 next to the script index. For example, scriptIndex 5
            // gives 1029.
            sprite.fontStyle = scriptIndex | 1024;
            sprite.mouseLayer = 500;
            sprite.parent = MeshChunk.pool[15];
            sprite.ordinal = -1;
            sprite.colorRgba[0] = 1.0F;
            sprite.colorRgba[1] = 1.0F;
            sprite.colorRgba[2] = 1.0F;
            sprite.colorRgba[3] = 1.0F;
            return sprite;
        }

        return null;
    }

    /**
     * Maps -1 or any negative index to null. A non-negative index returns whatever the slot holds,
     * which may itself be null.
     */
    private static Node spriteAtSlot(int index) {
        Node sprite = index < 0 ? null : spriteSlots[index];
        return sprite;
    }

    public static final String localize(String text, boolean b) {
        return Symbol.lookup(text, b).display;
    }

    /**
     * Handles one input event for the current prompt. A timed message is dismissed by any input
     * once its timer has run out. A choice prompt is answered by a tap on a button, or by keys: 5
     * or 6 switch the highlight, and 1 to 4 confirm it. For example, confirming choice 1 of a
     * prompt opened with action 1600 runs applyMenuAction(1601).
     */
    public static void handleTouch(int lastKey, float mouseX, float mouseY) {
        // Blocks input while a choice prompt is still counting down choiceTimer, so a stray touch
        // cannot answer it before the buttons appear.
        if (choiceTimer > 0 && promptMode != 0) {
            return;
        }
        if (promptMode == 0) {
            if (promptTimer <= 0) {
                promptTimer = 0;
                promptText = null;
                promptMode = 0;
                player.isDirty = true;
                if (promptAction > 0) {
                    // Codes above 500 are this class's own actions. Lower codes go to
                    // Billing.onAction, except while Billing is in state 14.
                    if (promptAction > 500) {
                        applyMenuAction(promptAction);
                    } else if (!Billing.isState(14)) {
                        Billing.onAction(promptAction);
                    }

                    promptAction = 0;
                }
            }
        } else if (mouseX > 0.0F || mouseY > 0.0F) {
            // The touch area scales with the renderer's scale factors, halved, so the hit test
            // follows the drawn size of the buttons.
            float touchScale = Renderer.scaleBase * Renderer.scaleGlobal * 0.5F;

            for (int i = 0; i < choiceRects.length; i++) {
                float[] rect = choiceRects[i];
                float touchX = rect[0] + (rect[2] / 2.0F);
                float touchY = rect[1] + (rect[3] / 2.0F);
                if (GameLoader.computeOverlap(touchX, touchY, rect[2], rect[3], mouseX, mouseY, touchScale, touchScale) > 0.0F) {
                    // Tapping the highlighted button confirms it, while tapping the other button
                    // only moves the highlight to it. A player therefore confirms a newly chosen
                    // button with a second tap.
                    if (i == selectedChoice) {
                        applyMenuAction(promptAction + i);
                        GameLoader.setCurrentIndex(24);
                    } else {
                        selectedChoice ^= 1;
                        GameLoader.setCurrentIndex(27);
                    }
                }
            }
        } else if (selectedChoice >= 0) {
            if (lastKey == 5 || lastKey == 6) {
                selectedChoice ^= 1;
                GameLoader.setCurrentIndex(27);
            } else if (lastKey > 0 && lastKey <= 4) {
                applyMenuAction(promptAction + selectedChoice);
                GameLoader.setCurrentIndex(24);
            }
        }
    }

    /**
     * Opens a timed message. duration is in the units renderFrame takes off at 17 per frame, so
     * 2000 lasts 118 frames (after 117 frames 11 is left). Non-positive actions become 0, meaning
     * nothing runs on dismissal.
     */
    public static void setStatusText(String text, int duration, int action) {
        promptText = text;
        promptMode = 0;
        promptTimer = duration;
        promptAction = action <= 0 ? 0 : action;
        // isDirty stays false while the message is up. Dismissal through handleTouch or
        // applyMenuAction sets it back to true.
        player.isDirty = false;
    }

    /**
     * Opens a two-choice prompt. duration is the number of frames before the buttons appear and
     * input is accepted. defaultChoice should be 0 or 1, because the highlight is flipped with XOR
     * 1.
     */
    public static void setPrompt(String text, int action, int defaultChoice, int duration) {
        promptText = text;
        promptMode = 1;
        choiceTimer = duration;
        promptTimer = -1;
        selectedChoice = defaultChoice;
        promptAction = action;
        player.isDirty = false;
    }

    /**
     * Starts text entry, which renderFrame draws for as long as player.inputText is non-null. A
     * flags value with bit 1 set gets the smaller box at the top of the screen and may pause the
     * renderer. A null text closes entry and compacts the chat channels through resetState.
     */
    public static void startTextInput(String title, String text, int flags, int maxLength) {
        player.inputText = text;
        inputFlags = flags;
        player.inputTitle = title;
        player.inputMaxLength = maxLength;
        player.iconId = 0;

        if ((flags & 1) != 0) {
            Renderer.paused = Renderer.offlineMode || Renderer.japanese;
            player.inputTexture = GameLoader.platform.createTexture(5, 6, 310, 28);
        } else {
            Renderer.paused = Renderer.offlineMode;
            player.inputTexture = GameLoader.platform.createTexture(25, 50, 270, 40);
        }

        if (text == null) {
            resetState();
        }
    }

    /**
     * Files a chat line under a channel. A message from someone else goes under the sender's name,
     * and one sent by the local player goes under target. The channel is created if it is missing,
     * the line is added and the message timer is restarted. A null or empty channel name makes
     * addLogChannel return -1, and the line is then dropped.
     */
    public static void appendChatLine(String sender, String target, String message) {
        if (!sender.equals(GameClient.localPlayer.name)) {
            target = sender;
        }

        int index = -1;
        boolean found = false;

        // The search stops at the first null name, so channels after a free position are not
        // examined here.
        for (int i = 0; i < logChannels.count; i++) {
            if (logChannels.values[i] == null) {
                break;
            }

            if (logChannels.values[i].equals(target)) {
                found = true;
                index = i;
                break;
            } else {
                index = i;
            }
        }

        if (!found) {
            index = addLogChannel(target);
        }

        if (index >= 0) {
            // Outside menu state 1 the arriving channel becomes selected and its flag is cleared.
            // In state 1 a message from another player flags its channel instead.
            if (menuState != 1 && index >= 0) {
                selectedSlot = index;
                logFlags[index] = 0;
            } else if (menuState == 1 && index >= 0 && !sender.equals(GameClient.localPlayer.name)) {
                logFlags[index] = 1;
            }

            String formattedMessage = sender + ": " + message;

            if (messageCounts[index] >= 100) {
                // channel full: drop the oldest line
                for (int j = 0; j < 99; j++) {
                    logSet.tables[index].values[j] = logSet.tables[index].values[j + 1];
                }

                logSet.tables[index].values[99] = formattedMessage;
            } else {
                logSet.tables[index].values[messageCounts[index]++] = formattedMessage;
            }

            messageTimer = 400;
            GameLoader.notifyChat(formattedMessage);
        }
    }

    static final void copyFloats(float[] dest, float[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
        dest[3] = src[3];
    }

    /**
     * Resets menuCount and lets GameLoader.splitLines append each item's lines to menuItems. Its
     * return value becomes the running count, so items spread over several lines stay in order.
     */
    public static void buildMenu(String[] items, int count) {
        menuCount = 0;
        inputMode = 1;

        for (int i = 0; i < count; i++) {
            menuCount = GameLoader.splitLines(menuItems.values, menuCount, items[i]);
        }
    }

    /**
     * Looks for the unlock rule of ruleType that this event concerns and reports whether it
     * progressed. Types 1, 2 and 4 need an exact target match and return true while progress is 0,
     * but record progress only when the platform is ready. Type 3 is a threshold: with rules for
     * 10, 25, 50 and 100, a first call with 30 sets the 10 rule to 30, and a second call with 30
     * then takes the 25 rule.
     */
    public static boolean tryConsumeBonus(PlayerState n1, int ruleType, int value) {
        boolean success = false;

        for (int i = 0; i < unlockRules.length; i += 3) {
            if (unlockRules[i] != ruleType) {
                continue;
            }

            switch (ruleType) {
                case 1:
                case 2:
                case 4:
                    if (unlockRules[i + 1] != value) {
                        // A different target only leaves the switch, and the scan goes on to the
                        // next rule of the same type.
                        break;
                    }

                    if (unlockRules[i + 2] == 0) {
                        if (GameLoader.platform.isReady()) {
                            unlockRules[i + 2] = 1;
                        }
                        success = true;
                    }

                    return success;

                case 3:
                    if (value >= unlockRules[i + 1] && unlockRules[i + 2] == 0 && GameLoader.platform.isReady()) {
                        unlockRules[i + 2] = value;
                        return true;
                    }

                    break;

                case 5:
                case 6:
                case 7:
                case 8:
                case 11:
                case 12:
                    // The first rule of these types decides the result, because every path
                    // returns. The player must be null, the one matching Billing.playerIndex during
                    // buttonState 17 or 1041, or the local player during a game.
                    if ((n1 == null || (n1.mapWidth == Billing.playerIndex && (player.buttonState == 17 || player.buttonState == 1041))
                            || (n1.mapWidth == GameClient.localPlayer.slot && GameClient.gameState > 0)) == false) {
                        return success;
                    }

                    // A null player resets progress to 0. A negative value adds its magnitude
                    // without checking the platform, for example -5 adds 5. Any other value adds 1
                    // when the platform is ready.
                    if (n1 == null) {
                        if (unlockRules[i + 2] > 0 && GameLoader.platform.isReady()) {
                            unlockRules[i + 2] = 0;
                            success = true;
                        }
                    } else if (value < 0) {
                        unlockRules[i + 2] += -value;
                        return true;
                    } else if (GameLoader.platform.isReady()) {
                        success = true;
                        unlockRules[i + 2]++;
                    }
                    return success;

                case 9:
                case 10:
                    // Reads n1.mapWidth, so a null n1 throws here. Progress counts only while a
                    // game runs in mode 0 and n1 is the local player's slot.
                    if (GameClient.gameState != 0 && GameClient.gameMode == 0 && n1.mapWidth == GameClient.localPlayer.slot) {
                        if (GameLoader.platform.isReady()) {
                            success = true;
                            unlockRules[i + 2]++;
                        }
                    }
                    return success;

                case 13:
                    // value selects a bit of the progress field. For example, value 3 gives mask
                    // 8, and only the first report of a bit returns true.
                    int mask = 1 << value;
                    if ((unlockRules[i + 2] & mask) == 0 && GameLoader.platform.isReady()) {
                        unlockRules[i + 2] |= mask;
                        return true;
                    }
                    return success;

                default:
                    break;
            }
        }

        return success;
    }

    static final boolean intersectRect(IntRect a, IntRect b, IntRect out) {
        boolean intersects = false;
        if (a.x < b.x) {
            out.x = b.x;
        } else {
            out.x = a.x;
        }

        if (a.y < b.y) {
            out.y = a.y;
        } else {
            out.y = b.y;
        }

        if (out.x <= out.y) {
            if (a.width < b.width) {
                out.width = b.width;
            } else {
                out.width = a.width;
            }

            if (a.height < b.height) {
                out.height = a.height;
            } else {
                out.height = b.height;
            }

            if (out.width < out.height) {
                intersects = true;
            }
        }

        return intersects;
    }

    /**
     * Returns -1, 0 or 1 as a float. NaN fails both comparisons and gives 0.
     */
    static final float sign(float value) {
        return ((value < 0.0F) ? (-1) : (value > 0.0F ? 1 : 0));
    }

    /**
     * A player with a positive goalId always gets 5120. Otherwise ratioIndex 0 takes the current
     * entry of that side's comboLookup row, and indices 1 to 6 take fixed values. For example,
     * with chosenSlots 2 and chosenCounts 6, the row {0, 2560, 2048, 3072} wraps 6 to 2 and
     * returns 2048, while ratioIndex 3 returns 3840.
     */
    static final int getBarColor(int playerIndex, int ratioIndex) {
        int[] combo;
        int color;

        if (players[playerIndex].goalId > 0) {
            color = 5120;
        } else {
            combo = comboLookup[player.chosenSlots[playerIndex]];
            // Wraps the stored position in place, so a counter advanced past the row's end is
            // corrected here.
            player.chosenCounts[playerIndex] %= combo.length;
            color = new int[]{combo[player.chosenCounts[playerIndex]], 3584, 3328, 3840, 4096, 4352, 4608}[ratioIndex];
        }

        return color;
    }

    /**
     * Resets a sprite node and gives it a literal text, returning its slot or -1. A negative slot
     * searches for a free one as spawnObject does. A given slot is reused as it is, and if that
     * slot holds no node the call returns -1 without creating one.
     */
    static final int spawnSprite(String text, int slot) {
        Node sprite;
        int index = -1;

        if (slot < 0) {
            sprite = null;

            for (int i = 0; i < 100; i++) {
                if (spriteSlots[i] == null) {
                    sprite = new Node(0, 0, 4);
                    spriteSlots[i] = sprite;
                    index = i;
                    break;
                }

                if (spriteSlots[i].text == null) {
                    sprite = spriteSlots[i];
                    index = i;
                    break;
                }
            }
        } else {
            sprite = spriteSlots[slot];
            index = slot;
        }

        if (sprite != null) {
            sprite.posX = 0.0F;
            sprite.posY = 0.0F;
            sprite.pivotX = 0.0F;
            sprite.pivotY = 0.0F;
            sprite.skewY = 0.0F;
            sprite.skewX = 0.0F;
            sprite.zOrder = 1;
            sprite.scaleAll = 1.0F;
            sprite.textureIndex = index;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            sprite.rotation = 0.0F;
            sprite.alpha = 0.0F;
            sprite.depth = 0.0F;
            sprite.priority = 10000;

            for (int i = 0; i < 16; i++) {
                sprite.matrix[i] = 0.0F;
            }

            sprite.anchorIds[0] = -1;
            sprite.anchorIds[1] = -1;
            sprite.anchorIds[2] = -1;
            sprite.anchorWeights[0] = -1.0F;
            sprite.anchorWeights[1] = -1.0F;
            sprite.anchorWeights[2] = -1.0F;
            sprite.sortKey = 0;
            sprite.mouseGroup = 1;
            sprite.text = text;
            sprite.animCount = 0;
            // Sets only the sign bit, in place of the script index bits that spawnObject stores.
            // Unlike spawnObject, this method leaves colorRgba unchanged.
            sprite.fontStyle = -2147483648;
            sprite.mouseLayer = 500;
            sprite.parent = MeshChunk.pool[15];
            sprite.ordinal = -1;
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Selects the channel named text, clearing its flag, or creates it when it is missing.
     * chatTarget changes even when the name is empty and no channel can be made.
     */
    public static void selectMessageChannel(String text) {
        for (int i = 0; i < logChannels.count; i++) {
            if (logChannels.values[i] != null
                    && logChannels.values[i].equals(text)) {
                selectedSlot = i;
                logFlags[i] = 0;
                chatTarget = text;
                return;
            }
        }

        chatTarget = text;
        int channelIndex = addLogChannel(text);
        if (channelIndex >= 0) {
            selectedSlot = channelIndex;
        }
    }

    /**
     * Returns true only for indices 0 to 9 that pass the renderer's filters. With hasHints only
     * characters with a positive requiredLevels entry (1 and 2) pass, and with hasOverlay only
     * those with a positive unlockRequirements entry (0 to 3). A character with requirement 0 and
     * no progress also needs its "unlock_" achievement, built from characterNames, or
     * supportUltimate to be unlocked.
     */
    public static boolean isCharacterUnlocked(int index) {
        boolean result = false;
        if (index >= 0 && index < 10 && unlockRequirements[index] >= 0
                && (!Renderer.hasHints || requiredLevels[index] > 0)
                && (!Renderer.hasOverlay || unlockRequirements[index] > 0)) {
            if (unlockRequirements[index] == 0
                    && unlockProgress[index] == 0) {
                Achievement achievement = Achievement.findByKey("unlock_" + characterNames[index]);
                if ((achievement != null && achievement.unlocked)
                        || Achievement.supportUltimate.unlocked) {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Writes tempVec4B, a different array from the one tempVec4 fills, so renderFrame can pass a
     * vec4 result and a tempVec4 result to the same call.
     */
    static float[] vec4(float x, float y, float width, float height) {
        tempVec4B[0] = x;
        tempVec4B[1] = y;
        tempVec4B[2] = width;
        tempVec4B[3] = height;
        return tempVec4B;
    }

    /**
     * Maps the elapsed time within one period to a phase from 0 to pi, so the result rises from 0
     * to 1 and back once per period. With a period of 1000, frame 30 gives 499.98 ms, a phase of
     * about pi / 2 and a result of about 1.0, and frame 60 gives nearly 0.
     */
    static final float pulse(float periodMs) {
        return (float) Math.sin(
                (frameCounter * 16.666F) % periodMs * 3.141592F / periodMs
        );
    }

    public static final String localize(String s) {
        return Symbol.intern(s).display;
    }

    /**
     * Clears the prompt before acting, so every code dismisses the prompt, including codes with no
     * case. A choice prompt with base 400 therefore does nothing extra for choice 1 (401).
     */
    protected static void applyMenuAction(int p1) {
        promptText = null;
        promptMode = 0;
        promptTimer = 0;
        promptAction = 0;
        player.isDirty = true;

        switch (p1) {
            case 100:
                player.wins = 0;
                player.losses = 0;
                GameLoader.platform.playMusic(0, 0);
                break;

            case 200:
                player.comboCount = 1;
                GameLoader.platform.setFpsMode(1);
                break;

            case 300:
                player.trainTicks = 0;
                Billing.onAction(1);
                break;

            case 400:
                GameLoader.setCurrentIndex(GameClient.rateSound);
                // Bit 1 of flags makes checkRatingPrompt skip the first prompt from then on.
                player.flags |= 1;
                break;

            case 500:
                player.roundCount++;
                player.specialCount = 1;
                Billing.sendSlot(0);
                break;

            case 501:
                player.roundCount++;
                break;

            case 600:
                Billing.setUpPresetMatch();
                Billing.onAction(2);
                break;
            case 601:
                player.trainTicks = 0;
                break;

            case 701:
                player.nameKey = GameClient.clientVersion;
                break;

            case 1100:
                Billing.removeReplay(Billing.activeMenu.selected);
                break;

            case 1200:
                Billing.startReplay(28, (PackedBlock) null);
                break;

            case 1300:
                GameClient.startUpdate();
                break;

            case 1500:
                Billing.platform.addBatch(Achievement.supportUltimate);
                break;

            case 1600:
                GameClient.reset();
                GameLoader.platform.addBatch(Achievement.netThanks);
                // Bit 2 of flags marks this choice. checkRatingPrompt stops asking when flags has
                // bit 2 but not bit 1.
                player.goldReward = GameClient.localPlayer.rank + player.bonusCoins + 5;
                player.flags |= 2;
                break;

            case 1601:
                // The reward is 5, plus 5 for each unlocked achievement, plus rank and bonusCoins.
                // For example, 3 unlocked achievements with rank 2 and no bonus give 5 + 15 + 2 =
                // 22.
                int coins = 5;

                Achievement[] alist = Achievement.allUnlocks;
                for (Achievement achievement : alist) {
                    if (achievement.unlocked) {
                        coins += 5;
                    }
                }

                player.goldReward = coins + (GameClient.localPlayer.rank + player.bonusCoins);
                break;

            case 1700:
                Billing.saveReplay(Billing.pendingFighter);
                break;

            case 1701:
                GameClient.startConnect(Billing.fighterTag, Billing.gamerPassword);
                Billing.pendingFighter = null;
                break;

            case 1800:
                // There is no break, so this case continues into 1801 and also clears the pending
                // fighter and sends the login request.
                player.chatLog += Billing.pendingFighter.stamp + "|";
                GameLoader.saveSettings();

            case 1801:
                Billing.pendingFighter = null;
                Billing.requestLogin("C|20|0|0");
                break;

            case 1900:
                Billing.addReplay(GameClient.replay, false);
                Billing.startReplay(31, (PackedBlock) Billing.replays.get(0));
                break;

            case 1901:
                Arena.resetMatch(false);
                break;

            case 1950:
                GameClient.sendRematchRequest();
                break;

            case 1951:
                GameClient.sendDecline("");
                break;

            case 1975:
                Billing.setEmptySlotLabel();
                break;

            case 1990:
                player.report.restore();
                player.report.entryCount = 0;
                GameLoader.saveSettings();
                Billing.onAction(Billing.isState(23) ? 1 : 23);
                break;

            case 2000:
                GameClient.requestQuit();
                break;

            case 2100:
                // Continues into 2101, so the combo data is saved before the quick reset.
                Billing.saveComboData(GameClient.replay);
            case 2101:
                // quickMode is true only while resetMatch runs, so code that reads it during the
                // reset sees the quick path.
                quickMode = true;
                Arena.resetMatch(true);
                quickMode = false;
                break;

            case 2150:
                for (PackedBlock page : (Vector<PackedBlock>) Billing.replays) {
                    player.lobbyNames = player.lobbyNames.replace(page.stamp + ";", "");
                }

                Billing.updateReplayList((Packet) null);
                break;

            default:
                break;
        }
    }

    /**
     * Shares tempVec4A with tempVec42, so results from the two must not be passed to the same
     * call.
     */
    static float[] tempVec4(float x, float y, float width, float height) {
        tempVec4A[0] = x;
        tempVec4A[1] = y;
        tempVec4A[2] = width;
        tempVec4A[3] = height;
        return tempVec4A;
    }

    public static final Symbol getText(String s) {
        return Symbol.intern(s);
    }

    static final float[] tempVec42(float x, float y, float width, float height) {
        tempVec4A[0] = x;
        tempVec4A[1] = y;
        tempVec4A[2] = width;
        tempVec4A[3] = height;
        return tempVec4A;
    }

    /**
     * Always true while a battle is pending or after more than 4 kills. Otherwise the owner must
     * not face left, the opponent's fadeAlpha must be at most 20, and the owner's exp must reach
     * player.pendingChoice. owner.mapWidth must be 0 or 1 to index the opponent.
     */
    static boolean canTaunt(PlayerState owner) {
        return player.pendingBattle > 0 || owner.killCount > 4 ? true
                : (!owner.isFacingLeft && players[1 - owner.mapWidth].fadeAlpha <= 20.0F ? (owner.exp >= player.pendingChoice ? true : false) : false);
    }

    /**
     * Clears the prompt and input globals. The null check matters because the constructor calls
     * this while player is still being created.
     */
    public static void resetTextState() {
        promptText = null;
        promptTimer = 0;
        promptAction = 0;
        inputFlags = 0;
        promptMode = 0;
        if (player != null) {
            player.inputText = null;
        }
    }

    /**
     * Runs the script of every live sprite once. Before each run the animator cursor returns to 0
     * and ScriptEngine gets the owning fighter and its opponent: ordinal 1 gives players[1] and
     * players[0], and a negative ordinal gives no fighters.
     */
    static final void updateSprites() {
        for (int i = 0; i < 100; i++) {
            Node sprite = spriteSlots[i];
            if (sprite != null && sprite.text != null) {
                sprite.animator.cursor = 0;
                if (sprite.ordinal >= 0) {
                    ScriptEngine.leftFighter = players[sprite.ordinal];
                    ScriptEngine.rightFighter = players[sprite.ordinal ^ 1];
                } else {
                    ScriptEngine.leftFighter = null;
                    ScriptEngine.rightFighter = null;
                }

                ScriptEngine.runSprite(sprite);
            }
        }
    }

    /**
     * Returns true when it opened a prompt. The first branch asks for a rating (action 400) once
     * idleTicks passes 14400, unless flags bit 1 is already set. The second asks for a
     * contribution (action 1600, with 1601 for the other choice) after 54000, and only when none
     * of the listed suppressing conditions holds.
     */
    public static boolean checkRatingPrompt() {
        boolean promptShown = true;
        if ((player.flags & 1) == 0 && idleTicks > 14400L && Renderer.musicEnabled) {
            setPrompt(Symbol.intern("Are you enjoying Norvovia?\rPlease rate us to support our development.").display, 400, 0, 50);
            idleTicks = 0L;
        } else if ((player.flags & 3) == 2 || idleTicks <= 54000L || Billing.isState(0) || Renderer.wideEnabled) {
            promptShown = false;
        } else if (GameClient.localPlayer.rank >= 5 || Achievement.totalQuantity() != 0 || player.ratingDisabled != 0) {
            promptShown = false;
        } else {
            setPrompt(Symbol.intern("Are you enjoying Norvovia?\rWould you like to contribute?").display, 1600, 0, 50);
            idleTicks = 0L;
        }

        return promptShown;
    }

    /**
     * Draws the overlays of one frame: the loading text, or else a mode-specific banner, the speed
     * control, the status and prompt box with its choice buttons, a connecting icon, and finally
     * the text-entry box if nothing else used the status area. It also advances the blink, pulse
     * and frame counters and counts down the prompt, choice and message timers.
     */
    public static void renderFrame() {
        int sel, iconY;

        promptPending = true;
        blinkOn = (blinkPhase += Game.timeScale) % 4.0F < 2.0F;
        pulseSlow = pulse(500.0F);
        pulseFast = pulse(1000.0F);
        ++frameCounter;
        Renderer.allowPause = false;

        // A positive result means loading is in progress, and in that case this frame draws only
        // the loading text. progress 0 or 100 clears sceneChanged so the backdrop is not redrawn.
        if (GameLoader.pollInput(false) > 0) {
            promptPending = false;
            if (Billing.currentState != 3 || player.pendingFlag != 0) {
                int progress = GameLoader.pollInput(true);
                if (progress == 0 || progress == 100) {
                    sceneChanged = false;
                }

                if (Billing.currentState != 3 && progress != 100) {
                    if (sceneChanged) {
                        GameLoader.platform.drawQuadBatch(GameLoader.platform.getTextureSize(Billing.backdropId), vec4(0.0F, 0.0F, 320.0F, 240.0F), tempVec4(0.0F, 0.0F, 768.0F, 512.0F), (float[]) null, 0);
                    }

                    GameLoader.startSound(Billing.fontArial);
                    GameLoader.drawTextAt(
                            Symbol.intern("LOADING %").display + progress, GameLoader.tempRect(0.0F, 10.0F, 320.0F, 230.0F),
                            null, 3, 0.3F
                    );
                }
            }
        } else {
            // Only the first matching banner in this chain is drawn. Which one depends on
            // Billing.currentState and on buttonState.
            if (Billing.currentState == 17) {
                float alpha = 0.0001F * (pulseFast * Sprite.sprites[0].alpha);
                GameLoader.startSound(Billing.fontArial);
                GameLoader.drawTextAt(Renderer.textEnabled
                                ? Symbol.intern("TOUCH TO START").display
                                : Renderer.wideEnabled
                                ? Symbol.intern("PRESS ANY KEY").display
                                : Symbol.intern("PRESS ANY BUTTON").display
                        , GameLoader.tempRect(0.0F, 30.0F, 320.0F, 230.0F), tempVec42(1.0F, 1.0F, 1.0F, alpha), 3, 0.5F
                );
            } else if ((player.buttonState & 256) != 0 && Billing.currentState == 0) {
                GameLoader.startSound(Billing.fontColor);

                GameLoader.drawTextAt(
                        Symbol.intern("DEMONSTRATION").display
                        , GameLoader.tempRect(0.0F, -50.0F, 320.0F, 240.0F), tempVec42(1.0F, 1.0F, 1.0F, pulseFast), 3, 1.0F
                );
            } else if ((player.buttonState == 512 && Demo.current != null && Billing.currentState == 0 && GameClient.replay == null && (Connector.billingVersion & 0x1) == 1
                    || player.buttonState == 24576 && Billing.comboAvailable && Billing.currentState == 0)) {
                Bounds visualsRect = GameLoader.tempRect(10.0F, 10.0F, 320.0F, 240.0F);
                Renderer.allowMenu = true;
                GameLoader.startSound(Billing.fontColor);

                // sel 1 draws the label in solid white at scale 0.5. Otherwise it pulses at scale
                // 0.33, inviting the player to watch the demo.
                sel = Demo.playing || Billing.comboAvailable && player.tutorialStep > 99 ? 1 : 0;

                String demoTextForDisplay = Billing.comboAvailable && player.tutorialStep > 99 ? GameClient.replay.label
                        : Demo.playing ? Symbol.intern("DEMONSTRATION").display
                        : Renderer.textEnabled ? Symbol.intern("Tap here to &4Watch&7 Demo").display
                        : String.format(Symbol.intern("Press &4%s&7 to Watch Demo").display, Renderer.spaceLabel);

                if (Billing.comboAvailable && player.tutorialStep > 3 && player.tutorialStep < 10) {
                    demoTextForDisplay = "";
                    Renderer.allowMenu = false;
                }

                GameLoader.drawTextAt(demoTextForDisplay,
                        visualsRect, sel != 0 ? Renderer.colorWhite : tempVec42(1.0F, 1.0F, 1.0F, pulseFast), 0, sel != 0 ? 0.5F : 0.33F);
            } else if (player.buttonState == 32 && pauseRequested && !pauseLatched) {
                GameLoader.startSound(Billing.fontTutorial);

                GameLoader.drawTextAt(Symbol.intern("&4PAUSED\r\r&2SL&7 Load State\r&1BS&7 Save State\r&3K&7 One Frame").display,
                        GameLoader.tempRect(0.0F, -50.0F, 320.0F, 240.0F), null, 3, 0.75F);
            } else if (Billing.replayInputFlags == 31 && (player.buttonState & 4096) != 0 && Billing.currentState == 0) {
                GameLoader.startSound(Billing.fontMenu);
                String likeButtonDisplayedText = "";
                // A liked replay shows fixed yellow text. Otherwise the like button appears, and
                // pausing is allowed, only once usedPercent exceeds 50000. The star texture is
                // chosen by liked & 1.
                if (GameClient.replay.liked == 1) {
                    likeButtonDisplayedText = Symbol.intern("You Liked this Match").display;
                    GameLoader.drawTextAt(likeButtonDisplayedText, GameLoader.tempRect(18.0F, 42.0F, 320.0F, 40.0F), Renderer.colorYellow, 0, 1.0F);
                } else if (GameClient.replay.usedPercent() > 50000) {
                    Renderer.allowPause = true;
                    likeButtonDisplayedText = Symbol.intern("Like this Match").display;
                    GameLoader.drawTextAt(likeButtonDisplayedText, GameLoader.tempRect(18.0F, 42.0F, 320.0F, 40.0F), tempVec42(1.0F, 1.0F, 1.0F, 0.3F + 0.7F * pulseSlow), 0, 1.0F);
                }

                if (likeButtonDisplayedText.length() > 0) {
                    GameLoader.drawQuad(Billing.starTextures[GameClient.replay.liked & 1], GameLoader.tempRect(5.0F, 40.0F, 12.0F, 12.0F), null, Renderer.colorCyan);
                }

            }

            // The mask 4352 is 4096 + 256, so the speed control shows when bit 4096 is set and bit
            // 256 is clear. The label shows frameCount + 1, so frameCount 0 reads "Speed X1".
            if (Renderer.musicEnabled && Billing.currentState == 0 && (player.buttonState & 4352) == 4096) {
                GameLoader.startSound(Billing.fontSymbols);
                GameLoader.drawTextAt("<     >", GameLoader.tempRect(200.0F, 180.0F, 120.0F, 80.0F), null, 0, 0.5F);

                GameLoader.startSound(Billing.fontArial);
                GameLoader.drawTextAt(String.format(Symbol.intern("Speed X%d").display, Renderer.frameCount + 1),
                        GameLoader.tempRect(200.0F, 180.0F, 110.0F, 16.0F), Renderer.colorCyan, 3, 0.25F);
                Renderer.allowDrag = true;
            } else {
                Renderer.allowDrag = false;
            }

            // The status text joins, in order and separated by '\r', the prompt text, the client
            // status and the match-start notice.
            statusText.setLength(0);
            if (promptText != null) {
                statusText.append(promptText);
            }

            if (GameClient.statusText != null) {
                if (statusText.length() > 0) {
                    statusText.append('\r');
                }

                statusText.append(GameClient.statusText);
            }

            if (Billing.currentState == 14 && GameClient.localPlayer.ready && GameClient.remotePlayer.ready) {
                if (statusText.length() > 0) {
                    statusText.append('\r');
                }

                statusText.append(Symbol.intern("STARTING MATCH...").display);
            }

            // This hint carries its own leading line breaks and is appended without the separator
            // check used above.
            if (GameClient.gameState == 0 && GameClient.statusText != null && !Renderer.musicEnabled) {
                statusText.append(String.format(Symbol.intern("\r\rPress %s to cancel").display, Renderer.escLabel));
            }

            if (promptText != null) {
                // Lowered whether or not the prompt is a timed one. Choice prompts start at -1 and
                // never read it.
                promptTimer -= 17;
            }

            if (statusText.length() > 0) {
                GameLoader.platform.drawQuadBatch(Renderer.iconsTexture, vec4(0.0F, 80.0F, 320.0F, 80.0F), tempVec4(0.0F, 620.0F, 256.0F, 185.0F), null, 0);
                GameLoader.startSound(Billing.fontArial);
                if (promptMode != 0) {
                    GameLoader.drawTextAt(statusText.toString(), GameLoader.tempRect(0.0F, 84.0F, 320.0F, 80.0F), tempVec42(1.0F, 1.0F, 1.0F, 0.6F + pulseFast * 0.4F), 1, 0.35F);
                    // The buttons stay hidden until choiceTimer reaches zero, and handleTouch
                    // ignores input during that same wait.
                    if (choiceTimer > 0) {
                        choiceTimer--;
                    } else {
                        for (int i = 0; i < choiceRects.length; i++) {
                            // Button i takes its image from the icons texture at x 192 + i * 128,
                            // so 192 for the first button and 320 for the second.
                            float[] r1 = choiceRects[i], r2 = vec4(192 + (i * 128), 960.0F, 128.0F, 64.0F);
                            GameLoader.platform.drawQuadBatch(Renderer.iconsTexture, r1, r2, null, 0);
                            if (i == selectedChoice) {
                                // highlight the selected choice
                                GameLoader.platform.drawQuadBatch(
                                        Renderer.iconsTexture, r1, r2, tempVec42(1.0F, 1.0F, 1.0F, 0.1F + pulseFast * 0.4F), 0x1300
                                );
                            }
                        }

                    }
                } else {
                    GameLoader.drawTextAt(statusText.toString(), GameLoader.tempRect(0.0F, 80.0F, 320.0F, 80.0F), tempVec42(1.0F, 1.0F, 1.0F, 0.5F + pulseFast * 0.5F), 3, 0.35F);
                }

                promptPending = false;
            }

            // The icon steps through 16 frames 64 px wide, each held for 4 frames, and switches
            // between rows 806 and 870 every 32 frames. For example, frameCounter 70 gives x 64
            // and row 806.
            if (GameClient.isSearching() && (Billing.currentState == 2 || Billing.currentState == 0 || Billing.currentState == 11)) {
                // connecting icon
                GameLoader.platform.drawQuadBatch(Renderer.iconsTexture, Billing.currentState == 11 ? vec4(55.0F, 105.0F, 32.0F, 32.0F) : vec4(152.0F, 1.0F, 16.0F, 16.0F)
                        , tempVec4((frameCounter / 4L & 0xFL) * 64L, 806L + (frameCounter / 32L & 1L) * 64L, 64.0F, 64.0F)
                        , null, 0);
            }

            if (promptPending) {

                if (player.inputText != null) {
                    if (inputFlags == 1) {
                        statusText.setLength(0);
                        statusText.append(String.format(Symbol.intern("To %s: ").display, chatTarget)).append(player.inputText);
                        // The cursor shows for 8 of every 16 units of blinkPhase.
                        if (blinkPhase % 16.0F < 8.0F) {
                            statusText.append('_');
                        }

                        GameLoader.startSound(Billing.fontMini);
                        // The text is drawn here only when inputTexture is 0. Otherwise the entry
                        // is left to that texture.
                        if (player.inputTexture == 0) {
                            GameLoader.drawTextAt(statusText.toString(), tempRect(15.0F, Renderer.screenTop + 3.0F, 290.0F, 30.0F), null, 16, 0.85F);
                        }
                    } else {
                        statusText.setLength(0);
                        // Masked input shows every character but the last as '*'. The last
                        // character stays visible while inputCursor counts down one per frame. For
                        // example, "abc" with inputCursor 2 shows "**c" for two frames and then
                        // "***".
                        if ((inputFlags & 24) != 0) {
                            // masked input: only the last typed character is briefly shown
                            int inputLength = player.inputText.length();
                            for (int i = 0; i < inputLength - 1; i++) {
                                statusText.append('*');
                            }

                            if (player.inputCursor > 0) {
                                player.inputCursor--;
                                if (inputLength > 0) {
                                    statusText.append(player.inputText.substring(inputLength - 1));
                                }
                            } else if (inputLength > 0) {
                                statusText.append('*');
                            }
                        } else {
                            statusText.append(player.inputText);
                        }

                        if (blinkPhase % 16.0F < 8.0F) {
                            statusText.append('_');
                        }

                        // The box sits at y 80 in wide mode and at 10 otherwise. It is 90 tall
                        // when music is enabled and 80 otherwise.
                        iconY = Renderer.wideEnabled ? 80 : 10;
                        GameLoader.platform.drawQuadBatch(
                                Renderer.iconsTexture, vec4(0.0F, iconY, 320.0F, Renderer.musicEnabled ? 90 : 80),
                                tempVec4(0.0F, 620.0F, 256.0F, 185.0F), null, 0);

                        GameLoader.startSound(Billing.fontArial);

                        GameLoader.drawTextAt(player.inputTitle, tempRect(30.0F, iconY + 5, 280.0F, 32.0F), Renderer.colorCyan, 2, 0.4F);
                        if (player.iconId != 0) {
                            GameLoader.platform.drawQuadBatch(player.iconId, vec4(220.0F, iconY + 12, 64.0F, 16.0F), null, null, 0);
                        }
                        if (player.inputTexture == 0) {
                            GameLoader.drawTextAt(statusText.toString(), tempRect(30.0F, iconY + 40, 280.0F, 32.0F),
                                    tempVec42(1.0F, 1.0F, 1.0F, 0.5F + pulseFast * 0.5F), 2, 0.35F);
                        }
                    }
                    promptPending = false;
                }

                if (menuState > 0) {
                    // Outside menu state 2 the timer is forced to 0, so only state 2 closes itself
                    // on a countdown. After appendChatLine sets 400, it closes 400 frames later.
                    if (menuState != 2) {
                        messageTimer = 0;
                    }
                    if (messageTimer > 0 && --messageTimer == 0) {
                        menuState = 0;
                        inputFlags = 0;
                        player.inputText = null;
                    }
                }
            }
        }
    }

    /**
     * Removes channels that hold no messages while keeping the order of the rest, and moves
     * selectedSlot to the new index of its channel (0 if its channel was dropped). For example,
     * channels a(3), b(0), c(5) with c selected become a, c and an empty position, with slot 1
     * selected.
     */
    static void resetState() {
        int count = logChannels.count;
        int validCount = 0;

        for (int i = 0; i < count; i++) {
            if (messageCounts[i] > 0) {
                ++validCount;
            }
        }

        if (validCount != count) {
            // drop channels without messages
            int[] newCounts = new int[count];
            int[] newFlags = new int[count];
            StringTableSet newSets = new StringTableSet(count);
            StringTable newChannels = new StringTable(count);
            int newSelection = 0;
            int j = 0;

            for (int k = 0; k < count; k++) {
                if (messageCounts[k] > 0) {
                    if (selectedSlot == k) {
                        newSelection = j;
                    }
                    newCounts[j] = messageCounts[k];
                    newFlags[j] = logFlags[k];
                    newSets.tables[j] = logSet.tables[k];
                    newChannels.values[j] = logChannels.values[k];
                    ++j;
                }
            }
            messageCounts = newCounts;
            logFlags = newFlags;
            logSet = newSets;
            logChannels = newChannels;
            selectedSlot = newSelection;
        }
    }

    /**
     * Writes the camera, timing and random-seed state, the live sprites, the anchors, the arena
     * layers and both fighters into saveBuffer from position 0. loadState reads the same items in
     * the same order and with the same sizes, so any field added to one must be added at the same
     * place in the other.
     */
    public static void saveState() {
        BinaryBuffer buffer = Game.saveBuffer;
        buffer.position = 0;
        buffer.writeFloat(timeScale);
        buffer.writeBoolean(player.isActive);
        buffer.writeShort(Connector.billingVersion);
        buffer.writeInt(GameLoader.randomSeed);
        buffer.writeInt(replaySeed);
        buffer.writeShort(player.lockedSlot);
        buffer.writeShort(player.x);
        buffer.writeBoolean(player.muteSound);
        buffer.writeFloat(player.volume);
        buffer.writeFloat(player.panX);
        buffer.writeFloat(player.panY);
        buffer.writeFloat(player.scrollX);
        buffer.writeFloat(player.scrollY);
        buffer.writeFloat(player.scrollTargetX);
        buffer.writeFloat(player.scrollTargetY);
        buffer.writeFloat(player.shakeAmount);
        buffer.writeFloat(player.shakeX);
        buffer.writeFloat(player.shakeY);
        buffer.writeFloat(player.shakeDecay);
        buffer.writeShort(player.y);
        buffer.writeShort(player.cameraMode);
        buffer.writeShort(player.phaseTick);
        buffer.writeBoolean(player.flipped);
        buffer.writeShort(player.cameraStep);
        buffer.writeShort(player.roundTick);
        buffer.writeBoolean(player.roundActive);
        buffer.writeByte(player.pendingChoice);

        buffer.writeFloatArray(player.colorTable[0], 0.0F, 16);
        buffer.writeFloatArray(player.colorTable[1], 0.0F, 16);

        // sprite count is patched in once the sprites are written
        int countPos = buffer.position;
        buffer.writeByte(0);

        int visibleCount = 0;
        for (int i = 0; i < 100; i++) {
            Node sprite = spriteSlots[i];
            // Sprites whose fontStyle is exactly 9 are left out of the save. Each saved sprite is
            // written as its slot byte followed by the node's own data.
            if (sprite != null && sprite.text != null && sprite.fontStyle != 9) {
                buffer.writeByte(i);
                sprite.writeTo(buffer);
                ++visibleCount;
            }
        }

        buffer.bytes[countPos] = (byte) visibleCount;
        // Anchors are stored as slot indices, with -1 for none, because object references cannot
        // be serialized. spriteAtSlot turns -1 back into null.
        buffer.writeShort(player.anchorA != null ? player.anchorA.textureIndex : -1);
        buffer.writeShort(player.anchorB != null ? player.anchorB.textureIndex : -1);

        // One record per active arena layer. loadState reads as many layers as Arena.layerCount
        // holds when it runs, so the layer count must be the same at save and load time.
        for (int i = 0; i < Arena.layerCount; i++) {
            Frame frame = Arena.activeLayers[i];
            buffer.writeInt(frame.index);
            buffer.writeFloatArray(frame.color, 1.0F, 4);
        }

        players[0].writeState(buffer);
        players[1].writeState(buffer);
    }

    /**
     * Restores what saveState last wrote to saveBuffer. Floats come back by reading the stored int
     * bits, and single bytes are read unsigned.
     */
    public static void loadState() {
        BinaryBuffer buffer = Game.saveBuffer;
        buffer.position = 0;
        timeScale = Float.intBitsToFloat(buffer.readInt());
        player.isActive = buffer.readBoolean();
        Connector.billingVersion = buffer.readShort();
        GameLoader.randomSeed = buffer.readInt();
        replaySeed = buffer.readInt();
        player.lockedSlot = buffer.readShort();
        player.x = buffer.readShort();
        player.muteSound = buffer.readBoolean();
        player.volume = Float.intBitsToFloat(buffer.readInt());
        player.panX = Float.intBitsToFloat(buffer.readInt());
        player.panY = Float.intBitsToFloat(buffer.readInt());
        player.scrollX = Float.intBitsToFloat(buffer.readInt());
        player.scrollY = Float.intBitsToFloat(buffer.readInt());
        player.scrollTargetX = Float.intBitsToFloat(buffer.readInt());
        player.scrollTargetY = Float.intBitsToFloat(buffer.readInt());
        player.shakeAmount = Float.intBitsToFloat(buffer.readInt());
        player.shakeX = Float.intBitsToFloat(buffer.readInt());
        player.shakeY = Float.intBitsToFloat(buffer.readInt());
        player.shakeDecay = Float.intBitsToFloat(buffer.readInt());
        player.y = buffer.readShort();
        player.cameraMode = buffer.readShort();
        player.phaseTick = buffer.readShort();
        player.flipped = buffer.readBoolean();
        player.cameraStep = buffer.readShort();
        player.roundTick = buffer.readShort();
        player.roundActive = buffer.readBoolean();
        player.pendingChoice = buffer.readUnsignedByte();
        buffer.readFloatArray(player.colorTable[0], 0.0F, 16);
        buffer.readFloatArray(player.colorTable[1], 0.0F, 16);
        int spriteCount = buffer.readUnsignedByte();

        // Every slot is freed first, so sprites that did not exist at save time disappear and only
        // the listed slots come back.
        for (int i = 0; i < 100; i++) {
            if (spriteSlots[i] != null) {
                spriteSlots[i].text = null;
            }
        }

        for (int i = 0; i < spriteCount; i++) {
            int slotIndex = buffer.readUnsignedByte();
            // A slot that was empty now gets a new node, so a restored sprite keeps its original
            // slot index.
            if (spriteSlots[slotIndex] == null) {
                spriteSlots[slotIndex] = new Node(0, 0, 4);
            }

            Node sprite = spriteSlots[slotIndex];
            sprite.readFrom(buffer);
            // parent and textureIndex are set after readFrom, so the node is tied to the shared
            // parent and to its own slot whatever readFrom left there.
            sprite.parent = MeshChunk.pool[15];
            sprite.textureIndex = slotIndex;
        }

        // Anchors are resolved only after all sprites are restored, so the slot they name already
        // holds its node. A stored -1 becomes null.
        player.anchorA = spriteAtSlot(buffer.readShort());
        player.anchorB = spriteAtSlot(buffer.readShort());
        for (int i = 0; i < Arena.layerCount; i++) {
            Frame frame = Arena.activeLayers[i];
            frame.index = buffer.readInt();
            buffer.readFloatArray(frame.color, 1.0F, 4);
        }

        players[0].readState(buffer);
        players[1].readState(buffer);
    }
}

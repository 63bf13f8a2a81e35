/*
 * Shared input and UI layer for a game, over abstract hooks that a platform subclass implements
 * for textures, drawing, sound and streams. Touches enter through handleTouch: it hit-tests the
 * on-screen buttons with findHitButton and writes bits into pressedMask[0], or it drives the chat
 * panel, the on-screen keyboard and the menus. Each frame updateInput polls bound pad keys into
 * masks and queued actions. It then exchanges the local mask through GameClient.tick and applies
 * current inputs and queued actions through updateAction, for network, replay or local play.
 * renderUi draws the buttons, the sliding chat or menu panel and the keyboard. It stores
 * keyboardTop and panelY, which the next handleTouch reads, so hit positions follow the last drawn
 * frame.
 */
package game;

import app.archive.Achievement;
import app.archive.TouchButton;
import app.archive.GlyphData;
import app.archive.Placement;
import app.archive.Sprite;
import app.client.GameClient;
import app.client.PlayerSession;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Renderer {
	/**
	 * Sprite that measureText reads and text drawing uses. createSprite, createSpriteWithTemplate,
	 * selectSprite and selectSpriteByName replace it.
	 */
	protected static Sprite currentSprite;
	public static int activePlayer;
	/**
	 * Set by updateAction to the player whose queued action was seen while Billing is in state 1.
	 */
	public static int pressedSlot;
	/**
	 * A negative value means updateInput is waiting for every bound key on the active player's pad
	 * to be released after a menu key press. It returns to 0 once they are all up.
	 */
	public static int holdState;
	public static float scrollOffset;
	public static boolean showLeftPanel;
	public static boolean showRightPanel;
	public static boolean allowPause;
	public static boolean allowMenu;
	public static int keyLeft;
	public static int keyRight;
	public static int keyUp;
	public static int keyDown;
	public static int keyA;
	public static int keyB;
	public static int keyX;
	public static int keyY;
	public static int keyL1;
	public static int keyR1;
	public static int keyL2;
	public static int keyR2;
	public static int keyBack;
	public static int keyMenu;
	/**
	 * Built once by updateInput from the fourteen key fields. getButtonName treats it as parallel
	 * to buttonNames. While it is null, setPressed records nothing.
	 */
	public static int[] keyCodes;
	public static String[] keyLabels;
	public static float[][] scratchPoints;
	public static int hdMode;
	public static float screenTop;
	public static boolean demoMode;
	public static int quality;
	public static boolean layoutButtonsDone;
	public static int replayMarker;
	public static int[] hitCounts = new int[2], blockCounts = new int[2], comboCounts = new int[2], damageCounts = new int[2];
	public static float[][] axisValues;
	public static boolean allowDrag;
	public static int playerCount;
	public static int frameCount;
	public static float[] spareVector;
	protected static boolean musicEnabled = true;
	protected static boolean textEnabled = true;
	protected static boolean wideEnabled = false;
	protected static boolean offlineMode = false;
	protected static boolean chatEnabled = false;
	protected static boolean paused = false;
	protected static boolean japanese = false;
	public static boolean hasOverlay = false;
	public static boolean hasHints = false;
	public static String flags = "";
	public static String language = "en";
	final static String[] languages;
	public static int screenWidth = 1280;
	public static int screenHeight = 720;
	public static float dpiX = 160.0f;
	public static float dpiY = 160.0f;
	public static String pendingText = "";
	public static String[] resolutionNames = new String[] { "320x240", "480x320", "640x480", "800x480", "800x600", "960x540", "1024x768", "1280x720",
			"1280x800", "1920x1080", "2560x1440" };
	public static final int[] resolutionWidths;
	/**
	 * Table of 256 texture placements, indexed by the ids that loadTexture returns.
	 */
	public static Placement[] textures = new Placement[256];
	public static float[][] spriteSizes;
	public static final float[] colorBlack;
	public static final float[] colorWhite;
	public static final float[] colorGray;
	public static final float[] colorRed;
	public static final float[] colorGreen;
	public static final float[] colorOrange;
	public static final float[] colorCyan;
	public static final float[] colorPurple;
	public static final float[] colorYellow;
	public static final float[] colorBlue;
	public static final float[][] palette;
	private static float[] tmpA;
	private static float[] tmpB;
	public static final String[] iconNames;
	private static int layerIndex;
	private static int layerCount;
	private static float keyboardTop;
	private static int hoverKey;
	private static int hoverRow;
	public static float keyHeight;
	private static final String[][][] layoutEn;
	private static final String[][][] layoutPt;
	private static final String[][][] layoutTr;
	private static String[][][] layout;
	public static float scaleBase;
	public static float scaleLeft;
	public static float scaleRight;
	public static float scaleGlobal;
	public static int showHints;
	public static float dimAlpha;
	/**
	 * One entry per pointer slot: -1 while the pointer holds no button group, 0 while it holds the
	 * direction group, 1 while it holds the action group.
	 */
	public static int[] slotState;
	private static float[] iconPos;
	private static float[] iconSize;
	private static float[] iconScale;
	static int iconsTexture;
	/**
	 * slotX and slotY hold positions per pointer slot. slotIndex maps a pointer index to its slot
	 * and is masked with 0xf before use, so it stays within the 16 entries.
	 */
	public static float[] slotX;
	public static float[] slotY;
	public static int[] slotIndex;
	/**
	 * Sixteen font or sprite slots. An empty slot is null, and a sprite's label is its lookup key.
	 */
	protected static Sprite[] slots;
	/**
	 * A button's sourceSize is its group. handleTouch lets group 0 change bits inside 0xf0, group
	 * 1 bits inside 0xf, and lets group 2 replace the whole mask. sourceY is the mask a button
	 * contributes, and chance is the least overlap score that counts as a hit.
	 */
	protected static TouchButton[] buttons;
	/**
	 * For each pad, entry k+1 of maskB is the key code for gameplay mask bit k. Fourteen entries
	 * therefore give bits 0 to 12, and updateInput only polls pads below maskB.length.
	 */
	public static int[][] maskA;
	public static int[][] maskB;
	/**
	 * Indexed as [pad][keyCode], so pads run 0 to 3 and key codes must be below 128.
	 */
	protected static boolean[][] pressed;
	/**
	 * Analog stick values per pad, written by setAxis. A held digital direction key overrides them
	 * in updateInput.
	 */
	protected static float[][] axisValuesProtected;
	public static String[] buttonNames;
	public static String controllerLabel;
	public static String escLabel;
	public static String spaceLabel;
	public static String[] shortLabels;
	public static int[] cooldowns;
	public static String[] keyboardNames;
	public static String[] keyboardIds;
	/**
	 * Entry i is the pad used by player i. A pad that no entry names gets player -1 and its
	 * gameplay input is ignored.
	 */
	public static int[] playerPads;
	public static int keyboardCount;
	public static float[][] buttonRects;
	public static int[] defaultKeyCodes;
	public static String[] buttonDescriptions;
	/**
	 * Held game buttons as a bitmask per player. Touch input always writes entry 0.
	 */
	public static int[] pressedMask;
	public static int[] currentInput;
	public static int[] previousInput;
	/**
	 * changedInput is previousInput XOR currentInput for the frame, so a set bit means that button
	 * was pressed or released this frame.
	 */
	public static int[] changedInput;
	/**
	 * In menu handling this holds the previous frame's face-button bits, so each face button fires
	 * once per press.
	 */
	public static int[] lastDirs;
	public static int[] repeatX;
	public static int[] repeatY;
	public static int[] repeatXCount;
	public static int[] repeatYCount;
	/**
	 * One queued action per slot, with 0 meaning none. updateAction either consumes it or, in
	 * state 0, leaves values of 10 or less queued.
	 */
	public static int[] pendingAction;
	/**
	 * Gameplay mask from the previous frame for each pad, compared against the new one to find
	 * presses and releases.
	 */
	public static int[] lastMask;
	/**
	 * Top edge of the chat or menu panel. At 240 it is closed below the screen, and renderUi eases
	 * it toward a target each frame.
	 */
	public static float panelY;
	/**
	 * Training record buffer: one packed input byte per frame, up to 600 frames. replayWrite is
	 * the recorded length and replayRead is the playback position.
	 */
	public static byte[] replayBuffer;
	public static int replayRead;
	public static int replayWrite;
	/**
	 * Copy of pressedMask[0] and [1] taken each frame, which record and playback may rewrite
	 * before the masks are applied.
	 */
	private static int[] inputs;
	private static int hitA;
	private static int hitB;
	private static float hitScoreA;
	private static float hitScoreB;
	PlayerState playerA;
	PlayerState playerB;

	static {
		Renderer.spriteSizes = new float[8][3];
		languages = new String[] { "en", "pt"};
		resolutionWidths = new int[] { 320, 480, 640, 800, 960, 1024, 1280, 1920, 2560};
		colorBlack = new float[] { 0.0f, 0.0f, 0.0f, 1.0f};
		colorWhite = new float[] { 1.0f, 1.0f, 1.0f, 1.0f};
		colorGray = new float[] { 0.5f, 0.5f, 0.5f, 1.0f};
		colorRed = parseColor("FF2010F0");
		colorGreen = parseColor("FF78B83C");
		colorOrange = parseColor("FFBC7200");
		colorCyan = parseColor("FF" + "00" + "F2" + "FF");
		colorPurple = parseColor("FF" + "A8" + "64" + "A8");
		colorYellow = parseColor("FF" + "F6" + "CF" + "6D");
		colorBlue = parseColor("FF2265F2");
		// Sixteen colour entries. Indices 10 to 15 all refer to colorWhite.
		palette = new float[][] { colorBlack, Renderer.colorRed, Renderer.colorOrange, Renderer.colorGreen, Renderer.colorCyan, Renderer.colorYellow,
				Renderer.colorPurple, Renderer.colorWhite, Renderer.colorBlue, Renderer.colorGray, Renderer.colorWhite, Renderer.colorWhite, Renderer.colorWhite,
				Renderer.colorWhite, Renderer.colorWhite, Renderer.colorWhite };
		Renderer.tmpA = new float[4];
		Renderer.tmpB = new float[4];
		iconNames = new String[] { "tex", "neg", "gray", "alpha", "mask", "r2b", "b2g", "g2r", "b2r", "r2b2", "g2b", "trans", "white", "gold", "black", "demon",
				"angel", "god", "titan", "amul", "edit1", "solid" };
		Renderer.layerIndex = 0;
		Renderer.layerCount = 3;
		Renderer.keyboardTop = 240.0f;
		Renderer.hoverKey = -1;
		Renderer.hoverRow = -1;
		Renderer.keyHeight = 108.0f;
		// Layouts are indexed [layer][row][key]. Layer 0 is lower case, layer 1 is shifted and the
		// last layer holds digits and symbols; the Portuguese layout adds an accent layer at index
		// 2. Labels longer than one character are commands that handleKeyboardTap interprets
		// rather than types.
		layoutEn = new String[][][] {
				{ { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p" }, { "a", "s", "d", "f", "g", "h", "j", "k", "l" }, { "^^", "z", "x", "c", "v", "b", "n", "m",
						"\t\t" }, { "#1", " SPACE ", ".", "?", "ENT" } },
				{ { "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P" }, { "A", "S", "D", "F", "G", "H", "J", "K", "L" }, { "^^", "Z", "X", "C", "V", "B", "N", "M",
						"\t\t" }, { "#1", " SPACE ", ".", "?", "ENT" } },
				{ { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" }, { "@", "#", "$", "%", "+", "-", "*", "/", "(", ")" }, { "!", ":", ";", ",", "'", "<",
						">", "_", "\\", "\t\t" }, { "ab", " SPACE ", ".", "?", "ENT" } } };
		layoutPt = new String[][][] {
				{ { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p" }, { "a", "s", "d", "f", "g", "h", "j", "k", "l", "ç", "ÃÕ" }, { "^^", "z", "x", "c", "v", "b",
						"n", "m", "\t\t" }, { "#1", " ESPAÇO ", ".", "?", "ENT" } },
				{ { "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P" }, { "A", "S", "D", "F", "G", "H", "J", "K", "L", "Ç", "ÃÕ" }, { "^^", "Z", "X", "C", "V", "B",
						"N", "M", "\t\t" }, { "#1", " ESPAÇO ", ".", "?", "ENT" } },
				{ { "ã", "á", "à", "Ã", "Á", "À", "Â", "í", "Í" }, { "é", "ê", "É", "Ê", "õ", "ó", "ô", "Õ", "Ó", "Ô" }, { "^^", "ú", "ü", "Ú", "Ü", ",", "!", ":",
						"\t\t" }, { "#1", " ESPAÇO ", ".", "?", "ENT" } },
				{ { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "$" }, { "@", "#", "%", "+", "-", "*", "/", "(", ")", "ÃÕ" }, { "!", ":", ";", ",", "'", "<",
						">", "_", "\\", "\t\t" }, { "ab", " ESPAÇO ", ".", "?", "ENT" } } };
		layoutTr = new String[][][] {
				{ { "q", "w", "e", "r", "t", "y", "u", "ý", "o", "p", "ð", "ü" }, { "a", "s", "d", "f", "g", "h", "j", "k", "l", "þ", "i" }, { "^^", "z", "x", "c",
						"v", "b", "n", "m", "ö", "ç", "\t\t" }, { "#1", " BOÞLUK ", ".", "?", "ENT" } },
				{ { "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "Ð", "Ü" }, { "A", "S", "D", "F", "G", "H", "J", "K", "L", "Þ", "Ý" }, { "^^", "Z", "X", "C",
						"V", "B", "N", "M", "Ö", "Ç", "\t\t" }, { "#1", " BOÞLUK ", ".", "?", "ENT" } },
				{ { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" }, { "@", "#", "$", "%", "+", "-", "*", "/", "(", ")" }, { "!", ":", ";", ",", "'", "<", ">",
						"_", "\\", "\t\t" }, { "ab", " BOÞLUK ", ".", "?", "ENT" } } };
		// setLanguage replaces this default and also sets layerCount to match the chosen layout.
		Renderer.layout = Renderer.layoutEn;
		Renderer.scaleBase = 36.0f;
		Renderer.scaleLeft = 1.0f;
		Renderer.scaleRight = 1.0f;
		Renderer.scaleGlobal = 1.0f;
		Renderer.showHints = 1;
		Renderer.dimAlpha = 0.7f;
		// Every pointer slot starts out holding no button group.
		Renderer.slotState = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		Renderer.iconPos = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
		Renderer.iconSize = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
		Renderer.iconScale = new float[32];
		Renderer.iconsTexture = -1;
		Renderer.slotX = new float[16];
		Renderer.slotY = new float[16];
		Renderer.slotIndex = new int[16];
		Renderer.slots = new Sprite[16];
		Renderer.buttons = new TouchButton[] { new TouchButton(8, 40, 1, 1, -1.0f, 0.0f, 10), new TouchButton(9, 41, 2, 1, 0.0f, 1.0f, 10),
				new TouchButton(10, 42, 4, 1, 0.0f, -1.0f, 10), new TouchButton(11, 43, 8, 1, 1.0f, 0.0f, 10), new TouchButton(6, 38, 16, 0, -1.0f, 0.0f, 30),
				new TouchButton(2, 34, 32, 0, 1.0f, 0.0f, 30), new TouchButton(0, 32, 64, 0, 0.0f, -1.0f, 30), new TouchButton(4, 36, 128, 0, 0.0f, 1.0f, 30),
				new TouchButton(44, 44, 256, 2, -1.0f, -2.7f, 20), new TouchButton(45, 45, 512, 2, 1.0f, -2.9f, 20), new TouchButton(46, 46, 0, -1, 0.0f, 0.0f, 0),
				new TouchButton(1, 33, 96, 0, 1.0f, -1.0f, 30), new TouchButton(3, 35, 160, 0, 1.0f, 1.0f, 30), new TouchButton(5, 37, 144, 0, -1.0f, 1.0f, 30),
				new TouchButton(7, 39, 80, 0, -1.0f, -1.0f, 30), new TouchButton(14, 14, 3, 1, -1.4f, 1.2f, 30), new TouchButton(13, 13, 5, 1, -1.6f, -1.3f, 30) };
		Renderer.maskA = new int[][] { new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 27, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 27, 0 } };
		Renderer.maskB = new int[][] { new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 27, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 27, 0 } };
		// 4 pads × 128 key codes, matching the bound checks in setPressed and updateInput.
		Renderer.pressed = new boolean[4][128];
		Renderer.axisValuesProtected = new float[4][2];
		Renderer.buttonNames = new String[] { "D-Pad Left", "D-Pad Right", "D-Pad Up", "D-Pad Down", "A Button", "B Button", "X Button", "Y Button", "L1", "R1",
				"L2", "R2", "Back", "Menu" };
		Renderer.controllerLabel = "Controller";
		Renderer.escLabel = "ESC";
		Renderer.spaceLabel = "Space";
		Renderer.shortLabels = new String[] { "", "SL", "BS", "K", "PW", "L", "R", "U", "D" };
		Renderer.cooldowns = new int[15];
		Renderer.keyboardNames = new String[] { "Keyboard 1", "Keyboard 2" };
		Renderer.keyboardIds = new String[] { "KEYB1", "KEYB2" };
		Renderer.playerPads = new int[] { 0, 1 };
		Renderer.keyboardCount = 2;
		Renderer.buttonRects = new float[][] { { 10.0f, 74.0f, 44.0f, 18.0f }, { 252.0f, 76.0f, 70.0f, 10.0f }, { 252.0f, 62.0f, 70.0f, 10.0f },
				{ 252.0f, 45.0f, 70.0f, 10.0f }, { 252.0f, 54.0f, 70.0f, 10.0f }, { 40.0f, 22.0f, 35.0f, 10.0f }, { 50.0f, 8.0f, 40.0f, 12.0f },
				{ 238.0f, 24.0f, 40.0f, 10.0f }, { 222.0f, 8.0f, 40.0f, 10.0f }, { 192.0f, 150.0f, 40.0f, 10.0f }, { 80.0f, 150.0f, 40.0f, 10.0f },
				{ 258.0f, 98.0f, 40.0f, 10.0f } };
		Renderer.defaultKeyCodes = new int[] { 0, 10, 102, 96, 100, 99, 101, 103, 105, 32, 27, -1 };
		Renderer.buttonDescriptions = new String[] { "", "", "Left", "Right", "Jump", "Crouch", "(SL) Slash", "(BS) Big Slash", "(K) Kick", "(PW) Throw",
				"Recovery", "Block", "Meditate", "Pause", "Menu", "", "", "" };
		Renderer.pressedMask = new int[4];
		Renderer.currentInput = new int[4];
		Renderer.previousInput = new int[4];
		Renderer.changedInput = new int[4];
		Renderer.lastDirs = new int[4];
		Renderer.repeatX = new int[4];
		Renderer.repeatY = new int[4];
		Renderer.repeatXCount = new int[4];
		Renderer.repeatYCount = new int[4];
		Renderer.pendingAction = new int[4];
		Renderer.lastMask = new int[4];
		Renderer.panelY = 240.0f;
		// Record capacity of 600 frames. updateInput stops recording when replayWrite reaches it.
		Renderer.replayBuffer = new byte[600];
		Renderer.replayRead = 0;
		Renderer.replayWrite = 0;
		Renderer.inputs = new int[2];
		Renderer.hitA = -1;
		Renderer.hitB = -1;
		Renderer.hitScoreA = 0.0f;
		Renderer.hitScoreB = 0.0f;
	}

	// Returns the masks of the two on-screen buttons of the group that overlap the touch most.
	private static int findHitButton(float x, float y, float size, int group) {
		// The hit results live in static fields, so each call starts by clearing them. A group
		// with no hit therefore returns 0.
		Renderer.hitA = 0;
		Renderer.hitB = 0;
		Renderer.hitScoreA = 0.0f;
		Renderer.hitScoreB = 0.0f;
		for (int n = 0; n < Renderer.buttons.length; ++n) {
			final TouchButton button = Renderer.buttons[n];
			if (button.active && button.sourceSize == group) {
				// The overlap score is computed from the button's box and a square touch area of
				// half-size size/2. Boxes below the button's chance threshold are ignored.
				final float score = GameLoader.computeOverlap(button.posX, button.posY, button.velX, button.velY, x, y, size / 2.0f, size / 2.0f);
				if (score < button.chance) {
					continue;
				}
				// Keeps the two best scores. A new best pushes the old best down to second place.
				// For example, if direction buttons with masks 16 and 64 both overlap, the result
				// is 80, a diagonal. A score equal to the best only replaces the second place.
				if (score > Renderer.hitScoreA) {
					Renderer.hitB = Renderer.hitA;
					Renderer.hitScoreB = Renderer.hitScoreA;
					Renderer.hitA = button.sourceY;
					Renderer.hitScoreA = score;
				}
				else if (score > Renderer.hitScoreB) {
					Renderer.hitScoreB = score;
					Renderer.hitB = button.sourceY;
				}
			}
		}
		return Renderer.hitA | Renderer.hitB;
	}

	public static int createSprite(final String name, final int templateIndex, final float scale) {
		// Takes the first empty slot. The new sprite is derived from the sprite in templateIndex
		// and also becomes the current sprite. The result is -1 when all 16 slots are taken.
		for (int i = 0; i < 16; ++i) {
			if (Renderer.slots[i] == null) {
				Renderer.currentSprite = new Sprite(name, Renderer.slots[templateIndex], scale);
				Renderer.slots[i] = Renderer.currentSprite;
				return i;
			}
		}
		return -1;
	}

	public static void clearSprites() {
		for (int i = 0; i < 16; ++i) {
			Renderer.slots[i] = null;
		}
	}

	private static void handleKeyboardTap(final float x, final float y, final boolean commit) {
		// A touch above the keyboard clears the highlight, so renderUi draws no pressed key.
		if (y < Renderer.keyboardTop) {
			hoverRow = (hoverKey = -1);
			return;
		}
		// Each row is keyHeight/4 tall, which is 27 at the default 108. A touch 60 below
		// keyboardTop gives 60/27 = 2, the third row. Touches further down are clamped to row 3.
		Renderer.hoverRow = Math.min(3, (int) ((y - Renderer.keyboardTop) / (Renderer.keyHeight / 4.0f)));
		final String[] row = Renderer.layout[Renderer.layerIndex][Renderer.hoverRow];
		int totalLength = 0;
		for (int k = 0; k < row.length; ++k) {
			totalLength += row[k].length();
		}
		// Key widths are proportional to label length over 300 units from x = 10. English row 0
		// has ten 1-character keys of 30 each. The bottom row totals 14 characters, so its
		// 7-character space key is 150 wide.
		final float unitWidth = 300.0f / totalLength;
		float keyX = 10.0f;
		for (int l = 0; l < row.length; ++l) {
			final float keyWidth = row[l].length() * unitWidth;
			if (x >= keyX && x <= keyX + keyWidth) {
				Renderer.hoverKey = l;
				if (commit) {
					final String s = row[l];
					// Single-character keys are typed directly. Typing leaves the shift layer 1,
					// and also layer 2 when there are four layers, so shift and the accent layer
					// apply to one character only.
					if (s.length() == 1) {
						Keyboard.handleKey(s.charAt(0));
						if (Renderer.layerIndex == 1 || (Renderer.layerIndex == 2 && Renderer.layerCount > 3)) {
							Renderer.layerIndex = 0;
						}
					}
					else if (s.equals("ab")) {
						Renderer.layerIndex = 0;
					}
					else if (s.equals("#1")) {
						Renderer.layerIndex = Renderer.layerCount - 1;
					}
					else if (s.equals("^^")) {
						// Shift toggles between layers 0 and 1. From layer 2 it goes to 1 and from
						// layer 3 it goes to 0.
						Renderer.layerIndex = ((Renderer.layerIndex & 0x1) ^ 0x1);
					}
					else if (s.equals("ÃÕ")) {
						// With four layers this opens layer 2, the accent layer.
						Renderer.layerIndex = Renderer.layerCount - 2;
					}
					else if (s.equals("\t\t")) {
						Keyboard.handleKey(8);
					}
					else if (s.equals("ENT")) {
						Keyboard.handleKey(10);
					}
					else if (s.length() > 4) {
						Keyboard.handleKey(32);
					}
					// After a committed key nothing stays highlighted.
					Renderer.hoverRow = -1;
					Renderer.hoverKey = -1;
				}
				break;
			}
			keyX += keyWidth;
		}
	}

	public static void selectSprite(final int index) {
		// Out-of-range indices and empty slots are ignored, so the current sprite stays unchanged.
		if (index >= 0 && index < 16 && Renderer.slots[index] != null) {
			Renderer.currentSprite = Renderer.slots[index];
		}
	}

	public static void setAxis(final int pad, final float x, final float y) {
		Renderer.axisValuesProtected[pad][0] = x;
		Renderer.axisValuesProtected[pad][1] = y;
	}

	public static void linkScaledSprite(final int slotIndex, final int templateSlot, final float scale) {
		final Sprite template = Renderer.slots[templateSlot];
		// Gives the slot a second sprite, built from the template with its alpha multiplied by
		// scale. measureText switches to it for strings that contain characters above 0x7f.
		Renderer.slots[slotIndex].fallbackLine = new Sprite(template.label, template, template.alpha * scale);
	}

	public static void selectSpriteByName(final String name) {
		for (int i = 0; i < 16; ++i) {
			// The first sprite whose label matches wins. If none matches, the current sprite is
			// kept.
			if (Renderer.slots[i] != null && Renderer.slots[i].label.equals(name)) {
				Renderer.currentSprite = Renderer.slots[i];
				break;
			}
		}
	}

	public static boolean handleTouch(final int action, int pointerIndex, final int pointerCount) {
		try {
			boolean down;
			boolean up;
			// Codes 0 and 5 count as a press and 1 and 6 as a release. Codes 0 and 1 always refer
			// to pointer 0, and any other code is handled as a move.
			if (action == 5) {
				down = true;
				up = false;
			}
			else if (action == 6) {
				down = false;
				up = true;
			}
			else if (action == 1) {
				pointerIndex = 0;
				down = false;
				up = true;
			}
			else if (action == 0) {
				pointerIndex = 0;
				down = true;
				up = false;
			}
			else {
				down = false;
				up = false;
			}
			// Panel and menu hits use the position of the acting pointer, and a move that of pointer 0.
			final float x = Renderer.slotX[Renderer.slotIndex[Math.max(pointerIndex, 0)] & 0xf];
			final float y = Renderer.slotY[Renderer.slotIndex[Math.max(pointerIndex, 0)] & 0xf];
			int chatButtonX;
			// These positions match where renderUi draws the two panel buttons: 110 and 160 when
			// both panels show, otherwise 135.
			if (Renderer.showLeftPanel && Renderer.showRightPanel) {
				chatButtonX = 110;
			}
			else {
				chatButtonX = 135;
			}
			int closeButtonX;
			if (Renderer.showLeftPanel && Renderer.showRightPanel) {
				closeButtonX = 160;
			}
			else {
				closeButtonX = 135;
			}
			// A release within 16 units of the panel's top edge hits the tab strip or the
			// open/close button. Tabs split 300 units from x = 10 using integer division; with 4
			// tabs each is 75 wide, so x = 170 gives tab 2. Selecting a tab clears its unread
			// flag.
			if (Renderer.showRightPanel && up && y > Renderer.panelY - 16.0f && y < Renderer.panelY + 16.0f) {
				final int tabCount = GameLoader.logChannels.count;
				final int tab = (int) ((x - 10.0f) / (300 / tabCount));
				if (GameLoader.menuState == 1 && tab >= 0 && tab < tabCount && GameLoader.logChannels.values[tab] != null) {
					GameLoader.selectedSlot = tab;
					GameLoader.logFlags[tab] = 0;
					GameLoader.chatTarget = GameLoader.logChannels.values[GameLoader.selectedSlot];
					return true;
				}
				// The button is 50 wide. It opens chat when chat is closed and closes it when chat
				// is open.
				if (x > closeButtonX) {
					closeButtonX += 50;
					if (x < closeButtonX) {
						if (GameLoader.menuState != 1) {
							openChatWith("");
							return true;
						}
						closeChat();
						return true;
					}
				}
			}
			else if ((GameLoader.menuState == 1 || GameLoader.inputMode != 0) && x > 280.0f && y > Renderer.panelY && y < Renderer.panelY + 90.0f && !up) {
				Renderer.scrollOffset = y - Renderer.panelY;
				return true;
			}
			// The bottom-left panel button sends Escape: into the text input if one is active,
			// otherwise as a queued action 27. Player 2 lands in pendingAction[0] because
			// pressAction masks the index with 1.
			if (Renderer.showLeftPanel && up && y > 224.0f && x > chatButtonX && x < chatButtonX + 50) {
				if (Game.inputFlags != 0) {
					Keyboard.handleKey(27);
				}
				else {
					pressAction(2, 27);
				}
			}
			else if (Game.inputFlags != 0 && !Renderer.paused) {
				// On the keyboard a press only highlights the key under the finger. The key is
				// typed on release, and moves do nothing.
				if (down) {
					handleKeyboardTap(x, y, false);
				}
				else if (up) {
					handleKeyboardTap(x, y, true);
				}
			}
			else if (Renderer.allowMenu && up && x < 100.0f && y < 25.0f) {
				Keyboard.pressKey(32, 0);
			}
			else if (Renderer.allowPause && up && x > 1.0f && x < 100.0f && y > 40.0f && y < 60.0f) {
				Billing.saveRoster();
			}
			else {
				// A release in the strip from x 200 to 320 and y 180 to 200 scrolls instead, as
				// handled after this block: below x 220 by -1, above x 290 by +1, and 0 in
				// between.
				if (!Renderer.allowDrag || !up || !(x > 200.0f) || !(x < 320.0f) || !(y > 180.0f) || !(y < 200.0f)) {
					// Outside play, or with a prompt open, touches go to the menu. Only in state 12
					// do they also reach the on-screen buttons below.
					if (!Billing.isState(0) || Game.promptText != null) {
						if (down) {
							Billing.setTouchPosition(x, y);
						}
						else if (up) {
							Billing.onTouch(x, y);
						}
						else {
							Billing.touchMove(x, y);
						}
						if (!Billing.isState(12)) {
							return true;
						}
					}
					// When offline, the touch controls drive player 0. When online they drive the
					// local player's slot, but the result is always written to pressedMask[0].
					int playerIndex;
					if (GameClient.gameState > 0) {
						playerIndex = GameClient.localPlayer.slot;
					}
					else {
						playerIndex = 0;
					}
					final PlayerState player = Arena.players[playerIndex];
					final int previousMask = Renderer.pressedMask[0];
					// Tapping the player's status bar triggers the special move
					if (Renderer.textEnabled && player != null && player.lives == 0 && x > playerIndex * 160) {
						// The status bar of player p spans x from p*160 to (p+1)*160. On press,
						// while not jumping and with negative bombs, the mask becomes (1 <<
						// (bossPhase - 1)) | 0xb. For example, bossPhase 3 gives 4 | 0xb = 0xf.
						// Any other touch there clears the mask.
						playerIndex++;
						if (x < playerIndex * 160 && y > Layout.topY && y < Layout.topY + 16) {
							Renderer.pressedMask[0] = down && !player.isJumping && player.bombs < 0 ? (1 << (player.bossPhase - 1)) | 0xb : 0;
							return true;
						}
					}
					// Every active pointer is tested each time. The -120 offset moves touches into
					// button coordinates, and renderUi adds 120 back when drawing.
					final float touchSize = Renderer.scaleBase * Renderer.scaleGlobal;
					for (int i = 0; i < pointerCount; i++) {
						final int pointer = Renderer.slotIndex[i] & 0xf;
						final float pointerX = Renderer.slotX[pointer];
						final float pointerY = Renderer.slotY[pointer];
						int directionBits = 0;
						int actionBits = 0;
						int extraBits = 0;
						if (!up && Renderer.textEnabled) {
							directionBits = findHitButton(pointerX, pointerY - 120.0f, touchSize, 0);
							actionBits = findHitButton(pointerX, pointerY - 120.0f, touchSize, 1);
							extraBits = findHitButton(pointerX, pointerY - 120.0f, touchSize, 2);
						}
						if (!up) {
							// slotState remembers which button group a pointer is holding
							if (extraBits > 0) {
								Renderer.pressedMask[0] = extraBits;
							}
							else if (Renderer.slotState[pointer] < 0 && directionBits > 0) {
								Renderer.slotState[pointer] = 0;
								Renderer.pressedMask[0] &= ~0xf0;
								Renderer.pressedMask[0] |= directionBits;
							}
							else if (Renderer.slotState[pointer] == 0) {
								Renderer.pressedMask[0] &= ~0xf0;
								Renderer.pressedMask[0] |= directionBits;
							}
							else if (Renderer.slotState[pointer] < 0 && actionBits > 0) {
								Renderer.slotState[pointer] = 1;
								Renderer.pressedMask[0] &= ~0xf;
								Renderer.pressedMask[0] |= actionBits;
							}
							else if (Renderer.slotState[pointer] == 1) {
								Renderer.pressedMask[0] &= ~0xf;
								Renderer.pressedMask[0] |= actionBits;
							}
						}
						else if (i == pointerIndex) {
							// Only the pointer being lifted gives up its group and clears that
							// group's bits. The group 2 bits (0x300) are cleared on every release.
							final int heldGroup = Renderer.slotState[pointer];
							if (heldGroup >= 0) {
								Renderer.pressedMask[0] &= heldGroup == 0 ? ~0xf0 : ~0xf;
								Renderer.slotState[pointer] = -1;
							}
							Renderer.pressedMask[0] &= ~0x300;
						}
					}
					// A press that leaves the mask unchanged, including one that hits no button,
					// queues action 13 for slot 0.
					if ((Renderer.pressedMask[0] ^ previousMask) == 0 && down) {
						pressAction(2, 13);
					}
					return true;
				}
				Billing.scrollBy(x < 220.0f ? -1 : x > 290.0f ? 1 : 0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public static boolean setPressed(final int keyCode, final int pad, final boolean down) {
		boolean found = false;
		// Only bound key codes are recorded. The result tells the caller whether the key belonged
		// to the bindings.
		if (Renderer.keyCodes != null) {
			for (int i = 0; i < Renderer.keyCodes.length; ++i) {
				if (Renderer.keyCodes[i] == keyCode) {
					Renderer.pressed[pad][keyCode] = down;
					found = true;
					break;
				}
			}
		}
		return found;
	}

	public static float measureText(final String s) {
		float width;
		// Fixed-width sprites measure characters × offsetX × alpha, so 5 characters with offsetX 8
		// and alpha 0.5 measure 20. Other sprites measure with their own metrics scaled by alpha,
		// or with the fallback sprite when the string has a character above 0x7f.
		if (!Renderer.currentSprite.wrapped) {
			if (Renderer.currentSprite.fallbackLine != null) {
				boolean hasWide = false;
				for (int i = 0; i < s.length(); ++i) {
					if (s.charAt(i) > '\u007f') {
						hasWide = true;
						break;
					}
				}
				if (hasWide) {
					return Renderer.currentSprite.fallbackLine.measureText(s) * Renderer.currentSprite.fallbackLine.alpha;
				}
			}
			width = Renderer.currentSprite.measureText(s) * Renderer.currentSprite.alpha;
		}
		else {
			width = s.length() * Renderer.currentSprite.offsetX * Renderer.currentSprite.alpha;
		}
		return width;
	}

	public static void pressAction(final int player, int action) {
		// Input for the enemy index is dropped.
		if (player == Billing.enemyIndex) {
			return;
		}
		// Negative actions are button numbers that set input bits
		if (action < 0 && -action > 0 && -action <= 16) {
			action = -action;
			final int bit = 1 << action - 1;
			switch (action) {
				case 9: {
					Renderer.pressedMask[player] |= 0x3;
					return;
				}
				case 10: {
					Renderer.pressedMask[player] |= 0x5;
					return;
				}
				case 11: {
					Renderer.pressedMask[player] |= 0xA;
					return;
				}
				case 12: {
					Renderer.pendingAction[player] = 27;
					return;
				}
				case 13: {
					if (GameClient.isConnected()) {
						openChatWith("");
						return;
					}
					Renderer.pendingAction[player] = 32;
					return;
				}
				default: {
					Renderer.pressedMask[player] |= bit;
					break;
				}
			}
		}
		// Queued actions are stored under slot 0 or 1 only, but pressedMask above uses the full
		// player index.
		Renderer.pendingAction[player & 0x1] = action;
	}

	private static void updateAction(final int player, final boolean applyInput) {
		final int activeIndex = Arena.activeIndex;
		if (Renderer.pendingAction[player] == 0) {
			// Auto-repeat while no action is queued. Horizontal fires when the counter is 0 and
			// then every 4th frame from 20, so on counts 0, 20, 24 and 28. Vertical needs a count
			// above 20, so it fires on 0, 24 and 28. Vertical is checked last, so it wins when
			// both fire.
			if (Renderer.repeatX[player] != 0) {
				final int count = Renderer.repeatXCount[player];
				if (count == 0 || (count >= 20 && count % 4 == 0)) {
					Renderer.pendingAction[player] = Renderer.repeatX[player];
				}
				++Renderer.repeatXCount[player];
			}
			if (Renderer.repeatY[player] != 0) {
				final int count = Renderer.repeatYCount[player];
				if (count == 0 || (count > 20 && count % 4 == 0)) {
					Renderer.pendingAction[player] = Renderer.repeatY[player];
				}
				++Renderer.repeatYCount[player];
			}
		}
		else if (Billing.isState(1)) {
			Renderer.pressedSlot = player;
		}
		// While bit 0x100 of Game.player.buttonState is set in state 0, any pending action is consumed
		// as a skip.
		if ((Game.player.buttonState & 0x100) != 0x0 && Billing.currentState == 0 && Renderer.pendingAction[player] != 0) {
			Billing.onAction(1);
			Renderer.pendingAction[player] = 0;
		}
		else if (Game.promptText != null && (GameClient.gameState == 0 || GameClient.localPlayer.slot == activeIndex)) {
			if (Renderer.pendingAction[player] != 0) {
				Game.handleTouch(Renderer.pendingAction[player], -1.0f, -1.0f);
			}
			Renderer.pendingAction[player] = 0;
		}
		else if (Game.inputMode != 0) {
			if (Renderer.pendingAction[player] != 0) {
				Game.inputMode = 0;
			}
			Renderer.pendingAction[player] = 0;
		}
		else if (GameClient.statusText != null && Renderer.pendingAction[player] != 27 && Renderer.pendingAction[player] != 2) {
			Renderer.pendingAction[player] = 0;
		}
		else if (Billing.isState(0)) {
			if (applyInput) {
				// For button states 10 and 17, and 24576 with tutorial steps 1 to 3, the applied
				// input is written to the replay.
				if (Game.player.buttonState == 10 || (Game.player.buttonState == 24576 && Game.player.tutorialStep > 0 && Game.player.tutorialStep < 4) || Game.player.buttonState == 17) {
					GameClient.replay.writeValue(Renderer.currentInput[activeIndex]);
				}
				final int changed = Renderer.changedInput[activeIndex];
				if (changed != 0) {
					// Changed bits are walked from 9 down to 0 and reported as key bit+1. A set
					// bit in the current input becomes a press and a cleared bit becomes a
					// release.
					for (int bit = 9; bit >= 0; --bit) {
						if ((1 << bit & changed) != 0x0) {
							if ((Renderer.currentInput[activeIndex] & 1 << bit) != 0x0) {
								Keyboard.pressKey(bit + 1, Renderer.currentInput[activeIndex]);
							}
							else {
								Keyboard.releaseKey(bit + 1, Renderer.currentInput[activeIndex]);
							}
						}
					}
				}
			}
			// In state 0 only queued actions above 10 become key presses. Values 10 or less stay
			// queued.
			if (Renderer.pendingAction[player] > 10) {
				Keyboard.pressKey(Renderer.pendingAction[player], 0);
			}
			else {
				return;
			}
			Renderer.pendingAction[player] = 0;
		}
		else {
			if (Renderer.pendingAction[player] <= 0) {
				return;
			}
			// Outside state 0, action 2 works as Escape. Escape and space become key presses, and
			// any other positive action goes to Billing.rollPick.
			if (Renderer.pendingAction[player] == 2) {
				Renderer.pendingAction[player] = 27;
			}
			if (Renderer.pendingAction[player] == 27 || Renderer.pendingAction[player] == 32) {
				Keyboard.pressKey(Renderer.pendingAction[player], 0);
			}
			else {
				Billing.rollPick(Renderer.pendingAction[player]);
			}
			Renderer.pendingAction[player] = 0;
		}
	}

	public static void moveKeyboardCursor(final int direction) {
		// Only works while the chat menu (menuState 1) is open. Direction 5 selects the previous
		// channel and 6 the next, matching the horizontal repeat codes in updateInput.
		if (Game.menuState != 1) {
			return;
		}
		int target;
		if (direction == 5) {
			target = Game.selectedSlot - 1;
		}
		else if (direction == 6) {
			target = Game.selectedSlot + 1;
		}
		else {
			target = Game.selectedSlot;
		}
		int tabCount;
		// Counts channels up to the first empty entry. The target wraps around that count: with 3
		// channels, moving right from channel 2 gives 3, which becomes 0, and moving left from 0
		// gives 2.
		for (tabCount = 0; tabCount < Game.logChannels.count && Game.logChannels.values[tabCount] != null; ++tabCount) {}
		int selected;
		if (target < 0) {
			selected = tabCount - 1;
		}
		else if (target < tabCount) {
			selected = target;
		}
		else {
			selected = 0;
		}
		Game.selectMessageChannel(Game.logChannels.values[selected]);
	}

	public static String getButtonName(final int keyCode) {
		if (Renderer.keyCodes != null) {
			for (int i = 0; i < Renderer.keyCodes.length; ++i) {
				// Names come from the same index in buttonNames. A key that is unbound, or asked
				// for before keyCodes is built, reads "<None>".
				if (Renderer.keyCodes[i] == keyCode) {
					return Renderer.buttonNames[i];
				}
			}
		}
		return "<None>";
	}

	public static void openChatWith(final String s) {
		// Requires a connection, and in offline mode it refuses while gameState is 2. In a game
		// the remote player's channel is selected. Otherwise Billing moves to state 11 if needed
		// and the opponent's channel is selected.
		if (GameClient.isConnected() && (!Renderer.offlineMode || GameClient.gameState != 2)) {
			if (GameClient.gameState > 0) {
				Game.selectMessageChannel(GameClient.remotePlayer.name);
			}
			else {
				if (!Billing.isState(11)) {
					Billing.onAction(11);
				}
				Game.selectMessageChannel(Billing.opponentName);
			}
			Game.startTextInput("", s, 1, 50);
			Game.menuState = 1;
			Game.cursor = -1;
			GameLoader.onChatOpened();
		}
	}

	public static void setFlags2(final String s) {
		// Each letter switches one option. The raw string is kept as flags, so checkFlags can also
		// see other letters, such as the "I" that layoutButtons tests.
		Renderer.musicEnabled = s.contains("M");
		Renderer.chatEnabled = s.contains("C");
		Renderer.textEnabled = s.contains("T");
		Renderer.wideEnabled = s.contains("W");
		Renderer.offlineMode = s.contains("O");
		Renderer.flags = s;
	}

	// A leading '!' inverts the test: then none of the listed flags may be set.
	public static boolean checkFlags(final String s) {
		int start;
		if (s.length() > 0 && s.charAt(0) == '!') {
			start = 1;
		}
		else {
			start = 0;
		}
		for (int i = start; i < s.length(); ++i) {
			// Each listed character is checked. Without '!', a missing flag fails; with '!', a
			// present flag fails. An empty pattern or a lone "!" passes. With flags "MT": "MT"
			// passes, "MC" fails, "!C" passes and "!T" fails.
			if (((Renderer.flags.indexOf(s.charAt(i)) < 0) ? 1 : 0) == ((start != 0) ? 0 : 1)) {
				return false;
			}
		}
		return true;
	}

	public static String normalizeLanguage(String s) {
		// The match ignores case but returns the argument in its own casing. Anything not listed
		// in languages becomes "en".
		for (int i = 0; i < Renderer.languages.length; ++i) {
			if (s.equalsIgnoreCase(Renderer.languages[i])) {
				return s;
			}
		}
		s = "en";
		return s;
	}

	public static void setLanguage(final String s) {
		Renderer.language = normalizeLanguage(s);
		// The layout decides layerCount, which handleKeyboardTap uses for the symbol and accent
		// keys: 4 layers for Portuguese and 3 for the others.
		if (Renderer.language.equals("tr")) {
			Renderer.layout = Renderer.layoutTr;
			Renderer.layerCount = 3;
		}
		else if (Renderer.language.equals("pt")) {
			Renderer.layout = Renderer.layoutPt;
			Renderer.layerCount = 4;
		}
		else {
			Renderer.layout = Renderer.layoutEn;
			Renderer.layerCount = 3;
		}
		if (Renderer.language.equals("ja")) {
			Renderer.japanese = true;
		}
		else {
			Renderer.japanese = false;
		}
	}

	public static boolean isReady() {
		return true;
	}

	// Parses an AABBGGRR hex string into an RGBA float array.
	private static float[] parseColor(final String s) {
		// Byte i of the string goes to index 3 - i. For "FF2010F0", alpha is FF = 1.0, blue is
		// 0x20/255, green is 0x10/255 and red is 0xF0/255 ≈ 0.94.
		final float[] array = new float[4];
		for (int i = 0; i < 4; ++i) {
			array[3 - i] = Integer.parseInt(s.substring(i * 2, (i + 1) * 2), 16) / 255.0f;
		}
		return array;
	}

	public static boolean isDisabled() {
		return false;
	}

	public static void closeChat() {
		// Ends text input, closes the chat menu and clears the keyboard flag, so renderUi eases
		// the panel back to 240 and hides the keyboard.
		Game.startTextInput(null, null, 0, 0);
		Game.menuState = 0;
		Game.cursor = -1;
		Game.inputFlags = 0;
		Game.player.menuRoot = null;
	}

	public static void layoutButtons() {
		// Button width scales with aspect ratio: at 1280×720 it is 108 × 720 / 2560 = 30.375,
		// stored as scaleBase for touch size too. Heights stay 36 units before scaling.
		final float buttonSize = 108.0f * Renderer.screenHeight / (2.0f * Renderer.screenWidth);
		Renderer.scaleBase = buttonSize;
		final float base = Renderer.scaleBase;
		final int length = Renderer.buttons.length;
		int anchorY;
		if (checkFlags("I")) {
			anchorY = 110;
		}
		else {
			anchorY = 115;
		}
		// Groups 1 and 2 are anchored near the right edge. With width 30.375 and scaleGlobal 1,
		// actionX = 315 - 45.5625 = 269.4375 and actionY = 115 - 54 = 61. Each button's origin is
		// in widths horizontally and 36-unit steps vertically. velX and velY receive the box size
		// used for hit tests and drawing, and the press animation restarts at 1.
		final float actionX = 315.0f - 1.5f * base * Renderer.scaleGlobal;
		final float actionY = anchorY - 54.0f * Renderer.scaleGlobal;
		for (int i = 0; i < length; ++i) {
			final TouchButton button = Renderer.buttons[i];
			if (button.sourceSize == 1 || button.sourceSize == 2) {
				button.posX = button.originX * base * Renderer.scaleGlobal + actionX - 0.0f;
				button.posY = button.originY * 36.0f * Renderer.scaleGlobal + actionY;
				button.velX = buttonSize * Renderer.scaleGlobal;
				button.velY = 36.0f * Renderer.scaleGlobal;
				Renderer.iconScale[i] = 1.0f;
			}
		}
		// Every other group is anchored at the left under scaleRight. With the same numbers, padX
		// = 45.5625 + 5 = 50.5625 and padY = 120 - 54 - 5 = 61.
		final float padX = 1.5f * base * Renderer.scaleRight + 5.0f;
		anchorY += 5;
		final float padY = anchorY - 54.0f * Renderer.scaleRight - 5.0f;
		for (int j = 0; j < length; ++j) {
			final TouchButton button2 = Renderer.buttons[j];
			if (button2.sourceSize != 1 && button2.sourceSize != 2) {
				button2.posX = button2.originX * base * Renderer.scaleRight + padX + 0.0f;
				button2.posY = button2.originY * 36.0f * Renderer.scaleRight + padY;
				button2.velX = buttonSize * Renderer.scaleRight;
				button2.velY = 36.0f * Renderer.scaleRight;
				Renderer.iconScale[j] = 1.0f;
			}
		}
		// Buttons 15 and 16 show icons 14 and 13 only when hints are on. A sourceX of -1 makes
		// renderUi skip drawing their icon.
		Renderer.buttons[15].sourceX = ((Renderer.showHints != 0) ? 14 : -1);
		Renderer.buttons[16].sourceX = ((Renderer.showHints != 0) ? 13 : -1);
	}

	public static void buildFlags() {
		// Writes only the five option letters, so other letters set through setFlags2, such as
		// "I", are dropped.
		final StringBuffer sb = new StringBuffer();
		if (Renderer.musicEnabled) {
			sb.append("M");
		}
		if (Renderer.chatEnabled) {
			sb.append("C");
		}
		if (Renderer.textEnabled) {
			sb.append("T");
		}
		if (Renderer.wideEnabled) {
			sb.append("W");
		}
		if (Renderer.offlineMode) {
			sb.append("O");
		}
		Renderer.flags = sb.toString();
	}

	public abstract float drawText(final String p0, final float[] p1, final float[] p2, final int p3, final int p4, final float p5);

	public abstract int createTexture(final int p0, final int p1, final int p2, final int p3);

	public final int createSpriteWithTemplate(final String name, final String textureName, final String chars, final int firstFrame, final int frameCount,
			final float offsetX, final float offsetY, final float scale, final int glyphWidth, final int glyphHeight, final Object mesh) {
		// There are three ways to build a sprite: from mesh frames, from a glyph definition file
		// when firstFrame is negative, or as a grid over a texture. Slots are scanned in order. A
		// slot already labelled name before the first empty slot keeps its sprite and only gets a
		// new first texture. Otherwise the first empty slot receives the new sprite, which also
		// becomes current. The result is -1 when no slot is empty.
		MeshChunk meshChunk;
		if (mesh == null) {
			meshChunk = null;
		}
		else {
			meshChunk = (MeshChunk) mesh;
		}
		for (int i = 0; i < 16; ++i) {
			if (Renderer.slots[i] == null) {
				if (mesh != null) {
					final SpriteFrame[] frames = meshChunk.frames;
					final int length = chars.length();
					final GlyphData glyphData = new GlyphData();
					for (int j = 0; j < length; ++j) {
						// Eight shorts per character code
						final int base = chars.charAt(j) * 8;
						// Entries 0 to 5 of each character record are filled from frame firstFrame
						// + j: the frame's uvX, uvY and uvH, its frame index plus 2, and the given
						// offsets. Entries 6 and 7 are left untouched.
						glyphData.glyphTable[base + 0] = (short) frames[firstFrame + j].uvX;
						glyphData.glyphTable[base + 1] = (short) frames[firstFrame + j].uvY;
						glyphData.glyphTable[base + 2] = (short) frames[firstFrame + j].uvH;
						glyphData.glyphTable[base + 3] = (short) (frames[firstFrame + j].frameIndex + 2);
						glyphData.glyphTable[base + 4] = (short) offsetX;
						glyphData.glyphTable[base + 5] = (short) offsetY;
					}
					Renderer.currentSprite = new Sprite(name, -1, glyphData, scale);
					Renderer.currentSprite.sprites[0] = Renderer.textures[meshChunk.indices[frames[firstFrame].colorA]];
				}
				else if (firstFrame < 0) {
					final GlyphData glyphData = GameLoader.loadDefinitions(textureName);
					// The offsets are added to the 384 base records and to every 8-short extended
					// record.
					for (int k = 0; k < 384; ++k) {
						glyphData.glyphTable[k * 8 + 4] += (short) offsetX;
						glyphData.glyphTable[k * 8 + 5] += (short) offsetY;
					}
					if (glyphData.extendedGlyphs != null) {
						for (int l = 0; l < glyphData.extendedGlyphs.length; l += 8) {
							glyphData.extendedGlyphs[l + 4] += (short) offsetX;
							glyphData.extendedGlyphs[l + 5] += (short) offsetY;
						}
					}
					Renderer.currentSprite = new Sprite(name, 0, glyphData, scale);
					if (glyphData.glyphCount > 1) {
						// Multi-page fonts load one texture per page, named by appending the page
						// number: for "font" that is "font1", "font2" and so on.
						for (int page = 1; page <= glyphData.glyphCount; ++page) {
							Renderer.currentSprite.sprites[page - 1] = Renderer.textures[GameLoader.platform.loadTexture(String.valueOf(textureName) + page, false, 0)];
						}
					}
					else {
						Renderer.currentSprite.sprites[0] = Renderer.textures[GameLoader.platform.loadTexture(textureName, false, 0)];
					}
				}
				else {
					final int texture = GameLoader.platform.loadTexture(textureName, false, 0);
					Renderer.currentSprite = new Sprite(name, texture, glyphWidth, glyphHeight, chars, firstFrame, frameCount, offsetX, offsetY, scale);
				}
				Renderer.slots[i] = Renderer.currentSprite;
				return i;
			}
			if (!Renderer.slots[i].label.equals(name)) {
				continue;
			}
			// The reused slot takes the texture file when there is no mesh, or the mesh texture of
			// firstFrame.
			Renderer.slots[i].sprites[0] = Renderer.textures[(meshChunk == null) ? this.loadTexture(textureName, false, 0) : meshChunk.indices[meshChunk.frames[firstFrame].colorA]];
			return i;
		}
		return -1;
	}

	public abstract int loadTexture(final String p0, final boolean p1, final int p2);

	public abstract int createTextureFromBytes(final String p0, final byte[] p1);

	public abstract int loadStep(final boolean p0);

	public abstract OutputStream openOutput(final String p0, final boolean p1);

	public abstract void drawQuad(final float p0, final float p1, final float p2, final float p3, final float[] p4);

	public abstract void drawSprite(final int p0, final float p1, final float p2, final float p3, final float p4, final float p5, final float[] p6, final float p7, final float[] p8, final int p9);

	public abstract void playMusic(final int p0, final int p1);

	public void setFlagState(final int n, final boolean b) {
	}

	public abstract void drawQuadBatch(final int p0, final float[] p1, final float[] p2, final float[] p3, final int p4);

	public abstract void addResource(final PlayerSession p0);

	public abstract boolean addBatch(final Achievement p0);

	public abstract void quit();

	public abstract void playEffect(final int p0);

	public abstract boolean removeResource(final PlayerSession p0);

	public abstract InputStream openStream(final String p0);

	public abstract void beginFrame();

	public abstract void stopEffect(final int p0);

	public abstract void endFrame();

	public void setMusicFile(final String s) {
	}

	public void saveProgress() {
	}

	public void submitProgress() {
	}

	public void openHelp() {
	}

	public static void scanPads() {
	}

	public static void resetDisplay() {
	}

	public boolean isKeyDown(final int n) {
		return false;
	}

	public abstract String getPlatform();

	public abstract void setFilter(final int p0);

	public abstract void playSound(final String p0);

	public abstract int getTextureSize(final int p0);

	public abstract int getStringWidth(final String p0);

	public abstract String getLocale();

	public abstract int getFrame();

	public abstract InputStream openAsset(final String p0);

	public abstract void setFpsMode(final int p0);

	public abstract boolean isOnline();

	public abstract boolean fileExists(final String p0);

	public boolean supportsTouch() {
		return true;
	}

	public boolean supportsSound() {
		return true;
	}

	public boolean supportsVibration() {
		return true;
	}

	public boolean supportsSave() {
		return true;
	}

	public boolean isFullscreen() {
		return false;
	}

	public final void updateInput() {
		// Pad polling runs only once a left key is bound (keyLeft above 0). Only pads below
		// maskB.length are read.
		if (Renderer.keyLeft > 0) {
			for (int pad = 0; pad < 4; ++pad) {
				if (pad < Renderer.maskB.length) {
					int player = -1;
					for (int i = 0; i < Renderer.playerPads.length; ++i) {
						if (Renderer.playerPads[i] == pad) {
							player = i;
							break;
						}
					}
					if (Renderer.keyCodes == null) {
						Renderer.keyCodes = new int[] { Renderer.keyLeft, Renderer.keyRight, Renderer.keyUp, Renderer.keyDown, Renderer.keyA, Renderer.keyB,
								Renderer.keyX, Renderer.keyY, Renderer.keyL1, Renderer.keyL2, Renderer.keyR1, Renderer.keyR2, Renderer.keyBack, Renderer.keyMenu };
					}
					final boolean[] keys = Renderer.pressed[pad];
					// After a menu key press no further key is accepted until the active player
					// has released every bound key. This stops a held key from repeating.
					if (Renderer.holdState < 0) {
						// Wait until all keys of the pad are released
						if (Renderer.activePlayer == player) {
							int key = 0;
							while (key < Renderer.keyCodes.length) {
								if (keys[Renderer.keyCodes[key]]) {
									break;
								}
								++key;
							}
							if (key >= Renderer.keyCodes.length) {
								Renderer.holdState = 0;
							}
						}
					}
					else if (Billing.focusIndex >= 0) {
						if (Renderer.activePlayer == player) {
							int code = 0;
							for (int j = 0; j < Renderer.keyCodes.length; ++j) {
								if (keys[Renderer.keyCodes[j]]) {
									code = Renderer.keyCodes[j];
								}
							}
							if (code != 0) {
								if (code == Renderer.keyBack || code == Renderer.keyMenu) {
									code = 27;
								}
								Billing.applyKeyInput(code);
								Renderer.holdState = -1;
							}
						}
					}
					else {
						// Digital direction keys override the analog axes with full deflection.
						float axisX = Renderer.axisValuesProtected[pad][0];
						float axisY = Renderer.axisValuesProtected[pad][1];
						if (keys[Renderer.keyLeft]) {
							axisX = -1.0f;
						}
						if (keys[Renderer.keyRight]) {
							axisX = 1.0f;
						}
						if (keys[Renderer.keyUp]) {
							axisY = -1.0f;
						}
						if (keys[Renderer.keyDown]) {
							axisY = 1.0f;
						}
						// During play with no prompt, menu auto-repeat is reset. Axes beyond 0.25
						// set direction bits 16, 32, 64 and 128, and each bound button key sets
						// its bit k.
						if (Billing.currentState == 0 && Game.promptText == null) {
							if (player >= 0) {
								Renderer.lastDirs[pad] = 0;
								Renderer.repeatY[pad] = 0;
								Renderer.repeatYCount[pad] = 0;
								Renderer.repeatX[pad] = 0;
								Renderer.repeatXCount[pad] = 0;
								int mask;
								if (axisX < -0.25f) {
									mask = 16;
								}
								else {
									mask = 0;
								}
								if (axisX > 0.25f) {
									mask |= 0x20;
								}
								if (axisY < -0.25f) {
									mask |= 0x40;
								}
								if (axisY > 0.25f) {
									mask |= 0x80;
								}
								final int buttonCount = Renderer.maskB[pad].length - 1;
								for (int k = 0; k < buttonCount; ++k) {
									if (keys[Renderer.maskB[pad][k + 1]]) {
										mask |= 1 << k;
									}
								}
								final int changed = Renderer.lastMask[pad] ^ mask;
								// New bits become pressAction(player, -(bit+1)). Released bits
								// clear the same bits pressAction would set, including the two-bit
								// combinations of buttons 9 to 11. Buttons 12 and 13 queue actions
								// rather than holding bits, so they have nothing to clear.
								for (int bit = 0; bit < buttonCount; ++bit) {
									if ((1 << bit & changed) != 0x0) {
										if ((1 << bit & mask) != 0x0) {
											pressAction(player, -bit - 1);
										}
										else {
											final int action = -bit - 1;
											if (player != Billing.enemyIndex && action < 0 && -action > 0 && -action <= 16) {
												final int index = -action;
												int releaseMask = 1 << index - 1;
												switch (index) {
													case 9:
														releaseMask = 3;
														break;
													case 10:
														releaseMask = 5;
														break;
													case 11:
														releaseMask = 10;
														break;
													case 12:
													case 13:
														continue;
													default:
														break;
												}
												Renderer.pressedMask[player] &= ~releaseMask;
											}
										}
									}
								}
								Renderer.lastMask[pad] = mask;
							}
							// Skips the menu handling below for this pad during play.
							continue;
						}
						// In menus the lower 0.1 threshold picks repeat codes 5 and 6 horizontally
						// and 7 and 8 vertically, which updateAction turns into queued actions. A
						// centred axis also restarts that axis's repeat count.
						if (axisX < -0.1f) {
							Renderer.repeatX[pad] = 5;
						}
						else if (axisX > 0.1f) {
							Renderer.repeatX[pad] = 6;
						}
						else {
							Renderer.repeatX[pad] = 0;
							Renderer.repeatXCount[pad] = 0;
						}
						if (axisY < -0.1f) {
							Renderer.repeatY[pad] = 7;
						}
						else if (axisY > 0.1f) {
							Renderer.repeatY[pad] = 8;
						}
						else {
							Renderer.repeatY[pad] = 0;
							Renderer.repeatYCount[pad] = 0;
						}
						int faceButtons;
						// Only one face button counts, in the order A, B, X, Y. It fires action 1
						// to 4 only on the frame it is newly held.
						if (keys[Renderer.keyA]) {
							faceButtons = 1;
						}
						else if (keys[Renderer.keyB]) {
							faceButtons = 2;
						}
						else if (keys[Renderer.keyX]) {
							faceButtons = 4;
						}
						else if (keys[Renderer.keyY]) {
							faceButtons = 8;
						}
						else {
							faceButtons = 0;
						}
						if ((faceButtons & 0x1) != 0x0 && (Renderer.lastDirs[pad] & 0x1) == 0x0) {
							pressAction(pad, 1);
						}
						else if ((faceButtons & 0x2) != 0x0 && (Renderer.lastDirs[pad] & 0x2) == 0x0) {
							pressAction(pad, 2);
						}
						else if ((faceButtons & 0x4) != 0x0 && (Renderer.lastDirs[pad] & 0x4) == 0x0) {
							pressAction(pad, 3);
						}
						else if ((faceButtons & 0x8) != 0x0 && (Renderer.lastDirs[pad] & 0x8) == 0x0) {
							pressAction(pad, 4);
						}
						Renderer.lastDirs[pad] = faceButtons;
					}
				}
			}
		}
		// From here the frame's input is applied, whatever the pad polling did. Arena.activeIndex
		// chooses whose input updateAction applies, so it is set around each call and restored
		// afterwards, except in replay playback.
		final int activeIndex = Arena.activeIndex;
		final int side = Game.player.localSlot;
		Game.inputReady = false;
		boolean skipInput;
		// A cutscene that cannot be skipped blocks input.
		if (Arena.cutscene && !Arena.skippable) {
			skipInput = true;
		}
		else {
			skipInput = false;
		}
		Renderer.inputs[0] = Renderer.pressedMask[0];
		Renderer.inputs[1] = Renderer.pressedMask[1];
		// Only the local side's input is sent, and 0 while a prompt is open.
		final int syncState = GameClient.tick((Game.promptText == null) ? Renderer.inputs[side] : 0);
		this.playerA = Arena.players[0];
		this.playerB = Arena.players[1];
		// Networked play. A tick result of 0 drops back to offline. A result of 2 delivers both
		// players' synced inputs, and each is applied in turn under its own activeIndex. Queued
		// actions above 10 are then handled once more without input.
		if (GameClient.gameState == 2) {
			if (syncState == 0) {
				GameClient.gameState = 0;
			}
			else if (syncState == 2) {
				for (int l = 0; l < 2; ++l) {
					Renderer.currentInput[l] = GameClient.getSyncValue(l);
					Renderer.changedInput[l] = (Renderer.previousInput[l] ^ Renderer.currentInput[l]);
					Renderer.previousInput[l] = Renderer.currentInput[l];
					Arena.activeIndex = l;
					updateAction(side, true);
				}
				Arena.activeIndex = activeIndex;
				Game.inputReady = true;
			}
			if (Renderer.pendingAction[side] > 10) {
				Arena.activeIndex = activeIndex;
				updateAction(side, false);
			}
		}
		else if (GameClient.gameState == 1) {
			// While connecting, only queued actions are handled. Input is ready only when the sync
			// is complete and no status message is shown.
			Arena.activeIndex = GameClient.localPlayer.slot;
			updateAction(side, false);
			Game.inputReady = (syncState == 2 && GameClient.statusText == null);
		}
		else if ((Game.player.buttonState & 0x1000) != 0x0 || Game.player.tutorialStep == 101) {
			if (Billing.isState(0) && !skipInput && GameClient.statusText == null) {
				for (int i = 0; i < 2; ++i) {
					Renderer.currentInput[i] = GameClient.replay.readValue();
					Renderer.changedInput[i] = (Renderer.previousInput[i] ^ Renderer.currentInput[i]);
					Renderer.previousInput[i] = Renderer.currentInput[i];
					Arena.activeIndex = i;
					updateAction(i, true);
				}
				GameClient.replay.reserved++;
				Game.inputReady = true;
			}
			else {
				updateAction(side, false);
			}
			Arena.activeIndex = 0;
		}
		else {
			// Records the local input for the opponent (state 3) or plays it back (state 4)
			if (!skipInput && Billing.currentState == 0 && Game.player.buttonState == 32 && this.playerA.level == 1 && this.playerB.level == 1) {
				this.playerA = Arena.players[side];
				this.playerB = Arena.players[side ^ 0x1];
				if (this.playerB.lives == 3) {
					Renderer.replayBuffer[Renderer.replayWrite++] = Keyboard.maskToBits(this.playerB, Renderer.pressedMask[side]);
					if (Renderer.replayWrite == 600) {
						this.playerB.lives = 0;
					}
					Renderer.inputs[side ^ 0x1] = Renderer.pressedMask[side];
					Renderer.inputs[side] = 0;
				}
				else if (this.playerB.lives == 4) {
					byte recorded = Renderer.replayBuffer[Renderer.replayRead++];
					if (Renderer.replayRead >= Renderer.replayWrite) {
						Renderer.replayRead = 0;
						recorded = 0;
					}
					Renderer.inputs[side ^ 0x1] = Keyboard.bitsToMask(this.playerB, recorded);
				}
			}
			if (!skipInput) {
				// A running demo timer in state 0 also blocks input.
				skipInput = (Game.player.demoTimer != 0 && Billing.currentState == 0);
			}
			Arena.activeIndex = side;
			// forceInput lets the local side's input through even when input is blocked.
			if (!skipInput || Game.forceInput) {
				Renderer.currentInput[side] = Renderer.inputs[side];
				Renderer.changedInput[side] = (Renderer.previousInput[side] ^ Renderer.currentInput[side]);
				Renderer.previousInput[side] = Renderer.currentInput[side];
				updateAction(side, true);
			}
			else {
				updateAction(side, false);
			}
			final int otherSide = side ^ 0x1;
			Arena.activeIndex = otherSide;
			if (skipInput) {
				updateAction(otherSide, false);
			}
			else {
				Renderer.currentInput[otherSide] = Renderer.inputs[otherSide];
				Renderer.changedInput[otherSide] = (Renderer.previousInput[otherSide] ^ Renderer.currentInput[otherSide]);
				Renderer.previousInput[otherSide] = Renderer.currentInput[otherSide];
				updateAction(otherSide, true);
			}
			Arena.activeIndex = activeIndex;
			Game.inputReady = !skipInput;
		}
	}

	public final void renderUi() {
		// The icon sheet is loaded once, with -1 meaning not loaded yet.
		if (Renderer.iconsTexture < 0) {
			Renderer.iconsTexture = this.loadTexture("icons", true, 0);
		}
		if (!Game.player.hideControls && Game.player.showControls && Renderer.textEnabled) {
			// The sheet is an 8×8 grid. An icon number selects column icon & 7 and row icon >> 3,
			// so icon 13 is column 5, row 1.
			final float cellSize = GameLoader.getChannelState(Renderer.iconsTexture) / 8.0f;
			boolean drawButtons = true;
			// In state 12 buttons 8 and 9 are switched off. States other than 0 and 12 draw no
			// buttons. Buttons are also hidden while the panel is near the top of the screen.
			if (Billing.isState(12)) {
				Renderer.buttons[8].active = false;
				Renderer.buttons[9].active = false;
			}
			else if (!Billing.isState(0)) {
				drawButtons = false;
			}
			if (drawButtons && !(Renderer.panelY <= 16.0f)) {
				final float[] tint = { 1.0f, 1.0f, 1.0f, Renderer.dimAlpha };
				for (int i = 0; i < Renderer.buttons.length; ++i) {
					final TouchButton button = Renderer.buttons[i];
					if (button.active) {
						// A button is lit only when all its mask bits are held, so the diagonal
						// with mask 80 needs both 16 and 64.
						final boolean isPressed = (button.sourceY & Renderer.pressedMask[0]) == button.sourceY;
						if (isPressed) {
							// Press animation: the icon grows 5% per frame up to 1.12 and eases
							// back 3% per frame to 1.0. Only group 1 uses it; group 2 pulses with
							// Game.pulseFast instead.
							Renderer.iconScale[i] = Math.min(Renderer.iconScale[i] * 1.05f, 1.12f);
						}
						else {
							Renderer.iconScale[i] = Math.max(Renderer.iconScale[i] * 0.97f, 1.0f);
						}
						final float baseScale = (button.sourceSize != 1) ? 1.0f : Renderer.iconScale[i];
						float scale;
						if (button.sourceSize == 2) {
							scale = baseScale * (1.0f + Game.pulseFast * 0.2f);
						}
						else {
							scale = baseScale;
						}
						Renderer.iconSize[2] = button.velX * scale;
						Renderer.iconSize[3] = button.velY * scale;
						// The quad is centred on the button position, with 120 added back to undo
						// the offset used in touch hit tests. The pressed state shows the button's
						// frame icon instead of sourceX.
						Renderer.iconSize[0] = button.posX - button.velX * scale / 2.0f;
						Renderer.iconSize[1] = button.posY - scale * button.velY / 2.0f + 120.0f;
						if (button.sourceX >= 0) {
							final int icon = isPressed ? button.frame : button.sourceX;
							// The source rectangle is inset by 0.5 on each side of its grid cell.
							Renderer.iconPos[0] = (icon & 0x7) * cellSize + 0.5f;
							Renderer.iconPos[1] = (icon >> 3) * cellSize + 0.5f;
							Renderer.iconPos[2] = cellSize - 1.0f;
							Renderer.iconPos[3] = cellSize - 1.0f;
							this.drawQuadBatch(Renderer.iconsTexture, Renderer.iconSize, Renderer.iconPos, tint, 0);
						}
					}
				}
			}
		}
		if (GameLoader.menuState > 0) {
			// Panel targets: the open chat goes to 16 when the M flag is set and teamIndex is 0,
			// otherwise to 124. Other menu states go to 216, input mode to 140, and closed goes to
			// 240, which is off the bottom.
			Renderer.panelY = GameLoader.lerp(Renderer.panelY, (GameLoader.menuState == 1) ? ((Renderer.musicEnabled && GameLoader.player.teamIndex == 0) ? 16.0f : 124.0f) : 216.0f, 0.3f);
		}
		else if (GameLoader.inputMode > 0) {
			Renderer.panelY = GameLoader.lerp(Renderer.panelY, 140.0f, 0.3f);
		}
		else {
			Renderer.panelY = GameLoader.lerp(Renderer.panelY, 240.0f, 0.3f);
		}
		if (Renderer.panelY < 240.0f) {
			if (GameLoader.menuState != 1 && GameLoader.inputMode == 0) {
				Renderer.scrollOffset = 0.0f;
			}
			this.drawQuadBatch(Renderer.iconsTexture, GameLoader.tempVec4(10.0f, Renderer.panelY - 8.0f, 300.0f, 125.0f), GameLoader.vec4(0.0f, 384.0f, 512.0f, 200.0f), null, 0);
			if (GameLoader.inputMode == 0) {
				final float top = Renderer.panelY;
				int margin;
				if (GameLoader.menuState == 1) {
					margin = 10;
				}
				else {
					margin = 1;
				}
				final float[] lineRect = GameLoader.tempVec4(20.0f, top + margin, 280.0f, 16.0f);
				// Lines are drawn newest first, 10 apart. scrollOffset 0 to 90 moves back through
				// the log: with 45 messages and offset 30 the first line is 45 - 1 - 15 = 29.
				int line = GameLoader.messageCounts[GameLoader.selectedSlot] - 1 - (int)(Renderer.scrollOffset * GameLoader.messageCounts[GameLoader.selectedSlot] / 90.0f);
				float bottom;
				if (GameLoader.menuState == 1 && Renderer.musicEnabled && GameLoader.player.teamIndex == 0) {
					bottom = 120.0f;
				}
				else {
					bottom = 240.0f;
				}
				GameLoader.startSound(Billing.fontMini);
				while (lineRect[1] < bottom && line >= 0) {
					if (line >= 0) {
						final String s = GameLoader.logSet.tables[GameLoader.selectedSlot].values[line];
						// Lines that start with the local player's name get a tint with no blue.
						this.drawText(s, lineRect, GameLoader.tempVec42(1.0f, 1.0f, s.startsWith(GameClient.localPlayer.name) ? 0.0f : 1.0f, 1.0f), 2, 0, 0.85f);
						lineRect[1] += 10.0f;
						--line;
					}
				}
			}
			else {
				GameLoader.startSound(Billing.fontMini);
				final float[] lineRect = GameLoader.tempVec4(20.0f, Renderer.panelY, 280.0f, 16.0f);
				// The menu list starts at the item chosen by scrollOffset × menuCount / 90. Each
				// item advances by 1.5 times the height drawText reports.
				for (int line = (int)(Renderer.scrollOffset * GameLoader.menuCount / 90.0f); lineRect[1] < 240.0f && line < GameLoader.menuCount; ++line) {
					final float lineY = lineRect[1];
					lineRect[1] = lineY + this.drawText(GameLoader.menuItems.values[line], lineRect, null, 18, 0, 0.7f) * 1.5f;
				}
			}
		}
		Renderer.showLeftPanel = false;
		Renderer.showRightPanel = false;
		// Both panel buttons need the M flag. The right panel shows while a menu is open or a
		// connection exists. The left panel shows in the listed states, with statusText set, or
		// with a prompt outside the excluded states, but only when no menu is open.
		if (Renderer.musicEnabled) {
			if (GameLoader.menuState > 0 || GameClient.isConnected()) {
				Renderer.showRightPanel = true;
			}
			if (Billing.currentState == 0 || Billing.currentState == 11 || Billing.currentState == 14 || Billing.currentState == 24 || GameClient.statusText != null || (Game.promptText != null && Billing.currentState != 3 && Billing.currentState != 4 && Billing.currentState != 17 && Billing.currentState != 5 && Billing.currentState != 6 && Billing.currentState != 18 && Game.promptTimer <= 0)) {
				Renderer.showLeftPanel = (GameLoader.menuState == 0);
			}
			if (Game.inputFlags != 0 && !Renderer.paused) {
				if (!Renderer.showRightPanel) {
					Renderer.showLeftPanel = true;
				}
				// Under the open chat panel the keyboard sits just below it. Otherwise it sits at
				// the bottom: 240 - 108 = 132. The stored top is what handleKeyboardTap reads on
				// the next touch.
				float keyboardTop;
				if (GameLoader.menuState == 1) {
					keyboardTop = Renderer.panelY + 224.0f - Renderer.keyHeight;
				}
				else {
					keyboardTop = 240.0f - Renderer.keyHeight;
				}
				Renderer.keyboardTop = keyboardTop;
				final String[][] rows = Renderer.layout[Renderer.layerIndex];
				// Draws four rows of (108 - 2) / 4 = 26.5 units each, using the same proportional
				// key widths as handleKeyboardTap.
				final float rowHeight = (Renderer.keyHeight - 2.0f) / 4.0f;
				this.drawQuad(0.0f, keyboardTop, 320.0f, Renderer.keyHeight, GameLoader.tempVec42(0.2f, 0.2f, 0.2f, 1.0f));
				selectSprite(Billing.fontArial);
				float rowY = keyboardTop + 2.0f;
				for (int rowIndex = 0; rowIndex < 4; ++rowIndex) {
					final String[] row = rows[rowIndex];
					int totalLength = 0;
					for (int i = 0; i < row.length; ++i) {
						totalLength += row[i].length();
					}
					final float unitWidth = 300.0f / totalLength;
					float keyX = 10.0f;
					for (int keyIndex = 0; keyIndex < row.length; ++keyIndex) {
						final float keyWidth = unitWidth * row[keyIndex].length();
						String label = row[keyIndex];
						float textScale;
						// Command keys are drawn with longer readable names and smaller text than
						// single characters.
						if (label.length() == 1) {
							textScale = 0.4f;
						}
						else if (label.equals("ab")) {
							textScale = 0.3f;
							label = "abcd";
						}
						else if (label.equals("#1")) {
							textScale = 0.3f;
							label = "#123";
						}
						else if (label.equals("\t\t")) {
							textScale = 0.3f;
							label = "Bksp";
						}
						else if (label.equals("ENT")) {
							textScale = 0.3f;
							label = "ENTER";
						}
						else {
							textScale = 0.3f;
						}
						// The highlighted key is orange. A single-character key also gets a larger
						// preview drawn one row above it.
						if (rowIndex == Renderer.hoverRow && keyIndex == Renderer.hoverKey) {
							this.drawQuad(keyX, rowY, keyWidth - 2.0f, rowHeight - 2.0f, Renderer.colorOrange);
							if (label.length() == 1) {
								// Enlarged preview above the pressed key
								this.drawQuad(keyX - 4.0f, rowY - rowHeight - 4.0f, keyWidth + 6.0f, rowHeight + 4.0f, Renderer.colorBlack);
								this.drawQuad(keyX - 2.0f, rowY - rowHeight - 2.0f, keyWidth + 2.0f, rowHeight, Renderer.colorOrange);
								this.drawText(label, GameLoader.tempVec4(keyX, rowY - rowHeight, keyWidth - 2.0f, rowHeight - 2.0f), null, 3, 0, 0.5f);
							}
						}
						else {
							this.drawQuad(keyX, rowY, keyWidth - 2.0f, rowHeight - 2.0f, Renderer.colorGray);
						}
						this.drawText(label, GameLoader.tempVec4(keyX, rowY, keyWidth - 2.0f, rowHeight - 2.0f), null, 3, 0, textScale);
						keyX += keyWidth;
					}
					rowY += rowHeight;
				}
			}
		}
		else if (GameLoader.menuState > 0) {
			Renderer.showRightPanel = true;
		}
		int buttonX;
		// The left button is drawn at 110 or 135, and the right button comes 50 further when both
		// show. These match the hit zones in handleTouch.
		if (Renderer.showRightPanel && Renderer.showLeftPanel) {
			buttonX = 110;
		}
		else {
			buttonX = 135;
		}
		if (Renderer.showLeftPanel) {
			this.drawQuadBatch(Renderer.iconsTexture, GameLoader.tempVec4(buttonX, 227.0f, 50.0f, 13.0f), GameLoader.vec4(360.0f, 620.0f, 125.0f, 24.0f), null, 0);
			buttonX += 50;
		}
		if (Renderer.showRightPanel) {
			this.drawQuadBatch(Renderer.iconsTexture, GameLoader.tempVec4(buttonX, Renderer.panelY - 13.0f, 50.0f, 13.0f), GameLoader.vec4(360.0f, 590.0f, 125.0f, 24.0f), null, 0);
		}
		if (Renderer.showRightPanel) {
			if (Renderer.panelY < 240.0f && GameLoader.menuState == 1) {
				// The scroll thumb follows scrollOffset down the right edge.
				this.drawQuadBatch(Renderer.iconsTexture, GameLoader.tempVec4(290.0f, Renderer.panelY - 10.0f + Renderer.scrollOffset, 32.0f, 32.0f), GameLoader.vec4(449.0f, 321.0f, 62.0f, 62.0f), null, 0);
				GameLoader.startSound(Billing.fontMini);
				// Tabs are drawn from last to first, each 300/count wide and stepped 2 units
				// narrower so neighbours overlap. The selected tab is white and the others gray,
				// and a tab with unread messages pulses with Game.pulseSlow.
				for (int tab = GameLoader.logChannels.count - 1; tab >= 0; --tab) {
					final String tabName = GameLoader.logChannels.values[tab];
					if (tabName != null) {
						final float tabWidth = 300.0f / GameLoader.logChannels.count;
						final float[] tabRect = GameLoader.tempVec4(10.0f + tab * (tabWidth - 2.0f), Renderer.panelY - 10.0f, tabWidth + 2.0f, 12.0f);
						this.drawQuadBatch(Renderer.iconsTexture, tabRect, GameLoader.vec4(260.0f, (GameLoader.selectedSlot == tab) ? 590 : 620, 100.0f, 24.0f), null, 0);
						tabRect[0] += 1.5f;
						this.drawText(tabName, tabRect, (GameLoader.logFlags[tab] == 0) ? ((GameLoader.selectedSlot == tab) ? Renderer.colorWhite : Renderer.colorGray) : GameLoader.tempVec42(Game.pulseSlow, Game.pulseSlow, Game.pulseSlow, 1.0f), 2, 0, 0.7f);
					}
				}
			}
		}
		else if (GameLoader.inputMode != 0) {
			this.drawQuadBatch(Renderer.iconsTexture, GameLoader.tempVec4(290.0f, Renderer.panelY - 10.0f + Renderer.scrollOffset, 32.0f, 32.0f), GameLoader.vec4(449.0f, 321.0f, 62.0f, 62.0f), null, 0);
		}
		final boolean forceInput = Game.forceInput;
	}
}

package game;

import app.archive.Achievement;
import app.archive.PackedBlock;
import app.archive.Packet;
import app.archive.StringTableSet;
import app.archive.Symbol;
import java.util.Vector;

/**
 * Every field here is static, so one copy exists for the whole program and all instances share it.
 * The class is final, so no subclass can add to or hide these fields.
 */
public final class Controller2 extends Hud {
	public static int currentState = 0;
	public static Menu activeMenu;
	public static int frameCount;
	/**
	 * cachedIndex, activeButton and focusIndex start at -1 instead of the default 0, so a check
	 * for "nothing set yet" must compare against -1.
	 */
	public static int cachedIndex = -1;
	public static int activeButton = -1;
	/**
	 * fighterSlots, cursorX and cursorY each hold exactly two entries. Only indices 0 and 1 are
	 * valid; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] fighterSlots = new int[2];
	
	public static int[] cursorX = new int[2];

	public static int[] cursorY = new int[2];
	public static int focusIndex = -1;
	/**
	 * These start as empty strings instead of null, so string methods can be called on them before
	 * their first assignment.
	 */
	public static String fighterTag = "";
	public static String gamerPassword = "";
	public static float[][] cellSizes;
	/**
	 * These are raw Vectors, so elements come back as Object and need a cast. Each Vector method
	 * is synchronized on its own, but a sequence of calls is not atomic. All three are null until
	 * assigned.
	 */
	public static Vector replays;
	public static Vector activeObjects;
	public static Vector downloadQueue;
	private static Setting[] cellArray;
	static Widgets activeLayer;
	static int offsetX;
	static int offsetY;
	static int foundReplayIndex;
	static boolean gameCleared;
	public static int fontArial;
	public static int fontMini;
	public static int fontSymbols;
	static int lastKeyCode;
	static int idleTimer;
	public static boolean inputLocked;
	public static boolean comboOnline;
	public static boolean comboAvailable;
	public static boolean comboMode;
	public static int adShownTicks;
	static PackedBlock pendingFighter;
	public static int lastState;
	static boolean bossFight;
	public static int comboCount;
	public static int fontColor;
	public static int fontRed;
	public static int fontGame;
	public static int fontMenu;
	public static int fontOre;
	public static int fontCombo;
	public static int fontTutorial;
	public static int comboIndex;
	static float scrollOffset;
	/**
	 * arcadeStages, like cellSizes and cursorPos, is null until assigned, so its length can only
	 * be read after that.
	 */
	public static int[] arcadeStages;
	public static int arcadeStage;
	public static String nameText;
	public static float nameWidth;
	public static int firstSide;
	private static Menu listPanel, mainMenu, pauseMenu, settings, gameOptionsMenu, rosterMenu, configMenu, controllerMenu, challengeMenu, itemList, netplayOptionsMenu, footerMenu, commandListMenu, continuePanel, listPanel2, creditsMenu, menuTwentyNine, extraContentMenu, actionPanel;
	private static int eventCount;
	private static int pendingState;
	private static int activeSide;
	private static Packet pendingCache;
	private static int adCooldown;
	private static PackedBlock pendingReplay;
	private static boolean adFlag;
	public static StringTableSet currentCommand;
	public static int sharedCount;
	
	static int phase;
	static int pendingAction;
	static int sameNameCount;
	private static StringBuffer logBuffer;
	
	
	static Widgets activeUi;
	
	public static String displayText;
	public static String hintText, infoText;
	private static String lastError;
	public static int playerIndex;
	public static int enemyIndex;
	static int lastOption;
	public static int focusOption;

	public static int[] cursorPos;
	/**
	 * These static final arrays have no initializer, so each must be assigned exactly once in a
	 * static initializer or the class will not compile. Final fixes only the reference; the
	 * elements can still be changed.
	 */
	private static final Symbol[] stanceNames;

	private static final Symbol[] colorNames, powerLayouts;
	private static final Symbol[] onOffOptions, allowRejectOptions, frameDelayOptions, beginnerOptions, controlModes;
	private static final Symbol[] statusOptions;
	private static final Symbol[] rankNames, ultimateLevels, autoHealOptions;
	private static final Symbol[] playbackSpeeds;
	private static final Symbol[] volumeOptions;
	private static final Symbol[] opponentStates;
	private static final Symbol[] startPositions, startHealthOptions, comboTargets, comboTable;
	private static final float[][] palettes;
	private static final Symbol[] fighterNameTemplates;
	private static final Symbol[] difficultyOptions, roundOptions;
	private static final Symbol[] counterOptions, wakeUpOptions;
	private static final Symbol[][] controlModeSets;
	private static final Symbol[] helperOptions, hideShowOptions, buttonSizes, opacityLevels, frameRates, sideOptions, languageOptions, numpad4Keys, numpad6Keys, numpad2Keys, numpad8Keys, keyAKeys, keyBKeys, keyCKeys, keyDKeys, blockKeys, recoveryKeys, menuKeys, meditateKeys, chatKeys;
	public static final Symbol[] roundLabels;
	private static final int[] portraitOrder;
	private static Symbol[] fighterNames;
	private static int[] charIndices, comboPortraits;
	private static Widget[] fighterMenuItems;
	public static final Symbol[] gamerIdLabels;
	private static Widget helpItem, backItem, quitItem, extraContentItem, creditsButton, controlsButton, fullGameLabel, colorEditItem, continueButton, creditsShadow, endArcadeItem;
	private static Widget continueItem, p1AltItem, p1ExtraItem, gamepadSetupItem, commandListItem, confirmItem, extraItem, backButton, backToMainItem, arcadeGameItem, bossBattleItem, netPlayItem, twoPlayersItem, vsComputerItem, tutorialItem, rulesItem, optionsItem, journeyModeItem, singlePlayerItem;
	private static Widget challengeItem, hostSlider, roundsItem, fallbackSelector, beginnerToggleItem, contrastSlider;
	private static Widget difficultyItem, effectsSlider, fullscreenToggle, graphicsItem, aspectButton;
	private static Widget basicsItem, leaderboardsItem, continueJourneyItem, changeButton, createButton, buyButton, continueJourneyAltItem, comboChallengeItem, backToMenuItem, fighter1Item, fighter2Item, leftPlayerMode, powers2Item;
	protected static Widget beginnerAllowItem, fightItem, fightLogItem;

	protected static Widget opponentStateItem;
	private static Widget slotIa, slotIb, comboTargetItem;
	private static Widget[] fighterButtons, emptyMenu, helpMenu, netplayItems, subItemsA, pauseMenu2, challengeItems, fighterMenu, fightOptionsMenu, comboItems, comboEditMenu, controllerItems, gamepadItems, leaderboardsMenu, emptySlotWidgets, modeButtons;
	static final int[] sizeTable, buttonIndexMap;
	static Widget[] buttonList, choiceWidgets;
 	
	private static int[][] chosenOptions; 
	private static Achievement currentScreen;
	public static String statusText;
	public static float scrollSpeed;
	private static Packet imageCache;
	static String[] rowNames;
	public static String accumulatedCodes;
	static String backgroundName, backgroundName2;
	private static final int[] cursorToSlot;
	
	static final int[] autoPlayFlags, autoPlayLevels;
	private static float[] scratchScale;
	public static String buildTag;
	public static int loadCount;
	public static String cacheKey;
}

package game;

import app.archive.Achievement;
import app.archive.PackedBlock;
import app.archive.Packet;
import app.archive.StringTable;
import app.archive.StringTableSet;
import app.archive.Symbol;
import app.archive.TelemetryReport;
import game.client.ClientUtil;
import app.client.GameClient;
import app.client.PlayerSession;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Builds whichever screen is queued in cachedIndex. Screens that end in break share the closing
 * code that sets up the menu frame and then sets currentState to cachedIndex and cachedIndex to
 * -1. Screens that return early set currentState themselves and leave cachedIndex holding the
 * screen that follows.
 */
public final class Billing extends GameLoader
{
    public static ScrollMenu activeMenu;
    static Sprite activeLayer;
    static boolean gameCleared;
    static int lastKeyCode;
    public static boolean inputLocked;
    public static boolean comboOnline;
    public static boolean comboAvailable;
    public static boolean comboMode;
    static PackedBlock pendingFighter;
    public static int firstSide;
    static boolean bossFight;
    public static int comboIndex;
    static float scrollOffset;
    public static int selectStep;
    private static ScrollMenu listPanel;
    private static ScrollMenu mainMenu;
    private static ScrollMenu pauseMenu;
    private static ScrollMenu settings;
    private static ScrollMenu gameOptionsMenu;
    private static ScrollMenu rosterMenu;
    private static ScrollMenu configMenu;
    private static ScrollMenu controllerMenu;
    private static ScrollMenu simpleConfigMenu;
    private static ScrollMenu challengeMenu;
    private static ScrollMenu netplayOptionsMenu;
    private static ScrollMenu footerMenu;
    private static ScrollMenu commandListMenu;
    private static ScrollMenu continuePanel;
    private static ScrollMenu resultMenu;
    private static ScrollMenu creditsMenu;
    private static ScrollMenu bonusMenu;
    private static ScrollMenu extraContentMenu;
    private static ScrollMenu actionPanel;
    private static int pendingState;
    private static Packet pendingCache;
    public static StringTableSet currentCommand;
    public static int commandPage;
    static int phase;
    static int pendingAction;
    static Sprite activeUi;
    public static int currentState = 0;
    public static int cachedIndex = -1;
    public static int activeButton = -1;
    /**
     * Per-side slot value. A negative value means that side still has to choose a control mode,
     * and 0 means nothing is pending.
     */
    public static int[] fighterSlots = new int[2];
    public static int focusIndex = -1;
    public static String fighterTag = "";
    public static Vector replays;
    public static Vector activeObjects;
    public static Vector downloadQueue;
    public static String infoText;
    public static String nameText;
    public static String detailText;
    private static String lastError;
    /**
     * playerIndex and enemyIndex are -1 until a side is chosen.
     */
    public static int playerIndex;
    public static int enemyIndex;
    static int lastOption;
    private static final Symbol[] rankNames;
    private static final float[][] palettes;
    private static final Symbol[][] controlModeSets;
    private static final int[] portraitOrder;
    private static int[] comboPortraits;
    public static final Symbol[] gamerIdLabels;
    private static Widget helpItem;
    private static Widget backItem;
    private static Widget quitItem;
    private static Widget extraContentItem;
    private static Widget colorEditItem;
    private static Widget continueItem;
    private static Widget p1AltItem;
    private static Widget p1ExtraItem;
    private static Widget gamepadSetupItem;
    private static Widget commandListItem;
    private static Widget confirmItem;
    private static Widget extraItem;
    private static Widget backButton;
    private static Widget backToMainItem;
    private static Widget netPlayItem;
    private static Widget tutorialItem;
    private static Widget rulesItem;
    private static Widget optionsItem;
    private static Widget singlePlayerItem;
    private static Widget challengeItem;
    private static Widget hostSlider;
    private static Widget fallbackSelector;
    protected static Widget fightItem;
    protected static Widget fightLogItem;
    private static Widget beginnerToggleItem;
    private static Widget contrastSlider;
    private static Widget difficultyItem;
    private static Widget effectsSlider;
    private static Widget fullscreenToggle;
    private static Widget graphicsItem;
    private static Widget aspectButton;
    private static Widget changeButton;
    private static Widget backToMenuItem;
    private static Widget fighter1Item;
    private static Widget fighter2Item;
    private static Widget[] fighterButtons;
    private static Widget[] netplayItems;
    private static Widget[] pauseItems;
    private static Widget[] challengeItems;
    private static Widget[] fighterMenu;
    private static Widget[] fightOptionsMenu;
    private static Widget[] comboItems;
    private static Widget[] comboEditMenu;
    static Widget[] buttonList;
    private static Widget[] emptySlotWidgets;
    public static String statusText;
    public static float scrollSpeed;
    static String backgroundName;
    public static String cacheKey;

    /**
     * Resets the shared screen state first, so each case starts from the same defaults and sets
     * only what it needs.
     */
    public static void showScreen() {
        // spareCounter is kept while overlayLocked is set. compactMode overrides it with 4 either
        // way.
        if (!overlayLocked) {
            Renderer.spareCounter = 0;
        }

        if (compactMode) {
            Renderer.spareCounter = 4;
        }

        activeButton = 4;
        phase = 0;
        lastOption = -1;

        Sprite.initSprite(4, 0, 0, 0, 0, 0, 0, 3, 0);
        activeUi = null;
        activeLayer = null;

        showHint(null);

        // A pending request from a lobby screen (11 or 24) redirects once: 17 goes to fighter
        // select and 1041 goes to the journey lobby. pendingState is cleared so the redirect does
        // not repeat.
        if (cachedIndex == 11 || cachedIndex == 24) {
            if (pendingState == 17) {
                clearBattleState();
                cachedIndex = 2;
                activeSide = playerIndex;
                pendingState = 0;
            } else if (pendingState == 1041) {
                Battle.gameMode = 1041;
                cachedIndex = 24;
                pendingState = 0;
            }
        }

        switch (cachedIndex) {
            case 1: {
                // Both counters start at 0 and grow with each item added, so the order of these
                // statements is the order of the menu rows.
                mainMenu.itemCount = 0;
                gameOptionsMenu.itemCount = 0;
                fighterMenu[gameOptionsMenu.itemCount++] = backToMenuItem;
                fighterMenu[gameOptionsMenu.itemCount++] = gamepadSetupItem;
                fighterMenu[gameOptionsMenu.itemCount++] = difficultyItem;

                // For the first 3 plays the tutorial item comes first in the main menu. After that
                // it moves below rules and is relabelled TUTORIALS.
                if (Battle.playCount < 3) {
                    tutorialItem.label = symbol("TUTORIAL");
                    tutorialItem.note = text("Start Here");
                    fighterButtons[mainMenu.itemCount++] = tutorialItem;
                    singlePlayerItem.note = "";
                } else {
                    tutorialItem.label = symbol("TUTORIALS");
                    tutorialItem.note = "";
                }

                fighterButtons[mainMenu.itemCount++] = singlePlayerItem;
                fighterMenu[gameOptionsMenu.itemCount++] = aspectButton;

                if (!Renderer.chatEnabled) {
                    fighterMenu[gameOptionsMenu.itemCount++] = graphicsItem;
                }

                fighterMenu[gameOptionsMenu.itemCount++] = effectsSlider;
                fighterMenu[gameOptionsMenu.itemCount++] = fullscreenToggle;

                if (!Renderer.musicEnabled) {
                    fighterButtons[mainMenu.itemCount++] = challengeItem;
                    if (GameClient.showErrors) {
                        fighterButtons[mainMenu.itemCount++] = netPlayItem;
                    }
                    fighterButtons[mainMenu.itemCount++] = rulesItem;
                    if (Battle.playCount >= 3) {
                        fighterButtons[mainMenu.itemCount++] = tutorialItem;
                    }
                    fighterMenu[gameOptionsMenu.itemCount++] = contrastSlider;
                    fighterMenu[gameOptionsMenu.itemCount++] = confirmItem;
                } else {
                    if (GameClient.showErrors) {
                        fighterButtons[mainMenu.itemCount++] = netPlayItem;
                    }
                    fighterButtons[mainMenu.itemCount++] = rulesItem;
                    if (Battle.playCount >= 3) {
                        fighterButtons[mainMenu.itemCount++] = tutorialItem;
                    }
                    fighterMenu[gameOptionsMenu.itemCount++] = beginnerToggleItem;
                    fighterMenu[gameOptionsMenu.itemCount++] = confirmItem;
                }

                if (Renderer.checkFlags("S")) {
                    fighterMenu[gameOptionsMenu.itemCount++] = helpItem;
                }

                fighterMenu[gameOptionsMenu.itemCount++] = backItem;

                fighterButtons[mainMenu.itemCount++] = optionsItem;
                fighterButtons[mainMenu.itemCount++] = colorEditItem;

                // The server list is consumed once: hasServerList is cleared after loading, and
                // the result is saved below.
                int saveNeeded;
                if (GameClient.hasServerList) {
                    loadFighters();
                    GameClient.hasServerList = false;
                    saveNeeded = 1;
                } else {
                    saveNeeded = 0;
                }

                if (extraContentMenu.itemCount > 0) {
                    fighterButtons[mainMenu.itemCount++] = extraContentItem;
                    extraContentItem.note = text("New");
                }

                if (!Renderer.chatEnabled) {
                    fighterButtons[mainMenu.itemCount++] = quitItem;
                }

                fighterMenu[gameOptionsMenu.itemCount++] = backButton;
                setupVersusTip(versusTip);

                // The menus take their item counts only here, after every conditional item has
                // been added.
                mainMenu.setItems(1, fighterButtons, mainMenu.itemCount);
                gameOptionsMenu.setItems(7, fighterMenu, gameOptionsMenu.itemCount);

                configMenu.header = symbol(Renderer.controllerLabel.toUpperCase(Locale.US) + " CONFIG");
                controllerMenu.header = symbol(Renderer.controllerLabel);
                gamepadSetupItem.label = symbol(Renderer.controllerLabel + " Setup...");

                if (!Renderer.textEnabled) {
                    buttonList[1].options = Symbol.intern(Renderer.keyboardNames);
                    buttonList[1].limit = Renderer.playerCount;

                    int limit = Renderer.wideEnabled ? 1 : -1;
                    buttonList[2].limit = limit;
                    buttonList[3].limit = limit;
                    buttonList[4].limit = limit;
                    buttonList[5].limit = limit;
                    buttonList[13].limit = -1;
                    buttonList[14].limit = -1;
                }

                gamerIdLabels[0].text = fighterTag;

                if (Renderer.keyLabels != null) {
                    // Index 0 of keyLabels is skipped; only entries from 1 up get a texture
                    // loaded.
                    for (int i = 1; i < Renderer.keyLabels.length; i++) {
                        String label = Renderer.keyLabels[i];
                        Renderer.cooldowns[i] = platform.loadTexture(label, true, 0);
                    }
                }
                platform.setFilter(1000);
                setupLabelItemFlags(true, 0);

                if (Renderer.language.equals("cn")) {
                    Sprite.loadSheet("logo_cn", 0);
                    Sprite.initSprite(3, 0, 0, 512, 256, 220, 85, 9, 0);
                } else {
                    Sprite.loadSheet("menus", 0);
                    Sprite.initSprite(3, 0, 674, 1024, 350, 220, 85, 9, 0);
                }

                Sprite.loadSheet("menus", 0);
                Sprite.createText(49, 4);

                Sprite.setScript(49, "SetFont(arial) SetColor(FFFFFFFF) SetFontColor(FFE0E0E0) Ss3 :L1 PT0Q If state(1) >>L1 ...").lines[0] = GameClient.clientVersion + ((Renderer.hasOverlay || Renderer.hasHints) ? " (DEMO MODE)" : "");
                Sprite.resetSprite(5, null);
                Sprite.sprites[5].state = -1;
                Sprite.setScript(3, "X160 Y0 YV+4 YT0 ( VV Q)20 :L1 T1+%a100 T1*0.5 T1+0.95 SetAlpha(#1) Q If state(1) >>L1 YV-5 ( VV Q)20 ...");

                // latestVersion of 0 or less means no version was reported. Otherwise it is
                // compared with the number at the end of the client version string.
                if (GameClient.latestVersion > 0 && GameClient.latestVersion > ClientUtil.parseTrailingNumber(GameClient.clientVersion)) {
                    updateUrl = GameClient.latestUrl;
                    hasUpdate = false;
                    showMessage(text("NEW VERSION AVAILABLE\rPLEASE UPDATE!"), 1000, (updateUrl.length() > 0) ? 100 : 16);
                } else if (Battle.arcadeProgress != 0) {
                    showPrompt(text("Resume your Arcade Game?"), 600, 0, 30);
                } else {
                    openMainMenu();
                }

                // The resolution check runs only when returning from the options screen (7).
                if (!Renderer.chatEnabled && currentState == 7 && Renderer.resolutionNames.indexOf(120) > 0 && !Battle.savedResolution.equals(Renderer.resolutionNames)) {
                    Renderer.resetDisplay();
                    showMessage(text("Screen Resolution changed.\rPlease restart the game."), 500, 16);
                    saveNeeded = 1;
                }
                if (!Battle.savedLanguage.equals(Renderer.language)) {
                    showMessage(text("Language changed.\rPlease restart the game."), 500, 16);
                    saveNeeded = 1;
                }

                // Settings are saved when a flag above asks for it, or when returning from one of
                // the listed screens, where stored values may have changed.
                if (saveNeeded != 0 || currentState == 7 || currentState == 12 || currentState == 26 || currentState == 15 || currentState == 23 || currentState == 4 || currentState == 6 || currentState == 18 || (currentState == 2 && Battle.gameMode == 17)) {
                    GameLoader.saveSettings();
                }

                AiBehavior.pendingScript = null;
                AiBehavior.scriptActive = false;
                GameLoader.setChannel(0);

                // Main menu entry clears the match state: no mode, no sides chosen, no pending
                // control choice.
                activeButton = 2;
                activeMenu = mainMenu;
                mainMenu.selected = 0;
                // pendingAction must match row 0, since the selection was just reset to it.
                pendingAction = mainMenu.itemAt(0).value;
                Battle.gameMode = 0;

                enemyIndex = -1;
                playerIndex = -1;
                gameCleared = false;
                comboMode = false;
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;
                lastOption = defaultOption;
                showHint(Battle.menuHint);
                scrollSpeed = 320.0f;
                break;
            }

            case 2: {
                statusText = "";
                cacheKey = "";
                setupLabelItemFlags(true, (Battle.gameMode == 2048) ? 2048 : ((GameClient.onlineMatch > 0) ? 1536 : 0));

                if (Battle.gameMode == 2048) {
                    Sprite.loadSheet("coloredit0", 1000);
                    Sprite.loadSheet("coloredit1", 1000);
                }

                Sprite.loadSheet("menus", 0);
                Sprite.initSprite(30, 640, 0, 300, 680, 80, 180, 1, 0);
                Sprite.initSprite(31, 530, 180, 80, 175, 80, 180, 1, 1);

                Sprite.setScript(30, "X160 Y240 YV-10 YT0 (VV Q)18 :L1 Q If state(1) >>L1 YV+10 (VV Q)30 ...");
                Sprite.setScript(31, "X160 Y240 YV-10 YT0 (VV Q)18 :L1 Q If state(1) >>L1 YV+10 (VV Q)30 ...");

                Sprite.createText(34, 1);
                Sprite.setScript(34, "SetFont(red) SetColor(FF10FFFF) Y-25 ( O+3 PT0 Q)10 :L1 PT0Q If state(1) >>L1 (O-3 PT0 Q)10 ...").lines[0] = text("SLASHER SELECT");

                Sprite.createText(35, 0);
                Sprite.createText(36, 4);
                Sprite.setScript(35, "N0 SetAlpha(0) Y240 X0 A+10 SetFont(clrfnt) SetFontColor(FF2020FF) ( SetAlpha(+0.1) O-3.5 Q)10 SetBlend(0) :L1 SetColor2(00FFFFFF) (SetBlendFac(+0.05) Q)10 (SetBlendFac(-0.05) Q)10 If state(1) >>L1 SetBlend(0) ...");
                Sprite.setScript(36, "N1 SetAlpha(0) Y240 X0 A+10 SetFont(clrfnt) SetFontColor(FFFF2020) ( SetAlpha(+0.1) O-3.5 Q)10 SetBlend(0) :L1 SetColor2(00FFFFFF) (SetBlendFac(+0.05) Q)10 (SetBlendFac(-0.05) Q)10 If state(1) >>L1 SetBlend(0) ...");

                Sprite.initSprite(40, 0, 520, 640, 92, 140, 22, 0, 0);
                Sprite.initSprite(41, 0, 520, 640, 92, 140, 22, 0, 0);
                Sprite.initSprite(42, 0, 520, 640, 92, 140, 22, 4, 0);
                Sprite.initSprite(43, 0, 520, 640, 92, 140, 22, 4, 0);
                Sprite.initSprite(44, 0, 520, 640, 92, 100, 22, 0, 0);
                Sprite.initSprite(45, 0, 520, 640, 92, 100, 22, 4, 0);
                Sprite.setScript(40, "").state = -1;
                Sprite.setScript(41, "").state = -1;
                Sprite.setScript(42, "").state = -1;
                Sprite.setScript(43, "").state = -1;
                Sprite.setScript(44, "X0  A-80 Y152 SetFont(menu) (A+10 IX+17Y+7PT0Q)8 :L1 IX+17Y+7PT0Q If state(1) >>L1 (A-10 IX+17Y+7PT0Q)15 ...").state = -1;
                Sprite.setScript(45, "X0  A-80 Y152 SetFont(menu) (A+10 IX+17Y+7PT0Q)8 :L1 IX+17Y+7PT0Q If state(1) >>L1 (A-10 IX+17Y+7PT0Q)15 ...").state = -1;
                Sprite.setCaption(44, text("Select"), 1);
                Sprite.setCaption(45, text("Select"), 1);

                // Online, the local player's side is used. In arcade mode 17, a new boss run
                // without progress forces colour level 1 and colour slot 0 for the player.
                if (GameClient.onlineMatch > 0) {
                    updateFighterInfo(GameClient.localPlayer.side, true);
                } else {
                    if (Battle.gameMode == 17 && bossFight && Battle.arcadeProgress == 0) {
                        players[playerIndex].colorLevel = 1;
                        Battle.colorSlots[playerIndex] = 0;
                    }
                    updateFighterInfo(playerIndex, true);
                    if (Battle.gameMode == 10 && Battle.gameMode != 2048 && Battle.gameMode != 24576) {
                        updateFighterInfo(playerIndex ^ 1, true);
                    }
                }

                // Sprites 10 to 19 show the win art for side 0 and 20 to 29 for side 1, one per
                // fighter. Locked fighters use palette 1024. Only the fighter currently chosen on
                // a side shows that side's colour level.
                for (int i = 0; i < 10; ++i) {
                    Sprite.loadSheet(fighterFiles[i] + "_win", i + 10);
                    Sprite.initSprite(i + 10, 0, 0, 1024, 1024, 256, 256, 0, 0);
                    Sprite.initSprite(i + 20, 0, 0, 1024, 1024, 256, 256, 4, 0);
                    final int[] position = winPositions[i];
                    Sprite.setScript(i + 10, "X0 Y" + position[1] + " A" + (position[0] - 100) + " SetAlpha(0) (SetAlpha(+0.1) A+10 Q)10 :L1 Q If state(1) >>L1 (A-5 Q)30 ...");
                    Sprite.setScript(i + 20, "X0 Y" + position[1] + " A" + (position[0] - 100) + " SetAlpha(0) (SetAlpha(+0.1) A+10 Q)10 :L1 Q If state(1) >>L1 (A-5 Q)30 ...").repeat = -1;
                    Sprite.sprites[i + 10].palette = !isUnlocked(i) ? 1024 : ((i == Battle.fighters[0]) ? pickPalette(0, players[0].colorLevel) : pickPalette(0, 0));
                    Sprite.sprites[i + 20].palette = !isUnlocked(i) ? 1024 : ((i == Battle.fighters[1]) ? pickPalette(1, players[1].colorLevel) : pickPalette(1, 0));
                    Sprite.sprites[i + 10].tint = Battle.tints[0];
                    Sprite.sprites[i + 20].tint = Battle.tints[1];
                    Sprite.sprites[i + 10].state = -1;
                    Sprite.sprites[i + 20].state = -1;
                }

                GameLoader.setChannel(Battle.gameMode == 2048 ? 10 : 1);
                activeMenu = listPanel;
                listPanel.header = null;
                currentState = 2;
                cachedIndex = -1;
                activeButton = 30;
                selectStep = 0;
                // Offline, activeSide follows playerIndex once a side has been chosen.
                if (GameClient.onlineMatch == 0) {
                    activeSide = (playerIndex >= 0) ? playerIndex : activeSide;
                }
                Sprite.loadSheet("menus", 0);

                // Online, only the local side can be given a negative slot. A negative slot later
                // brings up the control-mode picker. The opponent's slot is always 0.
                if (GameClient.onlineMatch > 0) {
                    fighterSlots[GameClient.localPlayer.side ^ 1] = 0;
                    fighterSlots[GameClient.localPlayer.side] = ((Battle.controlSetting == 0) ? -1 : 0);
                    players[GameClient.localPlayer.side].setSimpleControls(Battle.controlSetting != 2);
                }

                // Modes with bit 0 set pick for one side only. Resuming an arcade run copies the
                // player's colour level to the CPU side and sends a synthetic touch to move past
                // the selection.
                if ((Battle.gameMode & 0x1) != 0x0) {
                    setPlayerSlotUi(activeSide);
                    if (Battle.arcadeProgress != 0) {
                        players[activeSide ^ 1].colorLevel = players[activeSide].colorLevel;
                        handleTouch(-1.0f, -1.0f, 1);
                    }
                } else if (GameClient.onlineMatch > 0) {
                    setPlayerSlotUi(GameClient.localPlayer.side);
                } else if (Battle.gameMode == 2048 || (Battle.gameMode == 24576 && comboOnline)) {
                    setPlayerSlotUi(playerIndex);
                } else {
                    setPlayerSlotUi(0);
                    setPlayerSlotUi(1);
                }
                updateSlots();

                // In arcade mode only one message is shown, in this priority: challenge
                // acceptance, then the beginner hint, then the challenge prompt.
                if (Battle.gameMode == 17) {
                    if (Battle.acceptChallenges != 0 && GameClient.connectError == null) {
                        GameClient.localPlayer.rank = Battle.challengeLevel;
                        sendSlot(0);
                    } else if (fighterSlots[(playerIndex < 0) ? 0 : playerIndex] < 0 && hintShown == 0 && Renderer.textEnabled) {
                        showHint(text("In 'Beginner Mode' you can unleash special attacks easily by holding a direction and pressing BS."));
                    } else if (Battle.acceptChallenges == 0 && Battle.playCount < 24 && (Battle.playCount & 0x7) == 0x5 && GameClient.showErrors) {
                        showPrompt(text("Do you want to accept online challenges?"), 500, 0, 30);
                    }
                    prepareArcade();
                }

                // Each side with a negative slot gets the two mode choices on sprites 40+2*side
                // and 41+2*side. Online, only the local side gets them. While the picker is up the
                // title reads CONTROL MODE and the select sound is skipped.
                int modeChoice = 0;
                for (int side = 0; side < 2; ++side) {
                    if (fighterSlots[side] < 0 && (GameClient.onlineMatch == 0 || GameClient.localPlayer.side == side)) {
                        if (Renderer.textEnabled) {
                            setupMenuItem(side * 2 + 40, text("BEGINNER MODE"), Renderer.colorGreen, 160, 125, true, 0).alpha = 0.0f;
                            setupMenuItem(side * 2 + 41, text("NORMAL MODE"), Renderer.colorRed, 160, 155, true, 0).alpha = 0.45f;
                        } else {
                            setupMenuItem(side * 2 + 40, text("NORMAL MODE"), Renderer.colorCyan, 160, 125, true, 0).alpha = 0.0f;
                            setupMenuItem(side * 2 + 41, text("ARCADE MODE"), Renderer.colorRed, 160, 155, true, 0).alpha = 0.45f;
                        }
                        Sprite.sprites[34].lines[0] = text("CONTROL MODE");
                        modeChoice = 1;
                    }
                }
                if (modeChoice == 0 && Battle.arcadeProgress == 0) {
                    playSound(1101);
                }

                return;
            }

            case 3: {
                // In a mirror match with the same preset colour, side 1 moves to the next unlocked
                // colour and wraps around. With 3 unlocked colours, slot 2 becomes 0.
                if (Battle.fighters[0] == Battle.fighters[1] && Battle.colorSlots[0] == Battle.colorSlots[1] && players[0].customColor == 0 && players[1].customColor == 0) {
                    Battle.colorSlots[1] = ((Battle.colorSlots[1] + 1) % unlockedColors[Battle.fighters[0]]);
                }

                if (Battle.gameMode == 1030) {
                    Battle.levelText = String.format(text("LEVEL %d"), Integer.valueOf(Battle.journey.level));
                    applyProfile(GameClient.localPlayer.side, GameClient.localPlayer.profile, 100);
                    applyProfile(GameClient.remotePlayer.side, GameClient.remotePlayer.profile, 100);
                } else if (Battle.gameMode == 1041) {
                    Battle.levelText = String.format(text("LEVEL %d"), Integer.valueOf(Battle.journey.level));

                    applyProfile(playerIndex, Battle.journey, Battle.journey.vitality);
                    // An opponent without a boss rank gets one colour tier per 200 levels, capped
                    // at the last tier. Level 650 gives tier 3 if colorTiers has at least 4
                    // entries.
                    players[enemyIndex].colorLevel = ((Battle.journey.bossRank > 0) ? Battle.journey.bossRank : Math.min(colorTiers.length - 1, Battle.journey.level / 200));
                    players[enemyIndex].customColor = 0;

                    // Above level 1200, every journey fight becomes fight type 1.
                    if (Battle.journey.level > 1200) {
                        Battle.journey.fightType = 1;
                    }

                    if (Battle.journey.bossRank > 0) {
                        // There is one boss row per 20 levels: level 100 uses row 4. Column 0 is
                        // the boss fighter, column 2 its AI style (negative means random), and
                        // column 3 its fight type (see screen 24). A boss fight refills the player
                        // to full health and stamina.
                        int bossRow = Battle.journey.level / 20 - 1;

                        Battle.fighters[enemyIndex] = bossTable[bossRow][0];
                        players[enemyIndex].aiStyle = ((bossTable[bossRow][2] < 0) ? randomRange(0, 3) : bossTable[bossRow][2]);
                        players[playerIndex].health = 100.0f;
                        players[playerIndex].maxHealth = 100.0f;
                        players[playerIndex].stamina = 100.0f;
                        players[playerIndex].weakened = false;
                        Battle.journey.vitality = 100;
                    } else {
                        if (Battle.journey.score > 0.0f) {
                            int opponent;
                            // The loop ends only once it draws an unlocked fighter other than the
                            // current opponent.
                            do {
                                opponent = randomRange(0, 10);
                            } while (!isUnlocked(opponent) || opponent == Battle.fighters[enemyIndex]);
                            Battle.fighters[enemyIndex] = opponent;
                            players[enemyIndex].aiStyle = GameLoader.randomBetween(0, 3);
                        }

                        // An opponent at colour level 0 uses the fighter's last palette, which
                        // keeps it apart from the player's default colours.
                        if (players[enemyIndex].colorLevel == 0) {
                            Battle.colorSlots[enemyIndex] = fighterPalettes[Battle.fighters[enemyIndex]].length - 1;
                        }
                    }

                    if (Battle.journey.score > Battle.bestScore) {
                        Battle.bestScore = (int) Battle.journey.score;
                        Battle.bestLevel = Battle.journey.level;
                    }

                    // The journey is marked as in a fight and saved before the fight starts.
                    Battle.journey.state = 1;
                    saveSettings();
                }

                // Palettes are picked only after the journey code above has set the final colour
                // levels.
                for (int side = 0; side < 2; ++side) {
                    players[side].paletteId = pickPalette(side, players[side].colorLevel);
                }

                Sprite.initSprite(0, 0, 0, 128, 128, 320, 240, 0, (Battle.gameMode == 17 && Battle.fighters[enemyIndex] == 8) || (Battle.gameMode == 1041 && Battle.journey.bossRank > 0) ? 0 : 2048);
                Sprite.setScript(0, "(Q)170 (SetAlpha(-0.05) Q)20 ...");
                Sprite.loadSheet(fighterFiles[Battle.fighters[0]] + "_vs", Battle.fighters[0] + 10);
                Sprite.initSprite(Battle.fighters[0] + 10, 0, 0, 1024, 1024, 256, 256, 0, players[0].paletteId).tint = Battle.tints[0];
                Sprite.loadSheet(fighterFiles[Battle.fighters[1]] + "_vs", Battle.fighters[1] + 10);
                Sprite.initSprite(Battle.fighters[1] + 20, 0, 0, 1024, 1024, 256, 256, 4, players[1].paletteId).tint = Battle.tints[1];
                Sprite.loadSheet("bgsel", 0);
                Sprite.initSprite(31, 0, 0, 256, 96, 200, 100, 3, 0);
                Sprite.setScript(31, "X160 Y0 O-120 Ss5 SetFont(arial) (O+7.4 Q)20 ( Q)130 (O-10 Q)30 ...");

                // Stage 0 means no stage has been chosen. These modes pick a random stage only
                // when none is set. Modes with bit 0x10 use the opponent's home stage, and mode
                // 512 always uses stage 2.
                if (Battle.gameMode == 16400 || Battle.gameMode == 24576 || Battle.gameMode == 10 || GameClient.onlineMatch > 0 || Battle.gameMode == 32) {
                    if (Battle.stage == 0) {
                        Battle.stage = GameLoader.randomInt(1, Arena.stageTable.length);
                    }
                } else if ((Battle.gameMode & 0x10) != 0 && enemyIndex >= 0) {
                    Battle.stage = Arena.slotMap[Battle.fighters[enemyIndex]] + 1;
                } else if (Battle.gameMode == 512) {
                    Battle.stage = 2;
                }

                // portraitOrder maps a stage to a tile in a grid 4 tiles wide, with tiles of
                // 256x96. Tile 6 gives srcX 512 and srcY 96.
                int background = portraitOrder[Battle.stage];
                Sprite.sprites[31].frames[0].srcX = (background & 0x3) * 256;
                Sprite.sprites[31].frames[0].srcY = background / 4 * 96;
                Sprite.sprites[31].text = null;
                Sprite.sprites[31].offsetX = 0.0f;
                Sprite.sprites[31].offsetY = 0.0f;

                Sprite.setScript(Battle.fighters[0] + 10, "N0 X0 Y0 A" + (versusPositions[Battle.fighters[0]][0] - 170) + " Y" + versusPositions[Battle.fighters[0]][1] + "(Q)10 (A+12 Q)15 (A+0.1 Q)50 %load=1 (A+0.05 Q)85 (A+18 Q)30 ...").state = 2;
                Sprite.setScript(Battle.fighters[1] + 20, "N1 X0 Y0 A" + (versusPositions[Battle.fighters[1]][0] - 170) + " Y" + versusPositions[Battle.fighters[1]][1] + "(Q)10 (A+12 Q)15 (A+0.1 Q)50 %load=1 (A+0.05 Q)85 (A+18 Q)30 ...").state = 2;

                Sprite.resetSprite(5, null);
                Sprite.setScript(5, "SetAlpha(1) (Q)4 #17 ( SetAlpha(-0.04) Q)25 SetAlpha(0) ... ");

                // Online names use a smaller scale (9 instead of 12). The "red" font is used only
                // offline, outside modes with bit 0x1000 and outside journey mode.
                int nameScale = ((GameClient.onlineMatch > 0) ? 9 : 12);
                String font = ((GameClient.onlineMatch <= 0 && (Battle.gameMode & 0x1000) == 0 && Battle.gameMode != 1041) ? "red" : "clrfnt");

                Sprite.createText(35, 0);
                Sprite.createText(36, 4);
                Sprite.setScript(35, "N0 Y8 X0 A-175 SetFontColor(FF2020FF) SetFont(" + font + ") Sx" + nameScale + " ( A+10 Q)20 (A+0.05 Q)150 ( SetAlpha(-0.1) Q)10 ...");
                Sprite.setScript(36, "N1 Y8 X0 A-175 SetFontColor(FFFF2020) SetFont(" + font + ") Sx" + nameScale + " ( A+10 Q)20 (A+0.05 Q)150 ( SetAlpha(-0.1) Q)10 ...");

                String leftName = fighterNames[Battle.fighters[0]];
                String rightName = fighterNames[Battle.fighters[1]];

                // Modes with bit 0x1000 keep their existing HUD labels. Journey mode hides the
                // opponent's name as "?????". Online names are ordered by the local side, with
                // journey profile names used in mode 1030.
                if ((Battle.gameMode & 0x1000) != 0x0) {
                    setLabels(Sprite.sprites[35].fontColor, Renderer.colorWhite);
                    setLabels(Sprite.sprites[36].fontColor, Renderer.colorWhite);
                    leftName = ComboHud.leftLabel;
                    rightName = ComboHud.rightLabel;
                } else if (Battle.gameMode == 1041) {
                    if (playerIndex == 0) {
                        leftName = Battle.journey.name;
                        rightName = "?????";
                    } else {
                        leftName = "?????";
                        rightName = Battle.journey.name;
                    }
                } else if (GameClient.onlineMatch > 0) {
                    setLabels(Sprite.sprites[35].fontColor, Renderer.colorWhite);
                    setLabels(Sprite.sprites[36].fontColor, Renderer.colorWhite);

                    if (GameClient.localPlayer.side == 0) {
                        leftName = ((Battle.gameMode == 1030) ? Battle.journey.name : GameClient.localPlayer.name);
                        rightName = ((Battle.gameMode == 1030) ? GameClient.remotePlayer.profile.name : GameClient.remotePlayer.name);
                    } else {
                        leftName = ((Battle.gameMode == 1030) ? GameClient.remotePlayer.profile.name : GameClient.remotePlayer.name);
                        rightName = ((Battle.gameMode == 1030) ? Battle.journey.name : GameClient.localPlayer.name);
                    }
                    ComboHud.setLabels(leftName, rightName);
                } else {
                    ComboHud.setLabels(leftName, rightName);
                }

                Sprite.sprites[35].text = leftName;
                Sprite.sprites[36].text = rightName;

                Sprite.loadSheet("menus", 0);
                Sprite.initSprite(34, 4, 4, 320, 265, 30, 27, 3, 0);
                Sprite.setScript(34, "X160 Y120 Sx0 Sy0 ( Sx+5 Sy+5 Q)10 (Sx+0.1 Sy+0.1 Q)120 SetAlpha(1) (Sx+0.1 Sy+0.1 SetAlpha(-0.05) Q)20 ...");

                setupTrackItem(40, false);
                setupTrackItem(41, false);
                setupTrackItem(42, false);
                setupTrackItem(43, false);

                Sprite.setScript(40, "X0 SetFont(game) A-160 Y191 (A+10 IX+17Y+8PT0Q)16 (IX+17Y+8PT0Q)124 (A-16 IX+17Y+8PT0Q)10 ...").alpha = 0.0f;
                Sprite.setScript(41, "X0 SetFont(game) A-160 Y215 (A+10 IX+17Y+8PT0Q)16 (IX+17Y+8PT0Q)124 (A-16 IX+17Y+8PT0Q)10 ...").alpha = 0.0f;
                Sprite.setScript(42, "X0 SetFont(game) A-160 Y191 (A+10 IX+17Y+8PT0Q)16 (IX+17Y+8PT0Q)124 (A-16 IX+17Y+8PT0Q)10 ...").alpha = 0.0f;
                Sprite.setScript(43, "X0 SetFont(game) A-160 Y215 (A+10 IX+17Y+8PT0Q)16 (IX+17Y+8PT0Q)124 (A-16 IX+17Y+8PT0Q)10 ...").alpha = 0.0f;

                inputLocked = false;

                Arena.prepare();
                setupVersus(Battle.fighters[0], Battle.fighters[1], false);

                listPanel.header = null;
                activeMenu = listPanel;
                currentState = 3;
                // Mode 24576 goes to the combo options (8) after the versus screen; every other
                // mode goes straight to the fight (0).
                cachedIndex = ((Battle.gameMode == 24576) ? 8 : 0);
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;
                activeButton = Battle.fighters[0] + 10;
                // Modes without bit 1 hand control back to side 0.
                if ((Battle.gameMode & 0x2) == 0x0) {
                    activeSide = 0;
                }

                return;
            }

            case 4: {
                // Only 0 or 1 may index the side arrays, so any other winner value is masked; a
                // winner of -1 becomes 1.
                Battle.winner &= 1;

                int winnerFighter = Battle.fighters[Battle.winner];
                int loserFighter = Battle.fighters[Battle.winner ^ 1];
                PlayerState loser = players[Battle.winner & 1 ^ 1];

                Sprite.resetSprite(11, null);

                setupLabelItemFlags(false, 2304);

                Sprite.loadSheet("menus", 0);

                Sprite.loadSheet(fighterFiles[winnerFighter] + "_vs", winnerFighter + 10);
                Sprite.initSprite(2, 0, 0, 1024, 1024, 320, 320, 3, players[Battle.winner].paletteId).tint = Battle.tints[Battle.winner];

                Sprite.loadAsset(fighterVoices[winnerFighter]);
                Sprite.resetSprite(9, makeColor(0.0f, 0.0f, 0.0f, 0.5f));

                Sprite quoteBox = Sprite.createText(10, 19);
                quoteBox.bounds.x = 5.0f;
                quoteBox.bounds.width = 310.0f;
                quoteBox.bounds.height = 20.0f;
                Sprite.createText(3, 1);
                Sprite.sprites[3].lines[0] = text("WINNER");
                Sprite.createText(5, 1);
                Sprite.sprites[5].lines[0] = ((Battle.gameMode != 6) ? "" : lastError);

                // Each quote starts with the opponent it targets ('*' = any) and a condition character.
                StringTable quotes = winQuotes.tables[winnerFighter];
                // Entry 0 is the fallback quote, so a table with no matching entry still yields
                // text; the third character is always skipped because the text starts at index 3.
                String quote = quotes.values[0].substring(3);

                // Every entry is tested and a later match overrides an earlier one, so specific
                // quotes must come after general ones. loserFighter + 48 is the character '0' to
                // '9', which limits targets to fighters 0 to 9. Condition '!' matches only a
                // finish of type 63, ' ' matches any other finish, and '*' matches both.
                for (int i = 0; i < quotes.count; ++i) {
                    char target = quotes.values[i].charAt(0);
                    char condition = quotes.values[i].charAt(1);
                    if ((target == '*' || target == loserFighter + 48) && ((condition == '!' && loser.finishType == 63) || (condition == ' ' && loser.finishType != 63) || condition == '*')) {
                        quote = quotes.values[i].substring(3);
                    }
                }

                Sprite.sprites[10].lines[0] = quote;

                Sprite.setScript(11, "SetAlpha(1) ( SetAlpha(-0.1) Q)10 ... ");

                Sprite.setScript(2, "X160 Y120 Ss52 (Ss+0.025 P0Q)30 Ss52 (Ss+0.025 P1Q)30 Ss52 (Ss+0.025 P2Q)30 Ss8 (Ss+1 P3Q)8 #1113 (Ss+0.025 P3Q)150 T1=600 :L1 (IP3Q)1 If !state(1) >>L2 T1-1 If T1> 0 >>L1 :L2 SetAlpha(1) (SetAlpha(-0.025) Ss+0.6 P3Q)40 (Q)40 ...").state = 2;
                Sprite.setScript(3, "SetFont(red) SetColor(FF0000FF) Y0 Y-25 (Q)90 (O+3 PT0 Q)10 (PT0Q)180 T1=600 :L1 (PT0Q)1 If !state(1) >>L2 T1-1 If T1> 0 >>L1 :L2 (O-3 PT0Q)10 ...").state = 2;
                Sprite.setScript(5, "SetFont(clrfnt) X50 Y55 (Q)90 Ss0 (Ss+2 PT0 Q)10 (Ss-0.25 PT0 Q)10 T1=600 :L1 (PT0Q)1 If T1= 0 >>L2 If !state(1) >>L2 T1-1 If T1> 0 >>L1 :L2 (Ss-0.02 PT0Q)170 ( SetAlpha(-0.1) PT0Q)10 ...").state = 2;
                Sprite.setScript(9, "Y240 (Q)90 (O-2.1 Q)20 (Q)170 (O+4.2 Q)10 ...");
                Sprite.setScript(10, "SetFont(clrfnt) SetColor(FFFFFFFF) Sx10 X5 Y240 (Q)90 ( O-1.6 PT0Q)20 (PT0Q)170 (O+3.2 PT0Q)10 ...");

                updateSlotFrame(null, 11, 0);
                updateSlotFrame(null, 12, 0);

                listPanel.header = null;
                activeMenu = listPanel;
                currentState = 4;

                // The next screen depends on the mode. Online mode 6 shows the winner sprites at
                // once, reports the result and counts a win for the local fighter before returning
                // to the lobby.
                switch (Battle.gameMode) {
                    case 6:
                        Sprite.sprites[2].state = 1;
                        Sprite.sprites[3].state = 1;
                        Sprite.sprites[5].state = 1;
                        reportOnlineResult();
                        Battle.winCounts[Battle.fighters[GameClient.localPlayer.side]]++;
                        cachedIndex = 11;
                        break;
                    case 10:
                    case 16400:
                        cachedIndex = 2;
                        break;
                    case 17:
                        // The player has won when the winner is the side opposite the CPU. The
                        // beaten opponent's bit is added to arcadeProgress, so the count of set
                        // bits is the number of stages cleared.
                        if (Battle.winner == (enemyIndex ^ 1)) {
                            cachedIndex = 18;
                            Battle.arcadeProgress |= 1 << loserFighter;
                            int beaten = countBits(Battle.arcadeProgress);

                            // The fighter's win counter is credited only once per run, at the
                            // second stage cleared.
                            if (beaten == 2) {
                                Battle.winCounts[Battle.fighters[playerIndex]]++;
                            }

                            // A full run has 9 stages and a demo run has 5. Full runs also save
                            // after every third stage cleared.
                            int stageCount = (!Renderer.hasOverlay && !Renderer.hasHints) ? 9 : 5;

                            if (!Renderer.hasOverlay && !Renderer.hasHints && beaten % 3 == 0) {
                                GameLoader.saveSettings();
                            }

                            // Clearing the last stage leads to the ending (screen 5). Otherwise
                            // the player goes back to select, or to game over (screen 18) if
                            // gameCleared is set.
                            if (beaten >= stageCount) {
                                cachedIndex = 5;
                            } else {
                                cachedIndex = (gameCleared ? 18 : 2);
                            }
                        } else {
                            // On a loss, a boss fight returns to select. Otherwise the player gets
                            // the continue screen (21) while credits remain, or game over (18)
                            // when none do.
                            cachedIndex = (bossFight ? 2 : ((Battle.credits > 0) ? 21 : 18));
                        }
                        break;
                    case 1030:
                        cachedIndex = 24;
                        break;
                    default:
                        cachedIndex = 1;
                        break;
                }
                activeButton = 2;
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;

                return;
            }

            case 5: {
                if (!gameCleared) {
                    Sprite.loadSheet("alp_win", 1000);
                    Sprite.initSprite(2, 0, 0, 1024, 768, 320, 240, 3, 0);
                } else {
                    Sprite.clearAll(0);
                    Sprite.loadSheet("alp_beaten", 1000);
                    Sprite.initSprite(2, 0, 0, 1024, 512, 320, 240, 3, 0);
                }

                Sprite.resetSprite(11, Renderer.colorBlack);
                Sprite.resetSprite(9, makeColor(0.0f, 0.0f, 0.0f, 0.5f));
                Sprite textBox = Sprite.createText(10, 19);
                textBox.bounds.x = 5.0f;
                textBox.bounds.width = 310.0f;
                textBox.bounds.height = 20.0f;

                StringTable ending;
                if (!gameCleared) {
                    ending = (Renderer.hasOverlay || Renderer.hasHints) ? demoEndingText : endingText;
                } else {
                    ending = beatenText;
                }

                // Each ending line gets 200 frames, so the fade-to-black on sprite 11 waits for
                // all of them. Three lines give a 600-frame delay, and the last line is held for
                // 400 instead of 200.
                int delay = ending.count * 200;
                String script = "SetFont(clrfnt) SetColor(FFFFFFFF) Sx10 X5 Y240 (Q)80 (O-1.6 PT0Q)20";

                for (int i = 0; i < ending.count; ++i) {
                    Sprite.sprites[10].lines[i] = ending.values[i];
                    script += "(PT" + i + ((i == ending.count - 1) ? "Q)400" : "Q)200");
                }

                String finalScript = script + " ...";

                Sprite.setScript(11, "SetAlpha(0) (Q)" + delay + " ( SetAlpha(+0.01) Q)150 ... ");
                Sprite.setScript(2, "X160 Y120 Ss16 SetAlpha(0) (SetAlpha(+0.01) Ss+0.002 Q)100 (Ss+0.002 Q)" + (delay + 10) + " ...");

                // The backdrop strip waits 10 frames longer than the text, so it stays up until
                // the zoom timing set above has finished.
                delay += 10;
                Sprite.setScript(9, "Y240 (Q)80 (O-2.1 Q)20 (Q)" + delay + " ...");
                Sprite.setScript(10, finalScript);

                activeButton = 11;
                currentState = 5;

                // A normal finish goes on to select, and a cleared game goes on to the fighter's
                // own ending (6).
                if (!gameCleared) {
                    cachedIndex = 2;
                } else {
                    cachedIndex = 6;
                }

                listPanel.header = null;
                activeMenu = listPanel;

                return;
            }

            case 6: {
                int fighter = Battle.fighters[Battle.winner & 1];
                Sprite.loadSheet(fighterFiles[fighter] + "_end", 1000);
                Sprite.resetSprite(11, Renderer.colorBlack);

                Sprite endingArt = Sprite.initSprite(2, 0, 0, 1024, 512, 320, 240, 3, players[Battle.winner & 1].paletteId);
                endingArt.tint = Battle.tints[Battle.winner & 1];
                endingArt.allocQuads();
                endingArt.setQuad(0, 0);
                endingArt.setQuad(1, 512);

                Sprite.resetSprite(9, makeColor(0.0f, 0.0f, 0.0f, 0.7f));
                Sprite textBox = Sprite.createText(10, 19);
                textBox.bounds.x = 5.0f;
                textBox.bounds.width = 310.0f;
                textBox.bounds.height = 36.0f;

                int lineCount = endings.tables[fighter].count;
                String script = "SetFont(tutorial) SetColor(FFFFFFFF) Sx10 X5 Y240 (Q)60 (O-5 PT0Q)10";
                int total = 0;
                int secondArtTime = 0;
                int firstArtTime = 0;

                // Each line starts with the index of the ending picture shown while it is read.
                for (int i = 0; i < lineCount; ++i) {
                    // The leading digit is read as char minus 48, so '0' selects the first picture
                    // and any other character counts toward the second.
                    int artIndex = endings.tables[fighter].values[i].charAt(0) - 48;
                    String line = endings.tables[fighter].values[i].substring(1);
                    Sprite.sprites[10].lines[i] = line;
                    // A line stays up for at least 200 frames or 5 frames per character, whichever
                    // is longer. A 60-character line gets 300 frames and a 30-character line gets
                    // 200.
                    int duration = Math.max(200, line.length() * 5);

                    total += duration;
                    if (artIndex == 0) {
                        firstArtTime += duration;
                    } else {
                        secondArtTime += duration;
                    }
                    // The last line gets 100 extra frames, so it stays readable while the fade
                    // runs.
                    script += " (PT" + i + "Q)" + (duration + ((i == lineCount - 1) ? 100 : 0));
                }

                String finalScript = script + " ...";

                // The black fade begins 30 frames before the text time runs out, counted after the
                // 100-frame lead-in. If sprite 2 reaches state 2 first, the script jumps to the
                // faster fade at L1.
                Sprite.setScript(11, "SetAlpha(0) (Q)100 (If state(2) >!L1 Q)" + (total - 30) + " ( SetAlpha(+0.01) Q)100 ... :L1 ( SetAlpha(+0.05) Q)20 ... ");

                total += 100;
                Sprite.setScript(9, "Y240 (Q)60 (O-6.1 Q)10 (Q)" + total + " ...");

                firstArtTime += 50;
                secondArtTime += 100;
                // Picture 0 is held for the summed time of its lines plus 50, after a 10-frame
                // fade-in. Picture 1 then runs for its lines plus 100. Lines must be grouped as
                // all picture-0 lines first, or the picture will not match the text on screen.
                Sprite.setScript(2, "X160 Y120 Ss16 SetAlpha(0) (SetAlpha(+0.1) Ss+0.001 P0Q)10 (Ss+0.0015 P0Q)" + (firstArtTime + 20 - 10) + " (Ss+0.003 P1Q)" + secondArtTime + " ...");
                Sprite.setScript(10, finalScript);

                Battle.pauseTimer = 0;
                GameLoader.setChannel(7);

                if (Battle.difficulty > 0) {
                    updateSlotFrame(null, 2, fighter);
                }

                activeButton = 11;
                currentState = 6;
                cachedIndex = 18;
                listPanel.header = null;
                activeMenu = listPanel;

                return;
            }

            case 7:
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;
                gamepadSetupItem.label = symbol(Renderer.controllerLabel + " Setup...");
                beginnerToggleItem.value = Battle.controlSetting;
                contrastSlider.value = Battle.controlSetting;
                confirmItem.value = Battle.acceptChallenges;
                fallbackSelector.value = Battle.fallbackSetting;
                Battle.gameMode = 0;
                activeMenu = gameOptionsMenu;
                setupLabelItemFlags(false, 0);
                showHint(Battle.menuHint);
                break;

            case 8:
                activeSide = ((playerIndex >= 0) ? playerIndex : activeSide);
                // comboPortraits maps fighter ids to the option index used by the combo portrait
                // selectors.
                fighter1Item.value = comboPortraits[Battle.fighters[0]];
                fighter2Item.value = comboPortraits[Battle.fighters[1]];

                activeMenu = settings;

                if (Battle.gameMode == 24576) {
                    settings.header = symbol("COMBO OPTIONS");
                    if (comboOnline) {
                        settings.setItems(8, comboEditMenu, comboEditMenu.length);
                    } else {
                        settings.setItems(8, comboItems, comboItems.length);
                    }

                    players[activeSide].setSimpleControls(false);
                    activeMenu.reset();
                } else {
                    settings.header = symbol("TRAINING OPTIONS");
                    settings.setItems(8, fightOptionsMenu, fightOptionsMenu.length);
                    settings.setValueIndex("Difficulty", Battle.difficulty);
                    settings.setValueOptions("Stage", Symbol.intern(stageList.values), stageList.count);
                    settings.setValueIndex("Stage", Battle.stage);
                    settings.setValueIndex("Wake-up", Battle.wakeUp);
                    settings.setValueIndex("Show Helpers", Battle.showHelpers);
                    // The control-mode labels depend on textEnabled, and there are always 2
                    // options.
                    settings.setValueOptions("Control Mode", controlModeSets[Renderer.textEnabled ? 0 : 1], 2);

                    settings.setValueIndex("Control Mode", Battle.trainingControl);

                    players[activeSide].setSimpleControls(Battle.trainingControl == 0);
                }

                fighterSlots[0] = 0;
                fighterSlots[1] = 0;

                setupLabelItemFlags(false, 3328);
                break;

            case 9:
                activeMenu = commandListMenu;

                fighterSlots[0] = 0;
                fighterSlots[1] = 0;

                setupLabelItemFlags(false, 0);
                showHint(Battle.menuHint);
                break;

            case 10: {
                Sprite.activate(0);
                activeMenu = listPanel;
                int page = commandPage;
                int commandSet;
                // The command set comes from the player's side, or from side 0 when no side is
                // chosen.
                if (playerIndex >= 0) {
                    commandSet = players[playerIndex].commandSet;
                } else {
                    commandSet = players[0].commandSet;
                }
                currentCommand = commandLists[commandSet].tables[page];

                listPanel.reset();
                // Page 0 holds the basic commands, and page n lists fighter n-1.
                listPanel.header = ((page == 0) ? symbol("BASIC COMMANDS") : symbol(fighterNames[page - 1]));
                listPanel.originX = 25;
                listPanel.originY = 25;
                listPanel.width = 270;
                listPanel.height = 170;
                listPanel.rowHeight = 30.0f;
                listPanel.selected = 0;
                // Each row takes rowHeight plus a 1 px gap. 10 rows give 31 * 10 - 170 = 140. A
                // list shorter than the panel gives a negative value.
                listPanel.maxScroll = (listPanel.rowHeight + 1.0f) * currentCommand.count - listPanel.height;
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;

                // Command sets with bit 0x2 show a picture instead of the text list, so the list
                // and header are cleared. Page 0 loads into slot 1000 and fighter pages into slot
                // page.
                if ((commandSet & 0x2) != 0x0) {
                    currentCommand = null;
                    listPanel.header = null;
                    Sprite.loadSheet(((page > 0) ? (fighterFiles[page - 1] + "_cmd") : "common_cmd"), (page > 0) ? page : 1000);
                    Sprite.initSprite(2, 0, 0, 1024, 512, 310, 230, 0, 0);
                    Sprite.setScript(2, "X5 Y5 X-320 ( A+16 Q)20 (( A+1 Q)2 ( A-1 Q)2 )3 :L1 Q If state(1) >>L1 ( A-32 Q)10 ...");
                }

                setupLabelItemFlags(true, 0);
                break;
            }

            case 14:
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;
                // falls through to the shared online lobby setup
            case 11:
                GameClient.localPlayer.rank = Battle.challengeLevel;
                setupLabelItemFlags(false, 2048);
                addLevelMenus((Renderer.textEnabled ? 120 : 140), GameClient.connectMode, 100);

                // Screen 14 is the ready/cancel footer. Screen 11 rebuilds the challenge list from
                // scratch and fills it later, starting from zero items.
                if (cachedIndex == 14) {
                    activeMenu = footerMenu;
                    setupLabelItem(1, text("READY"), Renderer.colorGreen, 1);
                    setupLabelItem(2, text("CANCEL"), Renderer.colorOrange, 2);

                    updateFavourite();
                } else {
                    activeMenu = challengeMenu;
                    challengeMenu.scrollVelocity = 0.0f;

                    GameClient.localPlayer.pendingCount = 0;

                    setupLabelItem(0, (GameClient.connectMode == 0) ? text("CHALLENGE") : text("INVITE"), Renderer.colorYellow, 1);
                    setupLabelItem(1, text("REFRESH LIST"), Renderer.colorOrange, 3);
                    // The local rank indexes both rankNames and palettes, so it must be within
                    // both arrays.
                    setupLabelItem(2, rankNames[GameClient.localPlayer.rank].text.toUpperCase(), palettes[GameClient.localPlayer.rank], 6);

                    if (GameClient.connectMode == 0) {
                        setupLabelItem(3, text("QUICK MATCH"), Renderer.colorRed, 4);
                    }

                    lastError = "";
                    GameLoader.setChannel(10);

                    activeMenu.header = null;
                    activeMenu.selected = 0;
                    activeMenu.reset();
                    activeMenu.setItems(11, challengeItems, 0);

                    GameClient.onlineMatch = 0;
                    GameClient.statusText = null;

                    fighterSlots[0] = 0;
                    fighterSlots[1] = 0;

                    // A match waiting to be uploaded is offered first. The slot is sent only when
                    // there is nothing to upload.
                    if (pendingFighter != null) {
                        showPrompt(text("Do you want to upload this match\rto 'Replay Channel'?"), 1700, 1, 0);
                    } else {
                        sendSlot(GameClient.connectMode);
                    }

                    activeSide = ((playerIndex >= 0) ? playerIndex : activeSide);
                    enemyIndex = -1;
                }
                break;

            case 12:
                setupLabelItemFlags(true, 0);

                if (!Renderer.textEnabled) {
                    // The pad chosen in row 1 is stored for the active player before the config
                    // menu is rebuilt.
                    Renderer.playerPads[Renderer.activePlayer] = buttonList[1].value;
                    updateCreateMenu();
                    activeMenu = configMenu;
                } else {
                    activeMenu = simpleConfigMenu;
                }

                fighterSlots[0] = 0;
                fighterSlots[1] = 0;
                Battle.keysLocked = false;
                Battle.remapping = true;
                break;

            case 13: {
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;
                activeMenu = pauseMenu;
                confirmItem.value = Battle.acceptChallenges;
                hostSlider.value = Battle.challengeLevel;
                // Row 0 is always continue and the back item is always last. lastItem ends at 3, 4
                // or 5, so pauseItems needs room for 6 entries.
                pauseItems[0] = continueItem;

                if ((Battle.gameMode & 0x1000) != 0x0) {
                    pauseItems[1] = p1AltItem;
                    pauseItems[2] = p1ExtraItem;

                    if (currentState != 0) {
                        p1ExtraItem.value = 0;
                        pauseMenu.selected = 0;
                    }
                } else {
                    pauseItems[1] = gamepadSetupItem;
                    pauseItems[2] = commandListItem;
                }

                int lastItem = 3;

                if (Battle.gameMode == 17 && GameClient.showErrors) {
                    pauseItems[3] = confirmItem;
                    pauseItems[4] = hostSlider;
                    lastItem = 5;
                } else if (Battle.gameMode == 512) {
                    pauseItems[3] = extraItem;
                    lastItem = 4;
                }

                pauseItems[lastItem] = backToMainItem;

                pauseMenu.setItems(13, pauseItems, lastItem + 1);
                showHint(Battle.menuHint);
                break;
            }

            case 15:
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;
                activeMenu = netplayOptionsMenu;

                if (Renderer.chatEnabled) {
                    for (int i = 0; i < netplayItems.length; ++i) {
                        netplayItems[i].note = null;
                    }
                }

                // The first 6 netplay rows are fixed. The optional fight item, the log and back
                // follow, so netplayItems needs room for 9.
                netplayOptionsMenu.itemCount = 6;

                if (Renderer.wideEnabled) {
                    netplayItems[netplayOptionsMenu.itemCount++] = fightItem;
                }

                netplayItems[netplayOptionsMenu.itemCount++] = fightLogItem;
                netplayItems[netplayOptionsMenu.itemCount++] = backButton;
                netplayOptionsMenu.setItems(15, netplayItems, netplayOptionsMenu.itemCount);

                Battle.gameMode = 0;
                netplayOptionsMenu.setValueIndex("Rounds", Battle.rounds);
                hostSlider.value = Battle.challengeLevel;
                setupLabelItemFlags(true, 2048);
                showHint(Battle.menuHint);
                GameLoader.setChannel(10);
                break;

            case 16:
                // Settings are saved before the reload so that changes survive it.
                saveSettings();
                reloadGame();
                break;

            case 17:
                listPanel.header = null;
                activeMenu = listPanel;
                currentState = 17;
                cachedIndex = -1;

                Sprite.loadSheet(backgroundName, 0);
                Sprite.initSprite(0, 0, 0, 768, 512, 320, 240, 0, 0);
                Sprite.setScript(0, "SetAlpha(1) :L1 Q If state(1) >>L1 ( SetAlpha(-0.05) Q)20 ...");

                activeButton = 0;
                return;

            case 18: {
                int fighter = Battle.fighters[playerIndex & 1];
                int unlockedFighter = -1;
                String message = "";

                if (gameCleared) {
                    int cleared = 0;
                    int firstClear = 0;

                    if (Battle.difficulty > 0 && Battle.gameMode == 17 && !Renderer.hasOverlay && !bossFight) {
                        // firstClear is 1 only when this fighter's bit was not yet in clearedMask.
                        // The bit is then set, and cleared counts the distinct fighters that have
                        // finished arcade.
                        firstClear = (((Battle.clearedMask & 1 << fighter) == 0) ? 1 : 0);
                        Battle.clearedMask |= 1 << fighter;
                        cleared = countBits(Battle.clearedMask);
                    }

                    // Only the first unlock that applies is granted, in this priority order:
                    // journey reward, 7 fighters cleared, all 9 cleared, this fighter's own
                    // unlock, then an extra colour. The last two branches only set a message.
                    if (Battle.gameMode == 1041) {
                        Arena.addMeter(20.0f);
                        Arena.addRage(players[playerIndex], (float) (players[playerIndex ^ 1].colorLevel * 10));
                        Battle.journey.bossRank = 0;
                        Battle.journey.state = 0;
                        message = text("Color-Edit Mode Unlocked!");

                        if (!Achievement.cedit.selected) {
                            unlockAchievement(Achievement.cedit, true);
                        }
                    } else if (cleared >= 7 && !isUnlocked(8)) {
                        unlocked[8] = 1;
                        message = text("Alperen Unlocked!");
                        unlockedFighter = 8;
                        updateSlotFrame(null, 4, 8);
                    } else if (cleared == 9 && !isUnlocked(9)) {
                        unlocked[9] = 1;
                        message = text("Mirei Unlocked!");
                        unlockedFighter = 9;
                    } else if (!Renderer.hasOverlay && !bossFight && Battle.gameMode == 17 && Battle.difficulty > 0 && unlockOrder[fighter] >= 0 && unlocked[unlockOrder[fighter]] == 0) {
                        unlockedFighter = unlockOrder[fighter];
                        unlocked[unlockedFighter] = 1;
                        message = String.format(localize("%s Unlocked!", unlockKeys[unlockedFighter]), fighterNames[unlockedFighter]);
                    } else if (cleared > 0 && firstClear == 0 && unlockedColors[fighter] < fighterPalettes[fighter].length) {
                        unlockedColors[fighter]++;
                        int colorCount = unlockedColors[fighter];
                        message = String.format(text("%s Color%d Unlocked!"), fighterNames[fighter], Integer.valueOf(colorCount));
                        players[playerIndex & 1].paletteId = fighterPalettes[fighter][colorCount - 1];
                    } else if (bossFight) {
                        message = text("You are the BOSS!");
                    } else if (!Renderer.hasOverlay && Battle.gameMode == 17 && Battle.difficulty <= 0) {
                        message = text("Try 'Normal' or Higher Difficulty!");
                    }
                }

                // Unlocking a fighter resets the stored options through clearOptions.
                if (unlockedFighter >= 0) {
                    clearOptions();
                }

                // The art is shown for a cleared game and for every journey result, whether won or
                // lost.
                int showArt = ((!gameCleared && Battle.gameMode != 1041) ? 0 : 1);

                setupLabelItemFlags(false, 3328);
                Sprite.resetSprite(5, null);
                Sprite.setScript(5, "SetAlpha(1) ( SetAlpha(-0.05) Q)20 ... ");

                Sprite.createText(49, 3);
                Sprite.setScript(49, "SetFont(" + ((Battle.gameMode == 1041) ? "clrfnt" : "red") + ") SetColor(FFFFFFFF) SetFontColor(FF0000FF) SetAlpha(0) Sx1 (SetAlpha(+0.09) Sx+3 PT0Q)10 #1114 (Sx+0.01 PT0Q)" + (showArt != 0 ? 250 : 200) + " (SetAlpha(-0.05) Sx+1 PT0Q)20 ...").lines[0] = "GAME\rOVER";

                Sprite.createText(50, 1);
                // The unlock jingle (#28) plays only when there is a message. The timings are
                // longer when the art is shown.
                Sprite.setScript(50, "SetFont(arial) Y8 Sx5 :L1 Y-5 SetAlpha(0) (Q)" + (showArt != 0 ? "60" : "30") + ((message != null && message.length() > 0) ? " #28" : " ") + " (SetAlpha(+0.1) PT0Q)10 (PT0Q)" + (showArt != 0 ? 180 : 160) + " ...").lines[0] = message;

                if (showArt != 0) {
                    Sprite.sprites[49].lines[0] = (gameCleared ? text("GAME\rCLEAR!") : ((Battle.gameMode != 1041) ? text("GAME\rOVER") : Battle.levelText));

                    if (unlockedFighter < 0) {
                        unlockedFighter = fighter;
                    }

                    Sprite.loadSheet(fighterFiles[unlockedFighter] + "_vs", unlockedFighter + 10);
                    Sprite.initSprite(unlockedFighter + 10, 0, 0, 1024, 768, 320, 240, 0, players[playerIndex & 1].paletteId).tint = Battle.tints[playerIndex];
                    Sprite.setScript(unlockedFighter + 10, "N0 X0 Y20 A-320 (A+21 Q)15 (A+0.1 Q)205 (A+18 Q)30 ...").state = 2;

                    GameLoader.setChannel(0);
                } else if (unlockedFighter >= 0) {
                    Sprite.loadSheet(fighterFiles[unlockedFighter] + "_vs", unlockedFighter + 10);
                    Sprite.initSprite(unlockedFighter + 10, 0, 0, 1024, 768, 320, 240, 0, 0);
                    Sprite.setScript(unlockedFighter + 10, "N0 X0 Y0 SetAlpha(0) (Q)30 (SetAlpha(+0.1) Q)10 (Q)160  (SetAlpha(-0.1) Q)10 ...").state = 2;

                    GameLoader.setChannel(0);
                }

                activeButton = 49;
                listPanel.header = null;
                activeMenu = listPanel;
                currentState = 18;
                cachedIndex = 1;
                Battle.arcadeProgress = 0;

                if (Battle.gameMode == 1041) {
                    // A journey score of 1000 or more is submitted, whether or not the journey was
                    // cleared. A lost journey is reset to state -1, with no boss rank and no
                    // special fight type.
                    if (Battle.journey.score >= 1000.0f) {
                        GameLoader.platform.submitProgress();
                    }

                    if (!gameCleared) {
                        Battle.journey.state = -1;
                        Battle.journey.bossRank = 0;
                        Battle.journey.fightType = 0;
                    }
                }

                if (Battle.gameMode != 1041 || !gameCleared) {
                    Battle.arcadeProgress = 0;
                }

                updateSlotFrame(null, 11, 0);
                updateSlotFrame(null, 12, 0);

                return;
            }

            case 19:
                activeMenu = rosterMenu;
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;
                AiBehavior.pendingScript = null;
                AiBehavior.scriptActive = false;

                // The last roster item gets no tutorial flag. Bit i of tutorialsDone marks
                // tutorial i as complete.
                for (int i = 0; i < rosterMenu.size() - 1; ++i) {
                    final Widget item = rosterMenu.itemAt(i);
                    if ((Battle.tutorialsDone & 1 << i) != 0x0) {
                        item.note = text("Complete!");
                    }
                }

                setupLabelItemFlags(true, 0);
                showHint(Battle.menuHint);
                break;

            case 20:
                // Leaving the online combo list drops its cached entries, so local replays are
                // loaded fresh next time.
                if (comboOnline) {
                    replays.clear();
                }

                comboOnline = false;
                comboMode = false;
                activeMenu = actionPanel;
                actionPanel.selected = 0;
                loadSavedFighters();
                break;

            case 21:
                activeMenu = continuePanel;

                if (Battle.winner == enemyIndex) {
                    // If the continue offer fails, the method returns before the shared ending
                    // code, so currentState is not updated.
                    if (!offerContinue()) {
                        return;
                    }
                    break;
                }
                if (Battle.winner == playerIndex) {
                    advanceStage();
                    Sprite.clearAll(0);
                    break;
                }
                // no winner: falls through to the fighter list
            case 32:
                activeMenu = actionPanel;
                actionPanel.selected = 0;
                actionPanel.header = symbol("YOUR FIGHTERS");

                for (int i = 0; i < Battle.savedFighters.length; ++i) {
                    final TelemetryReport saved = Battle.savedFighters[i];
                    // Slots without a fighter (null or a negative id) are labelled by number
                    // starting at 1. Lost fighters get a LOST tag.
                    emptySlotWidgets[i].label = (saved != null && saved.id >= 0) ? Symbol.createUnregistered(saved.name + ((saved.status < 0) ? " &1(LOST)" : "")) : symbol(String.format(text("%d. <EMPTY SLOT>"), Integer.valueOf(i + 1)));
                }

                actionPanel.setItems(32, emptySlotWidgets, emptySlotWidgets.length);
                break;

            case 22:
                activeMenu = resultMenu;

                if (GameClient.onlineMatch > 0) {
                    pendingFighter = null;
                }

                // The upload row is added only offline when a match is waiting, giving 4 rows
                // instead of 3.
                resultMenu.itemCount = ((pendingFighter == null) ? 3 : 4);

                ScrollMenu.pendingResult[0] = 0;
                ScrollMenu.pendingResult[1] = 0;

                // A winner of 0 or 1 updates wins, losses and score. Anything else counts as a
                // draw for both sides.
                if (Battle.winner >= 0 && Battle.winner < 2) {
                    players[Battle.winner].wins++;
                    players[Battle.winner ^ 1].losses++;
                    players[Battle.winner].totalScore += players[Battle.winner].score;
                } else {
                    players[0].draws++;
                    players[1].draws++;
                }

                // Both ready flags are cleared, so each player must confirm again before a
                // rematch.
                GameClient.localPlayer.readyState = 0;
                GameClient.remotePlayer.readyState = 0;

                break;

            case 23:
                Battle.gameMode = 1041;
                activeMenu = actionPanel;
                actionPanel.header = null;
                showResult();
                setupLabelItemFlags(false, 2048);
                break;

            case 24:
                setupLabelItemFlags(false, 2048);
                addLevelMenus(140, 2, 110);
                activeMenu = challengeMenu;
                challengeMenu.scrollVelocity = 0.0f;

                if (Battle.journey.bossRank > 0) {
                    // This uses the same boss row formula as the versus screen. Rows past the end
                    // of bossTable fall back to fight type 1.
                    int bossRow = Battle.journey.level / 20 - 1;
                    Battle.journey.fightType = ((bossRow >= bossTable.length) ? 1 : bossTable[bossRow][3]);
                } else {
                    Battle.journey.fightType = 0;
                }

                if (GameClient.showErrors && changeButton.value != 0) {
                    setupLabelItem(0, text("CHALLENGE"), Renderer.colorYellow, 1);
                }

                setupLabelItem(1, (Battle.journey.bossRank > 0) ? ((Battle.journey.fightType == 1) ? text("SOUL-EATER") : text("BOSS FIGHT")) : text("NEXT FIGHT"), (Battle.journey.bossRank > 0) ? Renderer.colorRed : Renderer.colorGreen, 3);

                if (GameClient.showErrors && changeButton.value != 0) {
                    setupLabelItem(2, text("REFRESH LIST"), Renderer.colorOrange, 4);
                }

                lastError = "";
                GameLoader.setChannel(10);
                activeMenu.header = symbol("JOURNEYERS");
                activeMenu.selected = 0;
                activeMenu.reset();
                activeMenu.setItems(24, challengeItems, 0);

                Battle.gameMode = 1041;

                // The player's journey fighter and its stored colours (stats 6 and 7) are restored
                // for each lobby visit.
                Battle.fighters[playerIndex] = Battle.journey.fighter;
                players[playerIndex].customColor = Battle.journey.stats[6];
                Battle.colorSlots[playerIndex] = Battle.journey.stats[7];
                GameClient.onlineMatch = 0;
                GameClient.statusText = null;
                fighterSlots[0] = 0;
                fighterSlots[1] = 0;

                if (changeButton.value != 0) {
                    sendSlot(2);
                }

                activeSide = ((playerIndex >= 0) ? playerIndex : activeSide);
                enemyIndex = -1;
                break;

            case 25:
                scrollOffset = 450.0f;
                activeMenu = creditsMenu;
                GameLoader.setChannel(10);
                break;

            case 26: {
                setupLabelItemFlags(true, 0);
                activeMenu = controllerMenu;
                controllerMenu.header = symbol(Renderer.keyboardNames[0].toUpperCase());
                Sprite.loadSheet("" + Renderer.keyboardIds[0].toLowerCase(), 1000);
                int size;
                Sprite.initSprite(2, 0, 0, size = GameLoader.imageSize(Sprite.lastLoadedSize), size, 240, 240, 0, 0);
                Sprite.setScript(2, "X40 Y0 Y-25 X-320 ( A+16 Q)20 (( A+1 Q)2 ( A-1 Q)2 )3 :L1 Q If state(1) >>L1 ( A-32 Q)10 ...");
                break;
            }

            case 27:
                setupLabelItemFlags(true, 2048);
                addLevelMenus(120, 1, 100);
                setupLabelItem(0, text("TOP 20"), Renderer.colorOrange, 1);
                setupLabelItem(1, text("SHOW ME"), Renderer.colorRed, 3);
                setupLabelItem(2, text("FAVOURITES"), Renderer.colorCyan, 6);
                setupLabelItem(3, text("DOWNLOAD"), Renderer.colorGreen, 4);

                activeMenu = listPanel;
                listPanel.originX = 25;
                listPanel.originY = 50;
                listPanel.width = 270;
                listPanel.height = 150;

                activeMenu.header = ((lastKeyCode == 4) ? symbol("JOURNEY MODE") : ((lastKeyCode == 3) ? symbol("FAVOURITES") : ((lastKeyCode == 1) ? symbol("YOUR RANK") : symbol("LEADERBOARDS"))));
                // The value depends only on whether the journey list (key 4) is being shown.
                firstSide = ((lastKeyCode == 4) ? 23 : 15);

                // The pending ranking data is read once and then dropped.
                if (pendingCache != null) {
                    downloadQueue.clear();
                    readRankingList(pendingCache);
                    pendingCache = null;
                }

                // For keys 1 and 2 the local player's row is selected and scrolled into view at 20
                // px per row. The break skips the reset below so that this selection is kept.
                if (lastKeyCode != 0 && lastKeyCode < 3) {
                    for (int i = 0; i < downloadQueue.size(); ++i) {
                        if (((PlayerSession) downloadQueue.get(i)).userId == GameClient.localPlayer.userId) {
                            listPanel.selected = i;
                            listPanel.scrollY = -i * 20;
                        }
                    }
                    break;
                }
                listPanel.reset();
                break;

            case 28:
            case 31:
                setupLabelItemFlags(true, 2048);
                addLevelMenus(100, 1, 100);

                activeMenu = listPanel;

                if (Battle.gameMode == 24576 && (comboOnline || comboAvailable)) {
                    setupLabelItem(0, text("SELECT"), Renderer.colorOrange, 1);
                    setupLabelItem(3, text("RESET ALL"), Renderer.colorRed, 4);
                    activeMenu.header = symbol(String.format(text("%s COMBOS"), fighterNames[Battle.fighters[playerIndex]]));

                    replays.clear();
                    final boolean opened = GameLoader.openFile("combo_" + fighterFiles[Battle.fighters[playerIndex]] + ".bin");
                    final Packet packet = new Packet(4096);

                    if (opened) {
                        try {
                            while (true) {
                                // Records are read one at a time into the shared 4096-byte packet.
                                // A length of zero or less marks the end of the file, and only
                                // then are the combos numbered from 1 and the reader closed. If
                                // reading throws, the reader is not closed here.
                                int length = GameLoader.readBytes(packet.data);
                                if (length <= 0) {
                                    final Iterator iterator = replays.iterator();
                                    int number = 1;
                                    while (iterator.hasNext()) {
                                        ((PackedBlock) iterator.next()).comment = String.format(text("COMBO #%d"), Integer.valueOf(number));
                                        number++;
                                    }
                                    loadPackets(null);
                                    GameLoader.closeReader();
                                    break;
                                }
                                final PackedBlock combo = new PackedBlock(length);
                                // The shared packet is reused for every record, so its position
                                // must go back to 0 before each body is parsed.
                                packet.position = 0;
                                combo.loadBody(packet);
                                replays.add(combo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    setupLabelItem(0, text("WATCH"), Renderer.colorOrange, 1);

                    // The stored replays are read only when the list is empty, so repeated visits
                    // keep the list already in memory.
                    if (replays.size() == 0) {
                        int length = platform.readStore("replays", null);
                        if (length > 0) {
                            final Packet packet = new Packet(length);
                            platform.readStore("replays", packet.data);
                            // The store holds fixed 16384-byte records, and any partial record at
                            // the end is dropped. For example, 40000 bytes give 2 records.
                            // Inserting each record at index 0 puts them in reverse of their
                            // stored order.
                            int count = length / 16384;

                            for (int i = 0; i < count; ++i) {
                                final PackedBlock replay = new PackedBlock(packet.data, i * 16384, length);
                                packet.position = i * 16384;
                                replay.loadBody(packet);
                                replays.add(0, replay);
                            }
                        }
                    }

                    // Screen 31, and combo mode, show the online browser. Screen 28 outside combo
                    // mode shows the local fight log. Combo mode always switches to 31.
                    if (cachedIndex != 28 || (Battle.gameMode == 24576 && comboMode)) {
                        if (comboMode) {
                            cachedIndex = 31;
                        }

                        setupLabelItem(1, text("HOT 20"), Renderer.colorRed, 3);
                        setupLabelItem(2, text("TOP 20"), Renderer.colorCyan, 6);
                        setupLabelItem(3, text("SEARCH"), Renderer.colorGreen, 4);
                        activeMenu.header = ((Battle.gameMode == 24576) ? symbol("ONLINE COMBOS") : symbol("REPLAY CHANNEL"));
                        addLogChannel((Battle.gameMode == 24576) ? "m|20|0|0" : "c|20|0|0");
                        activeMenu.maxScroll = Math.max(0, activeObjects.size() * 20 - activeMenu.height);
                    } else {
                        setupLabelItem(1, text("DELETE"), Renderer.colorRed, 3);
                        setupLabelItem(2, text("EDIT"), Renderer.colorCyan, 6);
                        setupLabelItem(3, text("SHARE"), Renderer.colorGreen, 4);
                        activeMenu.header = symbol("FIGHT LOG");

                        activeMenu.maxScroll = Math.max(0, replays.size() * 20 - activeMenu.height);
                        loadPackets(null);
                    }
                }

                activeMenu.maxScroll = Math.max(0, replays.size() * 20 - activeMenu.height);
                activeMenu.selected = 0;
                activeMenu.reset();
                break;

            case 29:
                activeMenu = bonusMenu;
                bonusMenu.selected = 0;
                break;

            case 30:
                activeMenu = extraContentMenu;
                extraContentMenu.selected = 0;
                break;

            case 50:
                Sprite.loadSheet("coloredit0", 1000);
                Sprite.loadSheet("coloredit1", 1000);
                activeMenu = listPanel;
                setupLabelItemFlags(true, 2048);
                break;

            default:
                // Mode 4096 at screen 0 takes its counter from the extra pause option. compactMode
                // forces 4 except when the fight starts from a screen other than the versus
                // screen.
                Renderer.spareCounter = ((Battle.gameMode == 4096 && cachedIndex == 0) ? p1ExtraItem.value : 0);
                if (compactMode) {
                    Renderer.spareCounter = ((cachedIndex == 0 && currentState != 3) ? 0 : 4);
                }
                // Mode 512 takes both fighters and the match option from row comboIndex of
                // moveWeights.
                if (cachedIndex == 0 && Battle.gameMode == 512) {
                    final int[] match = AiBehavior.moveWeights[comboIndex];
                    Battle.fighters[0] = match[0];
                    Battle.fighters[1] = match[1];
                    Battle.matchOption = match[2];
                    ComboHud.scale = 1.0f;
                    Battle.colorSlots[0] = 0;
                    Battle.colorSlots[1] = 0;
                    ComboHud.setLabels(fighterNames[Battle.fighters[0]], fighterNames[Battle.fighters[1]]);
                    GameLoader.setChannel(8);
                } else if (cachedIndex == 0 && (Battle.gameMode & 0x20) == 0x0) {
                    Battle.matchOption = 0;
                    Battle.matchFlags = 0;
                    Battle.matchCounter = 0;
                    Battle.roundsEnabled = true;
                    Battle.roundRule = 1;

                    players[0].controller = 0;
                    players[1].controller = 0;

                    // The side marked as enemy is handed to the AI. Mode 256 makes both sides CPU,
                    // and combo mode puts both back under player control.
                    if (enemyIndex >= 0) {
                        players[enemyIndex].controller = 1;
                        players[enemyIndex].aiEnabled = true;
                    }

                    switch (Battle.gameMode) {
                        case 6:
                        case 1030:
                        case 4096:
                        case 4352:
                            Battle.roundRule = GameClient.localPlayer.rules;
                            break;

                        case 17:
                            Battle.roundRule = (compactMode && quickRounds) ? 0 : 1;
                            break;

                        case 256:
                            players[0].controller = 1;
                            players[1].controller = 1;
                            Battle.roundRule = 1;
                            break;

                        case 1041:
                            Battle.roundRule = 0;
                            Battle.roundsEnabled = false;
                            break;

                        case 24576:
                            Battle.roundRule = 0;
                            Battle.roundsEnabled = false;
                            if (!comboOnline) {
                                selectCombo(-1);
                            }
                            players[0].controller = 0;
                            players[1].controller = 0;
                            break;

                        default:
                            break;
                    }

                    // Returning from pause (13), the command list (10) or continue (21) keeps the
                    // running match rather than starting a new one.
                    if (currentState != 13 && currentState != 10 && currentState != 21) {
                        if ((Battle.gameMode & 0x1000) == 0x0 && (Battle.gameMode != 24576 || !comboOnline)) {
                            // Combos are recorded with tag 'M' and fights with 'C'. Modes with bit
                            // 0x1000 and online combos clear the replay instead.
                            recordBoardState((Battle.gameMode == 24576) ? 'M' : 'C');
                            GameClient.replay.leftName = ComboHud.leftLabel;
                            GameClient.replay.rightName = ComboHud.rightLabel;
                        } else {
                            GameClient.replay.clear();
                        }

                        startMatch();
                    }
                }

                currentState = cachedIndex;
                activeMenu = null;
                cachedIndex = -1;
                menuActive = false;
                return;
        }

        if (cachedIndex != 0 && activeMenu.itemCount > 0) {
            Sprite.loadSheet("menus", 0);
            Sprite.initSprite(1, 0, 412, 640, 72, 320, 36, 2, 1);
            Sprite.initSprite(40, 0, 520, 640, 92, 100, 22, 4, 0).anchor = '\0';
            Sprite.initSprite(41, 0, 520, 640, 92, 100, 22, 4, 0).anchor = '\0';

            // Menu text starts at y 180, at 30 for text-mode screen 12, and at 130 for screens 21
            // and 23 and for journey screens other than 12. The second line sits 26 px lower.
            int top = (cachedIndex != 21 && cachedIndex != 23 && (Battle.gameMode != 1041 || cachedIndex == 12)) ? ((cachedIndex == 12 && Renderer.textEnabled) ? 30 : 180) : 130;

            Sprite.setScript(40, "X0 A-80 Y" + (top + 0) + " SetFont(menu) (A+8 IX+14Y+7PT0Q)10 :L1 IX+14Y+7PT0Q If state(1) >>L1 (A-8 IX+14Y+7PT0Q)10 ...").state = -1;

            top += 26;
            Sprite.setScript(41, "X0 A-80 Y" + top + " SetFont(menu) (A+8 IX+14Y+7PT0Q)10 :L1 IX+14Y+7PT0Q If state(1) >>L1 (A-8 IX+14Y+7PT0Q)10 ...").state = -1;

            // The selection is reset to 0 if it points past the rebuilt list.
            if (activeMenu.selected >= activeMenu.size()) {
                activeMenu.selected = 0;
            }

            setupMenuText(activeMenu.itemAt(activeMenu.selected), -1);
            activeUi.alpha = 0.45f;
        } else if (cachedIndex != 27 && cachedIndex != 10 && cachedIndex != 28 && cachedIndex != 31 && cachedIndex != 25 && cachedIndex != 14 && activeMenu.itemCount == 0) {
            Sprite.loadSheet("menus", 0);
            Sprite.initSprite(1, 0, 412, 640, 72, 320, 36, 2, 1);
        }

        if (cachedIndex != 0 && activeMenu != null) {
            Sprite.setScript(4, "X0 A-160 ( A+16 PT0 Q)20 X160 :L1 PT0Q If state(1) >>L1 ( A-16 PT0 Q)20 ...");
            menuFade = 1.0f;
            activeMenu.hoverIndex = -1;
        }

        currentState = cachedIndex;
        cachedIndex = -1;
    }
}

package game;

import app.archive.Achievement;
import app.archive.PackedBlock;
import app.archive.Packet;
import app.archive.StringTableSet;
import app.archive.Symbol;
import app.archive.TelemetryReport;
import app.client.ClientBase;
import game.client.Game;
import app.client.PlayerSession;
import java.util.Iterator;
import java.util.Vector;

public final class Billing extends GameLoader
{
    public static ScrollMenu activeMenu;
    public static int frameCount;
    static Sprite activeLayer;
    static int foundReplayIndex;
    static int idleTimer;
    public static boolean comboOnline;
    public static boolean comboMode;
    static PackedBlock pendingFighter;
    public static int lastState;
    static boolean bossFight;
    public static int comboIndex;
    public static int[] arcadeStages;
    public static int arcadeStage;
    private static ScrollMenu lobbyMenu;
    private static ScrollMenu actionPanel;
    private static int pendingState;
    private static PackedBlock pendingReplay;
    public static StringTableSet currentCommand;
    public static int selectedCharacter;
    static int pendingAction;
    static int sameNameCount;
    static Sprite activeUi;
    public static int currentState = 0;
    public static int cachedIndex = -1;
    public static int[] fighterSlots = new int[2];
    public static int lastIndex = -1;
    public static String fighterTag = "";
    public static String gamerPassword = "";
    public static Vector replays;
    public static Vector activeObjects;
    public static Vector downloadQueue;
    public static String opponentName;
    public static String hintText;
    public static String acceptedName;
    public static int playerIndex;
    public static int enemyIndex;
    static int lastTick;
    private static final Symbol[] rankNames;
    private static final float[][] palettes;
    private static int[] charIndices;
    private static Option helpItem;
    private static Option backButton;
    private static Option arcadeGameItem;
    private static Option bossBattleItem;
    private static Option twoPlayersItem;
    private static Option vsComputerItem;
    private static Option tutorialItem;
    private static Option rulesItem;
    private static Option journeyModeItem;
    private static Option resumeItem;
    private static Option comboChallengeItem;
    private static Option[] fighterButtons;
    private static Option[] emptyMenu;
    static final int[] buttonIndexMap;
    static Option[] buttonList;
    private static Option[] modeButtons;
    private static int[][] chosenOptions;
    private static Packet imageCache;
    static String[] achievementKeys;
    public static String unlockedKeys;

    // Handles a touch or key event on the current menu screen and returns the chosen menu code.
    static int handleTouch(float touchX, float touchY, int keyCode)
    {
        int keyIndex = 1;
        int counter = 0;
        int result;
        // Input is ignored while frameCount is positive, with no menu, or when a non-negative
        // touch arrives while focus is on the enemy index; in every skipped case the result is
        // 128.
        if (activeMenu != null && (focusIndex != enemyIndex || !(touchX >= 0.0F) || !(touchY >= 0.0F)) && frameCount <= 0)
        {
            // -1000 marks "nothing resolved yet"; it is overwritten by the menu, the UI sprites or
            // a pending action before any code is acted on.
            result = -1000;
            if (!handleOverlayTouch(touchX, touchY))
            {
                if (activeUi != null && keyCode == 0)
                {
                    boolean uiHit = activeUi.contains(touchX, touchY);
                    int direction;
                    if (!uiHit && activeLayer != null)
                    {
                        uiHit = activeLayer.contains(touchX, touchY);
                        direction = -1;
                    }
                    else
                    {
                        direction = 1;
                    }
                    if (!uiHit)
                        result = activeMenu.processTouch(touchX, touchY, 0);
                    Option option = activeMenu.getValue(activeMenu.selected);
                    // Selection feedback fires for a menu touch that produced something other than
                    // 128, or for a UI sprite hit on an option whose startFrame is positive; the
                    // argument is 1 for activeLayer, 0 for activeUi and -1 for the menu.
                    if ((uiHit || result != 128) && (!uiHit || uiHit && option.startFrame > 0))
                    {
                        addSelectOptions(option, uiHit ? direction < 0 ? 1 : 0 : -1);
                        setCurrentIndex(24);
                    }
                    if (uiHit)
                    {
                        // A hit on activeLayer gives direction -1; without text mode it is treated
                        // as key 27 instead of moving the selection.
                        if (!Renderer.textEnabled && direction < 0)
                        {
                            Combat.handleKey(27, 0);
                        }
                        else if (currentState == 1)
                        {
                            result = pendingAction;
                            keyCode = -1;
                        }
                        else
                        {
                            result = activeMenu.adjustSelected(direction);
                            keyCode = -1;
                        }
                        setCurrentIndex(24);
                    }
                }
                else
                {
                    result = activeMenu.processTouch(touchX, touchY, keyCode);
                    // -102 from the menu is turned into key 27 and consumed.
                    if (result == -102)
                    {
                        Combat.handleKey(27, 0);
                        return 128;
                    }
                }
                // States that leave this block with "break checkButtons" go on to the sprite and
                // row handling below; a plain "break" inside the switch ends at the return of 128
                // after it.
                checkButtons:
                {
                    switch (currentState)
                    {
                    case 1:
                    case 14:
                    case 20:
                    case 24:
                        break checkButtons;
                    case 2:
                        if (handleCharacterTouch(touchX, touchY, keyCode) != 0)
                            return 128;
                        break;
                    case 6:
                        // Keys 27 and 32 swap the shown sprites; this state consumes every input.
                        if (keyCode == 27 || keyCode == 32)
                        {
                            Sprite.enable(2);
                            Sprite.disable(9);
                            Sprite.disable(10);
                            Sprite.enable(11);
                        }
                        return 128;
                    case 7:
                    case 8:
                    case 9:
                    case 13:
                    case 15:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                    case 29:
                    case 30:
                    case 32:
                        switch (result)
                        {
                        case -715:
                        case -714:
                        case -713:
                        case -712:
                        case -711:
                        case -710:
                        case -709:
                        case -708:
                        case -707:
                        case -706:
                        case -705:
                        case -704:
                        case -703:
                        case -702:
                        case -701:
                        case -700:
                            // Codes -700 to -715 select achievementKeys[0] to [15]; for example
                            // -703 gives index 3, so the array needs at least 16 entries and
                            // unlockedKeys must not be null.
                            unlockedKey = achievementKeys[-result - 700];
                            // The check is a substring test on the "|"-joined string, so a key is
                            // appended only when its text is not already present anywhere in it.
                            if (!unlockedKeys.contains(unlockedKey))
                                unlockedKeys = unlockedKeys + "|" + unlockedKey;
                            unlockPending = true;
                            onAction(100);
                            return result;
                        case -303:
                            if (!GameLoader.platform.supportsSave())
                                setCurrentIndex(32);
                            return result;
                        case -302:
                            if (!GameLoader.platform.supportsSave())
                                setCurrentIndex(32);
                            return result;
                        case -301:
                            if (!GameLoader.platform.supportsVibration())
                                setCurrentIndex(32);
                            return result;
                        case -204:
                            exportReplay(pendingFighter);
                            pendingFighter = null;
                            lobbyMenu.itemCount = 3;
                            lobbyMenu.selected = 0;
                            return result;
                        case -203:
                        case -202:
                        case -201:
                            if (Game.busyCount > 0 && Game.profile.pendingSlot == 0)
                            {
                                // Codes -201 to -203 pick pendingSlot 1 to 3. While busy, an
                                // already pending slot is never overwritten; pendingFighter and
                                // lobbyMenu are reset only on the paths that set the slot.
                                Game.profile.pendingSlot = -result - 200;
                                pendingFighter = null;
                                lobbyMenu.itemCount = 3;
                                return result;
                            }
                            if (Game.busyCount == 0)
                            {
                                Game.profile.pendingSlot = -result - 200;
                                pendingFighter = null;
                                lobbyMenu.itemCount = 3;
                            }
                            return result;
                        // -89 and -82 leave the inner switch and fall through to the shared resume
                        // step after it, which picks the enemy and continues.
                        case -89:
                            addCommandLine(localize("Your fighter status reverted back\rto the last save point!"), 500, 0);
                            gameState.fighter.revert();
                            break;
                        case -88:
                            showEmptyMessage();
                            return result;
                        case -87:
                            addCommandLine(Achievement.arcadeCredit, "");
                            return result;
                        case -86:
                            gameState.continues--;
                            onAction(3);
                            return result;
                        case -85:
                            gameState.arcadeFlags = 0;
                            saveProfile();
                            onAction(1);
                            return result;
                        case -84:
                            if (gameState.credits == 0)
                            {
                                addCommandLine(Achievement.arcadeCredit, "");
                                return result;
                            }
                            gameState.credits--;
                            // Mode 1041 spends a credit to restore the fighter in place and save;
                            // any other mode records the beaten enemy character as a bit, for
                            // example character 5 sets bit 0x20.
                            if (gameState.mode == 1041)
                            {
                                fighters[playerIndex].health = 100.0F;
                                fighters[playerIndex].damage = 0;
                                fighters[playerIndex].stamina = 100.0F;
                                fighters[playerIndex].power = 100.0F;
                                if (gameState.fighter.bonus > 0)
                                {
                                    gameState.fighter.bonus = 0;
                                    // A pending bonus is converted into one point on a randomly
                                    // chosen stat plus a heal, and then cleared so it cannot be
                                    // applied twice.
                                    gameState.fighter.stats[GameLoader.randomInt(0, 3)]++;
                                    Scene.heal(20.0F);
                                }
                                gameState.fighter.condition = 100;
                                gameState.fighter.status = 0;
                                gameState.fighter.save();
                                onAction(24);
                                GameLoader.saveProfile();
                                return result;
                            }
                            gameState.arcadeFlags |= 1 << gameState.characters[enemyIndex];
                            GameLoader.saveProfile();
                            onAction(2);
                            return result;
                        case -82:
                            break;
                        case -81:
                            onAction(32);
                            return result;
                        case -80:
                            onAction(18);
                            return result;
                        case -76:
                        case -75:
                        case -74:
                        case -73:
                        case -72:
                        case -71:
                        {
                            // Codes -71 to -76 select chosenOptions[0] to [5]; item[0] is a stat
                            // index or a reward code and item[1] the amount to add.
                            int[] item = chosenOptions[-result - 71];
                            // Setting frameCount makes the guard at the top swallow input for 20
                            // or 100 frames, so the reward cannot be taken twice by repeated taps.
                            frameCount = quickMode ? 20 : 100;
                            boolean levelUp;
                            if (item[1] > 0)
                            {
                                // Plain stat gains are capped at 25 below level 1201 and at 99
                                // from there on; the reward codes below use 40 instead of 25.
                                int limit = gameState.fighter.level < 1201 ? 25 : 99;
                                gameState.fighter.stats[item[0]] = Math.min(limit, gameState.fighter.stats[item[0]] + item[1]);
                                levelUp = false;
                            }
                            else
                            {
                                int limit;
                                if (Scene.gameState.fighter.level < 1201)
                                    limit = 40;
                                else
                                    limit = 99;
                                switch (item[0])
                                {
                                case 100:
                                    // a level-up happens when the bonus crosses the next hundred
                                    levelUp = gameState.fighter.level + 30 > gameState.fighter.level / 100 * 100 + 100;
                                    gameState.fighter.health += 600.0F;
                                    gameState.fighter.energy += 300.0F;
                                    gameState.fighter.level += 30;
                                    gameState.levelText = String.format(localize("LEVEL %d"), Integer.valueOf(gameState.fighter.level));
                                    break;
                                case 101:
                                    gameState.fighter.stats[4] = Math.min(limit, gameState.fighter.stats[4] + 5);
                                    levelUp = false;
                                    break;
                                case 102:
                                    gameState.fighter.stats[4] = Math.min(limit, gameState.fighter.stats[4] + 10);
                                    levelUp = false;
                                    break;
                                case 103:
                                    gameState.fighter.stats[4] = Math.min(limit, gameState.fighter.stats[4] + 15);
                                    levelUp = false;
                                    break;
                                case 104:
                                case 105:
                                case 109:
                                case 110:
                                case 111:
                                case 112:
                                    gameState.fighter.stats[5] = item[0];
                                    levelUp = false;
                                    break;
                                case 106:
                                    setCurrentIndex(39);
                                    refreshShop();
                                    return 128;
                                case 107:
                                {
                                    int[] stats = gameState.fighter.stats;
                                    // The casts truncate: a stat of 25 becomes 18 and a stat of 1
                                    // becomes 0.
                                    stats[0] = (int) (stats[0] * 0.75F);
                                    stats[1] = (int) (stats[1] * 0.75F);
                                    stats[2] = (int) (stats[2] * 0.75F);
                                    stats[3] = (int) (stats[3] * 0.75F);
                                    gameState.fighter.stats[5] = 107;
                                    levelUp = false;
                                    break;
                                }
                                case 108:
                                    gameState.fighter.stats[5] = 108;
                                    levelUp = false;
                                    break;
                                case 113:
                                    setCurrentIndex(28);
                                    gameState.credits++;
                                    levelUp = false;
                                    break;
                                default:
                                    levelUp = false;
                                    break;
                                }
                            }
                            gameState.fighter.bonus = 0;
                            gameState.fighter.progress = 0;
                            gameState.fighter.status = 0;
                            // The fighter is saved on a level-up or when the level ends in 01,
                            // such as 101 or 201.
                            if (levelUp || gameState.fighter.level % 100 == 1)
                            {
                                gameState.fighter.save();
                                GameLoader.platform.saveProgress();
                            }
                            GameLoader.saveProfile();
                            // In quick mode with cheats on, another 20 levels are granted at once
                            // and onAction(24) is skipped.
                            if (quickMode && cheatsEnabled)
                            {
                                refreshShop();
                                gameState.fighter.level += 20;
                                gameState.fighter.energy += 400.0F;
                                gameState.fighter.health += 400.0F;
                                gameState.levelText = String.format(localize("LEVEL %d"), Integer.valueOf(gameState.fighter.level));
                                setCurrentIndex(26);
                                return result;
                            }
                            onAction(24);
                            return result;
                        }
                        case -18:
                            GameLoader.platform.openHelp();
                            helpItem.startFrame = -1;
                            setCurrentIndex(32);
                            return result;
                        case -17:
                            onAction(31);
                            return result;
                        case -16:
                            resetMatch();
                            Game.connection.close();
                            onAction(0);
                            return result;
                        case -15:
                            onAction(25);
                            return result;
                        case -13:
                            sendSelectionWithCode(65534);
                            return result;
                        case -12:
                            sendSelectionWithCode(0);
                            return result;
                        case -11:
                            onAction(28);
                            return result;
                        case -10:
                            onAction(19);
                            return result;
                        case -9:
                            playerIndex = 0;
                            enemyIndex = -1;
                            focusIndex = 0;
                            gameState.mode = 6;
                            pendingState = 0;
                            Game.currentMatch = null;
                            Game.inviteMode = 1;
                            onAction(11);
                            return result;
                        case -8:
                            playerIndex = 0;
                            enemyIndex = -1;
                            focusIndex = 0;
                            gameState.mode = 6;
                            pendingState = 0;
                            Game.currentMatch = null;
                            Game.inviteMode = 0;
                            onAction(11);
                            return result;
                        case -7:
                            // Row 0 gives 0 (counter is still 0 here) and row n gives
                            // charIndices[n-1] + 1, so the value is one-based.
                            selectedCharacter = activeMenu.selected > 0 ? charIndices[activeMenu.selected - 1] + 1 : counter;
                            onAction(10);
                            return result;
                        case -6:
                            if (currentState != 13 && currentState != 21 && currentState != 23)
                            {
                                Combat.handleKey(27, 0);
                                return result;
                            }
                            if (gameState.mode == 4096)
                            {
                                // keyIndex is still 1 on this path, so the fallback target when
                                // lastState equals the current state is 1.
                                onAction(lastState != currentState ? lastState : keyIndex);
                                return result;
                            }
                            onAction(1);
                            return result;
                        case -5:
                            onAction(9);
                            return result;
                        case -4:
                            // Mode 32 is set by the training entry and 24576 by entry 13; either
                            // one applies the settings before leaving.
                            if ((gameState.mode & 0x20) != 0 || gameState.mode == 24576)
                                applySettings();
                            onAction(0);
                            return result;
                        case -3:
                            onAction(Renderer.chatEnabled ? 26 : 12);
                            return result;
                        case -2:
                            applySettings();
                            resetMatch();
                            onAction(0);
                            return result;
                        case -1:
                            // In mode 17 with any arcade progress recorded, exit waits for a
                            // confirmation instead of leaving at once.
                            if (gameState.mode == 17 && gameState.arcadeFlags != 0)
                            {
                                addCommandLine(localize("Your arcade game progess will be lost.\rWill you exit?"), 300, 1, 50);
                                return result;
                            }
                            if (gameState.mode == 1041)
                            {
                                // Below level 101 the fighter is saved and the state toggles
                                // between 23 and 1; at higher levels an unsaved status change asks
                                // for confirmation first.
                                if (gameState.fighter.level < 101)
                                {
                                    gameState.fighter.save();
                                    gameState.fighter.status = 0;
                                    onAction(currentState == 23 ? 1 : 23);
                                }
                                else if (gameState.fighter.status != 0)
                                {
                                    addCommandLine(localize("Your stats will be reverted back\rto the last save point. Will you exit?"), 1990, 1, 50);
                                    return result;
                                }
                            }
                            onAction(1);
                            return result;
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                            // Codes 58 to 63 select combos 0 to 5; a code past comboSet.count
                            // shows a notice and does not start a match.
                            if (result - 58 >= comboSet.count)
                            {
                                setCurrentIndex(32);
                                addCommandLine(localize("Coming Soon"), 250, 0);
                                return result;
                            }
                            comboIndex = result - 58;
                            playerIndex = 0;
                            enemyIndex = 1;
                            focusIndex = 0;
                            gameState.mode = 512;
                            Game.currentMatch = null;
                            resetMatch();
                            onAction(0);
                            return result;
                        case 110:
                        case 111:
                        case 112:
                        case 113:
                        case 114:
                            // Codes 110 to 114 select slots 0 to 4, so slots needs at least five
                            // entries; an empty slot gets a new TelemetryReport.
                            gameState.slotIndex = result - 110;
                            if (gameState.slots[result - 110] == null)
                                gameState.slots[result - 110] = new TelemetryReport();
                            gameState.fighter = gameState.slots[result - 110];
                            // A negative id marks a fighter that was never set up; it is
                            // initialised and a fresh match is started right away.
                            if (gameState.fighter.id < 0)
                            {
                                gameState.fighter.init();
                                gameState.arcadeFlags = 0;
                                // pressedSlot must be 0 or 1; XOR with 1 gives the other side as
                                // the enemy.
                                enemyIndex = (playerIndex = Renderer.pressedSlot) ^ 1;
                                focusIndex = playerIndex;
                                fighters[playerIndex].setup(gameState.controlMode == 1);
                                // -1 is set in every case with control mode 0, or for low skill
                                // and control mode together with text mode; otherwise 0.
                                // playerSkill follows it and is -1 whenever the slot is -1.
                                fighterSlots[playerIndex] = gameState.skillLevel < 2 && gameState.controlMode < 2 && Renderer.textEnabled || gameState.controlMode == 0 ? -1 : 0;
                                fighterSlots[enemyIndex] = 0;
                                gameState.playerSkill = fighterSlots[playerIndex] < 0 ? -1 : fighters[playerIndex].aiLevel;
                                gameState.firstPlayer = playerIndex;
                                gameState.scores[0] = 0;
                                gameState.scores[1] = 0;
                                gameState.roundIndex = -1;
                                onAction(2);
                                return result;
                            }
                            // A negative status means the fighter is lost; with cheats on it is
                            // revived instead of offering deletion.
                            if (gameState.fighter.status < 0)
                            {
                                if (cheatsEnabled)
                                {
                                    setCurrentIndex(28);
                                    gameState.fighter.status = 0;
                                    return result;
                                }
                                setCurrentIndex(32);
                                addCommandLine(localize("This fighter is lost forever!\rDo you wish to delete?"), 1975, 1, 10);
                                return result;
                            }
                            if (cheatsEnabled)
                            {
                                // With cheats on, the fighter is taken from the menu row rather
                                // than from the code just decoded.
                                gameState.fighter = gameState.slots[activeMenu.selected];
                                setEmptySlotLabel();
                                setCurrentIndex(32);
                                return result;
                            }
                            onAction(24);
                            return result;
                        default:
                            return result;
                        }
                        // Shared tail for -89 and -82: the enemy is always the other of slots 0
                        // and 1, and state 24 is used only when resumeItem has a non-zero endFrame
                        // and the game is online.
                        enemyIndex = playerIndex ^ 1;
                        onAction(resumeItem.endFrame != 0 && Game.online ? 24 : 3);
                        return result;
                    case 10:
                        if (currentCommand != null)
                        {
                            switch (keyCode)
                            {
                            case 7: // up
                                activeMenu.selected = Math.max(0, activeMenu.selected - 1);
                                break;
                            case 8: // down
                                // Selection stays between 0 and count - 1.
                                activeMenu.selected = Math.min(currentCommand.count - 1, activeMenu.selected + 1);
                                break;
                            default:
                                break;
                            }
                            if (keyCode == 0)
                            {
                                // Maps the touch to a row; for example originY 100, scroll 0,
                                // rowHeight 30 and touchY 175 give row 2. Rows outside the command
                                // count keep the current selection.
                                int row = (int) ((touchY - activeMenu.originY - activeMenu.scrollOffset) / activeMenu.rowHeight);
                                if (row >= 0 && row < currentCommand.count)
                                    activeMenu.selected = row;
                            }
                        }
                        break;
                    case 11:
                        // Key codes above 4 load the opponent name, and handling then goes on to
                        // the sprite buttons.
                        if (keyCode > 4)
                            loadOpponentName();
                        break checkButtons;
                    case 12:
                    case 26:
                        switch (result)
                        {
                        case -11:
                            onAction(12);
                            return 128;
                        case -6:
                            // In state 12 without text mode, if music or chat is enabled, back
                            // goes to state 26 first.
                            if (!Renderer.textEnabled && (Renderer.musicEnabled || Renderer.chatEnabled) && currentState == 12)
                            {
                                onAction(26);
                                return 128;
                            }
                            // The back target depends on mode: 7 for mode 0, 13 when bit 0x20 is
                            // clear, otherwise 8.
                            onAction(gameState.mode == 0 ? 7 : (gameState.mode & 0x20) == 0 ? 13 : 8);
                            return 128;
                        case -2:
                            if (!Renderer.textEnabled)
                            {
                                Renderer.scanPads();
                                // More than two players moves player one to pad 2, and three or
                                // more players moves player two to pad 3. Fewer than three players
                                // returns player one to pad 0.
                                if (Renderer.playerPads[0] < 2 && Renderer.playerCount > 2)
                                {
                                    Renderer.playerPads[0] = 2;
                                    buttonList[1].endFrame = 2;
                                    Renderer.activePlayer = 0;
                                }
                                else if (Renderer.playerPads[0] > 1 && Renderer.playerCount < 3)
                                {
                                    Renderer.playerPads[0] = 0;
                                    buttonList[1].endFrame = 0;
                                    Renderer.activePlayer = 0;
                                }
                                if (Renderer.playerPads[1] < 2 && Renderer.playerCount > 3)
                                {
                                    Renderer.playerPads[1] = 3;
                                }
                                else if (Renderer.playerPads[1] > 1 && Renderer.playerCount < 3)
                                {
                                    // Sets player two to the other of pads 0 and 1; for example
                                    // pad 0 for player one gives 1.
                                    Renderer.playerPads[1] = (Renderer.playerPads[0] + 1) % 2;
                                }
                                refreshFighterInfo();
                            }
                            return 128;
                        case -1:
                            if (Renderer.textEnabled)
                            {
                                // Text mode restores the fixed touch defaults and saves them at
                                // once.
                                activeMenu.reset();
                                Renderer.sensitivity = 1.0F;
                                Renderer.speed = 1.0F;
                                Renderer.vibration = 1;
                                Renderer.opacity = 0.7F;
                                saveControls();
                                Renderer.saveSettings();
                            }
                            else
                            {
                                int[] buttons = Renderer.buttonMaps[Renderer.playerPads[Renderer.activePlayer]];
                                int[] defaults = Renderer.defaultButtonMaps[Renderer.playerPads[Renderer.activePlayer]];
                                // keyIndex starts at 1, so entry 0 of the active map is left
                                // unchanged; buttonIndexMap maps each key to its label row.
                                for (; keyIndex < defaults.length; keyIndex++)
                                {
                                    buttons[keyIndex] = defaults[keyIndex];
                                    Symbol label = buttonList[buttonIndexMap[keyIndex]].labels[0];
                                    label.display = Renderer.getButtonName(defaults[keyIndex]);
                                }
                            }
                            return 128;
                        case 128:
                            return 128;
                        default:
                            return result;
                        }
                    case 17:
                        onAction(1);
                        setCurrentIndex(1100);
                        return 128;
                    case 27:
                        switch (keyCode)
                        {
                        case 7: // up
                            activeMenu.selected = Math.max(0, activeMenu.selected - 1);
                            break;
                        case 8: // down
                            activeMenu.selected = Math.min(downloadQueue.size() - 1, activeMenu.selected + 1);
                            break;
                        default:
                            break;
                        }
                        if (keyCode == 0)
                        {
                            // These lists use fixed 20-pixel rows with a 4-pixel offset, and only
                            // touches left of x 180 pick a row; for example originY 50, scroll 0
                            // and touchY 86 give row 2.
                            int row = (int) ((touchY - activeMenu.originY - activeMenu.scrollOffset + 4.0F) / 20.0F);
                            if (touchX < 180.0F && row >= 0 && row < downloadQueue.size())
                                activeMenu.selected = row;
                        }
                        // Sprites 40 to 43 act as this screen's buttons; the first one pressed
                        // handles the input and returns 128.
                        for (int spriteIndex = 40; spriteIndex < 44; spriteIndex++)
                        {
                            Sprite sprite = Sprite.sprites[spriteIndex];
                            if (sprite != null && sprite.isPressed(touchX, touchY, keyCode))
                            {
                                switch (spriteIndex)
                                {
                                case 40:
                                    sendSelectionWithCode(0);
                                    break;
                                case 41:
                                    // Sends the profile level minus 11 as the code.
                                    sendSelectionWithCode(Game.profile.level - 11);
                                    break;
                                case 42:
                                    sendSelectionWithCode(65535);
                                    break;
                                case 43: // download
                                    // A download is started only when no dialog is open;
                                    // pendingReplay is cleared so this request is not mistaken for
                                    // a replay fetch.
                                    if (isDialogClosed())
                                    {
                                        pendingReplay = null;
                                        Game.request(fighterTag, gamerPassword, ((PlayerSession) downloadQueue.get(activeMenu.selected)).name, 'D', imageCache);
                                    }
                                    break;
                                default:
                                    break;
                                }
                                return 128;
                            }
                        }
                        break;
                    case 28:
                        if (replays.size() != 0)
                        {
                            switch (keyCode)
                            {
                            case 7: // up
                                activeMenu.selected = Math.max(0, activeMenu.selected - 1);
                                break;
                            case 8: // down
                                activeMenu.selected = Math.min(replays.size() - 1, activeMenu.selected + 1);
                                break;
                            default:
                                break;
                            }
                            if (keyCode == 0)
                            {
                                int row = (int) ((touchY - activeMenu.originY - activeMenu.scrollOffset + 4.0F) / 20.0F);
                                if (touchX < 180.0F && row >= 0 && row < replays.size())
                                    activeMenu.selected = row;
                            }
                            for (int spriteIndex = 40; spriteIndex < 44; spriteIndex++)
                            {
                                Sprite sprite = Sprite.sprites[spriteIndex];
                                if (sprite != null && sprite.isPressed(touchX, touchY, keyCode))
                                {
                                    switch (spriteIndex)
                                    {
                                    case 40: // select
                                        foundReplayIndex = activeMenu.selected;
                                        if (loadReplay(28, (PackedBlock) null))
                                            activeMenu.selected = 0;
                                        break;
                                    case 41: // delete
                                        if (replays.size() > 0 && activeMenu.selected < replays.size())
                                            addCommandLine(localize("Delete Replay ") + ((PackedBlock) replays.get(activeMenu.selected)).comment.substring(0, 15) + " ?", 1100, 1, 0);
                                        break;
                                    case 42: // rename
                                        foundReplayIndex = activeMenu.selected;
                                        // The rename dialog is seeded with the entry's stamp, and
                                        // foundReplayIndex remembers which entry it applies to.
                                        addCommandLine("Enter a Description", ((PackedBlock) replays.get(foundReplayIndex)).stamp, 4, 15);
                                        break;
                                    case 43:
                                        if (gameState.mode == 24576 && comboOnline)
                                            addCommandLine(localize("Reset all combo completion states?"), 2150, 1, 35);
                                        else if (!fighterTag.equals("") && ClientBase.validateUsername(fighterTag) == null && !"".equals(gamerPassword))
                                            exportReplay((PackedBlock) replays.get(activeMenu.selected));
                                        else
                                            onAction(11);
                                        // pressState -1 resets the button so the same press is not
                                        // handled again on the next event.
                                        Sprite.reuseSprite(spriteIndex, (String) null).pressState = -1;
                                        break;
                                    default:
                                        break;
                                    }
                                    return 128;
                                }
                            }
                        }
                        break;
                    case 31:
                        if (activeObjects.size() > 0)
                        {
                            switch (keyCode)
                            {
                            case 7: // up
                                activeMenu.selected = Math.max(0, activeMenu.selected - 1);
                                break;
                            case 8: // down
                                activeMenu.selected = Math.min(activeObjects.size() - 1, activeMenu.selected + 1);
                                break;
                            default:
                                break;
                            }
                            if (keyCode == 0)
                            {
                                int row = (int) ((touchY - activeMenu.originY - activeMenu.scrollOffset + 4.0F) / 20.0F);
                                if (touchX < 180.0F && row >= 0 && row < activeObjects.size())
                                    activeMenu.selected = row;
                            }
                        }
                        for (int spriteIndex = 40; spriteIndex < 44; spriteIndex++)
                        {
                            Sprite sprite = Sprite.sprites[spriteIndex];
                            if (sprite != null && sprite.isPressed(touchX, touchY, keyCode))
                            {
                                switch (spriteIndex)
                                {
                                case 40: // select
                                {
                                    foundReplayIndex = activeMenu.selected;
                                    PackedBlock selected = (PackedBlock) activeObjects.get(activeMenu.selected);
                                    // prefer the local copy of the same replay when there is one
                                    PackedBlock replay = selected;
                                    for (Iterator iterator = replays.iterator(); iterator.hasNext(); )
                                    {
                                        PackedBlock candidate = (PackedBlock) iterator.next();
                                        if (candidate.stamp.equals(selected.stamp))
                                        {
                                            replay = candidate;
                                            break;
                                        }
                                    }
                                    // A replay with no data is fetched first; pendingReplay holds
                                    // it until the download arrives, and loadReplay is not called
                                    // yet.
                                    if (replay.dataSize == 0)
                                    {
                                        pendingReplay = replay;
                                        Game.request(fighterTag, gamerPassword, replay.stamp, 'd', imageCache);
                                        break;
                                    }
                                    loadReplay(31, replay);
                                    break;
                                }
                                case 41:
                                    // Combo mode sends the lower-case command and other modes the
                                    // other form; the upper-case pair follows the same rule.
                                    handleCommand(gameState.mode == 24576 ? "m|20|0|0" : "c|20|0|0");
                                    Sprite.reuseSprite(spriteIndex, (String) null).pressState = -1;
                                    break;
                                case 42:
                                    handleCommand(gameState.mode == 24576 ? "M|20|0|0" : "C|20|0|0");
                                    Sprite.reuseSprite(spriteIndex, (String) null).pressState = -1;
                                    break;
                                case 43: // search
                                    addCommandLine(localize("SEARCH BY FIGHTERTAG:"), "", 4, 15);
                                    Sprite.reuseSprite(spriteIndex, (String) null).pressState = -1;
                                    break;
                                default:
                                    break;
                                }
                                return 128;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    return 128;
                }
                // Records the tick of the last accepted input in state 1.
                if (currentState == 1)
                    lastTick = tick;
                // Sprites 40 to 45 are scanned here, but only states 11, 24 and 14 act on them.
                for (int spriteIndex = 40; spriteIndex < 46; spriteIndex++)
                {
                    Sprite sprite = Sprite.sprites[spriteIndex];
                    if (sprite != null && sprite.isPressed(touchX, touchY, keyCode))
                    {
                        if (currentState == 11 || currentState == 24)
                        {
                            switch (spriteIndex)
                            {
                            case 40:
                                // If no opponent has been picked yet, the highlighted row is used
                                // before the challenge is sent.
                                if (opponentName.equals("") && activeMenu.selected < activeMenu.itemCount)
                                    loadOpponentName();
                                if (opponentName.equals(""))
                                    addCommandLine(localize("NO OPPONENT SELECTED!"), 500, 0);
                                else
                                    Game.challenge(opponentName);
                                Sprite.reuseSprite(40, (String) null).pressState = -1;
                                break;
                            case 41:
                                if (currentState == 24)
                                {
                                    enemyIndex = playerIndex ^ 1;
                                    onAction(3);
                                }
                                else
                                {
                                    Game.refresh();
                                    opponentName = "";
                                }
                                Sprite.reuseSprite(spriteIndex, (String) null).pressState = -1;
                                break;
                            case 42:
                                if (currentState == 24)
                                {
                                    Sprite.reuseSprite(spriteIndex, (String) null).pressState = -1;
                                    opponentName = "";
                                }
                                else
                                {
                                    // The title cycles through rankNames and wraps; with four
                                    // names, index 3 goes back to 0. palettes is indexed in
                                    // parallel, so it must be at least as long.
                                    Game.profile.titleIndex++;
                                    Game.profile.titleIndex %= rankNames.length;
                                    gameState.titleIndex = Game.profile.titleIndex;
                                    addCommandLine(2, rankNames[Game.profile.titleIndex].display, palettes[Game.profile.titleIndex], 6);
                                }
                                Game.refresh();
                                break;
                            case 43:
                                Game.showInfo();
                                Sprite.reuseSprite(spriteIndex, (String) null).pressState = -1;
                                break;
                            default:
                                break;
                            }
                            return 128;
                        }
                        if (currentState == 14)
                        {
                            switch (spriteIndex)
                            {
                            case 41: // READY
                                // Ready, decline and accept act only when Game.busyCount is 0.
                                if (Game.busyCount == 0)
                                {
                                    Game.ready();
                                    addCommandLine(1, localize("READY"), Renderer.colorGreen, 1);
                                }
                                break;
                            case 42:
                                if (Game.busyCount == 0)
                                {
                                    Game.decline("");
                                    // sameNameCount counts consecutive declines of the same
                                    // player; declining that player again also withdraws a
                                    // previous acceptance.
                                    if (Game.currentPlayer.name.equals(hintText))
                                    {
                                        sameNameCount++;
                                        if (acceptedName.equals(hintText))
                                            acceptedName = "";
                                        break;
                                    }
                                    hintText = Game.currentPlayer.name;
                                    sameNameCount = 1;
                                }
                                break;
                            case 43:
                                // Accept only when the opponent appears in the ":"-delimited
                                // friends list or is the accepted name; otherwise a reject is sent
                                // only after more than one decline of that player.
                                if (!Game.profile.friends.contains(":" + opponentName + ":") && !Game.currentPlayer.name.equals(acceptedName))
                                {
                                    if (sameNameCount > 1)
                                        Game.reject();
                                    break;
                                }
                                Game.accept();
                                break;
                            default:
                                break;
                            }
                            return 128;
                        }
                    }
                }
                if (keyCode == 0)
                {
                    // Uses the menu's recorded last touch rather than the parameters; a touch
                    // outside the rows or the menu's horizontal span is consumed with 128.
                    int row = (int) ((activeMenu.lastTouchY - activeMenu.originY - activeMenu.scrollOffset) / activeMenu.rowHeight);
                    if (row < 0 || row >= activeMenu.itemCount || activeMenu.lastTouchX < activeMenu.originX || activeMenu.lastTouchX > activeMenu.originX + activeMenu.width)
                        return 128;
                    activeMenu.selected = row;
                    Option option = activeMenu.getValue(row);
                    // Options with a positive startFrame are not activated; a row's menu code is
                    // its endFrame.
                    if (option.startFrame > 0)
                        return 128;
                    result = option.endFrame;
                    // In states 1 and 20 with music enabled, a tapped row is only stored in
                    // pendingAction; a later tap on activeUi in state 1 returns it (see the uiHit
                    // branch above).
                    if ((currentState == 1 || currentState == 20) && Renderer.musicEnabled)
                    {
                        pendingAction = result;
                        return 128;
                    }
                }
                else if (result >= 0 && result < activeMenu.itemCount && activeMenu.getValue(result).startFrame > 0)
                {
                    return 128;
                }
                // Codes 0 to 10 start a fresh session: arcade flags are cleared, continues set to
                // 2, the fighters' scores and training modes reset, and idle timing turned off.
                if (result >= 0 && result <= 10)
                {
                    gameState.arcadeFlags = 0;
                    gameState.continues = 2;
                    // Journey (9) on a fighter with level 0 initialises it before the level text
                    // is built.
                    if (result == 9 && gameState.fighter.level == 0)
                        gameState.fighter.init();
                    gameState.levelText = String.format(localize("LEVEL %d"), Integer.valueOf(gameState.fighter.level));
                    gameState.stage = 0;
                    fighters[0].isComputer = Renderer.textEnabled;
                    fighters[1].isComputer = Renderer.textEnabled;
                    fighters[0].score = 0;
                    fighters[1].score = 0;
                    fighters[0].trainingMode = 0;
                    fighters[1].trainingMode = 0;
                    fighterSlots[0] = 0;
                    fighterSlots[1] = 0;
                    idleTimer = -1;
                }
                switch (result)
                {
                case -113:
                    emptyMenu[0] = rulesItem;
                    emptyMenu[1] = tutorialItem;
                    emptyMenu[2] = backButton;
                    actionPanel.setValues(20, emptyMenu, 3);
                    actionPanel.header = fighterButtons[activeMenu.selected].icon;
                    onAction(20);
                    break;
                case -111:
                    emptyMenu[0] = twoPlayersItem;
                    emptyMenu[1] = vsComputerItem;
                    emptyMenu[2] = backButton;
                    actionPanel.setValues(20, emptyMenu, 3);
                    actionPanel.header = fighterButtons[activeMenu.selected].icon;
                    onAction(20);
                    break;
                case -110: // local
                {
                    emptyMenu[0] = arcadeGameItem;
                    emptyMenu[1] = journeyModeItem;
                    emptyMenu[2] = comboChallengeItem;
                    emptyMenu[3] = vsComputerItem;
                    emptyMenu[4] = bossBattleItem;
                    bossBattleItem.title = "";
                    bossBattleItem.startFrame = 0;
                    // Boss battle stays disabled unless all ten bossesBeaten entries are non-zero,
                    // so the array needs at least ten entries. Counter ends at 10, but this path
                    // never reads it afterwards.
                    for (; counter < 10; counter++)
                    {
                        if (bossesBeaten[counter] == 0)
                        {
                            bossBattleItem.title = localize("Beat all 'Shadow Boses' in Journey Mode");
                            bossBattleItem.startFrame = -1;
                        }
                    }
                    emptyMenu[5] = backButton;
                    // filterOptions returns how many of the six entries remain, and only that many
                    // are shown.
                    int optionCount = filterOptions(emptyMenu, 6);
                    actionPanel.setValues(20, emptyMenu, optionCount);
                    actionPanel.header = fighterButtons[activeMenu.selected].icon;
                    onAction(20);
                    break;
                }
                case -88:
                    showEmptyMessage();
                    break;
                case -15:
                    onAction(25);
                    break;
                case -11:
                    onAction(28);
                    break;
                case -7:
                    onAction(9);
                    break;
                case -6:
                    onAction(1);
                    break;
                case 0:
                case 9: // Journey Mode
                case 14: // Boss Battle
                    // Boss battle reuses the arcade setup by switching to result 0 after setting
                    // bossFight; a disabled boss item only gets feedback.
                    if (result == 14)
                    {
                        if (bossBattleItem.startFrame < 0)
                        {
                            setCurrentIndex(32);
                            break;
                        }
                        bossFight = true;
                        result = 0;
                    }
                    else
                    {
                        bossFight = false;
                    }
                    // Arcade and boss use mode 17 and journey uses 1041; only arcade calls setup
                    // on the player fighter.
                    gameState.mode = result == 0 ? 17 : 1041;
                    enemyIndex = (playerIndex = Renderer.pressedSlot) ^ 1;
                    focusIndex = playerIndex;
                    if (result == 0)
                        fighters[playerIndex].setup(gameState.controlMode == 1);
                    fighterSlots[playerIndex] = gameState.skillLevel < 2 && gameState.controlMode < 2 && Renderer.textEnabled || gameState.controlMode == 0 ? -1 : 0;
                    fighterSlots[enemyIndex] = 0;
                    gameState.playerSkill = fighterSlots[playerIndex] < 0 ? -1 : fighters[playerIndex].aiLevel;
                    gameState.firstPlayer = playerIndex;
                    gameState.scores[0] = 0;
                    gameState.scores[1] = 0;
                    gameState.roundIndex = -1;
                    Game.currentMatch = null;
                    if (result == 9)
                    {
                        onAction(23);
                        break;
                    }
                    // A player with slot -1 gets 15000 idle ticks and any other player 30000.
                    idleTimer = fighterSlots[playerIndex] < 0 ? 15000 : 30000;
                    onAction(2);
                    break;
                case 1:
                    playerIndex = 0;
                    enemyIndex = -1;
                    focusIndex = 0;
                    gameState.firstPlayer = 0;
                    gameState.mode = 10;
                    // Both slots get -1 below control mode 2, so both sides are set up the same
                    // way.
                    fighterSlots[0] = gameState.controlMode < 2 ? -1 : 0;
                    fighterSlots[1] = fighterSlots[0];
                    idleTimer = -1;
                    fighters[0].isComputer = Renderer.textEnabled;
                    fighters[1].isComputer = Renderer.textEnabled;
                    fighters[0].score = 0;
                    fighters[1].score = 0;
                    fighters[0].trainingMode = 0;
                    gameState.scores[0] = 0;
                    gameState.scores[1] = 0;
                    setupCustomMatch();
                    onAction(2);
                    break;
                case 3: // 2 player
                    enemyIndex = -1;
                    gameState.firstPlayer = 0;
                    gameState.scores[0] = 0;
                    gameState.scores[1] = 0;
                    Game.currentMatch = null;
                    onAction(15);
                    break;
                case 4: // training
                {
                    focusIndex = 0;
                    playerIndex = 0;
                    enemyIndex = 1;
                    gameState.firstPlayer = 0;
                    gameState.mode = 32;
                    // Training flag is 1 in text mode unless control mode is 1, and outside text
                    // mode only for control mode 2.
                    if (Renderer.textEnabled)
                    {
                        if (gameState.controlMode != 1)
                            counter = 1;
                    }
                    else if (gameState.controlMode == 2)
                    {
                        counter = 1;
                    }
                    gameState.trainingFlags = counter;
                    fighters[enemyIndex].aiLevel = 1;
                    fighters[enemyIndex].isComputer = true;
                    resetMatch();
                    onAction(8);
                    break;
                }
                case 5:
                    onAction(7);
                    break;
                case 6:
                    onAction(16);
                    break;
                case 7:
                    onAction(29);
                    break;
                case 8:
                    Game.currentMatch = null;
                    // Below skill level 3, combo challenge 0 starts at once; otherwise the combo
                    // list opens.
                    if (gameState.skillLevel < 3)
                    {
                        comboIndex = 0;
                        playerIndex = 0;
                        enemyIndex = 1;
                        focusIndex = 0;
                        gameState.mode = 512;
                        resetMatch();
                        onAction(0);
                        break;
                    }
                    enemyIndex = -1;
                    onAction(19);
                    break;
                case 10:
                    enemyIndex = (playerIndex = Renderer.pressedSlot) ^ 1;
                    focusIndex = playerIndex;
                    gameState.firstPlayer = 0;
                    gameState.mode = 16400;
                    fighters[playerIndex].setup(gameState.controlMode == 1);
                    fighters[enemyIndex].aiLevel = 1;
                    fighters[enemyIndex].isComputer = true;
                    fighterSlots[playerIndex] = gameState.controlMode == 0 ? -1 : 0;
                    fighterSlots[enemyIndex] = 0;
                    gameState.scores[0] = 0;
                    gameState.scores[1] = 0;
                    idleTimer = -1;
                    onAction(2);
                    break;
                case 11:
                    // Without fullVersion this entry shows a message and starts nothing.
                    if (fullVersion)
                    {
                        playerIndex = 0;
                        gameState.firstPlayer = 0;
                        enemyIndex = 1;
                        focusIndex = 0;
                        gameState.mode = 2048;
                        fighterSlots[0] = 0;
                        fighters[0].trainingMode = 1;
                        fighters[0].score = 0;
                        // Uses the first ladder of character 0.
                        arcadeStages = gameState.arcadeLadders[gameState.characters[0]][0];
                        arcadeStage = 0;
                        gameState.scores[0] = 0;
                        Game.currentMatch = null;
                        idleTimer = -1;
                        onAction(2);
                        break;
                    }
                    addCommandLine(Achievement.netThanks, "");
                    break;
                case 12:
                    onAction(30);
                    break;
                case 13:
                    enemyIndex = (playerIndex = Renderer.pressedSlot) ^ 1;
                    focusIndex = playerIndex;
                    gameState.firstPlayer = 0;
                    gameState.mode = 24576;
                    comboOnline = false;
                    fighters[playerIndex].aiLevel = 5;
                    fighters[enemyIndex].aiLevel = 5;
                    fighters[enemyIndex].isComputer = true;
                    fighterSlots[playerIndex] = 0;
                    fighterSlots[enemyIndex] = 0;
                    gameState.scores[0] = 0;
                    gameState.scores[1] = 0;
                    idleTimer = -1;
                    if (comboOnline)
                        replays.clear();
                    comboOnline = false;
                    actionPanel.setValues(20, modeButtons, modeButtons.length);
                    onAction(20);
                    break;
                case 210:
                    // Online combo keeps replays; the two local variants clear them only when the
                    // previous mode was online.
                    comboOnline = true;
                    comboMode = false;
                    onAction(2);
                    break;
                case 211:
                    if (comboOnline)
                        replays.clear();
                    comboOnline = false;
                    comboMode = false;
                    onAction(2);
                    break;
                case 212:
                    if (comboOnline)
                        replays.clear();
                    comboOnline = false;
                    comboMode = true;
                    onAction(31);
                    break;
                default:
                    // Codes 20 to 127 are opponent rows; the label reads INVITE when inviteMode is
                    // 1 and CHALLENGE otherwise.
                    if (result >= 20 && result < 128)
                    {
                        addCommandLine(0, Game.inviteMode != 1 ? localize("CHALLENGE") : localize("INVITE"), Renderer.colorOrange, 1);
                        activeMenu.hoverIndex = activeMenu.selected;
                        loadOpponentName();
                    }
                    return result;
                }
                if (currentState == 1)
                    Sprite.reuseSprite(5, "SetAlpha(1) ( SetAlpha(-0.05) Q)20 ...");
                return result;
            }
            // The overlay took the touch, so nothing else runs.
            result = 128;
        }
        else
        {
            result = 128;
        }
        return result;
    }
}

package game;

import app.archive.Achievement;
import app.archive.PackedBlock;
import app.archive.StringTable;
import app.archive.StringTableBank;
import app.archive.StringTableSet;
import app.archive.Symbol;
import app.client.ClientBase;
import app.client.GameClient;
import java.util.Vector;

public final class Billing extends GameLoader {
    public static ScrollMenu activeMenu;
    static int replayIndex;
    static int idleTimer;
    public static int replayInputFlags;
    static boolean repeatStall;
    public static int matchReplayIndex;
    public static int[] arcadeStages;
    public static int arcadeStage;
    private static ScrollMenu listMenu;
    private static ScrollMenu popupMenu;
    private static ScrollMenu pauseMenu;
    private static ScrollMenu trainingMenu;
    private static ScrollMenu optionsMenu;
    private static ScrollMenu tutorialMenu;
    private static ScrollMenu controllerSetupMenu;
    private static ScrollMenu controllerMenu;
    private static ScrollMenu gamepadMenu;
    private static ScrollMenu sideMenu;
    private static ScrollMenu netplayMenu;
    private static ScrollMenu bottomMenu;
    private static ScrollMenu commandListMenu;
    private static ScrollMenu choiceMenu;
    private static ScrollMenu wideMenu;
    private static ScrollMenu creditsMenu;
    private static ScrollMenu statsMenu;
    private static ScrollMenu extrasMenu;
    private static ScrollMenu mainMenu;
    private static int pendingUnlockSide;
    public static int menuSelection = -1;
    public static int transitionSprite = -1;
    public static int[] fighterSlots = new int[2];
    public static int[] cursorX = new int[2];
    public static int[] cursorY = new int[2];
    public static int focusedItem = -1;
    public static Vector replays;
    public static String message;
    public static String caption;
    public static String subtitle;
    public static int controlledSide;
    public static int cpuSide;
    private static MenuItem[] tutorialItems;
    private static MenuItem[] netplayItems;
    private static MenuItem[] wideItems;
    private static MenuItem[] sharedItems;
    private static MenuItem[] controllerItems;
    private static MenuItem[] gamepadItems;
    static MenuItem[] controllerSetupItems;
    static MenuItem[] choiceItems;
    private static final int[] gridCharacters;
    static final int[] gridColumns;
    static final int[] gridRows;

    /**
     * Loads a stored replay into the live match state and starts it. A null replay means the entry
     * at replayIndex in replays. Returns false only when a version mismatch stops playback outside
     * debug mode.
     */
    public static boolean startReplay(int inputFlags, PackedBlock replay) {
        boolean success = false;
        if (replay == null) {
            replay = (PackedBlock) replays.get(replayIndex + 0);
        }
        // 'C' replays only play back on the client version that recorded them
        if (replay.kind == 'C' && !replay.sameBucket(ClientBase.parseTrailingNumber(GameClient.clientVersion))) {
            showMessage(Symbol.intern("DIFFERENT VERSION.\rCAN NOT PLAY THIS REPLAY!").display, 500, 0);
            // In debug mode the mismatch only shows the warning, and playback continues.
            if (!debugMode) {
                return success;
            }
        }
        ComboHud.setLabels(replay.author, replay.source);
        PackedBlock.scratchBuffer.setLength(0);
        GameClient.replay.inflateFrom(replay);
        // Variant is 1 when the player already has this replay id saved, otherwise 0.
        GameClient.replay.variant = Game.player.savedReplayIds.contains(replay.id) ? 1 : 0;
        GameClient.replay.spare = 0;
        Arena.currentSide = 0;
        Game.player.currentInput = 0;
        Game.player.selector.anchors = 0;
        // The replay bytes read below are: 0-1 selected moves, 2-3 palettes, 4 stage id, 7-8 move
        // progress, 9 request code, 10 packed fighter flags.
        Game.player.selectedMoves[0] = replay.byteAt(0);
        Game.player.selectedMoves[1] = replay.byteAt(1);
        Game.fighters[0].palette = replay.byteAt(2);
        Game.fighters[1].palette = replay.byteAt(3);
        // Bits 0-2 are fighter 0's move index and bits 3-5 are fighter 1's. Bits 6 and 7 are their
        // charged flags. For example, 83 gives move indexes 3 and 2, with fighter 0 charged and
        // fighter 1 not.
        int packedFlags = replay.byteAt(10);
        Game.fighters[0].moveIndex = packedFlags & 7;
        Game.fighters[1].moveIndex = packedFlags >> 3 & 7;
        Game.fighters[0].charged = (packedFlags & 64) != 0;
        Game.fighters[1].charged = (packedFlags & 128) != 0;
        Game.fighters[0].stallCount = 0;
        Game.fighters[1].stallCount = 0;
        GameClient.localPlayer.stageId = replay.byteAt(4);
        Game.player.moveProgress[0] = replay.byteAt(7);
        Game.player.moveProgress[1] = replay.byteAt(8);
        Game.player.requestCode = replay.byteAt(9);
        Game.player.flags = 4096;
        if (replay.kind == 'M') {
            // The low bit of the mode picks the side the player controls, and the CPU gets the
            // other side.
            cpuSide = (controlledSide = replay.mode & 1) ^ 1;
            resetMatchState();
            onAction(0);
            player.timer = 99;
            player.flags = 24576;
            matchReplayIndex = replayIndex;
        } else {
            onAction(3);
        }

        replayInputFlags = inputFlags;
        success = true;
        return success;
    }

    /**
     * Returns 128 when the touch is not handled here, including when it is passed to pendingInput.
     */
    public static int onTouch(float x, float y) {
        int result = 128;
        if (pendingInput != null) {
            dispatchTouch(0, x, y);
        } else if (inputReady) {
            if (activeMenu != null) {
                // Movement under 2 units counts as a tap. Longer drags only scroll the menu.
                if (activeMenu.dragDistance < 2.0F) {
                    // With a CPU side the tap acts for the controlled side. In netplay it acts for
                    // the local player's side, otherwise for side 0.
                    Arena.currentSide = cpuSide >= 0 ? controlledSide : GameClient.gameState > 0 ? GameClient.localPlayer.side : 0;
                    result = handleTouch(x, y, 0);
                }

                // Drag tracking is cleared after every release, so the next gesture starts from
                // rest.
                activeMenu.dragX = 0.0F;
                activeMenu.dragY = 0.0F;
                activeMenu.pressX = 0.0F;
                activeMenu.pressY = 0.0F;
                activeMenu.flingSpeed = 0.0F;
                activeMenu.dragDistance = 0.0F;
            } else {
                result = handleTouch(x, y, 0);
            }
        }

        return result;
    }

    /**
     * Handles character-select input. State 0 is a touch at x, y, 1 confirms, 5 and 6 move left
     * and right, and 7 and 8 move up and down. Returns 128 while the transition sprite is still
     * animating, otherwise 0.
     */
    private static int handleMenuInput(float x, float y, int state) {
        boolean swapped = false;
        if (Sprite.isBusy(transitionSprite)) {
            return 128;
        } else {
            // When this side is one step ahead of the other and flag 16384 is set, this call
            // applies input to the other side. The swapped flag restores currentSide at the end.
            if (fighterSlots[currentSide] == fighterSlots[currentSide ^ 1] + 1 && (player.flags & 16384) != 0) {
                currentSide ^= 1;
                swapped = true;
            }

            int col = 0;
            int row = 0;
            // A touch on this side's confirm sprite also counts as confirm.
            boolean confirm = state == 0 && Sprite.sprites[currentSide + 44].contains(x, y) || state == 1;
            if (fighterSlots[currentSide] == 0) {
                // The grid is 2 columns by 5 rows of 32-unit cells starting at (128, 66), so a
                // touch at (170, 140) gives column 1, row 2. The int cast truncates toward zero,
                // so points up to one cell left of or above the origin also map to column or row
                // 0.
                col = (int) ((x - 128.0F) / 32.0F);
                row = (int) ((y - 66.0F) / 32.0F);
                if (state <= 4) {
                    if (col >= 0 && col <= 1 && row >= 0 && row <= 4) {
                        cursorX[currentSide] = col;
                        cursorY[currentSide] = row;
                    } else {
                        // Only sprites 40 and 42 are tested. On a touch, 40 drives side 0 and 42
                        // drives side 1. Other states use currentSide.
                        for (int button = 40; button < 44; button += 2) {
                            if (Sprite.sprites[button].hitTest(x, y, state)) {
                                int side;
                                if (state > 0) {
                                    side = currentSide;
                                } else if (button < 42) {
                                    side = 0;
                                } else {
                                    side = 1;
                                }

                                int hitCount = moveHitCounts[player.selectedMoves[side]];
                                // With flags exactly 2048 the tick counter just cycles 1, 2, 3.
                                if (player.flags == 2048) {
                                    fighters[side].tickCounter++;
                                    if (fighters[side].tickCounter > 3) {
                                        fighters[side].tickCounter = 1;
                                    }
                                } else if (fighters[side].stallCount == 0) {
                                    // A nonzero tick counter runs past 3 and wraps to 0. A stall
                                    // then starts if the move has hits and flag 1024 is clear.
                                    if (fighters[side].tickCounter > 0) {
                                        fighters[side].tickCounter++;
                                        if (fighters[side].tickCounter > 3) {
                                            fighters[side].tickCounter = 0;
                                            if (hitCount > 0 && (player.flags & 1024) == 0) {
                                                fighters[side].stallCount = 1;
                                            }
                                        }
                                    } else {
                                        player.moveProgress[side]++;
                                        // At the move's last frame, playback either loops through
                                        // the tick counter or enters the stall, and progress
                                        // restarts at 0.
                                        if (player.moveProgress[side] == moveFrameCounts[player.selectedMoves[side]]) {
                                            if (loopEnabled) {
                                                fighters[side].tickCounter = 1;
                                            } else if (hitCount > 0 && (player.flags & 1024) == 0) {
                                                fighters[side].stallCount = 1;
                                            }

                                            player.moveProgress[side] = 0;
                                        }
                                    }
                                } else if (++fighters[side].stallCount > hitCount) {
                                    // The stall lasts hitCount steps. Under flags 17 with
                                    // repeatStall it restarts at 1, otherwise it ends at 0.
                                    fighters[side].stallCount = player.flags == 17 && repeatStall ? 1 : 0;
                                    player.moveProgress[side] = 0;
                                }

                                // Each side owns ten sprites starting at 10 + side * 10, one per
                                // move.
                                Sprite.sprites[side * 10 + 10 + player.selectedMoves[side]].drawMode = comboLabel(side, fighters[side].stallCount);
                                updateSideInfo(side);
                                break;
                            }
                        }
                    }
                } else {
                    col = cursorX[currentSide];
                    row = cursorY[currentSide];
                    switch (state) {
                        case 5:
                            // The & 1 wraps the column between 0 and 1, since -1 & 1 is 1.
                            --col;
                            col &= 1;
                            break;
                        case 6:
                            ++col;
                            col &= 1;
                            break;
                        case 7:
                            // Rows wrap from 0 to 4 and from 4 back to 0.
                            --row;
                            if (row < 0) {
                                row = 4;
                            }
                            break;
                        case 8:
                            ++row;
                            if (row > 4) {
                                row = 0;
                            }
                    }

                    cursorX[currentSide] = col;
                    cursorY[currentSide] = row;
                }
            }

            // Directional input always leaves col and row inside the grid, so it previews the
            // character under the cursor. An off-grid touch only continues here on confirm.
            if (fighterSlots[currentSide] == 0 && (col >= 0 && col <= 1 && row >= 0 && row <= 4 || confirm)) {
                int previous = player.selectedMoves[currentSide];
                // Cells are row-major with two per row, so row 2, column 1 reads entry 5.
                int picked = gridCharacters[cursorY[currentSide] * 2 + cursorX[currentSide]];
                if (confirm) {
                    boolean allowed = currentSide == cpuSide && (player.flags & 16384) == 0 || isUnlocked(picked);
                    int chosen;
                    // A random pick replaces character 10 when it has a special index, and
                    // replaces a locked character once idleTimer has reached 0. The loop below
                    // only ends once some value drawn by randomRange(0, 8) is unlocked.
                    if (picked == 10 && specialIndex[picked] >= 0 || idleTimer == 0 && !isUnlocked(picked)) {
                        // pick a random unlocked character
                        for (chosen = picked; !isUnlocked(chosen); chosen = GameLoader.randomRange(0, 8)) {
                        }

                        player.selectedMoves[currentSide] = chosen;
                        loadFighter(currentSide, false);
                        allowed = true;
                    } else {
                        // picked now holds the previous character, so the focus reset below clears
                        // that fighter's sprite.
                        chosen = picked;
                        picked = previous;
                    }

                    // In netplay the remote side's choice is always accepted.
                    boolean mayPick = GameClient.gameState > 0 && currentSide != GameClient.localPlayer.side || allowed;
                    Achievement achievement = Achievement.lastUnlocked;
                    // A refused pick still goes through under free pick when the last unlocked
                    // achievement is selected.
                    if (!mayPick && (!allowFreePick || achievement == null || !achievement.selected)) {
                        if (GameClient.gameState == 0) {
                            if (achievement != null && (achievement.unlocked || allowFreePick)) {
                                showUnlockMessage(achievement, "");
                                pendingUnlockSide = currentSide;
                            } else {
                                setCurrentIndex(32);
                            }
                        } else {
                            setCurrentIndex(32);
                        }
                    } else {
                        Sprite.sprites[picked + (currentSide * 10 + 10)].focusIndex = -1;
                        // A true result leaves swapped set, so currentSide is toggled on return.
                        if (beginTurn(chosen, currentSide, state)) {
                            swapped = true;
                        }
                    }
                } else if (picked != previous) {
                    Sprite.sprites[previous + (currentSide * 10 + 10)].focusIndex = -1;
                    player.selectedMoves[currentSide] = picked;
                    loadFighter(currentSide, true);
                    setCurrentIndex(27);
                    refreshPanel(currentSide, true);
                }
            } else if (fighterSlots[currentSide] == 1 && fighterSlots[currentSide ^ 1] > 0) {
                // This side's two option sprites are 40 + side * 2 and the one after it. cursorY
                // selects between them with ^ 1.
                Sprite first = Sprite.sprites[currentSide * 2 + 40];
                Sprite second = Sprite.sprites[currentSide * 2 + 41];
                if (state == 0) {
                    for (int index = currentSide * 2 + 40; index < currentSide * 2 + 42; ++index) {
                        if (Sprite.sprites[index].contains(x, y)) {
                            setCurrentIndex(27);
                            setupTrackItem(index, true);
                        }
                    }
                } else if (state != 7 && state != 8) {
                    if (state == 5 || state == 6) {
                        setCurrentIndex(27);
                        setupTrackItem(currentSide * 2 + 40 + cursorY[currentSide], true);
                    }
                } else {
                    Sprite.sprites[currentSide * 2 + 40 + cursorY[currentSide]].glowAlpha = 0.0F;
                    // The highlight moves to the other option, and 0.45 marks the highlighted one.
                    Sprite.sprites[currentSide * 2 + 40 + (cursorY[currentSide] ^ 1)].glowAlpha = 0.45F;
                    cursorY[currentSide] ^= 1;
                    setCurrentIndex(27);
                }

                if (confirm) {
                    onPlayerReady(currentSide);
                    first.glowAlpha = 0.0F;
                    second.glowAlpha = 0.0F;
                }
            } else if (fighterSlots[0] == 4 && fighterSlots[1] == 4) {
                // Stage select runs when both sides are at slot 4. A touch left of 110 or right of
                // 210 scrolls, and a touch between them starts.
                boolean start = false;
                if (state == 0) {
                    if (x < 110.0F) {
                        scrollStage(-1);
                    } else if (x > 210.0F) {
                        scrollStage(1);
                    } else {
                        start = true;
                    }
                } else {
                    switch (state) {
                        case 1:
                            start = true;
                            break;
                        case 5:
                        case 7:
                            scrollStage(-1);
                            break;
                        case 6:
                        case 8:
                            scrollStage(1);
                    }
                }

                if (start) {
                    // Slot 3 on both sides marks the match as started, which keeps this branch
                    // from running again.
                    fighterSlots[0] = 3;
                    fighterSlots[1] = 3;
                    idleTimer = -1;
                    Arena.resetRound();
                    onAction(3);
                    setCurrentIndex(24);
                    if (GameClient.gameState > 0) {
                        // The netplay start packet is the palette, a 0, and the request code.
                        byte[] packet = new byte[]{(byte) Arena.fighters[currentSide].palette, 0, (byte) player.requestCode};
                        GameClient.queueRawInput(packet);
                    }
                }
            } else if (fighterSlots[currentSide] < 0) {
                Sprite first = Sprite.sprites[currentSide * 2 + 40];
                Sprite second = Sprite.sprites[currentSide * 2 + 41];
                // With music disabled, a single tap on an option confirms it.
                if (state == 0) {
                    for (int index = currentSide * 2 + 40; index < currentSide * 2 + 42; ++index) {
                        Sprite option = Sprite.sprites[index];
                        if (option.contains(x, y)) {
                            // a second tap on the highlighted option confirms it
                            confirm = option.glowAlpha > 0.1F || !Renderer.musicEnabled;
                            option.glowAlpha = 0.45F;
                            if (option == first) {
                                second.glowAlpha = 0.0F;
                            } else {
                                first.glowAlpha = 0.0F;
                            }
                            break;
                        }
                    }
                } else if (state == 7 || state == 8) {
                    // Up and down toggle the highlight and never confirm.
                    if (first.glowAlpha == 0.0F) {
                        first.glowAlpha = 0.45F;
                        second.glowAlpha = 0.0F;
                    } else {
                        first.glowAlpha = 0.0F;
                        second.glowAlpha = 0.45F;
                    }

                    setCurrentIndex(27);
                    confirm = false;
                }

                if (confirm) {
                    fighterSlots[currentSide] = 0;
                    // Guard is on when the first option is the highlighted one.
                    fighters[currentSide].setGuard(first.glowAlpha > 0.1F);
                    if (player.roundCount < 2 && player.flags == 17) {
                        player.roundCount = 1;
                    }

                    if (player.flags == 17) {
                        player.playerB = fighters[currentSide].moveIndex;
                    }

                    first.glowAlpha = 0.0F;
                    second.glowAlpha = 0.0F;
                    Sprite.hide(currentSide * 2 + 40);
                    Sprite.hide(currentSide * 2 + 41);
                    setCurrentIndex(24);
                    // Once both sides are back at slot 0, the header switches to the character
                    // grid.
                    if (fighterSlots[0] == 0 && fighterSlots[1] == 0) {
                        Sprite.sprites[34].lines[0] = Symbol.intern("SLASHER SELECT").display;
                        setCurrentIndex(1101);
                    }

                    idleTimer = 30000;
                    refreshPanel(currentSide, true);
                }
            } else if (fighterSlots[currentSide] == 1 && player.flags == 2048) {
                // The stat editor has six 18-unit rows starting at y 55, so y 100 selects row 2. A
                // touch right of x 250 adds 5, and one between 200 and 250 subtracts 5, clamped to
                // 0..100.
                if (state == 0 && x > 200.0F && y > 55.0F && y < 163.0F) {
                    arcadeStage = (int) ((y - 55.0F) / 18.0F);
                    if (x > 250.0F) {
                        arcadeStages[arcadeStage] = Math.min(100, arcadeStages[arcadeStage] + 5);
                    } else {
                        arcadeStages[arcadeStage] = Math.max(0, arcadeStages[arcadeStage] - 5);
                    }
                } else if (Sprite.sprites[44].contains(x, y)) {
                    setCurrentIndex(27);
                    state = 1;
                }

                switch (state) {
                    case 1:
                        if (currentSide == 0) {
                            fighterSlots[0] = 0;
                            // Puts the grid cursor back on the current character.
                            cursorX[currentSide] = gridColumns[player.selectedMoves[0]];
                            cursorY[currentSide] = gridRows[player.selectedMoves[0]];
                            Sprite.hide(2);
                            Sprite.hide(3);
                            Sprite.setScript(30, (String) null);
                            Sprite.setScript(31, (String) null);
                            Sprite.setScript(32, (String) null);
                            refreshPanel(currentSide, true);
                            Sprite.sprites[34].lines[0] = Symbol.intern("SLASHER SELECT").display;
                            int[] position = startPositions[player.selectedMoves[currentSide]];
                            Sprite.setScript(player.selectedMoves[0] + 10,
                                    "X0 Y" + position[1] + " A" + (position[0] - 100) + " SetBlend(0) SetAlpha(0) (SetAlpha(+0.1) A+10 Q)10 :L1 Q If state(1) >>L1 (A-5 Q)30 ...");
                            // Returns before applyCustomStats runs.
                            return 0;
                        }
                        break;
                    case 5:
                        arcadeStages[arcadeStage] = Math.max(0, arcadeStages[arcadeStage] - 5);
                        break;
                    case 6:
                        arcadeStages[arcadeStage] = Math.min(100, arcadeStages[arcadeStage] + 5);
                        break;
                    case 7:
                        // Stage rows wrap at both ends.
                        --arcadeStage;
                        if (arcadeStage < 0) {
                            arcadeStage = arcadeStages.length - 1;
                        }
                        break;
                    case 8:
                        ++arcadeStage;
                        if (arcadeStage >= arcadeStages.length) {
                            arcadeStage = 0;
                        }
                }

                applyCustomStats(currentSide);
            }

            if (swapped) {
                currentSide ^= 1;
            }

            return 0;
        }
    }

    /**
     * Creates every menu and fills bank 1 and above with per-bank copies of the base string
     * groups. The item arrays must be set before this runs, since their lengths are read.
     */
    public static void buildMenus() {
        ScrollMenu.scale = 0.8F;
        popupMenu = new ScrollMenu(null, 120, 90, 80, 145, 20, 0.32F, 3);
        listMenu = new ScrollMenu(null, 25, 50, 270, 150, 25, 0.5F, 3);
        sideMenu = new ScrollMenu(null, 25, 25, 135, 200, 20, 0.3F, 2);
        netplayMenu = new ScrollMenu(Symbol.intern("NETPLAY OPTIONS"), 25, 25, 190, 200, 25, 0.32F, 2);
        bottomMenu = new ScrollMenu(null, 25, 170, 260, 100, 25, 0.4F, 3);
        pauseMenu = new ScrollMenu(Symbol.intern("PAUSE MENU"), 25, 25, 200, 200, 25, 0.32F, 2);
        trainingMenu = new ScrollMenu(Symbol.intern("TRAINING MENU"), 25, 25, 190, 200, 25, 0.32F, 2);
        optionsMenu = new ScrollMenu(Symbol.intern("GAME OPTIONS"), 25, 25, 190, 200, 25, 0.32F, 2);
        controllerSetupMenu = new ScrollMenu(Symbol.intern("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27F, 2);
        controllerMenu = new ScrollMenu(Symbol.intern("CONTROLLER"), 25, 180, 270, 60, 20, 0.27F, 2);
        gamepadMenu = new ScrollMenu(Symbol.intern("GAMEPAD SETUP"), 25, 25, 180, 125, 18, 0.22F, 2);
        commandListMenu = new ScrollMenu(Symbol.intern("COMMAND LISTS"), 25, 25, 200, 200, 25, 0.32F, 2);
        tutorialMenu = new ScrollMenu(Symbol.intern("TUTORIALS"), 25, 25, 200, 200, 25, 0.32F, 2);
        creditsMenu = new ScrollMenu(Symbol.intern("CREDITS"), 0, 0, 320, 240, 25, 0.32F, 2);
        choiceMenu = new ScrollMenu(null, 25, 60, 200, 150, 24, 0.32F, 2);
        wideMenu = new ScrollMenu(null, 25, 50, 270, 200, 28, 0.35F, 2);
        statsMenu = new ScrollMenu(Symbol.intern("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32F, 2);
        extrasMenu = new ScrollMenu(Symbol.intern("EXTRA CONTENT"), 25, 25, 190, 200, 25, 0.32F, 2);
        mainMenu = new ScrollMenu(Symbol.intern("MENU"), 25, 25, 160, 200, 25, 0.32F, 2);
        wideMenu.setValues(22, wideItems, wideItems.length);
        controllerMenu.setValues(26, controllerItems, controllerItems.length);
        controllerSetupMenu.setValues(12, controllerSetupItems, controllerSetupItems.length);
        gamepadMenu.setValues(12, gamepadItems, gamepadItems.length);
        // listMenu and creditsMenu share the same sharedItems array.
        listMenu.setValues(2, sharedItems, sharedItems.length);
        netplayMenu.setValues(15, netplayItems, netplayItems.length);
        tutorialMenu.setValues(19, tutorialItems, tutorialItems.length);
        choiceMenu.setValues(21, choiceItems, choiceItems.length);
        creditsMenu.setValues(25, sharedItems, sharedItems.length);
        initMenuState();

        for (int bank = 1; bank < stringBanks.length; ++bank) {
            if (stringBanks[bank] == null) {
                stringBanks[bank] = new StringTableBank(11);
                // Group 0 is shared by reference with the base bank, while groups 1 to 10 are
                // copied entry by entry.
                stringBanks[bank].groups[0] = baseBank.groups[0];

                for (int group = 0; group < 10; ++group) {
                    StringTableSet source = baseBank.groups[group + 1];
                    StringTableSet copy = new StringTableSet(source.count);
                    Card[] cards = cardSets[group];
                    // The suffix starts at 'A' for every group.
                    int suffix = 65;
                    int sequence = 1;
                    // sequence counts matches within a run of one state code. It restarts at 1
                    // when a matched card's code differs from the last one.
                    int lastState = 0;

                    for (int entry = 0; entry < source.count; ++entry) {
                        copy.tables[entry] = new StringTable(3);
                        copy.tables[entry].values[0] = source.tables[entry].values[0];
                        copy.tables[entry].values[1] = source.tables[entry].values[1];
                        copy.tables[entry].values[2] = source.tables[entry].values[2];
                        // Only indexes above 0 name a state to substitute. Other entries keep the
                        // base text.
                        int stateCode = indexOfString(source.tables[entry].values[1], stateCodes, stateCodes.length);
                        if (stateCode > 0) {
                            Card match = null;

                            // the last card of each set is never matched
                            for (int index = 0; index < cards.length - 1; ++index) {
                                // A card with a negative score matches at any position. Otherwise
                                // its score must equal sequence.
                                if (cards[index].count == stateCode && (cards[index].score < 0.0F || cards[index].score == sequence)) {
                                    match = cards[index];
                                    if (stateCode != lastState || lastState == 0) {
                                        sequence = 1;
                                        lastState = stateCode;
                                    }
                                    if (cards[index].score == sequence) {
                                        ++sequence;
                                    }
                                    break;
                                }
                            }
                            if (match != null) {
                                // State codes 28 to 32 fill name slots 0 to 4. For example, code
                                // 30 yields the label "#3 " followed by the name, with carriage
                                // returns turned into spaces.
                                if (stateCode >= 28 && stateCode <= 32) {
                                    int slot = stateCode - 28;
                                    cardNames[group][slot] = match.symbol;
                                    cardLabels[group][slot] = "#" + (slot + 1) + " " + match.symbol.replace('\r', ' ');
                                }

                                String text = match.textFor(bank);
                                // a trailing 'E' alternates between 'A' and 'B'
                                if (text.length() > 1 && text.endsWith("E")) {
                                    // replace swaps every 'E' in the text, not only the trailing
                                    // one.
                                    text = text.replace('E', (char) suffix);
                                    suffix = suffix == 65 ? 66 : 65;
                                }

                                // %m in the first value becomes the card's name.
                                copy.tables[entry].values[0] = source.tables[entry].values[0].replace("%m", match.symbol.replace('\r', ' '));
                                copy.tables[entry].values[1] = text;
                            }
                        }
                    }

                    stringBanks[bank].groups[group + 1] = copy;
                }
            }
        }

        // Bank 0 is the same object as bank 1, not a copy.
        stringBanks[0] = stringBanks[1];
        if (!Renderer.textEnabled) {
            controllerSetupItems[1].endFrame = Renderer.playerPads[0];
        } else {
            applyTextSettings();
        }
    }

}

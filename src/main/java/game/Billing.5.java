package game;

import app.archive.Achievement;
import app.archive.PackedBlock;
import app.archive.Packet;
import app.archive.Symbol;
import app.client.GameClient;
import app.client.PlayerSession;
import java.util.Vector;

// Game flow: menu callbacks, server command handling and the per-round selection setup.
public final class Billing extends Hud {
    public static Menu activeMenu;
    static int offsetX, offsetY;
    static int lastKeyCode, idleTimer;
    public static boolean comboOnline;
    static boolean bossFight;
    public static int firstSide;
    private static Menu challengeMenu, itemList;
    private static int pendingState;
    private static Packet pendingCache;
    private static PackedBlock pendingReplay;
    private static boolean adFlag;
    public static int counter;
    static int phase;
    public static int currentState = 0,
     cachedIndex = -1, activeButton = -1;

    public static int[] fighterSlots; public static int[] cursorY;
    public static int focusIndex = -1;

    public static String fighterTag = "", gamerPassword = "";

    public static Vector replays;
    public static Vector downloadQueue;

    public static String opponentName, hintText;

    private static String lastError;
    public static int playerIndex, enemyIndex;
    private static final Symbol[] fighterNameTemplates;
    public static final Symbol[] gamerIdLabels;
    private static Widget colorEditItem; private static Widget confirmItem, hostSlider, roundsItem;
    private static Widget fallbackSelector, beginnerToggleItem, contrastSlider,
    difficultyItem; private static Widget effectsSlider;
    private static Widget fullscreenToggle, graphicsItem, aspectButton;
    private static Widget fighter1Item, fighter2Item;
    static Widget[] buttonList; private static Packet imageCache;
    static String backgroundName; private static float[] scratchScale;

    static {
        // Indexed by team 0 and 1. A fighter slot becomes 1 once that team has taken its turn.
        fighterSlots = new int[2];
        cursorY = new int[2];
    }

    public static void onControlChanged(Widget widget, int value) {
        if (widget == confirmItem) {
            GameState.lastChoice = value;
            if (GameState.stateCode == 17) {
                if (value == 0) {
                    GameClient.leave();
                } else {
                    GameClient.localPlayer.roundCount = GameState.roundCount; enterMode(0);
                }

            }
        } else if (widget == hostSlider) {
            GameState.roundCount = value;
            if (GameClient.isConnected()) {
                GameClient.localPlayer.roundCount = value;
            }
        } else if (widget == roundsItem) {
            GameState.timeLimit = value;
        } else if (widget == difficultyItem) {
            GameState.difficulty = value;
        } else if (widget == fullscreenToggle) {
            GameState.fullscreen = value;
            Hud.graphics.refresh(0, 0);
        } else if (widget == effectsSlider) {
            GameState.effectsLevel = value;
        } else if (widget == graphicsItem) {
            GameState.resolutionIndex = activeMenu.valueText("Resolution");
        } else if (widget == aspectButton) {
            GameState.aspectMode = Renderer.languages[value];
        } else if (widget == contrastSlider || widget == beginnerToggleItem) {
            GameState.beginnerMode = value;
        } else if (widget == confirmItem) {
            GameState.lastChoice = value;
        } else if (widget == fallbackSelector) {
            GameState.lastChoice = value;
        } else if (widget == fighter1Item) {
            GameState.fighterIds[0] = value;
            updatePreview();
        } else if (widget == fighter2Item) {
            GameState.fighterIds[1] = value;
            updatePreview();
        } else if (widget.setting.name.equals("Side")) {
            // Switching side also shows that player's pad on the controller button.
            Renderer.activePlayer = value; buttonList[1].value = Renderer.playerPads[value];
            refreshSideLabels();
        } else if (widget.setting.name.startsWith("Pad")) {
            // Slider text is a percentage, so "75" becomes 0.75. Text that is not a number makes
            // parseFloat throw.
            Renderer.scaleRight = Float.parseFloat(challengeMenu
                    .valueText("Pad")) / 100.0F;
            Renderer.layoutButtons();
        } else if (widget.setting.name.startsWith("Controller")) {
            Renderer.playerPads[Renderer.activePlayer] = value;
            // Keeps the two players on different pads: when the other player already holds the
            // chosen pad, it moves to the next one and wraps at playerCount, so with three pads
            // and a clash on pad 2 it moves to 0.
            if (Renderer.playerPads[Renderer.activePlayer ^ 1] == value) {
                Renderer.playerPads[Renderer.activePlayer ^ 1]++;
                Renderer.playerPads[Renderer.activePlayer ^ 1] %= Renderer.playerCount;
            }
            widget.value = value; refreshSideLabels();
        } else if (widget.setting.name.startsWith("Button")) {
            Renderer.scaleGlobal = Float.parseFloat(challengeMenu
                    .valueText("Button")) / 100.0F;
            Renderer.layoutButtons();
        } else if (widget.setting.name.startsWith("Shortcut")) {
            // Hints are shown unless the option text contains "Hid".
            Renderer.showHints = !challengeMenu.valueText("Shortcut").contains(
                    "Hid") ? 1 : 0;
            Renderer.layoutButtons();
        } else if (widget.setting.name.startsWith("Opacity")) {
            Renderer.dimAlpha = Float.parseFloat(challengeMenu
                    .valueText("Opacity")) / 100.0F;
            Renderer.layoutButtons();
        }
    }

    static void requestLogin(String s) {
        if (isLogReady()) {
            // Marks the login as pending, so the "I" reply is routed to onLoginInfo.
            GameClient.login(fighterTag, gamerPassword,
                    s); lastKeyCode = 5;
        }
    }

    /**
     * Replay byte hook. Above 100 it only logs the text and skips a byte. From 1 to 3 it either
     * checks the byte against the stored replay (comboOnline) or records it. Any other bossCount
     * does nothing.
     */
    public static void recordByte(String s, int val) {
        if (GameState.bossCount > 100) {
            GameClient.replay.pos++; GameState.dialogText.append(s).append('\r');
        } else if (GameState.bossCount > 0 && GameState.bossCount <= 3) {
            if (comboOnline) {
                if (GameClient.replay.pos < GameClient.replay.bytes.length) {
                    // A mismatch switches the replay mode without advancing pos. Once pos reaches
                    // the end of the stored bytes, nothing is checked any more.
                    if (GameClient.replay.bytes[GameClient.replay.pos] != (byte) val) {
                        setReplayMode(8);
                    } else
                        GameClient.replay.pos++;
                }
            } else {
                if (GameState.bossCount > 1) {
                    GameState.dialogText.append(s).append('\r');
                }
                GameClient.replay.bytes[GameClient.replay.pos++] = (byte) val;
                // After more than ten recorded bytes, a zero z on the current player also ends
                // recording with mode 8.
                if (GameClient.replay.pos > 10 && players[playerIndex].z == 0) {
                    setReplayMode(8);
                }
            }
        }
    }

    public static void handleCommand(String s, Packet packet) {
        if (s.equals("T")) {
            if (activeMenu != null) {
                // A missing COUNT gives an empty list, and then the selection is left unchanged.
                int i = Integer.parseInt(packet.getString("COUNT", "0"));
                Widget[] wa = new Widget[i];
                for (int j = 0; j < i; j++) {
                    String opname = packet.getString("OP" + j, "Slasher" + j);
                    String flags = packet.getString("FLG" + j, "ZZ0");
                    (wa[j] = new Widget(Symbol.intern(opname), fighterNameTemplates, 0, j + 20)).slot = -1;
                    // Anything after the first two flag characters is read as a number, so "ZZ0"
                    // gives 0 and "AB12" gives 12. Two or fewer characters give 0.
                    wa[j].extra = flags.length() > 2 ? Integer.parseInt(flags.substring(2)) : 0;
                }
                if (i > 0) {
                    activeMenu.selected = 0;

                }
                fighterTag = GameClient.localPlayer.name;
                gamerIdLabels[0].display = fighterTag; itemList.setValues(11, wa, i);
                if (GameClient.localPlayer.matches > 5) {
                    showPlayerDialog((Player) null, 3, GameClient.localPlayer.matches);
                }
            }
        } else if (s.equals("C")) {
            // Keeps the state in force before the match so it can be returned to later.
            pendingState = GameState.stateCode; playSound(14);
            // Game mode 2 goes through the shared selection state 1030, whose picks the "G"
            // command reads. Other modes go to state 6.
            if (GameClient.gameMode != 2) {
                GameState.stateCode = 6;
            } else {
                GameState.pendingPassword.cursor = 0; clearSlots();
                GameState.stateCode = 1030;
            }
            resetRoundStats(); playerIndex = 0; enemyIndex = -1; targetIndex = 0;
            GameClient.remotePlayer.status = 0;
            opponentName = GameClient.remotePlayer.name;
            // From state 0 the scene is begun fresh. Otherwise the four track sprites are
            // reactivated.
            if (currentState == 0) {
                Scene.begin();
            } else {
                Sprite.activate(40); Sprite.activate(41);
                Sprite.activate(42); Sprite.activate(43);
                onAction(14);
            }
        } else if (s.equals("G")) {
            int localTeam = GameClient.localPlayer.team;
            int otherTeam = localTeam ^ 1;
            if (GameState.stateCode == 1030) {
                GameState.fighterIds[localTeam] = GameClient.localPlayer.selection.fighter;
                GameState.fighterIds[otherTeam] = GameClient.remotePlayer.selection.fighter;
                players[localTeam].mode = GameClient.localPlayer.selection.mode;
                players[otherTeam].mode = GameClient.remotePlayer.selection.mode;
                players[localTeam].stateTimer = GameClient.localPlayer.selection.timer;
                players[otherTeam].stateTimer = GameClient.remotePlayer.selection.timer;
                GameState.powerIndex[0] = 0; GameState.powerIndex[1] = 1;
            } else {
                // A negative fighterId falls back to the team index, so team 1 plays fighter 1.
                GameState.fighterIds[otherTeam] =
                        GameClient.remotePlayer.fighterId < 0 ? otherTeam
                                : GameClient.remotePlayer.fighterId;
                GameState.fighterIds[localTeam] =
                        GameClient.localPlayer.fighterId < 0 ? localTeam
                                : GameClient.localPlayer.fighterId;
                GameState.powerIndex[localTeam] = GameClient.localPlayer.powerId;
                GameState.powerIndex[otherTeam] = 0;
                players[localTeam].goalId = GameClient.localPlayer.goalId;
                players[otherTeam].goalId = 0;
                players[otherTeam].stateTimer = 0;
                players[localTeam].stateTimer = 0;
                // beginnerMode 0 gives slot -1, any other mode gives 0. Assistance is on for every
                // mode except 2.
                fighterSlots[localTeam] = GameState.beginnerMode == 0 ? -1 : 0;
                players[localTeam]
                        .setAssisted(GameState.beginnerMode != 2);
            }
            players[localTeam].isPaused = GameClient.localPlayer.flags
                    .contains("T");
            players[otherTeam].isPaused = GameClient.remotePlayer.flags
                    .contains("T");
            // startGame takes a 1-based side, so team 0 starts as 1.
            GameClient.startGame(localTeam + 1);
        } else if (s.equals("N")) {
            opponentName = "";
        } else if (s.equals("R")) {
            playSound(26);
        } else if (s.equals("S")) {
            int n = Integer.parseInt(packet.getString("WINNER", "-1"));
            String str = packet.getString("VICTOR", ""); int winner = 0;
            // WINNER sets the result by team, then a non-empty VICTOR name overrides it. A match
            // on the remote name is tested last, so it wins over a match on the local name.
            if (n == GameClient.localPlayer.team) {
                winner = 1;
            }
            if (str.length() > 0 && str.equals(GameClient.localPlayer.name)) {
                winner = 1;
            }
            if (str.length() > 0 && str.equals(GameClient.remotePlayer.name)) {
                winner = 0;
            }
            int wsco = Math.abs(Integer.parseInt(packet.getString("WSCORE",
                    "0")));
            int score = GameClient.localPlayer.score;
            // Only the shown text uses the adjusted score, which is not stored back. With score
            // 120 and WSCORE 15 on a win the text reads "SCORE: 135(+15)".
            score += (winner != 0 ? wsco : -wsco);
            lastError = String.format(Symbol.intern("SCORE: %d").display, new Object[] { Integer.valueOf(score) });
            // The signed delta is appended only when a winner team was sent and the new score is
            // not zero.
            if (score != 0 && n >= 0) {
                lastError += "(" + ((winner != 0) ? "+" : "-") + wsco + ")";
            }
            if (currentState == 4) {
                finishRound();
            }
            if ((currentState == 0 || currentState == 2) && GameState.fadeLevel == 0.0F) {
                onAction(11); menuIndex = 0;
            }
            adFlag = false;
        } else if (s.equals("M")) {
            String result = GameClient.localPlayer.getRaw("MSG");
            int m = GameClient.localPlayer.getIntOrZero("ERR");
            String h = packet.getString("HINT", "");
            String link = packet.getString("LINK", "");
            String favs = packet.getString("FAVLIST", "");
            if (link.length() > 0) {
                linkShown = false; pendingLink = link;
            }
            if (h.equals("TAGEXISTS")) {
                fighterTag = ""; gamerPassword = ""; gamerIdLabels[0].display = "";
            } else if (h.equals("UPDATE")) {
                linkShown = false;
                // An update hint shows the latest link as message 100, or message 16 when there is
                // no link.
                if ((pendingLink = GameClient.latestUrl).length() > 0) {
                    m = 100;
                } else
                    m = 16;
            }
            // A favourites list takes precedence over the message. Error 11 in state 17 re-enters
            // the connect mode without a message.
            if (favs.length() > 0) {
                GameClient.localPlayer.favorites = favs; updateFavourite();
            } else if (m == 11 && GameState.stateCode == 17) {
                enterMode(GameClient.connectMode);
            } else {
                showMessage(Symbol.intern(result).display, 500, m);
            }
        } else if (s.equals("W")) {
            String cap = packet.getString("CAPT", "");
            if (cap.length() > 0) {
                showNameEntry(Symbol.intern("ENTER THE TEXT YOU SEE:").display, "", 4,
                        10); GameState.captchaTexture = graphics.loadTexture(cap, true, 0);
            } else {
                Hud.showMessage(
                        Symbol.intern("Can't register to server!").display,
                        500, 15);
                Hud.playSound(32);
            }
        } else if (s.equals("I")) {
            // Only lastKeyCode 2 takes the profile path. Code 5 is set by requestLogin, so this
            // reply goes to the login handler. Any other code parks the packet in pendingCache for
            // action 27.
            if (lastKeyCode > 1 && lastKeyCode < 3) {
                onProfileInfo(packet); lastKeyCode = 0;
            } else if (lastKeyCode == 5) {
                onLoginInfo(packet);
            } else {
                pendingCache = packet; onAction(27);
            }
        } else if (s.equals("D")) {
            if (imageCache.size > 0) {
                if (pendingReplay == null) {
                    int goodCount = 0;
                    // The cache holds back-to-back replay blocks that are read until its offset
                    // reaches its size. Only blocks in the same version bucket that addReplay
                    // accepts (returns 0) are counted.
                    while (imageCache.offset < imageCache.size) {
                        PackedBlock rpy = new PackedBlock();
                        rpy.load(imageCache);
                        if (rpy.sameBucket(GameClient.versionNumber)
                                && addReplay(rpy, true) == 0) {
                            goodCount++;
                        }
                    }
                    if (goodCount > 0) {
                        Hud.showQuestion(goodCount > 1 ? String
                                .format(
                                        Symbol
                                                .intern("%d Replays downloaded.\rWatch now?").display,
                                        new Object[] { Integer.valueOf(goodCount) })
                                : Symbol
                                        .intern(
                                                "Download Complete\rWatch this replay now?").display,
                                1200, 0, 0);
                    } else {
                        Hud.showMessage(
                                Symbol
                                        .intern("No New Replay Found!").display,
                                500, 0);

                    }
                    Hud.playSound(28); return;
                } else {
                    pendingReplay.load(imageCache);
                    // With a single pending replay, loadReplay gets null when addReplay rejects
                    // it.
                    loadReplay(31, addReplay(pendingReplay, true) == 0 ? pendingReplay : null);
                }
            } else {
                Hud.showMessage(
                        Symbol
                                .intern("This gamer didn't upload\ra replay yet!").display,
                        500, 0);
                Hud.playSound(32);
            }
        } else if (s.equals("U")) {
            String msg = Symbol.intern("Upload Complete").display;
            int hint = 0;
            if (GameState.stateCode == 24576) {
                hint = 1901;
            } else if (isMode(11)) {
                hint = 1701;
            }
            Hud.showMessage(msg, 500, hint);
            Hud.playSound(28);
        }
    }

    private static void setUnlockButtonEnabled(boolean enabled) {
        // When enabled, the custom text is cleared. When disabled, it reads "Unlock" once the
        // achievement is unlocked and "Locked" otherwise.
        colorEditItem.state = enabled ? 0 : -1; colorEditItem.text = enabled ? null
                : Achievement.cedit.unlocked ? Symbol.intern("Unlock").display
                        : Symbol.intern("Locked").display;
    }

    private static void showPreview(boolean visible, int index) {
        Sprite.setFont(backgroundName, 0);
        Sprite s = Sprite.initSprite(0, 0, 0, 512, 256, 160, 80, 0, 0);
        s.drawMode = index;
        if (visible) {
            Sprite
                    .reuseSprite(
                            0,
                            "SetAlpha(1) :L1 Q If state(1) >>L1 ( SetAlpha(-0.05) Q)20 ...");
            Bounds bounds = Sprite.sprites[0].anchors[0];
            // The anchor gets the current offsets and a fixed 1024 by 1024 extent.
            bounds.left = offsetX; bounds.top = offsetY; bounds.right = 1024.0F;
            bounds.bottom = 1024.0F;

        }
    }

    /**
     * Reads six signed bytes from offset 7. Most are hundredths, so 50 gives 0.5. The fifth is 1
     * plus 0.03 per unit, so 10 gives 1.3.
     */
    public static void decodeScalesFromBytes(float[] out, byte[] bytes) {
        out[0] = bytes[7] * 0.01F; out[1] = bytes[8] * 0.01F; out[2] = bytes[9] * 0.01F;
        out[3] = bytes[10] * 0.01F; out[4] = 1.0F + bytes[11] * 0.03F; out[5] = bytes[12] * 0.01F;
    }

    /**
     * Same scaling as decodeScalesFromBytes, taken from scale[0..5].
     */
    private static void decodeScalesFromInts(float[] out, int[] scale) {
        out[0] = scale[0] * 0.01F; out[1] = scale[1] * 0.01F; out[2] = scale[2] * 0.01F;
        out[3] = scale[3] * 0.01F; out[4] = 1.0F + scale[4] * 0.03F; out[5] = scale[5] * 0.01F;
    }

    public static void applyScales(int[] scale) {
        if (scale == null) {
            Renderer.spareVector = null;
        } else {
            decodeScalesFromInts(scratchScale, scale);
            // spareVector shares the scratch array, so the next call overwrites values the
            // renderer already holds.
            Renderer.spareVector = scratchScale;
        }
    }

    static boolean beginTurn(int goal, int team, int side) {
        boolean i = false;
        if (GameClient.gameState > 0 && GameClient.localPlayer.team == team) {
            // Turn message for the server, sent only by the local team while online. Byte 1 stays
            // 0, and bytes 6 to 11 stay 0 unless a goal is set.
            byte[] buf = new byte[12];
            buf[0] = (byte) goal; buf[2] = (byte) players[team].mode;
            buf[3] = (byte) GameState.powerIndex[team]; buf[4] = (byte) players[team].killCount;
            buf[5] = (byte) players[team].goalId;
            if (players[team].goalId > 0) {
                // goalId is 1-based in frameData, so goal 1 reads row 0.
                int[] data = GameState.frameData[goal][players[team].goalId - 1];
                buf[6] = (byte) data[0]; buf[7] = (byte) data[1];
                buf[8] = (byte) data[2]; buf[9] = (byte) data[3];
                buf[10] = (byte) data[4]; buf[11] = (byte) data[5];
            }
            GameClient.send(1,
                    buf, -1);
        }
        if (GameClient.gameState > 0 &&
                GameState.fighterIds[team] == GameClient.localPlayer.fighterId) {
            PlayerSession session = side == GameClient.localPlayer.team ? GameClient.localPlayer
                    : GameClient.remotePlayer;
            session.powerId = GameState.powerIndex[team];
            session.goalId = players[team].goalId;
        }
        if (GameState.inputFlags == 0 || team == enemyIndex || GameClient.gameState > 0) {
            playSound(goal + 44);
        }
        // Offline, the player's own picks in state 17 are saved so they can be restored later.
        if (GameState.inputFlags == 0 && GameState.stateCode == 17 && team == playerIndex) {
            GameState.savedGoal = players[team].goalId;
            GameState.savedAction = players[team].killCount;
            GameState.savedFighter = GameState.fighterIds[team];
            GameState.savedPower = GameState.powerIndex[team];
        } else if (GameState.stateCode == 17 && bossFight
                && team == enemyIndex) {
            // In a boss fight the enemy's kill count is drawn from 1 up to that fighter's entry in
            // fighterNames.
            players[enemyIndex].killCount = Hud.randomBetween(1, fighterNames[GameState.fighterIds[team]]);
        }
        // Each team owns track sprites 40+2*team and the one after it, plus sprite 44+team.
        Sprite.activate((team * 2) + 40);
        Sprite.activate(44 + team);
        fighterSlots[team] = 1;
        Sprite letter = Sprite.reuseSprite(
                activeButton = team * 10 + 10 + goal,
                new StringBuffer(
                        "X0 A").append(attackOffsets[goal][0]).append(" Y").append(
                        attackOffsets[goal][1]).append(
                        "SetAlpha(1)"
                                + " SetColor2(FFFFFFFF) SetBlend(2)"
                                + " (SetBlendFac(-0.025) Q)40"
                                + " SetBlend(0)"
                                + " :L1 Q If state(1) >>L1 (A-6 Q)50 ...")
                        .toString());
        letter.drawMode = formatComboText(team, players[team].killCount); letter.clipMask = GameState.tintColors[team];
        Hud.playSound(25);
        idleTimer = -1; cursorY[team] = 0;

        // Only a side above 0 gets a glow on the first track.
        Sprite.sprites[(team * 2) + 40].glowAlpha = side > 0 ? 0.45F : 0.0F;
        Sprite.sprites[(team * 2) + 40 + 1].glowAlpha = 0.0F;
        if (team == 0) {
            // Only team 0 records its side. The later check on firstSide reads it back.
            firstSide = side;
        }
        if (GameState.stateCode == 24576 && comboOnline) {
            GameState.randomFighter = Hud.randomBetween(0, rankTable.count - 1);
            Scene.prepare();
            onAction(28); fighterSlots[0] = 0; fighterSlots[1] = 0;
        } else if (GameState.stateCode == 1041) {
            showNameEntry(
                    buildNamePrompt("Enter Your Fighter's Name:",
                            nameTemplates[goal]),
                    fighterTag, 4, 15);
        } else if (GameState.stateCode == 2048) {
            Sprite.activate(30); Sprite.activate(31);
            Sprite.activate(32); Sprite.activate(33);
            int[] codes = colorPalettes[GameState.fighterIds[playerIndex]];
            // Fighter 4 uses a wider offset, 240 instead of 230.
            int w = (GameState.fighterIds[playerIndex] == 4) ? 240
                    : 230;
            Sprite.setFont("coloredit0", 1000);
            Sprite.initSprite(2, codes[0], codes[1], codes[2], codes[3],
                    codes[2] / 2, codes[3] / 2, 9, 5120);
            Sprite
                    .reuseSprite(
                            2,
                            new StringBuffer(
                                    "X0"
                                            + " A-80 Y").append(w).append(
                                            " (Q)5"
                                                    + " (A+26 IP0Q)10"
                                                    + " :L1 IP0Q If state(1) >>L1 (A-30 IP0Q)10"
                                                    + " ... ").toString());
            Sprite.setFont("coloredit1", 1000);
            Sprite.initSprite(3, codes[0] / 2, codes[1] / 2, codes[2] / 2,
                    codes[3] / 2, codes[2] / 2, codes[3] / 2, 9, 1);
            Sprite
                    .reuseSprite(
                            3,
                            new StringBuffer(
                                    "X0"
                                            + " A-80 Y").append(w).append(
                                            " (Q)5"
                                                    + " (A+26 IP0Q)10"
                                                    + " :L1 IP0Q If state(1) >>L1 (A-30 IP0Q)10"
                                                    + " ... ").toString());
            Sprite.sprites[34].lines[0] = Symbol.intern("EDIT COLOR").display; updateFighterInfo(team, false);
            openColorEdit(playerIndex);
        } else if (fighterSlots[0] == 1 && fighterSlots[1] == 1) {
            Sprite.sprites[34].lines[0] = Symbol.intern("POWER SELECT").display;
            Sprite.sprites[34].offsets[1] = 0.0F;
            if (GameState.fighterIds[0] == GameState.fighterIds[1] &&
                    GameState.powerIndex[0] == GameState.powerIndex[1]) {
                int[] list = powerLists[GameState.fighterIds[0]];
                // When both sides pick the same fighter and power, the second side steps to the
                // next power and wraps. With 3 powers, power 2 becomes 0.
                GameState.powerIndex[1] = (GameState.powerIndex[0] + 1) %
                powerCounts[GameState.fighterIds[0]];
                Sprite.sprites[GameState.fighterIds[1] + 20].drawMode =
                        list[GameState.powerIndex[1]];
            }
            for (int j = 0; j < 2; j++) {
                setupTrackItem(j * 2 + 40, false);
                setupTrackItem(j * 2 + 40 + 1, false);
                if (GameClient.gameState > 0
                        && j != GameClient.localPlayer.team) {
                    // Online, the other team's tracks are hidden, so only the local team's info is
                    // refreshed.
                    Sprite.sprites[j * 2 + 40].state = -1;
                    Sprite.sprites[j * 2 + 40 + 1].state = -1;
                } else if (Renderer.musicEnabled || Renderer.chatEnabled
                        || side == 0 || firstSide == 0
                        || GameClient.gameState != 0) {
                    if (!(((GameState.stateCode & 16) != 0) && j == enemyIndex)) {
                        updateFighterInfo(j, false);
                    }
                }
            }
            if (GameClient.gameState > 0) {
                // An online match starts a 15000 countdown. Offline the timer stays at -1, as set
                // above.
                idleTimer = 15000;
            }
            return i;
        } else if ((GameState.stateCode & 16) != 0) {
            int opponent = team ^ 1;
            if ((GameState.stateCode & 1) != 0) {
                int bits = countBits(GameState.inputFlags);
                int k = Hud.randomRange(0, 9);
                if (bits < 9) {
                    // pick a random fighter that is not taken, not locked and not slot 8
                    while ((GameState.inputFlags & (1 << k)) != 0
                            || slotLocked[k] < 0 || k == 8) {
                        k = Hud.randomRange(0, 9);
                    }
                } else
                    k = 8;
                phase = 1; GameState.fighterIds[opponent] = k;
                setPlayerSlotUi(opponent); i = false;
            } else
                i = true;
            Sprite infoSel = Sprite.reuseSprite(45, (String) null);
            infoSel.priority = -1; infoSel.glowAlpha = 0.45F;
            return i;
        }
        return i;
    }
}

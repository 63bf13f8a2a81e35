/*
 * Drives the computer-controlled fighter and the combo-trial tutorial by setting key bits in
 * Renderer.pressedMask for one side at a time. For trials, startScript loads an entry of a string
 * table. The check hooks call countComboHit when a landed move matches the current step, and after
 * the last step countComboHit hands over to restartCombo. For the CPU, runBehaviorTick runs once
 * per tick: it plays a space-separated script from setScript, feeds notation queued by queueScript
 * one key at a time, or runs the stepState machine whose current state is TextGrid.gapSize. Most
 * helpers take no player argument and act on the static state grid and Game.currentPlayer, so
 * callers set both before using them.
 */
package game;

import app.archive.StringTable;
import app.archive.Symbol;
import app.client.GameClient;

/**
 * Extends Game, so the unqualified currentPlayer in evaluateCondition is the same field as
 * Game.currentPlayer. Every field here is static, so one AI context is shared by both sides and
 * must be pointed at the right fighter before each use.
 */
public final class AiBehavior extends Game {
    /**
     * The grid that the parameterless helpers read and write. countComboHit and startScript point
     * it at player one's grid, tryScriptStep at its argument's grid, and runBehaviorTick at the
     * ticking fighter's grid. After a stepState pass runBehaviorTick sets it to null, so any later
     * helper needs it set again first.
     */
    static TextGrid state;
    /**
     * ownBody and opponentBody are actors[0] of the ticking fighter and its opponent, set at the
     * start of runBehaviorTick. target is the node the reacting states answer; isTargetValid drops
     * it once it has no text or stops moving. currentTarget is the projectile or opponent body
     * that state 7 is already answering, and while it is set state 7 chooses no new reply.
     */
    static Node ownBody, opponentBody, target, currentTarget;
    /**
     * pendingText stays null unless the entry's flags contain '\''. In that case startScript
     * stores the last command in it instead of making that command a step. hasPendingText decides
     * in restartCombo whether a finished trial replays or moves on to the next entry.
     * currentMoveName holds the enemy script of the last step startScript read, or null when that
     * step has none.
     */
    public static String pendingText, currentMoveName;
    public static boolean hasPendingText;
    /**
     * TRAINING_MODE is read only in the demo branch of runBehaviorTick. There it stops the
     * endFrame-driven presses and makes the demo timer restart at 0 instead of 99.
     */
    static boolean overrideEnabled, TRAINING_MODE;
    static String overrideA, overrideB;

    /**
     * Shared split buffers. scriptParts receives the '|' and '/' pieces that startScript splits
     * and the '|' pieces that tryScriptStep splits, so each split overwrites the previous results.
     * startScript therefore copies the HUD parts to Layout.queue before reusing scriptParts for
     * step fields. scriptCommands holds up to 16 ';' fields of a trial entry.
     */
    static String[] scriptParts, scriptCommands;

    static {
        AiBehavior.scriptParts = new String[64];
        AiBehavior.scriptCommands = new String[16];
    }

    /**
     * Per-step data of the loaded trial, indexed by step number from 0. moveTags is matched
     * against an actor's hint. moveKinds is the character code that begins the step's first field
     * and is compared with TextGrid.height. moveHits is the number of hits needed, at least 1, and
     * moveNames is the label text. The sixteen slots bound the number of steps.
     */
    public static String[] moveTags;
    public static int[] moveKinds, moveHits;
    public static String[] moveNames;
    /**
     * restartCombo loads the entry after this one when a trial finishes without pending text.
     */
    public static int lastMoveIndex;
    /**
     * Two notation strings per stage, indexed by fighter.stage. decideAction queues one of the
     * pair at random when its move-group scan finds nothing usable.
     */
    static final String[][] fallbackMoves;
    /**
     * attackWeights[row][startY] gives three weights for pickWeightedIndex, with row 1 when
     * bufferLength is above 0. In state 7, result 1 enters state 5, result 2 queues a page move or
     * enters state 6, and result 0 does neither. State 6 also compares a random value with the
     * first weight. With row 0 and startY 0 ({60, 15, 5}), a draw below 60 gives 0, below 75 gives
     * 1 and anything else gives 2, so the last weight is never read.
     */
    static final int[][][] attackWeights;
    /**
     * attackBuckets[row][startY] has four weights for chooseAttack. Results 0 to 2 pick a group
     * inside a moveGroups column, and 3 means no attack. With {33, 33, 33, 0} the running sums are
     * 33, 66 and 99, so a draw of 99 or more still yields 3 even though its weight is 0.
     */
    static final int[][][] attackBuckets;
    /**
     * Notation for move numbers 16 to 27, read at index move - 16 by chooseAttack. runBehaviorTick
     * also reads it for act names whose stateNames index is 16 to 22. Entries 0 to 3 and 8 to 11
     * are single buttons, and 4 to 7 wrap a button inside a held '2'.
     */
    static final String[] actNames;
    /**
     * Behaviour scripts per stage for tryScriptStep, with steps separated by '|' and cells by ';'.
     * A first cell of walk, wait, waitfor, act, if or repeat names a command. Any other row is a
     * choice list from which runBehaviorTick picks one cell at random, and a cell "gN" parses
     * script N of the same stage, counted from 1. Scripts starting with "if" are tried when flagE
     * is set and no rows are queued; chooseAttack picks only from the others.
     */
    static final String[][] behaviorScripts;
    static String[] reactionScripts;
    /**
     * moveTiming[textEnabled ? 1 : 0][startY] is a {min, max} range for the ticks queueScript
     * waits before feeding a string longer than three characters. With text off and startY 1 the
     * wait is 8 to 16 ticks.
     */
    static final int[][][] moveTiming;
    /**
     * Seven values per stage. Entries 0 to 3 give the moveGroups column chosen when the opponent
     * is close and idle, nearer than entry 5, farther than entry 6, or in between. Entry 4 is the
     * column for state 4's airborne attack. For stage 0, a distance of 100 is neither below 50 nor
     * above 170, so entry 2 is used and the column is 1.
     */
    static final int[][] moveFrames;
    /**
     * moveGroups[stage][column][group] lists candidate move numbers. Negative numbers select
     * reactionScripts, 16 to 27 select actNames, and 28 to 32 are the checked special slots. Other
     * numbers are looked up as Card.count among the fighter's pages. Some columns carry a fourth
     * group, which state 7 indexes by the opponent body's hp; decideAction scans group 2 of the
     * current column.
     */
    static final int[][][][] moveGroups;
    static final int[][] moveWeights;
    private static final String[] commandNames;

    static {
        AiBehavior.moveTags = new String[16];
        AiBehavior.moveKinds = new int[16];
        AiBehavior.moveHits = new int[16];
        AiBehavior.moveNames = new String[16];
        // -1 marks that no trial entry has been loaded, so the first restart would load entry 0.
        AiBehavior.lastMoveIndex = -1;
        fallbackMoves = new String[][] { { "46B", "C" }, { "26A", "26C" }, { "26A", "24C" }, { "22A", "22A" }, { "46B", "46A" }, { "26C", "8" }, { "28A", "26C" }, { "26A", "26A" }, { "22B", "22A" }, { "22B", "22C" } };
        attackWeights = new int[][][] { { { 60, 15, 5 }, { 35, 45, 20 }, { 10, 50, 40 }, { 1, 49, 50 }, { 1, 40, 59 } }, { { 50, 25, 5 }, { 30, 50, 20 }, { 5, 45, 50 }, { 1, 39, 60 }, { 1, 24, 74 } } };
        attackBuckets = new int[][][] { { { 40, 25, 5, 30 }, { 40, 25, 25, 20 }, { 35, 25, 30, 10 }, { 33, 33, 33, 0 }, { 33, 33, 33, 0 } }, { { 50, 20, 10, 20 }, { 25, 30, 35, 10 }, { 20, 20, 60, 0 }, { 10, 10, 80, 0 }, { 3, 3, 95, 0 } } };
        actNames = new String[] { "A", "B", "C", "D", "2+A+A-2-", "2+B+B-2-", "2+C+C-2-", "2+D+D-2-", "A", "B", "C", "D" };
        behaviorScripts = new String[][] { { "walk;40|6+D+D-6-", "act;D_SL|repeat;[1,2]|g1", "act;D_K|repeat;[1,3]|g1", "2+D+D-2-|act;SL|22A", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26B;26D;22A;44;g1;g3" }, { "walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|g1", "act;D_K|repeat;[1,3]|26A;26B", "2+D+D-2-|6+C+C-6-|act;D_SL|act;BS", "act;D_SL|repeat;[1,2]|act;SL|26A;8 #12 26A", "act;D_SL|repeat;[1,2]|act;SL|g1", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26B;44;46A;46B;g1;g2;g3;g4;g5;g6" }, { "walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|walk;40|6+D+D-6-", "act;D_BS|repeat;[1,3]", "2+D+D-2-|act;D_K|act;D_SL|26A", "act;D_SL|act;D_K|repeat;[1,3]|g4;66", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|46A;26A;24C;44;426C;g1;g2;g4" }, { "walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|g1", "act;D_SL|repeat;[1,3]|44", "2+D+D-2-|act;D_K|act;K|22B", "walk;40|act;D_SL|22B|6A|act;SL|22B|g4", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|22A;22B;24C;44;26B;44;g1;g2;g3;g4" }, { "walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]", "act;D_SL|repeat;[1,2]", "2+D+D-2-|act;D_SL|repeat;[1,3]", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|24A;24B;46A;44;44;g1;g2" }, { "act;D_K|repeat;[1,3]|44", "act;D_SL|repeat;[1,3]", "act;SL|act;D_K|act;SL|act;D_K|act;SL|act;D_K|act;SL|walk;40|6+D+D-6-", "2+D+D-2-|act;D_K|act;SL|walk;40|6+D+D-6-", "if;ai.fell|walk;[135,195]|waitfor;ai.canbehit|22A;22C;44;44;g1;g3" }, { "act;D_K|repeat;[1,3]|walk;40|6+D+D-6-", "act;D_SL|repeat;[1,3]", "2+D+D-2-|act;D_K|act;D_SL|26A|act;D_K|act;D_SL|26B;g1;26D", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26A;26B;28A;24C;26C;g1" }, { "walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|g1", "act;D_SL|repeat;[1,3]", "2+D+D-2-|act;D_K|act;D_SL|26A|act;BS", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|24C;46C;462A;462B;44;46C;66;g1;g2;g3" }, { "walk;40|6+D+D-6-", "act;D_K|repeat;[1,2]|g1", "act;D_SL|repeat;[1,2]|BS", "act;SL|repeat;[1,2]|D_BS", "22B|repeat;[1,2]|46A", "2+D+D-2-|act;D_SL|26C;26A|22A;22B", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|22B;22B;62A;44;44;g1;g2;g3;g4;g5" }, { "walk;40|6+D+D-6-", "act;D_K|repeat;[1,3]|g1", "act;D_K|repeat;[1,3]|26A;26B", "2+D+D-2-|6+C+C-6-|act;D_SL|act;BS", "act;D_SL|repeat;[1,2]|act;SL|26A;8 #12 26A", "act;D_SL|repeat;[1,2]|act;SL|g1", "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26B;22B;26A;44;24A;46C;24A;g1;g3;g4" } };
        // Reaction scripts chosen by negative move numbers: -1 selects entry 0 and -7 selects
        // entry 6. Entries without '|' are queued as notation. Entries with '|' go through
        // tryScriptStep and take effect only if their leading condition holds.
        AiBehavior.reactionScripts = new String[] { "8 #12 26A", "if;ai.p2|8 #18 26D", "if;ai.p1|8 #18 24D", "84 #18 B", "8 #12 26A", "8 #15 26B", "8 #24 26B" };
        moveTiming = new int[][][] { { { 16, 20 }, { 8, 16 }, { 4, 8 }, { 0, 1 }, { 0, 1 } }, { { 25, 30 }, { 16, 24 }, { 8, 15 }, { 0, 7 }, { 0, 1 } } };
        moveFrames = new int[][] { { 0, 0, 1, 1, 2, 50, 170 }, { 0, 0, 1, 1, 2, 50, 180 }, { 0, 1, 2, 2, 3, 50, 180 }, { 0, 0, 1, 1, 2, 50, 180 }, { 0, 1, 2, 2, 3, 50, 180 }, { 0, 0, 1, 2, 3, 50, 190 }, { 0, 0, 1, 1, 2, 50, 180 }, { 0, 0, 1, 1, 2, 50, 180 }, { 0, 0, 1, 1, 2, 50, 150 }, { 0, 0, 1, 1, 2, 50, 180 } };
        moveGroups = new int[][][][] { { { { 70, 21, 20, 17, 16, 70, 40 }, { 33, 37, 40 }, { 28, 30, 31, 32 } },
                { { 7, 34, 35, 38, 39, 40 }, { 34, 35, 38, 39, 40, 34, 35, 40 }, { 40, 29, 31, 32 } }, { { 24 }, { 25 }, { 25 } } },
                { { { 70, 21, 20, 17, 16, 18, 70, 22, 40 }, { -1, 33, 34, 34, 35, 37, 38, 40 }, { 28, 29, 30, 31, 32 } },
                { { 7, 34, 34, 34, 35 }, { 34, 34, 35 }, { 28, 31 } }, { { 25 }, { 36 }, { 36 } } },
                { { { 70 }, { 37 }, { 28, 30, 32 } }, { { 70, 21, 18, 20, 17, 16, 70, 22 }, { 33, 34, 35 }, { 28, 30, 31 } },
                { { 7, 36, 38, 36, 38 }, { 36, 38 }, { 30, 31, -2 } }, { { 25 }, { 36 }, { 29 } } },
                { { { 70, 21, 18, 20, 17, 16, 70, 22, 37 }, { 33, 33, 37, 36 }, { 28, 29, 30, 31, 32 } },
                { { 7, 34, 35, 36 }, { 34, 35, 36 }, { 36, 28, 32 } }, { { 25, 26, 24 }, { 35, 26 }, { 35, 24 } } },
                { { { 70 }, { 37, 37, 38 }, { 38, 28, 29, 30, 31, 32 }, { 35, 36, 35 } },
                { { 70, 21, 20, 18, 17, 16, 70, 18, 22 }, { 33, 34, 34, 38, 38 }, { 38, 29, 30, 31, 32 }, { 35, 36, 35 } },
                { { 7, 33 }, { 33 }, { 31, 32 }, { 35, 36, 35 } }, { { 25, 24, 26 }, { 37 }, { 37 } } },
                { { { 70, 21, 20, 18, 17, 16, 70, 18, 22 }, { 37, 38 }, { 28, 29, 30, 31, 32 } },
                { { 7, 33 }, { 33, 34, 35, 37, 36 }, { 28, 30, 31, 32 } },
                { { 7, 33, -4 }, { 33, 34, 35, -4, 36, -4 }, { 28, 30, 31, 32 } }, { { 24, 25, 26 }, { 25 }, { 25 } } },
                { { { 70, 21, 18, 20, 17, 16, 70, 22, 22 }, { 35, 36, 39, 39 }, { 28, 29, 30, 31, 32 } },
                { { 7, 35, 33, 40 }, { 35, 33, 40, 39 }, { 30, 31, 32 } }, { { 25, 33, 34, 34 }, { 26, 34, 38, 37 }, { 24, 34, 33 } } },
                { { { 70, 21, 18, 20, 17, 16, 70, 22, 22 }, { 33, 34, 37, 41 }, { 29, 30, -3, 32 } },
                { { 7, 35, 34 }, { 34, 35, 36, 37, 41, 39 }, { 30, 31, -3, 32 } }, { { 25 }, { 26 }, { 28 } } },
                { { { 70, 21, 18, 20, 17, 16, 37, 22, 37 }, { 37, 37, 38 }, { 28, 29, 30, 31, 32 } },
                { { 39, 36, 36 }, { 36, 38, 39 }, { 31, 29 } }, { { 25, 24 }, { 24, 25 }, { 25, 24 } } },
                { { { 70, 21, 20, 17, 16, 18, 70, 22 }, { -4, 33, 34, 37, 38, 39, -4, 39 }, { 28, 29, 30, 31, 32 } },
                { { 7, 7, -5, -6 }, { 34, 38, 39, -5 }, { 30, 31 } }, { { 25, 24 }, { 26, 25 }, { 36, 39 } } } };
        moveWeights = new int[][] { { 1, 0, 3 }, { 4, 7, 3 }, { 0, 3, 3 }, { 2, 4, 3 }, { 1, 6, 3 }, { 7, 2, 3 }, { 8, 8, 3 } };
        commandNames = new String[] { "null", "wait", "walkto", "waitfor", "jump", "guard", "block", "idle", "walk", "dash" };
    }

    /**
     * Draws a value with GameLoader.randomRange(0, 100) and returns the first index, up to the
     * second-to-last, whose running sum of weights exceeds the draw. The final index takes any
     * remainder and its own weight is never read, so a table need not add up to 100. For {10, 50,
     * 40}, a draw of 55 passes 10, falls below 60 and returns 1.
     */
    private static int pickWeightedIndex(final int[] table) {
        int i = 0;
        final int rand = GameLoader.randomRange(0, 100);
        int sum = 0;
        while (i < table.length - 1) {
            sum += table[i];
            if (rand < sum) {
                return i;
            }
            ++i;
        }
        return table.length - 1;
    }

    /**
     * Counts one hit of the current trial step on player one's grid. width is the step index (-1
     * before the first step), originX is the hits landed and originY the hits needed. When originX
     * reaches originY the step advances. After the last step the trial restarts, unless frameLimit
     * is still below marker, which reopens the last step and resets deathCount.
     */
    private static void countComboHit() {
        // Once width has reached maxSlots, further hits go to Arena.showGreat.
        if ((AiBehavior.state = Game.players[Billing.playerIndex].textGrid).width < Layout.maxSlots) {
            // Both values are read before the counters change. prevIndex is the step whose label
            // gets rewritten, and finishedKind is the kind of the step that may be completed now.
            final int prevIndex = AiBehavior.state.width;
            final int finishedKind = AiBehavior.state.height;
            // Setup call from startScript, where width is -1: the step-0 counters are loaded
            // without counting a hit.
            if (prevIndex < 0) {
                AiBehavior.state.originY = moveHits[0];
                AiBehavior.state.originX = 0;
                AiBehavior.state.width = 0;
            }
            else {
                // With originY 3, the first two calls only rewrite the label to "(1/3)" and
                // "(2/3)" and set the flash. The third call reaches 3/3 and moves on.
                AiBehavior.state.originX++;
                if (AiBehavior.state.originX >= AiBehavior.state.originY) {
                    AiBehavior.state.width++;
                    // When the last step is reopened, width goes back with no hits counted and
                    // deathCount is cleared. The method then returns before the kind and tag are
                    // reloaded and before the meter is drawn.
                    if (AiBehavior.state.width == Layout.maxSlots) {
                        if (Game.players[Billing.playerIndex].frameLimit < AiBehavior.state.marker) {
                            AiBehavior.state.originX = 0;
                            AiBehavior.state.width--;
                            Game.players[Billing.playerIndex].deathCount = 0;
                            return;
                        }
                        if (AiBehavior.state.originY > 1) {
                            Layout.labels[prevIndex] = AiBehavior.moveNames[prevIndex] + " (" + AiBehavior.state.originX + "/" + AiBehavior.state.originY + ")";
                        }
                        restartCombo();
                    }
                    else {
                        if (AiBehavior.state.originY > 1) {
                            Layout.labels[prevIndex] = AiBehavior.moveNames[prevIndex] + " (" + AiBehavior.state.originX + "/" + AiBehavior.state.originY + ")";
                        }
                        // Loads the next step's hit target and passes 24 to
                        // GameLoader.setCurrentIndex.
                        AiBehavior.state.originY = moveHits[AiBehavior.state.width];
                        AiBehavior.state.originX = 0;
                        GameLoader.setCurrentIndex(24);
                    }
                    // finishedKind holds the finished step's kind, and kind 45 leaves the
                    // meter unchanged.
                    if (finishedKind != 45) {
                        Layout.drawMeter(-0.125f);
                    }
                }
                else {
                    // The step is not done yet: a multi-hit step's label shows the progress, and
                    // flashTimer is set to 20.
                    if (AiBehavior.state.originY > 1) {
                        Layout.labels[prevIndex] = AiBehavior.moveNames[prevIndex] + " (" + AiBehavior.state.originX + "/" + AiBehavior.state.originY + ")";
                    }
                    Layout.flashTimer = 20;
                }
            }
            // After any change the grid mirrors the step now in width. Its kind goes into height
            // and its tag into title, which checkComboHit and the other hooks compare against, and
            // the HUD highlights that step.
            final int currentMoveIndex = AiBehavior.state.width;
            AiBehavior.state.height = AiBehavior.moveKinds[currentMoveIndex];
            AiBehavior.state.title = AiBehavior.moveTags[currentMoveIndex];
            Layout.highlightIndex = currentMoveIndex;
        }
        else {
            Arena.showGreat();
        }
    }

    /**
     * Zeroes Renderer's five per-player input arrays at index n and switches 0 to 8 of that
     * player. Switches past index 8 are left as they are.
     */
    static void clearInput(final int n) {
        Renderer.pressedMask[n] = 0;
        Renderer.currentInput[n] = 0;
        Renderer.previousInput[n] = 0;
        Renderer.changedInput[n] = 0;
        Renderer.pendingAction[n] = 0;
        for (int i = 0; i <= 8; ++i) {
            Game.players[n].switches[i] = false;
        }
    }

    /**
     * Loads entry entryIndex of table tableIndex as a combo trial. Entries are pairs: values[2i]
     * holds the '|'-separated HUD queue and values[2i+1] the ';'-separated commands. A table with
     * count 10 has entries 0 to 4. An index past the end goes to Arena.showGreat, and an
     * empty table does nothing.
     */
    public static void startScript(final int tableIndex, final int entryIndex) {
        final StringBuffer line = new StringBuffer();
        final StringTable stringTable = Game.textSet.tables[tableIndex];
        // An empty table does nothing. An entryIndex at or past count / 2 means the table is used
        // up and leads to Arena.showGreat below.
        if (stringTable.count > 0) {
            if (entryIndex < stringTable.count / 2) {
                // The odd value of the pair is the ';' command list. Its first field is the title,
                // or the setup flags when that field is short.
                final String s = Game.textSet.tables[tableIndex].values[entryIndex * 2 + 1];
                int first = 1;
                // With a flag field and a trailing pending-text field both present, the number of
                // steps is commandCount - 3.
                int commandCount = GameLoader.splitChar(AiBehavior.scriptCommands, s, ';');
                Layout.replayFlag = 0;
                Layout.trainingTitle = AiBehavior.scriptCommands[0];
                // Both sides are reset before the flags can change them: lives 0 and mode 1 for
                // both players, and Game.player's choice, heal, ultimate and bar values set to 1,
                // 1, 0 and 3.
                Arena.setFighterFrame(Game.players[Billing.playerIndex], 0);
                Game.players[0].lives = 0;
                Game.players[1].lives = 0;
                Game.players[0].mode = 1;
                Game.players[1].mode = 1;
                Game.player.pendingChoice = 1;
                Game.player.autoHeal = 1;
                Game.player.ultimate = 0;
                Game.player.powerBars = 3;
                // The even value of the pair is the HUD queue, which is terminated with null after
                // its last part.
                final int partCount = GameLoader.splitChar(AiBehavior.scriptParts, Game.textSet.tables[tableIndex].values[entryIndex * 2], '|');
                for (int i = 0; i < partCount; ++i) {
                    Layout.queue[i] = AiBehavior.scriptParts[i];
                }
                Layout.queue[partCount] = null;
                Layout.currentText = AiBehavior.scriptParts[0];
                // One command is the title, so maxSlots starts at commandCount - 1. For
                // "C2;Title;a;b;c", commandCount is 5. The flag field lowers maxSlots to 3 and
                // sets first to 2, so steps 0 to 2 are read from commands 2 to 4.
                Layout.maxSlots = commandCount - 1;
                Layout.queueIndex = 0;
                Layout.highlightIndex = 0;
                Layout.scale = 1.0f;
                buildMenu(Layout.queue, partCount);
                Game.inputMode = 0;
                // These resets run before applyComboFlags so that the flag string can override them.
                AiBehavior.state = Game.players[Billing.playerIndex].textGrid;
                AiBehavior.state.marker = 0;
                AiBehavior.state.frameCount = 0;
                AiBehavior.state.cursorIndex = 0;
                AiBehavior.state.scrollY = 0;
                clearInput(Billing.playerIndex);
                // Clearing pendingText here means the check after applyComboFlags reacts only to a
                // '\'' flag in this entry.
                AiBehavior.pendingText = null;
                AiBehavior.hasPendingText = false;
                // a short first command holds setup flags instead of a move
                if (AiBehavior.scriptCommands[0].length() < 8 && AiBehavior.scriptCommands[0].charAt(0) < '\u007f' && AiBehavior.scriptCommands[0].charAt(0) != '~') {
                    first = 2;
                    --Layout.maxSlots;
                    Layout.trainingTitle = AiBehavior.scriptCommands[1];
                    applyComboFlags(AiBehavior.scriptCommands[0]);
                }
                // pendingText is non-null only when applyComboFlags saw '\''. The last command is
                // then kept as the pending text and removed from both the step count and the loop
                // below.
                if (AiBehavior.pendingText != null) {
                    AiBehavior.pendingText = AiBehavior.scriptCommands[commandCount - 1];
                    --Layout.maxSlots;
                    --commandCount;
                }
                // Marker 12 appends a second title line built from the format looked up through
                // Symbol.intern, such as "(12 HITS)".
                if (AiBehavior.state.marker > 0) {
                    final String trainingTitle = Layout.trainingTitle;
                    Layout.trainingTitle = trainingTitle + "\r(" + String.format(Symbol.intern("%d HITS)").display, Integer.valueOf(AiBehavior.state.marker));
                }
                AiBehavior.lastMoveIndex = entryIndex;
                // width -1 makes the countComboHit call at the end set up step 0 without counting a
                // hit.
                AiBehavior.state.width = -1;
                Layout.cursorX = 50.0f;
                Layout.cursorShift = 50.0f;
                // Each step command has '/' fields. Field 0 is a kind character followed by the
                // name, and field 1 is the notation. With more than three fields, field 2 is the
                // hit count and field 3 the tag; otherwise field 2 is the tag and the count is 1.
                // A fifth field is a script for the enemy.
                for (int k = first; k < commandCount; ++k) {
                    final int fieldCount = GameLoader.splitChar(AiBehavior.scriptParts, AiBehavior.scriptCommands[k], '/');
                    Layout.labelsAlt[k - first] = AiBehavior.scriptParts[1];
                    line.setLength(0);
                    // mirror the directions for the other side
                    for (int l = 0; l < AiBehavior.scriptParts[1].length(); ++l) {
                        char c = AiBehavior.scriptParts[1].charAt(l);
                        switch (c) {
                            case '1':
                                c = '3';
                                break;
                            case '3':
                                c = '1';
                                break;
                            case '4':
                                c = '6';
                                break;
                            case '6':
                                c = '4';
                                break;
                            case '7':
                                c = '9';
                                break;
                            case '9':
                                c = '7';
                                break;
                            default:
                                break;
                        }
                        line.append(c);
                    }
                    // labelsAlt keeps the notation as written and labelsDefault gets the mirrored
                    // one. "236A" becomes "214A": 1 and 3, 4 and 6, and 7 and 9 swap, while 2, 8
                    // and letters stay.
                    Layout.labelsDefault[k - first] = line.toString();
                    int hits;
                    if (fieldCount > 3) {
                        hits = Integer.parseInt(AiBehavior.scriptParts[2]);
                    }
                    else {
                        hits = 1;
                    }
                    // A count of 0 is stored as 1, because countComboHit advances once originX
                    // reaches originY. The label below uses the raw count, so 0 and 1 both show no
                    // counter.
                    AiBehavior.moveHits[k - first] = ((hits == 0) ? 1 : hits);
                    AiBehavior.moveNames[k - first] = AiBehavior.scriptParts[0].substring(1);
                    AiBehavior.moveKinds[k - first] = AiBehavior.scriptParts[0].charAt(0);
                    AiBehavior.moveTags[k - first] = ((fieldCount > 3) ? AiBehavior.scriptParts[3] : AiBehavior.scriptParts[2]);
                    // The enemy's script is cleared for every step. Only a step with a fifth field
                    // starts a new one through setScript and sets the enemy's lives to 0, so the
                    // final step alone decides whether the enemy is left running a script.
                    Game.players[Billing.enemyIndex].textGrid.frameCount = 0;
                    if (fieldCount > 4) {
                        setScript(Game.players[Billing.enemyIndex], AiBehavior.scriptParts[4]);
                        Game.players[Billing.enemyIndex].lives = 0;
                        AiBehavior.currentMoveName = AiBehavior.scriptParts[4];
                    }
                    else {
                        AiBehavior.currentMoveName = null;
                    }
                    Layout.labels[k - first] = String.valueOf(AiBehavior.scriptParts[0].substring(1)) + ((hits > 1) ? (" (0/" + hits + ")") : "");
                    // Column widths are the widest name in the tutorial font and the widest
                    // notation in the symbol font, each scaled by 0.3 and never below the 50 set
                    // before the loop.
                    GameLoader.platform.selectSprite(Billing.fontTutorial);
                    final float labelWidth = GameLoader.platform.measureText(Layout.labels[k - first]) * 0.3f;
                    if (labelWidth > Layout.cursorX) {
                        Layout.cursorX = labelWidth;
                    }
                    GameLoader.platform.selectSprite(Billing.fontSymbols);
                    final float notationWidth = GameLoader.platform.measureText(AiBehavior.scriptParts[1]) * 0.3f;
                    if (notationWidth > Layout.cursorShift) {
                        Layout.cursorShift = notationWidth;
                    }
                }
                // countComboHit then sees width -1 and loads step 0 without counting a hit.
                setStatusText("", 1000, 0);
                countComboHit();
                return;
            }
            Arena.showGreat();
        }
    }

    /**
     * Applies only to player one when buttonState is 512. While the current step's kind is 45 or
     * 66, each call sends the trial back to step 0 through initCombo, so progress on those steps
     * is lost.
     */
    static final void checkCounterAttack(final PlayerState playerState) {
        if (playerState.mapWidth == Billing.playerIndex && Game.player.buttonState == 512 && (playerState.textGrid.height == 45 || playerState.textGrid.height == 66)) {
            initCombo(playerState);
        }
    }

    /**
     * Counts a hit for player one when buttonState is 512, the step's kind equals n and
     * actors[0].hint equals the step's tag. A mismatch in any of these leaves the counters
     * untouched.
     */
    static final void checkComboHit(final PlayerState playerState, final int n) {
        if (playerState.mapWidth == Billing.playerIndex && Game.player.buttonState == 512 && playerState.textGrid.height == n && playerState.actors[0].hint.equals(playerState.textGrid.title)) {
            countComboHit();
        }
    }

    /**
     * Resets the AI grid of a fighter with lives above 0 to decision state 7, with no rows queued
     * and nothing locked. The hitCount range shrinks by 20 per difficulty level, so startY 2 gives
     * 80 to 120 ticks. startIndex is rerolled to 0, 1 or 2; chooseAttack reads it to pick which
     * special slot may be used. The closing loop releases keys 1 to 8, since clearBlockFlag
     * ignores 0.
     */
    static final void setupIdleAction(final PlayerState currentPlayer, final PlayerState playerState) {
        if (currentPlayer.lives > 0) {
            // Set first because queueScript and clearBlockFlag act on Game.currentPlayer, not on
            // the argument.
            Game.currentPlayer = currentPlayer;
            currentPlayer.textGrid.gapSize = 7;
            currentPlayer.textGrid.hitCount = GameLoader.randomRange(120 - currentPlayer.textGrid.startY * 20, 160 - currentPlayer.textGrid.startY * 20);
            currentPlayer.textGrid.lineIndex = 0;
            currentPlayer.textGrid.flagH = false;
            currentPlayer.textGrid.startIndex = GameLoader.randomRange(0, 2);
            currentPlayer.textGrid.label = null;
            currentPlayer.textGrid.isLocked = false;
            currentPlayer.textGrid.rowCount = 0;
            // "4268D" is queued only when every check passes: fadeAlpha below a draw of 1 to 7,
            // shotCount not 1, the opponent's frameLimit above a draw of 0 to 2, not jumping, and
            // either bufferLength above 1 or the opponent's fadeAlpha below 15.
            if (currentPlayer.fadeAlpha < GameLoader.randomRange(1, 7) && currentPlayer.shotCount != 1 && playerState.frameLimit > GameLoader.randomRange(0, 2) && !currentPlayer.isJumping && (currentPlayer.textGrid.bufferLength > 1 || playerState.fadeAlpha < 15.0f)) {
                queueScript("4268D");
            }
            for (int i = 0; i <= 8; ++i) {
                clearBlockFlag(i);
            }
        }
    }

    /**
     * Splits s on spaces into textGrid.lines and sets frameCount to the token count. This puts
     * runBehaviorTick into its script branch at the first token, with no delay, pause or lock. A
     * null s sets frameCount to 0, which ends any running script, and is not recorded. clearInput
     * uses mapWidth as the input index. A non-null s is stored in TextGrid.labelTable at row stage
     * and column activeCount.
     */
    public static void setScript(final PlayerState playerState, final String s) {
        playerState.textGrid.frameCount = ((s != null) ? GameLoader.splitChar(playerState.textGrid.lines, s, ' ') : 0);
        playerState.textGrid.tickCount = 0;
        playerState.textGrid.delayTicks = 0;
        playerState.textGrid.speedLevel = 0;
        playerState.textGrid.isLocked = false;
        clearInput(playerState.mapWidth);
        if (s != null) {
            TextGrid.labelTable[playerState.stage][TextGrid.activeCount] = s;
        }
    }

    /**
     * Reads training flags. A letter takes one digit, so "C2" sets player one's lives to 2. '#'
     * takes two digits, so "#12" gives marker 12, and '\'' takes one character. charAt(i + 1) is
     * read before the switch, so the string must not end on a character that is not an argument.
     */
    private static void applyComboFlags(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            final int n = s.charAt(i + 1) - 48;
            switch (s.charAt(i)) {
                case '#':
                    AiBehavior.state.marker = n * 10 + s.charAt(i + 2) - 48;
                    i += 2;
                    break;
                // Only the presence of the flag matters: startScript replaces the empty string
                // with the entry's last command. The character after the quote is skipped.
                case '\'':
                    AiBehavior.pendingText = "";
                    ++i;
                    break;
                case 'B':
                    Game.player.powerBars = n;
                    // "B0" also zeroes player one's posX.
                    if (n == 0) {
                        Game.players[Billing.playerIndex].posX = 0.0f;
                    }
                    ++i;
                    break;
                case 'C':
                    Game.players[Billing.playerIndex].lives = n;
                    ++i;
                    break;
                case 'D':
                    AiBehavior.state.scrollY = n;
                    ++i;
                    break;
                case 'H':
                    Game.player.autoHeal = n;
                    ++i;
                    break;
                case 'P':
                    Arena.setFighterFrame(Game.players[Billing.playerIndex], n);
                    ++i;
                    break;
                case 'U':
                    Game.player.ultimate = n;
                    ++i;
                    break;
                case 'Z':
                    // "Z0" gives scale 0.75 and each step adds 0.05, so "Z5" is 1.0 and "Z9" is
                    // 1.2.
                    Layout.scale = n * 0.05f + 0.75f;
                    ++i;
                    break;
                case 'c':
                    Game.players[Billing.enemyIndex].lives = n;
                    ++i;
                    break;
                // An unknown character is skipped alone, so the next character is read as a flag
                // again.
                default:
                    break;
            }
        }
    }

    /**
     * Appends the rows of a '|'-separated script to state.cells starting at lineIndex. Each step
     * becomes one row of its ';' cells followed by an empty string as terminator. A non-null
     * currentPlayer switches state to that player's grid first, and mapWidth 0 rejects the call;
     * with null, the caller must already have set state. It returns false as soon as an "if" step
     * evaluates to 0, and rows already appended stay. rowCount is stored only on success.
     */
    private static boolean tryScriptStep(final String s, final PlayerState currentPlayer, final int rowCount) {
        if (currentPlayer != null) {
            AiBehavior.state = currentPlayer.textGrid;
            if (currentPlayer.mapWidth == 0) {
                return false;
            }
        }
        final int splitChar = GameLoader.splitChar(AiBehavior.scriptParts, s, '|');
        for (int i = 0; i < splitChar; ++i) {
            final int splitChar2 = GameLoader.splitChar(AiBehavior.state.cells[AiBehavior.state.lineIndex], AiBehavior.scriptParts[i], ';');
            if (AiBehavior.state.cells[AiBehavior.state.lineIndex][0].equals("repeat")) {
                // copy the previous command the given number of extra times
                final int repeats = evaluateCondition(AiBehavior.state.cells[AiBehavior.state.lineIndex][1]) - 1;
                // The repeat row itself is not kept: its slot is overwritten by the first copy, or
                // by the next step when the value is 1. A value of 3 puts two copies after the
                // original row.
                for (int r = 0; r < repeats; ++r) {
                    int n;
                    for (n = 0; AiBehavior.state.cells[AiBehavior.state.lineIndex - 1][n].length() > 0; ++n) {
                        AiBehavior.state.cells[AiBehavior.state.lineIndex][n] = AiBehavior.state.cells[AiBehavior.state.lineIndex - 1][n];
                    }
                    AiBehavior.state.cells[AiBehavior.state.lineIndex++][n] = "";
                }
            }
            else if (AiBehavior.state.cells[AiBehavior.state.lineIndex][0].equals("if")) {
                // An "if" row is never kept: whether it passes or fails, lineIndex is not advanced
                // past it, so the next step reuses its slot.
                if (evaluateCondition(AiBehavior.state.cells[AiBehavior.state.lineIndex][1]) == 0) {
                    return false;
                }
            }
            else {
                // Ordinary rows get the empty terminator after their last cell. runBehaviorTick
                // counts cells up to it and reads a row's length by it.
                AiBehavior.state.cells[AiBehavior.state.lineIndex++][splitChar2] = "";
            }
        }
        AiBehavior.state.rowCount = rowCount;
        return true;
    }

    /**
     * Without pending text, the next entry of the tutorial table is loaded; past its end,
     * startScript hands over to Arena.showGreat. With pending text, the same trial restarts on
     * player one.
     */
    private static void restartCombo() {
        if (!AiBehavior.hasPendingText) {
            for (int i = 0; i < 2; ++i) {
                clearInput(i);
            }
            // Clears both sides' inputs and passes 14 to GameLoader.setCurrentIndex before the
            // next entry loads.
            GameLoader.setCurrentIndex(14);
            startScript(Billing.comboIndex, AiBehavior.lastMoveIndex + 1);
            return;
        }
        // The trial replays from step 0 on player one's grid. initCombo does not move state, so
        // the resets below act on the grid countComboHit pointed it at.
        initCombo(Game.players[Billing.playerIndex]);
        AiBehavior.hasPendingText = false;
        AiBehavior.state.frameCount = 0;
        AiBehavior.state.tickCount = 0;
        AiBehavior.state.cursorIndex = 0;
        clearInput(Billing.playerIndex);
    }

    /**
     * Puts playerState's grid back on step 0 of the loaded trial with no hits counted and copies
     * that step's kind and tag for the hooks to match. A multi-hit first step gets its label reset
     * to "(0/n)"; a single-hit step keeps its label.
     */
    public static void initCombo(final PlayerState playerState) {
        playerState.textGrid.width = 0;
        playerState.textGrid.originY = AiBehavior.moveHits[0];
        playerState.textGrid.height = AiBehavior.moveKinds[0];
        playerState.textGrid.title = AiBehavior.moveTags[0];
        playerState.textGrid.originX = 0;
        if (playerState.textGrid.originY > 1) {
            Layout.labels[0] = AiBehavior.moveNames[0] + " (0/" + playerState.textGrid.originY + ")";
        }
        Layout.highlightIndex = 0;
    }

    /**
     * Hit hook for the enemy side. playerState must be the enemy, and the counted player's step
     * must have kind 71, deathCount exactly 1 and an actor hint equal to its tag.
     */
    static final void checkFollowUp(final PlayerState playerState, final PlayerState playerState2) {
        if (playerState.mapWidth == Billing.enemyIndex && Game.player.buttonState == 512 && playerState2.actors[0].hint.equals(playerState2.textGrid.title) && playerState2.deathCount == 1 && playerState2.textGrid.height == 71) {
            countComboHit();
        }
    }

    /**
     * Chooses an extra move for a fighter whose lives is 1; other values do nothing. With flagH
     * set and bombs above 0, it only clears flagH and sets isInvincible. Otherwise, at startY 2
     * and up with bombs below 0, or at startY 3 and up with animSpeed 9 or 56, it scans group 2 of
     * the current column and falls back to fallbackMoves. Anything queued sets aimX to 15.
     */
    static final void decideAction(final PlayerState fighter) {
        if (fighter.lives == 1) {
            if (fighter.textGrid.flagH && fighter.bombs > 0) {
                fighter.textGrid.flagH = false;
                fighter.isInvincible = true;
            }
            else if (fighter.textGrid.startY > 1 && (fighter.bombs < 0 || ((fighter.animSpeed == 9 || fighter.animSpeed == 56) && fighter.textGrid.startY > 2))) {
                String script;
                // The scan runs only when bufferLength is above 0. Otherwise script stays null and
                // only the fallback below can queue.
                if (fighter.textGrid.bufferLength > 0) {
                    final int columnCount = fighter.textGrid.columnCount;
                    final int[] array = AiBehavior.moveGroups[fighter.stage][columnCount][2];
                    int step;
                    int end;
                    int i;
                    // walk the move group forwards or backwards at random
                    if (GameLoader.randomRange(0, 1) == 0) {
                        end = array.length;
                        step = 1;
                        i = 0;
                    }
                    else {
                        i = array.length - 1;
                        end = -1;
                        step = -1;
                    }
                    while (true) {
                        found: {
                            if (i != end) {
                                // A move that is not negative, or any move while not isInvincible,
                                // is looked up as a page with that count. No page, a failed
                                // appearance rule, an unequipped slot or a slot without enough
                                // posX moves on to the next entry.
                                final int move = array[i];
                                if (move >= 0 || !fighter.isInvincible) {
                                    int j = 0;
                                    while (true) {
                                        Card card;
                                        if (j >= fighter.pageCount) {
                                            card = null;
                                        }
                                        else {
                                            card = fighter.pages[j];
                                            if (card.count != move) {
                                                ++j;
                                                continue;
                                            }
                                        }
                                        // Appearance rule: below posY 20 the card must have no
                                        // outline, and at posY 20 or above it needs an animation
                                        // or an outline. chooseAttack applies the same rule.
                                        if (card != null && ((fighter.actors[0].posY < 20.0f && !card.hasOutline) || (fighter.actors[0].posY >= 20.0f && (card.hasAnimation || card.hasOutline)))) {
                                            // slot is 0 for moves 28 and 29, 1 for 30 and 31, and
                                            // 2 for 32. Slots 0 and 1 need the move to equal
                                            // inventory[slot] + 28 and posX at least velocityX or
                                            // velocityY; slot 2 needs canTaunt. Moves above 32 are
                                            // taken even when their slot test fails.
                                            final int slot = (move - 28) / 2;
                                            if (slot >= 0 && slot < 2 && move != fighter.inventory[slot] + 28) {
                                                break;
                                            }
                                            if ((slot == 0 && fighter.posX >= fighter.velocityX) || (slot == 1 && fighter.posX >= fighter.velocityY) || (slot == 2 && canTaunt(fighter))) {
                                                script = card.textFor(fighter.mode);
                                                break found;
                                            }
                                            if (move > 32) {
                                                script = card.textFor(fighter.mode);
                                                break found;
                                            }
                                        }
                                        break;
                                    }
                                    i += step;
                                    continue;
                                }
                                // A negative move while isInvincible picks reactionScripts[-move -
                                // 1]. A conditional entry is parsed into rows and leaves script
                                // empty, so nothing is queued from it here and the fallback check
                                // still runs.
                                script = AiBehavior.reactionScripts[-move - 1];
                                if (script.indexOf("|") >= 0) {
                                    if (!tryScriptStep(script, null, 0)) {
                                        i += step;
                                        continue;
                                    }
                                    script = "";
                                }
                            }
                            else {
                                // The end of the group was reached without finding a usable move.
                                script = null;
                            }
                        }
                        // Only a script containing 'D' is queued; any other result counts as not
                        // found and leads to the fallback check.
                        if (script != null && script.length() > 0 && script.contains("D")) {
                            queueScript(script);
                            fighter.aimX = 15.0f;
                            break;
                        }
                        script = null;
                        break;
                    }
                }
                else {
                    script = null;
                }
                // With buttonState 1041 and report.place 0, minLevel is 2 or 3 at random,
                // otherwise 1. It raises the startY the fallback needs when bufferLength is 0.
                final int minLevel = (Game.player.buttonState == 1041 && Game.player.report.place == 0) ? (GameLoader.randomRange(0, 1) + 2) : 1;
                // The fallback also needs a draw from 0 to 99 below 65, or startY above 3, and a
                // distance under 100.
                if (script == null && (GameLoader.randomRange(0, 99) < 65 || fighter.textGrid.startY > 3) && fighter.textGrid.angleValue < 100.0f && (fighter.textGrid.bufferLength > 0 || fighter.textGrid.startY > minLevel)) {
                    // fallbackMoves has ten rows, so stage must be below 10. An empty entry queues
                    // nothing.
                    final String fallback = fallbackMoves[fighter.stage][GameLoader.randomRange(0, 1)];
                    if (fallback.length() > 0) {
                        queueScript(fallback);
                        fighter.aimX = 15.0f;
                    }
                }
            }
        }
    }

    /**
     * Hit hook for the enemy side keyed on the enemy's stats.owner. The owner's hint must equal
     * playerState2's tag and playerState2.deathCount must be at most 1. The step kind must be 42
     * or 45, or 49 with stats.isGrounded set.
     */
    static final void checkCounterPosition(final PlayerState playerState, final PlayerState playerState2) {
        if (playerState.mapWidth == Billing.enemyIndex && Game.player.buttonState == 512 && playerState.stats.owner != null && playerState.stats.owner.hint.equals(playerState2.textGrid.title) && playerState2.deathCount <= 1 && (playerState2.textGrid.height == 42 || playerState2.textGrid.height == 45 || (playerState2.textGrid.height == 49 && playerState.stats.isGrounded))) {
            countComboHit();
        }
    }

    /**
     * Returns false only while target is set, still has text and moves with positive speedX. In
     * every other case target ends up null and the result is true, which callers read as "no live
     * target to react to".
     */
    private static boolean isTargetValid() {
        boolean b = true;
        if (AiBehavior.target != null) {
            if (AiBehavior.target.text != null && !(AiBehavior.target.transform.speedX <= 0.0f)) {
                b = false;
            }
            else {
                AiBehavior.target = null;
            }
        }
        return b;
    }

    /**
     * Returns "5" or "6" at about even odds. In state 7 a one-character reply like this becomes a
     * state number through enterState.
     */
    private static String randomLowBlock() {
        return String.valueOf(GameLoader.randomRange(0, 100) < 50 ? 5 : 6);
    }

    /**
     * Key n is bit n - 1 of Game.currentPlayer's pressedMask, so key 4 is bit value 8. An n of 0
     * or below is ignored, so a key field holding 0 releases nothing.
     */
    private static final void clearBlockFlag(final int n) {
        if (n > 0) {
            Renderer.pressedMask[Game.currentPlayer.mapWidth] &= ~(1 << n - 1);
        }
    }

    /**
     * Clears the fighter's AI grid to state 7 with no rows, no buffer and no script, and sets
     * hitCount to 60 to 100. It then sets startY from buttonState: 17 and 1041 derive it as
     * described below, 256 gives 2, 512 gives 1, and any other mode uses Game.player.difficulty.
     * startY indexes the five-row tables in this class, so it must stay within 0 to 4.
     */
    static final void resetActorAi(final PlayerState playerState) {
        playerState.textGrid.gapSize = 7;
        playerState.textGrid.hitCount = GameLoader.randomRange(60, 100);
        playerState.textGrid.lineIndex = 0;
        playerState.textGrid.isLocked = false;
        playerState.textGrid.bufferLength = 0;
        playerState.textGrid.cursorIndex = 0;
        playerState.textGrid.frameCount = 0;
        if (Game.player.buttonState == 17) {
            int i = 0;
            // Mode 17 counts the set bits among bits 0 to 8 of trainTicks. Fewer than 2 gives
            // difficulty - 2 plus the count, at least 0. Otherwise it is (count - 2) / 3 +
            // difficulty, at most 4, so 8 bits at difficulty 1 give 3.
            for (int j = 0; j < 9; ++j) {
                if ((Game.player.trainTicks & 1 << j) != 0x0) {
                    ++i;
                }
            }
            if (i < 2) {
                playerState.textGrid.startY = Math.max(i + (Game.player.difficulty - 2), 0);
                return;
            }
            i -= 2;
            playerState.textGrid.startY = Math.min(4, i / 3 + Game.player.difficulty);
            return;
        }
        if (Game.player.buttonState == 256) {
            playerState.textGrid.startY = 2;
        }
        else if (Game.player.buttonState == 1041) {
            // After the first phase, startY is killCount - 1. Before it, startY is report.level per
            // 200 points (per 300 with textEnabled), at most 4. A score of 650 gives 3, or 2 with
            // textEnabled.
            playerState.textGrid.startY = (Game.player.report.place > 0) ? Math.min(4, playerState.killCount - 1) : Math.min(4, Game.player.report.level / (Renderer.textEnabled ? 300 : 200));
        }
        else if (Game.player.buttonState == 512) {
            playerState.textGrid.startY = 1;
        }
        else {
            playerState.textGrid.startY = Game.player.difficulty;
        }
    }

    /**
     * One AI tick for currentPlayer against opponent. Demo play for the non-human side is handled
     * first. Otherwise a running setScript script is advanced, and then any notation queued by
     * queueScript is fed one key per tick. Only when no notation is queued does the fighter's
     * lives value pick a fixed pattern or, for values not listed, the full stepState decision.
     */
    static final void runBehaviorTick(PlayerState currentPlayer, final PlayerState opponent) {
        AiBehavior.ownBody = currentPlayer.actors[0];
        AiBehavior.opponentBody = opponent.actors[0];
        Game.currentPlayer = currentPlayer;
        Game.opponent = opponent;
        AiBehavior.state = currentPlayer.textGrid;
        // Demo branch: the mask is rebuilt from zero on each tick from the fighter's own state,
        // with no scripts and no state machine.
        if (Game.player.demoTimer > 0 && currentPlayer.mapWidth != Billing.playerIndex) {
            Renderer.pressedMask[currentPlayer.mapWidth] = 0;
            if (currentPlayer.width > 0.0f) {
                setBlockFlag(4);
            }
            else if (currentPlayer.animSpeed == 54 && currentPlayer.posX > Game.tune3 && opponent.fadeAlpha > Game.tune43) {
                // animSpeed 54 with posX past tune3 and the opponent's fadeAlpha above tune43
                // presses bossPhase together with keys 1, 2 and 3.
                setBlockFlag(currentPlayer.bossPhase);
                setBlockFlag(1);
                setBlockFlag(2);
                setBlockFlag(3);
            }
            else {
                if (!TRAINING_MODE) {
                    switch (Billing.opponentStateItem.endFrame) {
                        case 1:
                            setBlockFlag(currentPlayer.bossCount);
                            break;
                        case 2:
                            setBlockFlag(currentPlayer.questStage);
                            break;
                        case 3:
                            if ((currentPlayer.tileX & 0x1F) == 0x19) {
                                setBlockFlag(2);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The demo timer counts on only from 101 and only while the replay has nothing
                // unread. From 101 it needs 79 ticks to reach 180, after which it drops to 99, or
                // to 0 under TRAINING_MODE, and the match resets.
                if (Game.player.demoTimer >= 101 && !GameClient.replay.hasUnread()) {
                    ++Game.player.demoTimer;
                    if (Game.player.demoTimer >= 180) {
                        Game.player.demoTimer = (!TRAINING_MODE ? 99 : 0);
                        Arena.resetMatch(true);
                    }
                }
            }
        }
        else {
            // Script branch. speedLevel is set to 1 by every key command and makes the next tick
            // return at once, so each press stays in the mask for two ticks before the next line
            // is read.
            if (AiBehavior.state.frameCount > 0) {
                if (AiBehavior.state.speedLevel > 0) {
                    AiBehavior.state.speedLevel--;
                    return;
                }
                // b means "read the next line this tick". By default that requires no queued
                // notation and isInvincible; the delay modes below override it.
                boolean b = AiBehavior.state.label == null && currentPlayer.isInvincible;
                // cursorIndex, set by an "H" line, adds presses on every tick. Mode 1 presses key
                // 4 while height is positive, mode 2 while width is positive, and modes 3 and 4
                // press combinations when their state checks pass. Mode 4 first releases a lone
                // key 1 or 2 and waits a tick instead of pressing on top of it.
                switch (AiBehavior.state.cursorIndex) {
                    case 1:
                        if (currentPlayer.height > 0.0f) {
                            setBlockFlag(4);
                        }
                        break;
                    case 2:
                        if (currentPlayer.width > 0.0f) {
                            setBlockFlag(4);
                        }
                        break;
                    case 3:
                        if (currentPlayer.animSpeed == 54 && currentPlayer.bombs < 0 && !currentPlayer.isJumping && currentPlayer.level == 1 && currentPlayer.stats.owner.animSpeed == 0 && currentPlayer.textGrid.label == null) {
                            setBlockFlag(1);
                            setBlockFlag(2);
                            setBlockFlag(4);
                            setBlockFlag(currentPlayer.bossPhase);
                            currentPlayer.textGrid.endY = 0;
                            currentPlayer.textGrid.endX = 0;
                        }
                        break;
                    case 4:
                        if (currentPlayer.animSpeed != 15 && currentPlayer.animSpeed != 9 && AiBehavior.ownBody.transform.speedX == 0.0f && AiBehavior.ownBody.posY == 10.0f && currentPlayer.cameraX > 10 && currentPlayer.posX >= Game.tune3 && currentPlayer.bombs > 0 && currentPlayer.respawnTimer == 0 && opponent.animSpeed != 52) {
                            if ((Renderer.pressedMask[currentPlayer.mapWidth] & 0x3) != 0x0 && (Renderer.pressedMask[currentPlayer.mapWidth] & 0x3) != 0x3) {
                                Renderer.pressedMask[currentPlayer.mapWidth] &= ~3;
                                break;
                            }
                            setBlockFlag(1);
                            setBlockFlag(2);
                        }
                        break;
                    default:
                        break;
                }
                // wait conditions set by the previous script command
                if (AiBehavior.state.delayTicks > 0) {
                    // A positive delay from a ".N" line counts down, and the next line is read on
                    // the tick it reaches 0; ".10" waits ten ticks.
                    AiBehavior.state.delayTicks--;
                    b = (AiBehavior.state.delayTicks == 0);
                }
                else if (AiBehavior.state.delayTicks == -1) {
                    // Delay -1, from a ',' line, waits until scoreValue is positive and the own
                    // body's attackPower is 1.
                    if (currentPlayer.scoreValue > 0 && currentPlayer.actors[0].transform.attackPower == 1) {
                        AiBehavior.state.delayTicks = 0;
                        b = true;
                    }
                    else {
                        b = false;
                    }
                }
                else if (AiBehavior.state.delayTicks == -2) {
                    // Delay -2, from a '*' line, waits for a positive armAngle, then presses keys
                    // 1 and 2 and clears previousInput. b stays false, so the next line still
                    // waits one more tick.
                    if (currentPlayer.armAngle > 0.0f) {
                        setBlockFlag(1);
                        setBlockFlag(2);
                        Renderer.previousInput[currentPlayer.mapWidth] = 0;
                        AiBehavior.state.delayTicks = 0;
                    }
                    b = false;
                }
                else if (AiBehavior.state.delayTicks == -3) {
                    // Delay -3, from a '_' line, waits for animSpeed 0 in addition to the default
                    // readiness.
                    if (currentPlayer.animSpeed == 0 && b) {
                        AiBehavior.state.delayTicks = 0;
                    }
                    else {
                        b = false;
                    }
                }
                else if (AiBehavior.state.delayTicks == -11) {
                    // Delay -11, from a '%' line, waits for the opponent body's attackPower 2.
                    // Meanwhile it presses keys against the node findTarget returns: bossCount
                    // when that node's hp is 1, plus key 5 or 6 by the sign of its zOrder.
                    // cursorIndex 5 turns these presses off.
                    if (AiBehavior.opponentBody.transform.attackPower == 2) {
                        AiBehavior.state.delayTicks = 0;
                        b = true;
                    }
                    else if (AiBehavior.state.cursorIndex != 5) {
                        final Node hit = Keyboard.findTarget(currentPlayer, opponent, false);
                        if (hit != null) {
                            if (hit.transform.hp == 1) {
                                setBlockFlag(currentPlayer.bossCount);
                            }
                            setBlockFlag((hit.zOrder < 0) ? 5 : 6);
                        }
                        b = false;
                    }
                    else {
                        b = false;
                    }
                }
                else if (AiBehavior.state.delayTicks == -12) {
                    // Delay -12, from an apostrophe line, waits until the opponent has animSpeed
                    // 3, a pivotY within 4 of 0 and a distance under 140.
                    if (opponent.animSpeed == 3 && Math.abs(AiBehavior.opponentBody.pivotY) < 4.0f && Math.abs(AiBehavior.ownBody.posX - AiBehavior.opponentBody.posX) < 140.0f) {
                        AiBehavior.state.delayTicks = 0;
                        b = true;
                    }
                    else {
                        b = false;
                    }
                }
                else if (AiBehavior.state.delayTicks == -4) {
                    // Delay -4, from a "?N" line. A negative fadeStep waits for the distance to
                    // exceed -fadeStep while pressing bossPhase; a positive one waits for it to
                    // drop below fadeStep while pressing questId. These presses happen only while
                    // isInvincible; once the wait is met, or while not isInvincible, the input is
                    // cleared instead. A fadeStep of 0 keeps b at its default.
                    if (AiBehavior.state.fadeStep < 0) {
                        b = (Math.abs(currentPlayer.actors[0].posX - opponent.actors[0].posX) > -AiBehavior.state.fadeStep);
                        if (!b && currentPlayer.isInvincible) {
                            setBlockFlag(currentPlayer.bossPhase);
                        }
                        else {
                            clearInput(currentPlayer.mapWidth);
                        }
                    }
                    else if (AiBehavior.state.fadeStep > 0) {
                        b = (Math.abs(currentPlayer.actors[0].posX - opponent.actors[0].posX) < AiBehavior.state.fadeStep);
                        if (!b && currentPlayer.isInvincible) {
                            setBlockFlag(currentPlayer.questId);
                        }
                        else {
                            clearInput(currentPlayer.mapWidth);
                        }
                    }
                }
                PlayerState actor = currentPlayer;
                // Each pass clears the actor's mask, previousInput and switches, then reads the
                // next line of currentPlayer's script. Reaching frameCount ends the script,
                // unlocks the grid and clears input.
                while (b) {
                    Renderer.pressedMask[actor.mapWidth] = 0;
                    Renderer.previousInput[actor.mapWidth] = 0;
                    for (int n2 = 0; n2 < actor.switches.length; ++n2) {
                        actor.switches[n2] = false;
                    }
                    if (currentPlayer.textGrid.tickCount >= currentPlayer.textGrid.frameCount) {
                        currentPlayer.textGrid.frameCount = 0;
                        currentPlayer.textGrid.isLocked = false;
                        clearInput(currentPlayer.mapWidth);
                        break;
                    }
                    final String s = currentPlayer.textGrid.lines[currentPlayer.textGrid.tickCount++];
                    // Markers set how the next line waits, and the first match in this order wins:
                    // ".N" a fixed count, then ',', '*', '_', "?N", '%' and the apostrophe. A line
                    // with no marker lets the next line be read on the next ready tick. '+' locks
                    // and '-' unlocks the grid, and '-' wins when both appear.
                    if (s.contains(".")) {
                        AiBehavior.state.delayTicks = Integer.parseInt(s.substring(s.indexOf(46) + 1));
                    }
                    else if (s.contains(",")) {
                        AiBehavior.state.delayTicks = -1;
                    }
                    else if (s.contains("*")) {
                        AiBehavior.state.delayTicks = -2;
                    }
                    else if (s.contains("_")) {
                        AiBehavior.state.delayTicks = -3;
                    }
                    else if (s.contains("?")) {
                        AiBehavior.state.delayTicks = -4;
                        // "?80" at a distance of 50 stores -80, so the wait ends once the fighters
                        // are more than 80 apart. At a distance of 100 it stores 80 and waits
                        // until they are under 80 apart.
                        AiBehavior.state.fadeStep = Integer.parseInt(s.substring(s.indexOf(63) + 1));
                        if (Math.abs(actor.actors[0].posX - opponent.actors[0].posX) < AiBehavior.state.fadeStep) {
                            AiBehavior.state.fadeStep = -AiBehavior.state.fadeStep;
                        }
                    }
                    else if (s.contains("%")) {
                        AiBehavior.state.delayTicks = -11;
                    }
                    else if (s.contains("'")) {
                        AiBehavior.state.delayTicks = -12;
                    }
                    else {
                        AiBehavior.state.delayTicks = 0;
                    }
                    if (s.contains("+")) {
                        AiBehavior.state.isLocked = true;
                    }
                    if (s.contains("-")) {
                        AiBehavior.state.isLocked = false;
                    }
                    // The first character is the command. '0' and '1' retarget later lines in the
                    // same tick to player 0 or 1: presses, delays and pauses go to that player's
                    // mask and grid, while the lines still come from currentPlayer's script.
                    switch (s.charAt(0)) {
                        case '0':
                            actor = Game.players[0];
                            Game.currentPlayer = actor;
                            AiBehavior.state = actor.textGrid;
                            b = true;
                            continue;
                        case '1':
                            actor = Game.players[1];
                            Game.currentPlayer = actor;
                            AiBehavior.state = actor.textGrid;
                            b = true;
                            continue;
                        // '2' presses bossCount, '4' bossPhase, '6' questId and '8' questStage.
                        // '3' presses bossPhase with bossCount, '7' bossPhase with questStage, '9'
                        // questId with questStage, and '5' clears all input. Each of these sets
                        // the two-tick pause.
                        case '2':
                            setBlockFlag(actor.bossCount);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case '3':
                            setBlockFlag(actor.bossPhase);
                            setBlockFlag(actor.bossCount);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case '4':
                            setBlockFlag(actor.bossPhase);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case '5':
                            clearInput(actor.mapWidth);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case '6':
                            setBlockFlag(actor.questId);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case '7':
                            setBlockFlag(actor.bossPhase);
                            setBlockFlag(actor.questStage);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case '8':
                            setBlockFlag(actor.questStage);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case '9':
                            setBlockFlag(actor.questId);
                            setBlockFlag(actor.questStage);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        // '<' and '>' queue "44" and "66" as notation rather than pressing keys,
                        // and set no pause.
                        case '<':
                            queueScript("44");
                            break;
                        case '>':
                            queueScript("66");
                            break;
                        // 'A' to 'D' press keys 1 to 4, 'E' presses keys 1 and 2, and 'F' keys 3
                        // and 4. Lower-case 'a' to 'd' add bossCount to the matching key.
                        case 'A':
                            setBlockFlag(1);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case 'B':
                            setBlockFlag(2);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case 'C':
                            setBlockFlag(3);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case 'D':
                            setBlockFlag(4);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case 'E':
                            setBlockFlag(1);
                            setBlockFlag(2);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case 'F':
                            setBlockFlag(3);
                            setBlockFlag(4);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        // "H" plus a digit sets cursorIndex. "H0" also ends the script, clears
                        // input, puts the opponent's trial back on step 0 and clears
                        // hasPendingText.
                        case 'H':
                            AiBehavior.state.cursorIndex = s.charAt(1) - 48;
                            if (AiBehavior.state.cursorIndex == 0) {
                                AiBehavior.state.frameCount = 0;
                                clearInput(actor.mapWidth);
                                initCombo(opponent);
                                AiBehavior.hasPendingText = false;
                            }
                            break;
                        // "Pn" uses page n + 27, so "P1" is page 28. With pending text and a
                        // positive scrollY its notation is queued; otherwise Arena.changeAction
                        // runs it directly. "Sn" queues page n + 32 with every 'E' turned into 'A'
                        // for 's' or 'B' for 'S'.
                        case 'P':
                        case 'p':
                            if (AiBehavior.hasPendingText && AiBehavior.state.scrollY > 0) {
                                queueScript(actor.getPageText(s.charAt(1) + 28 - 49));
                                break;
                            }
                            Arena.changeAction(actor, s.charAt(1) + 28 - 49, true);
                            break;
                        case 'S':
                        case 's':
                            queueScript(actor.getPageText(s.charAt(1) + 33 - 49).replace('E', (s.charAt(0) == 's') ? 'A' : 'B'));
                            break;
                        // 'V' and 'W' set the actor's switch at index questId and press key 3 or
                        // key 1.
                        case 'V':
                        case 'v':
                            actor.switches[actor.questId] = true;
                            setBlockFlag(3);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case 'W':
                        case 'w':
                            actor.switches[actor.questId] = true;
                            setBlockFlag(1);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        // "Z" plus 0 to 3 sets posX to 0, velocityX, velocityY or gravity.
                        // velocityX and velocityY are the values the slot-0 and slot-1 checks
                        // compare posX against.
                        case 'Z':
                            switch (s.charAt(1)) {
                                case '0':
                                    actor.posX = 0.0f;
                                    break;
                                case '1':
                                    actor.posX = actor.velocityX;
                                    break;
                                case '2':
                                    actor.posX = actor.velocityY;
                                    break;
                                case '3':
                                    actor.posX = actor.gravity;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // '^' restarts the script at its first line, which makes it loop.
                        case '^':
                            AiBehavior.state.tickCount = 0;
                            break;
                        case 'a':
                            setBlockFlag(actor.bossCount);
                            setBlockFlag(1);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case 'b':
                            setBlockFlag(actor.bossCount);
                            setBlockFlag(2);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case 'c':
                            setBlockFlag(actor.bossCount);
                            setBlockFlag(3);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        case 'd':
                            setBlockFlag(actor.bossCount);
                            setBlockFlag(4);
                            AiBehavior.state.speedLevel = 1;
                            break;
                        default:
                            break;
                    }
                    // Every command except '0' and '1' ends the reading for this tick.
                    b = false;
                }
                // With no notation queued the tick ends here. Otherwise the notation is fed below
                // in the same tick, for the actor that the last '0' or '1' line selected.
                if (AiBehavior.state.label == null) {
                    return;
                }
                currentPlayer = actor;
            }
            if (AiBehavior.state.label != null) {
                // feed the queued input sequence one key at a time
                if (AiBehavior.state.endY > 0) {
                    if (AiBehavior.state.scrollX > 0) {
                        AiBehavior.state.scrollX--;
                    }
                    else {
                        clearBlockFlag(AiBehavior.state.endY);
                        AiBehavior.state.endY = 0;
                    }
                }
                else if (AiBehavior.state.endX > 0) {
                    // endX is an idle wait set by "#N" or by queueScript. It counts down only on
                    // ticks where the body's width is 0 or less, and the mask stays cleared
                    // meanwhile.
                    if (currentPlayer.actors[0].width <= 0.0f) {
                        AiBehavior.state.endX--;
                    }
                    Renderer.pressedMask[currentPlayer.mapWidth] = 0;
                }
                else {
                    if (AiBehavior.state.label.length() != 0) {
                        char c = AiBehavior.state.label.charAt(0);
                        int n = 1;
                        while (c == ' ') {
                            c = AiBehavior.state.label.charAt(n);
                            ++n;
                        }
                        // "#N " waits N - 1 ticks before the rest. In "8 #12 26A", 8 is fed, then
                        // the tick that reads "#12" is followed by 11 idle ticks, and then 2, 6
                        // and A are fed.
                        if (c == '#') {
                            int n2;
                            for (n2 = n; AiBehavior.state.label.charAt(n2) != ' '; ++n2) {}
                            AiBehavior.state.endX = Integer.parseInt(AiBehavior.state.label.substring(n, n2)) - 1;
                            ++n2;
                            AiBehavior.state.label = AiBehavior.state.label.substring(n2);
                            return;
                        }
                        AiBehavior.state.label = AiBehavior.state.label.substring(n);
                        final int indexOfNotation = Keyboard.indexOfNotation(currentPlayer, c);
                        // The flagG format pairs each key with a sign. "6+D+D-6-" presses 6,
                        // presses D, releases D and releases 6, one step per tick, so keys can
                        // overlap.
                        if (AiBehavior.state.flagG) {
                            if (AiBehavior.state.label == null) {
                                clearBlockFlag(indexOfNotation);
                                return;
                            }
                            if (AiBehavior.state.label.charAt(0) == '+') {
                                setBlockFlag(indexOfNotation);
                            }
                            else {
                                clearBlockFlag(indexOfNotation);
                            }
                            AiBehavior.state.label = AiBehavior.state.label.substring(1);
                            if (AiBehavior.state.label.length() == 0) {
                                AiBehavior.state.label = null;
                            }
                            return;
                        }
                        // Plain notation holds each key for scrollX and releases it before the
                        // next key is read.
                        setBlockFlag(indexOfNotation);
                        AiBehavior.state.endY = indexOfNotation;
                        // With scrollY 0 each key takes one press tick and one release tick, so
                        // "26A" takes six ticks plus one to drop the empty string. The trial flag
                        // "D" sets scrollY.
                        AiBehavior.state.scrollX = AiBehavior.state.scrollY;
                        return;
                    }
                    // The string is used up: the queue empties and any key still recorded in endY
                    // is released.
                    AiBehavior.state.label = null;
                    clearBlockFlag(AiBehavior.state.endY);
                }
            }
            else {
                // lives picks fixed patterns for a fighter with nothing queued. Kinds 3 and 4
                // press nothing new and leave the mask as it is.
                switch (currentPlayer.lives) {
                    // In buttonState 512 the non-human side with lives 0 has its mask cleared on
                    // every tick.
                    case 0:
                        if (Game.player.buttonState == 512 && currentPlayer.mapWidth != Billing.playerIndex) {
                            Renderer.pressedMask[currentPlayer.mapWidth] = 0;
                        }
                        break;
                    case 2:
                    case 5: {
                        // Kind 5 runs on every tick and kind 2 only while shadowX is positive.
                        // Both release keys 1 to 8 and then answer the node findTarget returns,
                        // the same way the '%' delay does.
                        if (!(currentPlayer.shadowX > 0.0f) && currentPlayer.lives != 5) {
                            break;
                        }
                        for (int k = 0; k <= 8; ++k) {
                            clearBlockFlag(k);
                        }
                        // The kind-2 branch runs only while shadowX is positive, and these ticks
                        // use it up by tune40.
                        if (currentPlayer.lives == 2 && opponent.isInvincible && opponent.animSpeed != 59) {
                            currentPlayer.shadowX -= Game.tune40;
                        }
                        final Node hit = Keyboard.findTarget(currentPlayer, opponent, false);
                        if (hit != null) {
                            if (hit.transform.hp == 1) {
                                setBlockFlag(currentPlayer.bossCount);
                            }
                            setBlockFlag((hit.zOrder < 0) ? 5 : 6);
                        }
                        break;
                    }
                    case 3:
                    case 4:
                        break;
                    // Kinds 6 and 7 release keys 1 to 7 and hold questStage or bossCount.
                    case 6:
                        for (int k = 0; k < 8; ++k) {
                            clearBlockFlag(k);
                        }
                        setBlockFlag(currentPlayer.questStage);
                        break;
                    case 7:
                        for (int k = 0; k < 8; ++k) {
                            clearBlockFlag(k);
                        }
                        setBlockFlag(currentPlayer.bossCount);
                        break;
                    // Full decision pass. The flags computed here feed evaluateCondition,
                    // stepState and chooseAttack for this tick.
                    default: {
                        final int[] array = AiBehavior.moveFrames[currentPlayer.stage];
                        // angleValue is the horizontal distance between the two bodies. The rest
                        // of the pass compares it with moveFrames thresholds and script values.
                        AiBehavior.state.angleValue = Math.abs(AiBehavior.ownBody.posX - AiBehavior.opponentBody.posX);
                        AiBehavior.state.isVisible = (AiBehavior.opponentBody.posY > 10.0f && AiBehavior.opponentBody.pivotY > 0.0f);
                        AiBehavior.state.isEnabled = (AiBehavior.opponentBody.posY > 30.0f && AiBehavior.opponentBody.pivotY < 0.0f);
                        // flagD needs the opponent's speedX above spawnY and at most 0, and
                        // roundNumber below 7 - startY, so startY 2 allows rounds below 5. flagA
                        // needs a distance of 45 or less with the opponent at posY 10 and speedX
                        // 0. flagE, set when isInvincible at posY 10, gates most attack choices
                        // below.
                        AiBehavior.state.flagD = AiBehavior.opponentBody.transform.speedX <= 0.0f && AiBehavior.opponentBody.transform.speedX > currentPlayer.spawnY && Game.player.roundNumber < 7 - AiBehavior.state.startY;
                        AiBehavior.state.flagA = (AiBehavior.state.angleValue <= 45.0f && AiBehavior.opponentBody.posY == 10.0f && AiBehavior.opponentBody.transform.speedX == 0.0f);
                        AiBehavior.state.flagB = (AiBehavior.state.angleValue < array[5]);
                        AiBehavior.state.flagC = (AiBehavior.state.angleValue > array[6]);
                        AiBehavior.state.flagE = (currentPlayer.isInvincible && AiBehavior.ownBody.posY == 10.0f);
                        // With buttonState 1041 and report.place 0 or below, bufferLength is
                        // forced to 0, so the row-0 weights apply.
                        if (Game.player.buttonState == 1041 && Game.player.report.place <= 0) {
                            AiBehavior.state.bufferLength = 0;
                        }
                        else {
                            // bufferLength runs from 0 to 2 and selects the row of attackWeights
                            // and attackBuckets. It is 1 when fadeAlpha is below 30 or mode bit
                            // 0x1000 is set. It gains one more when the opponent's exp has reached
                            // pendingChoice and mode bit 0x20 is clear.
                            AiBehavior.state.bufferLength = (!(currentPlayer.fadeAlpha < 30.0f) && (Game.player.buttonState & 0x1000) == 0x0) ? 0 : 1;
                            if (opponent.exp >= Game.player.pendingChoice && (Game.player.buttonState & 0x20) == 0x0) {
                                AiBehavior.state.bufferLength++;
                            }
                        }
                        AiBehavior.state.flagF = opponent.bombs < 0 && AiBehavior.opponentBody.posY < 10.0f;
                        // scaleValue is the opponent's posX or 512 minus it, chosen by the sign of
                        // its zOrder. "ai.wall N" is true while scaleValue is at most N.
                        AiBehavior.state.scaleValue = ((AiBehavior.opponentBody.zOrder > 0) ? AiBehavior.opponentBody.posX : (512.0f - AiBehavior.opponentBody.posX));
                        // For stage 0 ({0, 0, 1, 1, 2, 50, 170}), an idle grounded opponent 30
                        // away gives column 0. A distance of 100 uses entry 2, column 1, and a
                        // distance of 200 sets flagC and uses entry 3, also column 1.
                        AiBehavior.state.columnCount = array[AiBehavior.state.flagA ? 0 : (AiBehavior.state.flagB ? 1 : (AiBehavior.state.flagC ? 3 : 2))];
                        // Conditional scripts are tried in order. The first whose "if" passes
                        // appends its rows and stores k + 1 in rowCount, and the rest are skipped.
                        if (AiBehavior.state.flagE && AiBehavior.state.lineIndex == 0) {
                            for (int k = 0; k < AiBehavior.behaviorScripts[currentPlayer.stage].length; ++k) {
                                final String s2 = AiBehavior.behaviorScripts[currentPlayer.stage][k];
                                if (s2.startsWith("if") && tryScriptStep(s2, null, k + 1)) {
                                    break;
                                }
                            }
                        }
                        // Quick reactions come before any script step. The first that matches
                        // presses its keys and ends the pass without calling stepState, and state
                        // is not cleared on that path. randomRange is 1 to 2 when bufferLength is
                        // set and 1 to 3 otherwise; randomRange2 is 1 to 3. Most of these checks
                        // need startY above 1.
                        final int randomRange = GameLoader.randomRange(1, (AiBehavior.state.bufferLength > 0) ? 2 : 3);
                        final int randomRange2 = GameLoader.randomRange(1, 3);
                        if (AiBehavior.state.startY > randomRange2 - 1 && (currentPlayer.height == randomRange || (currentPlayer.shotCount > 0 && currentPlayer.height > 0.0f))) {
                            setBlockFlag(4);
                            break;
                        }
                        if (currentPlayer.snapX <= 0.0f && currentPlayer.maxSpeed >= randomRange2 && GameLoader.randomRange(1, 4 - AiBehavior.state.bufferLength) == 1 && AiBehavior.state.startY > 1) {
                            setBlockFlag(1);
                            setBlockFlag(2);
                            break;
                        }
                        if (currentPlayer.armAngle == randomRange2 && GameLoader.randomRange(1, 4 - AiBehavior.state.bufferLength) == 1 && AiBehavior.state.startIndex < 2 && AiBehavior.state.startY > 1) {
                            setBlockFlag(1);
                            setBlockFlag(2);
                            break;
                        }
                        if (currentPlayer.shotsLeft > 0 && randomRange2 == 2 && AiBehavior.state.startY > 1) {
                            setBlockFlag(1);
                            setBlockFlag(3);
                            break;
                        }
                        if (currentPlayer.width > 2.0f && currentPlayer.width <= AiBehavior.state.startY + 3 && randomRange2 == 1) {
                            setBlockFlag(4);
                            break;
                        }
                        // The low byte of tileX must be below startY * 64, so at startY 0 this
                        // check never matches.
                        if (currentPlayer.animSpeed == 13 && (currentPlayer.tileX & 0xFF) < AiBehavior.state.startY * 64) {
                            queueScript("46");
                            break;
                        }
                        // Queued rows run only when no wait from an earlier row is active, that
                        // is, with flagH clear. Each pass pops row 0 into array2 and shifts the
                        // remaining rows up.
                        if (AiBehavior.state.lineIndex != 0 && !AiBehavior.state.flagH) {
                            final String[] array2 = new String[16];
                            AiBehavior.state.gapSize = 0;
                            // run queued script commands until one needs waiting
                            while (true) {
                                if (AiBehavior.state.lineIndex > 0) {
                                    int l;
                                    for (l = 0; AiBehavior.state.cells[0][l].length() > 0; ++l) {
                                        array2[l] = AiBehavior.state.cells[0][l];
                                    }
                                    for (int n4 = 0; n4 < AiBehavior.state.lineIndex - 1; ++n4) {
                                        for (int n5 = 0; n5 < AiBehavior.state.cells[0].length; ++n5) {
                                            AiBehavior.state.cells[n4][n5] = AiBehavior.state.cells[n4 + 1][n5];
                                        }
                                    }
                                    AiBehavior.state.lineIndex--;
                                    // "wait;N;key" enters state 1 for N ticks and presses the key
                                    // its notation resolves to when one is given. "waitfor;cond"
                                    // enters state 3, and "walk;D" enters state 2 with target
                                    // distance D. Each sets flagH, so no more rows run until
                                    // stepState clears it.
                                    if (array2[0].equals("wait")) {
                                        AiBehavior.state.gapSize = 1;
                                        AiBehavior.state.hitCount = evaluateCondition(array2[1]);
                                        AiBehavior.state.flagH = true;
                                        if (array2[2].length() > 0) {
                                            setBlockFlag(Keyboard.resolveNotation(Game.currentPlayer, array2[2]));
                                        }
                                        break;
                                    }
                                    if (array2[0].equals("waitfor")) {
                                        AiBehavior.state.gapSize = 3;
                                        AiBehavior.state.caption = array2[1];
                                        AiBehavior.state.flagH = true;
                                        break;
                                    }
                                    // "act;Name" acts only while isInvincible at posY 10. The name
                                    // is looked up in stateNames; indexes 16 to 22 queue
                                    // actNames[index - 16] and set flagH. An unknown name is
                                    // reported through showMessage. When the fighter cannot act
                                    // now, the queue is dropped at the reset below.
                                    if (!array2[0].equals("act")) {
                                        if (array2[0].equals("walk")) {
                                            AiBehavior.state.gapSize = 2;
                                            AiBehavior.state.alphaValue = evaluateCondition(array2[1]);
                                            AiBehavior.state.flagH = true;
                                            break;
                                        }
                                        // Any other row is a choice list, and one cell is picked
                                        // at random. "gN" appends the rows of behaviour script N
                                        // and the loop continues with them. Other cells are queued
                                        // as notation, and the loop goes on only if the next row
                                        // is a wait or waitfor, so that wait starts right after
                                        // the move.
                                        if (!array2[0].equals("if")) {
                                            final String s3 = array2[GameLoader.randomRange(0, l - 1)];
                                            if (s3.charAt(0) == 'g') {
                                                final int groupIndex = Integer.parseInt(s3.substring(1));
                                                tryScriptStep(AiBehavior.behaviorScripts[Game.currentPlayer.stage][groupIndex - 1], Game.currentPlayer, groupIndex);
                                                continue;
                                            }
                                            queueScript(s3);
                                            if (AiBehavior.state.lineIndex != 0 && (AiBehavior.state.cells[0][0].equals("waitfor") || AiBehavior.state.cells[0][0].equals("wait"))) {
                                                continue;
                                            }
                                            break;
                                        }
                                        // A passing "if" row goes on to the next row. A failing
                                        // one drops every remaining row through the reset below.
                                        if (evaluateCondition(array2[1]) != 0) {
                                            continue;
                                        }
                                    }
                                    else if (Game.currentPlayer.isInvincible && Game.currentPlayer.actors[0].posY == 10.0f) {
                                        final int indexOfString = indexOfString(array2[1], stateNames, stateNames.length);
                                        if (indexOfString < 0) {
                                            GameLoader.showMessage("AI invalid act name:" + array2[1]);
                                            break;
                                        }
                                        if (indexOfString >= 16 && indexOfString <= 22) {
                                            queueScript(AiBehavior.actNames[indexOfString - 16]);
                                            AiBehavior.state.flagH = true;
                                        }
                                        break;
                                    }
                                }
                                // Reached when the rows run out, an "if" fails, or an act cannot
                                // run now. The queue is emptied and the fighter returns to state
                                // 7.
                                AiBehavior.state.gapSize = 7;
                                AiBehavior.state.lineIndex = 0;
                                AiBehavior.state.flagH = false;
                                break;
                            }
                        }
                        // stepState runs the current state, which a row above may just have set.
                        // state is then set to null, so nothing may use it until the next call
                        // sets it again.
                        stepState(AiBehavior.state.gapSize);
                        AiBehavior.state = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Evaluates a script value against the state grid and Game.currentPlayer. A leading number is
     * returned as that number. "ai.name" tests give 1 when true and 0 when false, and any other
     * identifier sends the whole string through Integer.parseInt. Unknown ai names give 0, and
     * "cntr" always gives 1.
     */
    private static int evaluateCondition(final String script) {
        int n = 1;
        ScriptEngine.scriptPos = 0;
        ScriptEngine.script = script;
        final String sprite = ScriptEngine.readIdentifier(0);
        if (sprite.length() == 0) {
            n = (int)ScriptEngine.readNumber(0);
        }
        else if (sprite.equals("ai")) {
            // Skips the one character after "ai", then reads the test name and, where a test needs
            // it, its number.
            ++ScriptEngine.scriptPos;
            final String name = ScriptEngine.readToken();
            if (name.equals("fell")) {
                if (!AiBehavior.state.flagF) {
                    n = 0;
                }
            }
            else if (name.equals("canbehit")) {
                if (!AiBehavior.state.flagD) {
                    n = 0;
                }
            }
            else if (name.equals("wall")) {
                if (!(AiBehavior.state.scaleValue <= ScriptEngine.readNumber(0))) {
                    n = 0;
                }
            }
            else if (name.equals("walk")) {
                // "walk N" is true within 10 of N, so N = 60 accepts distances from 50 to 70.
                final int n2 = (int)ScriptEngine.readNumber(0);
                if (!(AiBehavior.state.angleValue >= n2 - 10 && AiBehavior.state.angleValue <= n2 + 10)) {
                    n = 0;
                }
            }
            else if (name.equals("p")) {
                // "p N" tests inventory value N - 1. "p1" is true when slot 0 holds 0 and posX is
                // at least velocityX, or slot 1 holds 0 and posX is at least velocityY.
                final int n3 = (int)ScriptEngine.readNumber(0) - 1;
                if ((currentPlayer.inventory[0] != n3 || !(currentPlayer.posX >= currentPlayer.velocityX)) && (currentPlayer.inventory[1] != n3 || !(currentPlayer.posX >= currentPlayer.velocityY))) {
                    n = 0;
                }
            }
            else if (name.equals("pw")) {
                if (!(currentPlayer.posX >= ScriptEngine.readNumber(0))) {
                    n = 0;
                }
            }
            else if (!name.equals("cntr")) {
                n = 0;
            }
        }
        else {
            n = Integer.parseInt(script);
        }
        return n;
    }

    /**
     * Sets bit n - 1 of Game.currentPlayer's pressedMask, so key 1 is bit value 1. An n of 0 or
     * below is ignored.
     */
    private static final void setBlockFlag(final int n) {
        if (n > 0) {
            Renderer.pressedMask[Game.currentPlayer.mapWidth] |= 1 << n - 1;
        }
    }

    /**
     * Returns "6" for draws below 33, "5" for draws below 66 and s otherwise. The one-character
     * results make state 7 enter state 6 or 5 instead of queueing notation.
     */
    private static String randomizeHitLevel(String s) {
        final int randomRange = GameLoader.randomRange(0, 100);
        if (randomRange < 33) {
            s = String.valueOf(6);
        }
        else if (randomRange < 66) {
            s = String.valueOf(5);
        }
        return s;
    }

    /**
     * Runs one tick of the state held in gapSize and returns true when the state finished or
     * handed over. State 0 follows rows, 1 counts a wait, 2 walks to a distance, 3 waits for a
     * condition, and 4 runs the "8+6+6-8-" approach. States 5 and 6 answer a target, 7 decides,
     * and 8 and 9 move after deciding. States 8 and 9 first run state 7 and stop if it returns
     * true, and states 0 and 5 share the target code after the switch.
     */
    private static boolean stepState(final int n) {
        String s = null;
        switch (n) {
            case 0:
                // State 0 drops all presses. While rows are queued, a wait is pending and
                // animSpeed is 0, it looks for a target, and a cameraX above 20 abandons the rows
                // and returns to state 7.
                Renderer.pressedMask[Game.currentPlayer.mapWidth] = 0;
                if (AiBehavior.state.lineIndex > 0 && AiBehavior.state.flagH && Game.currentPlayer.animSpeed == 0) {
                    if (Game.currentPlayer.cameraX > 20) {
                        AiBehavior.state.flagH = false;
                        AiBehavior.state.lineIndex = 0;
                        AiBehavior.state.gapSize = 7;
                    }
                    AiBehavior.target = Keyboard.findTarget(Game.currentPlayer, Game.opponent, false);
                    break;
                }
                if (Game.currentPlayer.isInvincible && AiBehavior.state.lineIndex == 0) {
                    AiBehavior.state.gapSize = 7;
                }
                return false;
            case 1:
                // State 1 counts hitCount down. At 0 the wait ends, and state 0 lets the next row
                // run.
                if (--AiBehavior.state.hitCount <= 0) {
                    AiBehavior.state.flagH = false;
                    AiBehavior.state.gapSize = 0;
                }
                return false;
            case 2:
                // State 2 walks until the distance is within 5 of alphaValue, pressing questId
                // when farther and bossPhase when nearer. With alphaValue 40, a distance of 60
                // presses questId and a distance of 38 stops the walk. A positive opponent speedX
                // abandons the rows.
                if (AiBehavior.opponentBody.transform.speedX > 0.0f) {
                    AiBehavior.state.flagH = false;
                    AiBehavior.state.gapSize = 7;
                    AiBehavior.state.lineIndex = 0;
                    return false;
                }
                if (AiBehavior.state.angleValue > AiBehavior.state.alphaValue - 5.0f && AiBehavior.state.angleValue < AiBehavior.state.alphaValue + 5.0f) {
                    AiBehavior.state.flagH = false;
                    AiBehavior.state.gapSize = 0;
                    clearBlockFlag(Game.currentPlayer.questId);
                    clearBlockFlag(Game.currentPlayer.bossPhase);
                    return false;
                }
                if (AiBehavior.state.angleValue < AiBehavior.state.alphaValue - 5.0f) {
                    clearBlockFlag(Game.currentPlayer.questId);
                    setBlockFlag(Game.currentPlayer.bossPhase);
                    return false;
                }
                setBlockFlag(Game.currentPlayer.questId);
                clearBlockFlag(Game.currentPlayer.bossPhase);
                return false;
            case 3:
                // State 3 checks the waitfor condition on every tick and returns to row processing
                // once it is non-zero.
                if (evaluateCondition(AiBehavior.state.caption) != 0) {
                    AiBehavior.state.gapSize = 0;
                    AiBehavior.state.flagH = false;
                }
                return false;
            case 4:
                // State 4 presses questId for hitCount ticks, 18 to 21 as set by enterState. Then,
                // if isInvincible and above posY 10, it attacks from moveFrames entry 4's column.
                // Finally it releases keys 5 and 6 and returns to state 7.
                if (AiBehavior.state.hitCount > 0) {
                    AiBehavior.state.hitCount--;
                    setBlockFlag(Game.currentPlayer.questId);
                    return false;
                }
                if (Game.currentPlayer.isInvincible && AiBehavior.ownBody.posY > 10.0f) {
                    chooseAttack(AiBehavior.moveFrames[Game.currentPlayer.stage][4]);
                }
                clearBlockFlag(5);
                clearBlockFlag(6);
                AiBehavior.state.gapSize = 7;
                AiBehavior.state.hitCount = 0;
                return true;
            case 5:
                break;
            case 6:
                // State 6 holds keys 1 and 3, plus bossCount for an hp-1 target, while a live
                // target exists and animSpeed is not 9. At animSpeed 9 it re-enters itself when a
                // draw from 0 to 100 exceeds the first attackWeights entry. Otherwise it releases
                // the keys and returns to state 7.
                if (!isTargetValid() && Game.currentPlayer.animSpeed != 9) {
                    if (AiBehavior.target.transform.hp == 1) {
                        setBlockFlag(1);
                        setBlockFlag(3);
                        setBlockFlag(Game.currentPlayer.bossCount);
                        return false;
                    }
                    setBlockFlag(1);
                    setBlockFlag(3);
                    return false;
                }
                if (Game.currentPlayer.animSpeed == 9 && AiBehavior.target != null && GameLoader.randomRange(0, 100) > AiBehavior.attackWeights[(AiBehavior.state.bufferLength > 0) ? 1 : 0][AiBehavior.state.startY][0]) {
                    enterState(6);
                    return false;
                }
                clearBlockFlag(1);
                clearBlockFlag(3);
                clearBlockFlag(Game.currentPlayer.bossCount);
                AiBehavior.state.gapSize = 7;
                return true;
            case 7: {
                // State 7 first releases keys 8 and 4 and drops currentTarget once that node has
                // no text or has stopped moving.
                clearBlockFlag(8);
                clearBlockFlag(4);
                if (AiBehavior.currentTarget != null && (AiBehavior.currentTarget.text == null || AiBehavior.currentTarget.transform.speedX <= 0.0f)) {
                    AiBehavior.currentTarget = null;
                }
                // Projectile answers need flagE, no currentTarget, and startY above 1 or
                // bufferLength set. A positive startX acts as a cooldown and is counted down here
                // instead.
                if (AiBehavior.state.flagE && AiBehavior.currentTarget == null && (AiBehavior.state.startY > 1 || AiBehavior.state.bufferLength > 0)) {
                    if (AiBehavior.state.startX <= 0) {
                        final PlayerState rival = Game.opponent;
                        int i = 1;
                        Node projectile;
                        // find a live projectile of the opponent
                        while (true) {
                            if (i >= rival.actors.length) {
                                projectile = null;
                                break;
                            }
                            projectile = rival.actors[i];
                            if (projectile.text != null && projectile.isLocked && projectile.transform.speedX > 0.0f) {
                                break;
                            }
                            ++i;
                        }
                        String reply;
                        if (projectile != null) {
                            final float distance = Math.abs(projectile.posX - Game.currentPlayer.actors[0].posX);
                            // The reply depends on which of the two name lists holds the
                            // projectile's nodeName, and then on stage and distance. Stage 4 gives
                            // no reply beyond 170 or 160, which falls through to the body check
                            // below.
                            if ("MagicHigh;MagicAir;HugeBomb;BombFast;BombSlow;IceBolt;".contains(projectile.nodeName)) {
                                AiBehavior.target = projectile;
                                AiBehavior.currentTarget = projectile;
                                switch (Game.currentPlayer.stage) {
                                    case 0:
                                        if (distance < 130.0f) {
                                            reply = randomizeHitLevel("24A");
                                            break;
                                        }
                                        reply = randomizeHitLevel("22B");
                                        break;
                                    case 4:
                                        if (distance < 60.0f) {
                                            reply = randomLowBlock();
                                            break;
                                        }
                                        if (distance < 170.0f) {
                                            reply = "26B";
                                            break;
                                        }
                                        reply = null;
                                        break;
                                    default:
                                        if (distance < 130.0f) {
                                            reply = randomLowBlock();
                                            break;
                                        }
                                        reply = "86 #22 B";
                                        break;
                                }
                            }
                            else if (";MagicLow;SneakBombSlow;SneakBombFast;".contains(projectile.nodeName)) {
                                AiBehavior.target = projectile;
                                AiBehavior.currentTarget = projectile;
                                switch (Game.currentPlayer.stage) {
                                    case 0:
                                        if (distance < 130.0f) {
                                            reply = randomizeHitLevel("86 #19 B");
                                            break;
                                        }
                                        reply = "86";
                                        break;
                                    case 4:
                                        if (distance < 60.0f) {
                                            reply = randomLowBlock();
                                            break;
                                        }
                                        if (distance < 160.0f) {
                                            reply = "26A";
                                            break;
                                        }
                                        reply = null;
                                        break;
                                    default:
                                        if (distance < 130.0f) {
                                            reply = randomLowBlock();
                                            break;
                                        }
                                        reply = "86 #22 B";
                                        break;
                                }
                            }
                            else {
                                reply = null;
                            }
                        }
                        else {
                            reply = null;
                        }
                        // With no reply, the opponent body becomes currentTarget. At hp 1 and
                        // close (flagA or flagB) "2+D+D-2-" is queued. At hp 1 farther away
                        // nothing is queued but the body stays currentTarget, and at any other hp
                        // currentTarget is cleared.
                        if (reply == null || reply.length() == 0) {
                            AiBehavior.currentTarget = Game.opponent.actors[0];
                            switch (Game.opponent.actors[0].transform.hp) {
                                case 1:
                                    if (!AiBehavior.state.flagB && !AiBehavior.state.flagA) {
                                        break;
                                    }
                                    s = "2+D+D-2-";
                                    break;
                                default:
                                    AiBehavior.currentTarget = null;
                                    s = reply;
                                    break;
                            }
                        }
                        else {
                            s = reply;
                        }
                        // A one-character reply is a state number from randomLowBlock or
                        // randomizeHitLevel and is entered as a state. Longer replies are queued
                        // as notation.
                        if (s != null) {
                            if (s.length() == 1) {
                                final int next = s.charAt(0) - '0';
                                s.substring(1);
                                enterState(next);
                            }
                            else {
                                queueScript(s);
                            }
                            return false;
                        }
                    }
                    else {
                        AiBehavior.state.startX--;
                    }
                }
                // Attack choice needs no live target, a node from findTarget, and isInvincible.
                // With row 0 at startY 2 ({10, 50, 40}), draws below 10 give 0, below 60 give 1,
                // and anything else gives 2.
                final Node near = Keyboard.findTarget(Game.currentPlayer, Game.opponent, false);
                if (isTargetValid() && near != null && Game.currentPlayer.isInvincible) {
                    AiBehavior.target = near;
                    final int[][] array = AiBehavior.moveGroups[Game.currentPlayer.stage][AiBehavior.state.columnCount];
                    final boolean hasExtraGroup = array.length > 3 && AiBehavior.state.flagE;
                    int pickWeightedIndex = pickWeightedIndex(AiBehavior.attackWeights[(AiBehavior.state.bufferLength > 0) ? 1 : 0][AiBehavior.state.startY]);
                    // With shots available and startY above 1, a result of 0 is redrawn as 0 or 1,
                    // which can turn it into state 5.
                    if (pickWeightedIndex == 0 && Game.currentPlayer.shotCount > 0 && AiBehavior.state.startY > 1) {
                        pickWeightedIndex = GameLoader.randomRange(0, 1);
                    }
                    if (pickWeightedIndex == 1 && AiBehavior.state.flagE) {
                        enterState(5);
                        return true;
                    }
                    // Result 2 sometimes queues the page from the column's fourth group, indexed
                    // by the opponent body's hp. That takes a draw from 0 to 3 below 2 with
                    // bufferLength set, or below 1 otherwise; otherwise state 6 is entered.
                    if (pickWeightedIndex == 2) {
                        if (hasExtraGroup && AiBehavior.state.flagE && GameLoader.randomRange(0, 3) < ((AiBehavior.state.bufferLength > 0) ? 2 : 1)) {
                            queueScript(Game.currentPlayer.getPageText(array[3][AiBehavior.opponentBody.transform.hp]));
                            return true;
                        }
                        enterState(6);
                        return true;
                    }
                }
                else if (AiBehavior.state.angleValue > 90.0f && AiBehavior.state.angleValue < 140.0f && !Game.opponent.wasPressured && AiBehavior.state.flagE) {
                    // At a distance between 90 and 140, this runs once until the opponent's
                    // wasPressured flag is cleared, and enters state 4 on draws 0 to 2 out of 0 to
                    // 6.
                    Game.opponent.wasPressured = true;
                    if (GameLoader.randomRange(0, 6) < 3) {
                        enterState(4);
                        return true;
                    }
                }
                else {
                    // With a close, idle opponent and flagD, one draw in three queues "6+D+D-6-"
                    // or "4+D+D-4-" at even odds.
                    if (AiBehavior.state.flagA && AiBehavior.state.flagE && AiBehavior.state.flagD && GameLoader.randomRange(0, 2) == 0) {
                        queueScript((GameLoader.randomRange(0, 1) == 0) ? "6+D+D-6-" : "4+D+D-4-");
                        return true;
                    }
                    // chooseAttack runs only while startX is 0 or less. A positive startX is
                    // counted down on flagE ticks instead.
                    if (!Game.opponent.wasPressured && AiBehavior.state.flagD && AiBehavior.ownBody.posY == 10.0f) {
                        if (AiBehavior.state.startX > 0) {
                            if (AiBehavior.state.flagE) {
                                AiBehavior.state.startX--;
                            }
                        }
                        else {
                            chooseAttack(AiBehavior.state.columnCount);
                        }
                    }
                }
                // A path above that entered another state ends the tick here. So does a call from
                // state 8 or 9, which leaves the countdown below to state 7 itself.
                if (AiBehavior.state.gapSize != 7) {
                    return false;
                }
                if (AiBehavior.state.hitCount > 0) {
                    AiBehavior.state.hitCount--;
                    clearBlockFlag(5);
                    clearBlockFlag(6);
                    return false;
                }
                // When hitCount reaches 0, state 8 is picked two times in three and state 9
                // otherwise.
                final int randomRange = GameLoader.randomRange(0, 2);
                enterState(new int[] { 9, 8, 8 }[randomRange]);
                return true;
            }
            case 8:
                // State 8 runs state 7's checks first, and they win if they enter another state.
                // Positive opponent bombs send it back to state 7. Otherwise it presses questId
                // while hitCount lasts and the distance is above 40, then returns to state 7 with
                // a new hitCount.
                if (stepState(7)) {
                    return false;
                }
                if (Game.opponent.bombs > 0) {
                    AiBehavior.state.gapSize = 7;
                    return false;
                }
                if (AiBehavior.state.hitCount > 0 && AiBehavior.state.angleValue > 40.0f) {
                    AiBehavior.state.hitCount--;
                    setBlockFlag(Game.currentPlayer.questId);
                    clearBlockFlag(Game.currentPlayer.bossPhase);
                    return false;
                }
                AiBehavior.state.gapSize = 7;
                AiBehavior.state.hitCount = GameLoader.randomRange(120 - AiBehavior.state.startY * 20, 160 - AiBehavior.state.startY * 20);
                return false;
            case 9:
                // State 9 works like state 8 with a distance of 50, queueing "66" on flagE ticks.
                // It returns to state 7 with a short hitCount of 1 to 10 and keys 5 and 6
                // released.
                if (stepState(7)) {
                    return false;
                }
                if (AiBehavior.state.hitCount > 0 && AiBehavior.state.angleValue > 50.0f) {
                    AiBehavior.state.hitCount--;
                    if (AiBehavior.state.flagE) {
                        queueScript("66");
                    }
                    return false;
                }
                AiBehavior.state.gapSize = 7;
                AiBehavior.state.hitCount = GameLoader.randomRange(1, 10);
                clearBlockFlag(5);
                clearBlockFlag(6);
                return false;
            default:
                return false;
        }
        // Shared by states 0 and 5. With no live target, bossPhase and bossCount are released and
        // state 7 resumes. Otherwise bossPhase is held, with bossCount added for an hp-1 target.
        if (isTargetValid()) {
            clearBlockFlag(Game.currentPlayer.bossPhase);
            clearBlockFlag(Game.currentPlayer.bossCount);
            AiBehavior.state.gapSize = 7;
            return true;
        }
        if (AiBehavior.target.transform.hp == 1) {
            setBlockFlag(Game.currentPlayer.bossPhase);
            setBlockFlag(Game.currentPlayer.bossCount);
        }
        else {
            setBlockFlag(Game.currentPlayer.bossPhase);
            clearBlockFlag(Game.currentPlayer.bossCount);
        }
        return false;
    }

    /**
     * Performs the entry action of the new state, then stores it in gapSize. State 4 queues
     * "8+6+6-8-" and sets hitCount to 18 to 21. State 5 presses bossPhase. State 6 presses keys 1
     * and 3, plus bossCount when target's hp is 1, so target must be set. States 8 and 9 set
     * hitCount from 120 - 20 * startY to 160 - 20 * startY, which is 60 to 100 at startY 3.
     */
    private static void enterState(final int gapSize) {
        switch (gapSize) {
            case 4:
                queueScript("8+6+6-8-");
                AiBehavior.state.hitCount = GameLoader.randomRange(2, 5) + 16;
                break;
            case 5:
                setBlockFlag(Game.currentPlayer.bossPhase);
                break;
            case 6:
                if (AiBehavior.target.transform.hp == 1) {
                    setBlockFlag(Game.currentPlayer.bossCount);
                }
                setBlockFlag(1);
                setBlockFlag(3);
                break;
            case 8:
            case 9:
                AiBehavior.state.hitCount = GameLoader.randomRange(120 - AiBehavior.state.startY * 20, 160 - AiBehavior.state.startY * 20);
                break;
            default:
                break;
        }
        AiBehavior.state.gapSize = gapSize;
    }

    /**
     * Appends notation to Game.currentPlayer's queued label, which runBehaviorTick feeds one key
     * per tick. If an 'E' appears after the first character, every 'E' becomes 'A' or 'B' at
     * random; an empty result queues nothing. A '+' after the first character switches the whole
     * label to the flagG format. Strings longer than three characters get a start delay from
     * moveTiming, 16 to 20 ticks at startY 0 with text off, and lives 0 forces a delay of one
     * tick.
     */
    private static void queueScript(String replace) {
        if (Game.currentPlayer.textGrid != null) {
            if (replace.indexOf(69) > 0) {
                replace = replace.replace('E', (GameLoader.randomRange(0, 100) > 50) ? 'A' : 'B');
            }
            if (replace.length() > 0) {
                Game.currentPlayer.textGrid.flagG = (replace.indexOf(43) > 0);
                Game.currentPlayer.textGrid.label = ((Game.currentPlayer.textGrid.label == null) ? replace : (String.valueOf(Game.currentPlayer.textGrid.label) + replace));
                Game.currentPlayer.textGrid.endY = 0;
                final int[] array = AiBehavior.moveTiming[Renderer.textEnabled ? 1 : 0][Game.currentPlayer.textGrid.startY];
                Game.currentPlayer.textGrid.endX = ((replace.length() > 3) ? GameLoader.randomRange(array[0], array[1]) : 0);
                if (Game.currentPlayer.lives == 0) {
                    Game.currentPlayer.textGrid.endX = 1;
                }
            }
        }
    }

    /**
     * Picks and queues an attack from column n of the fighter's moveGroups. bufferLength above 1
     * always uses group 2; otherwise attackBuckets picks the group, and 3 returns false without
     * touching wasPressured. The loop draws until a move is accepted or a script or reaction takes
     * over. The accepted move is then queued as act notation, as "D+C+C-D-" for move 7, or as page
     * text with endIndex decremented.
     */
    private static boolean chooseAttack(final int n) {
        int pickWeightedIndex;
        if (AiBehavior.state.bufferLength > 1) {
            pickWeightedIndex = 2;
        }
        else {
            pickWeightedIndex = pickWeightedIndex(AiBehavior.attackBuckets[(AiBehavior.state.bufferLength > 0) ? 1 : 0][AiBehavior.state.startY]);
        }
        if (pickWeightedIndex != 3) {
            boolean chosen = false;
            int move = 0;
            while (!chosen) {
                final int[] array = AiBehavior.moveGroups[Game.currentPlayer.stage][n][pickWeightedIndex];
                // Near the opponent, with flagA or flagB set, one draw in three abandons the group
                // and parses a random behaviour script that does not start with "if".
                if ((AiBehavior.state.flagB || AiBehavior.state.flagA) && GameLoader.randomRange(0, 2) == 0) {
                    final String[] array2 = AiBehavior.behaviorScripts[Game.currentPlayer.stage];
                    String s;
                    do {
                        s = array2[GameLoader.randomRange(0, array2.length - 1)];
                    } while (s.startsWith("if"));
                    tryScriptStep(s, null, 0);
                    return true;
                }
                move = array[GameLoader.randomRange(0, array.length - 1)];
                if (move >= 0 || !Game.currentPlayer.isInvincible) {
                    Card card = null;
                    for (int k = 0; k < Game.currentPlayer.pageCount; ++k) {
                        final Card page = Game.currentPlayer.pages[k];
                        if (page.count == move) {
                            card = page;
                            break;
                        }
                    }
                    if (move >= 28 && move <= 32) {
                        // only use a special slot that is equipped and charged
                        final int firstSlot = Game.currentPlayer.inventory[0] + 28;
                        // Moves 28 and 29 need startIndex below 2 and are swapped for the slot-0
                        // move when that move is in the group. Moves 30 and 31 need startIndex 2
                        // and use slot 1 the same way. Any other case becomes -1, while move 32
                        // skips these checks.
                        if (move < 32) {
                            if (move >= 28 && move <= 29 && Game.currentPlayer.textGrid.startIndex < 2) {
                                if (move != firstSlot) {
                                    int k = 0;
                                    while (true) {
                                        if (k >= array.length) {
                                            move = -1;
                                            break;
                                        }
                                        if (array[k] == firstSlot) {
                                            move = firstSlot;
                                            break;
                                        }
                                        ++k;
                                    }
                                }
                            }
                            else if (move >= 30 && move <= 31 && Game.currentPlayer.textGrid.startIndex == 2) {
                                final int secondSlot = Game.currentPlayer.inventory[1] + 28;
                                if (move != secondSlot) {
                                    int k = 0;
                                    while (true) {
                                        if (k >= array.length) {
                                            move = -1;
                                            break;
                                        }
                                        if (array[k] == secondSlot) {
                                            move = secondSlot;
                                            break;
                                        }
                                        ++k;
                                    }
                                }
                            }
                            else {
                                move = -1;
                            }
                        }
                        card = null;
                        for (int k = 0; k < Game.currentPlayer.pageCount; ++k) {
                            if (Game.currentPlayer.pages[k].count == move) {
                                card = Game.currentPlayer.pages[k];
                                break;
                            }
                        }
                        // The slot move is accepted under the same appearance and posX checks as
                        // in decideAction, and acceptance rerolls startIndex. Otherwise the group
                        // is redrawn from row 0 of attackBuckets until it is not 3, and the loop
                        // draws again.
                        if (move >= 28 && move <= 32 && card != null && ((Game.currentPlayer.actors[0].posY < 20.0f && !card.hasOutline) || (Game.currentPlayer.actors[0].posY >= 20.0f && (card.hasAnimation || card.hasOutline)))) {
                            final int slot = (move - 28) / 2;
                            if ((slot == 0 && Game.currentPlayer.posX >= Game.currentPlayer.velocityX) || (slot == 1 && Game.currentPlayer.posX >= Game.currentPlayer.velocityY) || (slot == 2 && canTaunt(Game.currentPlayer))) {
                                Game.currentPlayer.textGrid.startIndex = GameLoader.randomRange(0, 2);
                                chosen = true;
                            }
                        }
                        if (!chosen) {
                            do {
                                pickWeightedIndex = pickWeightedIndex(AiBehavior.attackBuckets[0][AiBehavior.state.startY]);
                            } while (pickWeightedIndex == 3);
                        }
                        continue;
                    }
                    // Large cards are rationed by endIndex. A fresh count of 1 to 4 is drawn
                    // only when it has run out and posX has reached tune3. Each queued
                    // page decrements it below.
                    if (card != null && card.hasLarge) {
                        if (AiBehavior.state.endIndex <= 0 && Game.currentPlayer.posX >= Game.tune3) {
                            AiBehavior.state.endIndex = Game.currentPlayer.isInvincible ? GameLoader.randomRange(1, 4) : -1;
                            chosen = Game.currentPlayer.isInvincible;
                        }
                        continue;
                    }
                    // Any other positive move is accepted, whether or not a page matched it. A
                    // move of 0 makes the loop draw again.
                    if (move > 0) {
                        chosen = true;
                    }
                    continue;
                }
                // A negative move while isInvincible uses a reaction. Plain notation is queued at
                // once; a conditional one returns only when its condition passes, and otherwise
                // the loop draws again.
                final String reaction = AiBehavior.reactionScripts[-move - 1];
                if (reaction.indexOf("|") < 0) {
                    queueScript(reaction);
                    return true;
                }
                if (tryScriptStep(reaction, null, 0)) {
                    return true;
                }
            }
            Game.opponent.wasPressured = true;
            // When not isInvincible, the method stops here and returns chosen if scoreValue is 0
            // or less, the group was 0, or bit 0x8 of bombs is set. An isInvincible fighter always
            // continues.
            if (!Game.currentPlayer.isInvincible && (Game.currentPlayer.isInvincible || Game.currentPlayer.scoreValue <= 0 || pickWeightedIndex == 0 || (Game.currentPlayer.bombs & 0x8) != 0x0)) {
                return chosen;
            }
            if (pickWeightedIndex == 1) {
                // Group 1 writes 1 or 2 into the own body's matrix[5].
                AiBehavior.ownBody.matrix[5] = GameLoader.randomRange(1, 2);
            }
            // Moves 16 to 27 queue their actNames notation only while isInvincible, but count as
            // done either way.
            if (move >= 16 && move <= 27) {
                if (Game.currentPlayer.isInvincible) {
                    queueScript(AiBehavior.actNames[move - 16]);
                }
                return true;
            }
            // Move 7 queues "D+C+C-D-" only beyond a distance of 120 at bufferLength 0 or 200 at
            // bufferLength 1. At bufferLength 2 it queues nothing.
            if (move == 7) {
                if ((AiBehavior.state.bufferLength == 0 && AiBehavior.state.angleValue > 120.0f) || (AiBehavior.state.bufferLength == 1 && AiBehavior.state.angleValue > 200.0f)) {
                    queueScript("D+C+C-D-");
                }
                return true;
            }
            // Other moves queue their page text. The endIndex decrement uses up the large-card
            // ration described above, and it also runs for cards that are not large.
            queueScript(Game.currentPlayer.getPageText(move));
            AiBehavior.state.endIndex--;
            return true;
        }
        return false;
    }
}

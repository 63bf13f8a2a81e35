/*
 * Holds one player's game state, builds its fixed-size sub-objects in the constructor, and saves a
 * subset of it to a BinaryBuffer. writeState and readState walk the same fields in the same order,
 * with the ten actor Nodes and the Stats block written in-line through their own methods, so the
 * two must stay in lockstep. performAction computes a code into spawnX, first passing the old code
 * to GameLoader.stopSound, and uses scale as a gate that blocks most actions while it is above
 * zero. setInputMode derives mode from a flag and Renderer.textEnabled, and getPageText passes
 * that mode to the matching card.
 */
package game;

import app.archive.BinaryBuffer;
import app.archive.TelemetryReport;

final class PlayerState {
    int hitPoints, maxHitPoints;
    float moveSpeed;
    int level;
    float posX, posY;
    boolean isJumping;
    int stateTimer;
    int[] inventory;
    float velocityX, velocityY;
    float gravity, friction, maxSpeed, jumpHeight;
    boolean isFacingLeft;
    float aimX, aimY, recoil;
    int ammo, shotCount, reloadTime;
    float width, height, shadowX, shadowY;
    int mode;
    boolean isPaused;
    int coins;
    boolean isInvincible;
    int bombs;
    int cameraX, cameraY;
    int animFrame, animSpeed;
    int comboCount;
    String profileName;
    int scoreValue, bestScore, killCount, goalId;
    boolean hasGoal;
    int respawnTimer, deathCount, stepCount;
    boolean isSliding;
    float dashSpeed;
    int stamina, maxStamina;
    float bounceFactor, rotation, scale;
    int spawnX, spawnY;
    float armAngle, legAngle, headAngle, torsoAngle, tailAngle;
    int hairStyle, skinTone, weaponId;
    int slotA, slotB, slotC, slotD, slotE, slotF, slotG, slotH, slotI;
    boolean isHidden;
    int blinkTimer, hurtTimer, ammoReserve, lives;
    String name;
    int rank, exp, expToNext, gold, bankGold, energy, maxEnergy, mana, maxMana;
    public int targetIndex;
    public int moveDirection, faceDirection;
    float jumpTimer, dashTimer, glideSpeed;
    int routeIndex, pathLength, pathStep;
    float zoom;
    int shieldLevel;
    float shieldTime;
    String title;
    String iconPath;
    Node[] actors;
    Node mount;
    int channel, questStage, questId, bossPhase, bossCount;
    String dialogText;
    int dialogIndex, lightLevel, weatherType, timeOfDay, dayCount, mapWidth, stage;
    int menuIndex, tileX, tileY, menuCount, mapId;
    int checkpoint, pageCount;
    Card[] pages;
    TelemetryReport canvas;
    int musicId;
    float fadeAlpha, tintG, tintB;
    boolean isDirty;
    int actionCount, frameLimit;
    boolean[] switches;
    int[] varsA, counters, timers;
    Snapshot lastSnapshot;
    Vector2 position;
    float[] colorTint;
    Stats stats;
    ParticlePool particlePool;
    Frame[] effects;
    float[] lightColor;
    TextGrid textGrid;
    boolean[] triggers;
    int trailCount, trailIndex, trailFilled, trailOwner, trailMode;
    float[] trailColor = new float[4];
    float[] flashColor = new float[4];
    int flashTimer, flashStart, flashEnd;
    float flashStrength, flashDuration, fadeStart, fadeEnd, censorLevel;
    int frameCount, powerLevel, wakeupState, animAccent, hitRange, shader, baseShader, energyMax, airHits, animTrail, strikeCount, customColor;
    float actionTimer, powerGain, snapX;
    boolean kontState, recoveryUsed;
    boolean weakened, aiEnabled, textEnabled, charged, facingLeft;
    int aiLevel, z, aiStyle, paletteId, finisherType, commandSet;
    int wins, losses, draws, score, totalScore, team, timer, style;
    float maxHealth, x, y, startX, startY;
    boolean wasPressured;
    int shotsLeft, lastAttackAction, bzTime, rewardPoints, limitBreaks;
    int attackFlags, awardFlags, nextAction, powerMode, guardState, counterAction, linkState, crossUpKey, drawPriority, hitsThisAction;
    int guardChecks, guardedHits, grabState, comboHudState, counterCharges, energyDrain, inputTimer, inputCode, inputState, airCombo;
    int keyUp, healTicks, knockback, knockbackFrames, trailFrames, humanControlled, superStage, superTimer, pendingSound, passive, bonusPoints, dashCount, hitAnim;
    int aiHits, aiBlocks, aiJumps, aiDashes, aiThrows;
    float spamCount, launchTimer, recoverTimer, soundTimer, pendingScalePenalty, counterScale, aiTimer, aiCooldown, statusTimer;
    boolean lastChanceUsed, superActive, isReady, inputConsumed;
    String hitAnimParam;

    /**
     * Allocates every array and sub-object at a fixed size that the save code relies on: exactly
     * ten actors and 32-entry switch and variable arrays, because the bit masks and loops
     * hard-code those counts.
     */
    PlayerState() {
        actors = new Node[10];
        switches = new boolean[32];
        varsA = new int[32];
        counters = new int[32];
        timers = new int[32];
        lastSnapshot = new Snapshot();
        position = new Vector2();
        stats = new Stats();
        colorTint = new float[4];
        particlePool = new ParticlePool(8);
        lightColor = new float[4];
        textGrid = new TextGrid();
        triggers = new boolean[32];
        effects = new Frame[8];
        // lightColor starts with every component at 1.0, while colorTint keeps the all-zero array
        // default.
        lightColor[0] = 1.0f;
        lightColor[1] = 1.0f;
        lightColor[2] = 1.0f;
        lightColor[3] = 1.0f;
        for (int j = 0; j < 8; j++) {
            effects[j] = new Frame();
        }
        // Every actor slot gets a Node up front, so readState can call readFrom or clear text on
        // any index without a null check.
        for (int j = 0; j < 10; j++) {
            actors[j] = new Node(32, 4, 32);
        }
    }

    /**
     * Only the default case of performAction reads this table, and only actions 5 and 6 reach it,
     * adding 1030 and 1040.
     */
    static final int[] actionCodes = { 1001, 1003, 1020, 1010, 1012, 1030, 1040 };

    /**
     * Scans the first pageCount cards and returns the text, chosen for the current mode, of the
     * first card whose count equals pageIndex; with no match it returns the empty string. pages
     * must hold at least pageCount entries.
     */
    final String getPageText(int pageIndex) {
        String text = "";
        for (int i = 0; i < pageCount; i++) {
            Card card = pages[i];
            if (card.count == pageIndex) {
                return card.textFor(mode);
            }
        }
        return text;
    }

    /**
     * The code is (stage + 1) * 1000 plus an offset, so stage 0 yields codes in the two-thousands.
     * Action -1 clears the code and scale, values above 1000 are added directly as the offset, 0
     * to 6 go through the switch, and any other value returns without changing anything.
     */
    final void performAction(int action, int soundIndex) {
        // While a cooldown is running only action 2 may interrupt it.
        if (scale > 0.0f && action != 2) {
            return;
        }
        if (action == -1) {
            GameLoader.stopSound(spawnX);
            spawnX = 0;
            scale = 0.0f;
        } else {
            if (action > 1000) {
                GameLoader.stopSound(spawnX);
                // For example, stage 2 and action 1005 give 3 * 1000 + 1005 = 4005, and scale is
                // reset to zero so the gate stays open.
                spawnX = (stage + 1) * 1000 + action;
                scale = 0.0f;
            } else if (action >= 0 && action < 7) {
                // The low bit of r is added to the base, so odd and even draws pick neighbouring
                // codes; r also decides whether actions 0, 3 and 4 go ahead. Example: stage 1, r =
                // 3, action 1 gives 2000 + 1 + 1003 = 3004.
                int r = GameLoader.randomRange(0, 3);
                GameLoader.stopSound(spawnX);
                spawnX = (stage + 1) * 1000 + (r & 1);
                switch (action) {
                    case 0:
                        // When r is zero this returns after the old code was already stopped and
                        // spawnX set to the bare base, so rotation and setCurrentIndex are
                        // skipped.
                        if (r != 0) {
                            spawnX += 1001;
                        } else {
                            return;
                        }
                        break;
                    case 1:
                        spawnX += 1003;
                        break;
                    case 2:
                        // At level 2 or above the random low bit is dropped and the code always
                        // ends in 1021; below that it is base + 1020. Either way scale becomes
                        // 150, which blocks every action other than 2 while scale stays above
                        // zero.
                        if (level >= 2) {
                            spawnX = (stage + 1) * 1000 + 1021;
                        } else {
                            spawnX += 1020;
                        }
                        scale = 150.0f;
                        break;
                    case 3:
                    case 4:
                        if (r != 0) {
                            // The negated comparison also sends a NaN speedX to the 25 branch; a
                            // null stats goes to the 50 branch.
                            if (stats != null && !(stats.speedX > 5.0f)) {
                                scale = 25.0f;
                                spawnX += 1010;
                            } else {
                                scale = 50.0f;
                                spawnX += 1012;
                            }
                        } else {
                            return;
                        }
                        break;
                    default:
                        spawnX += actionCodes[action];
                        scale = 0.0f;
                        break;
                }
            } else {
                return;
            }
            // rotation records soundIndex for every action that gets this far; only index 0 also
            // passes the new code to GameLoader.setCurrentIndex.
            rotation = soundIndex;
            if (soundIndex == 0) {
                GameLoader.setCurrentIndex(spawnX);
            }
        }
    }

    /**
     * The stream has no field tags, so readState must read exactly these types in exactly this
     * order. Fields not written here, such as velocityX, gold or name, are neither saved nor
     * touched by readState.
     */
    final void writeState(BinaryBuffer buffer) {
        Node[] actorArray = actors;
        // Bitmask of the actor slots that hold data.
        int flags = 0;
        // Example: actors 1 and 4 holding text give flags = 2 + 16 = 18, and only those two actors
        // follow in the stream.
        for (int i = 0; i < 10; i++) {
            if (actorArray[i].text != null) {
                flags |= 1 << i;
            }
        }
        buffer.writeInt(flags);
        for (int i = 0; i < 10; i++) {
            if (actorArray[i].text != null) {
                actorArray[i].writeTo(buffer);
            }
        }
        buffer.writeInt(tileX);
        buffer.writeInt(tileY);
        buffer.writeInt(bombs);
        buffer.writeInt(cameraX);
        buffer.writeInt(maxStamina);
        buffer.writeInt(stamina);
        boolean[] localSwitches = switches;
        // Packs all 32 switches into one int, bit i for switch i; bit 31 is the sign bit, which
        // readState still tests correctly with the same mask. Switches 0 and 3 set give 9.
        int switchFlags = 0;
        for (int i = 0; i < 32; i++) {
            if (localSwitches[i]) {
                switchFlags |= 1 << i;
            }
        }
        buffer.writeInt(switchFlags);
        buffer.writeIntArray(varsA, 0, 32);
        buffer.writeIntArray(counters, 0, 32);
        buffer.writeIntArray(timers, 0, 32);
        // The mount is saved as its pivotMode, or -1 for none, and readState restores it through
        // Node.spriteAt.
        buffer.writeShort(mount != null ? mount.pivotMode : -1);
        // Stats sits in the middle of the stream, so a layout change in its writeTo or readFrom
        // shifts every field after it.
        stats.writeTo(buffer);
        buffer.writeShort(checkpoint);
        buffer.writeByte(musicId);
        buffer.writeByte(lives);
        buffer.writeFloat(fadeAlpha);
        buffer.writeFloat(tintG);
        buffer.writeFloat(tintB);
        buffer.writeBoolean(isDirty);
        buffer.writeShort(actionCount);
        buffer.writeShort(frameLimit);
        buffer.writeShort(hitPoints);
        buffer.writeShort(animFrame);
        buffer.writeFloat(jumpHeight);
        buffer.writeFloat(moveSpeed);
        buffer.writeShort(level);
        buffer.writeFloat(posX);
        buffer.writeFloat(posY);
        buffer.writeBoolean(isJumping);
        buffer.writeShort(stateTimer);
        buffer.writeFloat(friction);
        buffer.writeFloat(maxSpeed);
        buffer.writeShort(shotCount);
        buffer.writeBoolean(isFacingLeft);
        buffer.writeShort(reloadTime);
        buffer.writeFloat(aimX);
        buffer.writeFloat(aimY);
        buffer.writeFloat(recoil);
        buffer.writeShort(ammo);
        buffer.writeFloat(width);
        buffer.writeFloat(height);
        buffer.writeFloat(shadowX);
        buffer.writeFloat(shadowY);
        buffer.writeShort(spawnY);
        buffer.writeFloat(armAngle);
        buffer.writeFloat(legAngle);
        buffer.writeFloat(headAngle);
        buffer.writeFloat(torsoAngle);
        buffer.writeFloat(tailAngle);
        buffer.writeShort(hairStyle);
        buffer.writeShort(weaponId);
        buffer.writeBoolean(isHidden);
        buffer.writeByte(blinkTimer);
        buffer.writeShort(ammoReserve);
        buffer.writeShort(coins);
        buffer.writeBoolean(isInvincible);
        buffer.writeShort(cameraY);
        buffer.writeShort(animSpeed);
        buffer.writeShort(comboCount);
        buffer.writeString(profileName);
        buffer.writeShort(scoreValue);
        buffer.writeShort(bestScore);
        buffer.writeShort(deathCount);
        buffer.writeBoolean(hasGoal);
        buffer.writeShort(respawnTimer);
        buffer.writeFloat(dashSpeed);
        buffer.writeShort(questStage);
        buffer.writeShort(questId);
        buffer.writeString(dialogText);
        buffer.writeShort(dialogIndex);
        buffer.writeShort(exp);
        buffer.writeFloat(zoom);
        buffer.writeShort(shieldLevel);
        buffer.writeByte(killCount);
        buffer.writeShort(menuIndex);
        buffer.writeShort(menuCount);
        buffer.writeShort(mapId);
        buffer.writeShort(slotF);
        buffer.writeShort(slotG);
        buffer.writeByte(moveDirection);
        buffer.writeByte(faceDirection);
        buffer.writeShort(slotA);
        buffer.writeShort(slotB);
        buffer.writeShort(slotC);
        buffer.writeShort(slotD);
        buffer.writeShort(slotE);
        buffer.writeShort(slotH);
        buffer.writeShort(slotI);
    }

    /**
     * Truth table: flag true with Renderer.textEnabled gives 0, flag true without it gives 1, flag
     * false with it gives 1, and flag false without it gives 2. Any nonzero result is then ORed
     * with 4, so mode ends as 0, 5 or 6.
     */
    public final void setInputMode(boolean flag) {
        int t = 1;
        if (flag) {
            if (Renderer.textEnabled) {
                t = 0;
            }
        } else if (!Renderer.textEnabled) {
            t = 2;
        }
        mode = t;
        if (mode > 0) {
            mode |= 4;
        }
    }

    /**
     * Fills varsA, counters and timers in place, so they must already hold 32 entries, as the
     * constructor ensures.
     */
    final void readState(BinaryBuffer buffer) {
        Node[] actorArray = actors;
        int flags = buffer.readInt();
        int index = 0;
        while (index < 10) {
            if ((1 << index & flags) != 0) {
                actorArray[index].readFrom(buffer);
            } else {
                // A slot whose bit is clear has its text cleared, so a later writeState also
                // leaves it out and the mask round-trips.
                actorArray[index].text = null;
            }
            ++index;
        }
        tileX = buffer.readInt();
        tileY = buffer.readInt();
        bombs = buffer.readInt();
        cameraX = buffer.readInt();
        maxStamina = buffer.readInt();
        stamina = buffer.readInt();
        boolean[] localSwitches = switches;
        int switchFlags = buffer.readInt();
        for (int i = 0; i < 32; i++) {
            localSwitches[i] = (1 << i & switchFlags) != 0;
        }
        buffer.readIntArray(varsA, 0, 32);
        buffer.readIntArray(counters, 0, 32);
        buffer.readIntArray(timers, 0, 32);
        mount = Node.spriteAt(buffer.readShort());
        stats.readFrom(buffer);
        checkpoint = buffer.readShort();
        musicId = buffer.readUnsignedByte();
        lives = buffer.readUnsignedByte();
        // Each float is rebuilt from an int through Float.intBitsToFloat, which pairs with the
        // matching writeFloat call in writeState.
        fadeAlpha = Float.intBitsToFloat(buffer.readInt());
        tintG = Float.intBitsToFloat(buffer.readInt());
        tintB = Float.intBitsToFloat(buffer.readInt());
        isDirty = buffer.readBoolean();
        actionCount = buffer.readShort();
        frameLimit = buffer.readShort();
        hitPoints = buffer.readShort();
        animFrame = buffer.readShort();
        jumpHeight = Float.intBitsToFloat(buffer.readInt());
        moveSpeed = Float.intBitsToFloat(buffer.readInt());
        level = buffer.readShort();
        posX = Float.intBitsToFloat(buffer.readInt());
        posY = Float.intBitsToFloat(buffer.readInt());
        isJumping = buffer.readBoolean();
        stateTimer = buffer.readShort();
        friction = Float.intBitsToFloat(buffer.readInt());
        maxSpeed = Float.intBitsToFloat(buffer.readInt());
        shotCount = buffer.readShort();
        isFacingLeft = buffer.readBoolean();
        reloadTime = buffer.readShort();
        aimX = Float.intBitsToFloat(buffer.readInt());
        aimY = Float.intBitsToFloat(buffer.readInt());
        recoil = Float.intBitsToFloat(buffer.readInt());
        ammo = buffer.readShort();
        width = Float.intBitsToFloat(buffer.readInt());
        height = Float.intBitsToFloat(buffer.readInt());
        shadowX = Float.intBitsToFloat(buffer.readInt());
        shadowY = Float.intBitsToFloat(buffer.readInt());
        spawnY = buffer.readShort();
        armAngle = Float.intBitsToFloat(buffer.readInt());
        legAngle = Float.intBitsToFloat(buffer.readInt());
        headAngle = Float.intBitsToFloat(buffer.readInt());
        torsoAngle = Float.intBitsToFloat(buffer.readInt());
        tailAngle = Float.intBitsToFloat(buffer.readInt());
        hairStyle = buffer.readShort();
        weaponId = buffer.readShort();
        isHidden = buffer.readBoolean();
        blinkTimer = buffer.readUnsignedByte();
        ammoReserve = buffer.readShort();
        coins = buffer.readShort();
        isInvincible = buffer.readBoolean();
        cameraY = buffer.readShort();
        animSpeed = buffer.readShort();
        comboCount = buffer.readShort();
        profileName = buffer.readString();
        scoreValue = buffer.readShort();
        bestScore = buffer.readShort();
        deathCount = buffer.readShort();
        hasGoal = buffer.readBoolean();
        respawnTimer = buffer.readShort();
        dashSpeed = Float.intBitsToFloat(buffer.readInt());
        questStage = buffer.readShort();
        questId = buffer.readShort();
        dialogText = buffer.readString();
        dialogIndex = buffer.readShort();
        exp = buffer.readShort();
        zoom = Float.intBitsToFloat(buffer.readInt());
        shieldLevel = buffer.readShort();
        killCount = buffer.readUnsignedByte();
        menuIndex = buffer.readShort();
        menuCount = buffer.readShort();
        mapId = buffer.readShort();
        slotF = buffer.readShort();
        slotG = buffer.readShort();
        moveDirection = buffer.readUnsignedByte();
        faceDirection = buffer.readUnsignedByte();
        slotA = buffer.readShort();
        slotB = buffer.readShort();
        slotC = buffer.readShort();
        slotD = buffer.readShort();
        slotE = buffer.readShort();
        slotH = buffer.readShort();
        slotI = buffer.readShort();
    }
}

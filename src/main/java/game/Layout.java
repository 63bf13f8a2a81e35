/*
 * Draws the in-match overlay: health gauges, energy bars, sliding popups, story and banner boxes,
 * tutorial and replay captions, and a training move list, all as quads and text from one texture.
 * loadHud must run first, because it loads textureId and fills the popups pool that spawnPopup,
 * updateHud and drawHud share. spawnPopup puts a popup at the front of that pool, updateHud
 * slides, fades and expires popups each tick, and drawHud paints whatever is live. showStory fills
 * queue and currentText, and drawHud steps through them as each prompt is dismissed.
 * getFrameRegion and getTintRectScaled return one shared buffer, so each result must be used
 * before the next call.
 */
package game;

import app.archive.Symbol;
import app.client.GameClient;

public final class Layout extends GameLoader
{
    /**
     * Vertical position for both combo bars and the replay marker; updateHud sets it to 30 or 200
     * on every call.
     */
    public static int topY;
    /**
     * Row offset for name boxes and pips; updateHud sets it to 1 or 25 along with topY.
     */
    public static int rowOffset;
    /**
     * Shifts the left column of the training list left by cursorX × 1.4 px, on top of cursorShift.
     */
    public static float cursorX;
    /**
     * Shifts both training-list columns left from their base of x = 280.
     */
    public static float cursorShift;
    /**
     * Horizontal padding of popup text; loadHud sets it to 10 for "en" and 15 otherwise.
     */
    private static float textInset;
    /**
     * Screen shake in pixels, added to most HUD y positions and to combo-bar x; updateHud shrinks
     * it by a fifth each tick.
     */
    public static int shakeAmount;
    /**
     * Banner countdown; drawHud lowers it by 16 per unpaused frame and derives the fade alpha from
     * it.
     */
    public static int bannerTimer;
    /**
     * Position in queue of the story line shown now.
     */
    public static int queueIndex;
    /**
     * Blink counter for the highlighted training row; drawHud decrements it once per drawn frame
     * while it is above 0.
     */
    public static int flashTimer;
    /**
     * Set to 1 when the current story line began with "$", which makes drawHud draw a pulsing
     * marker quad.
     */
    public static int replayFlag;
    /**
     * Banner text; while non-null the banner box is drawn instead of the story box.
     */
    public static String banner;
    /**
     * Reset to 8, like baseY and sideOffset, by every updateHud call, so other assignments last
     * only until the next tick.
     */
    public static int sideMargin = 8;
    public static int baseY = 15;
    public static int sideOffset = 15;
    /**
     * Popup width in pixels: 100 for "en", otherwise 110.
     */
    static float comboWidth = 100.0F;
    /**
     * RGBA tint per popup type; spawnPopup reads index type − 1, so only types 1 to 3 have an
     * entry.
     */
    static float[][] flashColors = { { 0.2509804F, 0.2509804F, 1.0F, 1.0F }, { 1.0F, 0.2509804F, 0.2509804F, 1.0F }, { 0.2509804F, 1.0F, 0.2509804F, 1.0F } };
    static int textureId = -1;
    private static float shakeX = 0.0F;
    private static float shakeY = 0.0F;
    /**
     * Fixed pool of 32 popups; entries 0 to popupCount − 1 are live, newest first.
     */
    private static Tile[] popups = new Tile[32];
    private static int popupCount = 0;
    /**
     * Name-box captions that setLabels sets; drawPlayerHud shows leftLabel when mapWidth is 0 and
     * rightLabel otherwise.
     */
    protected static String leftLabel = ""; protected static String rightLabel = "";
    /**
     * Bit 0 enables the main HUD and the training list, bit 1 the damage statistics; the default
     * of 3 enables both.
     */
    public static int layerMask = 3;

    /**
     * Rows drawn in the training list, out of the 16 entries each label array holds.
     */
    public static int maxSlots = 8;
    /**
     * Training rows before this index are red; this row blinks while flashTimer runs.
     */
    public static int highlightIndex = 2;

    public static float scale = 1.0F;
    public static String trainingTitle = "ATTACK TRAINING";
    /**
     * Story lines split by showStory; the null it writes after the last line ends the sequence.
     */
    public static String[] queue = new String[8];
    /**
     * Story line on screen; the story box is drawn only while it is non-null and banner is null.
     */
    public static String currentText = "";
    /**
     * Training-list captions; the second column comes from labelsAlt when the local fighter's
     * zOrder is above 0, otherwise from labelsDefault.
     */
    public static String[] labels = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    public static String[] labelsAlt = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    public static String[] labelsDefault = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    /**
     * textBuilder is cleared and reused for each replay timeline; tmpRect is the buffer both
     * frame-region getters overwrite.
     */
    private static StringBuffer textBuilder = new StringBuffer(); private static float[] tmpRect = new float[4];

    /**
     * Reloads the texture on every call, but allocates the popup pool and picks the language
     * widths only when popups[0] is still null, so those steps run once.
     */
    static final void loadHud()
    {
        textureId = platform.loadTexture("fx2", false, 0);
        if (popups[0] == null)
        {
            popupCount = 0;
            for (int i = 0; i < 32; i++)
            {
                popups[i] = new Tile();
            }
            if (Renderer.language.equals("en")) { comboWidth = 100.0F; textInset = 10.0F; } else { comboWidth = 110.0F; textInset = 15.0F; }
            Renderer.layoutButtons();
        }
    }

    /**
     * The sign of percent picks the fade direction and its magnitude sets the step: -0.5 fades
     * from 1 to 0 by 0.5, and 0.5 fades from 0 to 1.
     */
    static final void drawMeter(float percent)
    {
        setAlphaTween(null, Math.abs(percent), percent < 0.0F ? 1.0F : 0.0F, !(percent < 0.0F) ? 1.0F : 0.0F);
    }

    /**
     * Draws a horizontal gauge in which each of 100 points spans 1.375 px, so a full gauge is
     * 137.5 px, cropping both the quad and the texture to value percent. Example: value 60 gives
     * percent 0.4, so the texture shifts by 40% of its width and keeps 60%, and the quad starts 55
     * px in, 82.5 px wide; with direction -1 the offset and width turn negative.
     */
    private static void drawGauge(int spriteIndex, float value, float x, float y, int direction, float[] color)
    {
        // Gauges at zero or below are skipped entirely.
        if (value <= 0.0F) return;
        if (value > 100.0F) value = 100.0F; value = value * 100.0F / 100.0F;
        // With no colour given, 20 or less switches to frame 159 with a green and blue channel
        // that pulses.
        if ((color == null) && (value <= 20.0F)) { spriteIndex = 159; color = tempVec42(1.0F, pulseSlow, 1.0F, 1.0F); }
        float percent = (100.0F - value) * 0.01F;
        float[] sprite = getFrameRegion(spriteIndex);
        sprite[0] += percent * sprite[2];
        sprite[2] = sprite[2] * value * 0.01F;
        float[] rect = vec4(x + shakeX + (100.0F - value) * 1.375F * direction, y + shakeY, value * 1.375F * direction, 8.0F);
        platform.drawQuadBatch(textureId, rect, sprite, color, 0);
    }

    /**
     * Reuses the pool slot just past the live popups, shifts the live ones back by one and puts
     * the reused slot at index 0. Its velocityY is its on-screen x, and its x is the slide
     * distance left, which starts at comboWidth and is used up by updateHud.
     */
    static final void spawnPopup(Symbol name, boolean reverse, int type) {
        Tile popup = popups[popupCount];
        for (int i = popupCount; i > 0; i--)
            popups[i] = popups[i - 1];
        popups[0] = popup;
        popupCount += 1;
        popup.name = name.display;
        // A reversed popup gets type -1, which starts at x = 320 and slides in from the right
        // edge; type 1 starts at -comboWidth and slides in from the left.
        popup.type = (reverse ? -1 : 1);
        popup.x = comboWidth;
        popup.velocityY = (popup.type > 0 ? -comboWidth : 320.0F);
        popup.y = 85.312F;
        popup.state = 0;
        // coords keeps an RGBA copy of the type's colour; updateHud later lowers its alpha to fade
        // the popup out.
        copyFloats(popup.coords, flashColors[(type - 1)]);
        // Frames the popup stays after it has fully slid in; the last 20 of them fade it out.
        popup.velocityX = 100.0F;
    }

    /**
     * tintG trails fadeAlpha by tune5 per call. Once the gap is under 1 it snaps to fadeAlpha
     * and isDirty is cleared.
     */
    private static void updateSlide(PlayerState player) {
        if (player.isDirty) {
            float diff = player.tintG - player.fadeAlpha;
            float sign = diff < 0.0F ? -1.0F : 1.0F;
            if (diff * sign < 1.0F) {
                player.tintG = player.fadeAlpha;
                player.isDirty = false;
            } else {
                player.tintG -= tune5 * sign;
            }
        }
    }

    /**
     * Draws one side's panel, mirrored when mapWidth is not 0: background, three stacked gauges,
     * name box, two optional thin bars and the round pips. Random shake applies while
     * actors[0].depthBias is above 0; otherwise the panel is lowered by half of shakeAmount, with
     * integer division.
     */
    private static void drawPlayerHud(PlayerState player, PlayerState other)
    {
        int direction = player.mapWidth == 0 ? 1 : -1;
        if (player.actors[0].depthBias > 0.0F)
        {
            shakeX = GameLoader.randomRange(-2, 2);
            shakeY = GameLoader.randomRange(-3, 3);
        }
        else
        {
            shakeX = 0.0F;
            shakeY = shakeAmount / 2;
        }
        // The background pulses red only while canTaunt(other) holds and this player's level is 1.
        float[] pulse = (canTaunt(other)) && (player.level == 1) ? tempVec42(1.0F, pulseSlow, pulseSlow, 1.0F) : null;
        float[] bg = vec4(direction < 0 ? 160 : 0, shakeY + baseY - 3.0F, 160.0F, 20.0F);
        platform.drawQuadBatch(textureId, bg, getFrameRegion(direction < 0 ? 141 : 140), pulse, 0);
        float[] white = tempVec42(1.0F, 1.0F, 1.0F, 1.0F);
        // Drawn back to front: the trailing tintG gauge and the tintB gauge show only while they
        // differ from fadeAlpha, and fadeAlpha is drawn last with a null colour so its low-value
        // pulse can apply.
        if (player.tintG != player.fadeAlpha)
            drawGauge(142, player.tintG, (direction < 0 ? 320 - sideMargin : sideMargin), baseY, direction, white);
        if (player.tintB != player.fadeAlpha)
            drawGauge(143, player.tintB, (direction < 0 ? 320 - sideMargin : sideMargin), baseY, direction, Renderer.colorWhite);
        drawGauge(144, player.fadeAlpha, (direction < 0 ? 320 - sideMargin : sideMargin), baseY, direction, null);
        if (Game.player.buttonState != 1041) {
            Bounds nameBox = tempRect(direction < 0 ? -sideOffset : sideOffset, rowOffset + shakeAmount, 320.0F, 32.0F, 1);
            startSound(((Game.player.buttonState & 0x1000) != 0) || (GameClient.gameState > 0) ? Billing.fontColor : Billing.fontRed);
            drawTextAt(player.mapWidth == 0 ? leftLabel : rightLabel, nameBox, Renderer.colorYellow, direction < 0 ? 4 : 0, 0.5F);
        }
        // With featureFlags bit 1 set, two 4 px bars are drawn at y = 26, their widths taken from
        // lastSnapshot.pivotY and torsoAngle, anchored at x = 8 or right-aligned to x = 312.
        if ((Game.player.featureFlags & 0x2) != 0) {
            float[] rect = vec4((direction < 0 ? 312.0F - player.lastSnapshot.pivotY : 8.0F), 26.0F, player.lastSnapshot.pivotY, 4.0F);
            platform.drawQuadBatch(textureId, rect, getFrameRegion(144), null, 0);
            rect = vec4((direction < 0 ? 312.0F - player.torsoAngle : 8.0F), 26.0F, player.torsoAngle, 4.0F);
            platform.drawQuadBatch(textureId, rect, getFrameRegion(142), null, 0);
        }
        // Button states 1041 and 24576 skip the round pips.
        if ((Game.player.buttonState == 1041) || (Game.player.buttonState == 24576)) return;
        // Draws pendingChoice + 1 pips, 10 px apart, moving outward from the centre; pips with
        // index below exp use frame 206 and the rest frame 207. Example: pendingChoice 2 and exp 1
        // give three pips, the first one filled.
        for (int i = 0; i <= Game.player.pendingChoice; i++) {
            platform.drawQuadBatch(textureId, vec4(direction > 0 ? 130 - i * 10 : i * 10 + 175, rowOffset + 3 + shakeAmount, 10.0F, 10.0F), getFrameRegion(i < player.exp ? 206 : 207), null, 0);
        }
    }

    /**
     * Acts only while routeIndex is 0 or 1, and it sets routeIndex to 1, so repeated calls keep
     * overwriting the stored colour and timers. bounceFactor takes the opposite sign of velocityX
     * when velocityY is positive.
     */
    static final void startTween(PlayerState player, float[] attackData, float velocityX, float velocityY)
    {
        if (player.routeIndex <= 1)
        {
            player.colorTint[0] = attackData[0];
            player.colorTint[1] = attackData[1];
            player.colorTint[2] = attackData[2];
            player.colorTint[3] = velocityY;
            player.jumpTimer = velocityY;
            player.dashTimer = 0.0F;
            player.bounceFactor = (velocityY > 0.0F ? -velocityX : velocityX);
            player.routeIndex = 1;
            player.pathLength = 0;
            player.pathStep = 0;
        }
    }

    /**
     * Splits the input on '|' into queue. count must stay below 8, because queue[count] takes the
     * null that ends the sequence. The first entry shows at once, and drawHud steps
     * through the rest.
     */
    static final void showStory(String input)
    {
        int count = GameLoader.splitChar(queue, input, '|');
        currentText = queue[0]; queue[count] = null;
        queueIndex = 0;
        // The menu is built from the queue after the terminating null has been written, with the
        // same count.
        Game.buildMenu(queue, count);
        Game.inputMode = 0;
        // In mode 1041, Game.player.waiting is cleared here and set again in drawHud once the
        // queue runs out.
        if (Game.player.buttonState == 1041) { Game.player.waiting = false; setStatusText("", 1000, 0); }
        else setStatusText("", 1000, 0);
    }

    /**
     * Also removes every popup by zeroing popupCount; a null argument leaves that side's label
     * unchanged.
     */
    public static final void setLabels(String left, String right)
    {
        popupCount = 0;
        if (left != null) leftLabel = left;
        if (right != null) rightLabel = right;
    }

    /**
     * Fades sprite slot 8 from alpha 1 to 0 by speed per step, tinted by color.
     */
    static final void tintFade(float[] color, float speed) {
        setAlphaTween(color, speed, 1.0F, 0.0F);
    }

    /**
     * Resets sprite slot 8 and reloads its script, then stores the start alpha, a step whose sign
     * points toward the target, and the step count. Example: from 1 to 0 with value 0.25 gives
     * step -0.25 and count (0 − 1) / -0.25 = 4; value 0 makes the count a non-finite float.
     */
    private static void setAlphaTween(float[] color, float value, float from, float to) {
        Sprite.resetSprite(8, color);
        Sprite snap = Sprite.reuseSprite(8, "SetAlpha(#1) Q (T1+#2 SetAlpha(#1) Q)-3 ..,");
        snap.matrix[1] = from;
        snap.matrix[2] = (from > to ? -value : value);
        snap.matrix[3] = ((to - from) / snap.matrix[2]);
    }

    /**
     * Returns the shared tmpRect, which the next getFrameRegion or getTintRectScaled call overwrites.
     * Copy it first if it must outlive that call; drawGauge edits it in place.
     */
    static final float[] getFrameRegion(int index) {
        SpriteFrame rect = MeshChunk.pool[15].frames[index];
        tmpRect[0] = rect.uvX;
        tmpRect[1] = rect.uvY;
        tmpRect[2] = rect.uvH;
        tmpRect[3] = rect.frameIndex;
        return tmpRect;
    }

    /**
     * Like getFrameRegion, but the third component is multiplied by amount / 8, so amount 8 keeps
     * the full frame and 4 keeps half; it overwrites the same shared buffer.
     */
    static final float[] getTintRectScaled(int index, float amount) {
        SpriteFrame rect = MeshChunk.pool[15].frames[index];
        tmpRect[0] = rect.uvX;
        tmpRect[1] = rect.uvY;
        tmpRect[2] = (rect.uvH * amount / 8.0F);
        tmpRect[3] = rect.frameIndex;
        return tmpRect;
    }

    /**
     * Picks the combo-bar tint from the threshold band posX falls in, and for the player at
     * targetIndex it also switches buttons 8, 9 and 15 on or off as a side effect.
     */
    private static float[] pickBarColor(PlayerState player, float p)
    {
        float[] tint;

        // With weaponId above 0, the colour comes from colorQuads[weaponId − 1] unless routeIndex 2
        // or hairStyle bits 0x800 or 0x4 override it. The buttons are left untouched on this path.
        if (player.weaponId > 0)
        {
            tint = player.routeIndex == 2 ? tempVec42(player.colorTint[0], player.colorTint[1], player.colorTint[2], (1.0F + pulseSlow) * 0.5F) : (player.hairStyle & 0x800) != 0 ? tintRed : (player.hairStyle & 0x4) != 0 ? tintYellow: colorQuads[player.weaponId - 1];
        }
        else
        {
            boolean buttonsVisible = (player.mode == 0) && (Billing.currentState == 0);
            // pulseFast is cut to 128 integer steps, then divided by 255, so this alpha stays at
            // or below about 0.5; pulseFast 0.5 gives 64 / 255 ≈ 0.25.
            float pulseAlpha = (int)(pulseFast * 128.0F) / 255.0F;
            // Thresholds are checked from highest down, and the first match wins: gravity,
            // velocityY, velocityX, tune3, then half of tune3. Every band is
            // reachable only if they keep that order. For the player at targetIndex,
            // buttons[8] shows from velocityX up and buttons[9] from velocityY up, each also
            // requiring buttonsVisible.
            if (player.mapWidth == targetIndex) Renderer.buttons[15].active = (Billing.currentState == 0) && (p >= tune3);

            if (p >= player.gravity)
            {
                if (player.mapWidth == targetIndex) { Renderer.buttons[8].active = buttonsVisible; Renderer.buttons[9].active = buttonsVisible; }
                // The top band pulses with the slower, unquantized pulseSlow instead.
                pulseAlpha = pulseSlow * 128.0F / 255.0F;
                tint = tempVec42(1.0F, pulseAlpha, pulseAlpha, 0.95F);
            }
            else
            {
                if (p >= player.velocityY)
                {
                    if (player.mapWidth == targetIndex) { Renderer.buttons[8].active = buttonsVisible; Renderer.buttons[9].active = buttonsVisible; }
                    tint = tempVec42(1.0F, pulseAlpha, pulseAlpha, 0.95F);
                }
                else
                {
                    if (p >= player.velocityX)
                    {
                        if (player.mapWidth == targetIndex) { Renderer.buttons[8].active = buttonsVisible; Renderer.buttons[9].active = false; }
                        tint = tempVec42(pulseAlpha, pulseAlpha, 1.0F, 0.95F);
                    }
                    else
                    {
                        if (p >= tune3)
                        {
                            if (player.mapWidth == targetIndex) { Renderer.buttons[8].active = false; Renderer.buttons[9].active = false; }
                            tint = tempVec42(0.0F, 0.0F, 0.8F, 0.95F);
                        }
                        else
                        {
                            if (p >= tune3 * 0.5F)
                            {
                                if (player.mapWidth == targetIndex) { Renderer.buttons[8].active = false; Renderer.buttons[9].active = false; }
                                tint = tempVec42(0.0F, 0.8F, 0.8F, 0.8F);
                            }
                            else
                            {
                              if (player.mapWidth == targetIndex) { Renderer.buttons[8].active = false; Renderer.buttons[9].active = false; }
                              tint = tempVec42(0.8F, 0.8F, 0.8F, 0.95F);
                              }
                        }
                    }
                }
            }
        }
        return tint;
     }

    /**
     * Paints the whole overlay once per frame in a fixed order: level and result text, combo bars
     * and panels, popups, title captions, tutorial captions, replay timeline, then a banner or the
     * story box, then the training list, damage statistics or replay caption. Besides drawing, it
     * counts down bannerTimer, flashTimer and shieldTime and advances the story queue, so it must
     * run exactly once per frame for those timers to hold their rates.
     */
    static final void drawHud()
    {
        PlayerState player;

        // Everything in this block needs an unpaused player and bit 0 of layerMask.
        if ((!Game.player.paused) && ((layerMask & 0x1) == 1))
        {
            if ((Game.player.buttonState & 0x400) != 0)
            {
                startSound(Billing.fontOre);
                // The y of the experience line depends on the button state and on whether text is
                // enabled; the level text above it is placed relative to that y.
                int textY = shakeAmount + (Renderer.textEnabled ? (Game.player.buttonState == 1041 ? 2 : 45) : 27) ;
                drawTextAt(Game.player.levelText, tempRect(0.0F, (Renderer.textEnabled ? (Game.player.buttonState == 1041 ? textY - 3 : textY - 16) : textY + 6), 320.0F, 18.0F), (float[])null, 3, 1.0F);
                textY += Game.player.buttonState == 1030 ? 12 : 0;
                drawTextAt(new StringBuilder(String.valueOf(Symbol.intern("EXP: ").display)).append((int)Game.player.report.weight).toString(), tempRect(12.0F, textY, 320.0F, 18.0F), (float[])null, 0, 1.2F);
                // The boss-name or "COMING NEXT" line shows only with a non-zero place or awards;
                // in state 1030 it switches to "COMING NEXT" while pulseFast is below 0.5.
                if ((Game.player.report.place > 0) || (Game.player.report.awards != 0))
                {
                    String s = bossNames[Game.player.report.place].display;
                    float[] c = Renderer.colorRed;
                    if ((Game.player.buttonState == 1030) && (pulseFast < 0.5F)) { s = Symbol.intern("COMING NEXT").display; c = Renderer.colorCyan; }
                    startSound(Billing.fontColor);
                    drawTextAt(s, tempRect(0.0F, textY, 308.0F, 18.0F), c, 4, 0.5F);
                    if ((Game.player.buttonState == 1041) && (players[(Billing.playerIndex ^ 0x1)].killCount > 0) && (Game.player.report.awards != 0))
                    {
                        startSound(Billing.fontOre);
                        if (Game.player.report.place > 0) textY += Renderer.textEnabled ? 55 : 15;
                        if (Game.player.report.awards == 1) drawTextAt(Symbol.intern("(SOUL-EATER)").display, tempRect(0.0F, textY, 308.0F, 18.0F), Renderer.colorPurple, 4, 1.0F);
                        else if (Game.player.report.awards == 2) drawTextAt(Symbol.intern("(LIFE-GIVER)").display, tempRect(0.0F, textY, 308.0F, 18.0F), Renderer.colorYellow, 4, 1.0F);
                    }
                }
            }
            drawComboBar(leftFighter, 0, topY);
            if (Game.player.buttonState != 512) {
                // In state 24576 the panel of the fighter whose mapWidth equals playerIndex is
                // left out; state 512 skips both panels and the right combo bar.
                if ((Game.player.buttonState != 24576) || (Billing.playerIndex != leftFighter.mapWidth)) drawPlayerHud(leftFighter, rightFighter);
                if ((Game.player.buttonState != 24576) || (Billing.playerIndex != rightFighter.mapWidth)) drawPlayerHud(rightFighter, leftFighter);
                drawComboBar(rightFighter, 0, topY);
                if (Game.player.roundActive)
                {
                    // The timer is truncated to an integer and padded to two digits, so 7 shows as
                    // "07".
                    String s = String.valueOf((int)Game.player.volume); s = s.length() < 2 ? "0" + s : s;
                    startSound(Billing.fontColor);
                    // Below 10 and above 0 the timer alternates red and white with blinkOn;
                    // otherwise it stays white.
                    drawTextAt(s, tempRect(0.0F, baseY + shakeAmount - 2, 320.0F, 32.0F), Game.player.volume > 0.0F ? (Game.player.volume < 10.0F ? blinkOn ? Renderer.colorRed : Renderer.colorWhite : Renderer.colorWhite) : Renderer.colorWhite, 1, 0.5F);
                }
            }
            startSound(Billing.fontMenu);
            float[] tc = getFrameRegion(208);
            int i;
            // Each popup is drawn at its current x in velocityY; its text is left-aligned for type
            // 1 and right-aligned for type -1, and fades with the popup's alpha.
            for (i = 0; i < popupCount; i++) {
                Tile r = popups[i];
                platform.drawQuadBatch(textureId, vec4(r.velocityY, r.y, comboWidth, 12.0F), tc, r.coords, 0);
                drawTextAt(r.name, tempRect(r.velocityY + textInset, r.y, comboWidth - 1.5F * textInset, 12.0F), tempVec42(1.0F, 1.0F, 1.0F, r.coords[3]), (r.type > 0 ? 0 : 4) | 0x2, 1.0F);
            }
            int bonusY = Renderer.textEnabled && Game.player.buttonState == 1030 ? 51 : 40;
            for (i = 0; i < 2; i++)
            {
                player = players[i];
                PlayerState otherPlayer = players[(i ^ 0x1)];
                if (player.title != null)
                {
                    startSound(Billing.fontColor);
                    // While frameLimit is above 2, the title size grows with shieldTime at 1 + 0.3
                    // × shieldTime; otherwise it stays at 1.
                    float titleAlpha = player.frameLimit < 2 ? 1.0F : player.frameLimit == 2 ? 1.0F : 1.0F + player.shieldTime * 0.3F;
                    float offsetX = player.shieldTime < 2.0F ? 10.0F : player.frameLimit == 2 ? 10.0F - player.shieldTime * 100.0F : 10.0F;
                    float[] titleColor = player.frameLimit < 2 ? Renderer.colorOrange : player.shieldTime > 0.0F ? tempVec42(1.0F, 0.0F, 0.0F, 1.0F) : Renderer.colorWhite;
                    // If the opponent's ammoReserve is above 1, the title is drawn grey at normal
                    // size.
                    if (otherPlayer.ammoReserve > 1) { titleAlpha = 1.0F; titleColor = Renderer.colorGray; }
                    startSound(Billing.fontCombo);
                    // The measured width is scaled by 0.6 to match the text size, so the right
                    // player's title ends 10 px from the edge.
                    float textWidth = 0.6F * platform.measureText(player.title);
                    drawTextAt(player.title, tempRect(i == 0 ? offsetX : 320.0F - offsetX - textWidth, bonusY + 17, textWidth, 10.0F), titleColor, 0x3, 0.6F * titleAlpha);
                    startSound(Billing.fontOre);
                    drawTextAt(player.iconPath, tempRect(i == 0 ? offsetX : 220.0F - offsetX, bonusY + 32, 100.0F, 10.0F), Renderer.colorWhite, i == 0 ? 0 : 4, 1.0F);
                }
                // Below frameLimit 2, shieldTime falls by 0.05 + 0.05 × speedScale per frame and
                // clears the title on reaching 0; otherwise it falls twice as fast and nothing is
                // cleared here. Example: speedScale 1 takes 0.1 per frame in the first case.
                if (player.shieldTime > 0.0F)
                {
                    if (player.frameLimit < 2)
                    {
                        player.shieldTime = (float)(player.shieldTime - ((0.05000000074505806D + 0.05D * Game.player.speedScale)));
                        if (player.shieldTime <= 0.0F)
                        {
                            player.title = null; player.shieldTime = 0.0F;
                        }
                    }
                    else
                    {
                        player.shieldTime = (float)(player.shieldTime - ((0.10000000149011612D + 0.1D * Game.player.speedScale)));
                    }
                }
            }
        }
        // Tutorial captions appear only offline: step 1 shows the ready text, steps 2 and 3 the
        // recording text, and step 101 the replay text.
        if ((!Billing.comboOnline) && (Game.player.tutorialStep > 0))
        {
            startSound(Billing.fontColor);
            if (Game.player.tutorialStep == 1) drawTextAt(Symbol.intern((!Billing.comboAvailable) && (!Billing.comboOnline) ? "READY TO RECORD" : "READY").display, GameLoader.tempRect(0.0F, 50.0F, 320.0F, 190.0F), tempVec42(1.0F, 1.0F, 0.0F, pulseFast), 1, 0.4F);
            else if ((Game.player.tutorialStep == 2) || (Game.player.tutorialStep == 3)) drawTextAt(Symbol.intern(Billing.comboAvailable ? "COMBO RECORD" : "RECORDING...").display, GameLoader.tempRect(0.0F, 50.0F, 320.0F, 190.0F), tempVec42(1.0F, 0.0F, 0.0F, pulseSlow), 1, 0.5F);
            else if (Game.player.tutorialStep == 101) drawTextAt(Symbol.intern("REPLAY").display, GameLoader.tempRect(0.0F, 50.0F, 320.0F, 190.0F), tempVec42(1.0F, 0.85F, 0.0F, pulseSlow), 1, 0.5F);
        }
        if (Game.player.tutorialStep >= 0) {
            String combo = "";
            int online = 0;
            String timeline = "";

            // Offline, or from tutorial step 10 on, the local line buffer is shown as the
            // timeline; otherwise it is built from the replay label with a hit count.
            if ((!Billing.comboOnline) || (Game.player.tutorialStep >= 10))
            {
                online = GameClient.replay.paletteSize;
                timeline = Game.player.lineBuffer.toString();
            }
            else
            {
                online = GameClient.replay.palette.length;
                String t = GameClient.replay.label;
                textBuilder.setLength(0);
                int lines = 0;
                // Copies the label one character at a time and counts carriage returns, appending
                // "&9" just before the paletteSize-th one.
                for (int j = 0; j < t.length(); j++) {
                    char k = t.charAt(j);
                    // Mirror the direction digits when the player faces the other way
                    if (players[Billing.playerIndex].actors[0].zOrder < 0) {
                        if (k == '4') k = '6'; else if (k == '6') k = '4';
                    }
                    if (k == '\r')
                    {
                        lines++;
                        if (lines == GameClient.replay.paletteSize) textBuilder.append("&9");
                    }
                    textBuilder.append(k);
                }
                timeline = textBuilder.toString();
                combo = String.format(Symbol.intern("%d HITS").display, new Object[] { Integer.valueOf(GameClient.replay.ySize) });
            }

            if (timeline.length() > 0)
            {
                // The timeline panel sits on the side opposite the local player: x = 245 for
                // player 0, 15 otherwise.
                float x = (float)((Billing.playerIndex != 0 ? 15 : 245) );
                float scale = Renderer.screenHeight > 640 ? 0.27F : 0.38F;
                if (combo.length() > 0) {
                    startSound(Billing.fontOre);
                    drawTextAt(combo, GameLoader.tempRect(x, 38.0F, 48.0F, 35.0F), Renderer.colorCyan, 4, 0.75F);
                }
                GameLoader.fillRect(x, 45.0F, 48.0F, 420.0F * scale, tempVec42(0.0F,0.0F,0.0F,0.65F));
                // Shrinks the text once there are more than 12 entries: with scale 0.38 and 24
                // entries, z = min(0.38, 0.19) = 0.19; Math.max keeps a count of 0 from dividing
                // by zero.
                float z = Math.min(scale, 12.0F * scale / Math.max(1, online));
                startSound(Billing.fontSymbols);
                drawTextAt(timeline, GameLoader.tempRect(x + 5.0F, 50.0F, 100.0F, 190.0F), tempVec42(1.0F,1.0F,1.0F,0.75F), 0, z);
            }
        }

        startSound(Billing.fontOre);
        float alpha;
        float[] fontColor;

        if (banner != null) {
            // Fades in as bannerTimer falls from 3000 to 2500 and out over its last 500, so 2750
            // and 250 both give alpha 0.5. The timer drops 16 per call unless Game.player.paused is set.
            alpha = bannerTimer > 2500 ? (3000 - bannerTimer) / 500.0F : 1.0F;
            if (bannerTimer < 500) alpha = bannerTimer / 500.0F;
            GameLoader.fillRect(70.0F, 70.0F, 180.0F, 70.0F, tempVec42(0.0F, 0.0F, 0.0F, 0.8F * alpha));
            fontColor = tempVec42(1.0F,1.0F,1.0F,alpha);
            platform.drawQuadBatch(textureId, vec4(70.0F, 70.0F, 180.0F, 70.0F), getFrameRegion(117), fontColor, 0);
            copyFloats(fontColor, Renderer.colorCyan); fontColor[3] = alpha;
            startSound(Billing.fontTutorial);
            drawTextAt(banner, tempRect(80.0F, 70.0F, 160.0F, 70.0F, 0), fontColor, 0x3, 0.5F);
            if (!Game.player.paused) bannerTimer -= 16;
            // On expiry, tutorialStep 4 brings up the upload prompt; any other state resets the
            // match.
            if (bannerTimer <= 0) {
                banner = null; bannerTimer = 0;
                if (Game.player.tutorialStep == 4) setPrompt(Symbol.intern("Upload this combo?").display, 1900, 0, 15);
                else Arena.resetMatch(false);
            }
        } else if (currentText != null) {
            // Fades in while promptTimer falls from 1000 to 500. The continue hint appears only once
            // promptTimer is negative.
            alpha = promptTimer > 500 ? (1000 - promptTimer) / 500.0F : 1.0F;
            GameLoader.fillRect(40.0F, 60.0F, 240.0F, 120.0F, tempVec42(0.0F,0.0F,0.0F,0.8F * alpha));
            fontColor = tempVec42(1.0F,1.0F,1.0F,alpha);
            platform.drawQuadBatch(textureId, vec4(40.0F, 60.0F, 240.0F, 120.0F), getFrameRegion(117), fontColor, 0);
            platform.drawQuadBatch(textureId, vec4(250.0F, 40.0F, 40.0F, 40.0F), getFrameRegion(116), fontColor, 0);
            copyFloats(fontColor, Renderer.colorYellow); fontColor[3] = alpha;
            startSound(Billing.fontTutorial);
            // Story text is drawn in yellow with the box's fade alpha.
            drawTextAt(currentText, tempRect(50.0F, 60.0F, 225.0F, 120.0F, 0), fontColor, 0x12, 0.5F);
            if (promptTimer < 0) {
                copyFloats(fontColor, Renderer.colorBlue); fontColor[3] = 0.4F + pulseFast * 0.6F;
                String t = Renderer.wideEnabled ? Symbol.intern("Press Any Key").display : !Renderer.textEnabled ? Symbol.intern("Press Any Button").display : Symbol.intern("Touch Screen to Continue").display;
                drawTextAt(t, tempRect(40.0F, 60.0F, 230.0F, 110.0F, 0), fontColor, 0xC, 0.3F);
            }
            // Each advance moves queueIndex forward by one. The null written by showStory
            // stops it, after which currentText is null and this branch no longer runs.
            if (promptText == null) {
                queueIndex += 1;
                replayFlag = 0;
                if (queue[queueIndex] != null) {
                    currentText = queue[queueIndex];
                    // A "$" prefix sets replayFlag and drops the first two characters, so "$ Hi"
                    // is shown as "Hi".
                    if (currentText.startsWith("$")) { replayFlag = 1; currentText = currentText.substring(2); }
                    setStatusText("", 1000, 0);
                }
                else {
                    if (Game.player.buttonState == 1041) { Game.player.waiting = true; }
                    currentText = null;
                    GameLoader.platform.isKeyDown(0);
                }
                // While the prompt is being advanced, the enemy at enemyIndex is made invincible;
                // while promptText is still set, it is not.
                if (Billing.enemyIndex >= 0) players[Billing.enemyIndex].isInvincible = true;
            } else if (Billing.enemyIndex >= 0) players[Billing.enemyIndex].isInvincible = false;
            if (replayFlag != 0) {
                platform.drawQuadBatch(textureId, vec4(3.0F, topY - 15, 150.0F, 40.0F), getFrameRegion(117), tempVec42(1.0F,1.0F,1.0F,pulseFast), 1024);
            }
        }
        // The training list draws only in state 512 with no story line showing and bit 0 of
        // layerMask set.
        if ((Game.player.buttonState == 512) && (currentText == null) && ((layerMask & 0x1) == 1))
        {
            float y;
            float[] color;

            y = Renderer.textEnabled ? 5 : 10;
            startSound(Billing.fontTutorial);
            drawTextAt(trainingTitle, tempRect(140.0F, y, 180.0F, 10.0F, 0), Renderer.colorCyan, 0x3, 0.42F);
            y += 20;
            // r is the right column anchored at x = 280 − cursorShift; r2 starts cursorX × 1.4 px
            // further left than r.
            Bounds r = tempRect(280.0F - cursorShift * 1.0F, y, 70.0F, 20.0F, 0x1), r2 = tempRect(r.left - cursorX * 1.0F * 1.4F, y, 70.0F, 20.0F, 0);
            if (flashTimer > 0) flashTimer--;
            for (int i2 = 0; i2 < maxSlots; i2++)
            {
                String p = players[Billing.playerIndex].actors[0].zOrder > 0 ? labelsAlt[i2] : labelsDefault[i2];
                color = i2 < highlightIndex ? Renderer.colorRed : Renderer.colorYellow;
                // During a flash the highlighted row alternates red for two frames and white for
                // two, based on the low two bits of flashTimer.
                if ((flashTimer > 0) && (i2 == highlightIndex)) color = (flashTimer & 0x3) < 2 ? Renderer.colorRed : Renderer.colorWhite;
                startSound(Billing.fontTutorial);
                // A row with an empty second-column entry has its first-column text moved 70 px
                // right for that row only, then moved back.
                if (p.length() == 0) r2.left += 70.0F;
                drawTextAt(labels[i2], r2, color, 0x0, 0.4F);
                if (p.length() == 0) r2.left -= 70.0F;
                else {
                    startSound(Billing.fontSymbols);
                    drawTextAt(p, r, (float[])null, 0x0, 0.4F);
                }
                // Rows are 16 px apart in both columns.
                r2.top += 16.0F;
                r.top += 16.0F;
            }
        } else if ((Game.player.damageStats != 0) && ((layerMask & 0x2) == 2) && (Game.player.buttonState == 32)) {
            startSound(Billing.fontColor);
            Bounds r = tempRect(180.0F, 60.0F, 80.0F, 20.0F, 0), r2 = tempRect(230.0F, 60.0F, 80.0F, 20.0F, 0x1);
            float[] color = tempVec42(1.0F,1.0F,0.1F,0.9F);
            drawTextAt(Symbol.intern("DAMAGE :").display, r, color, 0x2, 0.45F);
            drawTextAt(Game.player.scoreText, r2, color, 0x6, 0.45F);
            r.top += 16.0F;
            r2.top += 16.0F;
            drawTextAt(Symbol.intern("COMBO DMG :").display, r, color, 0x2, 0.45F);
            drawTextAt(Game.player.winsText, r2, color, 0x6, 0.45F);
            r.top += 16.0F;
            r2.top += 16.0F;
            drawTextAt(Symbol.intern("MAX DAMAGE :").display, r, color, 0x2, 0.45F);
            drawTextAt(Game.player.lossText, r2, color, 0x6, 0.45F);
            r.top += 16.0F;
            r2.top += 16.0F;
        } else if (Game.player.buttonState == 4096) {
            // Both replay figures are divided by 1000 and shown as whole numbers; a Demo playback
            // shows the replay label instead.
            int y1 = GameClient.replay.usedPercent() / 1000; int y2 = GameClient.replay.inflatedPercent() / 1000;
            String s = Demo.playing ? String.valueOf(GameClient.replay.label) : new StringBuilder().append(String.format(Symbol.intern("REPLAY: %d/%d secs").display, new Object[] { Integer.valueOf(y1), Integer.valueOf(y2) })).append(GameClient.replay.result == 4 ? Symbol.intern(" (DISCONNECT)").display : "").toString();
            drawTextAt(s, tempRect(0.0F, 2.0F, 318.0F, 20.0F, 0), (float[])null, 0x4, 1.0F);
        }
    }

    /**
     * Draws one fighter's combo bar and icon, mirrored from the right edge when mapWidth is not 0,
     * and an optional thin bar above it; nothing is drawn without lastSnapshot, and the segmented
     * bar and icon are skipped while isJumping.
     */
    public static final void drawComboBar(PlayerState player, int x, int y)
    {
        int direction = player.mapWidth == 0 ? 1 : -1;
        if (player.lastSnapshot != null)
        {
            // The cyan bar is half of slotH wide; its black backing is half of slotI plus 2 px
            // wide and 2 px taller, so it shows as a border.
            if (player.slotH > 0) {
                platform.drawQuad(direction < 0 ? 313.0F - player.slotI * 0.5F - 2.0F : 7.0F, Renderer.textEnabled ? 59 : 40, player.slotI * 0.5F + 2.0F, 4.0F, Renderer.colorBlack);
                platform.drawQuad(direction < 0 ? 312.0F - player.slotH * 0.5F : 8.0F, Renderer.textEnabled ? 60 : 41, player.slotH * 0.5F, 2.0F, Renderer.colorCyan);
            }
            x += shakeAmount;
            PlayerState otherPlayer = players[(player.mapWidth ^ 0x1)];
            // flag2 is set only in state 512 with comboIndex 1; it forces the escape tip and the
            // "TAP HERE!" label.
            int flag2 = (Game.player.buttonState == 512) && (Billing.comboIndex == 1) ? 1 : 0;
            boolean showEscapeTip = (player.bombs < 0) && ((player.fadeAlpha < 10.0F) || (flag2 != 0)) && (player.level == 1) && (player.animSpeed == 54) && (player.stats.owner.animSpeed == 0);
            // posX is the value compared against the threshold bands, both for the tint and for
            // the label.
            float p = player.posX; float[] barColor = null;
            // The bar shakes ±3 px while the other player's hitPoints reach tune32 or the
            // escape tip shows. It turns red once the other player's posX reaches gravity ×
            // tune8.
            if ((otherPlayer.hitPoints >= tune32) || (showEscapeTip))
            {
                x += GameLoader.randomRange(-3, 3);
                y += GameLoader.randomRange(-3, 3);
                if (otherPlayer.posX >= otherPlayer.gravity * tune8) { barColor = Renderer.colorRed; }
                else barColor = pickBarColor(player, p);
            }
            else barColor = pickBarColor(player, p);
            if (!player.isJumping)
            {
                int[] energyDamage = player.lastSnapshot.values;
                float energy = player.posY;
                int barX = direction < 0 ? 320 - x : x;
                int i = player.inventory[0], i2 = player.inventory[1];
                // The bar alternates single-width caps and stretched segments, each filled up to the remaining energy
                float segmentWidth = 1.0F * 12 * direction, innerWidth = 8 * 1.0F;
                float segmentHeight = 25, innerHeight = 12;
                // Example: for values[i] = 5 the stretched segment has tmpH = 3, so it is 36 px
                // wide and holds 24 units. With energy 20, the first cap fills 8, leaving 12; the
                // segment fills min(24, 12) = 12, that is 18 px, using texture scale 12 / 3 = 4,
                // or half the frame; the next cap starts at -12 and draws no fill.
                float energyUsed = Math.min(innerWidth, energy);
                platform.drawQuadBatch(textureId, vec4(barX, y, segmentWidth, segmentHeight), getFrameRegion(145), null, 0);
                if (energy > 0.0F)
                platform.drawQuadBatch(textureId, vec4(barX, y + 3, segmentWidth * energyUsed / innerWidth, innerHeight), getTintRectScaled(152, energyUsed), barColor, 0);

                energy -= 8;
                barX += 1.0F * 12 * direction;
                float tmpH = energyDamage[i] - 2;
                energyUsed = Math.min(tmpH * 8, energy);
                platform.drawQuadBatch(textureId, vec4(barX, y, tmpH * segmentWidth, segmentHeight), getFrameRegion(146), null, 0);
                if (energy > 0.0F) platform.drawQuadBatch(textureId, vec4(barX, y + 3, segmentWidth * energyUsed / innerWidth, innerHeight), getTintRectScaled(153, energyUsed / tmpH), barColor, 0);

                energy -= tmpH * 8;
                barX += tmpH * segmentWidth;
                energyUsed = Math.min(8, energy);
                platform.drawQuadBatch(textureId, vec4(barX, y, 1.0F * segmentWidth, segmentHeight), getFrameRegion(147), null, 0);
                if (energy > 0.0F) platform.drawQuadBatch(textureId, vec4(barX, y + 3, segmentWidth * energyUsed / innerWidth, innerHeight), getTintRectScaled(154, energyUsed), barColor, 0);

                energy -= 8;
                barX += 1.0F * segmentWidth;
                // The second stretched segment spans the values between the two inventory indices,
                // minus one.
                tmpH = energyDamage[i2] - energyDamage[i] - 1;
                energyUsed = Math.min(tmpH * 8, energy);
                platform.drawQuadBatch(textureId, vec4(barX, y, tmpH * segmentWidth, segmentHeight), getFrameRegion(148), null, 0);
                if (energy > 0.0F) platform.drawQuadBatch(textureId, vec4(barX, y + 3, segmentWidth * energyUsed / innerWidth, innerHeight), getTintRectScaled(155, energyUsed / tmpH), barColor, 0);

                energy -= tmpH * 8;
                barX += tmpH * segmentWidth;
                energyUsed = Math.min(8, energy);
                platform.drawQuadBatch(textureId, vec4(barX, y, 1.0F * segmentWidth, segmentHeight), getFrameRegion(149), null, 0);
                if (energy > 0.0F) platform.drawQuadBatch(textureId, vec4(barX, y + 3, segmentWidth * energyUsed / innerWidth, innerHeight), getTintRectScaled(156, energyUsed), barColor, 0);

                energy -= 8;
                barX += 1.0F * segmentWidth;
                // The last stretched segment always reads values[4].
                tmpH = energyDamage[4] - 1;
                energyUsed = Math.min(tmpH * 8, energy);
                platform.drawQuadBatch(textureId, vec4(barX, y, tmpH * segmentWidth, segmentHeight), getFrameRegion(150), null, 0);
                if (energy > 0.0F) platform.drawQuadBatch(textureId, vec4(barX, y + 3, segmentWidth * energyUsed / innerWidth, innerHeight), getTintRectScaled(157, energyUsed / tmpH), barColor, 0);

                energy -= tmpH * 8;
                barX += tmpH * segmentWidth;
                energyUsed = Math.min(8, energy);
                platform.drawQuadBatch(textureId, vec4(barX, y, 1.0F * segmentWidth, segmentHeight), getFrameRegion(151), null, 0);
                // The final fill is trimmed by 1.5 px toward the bar's end.
                if (energy > 0.0F) platform.drawQuadBatch(textureId, vec4(barX, y + 3, segmentWidth * energyUsed / innerWidth - 1.5F * direction, innerHeight), getTintRectScaled(158, energyUsed / 1.0F), barColor, 0);
            }

            if (!player.isJumping)
            {
                // With weaponId 0 the icon frame is stateTimer + 200; otherwise it is frame 205.
                int index = player.weaponId == 0 ? player.stateTimer + 200 : 205;
                platform.drawQuadBatch(textureId, vec4(direction < 0 ? 320 - x - 26 : x + 5, y + 15, 22.0F, 10.0F), getFrameRegion(index), null, 0);
            }
            // The label shows with weaponId 0 and either posX at velocityX or above, the
            // opponent's hitPoints at tune32 or above, or the escape tip.
            if ((player.weaponId == 0) && ((player.posX >= player.velocityX) || (otherPlayer.hitPoints >= tune32) || (showEscapeTip)) && (!player.isJumping))
            {
                Renderer renderer = platform;
                renderer.selectSprite(Billing.fontOre);
                String label = Symbol.intern("FURY").display;
                float s1 = 2.5F + pulseSlow * 0.75F;
                float[] c = Renderer.colorRed;
                if (showEscapeTip)
                {
                    if ((Renderer.textEnabled) && (pulseFast < 0.7F) || (flag2 != 0)) { label = Symbol.intern("TAP HERE!").display; c = Renderer.colorCyan; s1 = 1.5F + pulseSlow * 0.3F; }
                    else { label = Symbol.intern("ESCAPE").display; c = Renderer.colorCyan; s1 = 2.0F + pulseSlow * 0.3F; }
                }
                else if (otherPlayer.hitPoints < tune32)
                {
                    s1 = 2.0F + pulseSlow * 0.5F;
                    // Bands from the top: MAX at gravity, RED at velocityY, otherwise BLUE; the
                    // label grows smaller and pulses faster at lower values.
                    label = player.posX >= player.gravity ? Symbol.intern("MAX").display : player.posX >= player.velocityY ? Symbol.intern("RED").display : Symbol.intern("BLUE").display;
                    if (player.posX <= player.velocityX) { s1 = 1.0F + pulseFast * 0.5F; }
                    else if (player.posX <= player.velocityY) { s1 = 1.5F + pulseFast * 0.5F; }
                    c = player.posX >= player.gravity ? Renderer.colorRed : player.posX >= player.velocityY ? Renderer.colorBlue : player.posX >= player.velocityX ? Renderer.colorOrange : Renderer.colorWhite;
                }
                // The label is centred gravity × 0.7 px in from the bar's start.
                platform.drawText(label, vec4(direction < 0 ? 320 - x - player.gravity * 0.7F : x + player.gravity * 0.7F, y + 8, 1.0F, 1.0F), c, 0x3, 0, s1);
            }
        }
    }

    static final void updateHud()
    {
        // Integer decay toward zero: 10 becomes 8, 6, 4, 3, 2, 1, 0. The decay is held while
        // Game.player.waiting is set.
        if (!Game.player.waiting) shakeAmount = shakeAmount * 4 / 5;
        // With text enabled and bit 0x1000 clear, the HUD sits at the top, with topY 30; otherwise
        // it drops to topY 200.
        if ((Renderer.textEnabled) && ((Game.player.buttonState & 0x1000) == 0)) {
            topY = 30; rowOffset = 1; Arena.backdropOffset = 15.0F;
        } else {
            topY = 200; rowOffset = 25; Arena.backdropOffset = 13.0F;
        }
        sideMargin = 8; baseY = 15; sideOffset = 15;
        // Both trailing gauges move one step per tick.
        updateSlide(leftFighter); updateSlide(rightFighter);
        // Sliding popups (state 0) move 9 px per tick; a popup with comboWidth 100 needs 12 ticks,
        // because after 11 it still has 1 px left. While it slides, older popups on the same side
        // are pushed 1.5 px down each tick.
        for (int i = 0; i < popupCount; i++) {
            Tile r = popups[i];
            if (r.state == 0) {
                r.x -= 9.0F;
                if (r.x < 1.0F) {
                    r.state = 1; r.x = 0.0F;
                }
                int type = r.type;
                for (int j = i + 1; j < popupCount; j++) {
                    if (popups[j].type == type) popups[j].y += 1.5F;
                }
                // Type 1 is placed at -x and reaches 0; type -1 is placed at 320 − comboWidth + x
                // and reaches the right edge.
                r.velocityY = (r.type > 0 ? -r.x : 320.0F - comboWidth + r.x);
                r.coords[3] = 1.0F;
            } else {
                r.velocityY = (r.type > 0 ? 0.0F : 320.0F - comboWidth);
                // After the slide, velocityX counts down, the alpha fades over its last 20 ticks,
                // and below 0 the last live slot, which holds the oldest popup, is dropped.
                r.velocityX -= 1.0F;
                if (r.velocityX < 0.0F) popupCount -= 1;
                else if (r.velocityX < 20.0F) r.coords[3] = (r.velocityX / 20.0F);
            }
        }
    }
}

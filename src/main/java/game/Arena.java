/*
 * Runs the fighting stage. It picks and animates the backdrop layers, steps both fighters once per
 * tick, finds and resolves hits, handles knockouts and round changes, and builds the draw queue
 * for each tick. updateFight is the tick: it runs AI and input for both sides, then each fighter's
 * part scripts and timers, then separateFighters, findOverlappingAttack for both sides,
 * resolveCounters (which calls applyHit) for both sides, the knockout checks, queued changeAction
 * calls and finally updateCounters for the backdrop. Rendering goes through the inherited
 * objectSlots array: buildSprite, drawAfterImages and updateCounters append Frames while
 * spareCount is below 100, and drawScene sorts and draws them. resolveCounters reads the inherited
 * leftFighter and rightFighter statics, so its caller must bind them to the side being processed
 * first.
 */
package game;

import app.archive.StringTable;
import app.archive.Symbol;
import app.archive.TelemetryReport;
import app.client.GameClient;

/**
 * Every method here is static and shares state inherited from GameLoader: players, leftFighter,
 * rightFighter, focusPlayer, objectSlots, spareCount and the tune constants.
 */
public final class Arena extends GameLoader {
	/**
	 * Working copies of the current stage's backdrop layers. setUpStage creates them with only the
	 * pad fields copied, and updateCounters refreshes their position and size from stageLayers
	 * every tick before queueing them.
	 */
	public static Frame[] activeLayers;
	/**
	 * The stageTable row chosen by setUpStage. These are the shared static template Frames, so the
	 * dojo scroll in updateCounters changes the template itself, and the offset carries over to
	 * later matches.
	 */
	public static Frame[] stageLayers;
	/**
	 * Added to the Y coordinate of every textured frame in drawScene and of the debug hit boxes,
	 * so the whole scene shifts by 15 units.
	 */
	public static float backdropOffset = 15.0F;
	/**
	 * Number of entries in activeLayers. setUpStage sets it from layerCounts, and every pass over
	 * the layers uses it as the loop bound.
	 */
	public static int layerCount = 0;
	/**
	 * High-resolution street layers. The 01 table below repeats them with the last four values
	 * roughly halved (2048 becomes 1024, 788 becomes 394), which matches the pad halving that
	 * updateCounters does for the low-resolution dojo sheet.
	 */
	public static Frame[] streets02Layers = {new Frame("streets02", 32.0F, 48.0F, 289.0F, 746.0F, 220.0F, 0.0F, 800.0F, 2048.0F, 788.0F),
			new Frame("streets02", -11.0F, 13.0F, 98.0F, 490.0F, 108.0F, 0.0F, 1600.0F, 2048.0F, 396.0F),
			new Frame("streets02", 0.0F, -29.0F, 0.0F, 512.0F, 256.0F, 0.0F, 0.0F, 2048.0F, 788.0F),
			new Frame("streets02", 61.0F, 83.0F, 0.0F, 119.25F, 32.16F, 0.0F, 1948.0F, 477.0F, 99.0F)};
	/**
	 * Goes into stageTable slot 2 when loadResources finds a screen narrower than 960 or
	 * Renderer.musicEnabled set.
	 */
	public static Frame[] streets01Layers = {new Frame("streets01", 32.0F, 48.0F, 289.0F, 746.0F, 220.0F, 0.0F, 400.0F, 1024.0F, 394.0F),
			new Frame("streets01", -11.0F, 13.0F, 98.0F, 490.0F, 108.0F, 0.0F, 800.0F, 1024.0F, 193.0F),
			new Frame("streets01", 0.0F, -29.0F, 0.0F, 512.0F, 256.0F, 0.0F, 0.0F, 1024.0F, 394.0F),
			new Frame("streets01", 59.25F, 82.75F, 0.0F, 116.25F, 32.0F, 0.0F, 974.0F, 233.0F, 49.0F)};
	/**
	 * Five layers. updateCounters scrolls layer 1 sideways and animates layer 4 by swapping its
	 * sheet pads; it finds this table because the first label contains dojo0.
	 */
	public static Frame[] dojo02Layers = {new Frame("dojo02", 7.0F, 60.0F, 258.0F, 774.0F, 186.0F, 0.0F, 1583.0F, 2048.0F, 465.0F),
			new Frame("dojo02", -77.0F, 37.0F, 287.0F, 724.0F, 94.0F, 290.0F, 800.0F, 1758.0F, 470.0F),
			new Frame("dojo02", 5.0F, -40.0F, 98.0F, 490.0F, 108.0F, 0.0F, 1270.0F, 2048.0F, 310.0F),
			new Frame("dojo02", 0.0F, -29.0F, 0.0F, 512.0F, 256.0F, 0.0F, 0.0F, 2048.0F, 788.0F),
			new Frame("dojo02", 229.0F, -45.0F, 0.0F, 33.5F, 86.04F, 0.0F, 800.0F, 132.0F, 264.0F)};
	/**
	 * Low-resolution dojo sheet, used in stageTable slot 1 under the same condition as
	 * streets01Layers. updateCounters halves its animated pads because the label contains dojo01.
	 */
	public static Frame[] dojo01Layers = {new Frame("dojo01", 7.0F, 60.0F, 258.0F, 774.0F, 186.0F, 0.0F, 792.0F, 1024.0F, 234.0F),
			new Frame("dojo01", -77.0F, 37.0F, 287.0F, 724.0F, 94.0F, 145.0F, 400.0F, 879.0F, 235.0F),
			new Frame("dojo01", 5.0F, -40.0F, 98.0F, 490.0F, 108.0F, 0.0F, 635.0F, 1024.0F, 155.0F),
			new Frame("dojo01", 0.0F, -29.0F, 0.0F, 512.0F, 256.0F, 0.0F, 0.0F, 1024.0F, 394.0F),
			new Frame("dojo01", 229.0F, -45.0F, 0.0F, 33.5F, 86.04F, 0.0F, 400.0F, 66.0F, 132.0F)};
	/**
	 * Three layers built with the shorter Frame constructor, so the fields that the nine-value
	 * form sets keep their defaults.
	 */
	public static Frame[] cityLayers = {new Frame("city03", -58.0F, 34.0F, 260.0F, 768.0F, 384.0F),
			new Frame("city02", 0.0F, 16.0F, 50.0F, 555.0F, 256.0F), new Frame("city01", 0.0F, -80.0F, 0.0F, 512.0F, 150.0F)};
	public static Frame[] caveLayers = {new Frame("cave03", -40.0F, 65.0F, 150.0F, 512.0F, 128.0F, 0.0F, 0.0F, 0.0F, 0.0F),
			new Frame("cave02", -102.0F, -8.0F, 104.0F, 512.0F, 128.0F, 0.0F, 0.0F, 0.0F, 0.0F),
			new Frame("cave01", 0.0F, -28.0F, -9.0F, 512.0F, 256.0F, 0.0F, 0.0F, 0.0F, 0.0F)};
	public static Frame[] castleLayers = {new Frame("castle03", 3.0F, -16.0F, 11.0F, 512.0F, 256.0F),
			new Frame("castle02", -4.0F, -27.0F, 10.0F, 512.0F, 256.0F),
			new Frame("castle01", 0.0F, -30.0F, 0.0F, 512.0F, 256.0F)};
	public static Frame[] mysteryLayers = {new Frame("mystery04", 0.0F, -51.0F, 850.0F, 1024.0F, 640.0F, 0.0F, 0.0F, 0.0F, 0.0F),
			new Frame("mystery02", 0.0F, 35.0F, 135.0F, 512.0F, 256.0F, 0.0F, 0.0F, 0.0F, 0.0F),
			new Frame("mystery03", 0.0F, -30.0F, -10.0F, 512.0F, 256.0F, 0.0F, 0.0F, 0.0F, 0.0F),
			new Frame("mystery01", 0.0F, 64.0F, 0.0F, 840.0F, 512.0F, 0.0F, 0.0F, 0.0F, 0.0F)};
	public static Frame[] lairLayers = {new Frame("lair03", -89.0F, -20.0F, 50.0F, 256.0F, 128.0F, 0.0F, 0.0F, 0.0F, 0.0F),
			new Frame("lair02", 1.0F, -20.0F, -3.0F, 512.0F, 256.0F, 0.0F, 0.0F, 0.0F, 0.0F),
			new Frame("lair01", 0.0F, -30.0F, 0.0F, 512.0F, 256.0F, 0.0F, 0.0F, 0.0F, 0.0F)};
	/**
	 * Single-layer stage. layerCounts has 1 at index 7 to match.
	 */
	public static Frame[] bridgeLayers = {new Frame("bridge02", -58.0F, -30.0F, 260.0F, 768.0F, 360.0F)};
	public static Frame[] futureLayers = {new Frame("future01", 0.0F, -29.0F, -1.0F, 512.0F, 256.0F, 0.0F, 0.0F, 0.0F, 0.0F)};
	/**
	 * setUpStage indexes this table. Slots 1 and 2 are replaced by resolution in loadResources.
	 */
	public static Frame[][] stageTable = {Arena.cityLayers, Arena.dojo02Layers, Arena.streets02Layers, Arena.caveLayers, Arena.castleLayers, Arena.mysteryLayers, Arena.lairLayers, Arena.bridgeLayers};
	/**
	 * Layer count for each stageTable index. The first eight entries equal the lengths of the
	 * tables in stageTable, and setUpStage and updateCounters walk the layers with this count, so
	 * a new stage needs its count here at the same index.
	 */
	static int[] layerCounts = {3, 5, 4, 3, 3, 4, 3, 1, 1, 1, 1, 1, 1, 1, 1};
	/**
	 * Maps a fighter slot to a stageTable index for the bit-0x10 modes in setUpStage. The static
	 * block fills it.
	 */
	static int[] stageForFighter;
	/**
	 * One-byte handshake counter that the network synchronization in updateFight sends with
	 * command 3.
	 */
	private static byte[] syncBuffer;
	/**
	 * Sum of the tick gaps measured between handshake steps on slot 0. The frame delay is derived
	 * from it.
	 */
	private static int syncDelayTotal;
	/**
	 * GameClient.tickCount at the previous handshake step, so each step's delay is the difference
	 * from this value.
	 */
	private static int syncTimestamp;
	/**
	 * Scratch rectangles shared by hitBoxOverlap and findOverlappingAttack. A holds the attack box
	 * in screen edges and B receives the intersection; each test overwrites both.
	 */
	private static IntRect hitRectA;
	private static IntRect hitRectB;
	public static int stageIndex;
	// The local side of a net match (startNetMatch); Game.player.localSlot is the side the local pad plays.
	static int focusSide;
	/**
	 * Sprite-sheet cell order for the animated dojo layer: six entries, and updateCounters steps
	 * to the next one every six ticks.
	 */
	private static final int[] frameOrder;
	/**
	 * Visibility of each layer for the current tick. updateCounters sets the first layerCount
	 * entries true and may hide one before queueing.
	 */
	private static boolean[] layerVisible;
	/**
	 * When set, round starts and knockouts write markers into Renderer.replayMarker: 0 when the
	 * intro ends, 4 on a decisive knockout and 5 on clearing the game.
	 */
	static boolean recordEnabled;
	/**
	 * Suppresses the dimming rectangle that drawScene draws over a paused mode-32 match.
	 */
	static boolean hideOverlay;
	/**
	 * Together with lives 5 or 6, lets the focus-side defender block automatically in
	 * resolveCounters while isInvincible is set.
	 */
	static boolean autoBlock;
	/**
	 * Passed to playStatusFlash when a fighter's statusTimer runs out, where it picks one of three
	 * flash colours.
	 */
	static int statusFlash;
	/**
	 * Energy cost of a type 3 timed block in resolveCounters; a type 2 block costs half of it.
	 * With too little energy the block fails.
	 */
	static float blockFailDist;

	static {
		// slots has 14 entries. Indexes not set here stay 0, so fighter slots 0 and 10 to 13 map
		// to stage 0, and slots 5 and 9 share stage 1 with slot 1.
		int[] slots = new int[14];
		slots[1] = 1;
		slots[2] = 2;
		slots[3] = 3;
		slots[4] = 4;
		slots[5] = 1;
		slots[6] = 5;
		slots[7] = 6;
		slots[8] = 7;
		slots[9] = 1;
		stageForFighter = slots;
		syncBuffer = new byte[1];
		syncDelayTotal = 0;
		syncTimestamp = 0;
		hitRectA = new IntRect();
		hitRectB = new IntRect();
		stageIndex = -1;
		// frameOrder ends up as {0, 2, 3, 1, 3, 2}.
		int[] order = new int[6];
		order[1] = 2;
		order[2] = 3;
		order[3] = 1;
		order[4] = 3;
		order[5] = 2;
		frameOrder = order;
		// Room for 16 layers; every layerCounts entry must stay at or below this.
		layerVisible = new boolean[16];
	}

	/**
	 * Applies dmg from attacker to target and returns the damage actually taken. hitKind is 0 for
	 * a clean hit (and for the per-tick call in updateFight), 1 for a hit into a guard, 2 for
	 * block damage and 3 when the defender has hairStyle bit 1. Each kind takes its own branch
	 * below. fadeAlpha is health on a 0..100 scale, and tintB is a second health value that
	 * follows it.
	 */
	static final float applyHit(PlayerState attacker, PlayerState target, Node hit, float dmg, int hitKind) {
		// updateFight sets both fighters to level 2 or 3 after a knockout, so hits that land
		// afterwards deal nothing.
		if(attacker.level != 2 && attacker.level != 3) {
			// Debug override for hits from side 0: fixed damage of 32 in mode 1041 and 50
			// otherwise.
			if(debugUnlocked && attacker.mapWidth == 0) {
				dmg = Game.player.buttonState == 1041 ? 32 : 50;
			}

			// A negative amount heals. Subtracting it raises the target's health, capped at 100,
			// and the returned damage is 0. If target.level is not 1, nothing happens and the
			// negative value is returned unchanged.
			if(dmg < 0.0F) {
				if(target.level == 1) {
					target.fadeAlpha -= dmg;
					if(target.fadeAlpha > 100.0F) {
						target.fadeAlpha = 100.0F;
					}

					dmg = 0.0F;
				}
			} else {
				// Only the first matching attacker or defender modifier in this chain applies.
				// With bit 4 the hit is boosted by 1.5, or by 1.1 against a target in powerMode 2,
				// so 10 becomes 15 or 11.
				if((attacker.hairStyle & 4) != 0 && dmg > 0.0F) {
					dmg = (target.powerMode == 2 ? 1.1F : 1.5F) * dmg;
					if(hitKind == 0) {
						// A clean bit-4 hit also plays a tint fade, shorter when the hit node's
						// attackPower is already 1.
						Layout.tintFade(tempVec42(1.0F, 0.0F, 0.0F, 1.0F), hit.transform.attackPower == 1 ? 0.1F : 0.2F);
					}
				} else if((attacker.hairStyle & 0x2000) != 0 && dmg > 0.0F && attacker.name.equals("rungard")) {
					// Bit 0x2000 on one specific fighter name turns the hit into a level 5
					// finisher and forces hitKind 0. It then clears the flag through setFlag,
					// which also restores the shaders and layer tints.
					hit.finisherLevel = 5;
					hitKind = 0;
					// A target in action 59 or 9 is first forced into action 54.
					if(target.animSpeed == 59 || target.animSpeed == 9) {
						changeAction(target, 54, true);
					}

					setFlag(attacker, 8192, false);
				} else if((attacker.hairStyle & 0x1000) != 0) {
					dmg *= 0.65F;
				} else if((target.hairStyle & 1) != 0 && (target.weaponId < 2 || attacker.powerMode == 2)) {
					dmg *= 0.6F;
				} else if((attacker.hairStyle & 0x400) != 0) {
					dmg *= 0.7F;
				}

				// Applies on top of whichever modifier matched above.
				if(target.powerMode == 2) {
					dmg *= 1.15F;
				}

				// scaled is the attacker-side damage: the raw amount times the attacker's attack
				// scale (lastSnapshot.scaleX, which resetMatch sets up).
				float scaled = dmg * attacker.lastSnapshot.scaleX;
				// Guarded hit. Only attacks with attackFlags bit 8 chip through, at tune44 times
				// scaled and capped at tune42; any other attack deals 0. A voice (1060 or 1061)
				// plays only when the hit's strength nibble exceeds 2.
				if(hitKind == 1) {
					dmg = (attacker.attackFlags & 8) > 0 ? Math.min(tune42, tune44 * scaled) : 0.0F;
					int voice = GameLoader.randomRange(0, 3);
					if((hit.transform.maxHp & 0xf) > 2) {
						target.performAction((voice & 1) + 1060, 1);
					}

					// A scale value below 1 restarts at 40, and updateFight counts it down by the
					// time step.
					if(target.scale < 1.0F) {
						target.scale = 40.0F;
					}

					AiBehavior.checkFollowUp(target, attacker);
				} else {
					// The first clean hit of a combo (frameLimit 0) resets tintG to the current
					// health and clears isDirty.
					if(attacker.frameLimit == 0 && hitKind == 0) {
						target.tintG = target.fadeAlpha;
						target.isDirty = false;
					}

					// healthBand is the target's missing health in tenths. Health 100 gives 0, 73
					// gives 2, and -5 gives 10, which the index below clamps to 9; health above
					// 100 gives a negative band, clamped to 0.
					int healthBand = (int)Math.floor((100.0F - target.fadeAlpha) * 10.0F / 100.0F);
					// fury is the attacker's combo scaling. Once it has dropped to tune41 or below
					// it is held there, and every further clean hit counts toward the Fury popups.
					float fury = attacker.counterScale * attacker.friction;
					if(fury <= tune41) {
						fury = tune41;
						if(hitKind == 0) {
							++attacker.hitPoints;
							// With tune32 = 3 and tune33 = 2, the warning shows at hit 3 and the
							// bonus at hits 7, 10, 13 and so on: every tune32 hits once past
							// tune32 + tune33 - 1.
							if(attacker.hitPoints == tune32) {
								Layout.spawnPopup(Symbol.intern("Fury Warning"), attacker.mapWidth == 1, 2);
							} else if(attacker.hitPoints > tune32 + tune33 - 1 && (attacker.hitPoints - tune32 - tune33 + 1) % tune32 == 0) {
								Layout.spawnPopup(Symbol.intern("Fury Bonus"), target.mapWidth == 1, 2);
							}
						}
					}

					fury *= fadeCurve[healthBand < 10 ? (healthBand < 0 ? 0 : healthBand) : 9];
					if(attacker.mapWidth == 0) {
						// Side-0 debug text: the attacker-scaled value times 100, later prefixed
						// with the final damage.
						Game.player.scoreText = String.valueOf((int)(100.0F * scaled));
					}

					// Experience for clean hits by the local report's fighter on an active target.
					// It is 0.35 of scaled, clamped to 2..15. It doubles in mode 1041 on a
					// finisher or below report level 40, doubles again for counter (isGrounded)
					// hits, and loses a quarter when the attacker is not human controlled. scaled
					// 20 gives 7, or 14 on a counter.
					if(attacker.canvas == Game.player.report && hitKind == 0 && target.level == 1) {
						float bonus = Math.max(2.0F, Math.min(15.0F, 0.35F * scaled));
						if(Game.player.buttonState == 1041 && (hit.finisherLevel > 0 || Game.player.report.level < 40)) {
							bonus *= 2.0F;
						}

						if(hit.transform.isGrounded) {
							bonus *= 2.0F;
						}

						if(attacker.humanControlled == 0) {
							bonus *= 0.75F;
						}

						// With place 0 the gain goes to the experience meter through addMeter;
						// otherwise addRage adds it to the report's bias.
						if(Game.player.report.place == 0) {
							addMeter(bonus);
						} else {
							addRage(attacker, bonus);
						}
					}

					// Final damage is scaled times the target's defence scale times fury. For
					// example, scaled 12, scaleY 0.8 and fury 1 give 9.6 before the fadeCurve
					// factor folded into fury.
					dmg = scaled * (target.lastSnapshot.scaleY * fury);
					if(attacker.mapWidth == 0) {
						Game.player.scoreText = new StringBuilder(String.valueOf(String.valueOf((int)(100.0F * dmg)))).append("(").append(Game.player.scoreText).append(")").toString();
					}

					// Clean hits extend the combo: frameLimit counts hits, jumpHeight sums damage,
					// and the target's snapX and maxSpeed timers are zeroed.
					if(hitKind == 0) {
						++attacker.frameLimit;
						attacker.jumpHeight += dmg;
						target.snapX = 0.0F;
						target.maxSpeed = 0.0F;
						// From the second hit on, the title reads like 2H, and iconPath shows the
						// summed damage times 100, rounded. During net play and in modes 10 and
						// 24576 it also appends animFrame points.
						if(attacker.frameLimit > 1) {
							attacker.title = new StringBuilder(String.valueOf(attacker.frameLimit)).append("H").toString();
							attacker.shieldTime = 1.0F;
							attacker.iconPath = String.format(Symbol.intern("%d DAMAGE").display, new Object[]{Integer.valueOf(Math.round(attacker.jumpHeight * 100.0F))});
							if(GameClient.gameState > 0 || Game.player.buttonState == 10 || Game.player.buttonState == 24576) {
								String label = attacker.iconPath;
								attacker.iconPath = new StringBuilder(String.valueOf(label)).append(" &4").append(attacker.animFrame).append("&1Pts").toString();
							}

							if(target.comboHudState > 0) {
								target.comboHudState = 2;
							}
						}

						// Side 0 keeps its best combo damage (times 100) in scoreCount and
						// lossText.
						if(attacker.mapWidth == 0) {
							Game.player.winsText = new StringBuilder(String.valueOf(String.valueOf((int)(attacker.jumpHeight * 100.0F)))).append("(%").append((int)(fury * 100.0F)).append(")").toString();
							if(attacker.jumpHeight * 100.0F > Game.player.scoreCount) {
								Game.player.scoreCount = (int)(attacker.jumpHeight * 100.0F);
								Game.player.lossText = String.valueOf(Game.player.scoreCount);
							}
						}

						AiBehavior.checkCounterPosition(target, attacker);
						if(Game.player.tutorialStep == 2) {
							Game.player.tutorialStep = 3;
						}
					}

					// A level 5 finisher stops regen and the channel and starts slowTimer. If the
					// damage reaches the target's health, the hit is copied into target.stats;
					// otherwise health is set to 1 before the subtraction below.
					if(hit.finisherLevel == 5) {
						if(hitKind == 0) {
							target.shotCount = 2;
							Game.player.allowRegen = false;
							Game.player.paused = true;
							Game.player.slowTimer = 1;
							GameLoader.stopChannel();
							if(dmg >= target.fadeAlpha) {
								target.stats.copyFromActor(hit);
							} else {
								target.fadeAlpha = 1.0F;
								target.tintB = 1.0F;
							}
						}
					} else if(hitKind == 2) {
						target.actionCount = 50;
					} else {
						// shotCount 1 marks the last-chance state set in updateFight; a finisher
						// hit moves it to 2.
						if(hit.finisherLevel > 0 && target.shotCount == 1) {
							target.shotCount = 2;
						}

						// For kinds 0 and 3, tintB takes the health left after this hit.
						target.tintB = target.fadeAlpha - dmg;
						// Attackers whose canvas values[5] is 104 heal a quarter of the damage
						// they deal; 108 heals the full damage, halved in mode 1030. Both cap at
						// 100 and sync tintB and tintG.
						if(attacker.canvas != null) {
							if(attacker.canvas.values[5] == 104) {
								attacker.fadeAlpha = Math.min(100.0F, attacker.fadeAlpha + dmg / 4.0F);
								attacker.tintB = attacker.fadeAlpha;
								attacker.tintG = attacker.fadeAlpha;
							} else if(attacker.canvas.values[5] == 108) {
								attacker.fadeAlpha = Math.min(100.0F, (Game.player.buttonState == 1030 ? dmg / 2.0F : dmg) + attacker.fadeAlpha);
								attacker.tintB = attacker.fadeAlpha;
								attacker.tintG = attacker.fadeAlpha;
							}
						}
					}
				}

				// A target at level 3 takes no damage.
				if(target.level == 3) {
					dmg = 0.0F;
				} else {
					target.fadeAlpha -= dmg;
					// A target with canvas values[5] 109 that drops below 20 health in powerMode 0
					// enters powerMode 1 once, with its energy (posX) refilled to gravity.
					if(target.canvas != null && target.powerMode == 0 && target.fadeAlpha < 20.0F && target.canvas.values[5] == 109) {
						Layout.spawnPopup(Symbol.intern("Berserk Mode"), target.mapWidth == 1, 2);
						target.powerMode = 1;
						target.posX = target.gravity;
					}

					// In the last-chance state (shotCount 1), health cannot go below 0 and the hit
					// deals nothing.
					if(target.fadeAlpha < 0.0F && target.shotCount == 1) {
						target.fadeAlpha = 0.0F;
						target.tintB = 0.0F;
						dmg = 0.0F;
					} else if(target.level == 1 && !Game.player.challengeActive && leftFighter.exp == Game.player.pendingChoice && rightFighter.exp == Game.player.pendingChoice && Game.player.buttonState != 32 && (Game.player.buttonState != 1041 && leftFighter.fadeAlpha < 40.0F && rightFighter.fadeAlpha < 40.0F || Game.player.buttonState == 1041 && players[Billing.playerIndex].fadeAlpha < 20.0F)) {
						spawnSprite(" T5=0 SetBgShader(trans)  (T5+0.0125 SetBgColor(FFFFFFFF) Q)80 SetBgShader(gray) .  ", -1);
						GameLoader.stopChannel();
						Game.player.slowTimer = 1;
						Game.player.challengeActive = true;
					}

					// For hitKind 1 with tintB above health, tintB drops by the damage (not below
					// 1), and health is pulled down to it if it ends lower. Other non-block kinds
					// set tintB to the health. Block damage only clamps negative health at 0 and
					// halves tintB.
					if(hitKind != 2) {
						if(hitKind == 1 && target.tintB > target.fadeAlpha) {
							target.tintB = Math.max(1.0F, target.tintB - dmg);
							if(target.tintB < target.fadeAlpha) {
								target.fadeAlpha = target.tintB;
							}
						} else {
							target.tintB = target.fadeAlpha;
						}
					} else if(target.fadeAlpha < 0.0F) {
						target.fadeAlpha = 0.0F;
						target.tintB *= 0.5F;
					}
				}
			}
		} else {
			dmg = 0.0F;
		}

		return dmg;
	}

	/**
	 * Builds the draw Frame for one sprite item from its bank's frame table, with the texture
	 * taken from the bank's indices at the frame's colorA. Returns null when frameNo is outside
	 * 0..indexCount-1.
	 */
	static final Frame frameSprite(SpriteItem layer) {
		MeshChunk model = layer.bank;
		Frame sprite;
		if(layer.frameNo >= 0 && layer.frameNo < model.indexCount) {
			SpriteFrame frame = model.frames[layer.frameNo];
			sprite = buildSprite(frame, layer, model.indices[frame.colorA], false);
		} else {
			sprite = null;
		}

		return sprite;
	}

	/**
	 * Fills the item's own quad Frame (the same object on every call) in coordinates centred on
	 * (256, 96), queues it for drawScene and returns it. With flipY, Y is measured downward from
	 * 96 and the shake offsets are skipped. Unless bit 0x40 of frame.layer is set, Y is shifted by
	 * half the scaled frame height.
	 */
	static final Frame buildSprite(SpriteFrame frame, SpriteItem layer, int texture, boolean flipY) {
		Frame sprite = layer.quad;
		if(flipY) {
			// Example: posX 300, offsetX 4, frame.scaleX 6, scaleX 1 and direction -1 give 300 -
			// 10 - 256 = 34.
			sprite.originX = layer.posX + (layer.offsetX + frame.scaleX) * layer.scaleX * layer.direction - 256.0F;
			float top = 96.0F - layer.posY;
			float y = (layer.offsetY + frame.scaleY) * layer.scaleY + top;
			sprite.originY = ((frame.layer & 0x40) == 0 ? layer.scaleY * frame.speed / 2.0F : 0.0F) + y;
		} else {
			sprite.originX = layer.posX + (layer.offsetX + frame.scaleX) * layer.scaleX * layer.direction - 256.0F + Game.player.shakeX;
			float y = layer.posY + (layer.offsetY + frame.scaleY) * layer.scaleY - 96.0F;
			sprite.originY = ((frame.layer & 0x40) == 0 ? layer.scaleY * frame.speed / 2.0F : 0.0F) + y + Game.player.shakeY;
		}

		sprite.sizeW = -1.0F;
		// Width comes from frame.depth and height from frame.speed, each times the item's scale.
		sprite.sizeH = frame.depth * layer.scaleX;
		sprite.spacing = frame.speed * layer.scaleY;
		sprite.weight = layer.rotation;
		// Rotation in degrees about the item's pivot, moved into the same centred space. At 90
		// degrees a point 10 units along X from the pivot ends 10 units along Y from it.
		if(sprite.weight != 0.0F) {
			float radians = sprite.weight * 3.141592F / 180.0F;
			float pivotX = layer.pivotX - 256.0F;
			float pivotY;
			if(flipY) {
				pivotY = 96.0F - layer.pivotY;
			} else {
				pivotY = layer.pivotY - 96.0F;
			}

			float dx = sprite.originX - pivotX;
			float dy = sprite.originY - pivotY;
			float sin = (float)Math.sin(radians);
			float cos = (float)Math.cos(radians);
			sprite.originX = pivotX + cos * dx - sin * dy;
			sprite.originY = pivotY + sin * dx + cos * dy;
		}

		// Facing left mirrors the texture by starting at lifeLeft + 1 and using a negative width.
		if(layer.direction < 0.0F) {
			sprite.padLeft = frame.lifeLeft + 1;
			sprite.padRight = -frame.uvH;
		} else {
			sprite.padLeft = frame.uvX;
			sprite.padRight = frame.uvH;
		}

		sprite.padTop = frame.uvY;
		sprite.padBottom = frame.frameIndex;
		sprite.index = texture;
		// The queue holds at most 100 frames per tick; past that the frame is still built and
		// returned but not drawn.
		if(spareCount < 100) {
			objectSlots[spareCount++] = sprite;
		}

		return sprite;
	}

	/**
	 * Prepares fight resources. It picks the high- or low-resolution dojo and street tables. On
	 * the first call it creates both PlayerState objects and loads the label table; later calls
	 * reload the two fighters' slots instead. It ends by reseeding the random generator from the
	 * clock and zeroing idleTicks.
	 */
	public static final void loadResources() {
		int index = 0;
		Layout.loadHud();
		// High resolution needs a screen at least 960 wide and Renderer.musicEnabled off.
		boolean hiRes = Renderer.screenWidth >= 960 && !Renderer.musicEnabled;
		stageTable[1] = hiRes ? dojo02Layers : dojo01Layers;
		stageTable[2] = hiRes ? streets02Layers : streets01Layers;
		if(players[0] == null) {
			players[0] = new PlayerState();
			players[1] = new PlayerState();
			// symbols.txt holds a count line followed by that many key and value line pairs. A
			// read or parse failure is printed, and the entries already added stay.
			if(GameLoader.labelTable.size <= 0) {
				try {
					GameLoader.openFile("symbols.txt");
					int count = Integer.parseInt(GameLoader.readLine());

					for(int i = 0; i < count; ++i) {
						String key = GameLoader.readLine();
						String value = GameLoader.readLine();
						GameLoader.labelTable.put(key, value);
					}

					GameLoader.closeReader();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Each state name also maps to its own index as a string.
				for(; index < stateNames.length; ++index) {
					GameLoader.labelTable.put(stateNames[index], String.valueOf(index));
				}
			}
		} else {
			loadSlots(players[0].stage, players[1].stage, false);
		}

		setSeed((int) System.currentTimeMillis());
		idleTicks = 0L;
	}

	/**
	 * Adds experience to the local report. weight is the total and bias a parallel running total,
	 * and the level is weight / 20. Negative amounts are ignored while weight is 0. Crossing the
	 * next multiple of 20 raises the level by one and may grant a reward every 20 levels; a single
	 * gain above 20 recomputes the level directly with no reward check.
	 */
	public static void addMeter(float amount) {
		if(Game.player.report.weight != 0.0F || !(amount < 0.0F)) {
			// Report values[5] 105 raises every gain by half, capped at 20.
			if(Game.player.report.values[5] == 105) {
				amount = Math.min(20.0F, 1.5F * amount);
			}

			// In mode 1030 the gain depends on the gap in canvas levels, counted in steps of 200.
			// Remote 650 and local 210 give a gap of 2, which doubles the amount (capped at 20). A
			// gap of -2 halves it (at least 0.25). Gaps of 0 and -1 leave it unchanged.
			if(Game.player.buttonState == 1030) {
				PlayerState local = players[GameClient.localPlayer.slot];
				int levelGap = players[GameClient.remotePlayer.slot].canvas.level / 200 - local.canvas.level / 200;
				if(levelGap > 0) {
					amount = Math.min(20.0F, levelGap * (0.5F * amount) + amount);
				} else if(levelGap < -1) {
					amount = Math.max(0.25F, levelGap * (0.25F * amount) + amount);
				}
			}

			Game.player.report.weight += amount;
			Game.player.report.bias += amount;
			// Losses clamp weight at 0 and recompute the level, which can drop.
			if(amount < 0.0F) {
				if(Game.player.report.weight < 0.0F) {
					Game.player.report.weight = 0.0F;
				}

				Game.player.report.level = (int)(Game.player.report.weight / 20.0F);
				Game.player.levelText = String.format(Symbol.intern("LEVEL %d").display, new Object[]{Integer.valueOf(Game.player.report.level)});
			} else if(amount > 20.0F) {
				Game.player.report.level = (int)(Game.player.report.weight / 20.0F);
				Game.player.levelText = String.format(Symbol.intern("LEVEL %d").display, new Object[]{Integer.valueOf(Game.player.report.level)});
				setCurrentIndex(26);
			} else if(Game.player.report.weight >= (Game.player.report.level + 1) * 20) {
				TelemetryReport profile = Game.player.report;
				profile.level = profile.level + 1;
				int rewardIndex = Game.player.report.level / 20 - 1;
				int stage;
				if(rewardIndex >= 0 && rewardIndex < (levelTable.length - 1) * 10) {
					stage = moveTable[rewardIndex][0];
				} else {
					stage = -1;
				}

				boolean reward = Game.player.report.level % 20 == 0 && rewardIndex >= 0 && rewardIndex < (levelTable.length - 1) * 10 && stage >= 0 && defaultCharacters[stage] >= 0;
				Game.player.levelText = String.format(Symbol.intern("LEVEL %d").display, new Object[]{Integer.valueOf(Game.player.report.level)});
				Sprite.createSprite(60, 3);
				// A reward copies place and awards from the moveTable row. In mode 1041 an effect
				// script is then spawned with 24 or 3 appended depending on awards, and awards 1
				// also resets the streak.
				if(reward) {
					Game.player.report.place = moveTable[rewardIndex][1];
					Game.player.report.awards = moveTable[rewardIndex][3];
					setCurrentIndex(14);
					if(Game.player.buttonState == 1041) {
						Layout.drawMeter(-0.033333335F);
						spawnSprite(new StringBuilder("SetShader(neg) setShader(neg) SetBgShader(neg) SCX120 SCY80Z460 Ss0 (Ss+0.5 IP121Q)8 w100 W100 (Ss+0.01 IP121Q)95 (Ss-1.2 IP121Q)5 Ss0 SetShader(0) setShader(0) SetBgShader(0) SetMenu(").append(Game.player.report.awards == 1 ? 24 : 3).append(") .   ").toString(), -1);
						if(Game.player.report.awards == 1) {
							Game.player.report.streak = 0;
						}
					}
				} else {
					// Without a reward, the level caption reuses sprite slot 60 with the new level
					// text.
					setCurrentIndex(26);
					Sprite.reuseSprite(60, "Y0 Y-40 X0 A-320 SetFontColor(FFFFFFFF) SetFont(clrfnt) Sx16 (A+40 PT0Q)8 (Sx+0.05 PT0Q)40 (Sx-4 PT0Q)4 Sx0 .., ").lines[0] = Game.player.levelText;
				}
			}
		}

	}

	/**
	 * Starts the net flow through Billing: action 3 with no enemy chosen in mode 1030, otherwise
	 * action 2 with idleTimer 30000.
	 */
	public static void startNetMatch(int player) {
		// player is 1-based here; localSlot is 0-based.
		focusSide = player - 1;
		if(Game.player.buttonState == 1030) {
			Billing.enemyIndex = -1;
			Billing.onAction(3);
		} else {
			Billing.idleTimer = 30000;
			Billing.onAction(2);
		}

	}

	/**
	 * Starts the round-end caption after a finisher knockout. It restores both fighters' shaders
	 * and the layer tints, sets introTimer (150 on a decisive round, 110 otherwise) and shows text
	 * in caption slot 60, coloured by colorIndex. winner is null for a double knockout.
	 */
	private static void startRoundIntro(int colorIndex, String text, PlayerState winner, PlayerState loser, boolean decisive) {
		players[0].shader = players[0].baseShader;
		players[1].shader = players[1].baseShader;

		for(int i = 0; i < layerCount; ++i) {
			activeLayers[i].category = 0;
		}

		if(decisive) {
			GameLoader.stopChannel();
			// On a decisive round the loser gets performAction(2, 5) when in action 8 or below
			// level 3, and on a double knockout the other fighter gets it too when in action 8.
			if(loser.animSpeed == 8 || loser.level < 3) {
				loser.performAction(2, 5);
			}

			if(winner == null) {
				// players[mapWidth ^ 1] is the opponent: mapWidth is 0 or 1, and xor with 1 flips
				// it.
				PlayerState other = players[loser.mapWidth ^ 1];
				if(other.animSpeed == 8) {
					other.performAction(2, 5);
				}
			}
		}

		resetFrameState();
		Game.player.introTimer = decisive ? 150 : 110;
		Sprite.createSprite(60, 3);
		Sprite caption = Sprite.reuseSprite(60,
				"Y-20 SetFont(red) Sx0 (Sx+3 PT0Q)2 W%tkoo w%tkoo (Sx+3 PT0Q)6 (Sx+0.05 PT0Q)80 (Sx+0.03 PT0Q)-1 SetSpeed(#2) (Sx-4 PT0Q)5 Sx0 ..,");
		// A loser already at level 3 gets the fixed script. Otherwise the shader name is chosen
		// from three by colorIndex 0, 1 or 2, and the loop count by decisive.
		if(decisive && loser.level >= 3) {
			spawnSprite("SetColor(FFFFFFFF) SetShader(_neg) T1=0 ( T1+1 If T1> 16 T1=1 ( Z250 SetImage(#1) Rect(0,0,320,240) Q)3 )33 SetImage(0) SetShader(_tex) .  ", -1);
		} else {
			spawnSprite(new StringBuilder("SetColor(FFFFFFFF) SetShader(").append(colorIndex == 0 ? "_tex" : (colorIndex == 1 ? "_b2r" : "_b2g")).append(" T1=0 ( T1+1 If T1> 16 T1=1 ( Z250 SetImage(#1) Rect() Q)3 )").append(decisive ? "80" : "65").append(" ( Z250 SetImage(#1) SetAlpha(-0.1) Rect() Q)10 SetImage(0) SetShader(_tex) .  ").toString(), -1);
		}

		Sprite.sprites[60].matrix[1] = decisive ? 70 : 30;
		Sprite.sprites[60].matrix[2] = decisive ? 0.5F : 1.0F;
		copyFloats(caption.colorRgba, Renderer.colorWhite);
		if(caption.textColor == null) {
			caption.textColor = new float[4];
		}

		copyFloats(caption.textColor, Layout.flashColors[colorIndex]);
		caption.lines[0] = text;
		// A decisive round in mode 17 with netFlag set accepts and stops the search.
		if(decisive && Game.player.buttonState == 17 && Game.player.netFlag != 0) {
			GameClient.localPlayer.accept = 1;
			GameClient.stopSearch();
		}

	}

	/**
	 * Queues a Frame for each of the first cursor items of the pool.
	 */
	private static void drawSpriteBatch(ParticlePool pool) {
		for(int i = 0; i < pool.cursor; ++i) {
			frameSprite(pool.items[i]);
		}

	}

	/**
	 * Queues the fighter's trail images, newest first, with fading alpha. With trailFilled 3,
	 * fadeStep is 0.25 and the images get 0.75, 0.5 and 0.25 of trailColor's alpha. The ring is
	 * read backward from trailIndex - 1 and wraps to trailCount - 1. Rank 200 makes drawScene draw
	 * them after the rank-100 backdrop.
	 */
	public static void drawAfterImages(PlayerState player) {
		float fadeStep = 1.0F / (player.trailFilled + 1);
		float alpha = 1.0F - fadeStep;
		int previous = player.trailIndex - 1;
		int index = previous < 0 ? player.trailCount - 1 : previous;

		for(int i = 0; i < player.trailFilled; ++i) {
			Frame image = player.effects[index];
			image.color[0] = player.trailColor[0];
			image.color[1] = player.trailColor[1];
			image.color[2] = player.trailColor[2];
			image.color[3] = player.trailColor[3] * alpha;
			image.rank = 200;
			if(spareCount < 100) {
				objectSlots[spareCount++] = image;
			}

			--index;
			alpha -= fadeStep;
			if(index < 0) {
				index = player.trailCount - 1;
			}
		}

	}

	/**
	 * Adds to the fighter's canvas bias; a fighter without a canvas is left alone.
	 */
	public static void addRage(PlayerState player, float amount) {
		if(player.canvas != null) {
			player.canvas.bias += amount;
		}

	}

	/**
	 * Picks the tutorialSteps row for slot and derives velocityX and velocityY from the snapshot
	 * values that row points at, each times 8. gravity is velocityY plus values[4] times 8, and
	 * adjustEnergy uses it as the energy cap.
	 */
	static final void setFighterFrame(PlayerState player, int slot) {
		player.stateTimer = slot;
		player.inventory = tutorialSteps[player.stateTimer];
		player.velocityX = player.lastSnapshot.values[player.inventory[0]] * 8;
		player.velocityY = player.lastSnapshot.values[player.inventory[1]] * 8;
		player.gravity = player.velocityY + player.lastSnapshot.values[4] * 8;
	}

	/**
	 * Resets actor part slot of the player to a fresh state at (x, y) with the given facing, bound
	 * to the player's MeshChunk. Every field a previous script may have set is cleared so the part
	 * starts clean. pivotMode packs side plus one above the slot: side 1 and slot 3 give (2 << 8)
	 * | 3 = 515.
	 */
	static final void initAttack(PlayerState player, int slot, float x, float y, int facing) {
		Node part = player.actors[slot];
		part.posX = x;
		part.posY = y;
		part.velocityX = 0.0F;
		part.velocityY = 0.0F;
		part.accelX = 0.0F;
		part.accelY = 0.0F;
		part.zOrder = facing;
		part.textureIndex = slot;
		part.pivotMode = (player.mapWidth + 1 << 8) | slot;
		part.scaleX = 1.0F;
		part.scaleY = 1.0F;
		part.rotation = 0.0F;
		part.skewX = 0.0F;
		part.skewY = 0.0F;
		part.priority = 10000;
		part.alive = true;

		for(int i = 0; i < 16; ++i) {
			part.matrix[i] = 0.0F;
		}

		part.transform.speedX = 0.0F;
		part.transform.friction = 0.0F;
		part.transform.hp = 0;
		part.transform.maxHp = 0;
		part.transform.attackPower = 0;
		part.transform.isGrounded = false;
		part.transform.turnRate = 0.0F;
		part.transform.isFlying = false;
		part.transform.isDying = false;
		part.hitsConfirmed = 0;
		part.finisherLevel = 0;
		part.hitTimer = 0;
		part.hitsDone = 0;
		part.isSelectable = false;
		part.isHidden = false;
		part.isLocked = false;
		part.tailCount = 0;
		part.headCount = 0;
		part.width = 0.0F;
		part.pendingFreeze = 0.0F;
		part.depthBias = 0.0F;
		part.pushState = 0;
		part.anchorIds[0] = -1;
		part.anchorIds[1] = -1;
		part.anchorIds[2] = -1;
		part.anchorWeights[0] = -1.0F;
		part.anchorWeights[1] = -1.0F;
		part.anchorWeights[2] = -1.0F;
		part.colorRgba[0] = 1.0F;
		part.colorRgba[1] = 1.0F;
		part.colorRgba[2] = 1.0F;
		part.colorRgba[3] = 1.0F;
		part.waitFrames = 0;
		part.hittable = 1;
		part.animIndex = 0;
		part.icon = null;
		part.fontSize = 0;
		part.clashTimer = 0;
		part.animator.cursor = 0;
		part.depth = 300;
		part.parent = MeshChunk.pool[player.stage];
	}

	/**
	 * Runs when a fighter's recoverTimer (started by action 56) runs out in updateFight. It clears
	 * the opponent's super and counter state and the recovering fighter's hit state, then scores
	 * the opponent's finished combo. animFrame is the combo's point total: above 90 earns 4 and a
	 * popup, otherwise animFrame / 20 when above 19, so 45 earns 2.
	 */
	static final void resetAfterRound(PlayerState recovered, PlayerState opponent) {
		opponent.superActive = false;
		opponent.superStage = 0;
		opponent.counterScale = 1.0F;
		opponent.friction = 1.0F;
		opponent.spawnY = -1;
		opponent.counterCharges = 0;
		recovered.actors[0].matrix[5] = 0.0F;
		recovered.counterAction = 0;
		recovered.isDirty = true;
		recovered.lastChanceUsed = false;
		recovered.comboHudState = 0;
		recovered.snapX = 0.0F;
		recovered.maxSpeed = 0.0F;
		// A last-chance state (shotCount 1) ends here.
		if(recovered.shotCount == 1) {
			recovered.shotCount = 2;
		}

		if(recovered.torsoAngle < 0.0F) {
			recovered.torsoAngle = 0.0F;
		}

		if(opponent.isInvincible) {
			Game.player.shakeAmount = 0;
		}

		// Fighter stage 5 keeps its body matrix[10].
		if(opponent.stage != 5) {
			opponent.actors[0].matrix[10] = 0.0F;
		}

		opponent.aiHits = 0;
		opponent.aiBlocks = 0;
		opponent.aiJumps = 0;
		opponent.aiDashes = 0;
		opponent.aiThrows = 0;
		setFlag(recovered, 56, false);
		if(opponent.animFrame > 90) {
			opponent.awardFlags |= 0x8000;
			opponent.score += 4;
			Layout.spawnPopup(Symbol.intern("Nice Combo!"), opponent.mapWidth == 1, 3);
		} else if(opponent.animFrame > 19) {
			opponent.score += opponent.animFrame / 20;
		}

		// Tutorial mode 24576 moves Billing to state 4 when the local player's combo ends at
		// tutorial step 3.
		if(Game.player.buttonState == 24576 && opponent.mapWidth == Billing.playerIndex && opponent.frameLimit > 0 && Game.player.tutorialStep == 3) {
			Billing.setState(4);
		}

		opponent.jumpHeight = 0.0F;
		opponent.frameLimit = 0;
		opponent.shieldTime = 1.0F;
		opponent.animFrame = 0;
		opponent.hitPoints = 0;
		AiBehavior.checkCounterAttack(opponent);
	}

	/**
	 * Knockout ending without a finisher. The winner gets shader 512 and the loser its base
	 * shader. introTimer is 160 on a decisive round and 80 otherwise, and object 22 or 23 is
	 * spawned at (256, 100) as anchorB; 23 only on a decisive round outside mode 1041.
	 */
	private static void startFinishSequence(PlayerState winner, PlayerState loser, boolean decisive) {
		leftFighter.shader = leftFighter != winner ? leftFighter.baseShader : 512;
		rightFighter.shader = rightFighter != winner ? rightFighter.baseShader : 512;
		resetFrameState();
		Sprite.setFont("fx2", 0);
		if(decisive) {
			GameLoader.stopChannel();
			Game.player.introTimer = 160;
			Game.player.anchorB = spawnObject(256.0F, 100.0F, Game.player.buttonState != 1041 ? 23 : 22, 1);
			if(loser.level >= 3) {
				spawnSprite("SetColor(FFFFFFFF) SetShader(_neg) T1=0 ( T1+1 If T1> 16 T1=1 ( Z250 SetImage(#1) Rect(0,0,320,240) Q)3 )33 SetImage(0) SetShader(_tex) .  ", -1);
			} else {
				Layout.drawMeter(-0.02F);
			}

			if(loser.animSpeed == 8 || loser.level < 3) {
				loser.performAction(2, 5);
			}

			if(winner == null) {
				PlayerState other = players[loser.mapWidth ^ 1];
				if(other.animSpeed == 8) {
					other.performAction(2, 5);
				}
			}

			if(Game.player.buttonState == 17 && Game.player.netFlag != 0) {
				GameClient.localPlayer.accept = 1;
				GameClient.stopSearch();
			}
		} else {
			Game.player.introTimer = 80;
			Game.player.anchorB = spawnObject(256.0F, 100.0F, 22, 1);
			Layout.drawMeter(-0.02F);
		}

	}

	/**
	 * Hit-stop: freezes part for frames ticks. A part already frozen (width above 0) has its
	 * remaining freeze raised to frames; otherwise frames goes into pendingFreeze. Smaller values
	 * are ignored unless force is set. When part is the body, the player's and the opponent's
	 * actors 1 to 9 that have a script are frozen the same way.
	 */
	static final void markHitFlags(PlayerState player, Node part, float frames, boolean force) {
		int index = 1;
		if(part.width < frames || force) {
			if(part.width > 0.0F) {
				part.width = frames;
			} else {
				part.pendingFreeze = frames;
			}
		}

		if(part == player.actors[0]) {
			for(int i = 1; i < 10; ++i) {
				Node own = player.actors[i];
				if(own.text != null && (own.width < frames || force)) {
					if(own.width > 0.0F) {
						own.width = frames;
					} else {
						own.pendingFreeze = frames;
					}
				}
			}

			PlayerState opponent = players[player.mapWidth ^ 1];

			for(; index < 10; ++index) {
				Node other = opponent.actors[index];
				if(other.text != null && (other.width < frames || force)) {
					if(other.width > 0.0F) {
						other.width = frames;
					} else {
						other.pendingFreeze = frames;
					}
				}
			}

		}
	}

	/**
	 * Writes the frame's hurt boxes into part.quads in screen edges. A frame index past the end
	 * falls back to frame 0. Frames with kind 0 take id boxes starting at colorR in vertexIndices;
	 * others take kind boxes from colorG, and a negative offset means none. Each ShortRect has
	 * minX and minY as offsets and maxX and maxY as width and height, and boxes under 8 in either
	 * are skipped.
	 */
	static final void emitHitBoxes(Node part, int frameIndex) {
		int index = frameIndex >= part.parent.frames.length ? 0 : frameIndex;
		SpriteFrame frame = part.parent.frames[index];
		int altCount = frame.kind;
		int slot = part.headCount;
		int boxCount;
		int boxOffset;
		if(frame.kind == 0) {
			boxCount = frame.id;
			boxOffset = frame.colorR;
		} else {
			boxCount = frame.kind;
			boxOffset = frame.colorG;
		}

		if(boxOffset >= 0) {
			for(int i = 0; i < boxCount; ++i) {
				ShortRect box = ShortRect.fromArray(part.parent.vertexIndices, i * 4 + boxOffset);
				if(box.maxX >= 8 && box.maxY >= 8) {
					// IntRect fields serve as edges here: x left, y right, width top, height
					// bottom. Writing starts at the current headCount and wraps at 32 slots.
					IntRect rect = part.quads[slot];
					// Facing right adds the offsets to posX, facing left subtracts them. Example
					// facing right: posX 200, offsetX 0, minX 10, frame.scaleX 5 and width 20 give
					// left 205 and right 225.
					if(part.zOrder > 0) {
						rect.x = (int)(part.posX + part.offsetX + box.minX + frame.scaleX - box.maxX / 2);
					} else {
						rect.x = (int)(part.posX - part.offsetX - box.minX - frame.scaleX - box.maxX / 2);
					}

					// Y is measured as 192 minus the world height, so higher parts get smaller
					// values.
					rect.width = (int)(192.0F - part.posY - part.offsetY - frame.scaleY + box.minY - box.maxY);
					rect.y = rect.x + box.maxX;
					int top = rect.width;
					rect.height = box.maxY + top;
					++slot;
					slot &= 0x1f;
				}
			}

			part.headCount = slot;
		}

	}

	/**
	 * Keeps first inside a 290-unit band and pushes overlapping bodies apart. The band starts at
	 * (first.posX + second.posX - 360 - push) / 2 clamped to 0..152 and runs from leftEdge + 35 to
	 * leftEdge + 325. Positions 300 and 380 give 160, clamped to 152, so first stays in 187..477;
	 * positions 100 and 200 give -30, so 35..325. pushState 2 exempts first entirely.
	 */
	static final void separateFighters(Node first, Node second, float push) {
		float leftEdge = 152.0F;
		if(first.pushState != 2) {
			float direction;
			if(first.posX < second.posX) {
				direction = -1.0F;
			} else {
				direction = 1.0F;
			}

			float center = (first.posX + second.posX - 360.0F - push) / 2.0F;
			if(center < 0.0F) {
				leftEdge = 0.0F;
			} else if(!(center > 152.0F)) {
				leftEdge = center;
			}

			if(first.posX < leftEdge + 35.0F) {
				first.posX = leftEdge + 35.0F;
			} else if(first.posX > 325.0F + leftEdge) {
				first.posX = leftEdge + 325.0F;
			}

			// Bodies closer than tune0 horizontally and tune1 vertically are separated. With push
			// 0 each moves one unit apart, and second moves only if its pushState is 0. With push
			// opposite to the separation direction, half of it is applied to each.
			if(first.pushState <= 0 && Math.abs(first.posY - second.posY) < tune1 && Math.abs(first.posX - second.posX) < tune0) {
				if(push == 0.0F) {
					first.posX += direction;
					if(second.pushState == 0) {
						second.posX -= direction;
					}
				} else if(sign(push) == -direction) {
					first.posX = first.posX - push / 2.0F - direction;
					if(second.pushState == 0) {
						second.posX = direction + (second.posX + push / 2.0F);
					}
				}

				// Near a wall (second within tune0 of 0 or of 512), second is pinned there unless
				// its pushState is 2 or more, and first is placed tune0 from it on the open side.
				if(second.posX < tune0) {
					if(second.pushState < 2) {
						second.posX = tune0;
					}

					first.posX = second.posX + tune0;
				} else if(second.posX > 512 - tune0) {
					if(second.pushState < 2) {
						second.posX = 512 - tune0;
					}

					first.posX = second.posX - tune0;
				}
			}

		}
	}

	/**
	 * Ends a net match: shows the message, reports outcome 4 to the game room and stores the
	 * replay when usedPercent exceeds 10000.
	 */
	public static void abortNetMatch(String message) {
		Game.setStatusText(message, 500, 0);
		GameClient.createGameRoom(4, 0);
		GameClient.replay.result = 4;
		if(GameClient.replay.usedPercent() > 10000) {
			Billing.addReplay(GameClient.replay, true);
		}

	}

	/**
	 * Shows text in caption sprite slot 59 with offset inserted into the script string.
	 */
	public static void showCaption(String text, int offset) {
		Sprite.createSprite(59, 3);
		Sprite.reuseSprite(59, "Y0 O" + offset
				+ "SetFont(mini) SetColor(ffffffff) Sx0 (Sx+2 PT0Q)8 (PT0Q)150 SetAlpha(1) (SetAlpha(-0.05) PT0Q)20 ..,").lines[0] = text;
	}

	/**
	 * Resets the camera, overlays and both fighters for a new round, or for a new match when
	 * newMatch is set. A new match also clears exp, awards and readiness, may pick a stage and
	 * reload fighter slots, recolours the fighters, selects the channel from abilityCosts and
	 * clears the Renderer hit statistics.
	 */
	public static final void resetMatch(boolean newMatch) {
		// The camera starts at scroll (136, 32). That is where updateFight's centring puts the
		// start positions 196 and 316 at height 10: (196 + 316 - 240) / 2 = 136 and 202 - 10 - 160
		// = 32.
		Game.player.cameraMode = 0;
		Game.player.scrollTargetX = 136.0F;
		Game.player.scrollTargetY = 32.0F;
		Game.player.scrollX = Game.player.scrollTargetX;
		Game.player.scrollY = Game.player.scrollTargetY;
		Game.player.panX = 0.0F;
		Game.player.panY = 0.0F;
		Game.player.frontIndex = 0;
		Game.player.backIndex = 1;
		Game.player.shakeAmount = 0;
		Game.player.cameraTarget = null;
		Game.player.paused = false;
		Game.player.volume = 99.0F;
		// Regen is off in replays and in modes 512 and 24576.
		Game.player.allowRegen = Game.player.replayMode == 0 && Game.player.buttonState != 512 && Game.player.buttonState != 24576;
		Game.player.winnerIndex = -1;
		Game.player.flashScript = -1;
		Game.player.challengeActive = false;
		// Clearing text marks an anchor sprite as finished, the same test updateFight uses for
		// anchorA, before the reference is dropped.
		if(Game.player.anchorA != null) {
			Game.player.anchorA.text = null;
		}

		Game.player.anchorA = null;
		if(Game.player.anchorB != null) {
			Game.player.anchorB.text = null;
		}

		Game.player.anchorB = null;
		Layout.setLabels((String)null, (String)null);
		Sprite.createSprite(60, 3);

		// All 100 spriteSlots are cleared the same way.
		for(int i = 0; i < 100; ++i) {
			if(spriteSlots[i] != null) {
				spriteSlots[i].text = null;
			}
		}

		if(newMatch) {
			Game.player.roundTick = 0;
			players[0].exp = 0;
			players[1].exp = 0;
			players[0].awardFlags = 0;
			players[1].awardFlags = 0;
			players[0].targetIndex = 0;
			players[1].targetIndex = 0;
			players[0].isReady = false;
			players[1].isReady = false;
			// Modes 32, 512 and 24576 pick the stage and reload the chosen fighters here.
			if(Game.player.buttonState == 32 || Game.player.buttonState == 512 || Game.player.buttonState == 24576) {
				setUpStage();
				loadSlots(Game.player.chosenSlots[0], Game.player.chosenSlots[1], false);
			}
		}

		timeScale = 1.0F;
		Game.player.slowTimer = 0;
		// Offline play seeds from the clock. Net play, replays (bit 0x1000) and modes 24576 and 10
		// seed from the low byte of the replay checksum, so every run of the same replay data gets
		// the same random sequence; the seed string is passed to platform.playSound.
		if(GameClient.gameState <= 0 && (Game.player.buttonState & 0x1000) == 0 && Game.player.buttonState != 24576 && Game.player.buttonState != 10) {
			GameLoader.setSeed((int) System.currentTimeMillis());
		} else {
			int seed = GameClient.replay.checksum() & 0xff;
			String seedLog = "-RANDSEED" + GameClient.localPlayer.slot + ":" + seed;
			GameLoader.platform.playSound(seedLog);
			GameLoader.setSeed(seed);
		}

		// focusPlayer is an inherited static, rebound to each side in turn.
		for(int side = 0; side < 2; ++side) {
			(focusPlayer = players[side]).stage = Game.player.chosenSlots[side];
			focusPlayer.mapWidth = side;
			focusPlayer.lastAttackAction = 0;
			focusPlayer.spamCount = 0;
			String fighterName = characterNames[focusPlayer.stage];
			// Start positions: side 0 at 196 facing right (1), side 1 at 316 facing left (-1),
			// both at height 10.
			initAttack(focusPlayer, 0, side * 240 / 2 + 196, 10.0F, side == 1 ? -1 : 1);

			// Actors 0 to 9 lose their scripts; changeAction at the end of this loop gives the
			// body a new one.
			for(int i = 0; i < 10; ++i) {
				focusPlayer.actors[i].text = null;
			}

			focusPlayer.name = fighterName;
			focusPlayer.questStage = side == 0 ? 5 : 6;
			focusPlayer.questId = side == 0 ? 6 : 5;
			focusPlayer.keyUp = 7;
			focusPlayer.bossCount = 8;
			focusPlayer.tileX = 0;
			focusPlayer.tileY = 0;
			focusPlayer.pages = deck[focusPlayer.stage];
			focusPlayer.pageCount = 0;

			// Each deck row must end with a null entry; pageCount counts the pages before it.
			while(focusPlayer.pages[focusPlayer.pageCount] != null) {
				++focusPlayer.pageCount;
			}

			// Copies the fighter's base stats before the scaling below, so the scaling does not
			// compound from round to round.
			focusPlayer.lastSnapshot.copyFrom(snapshots[focusPlayer.stage]);
			if(newMatch) {
				// Quality 2 uses the fixed shader 5632; otherwise getBarColor picks one by side
				// and weaponId.
				focusPlayer.baseShader = Renderer.quality != 2 ? getBarColor(side, focusPlayer.weaponId) : 5632;
				focusPlayer.shader = focusPlayer.baseShader;
				// weaponId resets to 0 in net matches with gameMode 0, in mode 17 unless
				// Billing.bossFight is set, and for the local side in mode 1041 unless report
				// values[5] is 107.
				if(GameClient.gameState > 0 && GameClient.gameMode == 0 || Game.player.buttonState == 17 && !Billing.bossFight || Game.player.buttonState == 1041 && side == Billing.playerIndex && Game.player.report.values[5] != 107) {
					focusPlayer.weaponId = 0;
				}
			}

			if(focusPlayer.lives == 1) {
				focusPlayer.humanControlled = 1;
			}

			// Fighter slot 8 with lives 1 uses defaultSnapshot in mode 17 or with weaponId above
			// 1, and marks body matrix[7] as 1.
			if(focusPlayer.stage == 8 && focusPlayer.lives == 1 && (Game.player.buttonState == 17 || focusPlayer.weaponId > 1)) {
				focusPlayer.lastSnapshot.copyFrom(defaultSnapshot);
				focusPlayer.actors[0].matrix[7] = 1.0F;
			} else {
				focusPlayer.actors[0].matrix[7] = 0.0F;
			}

			// A weaponId above 0 picks a bossScales row for the attack, defence and energy scales.
			// Above report level 1200, attack rises by 0.15 per 100 levels over and defence falls
			// by 0.025 per 100, at least 0.1: level 1400 gives +0.3 attack and -0.1 defence.
			if(focusPlayer.weaponId > 0) {
				float attackScale = bossScales[focusPlayer.weaponId - 1][0];
				float defenseScale = bossScales[focusPlayer.weaponId - 1][1];
				float energyScale = bossScales[focusPlayer.weaponId - 1][2];
				if(Game.player.report.level > 1200) {
					float extra = (Game.player.report.level - 1200) / 100.0F;
					attackScale += 0.15F * extra;
					defenseScale -= Math.max(0.1F, extra * 0.025F);
				}

				Snapshot stats = focusPlayer.lastSnapshot;
				stats.scaleX = attackScale * stats.scaleX;
				stats = focusPlayer.lastSnapshot;
				stats.scaleY = defenseScale * stats.scaleY;
				focusPlayer.lastSnapshot.posY *= energyScale;
			}

			// New matches in mode 256 start with full energy (gravity) in both posX and posY;
			// other modes start empty.
			if(newMatch) {
				focusPlayer.posX = Game.player.buttonState == 256 ? focusPlayer.gravity : 0.0F;
				focusPlayer.posY = Game.player.buttonState == 256 ? focusPlayer.gravity : 0.0F;
				focusPlayer.score = 0;
				focusPlayer.coins = 0;
			}

			// Clears the low 12 award bits, which count blocks in a round, and bit 0x1000. Higher
			// award bits survive between rounds.
			focusPlayer.awardFlags &= ~0xfff;
			focusPlayer.awardFlags &= ~0x1000;
			focusPlayer.powerMode = 0;
			// canvas is the source of aspect stats: the report for the local side in mode 1041,
			// the matching net connection in mode 1030, otherwise null.
			focusPlayer.canvas = Game.player.buttonState == 1041 && side == Billing.playerIndex ? Game.player.report : (Game.player.buttonState == 1030 ? (GameClient.localPlayer.slot == side ? GameClient.localPlayer.connection : GameClient.remotePlayer.connection) : null);
			if(focusPlayer.canvas != null) {
				// Aspects rescale the stats. Aspect 0 at 25 gives 1.5 times attack. Aspect 1 at 10
				// gives 0.8 times defence, never below 0.3. Aspect 3 sets the energy gain scale (0
				// gives 0.99). Aspect 2 sets pivotX (0 gives 1.0) and a starting energy of 5 per
				// point, up to gravity. rotation is aspect 4 plus a fifth of aspect 3.
				int[] aspects = focusPlayer.canvas.values;
				focusPlayer.lastSnapshot.scaleX *= (aspects[0] + 50) * 0.02F;
				focusPlayer.lastSnapshot.scaleY *= (50 - Math.min(35, aspects[1])) * 0.02F;
				focusPlayer.lastSnapshot.posY = (aspects[3] + 30) * 0.033F;
				focusPlayer.lastSnapshot.pivotX = (aspects[2] + 20) * 0.05F;
				focusPlayer.lastSnapshot.rotation = aspects[4] + aspects[3] / 5;
				focusPlayer.posX = Math.min(aspects[2] * 5, focusPlayer.gravity);
				focusPlayer.posY = 0.0F;
				// Aspect slot 5 at 110 starts the fighter in powerMode 2.
				if(aspects[5] == 110) {
					focusPlayer.powerMode = 2;
				}
			}

			focusPlayer.guardState = 0;
			// Health refills, except for the local side in mode 1041 once the report has
			// experience, which keeps its current health.
			if(Game.player.buttonState != 1041 || focusPlayer.mapWidth != Billing.playerIndex || Game.player.report.weight == 0.0F) {
				focusPlayer.fadeAlpha = 100.0F;
				focusPlayer.tintG = 100.0F;
				focusPlayer.tintB = 100.0F;
			}

			focusPlayer.isDirty = false;
			focusPlayer.actionCount = 0;
			focusPlayer.frameLimit = 0;
			focusPlayer.animFrame = 0;
			focusPlayer.hitPoints = 0;
			focusPlayer.jumpHeight = 0.0F;
			focusPlayer.level = 0;
			focusPlayer.isJumping = false;
			focusPlayer.healTicks = 0;
			// Reapplies the current frame slot so gravity is recomputed from the freshly scaled
			// snapshot.
			setFighterFrame(focusPlayer, focusPlayer.stateTimer);
			focusPlayer.friction = 1.0F;
			focusPlayer.counterScale = 1.0F;
			focusPlayer.shotCount = 0;
			focusPlayer.aimX = 0.0F;
			focusPlayer.aimY = 0.0F;
			focusPlayer.recoil = 0.0F;
			focusPlayer.ammo = 0;
			focusPlayer.superActive = false;
			focusPlayer.counterAction = 0;
			focusPlayer.superStage = 0;
			focusPlayer.superTimer = 0;
			focusPlayer.statusTimer = 0.0F;
			focusPlayer.spawnY = -1;
			focusPlayer.actionTimer = 0.0F;
			focusPlayer.snapX = 0.0F;
			focusPlayer.maxSpeed = 0.0F;
			focusPlayer.torsoAngle = 0.0F;
			focusPlayer.energyDrain = 0;
			focusPlayer.tailAngle = 0.0F;
			focusPlayer.finisherType = 0;
			focusPlayer.recoverTimer = 0.0F;
			focusPlayer.hairStyle = 0;
			focusPlayer.routeIndex = 0;
			focusPlayer.aiTimer = 0.0F;
			focusPlayer.trailCount = 0;
			focusPlayer.trailIndex = 0;
			focusPlayer.trailFilled = 0;
			focusPlayer.trailMode = 0;
			focusPlayer.pendingSound = 0;
			focusPlayer.scale = 0.0F;
			focusPlayer.soundTimer = 0.0F;
			focusPlayer.particlePool.cursor = 0;
			focusPlayer.checkpoint = 0;
			focusPlayer.animSpeed = 0;

			// Clears 32 entries each of counters, timers and switches, so those arrays must hold
			// at least 32.
			for(int key = 0; key < 32; ++key) {
				focusPlayer.counters[key] = 0;
				focusPlayer.timers[key] = 0;
				focusPlayer.switches[key] = false;
			}

			focusPlayer.inputState = 0;
			focusPlayer.inputCode = 0;
			focusPlayer.inputTimer = 0;
			focusPlayer.inputConsumed = false;
			focusPlayer.position.x = 0.0F;
			focusPlayer.position.y = 0.0F;
			AiBehavior.resetActorAi(focusPlayer);
			focusPlayer.lastChanceUsed = false;
			focusPlayer.aiTimer = 0.0F;
			focusPlayer.hitsThisAction = 0;
			focusPlayer.crossUpKey = 0;
			focusPlayer.pendingScalePenalty = 0.0F;
			focusPlayer.launchTimer = 0.0F;
			focusPlayer.comboHudState = 0;
			focusPlayer.aiHits = 0;
			focusPlayer.aiBlocks = 0;
			focusPlayer.aiJumps = 0;
			focusPlayer.aiDashes = 0;
			focusPlayer.aiThrows = 0;
			focusPlayer.dashTimer = 0;
			focusPlayer.dashCount = 0;
			// A new live match (not a replay, not mode 24576) starts in action 14; everything else
			// starts in action 0.
			changeAction(focusPlayer, newMatch && Game.player.replayMode == 0 && Game.player.buttonState != 24576 ? 14 : 0, true);
		}

		// MeshChunk 15's clip table is loaded from fxmv once and then kept.
		if(MeshChunk.pool[15].clipRect == null) {
			MeshChunk.pool[15].clipRect = new StringTable(27);
			loadMovieStrings("fxmv", MeshChunk.pool[15].clipRect);
		}

		Game.player.introDone = true;
		Layout.shakeAmount = newMatch ? -160 : 0;
		Game.player.fadeSpeed = -0.05F;
		Game.player.fadeLevel = 1.0F;
		Game.player.phaseTick = 0;
		// Tutorial mode restarts Billing at state 100 after step 99 and at 0 otherwise; other
		// modes turn the tutorial off with step -1.
		if(Game.player.buttonState == 24576) {
			Billing.setState(Game.player.tutorialStep == 99 ? 100 : 0);
		} else {
			Game.player.tutorialStep = -1;
		}

		if(newMatch) {
			// Channel choice: the enemy fighter's abilityCosts entry in bit-0x10 modes with a
			// known enemy, otherwise the entry for selectedStage (1-based), otherwise a random
			// entry.
			GameLoader.setChannel((Game.player.buttonState & 0x10) != 0 && Billing.enemyIndex >= 0 ? abilityCosts[Game.player.chosenSlots[Billing.enemyIndex]]
					: (Game.player.selectedStage > 0 ? abilityCosts[Game.player.selectedStage - 1]
							: abilityCosts[randomInt(0, abilityCosts.length - 1)]));
			// Replay playback rewinds to the start.
			if((Game.player.buttonState & 0x1000) != 0) {
				GameClient.replay.rewind();
			}

			Renderer.hitCounts[0] = 0;
			Renderer.hitCounts[1] = 0;
			Renderer.blockCounts[0] = 0;
			Renderer.blockCounts[1] = 0;
			Renderer.comboCounts[0] = 0;
			Renderer.comboCounts[1] = 0;
			Renderer.damageCounts[0] = 0;
			Renderer.damageCounts[1] = 0;
		}

	}

	/**
	 * Switches the player into action and resets the body for it, returning true when the switch
	 * happens. Without force, switching to the current action is refused; action 65 can only be
	 * left for 0, and action 10 only for 13 or by force. Each action picks a path, then the common
	 * tail derives attackFlags, records tutorial input and installs the new script from the
	 * fighter's clip table.
	 */
	static final boolean changeAction(PlayerState player, int action, boolean force) {
		boolean result = false;
		if((force || player.animSpeed != action) && (player.animSpeed != 65 || action == 0)
				&& (player.animSpeed != 10 || action == 13 || force)) {
			Node body = player.actors[0];
			PlayerState opponent = players[1 - player.mapWidth];
			player.isInvincible = false;
			// guardedHits counts the player's attacks that the opponent blocked (see
			// resolveCounters). Leaving an action 28 to 32 after more than 3 guard checks with at
			// least half blocked gives the opponent half that count as score. A perfect run of
			// more than 4 also shows a popup.
			if(player.guardChecks > 3 && player.animSpeed >= 28 && player.animSpeed <= 32 && player.guardedHits >= player.guardChecks / 2) {
				opponent.score += player.guardedHits / 2;
				if(player.guardedHits == player.guardChecks && player.guardChecks > 4) {
					Layout.spawnPopup(Symbol.intern("Blockmaster here!"),
							opponent.mapWidth == 1, 3);
				}

				opponent.awardFlags |= 0x4000;
			}

			player.guardChecks = 0;
			player.guardedHits = 0;
			body.transform.speedX = 0.0F;
			AiBehavior.checkComboHit(player, 58);
			// Labelled blocks route each action. break done goes straight to the common tail,
			// break jump runs the jump setup first, and a plain break (actions 4 and 57 at
			// negative health, and 55) falls into the knockdown setup after the switch.
			done: {
				jump: {
					switch(action) {
					// -100 is not an action. It starts the fade-out, calls setCurrentIndex(17)
					// when a winner exists, and returns false before anything is switched.
					case -100:
						Game.player.fadeSpeed = 0.05F;
						Game.player.fadeLevel = 0.0F;
						Game.player.fadeRequested = true;
						if(Game.player.winnerIndex >= 0) {
							setCurrentIndex(17);
						}
						return result;
					// Actions 0 and 2 become 55 at negative health without the knockdown setup.
					// Otherwise the AI decides; then a held bossCount switch during live play
					// gives action 2, a held keyUp switch gives jump 3 when both fighters are live
					// and bit 0x40 is clear, and anything else gives 0.
					case 0:
					case 2:
						if(player.fadeAlpha < 0.0F) {
							action = 55;
							break done;
						}

						AiBehavior.decideAction(player);
						if(player.animSpeed == 56) {
							player.aimX = Math.max(player.aimX, tune9);
							opponent.spamCount = 0;
						} else if(player.animSpeed == 65 || player.animSpeed == 57 || player.animSpeed == 62 || player.animSpeed == 71) {
							player.aimX = tune10;
							opponent.spamCount = 0;
						}

						if(player.switches[player.bossCount] && player.level == 1) {
							body.matrix[5] = 0.0F;
							action = 2;
							break done;
						}

						if(player.switches[player.keyUp] && player.level == 1 && opponent.level == 1 && (player.hairStyle & 0x40) == 0) {
							action = 3;
							break jump;
						}

						action = 0;
						break done;
					case 3:
						break jump;
					// Actions 4 and 57 at negative health become 55 and take the knockdown path.
					case 4:
					case 57:
						if(player.fadeAlpha < 0.0F) {
							action = 55;
							break;
						}
						break done;
					// Actions 6 and 11 set aimX to 255, which updateFight's countdown leaves alone
					// because it only counts values between 0 and 255. They then fall into action
					// 59's facing update.
					case 6:
					case 11:
						player.aimX = 255.0F;
					case 59:
						updateFacing(player.actors[0], player, opponent);
						break done;
					case 7:
						body.matrix[1] = tune14;
						body.matrix[2] = player.lastSnapshot.posX * player.lastSnapshot.pivotX;
						break done;
					// Action 54 first sends an opponent in 51 or 52 into 55, resets knockback and
					// non-persistent trails and plays a reaction, then falls into case 8's camera
					// reset.
					case 54:
						if(player.lives == 2) {
							player.aiCooldown = 40.0F;
						}

						if(opponent.animSpeed != 51 && opponent.animSpeed != 52) {
							if(opponent.airCombo != 0 && body.posY <= 10.0F) {
								body.posY = 14.0F;
							}
						} else {
							changeAction(opponent, 55, true);
						}

						AiBehavior.setupIdleAction(player, opponent);
						player.knockback = 0;
						player.knockbackFrames = 0;
						if(player.trailMode == 0) {
							player.trailCount = 0;
							player.trailIndex = 0;
							player.trailFilled = 0;
						}

						player.performAction(3, randomRange(1, 3));
					case 8:
						if(Game.player.cameraMode > 0 && player.mapWidth == Game.player.focusIndex) {
							Game.player.cameraMode = 0;
						}

						// Only a real action 8 sets level 3 and ends the opponent's combo.
						if(action == 8) {
							player.performAction(2, 10);
							player.level = 3;
							opponent.frameLimit = 0;
							opponent.shieldTime = 1.0F;
						}
						break done;
					// Action 9 with body matrix[5] set (the block path in resolveCounters sets it
					// before switching) plays voice 1070 or 1071.
					case 9:
						if(body.matrix[5] != 0.0F) {
							player.textGrid.delayTicks = 0;
							player.performAction(GameLoader.randomRange(0, 1) + 1070, 2);
							if(player.scale < 1.0F) {
								player.scale = 40.0F;
							}
						}
						break done;
					// Actions 10 and 13 become 55 at negative health but still take the plain
					// path.
					case 10:
					case 13:
						if(player.fadeAlpha < 0.0F) {
							action = 55;
						}

						player.snapX = 0.0F;
						player.maxSpeed = 0.0F;
						opponent.airCombo = 0;
						break done;
					case 12:
						if(player.switches[player.questStage]) {
							player.aimX = tune12;
							opponent.spamCount = 0;
						}
						break done;
					case 51:
					case 52:
						AiBehavior.setupIdleAction(player, opponent);
						if(Game.player.cameraMode > 0 && player.mapWidth == Game.player.focusIndex) {
							Game.player.cameraMode = 0;
						}

						if(player.lives == 2) {
							player.aiCooldown = 40.0F;
						}

						if(player.trailMode == 0) {
							player.trailCount = 0;
							player.trailIndex = 0;
							player.trailFilled = 0;
							player.trailOwner = 0;
						}
						break done;
					// Action 55 goes straight to the knockdown setup.
					case 55:
						break;
					// Action 56 starts a 10-tick recoverTimer that ends in resetAfterRound; at
					// negative health it becomes 58.
					case 56:
						body.transform.speedX = -3.0F;
						player.spawnY = -1;
						player.recoverTimer = 10.0F;
						player.aimX = 10.0F;
						opponent.spamCount = 0;
						if(player.fadeAlpha < 0.0F) {
							action = 58;
						}

						if(player.lives == 2) {
							player.aiCooldown = 60.0F;
						}

						setFlag(opponent, 56, false);
						break done;
					case 61:
					case 68:
					case 71:
						player.aimX = 255.0F;
						break done;
					case 66:
						player.aimX = tune13;
						player.textGrid.delayTicks = Game.player.difficulty * 2;
						opponent.spamCount = 0;
						break done;
					default:
						break done;
					}
					// knockdown actions fall through to here
					body.transform.speedX = -1.0F;
					player.spawnY = -1;
					// Knockdown 55 becomes 62 when the last hit recorded in stats had level bit 1
					// or speedX below 1 and was not a counter hit, the opponent has landed hits in
					// its current action, and health is still above 0.
					if(action == 55 && ((player.stats.level & 1) != 0 || player.stats.speedX < 1.0F) && !player.stats.isGrounded && opponent.hitsThisAction > 0 && player.fadeAlpha > 0.0F) {
						action = 62;
					}

					AiBehavior.setupIdleAction(player, opponent);
					if(Game.player.cameraMode > 0 && player.mapWidth == Game.player.focusIndex) {
						Game.player.cameraMode = 0;
					}
					break done;
				}
				// Jump setup: the body is lifted to 11, and matrix[5] is 1 while the questId
				// switch is held, 2 for questStage and 0 for neither.
				body.posY = 11.0F;
				body.matrix[5] = player.switches[player.questId] ? 1 : (player.switches[player.questStage] ? 2 : 0);
				setCurrentIndex(16);
				if(Game.player.tutorialStep == 1 && player.mapWidth == Billing.playerIndex) {
					Billing.setState(2);
				}
			}

			// attackFlags by action: 16-18 give 1, 20-22 give 5, 23-26 give 3 and 27-41 give 8 (19
			// gets none). Actions 15, 70 and 9 get values with bit 1024. Actions 64, 51, 10, 13,
			// 52, 54, 62, 55 and 8 get Integer.MIN_VALUE, so attackFlags > 0 is false and the
			// attackFlags >= 0 checks elsewhere exclude them.
			player.attackFlags = 0;
			if(action >= 16 && action <= 41 && action != 19) {
				if(action <= 18) {
					player.attackFlags = 1;
				} else if(action <= 22) {
					player.attackFlags = 5;
				} else if(action <= 26) {
					player.attackFlags = 3;
				} else {
					player.attackFlags = 8;
				}
			} else if(action == 15) {
				player.attackFlags = 1032;
			} else if(action == 70) {
				player.attackFlags = 1025;
			} else if(action == 9) {
				player.attackFlags = 1024;
			} else if(action == 64 || action == 51 || action == 10 || action == 13 || action == 52 || action == 54 || action == 62 || action == 55 || action == 8) {
				player.attackFlags = Integer.MIN_VALUE;
				player.launchTimer = 0.0F;
				player.counterAction = 0;
				opponent.counterAction = 0;
			}

			// Actions without bit 1 clear linkState. A bit-1 action started while linkState is
			// positive marks it -1, which resolveCounters turns into a Link popup on the next hit.
			if((player.attackFlags & 1) == 0) {
				player.linkState = 0;
			} else if(player.linkState > 0) {
				player.linkState = -1;
			}

			// Attacks clear passive and face the opponent when the body is at height 10. They
			// spend a counter charge when the opponent is in 55 or 64, and they pay the scale
			// penalty that the previous hit queued.
			if(player.attackFlags > 0) {
				player.passive = 0;
				if(body.posY == 10.0F) {
					updateFacing(player.actors[0], player, opponent);
				}

				if(player.counterCharges > 0 && player.spawnY < -1 && (opponent.animSpeed == 55 || opponent.animSpeed == 64) && --player.counterCharges <= 0) {
					player.spawnY = -1;
				}

				if(player.pendingScalePenalty > 0.0F) {
					player.friction -= player.pendingScalePenalty;
					player.pendingScalePenalty = 0.0F;
				}

				// From tutorial step 2, the local player's attacks are recorded as short codes
				// made of a row prefix and a letter from the action offset: action 25 gives 9B, 21
				// gives 2B and 17 gives B.
				if(player.mapWidth == Billing.playerIndex) {
					if(Game.player.tutorialStep == 1) {
						Billing.setState(2);
					}

					if(Game.player.tutorialStep >= 2) {
						if(action >= 24 && action <= 27) {
							Billing.recordByte("9"
									+ (char) (action + 65 - 24), action);
						} else if(action >= 20 && action <= 23) {
							Billing.recordByte("2"
									+ (char) (action + 65 - 20), action);
						} else if(action >= 16 && action <= 19) {
							Billing.recordByte(
									"" + (char) (action + 65 - 16), action);
						} else if(action == 70) {
							Billing.recordByte("2D", 70);
						} else if(action == 15) {
							Billing.recordByte("D", 15);
						}
					}
				}
			} else {
				player.passive = 1;
			}

			// Bit-1 attacks other than 15 call setCurrentIndex with 9 or 10 and play a voice on
			// leftFighter; actions 17, 21, 25 and 70 use voice 1.
			if((player.attackFlags & 1) != 0 && action != 15) {
				GameLoader.setCurrentIndex(randomRange(0, 1) + 9);
				int voice = action != 17 && action != 21 && action != 25 && action != 70 ? 0
						: 1;
				leftFighter.performAction(voice, 1);
			}

			// animSpeed stores the action number, and the rest of this file compares it against
			// action numbers. profileName takes the state name, except for 64, whose name
			// resolveCounters sets from the attack's soundName.
			player.animSpeed = action;
			player.profileName = action != 64 && action >= 0 && action < 72 ? stateNames[action] : player.profileName;
			player.trailFrames = 0;
			player.hitsThisAction = 0;
			player.guardState = 0;
			player.grabState = 0;
			player.actionTimer = 0.0F;
			opponent.crossUpKey = 0;
			player.inputConsumed = false;
			if(player.trailMode == 0) {
				player.trailCount = 0;
			}

			// The new script comes from the fighter's clip table indexed by action, so action must
			// be a valid index into stateCodes, stateNames and clipRect.values.
			body.nodeName = stateCodes[action];
			body.hint = stateNames[action];
			body.text = MeshChunk.pool[player.stage].clipRect.values[action];
			body.animCount = 0;
			body.sortKey = 0;
			body.hitsDone = 0;
			body.hitsConfirmed = 0;
			body.finisherLevel = 0;
			body.hitTimer = 0;
			body.pushState = 0;
			body.tailCount = 0;
			body.transform.maxHp = 0;
			body.transform.hp = 0;
			body.transform.cooldown = -1;
			body.transform.level = 0;
			body.transform.attackPower = 0;
			body.isSelectable = false;
			body.isHidden = false;
			body.rotation = 0.0F;
			body.scaleX = 1.0F;
			body.scaleY = 1.0F;
			body.skewX = 0.0F;
			body.skewY = 0.0F;
			body.isLocked = false;
			body.anchorIds[0] = -1;
			body.anchorIds[1] = -1;
			body.anchorIds[2] = -1;
			body.anchorWeights[0] = -1.0F;
			body.anchorWeights[1] = -1.0F;
			body.anchorWeights[2] = -1.0F;
			body.waitFrames = 0;
			result = true;
		}

		return result;
	}

	/**
	 * Turns part toward the opponent's body. With no player it only sets zOrder and returns false.
	 * On a change of side it swaps questStage and questId between 5 and 6 (they always sum to 11)
	 * and records crossUpKey when the questId switch is held during an opponent attack with bit 2.
	 * It returns true only when a grounded isInvincible fighter is switched to action 5.
	 */
	static final boolean updateFacing(Node part, PlayerState player, PlayerState opponent) {
		int facing;
		if(part.posX > opponent.actors[0].posX) {
			facing = -1;
		} else {
			facing = 1;
		}

		boolean result;
		if(player == null) {
			part.zOrder = facing;
			result = false;
		} else {
			if(facing != part.zOrder) {
				part.zOrder = facing;
				player.questStage = facing > 0 ? 5 : 6;
				player.questId = 11 - player.questStage;
				if(player.switches[player.questId] && (opponent.attackFlags & 2) != 0) {
					player.crossUpKey = player.questId;
				}

				if(player.isInvincible && part.posY == 10.0F && player.guardState == 0 && player.animSpeed != 59) {
					changeAction(player, 5, false);
					return true;
				}
			}

			result = false;
		}

		return result;
	}

	/**
	 * Tests each attack box of attack against the hurt boxes of target and returns true at the
	 * first intersection. Attack boxes are stored relative to the part, and facing left mirrors
	 * them around posX: posX 200 with box edges 10 and 40 gives 160..190 facing left and 210..240
	 * facing right.
	 */
	static final boolean hitBoxOverlap(Node attack, Node target) {
		boolean found = false;

		for(int i = 0; i < attack.tailCount; ++i) {
			IntRect box = attack.extraQuads[i];
			int baseX = (int)attack.posX;
			int baseY = (int)(192.0F - attack.posY);
			if(attack.zOrder < 0) {
				hitRectA.x = baseX - box.y;
				hitRectA.y = baseX - box.x;
			} else {
				hitRectA.x = box.x + baseX;
				hitRectA.y = baseX + box.y;
			}

			hitRectA.width = baseY - box.width;
			hitRectA.height = baseY - box.height;
			int count = target.headCount;

			for(int k = 0; k < count; ++k) {
				if(intersectRect(hitRectA, target.quads[k], hitRectB)) {
					return true;
				}
			}
		}

		return found;
	}

	/**
	 * Returns the first actor of atk, in slot order, that can hit this tick: it needs a script, a
	 * strength (maxHp above 0), attackPower at or below 0 (resolveCounters sets 1 or 2 once it
	 * connects) and a non-zero speedX. Each attack box is tested against the defender's body
	 * first, then against hittable projectiles. On contact the overlap midpoint goes into
	 * atk.position and the touched node into transform.owner, which resolveCounters reads.
	 */
	private static Node findOverlappingAttack(PlayerState atk, PlayerState def) {
		for(int i = 0; i < 10; ++i) {
			Node a = atk.actors[i];
			if(a.text != null && a.transform.maxHp > 0 && a.transform.attackPower <= 0
					&& a.transform.speedX != 0.0F) {
				Vector2 pos = atk.position;
				int j = 0;
				boxes: while(true) {
					Node t;
					if(j < a.tailCount) {
						IntRect box = a.extraQuads[j];
						int bx = (int) a.posX;
						int by = (int) (192.0F - a.posY);
						if(a.zOrder < 0) {
							hitRectA.x = bx - box.y;
							hitRectA.y = bx - box.x;
						} else {
							hitRectA.x = box.x + bx;
							hitRectA.y = bx + box.y;
						}

						hitRectA.width = by - box.width;
						hitRectA.height = by - box.height;
						t = def.actors[0];
						int quads = t.headCount;
						int q = 0;
						search: while(true) {
							if(q >= quads) {
								// no body contact: test the defender's projectiles
								for(int s = 1; s < 10; ++s) {
									t = def.actors[s];
									if(t.text != null && t.fontSize != 0
											&& (t.matrix[11] != 0.0F || a.textureIndex != 0)) {
										int count = t.headCount;
										float tx = t.posX;
										float ty = t.posY;

										for(int p = 0; p < count; ++p) {
											if(t.hittable != 0 && intersectRect(hitRectA, t.quads[p], hitRectB)) {
												// x/y are the left/right edges and width/height the
												// top/bottom edges, so these are the centre of the
												// intersection.
												pos.x = (hitRectB.x + hitRectB.y) / 2;
												pos.y = (hitRectB.width + hitRectB.height) / 2;
												break search;
											}
										}
									}
								}

								++j;
								continue boxes;
							}

							if(intersectRect(hitRectA, t.quads[q], hitRectB)) {
								pos.x = (hitRectB.x + hitRectB.y) / 2;
								pos.y = (hitRectB.width + hitRectB.height) / 2;
								break;
							}

							++q;
						}
					} else {
						t = null;
					}

					if(t != null) {
						a.transform.owner = t;
						return a;
					}

					break;
				}
			}
		}

		return null;
	}

	/**
	 * One fight tick. It first handles pause and the network start handshake, then the
	 * end-of-round fade and scene changes, and while fadeSpeed is not positive it runs the
	 * simulation and fills the draw queue. Each early return skips the rest of the tick.
	 */
	public static final void updateFight() {
		int hintLimit = 3;
		leftFighter = players[0];
		rightFighter = players[1];
		// A requested but unlatched pause, or input that is not ready, skips the tick and clears
		// inputReady.
		if(pauseRequested && !pauseLatched || !inputReady) {
			inputReady = false;
		} else if(GameClient.gameState == 1 && Game.player.roundTick == 0) {
			byte[] input = GameClient.getRemoteInput();
			if(Game.player.phaseTick == 0) {
				if(input[0] == 3 || GameClient.localPlayer.slot != 0) {
					syncBuffer[0] = 0;
					syncDelayTotal = 0;
					syncTimestamp = GameClient.tickCount;
					GameClient.queueCommand(3, syncBuffer, -1);
					++Game.player.phaseTick;
				}
			} else if(Game.player.phaseTick == 1 && input[0] == 3) {
				boolean advance;
				if(GameClient.localPlayer.slot == 0 && syncBuffer[0] < input[1]) {
					int now = GameClient.tickCount;
					int delay = now - syncTimestamp;
					syncDelayTotal += delay;
					System.out.println("SYNC DELAY:" + delay);
					syncTimestamp = now;
					advance = true;
				} else {
					advance = GameClient.localPlayer.slot != 0 && syncBuffer[0] == input[1];
				}

				if(syncBuffer[0] >= GameClient.settingPingLimit / 2) {
					GameClient.statusText = String.format(Symbol.intern("%d FRAMES DELAY").display, new Object[]{Integer.valueOf(GameClient.frameDelay)});
				} else {
					GameClient.statusText = Symbol.intern("SYNCHRONIZING...").display;
				}

				if(advance) {
					++syncBuffer[0];
					GameClient.queueCommand(3, syncBuffer, -1);
					// At half the steps, slot 0 sets the frame delay to the larger of the menu
					// choice and total / (2 * (count - 1)) + 0.5, truncated. Count 5 with a total
					// of 36 ticks gives 36 / 8 + 0.5 = 5.0, so 5.
					if(syncBuffer[0] == GameClient.settingPingLimit / 2 && GameClient.localPlayer.slot == 0) {
						int selected = Billing.frameDelayItem.endFrame;
						GameClient.setFrameDelay(Math.max(selected > 0 ? Integer.parseInt(Billing.frameDelayItem.frames[selected].text) : 0,
								(int)(syncDelayTotal / (2.0F * (syncBuffer[0] - 1)) + 0.5F)));
					} else if(syncBuffer[0] == GameClient.settingPingLimit) {
						if(GameClient.localPlayer.slot == 0) {
							GameClient.pauseFrames = GameClient.frameDelay;
						}

						GameClient.startGameSession();
						Layout.layerMask = 1;
						GameClient.statusText = null;
					}
				}
			}

			inputReady = false;
		} else {
			// During play (gameState 2), a sync value packs both sides' health (negative counts as
			// 0) and exp into one int: bits 0-7 side 0 health, 8-15 side 0 exp, 16-23 side 1
			// health, 24-31 side 1 exp. Side 0 at health 73 with exp 1 gives 0x149 in the low
			// half.
			if(GameClient.gameState == 2) {
				int rounds = players[0].exp << 8;
				int packed = (int)(players[0].fadeAlpha < 0.0F ? 0.0F : players[0].fadeAlpha) << 0 | rounds;
				int withRounds = players[1].exp << 24 | packed;
				GameClient.syncCheck = (int)(players[1].fadeAlpha < 0.0F ? 0.0F : players[1].fadeAlpha) << 16 | withRounds;
			}

			// End-of-round fade. The mode checks below run once the level passes 0.5; they hand
			// control to Billing and return before the level moves.
			if(Game.player.fadeSpeed != 0.0F) {
				// Mode 1041 leaves the fight when the local player won against a placed opponent
				// or one whose weaponId is at least levelTable.length - 1, or when the enemy won.
				// A local win may unlock the defeated fighter once the report level reaches its
				// stageTimes entry, records the best defeated tier for that fighter, resets the
				// streak and saves.
				if(Game.player.fadeLevel > 0.5F && Game.player.buttonState == 1041
						&& ((Game.player.report.place > 0 || players[Billing.enemyIndex].weaponId >= levelTable.length - 1) && Game.player.winnerIndex == Billing.playerIndex || Game.player.winnerIndex == Billing.enemyIndex)) {
					if(Game.player.winnerIndex == Billing.playerIndex) {
						int defeated = players[Game.player.winnerIndex ^ 1].stage;
						int defeatedTier = players[Game.player.winnerIndex ^ 1].weaponId;
						if(Game.player.report.level >= stageTimes[defeated] && !isCharacterUnlocked(defeated)) {
							unlockProgress[defeated] = 1;
							Billing.statusMessage = String.format(localize("%s Unlocked!", characterFlags[defeated]), characterDisplayNames[defeated]).toUpperCase();
							Billing.statusTimer = 28;
							Billing.refreshUnlockedFighters();
						} else {
							Billing.statusMessage = "";
						}

						if(defeated == 8) {
							tryConsumeBonus((PlayerState) null, 1, defeatedTier);
						}

						if(defeatedTier > 0 && characterWins[defeated] < defeatedTier) {
							characterWins[defeated] = defeatedTier;
						}

						Game.player.report.streak = 0;
						saveSettings();
					}

					Billing.onAction(Billing.gameCleared ? 5 : 21);
					return;
				}

				// A net match with gameMode 1 and a winner waits for remote command 4 or 5, then
				// stores the replay and moves to scene 22.
				if(Game.player.fadeLevel > 0.5F && GameClient.gameState > 0 && GameClient.gameMode == 1 && Game.player.winnerIndex >= 0) {
					if(GameClient.gameState == 1) {
						byte[] input = GameClient.getRemoteInput();
						if(input[0] != 4 && input[0] != 5) {
							return;
						}

						GameClient.remotePlayer.ready = false;
						GameClient.replay.result = 0;
						Billing.addReplay(GameClient.replay, false);
						Billing.onAction(22);
						++Game.player.onlineMatches;
					}

					return;
				}

				// Mode 10 with a winner also stores the replay and leaves.
				if(Game.player.fadeLevel > 0.5F && Game.player.buttonState == 10 && Game.player.winnerIndex >= 0) {
					GameClient.localPlayer.ready = false;
					GameClient.remotePlayer.ready = false;
					GameClient.replay.result = 0;
					Billing.addReplay(GameClient.replay, false);
					Billing.onAction(22);
					return;
				}

				// fadeLevel moves by fadeSpeed each tick. Fading out it stops at 0; fading in it
				// keeps rising past 1 and serves as a hold counter.
				Game.player.fadeLevel += Game.player.fadeSpeed;
				if(Game.player.fadeLevel < 0.0F) {
					Game.player.fadeLevel = 0.0F;
					Game.player.fadeSpeed = 0.0F;
				} else if(Game.player.fadeLevel > 1.0F) {
					// In a gameState 1 net match past full fade, each tick returns until the peer
					// sends 4. Then the outcome is reported: 3 for a draw (winnerIndex 2), 1 for a
					// local win, 2 for a remote win and 4 otherwise.
					if(GameClient.gameState == 1) {
						if(GameClient.getRemoteInput()[0] != 4) {
							return;
						}

						int outcome;
						if(Game.player.winnerIndex == 2) {
							outcome = 3;
						} else if(Game.player.winnerIndex == GameClient.localPlayer.slot) {
							outcome = 1;
						} else if(Game.player.winnerIndex == GameClient.remotePlayer.slot) {
							outcome = 2;
						} else {
							outcome = 4;
						}

						Billing.opponentName = GameClient.remotePlayer.name;
						GameClient.createGameRoom(outcome, players[GameClient.localPlayer.slot].score);
						GameClient.replay.result = outcome;
						Billing.addReplay(GameClient.replay, false);
					}

					// The scene changes once the level passes 1.5, and only after a fade request
					// (changeAction -100) or once the level climbs past 100.
					if((Game.player.fadeRequested || Game.player.fadeLevel > 100.0F) && Game.player.fadeLevel > 1.5F) {
						Game.player.fadeRequested = false;
						boolean newMatch;
						// Bit 0x100 leaves, unless a replay has no winner yet, which restarts the
						// round. Replays (bit 0x1000) leave through replayInputFlags once there is
						// a winner. Otherwise bit-0x10 and bit-2 modes pick the next scene from
						// the winner, mode 512 marks comboIndex done, and other modes start a new
						// match after a winner or a new round without one.
						if((Game.player.buttonState & 0x100) != 0) {
							if((Game.player.buttonState & 0x1000) == 0 || Game.player.winnerIndex >= 0) {
								Billing.onAction(1);
							} else {
								newMatch = false;
								resetMatch(newMatch);
							}
						} else if((Game.player.buttonState & 0x1000) != 0) {
							if(Game.player.winnerIndex >= 0) {
								Billing.onAction(Billing.replayInputFlags);
							} else {
								newMatch = false;
								resetMatch(newMatch);
							}
						} else {
							if((Game.player.buttonState & 0x10) != 0 && Game.player.winnerIndex >= 0) {
								++Game.player.roundCount;
								if(Billing.gameCleared) {
									Billing.onAction(players[Game.player.winnerIndex].stage == 8 ? 6 : 5);
									return;
								}

								Billing.gameCleared = false;
								int scene;
								if(Game.player.buttonState == 1041) {
									if(Game.player.winnerIndex == Billing.playerIndex) {
										// Mode 1041 stores the winner's health in report.count
										// after a local win; a loss resets the report.
										Game.player.report.count = (int)players[Billing.playerIndex].fadeAlpha;
										scene = 24;
									} else {
										Game.player.report.reset();
										scene = 18;
									}
								} else if(Game.player.winnerIndex < 2) {
									scene = 4;
								} else {
									scene = 18;
								}

								Billing.onAction(scene);
								return;
							}

							if((Game.player.buttonState & 2) != 0 && Game.player.winnerIndex >= 0) {
								int scene;
								if(Game.player.buttonState == 1030) {
									scene = 24;
								} else {
									if(Game.player.buttonState == 6) {
										Billing.onAction(Game.player.winnerIndex < 2 ? 4 : 11);
										return;
									}

									scene = Game.player.winnerIndex < 2 && (Game.player.buttonState & 0x1000) == 0 ? 4 : 28;
								}

								Billing.onAction(scene);
								return;
							}

							if(Game.player.buttonState == 512) {
								Game.player.tutorialsDone |= 1 << Billing.comboIndex;
								Game.player.roundCount = Math.max(Game.player.roundCount, 3);
								Billing.onAction(19);
								tryConsumeBonus((PlayerState) null, 13, Billing.comboIndex);
								Billing.setState(0);
							} else if(Game.player.buttonState == 24576) {
								Billing.onAction(Billing.gameCleared ? 18 : 28);
							} else {
								if(Game.player.winnerIndex >= 0) {
									newMatch = true;
								} else {
									newMatch = false;
								}

								resetMatch(newMatch);
							}
						}
					}
				}
			}

			// The simulation runs unless fading in. The queue restarts empty here, and everything
			// appended from now on is what drawScene draws next.
			if(!(Game.player.fadeSpeed > 0.0F)) {
				spareCount = 0;
				leftFighter.actors[0].drawn = 0;
				rightFighter.actors[0].drawn = 0;
				float step = timeScale;
				Game.player.shakeY = Game.player.shakeAmount > 0 && Renderer.showHints != 0 ? -Game.player.shakeAmount : 0.0F;
				// Draw order comes from attackFlags plus grabState shifted left by 8. The higher
				// value goes in front (depth 400), and its scripts run first below. Equal values
				// keep the previous order, and the Integer.MIN_VALUE reaction flags always lose.
				leftFighter.drawPriority = leftFighter.attackFlags + (leftFighter.grabState << 8);
				rightFighter.drawPriority = rightFighter.attackFlags + (rightFighter.grabState << 8);
				if(leftFighter.drawPriority > rightFighter.drawPriority) {
					Game.player.frontIndex = 0;
					Game.player.backIndex = 1;
					leftFighter.actors[0].depth = 400;
					rightFighter.actors[0].depth = 300;
				} else if(leftFighter.drawPriority < rightFighter.drawPriority) {
					Game.player.frontIndex = 1;
					Game.player.backIndex = 0;
					leftFighter.actors[0].depth = 300;
					rightFighter.actors[0].depth = 400;
				}

				int front = Game.player.frontIndex;
				int back = Game.player.backIndex;
				Node first = players[0].actors[0];
				Node second = players[1].actors[0];
				// Camera mode 0 centres between the fighters, modes 1 and 2 follow one side, and
				// mode 3 and up leave the target alone. In mode 0, bodies at 196 and 316, both at
				// height 10, give the target (136, 32).
				switch(Game.player.cameraMode) {
				case 0:
					Game.player.scrollTargetX = (first.posX + second.posX - 240.0F) / 2.0F;
					Game.player.scrollTargetY = 202.0F - (first.posY + second.posY) / 2.0F - 160.0F;
					break;
				case 1:
					Game.player.scrollTargetX = first.posX - 120.0F;
					Game.player.scrollTargetY = 202.0F - first.posY - 160.0F;
					break;
				case 2:
					Game.player.scrollTargetX = second.posX - 120.0F;
					Game.player.scrollTargetY = 202.0F - second.posY - 160.0F;
					break;
				default:
					break;
				}

				// Scroll targets are clamped to 0..272 horizontally and 0..32 vertically.
				if(Game.player.scrollTargetX < 0.0F) {
					Game.player.scrollTargetX = 0.0F;
				} else if(Game.player.scrollTargetX > 272.0F) {
					Game.player.scrollTargetX = 272.0F;
				}

				if(Game.player.scrollTargetY < 0.0F) {
					Game.player.scrollTargetY = 0.0F;
				} else if(Game.player.scrollTargetY > 32.0F) {
					Game.player.scrollTargetY = 32.0F;
				}

				// Zoom grows once the bodies are more than 170 apart: 340 apart gives panY 1.
				if(Game.player.cameraMode == 0) {
					Game.player.panY = Math.max(0.0F, Math.abs(first.posX - second.posX) / 170.0F - 1.0F);
				} else {
					Game.player.panY = 0.0F;
				}

				// Scroll eases toward its target with factor 0.4 and zoom with 0.25; camera mode 3
				// and up freeze the zoom.
				Game.player.scrollX = lerp(Game.player.scrollX, Game.player.scrollTargetX, 0.4F);
				Game.player.scrollY = lerp(Game.player.scrollY, Game.player.scrollTargetY, 0.4F);
				Game.player.panX = Game.player.cameraMode < 3 ? lerp(Game.player.panX, Game.player.panY, 0.25F) : Game.player.panX;
				float camPosX = Game.player.scrollX - 256.0F + 120.0F;
				float camPosY = 16.0F - ((Game.player.scrollY - 32.0F) * Math.max(0.0F, 1.0F - Game.player.panX * 1.5F) + 32.0F);
				// The camera pulls back with zoom, 1.6 focal lengths at panX 1, and the vertical
				// scroll's effect is gone by panX 0.67.
				float camPosZ = -focalLength * (1.0F + 0.6F * Game.player.panX);
				Renderer.spriteSizes[0][0] = camPosX;
				Renderer.spriteSizes[0][1] = camPosY;
				Renderer.spriteSizes[0][2] = camPosZ;
				// The round intro ends when anchorA's script clears its text. Both fighters become
				// active (level 1), the intro sprite fades, and the tutorial and the replay marker
				// start.
				if(Game.player.anchorA != null && Game.player.anchorA.text == null) {
					leftFighter.level = 1;
					rightFighter.level = 1;
					Game.player.anchorA = null;
					Sprite.resetSprite(5, (float[])null);
					Sprite.reuseSprite(5, "T1=1 ( T1-0.05 SetAlpha(#1) Q)20 ..,");
					if(Game.player.buttonState == 24576) {
						Billing.setState(1);
					}

					if(recordEnabled) {
						Renderer.replayMarker = 0;
					}
				}

				Layout.updateHud();
				updateSprites();

				// AI and Keyboard.updateCombat run for both sides before any script runs, so both
				// decisions see the same positions from the previous tick.
				for(int i = 0; i < 2; ++i) {
					leftFighter = players[i];
					rightFighter = players[i ^ 1];
					if(leftFighter.level == 1) {
						AiBehavior.runBehaviorTick(leftFighter, rightFighter);
					}

					Keyboard.updateCombat();
				}

				// Script pass, front fighter first: leftFighter is the side being stepped and
				// rightFighter its opponent. Actors run 1 to 9 and then the body (k % 10 is 0 at k
				// = 10), so the body runs after its projectiles.
				for(int i = 0; i < 2; ++i) {
					leftFighter = players[front];
					rightFighter = players[back];
					front ^= 1;
					back ^= 1;
					// A negative freeze counter is clamped to 0.
					if(leftFighter.actors[0].width <= 0.0F) {
						leftFighter.actors[0].width = 0.0F;
					}

					for(int k = 1; k <= 10; ++k) {
						Node part = leftFighter.actors[k % 10];
						Game.player.shakeX = part.depthBias > 0.0F && Renderer.showHints != 0 ? tune49 : 0.0F;
						if(part.text != null) {
							part.drawn = 0;
							boolean frozen;
							// A part stays frozen while the opponent has bit 0x2000, or while its
							// hit-stop width lasts. The width counts down by the time step in
							// place of running the script.
							if((rightFighter.hairStyle & 0x2000) != 0) {
								frozen = true;
							} else if(part.width > 0.0F) {
								part.width -= step;
								frozen = true;
							} else {
								ScriptEngine.runSprite(part);
								frozen = false;
							}

							// Frozen parts, and a body whose script drew nothing, still queue
							// their last particle frames, plus the after-images when this part
							// owns the trail.
							if(frozen || part.drawn == 0 && part.textureIndex == 0) {
								drawSpriteBatch(part.animator);
								if(leftFighter.trailCount > 0 && part.textureIndex == leftFighter.trailOwner) {
									drawAfterImages(leftFighter);
								}
							}

							if(part.depthBias > 0.0F) {
								part.depthBias -= step;
							}
						} else {
							// A part without a script drops its particles.
							part.animator.cursor = 0;
						}
					}

					// While isInvincible, the stun build-up in torsoAngle decays by tune7 per tick
					// down to 0.
					if(leftFighter.isInvincible && leftFighter.torsoAngle > 0.0F) {
						leftFighter.torsoAngle -= tune7;
						if(leftFighter.torsoAngle <= 0.0F) {
							leftFighter.torsoAngle = 0.0F;
						}
					}

					// While isInvincible or attacking, health recovers toward tintB after any
					// actionCount delay from a block: the energy gain scale times 0.4 per tick
					// when attacking, times 0.05 otherwise. weaponId 1 or above 2 also gains 0.5
					// energy per tick.
					if(leftFighter.isInvincible || leftFighter.attackFlags > 0) {
						if(leftFighter.actionCount > 0) {
							--leftFighter.actionCount;
						} else if(leftFighter.tintB > leftFighter.fadeAlpha) {
							PlayerState track = leftFighter;
							track.fadeAlpha += (leftFighter.attackFlags > 0 ? 0.4F : 0.05F) * leftFighter.lastSnapshot.posY;
						}

						if(leftFighter.weaponId == 1 || leftFighter.weaponId > 2) {
							adjustEnergy(leftFighter, 0.5F);
						}
					}

					// With bit 0x800 or powerMode 1, applyHit is called each tick with a negative
					// amount from the opponent. The amount is 0.15 times the energy gain, scaled
					// by the health band (missing health in eighths, so 50 health gives band 4)
					// and by the modifiers below. In powerMode 1 it applies only under 20 health,
					// at half rate, and only while the opponent's shotCount is 0.
					if((leftFighter.hairStyle & 0x800) != 0 || leftFighter.powerMode == 1) {
						if(leftFighter.isInvincible || leftFighter.attackFlags >= 0) {
							int band = (int)Math.floor((100.0F - leftFighter.fadeAlpha) * 8.0F / 100.0F);
							float baseDrain = 0.15F * leftFighter.lastSnapshot.posY;
							float[] scales = fadeCurve;
							if(band < 10) {
								if(band < 0) {
									band = 0;
								}
							} else {
								band = 9;
							}

							float drain = baseDrain * scales[band];
							if(leftFighter.powerMode == 1) {
								drain *= leftFighter.fadeAlpha < 20.0F ? 0.5F : 0.0F;
							}

							if(leftFighter.attackFlags == 0) {
								drain *= 0.65F;
							}

							if(leftFighter.weaponId > 0 && leftFighter.lives != 0) {
								drain *= 0.35F + leftFighter.weaponId * 0.05F;
							}

							if(rightFighter.powerMode == 2) {
								drain *= 0.2F;
							}

							if(drain > 0.0F && rightFighter.shotCount == 0) {
								applyHit(rightFighter, leftFighter, rightFighter.actors[0], -drain, 0);
							}

							leftFighter.tintB = leftFighter.fadeAlpha;
						}
					}

					// Energy modes (bits in 0x1dc05 with weaponId below 2) drain by tailAngle per
					// tick. Bits 0x804 drain posX and mirror it into posY; the others drain posY
					// alone. Running out clears every mode bit at once, since 121861 is 0x1dc05.
					if((leftFighter.hairStyle & 0x1dc05) != 0 && leftFighter.weaponId < 2) {
						if((leftFighter.hairStyle & 0x804) != 0) {
							leftFighter.posX -= leftFighter.tailAngle;
							leftFighter.posY = leftFighter.posX;
							if(leftFighter.posX < 0.0F) {
								leftFighter.posX = 0.0F;
							}
						} else {
							leftFighter.posY -= leftFighter.tailAngle;
						}

						if(leftFighter.posY < 0.0F) {
							leftFighter.posY = 0.0F;
							setFlag(leftFighter, 121861, false);
						}
					} else {
						// Otherwise the displayed energy posY follows posX by at most one unit per
						// tick and snaps to it when within 1.
						PlayerState track = leftFighter;
						float shown = track.posY;
						float gap = leftFighter.posX - leftFighter.posY;
						if(!(Math.abs(gap) < 1.0F)) {
							gap = Game.sign(gap);
						}

						track.posY = gap + shown;
					}

					// inputCode is forgotten when inputTimer reaches 0.
					if(leftFighter.inputTimer > 0) {
						--leftFighter.inputTimer;
						if(leftFighter.inputTimer == 0) {
							leftFighter.inputCode = 0;
						}
					}

					// tileY counts every tick, tileX only unfrozen ticks; resolveCounters times
					// blocks against tileX.
					++leftFighter.tileY;
					if(leftFighter.scale > 0.0F) {
						leftFighter.scale -= step;
					}

					// The timers below only run while the body is not frozen.
					if(leftFighter.actors[0].width == 0.0F) {
						++leftFighter.tileX;
						// aimX counts down only between 0 and 255, and reaching 0 also clears
						// ammo.
						if(leftFighter.aimX > 0.0F && leftFighter.aimX < 255.0F) {
							leftFighter.aimX -= step;
							if(leftFighter.aimX <= 0.0F) {
								leftFighter.aimX = 0.0F;
								leftFighter.ammo = 0;
							}
						}

						if(leftFighter.recoil > 0.0F) {
							leftFighter.recoil -= step;
						}

						if(leftFighter.aimY > 0.0F) {
							leftFighter.aimY -= step;
						}

						if(leftFighter.statusTimer > 0.0F) {
							leftFighter.statusTimer -= step;
							if(leftFighter.statusTimer <= 0.0F) {
								playStatusFlash(rightFighter, statusFlash);
							}
						}

						if(leftFighter.actionTimer > 0.0F) {
							leftFighter.actionTimer -= step;
						}

						if(leftFighter.snapX > 0.0F) {
							leftFighter.snapX -= step;
						} else if(leftFighter.maxSpeed > 0.0F) {
							leftFighter.maxSpeed -= step;
						}

						// When launchTimer runs out, the opponent's combo scaling is multiplied by
						// tune23 unless its spawnY already holds the -2 mark, and then the mark is
						// set.
						if(leftFighter.launchTimer > 0.0F) {
							leftFighter.launchTimer -= step;
							if(leftFighter.launchTimer <= 0.0F) {
								if(rightFighter.spawnY >= -1) {
									rightFighter.friction *= tune23;
									if(Game.player.tutorialStep == 3) {
										Billing.setState(4);
									}
								}

								rightFighter.spawnY = -2;
								leftFighter.actors[0].matrix[5] = 2.0F;
							}
						}

						if(leftFighter.recoverTimer > 0.0F) {
							leftFighter.recoverTimer -= step;
							if(leftFighter.recoverTimer <= 0.0F) {
								resetAfterRound(leftFighter, rightFighter);
							}
						}

						if(leftFighter.dashTimer > 0) {
							--leftFighter.dashTimer;
						}

						if(leftFighter.aiTimer > 1.0F) {
							leftFighter.aiTimer -= step;
						}

						// A delayed sound plays when soundTimer runs out.
						if(leftFighter.soundTimer > 0.0F) {
							leftFighter.soundTimer -= step;
							if(leftFighter.soundTimer <= 0.0F) {
								setCurrentIndex(leftFighter.pendingSound);
								leftFighter.soundTimer = 0.0F;
							}
						}

						if(leftFighter.linkState > 0) {
							--leftFighter.linkState;
						}

						// Each healTicks tick restores 1 health, up to 100.
						if(leftFighter.healTicks > 0) {
							--leftFighter.healTicks;
							leftFighter.fadeAlpha = Math.min(100.0F, leftFighter.fadeAlpha + 1.0F);
							leftFighter.tintB = leftFighter.fadeAlpha;
							leftFighter.tintG = leftFighter.fadeAlpha;
						}

						// Route 1 moves colorTint alpha by bounceFactor toward dashTimer and ends
						// the route when a falling alpha passes it; a rising alpha is clamped but
						// the route stays. Route 2 pulses alpha at 0.75 scale until jumpTimer
						// drops below 0, and indefinitely while jumpTimer is 255 or more.
						switch(leftFighter.routeIndex) {
						case 1:
							leftFighter.colorTint[3] += leftFighter.bounceFactor;
							if(leftFighter.bounceFactor < 0.0F && leftFighter.colorTint[3] < leftFighter.dashTimer) {
								leftFighter.colorTint[3] = leftFighter.dashTimer;
								leftFighter.bounceFactor = 0.0F;
								leftFighter.routeIndex = 0;
								break;
							}

							if(leftFighter.bounceFactor > 0.0F && leftFighter.colorTint[3] > leftFighter.dashTimer) {
								leftFighter.colorTint[3] = leftFighter.dashTimer;
								leftFighter.bounceFactor = 0.0F;
							}
							break;
						case 2:
							leftFighter.colorTint[3] = pulse(leftFighter.bounceFactor) * 0.75F;
							if(leftFighter.jumpTimer < 255.0F) {
								leftFighter.jumpTimer -= timeScale;
								if(leftFighter.jumpTimer < 0.0F) {
									leftFighter.routeIndex = 0;
									leftFighter.jumpTimer = 0.0F;
									leftFighter.colorTint[3] = 0.0F;
								}
							}
							break;
						default:
							break;
						}
					}
				}

				// Particle pools are queued front fighter first.
				drawSpriteBatch((leftFighter = players[Game.player.frontIndex]).particlePool);
				drawSpriteBatch((leftFighter = players[Game.player.backIndex]).particlePool);

				// Each body is kept in the band and pushed apart, side 0 first.
				for(int i = 0; i < 2; ++i) {
					leftFighter = players[i];
					rightFighter = players[i ^ 1];
					separateFighters(leftFighter.actors[0], rightFighter.actors[0], 0.0F);
				}

				// Hits are found for both sides before any is resolved, so in a trade within one
				// tick both hits are seen.
				for(int i = 0; i < 2; ++i) {
					leftFighter = players[i];
					rightFighter = players[i ^ 1];
					leftFighter.mount = findOverlappingAttack(leftFighter, rightFighter);
				}

				// resolveCounters runs only for a side whose body is not frozen and reads the
				// mount just found.
				for(int i = 0; i < 2; ++i) {
					leftFighter = players[i];
					rightFighter = players[i ^ 1];
					if(leftFighter.actors[0].width == 0.0F) {
						resolveCounters();
					}
				}

				// Knockout check for each defender. koMask gets bit 0 when side 0 is out and bit 1
				// for side 1, so 3 is a double knockout.
				int side = 0;
				int koMask = 0;
				while(side < 2) {
					leftFighter = players[side];
					rightFighter = players[side ^ 1];
					PlayerState attacker = leftFighter;
					PlayerState defender = rightFighter;
					Node hit = attacker.mount;
					// A found hit that has connected cleanly (attackPower 1) from an unfrozen
					// attacker deals its damage here. A counter hit (isGrounded) first shows
					// Counter +N% and multiplies counterScale by (100 + rotation + turnRate) /
					// 100, so 0 and 20 give 1.2 times, then grants 3 counter charges.
					if(hit != null && hit.transform.attackPower == 1 && attacker.actors[0].width == 0.0F) {
						if(hit.transform.isGrounded) {
							Layout.spawnPopup(Symbol.intern(String.format(Symbol.intern("Counter +%%%d").display, Integer.valueOf((int) hit.transform.turnRate))),
									attacker.mapWidth == 1, 1);
							if(Game.player.cameraTarget == null && hit.finisherLevel < 5) {
								Layout.drawMeter(-0.125F);
							}

							attacker.counterScale *= (100.0F + attacker.lastSnapshot.rotation + hit.transform.turnRate) / 100.0F;
							attacker.spawnY = -2;
							attacker.counterCharges = 3;
							++attacker.targetIndex;
							GameLoader.setCurrentIndex(1200);
						}

						applyHit(attacker, defender, hit, hit.transform.friction, 0);
						// The defender is marked as a possible comeback (bit 0x1000) when losing
						// badly: below 25 health against above 50 while behind on exp, or below 20
						// against above 70 otherwise. If that fighter later scores a knockout, it
						// earns the comeback award below.
						if(attacker.exp > defender.exp && defender.fadeAlpha < 25.0F && attacker.fadeAlpha > 50.0F) {
							defender.awardFlags |= 0x1000;
						} else if(attacker.exp <= defender.exp && defender.fadeAlpha < 20.0F && attacker.fadeAlpha > 70.0F) {
							defender.awardFlags |= 0x1000;
						}

						AiBehavior.checkComboHit(defender, 61);
					}

					int knockedOut;
					// Only an active defender with negative health counts. With replayMode above 0
					// and no level 5 finisher, health refills instead.
					if(defender.level != 2 && defender.level != 3) {
						if(defender.fadeAlpha >= 0.0F) {
							knockedOut = 0;
						} else {
							Node finisher = defender.stats.owner;
							if(Game.player.replayMode > 0 && finisher.finisherLevel != 5) {
								defender.fadeAlpha = 100.0F;
								defender.tintB = 100.0F;
								defender.actionCount = 0;
								knockedOut = 0;
							} else if(defender.shotCount == 0 && (defender.fadeAlpha >= tune4 || defender.lastChanceUsed)) {
								defender.fadeAlpha = 0.0F;
								defender.tintB = 0.0F;
								if(!defender.lastChanceUsed) {
									Layout.spawnPopup(Symbol.intern("LAST CHANCE"), defender.mapWidth == 1, 2);
									GameLoader.setCurrentIndex(1204);
									markHitFlags(leftFighter, leftFighter.actors[0], 25.0F, true);
									markHitFlags(rightFighter, rightFighter.actors[0], 25.0F, true);
									spawnSprite("SetColor(80000000) ( Z250 Rect() Q)25 .  ", -1);
									defender.shotCount = 1;
								} else {
									defender.shotCount = 2;
								}

								knockedOut = 0;
							} else if(!defender.lastChanceUsed && defender.shotCount != 1) {
								if(attacker.finisherType > 0) {
									finisher.finisherLevel = attacker.finisherType;
								} else if((defender.hairStyle & 0x200) != 0) {
									finisher.finisherLevel = 1;
								}

								defender.fadeAlpha = -1.0F;
								defender.tintB = 0.0F;
								int flags = finisher.transform.maxHp;
								int strength = flags & 0xf;
								// Action 8 at level 4 is queued for hits with strength above 2 and
								// no 0x30 bits while finishers are enabled. It also needs a
								// finisher level, or a counter kill with the attacker's energy at
								// gravity. Net play qualifies only at level 5, and the attacker
								// must be at match point (exp at pendingChoice) unless it is level
								// 5.
								if((flags & 0x30) == 0 && strength > 2 && Game.player.finishersEnabled && (finisher.finisherLevel > 0 || defender.stats.isGrounded && attacker.posX >= attacker.gravity)
										&& (GameClient.gameState == 0 || finisher.finisherLevel == 5) && (attacker.exp >= Game.player.pendingChoice || finisher.finisherLevel == 5)) {
									if(defender.level < 4) {
										defender.nextAction = 8;
										defender.level = 4;
									}

									setCurrentIndex(18);
									attacker.score += 6 / (Game.player.pendingChoice + 1);
								} else if(defender.animSpeed == 64) {
									defender.nextAction = 0;
								} else if(defender.animSpeed == 54 || defender.nextAction == 54) {
									if(strength < 3 && defender.actors[0].posY == 10.0F) {
										defender.nextAction = 67;
									} else if(defender.actors[0].posY > 10.0F) {
										defender.nextAction = 55;
									}
								}

								// Knocking out fighter slot 8 at lives 1 clears the game instead
								// of scoring a normal knockout. This needs the final match in mode
								// 17, or the top report level in mode 1041.
								if(defender.stage == 8 && defender.lives == 1 && (Game.player.buttonState == 17 && attacker.exp == Game.player.pendingChoice
										|| Game.player.buttonState == 1041 && Game.player.report.level == (levelTable.length - 1) * 200)) {
									setCurrentIndex(18);
									defender.nextAction = 40;
									defender.level = 3;
									Game.player.paused = true;
									Game.player.challengeActive = false;
									Game.player.slowTimer = 0;
									Billing.gameCleared = true;
									GameLoader.stopChannel();
									Game.player.winnerIndex = attacker.mapWidth;
									spawnSprite(" ( ( Z250 SetColor(FF0000FF) Rect() Q)2 ( Z250 SetColor(FFFFFFFF) Rect() Q)2 )24 SetBgShader(neg) (Q)600 .  ",
											-1);
									if(Game.player.netFlag != 0) {
										GameClient.localPlayer.accept = 1;
										GameClient.stopSearch();
									}

									if(recordEnabled) {
										Renderer.replayMarker = 5;
									}

									knockedOut = 0;
								} else {
									if((attacker.awardFlags & 0x1000) != 0) {
										attacker.awardFlags &= ~0x1000;
										attacker.awardFlags |= 0x2000;
										attacker.score += 3;
										Layout.spawnPopup(Symbol.intern("What a Comeback!"), attacker.mapWidth == 1, 3);
									}

									// knockedOut is the defender's side bit.
									knockedOut = 1 << defender.mapWidth;
								}
							} else {
								defender.fadeAlpha = 0.0F;
								knockedOut = 0;
							}
						}
					} else {
						knockedOut = 0;
					}

					++side;
					koMask |= knockedOut;
				}

				if(koMask != 0) {
					PlayerState winner = null;
					PlayerState loser = null;
					if((koMask & 1) != 0) {
						loser = players[0];
						winner = players[1];
					}

					if((koMask & 2) != 0) {
						loser = players[1];
						winner = players[0];
					}

					// The finisher level is read from the node referenced by loser.stats.owner.
					int finisherLevel = loser.stats.owner.finisherLevel;
					boolean decisive;
					// Decisive means the winner's exp equals pendingChoice, or both fell while the
					// loser's did; with pendingChoice 1, winner.exp 1 ends the match.
					if(koMask == 3 && loser.exp == Game.player.pendingChoice || winner.exp == Game.player.pendingChoice) {
						decisive = true;
					} else {
						decisive = false;
					}

					if(decisive) {
						Game.player.winnerIndex = winner != null ? winner.mapWidth : 2;
						if(recordEnabled) {
							Renderer.replayMarker = 4;
						}
					}

					// Finisher knockouts get a named caption. colorIndex is 0 for levels 1-2, 1
					// for 3-4 and 2 for 5, and the text is entry finisherLevel - 1 of the winner's
					// menuLabelsA row. With pendingChoice 1 the winner scores 8 / 2 = 4.
					if(finisherLevel > 0) {
						int colorIndex = (finisherLevel - 1) / 2;
						String[] lines = menuLabelsA[winner.stage];
						finisherLevel--;
						startRoundIntro(colorIndex, lines[finisherLevel], koMask == 3 ? null : winner, loser, decisive);
						winner.score += 8 / (Game.player.pendingChoice + 1);
						addRage(winner, (float) (colorIndex + 2));
						if(loser.level < 3) {
							setCurrentIndex(13);
						}

						tryConsumeBonus(winner, 9, 1);
						if(Game.player.tutorialStep < 10) {
							Billing.setState(4);
						}
					} else {
						startFinishSequence(koMask == 3 ? null : winner, loser, decisive);
						if(loser.level < 3) {
							setCurrentIndex(12);
						}
					}

					Game.player.challengeActive = false;
					Game.player.slowMotion = false;
					Game.player.slowTimer = 0;
					// The loser goes to level 2, or stays at 3 from 3 or above. The winner keeps
					// its level unless the knockout was double (then 2) or it was above 3 (then
					// 3).
					if(winner.level < 3 && koMask == 3) {
						winner.level = 2;
					} else if(winner.level > 3) {
						winner.level = 3;
					}

					if(loser.level < 3) {
						loser.level = 2;
					} else {
						loser.level = 3;
					}
				}

				// Actions queued during resolution (nextAction) are applied with force, then
				// cleared.
				for(int i = 0; i < 2; ++i) {
					if((leftFighter = players[i]).nextAction > 0) {
						changeAction(leftFighter, leftFighter.nextAction, true);
					}

					leftFighter.nextAction = 0;
				}

				leftFighter = players[0];
				rightFighter = players[1];
				updateCounters();
				pauseLatched = false;
				++Game.player.phaseTick;
				// Mode 512 starts its scripted AI at tick 10: the override scripts when enabled,
				// else the script for comboIndex.
				if(Game.player.buttonState == 512) {
					if(Game.player.phaseTick == 10) {
						if(AiBehavior.overrideEnabled && AiBehavior.overrideA != null) {
							AiBehavior.setScript(players[Billing.playerIndex], AiBehavior.overrideA);
							AiBehavior.setScript(players[Billing.enemyIndex], AiBehavior.overrideB);
						} else {
							AiBehavior.startScript(Billing.comboIndex, 0);
						}
					}
				} else if(Game.player.buttonState == 17) {
					// At tick 80, mode 17 shows at most one prompt. When roundCount reaches
					// hintLimit (3, or 5 once the layout buttons are done) it pauses with a
					// commands prompt; on round 1 it shows a controller prompt. Otherwise it runs
					// the rating prompt offline or starts the search online.
					if(Game.player.phaseTick == 80) {
						if(Game.player.roundCount == (Renderer.layoutButtonsDone ? 5 : hintLimit) && Game.player.netFlag == 0) {
							++Game.player.roundCount;
							pauseRequested = true;
							Billing.commandPage = 0;
							setStatusText(new StringBuilder(String.valueOf(Renderer.layoutButtonsDone ? Symbol.intern("DEAR SLASHER!\r").display
									: localize("KNOW YOUR MOVES!"))).append("\r")
									.append(localize("Let's check 'BASIC COMMANDS'\rto get really started!")).toString(), 1000,
									10);
						} else if(Game.player.roundCount == 1 && Game.player.netFlag == 0) {
							++Game.player.roundCount;
							pauseRequested = true;
							setStatusText(new StringBuilder(String.valueOf(String.format(localize("DEAR SLASHER!\rIt is best to customize your %s"),
									Renderer.controllerLabel))).append(localize("\rbefore delving into the heat of battle!")).toString(), 1000,
									Renderer.chatEnabled ? 26 : 12);
						} else {
							if(Game.player.netFlag == 0) {
								checkRatingPrompt();
							}

							if(Game.player.netFlag != 0 && GameClient.statusText == null) {
								GameClient.localPlayer.accept = 0;
								GameClient.startSearch();
							}
						}
					}
				} else if(Game.player.buttonState == 1041 && Game.player.phaseTick == 5) {
					String story = null;
					switch(Game.player.report.level) {
					case 0:
						story = new StringBuilder(String.valueOf(localize("Welcome young Slasher!\r Are you ready for the fate's trials for you?|")))
								.append(localize("Here, you will fight to survive, because you won't be able to fully regenerate between battles!|"))
								.append(localize("Earn experience with every blow!\r\rYour aspects are your guide...|"))
								.append(localize("&1Strength&5: Affects the damage you deal\r "))
								.append(localize("&4Armour&5: Affects the damage you receive\r "))
								.append(localize("&2Energy&5: Power energy you have initially and block regen amount\r "))
								.append(localize("&6Soul Factor&5: Power energy you gain, life regen between battles"))
								.toString();
						break;
					case 20:
						story = localize("Beware young Slasher!\r This opponent is not real!\r It is a creation of some unknown power!|He has unlimited power energy!\r Fight with extreme caution!");
						break;
					case 201:
						story = localize("From now on your opponents are these black power creations!\r \r Be careful!");
						break;
					case 220:
						story = localize("Be very careful young Slasher!\r This opponent has extra powers!|He is more powerful than his original form!");
						break;
					case 240:
						story = localize("Be very careful young Slasher!\r This opponent has extra powers!|His soul energy balls are very powerful!");
						break;
					case 260:
						story = localize("Be very careful young Slasher!\r This opponent has extra powers!|He is always with his companion!");
						break;
					case 280:
						story = localize("Be very careful young Slasher!\r This opponent has extra powers!|He is a lot faster than his original form!");
						break;
					case 300:
						story = localize("Be very careful young Slasher!\r This opponent has extra powers!|Although she looks like me her curses are permenant!\r And she can curse your defense if you get hit!");
						break;
					case 320:
						story = localize("Be very careful young Slasher!\r This opponent has extra powers!|She will try to finish you off at once whenever she blocks your attacks!\r Don't let her block you!");
						break;
					case 340:
						story = localize("Be very careful young Slasher!\r This opponent has extra powers!|His crows comes to him frequently!");
						break;
					case 360:
						story = localize("Be very careful young Slasher!\r This opponent has extra powers!|His holy protection armour is always active!");
						break;
					case 380:
						story = localize("Be very careful young Slasher!\r This opponent has extra powers!|She may fake being hit by using wooden clones of herself!");
						break;
					case 400:
						story = localize("Be very careful young Slasher!\r Mighty Alperen has no mercy when summoned by this dark power!");
						break;
					case 401:
					case 601:
					case 801:
						story = localize("From now on your opponents are these special powered creations!\r \r Be very careful!");
						break;
					case 420:
					case 620:
					case 820:
						story = localize("Young Slasher please be aware!\r I can't predict this creation's powers!|Very bright and endless energy he possess...");
						break;
					default:
						break;
					}

					if(story == null && Game.player.report.awards == 1 && Game.player.report.place > 0) {
						story = localize("Young Slasher please listen to me!\r This creature is a &1SOUL EATER&5\r If you lose this match your soul will be lost &4FOREVER!!!&7|In other words: &1GAME OVER&7");
					} else if(story == null && Game.player.report.awards == 2 && Game.player.report.place > 0) {
						story = localize("Young Slasher, this is good news!\r This creature is a &7LIFE GIVER&5!\r If you win this match you may capture its life essence!!&7|In other words: &1CREDIT +1&7");
					}

					if(story != null) {
						Layout.showStory(story);
					}
				}

				// slowTimer cycles from 1 to 54 and calls setCurrentIndex(22) on each wrap.
				if(Game.player.slowTimer > 0) {
					++Game.player.slowTimer;
					if(Game.player.slowTimer >= 55) {
						Game.player.slowTimer = 1;
						setCurrentIndex(22);
					}
				}

				++frameCounter;
				idleTicks += 1L;
				return;
			}
		}
	}

	/**
	 * Debug overlay drawn when showHelpers bit 1 is set. It draws each active part's hurt boxes,
	 * skipped while aimX is positive or while the part's speedX is at or below the opponent's
	 * spawnY, and its attack boxes at alpha 1 for parts with strength and 0.25 otherwise. Boxes go
	 * from screen edges to a centred rect in buildSprite's space plus backdropOffset.
	 */
	private static final void drawHitBoxes(PlayerState player) {
		for(int i = 0; i < 10; ++i) {
			Node part = player.actors[i];
			if(part.text != null) {
				for(int k = 0; k < part.headCount; ++k) {
					if(!(player.aimX > 0.0F) && !(part.transform.speedX <= players[player.mapWidth ^ 1].spawnY)) {
						IntRect box = part.quads[k];
						tempRectA.right = box.y - box.x;
						tempRectA.bottom = box.height - box.width;
						// left and top hold the box centre: the left edge minus 256 plus half the
						// width.
						tempRectA.left = box.x - 256.0F + tempRectA.right * 0.5F;
						tempRectA.top = 96.0F - box.width - tempRectA.bottom * 0.5F + backdropOffset;
						drawSprite(0, tempRectA, -1.0F, null, GameLoader.tempVec42(1.0F, 1.0F, 0.0F, 0.5F), 0, 0.0F);
					}
				}

				for(int k = 0; k < part.tailCount; ++k) {
					IntRect box = part.extraQuads[k];
					tempRectA.right = box.y - box.x;
					tempRectA.bottom = box.width - box.height;
					if(part.zOrder < 0) {
						tempRectA.left = part.posX - box.y - 256.0F + tempRectA.right * 0.5F;
					} else {
						tempRectA.left = part.posX + box.x - 256.0F + tempRectA.right * 0.5F;
					}

					Bounds bounds = tempRectA;
					float top = 96.0F - (192.0F - part.posY);
					bounds.top = box.width + top + backdropOffset;
					drawSprite(0, tempRectA, -1.0F, null, GameLoader.tempVec42(1.0F, 0.0F, 0.0F, part.transform.maxHp > 0 ? 1.0F : 0.25F), 0, 0.0F);
				}
			}
		}

	}

	/**
	 * Changes energy (posX), kept within 0..gravity. Gains are refused while grabbing, in an
	 * energy mode, when the opponent is not active, during a super or while isJumping. Gains scale
	 * with missing health: gain scale 1, health 40 and amount 0.5 add 1 * 1.198 * 0.5 = 0.599. A
	 * loss below 0 clamps to 0, except in energyMode 4, which refills to gravity.
	 */
	static final void adjustEnergy(PlayerState player, float amount) {
		float clamped = 0.0F;
		if(amount > 0.0F) {
			PlayerState opponent = players[player.mapWidth ^ 1];
			if(player.grabState != 0 || player.energyDrain != 0 || opponent.level != 1 || player.superActive
					|| player.isJumping) {
				return;
			}

			player.posX = player.lastSnapshot.posY * (1.0F + (100.0F - player.fadeAlpha) * 0.0033F) * amount + player.posX;
			if(!(player.posX > player.gravity)) {
				return;
			}

			clamped = player.gravity;
		} else {
			player.posX += amount;
			if(!(player.posX < 0.0F)) {
				return;
			}

			if(Game.player.energyMode == 4) {
				clamped = player.gravity;
			}
		}

		player.posX = clamped;
	}

	/**
	 * Flashes the screen in one of three colours by kind (0, 1 or other), reusing the flashScript
	 * slot, and consumes bonus kind + 6 for player. The player gets its base shader back and the
	 * opponent gets shader 256.
	 */
	static final void playStatusFlash(PlayerState player, int kind) {
		tryConsumeBonus(player, kind + 6, 1);
		String color = kind == 0 ? "FFc00000" : kind == 1 ? "FF0000c0" : "FF00c000";
		Game.player.flashScript = spawnSprite(
				"Z250 SetColor(" + color
						+ ") SetAlpha(1) SetBgShader(neg) ( Rect(0,0,320,240) SetAlpha(-0.04) Q)25 SetShader(0) :L1 Q If power(0) >>L1 SetColor(FFFFFFFF) SetBgShader(0) SetAlpha(1) ( Rect(0,0,320,240) SetAlpha(-0.02) Q)50  .  ",
				Game.player.flashScript);
		players[player.mapWidth].shader = players[player.mapWidth].baseShader;
		players[player.mapWidth ^ 1].shader = 256;
	}

	/**
	 * Sets or clears a hairStyle bit along with its side effects. Bits in 0x1dc05 are energy
	 * modes. With weaponId below 2, turning one on fills the displayed energy and starts a drain
	 * of 0.18 per tick for 0x1000 or 0.15 otherwise; it also records grabState as finisherType.
	 * Turning one off ends the drain. Other bits tint the layers (0x20000, 0x2000) or form the
	 * exclusive group 0x3c0.
	 */
	static final void setFlag(PlayerState player, int flag, boolean on) {
		int dimmed = 512;
		Node body = player.actors[0];
		PlayerState opponent = players[player.mapWidth ^ 1];
		if((0x1dc05 & flag) != 0) {
			if(on) {
				player.hairStyle |= flag;
				body.matrix[7] = 1.0F;
				if(player.weaponId < 2) {
					player.energyDrain = 1;
					player.posY = player.gravity;
					player.tailAngle = flag == 4096 ? 0.18F : 0.15F;
				}

				player.finisherType = player.grabState;
			} else {
				player.hairStyle &= ~flag;
				player.energyDrain = 0;
				player.posY = 0.0F;
				body.matrix[7] = 0.0F;
				player.finisherType = 0;
			}
		} else {
			if(on) {
				player.hairStyle |= flag;
			} else {
				player.hairStyle &= ~flag;
			}

			if(flag == 131072) {
				resetFrameState();

				for(int i = 0; i < layerCount; ++i) {
					activeLayers[i].category = on ? 512 : 0;
				}

				player.shader = on ? 512 : player.baseShader;
				opponent.shader = !on ? opponent.baseShader : dimmed;
			} else if(flag == 8192) {
				resetFrameState();

				for(int i = 0; i < layerCount; ++i) {
					activeLayers[i].category = on ? 256 : 0;
				}

				player.shader = player.baseShader;
				opponent.shader = on ? 256 : opponent.baseShader;
				if(player.stage == 6) {
					if(!on && opponent.fadeAlpha >= 0.0F) {
						Game.player.allowRegen = true;
						Game.player.paused = false;
						Game.player.slowTimer = 0;
					} else if(on) {
						Game.player.allowRegen = false;
						Game.player.paused = true;
						GameLoader.stopChannel();
						Game.player.slowTimer = 1;
					}
				}
			} else if(flag == 65536) {
				player.isJumping = !on;
			} else if((flag & 0x3c0) != 0) {
				player.hairStyle &= ~0x3c0;
				if(on) {
					player.hairStyle |= flag;
				} else {
					player.hairStyle &= ~flag;
				}
			}
		}

		// Turning off 0x1 or 0x400 stops the colour route.
		if((flag & 0x401) != 0 && !on) {
			player.routeIndex = 0;
			player.bounceFactor = 0.0F;
		}

		// 0x1000 also runs an 8-image after-image trail, cleared when turned off.
		if((flag & 0x1000) != 0) {
			player.trailCount = on ? 8 : 0;
			player.trailIndex = 0;
			player.trailFilled = 0;
			player.trailOwner = 0;
			player.trailMode = !on ? 0 : flag;
		}

	}

	public static final void drawScene() {
		// Both action numbers are exposed through GameClient.fileStatus, packed as side 0 plus
		// side 1 times 7.
		GameClient.fileStatus = players[0].animSpeed + players[1].animSpeed * 7;
		// Nothing is drawn while platform.loadStep returns a positive value.
		if(GameLoader.platform.loadStep(false) <= 0) {
			Frame[] queue = objectSlots;
			int count = spareCount;
			int last;
			// Bubble sort by rank, highest first; equal ranks keep their queue order. With fewer
			// than 2 entries, or a full array, sorting is skipped and only slot 0 is drawn.
			if(count >= 2 && count < queue.length) {
				sort: while(true) {
					boolean swapped = false;

					for(int i = 1; i < count; ++i) {
						Frame frame = queue[i];
						if(queue[i - 1].rank < frame.rank) {
							queue[i] = queue[i - 1];
							queue[i - 1] = frame;
							swapped = true;
						}
					}

					if(!swapped) {
						// a marked frame limits how far back the queue is drawn
						for(last = 0; last < count; ++last) {
							// The mark is one-shot: it is cleared as soon as it is used.
							if(queue[last].enabled) {
								queue[last].enabled = false;
								break sort;
							}
						}

						last = count - 1;
						break;
					}
				}
			} else {
				last = 0;
			}

			// Drawn from the end back to 0, so lower ranks go first and the after-images at 200
			// land over the backdrop at 100.
			for(; last >= 0; --last) {
				Frame frame = objectSlots[last];
				if(frame != null) {
					// index -1 is a solid rectangle, other negative values draw quad -index, and
					// non-negative values are textured sprites shifted by backdropOffset.
					if(frame.index < 0) {
						if(frame.index == -1) {
							fillRect((int)frame.originX, (int)frame.originY, (int)frame.sizeH, (int)frame.spacing, frame.color);
						} else {
							drawQuadAt(-frame.index, tempRect(frame.originX, frame.originY, frame.sizeH, frame.spacing, 0), tempRect(frame.padLeft, frame.padTop, frame.padRight, frame.padBottom, 1), frame.color, frame.category);
						}
					} else {
						Renderer.spareVector = frame.coords;
						drawSprite(frame.index, tempRect(frame.originX, frame.originY + backdropOffset, frame.sizeH, frame.spacing, 0), frame.sizeW, tempRect(frame.padLeft, frame.padTop, frame.padRight, frame.padBottom, 1), frame.color, frame.category,
								frame.weight);
					}
				}
			}

			if((Game.player.showHelpers & 1) != 0) {
				drawHitBoxes(players[0]);
				drawHitBoxes(players[1]);
			}

			Layout.drawHud();
			Sprite.drawRange(5, 9, inputReady);
			Sprite.drawRange(59, 63, inputReady);
			// During a fade, a full-screen overlay uses the fade level as alpha. The zero colour
			// vector is used for non-1041 rounds without a winner, for net and mode 10 results,
			// and for mode 1041 endings that are placed, lost or at the top level; the white
			// vector is used otherwise.
			if(Game.player.fadeSpeed != 0.0F) {
				float[] white = tempVec42(1.0F, 1.0F, 1.0F, Game.player.fadeLevel);
				fillRect(0.0F, 0.0F, 320.0F, 240.0F,
						Game.player.buttonState != 1041 && Game.player.winnerIndex < 0 || GameClient.gameState > 0 && GameClient.gameMode != 0 && Game.player.winnerIndex >= 0 || Game.player.buttonState == 10 && Game.player.winnerIndex >= 0
						|| Game.player.buttonState == 1041 && (Game.player.report.place != 0 || Game.player.winnerIndex == Billing.enemyIndex || Game.player.report.level >= (levelTable.length - 1) * 200)
						? tempVec42(0.0F, 0.0F, 0.0F, Game.player.fadeLevel) : white);
			}

			if(Game.player.buttonState == 32 && pauseRequested && !hideOverlay) {
				GameLoader.fillRect(0.0F, 0.0F, 320.0F, 240.0F, GameLoader.tempVec42(0.0F, 0.0F, 0.0F, 0.6F));
			}

			// With layer mask bit 2, the text reports the recording time left when the focus
			// side's opponent has lives 3, or the replay position with lives 4 and replayMode 1,
			// in units of 60 ticks: replayWrite 300 leaves (600 - 300) / 60 = 5.0.
			if((Layout.layerMask & 2) != 0) {
				logMessage("mini");
				if(players[focusSide ^ 1].lives == 3) {
					float remaining = (600 - Renderer.replayWrite) / 60.0F;
					drawTextAt(String.format(Symbol.intern("Recording:\r%.1fs").display, Float.valueOf(remaining)), tempRect(0.0F, 45.0F, 320.0F, 20.0F),
							null, 3, 1.0F);
					return;
				}

				if(players[focusSide ^ 1].lives == 4 && Game.player.replayMode == 1) {
					float position = Renderer.replayRead / 60.0F;
					float length = Renderer.replayWrite / 60.0F;
					drawTextAt(String.format(Symbol.intern("Replaying:\r%.1f/%.1fs").display, Float.valueOf(position), Float.valueOf(length)),
							tempRect(0.0F, 45.0F, 320.0F, 20.0F), null, 3, 1.0F);
					return;
				}
			}

			return;
		}
	}

	/**
	 * Shows the time-over caption in slot 60 as anchorB and calls setCurrentIndex(1111);
	 * resetMatch later clears anchorB.
	 */
	static final void showTimeOver() {
		Layout.drawMeter(-0.025F);
		Sprite.createSprite(60, 3);
		Game.player.anchorB = Sprite
				.reuseSprite(
						60,
						"T0='"
								+ Symbol.intern("TIME\rOVER").display + "'"
								+ " SetShader(512) setShader(512) SetBgShader(512) Y0 Y-20 SetFont(red) Sx0"
								+ "(Sx+3 PT0Q)2 w110 W110 T5=0 (SetBgColor(FFFFFFFF) T5+0.2 Sx+4 PT0Q)5"
								+ " (Sx+0.1 PT0Q)80 (Sx+0.05 PT0Q)30 (Sx-8 T5-0.25 SetBgColor(FFFFFFFF) PT0Q)4 Sx0"
								+ " T5=1 SetBgColor(FFFFFFFF) SetShader(0) setShader(0) SetBgShader(0) (Q)100 ..,");
		GameLoader.setCurrentIndex(1111);
	}

	/**
	 * Shows the new-challenger caption in slot 60 after setCurrentIndex(14) and a meter step.
	 */
	static final void showNewChallenger() {
		setCurrentIndex(14);
		Layout.drawMeter(-0.033333335F);
		Sprite.createSprite(60, 3);
		Sprite.reuseSprite(60,
				"T0='"
						+ Symbol.intern("NEW\rCHALLENGER").display
						+ "' SetShader(neg) setShader(neg) SetBgShader(neg) Y0 Y-20 X0 A-320 SetFont(red) Sx20"
						+ " (A+40 PT0Q)8 w100 W100 (Sx+0.05 PT0Q)100 (Sx-4 PT0Q)4 Sx0"
						+ " SetShader(0) setShader(0) SetBgShader(0) SetMenu(14) ..,");
	}

	/**
	 * Shows the great caption in slot 60 after setCurrentIndex(28) and a meter step.
	 */
	static final void showGreat() {
		setCurrentIndex(28);
		Layout.drawMeter(-0.033333335F);
		Sprite.createSprite(60, 3);
		Sprite.reuseSprite(60,
				"T0='"
						+ Symbol.intern("GREAT!").display
						+ "' SetFontColor(FF0000FF) SetShader(neg) setShader(neg) SetBgShader(neg) Y0 Y-20 X0 A-320 SetFont(red) Sx20"
						+ " (A+40 PT0Q)8 w100 W100 (Sx+0.05 PT0Q)100 (Sx-4 PT0Q)4 Sx0"
						+ " SetShader(0) setShader(0) SetBgShader(0) (Q)50 SetFState(2) setFState(2) ..,    ");
	}

	/**
	 * Picks the stage and creates its working layers. Offline ordinary modes default to random;
	 * bit-0x10 modes use stageForFighter for the enemy (enemy slot 5 gives stage 1), and mode 512
	 * uses stage 1. Net play, replays and modes 16400, 10, 32 and 24576 use selectedStage
	 * (1-based, clamped to the table), falling back to random at 0.
	 */
	static final void setUpStage() {
		int stage = GameLoader.randomInt(0, Arena.stageTable.length - 1);
		if(Game.player.buttonState != 16400 && Game.player.buttonState != 10 && (Game.player.buttonState & 0x1000) == 0 && GameClient.gameState <= 0 && Game.player.buttonState != 32 && Game.player.buttonState != 24576) {
			if((Game.player.buttonState & 0x10) != 0 && Billing.enemyIndex >= 0) {
				stage = stageForFighter[Game.player.chosenSlots[Billing.enemyIndex]];
			} else if(Game.player.buttonState == 512) {
				stage = 1;
			}
		} else {
			stage = Math.min(Arena.stageTable.length - 1, Game.player.selectedStage - 1);
			if(stage < 0) {
				stage = GameLoader.randomInt(0, Arena.stageTable.length - 1);
			}
		}

		Arena.stageLayers = Arena.stageTable[stage];
		// Only the pad fields are copied now; updateCounters copies position and size every tick.
		Arena.activeLayers = new Frame[Arena.layerCount = Arena.layerCounts[stage]];

		for(int i = 0; i < Arena.layerCount; ++i) {
			Frame layer = new Frame();
			Frame source = Arena.stageLayers[i];
			layer.padLeft = source.padLeft;
			layer.padTop = source.padTop;
			layer.padRight = source.padRight;
			layer.padBottom = source.padBottom;
			Arena.activeLayers[i] = layer;
		}

	}

	/**
	 * Resolves the hit found for leftFighter against rightFighter. It clears the defender's
	 * queued action first, and a later step of this method may set it again.
	 */
	private static void resolveCounters() {
		rightFighter.nextAction = 0;
		Node counter = leftFighter.mount;
		if(counter != null) {
			// isGrounded marks a counter hit. It is cleared here, may be set again below, and is
			// read by applyHit and updateFight.
			counter.transform.isGrounded = false;
			Node defNode = rightFighter.actors[0];
			// The attack touched a projectile (textureIndex above 0), so a projectile clash is
			// resolved instead of damage.
			if(counter.transform.owner.textureIndex > 0) {
				// attack met a projectile
				Node target = counter.transform.owner;
				// A clash needs a target projectile flagged by matrix[11] 1, or an unflagged one
				// met by another projectile. A target with speedX at least 1 also spends the
				// attacking part, and cancels it and carries its flag when it is a projectile.
				if(target.fontSize > 0
						&& (target.matrix[11] == 1.0F
								|| target.matrix[11] == 0.0F
										&& counter.textureIndex > 0)) {
					float carry = 0.0F;
					if(target.transform.speedX >= 1.0F) {
						counter.transform.attackPower = 2;
						if(counter.fontSize > 0) {
							counter.animCount = counter.fontSize;
							counter.text = counter.icon;
							counter.anchorIds[0] = -1;
							counter.anchorWeights[0] = -1.0F;
							counter.waitFrames = 0;
							counter.fontSize = -1;
							carry = counter.matrix[11];
						}
					}

					target.animCount = target.fontSize;
					target.text = target.icon;
					target.anchorIds[0] = -1;
					target.anchorWeights[0] = -1.0F;
					target.waitFrames = 0;
					target.fontSize = -1;
					// A visible clash spawns object 0 at the contact point and freezes both parts
					// for 2 * (frameCount + 1) ticks, so frameCount 3 gives 8.
					if(target.matrix[11] == 1.0F || carry > 0.0F) {
						int bounce = (int) (counter.transform.frameCount + 1.0F);
						float spark = bounce * 2;
						spawnObject(leftFighter.position.x,
								leftFighter.position.y, 0, counter.zOrder);
						markHitFlags(leftFighter,
								counter, spark, false);
						markHitFlags(rightFighter,
								target, spark, false);
						leftFighter.actors[0].depthBias = bounce;
						rightFighter.actors[0].depthBias = bounce;
						target.transform.speedX = 0.0F;
						setCurrentIndex(6);
					}
				}
			} else if((!(rightFighter.aimX > 0.0F)
					|| leftFighter.aimX != 0.0F
							&& leftFighter.ammo > rightFighter.ammo)
					&& (counter.transform.hp != 1 || !(rightFighter.recoil > 0.0F))
					&& (counter.transform.hp != 2
							|| !(rightFighter.aimY > 0.0F))) {
				// strength is the low nibble of maxHp. hitStop is frameCount, or 0 when frameCount
				// is 255 or more.
				int strength = counter.transform.maxHp & 0xf;
				float hitStop;
				if(counter.transform.frameCount < 255.0F) {
					hitStop = counter.transform.frameCount;
				} else {
					hitStop = 0.0F;
				}

				leftFighter.hitsThisAction++;
				if((leftFighter.hairStyle & 0x400) != 0) {
					leftFighter.trailFrames = 3;
				}

				// The hit lands when it is a projectile with matrix[11] 0 or at least as strong as
				// the defender's body, and the defender's body speedX exceeds the attacker's
				// spawnY.
				if((counter.textureIndex > 0 && counter.matrix[11] == 0.0F
						|| strength >= (defNode.transform.maxHp & 0xf))
						&& defNode.transform.speedX > leftFighter.spawnY) {
					// carryDmg is the knockback from speedX: 6 gives floor(7.5) = 7.
					float carryDmg = (float) Math.floor(
							counter.transform.speedX * 5.0F / 4.0F);
					float baseDmg = counter.transform.friction;
					float minDmg;
					// minDmg is the chip damage a bit-8 attack would deal; it decides below
					// whether guarding is still possible.
					if((leftFighter.attackFlags & 8) > 0) {
						minDmg = Math.min(tune42, tune44 * baseDmg);
					} else {
						minDmg = 0.0F;
					}

					int defOutcome;
					// defOutcome is the guard result, and 0 means unguarded. A defender without
					// bits 0x201 is forced open when chip damage would hit a shotCount above 1 or
					// drop health below tune4, or when the hit has bit 0x40 or isDying. A grounded
					// defender that is isInvincible, or in 59 or a set 9, turns to guard if
					// findTarget finds the attacker: guardState 2 while switches[8] is held, else
					// 1.
					if((rightFighter.hairStyle & 0x201) == 0) {
						if(minDmg > 0.0F && rightFighter.shotCount > 1
								|| rightFighter.fadeAlpha - minDmg < tune4
								|| (counter.transform.maxHp & 0x40) != 0
								|| counter.transform.isDying) {
							defOutcome = 0;
						} else if(!rightFighter.isInvincible
								&& rightFighter.animSpeed != 59
								&& (rightFighter.animSpeed != 9
										|| defNode.matrix[5] == 0.0F)
								|| defNode.posY != 10.0F) {
							defOutcome = rightFighter.guardState;
						} else {
							if(Keyboard.findTarget(rightFighter,
									leftFighter, true) != null) {
								changeAction(rightFighter, 59,
										rightFighter.guardState == 0);
								defNode.zOrder = -leftFighter.actors[0].zOrder;
								if(rightFighter.switches[8]) {
									rightFighter.guardState = 2;
								} else {
									rightFighter.guardState = 1;
								}
							}

							defOutcome = rightFighter.guardState;
						}
					} else {
						defOutcome = 0;
					}

					float blockDist = 0.0F;
					int blockType;
					// Timed block. Unless automatic blocking applies, a defender in action 9 gets
					// a block type from tileX minus body matrix[15]. With tune46 = 4: 4 or less
					// gives type 1, 5 gives type 2, 6 to 9 give type 3, and 10 or more gives none.
					if(!autoBlock && rightFighter.lives != 5
							&& rightFighter.lives != 6
							|| rightFighter.mapWidth != focusSide
							|| !rightFighter.isInvincible) {
						int timingDelta = (int) (rightFighter.tileX - defNode.matrix[15]);
						if(rightFighter.animSpeed == 9) {
							if(timingDelta <= tune46) {
								blockType = 1;
							} else if(timingDelta < tune46 * 1.5F) {
								blockType = 2;
							} else if(timingDelta < tune46 * 2.5F) {
								blockType = 3;
							} else {
								blockType = 0;
							}
						} else {
							blockType = 0;
						}

						// Canvas values[5] 112 turns every timed block into type 1.
						if(blockType > 0
								&& rightFighter.canvas != null
								&& rightFighter.canvas.values[5] == 112) {
							blockType = 1;
						}

						// Body matrix[1] 0 cannot block hp 1 attacks, and 1 cannot block hp 2
						// attacks. Types 2 and 3 cost energy (half of blockFailDist or all of it)
						// and fail with a popup when energy is short.
						int defSide = (int) rightFighter.actors[0].matrix[1];
						if(blockType == 2) {
							blockDist = blockFailDist * 0.5F;
						} else if(blockType == 3) {
							blockDist = blockFailDist;
						} else {
							blockDist = 0.0F;
						}

						if(defSide == 0 && counter.transform.hp == 1
								|| defSide == 1 && counter.transform.hp == 2) {
							blockType = 0;
						} else if(blockType > 1 && rightFighter.posX < blockDist) {
							spawnObject(leftFighter.position.x, leftFighter.position.y, 6, counter.zOrder);
							Layout.spawnPopup(Symbol.intern("Block Failed"),
									rightFighter.mapWidth == 1, 1);
							blockType = 0;
						}
					} else {
						blockType = 1;
					}

					// A block succeeds unless the attack isFlying. The defender enters action 9
					// with matrix[1] 2 in the air, otherwise 1 or 0 from its bossCount switch, and
					// the attack is spent (attackPower 2, strength 0).
					if(!counter.transform.isFlying && blockType > 0) {
						if(rightFighter.lives == 6) {
							defNode.matrix[0] = 1.0F;
						}

						defNode.matrix[1] = defNode.posY > 10.0F ? 2
								: (rightFighter.switches[rightFighter.bossCount] ? 1 : 0);
						defNode.matrix[5] = 1.0F;
						changeAction(rightFighter, 9, true);
						counter.transform.attackPower = 2;
						counter.transform.maxHp = 0;
						if(counter == leftFighter.actors[0]) {
							leftFighter.guardState = 0;
						}

						// The tween colour is the colorPalette entry for the block type, or entry
						// 3 for a counter block.
						Layout.startTween(rightFighter, rightFighter.counterAction > 0 ? colorPalette[3] : colorPalette[blockType - 1],
								tune5, 1.0F);
						if(rightFighter.counterAction > 0) {
							GameLoader.setCurrentIndex(1200);
							Layout.spawnPopup(Symbol.intern("Counter Block!"),
									rightFighter.mapWidth == 1, 3);
						} else if(blockType > 1) {
							Layout.spawnPopup(Symbol.intern("Power Block"),
									rightFighter.mapWidth == 1, 2);
						} else {
							Layout.spawnPopup(Symbol.intern("Block"),
									rightFighter.mapWidth == 1, 1);
						}

						// A type 1 block restores tune47 health outside the last chance, capped at
						// 100. A stronger block stores the attacker's current action (16-26 or
						// 33-41) as its counterAction.
						if(blockType == 1) {
							if(rightFighter.shotCount == 0) {
								rightFighter.fadeAlpha += tune47;
							}

							if(rightFighter.fadeAlpha > 100.0F) {
								rightFighter.fadeAlpha = 100.0F;
							}
						} else if(leftFighter.animSpeed >= 16
								&& leftFighter.animSpeed < 27
								|| leftFighter.animSpeed >= 33
										&& leftFighter.animSpeed <= 41) {
							leftFighter.counterAction = leftFighter.animSpeed;
						}

						rightFighter.counterAction = 0;
						rightFighter.score++;
						// Types 2 and 3 pay blockDist in energy; type 1 gains 1.
						if(blockDist > 0.0F) {
							adjustEnergy(rightFighter, -blockDist);
						} else {
							adjustEnergy(rightFighter, 1.0F);
						}

						addRage(rightFighter, 2.0F);
						rightFighter.awardFlags++;
						// guardedHits counts the attacker's blocked hits, which changeAction
						// scores. The low 12 bits of the defender's awardFlags count blocks in the
						// round, and passing 20 earns Blockmaster once per match, because 0x4000
						// survives between rounds.
						leftFighter.guardedHits++;
						if((rightFighter.awardFlags & 0xfff) > 20
								&& (rightFighter.awardFlags & 0x4000) == 0) {
							rightFighter.awardFlags |= 0x4000;
							rightFighter.score += 2;
							Layout.spawnPopup(Symbol.intern("Blockmaster here!"),
									rightFighter.mapWidth == 1, 3);
						}

						tryConsumeBonus(rightFighter, 12, -1);
						// Pushback is tune17, or 5/4 of it for timed blocks (integer maths, so 8
						// becomes 10).
						int pushback;
						if(blockType > 1) {
							pushback = tune17 * 5 / 4;
						} else {
							pushback = tune17;
						}

						rightFighter.knockback = 3;
						rightFighter.knockbackFrames = pushback - 6;
						rightFighter.aimX = tune18;
						markHitFlags(leftFighter, counter, pushback, true);
						setCurrentIndex(21);
						spawnObject(leftFighter.position.x, leftFighter.position.y, 13, counter.zOrder);
						// Block damage is gradientA[blockType] divided by the defender's pivotX,
						// times the base damage, dealt as hitKind 2.
						float blockDmg = gradientA[blockType] / rightFighter.lastSnapshot.pivotX * baseDmg;
						applyHit(leftFighter,
								rightFighter, counter, blockDmg,
								2);
						AiBehavior.checkComboHit(rightFighter, 37);
						AiBehavior.checkComboHit(rightFighter,
								defNode.posY > 10.0F ? 98 : 66);
					} else if(defOutcome == 1
							&& counter.transform.hp != 1
							|| defOutcome == 2
									&& counter.transform.hp != 2) {
						counter.transform.attackPower = 2;
						rightFighter.knockback = (int) carryDmg;
						rightFighter.knockbackFrames = (int) (1.0F + hitStop);
						rightFighter.isInvincible = false;
						markHitFlags(leftFighter, counter,
								hitStop / 2.0F + carryDmg + 1.0F, true);
						applyHit(leftFighter,
								rightFighter, counter, baseDmg, 1);
						if((counter.transform.maxHp & 0x10) != 0) {
							setCurrentIndex(6);
						} else {
							setCurrentIndex(5);
						}

						spawnObject(leftFighter.position.x,
								leftFighter.position.y, rightFighter.animSpeed == 9
										? 3 : 2, counter.zOrder);
						AiBehavior.checkComboHit(rightFighter, 33);
					} else {
						// Clean hit.
						counter.transform.attackPower = 1;
						// Repeating the same attack action (no energy mode, outside mode 512)
						// counts as spam on the first hit of each action.
						if(leftFighter.animSpeed == leftFighter.lastAttackAction
								&& Game.player.buttonState != 512
								&& (leftFighter.hairStyle & 0x1dc05) == 0) {
							if(leftFighter.hitsThisAction == 1) {
								leftFighter.spamCount++;
							}
						} else {
							leftFighter.spamCount = 0;
						}

						leftFighter.lastAttackAction = leftFighter.animSpeed;
						markHitFlags(leftFighter, counter,
								carryDmg, true);
						// unblockable starts set for a paused side in mode 32, for a defender in
						// action 32 or with body defense bit 1, and by chance for canvas values[5]
						// 111, when randomInt(0, 100) is below 20 against lives 0 and below 50
						// otherwise.
						int unblockable;
						if(Game.player.buttonState == 32
								&& (Game.player.pausedMask & 1
										<< leftFighter.mapWidth) != 0) {
							unblockable = 1;
						} else {
							unblockable = 0;
						}

						if(rightFighter.animSpeed == 32
								|| (defNode.transform.defense & 1) != 0) {
							unblockable = 1;
						}

						if(unblockable == 0
								&& leftFighter.canvas != null
								&& leftFighter.canvas.values[5] == 111) {
							if(GameLoader.randomInt(0, 100)
									< (rightFighter.lives == 0
											? 20 : 50)) {
								unblockable = 1;
							} else {
								unblockable = 0;
							}
						}

						// Counter hit: the first hit of a combo that is unblockable, or that lands
						// on an attacking defender whose body speedX is positive and who is not
						// isInvincible. It sets isGrounded, shakes the screen for fast hits and
						// adds 5 points.
						if((!rightFighter.isInvincible
								|| unblockable != 0)
								&& leftFighter.frameLimit == 0
								&& (unblockable != 0
										|| rightFighter.attackFlags > 0
												&& defNode.transform.speedX > 0.0F)) {
							if(counter.transform.speedX > 4.0F) {
								Game.player.shakeAmount = 3;
							}

							counter.transform.isGrounded = true;
							addRage(leftFighter, 1.0F);
							unblockable = 1;
							tryConsumeBonus(leftFighter, 11, -1);
							leftFighter.animFrame += 5;
						}

						// Body matrix[5] sets the reaction. It is 1 when the defender's
						// attackFlags has bit 4, it is in action 2, defOutcome is 2, body defense
						// bit 2 is set, or it is already in 54 with 1; this also lengthens hitStop
						// and knockback by 15%. A defender in 54, 55 or 64 keeps an existing 2;
						// otherwise it is 0.
						if((rightFighter.attackFlags & 4) == 0
								&& rightFighter.animSpeed != 2
								&& defOutcome != 2
								&& (defNode.transform.defense & 2) == 0
								&& (rightFighter.animSpeed != 54
										|| defNode.matrix[5] != 1.0F)) {
							if(rightFighter.animSpeed != 54
									&& rightFighter.animSpeed != 55
									&& rightFighter.animSpeed != 64
									|| defNode.matrix[5] != 2.0F) {
								defNode.matrix[5] = 0.0F;
							} else {
								defNode.matrix[5] = 2.0F;
							}
						} else {
							defNode.matrix[5] = 1.0F;
							hitStop *= 1.15F;
							carryDmg = 1.15F * carryDmg;
						}

						// Counter hits knock back 1.5 times as far. The defender's matrix[2] and
						// [3] then get knockback and hit-stop plus 2.
						if(counter.transform.isGrounded) {
							carryDmg *= 1.5F;
						}

						defNode.matrix[2] = 2.0F + carryDmg;
						defNode.matrix[3] = 2.0F + hitStop;
						// Spam divides both values by spamCount (adding 1 instead of 2) and also
						// divides the attacker's combo scaling by spamCount. The popup shows at
						// spamCount 2, 5, 8 and so on.
						if(leftFighter.spamCount > 1) {
							if((leftFighter.spamCount - 2) % 3 == 0) {
								Layout.spawnPopup(Symbol.intern("Spam Penalty"),
										leftFighter.mapWidth == 1, 1);
							}

							defNode.matrix[2] = carryDmg
									/ leftFighter.spamCount
									+ 1.0F;
							defNode.matrix[3] = hitStop
									/ leftFighter.spamCount
									+ 1.0F;
							leftFighter.friction /= (float) leftFighter.spamCount;
							Layout.startTween(rightFighter,
									GameLoader.tempVec42(0.2F, 1.0F,
											0.2F, 0.0F),
									tune5, 1.0F);
						}

						// Defender bit 1: damage is applied as hitKind 3. If the defender survives
						// and the hit stays within its limit (weaponId below 2, or hitsDone below
						// the smaller of 3 and weaponId - 1, or 1 against powerMode 2), the hit is
						// absorbed with a shorter freeze and the method returns before any
						// reaction.
						if((rightFighter.hairStyle & 1) != 0) {
							applyHit(leftFighter, rightFighter, counter, baseDmg, 3);
							if(rightFighter.fadeAlpha >= 0.0F
									&& (rightFighter.weaponId < 2
											|| counter.hitsDone < Math.min(leftFighter.powerMode == 2 ? 1 : rightFighter.weaponId - 1, 3)
													&& unblockable == 0
													&& counter.finisherLevel < 5)
									&& rightFighter.attackFlags >= 0) {
								counter.transform.attackPower = 2;
								counter.transform.isGrounded = false;
								counter.hitsDone++;
								defNode.depthBias = defNode.matrix[2];
								setCurrentIndex(6);
								markHitFlags(leftFighter, counter,
										(carryDmg + hitStop)
												/ 2.0F + 1.0F, true);
								markHitFlags(rightFighter, counter,
										carryDmg + hitStop + 1.0F, true);
								spawnObject(leftFighter.position.x,
										leftFighter.position.y, rightFighter.animSpeed == 9
												? 3 : 2, counter.zOrder);
								return;
							}

							defOutcome = 0;
						} else if((leftFighter.hairStyle
								& 0x400) != 0) {
							leftFighter.trailFrames = 3;
						}

						// A defender not in 8 gets a reaction queued: custom action 64 when the
						// attack has a cooldown, else 54. A pending link scores Link, and a held
						// cross-up key scores Cross-Up.
						if(rightFighter.animSpeed != 8) {
							if(counter.transform.cooldown > 0) {
								rightFighter.hitAnim = counter.transform.cooldown;
								rightFighter.hitAnimParam = counter.transform.animName;
								rightFighter.nextAction = 64;
								rightFighter.profileName = counter.transform.soundName;
								defNode.matrix[5] = 0.0F;
								rightFighter
										.performAction(
												3,
												randomRange(
														1,
														3));
							} else {
								rightFighter.nextAction = 54;
							}

							if(leftFighter.linkState < 0) {
								if(leftFighter.frameLimit > 0
										&& leftFighter.spamCount < 2) {
									Layout.spawnPopup(Symbol.intern("Link"),
											leftFighter.mapWidth == 1, 1);
									leftFighter.animFrame++;
								}

								leftFighter.linkState = 0;
							} else if(rightFighter.crossUpKey != 0
									&& rightFighter.switches[rightFighter.crossUpKey]) {
								Layout.spawnPopup(Symbol.intern("Cross-Up"),
										leftFighter.mapWidth == 1, 3);
								rightFighter.crossUpKey = 0;
							}

							if(rightFighter.nextAction == 54
									|| rightFighter.nextAction == 64) {
								rightFighter.launchTimer = 0.0F;
							}
						}

						// turnRate holds the counter bonus percent that updateFight shows: 7 plus
						// a tenth of the attacker's missing health plus rotation. At 60 health and
						// rotation 0 that is 11.
						if(counter.transform.isGrounded) {
							counter.transform.turnRate = 7.0F + (100.0F - leftFighter.fadeAlpha)
									* 0.1F
									+ leftFighter.lastSnapshot.rotation;
						}

						// Airborne defenders and bit-0x80 hits lift the defender 5 units.
						if(defNode.posY > 10.0F
								|| (counter.transform.maxHp & 0x80) != 0) {
							defNode.posY += 5.0F;
						}

						// A non-counter bit-1 or super hit uses up the attacker's -2 spawnY mark;
						// bit 0x400 sets the mark again.
						if(leftFighter.spawnY < -1
								&& !counter.transform.isGrounded
								&& ((leftFighter.attackFlags & 1) != 0
										|| leftFighter.superActive)) {
							leftFighter.spawnY = -1;
						}

						if((leftFighter.hairStyle & 0x400)
								!= 0) {
							leftFighter.spawnY = -2;
						} else if(rightFighter.torsoAngle >= 0.0F
								&& counter.finisherLevel == 0) {
							if(counter.transform.isGrounded) {
								rightFighter.torsoAngle += counter.transform.accel * 1.1F;
							} else if(defNode.matrix[5] < 2.0F) {
								rightFighter.torsoAngle += counter.transform.accel * 0.75F;
							}

							if(rightFighter.torsoAngle > rightFighter.lastSnapshot.pivotY
									&& rightFighter.fadeAlpha > 0.0F) {
								leftFighter.animFrame += 5;
								rightFighter.torsoAngle = -1.0F;
								Layout.spawnPopup(Symbol.intern("STUN"),
										rightFighter.mapWidth == 1, 2);
								rightFighter.nextAction = 10;
								Billing.recordByte("K", 10);
								setCurrentIndex(11);
								if(counter.transform.attackPower == 1) {
									counter.transform.attackPower = 2;
								}
							}
						}

						// Spark type is 0 for strength above 3, 1 otherwise, and 6 for guarded or
						// unguardable hits. The sound follows strength and the 0x10 and 0x30 bits.
						int sparkType = strength > 3 ? 0 : 1;
						if(defOutcome > 0 || counter.transform.isDying) {
							sparkType = 6;
							if(counter.transform.isDying) {
								Layout.spawnPopup(Symbol.intern("UNGUARDABLE"),
										leftFighter.mapWidth == 1, 3);
							}
						}

						if(blockType > 0
								&& counter.transform.isFlying) {
							Layout.spawnPopup(Symbol.intern("UNBLOCKABLE"),
									leftFighter.mapWidth == 1, 3);
						}

						spawnObject(leftFighter.position.x,
								leftFighter.position.y, sparkType, counter.zOrder);
						if((counter.transform.maxHp & 0x10) == 0) {
							if(strength > 1) {
								spawnObject(leftFighter.position.x, leftFighter.position.y, 10, counter.zOrder);
							}

							if(strength > 3) {
								setCurrentIndex(randomRange(0, 1) + 1);
							} else {
								setCurrentIndex(0);
							}
						} else if((counter.transform.maxHp
								& 0x30) == 48) {
							setCurrentIndex(3);
						} else {
							setCurrentIndex(4);
						}
					}

					// Energy. A part's first hit (not a finisher) gives the attacker energy scaled
					// by combo, with maxScale held between tune24 and 1, and gives the defender
					// some too. Later hits feed only the defender, once hitPoints passes tune32,
					// and the amount shrinks per hit: speedY 2 on the third hit gives 2 * 2.5 / 3,
					// about 1.67.
					if(counter.hitsDone == 0 && counter.finisherLevel == 0) {
						float maxScale = Math.max(
								tune24,
								Math.min(leftFighter.friction * tune25, 1.0F));
						float hitMul = counter.transform.speedY;
						float comboMul = tune26 * hitMul;
						if(rightFighter.attackFlags >= 0
								|| rightFighter.actors[0].matrix[5] != 2.0F) {
							adjustEnergy(leftFighter, counter.transform.attackPower == 1 ? comboMul * maxScale * tune27
									: comboMul * maxScale * tune28);
						}

						float stunBase;
						if(leftFighter.hitPoints > tune32) {
							stunBase = tune29;
						} else {
							stunBase = tune30 * maxScale;
						}

						adjustEnergy(rightFighter, counter.transform.attackPower == 1 ? stunBase * comboMul
								: stunBase * comboMul * tune31);
					} else if(leftFighter.hitPoints > tune32) {
						adjustEnergy(rightFighter, counter.transform.speedY * 2.5F
								/ (counter.hitsDone + 1.0F));
					}

					// hitsDone counts every resolution, hitsConfirmed only clean hits (attackPower
					// 1). The first clean hit adds points for a finisher, for level bit 1 or for
					// bit 8.
					counter.hitsDone++;
					if(counter.transform.attackPower == 1) {
						counter.hitsConfirmed++;
						if(counter.hitsConfirmed == 1) {
							if(leftFighter.frameLimit == 0) {
								leftFighter.airCombo = 0;
							}

							if(counter.finisherLevel != 0) {
								leftFighter.animFrame += leftFighter.bonusPoints;
								leftFighter.bonusPoints = 0;
							} else if((counter.transform.level & 1) != 0) {
								leftFighter.animFrame += 5;
							} else if((counter.transform.level & 8) != 0) {
								leftFighter.animFrame += 10;
							}
						}

						if(defNode.posY != 10.0F) {
							leftFighter.airCombo = 1;
						}

						// The queued scale penalty depends on the attack, and the last matching
						// check wins: 18 gets tune36, 22 tune37, 16, 20, 24, 26 and 70 get tune34,
						// and the rest tune35. changeAction subtracts it from friction when the
						// next attack starts.
						float hitLevel = tune35;
						if(leftFighter.animSpeed >= 16
								&& leftFighter.animSpeed <= 26) {
							if(leftFighter.animSpeed == 18) {
								hitLevel = tune36;
							} else if(leftFighter.animSpeed
									== 17) {
								hitLevel = tune35;
							} else if(leftFighter.animSpeed
									== 16) {
								hitLevel = tune34;
							}

							if(leftFighter.animSpeed == 22) {
								hitLevel = tune37;
							} else if(leftFighter.animSpeed
									== 21) {
								hitLevel = tune35;
							} else if(leftFighter.animSpeed == 20) {
								hitLevel = tune34;
							}

							if(leftFighter.animSpeed == 26) {
								hitLevel = tune34;
							} else if(leftFighter.animSpeed
									== 25) {
								hitLevel = tune35;
							} else if(leftFighter.animSpeed == 24) {
								hitLevel = tune34;
							}
						} else if(leftFighter.animSpeed == 70) {
							hitLevel = tune34;
						}

						leftFighter.pendingScalePenalty = hitLevel;
					}

					// The landed hit is copied into the defender's stats, which the knockout check
					// in updateFight reads.
					rightFighter.stats.copyFromActor(leftFighter.mount);
				}
			}
		}
	}

	/**
	 * Stops an active flash: it restores each layer's tint and colour, then frees the sprite slot.
	 * With flashScript at -1 nothing happens.
	 */
	private static void resetFrameState() {
		if(Game.player.flashScript >= 0) {
			for(int i = 0; i < Arena.layerCount; ++i) {
				activeLayers[i].category = 0;
				copyFloats(activeLayers[i].color, Renderer.colorWhite);
			}
		}

		if(Game.player.flashScript >= 0) {
			spriteSlots[Game.player.flashScript].text = null;
			Game.player.flashScript = -1;
		}

	}

	/**
	 * Refreshes the backdrop each tick and queues its layers at rank 100. Each layer is copied
	 * from its stageLayers template, with Y shifted by the shake times (focalLength + sizeW) /
	 * focalLength, so a layer with sizeW 260 moves more than one with 0.
	 */
	private static void updateCounters() {
		boolean flag = false;
		if(Arena.activeLayers != null) {
			float scroll = Game.player.shakeAmount > 0 && Renderer.showHints != 0 ? -Game.player.shakeAmount
					: 0.0F;

			for(int i = 0; i < Arena.layerCount; ++i) {
				Arena.layerVisible[i] = true;
			}

			// Dojo stages scroll layer 1 left by 0.05 per tick, wrapping from -600 to 550; this
			// changes the shared template.
			if(Arena.stageLayers[0].label.contains("dojo0")) {
				Arena.stageLayers[1].originX -= 0.05F;
				if(Arena.stageLayers[1].originX < -600.0F) {
					Arena.stageLayers[1].originX = 550.0F;
				}

				// Layer 4 steps through frameOrder every 6 ticks. Cell 3 gives pads 136 and 1066,
				// halved on the low-resolution sheet.
				int phase = (int) frameCounter / 6;
				int frameIdx = Arena.frameOrder[phase % 6];
				Arena.activeLayers[4].padLeft = (frameIdx & 1) * 134 + 2;
				Arena.activeLayers[4].padTop = (frameIdx >> 1) * 265 + 801;
				if(Arena.stageLayers[0].label.contains("dojo01")) {
					Arena.activeLayers[4].padLeft *= 0.5F;
					Arena.activeLayers[4].padTop *= 0.5F;
				}
			} else if(Arena.stageLayers[0].label.contains("streets0")) {
				Arena.layerVisible[3] = frameCounter % 32.0F < 16.0F ? true : flag;
			}

			// Layers are queued last to first. drawScene keeps equal ranks in order and draws
			// backward, so layer 0 is drawn first.
			for(int i = Arena.layerCount - 1; i >= 0; --i) {
				Frame dst = Arena.activeLayers[i];
				Frame src = Arena.stageLayers[i];
				dst.originX = src.originX;
				dst.originY = src.originY + (focalLength + src.sizeW) * scroll
						/ focalLength;
				dst.sizeW = src.sizeW;
				dst.sizeH = src.sizeH;
				dst.spacing = src.spacing;
				dst.rank = 100;
				if(Arena.spareCount < 100 && Arena.layerVisible[i]) {
					Arena.objectSlots[Arena.spareCount++] = dst;
				}
			}

		}
	}
}

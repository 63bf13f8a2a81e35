package game;

import app.archive.StringTable;
import app.archive.Symbol;
import app.archive.TelemetryReport;
import app.client.GameClient;

public final class Arena extends GameLoader {
	public static Frame[] activeLayers;
	public static Frame[] stageLayers;
	public static float backdropOffset = 15.0F;
	public static int layerCount = 0;
	public static Frame[] streets02Layers = {new Frame("streets02", 32.0F, 48.0F, 289.0F, 746.0F, 220.0F, 0.0F, 800.0F, 2048.0F, 788.0F),
			new Frame("streets02", -11.0F, 13.0F, 98.0F, 490.0F, 108.0F, 0.0F, 1600.0F, 2048.0F, 396.0F),
			new Frame("streets02", 0.0F, -29.0F, 0.0F, 512.0F, 256.0F, 0.0F, 0.0F, 2048.0F, 788.0F),
			new Frame("streets02", 61.0F, 83.0F, 0.0F, 119.25F, 32.16F, 0.0F, 1948.0F, 477.0F, 99.0F)};
	public static Frame[] streets01Layers = {new Frame("streets01", 32.0F, 48.0F, 289.0F, 746.0F, 220.0F, 0.0F, 400.0F, 1024.0F, 394.0F),
			new Frame("streets01", -11.0F, 13.0F, 98.0F, 490.0F, 108.0F, 0.0F, 800.0F, 1024.0F, 193.0F),
			new Frame("streets01", 0.0F, -29.0F, 0.0F, 512.0F, 256.0F, 0.0F, 0.0F, 1024.0F, 394.0F),
			new Frame("streets01", 59.25F, 82.75F, 0.0F, 116.25F, 32.0F, 0.0F, 974.0F, 233.0F, 49.0F)};
	public static Frame[] dojo02Layers = {new Frame("dojo02", 7.0F, 60.0F, 258.0F, 774.0F, 186.0F, 0.0F, 1583.0F, 2048.0F, 465.0F),
			new Frame("dojo02", -77.0F, 37.0F, 287.0F, 724.0F, 94.0F, 290.0F, 800.0F, 1758.0F, 470.0F),
			new Frame("dojo02", 5.0F, -40.0F, 98.0F, 490.0F, 108.0F, 0.0F, 1270.0F, 2048.0F, 310.0F),
			new Frame("dojo02", 0.0F, -29.0F, 0.0F, 512.0F, 256.0F, 0.0F, 0.0F, 2048.0F, 788.0F),
			new Frame("dojo02", 229.0F, -45.0F, 0.0F, 33.5F, 86.04F, 0.0F, 800.0F, 132.0F, 264.0F)};
	public static Frame[] dojo01Layers = {new Frame("dojo01", 7.0F, 60.0F, 258.0F, 774.0F, 186.0F, 0.0F, 792.0F, 1024.0F, 234.0F),
			new Frame("dojo01", -77.0F, 37.0F, 287.0F, 724.0F, 94.0F, 145.0F, 400.0F, 879.0F, 235.0F),
			new Frame("dojo01", 5.0F, -40.0F, 98.0F, 490.0F, 108.0F, 0.0F, 635.0F, 1024.0F, 155.0F),
			new Frame("dojo01", 0.0F, -29.0F, 0.0F, 512.0F, 256.0F, 0.0F, 0.0F, 1024.0F, 394.0F),
			new Frame("dojo01", 229.0F, -45.0F, 0.0F, 33.5F, 86.04F, 0.0F, 400.0F, 66.0F, 132.0F)};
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
	public static Frame[] bridgeLayers = {new Frame("bridge02", -58.0F, -30.0F, 260.0F, 768.0F, 360.0F)};
	public static Frame[] futureLayers = {new Frame("future01", 0.0F, -29.0F, -1.0F, 512.0F, 256.0F, 0.0F, 0.0F, 0.0F, 0.0F)};
	/**
	 * readBlockList indexes this table. Slots 1 and 2 are replaced by resolution in tempRect.
	 */
	public static Frame[][] stageTable = {Arena.cityLayers, Arena.dojo02Layers, Arena.streets02Layers, Arena.caveLayers, Arena.castleLayers, Arena.mysteryLayers, Arena.lairLayers, Arena.bridgeLayers};
	/**
	 * Each count must match the layer array at the same stageTable index. Only the first eight are
	 * read.
	 */
	static int[] layerCounts = {3, 5, 4, 3, 3, 4, 3, 1, 1, 1, 1, 1, 1, 1, 1};
	static int[] stageForFighter;
	private static byte[] syncBuffer;
	private static int syncDelayTotal;
	private static int syncTimestamp;
	private static IntRect hitRectA;
	private static IntRect hitRectB;
	public static int stageIndex;
	private static final int[] frameOrder;
	private static boolean[] layerVisible;

	static {
		// Maps a fighter id below 14 to a stageTable index. Ids not set here map to 0.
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
		int[] order = new int[6];
		order[1] = 2;
		order[2] = 3;
		order[3] = 1;
		order[4] = 3;
		order[5] = 2;
		frameOrder = order;
		// layerCount must stay at or below 16.
		layerVisible = new boolean[16];
	}

	/**
	 * Applies one hit and returns the damage actually taken. hitKind is 0 for a clean hit, 1 for a
	 * guarded (chip) hit, 2 for a blocked hit and 3 for a hit taken on armour. Attackers in state
	 * 2 or 3 deal nothing.
	 */
	static final float applyHit(PlayerState attacker, PlayerState target, Node hit, float dmg, int hitKind) {
		if(attacker.state != 2 && attacker.state != 3) {
			if(roundOver && attacker.side == 0) {
				dmg = Battle.mode == 1041 ? 32 : 50;
			}

			// Negative damage heals the target, but only while it is in state 1, and health is
			// capped at 100. In that case 0 is returned. In any other state the negative value is
			// returned unchanged.
			if(dmg < 0.0F) {
				if(target.state == 1) {
					target.health -= dmg;
					if(target.health > 100.0F) {
						target.health = 100.0F;
					}

					dmg = 0.0F;
				}
			} else {
				// Only the first matching effect modifier applies, because the tests are else-if.
				// For example, effect 4 on 10 damage against a normal target gives 15.
				if((attacker.effectFlags & 4) != 0 && dmg > 0.0F) {
					dmg = (target.powerMode == 2 ? 1.1F : 1.5F) * dmg;
					if(hitKind == 0) {
						Layout.flashScreen(colorVec(1.0F, 0.0F, 0.0F, 1.0F), hit.hit.state == 1 ? 0.1F : 0.2F);
					}
				} else if((attacker.effectFlags & 0x2000) != 0 && dmg > 0.0F && attacker.name.equals("rungard")) {
					hit.finisherLevel = 5;
					hitKind = 0;
					if(target.action == 59 || target.action == 9) {
						changeAction(target, 54, true);
					}

					setFlag(attacker, 8192, false);
				} else if((attacker.effectFlags & 0x1000) != 0) {
					dmg *= 0.65F;
				} else if((target.effectFlags & 1) != 0 && (target.tier < 2 || attacker.powerMode == 2)) {
					dmg *= 0.6F;
				} else if((attacker.effectFlags & 0x400) != 0) {
					dmg *= 0.7F;
				}

				// This stacks with the modifier above, for example 10 × 1.1 × 1.15 = 12.65 against
				// a powerMode 2 target.
				if(target.powerMode == 2) {
					dmg *= 1.15F;
				}

				float scaled = dmg * attacker.stats.attack;
				if(hitKind == 1) {
					dmg = (attacker.attackFlags & 8) > 0 ? Math.min(chipCap, chipScale * scaled) : 0.0F;
					int voice = GameLoader.randomRange(0, 3);
					if((hit.hit.flags & 0xf) > 2) {
						target.performAction((voice & 1) + 1060, 1);
					}

					if(target.voiceCooldown < 1.0F) {
						target.voiceCooldown = 40.0F;
					}

					AiBehavior.checkFollowUp(target, attacker);
				} else {
					if(attacker.hitCount == 0 && hitKind == 0) {
						target.healthShown = target.health;
						target.comboEnded = false;
					}

					int healthBand = (int)Math.floor((100.0F - target.health) * 10.0F / 100.0F);
					float fury = attacker.counterScale * attacker.damageScale;
					// Fury never drops below minFuryScale. Each clean hit at the floor counts
					// toward the warning and bonus popups.
					if(fury <= minFuryScale) {
						fury = minFuryScale;
						if(hitKind == 0) {
							++attacker.furyCount;
							if(attacker.furyCount == furyThreshold) {
								Layout.spawnPopup(Symbol.intern("Fury Warning"), attacker.side == 1, 2);
							} else if(attacker.furyCount > furyThreshold + furyStep - 1 && (attacker.furyCount - furyThreshold - furyStep + 1) % furyThreshold == 0) {
								Layout.spawnPopup(Symbol.intern("Fury Bonus"), target.side == 1, 2);
							}
						}
					}

					fury *= furyScale[healthBand < 10 ? (healthBand < 0 ? 0 : healthBand) : 9];
					if(attacker.side == 0) {
						Battle.hudA = String.valueOf((int)(100.0F * scaled));
					}

					if(attacker.profile == Battle.profile && hitKind == 0 && target.state == 1) {
						// Meter gain is 0.35 of the scaled damage, clamped to the range 2 to 15,
						// for example 20 gives 7. Doublings and the 0.75 factor apply after the
						// clamp.
						float bonus = Math.max(2.0F, Math.min(15.0F, 0.35F * scaled));
						if(Battle.mode == 1041 && (hit.finisherLevel > 0 || Battle.profile.level < 40)) {
							bonus *= 2.0F;
						}

						if(hit.hit.isCounter) {
							bonus *= 2.0F;
						}

						if(attacker.humanControlled == 0) {
							bonus *= 0.75F;
						}

						if(Battle.profile.specialOpponent == 0) {
							addMeter(bonus);
						} else {
							addRage(attacker, bonus);
						}
					}

					// The final damage is attack × defense × fury. For example, a scaled 10 with
					// defense 0.8 and fury 1.2 gives 9.6.
					dmg = scaled * (target.stats.defense * fury);
					if(attacker.side == 0) {
						Battle.hudA = new StringBuilder(String.valueOf(String.valueOf((int)(100.0F * dmg)))).append("(").append(Battle.hudA).append(")").toString();
					}

					if(hitKind == 0) {
						++attacker.hitCount;
						attacker.comboDamage += dmg;
						target.recoveryA = 0.0F;
						target.recoveryB = 0.0F;
						if(attacker.hitCount > 1) {
							attacker.comboLabel = new StringBuilder(String.valueOf(attacker.hitCount)).append("H").toString();
							attacker.comboLabelAlpha = 1.0F;
							attacker.comboDamageLabel = String.format(Symbol.intern("%d DAMAGE").display, new Object[]{Integer.valueOf(Math.round(attacker.comboDamage * 100.0F))});
							if(GameClient.gameState > 0 || Battle.mode == 10 || Battle.mode == 24576) {
								String label = attacker.comboDamageLabel;
								attacker.comboDamageLabel = new StringBuilder(String.valueOf(label)).append(" &4").append(attacker.comboPoints).append("&1Pts").toString();
							}

							if(target.comboHudState > 0) {
								target.comboHudState = 2;
							}
						}

						if(attacker.side == 0) {
							Battle.hudB = new StringBuilder(String.valueOf(String.valueOf((int)(attacker.comboDamage * 100.0F)))).append("(%").append((int)(fury * 100.0F)).append(")").toString();
							if(attacker.comboDamage * 100.0F > Battle.hudBest) {
								Battle.hudBest = (int)(attacker.comboDamage * 100.0F);
								Battle.hudC = String.valueOf(Battle.hudBest);
							}
						}

						AiBehavior.checkCounterPosition(target, attacker);
						if(Battle.tutorialStep == 2) {
							Battle.tutorialStep = 3;
						}
					}

					// A level 5 finisher pauses the battle and stops the channel. The last hit is
					// recorded only when the damage covers the remaining health.
					if(hit.finisherLevel == 5) {
						if(hitKind == 0) {
							target.lastChanceState = 2;
							Battle.allowRegen = false;
							Battle.paused = true;
							Battle.slowTimer = 1;
							GameLoader.stopChannel();
							if(dmg >= target.health) {
								target.lastHit.copyFromActor(hit);
							} else {
								target.health = 1.0F;
								target.healthTrail = 1.0F;
							}
						}
					} else if(hitKind == 2) {
						// A blocked hit only delays regeneration by 50 ticks. The health trail is
						// handled at the end of this method.
						target.regenDelay = 50;
					} else {
						if(hit.finisherLevel > 0 && target.lastChanceState == 1) {
							target.lastChanceState = 2;
						}

						target.healthTrail = target.health - dmg;
						if(attacker.profile != null) {
							// Aspect 104 heals the attacker by a quarter of the damage, for
							// example 12 heals 3. Aspect 108 heals the full damage, or half in
							// mode 1030. Both are capped at 100.
							if(attacker.profile.aspects[5] == 104) {
								attacker.health = Math.min(100.0F, attacker.health + dmg / 4.0F);
								attacker.healthTrail = attacker.health;
								attacker.healthShown = attacker.health;
							} else if(attacker.profile.aspects[5] == 108) {
								attacker.health = Math.min(100.0F, (Battle.mode == 1030 ? dmg / 2.0F : dmg) + attacker.health);
								attacker.healthTrail = attacker.health;
								attacker.healthShown = attacker.health;
							}
						}
					}
				}

				if(target.state == 3) {
					dmg = 0.0F;
				} else {
					target.health -= dmg;
					// Berserk starts once, when health falls below 20: it needs powerMode 0 and
					// then sets 1.
					if(target.profile != null && target.powerMode == 0 && target.health < 20.0F && target.profile.aspects[5] == 109) {
						Layout.spawnPopup(Symbol.intern("Berserk Mode"), target.side == 1, 2);
						target.powerMode = 1;
						target.energy = target.maxEnergy;
					}

					// In last chance a killing blow leaves health at 0, and the damage is reported
					// as 0.
					if(target.health < 0.0F && target.lastChanceState == 1) {
						target.health = 0.0F;
						target.healthTrail = 0.0F;
						dmg = 0.0F;
					} else if(target.state == 1 && !Battle.challengeActive && attackerTrack.roundsWon == Battle.exp && defenderTrack.roundsWon == Battle.exp && Battle.mode != 32 && (Battle.mode != 1041 && attackerTrack.health < 40.0F && defenderTrack.health < 40.0F || Battle.mode == 1041 && players[SceneController.localIndex].health < 20.0F)) {
						runScript(" T5=0 SetBgShader(trans)  (T5+0.0125 SetBgColor(FFFFFFFF) Q)80 SetBgShader(gray) .  ", -1);
						GameLoader.stopChannel();
						Battle.slowTimer = 1;
						Battle.challengeActive = true;
					}

					if(hitKind != 2) {
						// Chip damage only eats into the recoverable trail, never below 1. Health
						// follows the trail down if the trail passes it.
						if(hitKind == 1 && target.healthTrail > target.health) {
							target.healthTrail = Math.max(1.0F, target.healthTrail - dmg);
							if(target.healthTrail < target.health) {
								target.health = target.healthTrail;
							}
						} else {
							target.healthTrail = target.health;
						}
					} else if(target.health < 0.0F) {
						target.health = 0.0F;
						target.healthTrail *= 0.5F;
					}
				}
			}
		} else {
			dmg = 0.0F;
		}

		return dmg;
	}

	static final Frame frameSprite(LayerContext layer) {
		MeshChunk model = layer.model;
		Frame sprite;
		if(layer.frameIndex >= 0 && layer.frameIndex < model.frameCount) {
			SpriteFrame frame = model.frames[layer.frameIndex];
			sprite = buildSprite(frame, layer, model.textures[frame.textureIndex], false);
		} else {
			sprite = null;
		}

		return sprite;
	}

	/**
	 * Converts stage coordinates (512 wide, 192 high) to centred ones by subtracting 256 and 96.
	 * The flipY path also inverts y and skips the backdrop shake offsets.
	 */
	static final Frame buildSprite(SpriteFrame frame, LayerContext layer, int texture, boolean flipY) {
		Frame sprite = layer.sprite;
		if(flipY) {
			sprite.x = layer.baseX + (layer.offsetX + frame.offsetX) * layer.scaleX * layer.flip - 256.0F;
			float top = 96.0F - layer.baseY;
			float y = (layer.offsetY + frame.offsetY) * layer.scaleY + top;
			// Unless frame flag 0x40 is set, y is shifted by half the scaled height, so the offset
			// names an edge rather than the centre.
			sprite.y = ((frame.flags & 0x40) == 0 ? layer.scaleY * frame.height / 2.0F : 0.0F) + y;
		} else {
			sprite.x = layer.baseX + (layer.offsetX + frame.offsetX) * layer.scaleX * layer.flip - 256.0F + backdropOffsetX;
			float y = layer.baseY + (layer.offsetY + frame.offsetY) * layer.scaleY - 96.0F;
			sprite.y = ((frame.flags & 0x40) == 0 ? layer.scaleY * frame.height / 2.0F : 0.0F) + y + backdropOffsetY;
		}

		sprite.depth = -1.0F;
		sprite.width = frame.width * layer.scaleX;
		sprite.height = frame.height * layer.scaleY;
		sprite.angle = layer.angle;
		if(sprite.angle != 0.0F) {
			// Rotates about the pivot in the same centred space. For example, 90 degrees turns an
			// offset of (10, 0) into (0, 10).
			float radians = sprite.angle * 3.141592F / 180.0F;
			float pivotX = layer.pivotX - 256.0F;
			float pivotY;
			if(flipY) {
				pivotY = 96.0F - layer.pivotY;
			} else {
				pivotY = layer.pivotY - 96.0F;
			}

			float dx = sprite.x - pivotX;
			float dy = sprite.y - pivotY;
			float sin = (float)Math.sin(radians);
			float cos = (float)Math.cos(radians);
			sprite.x = pivotX + cos * dx - sin * dy;
			sprite.y = pivotY + sin * dx + cos * dy;
		}

		// Mirrored frames use a negative source width starting one past mirroredSrcX.
		if(layer.flip < 0.0F) {
			sprite.srcX = frame.mirroredSrcX + 1;
			sprite.srcW = -frame.srcW;
		} else {
			sprite.srcX = frame.srcX;
			sprite.srcW = frame.srcW;
		}

		sprite.srcY = frame.srcY;
		sprite.srcH = frame.srcH;
		sprite.texture = texture;
		// The draw queue holds 100 entries. Sprites past that are still built and returned but not
		// drawn.
		if(spriteCount < 100) {
			spriteQueue[spriteCount++] = sprite;
		}

		return sprite;
	}

	/**
	 * stageTable slots 1 and 2 are swapped to the large dojo and streets textures when the screen
	 * is at least 960 wide and musicEnabled is false.
	 */
	public static final void tempRect() {
		int index = 0;
		Layout.tempRect();
		boolean hiRes = Renderer.screenWidth >= 960 && !Renderer.musicEnabled;
		stageTable[1] = hiRes ? dojo02Layers : dojo01Layers;
		stageTable[2] = hiRes ? streets02Layers : streets01Layers;
		if(players[0] == null) {
			players[0] = new PlayerState();
			players[1] = new PlayerState();
			// The labels load only while the table is empty. symbols.txt holds a count line, then
			// one key line and one value line per entry.
			if(GameLoader.labelTable.count <= 0) {
				try {
					GameLoader.openFile("symbols.txt");
					int count = Integer.parseInt(GameLoader.readLine());

					for(int i = 0; i < count; ++i) {
						String key = GameLoader.readLine();
						String value = GameLoader.readLine();
						GameLoader.labelTable.add(key, value);
					}

					GameLoader.closeReader();
				} catch (Exception e) {
					e.printStackTrace();
				}

				for(; index < GameLoader.actionNames.length; ++index) {
					GameLoader.labelTable.add(GameLoader.actionNames[index], String.valueOf(index));
				}
			}
		} else {
			loadSlots(players[0].fighterId, players[1].fighterId, false);
		}

		setSeed((int) System.currentTimeMillis());
		elapsedMs = 0L;
	}

	/**
	 * Negative amounts are ignored once experience is 0.
	 */
	public static void addMeter(float amount) {
		if(Battle.profile.experience != 0.0F || !(amount < 0.0F)) {
			if(Battle.profile.aspects[5] == 105) {
				amount = Math.min(20.0F, 1.5F * amount);
			}

			if(Battle.mode == 1030) {
				PlayerState local = players[GameClient.localPlayer.index];
				// Levels are compared in steps of 200. For example, remote 650 against local 250
				// gives a gap of 2, which doubles the amount up to a cap of 20. A gap of -2 halves
				// it, with a floor of 0.25, and a gap of -1 or 0 changes nothing.
				int levelGap = players[GameClient.remotePlayer.index].profile.level / 200 - local.profile.level / 200;
				if(levelGap > 0) {
					amount = Math.min(20.0F, levelGap * (0.5F * amount) + amount);
				} else if(levelGap < -1) {
					amount = Math.max(0.25F, levelGap * (0.25F * amount) + amount);
				}
			}

			Battle.profile.experience += amount;
			Battle.profile.rage += amount;
			if(amount < 0.0F) {
				if(Battle.profile.experience < 0.0F) {
					Battle.profile.experience = 0.0F;
				}

				// The level is experience / 20, for example 95 gives level 4. Losses and large
				// gains recompute it directly.
				Battle.profile.level = (int)(Battle.profile.experience / 20.0F);
				Battle.levelLabel = String.format(Symbol.intern("LEVEL %d").display, new Object[]{Integer.valueOf(Battle.profile.level)});
			} else if(amount > 20.0F) {
				Battle.profile.level = (int)(Battle.profile.experience / 20.0F);
				Battle.levelLabel = String.format(Symbol.intern("LEVEL %d").display, new Object[]{Integer.valueOf(Battle.profile.level)});
				setCurrentIndex(26);
			} else if(Battle.profile.experience >= (Battle.profile.level + 1) * 20) {
				TelemetryReport profile = Battle.profile;
				profile.level = profile.level + 1;
				// Every 20th level may carry a reward: level 40 reads levelRewards[1]. The index
				// must stay below (levelTable.length - 1) * 10.
				int rewardIndex = Battle.profile.level / 20 - 1;
				int stage;
				if(rewardIndex >= 0 && rewardIndex < (levelTable.length - 1) * 10) {
					stage = levelRewards[rewardIndex][0];
				} else {
					stage = -1;
				}

				boolean reward = Battle.profile.level % 20 == 0 && rewardIndex >= 0 && rewardIndex < (levelTable.length - 1) * 10 && stage >= 0 && stageUnlockIds[stage] >= 0;
				Battle.levelLabel = String.format(Symbol.intern("LEVEL %d").display, new Object[]{Integer.valueOf(Battle.profile.level)});
				Sprite.createSprite(60, 3);
				if(reward) {
					Battle.profile.specialOpponent = levelRewards[rewardIndex][1];
					Battle.profile.opponentKind = levelRewards[rewardIndex][3];
					setCurrentIndex(14);
					if(Battle.mode == 1041) {
						Layout.drawMeter(-0.033333335F);
						runScript(new StringBuilder("SetShader(neg) setShader(neg) SetBgShader(neg) SCX120 SCY80Z460 Ss0 (Ss+0.5 IP121Q)8 w100 W100 (Ss+0.01 IP121Q)95 (Ss-1.2 IP121Q)5 Ss0 SetShader(0) setShader(0) SetBgShader(0) SetMenu(").append(Battle.profile.opponentKind == 1 ? 24 : 3).append(") .   ").toString(), -1);
						if(Battle.profile.opponentKind == 1) {
							Battle.profile.streak = 0;
						}
					}
				} else {
					setCurrentIndex(26);
					Sprite.reuseSprite(60, "Y0 Y-40 X0 A-320 SetFontColor(FFFFFFFF) SetFont(clrfnt) Sx16 (A+40 PT0Q)8 (Sx+0.05 PT0Q)40 (Sx-4 PT0Q)4 Sx0 .., ").text[0] = Battle.levelLabel;
				}
			}
		}

	}

	public static void getSprite(int player) {
		// player is 1-based here; focusSide is 0-based.
		focusSide = player - 1;
		if(Battle.mode == 1030) {
			SceneController.remoteIndex = -1;
			SceneController.goScene(3);
		} else {
			SceneController.timeout = 30000;
			SceneController.goScene(2);
		}

	}

	/**
	 * A null winner means both sides were knocked out, so the other fighter is also put into
	 * action 2 if it was in action 8.
	 */
	private static void startRoundIntro(int colorIndex, String text, PlayerState winner, PlayerState loser, boolean decisive) {
		players[0].color = players[0].baseColor;
		players[1].color = players[1].baseColor;

		for(int i = 0; i < layerCount; ++i) {
			activeLayers[i].shader = 0;
		}

		if(decisive) {
			GameLoader.stopChannel();
			if(loser.action == 8 || loser.state < 3) {
				loser.performAction(2, 5);
			}

			if(winner == null) {
				PlayerState other = players[loser.side ^ 1];
				if(other.action == 8) {
					other.performAction(2, 5);
				}
			}
		}

		resetFrameState();
		Battle.introTimer = decisive ? 150 : 110;
		Sprite.createSprite(60, 3);
		Sprite caption = Sprite.reuseSprite(60,
				"Y-20 SetFont(red) Sx0 (Sx+3 PT0Q)2 W%tkoo w%tkoo (Sx+3 PT0Q)6 (Sx+0.05 PT0Q)80 (Sx+0.03 PT0Q)-1 SetSpeed(#2) (Sx-4 PT0Q)5 Sx0 ..,");
		if(decisive && loser.state >= 3) {
			runScript("SetColor(FFFFFFFF) SetShader(_neg) T1=0 ( T1+1 If T1> 16 T1=1 ( Z250 SetImage(#1) Rect(0,0,320,240) Q)3 )33 SetImage(0) SetShader(_tex) .  ", -1);
		} else {
			runScript(new StringBuilder("SetColor(FFFFFFFF) SetShader(").append(colorIndex == 0 ? "_tex" : (colorIndex == 1 ? "_b2r" : "_b2g")).append(" T1=0 ( T1+1 If T1> 16 T1=1 ( Z250 SetImage(#1) Rect() Q)3 )").append(decisive ? "80" : "65").append(" ( Z250 SetImage(#1) SetAlpha(-0.1) Rect() Q)10 SetImage(0) SetShader(_tex) .  ").toString(), -1);
		}

		Sprite.sprites[60].vars[1] = decisive ? 70 : 30;
		Sprite.sprites[60].vars[2] = decisive ? 0.5F : 1.0F;
		copyFloats(caption.color, Renderer.colorWhite);
		if(caption.bgColor == null) {
			caption.bgColor = new float[4];
		}

		copyFloats(caption.bgColor, Layout.teamColors[colorIndex]);
		caption.text[0] = text;
		if(decisive && Battle.mode == 17 && Battle.netFlag != 0) {
			GameClient.localPlayer.searchState = 1;
			GameClient.stopSearch();
		}

	}

	private static void drawSpriteBatch(ParticlePool pool) {
		for(int i = 0; i < pool.count; ++i) {
			frameSprite(pool.items[i]);
		}

	}

	public static void drawAfterImages(PlayerState player) {
		// Walks the afterimage ring from newest to oldest with linearly falling alpha. For
		// example, a trail length of 3 gives alphas 0.75, 0.5 and 0.25.
		float fadeStep = 1.0F / (player.trailLength + 1);
		float alpha = 1.0F - fadeStep;
		int previous = player.trailHead - 1;
		int index = previous < 0 ? player.trailCapacity - 1 : previous;

		for(int i = 0; i < player.trailLength; ++i) {
			Frame image = player.trail[index];
			image.color[0] = player.trailColor[0];
			image.color[1] = player.trailColor[1];
			image.color[2] = player.trailColor[2];
			image.color[3] = player.trailColor[3] * alpha;
			image.order = 200;
			if(spriteCount < 100) {
				spriteQueue[spriteCount++] = image;
			}

			--index;
			alpha -= fadeStep;
			if(index < 0) {
				index = player.trailCapacity - 1;
			}
		}

	}

	public static void addRage(PlayerState player, float amount) {
		if(player.profile != null) {
			player.profile.rage += amount;
		}

	}

	static final void setFighterFrame(PlayerState player, int slot) {
		player.stateSlot = slot;
		player.slotIndices = stateSlots[player.stateSlot];
		// Both slot values and maxEnergy are eight times the attributes, so stats must be loaded
		// before this is called.
		player.slotValueA = player.stats.attributes[player.slotIndices[0]] * 8;
		player.slotValueB = player.stats.attributes[player.slotIndices[1]] * 8;
		player.maxEnergy = player.slotValueB + player.stats.attributes[4] * 8;
	}

	static final void initAttack(PlayerState player, int slot, float x, float y, int facing) {
		Node part = player.parts[slot];
		part.posX = x;
		part.posY = y;
		part.velX = 0.0F;
		part.velY = 0.0F;
		part.accelX = 0.0F;
		part.accelY = 0.0F;
		part.facing = facing;
		part.slot = slot;
		// The id packs side + 1 above the slot, for example side 1 slot 3 gives 0x203.
		part.id = (player.side + 1 << 8) | slot;
		part.scaleX = 1.0F;
		part.scaleY = 1.0F;
		part.rotation = 0.0F;
		part.shearX = 0.0F;
		part.shearY = 0.0F;
		part.lifetime = 10000;
		part.alive = true;

		for(int i = 0; i < 16; ++i) {
			part.vars[i] = 0.0F;
		}

		part.hit.priority = 0.0F;
		part.hit.damage = 0.0F;
		part.hit.height = 0;
		part.hit.flags = 0;
		part.hit.state = 0;
		part.hit.isCounter = false;
		part.hit.counterBonus = 0.0F;
		part.hit.unblockable = false;
		part.hit.unguardable = false;
		part.hitsConfirmed = 0;
		part.finisherLevel = 0;
		part.hitTimer = 0;
		part.hitsDone = 0;
		part.mirrored = false;
		part.hidden = false;
		part.locked = false;
		part.attackBoxCount = 0;
		part.hurtBoxCount = 0;
		part.freeze = 0.0F;
		part.pendingFreeze = 0.0F;
		part.shakeTimer = 0.0F;
		part.pushState = 0;
		part.loopCounters[0] = -1;
		part.loopCounters[1] = -1;
		part.loopCounters[2] = -1;
		part.loopTimers[0] = -1.0F;
		part.loopTimers[1] = -1.0F;
		part.loopTimers[2] = -1.0F;
		part.color[0] = 1.0F;
		part.color[1] = 1.0F;
		part.color[2] = 1.0F;
		part.color[3] = 1.0F;
		part.waitFrames = 0;
		part.hittable = 1;
		part.frame = 0;
		part.savedScript = null;
		part.savedPc = 0;
		part.clashTimer = 0;
		part.effects.count = 0;
		part.depth = 300;
		part.model = MeshChunk.models[player.fighterId];
	}

	/**
	 * Runs when the recovering player's recoverTimer runs out. It ends the opponent's combo and
	 * scores it.
	 */
	static final void resetAfterRound(PlayerState recovered, PlayerState opponent) {
		opponent.superActive = false;
		opponent.superStage = 0;
		opponent.counterScale = 1.0F;
		opponent.damageScale = 1.0F;
		opponent.counterGate = -1;
		opponent.counterCharges = 0;
		recovered.parts[0].vars[5] = 0.0F;
		recovered.counterAction = 0;
		recovered.comboEnded = true;
		recovered.lastChanceUsed = false;
		recovered.comboHudState = 0;
		recovered.recoveryA = 0.0F;
		recovered.recoveryB = 0.0F;
		if(recovered.lastChanceState == 1) {
			recovered.lastChanceState = 2;
		}

		if(recovered.stunMeter < 0.0F) {
			recovered.stunMeter = 0.0F;
		}

		if(opponent.canAct) {
			Battle.shakeAmount = 0;
		}

		if(opponent.fighterId != 5) {
			opponent.parts[0].vars[10] = 0.0F;
		}

		opponent.aiHits = 0;
		opponent.aiBlocks = 0;
		opponent.aiJumps = 0;
		opponent.aiDashes = 0;
		opponent.aiThrows = 0;
		setFlag(recovered, 56, false);
		// More than 90 combo points earns the award and 4 score. From 20 to 90, one point is
		// scored per 20, for example 45 gives 2.
		if(opponent.comboPoints > 90) {
			opponent.awardFlags |= 0x8000;
			opponent.score += 4;
			Layout.spawnPopup(Symbol.intern("Nice Combo!"), opponent.side == 1, 3);
		} else if(opponent.comboPoints > 19) {
			opponent.score += opponent.comboPoints / 20;
		}

		if(Battle.mode == 24576 && opponent.side == SceneController.localIndex && opponent.hitCount > 0 && Battle.tutorialStep == 3) {
			SceneController.queueEvent(4);
		}

		opponent.comboDamage = 0.0F;
		opponent.hitCount = 0;
		opponent.comboLabelAlpha = 1.0F;
		opponent.comboPoints = 0;
		opponent.furyCount = 0;
		AiBehavior.setupIdleAction(opponent);
	}

	private static void startFinishSequence(PlayerState winner, PlayerState loser, boolean decisive) {
		attackerTrack.color = attackerTrack != winner ? attackerTrack.baseColor : 512;
		defenderTrack.color = defenderTrack != winner ? defenderTrack.baseColor : 512;
		resetFrameState();
		Sprite.setFont("fx2", 0);
		if(decisive) {
			GameLoader.stopChannel();
			Battle.introTimer = 160;
			Battle.timeoutSprite = spawnHitSpark(256.0F, 100.0F, Battle.mode != 1041 ? 23 : 22, 1);
			if(loser.state >= 3) {
				runScript("SetColor(FFFFFFFF) SetShader(_neg) T1=0 ( T1+1 If T1> 16 T1=1 ( Z250 SetImage(#1) Rect(0,0,320,240) Q)3 )33 SetImage(0) SetShader(_tex) .  ", -1);
			} else {
				Layout.drawMeter(-0.02F);
			}

			if(loser.action == 8 || loser.state < 3) {
				loser.performAction(2, 5);
			}

			if(winner == null) {
				PlayerState other = players[loser.side ^ 1];
				if(other.action == 8) {
					other.performAction(2, 5);
				}
			}

			if(Battle.mode == 17 && Battle.netFlag != 0) {
				GameClient.localPlayer.searchState = 1;
				GameClient.stopSearch();
			}
		} else {
			Battle.introTimer = 80;
			Battle.timeoutSprite = spawnHitSpark(256.0F, 100.0F, 22, 1);
			Layout.drawMeter(-0.02F);
		}

	}

	/**
	 * The freeze only lengthens, unless force is set. A part already frozen is extended now;
	 * otherwise the freeze is queued in pendingFreeze.
	 */
	static final void markHitFlags(PlayerState player, Node part, float frames, boolean force) {
		int index = 1;
		if(part.freeze < frames || force) {
			if(part.freeze > 0.0F) {
				part.freeze = frames;
			} else {
				part.pendingFreeze = frames;
			}
		}

		// Freezing the body also freezes every active projectile of both players.
		if(part == player.parts[0]) {
			for(int i = 1; i < 10; ++i) {
				Node own = player.parts[i];
				if(own.script != null && (own.freeze < frames || force)) {
					if(own.freeze > 0.0F) {
						own.freeze = frames;
					} else {
						own.pendingFreeze = frames;
					}
				}
			}

			PlayerState opponent = players[player.side ^ 1];

			for(; index < 10; ++index) {
				Node other = opponent.parts[index];
				if(other.script != null && (other.freeze < frames || force)) {
					if(other.freeze > 0.0F) {
						other.freeze = frames;
					} else {
						other.pendingFreeze = frames;
					}
				}
			}

		}
	}

	static final void emitHitBoxes(Node part, int frameIndex) {
		// Frame indices past the model fall back to frame 0. The alternate box set takes
		// precedence when it has any boxes.
		int index = frameIndex >= part.model.frames.length ? 0 : frameIndex;
		SpriteFrame frame = part.model.frames[index];
		int altCount = frame.altBoxCount;
		int slot = part.hurtBoxCount;
		int boxCount;
		int boxOffset;
		if(frame.altBoxCount == 0) {
			boxCount = frame.boxCount;
			boxOffset = frame.boxOffset;
		} else {
			boxCount = frame.altBoxCount;
			boxOffset = frame.altBoxOffset;
		}

		if(boxOffset >= 0) {
			for(int i = 0; i < boxCount; ++i) {
				ShortRect box = ShortRect.fromArray(part.model.boxData, i * 4 + boxOffset);
				// Boxes smaller than 8 in either direction are skipped.
				if(box.width >= 8 && box.height >= 8) {
					IntRect rect = part.hurtBoxes[slot];
					if(part.facing > 0) {
						rect.left = (int)(part.posX + part.offsetX + box.x + frame.offsetX - box.width / 2);
					} else {
						rect.left = (int)(part.posX - part.offsetX - box.x - frame.offsetX - box.width / 2);
					}

					rect.top = (int)(192.0F - part.posY - part.offsetY - frame.offsetY + box.y - box.height);
					rect.right = rect.left + box.width;
					int top = rect.top;
					rect.bottom = box.height + top;
					++slot;
					// The slot wraps at 32, so hurtBoxes needs 32 entries. Older boxes are
					// overwritten and the stored count can shrink.
					slot &= 0x1f;
				}
			}

			part.hurtBoxCount = slot;
		}

	}

	static final void separateFighters(Node first, Node second, float push) {
		float leftEdge = 152.0F;
		if(first.pushState != 2) {
			float direction;
			if(first.posX < second.posX) {
				direction = -1.0F;
			} else {
				direction = 1.0F;
			}

			// The window's left edge follows the midpoint, clamped between 0 and 152. For example,
			// 200 and 300 with no push give 70, which confines first to 105..395.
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

			// When overlapping, the bodies are nudged 1 apart each tick. A push against the facing
			// direction splits the push between them.
			if(first.pushState <= 0 && Math.abs(first.posY - second.posY) < overlapY && Math.abs(first.posX - second.posX) < overlapX) {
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

				// Near a wall the second fighter is pinned at overlapX from the edge, and first is
				// placed overlapX beside it.
				if(second.posX < overlapX) {
					if(second.pushState < 2) {
						second.posX = overlapX;
					}

					first.posX = second.posX + overlapX;
				} else if(second.posX > 512 - overlapX) {
					if(second.pushState < 2) {
						second.posX = 512 - overlapX;
					}

					first.posX = second.posX - overlapX;
				}
			}

		}
	}

	public static void addLogChannel(String message) {
		Game.setStatusText(message, 500, 0);
		GameClient.sendResult(4, 0);
		GameClient.session.result = 4;
		if(GameClient.session.elapsed() > 10000) {
			SceneController.beginSession(GameClient.session, true);
		}

	}

	public static void showCaption(String text, int offset) {
		Sprite.createSprite(59, 3);
		Sprite.reuseSprite(59, "Y0 O" + offset
				+ "SetFont(mini) SetColor(ffffffff) Sx0 (Sx+2 PT0Q)8 (PT0Q)150 SetAlpha(1) (SetAlpha(-0.05) PT0Q)20 ..,").text[0] = text;
	}

	public static final void resetMatch(boolean newMatch) {
		Battle.camFocus = 0;
		Battle.camTargetX = 136.0F;
		Battle.camTargetY = 32.0F;
		Battle.camX = Battle.camTargetX;
		Battle.camY = Battle.camTargetY;
		Battle.camPullback = 0.0F;
		Battle.camZoom = 0.0F;
		Battle.frontIndex = 0;
		Battle.backIndex = 1;
		Battle.shakeAmount = 0;
		Battle.cameraTarget = null;
		Battle.paused = false;
		Battle.timeLimit = 99.0F;
		Battle.allowRegen = Battle.replayMode == 0 && Battle.mode != 512 && Battle.mode != 24576;
		Battle.winnerIndex = -1;
		Battle.flashScript = -1;
		Battle.challengeActive = false;
		if(Battle.introSprite != null) {
			Battle.introSprite.script = null;
		}

		Battle.introSprite = null;
		if(Battle.timeoutSprite != null) {
			Battle.timeoutSprite.script = null;
		}

		Battle.timeoutSprite = null;
		Layout.setLabels((String)null, (String)null);
		Sprite.createSprite(60, 3);

		for(int i = 0; i < 100; ++i) {
			if(spriteSlots[i] != null) {
				spriteSlots[i].script = null;
			}
		}

		if(newMatch) {
			Battle.roundNumber = 0;
			players[0].roundsWon = 0;
			players[1].roundsWon = 0;
			players[0].awardFlags = 0;
			players[1].awardFlags = 0;
			players[0].counterHits = 0;
			players[1].counterHits = 0;
			players[0].isReady = false;
			players[1].isReady = false;
			if(Battle.mode == 32 || Battle.mode == 512 || Battle.mode == 24576) {
				readBlockList();
				loadSlots(Battle.fighterIds[0], Battle.fighterIds[1], false);
			}
		}

		timeScale = 1.0F;
		Battle.slowTimer = 0;
		if(GameClient.gameState <= 0 && (Battle.mode & 0x1000) == 0 && Battle.mode != 24576 && Battle.mode != 10) {
			GameLoader.setSeed((int) System.currentTimeMillis());
		} else {
			// Networked and replay modes take the seed from the session and log it, instead of
			// using the clock.
			int seed = GameClient.session.nextRandom() & 0xff;
			String seedLog = "-RANDSEED" + GameClient.localPlayer.index + ":" + seed;
			GameLoader.platform.playSound(seedLog);
			GameLoader.setSeed(seed);
		}

		for(int side = 0; side < 2; ++side) {
			(focusPlayer = players[side]).fighterId = Battle.fighterIds[side];
			focusPlayer.side = side;
			focusPlayer.lastAttackAction = 0;
			focusPlayer.spamCount = 0;
			String fighterName = characterNames[focusPlayer.fighterId];
			// Side 0 starts at x 196 and side 1 at 316.
			initAttack(focusPlayer, 0, side * 240 / 2 + 196, 10.0F, side == 1 ? -1 : 1);

			for(int i = 0; i < 10; ++i) {
				focusPlayer.parts[i].script = null;
			}

			focusPlayer.name = fighterName;
			focusPlayer.keyForward = side == 0 ? 5 : 6;
			focusPlayer.keyBack = side == 0 ? 6 : 5;
			focusPlayer.keyUp = 7;
			focusPlayer.keyDown = 8;
			focusPlayer.frame = 0;
			focusPlayer.ticks = 0;
			focusPlayer.pages = pageTable[focusPlayer.fighterId];
			focusPlayer.pageCount = 0;

			// pageTable entries must be null-terminated, or this scan runs off the array.
			while(focusPlayer.pages[focusPlayer.pageCount] != null) {
				++focusPlayer.pageCount;
			}

			focusPlayer.stats.load(baseSnapshots[focusPlayer.fighterId]);
			if(newMatch) {
				focusPlayer.baseColor = Renderer.quality != 2 ? pickColor(side, focusPlayer.tier) : 5632;
				focusPlayer.color = focusPlayer.baseColor;
				if(GameClient.gameState > 0 && GameClient.gameMode == 0 || Battle.mode == 17 && !SceneController.hasCredit || Battle.mode == 1041 && side == SceneController.localIndex && Battle.profile.aspects[5] != 107) {
					focusPlayer.tier = 0;
				}
			}

			if(focusPlayer.controller == 1) {
				focusPlayer.humanControlled = 1;
			}

			if(focusPlayer.fighterId == 8 && focusPlayer.controller == 1 && (Battle.mode == 17 || focusPlayer.tier > 1)) {
				focusPlayer.stats.load(alternateSnapshot);
				focusPlayer.parts[0].vars[7] = 1.0F;
			} else {
				focusPlayer.parts[0].vars[7] = 0.0F;
			}

			if(focusPlayer.tier > 0) {
				float attackScale = bonusScales[focusPlayer.tier - 1][0];
				float defenseScale = bonusScales[focusPlayer.tier - 1][1];
				float energyScale = bonusScales[focusPlayer.tier - 1][2];
				if(Battle.profile.level > 1200) {
					// Above level 1200, each 100 levels adds 0.15 attack and takes at least 0.1
					// defense. For example, level 1400 gives +0.3 and -0.1.
					float extra = (Battle.profile.level - 1200) / 100.0F;
					attackScale += 0.15F * extra;
					defenseScale -= Math.max(0.1F, extra * 0.025F);
				}

				Snapshot stats = focusPlayer.stats;
				stats.attack = attackScale * stats.attack;
				stats = focusPlayer.stats;
				stats.defense = defenseScale * stats.defense;
				focusPlayer.stats.energyRate *= energyScale;
			}

			if(newMatch) {
				focusPlayer.energy = Battle.mode == 256 ? focusPlayer.maxEnergy : 0.0F;
				focusPlayer.energyShown = Battle.mode == 256 ? focusPlayer.maxEnergy : 0.0F;
				focusPlayer.score = 0;
			}

			// Clears the 12-bit block count and the comeback bit 0x1000.
			focusPlayer.awardFlags &= ~0xfff;
			focusPlayer.awardFlags &= ~0x1000;
			focusPlayer.powerMode = 0;
			focusPlayer.profile = Battle.mode == 1041 && side == SceneController.localIndex ? Battle.profile : (Battle.mode == 1030 ? (GameClient.localPlayer.index == side ? GameClient.localPlayer.profile : GameClient.remotePlayer.profile) : null);
			if(focusPlayer.profile != null) {
				int[] aspects = focusPlayer.profile.aspects;
				// Aspects act on the already tier-scaled stats. For example, aspect 0 of 25 gives
				// ×1.5 attack, and aspect 1 capped at 35 gives ×0.3 defense. energyRate and
				// blockPower are replaced outright.
				focusPlayer.stats.attack *= (aspects[0] + 50) * 0.02F;
				focusPlayer.stats.defense *= (50 - Math.min(35, aspects[1])) * 0.02F;
				focusPlayer.stats.energyRate = (aspects[3] + 30) * 0.033F;
				focusPlayer.stats.blockPower = (aspects[2] + 20) * 0.05F;
				focusPlayer.stats.counterBonus = aspects[4] + aspects[3] / 5;
				focusPlayer.energy = Math.min(aspects[2] * 5, focusPlayer.maxEnergy);
				focusPlayer.energyShown = 0.0F;
				if(aspects[5] == 110) {
					focusPlayer.powerMode = 2;
				}
			}

			focusPlayer.guardState = 0;
			// The local fighter in mode 1041 carries health over between matches once it has
			// experience.
			if(Battle.mode != 1041 || focusPlayer.side != SceneController.localIndex || Battle.profile.experience == 0.0F) {
				focusPlayer.health = 100.0F;
				focusPlayer.healthShown = 100.0F;
				focusPlayer.healthTrail = 100.0F;
			}

			focusPlayer.comboEnded = false;
			focusPlayer.regenDelay = 0;
			focusPlayer.hitCount = 0;
			focusPlayer.comboPoints = 0;
			focusPlayer.furyCount = 0;
			focusPlayer.comboDamage = 0.0F;
			focusPlayer.state = 0;
			focusPlayer.energyLocked = false;
			focusPlayer.healTicks = 0;
			setFighterFrame(focusPlayer, focusPlayer.stateSlot);
			focusPlayer.damageScale = 1.0F;
			focusPlayer.counterScale = 1.0F;
			focusPlayer.lastChanceState = 0;
			focusPlayer.freezeTimer = 0.0F;
			focusPlayer.lowGuardTimer = 0.0F;
			focusPlayer.highGuardTimer = 0.0F;
			focusPlayer.freezePriority = 0;
			focusPlayer.superActive = false;
			focusPlayer.counterAction = 0;
			focusPlayer.superStage = 0;
			focusPlayer.superTimer = 0;
			focusPlayer.statusTimer = 0.0F;
			focusPlayer.counterGate = -1;
			focusPlayer.actionTimer = 0.0F;
			focusPlayer.recoveryA = 0.0F;
			focusPlayer.recoveryB = 0.0F;
			focusPlayer.stunMeter = 0.0F;
			focusPlayer.energyDrain = 0;
			focusPlayer.energyDrainRate = 0.0F;
			focusPlayer.finisherType = 0;
			focusPlayer.recoverTimer = 0.0F;
			focusPlayer.effectFlags = 0;
			focusPlayer.tintMode = 0;
			focusPlayer.aiTimer = 0.0F;
			focusPlayer.trailCapacity = 0;
			focusPlayer.trailHead = 0;
			focusPlayer.trailLength = 0;
			focusPlayer.trailSource = 0;
			focusPlayer.pendingSound = 0;
			focusPlayer.voiceCooldown = 0.0F;
			focusPlayer.soundTimer = 0.0F;
			focusPlayer.effects.count = 0;
			focusPlayer.inputIndex = 0;
			focusPlayer.action = 0;

			for(int key = 0; key < 32; ++key) {
				focusPlayer.keyTimes[key] = 0;
				focusPlayer.keyHolds[key] = 0;
				focusPlayer.keys[key] = false;
			}

			focusPlayer.inputState = 0;
			focusPlayer.inputCode = 0;
			focusPlayer.inputTimer = 0;
			focusPlayer.inputConsumed = false;
			focusPlayer.hitPoint.x = 0.0F;
			focusPlayer.hitPoint.y = 0.0F;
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
			changeAction(focusPlayer, newMatch && Battle.replayMode == 0 && Battle.mode != 24576 ? 14 : 0, true);
		}

		// The shared effect strings load once and are reused.
		if(MeshChunk.models[15].strings == null) {
			MeshChunk.models[15].strings = new StringTable(27);
			loadMovieStrings("fxmv", MeshChunk.models[15].strings);
		}

		Battle.jumpEnabled = true;
		Layout.slideOffset = newMatch ? -160 : 0;
		Battle.fadeSpeed = -0.05F;
		Battle.fadeLevel = 1.0F;
		roundStep = 0;
		if(Battle.mode == 24576) {
			SceneController.queueEvent(Battle.tutorialStep == 99 ? 100 : 0);
		} else {
			Battle.tutorialStep = -1;
		}

		if(newMatch) {
			GameLoader.setChannel((Battle.mode & 0x10) != 0 && SceneController.remoteIndex >= 0 ? musicIds[Battle.fighterIds[SceneController.remoteIndex]]
					: (Battle.selectedStage > 0 ? musicIds[Battle.selectedStage - 1]
							: musicIds[randomInt(0, musicIds.length - 1)]));
			if((Battle.mode & 0x1000) != 0) {
				GameClient.session.reset();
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

	static final boolean changeAction(PlayerState player, int action, boolean force) {
		boolean result = false;
		// A repeat action needs force. Action 65 can only exit to 0, and action 10 only to 13
		// unless forced.
		if((force || player.action != action) && (player.action != 65 || action == 0)
				&& (player.action != 10 || action == 13 || force)) {
			Node body = player.parts[0];
			PlayerState opponent = players[1 - player.side];
			player.canAct = false;
			// Blocking at least half of more than 3 checks during actions 28..32 scores for the
			// opponent.
			if(player.guardChecks > 3 && player.action >= 28 && player.action <= 32 && player.guardedHits >= player.guardChecks / 2) {
				opponent.score += player.guardedHits / 2;
				if(player.guardedHits == player.guardChecks && player.guardChecks > 4) {
					Layout.spawnPopup(Symbol.intern("Blockmaster here!"),
							opponent.side == 1, 3);
				}

				opponent.awardFlags |= 0x4000;
			}

			player.guardChecks = 0;
			player.guardedHits = 0;
			body.hit.priority = 0.0F;
			AiBehavior.checkComboHit(player, 58);
			done: {
				jump: {
					switch(action) {
					// -100 only starts the fade and returns false. The action is left unchanged.
					case -100:
						Battle.fadeSpeed = 0.05F;
						Battle.fadeLevel = 0.0F;
						Battle.fadeRequested = true;
						if(Battle.winnerIndex >= 0) {
							setCurrentIndex(17);
						}
						return result;
					case 0:
					case 2:
						if(player.health < 0.0F) {
							action = 55;
							break done;
						}

						AiBehavior.decideAction(player);
						if(player.action == 56) {
							player.freezeTimer = Math.max(player.freezeTimer, hitFreezeA);
							opponent.spamCount = 0;
						} else if(player.action == 65 || player.action == 57 || player.action == 62 || player.action == 71) {
							player.freezeTimer = hitFreezeB;
							opponent.spamCount = 0;
						}

						if(player.keys[player.keyDown] && player.state == 1) {
							body.vars[5] = 0.0F;
							action = 2;
							break done;
						}

						if(player.keys[player.keyUp] && player.state == 1 && opponent.state == 1 && (player.effectFlags & 0x40) == 0) {
							action = 3;
							break jump;
						}

						action = 0;
						break done;
					case 3:
						break jump;
					case 4:
					case 57:
						if(player.health < 0.0F) {
							action = 55;
							// This break leaves the switch into the knockdown block below, not to
							// done.
							break;
						}
						break done;
					case 6:
					case 11:
						// Falls through to 59 so these actions also face the opponent.
						player.freezeTimer = 255.0F;
					case 59:
						updateFacing(player.parts[0], player, opponent);
						break done;
					case 7:
						body.vars[1] = stepSpeed;
						body.vars[2] = player.stats.walkSpeed * player.stats.blockPower;
						break done;
					case 54:
						if(player.controller == 2) {
							player.aiCooldown = 40.0F;
						}

						if(opponent.action != 51 && opponent.action != 52) {
							if(opponent.airCombo != 0 && body.posY <= 10.0F) {
								body.posY = 14.0F;
							}
						} else {
							changeAction(opponent, 55, true);
						}

						AiBehavior.reactToHit(player, opponent);
						player.knockback = 0;
						player.knockbackFrames = 0;
						if(player.trailSource == 0) {
							player.trailCapacity = 0;
							player.trailHead = 0;
							player.trailLength = 0;
						}

						// Falls through to case 8, where only the camera reset applies to 54.
						player.performAction(3, randomRange(1, 3));
					case 8:
						if(Battle.camFocus > 0 && player.side == Battle.focusIndex) {
							Battle.camFocus = 0;
						}

						if(action == 8) {
							player.performAction(2, 10);
							player.state = 3;
							opponent.hitCount = 0;
							opponent.comboLabelAlpha = 1.0F;
						}
						break done;
					case 9:
						if(body.vars[5] != 0.0F) {
							player.aiController.delay = 0;
							player.performAction(GameLoader.randomRange(0, 1) + 1070, 2);
							if(player.voiceCooldown < 1.0F) {
								player.voiceCooldown = 40.0F;
							}
						}
						break done;
					case 10:
					case 13:
						if(player.health < 0.0F) {
							action = 55;
						}

						player.recoveryA = 0.0F;
						player.recoveryB = 0.0F;
						opponent.airCombo = 0;
						break done;
					case 12:
						if(player.keys[player.keyForward]) {
							player.freezeTimer = hitFreezeC;
							opponent.spamCount = 0;
						}
						break done;
					case 51:
					case 52:
						AiBehavior.reactToHit(player, opponent);
						if(Battle.camFocus > 0 && player.side == Battle.focusIndex) {
							Battle.camFocus = 0;
						}

						if(player.controller == 2) {
							player.aiCooldown = 40.0F;
						}

						if(player.trailSource == 0) {
							player.trailCapacity = 0;
							player.trailHead = 0;
							player.trailLength = 0;
							player.trailPart = 0;
						}
						break done;
					case 55:
						break;
					case 56:
						body.hit.priority = -3.0F;
						player.counterGate = -1;
						player.recoverTimer = 10.0F;
						player.freezeTimer = 10.0F;
						opponent.spamCount = 0;
						if(player.health < 0.0F) {
							action = 58;
						}

						if(player.controller == 2) {
							player.aiCooldown = 60.0F;
						}

						setFlag(opponent, 56, false);
						break done;
					case 61:
					case 68:
					case 71:
						player.freezeTimer = 255.0F;
						break done;
					case 66:
						player.freezeTimer = hitFreezeD;
						player.aiController.delay = Battle.aiLevel * 2;
						opponent.spamCount = 0;
						break done;
					default:
						break done;
					}
					// knockdown actions fall through to here
					body.hit.priority = -1.0F;
					player.counterGate = -1;
					// A knockdown (55) from a light or flagged non-counter hit becomes 62,
					// provided the opponent landed hits this action and the player still has
					// health.
					if(action == 55 && ((player.lastHit.bonusFlags & 1) != 0 || player.lastHit.priority < 1.0F) && !player.lastHit.isCounter && opponent.hitsThisAction > 0 && player.health > 0.0F) {
						action = 62;
					}

					AiBehavior.reactToHit(player, opponent);
					if(Battle.camFocus > 0 && player.side == Battle.focusIndex) {
						Battle.camFocus = 0;
					}
					break done;
				}
				body.posY = 11.0F;
				body.vars[5] = player.keys[player.keyBack] ? 1 : (player.keys[player.keyForward] ? 2 : 0);
				setCurrentIndex(16);
				if(Battle.tutorialStep == 1 && player.side == SceneController.localIndex) {
					SceneController.queueEvent(2);
				}
			}

			player.attackFlags = 0;
			// Actions 16..41 except 19 are attacks: 16..18 give 1, 20..22 give 5, 23..26 give 3
			// and 27..41 give 8.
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
				// Hit reactions get a negative value, so both the > 0 and the >= 0 attack tests
				// fail.
				player.attackFlags = Integer.MIN_VALUE;
				player.launchTimer = 0.0F;
				player.counterAction = 0;
				opponent.counterAction = 0;
			}

			if((player.attackFlags & 1) == 0) {
				player.linkState = 0;
			} else if(player.linkState > 0) {
				player.linkState = -1;
			}

			if(player.attackFlags > 0) {
				player.passive = 0;
				if(body.posY == 10.0F) {
					updateFacing(player.parts[0], player, opponent);
				}

				if(player.counterCharges > 0 && player.counterGate < -1 && (opponent.action == 55 || opponent.action == 64) && --player.counterCharges <= 0) {
					player.counterGate = -1;
				}

				if(player.pendingScalePenalty > 0.0F) {
					player.damageScale -= player.pendingScalePenalty;
					player.pendingScalePenalty = 0.0F;
				}

				if(player.side == SceneController.localIndex) {
					if(Battle.tutorialStep == 1) {
						SceneController.queueEvent(2);
					}

					if(Battle.tutorialStep >= 2) {
						// Callouts spell the input. Actions 24..27 give "9A".."9D", 20..23 give
						// "2A".."2D" and 16..19 give "A".."D".
						if(action >= 24 && action <= 27) {
							SceneController.showCallout("9"
									+ (char) (action + 65 - 24), action);
						} else if(action >= 20 && action <= 23) {
							SceneController.showCallout("2"
									+ (char) (action + 65 - 20), action);
						} else if(action >= 16 && action <= 19) {
							SceneController.showCallout(
									"" + (char) (action + 65 - 16), action);
						} else if(action == 70) {
							SceneController.showCallout("2D", 70);
						} else if(action == 15) {
							SceneController.showCallout("D", 15);
						}
					}
				}
			} else {
				player.passive = 1;
			}

			if((player.attackFlags & 1) != 0 && action != 15) {
				GameLoader.setCurrentIndex(randomRange(0, 1) + 9);
				int voice = action != 17 && action != 21 && action != 25 && action != 70 ? 0
						: 1;
				attackerTrack.performAction(voice, 1);
			}

			player.action = action;
			player.actionName = action != 64 && action >= 0 && action < 72 ? actionNames[action] : player.actionName;
			player.trailFrames = 0;
			player.hitsThisAction = 0;
			player.guardState = 0;
			player.grabState = 0;
			player.actionTimer = 0.0F;
			opponent.crossUpKey = 0;
			player.inputConsumed = false;
			if(player.trailSource == 0) {
				player.trailCapacity = 0;
			}

			body.actionCode = actionCodes[action];
			body.actionName = actionNames[action];
			// The body runs the model's script for the action, so action must index these tables.
			body.script = MeshChunk.models[player.fighterId].strings.entries[action];
			body.scriptPc = 0;
			body.scriptTick = 0;
			body.hitsDone = 0;
			body.hitsConfirmed = 0;
			body.finisherLevel = 0;
			body.hitTimer = 0;
			body.pushState = 0;
			body.attackBoxCount = 0;
			body.hit.flags = 0;
			body.hit.height = 0;
			body.hit.launchAnim = -1;
			body.hit.bonusFlags = 0;
			body.hit.state = 0;
			body.mirrored = false;
			body.hidden = false;
			body.rotation = 0.0F;
			body.scaleX = 1.0F;
			body.scaleY = 1.0F;
			body.shearX = 0.0F;
			body.shearY = 0.0F;
			body.locked = false;
			body.loopCounters[0] = -1;
			body.loopCounters[1] = -1;
			body.loopCounters[2] = -1;
			body.loopTimers[0] = -1.0F;
			body.loopTimers[1] = -1.0F;
			body.loopTimers[2] = -1.0F;
			body.waitFrames = 0;
			result = true;
		}

		return result;
	}

	static final boolean updateFacing(Node part, PlayerState player, PlayerState opponent) {
		int facing;
		if(part.posX > opponent.parts[0].posX) {
			facing = -1;
		} else {
			facing = 1;
		}

		boolean result;
		if(player == null) {
			part.facing = facing;
			result = false;
		} else {
			if(facing != part.facing) {
				part.facing = facing;
				player.keyForward = facing > 0 ? 5 : 6;
				// Keys 5 and 6 swap, because 11 - 5 = 6.
				player.keyBack = 11 - player.keyForward;
				if(player.keys[player.keyBack] && (opponent.attackFlags & 2) != 0) {
					player.crossUpKey = player.keyBack;
				}

				// Returns true only when turning started action 5.
				if(player.canAct && part.posY == 10.0F && player.guardState == 0 && player.action != 59) {
					changeAction(player, 5, false);
					return true;
				}
			}

			result = false;
		}

		return result;
	}

	static final boolean hitBoxOverlap(Node attack, Node target) {
		boolean found = false;

		for(int i = 0; i < attack.attackBoxCount; ++i) {
			IntRect box = attack.attackBoxes[i];
			int baseX = (int)attack.posX;
			// Box y is measured down from 192 - posY, and x is mirrored when facing left.
			int baseY = (int)(192.0F - attack.posY);
			if(attack.facing < 0) {
				hitRectA.left = baseX - box.right;
				hitRectA.right = baseX - box.left;
			} else {
				hitRectA.left = box.left + baseX;
				hitRectA.right = baseX + box.right;
			}

			hitRectA.top = baseY - box.top;
			hitRectA.bottom = baseY - box.bottom;
			int count = target.hurtBoxCount;

			for(int k = 0; k < count; ++k) {
				if(intersectRect(hitRectA, target.hurtBoxes[k], hitRectB)) {
					return true;
				}
			}
		}

		return found;
	}

	/**
	 * Returns the first live attacking part, in slot order. Body hurt boxes are tested before
	 * projectiles. The centre of the overlap goes to hitPoint and the part struck goes to
	 * hit.target.
	 */
	private static Node findOverlappingAttack(PlayerState atk, PlayerState def) {
		for(int i = 0; i < 10; ++i) {
			Node a = atk.parts[i];
			if(a.script != null && a.hit.flags > 0 && a.hit.state <= 0
					&& a.hit.priority != 0.0F) {
				Vector2 pos = atk.hitPoint;
				int j = 0;
				boxes: while(true) {
					Node t;
					if(j < a.attackBoxCount) {
						IntRect box = a.attackBoxes[j];
						int bx = (int) a.posX;
						int by = (int) (192.0F - a.posY);
						if(a.facing < 0) {
							hitRectA.left = bx - box.right;
							hitRectA.right = bx - box.left;
						} else {
							hitRectA.left = box.left + bx;
							hitRectA.right = bx + box.right;
						}

						hitRectA.top = by - box.top;
						hitRectA.bottom = by - box.bottom;
						t = def.parts[0];
						int quads = t.hurtBoxCount;
						int q = 0;
						search: while(true) {
							if(q >= quads) {
								// no body contact: test the defender's projectiles
								for(int s = 1; s < 10; ++s) {
									t = def.parts[s];
									if(t.script != null && t.savedPc != 0
											&& (t.vars[11] != 0.0F || a.slot != 0)) {
										int count = t.hurtBoxCount;
										float tx = t.posX;
										float ty = t.posY;

										for(int p = 0; p < count; ++p) {
											if(t.hittable != 0 && intersectRect(hitRectA, t.hurtBoxes[p], hitRectB)) {
												pos.x = (hitRectB.left + hitRectB.right) / 2;
												pos.y = (hitRectB.top + hitRectB.bottom) / 2;
												break search;
											}
										}
									}
								}

								++j;
								continue boxes;
							}

							if(intersectRect(hitRectA, t.hurtBoxes[q], hitRectB)) {
								pos.x = (hitRectB.left + hitRectB.right) / 2;
								pos.y = (hitRectB.top + hitRectB.bottom) / 2;
								break;
							}

							++q;
						}
					} else {
						t = null;
					}

					if(t != null) {
						a.hit.target = t;
						return a;
					}

					break;
				}
			}
		}

		return null;
	}

	public static final void readUnicodeLine() {
		int hintLimit = 3;
		attackerTrack = players[0];
		defenderTrack = players[1];
		if(pendingIntro && !needsUpdate || !skipTick) {
			skipTick = false;
		} else if(GameClient.gameState == 1 && Battle.roundNumber == 0) {
			byte[] input = GameClient.getRemoteInput();
			// The handshake: step 0 sends the first sync packet, and step 1 echoes counts until
			// settingPingLimit.
			if(roundStep == 0) {
				if(input[0] == 3 || GameClient.localPlayer.index != 0) {
					syncBuffer[0] = 0;
					syncDelayTotal = 0;
					syncTimestamp = GameClient.tickCount;
					GameClient.queueCommand(3, syncBuffer, -1);
					++roundStep;
				}
			} else if(roundStep == 1 && input[0] == 3) {
				boolean advance;
				// The host times each round trip and adds it to syncDelayTotal.
				if(GameClient.localPlayer.index == 0 && syncBuffer[0] < input[1]) {
					int now = GameClient.tickCount;
					int delay = now - syncTimestamp;
					syncDelayTotal += delay;
					System.out.println("SYNC DELAY:" + delay);
					syncTimestamp = now;
					advance = true;
				} else {
					advance = GameClient.localPlayer.index != 0 && syncBuffer[0] == input[1];
				}

				if(syncBuffer[0] >= GameClient.settingPingLimit / 2) {
					GameClient.statusText = String.format(Symbol.intern("%d FRAMES DELAY").display, new Object[]{Integer.valueOf(GameClient.frameDelay)});
				} else {
					GameClient.statusText = Symbol.intern("SYNCHRONIZING...").display;
				}

				if(advance) {
					++syncBuffer[0];
					GameClient.queueCommand(3, syncBuffer, -1);
					// At half the limit, the host's frame delay is the larger of the roster rating
					// and the average half round trip. For example, a total of 80 at count 5 gives
					// 80 / 8 + 0.5, which truncates to 10.
					if(syncBuffer[0] == GameClient.settingPingLimit / 2 && GameClient.localPlayer.index == 0) {
						int selected = SceneController.roster.index;
						GameClient.setFrameDelay(Math.max(selected > 0 ? Integer.parseInt(SceneController.roster.entries[selected].rating) : 0,
								(int)(syncDelayTotal / (2.0F * (syncBuffer[0] - 1)) + 0.5F)));
					} else if(syncBuffer[0] == GameClient.settingPingLimit) {
						if(GameClient.localPlayer.index == 0) {
							GameClient.syncedDelay = GameClient.frameDelay;
						}

						GameClient.startGameSession();
						Layout.overlayFlags = 1;
						GameClient.statusText = null;
					}
				}
			}

			skipTick = false;
		} else {
			if(GameClient.gameState == 2) {
				// Packs the state: byte 0 is player 0 health, byte 1 its rounds, byte 2 player 1
				// health and byte 3 its rounds. Health below 0 is sent as 0. For example, 73, 1,
				// 40 and 0 give 0x00280149.
				int rounds = players[0].roundsWon << 8;
				int packed = (int)(players[0].health < 0.0F ? 0.0F : players[0].health) << 0 | rounds;
				int withRounds = players[1].roundsWon << 24 | packed;
				GameClient.syncValue = (int)(players[1].health < 0.0F ? 0.0F : players[1].health) << 16 | withRounds;
			}

			if(Battle.fadeSpeed != 0.0F) {
				if(Battle.fadeLevel > 0.5F && Battle.mode == 1041
						&& ((Battle.profile.specialOpponent > 0 || players[SceneController.remoteIndex].tier >= levelTable.length - 1) && Battle.winnerIndex == SceneController.localIndex || Battle.winnerIndex == SceneController.remoteIndex)) {
					if(Battle.winnerIndex == SceneController.localIndex) {
						int defeated = players[Battle.winnerIndex ^ 1].fighterId;
						int defeatedTier = players[Battle.winnerIndex ^ 1].tier;
						if(Battle.profile.level >= unlockLevels[defeated] && !isUnlocked(defeated)) {
							unlockedFlags[defeated] = 1;
							SceneController.statusMessage = String.format(localize("%s Unlocked!", unlockNames[defeated]), characterDisplayNames[defeated]).toUpperCase();
							SceneController.statusTimer = 28;
							SceneController.refreshUi();
						} else {
							SceneController.statusMessage = "";
						}

						if(defeated == 8) {
							recordStat((PlayerState) null, 1, defeatedTier);
						}

						if(defeatedTier > 0 && bestRounds[defeated] < defeatedTier) {
							bestRounds[defeated] = defeatedTier;
						}

						Battle.profile.streak = 0;
						saveProgress();
					}

					SceneController.goScene(SceneController.timeoutFlag ? 5 : 21);
					return;
				}

				if(Battle.fadeLevel > 0.5F && GameClient.gameState > 0 && GameClient.gameMode == 1 && Battle.winnerIndex >= 0) {
					if(GameClient.gameState == 1) {
						byte[] input = GameClient.getRemoteInput();
						if(input[0] != 4 && input[0] != 5) {
							return;
						}

						GameClient.remotePlayer.readyFlag = 0;
						GameClient.session.result = 0;
						SceneController.beginSession(GameClient.session, false);
						SceneController.goScene(22);
						++Battle.onlineMatches;
					}

					return;
				}

				if(Battle.fadeLevel > 0.5F && Battle.mode == 10 && Battle.winnerIndex >= 0) {
					GameClient.localPlayer.readyFlag = 0;
					GameClient.remotePlayer.readyFlag = 0;
					GameClient.session.result = 0;
					SceneController.beginSession(GameClient.session, false);
					SceneController.goScene(22);
					return;
				}

				Battle.fadeLevel += Battle.fadeSpeed;
				if(Battle.fadeLevel < 0.0F) {
					Battle.fadeLevel = 0.0F;
					Battle.fadeSpeed = 0.0F;
				} else if(Battle.fadeLevel > 1.0F) {
					if(GameClient.gameState == 1) {
						if(GameClient.getRemoteInput()[0] != 4) {
							return;
						}

						int outcome;
						if(Battle.winnerIndex == 2) {
							outcome = 3;
						} else if(Battle.winnerIndex == GameClient.localPlayer.index) {
							outcome = 1;
						} else if(Battle.winnerIndex == GameClient.remotePlayer.index) {
							outcome = 2;
						} else {
							outcome = 4;
						}

						SceneController.opponentName = GameClient.remotePlayer.name;
						GameClient.sendResult(outcome, players[GameClient.localPlayer.index].score);
						GameClient.session.result = outcome;
						SceneController.beginSession(GameClient.session, false);
					}

					// The exit happens once the fade passes 1.5 and was requested, or once it
					// passes 100.
					if((Battle.fadeRequested || Battle.fadeLevel > 100.0F) && Battle.fadeLevel > 1.5F) {
						Battle.fadeRequested = false;
						boolean newMatch;
						if((Battle.mode & 0x100) != 0) {
							if((Battle.mode & 0x1000) == 0 || Battle.winnerIndex >= 0) {
								SceneController.goScene(1);
							} else {
								newMatch = false;
								resetMatch(newMatch);
							}
						} else if((Battle.mode & 0x1000) != 0) {
							if(Battle.winnerIndex >= 0) {
								SceneController.goScene(SceneController.nextScreen);
							} else {
								newMatch = false;
								resetMatch(newMatch);
							}
						} else {
							if((Battle.mode & 0x10) != 0 && Battle.winnerIndex >= 0) {
								++Battle.tutorialCount;
								if(SceneController.timeoutFlag) {
									SceneController.goScene(players[Battle.winnerIndex].fighterId == 8 ? 6 : 5);
									return;
								}

								SceneController.timeoutFlag = false;
								int scene;
								if(Battle.mode == 1041) {
									if(Battle.winnerIndex == SceneController.localIndex) {
										Battle.profile.savedHealth = (int)players[SceneController.localIndex].health;
										scene = 24;
									} else {
										Battle.profile.reset();
										scene = 18;
									}
								} else if(Battle.winnerIndex < 2) {
									scene = 4;
								} else {
									scene = 18;
								}

								SceneController.goScene(scene);
								return;
							}

							if((Battle.mode & 2) != 0 && Battle.winnerIndex >= 0) {
								int scene;
								if(Battle.mode == 1030) {
									scene = 24;
								} else {
									if(Battle.mode == 6) {
										SceneController.goScene(Battle.winnerIndex < 2 ? 4 : 11);
										return;
									}

									scene = Battle.winnerIndex < 2 && (Battle.mode & 0x1000) == 0 ? 4 : 28;
								}

								SceneController.goScene(scene);
								return;
							}

							if(Battle.mode == 512) {
								Battle.unlockBits |= 1 << SceneController.selectedSlot;
								Battle.tutorialCount = Math.max(Battle.tutorialCount, 3);
								SceneController.goScene(19);
								recordStat((PlayerState) null, 13, SceneController.selectedSlot);
								SceneController.clearEvents();
							} else if(Battle.mode == 24576) {
								SceneController.goScene(SceneController.timeoutFlag ? 18 : 28);
							} else {
								if(Battle.winnerIndex >= 0) {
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

			if(!(Battle.fadeSpeed > 0.0F)) {
				spriteCount = 0;
				attackerTrack.parts[0].drawn = 0;
				defenderTrack.parts[0].drawn = 0;
				float step = timeScale;
				backdropOffsetY = Battle.shakeAmount > 0 && shakeEnabled ? -Battle.shakeAmount : 0.0F;
				// The side with the larger attackFlags + grabState*256 is drawn in front. On a tie
				// the previous order is kept.
				attackerTrack.drawPriority = attackerTrack.attackFlags + (attackerTrack.grabState << 8);
				defenderTrack.drawPriority = defenderTrack.attackFlags + (defenderTrack.grabState << 8);
				if(attackerTrack.drawPriority > defenderTrack.drawPriority) {
					Battle.frontIndex = 0;
					Battle.backIndex = 1;
					attackerTrack.parts[0].depth = 400;
					defenderTrack.parts[0].depth = 300;
				} else if(attackerTrack.drawPriority < defenderTrack.drawPriority) {
					Battle.frontIndex = 1;
					Battle.backIndex = 0;
					attackerTrack.parts[0].depth = 300;
					defenderTrack.parts[0].depth = 400;
				}

				int front = Battle.frontIndex;
				int back = Battle.backIndex;
				Node first = players[0].parts[0];
				Node second = players[1].parts[0];
				switch(Battle.camFocus) {
				case 0:
					Battle.camTargetX = (first.posX + second.posX - 240.0F) / 2.0F;
					Battle.camTargetY = 202.0F - (first.posY + second.posY) / 2.0F - 160.0F;
					break;
				case 1:
					Battle.camTargetX = first.posX - 120.0F;
					Battle.camTargetY = 202.0F - first.posY - 160.0F;
					break;
				case 2:
					Battle.camTargetX = second.posX - 120.0F;
					Battle.camTargetY = 202.0F - second.posY - 160.0F;
					break;
				default:
					break;
				}

				// The camera target stays within 0..272 horizontally and 0..32 vertically.
				if(Battle.camTargetX < 0.0F) {
					Battle.camTargetX = 0.0F;
				} else if(Battle.camTargetX > 272.0F) {
					Battle.camTargetX = 272.0F;
				}

				if(Battle.camTargetY < 0.0F) {
					Battle.camTargetY = 0.0F;
				} else if(Battle.camTargetY > 32.0F) {
					Battle.camTargetY = 32.0F;
				}

				if(Battle.camFocus == 0) {
					// The view pulls back once the fighters are more than 170 apart, for example
					// 255 apart gives 0.5.
					Battle.camZoom = Math.max(0.0F, Math.abs(first.posX - second.posX) / 170.0F - 1.0F);
				} else {
					Battle.camZoom = 0.0F;
				}

				Battle.camX = lerp(Battle.camX, Battle.camTargetX, 0.4F);
				Battle.camY = lerp(Battle.camY, Battle.camTargetY, 0.4F);
				Battle.camPullback = Battle.camFocus < 3 ? lerp(Battle.camPullback, Battle.camZoom, 0.25F) : Battle.camPullback;
				float camPosX = Battle.camX - 256.0F + 120.0F;
				float camPosY = 16.0F - ((Battle.camY - 32.0F) * Math.max(0.0F, 1.0F - Battle.camPullback * 1.5F) + 32.0F);
				float camPosZ = -viewScale * (1.0F + 0.6F * Battle.camPullback);
				Renderer.spriteSizes[0][0] = camPosX;
				Renderer.spriteSizes[0][1] = camPosY;
				Renderer.spriteSizes[0][2] = camPosZ;
				// When the intro script finishes, both fighters become active (state 1).
				if(Battle.introSprite != null && Battle.introSprite.script == null) {
					attackerTrack.state = 1;
					defenderTrack.state = 1;
					Battle.introSprite = null;
					Sprite.resetSprite(5, (float[])null);
					Sprite.reuseSprite(5, "T1=1 ( T1-0.05 SetAlpha(#1) Q)20 ..,");
					if(Battle.mode == 24576) {
						SceneController.queueEvent(1);
					}

					if(recordEnabled) {
						Renderer.replayMarker = 0;
					}
				}

				Layout.update();
				updateCamera();

				// AI and Combat.update run for both sides before any script runs, so both
				// decisions see the same positions from the previous tick.
				for(int i = 0; i < 2; ++i) {
					attackerTrack = players[i];
					defenderTrack = players[i ^ 1];
					if(attackerTrack.state == 1) {
						AiBehavior.runBehaviorTick(attackerTrack, defenderTrack);
					}

					Combat.update();
				}

				// Both players are stepped front fighter first, using the order fixed above. front
				// and back are toggled after each pass, so the second pass handles the other
				// fighter.
				for(int i = 0; i < 2; ++i) {
					attackerTrack = players[front];
					defenderTrack = players[back];
					front ^= 1;
					back ^= 1;
					if(attackerTrack.parts[0].freeze <= 0.0F) {
						attackerTrack.parts[0].freeze = 0.0F;
					}

					for(int k = 1; k <= 10; ++k) {
						// Slots are visited 1..9 and then 0 (k % 10), so projectiles and effects
						// run their scripts before the body does in the same tick.
						Node part = attackerTrack.parts[k % 10];
						backdropOffsetX = part.shakeTimer > 0.0F && shakeEnabled ? depthStep : 0.0F;
						if(part.script != null) {
							part.drawn = 0;
							boolean frozen;
							if((defenderTrack.effectFlags & 0x2000) != 0) {
								frozen = true;
							} else if(part.freeze > 0.0F) {
								part.freeze -= step;
								frozen = true;
							} else {
								ScriptEngine.runSprite(part);
								frozen = false;
							}

							if(frozen || part.drawn == 0 && part.slot == 0) {
								drawSpriteBatch(part.effects);
								if(attackerTrack.trailCapacity > 0 && part.slot == attackerTrack.trailPart) {
									drawAfterImages(attackerTrack);
								}
							}

							if(part.shakeTimer > 0.0F) {
								part.shakeTimer -= step;
							}
						} else {
							part.effects.count = 0;
						}
					}

					if(attackerTrack.canAct && attackerTrack.stunMeter > 0.0F) {
						attackerTrack.stunMeter -= guardRecovery;
						if(attackerTrack.stunMeter <= 0.0F) {
							attackerTrack.stunMeter = 0.0F;
						}
					}

					if(attackerTrack.canAct || attackerTrack.attackFlags > 0) {
						if(attackerTrack.regenDelay > 0) {
							--attackerTrack.regenDelay;
						} else if(attackerTrack.healthTrail > attackerTrack.health) {
							PlayerState track = attackerTrack;
							// Lost health below the trail regenerates, 8 times faster while
							// attacking.
							track.health += (attackerTrack.attackFlags > 0 ? 0.4F : 0.05F) * attackerTrack.stats.energyRate;
						}

						if(attackerTrack.tier == 1 || attackerTrack.tier > 2) {
							adjustEnergy(attackerTrack, 0.5F);
						}
					}

					if((attackerTrack.effectFlags & 0x800) != 0 || attackerTrack.powerMode == 1) {
						if(attackerTrack.canAct || attackerTrack.attackFlags >= 0) {
							// This band uses eighths of missing health, unlike the tenths in
							// applyHit.
							int band = (int)Math.floor((100.0F - attackerTrack.health) * 8.0F / 100.0F);
							float baseDrain = 0.15F * attackerTrack.stats.energyRate;
							float[] scales = furyScale;
							if(band < 10) {
								if(band < 0) {
									band = 0;
								}
							} else {
								band = 9;
							}

							float drain = baseDrain * scales[band];
							if(attackerTrack.powerMode == 1) {
								drain *= attackerTrack.health < 20.0F ? 0.5F : 0.0F;
							}

							if(attackerTrack.attackFlags == 0) {
								drain *= 0.65F;
							}

							if(attackerTrack.tier > 0 && attackerTrack.controller != 0) {
								drain *= 0.35F + attackerTrack.tier * 0.05F;
							}

							if(defenderTrack.powerMode == 2) {
								drain *= 0.2F;
							}

							if(drain > 0.0F && defenderTrack.lastChanceState == 0) {
								// Negative damage heals this fighter through applyHit, unless its
								// opponent is in last chance.
								applyHit(defenderTrack, attackerTrack, defenderTrack.parts[0], -drain, 0);
							}

							attackerTrack.healthTrail = attackerTrack.health;
						}
					}

					if((attackerTrack.effectFlags & 0x1dc05) != 0 && attackerTrack.tier < 2) {
						if((attackerTrack.effectFlags & 0x804) != 0) {
							attackerTrack.energy -= attackerTrack.energyDrainRate;
							attackerTrack.energyShown = attackerTrack.energy;
							if(attackerTrack.energy < 0.0F) {
								attackerTrack.energy = 0.0F;
							}
						} else {
							attackerTrack.energyShown -= attackerTrack.energyDrainRate;
						}

						if(attackerTrack.energyShown < 0.0F) {
							attackerTrack.energyShown = 0.0F;
							setFlag(attackerTrack, 121861, false);
						}
					} else {
						PlayerState track = attackerTrack;
						float shown = track.energyShown;
						float gap = attackerTrack.energy - attackerTrack.energyShown;
						// The displayed energy moves toward the real value by at most 1 per tick.
						if(!(Math.abs(gap) < 1.0F)) {
							gap = Game.sign(gap);
						}

						track.energyShown = gap + shown;
					}

					if(attackerTrack.inputTimer > 0) {
						--attackerTrack.inputTimer;
						if(attackerTrack.inputTimer == 0) {
							attackerTrack.inputCode = 0;
						}
					}

					++attackerTrack.ticks;
					if(attackerTrack.voiceCooldown > 0.0F) {
						attackerTrack.voiceCooldown -= step;
					}

					if(attackerTrack.parts[0].freeze == 0.0F) {
						++attackerTrack.frame;
						// A freezeTimer of 255 never counts down. It holds until an action change
						// resets it.
						if(attackerTrack.freezeTimer > 0.0F && attackerTrack.freezeTimer < 255.0F) {
							attackerTrack.freezeTimer -= step;
							if(attackerTrack.freezeTimer <= 0.0F) {
								attackerTrack.freezeTimer = 0.0F;
								attackerTrack.freezePriority = 0;
							}
						}

						if(attackerTrack.highGuardTimer > 0.0F) {
							attackerTrack.highGuardTimer -= step;
						}

						if(attackerTrack.lowGuardTimer > 0.0F) {
							attackerTrack.lowGuardTimer -= step;
						}

						if(attackerTrack.statusTimer > 0.0F) {
							attackerTrack.statusTimer -= step;
							if(attackerTrack.statusTimer <= 0.0F) {
								playStatusFlash(defenderTrack, statusFlash);
							}
						}

						if(attackerTrack.actionTimer > 0.0F) {
							attackerTrack.actionTimer -= step;
						}

						if(attackerTrack.recoveryA > 0.0F) {
							attackerTrack.recoveryA -= step;
						} else if(attackerTrack.recoveryB > 0.0F) {
							attackerTrack.recoveryB -= step;
						}

						if(attackerTrack.launchTimer > 0.0F) {
							attackerTrack.launchTimer -= step;
							if(attackerTrack.launchTimer <= 0.0F) {
								if(defenderTrack.counterGate >= -1) {
									// When the launch timer ends, the defender's damage scale
									// decays once, unless its counterGate is already below -1.
									defenderTrack.damageScale *= comboDecayMul;
									if(Battle.tutorialStep == 3) {
										SceneController.queueEvent(4);
									}
								}

								defenderTrack.counterGate = -2;
								attackerTrack.parts[0].vars[5] = 2.0F;
							}
						}

						if(attackerTrack.recoverTimer > 0.0F) {
							attackerTrack.recoverTimer -= step;
							if(attackerTrack.recoverTimer <= 0.0F) {
								resetAfterRound(attackerTrack, defenderTrack);
							}
						}

						if(attackerTrack.dashTimer > 0) {
							--attackerTrack.dashTimer;
						}

						if(attackerTrack.aiTimer > 1.0F) {
							attackerTrack.aiTimer -= step;
						}

						if(attackerTrack.soundTimer > 0.0F) {
							attackerTrack.soundTimer -= step;
							if(attackerTrack.soundTimer <= 0.0F) {
								setCurrentIndex(attackerTrack.pendingSound);
								attackerTrack.soundTimer = 0.0F;
							}
						}

						if(attackerTrack.linkState > 0) {
							--attackerTrack.linkState;
						}

						if(attackerTrack.healTicks > 0) {
							--attackerTrack.healTicks;
							attackerTrack.health = Math.min(100.0F, attackerTrack.health + 1.0F);
							attackerTrack.healthTrail = attackerTrack.health;
							attackerTrack.healthShown = attackerTrack.health;
						}

						switch(attackerTrack.tintMode) {
						case 1:
							attackerTrack.tint[3] += attackerTrack.tintSpeed;
							if(attackerTrack.tintSpeed < 0.0F && attackerTrack.tint[3] < attackerTrack.tintTarget) {
								attackerTrack.tint[3] = attackerTrack.tintTarget;
								attackerTrack.tintSpeed = 0.0F;
								attackerTrack.tintMode = 0;
								break;
							}

							if(attackerTrack.tintSpeed > 0.0F && attackerTrack.tint[3] > attackerTrack.tintTarget) {
								attackerTrack.tint[3] = attackerTrack.tintTarget;
								attackerTrack.tintSpeed = 0.0F;
							}
							break;
						case 2:
							attackerTrack.tint[3] = pulse(attackerTrack.tintSpeed) * 0.75F;
							if(attackerTrack.tintTimer < 255.0F) {
								attackerTrack.tintTimer -= timeScale;
								if(attackerTrack.tintTimer < 0.0F) {
									attackerTrack.tintMode = 0;
									attackerTrack.tintTimer = 0.0F;
									attackerTrack.tint[3] = 0.0F;
								}
							}
							break;
						default:
							break;
						}
					}
				}

				drawSpriteBatch((attackerTrack = players[Battle.frontIndex]).effects);
				drawSpriteBatch((attackerTrack = players[Battle.backIndex]).effects);

				for(int i = 0; i < 2; ++i) {
					attackerTrack = players[i];
					defenderTrack = players[i ^ 1];
					separateFighters(attackerTrack.parts[0], defenderTrack.parts[0], 0.0F);
				}

				// Attack overlap is found for both sides before either hit is resolved, so a trade
				// is detected from the same positions and neither side's reaction cancels the
				// other's hit.
				for(int i = 0; i < 2; ++i) {
					attackerTrack = players[i];
					defenderTrack = players[i ^ 1];
					attackerTrack.activeHit = findOverlappingAttack(attackerTrack, defenderTrack);
				}

				for(int i = 0; i < 2; ++i) {
					attackerTrack = players[i];
					defenderTrack = players[i ^ 1];
					if(attackerTrack.parts[0].freeze == 0.0F) {
						resolveCounters();
					}
				}

				// koMask collects one bit per knocked-out side (bit 0 is player 0, bit 1 is player
				// 1). A value of 3 means both went down on this tick.
				int side = 0;
				int koMask = 0;
				while(side < 2) {
					attackerTrack = players[side];
					defenderTrack = players[side ^ 1];
					PlayerState attacker = attackerTrack;
					PlayerState defender = defenderTrack;
					Node hit = attacker.activeHit;
					if(hit != null && hit.hit.state == 1 && attacker.parts[0].freeze == 0.0F) {
						if(hit.hit.isCounter) {
							Layout.spawnPopup(Symbol.intern(String.format(Symbol.intern("Counter +%%%d").display, Integer.valueOf((int) hit.hit.counterBonus))),
									attacker.side == 1, 1);
							if(Battle.cameraTarget == null && hit.finisherLevel < 5) {
								Layout.drawMeter(-0.125F);
							}

							attacker.counterScale *= (100.0F + attacker.stats.counterBonus + hit.hit.counterBonus) / 100.0F;
							attacker.counterGate = -2;
							attacker.counterCharges = 3;
							++attacker.counterHits;
							GameLoader.setCurrentIndex(1200);
						}

						applyHit(attacker, defender, hit, hit.hit.damage, 0);
						if(attacker.roundsWon > defender.roundsWon && defender.health < 25.0F && attacker.health > 50.0F) {
							defender.awardFlags |= 0x1000;
						} else if(attacker.roundsWon <= defender.roundsWon && defender.health < 20.0F && attacker.health > 70.0F) {
							defender.awardFlags |= 0x1000;
						}

						AiBehavior.checkComboHit(defender, 61);
					}

					int knockedOut;
					if(defender.state != 2 && defender.state != 3) {
						if(defender.health >= 0.0F) {
							knockedOut = 0;
						} else {
							Node finisher = defender.lastHit.target;
							if(Battle.replayMode > 0 && finisher.finisherLevel != 5) {
								defender.health = 100.0F;
								defender.healthTrail = 100.0F;
								defender.regenDelay = 0;
								knockedOut = 0;
							} else if(defender.lastChanceState == 0 && (defender.health >= lastChanceHp || defender.lastChanceUsed)) {
								defender.health = 0.0F;
								defender.healthTrail = 0.0F;
								if(!defender.lastChanceUsed) {
									Layout.spawnPopup(Symbol.intern("LAST CHANCE"), defender.side == 1, 2);
									GameLoader.setCurrentIndex(1204);
									markHitFlags(attackerTrack, attackerTrack.parts[0], 25.0F, true);
									markHitFlags(defenderTrack, defenderTrack.parts[0], 25.0F, true);
									runScript("SetColor(80000000) ( Z250 Rect() Q)25 .  ", -1);
									defender.lastChanceState = 1;
								} else {
									defender.lastChanceState = 2;
								}

								knockedOut = 0;
							} else if(!defender.lastChanceUsed && defender.lastChanceState != 1) {
								if(attacker.finisherType > 0) {
									finisher.finisherLevel = attacker.finisherType;
								} else if((defender.effectFlags & 0x200) != 0) {
									finisher.finisherLevel = 1;
								}

								defender.health = -1.0F;
								defender.healthTrail = 0.0F;
								int flags = finisher.hit.flags;
								int strength = flags & 0xf;
								if((flags & 0x30) == 0 && strength > 2 && Battle.finishersEnabled && (finisher.finisherLevel > 0 || defender.lastHit.isCounter && attacker.energy >= attacker.maxEnergy)
										&& (GameClient.gameState == 0 || finisher.finisherLevel == 5) && (attacker.roundsWon >= Battle.exp || finisher.finisherLevel == 5)) {
									if(defender.state < 4) {
										defender.nextAction = 8;
										defender.state = 4;
									}

									setCurrentIndex(18);
									attacker.score += 6 / (Battle.exp + 1);
								} else if(defender.action == 64) {
									defender.nextAction = 0;
								} else if(defender.action == 54 || defender.nextAction == 54) {
									if(strength < 3 && defender.parts[0].posY == 10.0F) {
										defender.nextAction = 67;
									} else if(defender.parts[0].posY > 10.0F) {
										defender.nextAction = 55;
									}
								}

								if(defender.fighterId == 8 && defender.controller == 1 && (Battle.mode == 17 && attacker.roundsWon == Battle.exp
										|| Battle.mode == 1041 && Battle.profile.level == (levelTable.length - 1) * 200)) {
									setCurrentIndex(18);
									defender.nextAction = 40;
									defender.state = 3;
									Battle.paused = true;
									Battle.challengeActive = false;
									Battle.slowTimer = 0;
									SceneController.timeoutFlag = true;
									GameLoader.stopChannel();
									Battle.winnerIndex = attacker.side;
									runScript(" ( ( Z250 SetColor(FF0000FF) Rect() Q)2 ( Z250 SetColor(FFFFFFFF) Rect() Q)2 )24 SetBgShader(neg) (Q)600 .  ",
											-1);
									if(Battle.netFlag != 0) {
										GameClient.localPlayer.searchState = 1;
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
										Layout.spawnPopup(Symbol.intern("What a Comeback!"), attacker.side == 1, 3);
									}

									knockedOut = 1 << defender.side;
								}
							} else {
								defender.health = 0.0F;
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

					int finisherLevel = loser.lastHit.target.finisherLevel;
					boolean decisive;
					if(koMask == 3 && loser.roundsWon == Battle.exp || winner.roundsWon == Battle.exp) {
						decisive = true;
					} else {
						decisive = false;
					}

					if(decisive) {
						Battle.winnerIndex = winner != null ? winner.side : 2;
						if(recordEnabled) {
							Renderer.replayMarker = 4;
						}
					}

					if(finisherLevel > 0) {
						int colorIndex = (finisherLevel - 1) / 2;
						// finisherLevel 1..5 picks line finisherLevel - 1, with colour 0 for
						// levels 1 and 2, 1 for levels 3 and 4, and 2 for level 5.
						String[] lines = roundLines[winner.fighterId];
						finisherLevel--;
						startRoundIntro(colorIndex, lines[finisherLevel], koMask == 3 ? null : winner, loser, decisive);
						// For example, an exp of 1 gives 4 points.
						winner.score += 8 / (Battle.exp + 1);
						addRage(winner, (float) (colorIndex + 2));
						if(loser.state < 3) {
							setCurrentIndex(13);
						}

						recordStat(winner, 9, 1);
						if(Battle.tutorialStep < 10) {
							SceneController.queueEvent(4);
						}
					} else {
						startFinishSequence(koMask == 3 ? null : winner, loser, decisive);
						if(loser.state < 3) {
							setCurrentIndex(12);
						}
					}

					Battle.challengeActive = false;
					Battle.slowMotion = false;
					Battle.slowTimer = 0;
					if(winner.state < 3 && koMask == 3) {
						winner.state = 2;
					} else if(winner.state > 3) {
						winner.state = 3;
					}

					if(loser.state < 3) {
						loser.state = 2;
					} else {
						loser.state = 3;
					}
				}

				// Actions queued in nextAction during hit resolution only take effect here, after
				// both sides are resolved. The field is cleared even when it was 0 or negative.
				for(int i = 0; i < 2; ++i) {
					if((attackerTrack = players[i]).nextAction > 0) {
						changeAction(attackerTrack, attackerTrack.nextAction, true);
					}

					attackerTrack.nextAction = 0;
				}

				attackerTrack = players[0];
				defenderTrack = players[1];
				updateCounters();
				needsUpdate = false;
				++roundStep;
				if(Battle.mode == 512) {
					if(roundStep == 10) {
						if(AiBehavior.overrideEnabled && AiBehavior.overrideA != null) {
							AiBehavior.setScript(players[SceneController.localIndex], AiBehavior.overrideA);
							AiBehavior.setScript(players[SceneController.remoteIndex], AiBehavior.overrideB);
						} else {
							AiBehavior.startScript(SceneController.selectedSlot, 0);
						}
					}
				} else if(Battle.mode == 17) {
					if(roundStep == 80) {
						if(Battle.tutorialCount == (Renderer.layoutButtonsDone ? 5 : hintLimit) && Battle.netFlag == 0) {
							++Battle.tutorialCount;
							pendingIntro = true;
							SceneController.nextMenu = 0;
							showMessageBox(new StringBuilder(String.valueOf(Renderer.layoutButtonsDone ? Symbol.intern("DEAR SLASHER!\r").display
									: localize("KNOW YOUR MOVES!"))).append("\r")
									.append(localize("Let's check 'BASIC COMMANDS'\rto get really started!")).toString(), 1000,
									10);
						} else if(Battle.tutorialCount == 1 && Battle.netFlag == 0) {
							++Battle.tutorialCount;
							pendingIntro = true;
							showMessageBox(new StringBuilder(String.valueOf(String.format(localize("DEAR SLASHER!\rIt is best to customize your %s"),
									Renderer.controllerLabel))).append(localize("\rbefore delving into the heat of battle!")).toString(), 1000,
									Renderer.chatEnabled ? 26 : 12);
						} else {
							if(Battle.netFlag == 0) {
								checkTutorial();
							}

							if(Battle.netFlag != 0 && GameClient.lobby == null) {
								GameClient.localPlayer.searchState = 0;
								GameClient.startSearch();
							}
						}
					}
				} else if(Battle.mode == 1041 && roundStep == 5) {
					String story = null;
					switch(Battle.profile.level) {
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

					if(story == null && Battle.profile.opponentKind == 1 && Battle.profile.specialOpponent > 0) {
						story = localize("Young Slasher please listen to me!\r This creature is a &1SOUL EATER&5\r If you lose this match your soul will be lost &4FOREVER!!!&7|In other words: &1GAME OVER&7");
					} else if(story == null && Battle.profile.opponentKind == 2 && Battle.profile.specialOpponent > 0) {
						story = localize("Young Slasher, this is good news!\r This creature is a &7LIFE GIVER&5!\r If you win this match you may capture its life essence!!&7|In other words: &1CREDIT +1&7");
					}

					if(story != null) {
						Layout.showStory(story);
					}
				}

				if(Battle.slowTimer > 0) {
					++Battle.slowTimer;
					// slowTimer cycles from 1 to 54 and plays sound 22 at each wrap.
					if(Battle.slowTimer >= 55) {
						Battle.slowTimer = 1;
						setCurrentIndex(22);
					}
				}

				++SceneController.frameCounter;
				elapsedMs += 1L;
				return;
			}
		}
	}

	private static final void drawHitBoxes(PlayerState player) {
		for(int i = 0; i < 10; ++i) {
			Node part = player.parts[i];
			if(part.script != null) {
				for(int k = 0; k < part.hurtBoxCount; ++k) {
					// Hurt boxes are hidden while frozen or while the part's priority is at or
					// below the opponent's counterGate.
					if(!(player.freezeTimer > 0.0F) && !(part.hit.priority <= players[player.side ^ 1].counterGate)) {
						IntRect box = part.hurtBoxes[k];
						tempBounds.width = box.right - box.left;
						tempBounds.height = box.bottom - box.top;
						tempBounds.x = box.left - 256.0F + tempBounds.width * 0.5F;
						tempBounds.y = 96.0F - box.top - tempBounds.height * 0.5F + backdropOffset;
						drawSprite(0, tempBounds, -1.0F, null, GameLoader.colorVec(1.0F, 1.0F, 0.0F, 0.5F), 0, 0.0F);
					}
				}

				for(int k = 0; k < part.attackBoxCount; ++k) {
					IntRect box = part.attackBoxes[k];
					tempBounds.width = box.right - box.left;
					tempBounds.height = box.top - box.bottom;
					if(part.facing < 0) {
						tempBounds.x = part.posX - box.right - 256.0F + tempBounds.width * 0.5F;
					} else {
						tempBounds.x = part.posX + box.left - 256.0F + tempBounds.width * 0.5F;
					}

					Bounds bounds = tempBounds;
					float top = 96.0F - (192.0F - part.posY);
					bounds.y = box.top + top + backdropOffset;
					drawSprite(0, tempBounds, -1.0F, null, GameLoader.colorVec(1.0F, 0.0F, 0.0F, part.hit.flags > 0 ? 1.0F : 0.25F), 0, 0.0F);
				}
			}
		}

	}

	static final void adjustEnergy(PlayerState player, float amount) {
		float clamped = 0.0F;
		if(amount > 0.0F) {
			PlayerState opponent = players[player.side ^ 1];
			if(player.grabState != 0 || player.energyDrain != 0 || opponent.state != 1 || player.superActive
					|| player.energyLocked) {
				return;
			}

			// Gain rises as health drops, for example at health 40 the rate is multiplied by
			// 1.198. Grabs, drains, supers, locks or an inactive opponent block it.
			player.energy = player.stats.energyRate * (1.0F + (100.0F - player.health) * 0.0033F) * amount + player.energy;
			if(!(player.energy > player.maxEnergy)) {
				return;
			}

			clamped = player.maxEnergy;
		} else {
			player.energy += amount;
			if(!(player.energy < 0.0F)) {
				return;
			}

			// Energy falling below 0 becomes 0, or maxEnergy in energyMode 4.
			if(Battle.energyMode == 4) {
				clamped = player.maxEnergy;
			}
		}

		player.energy = clamped;
	}

	static final void playStatusFlash(PlayerState player, int kind) {
		recordStat(player, kind + 6, 1);
		String color = kind == 0 ? "FFc00000" : kind == 1 ? "FF0000c0" : "FF00c000";
		Battle.flashScript = runScript(
				"Z250 SetColor(" + color
						+ ") SetAlpha(1) SetBgShader(neg) ( Rect(0,0,320,240) SetAlpha(-0.04) Q)25 SetShader(0) :L1 Q If power(0) >>L1 SetColor(FFFFFFFF) SetBgShader(0) SetAlpha(1) ( Rect(0,0,320,240) SetAlpha(-0.02) Q)50  .  ",
				Battle.flashScript);
		players[player.side].color = players[player.side].baseColor;
		players[player.side ^ 1].color = 256;
	}

	static final void setFlag(PlayerState player, int flag, boolean on) {
		int dimmed = 512;
		Node body = player.parts[0];
		PlayerState opponent = players[player.side ^ 1];
		// The bits in 0x1dc05 are power effects: energy drains for tiers below 2, at 0.18 for 4096
		// and 0.15 otherwise.
		if((0x1dc05 & flag) != 0) {
			if(on) {
				player.effectFlags |= flag;
				body.vars[7] = 1.0F;
				if(player.tier < 2) {
					player.energyDrain = 1;
					player.energyShown = player.maxEnergy;
					player.energyDrainRate = flag == 4096 ? 0.18F : 0.15F;
				}

				player.finisherType = player.grabState;
			} else {
				player.effectFlags &= ~flag;
				player.energyDrain = 0;
				player.energyShown = 0.0F;
				body.vars[7] = 0.0F;
				player.finisherType = 0;
			}
		} else {
			if(on) {
				player.effectFlags |= flag;
			} else {
				player.effectFlags &= ~flag;
			}

			if(flag == 131072) {
				resetFrameState();

				for(int i = 0; i < layerCount; ++i) {
					activeLayers[i].shader = on ? 512 : 0;
				}

				player.color = on ? 512 : player.baseColor;
				opponent.color = !on ? opponent.baseColor : dimmed;
			} else if(flag == 8192) {
				resetFrameState();

				for(int i = 0; i < layerCount; ++i) {
					activeLayers[i].shader = on ? 256 : 0;
				}

				player.color = player.baseColor;
				opponent.color = on ? 256 : opponent.baseColor;
				if(player.fighterId == 6) {
					if(!on && opponent.health >= 0.0F) {
						Battle.allowRegen = true;
						Battle.paused = false;
						Battle.slowTimer = 0;
					} else if(on) {
						Battle.allowRegen = false;
						Battle.paused = true;
						GameLoader.stopChannel();
						Battle.slowTimer = 1;
					}
				}
			} else if(flag == 65536) {
				player.energyLocked = !on;
			} else if((flag & 0x3c0) != 0) {
				player.effectFlags &= ~0x3c0;
				if(on) {
					player.effectFlags |= flag;
				} else {
					player.effectFlags &= ~flag;
				}
			}
		}

		if((flag & 0x401) != 0 && !on) {
			player.tintMode = 0;
			player.tintSpeed = 0.0F;
		}

		if((flag & 0x1000) != 0) {
			// Effect 0x1000 enables an afterimage ring of 8.
			player.trailCapacity = on ? 8 : 0;
			player.trailHead = 0;
			player.trailLength = 0;
			player.trailPart = 0;
			player.trailSource = !on ? 0 : flag;
		}

	}

	public static final void drawScene() {
		GameClient.actionState = players[0].action + players[1].action * 7;
		if(GameLoader.platform.setVsync(false) <= 0) {
			Frame[] queue = spriteQueue;
			int count = spriteCount;
			int last;
			if(count >= 2 && count < queue.length) {
				// Sorted by descending order. Drawing runs from the end back to index 0, so the
				// highest order is drawn last.
				sort: while(true) {
					boolean swapped = false;

					for(int i = 1; i < count - 1; ++i) {
						Frame frame = queue[i];
						if(queue[i - 1].order < frame.order) {
							queue[i] = queue[i - 1];
							queue[i - 1] = frame;
							swapped = true;
						}
					}

					if(!swapped) {
						// a marked frame limits how far back the queue is drawn
						for(last = 0; last < count; ++last) {
							if(queue[last].marked) {
								queue[last].marked = false;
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

			for(; last >= 0; --last) {
				Frame frame = spriteQueue[last];
				if(frame != null) {
					// Texture -1 fills a rectangle. Other negative textures draw the quad with
					// texture -texture.
					if(frame.texture < 0) {
						if(frame.texture == -1) {
							fillRect((int)frame.x, (int)frame.y, (int)frame.width, (int)frame.height, frame.color);
						} else {
							drawQuadAt(-frame.texture, drawQuadCoords(frame.x, frame.y, frame.width, frame.height, 0), drawQuadCoords(frame.srcX, frame.srcY, frame.srcW, frame.srcH, 1), frame.color, frame.shader);
						}
					} else {
						Renderer.spareVector = frame.transform;
						drawSprite(frame.texture, drawQuadCoords(frame.x, frame.y + backdropOffset, frame.width, frame.height, 0), frame.depth, drawQuadCoords(frame.srcX, frame.srcY, frame.srcW, frame.srcH, 1), frame.color, frame.shader,
								frame.angle);
					}
				}
			}

			if((Battle.debugFlags & 1) != 0) {
				drawHitBoxes(players[0]);
				drawHitBoxes(players[1]);
			}

			Layout.draw();
			Sprite.drawRange(5, 9, skipTick);
			Sprite.drawRange(59, 63, skipTick);
			if(Battle.fadeSpeed != 0.0F) {
				float[] white = colorVec(1.0F, 1.0F, 1.0F, Battle.fadeLevel);
				fillRect(0.0F, 0.0F, 320.0F, 240.0F,
						Battle.mode != 1041 && Battle.winnerIndex < 0 || GameClient.gameState > 0 && GameClient.gameMode != 0 && Battle.winnerIndex >= 0 || Battle.mode == 10 && Battle.winnerIndex >= 0
						|| Battle.mode == 1041 && (Battle.profile.specialOpponent != 0 || Battle.winnerIndex == SceneController.remoteIndex || Battle.profile.level >= (levelTable.length - 1) * 200)
						? colorVec(0.0F, 0.0F, 0.0F, Battle.fadeLevel) : white);
			}

			if(Battle.mode == 32 && pendingIntro && !hideOverlay) {
				GameLoader.fillRect(0.0F, 0.0F, 320.0F, 240.0F, GameLoader.colorVec(0.0F, 0.0F, 0.0F, 0.6F));
			}

			if((Layout.overlayFlags & 2) != 0) {
				logMessage("mini");
				if(players[focusSide ^ 1].controller == 3) {
					// Recording holds 600 ticks at 60 per second, for example 240 written leaves
					// 6.0 seconds.
					float remaining = (600 - Renderer.replayWrite) / 60.0F;
					setStatusText(String.format(Symbol.intern("Recording:\r%.1fs").display, Float.valueOf(remaining)), rectFor(0.0F, 45.0F, 320.0F, 20.0F),
							null, 3, 1.0F);
					return;
				}

				if(players[focusSide ^ 1].controller == 4 && Battle.replayMode == 1) {
					float position = Renderer.replayRead / 60.0F;
					float length = Renderer.replayWrite / 60.0F;
					setStatusText(String.format(Symbol.intern("Replaying:\r%.1f/%.1fs").display, Float.valueOf(position), Float.valueOf(length)),
							rectFor(0.0F, 45.0F, 320.0F, 20.0F), null, 3, 1.0F);
					return;
				}
			}

			return;
		}
	}

	static final void showTimeOver() {
		Layout.drawMeter(-0.025F);
		Sprite.createSprite(60, 3);
		Battle.timeoutSprite = Sprite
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

	static final void readBlockList() {
		// Local single-player modes use the opponent's stage or stage 1. Other modes use the
		// 1-based selected stage, which is random when not set and clamped at the top.
		int stage = GameLoader.randomInt(0, Arena.stageTable.length - 1);
		if(Battle.mode != 16400 && Battle.mode != 10 && (Battle.mode & 0x1000) == 0 && GameClient.gameState <= 0 && Battle.mode != 32 && Battle.mode != 24576) {
			if((Battle.mode & 0x10) != 0 && SceneController.remoteIndex >= 0) {
				stage = stageForFighter[Battle.fighterIds[SceneController.remoteIndex]];
			} else if(Battle.mode == 512) {
				stage = 1;
			}
		} else {
			stage = Math.min(Arena.stageTable.length - 1, Battle.selectedStage - 1);
			if(stage < 0) {
				stage = GameLoader.randomInt(0, Arena.stageTable.length - 1);
			}
		}

		Arena.stageLayers = Arena.stageTable[stage];
		// Only source rectangles are copied. Positions are refreshed each tick in updateCounters.
		Arena.activeLayers = new Frame[Arena.layerCount = Arena.layerCounts[stage]];

		for(int i = 0; i < Arena.layerCount; ++i) {
			Frame layer = new Frame();
			Frame source = Arena.stageLayers[i];
			layer.srcX = source.srcX;
			layer.srcY = source.srcY;
			layer.srcW = source.srcW;
			layer.srcH = source.srcH;
			Arena.activeLayers[i] = layer;
		}

	}

	/**
	 * Resolves the hit found for attackerTrack against defenderTrack. It clears the defender's
	 * queued action first, and a later step of this method may set it again.
	 */
	private static void resolveCounters() {
		defenderTrack.nextAction = 0;
		Node counter = attackerTrack.activeHit;
		if(counter != null) {
			counter.hit.isCounter = false;
			Node defNode = defenderTrack.parts[0];
			// A target slot above 0 means the attack met one of the defender's projectiles, not
			// the body. That case is only a clash: it applies no damage.
			if(counter.hit.target.slot > 0) {
				// attack met a projectile
				Node target = counter.hit.target;
				// A clash needs a projectile with a saved script. Its vars[11] must be 1, or it
				// must be 0 and the attacking part must not be the body.
				if(target.savedPc > 0
						&& (target.vars[11] == 1.0F
								|| target.vars[11] == 0.0F
										&& counter.slot > 0)) {
					float carry = 0.0F;
					// A projectile with priority 1 or more also cancels the attacking part, and
					// that part resumes its saved script. The part's vars[11] is carried so the
					// clash effect below can still fire.
					if(target.hit.priority >= 1.0F) {
						counter.hit.state = 2;
						if(counter.savedPc > 0) {
							counter.scriptPc = counter.savedPc;
							counter.script = counter.savedScript;
							counter.loopCounters[0] = -1;
							counter.loopTimers[0] = -1.0F;
							counter.waitFrames = 0;
							counter.savedPc = -1;
							carry = counter.vars[11];
						}
					}

					target.scriptPc = target.savedPc;
					target.script = target.savedScript;
					target.loopCounters[0] = -1;
					target.loopTimers[0] = -1.0F;
					target.waitFrames = 0;
					target.savedPc = -1;
					if(target.vars[11] == 1.0F || carry > 0.0F) {
						// Both parts freeze for twice the bounce. For example, a hit stop of 3
						// gives a bounce of 4, a shake of 4 and a freeze of 8.
						int bounce = (int) (counter.hit.hitStop + 1.0F);
						float spark = bounce * 2;
						spawnHitSpark(attackerTrack.hitPoint.x,
								attackerTrack.hitPoint.y, 0, counter.facing);
						markHitFlags(attackerTrack,
								counter, spark, false);
						markHitFlags(defenderTrack,
								target, spark, false);
						attackerTrack.parts[0].shakeTimer = bounce;
						defenderTrack.parts[0].shakeTimer = bounce;
						target.hit.priority = 0.0F;
						setCurrentIndex(6);
					}
				}
			} else if((!(defenderTrack.freezeTimer > 0.0F)
					|| attackerTrack.freezeTimer != 0.0F
							&& attackerTrack.freezePriority > defenderTrack.freezePriority)
					&& (counter.hit.height != 1 || !(defenderTrack.highGuardTimer > 0.0F))
					&& (counter.hit.height != 2
							|| !(defenderTrack.lowGuardTimer > 0.0F))) {
				// The low nibble of hit.flags is the attack strength. It is compared against the
				// defender body's own strength, and the same nibble picks the spark and sound
				// below.
				int strength = counter.hit.flags & 0xf;
				float hitStop;
				if(counter.hit.hitStop < 255.0F) {
					hitStop = counter.hit.hitStop;
				} else {
					hitStop = 0.0F;
				}

				attackerTrack.hitsThisAction++;
				if((attackerTrack.effectFlags & 0x400) != 0) {
					attackerTrack.trailFrames = 3;
				}

				// The hit only lands if it is a projectile with vars[11] of 0 or at least as
				// strong as the defender's current move. It must also beat the attacker's
				// counterGate: the defender's priority has to be above it.
				if((counter.slot > 0 && counter.vars[11] == 0.0F
						|| strength >= (defNode.hit.flags & 0xf))
						&& defNode.hit.priority > attackerTrack.counterGate) {
					// carryDmg is derived from the attack priority, for example priority 4 gives
					// floor(5.0) = 5 and priority 3 gives floor(3.75) = 3.
					float carryDmg = (float) Math.floor(
							counter.hit.priority * 5.0F / 4.0F);
					float baseDmg = counter.hit.damage;
					float minDmg;
					if((attackerTrack.attackFlags & 8) > 0) {
						minDmg = Math.min(chipCap, chipScale * baseDmg);
					} else {
						minDmg = 0.0F;
					}

					int defOutcome;
					// defOutcome 0 means no guard applies. The guard is forced off by effect bits
					// 0x201, or by chip damage that would push health below lastChanceHp. Hit flag
					// 0x40 or an unguardable hit also forces it off.
					if((defenderTrack.effectFlags & 0x201) == 0) {
						if(minDmg > 0.0F && defenderTrack.lastChanceState > 1
								|| defenderTrack.health - minDmg < lastChanceHp
								|| (counter.hit.flags & 0x40) != 0
								|| counter.hit.unguardable) {
							defOutcome = 0;
						} else if(!defenderTrack.canAct
								&& defenderTrack.action != 59
								&& (defenderTrack.action != 9
										|| defNode.vars[5] == 0.0F)
								|| defNode.posY != 10.0F) {
							defOutcome = defenderTrack.guardState;
						} else {
							if(Combat.findTarget(defenderTrack,
									attackerTrack, true) != null) {
								changeAction(defenderTrack, 59,
										defenderTrack.guardState == 0);
								defNode.facing = -attackerTrack.parts[0].facing;
								if(defenderTrack.keys[8]) {
									defenderTrack.guardState = 2;
								} else {
									defenderTrack.guardState = 1;
								}
							}

							defOutcome = defenderTrack.guardState;
						}
					} else {
						defOutcome = 0;
					}

					float blockDist = 0.0F;
					int blockType;
					// The timing test is skipped, and the block is given as type 1, only when the
					// defender is the focus side, can act, and has autoBlock or an AI mode of 5 or
					// 6.
					if(!autoBlock && defenderTrack.aiController.mode != 5
							&& defenderTrack.aiController.mode != 6
							|| defenderTrack.side != focusSide
							|| !defenderTrack.canAct) {
						// blockType comes from frames since vars[15] was stored. For example, with
						// a window of 6: 5 frames gives 1, 8 gives 2, 12 gives 3, and 15 or more
						// gives 0.
						int timingDelta = (int) (defenderTrack.frame - defNode.vars[15]);
						if(defenderTrack.action == 9) {
							if(timingDelta <= blockFrameWindow) {
								blockType = 1;
							} else if(timingDelta < blockFrameWindow * 1.5F) {
								blockType = 2;
							} else if(timingDelta < blockFrameWindow * 2.5F) {
								blockType = 3;
							} else {
								blockType = 0;
							}
						} else {
							blockType = 0;
						}

						// Aspect 112 turns any successful timing into the best block type.
						if(blockType > 0
								&& defenderTrack.profile != null
								&& defenderTrack.profile.aspects[5] == 112) {
							blockType = 1;
						}

						int defSide = (int) defenderTrack.parts[0].vars[1];
						if(blockType == 2) {
							blockDist = blockFailDist * 0.5F;
						} else if(blockType == 3) {
							blockDist = blockFailDist;
						} else {
							blockDist = 0.0F;
						}

						// A stance in vars[1] that does not match the hit height cancels the
						// block. A type 2 or 3 block also fails when the defender's energy is
						// below its cost.
						if(defSide == 0 && counter.hit.height == 1
								|| defSide == 1 && counter.hit.height == 2) {
							blockType = 0;
						} else if(blockType > 1 && defenderTrack.energy < blockDist) {
							spawnHitSpark(attackerTrack.hitPoint.x, attackerTrack.hitPoint.y, 6, counter.facing);
							Layout.spawnPopup(Symbol.intern("Block Failed"),
									defenderTrack.side == 1, 1);
							blockType = 0;
						}
					} else {
						blockType = 1;
					}

					// Unblockable hits skip this branch even when the timing succeeded. The
					// UNBLOCKABLE popup below is driven by that case.
					if(!counter.hit.unblockable && blockType > 0) {
						if(defenderTrack.aiController.mode == 6) {
							defNode.vars[0] = 1.0F;
						}

						defNode.vars[1] = defNode.posY > 10.0F ? 2
								: (defenderTrack.keys[defenderTrack.keyDown] ? 1 : 0);
						defNode.vars[5] = 1.0F;
						changeAction(defenderTrack, 9, true);
						counter.hit.state = 2;
						counter.hit.flags = 0;
						if(counter == attackerTrack.parts[0]) {
							attackerTrack.guardState = 0;
						}

						Layout.flashFighter(defenderTrack, defenderTrack.counterAction > 0 ? blockColors[3] : blockColors[blockType - 1],
								blockSpark, 1.0F);
						if(defenderTrack.counterAction > 0) {
							GameLoader.setCurrentIndex(1200);
							Layout.spawnPopup(Symbol.intern("Counter Block!"),
									defenderTrack.side == 1, 3);
						} else if(blockType > 1) {
							Layout.spawnPopup(Symbol.intern("Power Block"),
									defenderTrack.side == 1, 2);
						} else {
							Layout.spawnPopup(Symbol.intern("Block"),
									defenderTrack.side == 1, 1);
						}

						// Only a type 1 block restores health, and not during last chance. Health
						// is then capped at 100.
						if(blockType == 1) {
							if(defenderTrack.lastChanceState == 0) {
								defenderTrack.health += blockGain;
							}

							if(defenderTrack.health > 100.0F) {
								defenderTrack.health = 100.0F;
							}
						} else if(attackerTrack.action >= 16
								&& attackerTrack.action < 27
								|| attackerTrack.action >= 33
										&& attackerTrack.action <= 41) {
							attackerTrack.counterAction = attackerTrack.action;
						}

						defenderTrack.counterAction = 0;
						defenderTrack.score++;
						if(blockDist > 0.0F) {
							adjustEnergy(defenderTrack, -blockDist);
						} else {
							adjustEnergy(defenderTrack, 1.0F);
						}

						addRage(defenderTrack, 2.0F);
						// The low 12 bits of awardFlags count blocks. Bit 0x4000 makes the bonus
						// for more than 20 blocks pay out once.
						defenderTrack.awardFlags++;
						attackerTrack.guardedHits++;
						if((defenderTrack.awardFlags & 0xfff) > 20
								&& (defenderTrack.awardFlags & 0x4000) == 0) {
							defenderTrack.awardFlags |= 0x4000;
							defenderTrack.score += 2;
							Layout.spawnPopup(Symbol.intern("Blockmaster here!"),
									defenderTrack.side == 1, 3);
						}

						recordStat(defenderTrack, 12, -1);
						int pushback;
						// Higher block types push back for a quarter longer, for example 8 stun
						// frames becomes 10.
						if(blockType > 1) {
							pushback = blockStunFrames * 5 / 4;
						} else {
							pushback = blockStunFrames;
						}

						defenderTrack.knockback = 3;
						defenderTrack.knockbackFrames = pushback - 6;
						defenderTrack.freezeTimer = blockPushback;
						markHitFlags(attackerTrack, counter, pushback, true);
						setCurrentIndex(21);
						spawnHitSpark(attackerTrack.hitPoint.x, attackerTrack.hitPoint.y, 13, counter.facing);
						// Blocked damage is scaled by blockPowerScale[blockType] and divided by
						// the defender's blockPower. A blockPower of 0 would divide by zero.
						float blockDmg = blockPowerScale[blockType] / defenderTrack.stats.blockPower * baseDmg;
						applyHit(attackerTrack,
								defenderTrack, counter, blockDmg,
								2);
						AiBehavior.checkComboHit(defenderTrack, 37);
						AiBehavior.checkComboHit(defenderTrack,
								defNode.posY > 10.0F ? 98 : 66);
					} else if(defOutcome == 1
							&& counter.hit.height != 1
							|| defOutcome == 2
									&& counter.hit.height != 2) {
						counter.hit.state = 2;
						defenderTrack.knockback = (int) carryDmg;
						defenderTrack.knockbackFrames = (int) (1.0F + hitStop);
						defenderTrack.canAct = false;
						markHitFlags(attackerTrack, counter,
								hitStop / 2.0F + carryDmg + 1.0F, true);
						applyHit(attackerTrack,
								defenderTrack, counter, baseDmg, 1);
						if((counter.hit.flags & 0x10) != 0) {
							setCurrentIndex(6);
						} else {
							setCurrentIndex(5);
						}

						spawnHitSpark(attackerTrack.hitPoint.x,
								attackerTrack.hitPoint.y, defenderTrack.action == 9
										? 3 : 2, counter.facing);
						AiBehavior.checkComboHit(defenderTrack, 33);
					} else {
						counter.hit.state = 1;
						// Repeating the same attack action counts as spam, once per action on its
						// first contact. Any other action resets the count. Mode 512 and the power
						// effects in 0x1dc05 are exempt.
						if(attackerTrack.action == attackerTrack.lastAttackAction
								&& Battle.mode != 512
								&& (attackerTrack.effectFlags & 0x1dc05) == 0) {
							if(attackerTrack.hitsThisAction == 1) {
								attackerTrack.spamCount++;
							}
						} else {
							attackerTrack.spamCount = 0;
						}

						attackerTrack.lastAttackAction = attackerTrack.action;
						markHitFlags(attackerTrack, counter,
								carryDmg, true);
						int unblockable;
						if(Battle.mode == 32
								&& (Battle.pausedMask & 1
										<< attackerTrack.side) != 0) {
							unblockable = 1;
						} else {
							unblockable = 0;
						}

						if(defenderTrack.action == 32
								|| (defNode.hit.defenseFlags & 1) != 0) {
							unblockable = 1;
						}

						if(unblockable == 0
								&& attackerTrack.profile != null
								&& attackerTrack.profile.aspects[5] == 111) {
							if(GameLoader.randomInt(0, 100)
									< (defenderTrack.controller == 0
											? 20 : 50)) {
								unblockable = 1;
							} else {
								unblockable = 0;
							}
						}

						// A counter hit needs a first hit of a combo on a defender that is
						// helpless or hit unblockably. Either the hit is unblockable, or the
						// defender was attacking with priority above 0.
						if((!defenderTrack.canAct
								|| unblockable != 0)
								&& attackerTrack.hitCount == 0
								&& (unblockable != 0
										|| defenderTrack.attackFlags > 0
												&& defNode.hit.priority > 0.0F)) {
							if(counter.hit.priority > 4.0F) {
								Battle.shakeAmount = 3;
							}

							counter.hit.isCounter = true;
							addRage(attackerTrack, 1.0F);
							unblockable = 1;
							recordStat(attackerTrack, 11, -1);
							attackerTrack.comboPoints += 5;
						}

						// In the listed defender states the hit is heavier: hit stop and carry are
						// scaled by 1.15, and vars[5] is set to 1.
						if((defenderTrack.attackFlags & 4) == 0
								&& defenderTrack.action != 2
								&& defOutcome != 2
								&& (defNode.hit.defenseFlags & 2) == 0
								&& (defenderTrack.action != 54
										|| defNode.vars[5] != 1.0F)) {
							if(defenderTrack.action != 54
									&& defenderTrack.action != 55
									&& defenderTrack.action != 64
									|| defNode.vars[5] != 2.0F) {
								defNode.vars[5] = 0.0F;
							} else {
								defNode.vars[5] = 2.0F;
							}
						} else {
							defNode.vars[5] = 1.0F;
							hitStop *= 1.15F;
							carryDmg = 1.15F * carryDmg;
						}

						if(counter.hit.isCounter) {
							carryDmg *= 1.5F;
						}

						defNode.vars[2] = 2.0F + carryDmg;
						defNode.vars[3] = 2.0F + hitStop;
						// From the second spam repeat on, carry and hit stop are divided by
						// spamCount and the attacker's damageScale is divided too. The popup shows
						// at counts 2, 5, 8 and so on.
						if(attackerTrack.spamCount > 1) {
							if((attackerTrack.spamCount - 2) % 3 == 0) {
								Layout.spawnPopup(Symbol.intern("Spam Penalty"),
										attackerTrack.side == 1, 1);
							}

							defNode.vars[2] = carryDmg
									/ attackerTrack.spamCount
									+ 1.0F;
							defNode.vars[3] = hitStop
									/ attackerTrack.spamCount
									+ 1.0F;
							attackerTrack.damageScale /= (float) attackerTrack.spamCount;
							Layout.flashFighter(defenderTrack,
									GameLoader.colorVec(0.2F, 1.0F,
											0.2F, 0.0F),
									blockSpark, 1.0F);
						}

						// Armour (effect bit 1) takes the damage as kind 3. The defender then
						// keeps acting, and this method returns early, while it survives. A tier 2
						// or higher defender keeps this only for its first min(tier - 1, 3) hits,
						// or 1 hit against a powerMode 2 attacker, and never against counter or
						// finisher hits.
						if((defenderTrack.effectFlags & 1) != 0) {
							applyHit(attackerTrack, defenderTrack, counter, baseDmg, 3);
							if(defenderTrack.health >= 0.0F
									&& (defenderTrack.tier < 2
											|| counter.hitsDone < Math.min(attackerTrack.powerMode == 2 ? 1 : defenderTrack.tier - 1, 3)
													&& unblockable == 0
													&& counter.finisherLevel < 5)
									&& defenderTrack.attackFlags >= 0) {
								counter.hit.state = 2;
								counter.hit.isCounter = false;
								counter.hitsDone++;
								defNode.shakeTimer = defNode.vars[2];
								setCurrentIndex(6);
								markHitFlags(attackerTrack, counter,
										(carryDmg + hitStop)
												/ 2.0F + 1.0F, true);
								markHitFlags(defenderTrack, counter,
										carryDmg + hitStop + 1.0F, true);
								spawnHitSpark(attackerTrack.hitPoint.x,
										attackerTrack.hitPoint.y, defenderTrack.action == 9
												? 3 : 2, counter.facing);
								return;
							}

							defOutcome = 0;
						} else if((attackerTrack.effectFlags
								& 0x400) != 0) {
							attackerTrack.trailFrames = 3;
						}

						if(defenderTrack.action != 8) {
							if(counter.hit.launchAnim > 0) {
								defenderTrack.hitAnim = counter.hit.launchAnim;
								defenderTrack.hitAnimParam = counter.hit.launchParam;
								defenderTrack.nextAction = 64;
								defenderTrack.actionName = counter.hit.launchName;
								defNode.vars[5] = 0.0F;
								defenderTrack
										.performAction(
												3,
												randomRange(
														1,
														3));
							} else {
								defenderTrack.nextAction = 54;
							}

							if(attackerTrack.linkState < 0) {
								if(attackerTrack.hitCount > 0
										&& attackerTrack.spamCount < 2) {
									Layout.spawnPopup(Symbol.intern("Link"),
											attackerTrack.side == 1, 1);
									attackerTrack.comboPoints++;
								}

								attackerTrack.linkState = 0;
							} else if(defenderTrack.crossUpKey != 0
									&& defenderTrack.keys[defenderTrack.crossUpKey]) {
								Layout.spawnPopup(Symbol.intern("Cross-Up"),
										attackerTrack.side == 1, 3);
								defenderTrack.crossUpKey = 0;
							}

							if(defenderTrack.nextAction == 54
									|| defenderTrack.nextAction == 64) {
								defenderTrack.launchTimer = 0.0F;
							}
						}

						if(counter.hit.isCounter) {
							// The counter bonus grows as the attacker's health drops. For example,
							// at health 40 it is 7 + 6 = 13, plus stats.counterBonus.
							counter.hit.counterBonus = 7.0F + (100.0F - attackerTrack.health)
									* 0.1F
									+ attackerTrack.stats.counterBonus;
						}

						if(defNode.posY > 10.0F
								|| (counter.hit.flags & 0x80) != 0) {
							defNode.posY += 5.0F;
						}

						if(attackerTrack.counterGate < -1
								&& !counter.hit.isCounter
								&& ((attackerTrack.attackFlags & 1) != 0
										|| attackerTrack.superActive)) {
							attackerTrack.counterGate = -1;
						}

						if((attackerTrack.effectFlags & 0x400)
								!= 0) {
							attackerTrack.counterGate = -2;
						} else if(defenderTrack.stunMeter >= 0.0F
								&& counter.finisherLevel == 0) {
							// Stun builds at 1.1 times stunDamage on counters and 0.75 times
							// otherwise. Reaching stunLimit sets the meter to -1, which blocks
							// further build-up until resetAfterRound sets it back to 0.
							if(counter.hit.isCounter) {
								defenderTrack.stunMeter += counter.hit.stunDamage * 1.1F;
							} else if(defNode.vars[5] < 2.0F) {
								defenderTrack.stunMeter += counter.hit.stunDamage * 0.75F;
							}

							if(defenderTrack.stunMeter > defenderTrack.stats.stunLimit
									&& defenderTrack.health > 0.0F) {
								attackerTrack.comboPoints += 5;
								defenderTrack.stunMeter = -1.0F;
								Layout.spawnPopup(Symbol.intern("STUN"),
										defenderTrack.side == 1, 2);
								defenderTrack.nextAction = 10;
								SceneController.showCallout("K", 10);
								setCurrentIndex(11);
								if(counter.hit.state == 1) {
									counter.hit.state = 2;
								}
							}
						}

						int sparkType = strength > 3 ? 0 : 1;
						if(defOutcome > 0 || counter.hit.unguardable) {
							sparkType = 6;
							if(counter.hit.unguardable) {
								Layout.spawnPopup(Symbol.intern("UNGUARDABLE"),
										attackerTrack.side == 1, 3);
							}
						}

						if(blockType > 0
								&& counter.hit.unblockable) {
							Layout.spawnPopup(Symbol.intern("UNBLOCKABLE"),
									attackerTrack.side == 1, 3);
						}

						spawnHitSpark(attackerTrack.hitPoint.x,
								attackerTrack.hitPoint.y, sparkType, counter.facing);
						if((counter.hit.flags & 0x10) == 0) {
							if(strength > 1) {
								spawnHitSpark(attackerTrack.hitPoint.x, attackerTrack.hitPoint.y, 10, counter.facing);
							}

							if(strength > 3) {
								setCurrentIndex(randomRange(0, 1) + 1);
							} else {
								setCurrentIndex(0);
							}
						} else if((counter.hit.flags
								& 0x30) == 48) {
							setCurrentIndex(3);
						} else {
							setCurrentIndex(4);
						}
					}

					// Energy is awarded only on a part's first contact, and never for finisher
					// hits. Later contacts give the defender energy only while the attacker is
					// past furyThreshold, and each gives less: the gain is divided by hitsDone +
					// 1.
					if(counter.hitsDone == 0 && counter.finisherLevel == 0) {
						float maxScale = Math.max(
								minAdvantage,
								Math.min(attackerTrack.damageScale * advantageScale, 1.0F));
						float hitMul = counter.hit.energyGain;
						float comboMul = pressureScale * hitMul;
						if(defenderTrack.attackFlags >= 0
								|| defenderTrack.parts[0].vars[5] != 2.0F) {
							adjustEnergy(attackerTrack, counter.hit.state == 1 ? comboMul * maxScale * counterScaleA
									: comboMul * maxScale * counterScaleB);
						}

						float stunBase;
						if(attackerTrack.furyCount > furyThreshold) {
							stunBase = stunScaleA;
						} else {
							stunBase = stunScaleB * maxScale;
						}

						adjustEnergy(defenderTrack, counter.hit.state == 1 ? stunBase * comboMul
								: stunBase * comboMul * stunScaleC);
					} else if(attackerTrack.furyCount > furyThreshold) {
						adjustEnergy(defenderTrack, counter.hit.energyGain * 2.5F
								/ (counter.hitsDone + 1.0F));
					}

					counter.hitsDone++;
					if(counter.hit.state == 1) {
						counter.hitsConfirmed++;
						if(counter.hitsConfirmed == 1) {
							if(attackerTrack.hitCount == 0) {
								attackerTrack.airCombo = 0;
							}

							if(counter.finisherLevel != 0) {
								attackerTrack.comboPoints += attackerTrack.bonusPoints;
								attackerTrack.bonusPoints = 0;
							} else if((counter.hit.bonusFlags & 1) != 0) {
								attackerTrack.comboPoints += 5;
							} else if((counter.hit.bonusFlags & 8) != 0) {
								attackerTrack.comboPoints += 10;
							}
						}

						if(defNode.posY != 10.0F) {
							attackerTrack.airCombo = 1;
						}

						// Later tests override earlier ones, so each action from 16 to 26 ends on
						// one level. Actions 19 and 23, and any other action, keep dmgMid, and
						// action 70 takes dmgLight. changeAction subtracts the stored penalty from
						// damageScale on the next attacking action.
						float hitLevel = dmgMid;
						if(attackerTrack.action >= 16
								&& attackerTrack.action <= 26) {
							if(attackerTrack.action == 18) {
								hitLevel = dmgHeavy;
							} else if(attackerTrack.action
									== 17) {
								hitLevel = dmgMid;
							} else if(attackerTrack.action
									== 16) {
								hitLevel = dmgLight;
							}

							if(attackerTrack.action == 22) {
								hitLevel = dmgSpecial;
							} else if(attackerTrack.action
									== 21) {
								hitLevel = dmgMid;
							} else if(attackerTrack.action == 20) {
								hitLevel = dmgLight;
							}

							if(attackerTrack.action == 26) {
								hitLevel = dmgLight;
							} else if(attackerTrack.action
									== 25) {
								hitLevel = dmgMid;
							} else if(attackerTrack.action == 24) {
								hitLevel = dmgLight;
							}
						} else if(attackerTrack.action == 70) {
							hitLevel = dmgLight;
						}

						attackerTrack.pendingScalePenalty = hitLevel;
					}

					defenderTrack.lastHit.copyFromActor(attackerTrack.activeHit);
				}
			}
		}
	}

	private static void resetFrameState() {
		// Layers are restored only while a flash script is running.
		if(Battle.flashScript >= 0) {
			for(int i = 0; i < Arena.layerCount; ++i) {
				activeLayers[i].shader = 0;
				copyFloats(activeLayers[i].color, Renderer.colorWhite);
			}
		}

		if(Battle.flashScript >= 0) {
			spriteSlots[Battle.flashScript].script = null;
			Battle.flashScript = -1;
		}

	}

	private static void updateCounters() {
		boolean flag = false;
		if(Arena.activeLayers != null) {
			float scroll = Battle.shakeAmount > 0 && shakeEnabled ? -Battle.shakeAmount
					: 0.0F;

			for(int i = 0; i < Arena.layerCount; ++i) {
				Arena.layerVisible[i] = true;
			}

			if(Arena.stageLayers[0].name.contains("dojo0")) {
				// The dojo's layer 1 drifts 0.05 per tick and wraps from -600 to 550.
				Arena.stageLayers[1].x -= 0.05F;
				if(Arena.stageLayers[1].x < -600.0F) {
					Arena.stageLayers[1].x = 550.0F;
				}

				// Layer 4 steps through frameOrder every 6 ticks. Bit 0 picks the column and bit 1
				// the row, for example cell 3 gives 136, 1331. dojo01 halves these.
				int phase = (int) stageTimer / 6;
				int frameIdx = Arena.frameOrder[phase % 6];
				Arena.activeLayers[4].srcX = (frameIdx & 1) * 134 + 2;
				Arena.activeLayers[4].srcY = (frameIdx >> 1) * 265 + 801;
				if(Arena.stageLayers[0].name.contains("dojo01")) {
					Arena.activeLayers[4].srcX *= 0.5F;
					Arena.activeLayers[4].srcY *= 0.5F;
				}
			} else if(Arena.stageLayers[0].name.contains("streets0")) {
				// The streets' layer 3 is shown for 16 of every 32 ticks.
				Arena.layerVisible[3] = stageTimer % 32.0F < 16.0F ? true : flag;
			}

			for(int i = Arena.layerCount - 1; i >= 0; --i) {
				Frame dst = Arena.activeLayers[i];
				Frame src = Arena.stageLayers[i];
				dst.x = src.x;
				// Shake scales with depth, for example depth 0 moves with the full shake.
				dst.y = src.y + (viewScale + src.depth) * scroll
						/ viewScale;
				dst.depth = src.depth;
				dst.width = src.width;
				dst.height = src.height;
				dst.order = 100;
				if(Arena.spriteCount < 100 && Arena.layerVisible[i]) {
					Arena.spriteQueue[Arena.spriteCount++] = dst;
				}
			}

		}
	}
}

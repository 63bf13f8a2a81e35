package game;

import app.archive.PackedBlock;
import app.archive.Symbol;
import game.archive.TextGridRow;
import app.client.ClientBase;
import app.client.GameClient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns key events into per-player input tokens and reacts to them. Each player keeps a 32-slot
 * ring: varsA holds the token, counters the tick, timers the tileY. checkpoint is the next slot to
 * write, so the newest entry is at (checkpoint - 1) & 0x1F.
 */
public final class Keyboard extends Game
{

	/**
	 * One bit per notation index 1..8; index 0 stays zero. Entries 5 and 6 are overwritten per
	 * player by maskToBits and bitsToMask, so their values depend on the last player converted.
	 */
	private static int[] bitMasks;
	static boolean[] pressedFlags;
	/**
	 * Shared scan position in the 32-slot input ring. hasInputWithin and tempRect both overwrite
	 * it. A caller that reads it after hasInputWithin gets the slot where that scan stopped, not
	 * the newest slot.
	 */
	static int bufferIndex;
	static float lastDirection;
	static char[] inputBuffer;
	/**
	 * Ring slots of the inputs in the last sequence matched by tryCancel, newest first, so the
	 * move's inputs can be cleared afterwards.
	 */
	private static int[] inputTimes;
	/**
	 * Index 0 is never matched, because every lookup starts at 1. Indices 1..4 are buttons and
	 * 5..8 are back, forward, up and down. The order must stay aligned with notationNames and
	 * bitMasks.
	 */
	public static final char[] notationChars = { ' ', 'A', 'B', 'C', 'D', '4', '6', '8', '2' };
	public static final String[] notationNames = { "", "A", "B", "C", "D", "BACK", "FORW", "UP", "DOWN" };
	private static String pendingPassword;

	static
	{
		bitMasks = new int[9];
		bitMasks[1] = 1;
		bitMasks[2] = 2;
		bitMasks[3] = 4;
		bitMasks[4] = 8;
		bitMasks[5] = 16;
		bitMasks[6] = 32;
		bitMasks[7] = 64;
		bitMasks[8] = 128;
		pressedFlags = new boolean[32];
		bufferIndex = 0;
		lastDirection = -1.0F;
		inputBuffer = new char[32];
		inputTimes = new int[32];
		pendingPassword = "";
	}

	/**
	 * Returns 1..8 for a notation character, or 0 for anything else, including ' '. Back and
	 * forward return the player's current physical key for that direction (questStage/questId),
	 * not 5/6.
	 */
	static final int indexOfNotation(Player player, char c)
	{
		for (byte i = ('\001'); i <= 8; i++)
		{
			if (notationChars[i] == c)
			{
				return ((i == 5) ? player.questStage : (i == 6) ? player.questId : i);
			}
		}
		return (0);
	}

	static final int resolveNotation(Player player, String text)
	{
		// Any result outside 1..8 becomes 0, including the empty name at index 0.
		int i = indexOfString(text, notationNames, notationNames.length);
		switch (i)
		{
			case 5:
				return (player.questStage);
			case 6:
				return (player.questId);
			default:
				return ((i > 0 && i <= 8) ? i : (0));
		}
	}

	/**
	 * Scans actors from 9 down to 0 and keeps the last hit, so the lowest matching index wins.
	 * Actors with index above 4 skip the 130-unit distance test. With noTarget false, the input
	 * conditions are ignored.
	 */
	static final Actor findTarget(Player player, Player player1, boolean noTarget)
	{
		Actor target = null;
		if ((player.hairStyle & 0x201) != 0)
		{
			return (null);
		}
		int dIndex = -1;
		if (player1.actors[0].zOrder > player.actors[0].zOrder)
		{
			// 5 and 6 form a pair (11 - 5 = 6). The target is only taken while the key in dIndex
			// is held and its opposite is not.
			dIndex = 5;
		}
		else
		{
			dIndex = 6;
		}
		for (int i = 9; i >= 0; i--)
		{
			Actor actor = player1.actors[i];
			if (actor.text != null && actor.transform.speedX > 0.0F && ((Math.abs(actor.zOrder - player.actors[0].zOrder) < 130.0F) || (i > 4)) && ((noTarget == false) || (player.switches[dIndex] && !player.switches[11 - dIndex]) || (player.isPaused && player.actors[0].posY == 10.0F &&
					((player.animSpeed == 2) || (player.animSpeed == 59)) && player.switches[8])))
			{
				target = actor;
			}
		}
		return (target);
	}

	/**
	 * Runs one frame of input for player1. First it maps back and forward from facing. It then
	 * snaps landing actions to the ground, reads the recent ring, settles a finished round, runs
	 * the intro and the round timer, and finally tries defensive moves, then attacks and movement.
	 */
	public static final void tempRect()
	{
		Actor actor = player1.actors[0];
		// questStage holds the physical key that means back and questId the one that means
		// forward. 11 - x swaps 5 and 6.
		player1.questStage = ((actor.facing > 0) ? 5 : 6);
		boolean isAutoGuard = false;
		if (slowMotion && player1.lives != 1)
			isAutoGuard = true;
		if ((player1.hairStyle & 0x100) != 0)
			player1.questStage = (11 - player1.questStage);
		player1.questId = (11 - player1.questStage);
		// posY 10 is ground level everywhere in this class. A listed falling action that drops
		// below it is clamped to 10 and reset to action 0.
		if (((player1.animSpeed == 3) || (player1.animSpeed == 4) || (player1.animSpeed == 9) || ((player1.animSpeed >= 24) && (player1.animSpeed <= 26))) && actor.posY < 10.0F && actor.velocityY < 0.0F)
		{
			actor.posY = 10.0F;
			Arena.changeAction(player1, 0, true);
		}
		final Player current = player1;
		int k = 0;
		float posX = current.isPaused ? longWindow : shortWindow;
		// Collects up to 8 of the newest tokens that lie within the window. The loop also stops if
		// it wraps back to checkpoint. k is at most 8, so the terminator always fits.
		bufferIndex = ((current.checkpoint - 1) & 0x1F);
		while (((current.tick - current.counters[bufferIndex]) <= posX) && (k < 8) && (bufferIndex != current.checkpoint))
		{
			inputBuffer[k] = ((char) current.varsA[bufferIndex]);
			bufferIndex = ((bufferIndex - 1) & 0x1F);
			k++;
		}
		inputBuffer[k] = '\0';
		// Only the newest token decides the attack notation.
		char combo = inputBuffer[0];
		int notation = 0;
		for (byte i = (byte) ('\001'); i <= 8; i++)
		{
			if (notationChars[i] == combo)
			{
				notation = i;
				break;
			}
		}
		// With cpuAssist and no lives, held switches replace the buffered token, and the lowest
		// held index wins.
		if (cpuAssist && (player1.lives == 0))
		{
			for (byte i = (byte) ('\001'); i <= 8; i++)
			{
				if (player1.switches[i])
				{
					notation = i;
					break;
				}
			}
		}
		boolean handled = false;
		final Player opp = player2;
		if (opp.level >= 2)
		{
			if (((player1.isInvincible) || (player1.animSpeed == 7)) && (player1.actors[0].posY == 10.0F))
			{
				Arena.changeAction(player1, 6, true);
			}
			else if (((player1.animSpeed == 6) && ((opp.animSpeed == 58) || (opp.animSpeed == 63) || (opp.animSpeed == 6) || (opp.animSpeed == 61) ||
					(opp.animSpeed == 68) || (opp.animSpeed == 11))) || ((player1.animSpeed == 58) && (opp.animSpeed == 58)) || ((player1.animSpeed == 58) && (opp.animSpeed == 63)) ||
					((player1.animSpeed == 63) && (opp.animSpeed == 58)) || ((player1.animSpeed == 63) && (opp.animSpeed == 63)))
			{
				if (player.matchType == 512)
				{
					if (player1.channel == Billing.localSide)
					{
						Arena.changeAction(player1, 11, true);
						Arena.changeAction(player2, 68, true);
					}
					handled = true;
				}
				else if (player.pendingSprite != null && player.pendingSprite.text != null && opp.animSpeed != 11)
				{
					handled = true;
				}
				else
				{
					player.pendingSprite = null;
					fadeRate = 1.0F;
					boolean connected = false;
					// Health is compared as truncated ints, so 49.9 against 49.1 counts as equal.
					// On a strict loss only the action changes. connected stays false, so exp and
					// roundTicks are not touched in this call.
					if (((int) opp.health) >= ((int) player1.health))
					{
						if (player1.animSpeed == 6)
						{
							Arena.changeAction(player1, ((int) opp.health == (int) player1.health) ? 68 : 61, true);
						}
						if (((int) opp.health == (int) player1.health) && (player1.channel == 0))
						{
							Sprite.createSprite(60, 3);
							Sprite even = Sprite.reuseSprite(60, "Y0 Y-20 SetFont(red) SetFontColor(FFFF0000) Sx0(Sx+2.5 PT0Q)8 (Sx-1 PT0Q)2 (PT0Q)70 (Sx-4.5 PT0Q)4 Sx0 (Q)90 D-100 ..,");
							even.lines[0] = Symbol.intern("EVENLY\rMATCHED!").display;
							player.pendingSprite = even;
							player.popupTimer = 0;
							GameLoader.setCurrentIndex(1110);
							if (opp.animSpeed != 63 && opp.animSpeed != 58)
							{
								Arena.changeAction(player2, player1.animSpeed, true);
							}
							player1.exp += 1;
							player2.exp += 1;
							connected = true;
						}
					}
					else
					{
						player.popupTimer = 0;
						player1.exp += 1;
						// Integer division: with roundLimit 1 a win pays 102 / 2 = 51, plus 24 / 2
						// = 12 at full health. With roundLimit 2 it pays 34 and 8.
						player1.coins += 102 / (player.roundLimit + 1);
						if (player1.health == 100.0F)
						{
							player1.coins += 24 / (player.roundLimit + 1);
						}
						Arena.changeAction(player1, 11, true);
						Sprite.createSprite(60, 3);
						if (opp.animSpeed == 63)
						{
							player.pendingSprite = spawnObject(0.0F, 0.0F, 26, 1);
							tryConsumeBonus(player1, 10, 1);
						}
						else
						{
							Sprite courage = Sprite.reuseSprite(60, "Y0 Y-20 SetFont(red) Sx0(Sx+2.5 PT0Q)8 (Sx-1 PT0Q)2 (PT0Q)70 (Sx-4.5 PT0Q)4 Sx0 ..,");
							courage.lines[0] = characterDisplayNames[player1.characterIndex];
							if (courage.textColor == null)
							{
								courage.textColor = new float[4];
							}
							courage.textColor[0] = ((player1.channel == 0) ? 1.0F : 0.1F);
							courage.textColor[1] = 0.1F;
							courage.textColor[2] = ((player1.channel == 0) ? 0.1F : 1.0F);
							courage.textColor[3] = 1.0F;
							GameLoader.setCurrentIndex(1000 + player1.characterIndex);
						}
						connected = true;
					}
					if (connected)
					{
						// The match ends once either exp exceeds roundLimit; with roundLimit 1,
						// that is the first to 2.
						if ((player1.exp > player.roundLimit) || (player2.exp > player.roundLimit))
						{
							// winnerIndex 2 means a draw, and a draw skips the winner check below.
							player.winnerIndex = ((player1.exp > player2.exp) ? player1.channel : ((player1.exp == player2.exp) ? 2 : player2.channel));
							GameLoader.setChannel(1);
							int elapsed = GameClient.session.elapsed() / 1000;
							// Bounds scale with the possible round count. With roundLimit 1, a
							// match under 60 s sets 0x10000 and one over 90 s sets 0x20000.
							if (elapsed < ((player.roundLimit * 2) + 1) * 20)
							{
								player1.keys |= 0x10000;
							}
							else if (elapsed > ((player.roundLimit * 2) + 1) * 30)
							{
								player1.keys |= 0x20000;
							}
							if ((GameClient.gameState > 0) && (GameClient.localPlayer.rating > 5000) && (GameClient.remotePlayer.rating > 5000))
							{
								player1.keys |= 0x40000;
							}
							if (player.winnerIndex < 2)
							{
								Player winner = players[player.winnerIndex];
								if (winner.targetIndex <= 0)
								{
									winner.coins = Math.min(106, winner.coins);
									player1.keys = 0;
									player2.keys = 0;
									GameLoader.showMessage("BAD MATCH:(");
								}
							}
							if ((player.matchType == 1041) && (player1.channel == Billing.localSide))
							{
								GameLoader.isReady();
								// Integer math before scaling: timeUsed 100 gives 80 - 25 = 55,
								// and any timeUsed of 220 or more gives the floor of 25.
								player1.rewardPoints = (int) ((Math.max(25, 80 - (player.statsTable.timeUsed / 4))) * player1.lastSnapshot.scale);
								if (player.statsTable.bonusCount > 0)
								{
									Arena.addMeter(20.0F);
									Arena.addRage(player1, (float) (player2.killCount * 10));
								}
							}
							else if (GameClient.gameState > 0)
							{
								GameClient.queueCommand(4, null, 2000);
							}
						}
						player.animDelay = 0;
						player.roundTicks += 1;
					}
				}
			}
		}
		if (handled == false)
		{
			if ((player1.level == 0) && (player.introDone) && (player1.animSpeed == 0) && (player2.animSpeed == 0))
			{
				if (player.roundTicks == 0)
				{
					if (player.matchType == 24576)
					{
						String goText = ((Billing.skipCountdown) && (!Billing.showGo)) ? "" : "T0='2' O-20 SetFontColor(FFFFFF40) SetFont(ore) Ss64 (Sx-1 PT0Q)10 (Sx-0.1 PT0Q)10 T0='1' Ss64 (Sx-1 PT0Q)10 (Sx-0.1 PT0Q)10";
						Sprite.createSprite(60, 3);
						player.introSprite = Sprite.reuseSprite(60, goText + (((Billing.showGo) && (player.roundNumber < 10)) ? "SetFontColor(FF0000FF) SetFont(red) T0='GO' Ss96 (Sx-1.5 PT0Q)25 (Sx-0.1 PT0Q)20 ..," : " (Q)10 ..,"));
					}
					else
					{
						player.introSprite = spawnObject(256.0F, 125.0F, 20, 1);
					}
					GameLoader.isIdle();
					player.introSprite.matrix[1] = 0.0F;
				}
				else if (player.roundTicks > ((player.roundLimit * 2) - 1))
				{
					player.introSprite = spawnObject(256.0F, 125.0F, 25, 1);
				}
				else
				{
					player.introSprite = spawnObject(256.0F, 125.0F, 24, 1);
					player.introSprite.matrix[1] = player.roundTicks;
				}
				// Match types 32 and 512 skip the intro and start both players at level 1 at once.
				if ((player.matchType != 32) && (player.matchType != 512))
				{
					ComboHud.shakeAmount = -160;
				}
				else
				{
					if (Sprite.sprites[0] != null)
					{
						Sprite.sprites[0].state = -1;
					}
					player.introSprite.text = null;
					player1.level = 1;
					player2.level = 1;
					player.introSprite = null;
					ComboHud.shakeAmount = 0;
				}
				player.introDone = false;
				player.isActive = false;
				player.isDirty = ((player.matchType & 0x1000) == 0);
			}
			if (((player.roundNumber <= 3) || (player.roundNumber >= 10)) && (player1.varsB <= 0) && (player1.slotG <= 0) && (player1.level == 1) && (player2.level == 1) && !(actor.width > 0.0F))
			{
				// Only the channel 0 side counts the timer down, by 1/60 per call. At 60 calls a
				// second it counts seconds. On expiry both players move to level 2 and the frame
				// ends.
				if ((player.roundTimerActive) && (player1.channel == 0) && (player1.respawnTimer <= 0) && (player2.respawnTimer <= 0))
				{
					player.roundTimer -= 0.016666668F;
					if (player.roundTimer < 0.0F)
					{
						player.roundTimer = 0.0F;
						player1.level = 2;
						player2.level = 2;
						Arena.resetStage();
						return;
					}
				}
				if ((player1.animSpeed == 19) && (player1.cameraX < dashLimit) && (hasRecentShortcut(player1, (int) blockWindow)))
				{
					Arena.changeAction(player1, 12, true);
				}
				else
				{
					// the two newest inputs, packed, when both are recent enough
					int keyBuffer = 0;
					final Player p1 = player1;
					bufferIndex = ((p1.checkpoint - 1) & 0x1F);
					// Packs the two newest tokens as newest | previous << 8, and only when both
					// are at most 2 ticks old. Newest 'A' (65) after 'B' (66) gives 65 | 66 << 8 =
					// 16961.
					if (((p1.tick - p1.counters[bufferIndex]) <= 2.0F) && ((p1.tick - p1.counters[((bufferIndex - 1) & 0x1F)]) <= 2.0F))
					{
						keyBuffer = p1.varsA[bufferIndex];
						keyBuffer |= p1.varsA[((bufferIndex - 1) & 0x1F)] << 8;
					}
					boolean justMiss = false;
					if ((player1.isInvincible == false) && (player1.lastHitAction > 0) && (player1.animSpeed == player1.lastHitAction))
					{
						// Needs at least half of superCost.
						if (((keyBuffer == 17217) || (keyBuffer == 16707)) && (player1.energy >= (superCost * 0.5F)))
						{
							justMiss = true;
						}
					}
					if ((player1.isInvincible) || (player1.scoreValue > 0))
					{
						// A cancel that fires ends the frame, so nothing below may also change the
						// action.
						if (tryCancel(player1, actor))
						{
							return;
						}
						if (player1.isInvincible)
						{
							if (hasRecentShortcut(player1, (int) blockWindow))
							{
								Arena.changeAction(player1, 12, true);
								return;
							}
						}
						else if ((player1.scoreValue == 3) && (player1.animSpeed >= 33) && (player1.animSpeed <= 41))
						{
							return;
						}
						if (((player1.isInvincible) && (player2.isJumping == false) && (player.inputMode > 0) && (player.inputMode < 4) && (((player2.hairStyle & 0x1DC05) == 0) || (player2.killCount > 1))))
						{
							player2.energy = ((player.inputMode == 1) ? player2.velocityX : (player.inputMode == 2) ? player2.velocityY : player2.gravity);
						}
					}
					if ((player1.isInvincible == true) && (player.inputMode2 == 2) && (player1.shownHealth == player1.health))
					{
						player1.health = Math.min(100.0F, player1.health + 1.0F);
						player1.trailHealth = player1.health;
						player1.shownHealth = player1.health;
					}
					if ((justMiss) || ((player1.isInvincible) && ((keyBuffer == 17217) || (keyBuffer == 16707))))
					{
						actor.matrix[1] = (actor.posY > 10.0F) ? 2 : (player1.switches[player1.bossCount] ? 1 : 0);
						actor.matrix[15] = player1.tick;
						actor.matrix[0] = 0.0F;
						actor.matrix[5] = 0.0F;
						actor.matrix[2] = (parryTime);
						actor.matrix[3] = (parryTime);
						actor.matrix[4] = (parryTime * 2);
						ComboHud.startTween(player1, justMiss ? Renderer.colorRed : Renderer.colorWhite, tweenTime * 2.0F, 1.0F);
						if (justMiss)
						{
							player1.performAction(0, 1);
							tryConsumeBonusText("SetColor(60000000) ( Z250 Rect() Q)15 .  ", -1);
							spawnObject(actor.zOrder, 192.0F - actor.posY - 50.0F, 13, 0);
							ComboHud.startTween(player1, tweenHitArray[3], tweenTime, 1.0F);
							Arena.addGauge(player1, -superCost * 0.5F);
							if (((actor.posY > 10.0F) && ((actor.fallSpeed > 0.0F) || ((actor.fallSpeed == 0.0F) && (actor.velocityY > 0.0F)))) && (((player1.animSpeed != 3) || (player1.animSpeed != 57) || (player1.animSpeed != 60))))
							{
								actor.fallSpeed = -0.3F;
							}
						}
						else
						{
							ComboHud.startTween(player1, (justMiss) ? Renderer.colorRed : Renderer.colorWhite, tweenTime * 2.0F, 1.0F);
							player1.lastHitAction = 0;
						}
						Arena.changeAction(player1, 9, true);
					}
					else if ((player1.isInvincible == false) && (player1.scoreValue < 3))
					{
						boolean hitBottom = false;
						if ((keyBuffer == 16961) || (keyBuffer == 16706))
						{
							hitBottom = true;
						}
						boolean hitTop = false;
						if ((keyBuffer == 17217) || (keyBuffer == 16707))
						{
							hitTop = true;
						}
						if ((player1.width > 0.0F) && ((player1.switches[1]) || (player1.switches[2]) || (player1.switches[3]) ||
								(player1.switches[4]) || (isAutoGuard) || (player.matchType == 32 && player1.channel == Billing.playerRight && player.pauseTicks > 0)))
						{
							player1.width = 0.0F;
							ComboHud.startTween(player1, tweenP1, tweenTime, 1.0F);
							Arena.changeAction(player1, 66, true);
							player1.performAction(GameLoader.randomRange(0, 1) + 1080, 3);
							player.popupTimer = 0;
							player1.switches[4] = false;
							// Clears the newest token so the same press is not read again next
							// frame.
							player1.varsA[bufferIndex] = 0;
							if ((ExtraEditor.active) && (ExtraEditor.script.contains("H1")))
							{
								ExtraEditor.initCombo(player2);
								ExtraEditor.getSprite(player1.channel);
								player1.textGrid.cursor = 0;
								player1.textGrid.step = 0;
								ExtraEditor.active = false;
							}
						}
						else if (((hitBottom) || (isAutoGuard)) && (player1.armAngle > 0.0F) && (player1.energy >= superCost) && (player1.isJumping == false))
						{
							ExtraEditor.recordEvent(player1, (player1.deathCount > 0) ? 80 : 112);
							Billing.playSfx("G", 9);
							ComboHud.spawnPopup(Symbol.intern("Power Recovery"), player1.channel == 1, 2);
							GameLoader.setCurrentIndex(1202);
							spawnObject(actor.zOrder, 192.0F - actor.posY - 50.0F, 13, 0);
							ComboHud.startTween(player1, tweenPowerRecovery, tweenTime, 0.75F);
							Arena.markHitFlags(player1, player1.actors[0], 20.0F, true);
							Arena.markHitFlags(player2, player2.actors[0], 20.0F, true);
							tryConsumeBonusText("SetColor(80000000) ( Z250 Rect() Q)20 .  ", -1);
							// Friction never drops below recoilMin.
							player1.friction = Math.max(recoilMin, player1.friction - recoilStep);
							if (player2.shotCount == 1)
							{
								player2.shotCount = 2;
							}
							ExtraEditor.recordEvent(player1, (player1.deathCount > 0) ? 80 : 112);
							if (actor.posY > 10.0F)
							{
								Arena.changeAction(player1, 57, true);
							}
							else
							{
								actor.matrix[5] = 0.0F;
								Arena.changeAction(player1, 0, true);
							}
							player1.bombs += (player2.ammoReserve > 1) ? 0 : 10;
							player1.isHidden = true;
							player1.spawnY = -2;
							player1.armAngle = 0.0F;
							player1.energy -= superCost;
							player1.switches[1] = false;
							player1.switches[2] = false;
							player1.switches[4] = false;
							// Clears the two tokens that made the packed pair.
							player1.varsA[bufferIndex] = 0;
							player1.varsA[((bufferIndex - 1) & 0x1F)] = 0;
						}
						else if (((hitBottom) || (hitTop) || (isAutoGuard)) && (player1.maxSpeed > 0.0F) && (player1.snapDelay <= 0.0F))
						{
							ComboHud.startTween(player1, tweenRecovery, tweenTime, 0.75F);
							Arena.markHitFlags(player1, player1.actors[0], 15.0F, true);
							Arena.markHitFlags(player2, player2.actors[0], 15.0F, true);
							tryConsumeBonusText("SetColor(80000000) ( Z250 Rect() Q)15 .  ", -1);
							ComboHud.spawnPopup(Symbol.intern("Snap Out!"), player1.channel == 1, 1);
							GameLoader.setCurrentIndex(1201);
							player1.performAction(GameLoader.randomRange(0, 1) + 1080, 4);
							spawnObject(actor.zOrder, 192.0F - actor.posY - 50.0F, 13, 0);
							if (actor.posY > 10.0F)
							{
								Arena.changeAction(player1, 57, true);
								player1.aimX = 20.0F;
							}
							else
							{
								actor.matrix[5] = 0.0F;
								Arena.changeAction(player1, 0, true);
								player1.aimX = 2.0F;
							}
							player1.snapDelay = 0.0F;
							player1.maxSpeed = 0.0F;
							player1.switches[1] = false;
							player1.switches[2] = false;
							player1.switches[4] = false;
							player1.varsA[bufferIndex] = 0;
							player1.varsA[((bufferIndex - 1) & 0x1F)] = 0;
						}
						else if ((hitBottom == true) && (player1.animSpeed != 15) && (player1.animSpeed != 9) && (actor.transform.speedX == 0.0F) && (actor.posY == 10.0F)
								&& (player1.isJumping == false) && (player1.cameraX > 8) && (player1.energy >= superCost) && (player1.recoveryWindow > 0) && (player1.respawnTimer == 0)
								&& (player2.animSpeed != 52))
						{
							Arena.addGauge(player1, -superCost);
							ComboHud.startTween(player1, (player1.deathCount > 0) ? tweenP2 : tweenRecoveryPlain, tweenTime, 0.75F);
							Arena.markHitFlags(player1, player1.actors[0], 15.0F, true);
							Arena.markHitFlags(player2, player2.actors[0], 15.0F, true);
							tryConsumeBonusText("SetColor(80000000) ( Z250 Rect() Q)15 .  ", -1);
							ComboHud.spawnPopup(Symbol.intern("Recovery"), player1.channel == 1, 1);
							applyTint(spawnObject(actor.zOrder, 192.0F - actor.posY - 50.0F, 13, 0).tint, (player1.deathCount > 0) ? tweenP2 : tweenRecoveryPlain);
							GameLoader.setCurrentIndex(1201);
							ExtraEditor.recordEvent(player1, (player1.deathCount > 0) ? 82 : 114);
							Billing.playSfx("G", 9);
							if (actor.posY > 10.0F)
							{
								Arena.changeAction(player1, 57, true);
							}
							else
							{
								actor.matrix[5] = 0.0F;
								Arena.changeAction(player1, 0, true);
							}
							if ((player1.isHidden == true) || (player2.isInvincible == false))
							{
								player1.momentum *= gravityDamping;
							}
							player1.isHidden = true;
							player1.spawnY = -2;
							player1.switches[1] = false;
							player1.switches[2] = false;
							player1.switches[4] = false;
							player1.varsA[bufferIndex] = 0;
							player1.varsA[((bufferIndex - 1) & 0x1F)] = 0;
							// Bit 0x1000 of hairStyle keeps these four fields.
							if ((player1.hairStyle & 0x1000) == 0)
							{
								player1.bzTime = 0;
								player1.dayCount = 0;
								player1.timeOfDay = 0;
								player1.lightLevel = 0;
							}
						}
						else if ((player1.height > 0.0F) && ((isAutoGuard) || (hasInputWithin(player1, throwWindow, 68))))
						{
							GameLoader.setCurrentIndex(23);
							Arena.markHitFlags(player1, player1.actors[0], 30.0F, true);
							Arena.markHitFlags(player2, player2.actors[0], 30.0F, true);
							Arena.changeAction(player1, 71, true);
							Arena.changeAction(player2, 71, true);
							player1.actors[0].matrix[5] = 0.0F;
							player2.actors[0].matrix[5] = 1.0F;
							player1.performAction(GameLoader.randomRange(0, 1) + 1070, 0);
							player1.height = 0.0F;
							spawnObject(actor.zOrder, (192.0F - actor.posY) - 50.0F, 6, actor.facing);
							ComboHud.spawnPopup(Symbol.intern("Throw Escape"), player1.channel == 1, 3);
							GameLoader.setCurrentIndex(1203);
							if ((ExtraEditor.active) && (ExtraEditor.script.contains("H1")))
							{
								ExtraEditor.initCombo(player2);
								player1.textGrid.cursor = 0;
								player1.textGrid.step = 0;
								ExtraEditor.active = false;
							}
						}
						else
						{
							// Breaking out of this block falls through to the block and dash
							// checks.
							escapeCheck:
							{
								if ((player1.animSpeed == 54) && (player1.recoveryWindow < 0) && (player1.isJumping == false))
								{
									// If the exact sequence is not found, the alternative is
									// holding back while the three newest tokens are all buttons
									// 'A'..'D' (65..68) within shortWindow. pressed stays 0 unless
									// all six conditions hold.
									if (matchSequence(player1, "4268D", null) == false)
									{
										if ((player1.switches[player1.questStage]) == false)
											break escapeCheck;
										final float time = shortWindow;
										bufferIndex = ((player1.checkpoint - 1) & 0x1F);
										final int latest = player1.varsA[bufferIndex];
										final int previous = player1.varsA[((bufferIndex - 1) & 0x1F)];
										final int earlier = player1.varsA[((bufferIndex - 2) & 0x1F)];
										int pressed = 0;
										if ((((latest >= 65) && (latest <= 68)) && ((previous >= 65) && (previous <= 68)) && ((earlier >= 65) && (earlier <= 68))) && (((player1.tick - player1.counters[bufferIndex]) <= time) && ((player1.tick - player1.counters[((bufferIndex - 1) & 0x1F)]) <= time) && ((player1.tick - player1.counters[((bufferIndex - 2) & 0x1F)]) <= time)))
										{
											pressed = previous << 8 | latest | earlier << 16;
										}
										if (pressed == 0)
											break escapeCheck;
									}
									// At level 1 the frame always ends here, even when skinTone is
									// nonzero and no escape happened.
									if (player1.level == 1)
									{
										if ((player1.stats.owner.skinTone) == 0)
										{
											// The cost is scaled up while the opponent's fadeAlpha
											// is above rageThreshold.
											float backStep2 = (player2.fadeAlpha > rageThreshold) ? (player1.gravity * rageCostScale) : player1.gravity;
											GameLoader.setCurrentIndex(30);
											Arena.markHitFlags(player1, player1.actors[0], 20.0F, true);
											Arena.markHitFlags(player2, player2.actors[0], 40.0F, true);
											spawnObject(actor.zOrder, (192.0F - actor.posY) - 50.0F, 11, actor.facing);
											Arena.changeAction(player1, 65, true);
											// This is tested before the energy deduction, which
											// clamps energy at 0.
											if ((player1.energy < backStep2))
											{
												player1.isJumping = true;
											}
											if (player1.energy > superCost)
											{
												player1.aimX = 10000.0F;
												if (player2.fadeAlpha > rageThreshold)
												{
													ComboHud.spawnPopup(Symbol.intern("FURY ESCAPE!"), player1.channel == 1, 2);
												}
												else
												{
													ComboHud.spawnPopup(Symbol.intern("POWER ESCAPE!"), player1.channel == 1, 3);
												}
											}
											else
											{
												player1.aimX = 30.0F;
												ComboHud.spawnPopup(Symbol.intern("UNSAFE ESCAPE!"), player1.channel == 1, 3);
											}
											player1.energy = Math.max(0.0F, player1.energy - backStep2);
											GameLoader.setCurrentIndex(1203);
											if ((ExtraEditor.active) && (player1.textGrid.step == 5))
											{
												ExtraEditor.initCombo(player2);
												player1.textGrid.cursor = 0;
												player1.textGrid.step = 0;
												ExtraEditor.getSprite(player1.channel);
												ExtraEditor.active = false;
												return;
											}
										}
										return;
									}
								}
							}
							if ((player1.switches[3]) && (player1.switches[4]) && (player1.cameraX < blockLimit) && ((player1.animSpeed == 15) || (player1.animSpeed == 18)))
							{
								Arena.changeAction(player1, 19, true);
							}
							else if ((player1.switches[2]) && (player1.switches[4]) && (actor.posY == 10.0F) && (player1.cameraX < blockLimit) && (player1.isJumping == false) && ((player1.animSpeed == 15) || (player1.animSpeed == 17) || (player1.mode == 0 && player1.animSpeed >= 33 && player1.animSpeed <= 39)))
							{
								player1.performAction(-1, 0);
								Arena.changeAction(player1, 7, true);
							}
						}
					}
					else if (actor.posY == 10.0F)
					{
						Arena.updateFacing(actor, player1, player2);
						if (notation > 0 && notation <= 4)
						{
							if ((player1.mode == 0) && (notation == 1))
							{
								if (((player1.switches[player1.bossCount]) && !(player1.switches[player1.questId])))
									notation = 2;
								else if ((player1.switches[player1.questStage]))
									notation = 2;
							}
							// Standing attacks: buttons 1..3 map to actions 16..18, or to 20..22
							// while the bossCount switch is held. Button 4 uses 15 or 70 instead.
							int attackAnim = notation + 16 - 1;
							if ((player1.switches[player1.bossCount]))
								attackAnim = notation + 20 - 1;
							if (notation < 4)
							{
								Arena.changeAction(player1, attackAnim, false);
							}
							else if (notation == 4)
							{
								Arena.changeAction(player1, (player1.switches[player1.bossCount]) ? 70 : 15, false);
								player1.varsA[bufferIndex] = 0;
							}
						}
						else if (player1.scoreValue < 3)
						{
							Actor target = findTarget(player1, player2, true);
							if ((player1.switches[7]))
							{
								if (((player1.hairStyle & 0x40) == 0))
									Arena.changeAction(player1, 3, true);
							}
							else if (target != null)
							{
								Arena.changeAction(player1, 59, false);
								player1.actors[0].facing = -player2.actors[0].facing;
							}
							else if ((player1.switches[player1.bossCount]))
							{
								if (player1.animSpeed != 2)
								{
									actor.matrix[5] = 1.0F;
									Arena.changeAction(player1, 2, true);
								}
							}
							else if (player1.animSpeed != 59)
							{
								if ((player1.switches[player1.questId]))
								{
									Arena.changeAction(player1, 1, false);
								}
								else if (((player1.switches[player1.questStage])))
									Arena.changeAction(player1, 69, false);
								else if ((player1.animSpeed != 3) && (player1.animSpeed != 2) && (player1.animSpeed != 5))
									Arena.changeAction(player1, 0, false);
							}
						}
					}
					else if (notation > 0 && notation <= 4)
					{
						if ((player1.mode == 0) && (notation == 1) && !(player1.switches[player1.questId]))
						{
							notation = 2;
						}
						// Air attacks use actions 24..27 and fire only when that script is longer
						// than 10 characters.
						int airAnim = notation + 24 - 1;
						if (actor.parent.moveSet.scripts[airAnim].length() > 10)
						{
							Arena.changeAction(player1, notation + 24 - 1, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Text entry. A negative key moves the cursor by -key; 27 cancels, 10 submits and 8 deletes.
	 * inputState bits select the purpose: 1 chat, 2 name, 4 command, 8 password, 16 password
	 * repeat.
	 */
	public static final void handleKey(int key)
	{
		int maxChars = 11;
		if (player.inputText == null)
		{
			return;
		}
		if (key < 0)
		{
			Renderer.moveKeyboardCursor(-key);
			return;
		}
		else if (key == 27)
		{
			player.inputText = null;
			inputState = 0;
			pauseState = 0;
			Game.compactMessageLogs();
			return;
		}
		else if (key == 10)
		{
			// An empty Enter closes chat. In every other state, an empty Enter is ignored.
			if ((player.inputText.length() == 0) && (inputState == 1))
			{
				player.inputText = null;
				pauseState = (inputState = 0);
				return;
			}
			else if (player.inputText.length() == 0)
			{
				return;
			}
			if ((inputState == 1))
			{
				GameClient.sendChat(chatTarget, player.inputText);
				player.inputText = null;
				pauseState = 2;
				inputState = 0;
				return;
			}
			else if ((inputState & 2) != 0)
			{
				String user = ClientBase.lookupName(player.inputText);
				if (user != null)
				{
					setStatusText(Symbol.intern(user).display, 500, (Billing.isFlagSet(11) == false) ? 0 : maxChars);
					inputState = 0;
					player.inputText = null;
					return;
				}
				else
				{
					// With no uuid, the name is kept and a password prompt (state 8, up to 15
					// chars) opens before any connect.
					if ((GameClient.uuid.length() == 0))
					{
						Billing.pendingName = player.inputText;
						startTextInput(Symbol.intern("ENTER A PASSWORD:").display, "", 8, 15);
						return;
					}
					Billing.pendingName = player.inputText;
					Billing.nameSlots[0] = Symbol.intern(Billing.pendingName);
					GameClient.localPlayer.settings.put("NAME", Billing.pendingName);
					GameClient.localPlayer.settings.put("PWD", " ");
					GameLoader.saveSettings();
					if (Billing.loginStage != 7)
					{
						GameClient.startConnect(Billing.pendingName, Billing.pendingPwd);
					}
					inputState = 0;
					player.inputText = null;
					return;
				}
			}
			else if ((inputState & 8) != 0)
			{
				if (player.inputText.length() < 4)
				{
					setStatusText(Symbol.intern("PASSWORD IS TOO SHORT (MIN 6 CHARS)").display, 500, (Billing.isFlagSet(11) == false) ? 0 : maxChars);
					inputState = 0;
					player.inputText = null;
					return;
				}
				pendingPassword = player.inputText;
				startTextInput(Symbol.intern("RE-ENTER YOUR PASSWORD:").display, "", 16, 15);
				return;
			}
			else if ((inputState & 16) != 0)
			{
				if (player.inputText.equals(pendingPassword) == false)
				{
					setStatusText(Symbol.intern("PASSWORDS DIFFERENT\rPLEASE TRY AGAIN.").display, 500, (Billing.isFlagSet(11) == false) ? 0 : maxChars);
				}
				else
				{
					Billing.nameSlots[0].display = Billing.pendingName;
					// Only the hash of the password is stored and sent.
					Billing.pendingPwd = GameLoader.hashToHex(pendingPassword);
					GameClient.localPlayer.settings.put("NAME", Billing.pendingName);
					GameClient.localPlayer.settings.put("PWD", Billing.pendingPwd);
					GameLoader.saveSettings();
					if (Billing.loginStage != 7)
					{
						GameClient.startConnect(Billing.pendingName, Billing.pendingPwd);
					}
				}
				inputState = 0;
				player.inputText = null;
				return;
			}
			if ((inputState & 4) != 0)
			{
				if (Billing.isFlagSet(28))
				{
					Billing.submitText(player.inputText);
				}
				else if (Billing.isFlagSet(31))
				{
					GameClient.startQuickConnect(Billing.pendingName, Billing.pendingPwd, ((player.matchType == 24576) ? "M" : "C") + "|20|" + player.inputText + "|0");
				}
				else if ((Billing.isFlagSet(2)) && (player.matchType == 1041))
				{
					// On a rejected code the input stays open, because state and text are not
					// reset.
					if (Billing.validateCode(player.inputText) == false)
						return;
				}
				else if (player.pendingFlag != 0)
				{
					GameClient.startConnectWithCode(Billing.pendingName, Billing.pendingPwd, player.inputText);
					player.pendingFlag = 0;
				}
				else if (((player.inputText.startsWith("*"))))
				{
					// Integer.parseInt throws on a non-numeric remainder, including an empty one
					// after a lone "*".
					spawnObject(256.0F, 125.0F, Integer.parseInt(player.inputText.substring(1)), 1);
				}
				else
				{
					ExtraEditor.setScript(players[0], player.inputText);
				}
				inputState = 0;
				player.inputText = null;
				return;
			}
		}
		else if (key == 8)
		{
			if (player.inputText.length() > 0)
				player.inputText = player.inputText.substring(0, player.inputText.length() - 1);
		}
		else if (player.inputText.length() < player.inputMaxLength)
		{
			// Name entry (states 2 and 3) accepts only ASCII letters, digits and '_'.
			if ((inputState > 1) && (inputState < 4))
			{
				if ((key < 48 || key > 57) && (key < 65 || key > 90) && (key < 97 || key > 122) && key != 95)
					return;
			}
			else if (key > 384)
			{
				final int index = GameLoader.extendedCharset.indexOf(key);
				// Codes above 384 become 0x800 | charset index, or '?' when absent; index 5 gives
				// 0x805.
				key = (index < 0) ? 63 : (0x800 | index);
			}
			// Control codes below 32 are dropped.
			if ((key >= 32))
			{
				player.inputText += (char) key;
				player.cursorDelay = 60;
			}
		}
	}

	/**
	 * handled is set on every path that breaks out of keyCommands, so only keys other than 27 and
	 * 32, and other than the practice keys, reach the fighter input below.
	 */
	public static final void pressKey(int key, final int special)
	{
		boolean handled;
		keyCommands:
		{
			// Practice keys in match type 32: 2 saves, 1 loads (or sets index 32 when nothing is
			// saved), 3 steps, and 4 is swallowed.
			if ((practiceMode == true) && (((player.matchType) == 32) && (key > 0 && key <= 4)) == true && (Game.debugEnabled == false))
			{
				if (key == 2)
				{
					saveState();
					Arena.showCaption(Symbol.intern("State Saved").display, 0);
					practiceMode = false;
					handled = true;
					break keyCommands;
				}
				else if (key == 1)
				{
					if ((saveBuffer.size > 0))
					{
						loadState();
						Arena.showCaption(Symbol.intern("State Loaded").display, 0);
						practiceMode = false;
					}
					else
					{
						GameLoader.setCurrentIndex(32);
					}
					handled = true;
					break keyCommands;
				}
				else if (key == 3)
				{
					stepRequested = true;
					handled = true;
					break keyCommands;
				}
				else if (key == 4)
				{
					handled = true;
					break keyCommands;
				}
			}
			if ((key == 27) || (key == 32))
			{
				if ((((pauseState) > 0)))
				{
					if (((pauseState)) == 1)
					{
						Renderer.closeChat();
						handled = true;
						break keyCommands;
					}
					pauseState = 1;
				}
				if ((GameClient.gameState) > 0)
				{
					if ((key == 27))
					{
						final int shortSide = Math.min(GameClient.localPlayer.x, GameClient.localPlayer.y);
						if ((GameClient.gameState) == 1 && (GameClient.gameMode == 0) && (shortSide <= 320))
						{
							GameLoader.setCurrentIndex(32);
						}
						else
						{
							setPrompt((GameClient.gameState) == 2 && (GameClient.gameMode == 0) ? Symbol.intern("Leaving an Online Game?\rYou may lose points!").display : Symbol.intern("Leaving an Online Game?").display, 2000, 1, 50);
						}
					}
					else
					{
						Renderer.openChatWith("");
					}
					handled = true;
					break keyCommands;
				}
				// Match types with bit 0x20, or type 24576, return to screen 8, type 0 to screen
				// 7, and everything else to 13.
				int backScreen = (((player.matchType & 0x20) != 0) || (((player.matchType) == 24576))) ? 8 : (((player.matchType == 0)) ? 7 : 13);
				if ((Renderer.compactLayout) && ((Billing.isFlagSet(12))))
					backScreen = 26;
				if ((Billing.isFlagSet(0)))
				{
					if ((Arena.player.matchType == 512))
					{
						if ((key == 32) && (ExtraEditor.script != null) && (ComboHud.activePanel == null) && (Billing.loginStage == 0))
						{
							Arena.resetMatch(false);
							ExtraEditor.active = true;
							player.introDone = true;
							players[0].level = 1;
							players[1].level = 1;
							player.introSprite = null;
							handled = true;
							break keyCommands;
						}
						Billing.gotoScreen(13);
						handled = true;
						break keyCommands;
					}
					if ((key == 32) && (backScreen == 13))
					{
						// playerRight ^ 1 picks the other side's character; without a right
						// player, slot 0 is used. The +1 makes the value one-based.
						Billing.nextPlayer = (player.playerIndices[(Billing.playerRight >= 0) ? (Billing.playerRight ^ 1) : 0] + 1);
						Billing.gotoScreen(10);
						handled = true;
						break keyCommands;
					}
					if ((((player.matchType) == 32)))
					{
						if ((key == 32))
						{
							practiceMode = !practiceMode;
						}
						else if ((key == 27))
						{
							practiceMode = false;
							Billing.gotoScreen(8);
						}
						handled = true;
						break keyCommands;
					}
					if ((((player.matchType) == 24576)))
					{
						if ((key == 32))
						{
							Billing.pushScreen(28, (PackedBlock) null);
							handled = true;
							break keyCommands;
						}
						Billing.gotoScreen(backScreen);
						handled = true;
						break keyCommands;
					}
					Billing.gotoScreen(backScreen);
					handled = true;
					break keyCommands;
				}
				if (!(((Billing.isFlagSet(8)) || ((Billing.isFlagSet(13))))) == false)
				{
					if ((key == 27) && ((Billing.isFlagSet(8))))
					{
						if (((player.matchType) == 1041))
							player.statsTable.timeUsed = 0;
						else
							player.bonusTotal = 0;
						Billing.gotoScreen((player.matchType == 24576) ? (Billing.returnToLobby ? 20 : 2) : 1);
					}
					else
					{
						Billing.gotoScreen(0);
					}
				}
				else if ((Billing.isFlagSet(12)) || ((Billing.isFlagSet(26))) || ((Billing.isFlagSet(9))))
				{
					if (((player.playerPadCount)) == 1 && (Renderer.demoMode))
					{
						player.playerPadCount++;
						Billing.gotoScreen(0);
					}
					else
					{
						Billing.gotoScreen(backScreen);
					}
				}
				else if (Billing.isFlagSet(1))
				{
					if ((key == 27) && ((Renderer.exitEnabled)))
						Billing.gotoScreen(16);
				}
				else if ((Billing.isFlagSet(10)))
				{
					if (key == 27)
						Billing.gotoScreen(9);
					else if (backScreen == 13)
						Billing.gotoScreen(0);
				}
				else if (!(((Billing.isFlagSet(27)) || ((Billing.isFlagSet(28))) || ((Billing.isFlagSet(31))))) == false)
				{
					Billing.gotoScreen(Billing.previousScreen);
				}
				else if (!(((Billing.isFlagSet(11)) || ((Billing.isFlagSet(27))))) == false)
				{
					if ((GameClient.isSearching()))
						GameClient.stopSearch();
					else
						Billing.gotoScreen(15);
				}
				else if ((Billing.isFlagSet(14)))
				{
					if (key == 27)
					{
						GameClient.sendDecline("");
						if ((GameClient.remotePlayer.name.equals((Billing.lastMenu))))
						{
							Billing.menuRepeat++;
						}
						else
						{
							Billing.lastMenu = GameClient.remotePlayer.name;
							Billing.menuRepeat = 1;
						}
					}
				}
				else if ((Billing.isFlagSet(2)))
				{
					if (key == 27)
					{
						if (((player.matchType) == 17) && ((player.bonusTotal > 0)))
						{
							setPrompt(Symbol.intern("Your arcade game progess will be lost.\rWill you exit?").display, 300, 1, 50);
						}
						else
						{
							if (((player.matchType) == 1041))
								Billing.gotoScreen(32);
							else if (((player.matchType) == 24576))
								Billing.gotoScreen(20);
							else
								Billing.gotoScreen(1);
						}
					}
				}
				else if ((Billing.isFlagSet(21)))
				{
					if ((debugEnabled) && (player.winnerIndex == Billing.localSide))
						Billing.resumeGame();
					else if ((player.winnerIndex < 0))
						Billing.gotoScreen(1);
				}
				else if (Billing.isFlagSet(24) || (Billing.isFlagSet(32)))
					Billing.gotoScreen(23);
				else if ((Billing.isFlagSet(23)))
				{
					if ((player.statsTable.unsaved != 0) && (key == 27))
					{
						setPrompt(Symbol.intern("Your stats will be reverted back\rto the last save point. Will you exit?").display, 1990, 1, 50);
					}
					else
					{
						Billing.gotoScreen(1);
					}
				}
				else if (!Billing.isFlagSet(3) && !Billing.isFlagSet(4) && !Billing.isFlagSet(6) && !Billing.isFlagSet(5) && !Billing.isFlagSet(1) && (key == 27))
					Billing.gotoScreen(1);
				handled = true;
				break keyCommands;
			}
			handled = false;
		}
		if (handled == false)
		{
			final Player fighter = players[activeIndex];
			if (key <= 8)
			{
				fighter.switches[key] = true;
				final int lastNotation = key;
				byte notation = (byte) key;
				// The physical keys that currently mean back or forward become notation 5 or 6.
				if ((key == fighter.questStage))
				{
					notation = ('\005');
				}
				else if ((key == fighter.questId))
				{
					notation = ('\006');
				}
				if ((fighter.mode > 1) && ((notation == 5) || (notation == 6)))
				{
					fighter.mapId = 0;
					// Forward pressed after back, with more than 40 tileY steps between them,
					// pushes '=' instead of a direction.
					if ((notation == 6) && (fighter.menuCount == fighter.questStage) && (fighter.tileY - fighter.menuIndex) > 40)
					{
						pushInput(fighter, '=');
						fighter.menuIndex = fighter.tileY;
						fighter.menuCount = lastNotation;
						return;
					}
					fighter.menuIndex = fighter.tileY;
					fighter.menuCount = lastNotation;
				}
				// Below mode 4 the plain notation character is buffered. From mode 4 the held keys
				// in special turn directions into number-pad diagonals.
				if (fighter.mode < 4)
				{
					pushInput(fighter, notationChars[notation]);
					return;
				}
				char token1 = '\0';
				switch (notation)
				{
					case 7:
					{
						// Shift binds looser than minus, so this is 1 << (questId - 1), the
						// physical key's bit in special.
						if (((1 << fighter.questId - 1) & special) != 0)
						{
							token1 = '9';
						}
						else if (((1 << fighter.questStage - 1) & special) != 0)
						{
							token1 = '7';
						}
						else
						{
							token1 = '8';
						}
						break;
					}
					case 8:
					{
						if (((1 << fighter.questId - 1) & special) != 0)
						{
							token1 = '3';
						}
						else if (((1 << fighter.questStage - 1) & special) != 0)
						{
							token1 = '1';
						}
						else
						{
							token1 = '2';
						}
						break;
					}
					case 1:
					{
						token1 = 'A';
						break;
					}
					case 2:
					{
						token1 = 'B';
						break;
					}
					case 3:
					{
						token1 = 'C';
						break;
					}
					case 4:
					{
						token1 = 'D';
						break;
					}
					case 5:
					{
						token1 = (special & (1 << 7)) != 0 ? '1' : ((special & (1 << 6)) != 0) ? '7' : '4';
						break;
					}
					case 6:
					{
						token1 = ((special & (1 << 7)) != 0) ? '3' : ((special & (1 << 6)) != 0) ? '9' : '6';
						break;
					}
				}
				pushInput(fighter, token1);
			}
			else if ((key > 8) && (key <= 10))
			{
				// Keys 9 and 10 replay the text of the page set in inventory slot 0 or 1. Every
				// character gets the same tick and tileY.
				String text = fighter.getPageText(fighter.inventory[key - 8 - 1] + 28);
				for (int i = 0; i < text.length(); i++)
				{
					pushInput(fighter, text.charAt(i));
				}
				return;
			}
			else if (((GameClient.gameState <= 0) && (debugEnabled == true)))
			{
				if (Arena.cachedStage >= 0)
				{
					final Frame frame = Arena.stageLayers[Arena.cachedStage];
					// Debug edits move by 2 per press in slow motion and 0.25 otherwise.
					float step = slowMotion ? 2.0F : 0.25F;
					switch (key)
					{
						case 72:
						{
							frame.originX = 0.0F;
							frame.originY = 0.0F;
							frame.sizeW = 0.0F;
							frame.sizeH = 512.0F;
							frame.spacing = 256.0F;
							break;
						}
						case 87:
						{
							frame.originY += step;
							break;
						}
						case 83:
						{
							frame.originY -= step;
							break;
						}
						case 65:
						{
							frame.originX -= step;
							break;
						}
						case 68:
						{
							frame.originX += step;
							break;
						}
						case 82:
						{
							frame.sizeH += step;
							break;
						}
						case 69:
						{
							frame.sizeH -= step;
							break;
						}
						case 81:
						{
							frame.sizeW += step;
							break;
						}
						case 90:
						{
							frame.sizeW -= step;
							break;
						}
						case 70:
						{
							frame.spacing += step;
							break;
						}
						case 71:
						{
							frame.spacing -= step;
							break;
						}
						case 74:
						{
							// Prints every layer and leaves stage editing.
							Arena.cachedStage = -1;
							for (int i = 0; i < Arena.layerCount; i++)
							{
								Frame layer = Arena.stageLayers[i];
								String line = "new RenderListItem(\"" + Renderer.textures[layer.textureIndex].label + "\"," + layer.originX + "," + layer.originY + "," + layer.sizeW + "," + layer.sizeH + "," + layer.spacing + "," + (int) layer.padLeft + "," + (int) layer.padTop + "," + (int) layer.padRight + "," + (int) layer.padBottom + "),";
								GameLoader.showMessage(line);
							}
							break;
						}
					}
					// While a stage layer is cached, every debug key ends here.
					return;
				}
				else
				{
					if ((practiceMode == true) && (key == 79))
					{
						stepRequested = true;
						return;
					}
					if ((key == 75))
					{
						saveState();
						Arena.showCaption("State Saved", 0);
						// OutputStream.write keeps only the low 8 bits of each char.
						if (PackedBlock.scratchBuffer.length() > 0)
						{
							final OutputStream stream = GameLoader.platform.openOutput(GameClient.session.savePath + Renderer.flags + ".txt", false);
							try
							{
								for (int i = 0; i < PackedBlock.scratchBuffer.length(); i++)
									stream.write(PackedBlock.scratchBuffer.charAt(i));
								stream.close();
								return;
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
					else if (key == 76)
					{
						loadState();
					}
					else if (key == 67 || key == 78)
					{
						if (key == 78)
						{
							GameLoader.platform.setFilter(-1);
						}
						else
						{
							GameLoader.platform.beginFrame();
						}
						GameLoader.loadSlots(player.playerIndices[0], player.playerIndices[1], true);
						Arena.addLogChannel("fxmv", TextModel.models[15].data);
						GameLoader.loadConfig();
						if (!(Renderer.language.equals("en")))
							GameLoader.loadLocalizedText();
						GameLoader.showMessage("Fighter Data Reloaded!" + System.currentTimeMillis());
					}
					else if ((key == 80))
					{
						if (practiceMode == true)
						{
							// Either way stepRequested is cleared; only practiceMode toggles.
							practiceMode = (stepRequested = false);
						}
						else
						{
							stepRequested = false;
							practiceMode = true;
						}
						fadeRate = 1.0F;
						spriteSlots[0].text = null;
						player.animDelay = 0;
					}
					else if ((key == 66))
					{
						ComboHud.queueIndex = (ComboHud.queueIndex + 1) & 3;
					}
					else if ((key == 90))
					{
						String combo = ComboList.combos[fighter.characterIndex][ComboList.selected];
						startTextInput("COMBO-" + ComboList.selected, combo == null ? "" : combo, 4, 200);
					}
					else if ((key == 88))
					{
						startTextInput("Execute", "*", 4, 200);
					}
					else if ((key == 74))
					{
						Billing.pushScreen(8, (PackedBlock) Billing.history.firstElement());
					}
					else if ((key == 86))
					{
						if (((player.matchType) == 17))
						{
							// marks one random, not yet beaten character as defeated
							int tries = 6;
							int bit;
							while ((tries-- > 0))
							{
								int index = GameLoader.randomInt(0, 9);
								bit = 1 << index;
								if (index != 8 && ((player.bonusTotal & bit) == 0))
								{
									Arena.showCaption(characterDisplayNames[index] + " Defeated!", 0);
									player.bonusTotal |= bit;
									break;
								}
							}
						}
						else
						{
							fighter.health = 100.0F;
							Arena.addMeter(20.0F);
						}
					}
					else if ((key == 77))
					{
						// Counts button 1 if held, else 2, then 3, else 0.
						int cbIndex = 1;
						if (!(lastPlayer.switches[1]))
						{
							if ((lastPlayer.switches[2]))
								cbIndex = 2;
							else if ((lastPlayer.switches[3]))
								cbIndex = 3;
							else
								cbIndex = 0;
						}
						player.statsTable.buttonCounts[cbIndex]++;
						Arena.showCaption(Arena.buttonNames[cbIndex].display + ":" + player.statsTable.buttonCounts[cbIndex], 0);
					}
				}
			}
		}
	}

	/**
	 * Scans from the newest entry back while entries stay within window, stopping if it wraps to
	 * checkpoint. bufferIndex is left at the slot where the scan stopped.
	 */
	static final boolean hasInputWithin(final Player player, final float window, final int code)
	{
		bufferIndex = ((player.checkpoint - 1) & 0x1F);
		while (((player.tick - player.counters[bufferIndex]) <= window) && (bufferIndex != player.checkpoint))
		{
			if ((code == player.varsA[bufferIndex]))
				return (true);
			bufferIndex = ((bufferIndex - 1) & 0x1F);
		}
		return (false);
	}

	/**
	 * Works only on the ground, and never for a player named "rungard". With window 30 the newest
	 * press must be under 10 ticks old and its twin within 30 ticks before it. matrix[5] becomes
	 * -1 for back and 1 for forward.
	 */
	static final boolean hasRecentShortcut(final Player player, final int window)
	{
		if (player.actors[0].posY == 10.0F && !(player.name.equals("rungard")))
		{
			int i2 = ((player.checkpoint - 1) & 0x1F);
			int lastTime = player.counters[i2];
			if ((player.tick - lastTime) < (window / 3))
			{
				int code = player.varsA[i2];
				// a doubled back or forward press
				if ((code == 52 || code == 54))
				{
					i2--;
					int i5 = ((i2) & 0x1F);
					if (code == player.varsA[i5])
					{
						if ((lastTime - player.counters[i5]) <= window)
						{
							player.actors[0].matrix[5] = (code == 52) ? -1 : 1;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tries the player's pages from the last one down and runs the first whose sequence matches
	 * and whose cost check passes. Above posY 20 only airborne or anyHeight pages qualify; at 20
	 * or below, only ground pages do.
	 */
	private static boolean tryCancel(final Player player, final Actor actor)
	{
		boolean air = actor.posY > 20.0F;
		if ((player.hairStyle & 0x80) != 0)
		{
			return (false);
		}
		for (int i = (player.pageCount - 1); i >= 0; i--)
		{
			final Page page = player.pages[i];
			if ((!page.airborne && !air) || (air && (page.airborne || page.anyHeight)))
			{
				int idx;
				boolean matched = false;
				String sequence = "";
				TextGridRow row = page.sequencesFor(player.mode);
				// From mode 4, unless paused, the row's last entry is left out.
				int count = (player.isPaused == false) && (player.mode >= 4) ? (row.count - 1) : row.count;
				for (idx = 0; (idx < count) && (matched == false); idx++)
				{
					sequence = row.entries[idx];
					// An empty entry ends the row.
					if ((sequence.length() == 0))
						break;
					matched = matchSequence(player, sequence, inputTimes);
				}
				if ((matched))
				{
					// superOne and superTwo need the page action minus 28 in inventory slot 0 or
					// 1, and energy of at least velocityX or velocityY respectively.
					if ((page.superOne ? (player.inventory[0] == (page.action - 28)) && (player.energy >= player.velocityX) && (player.isJumping == false) :
							(page.superTwo ? (player.inventory[1] == (page.action - 28)) && (player.energy >= player.velocityY) && (player.isJumping == false) :
									(page.tauntCheck ? canTaunt(player) : true))))
					{
						ScriptRunner.counter = 0;
						if (ScriptRunner.runScript(player, players[player.channel ^ 1], actor, actor.parent.moveSet.scripts[page.action]) == 'D')
						{
							// This check runs after the script has already run, so its effects are
							// kept even when the cancel is refused.
							int r = (int) ScriptRunner.sampleValue(1);
							if ((r == 0 || r == 2))
							{
								return false;
							}
						}
						// Rules for scoreValue 1: for animations 33..41, only super or taunt pages
						// may cancel, at the cost of cancelCost friction. With deathCount > 0 the
						// cost is rageCost. Otherwise a held switch 4 buys a "Free Cancel" for
						// cancelEnergy, and action 12 may always cancel.
						if ((player.scoreValue == 1))
						{
							if ((player.deathCount == 0) && ((player.energy < cancelEnergy) || (player.isJumping)) && (player.animSpeed != 12))
								return false;
							else if ((player.animSpeed >= 33) && (player.animSpeed <= 41))
							{
								if ((page.superOne == false) && (page.superTwo == false) && (page.tauntCheck == false))
									return false;
								player.friction -= cancelCost;
								player.bombs += 5;
							}
							else if ((player.deathCount > 0))
							{
								player.friction -= rageCost;
							}
							else if ((player.deathCount == 0) && (player.animSpeed != 12) && (player.switches[4]) && (((page.superOne) || (page.superTwo) || (page.tauntCheck)) == false)
									&& (((player.animSpeed < 33) || (player.animSpeed > 41))))
							{
								player.energy -= cancelEnergy;
								ComboHud.startTween(player1, tweenP1, tweenTime * 1.5F, 1.0F);
								ComboHud.spawnPopup(Symbol.intern("Free Cancel"), player.channel == 1, 1);
							}
							else if ((player.animSpeed != 12))
								return false;
						}
						else
						{
							if (((player.scoreValue >= 2) && (player.animSpeed == page.action)) || ((player.scoreValue == 3) && ((player.animSpeed >= 33) && (player.animSpeed <= 41))))
								return false;
						}
						if (air == false)
						{
							actor.posY = 10.0F;
						}
						if ((page.limitBreak))
						{
							ComboHud.spawnPopup(Symbol.intern("Limit Break"), player.channel == 1, 1);
							player.limitBreaks += 1;
							player.hurtTimer = page.action;
							actor.animLoops = page.action;
						}
						else
						{
							player.hurtTimer = 0;
							actor.animLoops = 0;
						}
						if ((page.limitBreak))
							tryConsumeBonus(player, 5, 1);
						Arena.changeAction(player, page.action, true);
						if ((Game.player.roundNumber > 1))
						{
							sequence = page.sequencesFor(1).entries[0];
							// The 'E' wildcard is replaced by the button that matched it.
							if ((lastDirection == 1.0F))
								sequence = sequence.replace('E', 'A');
							if ((lastDirection == 2.0F))
								sequence = sequence.replace('E', 'B');
							Billing.playSfx(sequence, page.action);
						}
						if ((page.direction >= 0.0F))
						{
							actor.matrix[5] = page.direction;
							if ((actor.hint.startsWith("S") && page.direction == 1.0F))
								actor.hint = actor.hint.replace('S', 's');
						}
						else if ((lastDirection >= 0.0F))
						{
							actor.matrix[5] = lastDirection;
							if ((actor.hint.startsWith("S") && lastDirection == 1.0F))
								actor.hint = actor.hint.replace('S', 's');
						}
						// clear the inputs that made up the move
						int length = sequence.length();
						for (int j = 0; j < length; j++)
						{
							int idx2 = inputTimes[j];
							player.counters[idx2] = 0;
							player.varsA[idx2] = 0;
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Matches the sequence from its last character backwards against the input ring, starting at
	 * the newest slot and looking at no more than 32 slots. Slots that do not match are skipped,
	 * not reset. 'E' in the sequence accepts 'A' or 'B'. An empty sequence returns false. For
	 * "26A", the newest usable 'A' is found first, then an older '6', then an older '2'.
	 */
	static final boolean matchSequence(final Player player, final String sequence, final int[] matches)
	{
		int remaining = ((sequence.length()) - 1);
		if (remaining >= 0)
		{
			int slot = ((player.checkpoint - 1) & 0x1F);
			int lastTick = player.tick;
			int lastFrame = player.tileY;
			char wanted = sequence.charAt(remaining);
			boolean first = true;
			int matchCount = 0;
			for (int steps = 32; steps > 0; steps--)
			{
				char got = ((char) player.varsA[slot]);
				int age = lastTick - player.counters[slot];
				int gap = lastFrame - player.timers[slot];
				// Age is measured from the previously matched input, not from now. Any slot,
				// matched or skipped, that is more than blockWindow older than that input ends the
				// search with false, so every gap in the chain must stay within the window.
				if (age > blockWindow)
					return (false);
				if ((got == wanted || (wanted == 'E' && (got == 'A' || got == 'B'))))
				{
					if (first)
					{
						// Only the newest match has to be recent (younger than tooFar). It also
						// records which button filled an 'E' or a plain 'A'/'B' in lastDirection,
						// which tryCancel reads later.
						if (age >= tooFar)
							return (false);
						if (got == 'A')
							lastDirection = 1.0F;
						else if (got == 'B')
							lastDirection = 2.0F;
						else
							lastDirection = -1.0F;
						first = false;
					}
					else if (gap < 2 && player.isPaused == false)
						return (false);
					if (matches != null)
					{
						// Slot indices are stored newest first, one per matched character, so the
						// array never needs more than 32 entries.
						matches[matchCount] = slot;
						matchCount++;
					}
					remaining--;
					if (remaining < 0)
						return (true);
					wanted = sequence.charAt(remaining);
					lastTick = player.counters[slot];
					lastFrame = player.timers[slot];
				}
				slot = (slot - 1);
				slot &= 0x1F;
			}
			return (false);
		}
		return (false);
	}

	/**
	 * Converts a physical-key mask (bit key-1) into notation bits, where bit 4 is back and bit 5
	 * is forward. With questStage 6, key 6 (32) becomes bit 4 (16). Bit 7 makes the byte negative.
	 */
	static final byte maskToBits(final Player player, final int mask)
	{
		int bits = 0;
		bitMasks[5] = (1 << (player.questStage - 1));
		bitMasks[6] = (1 << (player.questId - 1));
		for (int i = 1; i <= 8; i++)
		{
			if (((bitMasks[i] & mask) != 0))
			{
				bits |= (1 << (i - 1));
			}
		}
		return ((byte) bits);
	}

	/**
	 * Writes at checkpoint, then advances it modulo 32. checkpoint is therefore always the next
	 * slot to write, and the oldest entry gets overwritten. The tick and the tileY stored
	 * alongside feed the age and gap checks in matchSequence.
	 */
	private static void pushInput(Player player, char c)
	{
		player.varsA[player.checkpoint] = c;
		player.counters[player.checkpoint] = player.tick;
		player.timers[player.checkpoint] = player.tileY;
		player.checkpoint = (player.checkpoint + 1 & 0x1F);
	}

	/**
	 * Inverse of maskToBits for the same player's facing. It also rewrites the shared bitMasks[5]
	 * and bitMasks[6].
	 */
	static final int bitsToMask(final Player player, final int bits)
	{
		int mask = 0;
		bitMasks[5] = (1 << (player.questStage - 1));
		bitMasks[6] = (1 << (player.questId - 1));
		for (int i = 1; i <= 8; i++)
		{
			if (((bits & 1 << (i - 1)) != 0))
			{
				mask |= bitMasks[i];
			}
		}
		return (mask);
	}

	/**
	 * From mode 4, releasing up or down while back or forward is held buffers '4' or '6'.
	 * Releasing back or forward with down held and up not held buffers '2'. Nothing is buffered
	 * otherwise.
	 */
	public static final void releaseKey(int key, int special)
	{
		Player player = players[activeIndex];
		if ((key <= 8))
		{
			player.switches[key] = false;
			// Releasing the key last stored in menuCount sets mapId 8.
			if ((player.mode > 1) && (player.menuCount == key))
				player.mapId = 8;
			if (player.mode >= 4)
			{
				char token1 = '\0';
				if (key == player.questStage)
					key = 5;
				else if (key == player.questId)
					key = 6;
				switch (key)
				{
					case 7:
					case 8:
					{
						if ((1 << player.questStage - 1 & special) != 0)
							token1 = '4';
						else if (((1 << player.questId - 1) & special) != 0)
							token1 = '6';
						break;
					}
					case 5:
					case 6:
					{
						if (((special & (1 << 6)) == 0) && ((special & (1 << 7)) != 0))
							token1 = '2';
						break;
					}
				}
				if (token1 != 0)
					pushInput(player, (char) token1);
			}
		}
	}
}

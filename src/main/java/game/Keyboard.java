/*
 * Turns key presses into per-fighter input tokens, then runs one frame of fighter logic from those
 * tokens. pressKey and releaseKey set switch flags and push tokens into a 32-slot ring on each
 * PlayerState: varsA holds the token, counters the tileX time, timers the tileY frame, and
 * checkpoint the next slot to write. updateCombat, matchSequence, hasInputWithin and
 * hasRecentShortcut read the ring backwards from checkpoint - 1 within windows taken from tune
 * fields, and tryCancel clears the slots of a matched move. The static bufferIndex, inputBuffer
 * and lastDirection are shared scratch state, so each scan has to be used before the next one
 * overwrites it. handleKey edits player.inputText apart from all this and acts on the finished
 * text according to inputFlags.
 */
package game;

import app.archive.PackedBlock;
import app.archive.Symbol;
import app.archive.StringTable;
import app.client.ClientBase;
import app.client.GameClient;

import java.io.IOException;
import java.io.OutputStream;

public final class Keyboard extends Game
{

	/**
	 * Maps notation index 1..8 to a key bit. Index 0 stays 0. maskToBits and bitsToMask rewrite
	 * entries 5 and 6 from the fighter's facing on every call, so the static values 16 and 32 only
	 * hold until the first such call.
	 */
	private static int[] bitMasks;
	static boolean[] pressedFlags;
	/**
	 * When set and leftFighter.lives is 0, updateCombat takes its notation from the lowest held
	 * switch 1..8 instead of from the newest ring token.
	 */
	static boolean cpuAssist;
	/**
	 * Shared scan position in the 32-slot input ring. hasInputWithin and updateCombat both overwrite
	 * it. A caller that reads it after hasInputWithin gets the slot where that scan stopped, not
	 * the newest slot.
	 */
	static int bufferIndex;
	/**
	 * Written by matchSequence at the newest match: 1 for 'A', 2 for 'B', -1 otherwise. tryCancel
	 * reads it afterwards to set facing and to fill 'E' in a recorded sequence.
	 */
	static float lastDirection;
	/**
	 * updateCombat fills this newest-first with at most 8 tokens and then a '\0', so no more than
	 * 9 of the 32 chars are ever in use.
	 */
	static char[] inputBuffer;
	/**
	 * tryCancel passes this to matchSequence, which stores the ring slot of each matched token
	 * here, newest first. tryCancel then zeroes exactly those slots.
	 */
	private static int[] inputTimes;
	/**
	 * Index 0 is a blank so that each index equals its key number 1..8. Each char pairs with the
	 * name at the same index in notationNames.
	 */
	public static final char[] notationChars = { ' ', 'A', 'B', 'C', 'D', '4', '6', '8', '2' };
	public static final String[] notationNames = { "", "A", "B", "C", "D", "BACK", "FORW", "UP", "DOWN" };
	/**
	 * Holds the first password entry between the inputFlags 8 step and the inputFlags 16
	 * confirmation step.
	 */
	private static String pendingPassword;

	static
	{
		// Entries 1..8 are the single bits 1 << (i - 1). Entry 0 is left 0, so the loops in
		// maskToBits and bitsToMask start at 1.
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
	 * Returns the key index for token c. The back and forward tokens resolve to the fighter's
	 * questStage and questId, so they follow facing. Because the loop starts at index 1, the blank
	 * ' ' and any unknown char both give 0.
	 */
	static final int indexOfNotation(PlayerState player, char c)
	{
		for (byte i = ('\001'); i <= 8; i++)
		{
			if (notationChars[i] == c)
			{
				// Example: '4' sits at index 5, so it returns questStage, which is 6 when the
				// fighter is mirrored and 5 otherwise.
				return ((i == 5) ? player.questStage : (i == 6) ? player.questId : i);
			}
		}
		return (0);
	}

	/**
	 * Same mapping as indexOfNotation, but by name. Index 0 (the empty name) and any index outside
	 * 1..8 yield 0, and BACK and FORW go through facing.
	 */
	static final int resolveNotation(PlayerState player, String text)
	{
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
	 * Picks an actor of player1 that player may target. It returns null at once when
	 * player.hairStyle has any of the 0x201 bits. Otherwise the actor must have text and a
	 * positive speedX, and must be within 130 of player's actor 0 on x unless its index is above
	 * 4.
	 */
	static final Node findTarget(PlayerState player, PlayerState player1, boolean noTarget)
	{
		Node target = null;
		if ((player.hairStyle & 0x201) != 0)
		{
			return (null);
		}
		// Becomes 5 when player1's lead actor is to the right, else 6. Then 11 - dIndex is the
		// other horizontal switch, so the check further down wants dIndex held and its opposite
		// released.
		int dIndex = -1;
		if (player1.actors[0].posX > player.actors[0].posX)
		{
			dIndex = 5;
		}
		else
		{
			dIndex = 6;
		}
		// The loop runs from index 9 down to 0 and every match overwrites target, so the lowest
		// matching index is the one returned.
		for (int i = 9; i >= 0; i--)
		{
			Node actor = player1.actors[i];
			// With noTarget false, every actor that passes the distance test qualifies. With
			// noTarget true, player must also hold only dIndex, or be paused on the ground (posY
			// 10) in action 2 or 59 with switch 8 held.
			if (actor.text != null && actor.transform.speedX > 0.0F && ((Math.abs(actor.posX - player.actors[0].posX) < 130.0F) || (i > 4)) && ((noTarget == false) || (player.switches[dIndex] && !player.switches[11 - dIndex]) || (player.isPaused && player.actors[0].posY == 10.0F &&
					((player.animSpeed == 2) || (player.animSpeed == 59)) && player.switches[8])))
			{
				target = actor;
			}
		}
		return (target);
	}

	/**
	 * Runs one frame of input for leftFighter. First it maps back and forward from facing. It then
	 * snaps landing actions to the ground, reads the recent ring, settles a finished round, runs
	 * the intro and the round timer, and finally tries defensive moves, then attacks and movement.
	 */
	public static final void updateCombat()
	{
		Node actor = leftFighter.actors[0];
		// questStage is the switch index that means back and questId the one that means forward.
		// Since questId = 11 - questStage, they always pair as 5/6 or 6/5, and hairStyle bit 0x100
		// swaps them.
		leftFighter.questStage = ((actor.zOrder > 0) ? 5 : 6);
		boolean isAutoGuard = false;
		// isAutoGuard later stands in for the recovery and escape inputs, so those branches can
		// fire with no key pressed.
		if (player.slowMotion && leftFighter.lives != 1)
			isAutoGuard = true;
		if ((leftFighter.hairStyle & 0x100) != 0)
			leftFighter.questStage = (11 - leftFighter.questStage);
		leftFighter.questId = (11 - leftFighter.questStage);
		// Ground is posY 10 throughout. Actions 3, 4, 9 and 24..26 that fall below it while moving
		// down are snapped back onto it and set to action 0.
		if (((leftFighter.animSpeed == 3) || (leftFighter.animSpeed == 4) || (leftFighter.animSpeed == 9) || ((leftFighter.animSpeed >= 24) && (leftFighter.animSpeed <= 26))) && actor.posY < 10.0F && actor.velocityY < 0.0F)
		{
			actor.posY = 10.0F;
			Arena.changeAction(leftFighter, 0, true);
		}
		final PlayerState current = leftFighter;
		int k = 0;
		// The look-back window is tune54 while paused and tune53 otherwise.
		float posX = current.isPaused ? tune54 : tune53;
		// The scan starts at the newest slot, checkpoint - 1 masked to 0..31. It stops at 8
		// tokens, at the first slot older than the window, or on reaching checkpoint, so it never
		// wraps onto the oldest data. Example: checkpoint 0 starts at slot 31.
		bufferIndex = ((current.checkpoint - 1) & 0x1F);
		while (((current.tileX - current.counters[bufferIndex]) <= posX) && (k < 8) && (bufferIndex != current.checkpoint))
		{
			inputBuffer[k] = ((char) current.varsA[bufferIndex]);
			bufferIndex = ((bufferIndex - 1) & 0x1F);
			k++;
		}
		inputBuffer[k] = '\0';
		// Only the newest token decides notation. A '\0' token, or an empty buffer, leaves
		// notation at 0.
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
		if (cpuAssist && (leftFighter.lives == 0))
		{
			// The loop takes the lowest held switch, so when several are held, a button 1..4 wins
			// over any direction.
			for (byte i = (byte) ('\001'); i <= 8; i++)
			{
				if (leftFighter.switches[i])
				{
					notation = i;
					break;
				}
			}
		}
		boolean handled = false;
		final PlayerState opp = rightFighter;
		// opp.level reaches 2 when the round timer runs out further down. Setting handled to true
		// in this block skips all of the live-round logic below.
		if (opp.level >= 2)
		{
			// A grounded fighter that is invincible or in action 7 is moved to action 6 first.
			// Settlement happens on a later call, once the action pairs below match.
			if (((leftFighter.isInvincible) || (leftFighter.animSpeed == 7)) && (leftFighter.actors[0].posY == 10.0F))
			{
				Arena.changeAction(leftFighter, 6, true);
			}
			else if (((leftFighter.animSpeed == 6) && ((opp.animSpeed == 58) || (opp.animSpeed == 63) || (opp.animSpeed == 6) || (opp.animSpeed == 61) ||
					(opp.animSpeed == 68) || (opp.animSpeed == 11))) || ((leftFighter.animSpeed == 58) && (opp.animSpeed == 58)) || ((leftFighter.animSpeed == 58) && (opp.animSpeed == 63)) ||
					((leftFighter.animSpeed == 63) && (opp.animSpeed == 58)) || ((leftFighter.animSpeed == 63) && (opp.animSpeed == 63)))
			{
				// For buttonState 512, only the fighter whose mapWidth equals Billing.playerIndex
				// changes action, but every caller sets handled.
				if (player.buttonState == 512)
				{
					if (leftFighter.mapWidth == Billing.playerIndex)
					{
						Arena.changeAction(leftFighter, 11, true);
						Arena.changeAction(rightFighter, 68, true);
					}
					handled = true;
				}
				else if (player.anchorB != null && player.anchorB.text != null && opp.animSpeed != 11)
				{
					// While a result popup held in anchorB still has text, the round stays settled
					// and nothing else runs this frame.
					handled = true;
				}
				else
				{
					player.anchorB = null;
					// Settlement clears any popup and puts timeScale back to 1.
					timeScale = 1.0F;
					boolean connected = false;
					// Health is compared as truncated ints, so 49.9 against 49.1 counts as equal.
					// On a strict loss only the action changes. connected stays false, so exp and
					// roundTick are not touched in this call.
					if (((int) opp.fadeAlpha) >= ((int) leftFighter.fadeAlpha))
					{
						if (leftFighter.animSpeed == 6)
						{
							// On a draw the action becomes 68, and on a loss it becomes 61. The
							// win branch below sets action 11 instead.
							Arena.changeAction(leftFighter, ((int) opp.fadeAlpha == (int) leftFighter.fadeAlpha) ? 68 : 61, true);
						}
						// The draw popup and sound, and the exp award for both fighters, run only
						// for the fighter with mapWidth 0, so they happen once per draw.
						if (((int) opp.fadeAlpha == (int) leftFighter.fadeAlpha) && (leftFighter.mapWidth == 0))
						{
							Sprite.createSprite(60, 3);
							Sprite even = Sprite.reuseSprite(60, "Y0 Y-20 SetFont(red) SetFontColor(FFFF0000) Sx0(Sx+2.5 PT0Q)8 (Sx-1 PT0Q)2 (PT0Q)70 (Sx-4.5 PT0Q)4 Sx0 (Q)90 D-100 ..,");
							even.lines[0] = Symbol.intern("EVENLY\rMATCHED!").display;
							player.anchorB = even;
							player.popupTimer = 0;
							GameLoader.setCurrentIndex(1110);
							if (opp.animSpeed != 63 && opp.animSpeed != 58)
							{
								Arena.changeAction(rightFighter, leftFighter.animSpeed, true);
							}
							leftFighter.exp += 1;
							rightFighter.exp += 1;
							connected = true;
						}
					}
					else
					{
						player.popupTimer = 0;
						leftFighter.exp += 1;
						// Integer division: with pendingChoice 1 a win pays 102 / 2 = 51, plus 24 / 2
						// = 12 at full health. With pendingChoice 2 it pays 34 and 8.
						leftFighter.coins += 102 / (player.pendingChoice + 1);
						if (leftFighter.fadeAlpha == 100.0F)
						{
							leftFighter.coins += 24 / (player.pendingChoice + 1);
						}
						Arena.changeAction(leftFighter, 11, true);
						Sprite.createSprite(60, 3);
						if (opp.animSpeed == 63)
						{
							// If the loser is in action 63, the winner gets a spawned object and
							// tryConsumeBonus instead of the name popup.
							player.anchorB = spawnObject(0.0F, 0.0F, 26, 1);
							tryConsumeBonus(leftFighter, 10, 1);
						}
						else
						{
							Sprite courage = Sprite.reuseSprite(60, "Y0 Y-20 SetFont(red) Sx0(Sx+2.5 PT0Q)8 (Sx-1 PT0Q)2 (PT0Q)70 (Sx-4.5 PT0Q)4 Sx0 ..,");
							courage.lines[0] = characterDisplayNames[leftFighter.stage];
							if (courage.textColor == null)
							{
								courage.textColor = new float[4];
							}
							// The popup is tinted red-dominant for mapWidth 0 and blue-dominant
							// otherwise. Its alpha is 1.
							courage.textColor[0] = ((leftFighter.mapWidth == 0) ? 1.0F : 0.1F);
							courage.textColor[1] = 0.1F;
							courage.textColor[2] = ((leftFighter.mapWidth == 0) ? 0.1F : 1.0F);
							courage.textColor[3] = 1.0F;
							GameLoader.setCurrentIndex(1000 + leftFighter.stage);
						}
						connected = true;
					}
					if (connected)
					{
						// The match ends once either exp exceeds pendingChoice; with pendingChoice 1,
						// that is the first to 2.
						if ((leftFighter.exp > player.pendingChoice) || (rightFighter.exp > player.pendingChoice))
						{
							// Example: with pendingChoice 1 and exp 2 to 1, winnerIndex is
							// leftFighter.mapWidth. At 2 to 2 it becomes 2, which also skips the
							// winner check below.
							player.winnerIndex = ((leftFighter.exp > rightFighter.exp) ? leftFighter.mapWidth : ((leftFighter.exp == rightFighter.exp) ? 2 : rightFighter.mapWidth));
							GameLoader.setChannel(1);
							int elapsed = GameClient.replay.usedPercent() / 1000;
							// Bounds scale with the possible round count. With pendingChoice 1, a
							// match under 60 s sets 0x10000 and one over 90 s sets 0x20000.
							if (elapsed < ((player.pendingChoice * 2) + 1) * 20)
							{
								leftFighter.awardFlags |= 0x10000;
							}
							else if (elapsed > ((player.pendingChoice * 2) + 1) * 30)
							{
								leftFighter.awardFlags |= 0x20000;
							}
							// Flag 0x40000 needs an online game in which both players' scores
							// exceed 5000.
							if ((GameClient.gameState > 0) && (GameClient.localPlayer.score > 5000) && (GameClient.remotePlayer.score > 5000))
							{
								leftFighter.awardFlags |= 0x40000;
							}
							if (player.winnerIndex < 2)
							{
								PlayerState winner = players[player.winnerIndex];
								// A winner whose targetIndex is 0 or below has coins capped at
								// 106, and both fighters lose every award flag.
								if (winner.targetIndex <= 0)
								{
									winner.coins = Math.min(106, winner.coins);
									leftFighter.awardFlags = 0;
									rightFighter.awardFlags = 0;
									GameLoader.showMessage("BAD MATCH:(");
								}
							}
							if ((player.buttonState == 1041) && (leftFighter.mapWidth == Billing.playerIndex))
							{
								GameLoader.isReady();
								// The division is integer and the floor is 25, then the result is
								// scaled by scaleX. Example: timeUsed 100 gives 80 - 25 = 55,
								// while timeUsed 240 gives 20, which is raised to 25.
								leftFighter.rewardPoints = (int) ((Math.max(25, 80 - (player.report.timeUsed / 4))) * leftFighter.lastSnapshot.scaleX);
								if (player.report.bonusCount > 0)
								{
									Arena.addMeter(20.0F);
									Arena.addRage(leftFighter, (float) (rightFighter.killCount * 10));
								}
							}
							else if (GameClient.gameState > 0)
							{
								GameClient.queueCommand(4, null, 2000);
							}
						}
						player.animDelay = 0;
						// roundTick counts settled rounds. The intro below reads it to choose the
						// next round banner.
						player.roundTick += 1;
					}
				}
			}
		}
		if (handled == false)
		{
			// Runs once per round start, when introDone is set and both fighters are idle at level
			// 0. It clears introDone itself at the end.
			if ((leftFighter.level == 0) && (player.introDone) && (leftFighter.animSpeed == 0) && (rightFighter.animSpeed == 0))
			{
				// Banner choice by roundTick: 0 gives the opening banner, above 2 * pendingChoice
				// - 1 gives the final-round object (25), and anything else gives object 24 with
				// the tick in matrix[1]. Example: pendingChoice 1 makes tick 1 numbered and tick 2
				// final.
				if (player.roundTick == 0)
				{
					if (player.buttonState == 24576)
					{
						// The countdown script is dropped when Billing.skipCountdown is set and
						// showGo is not. The GO part is added only with showGo and roundNumber
						// below 10.
						String goText = ((Billing.skipCountdown) && (!Billing.showGo)) ? "" : "T0='2' O-20 SetFontColor(FFFFFF40) SetFont(ore) Ss64 (Sx-1 PT0Q)10 (Sx-0.1 PT0Q)10 T0='1' Ss64 (Sx-1 PT0Q)10 (Sx-0.1 PT0Q)10";
						Sprite.createSprite(60, 3);
						player.anchorA = Sprite.reuseSprite(60, goText + (((Billing.showGo) && (player.roundNumber < 10)) ? "SetFontColor(FF0000FF) SetFont(red) T0='GO' Ss96 (Sx-1.5 PT0Q)25 (Sx-0.1 PT0Q)20 ..," : " (Q)10 ..,"));
					}
					else
					{
						player.anchorA = spawnObject(256.0F, 125.0F, 20, 1);
					}
					GameLoader.isIdle();
					player.anchorA.matrix[1] = 0.0F;
				}
				else if (player.roundTick > ((player.pendingChoice * 2) - 1))
				{
					player.anchorA = spawnObject(256.0F, 125.0F, 25, 1);
				}
				else
				{
					player.anchorA = spawnObject(256.0F, 125.0F, 24, 1);
					player.anchorA.matrix[1] = player.roundTick;
				}
				// Only buttonState 32 and 512 start fighting at once by setting both fighters to
				// level 1. The other modes leave the levels at 0 and set shakeAmount to -160.
				if ((player.buttonState != 32) && (player.buttonState != 512))
				{
					Layout.shakeAmount = -160;
				}
				else
				{
					if (Sprite.sprites[0] != null)
					{
						Sprite.sprites[0].state = -1;
					}
					player.anchorA.text = null;
					leftFighter.level = 1;
					rightFighter.level = 1;
					player.anchorA = null;
					Layout.shakeAmount = 0;
				}
				player.introDone = false;
				player.isActive = false;
				player.isDirty = ((player.buttonState & 0x1000) == 0);
			}
			// Live combat runs only for roundNumber up to 3 or from 10 up, with slotF and slotG
			// not positive, both fighters at level 1, and actor.width not above 0.
			if (((player.roundNumber <= 3) || (player.roundNumber >= 10)) && (leftFighter.slotF <= 0) && (leftFighter.slotG <= 0) && (leftFighter.level == 1) && (rightFighter.level == 1) && !(actor.width > 0.0F))
			{
				// The timer counts only for mapWidth 0 while neither fighter is respawning. It
				// loses 1/60 per call, so a volume of 1.0 lasts 60 calls, after which both
				// fighters go to level 2 and the frame ends.
				if ((player.roundActive) && (leftFighter.mapWidth == 0) && (leftFighter.respawnTimer <= 0) && (rightFighter.respawnTimer <= 0))
				{
					player.volume -= 0.016666668F;
					if (player.volume < 0.0F)
					{
						player.volume = 0.0F;
						leftFighter.level = 2;
						rightFighter.level = 2;
						Arena.showTimeOver();
						return;
					}
				}
				// From action 19 with cameraX under tune20, a doubled back or forward press
				// becomes action 12. That skips the whole guard and attack section.
				if ((leftFighter.animSpeed == 19) && (leftFighter.cameraX < tune20) && (hasRecentShortcut(leftFighter, (int) tune50)))
				{
					Arena.changeAction(leftFighter, 12, true);
				}
				else
				{
					// the two newest inputs, packed, when both are recent enough
					int keyBuffer = 0;
					final PlayerState p1 = leftFighter;
					// After this line bufferIndex points at the newest slot. The branches below
					// zero varsA there so the same press is not read again on the next call.
					bufferIndex = ((p1.checkpoint - 1) & 0x1F);
					// Both tokens must be within 2 of tileX, or keyBuffer stays 0 and matches no
					// pair code. Example: newest 'B' (66) with previous 'D' (68) gives 66 | 68 <<
					// 8 = 17474.
					if (((p1.tileX - p1.counters[bufferIndex]) <= 2.0F) && ((p1.tileX - p1.counters[((bufferIndex - 1) & 0x1F)]) <= 2.0F))
					{
						keyBuffer = p1.varsA[bufferIndex];
						keyBuffer |= p1.varsA[((bufferIndex - 1) & 0x1F)] << 8;
					}
					boolean justMiss = false;
					// justMiss can only be set while the fighter is still in the action recorded
					// as lastAttackAction and is not invincible.
					if ((leftFighter.isInvincible == false) && (leftFighter.lastAttackAction > 0) && (leftFighter.animSpeed == leftFighter.lastAttackAction))
					{
						// Needs at least half of tune3.
						if (((keyBuffer == 17217) || (keyBuffer == 16707)) && (leftFighter.posX >= (tune3 * 0.5F)))
						{
							justMiss = true;
						}
					}
					// While invincible or with scoreValue above 0, a matching cancel page is tried
					// first, and a successful cancel ends the frame.
					if ((leftFighter.isInvincible) || (leftFighter.scoreValue > 0))
					{
						if (tryCancel(leftFighter, actor))
						{
							return;
						}
						if (leftFighter.isInvincible)
						{
							if (hasRecentShortcut(leftFighter, (int) tune50))
							{
								Arena.changeAction(leftFighter, 12, true);
								return;
							}
						}
						else if ((leftFighter.scoreValue == 3) && (leftFighter.animSpeed >= 33) && (leftFighter.animSpeed <= 41))
						{
							// With scoreValue 3, actions 33..41 cannot be interrupted by anything
							// below.
							return;
						}
						if (((leftFighter.isInvincible) && (rightFighter.isJumping == false) && (player.inputMode > 0) && (player.inputMode < 4) && (((rightFighter.hairStyle & 0x1DC05) == 0) || (rightFighter.killCount > 1))))
						{
							// inputMode 1, 2 and 3 copy velocityX, velocityY and gravity of
							// rightFighter into its posX. Any other mode leaves posX unchanged.
							rightFighter.posX = ((player.inputMode == 1) ? rightFighter.velocityX : (player.inputMode == 2) ? rightFighter.velocityY : rightFighter.gravity);
						}
					}
					// Adds 1 per call, capped at 100. tintB and tintG are kept equal to fadeAlpha,
					// so the equality test still passes on the next call.
					if ((leftFighter.isInvincible == true) && (player.inputMode2 == 2) && (leftFighter.tintG == leftFighter.fadeAlpha))
					{
						leftFighter.fadeAlpha = Math.min(100.0F, leftFighter.fadeAlpha + 1.0F);
						leftFighter.tintB = leftFighter.fadeAlpha;
						leftFighter.tintG = leftFighter.fadeAlpha;
					}
					if ((justMiss) || ((leftFighter.isInvincible) && ((keyBuffer == 17217) || (keyBuffer == 16707))))
					{
						// matrix[1] becomes 2 when airborne, 1 when the bossCount switch is held,
						// and 0 otherwise.
						actor.matrix[1] = (actor.posY > 10.0F) ? 2 : (leftFighter.switches[leftFighter.bossCount] ? 1 : 0);
						actor.matrix[15] = leftFighter.tileX;
						actor.matrix[0] = 0.0F;
						actor.matrix[5] = 0.0F;
						actor.matrix[2] = (tune51);
						actor.matrix[3] = (tune51);
						actor.matrix[4] = (tune51 * 2);
						Layout.startTween(leftFighter, justMiss ? Renderer.colorRed : Renderer.colorWhite, tune5 * 2.0F, 1.0F);
						if (justMiss)
						{
							// A miss costs half of tune3 in energy and ends in action 9.
							leftFighter.performAction(0, 1);
							spawnSprite("SetColor(60000000) ( Z250 Rect() Q)15 .  ", -1);
							spawnObject(actor.posX, 192.0F - actor.posY - 50.0F, 13, 0);
							Layout.startTween(leftFighter, colorPalette[3], tune5, 1.0F);
							Arena.adjustEnergy(leftFighter, -tune3 * 0.5F);
							// An airborne fighter still rising (positive accelY, or zero accelY
							// with upward velocity) has accelY forced to -0.3, except in actions
							// 3, 57 and 60.
							if (((actor.posY > 10.0F) && ((actor.accelY > 0.0F) || ((actor.accelY == 0.0F) && (actor.velocityY > 0.0F)))) && (((leftFighter.animSpeed != 3) && (leftFighter.animSpeed != 57) && (leftFighter.animSpeed != 60))))
							{
								actor.accelY = -0.3F;
							}
						}
						else
						{
							Layout.startTween(leftFighter, (justMiss) ? Renderer.colorRed : Renderer.colorWhite, tune5 * 2.0F, 1.0F);
							// A successful press clears lastAttackAction, so justMiss cannot fire
							// again for the same attack.
							leftFighter.lastAttackAction = 0;
						}
						Arena.changeAction(leftFighter, 9, true);
					}
					else if ((leftFighter.isInvincible == false) && (leftFighter.scoreValue < 3))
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
						// The first guard branch needs width above 0 and any of buttons 1..4 held,
						// auto-guard, or mode 32 on the enemy side with pauseTicks running. It
						// spends all of width.
						if ((leftFighter.width > 0.0F) && ((leftFighter.switches[1]) || (leftFighter.switches[2]) || (leftFighter.switches[3]) ||
								(leftFighter.switches[4]) || (isAutoGuard) || (player.buttonState == 32 && leftFighter.mapWidth == Billing.enemyIndex && player.pauseTicks > 0)))
						{
							leftFighter.width = 0.0F;
							Layout.startTween(leftFighter, colorF, tune5, 1.0F);
							Arena.changeAction(leftFighter, 66, true);
							leftFighter.performAction(GameLoader.randomRange(0, 1) + 1080, 3);
							player.popupTimer = 0;
							leftFighter.switches[4] = false;
							// Clearing the newest token keeps it from also starting an attack on a
							// later call.
							leftFighter.varsA[bufferIndex] = 0;
							// Only a pending script containing "H1" is restarted and cleared here.
							if ((AiBehavior.hasPendingText) && (AiBehavior.pendingText.contains("H1")))
							{
								AiBehavior.initCombo(rightFighter);
								AiBehavior.clearInput(leftFighter.mapWidth);
								leftFighter.textGrid.frameCount = 0;
								leftFighter.textGrid.cursorIndex = 0;
								AiBehavior.hasPendingText = false;
							}
						}
						else if (((hitBottom) || (isAutoGuard)) && (leftFighter.armAngle > 0.0F) && (leftFighter.posX >= tune3) && (leftFighter.isJumping == false))
						{
							AiBehavior.checkComboHit(leftFighter, (leftFighter.deathCount > 0) ? 80 : 112);
							Billing.recordByte("G", 9);
							Layout.spawnPopup(Symbol.intern("Power Recovery"), leftFighter.mapWidth == 1, 2);
							GameLoader.setCurrentIndex(1202);
							spawnObject(actor.posX, 192.0F - actor.posY - 50.0F, 13, 0);
							Layout.startTween(leftFighter, colorE, tune5, 0.75F);
							Arena.markHitFlags(leftFighter, leftFighter.actors[0], 20.0F, true);
							Arena.markHitFlags(rightFighter, rightFighter.actors[0], 20.0F, true);
							spawnSprite("SetColor(80000000) ( Z250 Rect() Q)20 .  ", -1);
							// Friction never drops below tune41.
							leftFighter.friction = Math.max(tune41, leftFighter.friction - tune40);
							if (rightFighter.shotCount == 1)
							{
								rightFighter.shotCount = 2;
							}
							AiBehavior.checkComboHit(leftFighter, (leftFighter.deathCount > 0) ? 80 : 112);
							if (actor.posY > 10.0F)
							{
								Arena.changeAction(leftFighter, 57, true);
							}
							else
							{
								actor.matrix[5] = 0.0F;
								Arena.changeAction(leftFighter, 0, true);
							}
							// bombs gains 10 unless the opponent's ammoReserve is above 1.
							leftFighter.bombs += (rightFighter.ammoReserve > 1) ? 0 : 10;
							leftFighter.isHidden = true;
							leftFighter.spawnY = -2;
							leftFighter.armAngle = 0.0F;
							leftFighter.posX -= tune3;
							leftFighter.switches[1] = false;
							leftFighter.switches[2] = false;
							leftFighter.switches[4] = false;
							leftFighter.varsA[bufferIndex] = 0;
							// Both tokens of the pair are zeroed, because the pair was what
							// triggered this branch.
							leftFighter.varsA[((bufferIndex - 1) & 0x1F)] = 0;
						}
						else if (((hitBottom) || (hitTop) || (isAutoGuard)) && (leftFighter.maxSpeed > 0.0F) && (leftFighter.snapX <= 0.0F))
						{
							Layout.startTween(leftFighter, colorB, tune5, 0.75F);
							Arena.markHitFlags(leftFighter, leftFighter.actors[0], 15.0F, true);
							Arena.markHitFlags(rightFighter, rightFighter.actors[0], 15.0F, true);
							spawnSprite("SetColor(80000000) ( Z250 Rect() Q)15 .  ", -1);
							Layout.spawnPopup(Symbol.intern("Snap Out!"), leftFighter.mapWidth == 1, 1);
							GameLoader.setCurrentIndex(1201);
							leftFighter.performAction(GameLoader.randomRange(0, 1) + 1080, 4);
							spawnObject(actor.posX, 192.0F - actor.posY - 50.0F, 13, 0);
							if (actor.posY > 10.0F)
							{
								Arena.changeAction(leftFighter, 57, true);
								leftFighter.aimX = 20.0F;
							}
							else
							{
								actor.matrix[5] = 0.0F;
								Arena.changeAction(leftFighter, 0, true);
								leftFighter.aimX = 2.0F;
							}
							leftFighter.snapX = 0.0F;
							leftFighter.maxSpeed = 0.0F;
							leftFighter.switches[1] = false;
							leftFighter.switches[2] = false;
							leftFighter.switches[4] = false;
							leftFighter.varsA[bufferIndex] = 0;
							leftFighter.varsA[((bufferIndex - 1) & 0x1F)] = 0;
						}
						else if ((hitBottom == true) && (leftFighter.animSpeed != 15) && (leftFighter.animSpeed != 9) && (actor.transform.speedX == 0.0F) && (actor.posY == 10.0F)
								&& (leftFighter.isJumping == false) && (leftFighter.cameraX > 8) && (leftFighter.posX >= tune3) && (leftFighter.bombs > 0) && (leftFighter.respawnTimer == 0)
								&& (rightFighter.animSpeed != 52))
						{
							Arena.adjustEnergy(leftFighter, -tune3);
							Layout.startTween(leftFighter, (leftFighter.deathCount > 0) ? colorD : tintGreen, tune5, 0.75F);
							Arena.markHitFlags(leftFighter, leftFighter.actors[0], 15.0F, true);
							Arena.markHitFlags(rightFighter, rightFighter.actors[0], 15.0F, true);
							spawnSprite("SetColor(80000000) ( Z250 Rect() Q)15 .  ", -1);
							Layout.spawnPopup(Symbol.intern("Recovery"), leftFighter.mapWidth == 1, 1);
							copyFloats(spawnObject(actor.posX, 192.0F - actor.posY - 50.0F, 13, 0).colorRgba, (leftFighter.deathCount > 0) ? colorD : tintGreen);
							GameLoader.setCurrentIndex(1201);
							AiBehavior.checkComboHit(leftFighter, (leftFighter.deathCount > 0) ? 82 : 114);
							Billing.recordByte("G", 9);
							if (actor.posY > 10.0F)
							{
								Arena.changeAction(leftFighter, 57, true);
							}
							else
							{
								actor.matrix[5] = 0.0F;
								Arena.changeAction(leftFighter, 0, true);
							}
							// friction is scaled by tune21 when isHidden was already set or the
							// opponent is not invincible. isHidden is then set on the next line.
							if ((leftFighter.isHidden == true) || (rightFighter.isInvincible == false))
							{
								leftFighter.friction *= tune21;
							}
							leftFighter.isHidden = true;
							leftFighter.spawnY = -2;
							leftFighter.switches[1] = false;
							leftFighter.switches[2] = false;
							leftFighter.switches[4] = false;
							leftFighter.varsA[bufferIndex] = 0;
							leftFighter.varsA[((bufferIndex - 1) & 0x1F)] = 0;
							// When hairStyle bit 0x1000 is clear, the four counters are reset to
							// 0.
							if ((leftFighter.hairStyle & 0x1000) == 0)
							{
								leftFighter.bzTime = 0;
								leftFighter.dayCount = 0;
								leftFighter.timeOfDay = 0;
								leftFighter.lightLevel = 0;
							}
						}
						else if ((leftFighter.height > 0.0F) && ((isAutoGuard) || (hasInputWithin(leftFighter, tune55, 68))))
						{
							GameLoader.setCurrentIndex(23);
							Arena.markHitFlags(leftFighter, leftFighter.actors[0], 30.0F, true);
							Arena.markHitFlags(rightFighter, rightFighter.actors[0], 30.0F, true);
							Arena.changeAction(leftFighter, 71, true);
							Arena.changeAction(rightFighter, 71, true);
							leftFighter.actors[0].matrix[5] = 0.0F;
							rightFighter.actors[0].matrix[5] = 1.0F;
							leftFighter.performAction(GameLoader.randomRange(0, 1) + 1070, 0);
							leftFighter.height = 0.0F;
							spawnObject(actor.posX, (192.0F - actor.posY) - 50.0F, 6, actor.zOrder);
							Layout.spawnPopup(Symbol.intern("Throw Escape"), leftFighter.mapWidth == 1, 3);
							GameLoader.setCurrentIndex(1203);
							if ((AiBehavior.hasPendingText) && (AiBehavior.pendingText.contains("H1")))
							{
								AiBehavior.initCombo(rightFighter);
								leftFighter.textGrid.frameCount = 0;
								leftFighter.textGrid.cursorIndex = 0;
								AiBehavior.hasPendingText = false;
							}
						}
						else
						{
							// The labeled block lets each failed escape test break out to the
							// movement checks that follow it.
							escapeCheck:
							{
								if ((leftFighter.animSpeed == 54) && (leftFighter.bombs < 0) && (leftFighter.isJumping == false))
								{
									// If the exact sequence is not found, the alternative is
									// holding back while the three newest tokens are all buttons
									// 'A'..'D' (65..68) within tune53. pressed stays 0 unless
									// all six conditions hold.
									if (matchSequence(leftFighter, "4268D", null) == false)
									{
										if ((leftFighter.switches[leftFighter.questStage]) == false)
											break escapeCheck;
										final float time = tune53;
										bufferIndex = ((leftFighter.checkpoint - 1) & 0x1F);
										final int latest = leftFighter.varsA[bufferIndex];
										final int previous = leftFighter.varsA[((bufferIndex - 1) & 0x1F)];
										final int earlier = leftFighter.varsA[((bufferIndex - 2) & 0x1F)];
										int pressed = 0;
										// Every token is at least 65, so pressed is nonzero
										// exactly when all six tests hold.
										if ((((latest >= 65) && (latest <= 68)) && ((previous >= 65) && (previous <= 68)) && ((earlier >= 65) && (earlier <= 68))) && (((leftFighter.tileX - leftFighter.counters[bufferIndex]) <= time) && ((leftFighter.tileX - leftFighter.counters[((bufferIndex - 1) & 0x1F)]) <= time) && ((leftFighter.tileX - leftFighter.counters[((bufferIndex - 2) & 0x1F)]) <= time)))
										{
											pressed = previous << 8 | latest | earlier << 16;
										}
										if (pressed == 0)
											break escapeCheck;
									}
									// At level 1 this path always returns, whether or not the
									// owner check passes, so the movement checks are skipped.
									if (leftFighter.level == 1)
									{
										if ((leftFighter.stats.owner.animSpeed) == 0)
										{
											// The cost is scaled up while the opponent's fadeAlpha
											// is above tune43.
											float backStep2 = (rightFighter.fadeAlpha > tune43) ? (leftFighter.gravity * tune8) : leftFighter.gravity;
											GameLoader.setCurrentIndex(30);
											Arena.markHitFlags(leftFighter, leftFighter.actors[0], 20.0F, true);
											Arena.markHitFlags(rightFighter, rightFighter.actors[0], 40.0F, true);
											spawnObject(actor.posX, (192.0F - actor.posY) - 50.0F, 11, actor.zOrder);
											Arena.changeAction(leftFighter, 65, true);
											// When posX is below the cost, isJumping is set. posX
											// is then clamped at 0, so posX 30 against a cost of
											// 50 ends at 0.
											if ((leftFighter.posX < backStep2))
											{
												leftFighter.isJumping = true;
											}
											// The choice between the safe and unsafe escape uses
											// posX before the cost is taken off.
											if (leftFighter.posX > tune3)
											{
												leftFighter.aimX = 10000.0F;
												if (rightFighter.fadeAlpha > tune43)
												{
													Layout.spawnPopup(Symbol.intern("FURY ESCAPE!"), leftFighter.mapWidth == 1, 2);
												}
												else
												{
													Layout.spawnPopup(Symbol.intern("POWER ESCAPE!"), leftFighter.mapWidth == 1, 3);
												}
											}
											else
											{
												leftFighter.aimX = 30.0F;
												Layout.spawnPopup(Symbol.intern("UNSAFE ESCAPE!"), leftFighter.mapWidth == 1, 3);
											}
											leftFighter.posX = Math.max(0.0F, leftFighter.posX - backStep2);
											GameLoader.setCurrentIndex(1203);
											if ((AiBehavior.hasPendingText) && (leftFighter.textGrid.cursorIndex == 5))
											{
												AiBehavior.initCombo(rightFighter);
												leftFighter.textGrid.frameCount = 0;
												leftFighter.textGrid.cursorIndex = 0;
												AiBehavior.clearInput(leftFighter.mapWidth);
												AiBehavior.hasPendingText = false;
												return;
											}
										}
										return;
									}
								}
							}
							// With switches 3 and 4 held, action 15 or 18 goes to action 19 while
							// cameraX is under tune19.
							if ((leftFighter.switches[3]) && (leftFighter.switches[4]) && (leftFighter.cameraX < tune19) && ((leftFighter.animSpeed == 15) || (leftFighter.animSpeed == 18)))
							{
								Arena.changeAction(leftFighter, 19, true);
							}
							else if ((leftFighter.switches[2]) && (leftFighter.switches[4]) && (actor.posY == 10.0F) && (leftFighter.cameraX < tune19) && (leftFighter.isJumping == false) && ((leftFighter.animSpeed == 15) || (leftFighter.animSpeed == 17) || (leftFighter.mode == 0 && leftFighter.animSpeed >= 33 && leftFighter.animSpeed <= 39)))
							{
								leftFighter.performAction(-1, 0);
								Arena.changeAction(leftFighter, 7, true);
							}
						}
					}
					else if (actor.posY == 10.0F)
					{
						// Facing is updated first, so the questStage and questId read below match
						// this frame's sides.
						Arena.updateFacing(actor, leftFighter, rightFighter);
						if (notation > 0 && notation <= 4)
						{
							// In mode 0, button 'A' becomes notation 2 when bossCount is held
							// without forward, or when back is held.
							if ((leftFighter.mode == 0) && (notation == 1))
							{
								if (((leftFighter.switches[leftFighter.bossCount]) && !(leftFighter.switches[leftFighter.questId])))
									notation = 2;
								else if ((leftFighter.switches[leftFighter.questStage]))
									notation = 2;
							}
							// Example: notation 2 gives action 17, or 21 with the bossCount switch
							// held. Notation 4 uses 70 or 15 instead and also clears its token.
							int attackAnim = notation + 16 - 1;
							if ((leftFighter.switches[leftFighter.bossCount]))
								attackAnim = notation + 20 - 1;
							if (notation < 4)
							{
								Arena.changeAction(leftFighter, attackAnim, false);
							}
							else if (notation == 4)
							{
								Arena.changeAction(leftFighter, (leftFighter.switches[leftFighter.bossCount]) ? 70 : 15, false);
								leftFighter.varsA[bufferIndex] = 0;
							}
						}
						else if (leftFighter.scoreValue < 3)
						{
							// noTarget is true here, so a target is picked only while the matching
							// direction is held, or in the paused action-2/59 case.
							Node target = findTarget(leftFighter, rightFighter, true);
							if ((leftFighter.switches[7]))
							{
								if (((leftFighter.hairStyle & 0x40) == 0))
									Arena.changeAction(leftFighter, 3, true);
							}
							else if (target != null)
							{
								Arena.changeAction(leftFighter, 59, false);
								// The fighter's zOrder becomes the negative of the opponent's.
								leftFighter.actors[0].zOrder = -rightFighter.actors[0].zOrder;
							}
							else if ((leftFighter.switches[leftFighter.bossCount]))
							{
								if (leftFighter.animSpeed != 2)
								{
									actor.matrix[5] = 1.0F;
									Arena.changeAction(leftFighter, 2, true);
								}
							}
							else if (leftFighter.animSpeed != 59)
							{
								// When no button is pressed: forward gives action 1 and back gives
								// 69. Otherwise the fighter goes idle to 0 unless it is in action
								// 2, 3 or 5.
								if ((leftFighter.switches[leftFighter.questId]))
								{
									Arena.changeAction(leftFighter, 1, false);
								}
								else if (((leftFighter.switches[leftFighter.questStage])))
									Arena.changeAction(leftFighter, 69, false);
								else if ((leftFighter.animSpeed != 3) && (leftFighter.animSpeed != 2) && (leftFighter.animSpeed != 5))
									Arena.changeAction(leftFighter, 0, false);
							}
						}
					}
					else if (notation > 0 && notation <= 4)
					{
						// In the air, mode 0 'A' becomes 2 unless forward is held.
						if ((leftFighter.mode == 0) && (notation == 1) && !(leftFighter.switches[leftFighter.questId]))
						{
							notation = 2;
						}
						// Air attacks are notation + 23, so 'A' maps to 24. The action is started
						// only when its clip entry string is longer than 10 chars.
						int airAnim = notation + 24 - 1;
						if (actor.parent.clipRect.values[airAnim].length() > 10)
						{
							Arena.changeAction(leftFighter, notation + 24 - 1, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Text entry. A negative key moves the cursor by -key; 27 cancels, 10 submits and 8 deletes.
	 * inputFlags bits select the purpose: 1 chat, 2 name, 4 command, 8 password, 16 password
	 * repeat.
	 */
	public static final void handleKey(int key)
	{
		// maxChars is passed to setStatusText only while Billing is in state 11; otherwise 0 is
		// passed.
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
			inputFlags = 0;
			menuState = 0;
			Game.resetState();
			return;
		}
		else if (key == 10)
		{
			// An empty submit closes chat entry. For every other purpose the empty text is ignored
			// and the entry stays open.
			if ((player.inputText.length() == 0) && (inputFlags == 1))
			{
				player.inputText = null;
				menuState = (inputFlags = 0);
				return;
			}
			else if (player.inputText.length() == 0)
			{
				return;
			}
			if ((inputFlags == 1))
			{
				GameClient.sendChat(chatTarget, player.inputText);
				player.inputText = null;
				menuState = 2;
				inputFlags = 0;
				return;
			}
			else if ((inputFlags & 2) != 0)
			{
				// A non-null result from validateUsername is shown as status text and ends entry.
				// A null result accepts the name.
				String user = ClientBase.validateUsername(player.inputText);
				if (user != null)
				{
					setStatusText(Symbol.intern(user).display, 500, (Billing.isState(11) == false) ? 0 : maxChars);
					inputFlags = 0;
					player.inputText = null;
					return;
				}
				else
				{
					// With an empty uuid, the name is kept and a password entry (flag 8, length
					// 15) opens. Otherwise the name is saved with a single-space password and
					// connects, unless loginStage is 7.
					if ((GameClient.uuid.length() == 0))
					{
						Billing.fighterTag = player.inputText;
						startTextInput(Symbol.intern("ENTER A PASSWORD:").display, "", 8, 15);
						return;
					}
					Billing.fighterTag = player.inputText;
					Billing.gamerIdLabels[0] = Symbol.intern(Billing.fighterTag);
					GameClient.localPlayer.properties.put("NAME", Billing.fighterTag);
					GameClient.localPlayer.properties.put("PWD", Billing.gamerPassword = " ");
					GameLoader.saveSettings();
					if (Billing.loginStage != 7)
					{
						GameClient.startConnect(Billing.fighterTag, Billing.gamerPassword);
					}
					inputFlags = 0;
					player.inputText = null;
					return;
				}
			}
			else if ((inputFlags & 8) != 0)
			{
				// Entries shorter than 4 characters end with the status message, and the entry
				// closes.
				if (player.inputText.length() < 4)
				{
					setStatusText(Symbol.intern("PASSWORD IS TOO SHORT (MIN 6 CHARS)").display, 500, (Billing.isState(11) == false) ? 0 : maxChars);
					inputFlags = 0;
					player.inputText = null;
					return;
				}
				pendingPassword = player.inputText;
				// The first entry is kept in pendingPassword and the same prompt reopens as flag
				// 16 to confirm it.
				startTextInput(Symbol.intern("RE-ENTER YOUR PASSWORD:").display, "", 16, 15);
				return;
			}
			else if ((inputFlags & 16) != 0)
			{
				if (player.inputText.equals(pendingPassword) == false)
				{
					setStatusText(Symbol.intern("PASSWORDS DIFFERENT\rPLEASE TRY AGAIN.").display, 500, (Billing.isState(11) == false) ? 0 : maxChars);
				}
				else
				{
					Billing.gamerIdLabels[0].display = Billing.fighterTag;
					// Only the hashToHex result is stored in PWD and sent to startConnect.
					Billing.gamerPassword = GameLoader.hashToHex(pendingPassword);
					GameClient.localPlayer.properties.put("NAME", Billing.fighterTag);
					GameClient.localPlayer.properties.put("PWD", Billing.gamerPassword);
					GameLoader.saveSettings();
					if (Billing.loginStage != 7)
					{
						GameClient.startConnect(Billing.fighterTag, Billing.gamerPassword);
					}
				}
				inputFlags = 0;
				player.inputText = null;
				return;
			}
			// Command text is routed by Billing state. If tryEnterName returns false, the method
			// returns before the text is cleared, so the entry stays open.
			if ((inputFlags & 4) != 0)
			{
				if (Billing.isState(28))
				{
					Billing.renameReplay(player.inputText);
				}
				else if (Billing.isState(31))
				{
					GameClient.startConnectWithParam(Billing.fighterTag, Billing.gamerPassword, ((player.buttonState == 24576) ? "M" : "C") + "|20|" + player.inputText + "|0");
				}
				else if ((Billing.isState(2)) && (player.buttonState == 1041))
				{
					if (Billing.tryEnterName(player.inputText) == false)
						return;
				}
				else if (player.pendingFlag != 0)
				{
					GameClient.startConnectWithCode(Billing.fighterTag, Billing.gamerPassword, player.inputText);
					player.pendingFlag = 0;
				}
				else if (((player.inputText.startsWith("*"))))
				{
					// The text after "*" goes to Integer.parseInt, so a non-numeric rest throws
					// NumberFormatException out of handleKey.
					spawnObject(256.0F, 125.0F, Integer.parseInt(player.inputText.substring(1)), 1);
				}
				else
				{
					AiBehavior.setScript(players[0], player.inputText);
				}
				inputFlags = 0;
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
			// inputFlags 2 and 3 accept only ASCII digits, letters and '_'. Any other key is
			// dropped.
			if ((inputFlags > 1) && (inputFlags < 4))
			{
				if ((key < 48 || key > 57) && (key < 65 || key > 90) && (key < 97 || key > 122) && key != 95)
					return;
			}
			else if (key > 384)
			{
				final int index = GameLoader.extendedCharset.indexOf(key);
				key = (index < 0) ? 63 : (0x800 | index);
			}
			// Control codes below 32 are not appended. Since input is stopped at inputMaxLength,
			// the text never grows past it.
			if ((key >= 32))
			{
				player.inputText += (char) key;
				player.cursorDelay = 60;
			}
		}
	}

	public static final void pressKey(int key, final int special)
	{
		boolean handled;
		keyCommands:
		{
			// While pausing in mode 32 with debug locked, keys 1..4 act as pause commands and
			// never reach the fighter.
			if ((pauseRequested == true) && (((player.buttonState) == 32) && (key > 0 && key <= 4)) == true && (Game.debugUnlocked == false))
			{
				if (key == 2)
				{
					saveState();
					Arena.showCaption(Symbol.intern("State Saved").display, 0);
					pauseRequested = false;
					handled = true;
					break keyCommands;
				}
				else if (key == 1)
				{
					// Loading works only after a save has filled saveBuffer. Otherwise sound index
					// 32 is triggered.
					if ((saveBuffer.position > 0))
					{
						loadState();
						Arena.showCaption(Symbol.intern("State Loaded").display, 0);
						pauseRequested = false;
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
					pauseLatched = true;
					handled = true;
					break keyCommands;
				}
				else if (key == 4)
				{
					handled = true;
					break keyCommands;
				}
			}
			// Keys 27 and 32 both serve as back or menu keys. menuState 1 closes chat, and a
			// higher menuState falls to 1 and goes on.
			if ((key == 27) || (key == 32))
			{
				if ((((menuState) > 0)))
				{
					if (((menuState)) == 1)
					{
						Renderer.closeChat();
						handled = true;
						break keyCommands;
					}
					menuState = 1;
				}
				if ((GameClient.gameState) > 0)
				{
					if ((key == 27))
					{
						// A quiet leave happens only in online state 1, mode 0, with the smaller
						// of maxPing and ping at most 320. Any other case asks for confirmation
						// first.
						final int shortSide = Math.min(GameClient.localPlayer.maxPing, GameClient.localPlayer.ping);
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
				// backScreen is 8 when buttonState bit 0x20 is set or buttonState is 24576, 7 when
				// buttonState is 0, and 13 otherwise. State 12 without text overrides it to 26.
				int backScreen = (((player.buttonState & 0x20) != 0) || (((player.buttonState) == 24576))) ? 8 : (((player.buttonState == 0)) ? 7 : 13);
				if ((!Renderer.textEnabled) && ((Billing.isState(12))))
					backScreen = 26;
				if ((Billing.isState(0)))
				{
					if ((Arena.player.buttonState == 512))
					{
						if ((key == 32) && (AiBehavior.pendingText != null) && (Layout.currentText == null) && (Billing.loginStage == 0))
						{
							Arena.resetMatch(false);
							AiBehavior.hasPendingText = true;
							player.introDone = true;
							players[0].level = 1;
							players[1].level = 1;
							player.anchorA = null;
							handled = true;
							break keyCommands;
						}
						Billing.onAction(13);
						handled = true;
						break keyCommands;
					}
					if ((key == 32) && (backScreen == 13))
					{
						// The page is taken from the slot chosen by the non-enemy side (enemyIndex
						// ^ 1, or slot 0 when enemyIndex is negative), plus 1.
						Billing.commandPage = (player.chosenSlots[(Billing.enemyIndex >= 0) ? (Billing.enemyIndex ^ 1) : 0] + 1);
						Billing.onAction(10);
						handled = true;
						break keyCommands;
					}
					if ((((player.buttonState) == 32)))
					{
						if ((key == 32))
						{
							pauseRequested = !pauseRequested;
						}
						else if ((key == 27))
						{
							pauseRequested = false;
							Billing.onAction(8);
						}
						handled = true;
						break keyCommands;
					}
					if ((((player.buttonState) == 24576)))
					{
						if ((key == 32))
						{
							Billing.startReplay(28, (PackedBlock) null);
							handled = true;
							break keyCommands;
						}
						Billing.onAction(backScreen);
						handled = true;
						break keyCommands;
					}
					Billing.onAction(backScreen);
					handled = true;
					break keyCommands;
				}
				// The condition is true when Billing is in state 8 or 13.
				if (!(((Billing.isState(8)) || ((Billing.isState(13))))) == false)
				{
					if ((key == 27) && ((Billing.isState(8))))
					{
						if (((player.buttonState) == 1041))
							player.report.timeUsed = 0;
						else
							player.bonusTotal = 0;
						Billing.onAction((player.buttonState == 24576) ? (Billing.comboMode ? 20 : 2) : 1);
					}
					else
					{
						Billing.onAction(0);
					}
				}
				else if ((Billing.isState(12)) || ((Billing.isState(26))) || ((Billing.isState(9))))
				{
					if (((player.playerPadCount)) == 1 && (Renderer.demoMode))
					{
						player.playerPadCount++;
						Billing.onAction(0);
					}
					else
					{
						Billing.onAction(backScreen);
					}
				}
				else if (Billing.isState(1))
				{
					if ((key == 27) && (!Renderer.chatEnabled))
						Billing.onAction(16);
				}
				else if ((Billing.isState(10)))
				{
					if (key == 27)
						Billing.onAction(9);
					else if (backScreen == 13)
						Billing.onAction(0);
				}
				else if (!(((Billing.isState(27)) || ((Billing.isState(28))) || ((Billing.isState(31))))) == false)
				{
					Billing.onAction(Billing.lastState);
				}
				else if (!(((Billing.isState(11)) || ((Billing.isState(27))))) == false)
				{
					if ((GameClient.isSearching()))
						GameClient.stopSearch();
					else
						Billing.onAction(15);
				}
				else if ((Billing.isState(14)))
				{
					if (key == 27)
					{
						GameClient.sendDecline("");
						if ((GameClient.remotePlayer.name.equals((Billing.hintText))))
						{
							Billing.sameNameCount++;
						}
						else
						{
							Billing.hintText = GameClient.remotePlayer.name;
							Billing.sameNameCount = 1;
						}
					}
				}
				else if ((Billing.isState(2)))
				{
					if (key == 27)
					{
						if (((player.buttonState) == 17) && ((player.bonusTotal > 0)))
						{
							setPrompt(Symbol.intern("Your arcade game progess will be lost.\rWill you exit?").display, 300, 1, 50);
						}
						else
						{
							if (((player.buttonState) == 1041))
								Billing.onAction(32);
							else if (((player.buttonState) == 24576))
								Billing.onAction(20);
							else
								Billing.onAction(1);
						}
					}
				}
				else if ((Billing.isState(21)))
				{
					if ((debugUnlocked) && (player.winnerIndex == Billing.playerIndex))
						Billing.rollRewardChoices();
					else if ((player.winnerIndex < 0))
						Billing.onAction(1);
				}
				else if (Billing.isState(24) || (Billing.isState(32)))
					Billing.onAction(23);
				else if ((Billing.isState(23)))
				{
					if ((player.report.checksum != 0) && (key == 27))
					{
						setPrompt(Symbol.intern("Your stats will be reverted back\rto the last save point. Will you exit?").display, 1990, 1, 50);
					}
					else
					{
						Billing.onAction(1);
					}
				}
				else if (!Billing.isState(3) && !Billing.isState(4) && !Billing.isState(6) && !Billing.isState(5) && !Billing.isState(1) && (key == 27))
					Billing.onAction(1);
				// Any 27 or 32 that gets this far counts as handled, even when no state branch
				// acted.
				handled = true;
				break keyCommands;
			}
			handled = false;
		}
		if (handled == false)
		{
			final PlayerState fighter = players[activeIndex];
			// Keys 1..8 set the held switch before any token is pushed, so updateCombat sees the
			// switch even when no token follows.
			if (key <= 8)
			{
				fighter.switches[key] = true;
				final int lastNotation = key;
				byte notation = (byte) key;
				// A raw horizontal key is renamed to notation 5 or 6 by facing, so the token means
				// back or forward rather than left or right.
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
					// In mode above 1, forward pressed more than 40 tileY after a recorded back
					// key pushes '=' in place of the usual token.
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
				// Modes below 4 push the plain notation char. Mode 4 and above builds diagonal
				// tokens from special.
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
						// special carries bit k-1 for each held key k. Example: with questId 6, up
						// and bit 5 of special set gives '9'. Up with back gives '7', and up alone
						// gives '8'.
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
						// Down (bit 7) is checked before up (bit 6), so with both held, back gives
						// '1' and forward gives '3'.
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
				// Keys 9 and 10 push every char of the page text chosen by inventory[0] or
				// inventory[1] plus 28, as if it had been typed.
				String text = fighter.getPageText(fighter.inventory[key - 8 - 1] + 28);
				for (int i = 0; i < text.length(); i++)
				{
					pushInput(fighter, text.charAt(i));
				}
				return;
			}
			else if (((GameClient.gameState <= 0) && (debugUnlocked == true)))
			{
				if (Arena.stageIndex >= 0)
				{
					final Frame frame = Arena.stageLayers[Arena.stageIndex];
					// Each press moves by 2 in slow motion and by 0.25 otherwise.
					float step = player.slowMotion ? 2.0F : 0.25F;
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
						// This case deselects the layer and shows one constructor line per layer,
						// with the padding truncated to int.
						case 74:
						{
							Arena.stageIndex = -1;
							for (int i = 0; i < Arena.layerCount; i++)
							{
								Frame layer = Arena.stageLayers[i];
								String line = "new RenderListItem(\"" + Renderer.textures[layer.index].name + "\"," + layer.originX + "," + layer.originY + "," + layer.sizeW + "," + layer.sizeH + "," + layer.spacing + "," + (int) layer.padLeft + "," + (int) layer.padTop + "," + (int) layer.padRight + "," + (int) layer.padBottom + "),";
								GameLoader.showMessage(line);
							}
							break;
						}
					}
					return;
				}
				else
				{
					if ((pauseRequested == true) && (key == 79))
					{
						pauseLatched = true;
						return;
					}
					if ((key == 75))
					{
						saveState();
						Arena.showCaption("State Saved", 0);
						// The file name is the replay stamp joined to Renderer.flags and ".txt".
						// OutputStream.write keeps only the low 8 bits of each char.
						if (PackedBlock.scratchBuffer.length() > 0)
						{
							final OutputStream stream = GameLoader.platform.openOutput(GameClient.replay.stamp + Renderer.flags + ".txt", false);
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
						// Reloads fighters, movie strings and config, plus localized text when the
						// language is not "en".
						GameLoader.loadSlots(player.chosenSlots[0], player.chosenSlots[1], true);
						GameLoader.loadMovieStrings("fxmv", MeshChunk.pool[15].clipRect);
						GameLoader.loadConfig();
						if (!(Renderer.language.equals("en")))
							GameLoader.loadLocalizedText();
						GameLoader.showMessage("Fighter Data Reloaded!" + System.currentTimeMillis());
					}
					else if ((key == 80))
					{
						if (pauseRequested == true)
						{
							// Either way pauseLatched is cleared; only pauseRequested toggles.
							pauseRequested = (pauseLatched = false);
						}
						else
						{
							pauseLatched = false;
							pauseRequested = true;
						}
						timeScale = 1.0F;
						spriteSlots[0].text = null;
						player.animDelay = 0;
					}
					else if ((key == 66))
					{
						// queueIndex cycles 0, 1, 2, 3 and back to 0.
						Layout.queueIndex = (Layout.queueIndex + 1) & 3;
					}
					else if ((key == 90))
					{
						String combo = TextGrid.labelTable[fighter.stage][TextGrid.activeCount];
						startTextInput("COMBO-" + TextGrid.activeCount, combo == null ? "" : combo, 4, 200);
					}
					else if ((key == 88))
					{
						startTextInput("Execute", "*", 4, 200);
					}
					else if ((key == 74))
					{
						Billing.startReplay(8, (PackedBlock) Billing.replays.firstElement());
					}
					else if ((key == 86))
					{
						if (((player.buttonState) == 17))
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
							// Outside buttonState 17 the key instead sets the fighter's fadeAlpha
							// to 100 and adds 20 to the meter.
							fighter.fadeAlpha = 100.0F;
							Arena.addMeter(20.0F);
						}
					}
					else if ((key == 77))
					{
						// cbIndex is 1 for button 1, else 2 or 3 for those buttons, else 0. That
						// event is counted and shown.
						int cbIndex = 1;
						if (!(leftFighter.switches[1]))
						{
							if ((leftFighter.switches[2]))
								cbIndex = 2;
							else if ((leftFighter.switches[3]))
								cbIndex = 3;
							else
								cbIndex = 0;
						}
						player.report.event[cbIndex]++;
						Arena.showCaption(Renderer.shortLabels[cbIndex] + ":" + player.report.event[cbIndex], 0);
					}
				}
			}
		}
	}

	/**
	 * Scans from the newest slot toward older ones while each slot is within window of tileX, and
	 * returns true on the first token equal to code. Reaching checkpoint ends the scan, so at most
	 * 31 slots are checked, and bufferIndex is left where the scan stopped.
	 */
	static final boolean hasInputWithin(final PlayerState player, final float window, final int code)
	{
		bufferIndex = ((player.checkpoint - 1) & 0x1F);
		while (((player.tileX - player.counters[bufferIndex]) <= window) && (bufferIndex != player.checkpoint))
		{
			if ((code == player.varsA[bufferIndex]))
				return (true);
			bufferIndex = ((bufferIndex - 1) & 0x1F);
		}
		return (false);
	}

	/**
	 * Detects the same back or forward token twice in a row on the ground. It skips the fighter
	 * whose name matches the literal. The newest press must be younger than window / 3 (integer
	 * division, so 20 gives 6), and the earlier press must be within window of the newest.
	 */
	static final boolean hasRecentShortcut(final PlayerState player, final int window)
	{
		if (player.actors[0].posY == 10.0F && !(player.name.equals("rungard")))
		{
			int i2 = ((player.checkpoint - 1) & 0x1F);
			int lastTime = player.counters[i2];
			if ((player.tileX - lastTime) < (window / 3))
			{
				int code = player.varsA[i2];
				// a doubled back or forward press
				if ((code == 52 || code == 54))
				{
					// Decrementing and then masking wraps slot 0 to 31, so the pair is found
					// across the end of the ring.
					i2--;
					int i5 = ((i2) & 0x1F);
					if (code == player.varsA[i5])
					{
						if ((lastTime - player.counters[i5]) <= window)
						{
							// Facing is set from the token: -1 for back ('4'), 1 for forward
							// ('6').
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
	 * Tries each cancel page, from last to first, against recent input, and returns true after
	 * switching to the first page that matches and is allowed. Ground pages lack an outline.
	 * Airborne here means posY above 20, and there only outlined or animated pages apply.
	 */
	private static boolean tryCancel(final PlayerState player, final Node actor)
	{
		boolean air = actor.posY > 20.0F;
		if ((player.hairStyle & 0x80) != 0)
		{
			return (false);
		}
		for (int i = (player.pageCount - 1); i >= 0; i--)
		{
			final Card page = player.pages[i];
			if ((!page.hasOutline && !air) || (air && (page.hasOutline || page.hasAnimation)))
			{
				int idx;
				boolean matched = false;
				String sequence = "";
				StringTable row = page.rangeFor(player.mode);
				// When not paused in mode 4 or above, the last entry of the row is left out of
				// matching.
				int count = (player.isPaused == false) && (player.mode >= 4) ? (row.count - 1) : row.count;
				for (idx = 0; (idx < count) && (matched == false); idx++)
				{
					sequence = row.values[idx];
					// An empty entry ends that page's list, so sequences after a blank are never
					// tried.
					if ((sequence.length() == 0))
						break;
					matched = matchSequence(player, sequence, inputTimes);
				}
				if ((matched))
				{
					// Bold pages need inventory[0] equal to page.count - 28, posX of at least
					// velocityX, and no jump. Red pages use inventory[1] and velocityY, green
					// pages need canTaunt, and all other pages pass.
					if ((page.hasBold ? (player.inventory[0] == (page.count - 28)) && (player.posX >= player.velocityX) && (player.isJumping == false) :
							(page.hasRed ? (player.inventory[1] == (page.count - 28)) && (player.posX >= player.velocityY) && (player.isJumping == false) :
									(page.hasGreen ? canTaunt(player) : true))))
					{
						ScriptEngine.scriptPos = 0;
						// The page's clip script runs first. A result of 'D' whose first number is
						// 0 or 2 rejects the cancel.
						if (ScriptEngine.runScript(player, players[player.mapWidth ^ 1], actor, actor.parent.clipRect.values[page.count]) == 'D')
						{
							int r = (int) ScriptEngine.readNumber(1);
							if ((r == 0 || r == 2))
							{
								return false;
							}
						}
						// Rules for scoreValue 1: for animations 33..41, only super or taunt pages
						// may cancel, at the cost of tune38 friction. With deathCount > 0 the
						// cost is tune39. Otherwise a held switch 4 buys a "Free Cancel" for
						// tune2, and action 12 may always cancel.
						if ((player.scoreValue == 1))
						{
							if ((player.deathCount == 0) && ((player.posX < tune2) || (player.isJumping)) && (player.animSpeed != 12))
								return false;
							else if ((player.animSpeed >= 33) && (player.animSpeed <= 41))
							{
								if ((page.hasBold == false) && (page.hasRed == false) && (page.hasGreen == false))
									return false;
								player.friction -= tune38;
								player.bombs += 5;
							}
							else if ((player.deathCount > 0))
							{
								player.friction -= tune39;
							}
							else if ((player.deathCount == 0) && (player.animSpeed != 12) && (player.switches[4]) && (((page.hasBold) || (page.hasRed) || (page.hasGreen)) == false)
									&& (((player.animSpeed < 33) || (player.animSpeed > 41))))
							{
								player.posX -= tune2;
								Layout.startTween(leftFighter, colorF, tune5 * 1.5F, 1.0F);
								Layout.spawnPopup(Symbol.intern("Free Cancel"), player.mapWidth == 1, 1);
							}
							else if ((player.animSpeed != 12))
								return false;
						}
						else
						{
							// At scoreValue 2 and up a move cannot cancel into its own action, and
							// at 3 nothing cancels out of actions 33..41.
							if (((player.scoreValue >= 2) && (player.animSpeed == page.count)) || ((player.scoreValue == 3) && ((player.animSpeed >= 33) && (player.animSpeed <= 41))))
								return false;
						}
						// Ground cancels snap to posY 10 before the new action starts.
						if (air == false)
						{
							actor.posY = 10.0F;
						}
						if ((page.hasLarge))
						{
							Layout.spawnPopup(Symbol.intern("Limit Break"), player.mapWidth == 1, 1);
							player.limitBreaks += 1;
							player.hurtTimer = page.count;
							actor.animLoops = page.count;
						}
						else
						{
							player.hurtTimer = 0;
							actor.animLoops = 0;
						}
						if ((page.hasLarge))
							tryConsumeBonus(player, 5, 1);
						Arena.changeAction(player, page.count, true);
						// The matched length is saved here because sequence is replaced below for
						// recording.
						final int matchedLength = sequence.length();
						if ((Game.player.roundNumber > 1))
						{
							sequence = page.rangeFor(1).values[0];
							if ((lastDirection == 1.0F))
								sequence = sequence.replace('E', 'A');
							if ((lastDirection == 2.0F))
								sequence = sequence.replace('E', 'B');
							Billing.recordByte(sequence, page.count);
						}
						// A page with score 0 or more sets facing directly. Otherwise
						// lastDirection from the match is used, if it is not negative.
						if ((page.score >= 0.0F))
						{
							actor.matrix[5] = page.score;
							if ((actor.hint.startsWith("S") && page.score == 1.0F))
								actor.hint = actor.hint.replace('S', 's');
						}
						else if ((lastDirection >= 0.0F))
						{
							actor.matrix[5] = lastDirection;
							if ((actor.hint.startsWith("S") && lastDirection == 1.0F))
								actor.hint = actor.hint.replace('S', 's');
						}
						// clear the inputs that made up the move
						int length = matchedLength;
						// matchSequence returns true only after storing one slot per char, so
						// inputTimes holds exactly matchedLength valid slots.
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
	 * Matches sequence against the ring from its last char backwards, starting at the newest slot
	 * and skipping tokens that do not fit, for at most 32 slots. 'E' accepts 'A' or 'B'. An empty
	 * sequence returns false, and matches, when given, must hold at least one entry per char.
	 */
	static final boolean matchSequence(final PlayerState player, final String sequence, final int[] matches)
	{
		int remaining = ((sequence.length()) - 1);
		if (remaining >= 0)
		{
			int slot = ((player.checkpoint - 1) & 0x1F);
			int lastTick = player.tileX;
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
				// matched or skipped, that is more than tune50 older than that input ends the
				// search with false, so every gap in the chain must stay within the window.
				if (age > tune50)
					return (false);
				if ((got == wanted || (wanted == 'E' && (got == 'A' || got == 'B'))))
				{
					if (first)
					{
						// Only the newest match has to be recent (younger than tune52). It also
						// records which button filled an 'E' or a plain 'A'/'B' in lastDirection,
						// which tryCancel reads later.
						if (age >= tune52)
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
					// Slots are stored newest match first, so matches[0] is the slot of the last
					// char of the sequence.
					if (matches != null)
					{
						matches[matchCount] = slot;
						matchCount++;
					}
					remaining--;
					if (remaining < 0)
						return (true);
					wanted = sequence.charAt(remaining);
					// The times of the match just found become the reference for the next, older
					// token's age and gap tests.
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
	 * Converts a held-key mask into notation bits, with bit i-1 for notation i. Entries 5 and 6
	 * are first rebuilt from facing. Example: questStage 6 makes bitMasks[5] 32, so a mask
	 * containing 32 sets bit 4 (back). A set bit 7 makes the returned byte negative.
	 */
	static final byte maskToBits(final PlayerState player, final int mask)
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
	 * Writes the token with its tileX time and tileY frame, then advances checkpoint modulo 32.
	 * Once the ring is full, each push overwrites the oldest entry.
	 */
	private static void pushInput(PlayerState player, char c)
	{
		player.varsA[player.checkpoint] = c;
		player.counters[player.checkpoint] = player.tileX;
		player.timers[player.checkpoint] = player.tileY;
		player.checkpoint = (player.checkpoint + 1 & 0x1F);
	}

	/**
	 * The inverse of maskToBits: each set notation bit i-1 adds bitMasks[i], with back and forward
	 * resolved through the fighter's current facing.
	 */
	static final int bitsToMask(final PlayerState player, final int bits)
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
	 * Clears the held switch. In mode above 1, releasing the last recorded horizontal key sets
	 * mapId to 8. In mode 4 and above, a release can push a follow-up token to stand for the
	 * direction still held.
	 */
	public static final void releaseKey(int key, int special)
	{
		PlayerState player = players[activeIndex];
		if ((key <= 8))
		{
			player.switches[key] = false;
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
						// Releasing up or down while back is still held pushes '4', or '6' while
						// forward is held. With neither held, nothing is pushed.
						if ((1 << player.questStage - 1 & special) != 0)
							token1 = '4';
						else if (((1 << player.questId - 1) & special) != 0)
							token1 = '6';
						break;
					}
					case 5:
					case 6:
					{
						// Releasing back or forward while only down is held pushes '2'.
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

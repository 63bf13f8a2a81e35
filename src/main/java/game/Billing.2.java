package game;

import app.archive.Achievement;
import app.archive.Packet;
import app.archive.PackedBlock;
import app.archive.Symbol;
import app.archive.TelemetryReport;
import app.client.ClientBase;
import app.client.GameClient;
import app.client.PlayerSession;

import java.io.OutputStream;
import java.util.Vector;

public final class Billing extends GameLoader
{
	public static MenuPanel activeMenu;
	private static MenuPanel settings;
	private static MenuPanel challengeMenu;
	private static MenuPanel continuePanel;
	private static MenuPanel extraContentMenu;
	private static MenuPanel actionPanel;
	private static int eventCount;
	public static int counter;
	static int sameNameCount;
	public static int currentSlot = -1;
	public static int fighterIndex = -1;
	public static String fighterTag = "";
	public static String gamerPassword = "";
	public static Vector replays;
	public static Vector downloadQueue;
	private static Setting[] cellArray;
	public static String opponentName;
	public static String selectedName;
	private static String lastError;
	private static final Symbol[] fighterNameTemplates;
	private static int[] charIndices;
	private static Option creditsButton;
	private static Option controlsButton;
	private static Option continueButton;
	private static Option creditsShadow;
	private static Option endArcadeItem;
	private static Option backButton;
	private static Option backToMainItem;
	private static Option leaderboardsItem;
	private static Option continueJourneyItem;
	private static Option changeButton;
	private static Option createButton;
	private static Option buyButton;
	private static Option continueJourneyAltItem;
	private static Option fighter1Item;
	private static Option fighter2Item;
	private static Option leftPlayerMode;
	private static Option powers2Item;
	private static Option[] emptyMenu;
	static final int[] sizeTable;
	static Option[] buttonList;
	static String[] rowNames;
	public static String accumulatedCodes;
	static final int[] autoPlayFlags;
	static final int[] autoPlayLevels;

	private static void saveReplays()
	{
		try
		{
			OutputStream stream = GameLoader.platform.openOutput("replays.bin", false);

			Packet packet = new Packet(16384);

			for (int i = replays.size() - 1; i >= 0; i--)
			{
				PackedBlock block = (PackedBlock) replays.get(i);

				// Rewinds the shared packet so each block is written from offset 0 rather than
				// after the previous one.
				packet.position = 0;

				block.writeTo(packet);

				// Every record is written at the full 16384 bytes, whatever writeTo filled, so the
				// file is a run of fixed-size records; three replays give 49152 bytes. Records go
				// out from the last list entry to the first.
				stream.write(packet.data, 0, 16384);
			}

			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return;
	}

	private static void loadFighters()
	{
		int fighterCount = 0;
		Option[] fighters = new Option[16];
		String[] fields = new String[32];

		eventCount = 0;

		// This local shadows the static fighterTag, which the loop leaves unchanged. When several
		// unseen 'S' entries appear, the last one wins.
		String fighterTag = "";

		for (int i = 0; i < GameClient.serverCount; i++)
		{
			int fieldCount = splitChar(fields, GameClient.serverList[i], ';');

			if (fieldCount > 3 && Renderer.checkFlags(fields[0]))
				switch (fields[1].charAt(0))
				{
					case 'C':
					case 'B':
						// 'C' and 'B' rows need fields 2 to 8, and rows beyond cellArray's
						// capacity are dropped.
						if (fieldCount > 8 && eventCount < cellArray.length)
						{
							Setting setting = new Setting();

							setting.index = GameLoader.platform.loadTexture(GameClient.cacheFile(fields[2]).replace(".png", ""), true, 0);

							setting.name = fields[3];
							setting.count = Integer.parseInt(fields[4]);
							setting.values[0] = Float.parseFloat(fields[5]);
							setting.values[1] = Float.parseFloat(fields[6]);
							setting.values[2] = Float.parseFloat(fields[7]);
							setting.values[3] = Float.parseFloat(fields[8]);

							cellArray[eventCount++] = setting;
						}
						break;

					case 'S':
					case 'L':
					case 'V':
						rowNames[fighterCount] = fields[3];

						// Ids count down from -700 (first entry -700, second -701). The "New"
						// label shows only while fields[3] is absent from accumulatedCodes.
						fighters[fighterCount] = new Option(Symbol.intern(fields[2]), fighterNameTemplates, -700 - fighterCount, (accumulatedCodes.contains(fields[3]) ? null : Symbol.intern("New").display));

						fighters[fighterCount].description = ((fieldCount > 4) ? fields[4]: null);

						fighterCount++;

						if (fields[1].equals("S") && !accumulatedCodes.contains(fields[3]))
							fighterTag = fields[3];
						break;
				}
		}

		if (fighterCount > 0)
		{
			// One extra slot for the back button; three fighters give four items with back at
			// index 3.
			Option[] menuItems = new Option[++fighterCount];

			fighters[(fighterCount - 1)] = backButton;

			System.arraycopy(fighters, 0, menuItems, 0, fighterCount);

			extraContentMenu.setValues(30, menuItems, fighterCount);
		}

		if (fighterTag.length() > 0)
		{
			if (fighterTag.startsWith("http"))
			{
				platform.fileExists(fighterTag);
			}
			else
				platform.setMusicFile(fighterTag);

			// Appending the tag with a '|' separator marks it as seen, so later loads neither
			// label it "New" nor pick it again.
			accumulatedCodes = new StringBuilder(String.valueOf(accumulatedCodes)).append("|").append(fighterTag).toString();
		}
	}

	private static void updateFavourite()
	{
		// Checks run in priority order: an existing favourite, then the remote player's own name,
		// then duplicate names.
		if (GameClient.localPlayer.favorites.contains(":" + opponentName + ":"))
		{
			setupLabelItem(3, Symbol.intern("UNFAVOURITE").display, Renderer.colorBlue, 4);
		}
		else if (GameClient.remotePlayer.name.equals(selectedName))
		{
			setupLabelItem(3, Symbol.intern("FAVOURITE").display, Renderer.colorCyan, 4);
		}
		else if (sameNameCount > 1)
			setupLabelItem(3, Symbol.intern("IGNORE").display, Renderer.colorRed, 4);
	}

	// Bubble-sorts the queue by level; the last entry is left in place.
	private static final void sortFighters()
	{
		int count = downloadQueue.size();

		if (count >= 2)
		{
			boolean sorted = true;

			// The flag is set whenever a pass swaps a pair, so passes repeat until one pass makes
			// no swap.
			while (sorted == true)
			{
				sorted = false;

				// The loop stops at count - 2, so the final queue entry is never compared.
				for (int i = 1; i < count - 1; i++)
				{
					PlayerSession leftItem = (PlayerSession) downloadQueue.get(i);
					PlayerSession rightItem = (PlayerSession) downloadQueue.get(i - 1);

					if (rightItem.level > leftItem.level)
					{
						downloadQueue.set(i, rightItem);
						downloadQueue.set(i - 1, leftItem);

						sorted = true;
					}
				}
			}
		}

		return;
	}

	private static boolean updateCreateMenu()
	{
		int playerCount = 0;

		Battle.currentSlot = Battle.slots[Battle.selectedSlot];

		if (Battle.currentSlot == null || Battle.currentSlot.code < 0 || Battle.currentSlot.checksum < 0)
		{
			Battle.selectedSlot = -1;

			for (int i = 0; i < Battle.slots.length; i++)
			{
				TelemetryReport slot = Battle.slots[i];

				if (slot != null && slot.code >= 0 && slot.checksum >= 0)
				{
					Battle.selectedSlot = i;

					break;
				}
			}
		}

		if (Battle.selectedSlot < 0)
		{
			int i = 0;

			while (i < Battle.slots.length)
			{
				TelemetryReport slot = Battle.slots[i];

				// With no usable slot, the first empty or negative-code slot is chosen, and a null
				// one gets a fresh report.
				if (slot == null || slot.code < 0)
				{
					if (slot == null)
						Battle.slots[i] = new TelemetryReport();

					Battle.selectedSlot = i;

					break;
				}

				i++;
			}

			Battle.currentSlot = Battle.slots[Battle.selectedSlot];

			emptyMenu[playerCount++] = createButton;

			if (GameClient.showErrors)
				emptyMenu[playerCount++] = leaderboardsItem;

			createButton.icon = Symbol.intern("Create a Fighter");

			// Code -1 keeps this slot out of the usable set checked above until a fighter is
			// created in it.
			Battle.currentSlot.code = -1;
		}
		else
		{
			Battle.currentSlot = Battle.slots[Battle.selectedSlot];

			emptyMenu[playerCount++] = continueJourneyItem;

			if (GameClient.showErrors)
			{
				emptyMenu[playerCount++] = leaderboardsItem;

				emptyMenu[playerCount++] = changeButton;
			}

			emptyMenu[playerCount++] = createButton;

			createButton.icon = Symbol.intern("Create/Change Fighter");
		}

		// Controls are added only when the arcade credit is unlocked or extra content is unlocked.
		if (!Achievement.arcadeCredit.unlocked && !extraUnlocked);
		else
			emptyMenu[playerCount++] = controlsButton;

		emptyMenu[playerCount++] = backToMainItem;

		// The final item count comes from onControlChanged, not from the items added here.
		playerCount = onControlChanged(emptyMenu, playerCount);

		actionPanel.setValues(23, emptyMenu, playerCount);

		actionPanel.selected = 0;

		return true;
	}

	private static boolean updateContinueMenu()
	{
		boolean result = false;

		if (Battle.state == 17)
		{
			boolean enabled = false;

			if (Achievement.arcadeCredit.unlocked || extraUnlocked)
				enabled = true;

			// Parsed as (!enabled && continues <= 0) || unlockMask == 0, so an empty unlock mask
			// ends the run even when continues or credits remain.
			if (!enabled && Battle.continues <= 0 || Battle.unlockMask == 0)
			{
				onAction(18);

				hideMenus();
			}
			else
			{
				result = true;

				showPreview(true, 0);

				int itemCount = 0;

				Option[] items = new Option[4];

				if (Battle.continues > 0)
				{
					items[itemCount++] = continueButton;

					continueButton.title = ((Battle.continues == 1) ? Symbol.intern("1 Continue").display: String.format(Symbol.intern("%d Continues").display, new Object[]{Battle.continues}));
				}

				if (enabled && Battle.fighterIds[Battle.fighterIndex] != 8)
				{
					creditsShadow.title = ((Battle.credits == 0) ? Symbol.intern("Get Credits!").display: ((Battle.credits == 1) ? Symbol.intern("1 Credit").display: String.format(Symbol.intern("%d Credits").display, new Object[] {Battle.credits})));

					items[itemCount++] = creditsShadow;
				}

				items[itemCount++] = endArcadeItem;

				continuePanel.setValues(21, items, itemCount);

				continuePanel.selected = 0;
			}
		}
		else
		{
			creditsButton.title = ((Battle.credits == 0) ? Symbol.intern("Get Credits!").display: ((Battle.credits == 1) ? Symbol.intern("1 Credit").display: String.format(Symbol.intern("%d Credits").display, new Object[] {Battle.credits})));
			emptyMenu[0] = creditsButton;

			// A slot with extra == 1 offers purchase in place of continuing.
			emptyMenu[1] = ((Battle.currentSlot.extra == 1) ? buyButton: continueJourneyAltItem);

			continuePanel.setValues(21, emptyMenu, 2);

			continuePanel.selected = 0;

			Sprite.deactivate(0);

			result = true;
		}

		return result;
	}

	private static boolean canSubmitTag()
	{
		boolean valid = false;

		if (GameClient.showErrors)
		{
			// Valid needs a non-empty tag that validateUsername accepts (returns null) plus either
			// a password or a uuid. Otherwise the player is prompted again.
			if (fighterTag.equals("") || ClientBase.validateUsername(fighterTag) != null || (gamerPassword.equals("") && GameClient.uuid.equals("")));
			else
				valid = true;
			if (!valid)
			{
				showTextPrompt(Symbol.intern("ENTER YOUR FIGHTERTAG:").display, fighterTag, 2, 15);
			}

		}

		return valid;
	}

	private static void updateSlots()
	{
		// Bits 0 to 9 of unlockMask map to sprites 50 to 59, and they show only in state 17.
		for (int i = 0; i < 10; i++)
			if ((Battle.unlockMask & 1 << i) != 0 && Battle.state == 17)
			{
				Sprite.initSprite(i + 50, 940, 425, 80, 80, 40, 40, 3, 0);

				int slotX = autoPlayFlags[i];
				int slotY = autoPlayLevels[i];

				Sprite sprite = Sprite.sprites[(i + 50)];

				// Grid cells are 32 units; flag 2 and level 1 put the sprite at (208, 114.5).
				sprite.posX = 144 + slotX * 32;

				sprite.posY = 82.5f + slotY * 32;
			}
			else
			{
				Sprite.deactivate(i + 50);
			}

		return;
	}

	private static void refreshFighterInfo()
	{
		int i;
		int padNames[] = Renderer.maskB[(Renderer.playerPads[Renderer.activePlayer])];

		for (i = 1; i < padNames.length; i++)
		{
			buttonList[(i + 1)].frames[0].display = Renderer.getButtonName(padNames[sizeTable[(1 + i)]]);
			buttonList[(i + 1)].endFrame = 0;
		}

		buttonList[1].frames = Symbol.internAll(Renderer.keyboardNames);
		buttonList[1].startFrame = Renderer.keyboardNames.length;

		i = -1;

		if (Renderer.wideEnabled && (Renderer.playerPads[(Renderer.activePlayer)] >= 2))
			i = 1;

		// Both entries get 1 only with wide mode on and a pad index of 2 or more; otherwise -1.
		buttonList[13].startFrame = (buttonList[14].startFrame = i);

		return;
	}

	private static void applySettings()
	{
		PlayerState player1 = players[1];

		for (int i = 0; i < player1.switches.length; i++)
			player1.switches[i] = false;

		players[0].lives = 0;

		Renderer.currentInput[1] = (Renderer.previousInput[1] = Renderer.changedInput[1] = 0);

		PlayerState player2 = players[1];

		int action = settings.getValueIndex("Powers 1");

		int fighter1, fighter2;

		if (action >= 0)
		{
			// With a snapshot the frame is applied through Arena; otherwise it only presets
			// stateTimer.
			if (players[0].lastSnapshot != null)
			{
				Arena.setFighterFrame(players[0], leftPlayerMode.endFrame);
				Arena.setFighterFrame(players[1], powers2Item.endFrame);
			}
			else
			{
				PlayerState player = players[0];

				player.stateTimer = leftPlayerMode.endFrame;

				player = players[1];

				player.stateTimer = powers2Item.endFrame;
			}

			fighter1 = charIndices[fighter1Item.endFrame];
			fighter2 = charIndices[fighter2Item.endFrame];

			if (Battle.fighterIds[0] != fighter1)
				resetBattle();

			if (Battle.fighterIds[1] != fighter2)
				resetBattle();

			Battle.fighterIds[0] = fighter1;
			Battle.fighterIds[1] = fighter2;

			Battle.cycles[0] = (Battle.cycles[1] = 0);

			ComboHud.setLabels(fighterKeys[(Battle.fighterIds[0])], fighterKeys[(Battle.fighterIds[1])]);

			// Only for a mirror match before any kill, the second fighter takes the next variant.
			// With three variants, cycles[1] becomes 1; with one, it stays 0.
			if ((fighter1 == fighter2) && (players[0].killCount == 0) && (players[1].killCount == 0))
				Battle.cycles[1] = (Battle.cycles[0] + 1) % fighterCounts[fighter1];
		}

		for (int i = 0; i < player2.switches.length; i++)
			player2.switches[i] = false;

		Renderer.currentInput[1] = (Renderer.previousInput[1] = Renderer.changedInput[1] = 0);

		if (Battle.state != 24576)
		{
			action = settings.getValueIndex("Action");

			if (action == 3)
			{
				Renderer.replayBuffer[0] = 0;

				Renderer.replayWrite = 1;
			}
			else if (action == 4)
				Renderer.replayRead = 0;

			players[0].lives = 0;
			player1.lives = action;

			Battle.powerBars = settings.getValueIndex("Power Bars");
			Battle.ultimate = settings.getValueIndex("Ultimate");
			Battle.autoHeal = settings.getValueIndex("Auto-Heal");
			Battle.difficulty = settings.getValueIndex("Difficulty");
			Battle.counters = settings.getValueIndex("Counters");

			if (Battle.stage != settings.getValueIndex("Stage"))
			{
				Battle.stage = settings.getValueIndex("Stage");

				resetBattle();
			}

			Battle.showHelpers = settings.getValueIndex("Show Helpers");
			Battle.wakeUp = settings.getValueIndex("Wake-up");
			Battle.controlMode = settings.getValueIndex("Control Mode");

			players[0].setInputMode((Battle.controlMode == 0));

			Battle.dirty = true;

			Renderer.replayRead = 0;

			// activeIndex ^ 1 selects the other player (0 gives 1, 1 gives 0).
			players[(activeIndex ^ 1)].textGrid.difficulty = Battle.difficulty;
		}

		return;
	}

	private static void saveControls()
	{
		// The 0.01 offset stops a product landing just below a whole number, such as 69.99999,
		// from truncating to 69.
		int pad = (int) (100.0F * Renderer.scaleRight + 0.01F);
		int button = (int) (100.0F * Renderer.scaleGlobal + 0.01F);
		int opacity = (int) (100.0F * Renderer.dimAlpha + 0.01F);

		challengeMenu.selectValueByText("Pad", String.valueOf(pad));
		challengeMenu.selectValueByText("Button", String.valueOf(button));
		challengeMenu.selectValueByText("Opacity", String.valueOf(opacity));
		challengeMenu.selectValueByText("Shortcut", Renderer.showHints);

		return;
	}

	private static void showEmptyMessage()
	{
		showUnlockMessage(Achievement.supportUltimate, "");
	}

	private static void loadOpponentName()
	{
		opponentName = GameClient.localPlayer.getString("OP" + activeMenu.selected, "");

		// Keeps the text before the first space; with no space, or a space at index 0, the whole
		// string stays. Selection 2 reads key "OP2".
		int end = opponentName.indexOf(' ');

		if (end > 0)
			opponentName = opponentName.substring(0, end);
	}

	private static void showResult()
	{
		if (lastError.length() != 0)
		{
			// A sign counts only after index 1, and a win takes precedence, so a string holding
			// both reads as a win.
			boolean isWin = (lastError.indexOf('+') > 1);
			boolean isLoss = !isWin && (lastError.indexOf('-') > 1);

			Sprite resultSprite = Sprite.sprites[5];

			if (resultSprite != null)
			{
				resultSprite.lines[0] = lastError;

				setTint(resultSprite.labelTint, isWin ? Renderer.colorGreen: Renderer.colorCyan);

				resultSprite.state = 2;
			}

			if ((resultSprite = Sprite.sprites[3]) != null)
			{
				resultSprite.lines[0] = (isWin ? Symbol.intern("YOU WIN").display: (isLoss ? Symbol.intern("YOU LOSE").display: ""));

				setTint(resultSprite.labelTint, isWin ? Renderer.colorOrange: Renderer.colorRed);

				resultSprite.state = 2;
			}

			if ((resultSprite = Sprite.sprites[2]) != null)
				resultSprite.state = 2;

			// Clearing the text means each result is shown once.
			lastError = "";
		}

		return;
	}

	private static void resetRoundStats()
	{
		for (int i = 0; i < 2; i++)
		{
			PlayerState player = players[i];

			player.bankGold = (player.expToNext = player.gold = player.energy = 0);
		}

		return;
	}

	public static int setTouchPosition(float x, float y)
	{
		// Touches are ignored unless a menu is active and set; the return value is always 0.
		if (menuActive && activeMenu != null)
		{
			activeMenu.lastX = x;
			activeMenu.lastY = y;

			activeMenu.panelY = x;
			activeMenu.viewportHeight = y;
			activeMenu.prevScrollY = y;
		}

		return 0;
	}
}

package game;

import app.archive.Achievement;
import app.archive.MatchInfo;
import app.archive.PackedBlock;
import app.archive.Packet;
import app.archive.Symbol;
import app.client.GameClient;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public final class Billing extends GameLoader {

	private static Achievement currentScreen;

	static PackedBlock pendingFighter;

	static String backgroundName, backgroundName2;

	public static int fontTutorial, fontRed, fontColor,
			fontArial, fontSymbols, fontOre, fontCombo, fontGameLabel;

	static int foundReplayIndex, phase;

	public static int cachedIndex = -1, focusIndex = -1,
			focusOption, playerIndex;
	public static int fontGame, fontMenu, fontMini;

	public static String fighterTag = "", gamerPassword = "";
	public static float[][] cellSizes;


	static Widgets activeUi;
	public static Vector replays;
	public static Menu activeMenu;

	public static String caption;

	public static int[] starTextures;
	private static Widget fullGameLabel, bossBattleItem, creditsButton, creditsShadow;




	/**
	 * Returns index + 1 of the first entry with the same content when existing is set, so any
	 * positive result is a 1-based hit. Otherwise the replay is stored at the front and 0 is
	 * returned. foundReplayIndex gets the 0-based position either way.
	 */
	public static int addReplay(PackedBlock replay, boolean existing) {
		if (existing) {
			int index = 0;

			for (Iterator it = Billing.replays.iterator(); it.hasNext(); ++index) {
				PackedBlock other = (PackedBlock) it.next();
				if (replay.sameContent(other)) {
					foundReplayIndex = index;
					return index + 1;
				}
			}
		}

		byte result = 0;
		PackedBlock entry = new PackedBlock(16384);
		Packet packet = new Packet(16384);
		if (replay.kind == 'M') {
			replay.stamp = existing && replay.stamp != null ? replay.stamp : GameLoader.formatDate(System.currentTimeMillis(), "yyMMddkkmmss");
			replay.kind = 'M';
			replay.mode = existing ? replay.mode : playerIndex;
			replay.label = existing ? replay.label : Billing.battle.statusLabel.toString();
			if (!existing && Billing.fighterTag.length() > 0) {
				replay.author = Billing.fighterTag;
			}
		} else {
			String stamp;
			if (replay.stamp == null) {
				long now = System.currentTimeMillis();
				// Underscores in this stamp are stripped when the list label is built in
				// loadSettings.
				stamp = new SimpleDateFormat("yyyy_MM_dd_kkmmss").format(new Date(now));
			} else {
				stamp = replay.stamp;
			}

			replay.stamp = stamp;
			// Maps battle.mode 0 to 1, 1 to 2 and 2 to 3. Every other value, negatives included,
			// maps to 4.
			replay.mode = existing ? replay.mode : (Billing.battle.mode == 0 ? 1 : (Billing.battle.mode == 1 ? 2 : (Billing.battle.mode == 2 ? 3 : 4)));
			// Here modes 0 and 1 swap: 0 gives 2 and 1 gives 1. Mode 2 gives 3 and anything else
			// gives 4.
			replay.variant = existing ? replay.variant : (Billing.battle.mode == 0 ? 2 : (Billing.battle.mode == 1 ? 1 : (Billing.battle.mode == 2 ? 3 : 4)));
			// mode & 1 picks player 0 for even modes and player 1 for odd ones. A negative mode
			// stores depth 0.
			replay.depth = existing ? replay.depth : (Billing.battle.mode >= 0 ? Billing.players[Billing.battle.mode & 1].tier : 0);
			replay.columns = existing ? replay.columns : (Billing.battle.mode >= 0 ? Billing.players[0].sideMask | Billing.players[1].sideMask : 0);
			replay.rows = existing ? replay.rows : 0;
			if (!existing && Billing.fighterTag.length() > 0 && !replay.author.equals(Billing.fighterTag) && !replay.source.equals(Billing.fighterTag)) {
				replay.author = Billing.fighterTag;
			}
		}

		// The replay is serialized before copying so the entry holds both the header fields and
		// the packed body. Insertion at index 0 keeps the newest first, which is what the trim in
		// loadSettings relies on.
		replay.writeTo(packet);
		entry.copyFrom(replay);
		entry.loadBody(packet.data);
		Billing.replays.add(0, entry);

		// A pending fighter is set only for a new replay when all of these hold: the local side
		// matches the parity of battle.mode, netState is below 2, depth is at least 108,
		// matchDuration is positive, and either more than twice matchDuration has elapsed or a
		// side mask has any of bits 13 to 15 (0xe000).
		if (!existing && GameClient.localPlayer.side == (Billing.battle.mode & 1) && GameClient.netState < 2 &&
				replay.depth >= 108 && Billing.battle.matchDuration > 0 &&
				(Billing.battle.elapsedTicks > Billing.battle.matchDuration * 2 || ((Billing.players[0].sideMask | Billing.players[1].sideMask) & 0xe000) != 0)) {
			Billing.pendingFighter = entry;
		}

		loadSettings(packet);

		foundReplayIndex = 0;

		return result;
	}

	private static int appendFullGameButton(Widget[] items, int count) {
		if (!Renderer.japanese && GameLoader.isReady() && Billing.renderer.queryItem(Achievement.fullGame)) {
			int cost = Achievement.totalCreditCost();
			if (cost < 2) {
				Billing.fullGameLabel.text = Symbol.intern("Get the Full Game!").display;
				if (items != null) {
					items[count++] = Billing.fullGameLabel;
				}
			} else if (cost >= 2) {
				GameLoader.renderer.setState(-1);
			}
		}

		return count;
	}

	private static Widgets setupMenuItem(int index, String text, float[] color, int xPos, int yPos, boolean visible, int extraWidth) {
		Widgets item = Widgets.widgets[index];
		// step sets the animation frame count. For xPos 150 it is 15, the same count
		// setupTrackItem uses, and the width is 150*132/160 = 123.
		int step = xPos / 10;
		Widgets.useAtlas("menus", 0);
		// Indices below 42 belong to the first side and use group 0 and layer 1. Indices from 42
		// up use group 4 and layer -1.
		Widgets.layout(index, 0, 520, 640, 92, xPos * 132 / 160, 22, index < 42 ? 0 : 4, 0);

		if (item.textColor == null) {
			item.textColor = new float[4];
		}

		Billing.copyFloats(item.textColor, color);
		// A positive extraWidth wraps the text to that width. Otherwise it is placed as one
		// unwrapped line.
		if (extraWidth > 0) {
			Widgets.setText(index, text, extraWidth);
		} else {
			item.labelStyle = 0;
			item.lines[0] = text;
		}

		item.fontName = "mini";
		item.hotKey = 3;
		Widgets.setScript(index, "X0 A-" + xPos + " Y" + yPos + " SetFont(menu) (A+10 IX+17Y+7PT0Q)" + step + " :L1 IX+17Y+7PT0Q If state(1) >>L1 (A-10 IX+17Y+7PT0Q)" + step + " ...").layer = index < 42 ? 1 : -1;
		if (visible) {
			Widgets.widgets[index < 42 ? 44 : 45].state = -1;
		}

		return item;
	}

	static Widgets setupTrackItem(int index, boolean swap) {
		int side = index < 42 ? 0 : 1;
		Player player = Scene.players[side];
		int fighterId = Billing.battle.fighterIds[side];
		String[] names = GameLoader.stageNames[fighterId];
		Widgets[] allWidgets = Widgets.widgets;
		Widgets item = Widgets.layout(index, 0, 520, 640, 92, 150, 22, index < 42 ? 0 : 4, 0);
		if (item.textColor == null) {
			item.textColor = new float[4];
		}

		int frame;
		// Even indices change bit 0 and read names 0 to 1, while odd indices change bit 1 and read
		// names 2 to 3. For example, state 2 swapped on an even index becomes 3 and shows
		// names[1].
		if ((index & 1) == 0) {
			// toggle the low bit of the state
			frame = swap ? player.state & 2 | (player.state & 1) ^ 1 : player.state;
			Billing.copyFloats(item.textColor, Billing.renderer.highlightColor);
			item.lines[0] = names[frame & 1].replace('\r', ' ');
		} else {
			// toggle the high bit of the state
			frame = swap ? player.state & 1 | ((player.state >> 1) ^ 1) << 1 : player.state;
			Billing.copyFloats(item.textColor, Billing.renderer.accentColor);
			item.lines[0] = names[(frame >> 1) + 2].replace('\r', ' ');
		}

		player.sprite.load(GameLoader.stagePaths[fighterId]);
		Scene.setFighterFrame(player, frame);
		// Even indices place the player at startX and odd ones at startY. y is always set equal to
		// x.
		player.x = (index & 1) == 0 ? player.startX : player.startY;
		player.y = player.x;
		player.facingLeft = false;
		player.timer = 0;
		player.team = side;
		item.fontName = "mini";
		item.labelStyle = 0;
		Widgets.setScript(index, "X0 A-150 Y" + ((index & 1) == 0 ? "100" : "125") + " SetFont(game) (A+10 IX+17Y+8PT0Q)15 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-10 IX+17Y+8PT0Q)15 ...").layer = index < 42 ? 1 : -1;
		return item;
	}

	public static void tempRect() {
		Billing.renderer.clearSprites();
		// backgroundName is assigned only for "cn". Other languages keep whatever value it already
		// holds.
		if (Billing.renderer.language.equals("cn")) {
			backgroundName2 = "splash_cn";
			backgroundName = "tile_cn";
			Billing.fontGame = Billing.renderer.createFont("chinese", "font_cn", null, -1, -1, -1.0F, 0.0F, 1.0F, 2048, 2048, null);
		} else if (Billing.renderer.language.equals("ja")) {
			Billing.fontGame = Billing.renderer.createFont("japanese", "font_jap", null, -1, -1, -1.0F, 0.0F, 1.2F, 2048, 2048, null);
		} else {
			Billing.fontGame = -1;
		}

		Billing.renderer.loadTexture(backgroundName2, true, 0);
		Billing.fontArial = Billing.renderer.createFont("arial", "impact", null, -1, -1, 1.0F, 0.0F, 1.0F, 512, 512, null);
		Billing.fontColor = Billing.renderer.createFont("clrfnt", "colorfnt", null, -1, -1, -2.5F, -1.0F, 0.55F, 512, 512, null);
		Billing.fontRed = Billing.renderer.createFont("red", "fontred", null, -1, -1, 0.0F, 0.0F, 0.35F, 512, 512, null);
		Billing.fontOre = Billing.renderer.createFont("ore", "fontore", null, -1, -1, 0.0F, 0.0F, 0.225F, 512, 512, null);
		Billing.fontGameLabel = Billing.renderer.deriveFont("game", Billing.fontOre, 0.225F);
		// Screens 320 px tall or less get a separate bitmap mini font instead of one derived from
		// arial.
		if (Billing.renderer.screenHeight <= 320) {
			Billing.fontMini = Billing.renderer.createFont("mini", "mini", null, -1, -1, 0.0F, 0.0F, 0.5F, 256, 256, null);
		} else {
			Billing.fontMini = Billing.renderer.deriveFont("mini", Billing.fontArial, 0.225F);
		}

		// fontGame is non-negative only for "cn" and "ja", so only those link the other fonts to
		// it.
		if (Billing.fontGame >= 0) {
			Billing.renderer.linkFont(Billing.fontArial, Billing.fontGame, 1.2F);
			Billing.renderer.linkFont(Billing.fontColor, Billing.fontGame, 0.7F);
			Billing.renderer.linkFont(Billing.fontMini, Billing.fontGame, 0.3F);
			Billing.renderer.linkFont(Billing.fontRed, Billing.fontGame, 0.6F);
			Billing.renderer.linkFont(Billing.fontOre, Billing.fontGame, 0.25F);
			Billing.fontMenu = Billing.renderer.deriveFont("menu", Billing.fontGame, 0.25F);
			Billing.fontTutorial = Billing.renderer.deriveFont("tutorial", Billing.fontGame, 0.7F);
		} else if (!Billing.renderer.language.equals("en")) {
			Billing.fontMenu = Billing.renderer.deriveFont("menu", Billing.fontArial, 0.2F);
			Billing.fontTutorial = Billing.renderer.deriveFont("menu", Billing.fontColor, 0.55F);
			Billing.renderer.linkFont(Billing.fontRed, Billing.fontColor, 1.0F);
		} else {
			Billing.fontMenu = Billing.renderer.deriveFont("menu", Billing.fontOre, 0.225F);
			Billing.fontTutorial = Billing.renderer.deriveFont("tutorial", Billing.fontColor, 0.55F);
		}

		Billing.fontSymbols = Billing.renderer.createFont("symbols", "icons", "^]>)|(<[ABCDEFGH89632147 =QWKLMN????????TYUI#$", 8, 16, 1.0F, 1.0F, 0.5F, 512, 1024, null);
		Billing.renderer.loadTexture(backgroundName, false, 0);
		Billing.renderer.loadTexture("menus", false, 0);
		Billing.renderer.loadTexture("bgsel", false, 0);

		// All 16 slots must exist before table[15] is dereferenced below.
		for (int i = 0; i < 16; ++i) {
			if (TextModel.table[i] == null) {
				TextModel.table[i] = new TextModel();
			}
		}

		// Checking lines keeps repeated calls from reloading the effect textures.
		if (TextModel.table[15].lines == null) {
			Billing.loadTextureSet(15, "fxsp", 1.0F);
			TextModel.table[15].lines[1] = Billing.renderer.loadTexture("fx2", false, 0);
			TextModel.table[15].lines[2] = Billing.renderer.loadTexture("fx3", false, 0);
		}

		Billing.starTextures[0] = Billing.renderer.loadTexture("star0", false, 0);
		Billing.starTextures[1] = Billing.renderer.loadTexture("star1", false, 0);

		for (int i = 0; i < 16; ++i) {
			ScriptEngine.imageTable[i] = Billing.renderer.loadTexture("vsbg" + i, false, 0);
		}

		// The combo font draws from table[15], so it has to follow the texture loading above.
		Billing.fontCombo = Billing.renderer.createFont("combo", null, "0123456789H ", 220, -1, 1.0F, 0.0F, 0.5F, 0, 0, TextModel.table[15]);
		GameClient.localPlayer.counter = 0;
		Billing.copyFloats(Billing.cellSizes[6], Billing.renderer.accentColor);
		Billing.copyFloats(Billing.cellSizes[3], Billing.renderer.frameColor);
		Billing.copyFloats(Billing.cellSizes[1], Billing.renderer.shadowColor);
		Billing.copyFloats(Billing.cellSizes[2], Billing.renderer.lightColor);
		Billing.copyFloats(Billing.cellSizes[5], Billing.renderer.warningColor);
		Billing.copyFloats(Billing.cellSizes[0], Billing.renderer.black);
		Billing.copyFloats(Billing.cellSizes[4], Billing.renderer.frameColor);

		// Failures are only printed, and the rest of setup is already done.
		try {
			loadLocalizedText();
			loadConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private static void recordBoardState(char kind) {
		PackedBlock replay = GameClient.replay;
		int fighter1 = Billing.battle.fighterIds[0];
		int fighter2 = Billing.battle.fighterIds[1];
		int state1 = Billing.players[0].state;
		int state2 = Billing.players[1].state;
		int duration = Billing.battle.matchDuration;
		int level1 = Billing.battle.fighterLevels[0];
		int level2 = Billing.battle.fighterLevels[1];
		int stage = Billing.battle.stageId;
		int style1 = Billing.players[0].style;
		// Player 1's style is shifted into bits 3 and up, player 0's stays in the low three bits,
		// and the charged flags use bits 6 and 7. For example, styles 2 and 5 with both players
		// charged give 5<<3|2 = 42, and 42|64|128 = 234.
		int styles = Billing.players[1].style << 3 | style1;
		replay.writeHeader(fighter1, fighter2, state1, state2, duration, level1, level2, stage, (Billing.players[0].charged ? 64 : 0) | styles | (Billing.players[1].charged ? 128 : 0), GameClient.frameDelay);
		GameClient.replay.kind = kind;
	}

	static void removeReplay(int index) {
		replays.remove(index);
		// Clamps the menu count after removal. Removing index 0 when the count is 0 leaves it at
		// 0.
		if (index >= activeMenu.count) {
			activeMenu.count = Math.max(0, index - 1);
		}

		Billing.saveReplays();
		// A null packet skips the file append, so this only trims if needed and rebuilds the
		// labels.
		loadSettings((Packet) null);
	}

	private static void loadTrackSetup(int index, MatchInfo info, int color) {
		Billing.players[index].speedX = color;
		Billing.players[index].speedY = color;
		Billing.players[index].hitStun = color;
		Billing.players[index].state = info.state;
		Billing.players[index].style = info.style;
		// Item values 107 and 108 set goalId to 2 or 3 and zero koCount. Any other value takes
		// koCount from values[6] and goalId 0.
		Billing.players[index].koCount = info.items[5] != 107 && info.items[5] != 108 ? info.values[6] : 0;
		Billing.players[index].goalId = info.items[5] == 107 ? 2 : (info.items[5] == 108 ? 3 : 0);
		Billing.battle.fighterLevels[index] = info.values[7];
		Billing.battle.fighterIds[index] = info.fighterId;
		Billing.copyValues(Billing.battle.sideFlags[index], info.values);
	}

	private static void addLabelItem(int index, String text, float[] color, int width) {
		Widgets item = Widgets.widgets[index + 40];
		if (item.textColor == null) {
			item.textColor = new float[4];
		}

		Billing.copyFloats(item.textColor, color);
		Widgets.setText(index + 40, text, width);
		Widgets.setScript(index + 40, (String) null).layer = -1;
	}

	static void loadSettings(Packet packet) {
		// The list is capped at 50, dropping from the end, so the oldest go first. Past the cap
		// the whole list is rewritten. Otherwise only the new 16384-byte record is appended to
		// replays.bin.
		if (Billing.replays.size() > 50) {
			while (Billing.replays.size() > 50) {
				Billing.replays.remove(Billing.replays.size() - 1);
			}

			Billing.saveReplays();
		} else if (packet != null) {
			try {
				OutputStream stream = GameLoader.renderer.openOutput("replays.bin", true);
				stream.write(packet.data, 0, 16384);
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Positions are 1-based because they are shown as the number in each label.
		for (int position = 1; position <= Billing.replays.size(); ++position) {
			PackedBlock entry = (PackedBlock) Billing.replays.get(position - 1);
			if (entry.kind == 'M') {
				formatComboText(position, entry);
			} else {
				entry.comment = "&3" + position + " &0" + entry.stamp.replace("_", "") + (entry.mode == 0 ? " &1" : " &2") + entry.author + "&4 vs " + (entry.mode == 1 ? " &1" : " &2") + entry.source + " " + getTierLabel(entry.depth);
				entry.tag = null;
			}

			// variant becomes 1 when the stamp appears in savedNames, else 0. This overrides the
			// value written in addReplay.
			entry.variant = Billing.battle.savedNames.contains(entry.stamp) ? 1 : 0;
		}

	}

	private static void showStatusMessage(Achievement item, String message) {
		// An empty message clears the stored screen, falling back to it when item is null.
		if (message.length() == 0) {
			GameLoader.renderer.queryItem(item == null ? Billing.currentScreen : item);
			Billing.currentScreen = null;
		} else {
			Billing.currentScreen = item;
			Billing.setCurrentIndex(28);
			Billing.showStatusText(message, 500, 1500);
		}

	}

	public static void unlockAchievement(Achievement item, boolean counted) {
		if (item != null) {
			item.selected = true;
			if (counted) {
				++item.quantity;
			}

			if (item == Achievement.supportAngelic || item == Achievement.supportApollo || item == Achievement.supportShadow || item == Achievement.supportDemonic || item == Achievement.supportUltimate || item == Achievement.cedit) {
				boolean ultimate = item == Achievement.supportUltimate;
				// cedit and supportShadow only raise characters whose unlock is already selected.
				// The others unlock all ten.
				boolean unlockAll = item != Achievement.cedit && item != Achievement.supportShadow;
				Billing.unlocksChanged = true;
				Achievement.unlockAlp.selected = true;

				for (int i = 0; i < 10; ++i) {
					if (ultimate) {
						Billing.unlockLevels[i] = 6;
					}

					Achievement unlock = Achievement.findByKey("unlock_" + Billing.characterNames[i]);
					if (unlock != null && (unlockAll || unlock.selected)) {
						unlock.selected = true;
						// max keeps any higher level already reached. The floor is 6 for
						// supportUltimate and 4 otherwise.
						Billing.unlockLevels[i] = Math.max(ultimate ? 6 : 4, Billing.unlockLevels[i]);
					}
				}

				// Credits and gold are granted only for counted unlocks.
				if (counted) {
					if (item != Achievement.supportApollo && item != Achievement.supportDemonic && item != Achievement.supportAngelic && item != Achievement.supportUltimate) {
						if (item == Achievement.supportShadow) {
							Billing.battle.goldReward = GameClient.localPlayer.posX + Billing.battle.bonusAmount + 100;
						} else if (item == Achievement.netThanks) {
							Billing.battle.goldReward = GameClient.localPlayer.posX + Billing.battle.bonusAmount + 50;
							++Billing.battle.credits;
						}
					} else {
						Game game = Billing.battle;
						// supportUltimate gives 10 credits and 1000 gold over the base. The other
						// supports give 5 credits and 150 gold, and only ultimate sets the boss
						// item's enabled to 0.
						game.credits += ultimate ? 10 : 5;
						Billing.creditsButton.text = String.format(Symbol.intern("%d Credits").display, Billing.battle.credits);
						Billing.creditsShadow.text = Billing.creditsButton.text;
						Billing.bossBattleItem.enabled = ultimate ? 0 : Billing.bossBattleItem.enabled;
						Billing.battle.goldReward = (ultimate ? 1000 : 150) + (GameClient.localPlayer.posX + Billing.battle.bonusAmount);
					}
				}

				Billing.refreshScreen(counted);
			} else if (item != Achievement.unlockJaman && item != Achievement.unlockRungard && item != Achievement.unlockNagashapa && item != Achievement.unlockDuke && item != Achievement.unlockMirei &&
					item != Achievement.unlockAlp) {
				if (item == Achievement.arcadeCredit) {
					Billing.unlocksChanged = true;
					Billing.refreshScreen(counted);
				} else if ((item == Achievement.bossCedit || item == Achievement.netThanks) && counted) {
					Game game = Billing.battle;
					// netThanks adds 1 credit and bossCedit adds 3, and the profile is saved right
					// away.
					game.credits += item == Achievement.netThanks ? 1 : 3;
					GameLoader.saveProfile();
					Billing.creditsButton.text = String.format("%d Credits", Billing.battle.credits);
					Billing.creditsShadow.text = Billing.creditsButton.text;
				}
			} else {
				for (int i = 0; i < 10; ++i) {
					if (item.key.equals("unlock_" + Billing.characterNames[i])) {
						// A character unlock fills that character's count to the full length of
						// its unlockData and lifts its level to at least 4.
						Billing.unlockCounts[i] = Billing.unlockData[i].length;
						Billing.unlockLevels[i] = Math.max(4, Billing.unlockLevels[i]);
					}
				}

				Billing.refreshScreen(counted);
			}

			// Passing null items re-runs only the state check and adds no widget.
			appendFullGameButton((Widget[]) null, 0);
		}
	}

	/**
	 * Serializes into a fresh 16384-byte packet and uploads it under the current tag and password.
	 */
	public static void saveReplay(PackedBlock replay) {
		Packet packet = new Packet(16384);
		replay.writeTo(packet);
		GameClient.startUpload(Billing.fighterTag, Billing.gamerPassword, packet);
	}

}

package game;

import app.archive.Achievement;
import app.archive.PackedBlock;
import app.archive.Packet;
import app.archive.Symbol;
import app.client.GameClient;
import java.util.Vector;

public final class Billing extends GameLoader {

	private static Option confirmItem;
	private static Option beginnerToggleItem;
	private static Option contrastSlider;
	private static Option difficultyItem;
	private static Option effectsSlider;
	private static Option fullscreenToggle;
	private static Option graphicsItem;
	private static Option aspectButton;
	private static Option changeButton;
	private static Option comboTargetItem;
	private static Option startPositionItem;
	private static Option enemyHealthItem;
	public static int frameCount;
	static int foundReplayIndex;
	
	static boolean gameCleared = false;
	
	public static boolean comboOnline = false;
	public static boolean comboAvailable = false;
	public static boolean comboMode = false;
	public static int adShownTicks;
	public static int lastState;
	public static int comboCount;
	public static int currentState = 0;
	public static int cachedIndex = -1;
	public static int focusIndex = -1;
	
	public static String fighterTag = "";
	public static Vector replays;
	private static int eventCount;
	private static int adCooldown;
	private static boolean adFlag;
	
	private static Setting[] cellArray;
	public static int selection;
	public static String statusMessage;
	public static String detailMessage;
	public static int playerIndex;
	public static int enemyIndex;
	private static final Symbol[] comboTable;
	private static final Symbol[] buttonSizes;
	public static String typedText;
	
	private static boolean handleTouch2(float touchX, float touchY)
	{
		boolean hit = false;
		// The first cell on the current screen containing the point wins; the right and bottom
		// edges are exclusive.
		for (int i = 0; i < eventCount; i++) {
			Setting obj = cellArray[i];
			obj.pressed = 0;
			if ((currentState == obj.screen) && (touchX >= obj.bounds[0]) && (touchY >= obj.bounds[1]) && (touchX < obj.bounds[0] + obj.bounds[2]) && (touchY < obj.bounds[1] + obj.bounds[3])) {
				// Short actions are menu numbers, longer ones are passed on with the fighter tag filled in
				if (obj.action.length() < 6) {
					selectMenu(Integer.parseInt(obj.action));
				} else {
					GameLoader.platform.fileExists(obj.action.replace("$TAG$", fighterTag));
				}
				obj.pressed = 0;
				hit = true;
				break;
			}
		}
		return hit;
	}
	
	
	

	protected static void readBlockTable()
	{
		if (adsEnabled()) {
			adCooldown = 60;
			adFlag = false;
		}
	}

	public static void setState(int state)
	{
		if (game.mode != 24576) {
			game.comboState = -1;
		} else {
			// While comboState is 99, resets (state 0 or below) are ignored and the state stays
			// 99.
			if ((game.comboState == 99) && (state <= 0)) {
				return;
			}
			// Requesting state 1 from state 100 starts playback of the recorded inputs as state
			// 101 instead of a new recording.
			if ((game.comboState == 100) && (state == 1)) {
				game.comboState = 101;
				GameClient.replay.rewind();
				GameClient.replay.start();
				return;
			}
			game.comboState = state;
			// A negative state restores the default targets: style 0, damage 1500 (damage times
			// 100) and 4 hits.
			if (state < 0) {
				GameClient.replay.bestStyle = 0;
				GameClient.replay.bestDamage = 1500;
				GameClient.replay.bestHits = 4;
			}
			if ((state <= 0) || (state == 100)) {
				for (int i = 0; i < 2; i++) {
					Renderer.currentInput[i] = 0;
					Renderer.previousInput[i] = 0;
					Renderer.changedInput[i] = 0;
					Renderer.pressedMask[i] = 0;
				}
				ComboHud.banner = null;
				ComboHud.bannerTimer = 0;
				GameClient.replay.inputCount = 0;
				// Online, a loaded input buffer is kept at any length; offline, a buffer shorter
				// than 64 bytes is replaced.
				if ((GameClient.replay.inputs == null) || ((GameClient.replay.inputs.length < 64) && (!comboOnline))) {
					GameClient.replay.inputs = new byte[64];
				}
				StringBuilder sb2 = game.comboInput;
				sb2.setLength(0);
				Node ch1 = players[playerIndex].actors[0];
				Node ch2 = players[(playerIndex ^ 1)].actors[0];
				// Playback and online runs restore the recorded start positions and enemy health;
				// otherwise the options decide.
				if ((state == 100) || (comboOnline)) {
					players[0].actors[0].posX = GameClient.replay.startPos1;
					players[1].actors[0].posX = GameClient.replay.startPos2;
					players[enemyIndex].health = GameClient.replay.startHealth;
					players[enemyIndex].displayHealth = GameClient.replay.startHealth;
					players[enemyIndex].targetHealth = GameClient.replay.startHealth;
				} else {
					// Both options keep the fighters 40 units apart, mirrored by the first
					// fighter's facing; any other value leaves positions as they are.
					switch (startPositionItem.value) {
					case 1:
						ch1.posX = (ch1.facing < 0 ? 82 : 430);
						ch2.posX = (ch1.facing < 0 ? 42 : 470);
						break;
					case 2:
						ch1.posX = (ch1.facing < 0 ? 502 : 10);
						ch2.posX = (ch1.facing < 0 ? 462 : 50);
						break;
					default:
					}
					if (enemyIndex >= 0) {
						// Each option step removes a quarter of the health: value 1 gives 75,
						// value 4 gives 0.
						players[enemyIndex].health = (100.0F - enemyHealthItem.value * 100.0F / 4.0F);
						players[enemyIndex].displayHealth = players[enemyIndex].health;
						players[enemyIndex].targetHealth = players[enemyIndex].health;
					}
					players[0].textEnabled = Renderer.textEnabled;
					players[1].textEnabled = Renderer.textEnabled;
					players[0].level = 5;
					players[1].level = 5;
				}
				// A pending save is resolved by the next reset to state 0, which also leaves
				// online and combo mode.
				if ((comboSavePending) && (state == 0)) {
					comboAvailable = true;
					comboSavePending = false;
					comboOnline = false;
					comboMode = false;
				} else if (state == 0) {
					comboAvailable = false;
				}
			}
			if ((state < 2) || (state == 100)) {
				players[playerIndex].meter = players[0].maxMeter;
				players[enemyIndex].meter = 0.0F;
				
				applyInputMode('M');
			}
			// The start snapshot is taken only offline, because online runs use the snapshot
			// stored with the replay.
			if (state == 1) {
				if (!comboOnline) {
					GameClient.replay.startPos1 = players[0].actors[0].posX;
					GameClient.replay.startPos2 = players[1].actors[0].posX;
					GameClient.replay.startHealth = (int)players[enemyIndex].health;
				}
			} else if (state == 4) {
				PlayerState obj2 = players[playerIndex];
				boolean[] comboChecks = new boolean[4];
				if (comboOnline) {
					// Online, matching the stored hit count is enough; fewer hits gives state 7,
					// the "be quicker" banner.
					if (obj2.hits >= GameClient.replay.bestHits) {
						// Collect the combos not yet completed before marking this one as done
						String existingCombos = "";
						for (PackedBlock r3 : (Vector<PackedBlock>) replays) {
							if (!game.completedCombos.contains(r3.name)) {
								existingCombos = existingCombos + r3.name;
							}
						}
						if (!game.completedCombos.contains(GameClient.replay.name)) {
							Game contam = game;
							contam.completedCombos = (contam.completedCombos + GameClient.replay.name + ";");
						}
						Storage.save();
						if (existingCombos.equals(GameClient.replay.name)) {
							gameCleared = true;
						}
					} else {
						state = 7;
					}
				}
				else {
					// Damage is compared times 100 to match the stored integer: damage 15.2 is
					// kept as 1520.
					comboChecks[0] = (obj2.damage * 100.0F > GameClient.replay.bestDamage);
					comboChecks[1] = (obj2.hits > GameClient.replay.bestHits);
					comboChecks[2] = (obj2.style > GameClient.replay.bestStyle);
					if (comboChecks[0] != false) {
						GameClient.replay.bestDamage = (int)(obj2.damage * 100.0F);
					}
					if (comboChecks[1] != false) {
						GameClient.replay.bestHits = obj2.hits;
					}
					if (comboChecks[2] != false) {
						GameClient.replay.bestStyle = obj2.style;
					}
					// The target option picks which improvement counts as a record: 0 damage, 1
					// hits, 2 style.
					boolean allIncreased = comboChecks[comboTargetItem.value];
					if (comboAvailable) {
						// A combo counts only with more than 2 hits and more than 1 recorded
						// input; when saving, it replaces all three targets.
						if ((obj2.hits > 2) && (GameClient.replay.inputCount > 1)) {
							GameClient.replay.bestDamage = (int)(obj2.damage * 100.0F);
							GameClient.replay.bestHits = obj2.hits;
							GameClient.replay.bestStyle = obj2.style;
							showMessage(Symbol.intern("Save Combo #" + (comboCount + 1)).display, 2100, 1, 15);
						} else {
							comboSavePending = true;
							endComboRecording();
						}
					} else if ((obj2.hits > 2) && (GameClient.replay.inputCount > 1)) {
						Sprite.createSprite(60, 3);
						if (allIncreased) {
							Sprite.reuseSprite(60, new StringBuilder("T0='").append(Symbol.intern("NEW COMBO RECORD").display).toString() + new StringBuilder("' SetFontColor(FF0000FF) Y0 Y-70 X0 A-320 SetFont(red) Sx12 (A+40 PT0Q)8 (Sx+0.025 PT0Q)150 (Sx-4 PT0Q)4 Sx0 ..,    ").toString());
						} else {
							Sprite.reuseSprite(60, new StringBuilder("T0='").append(Symbol.intern("TRY HARDER").display).toString() + new StringBuilder("' SetFontColor(FF00FFFF) Y0 Y-70 X0 SetFont(red) Sx10 (Sx+0.025 PT0Q)150 (Sx-4 PT0Q)4 Sx0 ..,    ").toString());
						}
						String gbuf = "&5Hits: &4" + obj2.hits;
						// The "/ best" suffix is shown only for the targeted stat, and only when
						// it was not beaten.
						if (allIncreased != true)
						{
							if (comboTargetItem.value == 1) {
								gbuf = gbuf + "&1 / " + GameClient.replay.bestHits;
							}
						}
						gbuf = gbuf + "\r&5Damage: &6" + (int)(obj2.damage * 100.0F);
						if (allIncreased != true)
						{
							if (comboTargetItem.value == 0) {
								gbuf = gbuf + "&1 / " + GameClient.replay.bestDamage;
							}
						}
						gbuf = gbuf + "\r&5Style Points: &2" + obj2.style;
						if (allIncreased != true)
						{
							if (comboTargetItem.value == 2)	{
								gbuf = gbuf + "&1 / " + GameClient.replay.bestStyle;
							}
						}
						ComboHud.banner = gbuf;
						ComboHud.bannerTimer = allIncreased ? 3000 : 2000;
						playEffect(allIncreased ? 28 : 25);
						// State 4 marks a new record and 5 a valid combo without one; a combo that
						// is too short gives state 6.
						state = allIncreased ? 4 : 5;
					} else {
						state = 6;
					}
				}
				// The final state is stored again because the checks above may have changed it.
				game.comboState = state;
			}
			if ((state == 6) || (state == 7) || (state == 8)) {
				ComboHud.banner = (state == 7 ? "&1YOU NEED TO BE QUICKER!\r&4TRY AGAIN!" : state == 8 ? "&1WRONG MOVE!\r&4TRY AGAIN!" : "&1&1COMBO FAILED!\r&4TRY AGAIN!");
				ComboHud.bannerTimer = 2000;
				playEffect(32);
			}
		}
	}

	public static void onAction(int action)
	{
		if (action == 100) {
			String path = launchPath;
			GameLoader.platform.fileExists(path);
			if (!stayOpen) {
				GameLoader.platform.flush();
			}
		} else if (adCooldown <= 0) {
			// With mode bit 1024 set, actions 11 and 15 are treated as 24 and 23 before the ad
			// check.
			if ((action == 11) && ((game.mode & 1024) != 0)) {
				action = 24;
			}
			if ((action == 15) && ((game.mode & 1024) != 0)) {
				action = 23;
			}
			// An interstitial ad is shown only for these actions and once enough ticks have passed
			if ((((action != 11) && (action != 15) && (action != 24) && (action != 23) && (action != 1) && ((action != 28) || (game.mode != 24576) || (!comboOnline))) || (!adsEnabled()) || (adShownTicks <= 3600))) {
				if ((action == 24) && ((contrastSlider.value == 0) || (!GameClient.showErrors))) {
					action = game.controls.scheme == 1 ? 23 : 3;
				}
			} else {
				String toPlay = "IntAd Shown " + adShownTicks;
				GameLoader.platform.playSound(toPlay);
				readBlockTable();
				adShownTicks = 0;
				if (comboOnline) {
					action = 28;
				} else {
					if (action == 11) {
						action = 15;
					} else if (action == 1) {
						action = 1;
					} else {
						action = 23;
					}
				}
			}
			// Action 4 starts an 80-tick cooldown during which this method ignores all actions
			// except 100.
			if (action == 4) {
				if (adsEnabled()) {
					adCooldown = 80;
					adShownTicks = 0;
					adFlag = (game.mode == 6) && (GameClient.isConnected()) && (GameClient.gameState > 0);
				}
			} else {
				if (action == 11) {
					GameLoader.platform.isKeyDown(0);
				} else if ((action == 1) || (action == 16) || (action == 15) || (action == 23)) {
					GameLoader.platform.isKeyDown(0);
					GameClient.reset();
				} else if ((action == 0) && (currentState == 8)) {
					applySettings();
				} else if ((action == 28) || (action == 31)) {
					// Re-entering the current screen sets the return screen to 1 instead of
					// itself.
					if (currentState != action) {
						lastState = currentState;
					} else {
						lastState = 1;
					}
				}
			}
			inputDelay = 0;
			// State 0 and action 17 always reinitialise the screen; other actions do so only when
			// the screen changes.
			if ((currentState == 0) || (action == 17)) {
				cachedIndex = action;
				frameCount = 10;
				Renderer.pendingAction[0] = 0;
				Renderer.pendingAction[1] = 0;
				
				readStringList();
			} else if (cachedIndex != action) {
				cachedIndex = action;
				frameCount = 10;
				Renderer.pendingAction[0] = 0;
				Renderer.pendingAction[1] = 0;
				typedText = "";
				if (action == 2) {
					Sprite.activate(1);
					Sprite.activate(2);
					Sprite.activate(3);
					Sprite.activate(4);
					Sprite.activate(40);
					Sprite.activate(49);
					Sprite.activate(50);
				} else {
					Sprite.refreshAll((action != 0) && (currentState != 17) ? 1 : 0);
				}
			}
			if ((action != 17) && (action != 16)) {
				if (Achievement.totalCreditCost() >= 2) {
					Renderer.hasHints = (false);
					Renderer.hasOverlay = (false);
				} else if (Renderer.checkFlags("M")) {
					boolean disabled = GameLoader.platform.hasFocus() ? false : true;
					// The message is shown only when the hint state changes, not on every action.
					if (disabled != Renderer.hasHints) {
						Renderer.hasHints = disabled;
						if (disabled) {
							int animId = !isUnlocked(game.unlockIds[0]) ? 1 : 0;
							showMessage(Symbol.intern("Please enable your Internet Connection\rto be able to unlock\r&4All Game Content.").display, 500, animId);
						} else {
							showMessage(Symbol.intern("All game content is unlockable.").display, 500, 0);
							GameLoader.platform.isKeyDown(-1);
						}
						readScriptLine();
					}
				}
			}
		}
	}

	public static void initMenus()
	{
		for (int i0 = 0; i0 < 10; i0++) {
			for (int i1 = 0; i1 < 3; i1++) {
				game.comboTable[i0][i1][i1] = 100;
			}
		}
		// Example: screen height 480 at dpiY 160 gives 135, so s is 92, rounded to 90, and the
		// scale becomes 0.9 only if "90" is a listed size.
		int dpiScale = (int)(108.0F * Renderer.screenHeight * 100.0F / (240.0F * Renderer.dpiY));
		Renderer.scaleLeft = 1;
		// Use the listed button size matching the screen scale, rounded down to a multiple of 5
		int s;
		if (dpiScale > 125) {
			s = 12500 / dpiScale;
		} else {
			s = 100;
		}
		int nearest5 = s / 5 * 5;
		String val = String.valueOf(nearest5);
		for (int i = 0; i < buttonSizes.length; i++) {
			if (buttonSizes[i].text.equals(val)) {
				Renderer.scaleLeft = nearest5 * 0.01F;
			}
		}
		
		GameLoader.loadSettings(GameClient.localPlayer);
		difficultyItem.value = game.wins;
		effectsSlider.value = game.losses;
		fullscreenToggle.value = game.versionLabel;
		changeButton.value = game.textGrid;
		beginnerToggleItem.value = game.textGrid;
		confirmItem.value = game.confirmMode;
		int k2 = 0;
		for (int k0 = 0; k0 < Renderer.resolutionNames.length; k0++) {
			String res = Renderer.resolutionNames[k0];
			// Empty resolution names are skipped, so the option's count is the number of names
			// kept.
			if (res.length() > 0) {
				comboTable[(k2++)] = Symbol.intern(res);
			}
		}
		graphicsItem.labels = comboTable;
		graphicsItem.count = k2;
		Option list = graphicsItem;
		String displayName = game.displayName;
		// If no label matches the saved name, the previous selection stays.
		for (int i1 = 0; i1 < list.count; i1++) {
			if (list.labels[i1].text.equals(displayName)) {
				list.value = i1;
				break;
			}
		}
		aspectButton.value = GameLoader.loadSettings(game.language, Renderer.languages, Renderer.languages.length);
		
		GameClient.localPlayer.properties.put("ONLINE", "0");
	}
	

	public static void renameReplay(String newReplayName)
	{
		// The renamed replay is moved to the front of the list before saving.
		PackedBlock o = (PackedBlock) replays.get(foundReplayIndex);
		o.name = newReplayName;
		replays.remove(o);
		replays.add(0, o);
		
		loadSettings((Packet)null);
		
		saveReplays();
	}
}

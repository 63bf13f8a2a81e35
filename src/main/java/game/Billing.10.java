package game;

import app.archive.PackedBlock;
import app.archive.Symbol;
import app.client.ClientBase;
import app.client.GameClient;
import java.util.Vector;

public final class Billing extends GameLoader
{
    public static ScrollMenu activeMenu;
    public static int frameCount;
    static int foundReplayIndex;
    static int lastKeyCode;
    static int idleTimer;
    static boolean bossFight;
    public static int fontColor;
    public static int[] arcadeStages;
    public static int arcadeStage;
    public static String nameText;
    public static float nameWidth;
    private static ScrollMenu mainMenu;
    private static ScrollMenu itemList;
    private static ScrollMenu continuePanel;
    private static int eventCount;
    private static int adCooldown;
    private static boolean adFlag;
    static int auxCounter;
    static int pendingAction;
    public static int currentState = 0;
    public static int cachedIndex = -1;
    public static int[] fighterSlots = new int[2];
    public static int[] cursorY = new int[2];
    public static int focusIndex = -1;
    public static String fighterTag = "";
    public static String gamerPassword = "";
    public static Vector replays;
    public static Vector downloadQueue;
    private static Setting[] cellArray;
    public static String titleText;
    public static String hintText;
    public static String footerText;
    public static int playerIndex;
    public static int enemyIndex;
    private static final int[] portraitOrder;
    private static Option p1ExtraItem;
    static final int[] sizeTable;
    static final int[] buttonIndexMap;
    static Option[] buttonList;
    static Option[] choiceWidgets;
    private static Option[] emptySlotWidgets;
    private static int[][] chosenOptions;

    static void sendSlot(int i) {
    	if (canConnect()) {
    		// The mode is set before connecting so startConnect sees it.
    		GameClient.connectMode = i;
    		GameClient.startConnect(fighterTag, gamerPassword);
    	}
    }

    public static boolean tryEnterName(String in)
    {
        boolean ok = false;
        // A non-null result means the name was rejected, and the dialog reopens with the current
        // tag.
        if (ClientBase.validateUsername(in) != null) {
            showDialog(Symbol.intern("Enter Your Fighter's Name:").display, fighterTag, 4, 15);
        }
        else
        {
            battle.profile.name = in;
            setupFighterSlot(playerIndex, false);
            cursorY[playerIndex] = 0;
            // Accepting a name moves both slots to state 1.
            fighterSlots[0] = 1;
            fighterSlots[1] = 1;
            Sprite.sprites[34].lines[0] = Symbol.intern("POWER SELECT").display;
            Sprite.sprites[34].tint[1] = 0.0F;
            setupTrackItem(40 + playerIndex * 2, false);
            setupTrackItem(41 + playerIndex * 2, false);
            updateFighterInfo(playerIndex, false);
            ok = true;
        }
        return ok;
    }

    public static int rollPick(int id)
    {
        return handleTouch(0.0F, 0.0F, id);
    }

    // Picks distinct upgrades for the first slots, then distinct items for the remaining ones
    static void readStringList()
    {
        // Tier grows by one per 200 experience and is capped at the last pool, so 450 experience
        // gives tier 2.
        int tier = Math.min(itemPool.length - 1, battle.profile.experience / 200);
        continuePanel.setItems(21, choiceWidgets, choiceWidgets.length);
        continuePanel.selected = 0;
        int cache = 0;
        // A roll of 2 leaves only the last slot for an item. Any other roll leaves the last two
        // slots for items, and the rest are upgrades.
        if (randomPick(0, 2) == 2)
        {
            cache = choiceWidgets.length - 1;
        }
        else
        {
            cache = choiceWidgets.length - 2;
        }
        int random_item = 0;
        if (battle.profile.status == 2)
        {
            random_item = 113;
            cache = choiceWidgets.length - 2;
        }
        else if (battle.profile.experience > 800 && battle.profile.experience % 100 == 1)
        {
            random_item = rareItems[GameLoader.randomInt(0, rareItems.length - 1)];
            for (int i = 0; i < rareItems.length; i++)
            {
                if (rareItems[i] == battle.profile.items[5])
                {
                    random_item = 0;
                }
            }
            cache = choiceWidgets.length - 2;
        }
        int[][] pool = upgradePool[tier];
        int k = 0;
        int usedMask = 0;
        int usedIds = 0;
        while (k < cache)
        {
            int pick = randomPick(0, pool.length - 1);
            // Indices and ids are tracked as bits of an int, and Java's shift uses only the low
            // five bits, so both are meant to stay below 32. This loop ends only after cache
            // entries with distinct indices and distinct ids are found, so the tier's pool needs
            // at least that many.
            if ((1 << pick & usedMask) == 0 && (1 << pool[pick][0] & usedIds) == 0)
            {
                usedMask |= 1 << pick;
                usedIds |= 1 << pool[pick][0];
                chosenOptions[k][0] = pool[pick][0];
                chosenOptions[k][1] = pool[pick][1];
                ++k;
            }
        }
        // The mask is reused to track item movement types, so upgrade bits from the loop above do
        // not carry over.
        usedMask = 0;
        while (cache < choiceWidgets.length)
        {
            // The special item, when set, only ever takes the last slot.
            if (random_item != 0 && cache == choiceWidgets.length - 1)
            {
                chosenOptions[cache][0] = random_item;
                chosenOptions[cache][1] = 0;
            }
            else
            {
                pool = itemPool[tier];
                while (true)
                {
                    int pick = randomPick(0, pool.length - 1);
                    int item_id = pool[pick][0];
                    int movementType = 0;
                    // Items 101 to 103 share bit 1, so at most one of them is offered. Any other
                    // item uses bit id - 100, so 105 uses bit 5.
                    if (item_id < 101 || item_id > 103)
                    {
                        movementType = 1 << item_id - 100;
                    }
                    else
                    {
                        movementType = 1 << 1;
                    }
                    // An item equal to the one held in items[5] is never offered. This loop exits
                    // only once some pool entry passes both checks.
                    if (item_id != battle.profile.items[5] && (usedMask & movementType) == 0)
                    {
                        usedMask |= movementType;
                        chosenOptions[cache][0] = pool[pick][0];
                        chosenOptions[cache][1] = pool[pick][1];
                        break;
                    }
                }
            }
            ++cache;
        }
        for (int i = 0; i < choiceWidgets.length; i++)
        {
        	Option choice = choiceWidgets[i];
            // An amount of 0 marks an item, whose name and description are indexed by id - 100.
            // Upgrades show as "name +amount".
            if (chosenOptions[i][1] == 0)
            {
            	int i2 = chosenOptions[i][0] - 100;
                int d = 0;
                choice.title.display = itemNames[i2].display;
                if (chosenOptions[i][0] == random_item)
                {
                    d = 6;
                }
                choice.style = d != 0 ? d : 3;
                choice.description = itemDescriptions[i2].display;
            }
            else
            {
                choice.title.display = (new StringBuilder(String.valueOf(upgradeNames[chosenOptions[i][0]].display))).append(" +").append(chosenOptions[i][1]).toString();
                choice.style = 0;
                choice.description = null;
            }
        }
    }

    static void onPlayerReady(int slot)
    {
        int task = 3;
        fighterSlots[slot] = 2;
        
        idleTimer = -1;
        Arena.fighters[slot].health = Arena.fighters[slot].maxHealth;
        Arena.fighters[slot].shownHealth = Arena.fighters[slot].maxHealth;
        Sprite.activate(40 + slot * 2);
        Sprite.activate(41 + slot * 2);
        Sprite.activate(44 + slot);
        setCurrentIndex(24);
        if (battle.mode == 1041)
        {
            battle.profile.character = battle.characters[playerIndex];
            battle.profile.energy = 100;
            battle.profile.level = fighters[playerIndex].level;
            battle.profile.stance = fighters[playerIndex].stance;
            battle.profile.appearance[7] = battle.colors[playerIndex];
            battle.profile.appearance[6] = fighters[playerIndex].customIndex;
            // appearance[6] is 1-based, and 0 means no custom preset. The preset overwrites
            // appearance entries 0 to 5.
            if (battle.profile.appearance[6] > 0)
            {
                System.arraycopy(battle.customPresets[battle.profile.character][battle.profile.appearance[6] - 1], 0, battle.profile.appearance, 0, 6);
            }
            battle.stageIndex = GameLoader.randomInt(0, stageList.count - 1);
            Arena.prepare();
            onAction(3);
        }
        else
        {
            // Both slots must reach state 2 before stage choice or match start.
            if (fighterSlots[0] == 2 && fighterSlots[1] == 2)
            {
                // Modes 16400 and 10, and the online host (role 0), go to stage select (state 4).
                // All other cases pick a stage and start at once (state 3).
                if (battle.mode == 16400 || battle.mode == 10 || GameClient.gameState > 0 && GameClient.localPlayer.role == 0)
                {
                    fighterSlots[0] = 4;
                    fighterSlots[1] = 4;
                    // The stage-select timer runs only online. Offline, -1 leaves it idle.
                    idleTimer = GameClient.gameState <= 0 ? -1 : 10000;
                    Sprite.sprites[34].lines[0] = Symbol.intern("STAGE SELECT").display;
                    copyColor(Sprite.sprites[34].tint, Renderer.colorYellow);
                    Sprite.activate(30);
                    Sprite.activate(31);
                    Sprite.activate(32);
                    Sprite.activate(33);
                    if (GameClient.gameState > 0)
                    {
                        for (int i = 40; i < 46; i++)
                        {
                            Sprite.activate(i);
                        }
                        battle.stageIndex = 0;
                    }
                    Sprite.setFont("bgsel", 0);
                    Sprite.initSprite(31, 0, 0, 256, 96, 200, 100, 3, 0);
                    Sprite.reuseSprite(31, "X160 Y0 O-120 Ss8 SetFont(clrfnt) (O+10 Q)20 :L1 Q If state(1) >>L1 (O-10 Q)30 ...");
                    scrollStage(0);
                    GameLoader.platform.isKeyDown(0);
                }
                else
                {
                    if (GameClient.gameState == 0)
                    {
                        // Online, the stage index is left as it stands and is not randomized.
                        battle.stageIndex = GameLoader.randomInt(0, stageList.count - 1);
                    }
                    fighterSlots[0] = 3;
                    fighterSlots[1] = 3;
                    Arena.prepare();
                    // Mode 24576 starts with action 8 instead of 3.
                    onAction(battle.mode == 24576 ? 8 : task);
                }
                if (battle.mode == 17 && battle.onlineFlag != 0 && fighterTag.length() > 0 && GameClient.localPlayer.level >= 2)
                {
                    GameClient.localPlayer.ready = 1;
                    GameClient.stopSearch();
                }
            }
            else
            {
                if (battle.mode == 16)
                {
                    Sprite sprite = Sprite.reuseSprite(45, (String) null);
                    sprite.layer = -1;
                    sprite.alpha = 0.45F;
                }
                else if (GameClient.gameState > 0 && GameClient.localPlayer.role != 0)
                {
                	 // A non-host sends its stance as the first byte of a 3-byte packet, and the
                	 // other two bytes are 0.
                	 byte[] bytes = new byte[3];
                	 bytes[0] = (byte) Arena.fighters[slot].stance;
                     GameClient.queueRawInput(bytes);
                }
            }
        }
    }

    public static void applyKeyInput(int key)
    {
        int[] key_field = Renderer.maskB[Renderer.playerPads[Renderer.activePlayer]];
        int KEY_SELECT = 0;
        boolean blocked = false;
        if (key != 27 && key != 0)
        {
            KEY_SELECT = sizeTable[focusIndex];
            int j = 1;
            do
            {
                if (j >= key_field.length)
                {
                    break;
                }
                // Index 0 is never checked, so a key bound there is not treated as a conflict.
                // When j is the focused slot itself, the swap leaves it unchanged.
                if (key_field[j] == key)
                {
                    // The key is already bound elsewhere: swap it unless that binding is locked
                    if (buttonList[buttonIndexMap[j]].startFrame < 0)
                    {
                        blocked = true;
                    }
                    else
                    {
                        // The conflicting slot takes the focused slot's old key, so the two
                        // bindings trade places.
                        key_field[j] = key_field[KEY_SELECT];
                        buttonList[buttonIndexMap[j]].frames[0].display = Renderer.getButtonName(key_field[j]);
                    }
                    break;
                }
                j++;
            } while (true);
            // Focus is kept on a blocked bind, so the same button stays in rebinding mode.
            if (blocked)
            {
                setCurrentIndex(32);
                return;
            }
            key_field[KEY_SELECT] = key;
        }
        else if (key == 27)
        {
            key_field[sizeTable[focusIndex]] = 0;
            key = 0;
        }
        else
        {
            key = key_field[sizeTable[focusIndex]];
        }
        buttonList[focusIndex].frames[0].display = Renderer.getButtonName(key);
        // Clearing focus ends the rebinding.
        focusIndex = -1;
    }

    public static boolean isState(int state) {
        return currentState == state;
    }

    public static void scrollBy(int delta)
    {
        // endFrame is clamped to 0..startFrame-1. With startFrame 10, endFrame 8 and delta 5, the
        // result is 9. When startFrame is 0 the result is 0.
        p1ExtraItem.endFrame = Math.max(0, Math.min(delta + p1ExtraItem.endFrame, p1ExtraItem.startFrame - 1));
        Renderer.spareCounter = p1ExtraItem.endFrame;
    }

    public static boolean readUnsignedShort()
    {
        return activeMenu != null;
    }

    public static void readSignedShort()
    {
        // While frameCount runs down, pending actions are dropped each frame.
        if (frameCount > 0)
        {
            frameCount--;
            Renderer.pendingAction[0] = 0;
            Renderer.pendingAction[1] = 0;
        }
        // A failing draw is printed and swallowed, so the cooldown below still advances.
        try
        {
            activeMenu.draw();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Because of short-circuiting, the cooldown only counts down while currentState is not 0.
        // On reaching 0 it re-arms at 4 if adFlag is set.
        if (adCooldown > 0 && currentState != 0 && --adCooldown == 0)
        {
            if (adFlag)
            {
                adCooldown = 4;
            }
            else
            {
            	GameLoader.platform.isKeyDown(1);
            }
        }
    }

    private static void setNameText(String in)
    {
        // Names shorter than 10 characters, or null, clear the text and play no sound.
        if (in != null && in.length() >= 10)
        {
            GameLoader.startSound(fontColor);
            nameText = in;
            nameWidth = Renderer.measureText(nameText);
        }
        else
        {
            nameText = null;
        }
    }

    public static void readInt()
    {
        currentState = 0;
        cachedIndex = altStart ? 1 : 17;
        mainMenu.selected = 0;
        pendingAction = 0;
        replays.clear();
        GameLoader.platform.isKeyDown(0);
        resetScreen();
    }

    public static void readUnsignedByte()
    {
        battle.mode = 17;
        // The enemy is the other slot, since XOR with 1 maps 0 and 1 onto each other.
        enemyIndex = (playerIndex = battle.localSlot) ^ 1;
        // A negative preset level leaves the player's slot at -1 with the shorter 15000 timer.
        if (battle.presetLevel < 0)
        {
            fighterSlots[playerIndex] = -1;
            idleTimer = 15000;
        }
        else
        {
            fighters[playerIndex].level = battle.presetLevel;
            fighterSlots[playerIndex] = 0;
            idleTimer = 30000;
        }
        battle.characters[playerIndex] = battle.presetCharacter;
        battle.colors[playerIndex] = battle.presetColor;
        fighters[playerIndex].customIndex = battle.presetCustom;
        fighters[playerIndex].costumeIndex = battle.presetCostume;
        bossFight = false;
        Arena.playerSlot = playerIndex;
        fighterSlots[playerIndex ^ 1] = 0;
    }

    // Grade label with color code for a rating
    private static String getTierLabel(int level)
    {
        // Bands are 5 points wide from 115 to 160, so 127 gives "&4C+". Below 115 gives D, and 160
        // or more gives S.
        return level < 115 ? "&9D" : level < 120 ? "&4C-" : level < 125 ? "&4C" : level < 130 ? "&4C+" : level < 135 ? "&3B-" : level < 140 ? "&3B" : level < 145 ? "&8B+" : level < 150 ? "&8A-" : level < 155 ? "&1A" : level < 160 ? "&1A+" : "&2S";
    }

    public static void readLineTokens()
    {
        int size = replays.size();
        int gameType = ClientBase.parseTrailingNumber(GameClient.clientVersion);
        // This checks each replay once, in round-robin order starting at foundReplayIndex. The
        // index moves past a match, so the next call resumes after it. With no replays the loop is
        // skipped.
        for (int i = size; i > 0; i--)
        {
            PackedBlock replay = (PackedBlock) replays.get(foundReplayIndex);
            if (replay.sameBucket(gameType) && replay.kind == 'C')
            {
                loadReplay(1, (PackedBlock) null);
                foundReplayIndex = (foundReplayIndex + 1) % size;
                battle.mode = 4352;
                return;
            }
            foundReplayIndex = (foundReplayIndex + 1) % size;
        }
        // No matching replay: set up a random match instead
        battle.characters[0] = GameLoader.randomInt(0, 9);
        battle.characters[1] = GameLoader.randomInt(0, 9);
        battle.colors[0] = GameLoader.randomInt(0, 1);
        // When both sides pick the same character, they get opposite colors.
        battle.colors[1] = battle.characters[0] == battle.characters[1] ? 1 - battle.colors[0] : GameLoader.randomInt(0, 1);
        fighters[0].stance = GameLoader.randomInt(0, 3);
        fighters[1].stance = GameLoader.randomInt(0, 3);
        battle.mode = 256;
        enemyIndex = -1;
        onAction(3);
    }

    public static void readScriptText()
    {
        for (int i = 0; i < eventCount; i++)
        {
        	Setting cell = cellArray[i];
            if (currentState == cell.state)
            {
            	platform.addInputEvent(cell.key, cell.action, null, null, 0);
                // Target 1 also adds the event for player 1.
                if (cell.target == 1)
                {
                	platform.addInputEvent(cell.key, cell.action, null, null, 1);
                }
            }
        }
    }

    private static void sendSelectionWithCode(int code)
    {
        if (canConnect())
        {
            GameClient.startConnectWithFlags(fighterTag, gamerPassword, code);
            // 0 gives 0, 65533 gives 5, 65534 gives 4, 65535 gives 3, and any other code gives 1.
            lastKeyCode = code != 0 ? code == 65533 ? 5 : code == 65534 ? 4 : code == 65535 ? 3 : 1 : 0;
        }
    }

    public static void saveRoster()
    {
        setCurrentIndex(25);
        // unlockedIds is a "|"-terminated list. Each id is appended, saved and logged only once.
        if (!battle.unlockedIds.contains(GameClient.replay.id))
        {
            battle.unlockedIds = (new StringBuilder(String.valueOf(battle.unlockedIds))).append(GameClient.replay.id).append("|").toString();
            saveSettings();
            GameClient.replay.status = 1;
            addLogChannel((new StringBuilder("L|")).append(GameClient.replay.id).append("|0|0").toString());
        }
    }

    private static void setPlayerSlotUi(int slot)
    {
        // The enemy slot is drawn in column 2 (x 167). Other slots use their own column, so slot 0
        // is at x 7.
        Sprite sprite = Sprite.initSprite(32 + slot, (enemyIndex == slot ? 2 : slot) * 80 + 7, 280, 75, 80, 35, 37, 3, 0);
        sprite.alpha = 0.45F;
        Sprite.reuseSprite(32 + slot, "SetAlpha(0) ( SetAlpha(+0.05) Q)20 :L1 Q If state(1) >>L1 SetAlpha(1) ( SetAlpha(-0.05) Q)20 ...");
        setupFighterSlot(slot, false);
    }

    public static void refreshItems()
    {
        for (int i = 0; i < itemList.count; i++)
        {
            String name = itemList.getValue(i).title.key;
            // Inventory names are wrapped in colons, so one name cannot match inside a longer one.
            if (GameClient.localPlayer.inventory.contains((new StringBuilder(":")).append(name).append(":").toString()))
            {
                markOwned(name);
            }
        }
    }

    private static void updatePlayerSlot(int slot)
    {
        if (!isUnlocked(battle.characters[slot]))
        {
            Sprite.activate(40 + slot * 2);
        }
        else
        {
            String format = Symbol.intern("Color %d").display;
            String label;
            // A costume takes priority over a custom preset, which takes priority over a plain
            // color. A costume label keeps only its first word.
            if (fighters[slot].costumeIndex > 0)
            {
                label = costumeNames[fighters[slot].costumeIndex].display;
                if (label.contains(" "))
                {
                    label = label.substring(0, label.indexOf(' '));
                }
            }
            else if (fighters[slot].customIndex > 0)
            {
                label = String.format(Symbol.intern("Custom %d").display, new Object[] { Integer.valueOf(fighters[slot].customIndex) });
                arcadeStage = 0;
                applyCustomStats(slot);
            }
            else
            {
                // Colors are shown 1-based.
                label = String.format(format, new Object[] { Integer.valueOf(battle.colors[slot] + 1) });
            }
            Sprite sprite = setupMenuItem(40 + slot * 2, label, Renderer.colorYellow, 130, 110, false, 3);
            sprite.alpha = 0.0F;
        }
    }

    public static void setEmptySlotLabel()
    {
        battle.profile.clear();
        int slot;
        // battle.profile is found by identity and must be one of battle.profiles. The label shows
        // the slot as 1-based.
        for (slot = 0; slot < battle.profiles.length && battle.profiles[slot] != battle.profile; ++slot)
        {
            ;
        }

        Option option = emptySlotWidgets[slot];
        
        String format = Symbol.intern("%d. <EMPTY SLOT>").display;
        option.title = Symbol.intern(String.format(format, new Object[] { Integer.valueOf(slot + 1) }));
    }

    private static void applyCustomStats(int slot)
    {
        // customIndex is 1-based and must be above 0 here.
        arcadeStages = battle.customPresets[battle.characters[slot]][fighters[slot].customIndex - 1];
        float[] mask = battle.customTints[slot];
        // Entries 0 to 3 and 5 are percentages. Entry 4 adds 3% per point to 1, so 10 gives 1.3.
        mask[0] = arcadeStages[0] * 0.01F;
        mask[1] = arcadeStages[1] * 0.01F;
        mask[2] = arcadeStages[2] * 0.01F;
        mask[3] = arcadeStages[3] * 0.01F;
        mask[4] = 1.0F + arcadeStages[4] * 0.03F;
        mask[5] = arcadeStages[5] * 0.01F;
        // Each slot has ten character sprites starting at slot * 10 + 10, so slot 1 with character
        // 3 uses sprite 23.
        if (Sprite.isVisible(slot * 10 + 10 + battle.characters[slot]))
        {
            Sprite.sprites[slot * 10 + 10 + battle.characters[slot]].drawMode = 5120;
            Sprite.sprites[slot * 10 + 10 + battle.characters[slot]].clipMask = mask;
        }
        if (Sprite.isVisible(2))
        {
            Sprite.sprites[2].drawMode = 5120;
            Sprite.sprites[2].clipMask = mask;
            Sprite.sprites[3].drawMode = 5121;
            Sprite.sprites[3].clipMask = mask;
        }
    }

    private static void scrollStage(int step)
    {
        // Wrapping jumps to the far end instead of taking the remainder, so a step of -2 from 0
        // lands on count - 1.
        if (step < 0)
        {
            battle.stageIndex += step;
            if (battle.stageIndex < 0)
            {
                battle.stageIndex = stageList.count - 1;
            }
            setCurrentIndex(27);
        }
        else if (step > 0)
        {
            battle.stageIndex += step;
            if (battle.stageIndex >= stageList.count)
            {
                battle.stageIndex = 0;
            }
            setCurrentIndex(27);
        }
        // Stage previews sit in a 4-column sheet of 256x96 cells
        int index = portraitOrder[battle.stageIndex];
        Sprite.sprites[31].anchors[0].srcX = (index & 3) * 256;
        Sprite.sprites[31].anchors[0].srcY = index / 4 * 96;
        Sprite.sprites[31].label = stageList.names[battle.stageIndex];
        Sprite.sprites[31].offsetX = -50.0F;
        Sprite.sprites[31].offsetY = 10.0F;
    }
}

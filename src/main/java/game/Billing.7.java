package game;

import app.archive.Achievement;
import app.archive.PackedBlock;
import app.archive.Packet;
import app.archive.Symbol;
import app.client.GameClient;
import app.client.PlayerSession;
import java.util.Vector;

public final class Billing extends GameLoader
{
  public static ScrollMenu activeMenu = null;
  static Sprite secondaryButton;
  static int lastKeyCode;
  static boolean bossFight;
  public static int comboCount;
  public static int[] arcadeStages;
  public static int arcadeStage;
  private static ScrollMenu listPanel;
  private static ScrollMenu mainMenu;
  private static ScrollMenu fighterListMenu;
  private static int activeSide;
  static int phase;
  static Sprite primaryButton;
  public static int cachedIndex = -1;
  public static int activeButton = -1;
  public static int[] cursorX = new int[2];
  public static int[] cursorY = new int[2];
  public static int focusIndex = -1;
  public static Vector activeObjects;
  public static Vector downloadQueue;
  private static StringBuffer logBuffer;
  public static String infoText;
  public static String noticeText;
  public static int playerIndex;
  private static final Symbol[] fighterStateSymbols;
  private static Symbol[] fighterNames;
  private static int[] listFighterIds;
  private static int[] fighterListIndices;
  private static Option[] fighterMenuItems;
  private static Option backButton;
  private static Option basicsItem;
  private static Option fighter1Item;
  private static Option fighter2Item;
  private static Option[] fighterButtons;
  public static String statusText;
  static final int[] fighterColumns;
  static final int[] fighterRows;
  public static String cacheKey;

  private static void addLevelMenus(int width, int mode, int baseY)
  {
    Sprite.loadSheet("menus", 0);
    String stepText = String.valueOf(width / 10);
    Sprite spr = Sprite.initSprite(40, 0, 520, 640, 92, mode == 0 ? 150 : width, 24, 4, 0);
    spr.hotKey = (char) (cachedIndex == 14 ? 0 : 1);
    spr = Sprite.initSprite(41, 0, 520, 640, 92, width, 24, 4, 0);
    spr.hotKey = (char)(cachedIndex == 14 ? 1 : 3);
    spr = Sprite.initSprite(42, 0, 520, 640, 92, width, 24, 4, 0);
    spr.hotKey = (char)(cachedIndex == 14 ? 2 : 6);
    spr = Sprite.initSprite(43, 0, 520, 640, 92, width, 24, 4, 0);
    spr.hotKey = '\u0004';
    spr = Sprite.initSprite(44, 0, 520, 640, 92, width, 24, 4, 0);
    spr.hotKey = '\u0000';
    spr = Sprite.initSprite(45, 0, 520, 640, 92, width, 24, 4, 0);
    spr.hotKey = '\u0000';
    if (mode == 0)
    {
      Sprite.reuseSprite(40, "X0 A-" + 150 + " Y" + (baseY + 14) + " SetFont(menu) (A+" + 15 + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + 15 + " IX+17Y+8PT0Q)10 ...").state = -1;
    }
    else
    {
      Sprite.reuseSprite(40, "X0 A-" + width + " Y" + (baseY + 14) + " SetFont(menu) (A+" + stepText + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + stepText + " IX+17Y+8PT0Q)10 ...").state = -1;
    }
    Sprite.reuseSprite(41, "X0 A-" + width + " Y" + (baseY + 45) + " SetFont(menu) (A+" + stepText + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + stepText + " IX+17Y+8PT0Q)10 ...").state = -1;
    Sprite.reuseSprite(42, "X0 A-" + width + " Y" + (baseY + 76) + " SetFont(menu) (A+" + stepText + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + stepText + " IX+17Y+8PT0Q)10 ...").state = -1;
    Sprite.reuseSprite(43, "X0 A-" + width + " Y" + (baseY + baseY + 7) + " SetFont(menu) (A+" + stepText + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + stepText + " IX+17Y+8PT0Q)10 ...").state = -1;
    Sprite.reuseSprite(44, "X0 A-" + width + " Y" + (baseY + baseY + 38) + " SetFont(menu) (A+" + stepText + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + stepText + " IX+17Y+8PT0Q)10 ...").state = -1;
    Sprite.reuseSprite(45, "X0 A-" + width + " Y" + (baseY + baseY + 64) + " SetFont(menu) (A+" + stepText + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + stepText + " IX+17Y+8PT0Q)10 ...").state = -1;
  }
  private static void formatComboText(int comboCount, PackedBlock packedSequence)
  {
    logBuffer.setLength(0);
    if (comboCount > 0)
    {
      logBuffer.append("&3").append(comboCount).append(" &0");
    }
    else
    {
      logBuffer.append("&0");
    }
    logBuffer.append(packedSequence.author).append(" &1").append(packedSequence.widthPx).append(" ").append(Symbol.intern("HITS").display).append(" &2").append(packedSequence.heightPx).append(" ").append(Symbol.intern("DMG").display).append(" &5").append(packedSequence.originX).append(" PTS");
    if (Battle.completedCombos.contains(packedSequence.stamp))
    {
      logBuffer.append(" &1(").append(Symbol.intern("Complete!").display).append(")");
    }
    packedSequence.comment = logBuffer.toString();
    logBuffer.setLength(0);
    // one marker character per special move in the combo
    for (int i = 0; i < packedSequence.paletteSize; ++i)
    {
      switch (packedSequence.palette[i] & 255)
      {
        case 30:
        case 31:
          logBuffer.append("$");
          break;
        case 32:
          logBuffer.append("N");
          break;
        case 9:
          logBuffer.append("G");
          break;
        case 10:
          logBuffer.append("K");
          break;
        case 28:
        case 29:
          logBuffer.append("#");
          break;
      }
    }
    packedSequence.tag = logBuffer.length() > 0 ? logBuffer.toString() : null;
  }
  private static void setupFighterSlot(int slot, boolean isNew)
  {
    int fighterid = Battle.selected[slot];
    int itemCol = fighterColumns[fighterid];
    int itemRow = fighterRows[fighterid];
    Sprite slotSprite = Sprite.sprites[slot + 32];
    slotSprite.posX = itemCol * 35 + 142;
    slotSprite.posY = 80.5F + itemRow * 34;
    slotSprite = Sprite.reuseSprite(activeButton = slot * 10 + 10 + fighterid, null);
    if (slot == 1)
    {
      slotSprite.facing = -1;
    }
    slotSprite = Sprite.reuseSprite(slot + 35, null);
    String text = null;
    if (Battle.gameMode == 1041 && slot == playerIndex)
    {
      text = Battle.account.nickname;
    }
    else if (fighterid == 10)
    {
      text = Symbol.intern("RANDOM").display;
    }
    else if (!isFighterUnlocked(fighterid))
    {
      text = "???????";
    }
    else
    {
      text = fighterTitles[fighterid];
    }
    slotSprite.label = text;
    slotSprite.scaleX = 1.0F - Math.max(0.0F, (slotSprite.label.length() - 6) * 0.05F);
    slotSprite.scaleY = slotSprite.scaleX;
    cursorX[slot] = itemCol;
    cursorY[slot] = itemRow;

    if (isNew)
    {
      int bossSheet;
      if (Battle.gameMode == 17 && bossFight)
      {
        bossSheet = 1;
      }
      else
      {
        bossSheet = 0;
      }
      int sheet = getSlotDrawMode(slot, bossSheet != 0 ? 1 : 0);
      if (!isFighterUnlocked(Battle.selected[slot]))
      {
        sheet = 1024;
      }
      else if (slotFighters[slot].comboSlot > 0)
      {
        arcadeStages = Battle.comboSequences[Battle.selected[slot]][slotFighters[slot].comboSlot - 1];
        arcadeStage = 0;
        showArcadeStages(slot);
        sheet = 5120;
      }
      Battle.selectTimers[slot] = 0;
      slotFighters[slot].bossMode = bossSheet == 0 ? 0 : 1;
      slotSprite = Sprite.sprites[slot * 10 + 10 + Battle.selected[slot]];
      slotSprite.drawMode = sheet;
    }
  }
  private static void readChannelMessages(Packet recvPacket)
  {
    if (recvPacket.readString().equals("CHANNEL"))
    {
      Object[] currentItems = activeObjects.toArray();
      activeObjects.clear();
      int packetCount = recvPacket.readInt();
      for (int i = 0; i < packetCount; ++i)
      {
        String stampId = recvPacket.readString();
        String author = recvPacket.readString();
        String source = recvPacket.readString();
        int widthTiles = recvPacket.readByte();
        int heightTiles = recvPacket.readByte();
        // reuse the entry already listed under this stamp
        PackedBlock packet = null;
        for (Object candidatee : currentItems)
        {
          PackedBlock candidate = (PackedBlock) candidatee;
          if (candidate.stamp.equals(stampId))
          {
            packet = candidate;
            break;
          }
        }
        if (packet == null)
        {
          packet = new PackedBlock();
          packet.writeHeader(widthTiles, heightTiles, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        packet.stamp = stampId;
        packet.author = author;
        // "M" marks a combo, anything else is a fight between two players
        if (source.equals("M") || source.equals("m"))
        {
          packet.kind = 'M';
          packet.source = "";
          packet.mode = recvPacket.readByte();

          packet.heightPx = recvPacket.readShort();
          packet.widthPx = recvPacket.readShort();
          packet.originX = recvPacket.readShort();
          packet.paletteSize = (recvPacket.readByte() & 0xFF);
          if (packet.paletteSize > 0)
          {
            packet.palette = new byte[packet.paletteSize];
            for (int j = 0; j < packet.paletteSize; ++j)
            {
              packet.palette[j] = (byte) recvPacket.readByte();
            }
          }
          formatComboText(-1, packet);
        }
        else
        {
          packet.kind = 'C';
          packet.source = source;
          packet.columns = recvPacket.readInt();
          packet.depth = (recvPacket.readByte() & 0xFF);
          packet.mode = (recvPacket.readByte() & 0xF);
          recvPacket.readByte();
          packet.comment = getTierLabel(packet.depth) + (packet.mode == 1 ? " &1" : " &2") + packet.author + "&7 vs " + (packet.mode == 2 ? " &1" : " &2") + packet.source;
          packet.tag = null;
          packet.variant = Battle.seenReplays.contains(packet.stamp) ? 1 : 0;
          int flags = packet.columns;
          String title = Symbol.intern((flags & 16384) != 0 ? Symbol.intern("Blockmaster here!").display : (flags & 8192) != 0 ? Symbol.intern("What a Comeback!").display : (flags & 32768) != 0 ? Symbol.intern("Nice Combo!").display : (flags & 262144) != 0 ? Symbol.intern("Pro Fight!").display : (flags & 131072) != 0 ? Symbol.intern("A Hard Fight!").display : (flags & 65536) != 0 ? Symbol.intern("A Quicky!").display : "").display;
          if (title.length() > 0)
          {
            packet.comment += " &0\"" + title + "\"";
          }
        }
        recvPacket.readByte();
        activeObjects.add(packet);
      }
      listPanel.reset();
      listPanel.maxScroll = Math.max(0, packetCount * 20 - activeMenu.height);
    }
  }
  public static void saveComboData(PackedBlock data)
  {
    final int comboIndex = comboCount + 1;
    Packet comboPacket = new Packet(4096);
    data.stamp = GameLoader.formatDate(System.currentTimeMillis(), "yyMMddkkmmss");
    data.kind = 'M';
    data.label = Battle.comboBuffer.toString();
    data.author = "Combo #" + comboIndex;
    data.writeTo(comboPacket);
    Renderer storage = GameLoader.platform;
    String path = "data/combo_" + fighterFileNames[Battle.selected[0]];
    byte[] bytes = comboPacket.data;
    int index = comboCount;
    storage.save();
    comboCount++;
  }
  private static void setupSelectButtons(Option option, int which)
  {
    primaryButton = Sprite.sprites[40];
    String label;
    if (option.startFrame <= 0)
    {
      label = Symbol.intern("Select").display;
    }
    else
    {
      label = Symbol.intern("Change").display;
    }
    if (!Renderer.touchControls)
    {
      setupLabelItem(0, label, Renderer.selectKey, 1);
      setupLabelItem(1, Symbol.intern("Back").display, Renderer.backKey, 2);
      secondaryButton = Sprite.sprites[41];
    }
    else if (option.startFrame < 3)
    {
      setupLabelItem(0, label, option.startFrame != 0 ? Renderer.changeKey : Renderer.selectKey, 1);
      Sprite.sprites[41].state = -1;
      secondaryButton = null;
    }
    else
    {
      // a negative value sets up both buttons
      if (which < 0 || which == 0)
      {
        setupLabelItem(0, Symbol.intern("Next").display, Renderer.backKey, 1);
      }
      if (which < 0 || which == 1)
      {
        setupLabelItem(1, Symbol.intern("Previous").display, Renderer.previousKey, 2);
      }
      secondaryButton = Sprite.sprites[41];
    }
  }
  public static int handleTouch(float touchX, float touchY)
  {
    int activePlayerTurn = 0;
    if (!inputEnabled)
    {
      activePlayerTurn = 128;
    }
    else
    {
      if (activeMenu != null && GameClient.statusText == null)
      {
        activeMenu.updateScroll(touchX, touchY);
      }
    }
    return activePlayerTurn;
  }
  static void readScriptLine()
  {
    int unlockedCount = 0;
    for (int i = 0; i < 10; ++i)
    {
      if (isFighterUnlocked(i))
      {
        ++unlockedCount;
      }
    }
    int index = 0;
    fighterMenuItems[index++] = basicsItem;
    for (int j = 0; j < 10; ++j)
    {
      if (isFighterUnlocked(j))
      {
        fighterNames[index - 1] = Symbol.intern("FIGHTER_FULLNAMES" + j);
        fighterNames[index - 1].display = fighterTitles[j];
        listFighterIds[index - 1] = j;
        fighterListIndices[j] = index - 1;
        fighterMenuItems[index] = new Option(fighterNames[index - 1], fighterStateSymbols, 0, -7);
        ++index;
      }
    }
    fighterMenuItems[index++] = backButton;
    fighterListMenu.setValues(9, fighterMenuItems, index);
    fighter1Item.frames = fighterNames;
    fighter1Item.startFrame = unlockedCount;
    fighter2Item.frames = fighterNames;
    fighter2Item.startFrame = unlockedCount;
  }
  private static void updateFighterInfo(int slot, boolean updateFighter)
  {
    int fighterid = Battle.selected[slot];
    Sprite slotSprite = Sprite.reuseSprite(slot + 44, null);
    slotSprite.facing = slot == 0 ? 1 : -1;
    slotSprite.glowAlpha = 0.0F;
    statusText = "";
    cacheKey = "";
    if (!isFighterUnlocked(fighterid))
    {
      Achievement achievement = Achievement.current;
      slotSprite.label = achievement != null && achievement.unlocked ? Symbol.intern("Unlock").display : Symbol.intern("LOCKED").display;
      if (GameClient.gameState > 0 || playerIndex != slot)
      {
        Sprite.deactivate(slot + 44);
      }
      // position of the fighter in the unlock order, 0 when it is not listed
      int unlockIndex = 0;
      while (unlockIndex < 10 && unlockOrder[unlockIndex] != fighterid)
      {
        ++unlockIndex;
      }
      if (unlockIndex >= 10)
      {
        unlockIndex = 0;
      }
      if (slot == playerIndex)
      {
        if (Renderer.hasHints)
        {
          statusText = Symbol.intern("Please enable your\r&4Internet Connection").display;
        }
        else if (Renderer.hasOverlay)
        {
          statusText = Symbol.intern("&4Available in\r&1FULL VERSION").display;
        }
        else if (fighterReleases[fighterid] < 0)
        {
          statusText = Symbol.intern("COMING SOON").display;
        }
        else
        {
          int fightersCleared = countCleared(Battle.arcadeCleared);
          if (fighterid == 8)
          {
            statusText = Symbol.intern("WAYS TO UNLOCK:&7\r\r1-Beat &4Arcade Mode&7\rwith &2Any 7 Fighters&7\r&9Endings Left: ").display + (7 - fightersCleared);
          }
          else if (fighterid == 9)
          {
            statusText = Symbol.intern("WAYS TO UNLOCK:&7\r\r1-Beat &4Arcade Mode&7\rwith &2All 9 Fighters&7\r&9Endings Left: ").display + (9 - fightersCleared);
          }
          else
          {
            statusText = Symbol.intern("WAYS TO UNLOCK:&7\r\r1-Beat &4Arcade Mode&7\rwith &2'").display + fighterTitles[unlockIndex];
          }
          statusText += String.format(Symbol.intern("&7\r\r2-Play &1Journey Mode&7 till\r&5Level %d&7\r\r").display, journeyUnlockLevels[fighterid]) + Symbol.intern("3-&2Get the Full Game").display;
        }
      }
    }
    else
    {
      slotSprite.label = Symbol.intern("Select").display;
      if (bossFight)
      {
        cacheKey = bossVariations[fighterid] < 6 ? Symbol.intern("Beat &1Bosses&7 in &4Journey Mode&7\rto &2unlock&7 more boss variations").display : Symbol.intern("All Boss Variations Unlocked").display;
      }
      else if (playerIndex == slot && (Battle.arcadeCleared & 1 << fighterid) != 0)
      {
        cacheKey = Symbol.intern("Arcade Mode Complete").display;
        if (colorsUnlocked[fighterid] < fighterColors[fighterid].length)
        {
          cacheKey += String.format(Symbol.intern("\r&4Finish again to unlock Color%d").display, colorsUnlocked[fighterid] + 1);
        }
        else
        {
          cacheKey += Symbol.intern("\r&5All Colors Unlocked").display;
        }
      }
    }
    slotSprite.lines[0] = slotSprite.label;
    if (updateFighter)
    {
      updatePlayerSlot(slot);
    }
  }
  private static void readRankingList(Packet packet)
  {
    packet.position = 6;
    GameClient.localPlayer.level = packet.readInt();
    int minRank = packet.readInt();
    int maxRank = packet.readInt();
    if (lastKeyCode == 4)
    {
      downloadQueue.clear();
      for (int i = minRank; i < maxRank; ++i)
      {
        Object p = new PlayerSession();
        ((PlayerSession) p).level = i + 1;
        ((PlayerSession) p).name = packet.readString();
        ((PlayerSession) p).score = packet.readShort();
        int userLevel = packet.readShort();
        ((PlayerSession) p).slot = packet.readByte();
        ((PlayerSession) p).slot = -1;
        ((PlayerSession) p).wins = packet.readByte();
        ((PlayerSession) p).device = "&3" + ((PlayerSession) p).level + ". &1" + ((PlayerSession) p).name + " &2" + ((PlayerSession) p).score + " EXP &4LEVEL " + userLevel;
        ((PlayerSession) p).country = null;
        ((PlayerSession) p).sessionState = 0;
        downloadQueue.add(p);
      }
    }
    else
    {
      for (int i = minRank; i <= maxRank; ++i)
      {
        Object userToUpdate = null;
        for (Object userData : downloadQueue)
        {
          if (((PlayerSession) userData).level == i + 1)
          {
            userToUpdate = userData;
            break;
          }
        }
        if (userToUpdate == null)
        {
          userToUpdate = new PlayerSession();
          downloadQueue.add(userToUpdate);
        }
        ((PlayerSession) userToUpdate).level = i + 1;
        ((PlayerSession) userToUpdate).name = packet.readString();
        ((PlayerSession) userToUpdate).score = packet.readInt();
        ((PlayerSession) userToUpdate).slot = packet.readByte();
        ((PlayerSession) userToUpdate).wins = packet.readByte();
        ((PlayerSession) userToUpdate).device = "&3" + ((PlayerSession) userToUpdate).level + ". &1" + ((PlayerSession) userToUpdate).name + " &2" + ((PlayerSession) userToUpdate).score + " &4%" + ((PlayerSession) userToUpdate).wins;
        ((PlayerSession) userToUpdate).country = null;
        ((PlayerSession) userToUpdate).sessionState = 0;
      }
    }
    // optional two-letter country codes
    if ((char) packet.readByte() == 'K')
    {
      byte alpha2[] = new byte[2];
      for (int i = minRank; i <= maxRank; ++i)
      {
        for (Object ranking : downloadQueue)
        {
          if (((PlayerSession) ranking).level == i + 1)
          {
            alpha2[0] = (byte) Character.toLowerCase(packet.readByte());
            alpha2[1] = (byte) Character.toLowerCase(packet.readByte());
            ((PlayerSession) ranking).country = new String(alpha2);
            break;
          }
        }
      }
    }
    // optional rank numbers for the last entries
    char tokenD = (char) packet.readByte();
    if (tokenD == 'I')
    {
      for (int i = maxRank - 1; i >= minRank; --i)
      {
        Object ranking = downloadQueue.get(downloadQueue.size() - (i - minRank) - 1);
        ((PlayerSession) ranking).level = packet.readInt();
        ((PlayerSession) ranking).device = "&3" + ((PlayerSession) ranking).level + ". &1" + ((PlayerSession) ranking).name + " &2" + ((PlayerSession) ranking).score + " &4%" + ((PlayerSession) ranking).wins;
      }
    }
    sortFighters();
    activeMenu.maxScroll = Math.max(0, downloadQueue.size() * 20 - activeMenu.height);
  }
  private static void refreshScreen(boolean includingFighter)
  {
    if (mainMenu == null || fighterButtons[0] == null)
    {
      return;
    }
    Renderer.hasOverlay = Renderer.hasHints = false;
    GameLoader.saveSettings();
    applyUnlockState(unlockState);
    readScriptLine();
    if (isState(2) && includingFighter)
    {
      setPlayerSlotUi(activeSide);
      setupFighterSlot(activeSide, true);
      updateFighterInfo(activeSide, true);
    }
    if (includingFighter)
    {
      setState(26);
      statusText = "";
    }
  }
}

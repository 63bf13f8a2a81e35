package game;

import java.util.Vector;

import app.archive.PackedBlock;
import app.archive.Symbol;
import app.client.GameClient;

/**
 * A scrolling list of Options with an optional header drawn one row above originY. Rows start at
 * originY and move by scrollOffset, which runs from -maxScroll (scrolled to the end) up to 0. An Option with a
 * positive startFrame holds a value chosen from its frames; any other Option is an action whose
 * code is its endFrame.
 */
final class ScrollMenu {

	static float scale = 1.0F;
	static int[] pendingResult = new int[2];

	Symbol header;
	int originX;
	int originY;
	int width;
	int height;
	float rowHeight;
	float textScale;
	int align;
	int id;
	Option[] items;
	int itemCount;
	int selected;
	int hoverIndex = -1;
	float scrollOffset;
	float maxScroll;
	float pressX;
	float pressY;
	float dragX;
	float dragY;
	float dragDistance;
	float flingSpeed;

	ScrollMenu(Symbol header, int x, int y, int width, int height, int rowHeight, float textScale, int align) {
		this.header = header;
		this.originX = x;
		this.originY = y;
		this.width = width;
		this.height = height;
		this.rowHeight = rowHeight;
		this.textScale = textScale;
		this.align = align;
	}

	void setValues(int id, Option[] items, int count) {
		this.id = id;
		this.items = items;
		this.itemCount = count;
		// Callers that list something other than items set maxScroll themselves afterwards.
		maxScroll = Math.max(0.0F, count * rowHeight - height);
		if (selected >= count) {
			selected = 0;
		}
	}

	Option getValue(int index) {
		return items[index];
	}

	void reset() {
		scrollOffset = 0.0F;
		flingSpeed = 0.0F;
		dragDistance = 0.0F;
		hoverIndex = -1;
	}

	private Option find(String label) {
		for (int i = 0; i < itemCount; i++) {
			if (items[i].icon != null && items[i].icon.text.startsWith(label)) {
				return items[i];
			}
		}
		return null;
	}

	int getValueIndex(String label) {
		Option option = find(label);
		return option == null ? 0 : option.endFrame;
	}

	void setValueIndex(String label, int index) {
		Option option = find(label);
		if (option != null && index >= 0 && index < option.startFrame) {
			option.endFrame = index;
		}
	}

	void setValueOptions(String label, Symbol[] values, int count) {
		Option option = find(label);
		if (option != null) {
			option.frames = values;
			option.startFrame = count;
			if (option.endFrame >= count) {
				option.endFrame = 0;
			}
		}
	}

	String valueText(String label) {
		Option option = find(label);
		return option == null ? "" : option.frames[option.endFrame].text;
	}

	void selectValueByText(String label, String text) {
		Option option = find(label);
		for (int i = 0; option != null && i < option.startFrame; i++) {
			if (option.frames[i].text.equals(text)) {
				option.endFrame = i;
			}
		}
	}

	/**
	 * Steps the selected Option's value by direction, wrapping at its count, and reports it to
	 * Billing.onControlChanged. An action Option returns its code instead.
	 */
	int adjustSelected(int direction) {
		Option option = items[selected];
		if (option.startFrame <= 0) {
			return option.endFrame;
		}
		option.endFrame = (option.endFrame + direction + option.startFrame) % option.startFrame;
		Billing.onControlChanged(option, option.endFrame);
		return 128;
	}

	/**
	 * keyCode 0 is a touch at (x, y): a row is selected and used, a touch outside the menu gives
	 * -102 (back). Keys 7/8 move the selection up/down, 5/6 step the value, 1 uses the row. 128
	 * means nothing was chosen.
	 */
	int processTouch(float x, float y, int keyCode) {
		if (itemCount <= 0) {
			return 128;
		}
		switch (keyCode) {
			case 0:
				if (x < originX || x > originX + width || y < originY || y > originY + height) {
					return -102;
				}
				int row = (int) ((y - originY - scrollOffset) / rowHeight);
				if (row < 0 || row >= itemCount) {
					return 128;
				}
				selected = row;
				return items[row].startFrame > 0 ? adjustSelected(1) : items[row].endFrame;
			case 1:
				return items[selected].startFrame > 0 ? adjustSelected(1) : items[selected].endFrame;
			case 5:
				return adjustSelected(-1);
			case 6:
				return adjustSelected(1);
			case 7:
				selected = (selected + itemCount - 1) % itemCount;
				break;
			case 8:
				selected = (selected + 1) % itemCount;
				break;
			default:
				return 128;
		}
		// Keeps the selected row inside the visible part of the list.
		float rowY = selected * rowHeight;
		if (rowY + scrollOffset < 0.0F) {
			scrollOffset = -rowY;
		} else if (rowY + rowHeight + scrollOffset > height) {
			scrollOffset = Math.max(-maxScroll, height - rowY - rowHeight);
		}
		return 128;
	}

	/**
	 * A drag from (dragX, dragY) to (x, y): scrolls the list by the vertical move and adds the
	 * distance to dragDistance, which tells a drag from a tap on release.
	 */
	void updateScroll(float x, float y) {
		dragDistance += Math.abs(x - dragX) + Math.abs(y - dragY);
		flingSpeed = y - dragY;
		scrollOffset = Math.min(0.0F, Math.max(-maxScroll, scrollOffset + flingSpeed));
		dragX = x;
		dragY = y;
	}

	void draw() {
		// The screen that Billing.onAction queued is built once its input pause (frameCount) is over
		// and the screen's transition sprite (activeButton) has finished animating (state 1 or 2).
		if (Billing.cachedIndex >= 0 && Billing.frameCount <= 0 && (Sprite.sprites[Billing.activeButton] == null || Sprite.sprites[Billing.activeButton].state <= 0)) {
			Billing.showScreen();
			return;
		}
		// Select (screen 2): once Billing.beginTurn has given the CPU its random pick (phase 1), the CPU confirms it and is ready.
		if (Billing.currentState == 2 && Billing.phase == 1) {
			Billing.phase = 0;
			Billing.beginTurn(Game.player.chosenSlots[Billing.enemyIndex], Billing.enemyIndex, 1);
			Billing.onPlayerReady(Billing.enemyIndex);
		}
		// Select (screen 2): idleTimer counts down in milliseconds, 17 a frame. When it runs out the
		// side's choice is confirmed for it; handleMenuInput then puts an unlocked fighter in place of a locked one.
		if (Billing.currentState == 2 && Billing.idleTimer > 0 && (Billing.idleTimer -= 17) <= 0) {
			Billing.idleTimer = 0;
			Billing.rollPick(1);
		}
		// Online select: the peer's pick (command 1 from Billing.beginTurn: fighter, 0, mode, colour, colour level, custom colour)
		// is taken for its side, and its command 2 (queueRawInput: the power: side 1's when ready, side 0's with its start and stage) makes it ready.
		byte[] peerInput = GameClient.getRemoteInput();
		int peer = GameClient.localPlayer.slot ^ 1;
		if (Billing.currentState == 2 && GameClient.gameState == 1 && (peerInput[0] == 1 || peerInput[0] == 2) && Billing.fighterSlots[peer] <= 0) {
			Game.player.chosenSlots[peer] = peerInput[1];
			Billing.players[peer].mode = peerInput[3];
			Game.player.chosenCounts[peer] = peerInput[4];
			Billing.players[peer].killCount = peerInput[5];
			Billing.players[peer].goalId = peerInput[6];
			Billing.beginTurn(peerInput[1], peer, 1);
		} else if (Billing.currentState == 2 && GameClient.gameState == 1 && peerInput[0] == 2 && Billing.fighterSlots[peer] == 1) {
			Billing.players[peer].stateTimer = peerInput[13];
			Game.player.selectedStage = peer == 0 ? peerInput[15] : Game.player.selectedStage;
			Billing.onPlayerReady(peer);
		}
		// Result screen (22): pendingResult holds the local choice (from Billing.handleTouch) and the peer's (its
		// command 5): 1 Rematch, 2 Change Fighter, 3 End Versus Play. Offline the choice acts at once; online once
		// both sides chose, and the rematch only when both chose it (else select, or the menu on End).
		if (Billing.currentState == 22 && GameClient.gameState > 0 && peerInput[0] == 5) {
			pendingResult[1] = peerInput[1];
		}
		int choice = pendingResult[0];
		if (Billing.currentState == 22 && choice > 0 && (GameClient.gameState == 0 || pendingResult[1] > 0)) {
			pendingResult[0] = 0;
			Billing.onAction(choice == 3 ? 1 : choice == 1 && (GameClient.gameState == 0 || pendingResult[1] == 1) ? 3 : 2);
		}
		Sprite.drawRange(0, 63, true);
		float size = textScale * scale;
		Renderer.selectSpriteByName("menu");
		GameLoader.fillRect(originX, originY, width, height, Renderer.colorBlack);
		if (header != null) {
			GameLoader.platform.drawText(header.display, GameLoader.tempVec4(originX, originY - rowHeight, width, rowHeight), Renderer.colorOrange, 3, 0, size);
		}
		for (int i = 0; i < itemCount; i++) {
			float y = originY + scrollOffset + i * rowHeight;
			if (y < originY || y + rowHeight > originY + height) {
				continue;
			}
			Option option = items[i];
			if (i == selected || i == hoverIndex) {
				GameLoader.fillRect(originX, y, width, rowHeight - 1.0F, Renderer.colorGray);
			}
			float[] color = option.startFrame < 0 ? Renderer.colorGray : Renderer.colorWhite;
			GameLoader.platform.drawText(option.icon.display, GameLoader.tempVec4(originX, y, width, rowHeight), color, align, 0, size);
			if (option.startFrame > 0) {
				GameLoader.platform.drawText(option.frames[option.endFrame].display, GameLoader.tempVec4(originX + width / 2, y, width / 2, rowHeight), Renderer.colorOrange, 3, 0, size);
			} else if (option.title != null) {
				GameLoader.platform.drawText(option.title, GameLoader.tempVec4(originX + width / 2, y, width / 2, rowHeight), Renderer.colorOrange, 3, 0, size);
			}
		}
		// Command list page (screen 10): a row per command, its name and its notation, rowHeight + 1 apart.
		for (int i = 0; Billing.currentState == 10 && Billing.currentCommand != null && i < Billing.currentCommand.count; i++) {
			float y = originY + scrollOffset + i * (rowHeight + 1.0F);
			if (y < originY || y + rowHeight > originY + height) {
				continue;
			}
			String[] row = Billing.currentCommand.tables[i].values;
			GameLoader.platform.drawText(row[0], GameLoader.tempVec4(originX, y, width / 2, rowHeight), i == selected ? Renderer.colorOrange : Renderer.colorWhite, align, 0, size);
			GameLoader.platform.drawText(row[1], GameLoader.tempVec4(originX + width / 2, y, width / 2, rowHeight), Renderer.colorOrange, 3, 0, size);
		}
		// Fight log / combo list (screen 28) and replay channel (31): a 20-unit row per entry, its comment.
		Vector list = Billing.currentState == 28 ? Billing.replays : Billing.activeObjects;
		for (int i = 0; (Billing.currentState == 28 || Billing.currentState == 31) && i < list.size(); i++) {
			float y = originY + scrollOffset + i * 20.0F - 4.0F;
			if (y < originY - 4.0F || y + 20.0F > originY + height) {
				continue;
			}
			if (i == selected) {
				GameLoader.fillRect(originX, y, width, 19.0F, Renderer.colorGray);
			}
			GameLoader.platform.drawText(((PackedBlock) list.get(i)).comment, GameLoader.tempVec4(originX, y, width, 20.0F), Renderer.colorWhite, 2, 0, size);
		}
		// Credits (screen 25): the last list of local.txt rolls up from Billing.scrollOffset and starts again once it has left the top.
		if (Billing.currentState == 25 && Game.tableD != null) {
			Billing.scrollOffset -= 1.0F;
			if (Billing.scrollOffset + Game.tableD.count * rowHeight < originY) {
				Billing.scrollOffset = 450.0F;
			}
			for (int i = 0; i < Game.tableD.count; i++) {
				GameLoader.platform.drawText(Game.tableD.values[i], GameLoader.tempVec4(originX, Billing.scrollOffset + i * rowHeight, width, rowHeight), Renderer.colorWhite, align, 0, size);
			}
		}
	}
}

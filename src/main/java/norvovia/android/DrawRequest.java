/*
 * Runnable that opens the chat input through GameRenderer, using a screen position and size that
 * are fixed when it is constructed.
 */
package norvovia.android;

import game.Game;

final class DrawRequest implements Runnable {
	final GameRenderer engine;
	private final int posX;
	private final int posY;
	private final int sizeW;
	private final int sizeH;

	DrawRequest(GameRenderer context, int posX, int posY, int sizeW, int sizeH) {
		engine = context;
		this.posX = posX;
		this.posY = posY;
		this.sizeW = sizeW;
		this.sizeH = sizeH;
	}

	@Override
	public final void run() {
		// The player's input text and Game.inputFlags are read when run executes, not when the
		// request is built.
		engine.openChatInput(Game.player.inputText, posX, posY, sizeW, sizeH, Game.inputFlags);
	}
}

package norvovia.android;

import game.Keyboard;

final class ResetTask implements Runnable {
	final GameRenderer engine;
	ResetTask(GameRenderer context){
		engine = context;
	}
	@Override
	public final void run() {
		// The chat input is closed before key 27 (cancel) is passed to Keyboard.
		GameRenderer.closeChatInput();
		Keyboard.handleKey(27);
	}
}

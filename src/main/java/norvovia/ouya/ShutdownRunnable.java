package norvovia.ouya;

import game.Keyboard;

final class ShutdownRunnable implements Runnable {

	final NorvoviaOuya game;

	ShutdownRunnable(NorvoviaOuya game0) {
		game = game0;
	}

	@Override
	public final void run() {
		// The engine is static on NorvoviaOuya, not held by this instance.
		NorvoviaOuya.engine.closeChatInput();
		Keyboard.handleKey(27);
	}
}

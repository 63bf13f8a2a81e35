package norvovia.android;

import game.Combat;

final class ResetTask implements Runnable {
	final GameRenderer engine;
	ResetTask(GameRenderer context){
		engine = context;
	}
	@Override
	public final void run() {
		// State is reset before sprite 27 is requested from Combat.
		GameRenderer.resetState();
		Combat.getSprite(27);
	}
}

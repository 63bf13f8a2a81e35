package norvovia.android;

/**
 * run only calls GameRenderer.startVideo. The stored engine is not used.
 */
final class EngineCallback implements Runnable {
	final GameRenderer engine;
	EngineCallback(GameRenderer context) {
		engine = context;
	}

	@Override
	public final void run() {
		GameRenderer.startVideo();
	}
}

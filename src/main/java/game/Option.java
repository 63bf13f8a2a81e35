/*
 * Pairs an icon with a frame list and a start and end frame; the titled constructor fixes
 * startFrame at 0.
 */
package game;

import app.archive.Symbol;

final class Option {

	String description;
	String title;
	Symbol icon;
	int endFrame;
	int startFrame;
	Symbol[] frames;
	int gridX;
	int gridY;

	Option(Symbol icon, Symbol[] frames, int startFrame, int endFrame) {
		this.icon = icon;
		this.frames = frames;
		this.startFrame = startFrame;
		this.endFrame = endFrame;
	}

	public Option(Symbol icon, Symbol[] frames, int endFrame, String title) {
		this(icon, frames, 0, endFrame);
		this.title = title;
	}
}

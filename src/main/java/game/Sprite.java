/*
 * Keeps up to 64 sprites in the static sprites array, indexed by id. initSprite, resetSprite and
 * reuseSprite fill or recycle a slot. draw turns the anchor rectangle, scales and anchorMode into
 * bounds, then draws the quad, the label and a glow. contains and hitTest read those same bounds,
 * so they reflect the latest draw or init. The state field gates everything: below 0 the sprite is
 * skipped, and 1 waits for a script effect.
 */
package game;

final class Sprite extends Node {

	int spriteId;
	/**
	 * Source rectangles indexed by selectedIndex. As in bounds, right and bottom hold a width and
	 * height, not edges.
	 */
	Bounds[] anchors;
	/**
	 * Left and top are the corner, and right and bottom are the width and height. A negative right
	 * means the box extends leftwards from left.
	 */
	Bounds bounds;
	int drawMode;
	int anchorMode;
	float widthScale, heightScale;
	int textureId;
	String label;
	String fontName;
	char hotKey;
	boolean visible;
	int labelStyle;
	String[] lines;
	int state;
	int flags;
	float glowAlpha;
	float[] clipMask;
	float[] colorTint;
	float[] textColor;
	static Sprite[] sprites = new Sprite[64];
	static int fontId;
	static Bounds textBounds = new Bounds();

	Sprite() {
		super(0, 0, 2);
		this.state = -1;
		this.lines = new String[8];
		this.bounds = new Bounds();
		for (int i = 0; i < 8; ++i) {
			this.lines[i] = "";
		}

		for (int i = 0; i < 4; ++i) {
			this.colorRgba[i] = 1.0F;
		}

	}

	static Sprite createSprite(int id, int anchorMode) {
		// With all source values 0 there are no anchors and widthScale is 0, so draw skips the
		// quad and the glow and only a label can show.
		return initSprite(id, 0, 0, 0, 0, 320, 240, anchorMode, 0);
	}

	static Sprite initSprite(int id, int srcX, int srcY, int srcWidth, int srcHeight, int width,
			int height, int anchorMode, int drawMode) {
		Sprite sprite = sprites[id];
		if (sprite == null) {
			sprite = new Sprite();
		}

		sprite.spriteId = id;
		// Copies the texture last set by setFont, so a later setFont call does not change this
		// sprite.
		sprite.textureId = fontId;
		// Without a source rect, width and height go straight into bounds. With one, they become
		// scales, e.g. a 64 by 32 source drawn at 128 by 32 gives widthScale 2 and heightScale 1.
		if (srcX <= 0 && srcY <= 0 && srcWidth <= 0 && srcHeight <= 0) {
			sprite.widthScale = 0.0F;
			sprite.heightScale = 0.0F;
			sprite.bounds.right = (float) width;
			sprite.bounds.bottom = (float) height;
		} else {
			sprite.anchors = new Bounds[1];
			sprite.anchors[0] = new Bounds();
			sprite.anchors[0].left = (float) srcX;
			sprite.anchors[0].top = (float) srcY;
			sprite.anchors[0].right = (float) srcWidth;
			sprite.anchors[0].bottom = (float) srcHeight;
			sprite.widthScale = (float) width / (float) srcWidth;
			sprite.heightScale = (float) height / (float) srcHeight;
		}

		sprite.posX = (float) 0;
		sprite.posY = (float) 0;
		sprite.offsetX = 0.0F;
		sprite.offsetY = 0.0F;
		sprite.drawMode = drawMode;
		sprite.anchorMode = anchorMode;
		sprite.colorRgba[0] = 1.0F;
		sprite.colorRgba[1] = 1.0F;
		sprite.colorRgba[2] = 1.0F;
		sprite.colorRgba[3] = 1.0F;
		sprite.scaleX = 1.0F;
		sprite.scaleY = 1.0F;
		sprite.text = null;
		sprite.selectedIndex = 0;
		sprite.label = null;
		sprite.state = 0;
		sprite.visible = true;
		sprite.hotKey = 0;
		sprite.width = 0.0F;
		sprite.height = 0.0F;
		sprite.isLocked = false;
		sprite.isHidden = false;
		sprite.clipMask = null;
		sprites[id] = sprite;
		return sprite;
	}

	static Sprite resetSprite(int id, float[] color) {
		Sprite sprite = sprites[id];
		if (sprite == null) {
			sprite = new Sprite();
		}

		sprite.spriteId = id;
		// textureId -1 with widthScale 1 makes draw take the plain-fill branch over a 320 by 240
		// box at the origin.
		sprite.textureId = -1;
		sprite.bounds.right = 320.0F;
		sprite.bounds.bottom = 240.0F;
		sprite.bounds.left = 0.0F;
		sprite.bounds.top = 0.0F;
		sprite.drawMode = 0;
		sprite.anchorMode = 0;
		if (color == null) {
			sprite.colorRgba[0] = 1.0F;
			sprite.colorRgba[1] = 1.0F;
			sprite.colorRgba[2] = 1.0F;
			sprite.colorRgba[3] = 1.0F;
		} else {
			sprite.colorRgba[0] = color[0];
			sprite.colorRgba[1] = color[1];
			sprite.colorRgba[2] = color[2];
			sprite.colorRgba[3] = color[3];
		}

		sprite.scaleX = 1.0F;
		sprite.scaleY = 1.0F;
		sprite.widthScale = 1.0F;
		sprite.heightScale = 1.0F;
		sprite.posX = (float) 0;
		sprite.posY = (float) 0;
		sprite.offsetX = 0.0F;
		sprite.offsetY = 0.0F;
		sprite.text = null;
		sprite.selectedIndex = 0;
		sprite.state = 0;
		sprite.label = null;
		sprite.visible = true;
		sprite.hotKey = 0;
		sprite.labelStyle = 0;
		sprites[id] = sprite;
		return sprite;
	}

	static final Sprite reuseSprite(int id, String text) {
		// There is no null check, so the slot must already hold a sprite.
		Sprite sprite = sprites[id];
		sprite.scaleX = 1.0F;
		sprite.scaleY = 1.0F;
		sprite.rotation = 0.0F;
		sprite.anchorIds[0] = -1;
		sprite.anchorIds[1] = -1;
		sprite.anchorIds[2] = -1;
		sprite.anchorWeights[0] = -1.0F;
		sprite.anchorWeights[1] = -1.0F;
		sprite.anchorWeights[2] = -1.0F;
		sprite.sortKey = 0;
		if (text != null) {
			sprite.text = text;
		}

		sprite.fontStyle = -1;
		// Gives each slot its own negative index, e.g. id 5 gives -6.
		sprite.textureIndex = -id - 1;
		sprite.animCount = 0;
		// State 1 with visible false keeps the sprite hidden until a draw with update set and
		// non-null text runs its effect.
		sprite.state = 1;
		sprite.visible = false;
		return sprite;
	}

	public static void setCaption(int id, String caption, int index) {
		Sprite sprite = sprites[id];
		// Style 0 while Renderer.textEnabled is false puts the short label in parentheses before
		// the caption, e.g. "A" and "Go" give "(A) Go".
		sprite.labelStyle = Renderer.cooldowns[index];
		if (sprite.labelStyle == 0 && !Renderer.textEnabled) {
			caption = "(" + Renderer.shortLabels[index] + ") " + caption;
		}

		// Index 0 skips the color copy and keeps any earlier textColor. Other indexes copy entry
		// index - 1, allocating the array only once.
		if (Renderer.scratchPoints != null && index > 0) {
			if (sprite.textColor == null) {
				sprite.textColor = new float[4];
			}

			Game.copyFloats(sprite.textColor, Renderer.scratchPoints[index - 1]);
		}

		sprite.label = caption;
		sprite.lines[0] = caption;
	}

	static void setFont(String path, int flags) {
		// A null or empty path sets fontId to -1, which sprites initialized afterwards take as
		// their textureId.
		fontId = path != null && path.length() > 0 ? GameLoader.platform.loadTexture(path, true, flags)
				: -1;
	}

	static void setQuads(int[][] rects) {
		// Slot 2 must already be filled. Its anchors are replaced by four rectangles made from the
		// first four values of each of the first four rows.
		Sprite sprite = sprites[2];
		sprite.anchors = new Bounds[4];

		for (int i = 0; i < 4; ++i) {
			sprite.anchors[i] = new Bounds();
			sprite.anchors[i].left = (float) rects[i][0];
			sprite.anchors[i].top = (float) rects[i][1];
			sprite.anchors[i].right = (float) rects[i][2];
			sprite.anchors[i].bottom = (float) rects[i][3];
		}

	}

	final void allocQuads() {
		this.anchors = new Bounds[2];

		for (int i = 0; i < 2; ++i) {
			this.anchors[i] = new Bounds();
		}

	}

	final void draw(boolean update) {
		if (this.state < 0) {
			return;
		}

		// The effect runs on every update pass while state is positive and text is set, not just
		// once.
		if (this.state > 0 && this.text != null && update) {
			ScriptEngine.runEffect(this);
			this.visible = true;
		}

		if (!this.visible) {
			return;
		}

		if (this.textureId < 0 && this.widthScale > 0.0F) {
			// no texture: fill the bounds with the sprite color
			this.bounds.left = this.posX;
			this.bounds.top = this.posY;
			GameLoader.fillRect(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom,
					this.colorRgba);
		} else if (this.widthScale > 0.0F) {
			this.bounds.right = this.anchors[this.selectedIndex].right * this.widthScale
					* this.scaleX;
			this.bounds.bottom = this.anchors[this.selectedIndex].bottom * this.heightScale
					* this.scaleY;
			// Bit 1 centers on posX and bit 4 right-aligns; bit 1 wins if both are set. Example:
			// posX 100 and width 40 give left 80 or 60. Bits 2 and 8 do the same vertically.
			this.bounds.left = (this.anchorMode & 1) != 0
					? this.posX - this.bounds.right * 0.5F
					: ((this.anchorMode & 4) != 0 ? this.posX - this.bounds.right : this.posX);
			this.bounds.top = (this.anchorMode & 2) != 0
					? this.posY - this.bounds.bottom * 0.5F
					: ((this.anchorMode & 8) != 0 ? this.posY - this.bounds.bottom : this.posY);
			// Negative zOrder mirrors the box: left moves to the far edge and the width turns
			// negative. Example: left 80 and width 40 become left 120 and width -40, still
			// covering 80 to 120.
			if (this.zOrder < 0) {
				this.bounds.left += this.bounds.right;
				this.bounds.right = -this.bounds.right;
			}

			// The offset applies only to unlabeled sprites, and offsetX is multiplied by zOrder,
			// so it flips with the mirror.
			if (this.label == null) {
				this.bounds.left += this.offsetX * (float) this.zOrder;
				this.bounds.top += this.offsetY;
			}

			// Flag bit 0 suppresses the normal pass. Flags shifted right by one equal to 1 or 2
			// add an extra pass with colorTint; any other value adds none.
			if ((this.flags & 1) == 0) {
				Renderer.spareVector = this.clipMask;
				GameLoader.drawQuadAt(this.textureId, this.bounds, this.anchors[this.selectedIndex],
						this.colorRgba, this.drawMode);
			}

			switch (this.flags >> 1) {
			case 1:
				GameLoader.drawQuadAt(this.textureId, this.bounds, this.anchors[this.selectedIndex],
						this.colorTint, 1024);
				break;
			case 2:
				GameLoader.drawQuadAt(this.textureId, this.bounds, this.anchors[this.selectedIndex],
						this.colorTint, 1);
			}
		}

		if (this.label != null && this.label.length() > 0) {
			GameLoader.logMessage(this.fontName);
			// A positive labelStyle draws a square of side height minus 4 before the text. When
			// zOrder is positive, the text also moves right by that side.
			if (this.labelStyle > 0) {
				Bounds box = textBounds;
				float iconLeft;
				if (this.zOrder > 0) {
					iconLeft = this.posX + this.offsetX * (float) this.zOrder - 1.0F;
				} else {
					iconLeft = this.bounds.left - Renderer.measureText(this.label) * this.scaleX
							- this.offsetX - this.bounds.bottom;
				}

				box.left = iconLeft;
				textBounds.top = this.bounds.top + 2.0F;
				textBounds.right = this.bounds.bottom - 4.0F;
				textBounds.bottom = this.bounds.bottom - 4.0F;
				GameLoader.drawQuad(this.labelStyle, textBounds, null, null);
				textBounds.left = (this.zOrder > 0
						? this.bounds.bottom - 4.0F
						: 0.0F)
						+ (this.posX + this.offsetX * (float) this.zOrder);
			} else {
				textBounds.left = this.posX + this.offsetX * (float) this.zOrder;
			}

			// For negative zOrder bounds.right is already negative, so subtracting it moves the
			// text's left edge right by the width.
			textBounds.top = this.posY + this.offsetY;
			textBounds.bottom = this.bounds.bottom;
			if (this.zOrder < 0) {
				textBounds.right = this.bounds.right;
				textBounds.left -= this.bounds.right;
			} else {
				textBounds.right = this.bounds.right;
			}

			if ((this.flags & 1) == 0) {
				GameLoader.drawTextAt(this.label, textBounds,
						this.textColor == null ? this.colorRgba : this.textColor,
						this.anchorMode, this.scaleX);
			}

			switch (this.flags >> 1) {
			case 1:
				GameLoader.drawTextRange(this.label, textBounds, this.colorTint, this.anchorMode,
						1024, this.scaleX);
				break;
			case 2:
				GameLoader.drawTextRange(this.label, textBounds, this.colorTint, this.anchorMode,
						1, this.scaleX);
			}
		}

		// Glow strength follows Game.pulseFast and is drawn last, over the label.
		if (this.glowAlpha > 0.0F && this.widthScale > 0.0F) {
			float glow = this.glowAlpha * Game.pulseFast;
			GameLoader.drawQuadAt(this.textureId, this.bounds, this.anchors[this.selectedIndex],
					Game.tempVec42(glow, glow, glow, 1.0F), 4865);
		}
	}

	final boolean contains(float x, float y) {
		boolean result;
		// Uses the same box as draw, including a negative width, where x must lie between left
		// plus width and left.
		if (this.state >= 0 && y >= this.bounds.top && y < this.bounds.top + this.bounds.bottom) {
			if (this.bounds.right > 0.0F) {
				result = x >= this.bounds.left && x < this.bounds.left + this.bounds.right;
			} else {
				result = x < this.bounds.left && x >= this.bounds.left + this.bounds.right;
			}
		} else {
			result = false;
		}

		return result;
	}

	final boolean hitTest(float x, float y, int key) {
		boolean hit = false;
		if (this.state < 0) {
			return false;
		}

		// A nonzero hotKey equal to key counts as a hit wherever the point is; contains has no key
		// test.
		if (this.hotKey == key && this.hotKey > 0) {
			hit = true;
		} else if (y >= this.bounds.top && y < this.bounds.top + this.bounds.bottom) {
			if (this.bounds.right > 0.0F) {
				if (x >= this.bounds.left && x < this.bounds.left + this.bounds.right) {
					hit = true;
				}
			} else if (x < this.bounds.left && x >= this.bounds.left + this.bounds.right) {
				hit = true;
			}
		}

		return hit;
	}

	static void refreshAll(int from) {
		// Only slots below 60 are touched, so ids 60 to 63 keep their state; state 0 goes to -2,
		// not 2.
		while (from < 60) {
			if (sprites[from] != null) {
				sprites[from].state = sprites[from].state > 0 ? 2 : -2;
			}

			++from;
		}

	}

	static void drawRange(int from, int to, boolean update) {
		while (from <= to) {
			if (sprites[from] != null && sprites[from].state >= 0) {
				sprites[from].draw(update);
			}

			++from;
		}

	}

	static final Sprite activate(int id) {
		Sprite sprite = sprites[id];
		if (sprite != null) {
			// A sprite at state 0 or below becomes -2 and stops drawing. A positive one becomes 2,
			// which isHighlighted checks.
			sprite.state = sprite.state > 0 ? 2 : -2;
		}

		return sprite;
	}

	static final void deactivate(int id) {
		Sprite sprite = sprites[id];
		if (sprite != null) {
			sprite.state = -2;
		}

	}

	public static void show(int id) {
		if (sprites[id] != null) {
			sprites[id].draw(true);
		}

	}

	static boolean isVisible(int id) {
		// Tests state, not the visible flag, so a reused sprite at state 1 counts as visible
		// before it draws.
		return sprites[id] != null && sprites[id].state >= 0;
	}

	static boolean isHighlighted(int id) {
		return sprites[id] != null && sprites[id].state == 2;
	}

	final void setQuad(int index, int top) {
		// anchors must already have an entry at index, e.g. from allocQuads. The rectangle gets a
		// fixed 1024 by 512 size at the given top.
		this.anchors[index].left = 0.0F;
		this.anchors[index].top = (float) top;
		this.anchors[index].right = 1024.0F;
		this.anchors[index].bottom = 512.0F;
	}
}

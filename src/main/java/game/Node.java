/*
 * Carries the transform, draw, text, animation and hit-test state of one scene object, plus two
 * lists of integer rectangles sized at construction. writeTo and readFrom stream a fixed subset of
 * these fields in the same order and widths, so a field added to one must go at the same position
 * in the other. spriteAt maps a packed handle to an actor in Game.players. Offsets, velocities,
 * timers, scaleAll and textureIndex are not in the stream and keep their values across readFrom.
 */
package game;

import app.archive.BinaryBuffer;

class Node {

	float posX, posY;
	float pivotX, pivotY;
	float skewX, skewY;
	float offsetX, offsetY;
	float scaleX, scaleY;
	float rotation;
	float alpha;
	float depth;
	int textureIndex;
	int pivotMode;
	int blendMode;
	int renderLayer;
	// number of serialized entries of extraQuads and quads
	int tailCount, headCount;
	float width, height;
	int mouseGroup, mouseLayer;
	boolean clipEnabled;
	float depthBias;
	int priority;
	int sortKey;
	String text;
	MeshChunk parent;
	int animFrame, animCount;
	int animSpeed, animLoops;
	int frameIndex, frameTotal;
	boolean isLocked, isHidden, isSelectable;
	String tooltip;
	int minWidth, selectedIndex;
	String icon;
	int fontSize, fontStyle;
	int ordinal;
	int hoverIndex;
	String nodeName;
	String hint;
	float[] colorRgba;
	float[] matrix;
	Stats transform;
	int[] anchorIds;
	float[] anchorWeights;
	int quadCount;
	IntRect[] quads;
	int extraCount;
	IntRect[] extraQuads;
	ParticlePool animator;
	int zOrder;
	float scaleAll;
	float velocityX, velocityY, accelX, accelY;
	float pendingFreeze;
	int finisherLevel, drawn, hitsDone, hitsConfirmed, hittable;
	int frameNumber, lifeLeft, animIndex;
	boolean isShadow, alive;
	int pushState, waitFrames, hitTimer, clashTimer;

	/**
	 * quads and extraQuads stay null when their count is 0 or less, so headCount and tailCount
	 * must then stay 0 for writeTo and readFrom.
	 */
	Node(int quadCount, int extraCount, int poolSize) {
		this.colorRgba = new float[4];
		this.matrix = new float[16];
		this.transform = new Stats();
		this.anchorIds = new int[3];
		this.anchorWeights = new float[3];
		this.quadCount = quadCount;
		if (quadCount > 0) {
			this.quads = new IntRect[quadCount];

			for (int i = 0; i < quadCount; ++i) {
				this.quads[i] = new IntRect();
			}
		}

		this.extraCount = extraCount;
		if (extraCount > 0) {
			this.extraQuads = new IntRect[extraCount];

			for (int i = 0; i < extraCount; ++i) {
				this.extraQuads[i] = new IntRect();
			}
		}

		this.animator = new ParticlePool(poolSize);
		// zOrder starts at 1. Sprite.draw multiplies offsetX by it and mirrors the sprite when it
		// is negative.
		this.zOrder = 1;
		this.scaleAll = 1.0F;
		this.colorRgba[0] = 1.0F;
		this.colorRgba[1] = 1.0F;
		this.colorRgba[2] = 1.0F;
		this.colorRgba[3] = 1.0F;
	}

	static final Node spriteAt(int handle) {
		// Handles below 256, negatives included, give null. Otherwise the high bits minus one pick
		// the player and the low eight bits pick the actor, e.g. 515 gives players[1].actors[3].
		return handle < 256 ? null : Game.players[(handle >> 8) - 1].actors[handle & 255];
	}

	final void writeTo(BinaryBuffer buffer) {
		buffer.writeFloat(this.posX);
		buffer.writeFloat(this.posY);
		buffer.writeFloat(this.pivotX);
		buffer.writeFloat(this.pivotY);
		buffer.writeFloat(this.skewX);
		buffer.writeFloat(this.skewY);
		buffer.writeFloat(this.scaleX);
		buffer.writeFloat(this.scaleY);
		buffer.writeFloat(this.rotation);
		buffer.writeFloat(this.alpha);
		buffer.writeFloat(this.depth);
		buffer.writeShort(this.zOrder);
		buffer.writeShort(this.blendMode);
		buffer.writeShort(this.renderLayer);
		// Each array goes out with the same default value and length that readFrom passes back,
		// e.g. 1.0F and 4 for colorRgba, and the two calls must keep matching.
		buffer.writeFloatArray(this.colorRgba, 1.0F, 4);
		buffer.writeFloatArray(this.matrix, 0.0F, 16);

		// transform writes itself in the middle of the stream, so its own write and read must
		// consume the same data or every later field shifts.
		this.transform.writeTo(buffer);
		buffer.writeFloat(this.width);
		buffer.writeFloat(this.height);
		buffer.writeFloat(this.depthBias);
		buffer.writeShort(this.priority);
		buffer.writeIntArray(this.anchorIds, -1, 3);
		buffer.writeFloatArray(this.anchorWeights, -1.0F, 3);
		buffer.writeByte(this.sortKey);
		buffer.writeString(this.text);
		buffer.writeShort(this.animFrame);
		buffer.writeShort(this.animCount);
		buffer.writeByte(this.animSpeed);
		buffer.writeByte(this.animLoops);
		buffer.writeShort(this.frameIndex);
		buffer.writeShort(this.frameTotal);
		buffer.writeBoolean(this.isLocked);
		buffer.writeBoolean(this.isHidden);
		buffer.writeBoolean(this.isSelectable);
		buffer.writeString(this.tooltip);
		buffer.writeShort(this.minWidth);
		buffer.writeShort(this.selectedIndex);
		buffer.writeString(this.icon);
		buffer.writeShort(this.fontSize);
		buffer.writeShort(this.fontStyle);
		buffer.writeShort(this.mouseGroup);
		buffer.writeShort(this.mouseLayer);
		buffer.writeBoolean(this.clipEnabled);
		buffer.writeByte(this.ordinal);
		// Only the first headCount quads are written. The count goes out as a byte before them so
		// readFrom knows how many to read.
		buffer.writeByte(this.headCount);

		IntRect rect;
		int i;
		for (i = 0; i < this.headCount; ++i) {
			rect = this.quads[i];
			buffer.writeShort(rect.x);
			buffer.writeShort(rect.y);
			buffer.writeShort(rect.width);
			buffer.writeShort(rect.height);
		}

		buffer.writeByte(this.tailCount);

		for (i = 0; i < this.tailCount; ++i) {
			rect = this.extraQuads[i];
			buffer.writeShort(rect.x);
			buffer.writeShort(rect.y);
			buffer.writeShort(rect.width);
			buffer.writeShort(rect.height);
		}

	}

	final void readFrom(BinaryBuffer buffer) {
		// Each float is rebuilt from the bits of one int, in the order writeTo put them out.
		this.posX = Float.intBitsToFloat(buffer.readInt());
		this.posY = Float.intBitsToFloat(buffer.readInt());
		this.pivotX = Float.intBitsToFloat(buffer.readInt());
		this.pivotY = Float.intBitsToFloat(buffer.readInt());
		this.skewX = Float.intBitsToFloat(buffer.readInt());
		this.skewY = Float.intBitsToFloat(buffer.readInt());
		this.scaleX = Float.intBitsToFloat(buffer.readInt());
		this.scaleY = Float.intBitsToFloat(buffer.readInt());
		this.rotation = Float.intBitsToFloat(buffer.readInt());
		this.alpha = Float.intBitsToFloat(buffer.readInt());
		this.depth = Float.intBitsToFloat(buffer.readInt());
		this.zOrder = buffer.readShort();
		this.blendMode = buffer.readShort();
		this.renderLayer = buffer.readShort();
		buffer.readFloatArray(this.colorRgba, 1.0F, 4);
		buffer.readFloatArray(this.matrix, 0.0F, 16);

		this.transform.readFrom(buffer);
		this.width = Float.intBitsToFloat(buffer.readInt());
		this.height = Float.intBitsToFloat(buffer.readInt());
		this.depthBias = Float.intBitsToFloat(buffer.readInt());
		this.priority = buffer.readShort();
		buffer.readIntArray(this.anchorIds, -1, 3);
		buffer.readFloatArray(this.anchorWeights, -1.0F, 3);
		// Byte fields come back through readUnsignedByte, so they read back in the range 0 to 255.
		this.sortKey = buffer.readUnsignedByte();
		this.text = buffer.readString();
		this.animFrame = buffer.readShort();
		this.animCount = buffer.readShort();
		this.animSpeed = buffer.readUnsignedByte();
		this.animLoops = buffer.readUnsignedByte();
		this.frameIndex = buffer.readShort();
		this.frameTotal = buffer.readShort();
		this.isLocked = buffer.readBoolean();
		this.isHidden = buffer.readBoolean();
		this.isSelectable = buffer.readBoolean();
		this.tooltip = buffer.readString();
		this.minWidth = buffer.readShort();
		this.selectedIndex = buffer.readShort();
		this.icon = buffer.readString();
		this.fontSize = buffer.readShort();
		this.fontStyle = buffer.readShort();
		this.mouseGroup = buffer.readShort();
		this.mouseLayer = buffer.readShort();
		this.clipEnabled = buffer.readBoolean();
		// ordinal alone is narrowed to a signed byte, so a stored 200 reads back as -56.
		this.ordinal = (byte) buffer.readUnsignedByte();
		this.headCount = buffer.readUnsignedByte();

		IntRect rect;
		int i;
		// The stream can give a headCount of up to 255, but the loop indexes quads directly, so it
		// must not exceed quadCount. The rectangles are filled in place, not replaced.
		for (i = 0; i < this.headCount; ++i) {
			rect = this.quads[i];
			rect.x = buffer.readShort();
			rect.y = buffer.readShort();
			rect.width = buffer.readShort();
			rect.height = buffer.readShort();
		}

		this.tailCount = buffer.readUnsignedByte();

		// Likewise, tailCount must not exceed extraCount.
		for (i = 0; i < this.tailCount; ++i) {
			rect = this.extraQuads[i];
			rect.x = buffer.readShort();
			rect.y = buffer.readShort();
			rect.width = buffer.readShort();
			rect.height = buffer.readShort();
		}

	}
}

/*
 * Holds one layout box (origin, size, spacing, four paddings, category, weight) with a four-float
 * color that every constructor sets to all ones; copyFrom transfers the box from another frame.
 */
package game;

final class Frame {

	int index;
	String label;
	float originX, originY;
	float sizeW, sizeH;
	float spacing;
	float padLeft, padTop, padRight, padBottom;
	int category;
	float weight;
	int rank;
	boolean enabled;
	public float[] coords;
	float[] color;

	/**
	 * Only this constructor sets index to -1; the other two leave it at 0.
	 */
	Frame() {
		this.color = new float[4];
		this.color[0] = 1.0F;
		this.color[1] = 1.0F;
		this.color[2] = 1.0F;
		this.color[3] = 1.0F;
		this.index = -1;
	}

	Frame(String label, float originX, float originY, float sizeW, float sizeH, float spacing) {
		this.color = new float[4];
		this.label = label;
		this.originX = originX;
		this.originY = originY;
		this.sizeW = sizeW;
		this.sizeH = sizeH;
		this.spacing = spacing;
		this.color[0] = 1.0F;
		this.color[1] = 1.0F;
		this.color[2] = 1.0F;
		this.color[3] = 1.0F;
	}

	Frame(String label, float originX, float originY, float sizeW, float sizeH, float spacing, float padLeft,
			float padTop, float padRight, float padBottom) {
		this.color = new float[4];
		this.label = label;
		this.originX = originX;
		this.originY = originY;
		this.sizeW = sizeW;
		this.sizeH = sizeH;
		this.spacing = spacing;
		this.padLeft = padLeft;
		this.padTop = padTop;
		this.padRight = padRight;
		this.padBottom = padBottom;
		this.color[0] = 1.0F;
		this.color[1] = 1.0F;
		this.color[2] = 1.0F;
		this.color[3] = 1.0F;
	}

	/**
	 * Copies geometry, index, category and weight, and copies color element by element into this
	 * frame's own array, so the two frames do not share it. Label, rank, enabled and coords stay
	 * unchanged.
	 */
	final void copyFrom(Frame other) {
		this.index = other.index;
		this.category = other.category;
		this.originX = other.originX;
		this.originY = other.originY;
		this.sizeW = other.sizeW;
		this.sizeH = other.sizeH;
		this.spacing = other.spacing;
		this.padLeft = other.padLeft;
		this.padTop = other.padTop;
		this.padRight = other.padRight;
		this.padBottom = other.padBottom;
		this.weight = other.weight;
		this.color[0] = other.color[0];
		this.color[1] = other.color[1];
		this.color[2] = other.color[2];
		this.color[3] = other.color[3];
	}
}

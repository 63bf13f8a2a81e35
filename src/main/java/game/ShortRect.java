package game;

// Reusable instance filled from four consecutive shorts of an array.
final class ShortRect {

	private static ShortRect shared = new ShortRect();
	short minX;
	short minY;
	short maxX;
	short maxY;

	/**
	 * Returns the same shared object each call, and the next call overwrites it. offset + 3 must
	 * be within values.
	 */
	public static ShortRect fromArray(short[] values, int offset) {
		shared.minX = values[offset + 0];
		shared.minY = values[offset + 1];
		shared.maxX = values[offset + 2];
		shared.maxY = values[offset + 3];
		return shared;
	}
}

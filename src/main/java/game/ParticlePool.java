package game;

final class ParticlePool {
    LayerContext[] items;
    int cursor;
    int capacity;

    /**
     * size must be at least 1, or nextItem indexes an empty array.
     */
    ParticlePool(int size) {
        items = new LayerContext[size];
        for (int i = 0; i < size; i++) {
            items[i] = new LayerContext();
            items[i].index = i;
        }
        cursor = 0;
        capacity = size;
    }

    // Hands out the pooled items round-robin, wrapping back to the first one.
    public final LayerContext nextItem() {
        LayerContext temp = items[cursor++];
        // With 8 items the ninth call returns item 0 again.
        if (cursor >= capacity) {
            cursor = 0;
        }
        return temp;
    }
}

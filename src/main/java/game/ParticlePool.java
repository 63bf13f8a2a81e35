package game;

final class ParticlePool {
    SpriteItem[] items;
    int cursor;
    int capacity;

    /**
     * size must be at least 1, or nextItem indexes an empty array.
     */
    ParticlePool(int size) {
        items = new SpriteItem[size];
        for (int i = 0; i < size; i++) {
            items[i] = new SpriteItem();
            items[i].index = i;
        }
        cursor = 0;
        capacity = size;
    }

    // Hands out the pooled items round-robin, wrapping back to the first one.
    public final SpriteItem nextItem() {
        SpriteItem temp = items[cursor++];
        // With 8 items the ninth call returns item 0 again.
        if (cursor >= capacity) {
            cursor = 0;
        }
        return temp;
    }
}

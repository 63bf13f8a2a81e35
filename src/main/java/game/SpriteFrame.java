package game;

final class SpriteFrame {
    int kind, id;
    int colorR, colorG, colorB, colorA;
    int layer;
    float scaleX, scaleY;
    float rotation, alpha;
    float width, height, depth, speed;
    int lifeLeft;
    int uvX, uvY, uvW, uvH, frameIndex;
    static float[] sharedBuffer = new float[4];

    // Fills and returns the shared buffer; the result is overwritten on the next call.
    public final float[] getUvRect() {
        float[] fa = sharedBuffer;
        fa[0] = uvX;
        fa[1] = uvY;
        // Slot order is uvX, uvY, uvH, frameIndex; uvW is not included.
        fa[2] = uvH;
        fa[3] = frameIndex;
        return fa;
    }
}

package game;

/**
 * One pooled render job: where and how a sprite frame of bank is drawn, and the quad it fills.
 */
final class SpriteItem {
    int index;
    float posX, posY;
    float direction;
    int frameNo;
    float offsetX, offsetY;
    float rotation;
    float scaleX, scaleY;
    float pivotX, pivotY;
    Frame quad = new Frame();
    MeshChunk bank;
}

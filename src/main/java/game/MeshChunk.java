/*
 * Holds mesh counts and arrays; the static sixteen-slot pool starts with null entries.
 */
package game;

import app.archive.StringTable;

final class MeshChunk {
    int vertexCount, indexCount;
    StringTable clipRect;
    SpriteFrame[] frames;
    int[] indices;
    short[] triangleIndices;
    short[] vertexIndices;
    static MeshChunk[] pool = new MeshChunk[16];
}

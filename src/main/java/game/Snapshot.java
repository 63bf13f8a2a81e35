/*
 * Holds five ints plus position, scale, pivot and rotation, and can copy another snapshot field by
 * field.
 */
package game;

final class Snapshot {
    float rotation;
    int[] values;
    float posX, scaleX, scaleY, posY, pivotX, pivotY;

    public Snapshot() {
        values = new int[5];
    }

    Snapshot(int v0, int v1, int v2, int v3, int v4, float x, float y,
             float px, float py) {
        values = new int[5];
        values[0] = v0;
        values[1] = v1;
        values[2] = v2;
        values[3] = v3;
        values[4] = v4;
        posX = x;
        // Only this constructor sets both scales to 1; the no-argument one leaves them at 0.
        scaleX = 1.0f;
        scaleY = 1.0f;
        posY = y;
        pivotX = px;
        pivotY = py;
    }

    /**
     * Copies values element by element into this snapshot's own array, so the two never share it.
     */
    public final void copyFrom(Snapshot snap) {
        values[0] = snap.values[0];
        values[1] = snap.values[1];
        values[2] = snap.values[2];
        values[3] = snap.values[3];
        values[4] = snap.values[4];
        posX = snap.posX;
        posY = snap.posY;
        pivotY = snap.pivotY;
        scaleX = snap.scaleX;
        scaleY = snap.scaleY;
        rotation = snap.rotation;
        pivotX = snap.pivotX;
    }
}

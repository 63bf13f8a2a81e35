/*
 * Holds a named, typed position with velocity, state and four coordinates.
 */
package game;

final class Tile {
    String name;
    int type;
    float x, y;
    int state;
    float velocityX, velocityY;
    float[] coords;

    Tile() {
        coords = new float[4];
    }
}

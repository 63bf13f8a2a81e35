/*
 * Plain holder for a mutable float x and y pair.
 */
package game;

final class Vector2 {
    float x, y;
}

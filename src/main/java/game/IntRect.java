/*
 * Plain holder for an integer position and size, with no methods.
 */
package game;

final class IntRect {
    int x, y, width, height;
}

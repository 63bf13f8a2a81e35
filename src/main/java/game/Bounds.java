/*
 * Plain holder for four float edges, with no methods.
 */
package game;

public final class Bounds {
    float left, top, right, bottom;

    Bounds() {}
}

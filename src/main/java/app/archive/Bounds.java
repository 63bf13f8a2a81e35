/*
 * Holds six public integers: a position, a size and two offsets.
 */
package app.archive;

public final class Bounds {

    public Bounds() {
    }

    public int left;
    public int top;
    public int width;
    public int height;
    public int dx;
    public int dy;
}

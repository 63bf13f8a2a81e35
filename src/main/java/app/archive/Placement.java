/*
 * Plain holder for a name, two float offsets and integer bounds.
 */
package app.archive;

public final class Placement {

    public Placement() {
    }

    public String name;
    public float offsetX;
    public float offsetY;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
}

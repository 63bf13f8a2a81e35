/*
 * Holds an index, count, name, level and a four-float value array.
 */
package game;

final class Setting {
    int index, count;
    String name;
    public int level;
    float[] values;

    Setting() {
        values = new float[4];
    }
}

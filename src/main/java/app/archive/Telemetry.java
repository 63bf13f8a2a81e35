/*
 * Holds one set of telemetry numbers and moves it between objects and comma-separated text.
 * appendTo writes kind, level, weight, bias, count and the eight values, each followed by a comma,
 * and readFrom reads tokens back in that same order, so the two must change together.
 */
package app.archive;

import java.util.StringTokenizer;

public class Telemetry {
    public float bias;
    public float weight;
    public int kind;
    public int level;
    public int count;
    public int[] values = new int[8];

    /**
     * Safe string to int.
     */
    public static int parseInt(final StringTokenizer tokens) {
        // A missing token or non-numeric text leaves n at zero, so reading past the end of the
        // tokenizer yields zeros instead of throwing.
        int n = 0;
        try {
            n = Integer.parseInt(tokens.nextToken());
        } catch (Exception e) {}
        return n;
    }

    /**
     * Copy object fields.
     * @param source source object
     */
    public final void copyFrom(final Telemetry source) {
        this.count = source.count;
        this.level = source.level;
        this.weight = source.weight;
        this.bias = source.bias;
        this.kind = source.kind;
        for (int i = 0; i < 8; i++)
            this.values[i] = source.values[i];
    }

    /**
     * Write telemetry values to string.
     * @param sb string writer
     */
    protected final void appendTo(final StringBuffer sb) {
        sb.append(this.kind).append(",");
        sb.append(this.level).append(",");
        // weight and bias are floats but are written truncated to int; for example, 2.9 is written
        // as 2, and readFrom brings them back as whole numbers.
        sb.append((int)this.weight).append(",");
        sb.append((int)this.bias).append(",");
        sb.append(this.count).append(",");
        for (int i = 0; i < 8; i++)
            sb.append(this.values[i]).append(",");
    }

    /**
     * Read telemetry values from string into this object.
     * @param tokens tokenizer with values.
     */
    protected final void readFrom(final StringTokenizer tokens) {
        this.kind = parseInt(tokens);
        this.level = parseInt(tokens);
        this.weight = parseInt(tokens);
        this.bias = parseInt(tokens);
        this.count = parseInt(tokens);
        for (int i = 0; i < 8; i++)
            this.values[i] = parseInt(tokens);
    }

    /**
     * Clear values.
     */
    public final void reset() {
        this.count = 0;
        this.level = 0;
        this.weight = 0;
        this.bias = 0;
        this.kind = 0;
        for (int i = 0; i < 8; i++)
            this.values[i] = 0;
    }
}

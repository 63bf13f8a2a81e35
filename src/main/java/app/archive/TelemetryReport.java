/*
 * Extends Telemetry with a header, eight events and a checksum, and keeps a second Telemetry,
 * server_t, as a snapshot: save copies the current values into it and restore copies them back.
 * serialize writes "A", callsign, code, score, place, the inherited telemetry, then the snapshot
 * only when full is false, then the events and checksum. parse reads that same layout, so a string
 * must be parsed with the full flag it was serialized with, or every later field shifts.
 */
package app.archive;

import java.util.StringTokenizer;

/**
 * Telemetry report.
 */
public final class TelemetryReport extends Telemetry {
    private Telemetry server_t = new Telemetry();
    public String callsign = "";
    public int code = -1;
    public int[] event = new int[8];
    public int score;
    public int place;
    public int awards;
    public int checksum;
    public int bonus, progress, stance, timeUsed, bonusCount, entryCount, readIndex, writeIndex, streak;

    /**
     * Serialize report object to string.
     * @return Serialized string
     */
    public final String serialize(final boolean full) {
        StringBuffer sb = new StringBuffer();
        sb.append("A,");
        sb.append(this.callsign).append(",");
        sb.append(this.code).append(",");
        sb.append(this.score).append(",");
        sb.append(this.place).append(",");
        super.appendTo(sb);
        if (!full)
            this.server_t.appendTo(sb);
        for (int i = 0; i < 8; i++)
            sb.append(this.event[i]).append(",");
        sb.append(this.checksum);
        return sb.toString();
    }

    /**
     * Copy server telemetry.
     */
    public final void restore() {
        super.copyFrom(this.server_t);
    }

    /**
     * Unserialize report.
     * @param s serialized string
     */
    public final void parse(final String s, final boolean full) {
        StringTokenizer tokenizer = new StringTokenizer(s, ",");
        // Fewer than ten tokens resets the whole report, snapshot included, instead of parsing.
        // With ten or more, any later tokens that are missing parse as zero.
        if (tokenizer.countTokens() < 10)
            clearAll();
        else {
            // Skips the leading record tag without checking its value.
            tokenizer.nextToken();
            this.callsign = tokenizer.nextToken();
            this.code = parseInt(tokenizer);
            this.score = parseInt(tokenizer);
            this.place = parseInt(tokenizer);
            super.readFrom(tokenizer);
            if (!full)
                this.server_t.readFrom(tokenizer);

            for (int i = 0; i < 8; i++)
                this.event[i] = parseInt(tokenizer);
            this.checksum = parseInt(tokenizer);
        }
    }

    /**
     * Save server telemetry.
     */
    public final void save() {
        this.server_t.copyFrom(this);
    }

    /**
     * Clear data.
     */
    public final void clearAll() {
        // awards is cleared here, but serialize and parse never carry it, and the bonus and
        // progress fields are left as they are.
        this.callsign = "?";
        this.code = -1;
        this.score = 0;
        this.place = 0;
        this.checksum = 0;
        this.awards = 0;
        super.reset();
        this.server_t.reset();
    }
}

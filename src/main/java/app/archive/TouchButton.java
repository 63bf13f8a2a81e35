/*
 * Holds one on-screen button as public mutable fields: its sprite source square, origin, position,
 * velocity, active flag and chance; callers read and change them directly.
 */
package app.archive;

public final class TouchButton
{
    public int frame;
    public int sourceX;
    public int sourceY;
    public int sourceSize;
    public float originX;
    public float originY;
    public boolean active;
    public float chance;
    public float posX;
    public float posY;
    public float velX;
    public float velY;

    /**
     * Argument order puts frame second, between sourceX and sourceY, unlike the field order.
     */
    public TouchButton(int sourceX, int frame, int sourceY, int sourceSize, float originX, float originY, int chancePercent)
    {
        this.frame = frame;

        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.sourceSize = sourceSize;

        this.active = true;

        this.originX = originX;
        this.originY = originY;
        // The whole percentage becomes a fraction: chancePercent 25 gives chance 0.25F.
        this.chance = chancePercent * 1.0E-2F;
    }
}

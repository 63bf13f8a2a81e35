/*
 * Holds layout, scroll and text state for a grid; lines and cells are allocated for each instance,
 * while activeCount and labelTable are static and shared by every TextGrid.
 */
package game;

final class TextGrid {
    int startX, startY, endX, endY, scrollX, scrollY;
    boolean isVisible, isEnabled;
    int columnCount, rowCount;
    int cursorIndex;
    public boolean isLocked;
    public int width, height, originX, originY;
    public String title;
    public int marker;
    int tickCount, frameCount, delayTicks, speedLevel, fadeStep, gapSize, hitCount;
    float alphaValue, scaleValue, angleValue;
    boolean flagA, flagB, flagC, flagD, flagE, flagF, flagG;
    String label;
    int lineIndex;
    boolean flagH;
    String caption;
    int bufferLength, startIndex, endIndex;
    String[] lines = new String[100];
    /**
     * Each instance allocates all 256 rows of 16 strings up front.
     */
    String[][] cells = new String[256][16];
    static int activeCount;
    static String[][] labelTable = new String[10][100];
}

package game;

/**
 * The demo offered on the title: current is the one that can be watched, playing is set while it runs.
 */
final class Demo {
    static Object current;
    static boolean playing;
}

package game;

/**
 * Saved with each rollback snapshot (Game.saveState/loadState); bit 0 lets the title offer the demo.
 */
final class Connector {
    static int billingVersion;
}

/*
 * One callback: true means the short menu, false the full one.
 */
package app.listeners;

/**
 * Told when the menu mode (short or full menu) changes.
 */
public interface ModeListener {
    void onModeChanged(boolean shortMenu);
}

/*
 * One no-argument callback; the new configuration is not passed along.
 */
package app.listeners;

/**
 * Told by MainBookActivity when the screen size or orientation changes, so the view can lay
 * itself out again.
 */
public interface LayoutRefreshListener {
    void refreshLayout();
}

/*
 * StoreActivity calls goBack only after canGoBack has returned true.
 */
package app.bookmarks;

/**
 * A screen with back steps of its own: Back goes to goBack() while canGoBack() is true.
 */
public interface BackNavigable {
    boolean canGoBack();

    void goBack();
}

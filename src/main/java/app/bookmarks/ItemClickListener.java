/*
 * A single-method callback, so a lambda can implement it.
 */
package app.bookmarks;

/**
 * Told which row of a list was tapped.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}

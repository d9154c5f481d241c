/*
 * Holds the bookmark, its list position and the adapter for one row, and a tap asks for
 * confirmation in an AlertDialog. Only the positive button acts, through ConfirmDeleteListener,
 * which reads these three fields. The negative button just closes the dialog.
 */
package app.bookmarks;

import android.app.AlertDialog;
import android.view.View;

import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.dto.Bookmark;

/**Слушатель удаления закладки.
 * */

class DeleteClickListener implements View.OnClickListener {
    final Bookmark bookmark;
    final int position;
    final BookmarksFragment.BookmarkAdapter adapter;

    DeleteClickListener(BookmarksFragment.BookmarkAdapter adapter, Bookmark bookmark, int position) {
        this.adapter = adapter;
        this.bookmark = bookmark;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(adapter.fragment.getActivity())
                .setMessage(StringResourceIds.deleteBookmarkConfirm)
                .setPositiveButton(StringResourceIds.yes, new ConfirmDeleteListener(this))
                .setNegativeButton(StringResourceIds.no, null)
                .show();
    }
}

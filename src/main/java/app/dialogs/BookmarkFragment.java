/*
 * Adds a bookmark toggle to subclass dialogs. bindBookmarkButton scans the saved bookmarks for one
 * matching the shown item, selects the button if it finds one and keeps that bookmark's id. A
 * click saves or deletes a bookmark depending on the selected state, and then always notifies the
 * bookmark list.
 */
package app.dialogs;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.bookmarks.BookmarksFragment;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.dto.Bookmark;

/**
 * Диалог с кнопкой добавления и удаления закладки
 */
public class BookmarkFragment extends DialogFragment {
    /**
     * Id of the bookmark the button stands for: taken from the scan's match or from the bookmark
     * created by the last click, and used for deletion.
     */
    private String bookmarkId;
    /**
     * While false, a click on a selected button deletes nothing, though the change notice is still
     * sent.
     */
    private boolean deletable = true;

    /**
     * Создать или удалить закладку
     *
     * @param pageNumber помеченная закладкой страница
     */
    protected void bindBookmarkButton(final View view, final int pageNumber, final String itemId, final String title, final String type) {

        ImageButton button = view.findViewById(IdRes.bookmarkButton);
        button.setSelected(false);

        for (final Bookmark bookmark : Bookmark.getBookmarks(getActivity())) {
            // Page -1 marks a whole-item bookmark, matched on itemId (kept in description) alone;
            // other bookmarks must also match the page, so item x on page 5 does not select the
            // button on page 6.
            if (bookmark.pageNum == -1) {
                if (itemId.equals(bookmark.description)) {
                    button.setSelected(true);
                    bookmarkId = bookmark.bookmarkId;
                    break;
                }
            } else if (bookmark.pageNum == pageNumber && itemId.equals(bookmark.description)) {
                button.setSelected(true);
                bookmarkId = bookmark.bookmarkId;
                break;
            }
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!button.isSelected()) {
                    Bookmark bookmark = new Bookmark(getActivity(), pageNumber, itemId,
                            title, type);
                    bookmarkId = bookmark.bookmarkId;
                    Bookmark.saveBookmark(getActivity(), bookmark);
                    Toast.makeText(getActivity(), StringResourceIds.bookmarkAdded, Toast.LENGTH_SHORT).show();
                    button.setSelected(true);
                } else if (deletable) {
                    // If deletion fails, the button stays selected and bookmarkId is kept, so the
                    // next click retries the same bookmark.
                    if (Bookmark.deleteBookmark(getActivity(), bookmarkId)) {
                        button.setSelected(false);
                        Toast.makeText(getActivity(), StringResourceIds.bookmarkDeleted, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), StringResourceIds.bookmarkDeleteError, Toast.LENGTH_SHORT).show();
                    }
                }

                // сообщить об изменении закладок
                BookmarksFragment.sendBookmarksChanged(getActivity());
            }
        });
    }
}

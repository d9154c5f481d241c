/*
 * Carries out a confirmed bookmark deletion. It asks Bookmark.deleteBookmark to remove the stored
 * entry. Only if that succeeds does it drop the entry from the fragment's list at the position
 * DeleteClickListener captured and refresh the adapter. A toast reports either outcome.
 */
package app.bookmarks;

import android.content.DialogInterface;
import android.widget.Toast;

import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.dto.Bookmark;

// слушатель подтверждения на удаление закладки
class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    ConfirmDeleteListener(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean deleted = Bookmark.deleteBookmark(listener.adapter.fragment.getActivity(),
                listener.bookmark.bookmarkId);
        if (deleted) {
            // Removes by index instead of reloading, so the list must still be the one the row was
            // bound from.
            listener.adapter.fragment.bookmarks.remove(listener.position);
            Toast.makeText(listener.adapter.fragment.getActivity(), StringResourceIds.bookmarkDeleted, Toast.LENGTH_SHORT).show();
            listener.adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(listener.adapter.fragment.getActivity(), StringResourceIds.bookmarkNotDeleted, Toast.LENGTH_SHORT).show();
        }
    }
}

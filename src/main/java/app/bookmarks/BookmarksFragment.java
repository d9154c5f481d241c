/*
 * Shows the saved bookmarks in a list, reopens the bookmarked item when a row is tapped, and lets
 * each row be deleted after a confirmation. onCreateView loads the list from
 * Bookmark.getBookmarks, binds BookmarkAdapter, which reads the shared bookmarks field on every
 * call, and registers a local broadcast receiver that onDestroyView unregisters. Calling
 * sendBookmarksChanged makes a fragment whose view is showing reload from storage. Row taps
 * dispatch on the bookmark's type string to the host MainBookActivity, a child fragment or a
 * dialog. The delete button goes through DeleteClickListener and ConfirmDeleteListener, which edit
 * this same list in place.
 */
package app.bookmarks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import app.dialogs.AudioDialog;
import app.dialogs.DictionaryFragment;
import app.dialogs.ImageDialogFragment;
import app.dialogs.VideoDialogFragment;

import app.core.BookUtils;

import java.util.ArrayList;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dto.Bookmark;
import ru.taldenix.pocketschool.dto.items.InteractiveItem;
import ru.taldenix.pocketschool.dto.items.TestItem;
import ru.taldenix.pocketschool.fragments.BaseFragment;
import ru.taldenix.pocketschool.fragments.PdfReaderFragment2;

public class BookmarksFragment extends BaseFragment {

    /**
     * Package-private so ConfirmDeleteListener can remove a deleted entry directly.
     * reloadBookmarks replaces the whole list, so other code should not keep its own reference to
     * it.
     */
    ArrayList<Bookmark> bookmarks;
    private BookmarkAdapter adapter;

    private BroadcastReceiver bookmarkReceiver;

    /**
     * Posts through LocalBroadcastManager, so only receivers in this process see it. The action
     * string must match the one registerReceiver filters on, or nothing reloads.
     */
    public static void sendBookmarksChanged(Context context) {
        Intent intent = new Intent("ACTION_BOOKMARKS_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Replacing the field is enough for the adapter, because it reads bookmarks on every call. The
     * null check lets this run before any adapter exists.
     */
    private void reloadBookmarks() {
        bookmarks = Bookmark.getBookmarks(getActivity());
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void registerReceiver() {
        bookmarkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                if ("ACTION_BOOKMARKS_CHANGED".equals(intent.getAction())) {
                    reloadBookmarks();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("ACTION_BOOKMARKS_CHANGED");

        // Uses the activity field, the same instance onDestroyView unregisters from. Each
        // onCreateView builds a fresh receiver, so each view creation is matched by one
        // unregistration.
        LocalBroadcastManager.getInstance(activity).registerReceiver(bookmarkReceiver, intentFilter);
    }

    /**
     * Passes bookmarkReceiver to the same LocalBroadcastManager it went to in registerReceiver. It
     * is skipped when no view was ever created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bookmarkReceiver != null)
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(bookmarkReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.fragmentBookmarks, container, false);
        ListView listView = view.findViewById(IdRes.bookmarksList);
        TextView empty = view.findViewById(IdRes.emptyView);
        empty.setAllCaps(true);
        empty.setText(StringResourceIds.noBookmarks);
        listView.setEmptyView(empty);
        // Loaded before setAdapter so that getCount never sees a null list.
        bookmarks = Bookmark.getBookmarks(getActivity());
        listView.setAdapter(adapter = new BookmarkAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bookmark bookmark = (Bookmark) adapter.getItem(position);
                // Every type opens through the host activity, so taps do nothing unless the host
                // is a MainBookActivity. A null bookmark, a null type, or a type not listed below
                // is ignored as well.
                if (activity instanceof MainBookActivity) {
                    MainBookActivity mba = (MainBookActivity) activity;
                    if (bookmark != null && bookmark.type != null) {
                        switch (bookmark.type) {
                            case "Ссылка":
                                mba.dismissActiveDialog();
                                // Stored page numbers are one above the value openBookPart gets
                                // here: pageNum 5 passes 4.
                                mba.openBookPart(bookmark.bookPart, bookmark.pageNum - 1);
                                break;
                            case "Таблица":
                                // Opens the table as a PDF of the current book inside this
                                // fragment's child container. addToBackStack lets Back remove it
                                // again.
                                PdfReaderFragment2 pdfReaderFragment2 = PdfReaderFragment2.newInstance(
                                        BookApplication.getInstance().currentBookName, bookmark.description);
                                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                                transaction.add(IdRes.fragmentContainer, pdfReaderFragment2, PdfReaderFragment2.TAG);
                                transaction.addToBackStack(null);
                                transaction.commit();
                                break;
                            case "Тест":
                                // Tests and interactives are rebuilt from the bookmark before
                                // BookUtils opens them: title becomes keyWord and description
                                // carries over.
                                TestItem testItem = new TestItem();
                                testItem.keyWord = bookmark.title;
                                testItem.description = bookmark.description;
                                BookUtils.openTest(mba, testItem);
                                break;
                            case "Интерактив":
                                InteractiveItem item = new InteractiveItem();
                                item.keyWord = bookmark.title;
                                item.description = bookmark.description;
                                BookUtils.openInteractive(mba, item);
                                break;
                            case "Словарь":
                                // newInstance may return null, and then no dialog is shown or
                                // registered.
                                DialogFragment dictionaryFragment = DictionaryFragment.newInstance(mba, bookmark.pageNum, bookmark.description);
                                if (dictionaryFragment != null) {
                                    dictionaryFragment.show(mba.getSupportFragmentManager(), DictionaryFragment.class.getSimpleName());
                                    mba.setActiveDialog(dictionaryFragment);
                                }
                                break;
                            case "Заметка":
                                // The note's id is the item the bookmark points at, kept in
                                // description as for the other types.
                                BookUtils.openNote(getActivity(), bookmark.description);
                                break;
                            // Each media dialog is shown on the activity's support fragment
                            // manager and passed to setActiveDialog. Both spellings of a type
                            // share one branch, for example "jpg" and "IMAGE".
                            case "IMAGE":
                            case "jpg":
                                DialogFragment imageDialogFragment = ImageDialogFragment.newInstance(bookmark.description, "");
                                imageDialogFragment.show(mba.getSupportFragmentManager(), ImageDialogFragment.class.getSimpleName());

                                mba.setActiveDialog(imageDialogFragment);
                                break;
                            case "VIDEO":
                            case "mp4":
                            case "ANIMATION":
                                DialogFragment videoDialogFragment = VideoDialogFragment.newInstance(bookmark.pageNum, bookmark.description, bookmark.title);
                                videoDialogFragment.show(mba.getSupportFragmentManager(), VideoDialogFragment.class.getSimpleName());
                                mba.setActiveDialog(videoDialogFragment);
                                break;
                            case "wav":
                            case "ogg":
                            case "mp3":
                            case "SOUND":
                                DialogFragment dialog = AudioDialog.newInstance(bookmark.pageNum, bookmark.description, bookmark.title);
                                dialog.show(mba.getSupportFragmentManager(), AudioDialog.class.getSimpleName());
                                mba.setActiveDialog(dialog);
                                break;
                        }
                    }
                }
            }
        });
        // Registered together with the view so that the unregistration in onDestroyView matches
        // it.
        registerReceiver();
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view;
    }

    /**
     * Reads the outer bookmarks field on every call, so changing or replacing that list and then
     * calling notifyDataSetChanged is all a refresh needs. The fragment field is there for the
     * delete listeners.
     */
    class BookmarkAdapter extends BaseAdapter {

        final BookmarksFragment fragment = BookmarksFragment.this;

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they shift when an entry is removed.
            return position;
        }


        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new one only when there is
            // none.
            if (view == null) view = View.inflate(getActivity(), Layouts.itemBookmark, null);
            final Bookmark bookmark = bookmarks.get(position);
            TextView title = view.findViewById(IdRes.bookmarkTitle);
            // Maps raw type codes to display labels: "mp4" shows as "Видео", "jpg" as
            // "Изображение", and the audio extensions become the "SOUND" marker. "Ссылка" becomes
            // null so it gets no prefix, and other types show as stored.
            String type = bookmark.type;
            if (type != null) {
                if ("mp4".equals(type)) type = "Видео";
                else if ("jpg".equals(bookmark.type)) type = "Изображение";
                else if ("ogg".equals(bookmark.type) || "wav".equals(bookmark.type)
                        || "mp3".equals(bookmark.type)) {
                    type = "SOUND";
                } else if (type.equals("Ссылка"))
                    type = null;
            }

            // The label is prefixed with ". " and rendered through Html.fromHtml, and description
            // stands in when title is null. For example, type "ogg" with title "Lesson 1" gives
            // "Аудио. Lesson 1", and a "Ссылка" bookmark shows only its title.
            if (bookmark.title != null) {
                if (("Тест").equals(type))
                    title.setText(Html.fromHtml(type + ". " + bookmark.title));
                else if ("SOUND".equals(type)) title.setText(Html.fromHtml("Аудио. " + bookmark.title));
                else {
                    if (type == null) title.setText(Html.fromHtml(bookmark.title));
                    else
                        title.setText(Html.fromHtml(type + ". " + bookmark.title));
                }
            } else {
                if (type == null) title.setText(Html.fromHtml(bookmark.description));
                else
                    title.setText(Html.fromHtml(type + ". " + bookmark.description));
            }
            // A fresh listener is attached each time the row is bound, so a recycled row's button
            // carries the bookmark and position it now shows.
            View deleteView = view.findViewById(IdRes.deleteButton);
            //нажатие на кнопку удаления закладки
            deleteView.setOnClickListener(new DeleteClickListener(this, bookmark, position));
            return view;
        }
    }
}

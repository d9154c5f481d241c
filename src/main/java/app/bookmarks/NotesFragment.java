/*
 * Shows the user's notes in a DirectionListView, with an empty-state label, an add button and a
 * delete button on each row. onCreateView loads the notes into the notes field, and NotesAdapter
 * reads that same field on every call. A delete removes the entry after Note.deleteNote succeeds,
 * and onActivityResult replaces the whole list when NoteActivity returns OK. Tapping a row opens
 * the note through BookUtils, and the add button slides off while scrolling in one direction and
 * back on in the other.
 */
package app.bookmarks;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.BookUtils;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import java.util.ArrayList;

import ru.taldenix.pocketschool.activities.NoteActivity;
import ru.taldenix.pocketschool.dto.Note;
import ru.taldenix.pocketschool.fragments.BaseFragment;
import ru.taldenix.pocketschool.widgets.DirectionListView;

public class NotesFragment extends BaseFragment {
    /**
     * Raw list of Note objects that the adapter casts element by element. A reload replaces the
     * list object, which is why the adapter reads this field each time instead of keeping its own
     * reference.
     */
    private ArrayList notes;
    private NotesAdapter adapter;

    private class NotesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int position) {
            return notes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when an earlier note is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. The title and delete listener are set
            // again on every call because the row may have shown a different note.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), Layouts.noteItem, null);
            }
            final Note note = (Note) notes.get(position);
            ((TextView)convertView.findViewById(IdRes.title)).setText(note.title);
            convertView.findViewById(IdRes.deleteButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(StringResourceIds.deleteNoteConfirm)
                            .setPositiveButton(StringResourceIds.confirm, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entry is removed and the adapter notified only after the
                                    // stored note was deleted. On failure the list is left
                                    // unchanged and only a toast is shown.
                                    if (Note.deleteNote(getActivity(), note.noteId)) {
                                        // Uses the position from the getView call that created
                                        // this listener.
                                        notes.remove(position);
                                        Toast.makeText(getActivity(), StringResourceIds.noteDeleted, Toast.LENGTH_SHORT).show();
                                        NotesAdapter.this.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(getActivity(), StringResourceIds.deleteFailed, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(StringResourceIds.cancel, null).show();
                }
            });
            return convertView;
        }
    }

    /**
     * Reloads the whole list only for request code 0x20 (32, the code used to start NoteActivity)
     * with Activity.RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BookUtils.log(getClass().getSimpleName(), "onActivityResult, requestCode: "+requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 0x20) && (resultCode == Activity.RESULT_OK)) {
            // Reloads every note rather than inserting only the new one. The new list reaches the
            // adapter through the notes field.
            notes = Note.getNotes(getActivity());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.notesList, container, false);
        DirectionListView listView = view.findViewById(IdRes.listView);
        TextView emptyView = view.findViewById(IdRes.emptyView);
        emptyView.setAllCaps(true);
        emptyView.setText(StringResourceIds.noNotes);
        // The list shows emptyView whenever the adapter reports zero notes.
        listView.setEmptyView(emptyView);

        final View addButton = view.findViewById(IdRes.addButton);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NoteActivity.class);
                // 0x20 is the request code onActivityResult checks before it reloads.
                startActivityForResult(intent, 0x20);
            }
        });

        // Slides the add button out on one scroll direction and back in on the other
        listView.setOnDetectScrollListener(new DirectionListView.OnDetectScrollListener() {
            // True only while the hide animation runs, set by that animation's listener, so scroll
            // events during it are ignored. The show animation has no listener and never sets this
            // flag.
            private boolean animating = false;

            @Override
            public void onScrollUp() {
                if (animating) {
                    return;
                }
                // A translationY of 0 puts the button back at its laid-out position.
                addButton.animate()
                        .translationY(0)
                        .setInterpolator(new LinearInterpolator())
                        .start();
            }

            @Override
            public void onScrollDown() {
                if (animating) {
                    return;
                }
                // Moves the button down by its height plus its bottom margin so it clears the
                // bottom edge; for example, a height of 56 px and a margin of 16 px give a
                // translationY of 72. The cast requires the button's parent to supply
                // FrameLayout.LayoutParams.
                int bottomMargin = ((FrameLayout.LayoutParams) addButton.getLayoutParams()).bottomMargin;
                ViewPropertyAnimator animate = addButton.animate()
                        .translationY(addButton.getHeight() + bottomMargin)
                        .setInterpolator(new LinearInterpolator());
                animate.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }
                });

                animate.start();
            }
        });

        // Notes are loaded before the adapter is attached because ListView.setAdapter asks the
        // adapter for its count straight away.
        notes = Note.getNotes(getActivity());
        // Kept in a field so onActivityResult can notify it after a reload.
        listView.setAdapter(adapter = new NotesAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView list, View view, int position, long id) {
                Note note = (Note) adapter.getItem(position);
                BookUtils.openNote(getActivity(), note.noteId);
            }
        });

        // Measures the view unconstrained in both width and height before returning it.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view;
    }
}

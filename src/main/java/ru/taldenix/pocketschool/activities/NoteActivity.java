/*
 * Screen for writing a new note or editing an existing one. A note id in the intent switches to
 * edit mode, which fills both fields and locks the title. Saving in edit mode updates the matching
 * notes row through the content resolver, while create mode builds and saves a new Note. Either
 * save ends with a toast, a hidden keyboard and RESULT_OK; the Up button ends with
 * RESULT_CANCELED.
 */
package ru.taldenix.pocketschool.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.BookUtils;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.dto.Note;

public class NoteActivity extends AppCompatActivity {
    private EditText descriptionField;
    private EditText titleField;
    /**
     * Set only in onCreate, when the id lookup returned a note.
     */
    private boolean isEditMode = false;

    private void hideKeyboard() {
        BookUtils.hideKeyboard(this, descriptionField);
        BookUtils.hideKeyboard(this, titleField);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityNote);
        Note note = null;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(StringResourceIds.noteScreenTitle);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String noteId = intent.getStringExtra("ARG_NOTE_ID");
            if (noteId != null) {
                // An id that finds no note leaves note null, so the screen stays in create mode.
                note = Note.getNoteByID(this, noteId);
            }
        }

        titleField = findViewById(IdRes.noteTitle);
        descriptionField = findViewById(IdRes.noteDescription);
        if (note != null) {
            isEditMode = true;
            titleField.setText(note.title);
            // The title cannot be edited, so in edit mode only the description can change.
            titleField.setEnabled(false);
            descriptionField.setText(note.description);
        }

        // Captured for the click listener; it is null in create mode, where it is not used.
        String noteId = note != null ? note.noteId : null;
        findViewById(IdRes.saveNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = titleField.getText().toString();
                String description = descriptionField.getText().toString();
                if (isEditMode) {
                    ContentValues values = new ContentValues();
                    values.put("TITLE", title);
                    values.put("DESCRIPTION", description);
                    // Matches rows by NOTE_ID; the title written back is the loaded, locked value.
                    int count = getContentResolver().update(BookContract.contentUri(BookContract.NotesTable.class), values, "NOTE_ID = ?", new String[]{noteId});
                    // Exactly one row counts as success; 0 or several updated rows show the
                    // failure toast.
                    if (count == 1) {
                        Toast mainActionSuccess = Toast.makeText(NoteActivity.this, StringResourceIds.noteUpdated, Toast.LENGTH_SHORT);
                        // On large screens the toast keeps the system's default position.
                        if (!BookApplication.isLargeScreen) mainActionSuccess.setGravity(Gravity.CENTER, 0, 0);
                        mainActionSuccess.show();
                    } else {
                        Toast mainActionError = Toast.makeText(NoteActivity.this, StringResourceIds.noteUpdateFailed, Toast.LENGTH_SHORT);
                        if (!BookApplication.isLargeScreen) mainActionError.setGravity(Gravity.CENTER, 0, 0);
                        mainActionError.show();

                    }
                } else {
                    // Create path: a new Note is built from the two texts and saved, then the
                    // saved toast shows.
                    Note note = new Note(NoteActivity.this, description, title);
                    Note.saveNote(NoteActivity.this, note);

                    Toast mainActionSuccess = Toast.makeText(NoteActivity.this, StringResourceIds.noteSaved, Toast.LENGTH_SHORT);
                    if (!BookApplication.isLargeScreen) mainActionSuccess.setGravity(Gravity.CENTER, 0, 0);
                    mainActionSuccess.show();
                }
                hideKeyboard();
                // RESULT_OK is set on both paths, whichever toast appeared.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        if (isEditMode) {
            // Focus goes to the field the user can edit, which is the description here because the
            // title is locked.
            BookUtils.showKeyboard(this, descriptionField);
        } else {
            BookUtils.showKeyboard(this, titleField);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate arrives here as android.R.id.home.
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

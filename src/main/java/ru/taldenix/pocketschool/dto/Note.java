/*
 * Models a user's free-text note in the open book and stores it in the notes table through the
 * content resolver. A new Note takes a random id, and takes the current user and book from
 * Bookmark's helpers, so notes are keyed exactly like bookmarks. saveToCache adds its insert to a
 * batch that Cache.saveToCache runs. getNotes and getNoteByID both rebuild objects through
 * readNote, and deleteNote removes rows by note id.
 */
package ru.taldenix.pocketschool.dto;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.UUID;

import app.core.BookUtils;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.db.BookContract.NotesTable;
import ru.taldenix.pocketschool.db.Cache;
import ru.taldenix.pocketschool.db.CacheEntity;

/**
 * A note of the current user in the current book (NotesTable).
 */
public class Note implements CacheEntity {
    private static final String TAG = Note.class.getSimpleName();

    public String noteId;
    public String userName;
    public String bookName;
    public String title;
    public String description;

    public Note() {
    }

    public Note(Context context, String description, String title) {
        // Random UUID string. getNoteByID and deleteNote look notes up by this value.
        this.noteId = UUID.randomUUID().toString();
        this.userName = Bookmark.currentUserName(context);
        this.bookName = Bookmark.currentBookName();
        this.description = description;
        this.title = title;
    }

    @Override
    public ContentProviderOperation saveToCache(Context context, ArrayList<ContentProviderOperation> ops) {
        ContentValues values = new ContentValues();
        values.put(NotesTable.USER_NAME, userName);
        values.put(NotesTable.BOOK_NAME, bookName);
        values.put(NotesTable.TITLE, title);
        values.put(NotesTable.DESCRIPTION, description);
        values.put(NotesTable.NOTE_ID, noteId);
        ContentProviderOperation op = ContentProviderOperation
                .newInsert(BookContract.contentUri(NotesTable.class)).withValues(values).build();
        ops.add(op);
        return op;
    }

    /**
     * Reads the row the cursor is on without moving it, so callers must position the cursor first.
     * Columns are found by name, so the query's projection must include them.
     */
    private static Note readNote(Cursor cursor) {
        Note note = new Note();
        note.noteId = cursor.getString(cursor.getColumnIndex(NotesTable.NOTE_ID));
        note.userName = cursor.getString(cursor.getColumnIndex(NotesTable.USER_NAME));
        note.bookName = cursor.getString(cursor.getColumnIndex(NotesTable.BOOK_NAME));
        note.title = cursor.getString(cursor.getColumnIndex(NotesTable.TITLE));
        note.description = cursor.getString(cursor.getColumnIndex(NotesTable.DESCRIPTION));
        return note;
    }

    /**
     * Notes of the current user in the current book, oldest first.
     */
    public static ArrayList<Note> getNotes(Context context) {
        ArrayList<Note> notes = new ArrayList<>();
        // Filters on the current user and book, using the empty-string fallbacks. Sorting by ID
        // keeps insertion order, and a null cursor gives an empty list.
        Cursor cursor = context.getContentResolver().query(BookContract.contentUri(NotesTable.class), null,
                NotesTable.USER_NAME + " = ? and " + NotesTable.BOOK_NAME + " = ?",
                new String[]{Bookmark.currentUserName(context), Bookmark.currentBookName()}, NotesTable.ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                notes.add(readNote(cursor));
            }
            cursor.close();
        }
        return notes;
    }

    /**
     * @return the note with this id, or null if there is none
     */
    public static Note getNoteByID(Context context, String noteId) {
        Note note = null;
        // Matches only on note id, not on user or book. There is no sort order, so if several rows
        // share the id, the first one the provider returns is used.
        Cursor cursor = context.getContentResolver().query(BookContract.contentUri(NotesTable.class), null,
                NotesTable.NOTE_ID + " = ?", new String[]{noteId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                note = readNote(cursor);
            }
            cursor.close();
        }
        return note;
    }

    public static void saveNote(Context context, Note note) {
        // Failures are logged and dropped, so the caller cannot tell whether the note was stored.
        try {
            Cache.saveToCache(context, note);
        } catch (Exception e) {
            BookUtils.log(TAG, "saveNote: " + e);
        }
    }

    /**
     * @return true if a note with this id was deleted
     */
    public static boolean deleteNote(Context context, String noteId) {
        // A null id returns false without a query. Otherwise the result is true when at least one
        // row with that id was deleted.
        if (noteId == null) {
            return false;
        }
        int rows = context.getContentResolver().delete(BookContract.contentUri(NotesTable.class),
                NotesTable.NOTE_ID + " = ?", new String[]{noteId});
        return rows > 0;
    }
}

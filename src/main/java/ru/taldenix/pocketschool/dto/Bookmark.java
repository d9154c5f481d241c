/*
 * Models a user's bookmark in the open book and moves it to and from the bookmarks table through
 * the content resolver. The constructors stamp each new bookmark with a random id and with the
 * current user, book and book part. saveToCache turns a bookmark into an insert for a batch that
 * Cache.saveToCache runs, and getBookmarks reads back the rows for that same user and book. Note
 * also uses the static currentUserName and currentBookName helpers, so both kinds of record are
 * keyed the same way.
 */
package ru.taldenix.pocketschool.dto;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.UUID;

import app.core.AppPrefs;
import app.core.BookUtils;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.db.BookContract.BookmarksTable;
import ru.taldenix.pocketschool.db.Cache;
import ru.taldenix.pocketschool.db.CacheEntity;

/**
 * A bookmark of the current user in the current book (BookmarksTable). pageNum is 1-based, or -1
 * for an item not tied to a page; type names what the bookmark opens.
 */
public class Bookmark implements CacheEntity {
    private static final String TAG = Bookmark.class.getSimpleName();

    /**
     * Random UUID string set by the constructors. deleteBookmark matches rows by this value, not
     * by the table's ID column.
     */
    public String bookmarkId;
    public String userName;
    public String bookName;
    public String title;
    public String description;
    public String type;
    public String bookPart;
    public int pageNum;

    public Bookmark() {
    }

    /**
     * Same as the five-argument constructor, with a null title.
     */
    public Bookmark(Context context, int pageNum, String description, String type) {
        this(context, pageNum, description, null, type);
    }

    public Bookmark(Context context, int pageNum, String description, String title, String type) {
        // Each object gets a fresh UUID, so two bookmarks on the same page become separate rows.
        this.bookmarkId = UUID.randomUUID().toString();
        this.userName = currentUserName(context);
        this.bookName = currentBookName();
        this.pageNum = pageNum;
        this.description = description;
        this.title = title;
        this.type = type;
        // The open book part, so a page bookmark ("Ссылка") reopens the part it was made in.
        this.bookPart = BookApplication.getInstance().currentBookPart;
    }

    /**
     * Falls back to an empty string when no user name is stored, so rows and query arguments
     * always get a non-null user. Saving and querying both go through this helper, which keeps the
     * two in step.
     */
    static String currentUserName(Context context) {
        String userName = AppPrefs.getInstance(context).getUserName();
        return userName != null ? userName : "";
    }

    static String currentBookName() {
        String bookName = BookApplication.getInstance().currentBookName;
        return bookName != null ? bookName : "";
    }

    @Override
    public ContentProviderOperation saveToCache(Context context, ArrayList<ContentProviderOperation> ops) {
        ContentValues values = new ContentValues();
        values.put(BookmarksTable.USER_NAME, userName);
        values.put(BookmarksTable.BOOK_NAME, bookName);
        values.put(BookmarksTable.TYPE, type);
        values.put(BookmarksTable.BOOK_PART, bookPart);
        values.put(BookmarksTable.PAGE_NUMBER, pageNum);
        values.put(BookmarksTable.BOOKMARK_ID, bookmarkId);
        values.put(BookmarksTable.TITLE, title);
        values.put(BookmarksTable.DESCRIPTION, description);
        ContentProviderOperation op = ContentProviderOperation
                .newInsert(BookContract.contentUri(BookmarksTable.class)).withValues(values).build();
        ops.add(op);
        return op;
    }

    /**
     * Bookmarks of the current user in the current book, oldest first.
     */
    public static ArrayList<Bookmark> getBookmarks(Context context) {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        // Selects by user and book with the same empty-string fallbacks used when saving. Rows are
        // ordered by the table's ID column ascending, and a null cursor yields an empty list.
        Cursor cursor = context.getContentResolver().query(BookContract.contentUri(BookmarksTable.class), null,
                BookmarksTable.USER_NAME + " = ? and " + BookmarksTable.BOOK_NAME + " = ?",
                new String[]{currentUserName(context), currentBookName()}, BookmarksTable.ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.bookmarkId = cursor.getString(cursor.getColumnIndex(BookmarksTable.BOOKMARK_ID));
                bookmark.userName = cursor.getString(cursor.getColumnIndex(BookmarksTable.USER_NAME));
                bookmark.bookName = cursor.getString(cursor.getColumnIndex(BookmarksTable.BOOK_NAME));
                bookmark.type = cursor.getString(cursor.getColumnIndex(BookmarksTable.TYPE));
                bookmark.bookPart = cursor.getString(cursor.getColumnIndex(BookmarksTable.BOOK_PART));
                bookmark.pageNum = cursor.getInt(cursor.getColumnIndex(BookmarksTable.PAGE_NUMBER));
                bookmark.title = cursor.getString(cursor.getColumnIndex(BookmarksTable.TITLE));
                bookmark.description = cursor.getString(cursor.getColumnIndex(BookmarksTable.DESCRIPTION));
                bookmarks.add(bookmark);
            }
            cursor.close();
        }
        return bookmarks;
    }

    /**
     * Errors from Cache.saveToCache are only logged, so the caller gets no sign that the bookmark
     * was not stored.
     */
    public static void saveBookmark(Context context, Bookmark bookmark) {
        try {
            Cache.saveToCache(context, bookmark);
        } catch (Exception e) {
            BookUtils.log(TAG, "saveBookmark: " + e);
        }
    }

    /**
     * @return true if a bookmark with this id was deleted
     */
    public static boolean deleteBookmark(Context context, String bookmarkId) {
        // A null id returns false without touching the provider.
        if (bookmarkId == null) {
            return false;
        }
        int rows = context.getContentResolver().delete(BookContract.contentUri(BookmarksTable.class),
                BookmarksTable.BOOKMARK_ID + " = ?", new String[]{bookmarkId});
        // Every row that carries this bookmarkId is deleted, and the result is true if at least
        // one was.
        return rows > 0;
    }
}

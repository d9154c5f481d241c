/*
 * Holds one book as a plain data object. The server fills the public fields, saveToCache turns
 * them into a single insert or update for BookTable, and Parcelable carries the object between
 * components. saveToCache only builds the operation and appends it to the caller's list; applying
 * the batch is up to the caller. The parcel constructor and writeToParcel must keep the same field
 * order and types. The transient status and popup flag are not written, so they restart at their
 * defaults after unparcelling.
 */
package ru.taldenix.pocketschool.dto;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.core.AppPrefs;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.db.CacheEntity;
import ru.taldenix.pocketschool.tools.encode.StringCipher;

/**
 * A book of the user's library. Gson fills it from the "my_books" reply by field name;
 * BookUtils reads it back from BookTable. URL and KEY are kept encrypted in the table.
 */
public class Book implements Parcelable, CacheEntity {

    public enum DownloadingStatus {
        INITIAL,
        DOWNLOADING,
        PAUSED
    }

    public long id;
    /**
     * saveToCache finds an existing row by this id together with the user name, not by id.
     */
    public long bookUniqueID;
    /**
     * Local time of the first download, in ms (ACTIVATION_DATE_LOCAL); 0 until then.
     */
    public long activationDate;

    public int bookCode;
    public int activations_left;
    public int activations_max;
    public int deactivations_left;
    public int deactivations_max;
    public int activations_time_hour;
    public int deactivations_time_hour;
    public int page_quantity;
    public int last_opened_page;
    /**
     * 1 when the archive is on the device (DOWNLOADED), else 0.
     */
    public int downloadedLocal;

    public String name;
    public String short_name;
    public String description;
    public String author;
    public String image;
    public String date;
    public String edition;
    public String pages;
    public String assembly;
    public String assembly_date;
    /**
     * saveToCache passes url and key through StringCipher.encrypt on the way to the table. The
     * parcel carries them exactly as they are in the object.
     */
    public String url;
    public String key;
    public String category;
    public String book_class;

    // UI state only: neither read from the server nor parcelled.
    public transient DownloadingStatus status = DownloadingStatus.INITIAL;
    public transient boolean isActivationPopupShowing;

    /**
     * Gson uses this no-argument constructor, and fields keep their defaults until it sets them.
     */
    public Book() {
    }

    /**
     * Writes this server book into BookTable for the current user. A row of the same user keeps
     * DOWNLOADED, ACTIVATION_DATE_LOCAL and LAST_OPENED_PAGE, and, once downloaded, the ASSEMBLY and
     * ASSEMBLY_DATE of the copy on the device (MyLibFragment compares them with the server's to
     * offer an update). Any other row with this UNIQUE_ID is replaced.
     */
    @Override
    public ContentProviderOperation saveToCache(Context context, ArrayList<ContentProviderOperation> ops) {
        // The user name is stored in the USER_TOKEN column and scopes the row. A null user name
        // skips the lookup below and always produces an insert.
        String userName = AppPrefs.getInstance(context).getUserName();
        ContentValues values = new ContentValues();
        values.put(BookContract.BookTable.BOOK_ID, id);
        values.put(BookContract.BookTable.UNIQUE_ID, bookUniqueID);
        values.put(BookContract.BookTable.SHORT_NAME, short_name);
        values.put(BookContract.BookTable.KEY, StringCipher.encrypt(context, key));
        values.put(BookContract.BookTable.BOOK_NAME, name);
        values.put(BookContract.BookTable.AUTHOR, author);
        values.put(BookContract.BookTable.IMAGE, image);
        values.put(BookContract.BookTable.CATEGORY, category);
        values.put(BookContract.BookTable.CLASS, book_class);
        values.put(BookContract.BookTable.EDITION, edition);
        values.put(BookContract.BookTable.PAGE_QUANTITY, page_quantity);
        values.put(BookContract.BookTable.BOOK_CODE, bookCode);
        values.put(BookContract.BookTable.DATE, date);
        values.put(BookContract.BookTable.USER_TOKEN, userName);
        values.put(BookContract.BookTable.ACTIVATIONS_LEFT, activations_left);
        values.put(BookContract.BookTable.ACTIVATIONS_MAX, activations_max);
        values.put(BookContract.BookTable.ACTIVATIONS_TIME_HOUR, activations_time_hour);
        values.put(BookContract.BookTable.DEACTIVATIONS_LEFT, deactivations_left);
        values.put(BookContract.BookTable.DEACTIVATIONS_MAX, deactivations_max);
        values.put(BookContract.BookTable.DEACTIVATIONS_TIME_HOUR, deactivations_time_hour);
        values.put(BookContract.BookTable.URL, StringCipher.encrypt(context, url));
        values.put(BookContract.BookTable.DESCRIPTION, description);
        values.put(BookContract.BookTable.PAGES, pages);

        // Matching on both columns gives each user a separate row for the same book.
        String selection = BookContract.BookTable.UNIQUE_ID + " = ? and " + BookContract.BookTable.USER_TOKEN + " = ?";
        String[] selectionArgs = {String.valueOf(bookUniqueID), userName};
        Uri uri = BookContract.contentUri(BookContract.BookTable.class);
        boolean exists = false;
        boolean downloaded = false;
        if (userName != null) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{BookContract.BookTable.DOWNLOADED}, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    exists = true;
                    // Only the first matching row is read. DOWNLOADED equal to 1 counts as
                    // downloaded; any other value does not.
                    downloaded = cursor.getInt(0) == 1;
                }
                cursor.close();
            }
        }

        ContentProviderOperation op;
        if (exists) {
            // Example: a downloaded row holding assembly "3", with a server reply of "4", keeps
            // "3", so the two differ. Had the row not been downloaded, it would now hold "4".
            if (!downloaded) {
                values.put(BookContract.BookTable.ASSEMBLY, assembly);
                values.put(BookContract.BookTable.ASSEMBLY_DATE, assembly_date);
            }
            op = ContentProviderOperation.newUpdate(uri).withValues(values)
                    .withSelection(selection, selectionArgs).build();
        } else {
            values.put(BookContract.BookTable.ASSEMBLY, assembly);
            values.put(BookContract.BookTable.ASSEMBLY_DATE, assembly_date);
            // A new row starts not downloaded with activation date 0. LAST_OPENED_PAGE is not set
            // here, leaving whatever the table gives it.
            values.put(BookContract.BookTable.DOWNLOADED, 0);
            values.put(BookContract.BookTable.ACTIVATION_DATE_LOCAL, 0);
            op = ContentProviderOperation.newInsert(uri).withValues(values).build();
        }
        // The operation is both appended and returned. Nothing is written until the caller applies
        // ops.
        ops.add(op);
        return op;
    }

    /**
     * Reads in exactly the order writeToParcel writes: three longs, ten ints, then fourteen
     * strings.
     */
    protected Book(Parcel in) {
        id = in.readLong();
        bookUniqueID = in.readLong();
        activationDate = in.readLong();
        bookCode = in.readInt();
        activations_left = in.readInt();
        activations_max = in.readInt();
        deactivations_left = in.readInt();
        deactivations_max = in.readInt();
        activations_time_hour = in.readInt();
        deactivations_time_hour = in.readInt();
        page_quantity = in.readInt();
        last_opened_page = in.readInt();
        downloadedLocal = in.readInt();
        name = in.readString();
        short_name = in.readString();
        description = in.readString();
        author = in.readString();
        image = in.readString();
        date = in.readString();
        edition = in.readString();
        pages = in.readString();
        assembly = in.readString();
        assembly_date = in.readString();
        url = in.readString();
        key = in.readString();
        category = in.readString();
        book_class = in.readString();
    }

    /**
     * A new field must go at the same position here and in the parcel constructor. A mismatch
     * shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(bookUniqueID);
        dest.writeLong(activationDate);
        dest.writeInt(bookCode);
        dest.writeInt(activations_left);
        dest.writeInt(activations_max);
        dest.writeInt(deactivations_left);
        dest.writeInt(deactivations_max);
        dest.writeInt(activations_time_hour);
        dest.writeInt(deactivations_time_hour);
        dest.writeInt(page_quantity);
        dest.writeInt(last_opened_page);
        dest.writeInt(downloadedLocal);
        dest.writeString(name);
        dest.writeString(short_name);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeString(image);
        dest.writeString(date);
        dest.writeString(edition);
        dest.writeString(pages);
        dest.writeString(assembly);
        dest.writeString(assembly_date);
        dest.writeString(url);
        dest.writeString(key);
        dest.writeString(category);
        dest.writeString(book_class);
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR. newArray serves typed arrays such as Book[].
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}

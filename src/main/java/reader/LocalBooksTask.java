/*
 * Reads downloaded books through BookUtils on a worker thread and hands them to subclass
 * callbacks. onStarted runs on the main thread before the read, and onResult runs afterwards with
 * the array. The error argument is always null.
 */
package reader;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import app.core.BookUtils;
import ru.taldenix.pocketschool.dto.Book;

/**
 * Reads the current user's downloaded books from BookTable off the main thread.
 */
public abstract class LocalBooksTask extends AsyncTask<Void, Void, Book[]> {
    private final Context context;

    public LocalBooksTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public abstract void onStarted();

    public abstract void onResult(Book[] books, String error);

    @Override
    protected void onPreExecute() {
        onStarted();
    }

    @Override
    protected Book[] doInBackground(Void... params) {
        ArrayList<Book> books = BookUtils.getDownloadedBooks(context);
        // The zero-length array lets toArray size the result. An empty list gives an empty array,
        // never null.
        return books.toArray(new Book[0]);
    }

    @Override
    protected void onPostExecute(Book[] books) {
        onResult(books, null);
    }
}

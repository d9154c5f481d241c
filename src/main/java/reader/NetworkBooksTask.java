/*
 * The fetch runs in three steps. onStarted runs on the main thread. doInBackground then checks the
 * token, sends the request and writes the cache. Finally onResult runs on the main thread. The
 * error field carries the failure text from the worker thread to onPostExecute.
 */
package reader;

import android.content.Context;
import android.os.AsyncTask;

import app.core.AppPrefs;
import app.core.BookUtils;
import ru.taldenix.pocketschool.db.Cache;
import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.web.APIController;

/**
 * Fetches the user's books from the server ("my_books") and stores them in BookTable for the
 * current user. onResult gets the server's list, which MyLibFragment compares with the stored
 * books to detect updates, or the error text. Without a token nothing is fetched and onResult gets
 * (null, null).
 */
public abstract class NetworkBooksTask extends AsyncTask<Void, Void, Book[]> {
    private static final String TAG = NetworkBooksTask.class.getSimpleName();

    private final Context context;
    private String error;

    public NetworkBooksTask(Context context) {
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
        String token = AppPrefs.getInstance(context).getUserToken();
        if (token == null) {
            return null;
        }
        try {
            Book[] books = APIController.myBooks(token);
            // A null reply is passed on without touching the cache.
            if (books != null) {
                Cache.saveList(context, books);
            }
            return books;
        } catch (Exception e) {
            BookUtils.log(TAG, "myBooks: " + e);
            // Falls back to toString when the message is null. A failure then always reaches
            // onResult with a non-null error, which keeps it apart from the no-token case, where
            // both arguments are null.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Book[] books) {
        onResult(books, error);
    }
}

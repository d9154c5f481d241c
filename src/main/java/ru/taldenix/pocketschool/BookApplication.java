/*
 * Application object that stores itself in a static field during onCreate, so getInstance can
 * reach it, and reads the large-screen flag from resources at the same point. It also carries the
 * open book's zip storage, url, name, part and language as public fields for other code to share.
 */
package ru.taldenix.pocketschool;

import android.app.Application;

import net.lingala.zip4j.core.ZipFile;
import app.core.AppPrefs;
import app.reader.Bools;

public class BookApplication extends Application {
    private static BookApplication instance;
    public static boolean isLargeScreen = false;
    public ZipFile storage;
    public String currentBookUrl;
    public String currentBookName;
    public String currentBookPart;
    public String language;

    /**
     * Returns null until onCreate has run.
     */
    public static BookApplication getInstance() {
        return instance;
    }

    public void resetSession() {
        // Only the stored token is cleared; the current book's fields keep their values.
        AppPrefs.getInstance(this).clearUserToken();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BookApplication.instance = this;
        // isLargeScreen stays false until this line runs, so any layout choice made before it sees
        // the small-screen value.
        isLargeScreen = getResources().getBoolean(Bools.largeScreen);
    }
}

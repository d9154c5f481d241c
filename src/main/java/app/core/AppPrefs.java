/*
 * Keeps the app's settings, login details, tokens and per-book reading positions in one private
 * SharedPreferences file, reached through a single lazily created instance. Each value has a
 * getter and setter pair over a fixed key. Each setter edits and applies one change, so the new
 * value is visible in memory at once while the disk write finishes in the background. Book-scoped
 * integers and last-opened parts build their keys at call time from the current book name or a
 * book id, so the same call reads different entries as that context changes.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import ru.taldenix.pocketschool.BookApplication;

public class AppPrefs
{
    /**
     * Each key is the shared ".BooksApplication" prefix joined with its own suffix, so this one
     * resolves to ".BooksApplication.KEY_DISK_TOKEN". Renaming a key leaves values saved under the
     * old name unreachable.
     */
    private final static String diskTokenKey = ".BooksApplication".concat(".KEY_DISK_TOKEN");
    private final static String diskUsernameKey = ".BooksApplication".concat(".KEY_DISK_USERNAME");
    private final static String userNameKey = ".BooksApplication".concat(".KEY_USER_NAME");
    private final static String savedUserNameKey = ".BooksApplication".concat(".KEY_SAVED_USER_NAME");
    private final static String userPassKey = ".BooksApplication".concat(".KEY_USER_PASS");
    private final static String saveCredentialsFlagKey = ".BooksApplication".concat(".KEY_SAVE_CREDENTIALS_FLAG");
    private final static String useShortMenuFlagKey = ".BooksApplication".concat(".KEY_USE_SHORT_MENU_FLAG");
    private final static String wifiFlagKey = ".BooksApplication".concat(".KEY_WIFI_FLAG");

    private static AppPrefs instance = null;

    private final SharedPreferences prefs;

    private AppPrefs(Context context)
    {
        // The file name is the package name plus "_books", and MODE_PRIVATE keeps the file
        // readable only by this app.
        prefs = context.getSharedPreferences(context.getPackageName() + "_books", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used to open the preferences; later calls return the same
     * instance and ignore their argument.
     */
    public static AppPrefs getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    /**
     * Removes the same unprefixed "USER_TOKEN_KEY" entry that setUserToken writes, so getUserToken
     * afterwards returns null.
     */
    public void clearUserToken()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("USER_TOKEN_KEY");
        editor.apply();
    }

    public boolean isSaveCredentials()
    {
        return prefs.getBoolean(saveCredentialsFlagKey, false);
    }

    public String getUserName()
    {
        return prefs.getString(userNameKey, null);
    }

    public String getUserPass()
    {
        return prefs.getString(userPassKey, null);
    }

    public String getDiskToken()
    {
        return prefs.getString(diskTokenKey, null);
    }

    public String getDiskUsername()
    {
        return prefs.getString(diskUsernameKey, null);
    }

    public String getLastOpenedBookPart(long id)
    {
        // The key is the fixed text followed by the id, so id 42 gives
        // "KEY_LAST_OPENED_BOOK_PART42"; a book never recorded yields null.
        return prefs.getString("KEY_LAST_OPENED_BOOK_PART" + id, null);
    }

    public int getBookInt(String key)
    {
        // The key is prefixed with currentBookName, read at call time. With book "math" and key
        // "page" the entry is "mathpage", so the same key reaches a different entry when the
        // current book changes. A missing entry reads as 0.
        return prefs.getInt(BookApplication.getInstance().currentBookName + key, 0);
    }

    public String getUserToken()
    {
        return prefs.getString("USER_TOKEN_KEY", null);
    }

    public boolean isUseShortMenu()
    {
        return prefs.getBoolean(useShortMenuFlagKey, false);
    }

    public String getSavedUserName()
    {
        return prefs.getString(savedUserNameKey, null);
    }

    public boolean isWifiEnabled()
    {
        return prefs.getBoolean(wifiFlagKey, false);
    }

    public String getValue(String key)
    {
        // Unlike the other string getters, a missing key here returns an empty string instead of
        // null.
        return prefs.getString(key, "");
    }

    public void setSaveCredentials(boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(saveCredentialsFlagKey, value);
        editor.apply();
    }

    public void setUserName(String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(userNameKey, value);
        editor.apply();
    }

    public void setUserPass(String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(userPassKey, value);
        editor.apply();
    }

    public void setDiskToken(String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(diskTokenKey, value);
        editor.apply();
    }

    public void setDiskUsername(String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(diskUsernameKey, value);
        editor.apply();
    }

    public void setLastOpenedBookPart(long id, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_LAST_OPENED_BOOK_PART" + id, value);
        editor.apply();
    }

    public void setBookInt(String key, int value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BookApplication.getInstance().currentBookName + key, value);
        editor.apply();
    }

    public void setUseShortMenu(boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(useShortMenuFlagKey, value);
        editor.apply();
    }

    public void setSavedUserName(String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(savedUserNameKey, value);
        editor.apply();
    }

    public void setWifiEnabled(boolean enabled)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(wifiFlagKey, enabled);
        editor.apply();
    }

    public void setUserToken(String token)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USER_TOKEN_KEY", token);
        editor.apply();
    }

    /**
     * Writes under the caller's key exactly as given, with no prefix, so a key equal to one of the
     * fixed keys above would overwrite that entry.
     */
    public void putValue(String key, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}

package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import com.yandex.disk.client.TransportClient;

import app.reader.StringResourceIds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.NoteActivity;
import ru.taldenix.pocketschool.activities.WebActivity;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.dto.User;
import ru.taldenix.pocketschool.dto.items.InteractiveItem;
import ru.taldenix.pocketschool.dto.items.TestItem;
import ru.taldenix.pocketschool.tools.encode.StringCipher;
import ru.taldenix.pocketschool.web.BookDownloadController;

/**
 * Universal helper methods for books, users, files and network.
 */
public abstract class BookUtils {
	private static final String TAG = "BookUtils";
	private final static String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };


	/**
	 * Returns cache dir, corresponding to the current user.
	 *
	 * @param context the context
	 * @return the user cache dir
	 */
	public static File getUserCacheDir(Context context) {
		String currentUserName = AppPrefs.getInstance(context).getUserName();

		File cacheDir = context.getCacheDir();

		if(cacheDir == null){
			cacheDir = context.getFilesDir();
		}

		// The directory name is the current user name, so each user gets a separate subfolder.
		// mkdir creates only one level and its result is ignored. A null user name makes the File
		// constructor throw.
		File userCacheDir = new File(cacheDir, currentUserName);
		if (!userCacheDir.exists()) {
			userCacheDir.mkdir();
		}
		return userCacheDir;
	}

	/**
	 * Returns download folder, corresponding to the current user.
	 *
	 * @param context the context
	 * @return the user download dir
	 */
	public static File getUserDownloadDir(Context context) {
		String currentUserName = AppPrefs.getInstance(context).getUserName();

		File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

		if(downloadDir == null){
			downloadDir = context.getFilesDir();
		}

		File userDownloadDir = new File(downloadDir, currentUserName);
		if (!userDownloadDir.exists()) {
			userDownloadDir.mkdir();
		}
		return userDownloadDir;
	}

	/**
	 * Returns filesFolder, corresponding to the current user.
	 *
	 * @param context the context
	 * @return the user files dir
	 */
	public static File getUserFilesDir(Context context) {
		String currentUserName = AppPrefs.getInstance(context).getUserName();

		File filesDir = context.getFilesDir();
		File userFilesDir = new File(filesDir, currentUserName);
		if (!userFilesDir.exists()) {
			userFilesDir.mkdir();
		}
		return userFilesDir;
	}


	/**
	 * Formats file size:
	 * 300 => 300 B;
	 * 1500 => 1.5 kB;
	 * 3000000 => 2.9 MB, and so on up to TB.
	 *
	 * @param size the size
	 * @return the string
	 */
	public static String formatFileSize(long size) {

		// Zero and negative sizes return "0" with no unit.
		if (size <= 0)
			return "0";
		// digitGroups is floor(log base 1024 of size), which picks the unit. For 1500: 1.05 gives
		// 1, and 1500 / 1024 = 1.46 prints as "1.5 kB". For 3000000: 2.15 gives 2, and 3000000 /
		// 1048576 = 2.86 prints as "2.9 MB". The index has to stay below units.length (5).
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

		// The pattern keeps at most one decimal and groups thousands, using the separators of the
		// default locale.
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Format date.
	 *
	 * @param date the date
	 * @param format the date format
	 * @return the string
	 */
	public static String formatDate(Date date, String format) {
		if (date == null)
			return null;
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		return sdf.format(date);
	}

	/**
	 * Format date. Uses "dd.MM.yyyy" format by default.
	 *
	 * @param date the date
	 * @return the string
	 */
	public static String formatDateDefault(Date date) {
		return formatDate(date, "dd.MM.yyyy");
	}

	/**
	 * Formats input duration time to a string: "00:00" (or "00:00:00" if there are hours)
	 *
	 * @param duration the duration time in milliseconds
	 * @return Formatted string
	 */
	public static String formatDuration(long duration) {
		StringBuilder builder = new StringBuilder();

		// For 3725000 ms: hours = 1, remainder 125000 gives 2 minutes and 5 seconds, so the result
		// is "01:02:05". 65000 ms gives "01:05". Hours are not capped, but minutes and seconds
		// always stay below 60.
		int hours = (int) (duration / (1000 * 60 * 60));

		long remainingMillis = duration % (1000 * 60 * 60);

		int minutes = (int) (remainingMillis / (1000 * 60));

		int seconds = (int) ((remainingMillis % (1000 * 60)) / 1000);

		if (hours > 0) {
			builder.append(String.format(Locale.getDefault(), "%02d", hours));
			builder.append(":");
		}
		builder.append(String.format(Locale.getDefault(), "%02d", minutes));
		builder.append(":");
		builder.append(String.format(Locale.getDefault(), "%02d", seconds));
		return builder.toString();
	}

	/**
	 * Retrieve Wifi-connection MAC-address.
	 *
	 * @param context Activity context
	 * @return the wifi mac address
	 */
	private static String getWifiMacAddress(Context context){
		String macAddress = null;
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInfo = null;
		if(wifiManager != null){
			wifiInfo = wifiManager.getConnectionInfo();
		}
		if(wifiInfo != null) {
			macAddress = wifiInfo.getMacAddress();
		}
		return macAddress;
	}

	/**
	 * Retrieve Android ID of a device.
	 *
	 * @param context Activity context
	 * @return the android id
	 */
	private static String getAndroidId(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Get device's serial number (Build.SERIAL, read by reflection). Returns null if it can't be read.
     *
	 * @return the serial number
	 */
	private static String getSerialNumber(){
		try {
			// Any failure of the reflective read, including a missing field, gives null.
			return (String) Build.class.getDeclaredField("SERIAL").get(null);
		} catch(Exception ignored){
			return null;
		}
	}


	/**
	 * Make a unique device identification string.
	 * Uses Android ID or device's serial number, and Wifi MAC address.
	 *
	 * @param context Activity context
	 * @return the device identification string
	 */
	public static String getDeviceId(Context context){
		String wifiMacAddress = getWifiMacAddress(context);
		String androidId = getAndroidId(context);
		String serialNumber = getSerialNumber();
		
		String s_id = "";
		// The serial wins whenever it can be read; the Android ID is used only when reflection
		// gives null. String concatenation turns a null value into the text "null", which is then
		// hashed like any other.
		if(serialNumber == null){
			s_id += androidId;
		}else {
			s_id += serialNumber;
		}
		String macId = "" + wifiMacAddress;
		// Each 32-bit hash fills only the high half of its long, so the low 32 bits of both halves
		// are zero and the id carries 64 bits in all. Removing the dashes leaves 32 hex digits.
		// The same serial (or Android ID) and MAC always give the same id.
		UUID uuid = new UUID((long) s_id.hashCode() <<32, (long) macId.hashCode() <<32);

		return uuid.toString().replaceAll("-","");
	}
	

	/**
	 * Hide the keyboard.
	 *
	 * @param context the activity context
	 * @param view the view to connect keyboard to
	 */
	public static void hideKeyboard(Context context, TextView view){
		// Every exception is swallowed, so a failure to hide the keyboard never reaches the
		// caller.
		try {
			if (context != null && view != null) {
				InputMethodManager inputManager =
					(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				inputManager.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
			}
		}catch(Exception ignored){

		}
	}

	/**
	 * Checks if device is connected to any network.
	 *
	 * @param context the context
	 * @return true, if is connected
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Returns the number of available bytes.
	 *
	 * @param context the context
	 * @return number of available free-bytes as a long
	 */
	private static long getCacheUsableSpace(Context context) {
		File cacheDir = context.getCacheDir();
		if(cacheDir != null) {
			return cacheDir.getUsableSpace();
		}else{
			return context.getFilesDir().getUsableSpace();
		}
	}

	/**
	 * Returns the number of available bytes.
	 *
	 * @param context the context
	 * @return number of available free-bytes as a long.
	 * Returns the usable space of the main "external" storage if the app's external download dir is available,
	 * otherwise the usable space of the root directory.
	 */
	private static long getExternalUsableSpace(Context context) {
		// The app's download dir only tells whether external storage is available. The space
		// reported is that of the shared external storage root, with the root directory as the
		// fallback.
		File extDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if(extDir != null){
			return Environment.getExternalStorageDirectory().getUsableSpace();
		}else{
			return Environment.getRootDirectory().getUsableSpace();
		}
	}

	/**
	 * Checks if there is enough space on the device.
	 *
	 * @param context the context
	 * @param requestedSpace the size of the file which is going to be put on device
	 * @param useCache  <b>true</b> - check only application cache space
	 * 					<b>false</b> - check external storage
	 * @return true, if there is enough space on the device to copy requested file. False - if not.
	 */
	public static boolean isEnoughSpaceOnDevice(Context context, long requestedSpace, boolean useCache) {
		// Returns true only while the request plus a 512000000-byte reserve stays strictly below
		// the free space. With 1000000000 bytes free, 400000000 fits (912000000 < 1000000000) but
		// 500000000 does not.
		long freeSpace = 0;
		if(useCache) {
			freeSpace = getCacheUsableSpace(context);
		}
		else{
			freeSpace = getExternalUsableSpace(context);
		}

		log(TAG, "isEnoughSpaceOnDevice->freeSpace: " + formatFileSize(freeSpace));
		log(TAG, "isEnoughSpaceOnDevice->requestedSpace: " + formatFileSize(requestedSpace));

		// Keep a reserve of 512000000 bytes free
		if(requestedSpace + 512000000L < freeSpace)
			return true;
		else
			return false;
	}

	/**
	 * Checks if network is Wifi connected.
	 *
	 * @param context the context
	 * @return true if Wifi is connected, 	false if not.
	 */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo activeNetwork = getActiveNetworkInfo(context);
		if(activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
			return true;
		}
		return false;
	}

	/**
	 * Checks if network is mobile connected.
	 *
	 * @param context the context
	 * @return true if mobile network is connected, false if not.
	 */
	public static boolean isMobileConnected(Context context) {
		NetworkInfo activeNetwork = getActiveNetworkInfo(context);
		if(activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
			return true;
		}
		return false;
	}

	/**
	 * Shortcut to ConnectivityManager.getActiveNetworkInfo().
	 *
	 * @param context the context
	 * @return the active NetworkInfo object.
	 */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return cm.getActiveNetworkInfo();
	}


	/**
	 * Focuses the view and shows keyboard.
	 *
	 * @param context the context
	 * @param view the view to connect keyboard to
	 */
	public static void showKeyboard(Context context, EditText view){
		// requestFocus fails in touch mode unless the view is focusable in touch mode, so that
		// flag is set first.
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		// Show keyboard
		InputMethodManager inputManager =
				(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.showSoftInput(view, 0);
	}

	/**
	 * Return screen orientation: ORIENTATION_UNDEFINED = 0 (square), ORIENTATION_PORTRAIT = 1, ORIENTATION_LANDSCAPE = 2
	 *
	 * @param activity the activity
	 * @return the screen orientation
	 */
	public static int getScreenOrientation(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		int currentOrientation;

		// The orientation comes from the current pixel size, not from the configuration. Equal
		// sides count as ORIENTATION_UNDEFINED.
		if (outMetrics.widthPixels == outMetrics.heightPixels) {
			currentOrientation = Configuration.ORIENTATION_UNDEFINED;
		} else {
			if (outMetrics.widthPixels < outMetrics.heightPixels) {
				currentOrientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return currentOrientation;
	}

	/**
	 * Checks if the filePath contains one of the 4 server markers: s101, s102, s103, s104.
	 *
	 * @param filePath the file path
	 * @return true, if one of the markers is found, false if not
	 */
	public static boolean isSpecialServerUrl(String filePath) {
		if(filePath == null){
			return false;
		}

		// The markers are matched anywhere in the string, not only in the host part.
		if(filePath.contains("s101") || filePath.contains("s102") || filePath.contains("s103") || filePath.contains("s104")) {
			return true;
		}

		return false;
	}

	/**
	 * Opens an interactive item in the web activity. Only works in landscape orientation.
	 *
	 * @param activity the activity
	 * @param item the interactive item
	 */
	public static void openInteractive(Activity activity, InteractiveItem item) {
		// Only portrait is refused, so a square display is let through. The page is read from the
		// book's "_interactive" folder through the zip stream.
		if (getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
			showToast(activity, StringResourceIds.rotateToLandscape);
			return;
		}
		String path = BookApplication.getInstance().currentBookName + "_interactive/" + item.description + "/index.html";
		Intent intent = new Intent(activity, WebActivity.class);
		intent.putExtra("PAGE_TITLE_KEY", item.keyWord);
		intent.putExtra("ARG_PATH", path);
		intent.putExtra("ARG_MEDIA_TYPE", "Интерактив");
		intent.putExtra("ARG_USE_ZIP_STREAM", true);
		activity.startActivity(intent);
	}

	/**
	 * Opens a test item in the web activity.
	 *
	 * @param context the context
	 * @param item the test item
	 */
	public static void openTest(Context context, TestItem item) {
		String path = BookApplication.getInstance().currentBookName + "_test/" + item.description + "/index.html";
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("PAGE_TITLE_KEY", item.keyWord);
		intent.putExtra("ARG_PATH", path);
		intent.putExtra("ARG_MEDIA_TYPE", "Тест");
		intent.putExtra("ARG_USE_ZIP_STREAM", true);
		context.startActivity(intent);
	}


	/**
	 * Deletes all files of the book from the device and resets its last opened part.
	 *
	 * @param context the context
	 * @param book the book
	 */
	public static void deleteBook(Context context, Book book){
		// Set book state to "not-downloaded"
		book.downloadedLocal = 0;

		// Remove all book files
		removeDownloadedBookFiles(context, book);
		removeCachedBookFiles(context, book);

		// Set last opened book part to "NULL"
		AppPrefs.getInstance(context).setLastOpenedBookPart(book.bookUniqueID, null);

		log(TAG, "removeBookFilesCompletely -> all book data has been deleted!");
	}

	/**
	 * Remove book files from cache dir and files dir.
	 *
	 * @param context the context
	 * @param book the book
	 */
	private static void removeCachedBookFiles(Context context, Book book) {
		String savedFileUrl = book.url;
		// The base name is the last URL segment without its extension, e.g. ".../math5.zip" gives
		// "math5". The segment must contain a dot, or substring gets -1 and throws. Entries named
		// by the base name, alone or followed by "." or "_" ("math5.zip", "math5_book"), are deleted.
		String localFileName = savedFileUrl.substring(savedFileUrl.lastIndexOf("/") + 1);
		String edFileNameNoExt = localFileName.substring(0, localFileName.lastIndexOf("."));
		String bookFileNames = Pattern.quote(edFileNameNoExt) + "([._].*)?";

		// Clear cache folder
		File cacheDir = getUserCacheDir(context);
		String[] children = cacheDir.list();
		for (String child : children) {
			if (child != null && child.matches(bookFileNames)) {
				deleteRecursively(new File(cacheDir, child));
			}
		}

		// Clear files folder
		File filesDir = getUserFilesDir(context);
		String[] filesChildren = filesDir.list();
		for (String child : filesChildren) {
			if (child != null && child.matches(bookFileNames)) {
				deleteRecursively(new File(filesDir, child));
			}
		}
	}


	/**
	 * Remove downloaded book files.
	 *
	 * @param context the context
	 * @param book the book
	 */
	private static void removeDownloadedBookFiles(Context context, Book book) {
		String savedFileUrl = book.url;
		String localFileName = savedFileUrl.substring(savedFileUrl.lastIndexOf("/") + 1);
		String edFileNameNoExt = localFileName.substring(0, localFileName.lastIndexOf("."));
		String bookFileNames = Pattern.quote(edFileNameNoExt) + "([._].*)?";

		// Clear download folder
		File downloadDir = getUserDownloadDir(context);
		String[] children = downloadDir.list();

		for (String child : children) {
			if (child != null && child.matches(bookFileNames)) {
				deleteRecursively(new File(downloadDir, child));
			}
		}
	}

	/**
	 * Deletes all files and folders on the passed-down File, if it's a directory.
	 * Stops at the first child that can't be deleted.
	 *
	 * @param file the specified start-directory for deleting
	 * @return true if delete is complete with success.
	 */
	private static boolean deleteRecursively(File file) {
		// Children are deleted before their parent because File.delete removes only empty
		// directories. The first failure stops the walk and leaves the remaining entries in place.
		if (file.isDirectory()) {
			String[] children = file.list();
			for (String childName : children) {
				boolean success = deleteRecursively(new File(file, childName));
				if (!success) {
					return false;
				}
			}
		}
		return file.delete();
	}

	private static String applyPrefixFix(String str){
		// Runs on the lower-cased key, where "Ф#" reads "ф#".
		return str.replaceAll("ф#", "f_");
	}

	private static String normalizeLatinK(String str){
		// Lower-casing comes first, so an upper-case Cyrillic "К" is also mapped to Latin "k".
		str = str.toLowerCase();
		String character = "к";
		str = str.replaceAll(character, "k");
		return str;
	}


	// Prepare book-key
	/**
	 * Converts a String to text-filter compatible book key:
	 * if it doesn't start with "m", prefixes "m", removes dots, lower-cases and trims it,
	 * replaces Cyrillic "к" with Latin "k" and "Ф#" with "f_".
	 *
	 * @param str the String to convert
	 * @return The converted string
	 */
	public static String toBookKey(String str){
		String bookKey = str;
		// Input already starting with lowercase "m" is returned unchanged. Anything else is
		// prefixed, so "A.12 " becomes "ma12", "5К" becomes "m5k", and "M5" becomes "mm5". Trim
		// applies before "m" is prepended.
		if(!bookKey.startsWith("m")){
			bookKey = "m" + bookKey.replace(".", "").toLowerCase().trim();
			bookKey = normalizeLatinK(bookKey);
			bookKey = applyPrefixFix(bookKey);
		}
		return bookKey;
	}


	public static void insertUser(Context context, String userName, String userPassword) {
		ContentValues contentValues = new ContentValues();
		Uri uri = BookContract.contentUriNoNotify(BookContract.UsersTable.class, 4);
		contentValues.put("USER_NAME", userName);

		// The password is never stored in plain text; getCurrentUser decrypts it again.
		contentValues.put("PASS", StringCipher.encrypt(context, userPassword));

		context.getContentResolver().insert(uri, contentValues);
	}

	public static void openNote(FragmentActivity context, String noteId) {
		Intent intent = new Intent(context, NoteActivity.class);
		intent.putExtra("ARG_NOTE_ID", noteId);
		context.startActivity(intent);
	}

	public static boolean updateBookActivations(Context context, long bookUniqueID, int activationsLeft) {
		boolean success = true;

		log(TAG, "updateBookActivations: " + bookUniqueID + ", " + activationsLeft);


		ContentValues contentValues = new ContentValues();
		contentValues.put("ACTIVATIONS_LEFT", activationsLeft);
		String selection = "UNIQUE_ID = ?";
		String selectionArgs[] = { String.valueOf(bookUniqueID) };
		Uri uri = BookContract.contentUriNoNotify(BookContract.BookTable.class);

		int rows = context.getContentResolver().update(uri, contentValues,
				selection, selectionArgs);

		log(TAG, "updateBookActivations done, updated rows: " + rows);

		// Success means exactly one row was updated. An unknown id (0 rows) and duplicate rows
		// both give false.
		if(rows == 1)
			success = true;
		else
			success = false;

		return success;
	}

	public static void updateBookDownloaded(Context context, long bookUniqueID, boolean isDownloaded) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("DOWNLOADED", isDownloaded ? 1 : 0);
		String selection = "UNIQUE_ID = ?";
		String selectionArgs[] = { String.valueOf(bookUniqueID) };
		Uri uri = BookContract.contentUriNoNotify(BookContract.BookTable.class);
		context.getContentResolver().update(uri, contentValues, selection, selectionArgs);
	}

	public static void updateUserProfile(Context context, String fullName, String phone, String email, String imagePath) {
		ContentValues contentValues = new ContentValues();
		String currentUserName = AppPrefs.getInstance(context).getUserName();
		contentValues.put("USER_NAME", currentUserName);

		// Null arguments are simply not put into the values, so those columns keep their stored
		// values. USER_NAME is rewritten with its own value.
		if(fullName != null)
			contentValues.put("USER_NAME1", fullName);

		if(phone != null)
			contentValues.put("USER_NAME2", phone);

		if(email != null)
			contentValues.put("USER_NAME3", email);

		if(imagePath != null)
			contentValues.put("LOCAL_IMAGE_PATH", imagePath);

		String selection = "USER_NAME = ?";
		String selectionArgs[] = { currentUserName };
		Uri uri = BookContract.contentUriNoNotify(BookContract.UsersTable.class);
		context.getContentResolver().update(uri, contentValues, selection, selectionArgs);
	}

	private static void showToast(Context context, int stringResId){
		Toast toast = Toast.makeText(context, stringResId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static File writeStreamToTempFile(InputStream inputStream, String filename) {
		BufferedOutputStream outputStream = null;
		BufferedInputStream bufferedInputStream = null;

		// The filename must contain a dot. ext keeps the dot (".pdf"), and createTempFile rejects
		// prefixes shorter than three characters.
		int dot = filename.lastIndexOf(".");
		String prefix = filename.substring(0, dot);
		String ext = filename.substring(dot);
		log("writeToTempFile", String.format("%s, %s", prefix, ext));
		File temp = null;
		try {
			temp = File.createTempFile(prefix, ext);
			temp.deleteOnExit();

			outputStream = new BufferedOutputStream(new FileOutputStream(temp));


			bufferedInputStream = new BufferedInputStream(inputStream, 2048);

			byte[] data = new byte[16384];
			int count;

			while ((count = bufferedInputStream.read(data)) != -1) {
				outputStream.write(data, 0, count);
			}

			// Closing the buffered wrapper also closes the caller's stream.
			outputStream.close();
			bufferedInputStream.close();

		} catch (IOException e) {
			log(TAG, "writeToTempFile, IOException: " + e.toString());
			// No partial copy is returned: after an IOException the file is left empty, which
			// callers refuse like a missing entry, or null if it could not be created.
			try {
				if (outputStream != null) outputStream.close();
				if (temp != null) new FileOutputStream(temp).close();
			} catch (IOException ignored) {
			}
		}

		return temp;
	}


	/**
	 * Reads the whole input stream into a byte-array.
	 * @param inputStream the InputStream
	 * @return byte-array of inputStream, or null on error
	 */
	public static byte[] readStreamToBytes(InputStream inputStream){
		byte[] bytes = null;
		ByteArrayOutputStream byteBuffer = null;
		// The outer loop always returns after a single pass. Any exception yields null, and the
		// input stream is left open.
		while(true) {
			try {
				byteBuffer = new ByteArrayOutputStream();

				int bufferSize = 65535;
				byte[] buffer = new byte[bufferSize];

				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					byteBuffer.write(buffer, 0, len);
				}
				byteBuffer.flush();

				bytes = byteBuffer.toByteArray();
			} catch (Exception e) {
				log("copyInputStreamToByteArray", "Exception: " + e.toString());
				bytes = null;
			}
			return bytes;
		}
	}

	// Logging is disabled.
	public static void log(String tag, String txt){
	}


	public interface SizeCallback {
		/**
		 * Call back method that is used to get the return value of the task.
		 *
		 * @param formattedSize the formatted size
		 * @param originalSize the original size
		 */
		void onSizeResult(String formattedSize, long originalSize);
	}
	
	
	public static void fetchBookSize(final Context context, final String bookKey, String url, final SizeCallback callback) {
		String userName = AppPrefs.getInstance(context).getDiskUsername();
		String token = AppPrefs.getInstance(context).getDiskToken();
		final Credentials credentials = new Credentials(userName, token);

		// 5 is the length of "disk/". For ".../disk/Books/G5/math5.zip", filePath is "Books/G5/"
		// and fileName is "math5.zip". The folder is listed and then matched by display name.
		String fileDriveFolder = Uri.decode(url.substring(url.lastIndexOf("disk/") + 5));

		final String filePath = Uri.decode(fileDriveFolder.substring(0, fileDriveFolder.lastIndexOf("/") + 1));
		final String fileName = Uri.decode(url.substring(url.lastIndexOf("/") + 1));

		new Thread(new Runnable() {
			@Override
			public void run() {
				TransportClient transportClient = null;
				try {
					transportClient = TransportClient.getInstance(context, credentials);
					// handleItem runs on the worker thread, so the callback fires off the main
					// thread, once for every item whose name matches. On any exception the
					// callback gets an error text and size 0.
					transportClient.getList(filePath, new ListParsingHandler() {
						@Override
						public boolean handleItem(ListItem item) {
							if(item.getDisplayName().equals(fileName)){
								if(callback != null){
									callback.onSizeResult(formatFileSize(item.getContentLength()), item.getContentLength());
								}
							}
							return false;
						}
					});
				} catch (Exception e) {
					log(TAG, "getBookSizeFromYandex Exception: " + e.toString());
					if(callback != null){
						callback.onSizeResult(context.getString(StringResourceIds.errorBookSize, bookKey), 0);
					}
				} finally {
					// The client is shut down in every case, whether or not an exception was
					// thrown.
					if (transportClient != null) {
						transportClient.shutdown();
						transportClient = null;
					}
				}
			}
		}).start();

	}


	/**
	 * List all Books of the current user that are stored to SQL.
	 * (Cached books or downloaded books)
	 *
	 * @param context the Context
	 * @return the user books
	 */
	public static ArrayList getUserBooks(Context context) {
		String currentUserName = AppPrefs.getInstance(context).getUserName();

		// Books are filtered by USER_TOKEN compared against the current user name.
		Cursor cursor = context.getContentResolver().query(BookContract.contentUri(BookContract.BookTable.class),
				null, "USER_TOKEN = ?", new String[]{currentUserName}, null);

		ArrayList<Book> books = new ArrayList<>();

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				do {
					Book book = readBookFromCursor(context, cursor);

					books.add(book);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return books;
	}


	/**
	 * Gets the book of the current user by its unique id from cache.
	 *
	 * @param context the context
	 * @param bookId 		the unique ID of the book
	 * @return the book
	 */
	public static Book getBookFromCacheById(Context context, long bookId) {
		log(TAG, "getBookFromCacheById - uniqueID: " + bookId);

		Book book = null;

		String currentUserName = AppPrefs.getInstance(context).getUserName();
		log(TAG, "getBookFromCacheById - currentUserName: " + currentUserName);

		Cursor cursor = context.getContentResolver().query(BookContract.contentUri(BookContract.BookTable.class),
				null, "UNIQUE_ID = ? and USER_TOKEN = ?"
				, new String[] { String.valueOf(bookId), currentUserName }, null);

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				book = readBookFromCursor(context, cursor);

				log(TAG, "getBookFromCacheById: book found");

			}
			cursor.close();
		}

		return book;
	}


	/**
	 * Returns information about the concrete book from local SQLite database.
	 *
	 * @param cursor the cursor
	 * @return the book read from cursor
	 */
	private static Book readBookFromCursor(Context context, Cursor cursor) {
		Book book = new Book();

		book.id = cursor.getLong(cursor.getColumnIndex("BOOK_ID"));
		book.bookCode = cursor.getInt(cursor.getColumnIndex("BOOK_CODE"));
		book.name = cursor.getString(cursor.getColumnIndex("BOOK_NAME"));
		book.description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
		book.author = cursor.getString(cursor.getColumnIndex("AUTHOR"));
		book.image = cursor.getString(cursor.getColumnIndex("IMAGE"));
		book.date = cursor.getString(cursor.getColumnIndex("DATE"));
		book.edition = cursor.getString(cursor.getColumnIndex("EDITION"));
		book.pages = cursor.getString(cursor.getColumnIndex("PAGES"));
		book.assembly = cursor.getString(cursor.getColumnIndex("ASSEMBLY"));
		book.activations_left = cursor.getInt(cursor.getColumnIndex("ACTIVATIONS_LEFT"));
		book.last_opened_page = cursor.getInt(cursor.getColumnIndex("LAST_OPENED_PAGE"));
		// URL and KEY are stored encrypted and are decrypted here with the same StringCipher that
		// writes them. A missing column gives index -1, and the getter then throws.
		book.url = StringCipher.decrypt(context, cursor.getString(cursor.getColumnIndex("URL")));
		book.key = StringCipher.decrypt(context, cursor.getString(cursor.getColumnIndex("KEY")));
		book.short_name = cursor.getString(cursor.getColumnIndex("SHORT_NAME"));
		book.assembly_date = cursor.getString(cursor.getColumnIndex("ASSEMBLY_DATE"));
		book.page_quantity = cursor.getInt(cursor.getColumnIndex("PAGE_QUANTITY"));
		book.activations_max = cursor.getInt(cursor.getColumnIndex("ACTIVATIONS_MAX"));
		book.deactivations_max = cursor.getInt(cursor.getColumnIndex("DEACTIVATIONS_MAX"));
		book.deactivations_left = cursor.getInt(cursor.getColumnIndex("DEACTIVATIONS_LEFT"));
		book.activations_time_hour = cursor.getInt(cursor.getColumnIndex("ACTIVATIONS_TIME_HOUR"));
		book.deactivations_time_hour = cursor.getInt(cursor.getColumnIndex("DEACTIVATIONS_TIME_HOUR"));
		book.category = cursor.getString(cursor.getColumnIndex("CATEGORY"));
		book.book_class = cursor.getString(cursor.getColumnIndex("CLASS"));
		book.activationDate = cursor.getLong(cursor.getColumnIndex("ACTIVATION_DATE_LOCAL"));
		book.bookUniqueID = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"));
		book.downloadedLocal = cursor.getInt(cursor.getColumnIndex("DOWNLOADED"));

		return book;
	}


	public static User getCurrentUser(Context context) {
		Cursor cursor = null;
		User user = null;
		String currentUserName = AppPrefs.getInstance(context).getUserName();
		log(TAG, "getCurrentUser - currentUserName: " + currentUserName);

		cursor = context.getContentResolver().query(BookContract.contentUri(BookContract.UsersTable.class),
				null, "USER_NAME = ?", new String[] { currentUserName }, null);


		if (cursor != null) {

			if (cursor.moveToFirst()) {

				user = new User();

				user.firstName = cursor.getString(cursor.getColumnIndex("USER_NAME1"));
				user.secondName = cursor.getString(cursor.getColumnIndex("USER_NAME2"));
				user.thirdName = cursor.getString(cursor.getColumnIndex("USER_NAME3"));
				user.imagePath = cursor.getString(cursor.getColumnIndex("LOCAL_IMAGE_PATH"));
				user.password = StringCipher.decrypt(context, cursor.getString(cursor.getColumnIndex("PASS")));


				log(TAG, "getCurrentUser: user found");

			}
			cursor.close();
		}

		// Only the three name fields are replaced with ""; imagePath and password can still be
		// null. The method returns null when the current user has no row.
		if(user != null) {
			if (user.firstName == null) {
				user.firstName = "";
			}

			if (user.secondName == null) {
				user.secondName = "";
			}

			if (user.thirdName == null) {
				user.thirdName = "";
			}
		}

		return user;
	}

	public static long getDownloadedFileSize(Context context, String url){
		String localFileName = url.substring(url.lastIndexOf("/") + 1);
		File downloadDir = getUserDownloadDir(context);
		File file = new File(downloadDir, localFileName);
		// A missing file and an empty file both report 0.
		if(file.exists()){
			return file.length();
		}
		return 0;
	}

	/**
	 * List all downloaded books of the current user from the SQLite database.
	 *
	 * @param context the context
	 * @return ArrayList of downloaded books
	 */
	public static ArrayList getDownloadedBooks(Context context) {
		String currentUserName = AppPrefs.getInstance(context).getUserName();

		Cursor cursor = context.getContentResolver().query(BookContract.contentUri(BookContract.BookTable.class),
				null, "USER_TOKEN = ? and DOWNLOADED = ?",
				new String[] { currentUserName, String.valueOf(1) }, null);

		ArrayList<Book> downloadedBooks = new ArrayList<>();

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				do {
					Book book = readBookFromCursor(context, cursor);

					downloadedBooks.add(book);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return downloadedBooks;
	}

	public static void downloadFile(final Context context,
									final String userName,
									String fileDriveFolder,
									final boolean restart,
									final BookDownloadController listener){
		// Without a listener nothing is downloaded and no error is reported.
		if(listener == null){
			log(TAG, "loadFile: listener is null");
			return;
		}

		// Prepare local download folder
		String remoteFileName = fileDriveFolder.substring(fileDriveFolder.lastIndexOf("/") + 1);

		File downloadDir = BookUtils.getUserDownloadDir(context);
		final File file = new File(downloadDir, remoteFileName);

		long skipped = 0;
		// An existing file is treated as a partial download: without restart its length becomes
		// the resume offset, and with restart it is deleted so the download starts at byte 0.
		if (file.exists()){
			if (!restart) {
				// Continue the download from the existing part
				skipped = file.length();
				// Toasts are shown on the calling thread before the worker starts, so this method
				// has to be called from a thread with a Looper, normally the main thread.
				showToast(context, StringResourceIds.downloadContinue);

			} else {
				file.delete();
				showToast(context, StringResourceIds.downloadStart);

			}
		} else {
			showToast(context, StringResourceIds.downloadStart);
		}

		// Decode address to drivePath
		// 5 is the length of "disk/", so drivePath is the decoded part of the path after the last
		// "disk/".
		String drivePath = Uri.decode(fileDriveFolder.substring(fileDriveFolder.lastIndexOf("disk/") + 5));

		String userNameYandex = AppPrefs.getInstance(context).getDiskUsername();
		String mobileToken = AppPrefs.getInstance(context).getDiskToken();

		log(TAG, "drivePath decoded: " + drivePath);
		log(TAG, "offset: " + skipped);
		log(TAG, "username: " + userNameYandex);
		log(TAG, "diskToken present: " + (mobileToken != null));

		final long offset = skipped;
		final Credentials credentials = new Credentials(userNameYandex, mobileToken);

		new Thread(new Runnable() {
			@Override
			public void run() {
				TransportClient transportClient = null;

				try {

					transportClient = TransportClient.getInstance(context, credentials);
					transportClient.downloadFile(drivePath, file,
							offset, listener.progressListener);

				} catch (Exception e) {
					String exceptionString = e.toString();
					log(TAG, "loadFile exception: " + exceptionString);
					// Errors are told apart only by the exception text. On a range error the
					// partial file is deleted, so the next attempt starts from zero rather than
					// from the same bad offset. onError runs on the worker thread.
					if(exceptionString.contains("RangeNotSatisfiableException")){
						file.delete();
						listener.onError(context.getString(StringResourceIds.errorRangeNotSatisfiable, userName));
					}else if(exceptionString.contains("Connection timed out")){
						listener.onError(context.getString(StringResourceIds.errorConnectionTimeout, userName));
					}else if(exceptionString.contains("Read timed out")){
						listener.onError(context.getString(StringResourceIds.errorReadTimeout));
					}else{
						listener.onError(context.getString(StringResourceIds.errorDownload));
					}

				} finally {
					if (transportClient != null) {
						transportClient.shutdown();
						transportClient = null;
					}
				}
			}
		}).start();
	}

	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		// Null is returned when the extension has no known MIME type.
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	public static void saveBitmapAsJpeg(Bitmap finalBitmap, File file) {
		try {
			// An existing file is deleted first, then the bitmap is written as JPEG at quality
			// 100. Errors are only logged, and the stream is closed either way.
			if (file.exists()) {
				file.delete();
			}

			// Make a file name
			String fileName = file.getAbsolutePath();

			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName))) {
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			}

		} catch (FileNotFoundException e) {
			log("storeImage", "FileNotFoundException: " + e.toString());
		} catch (IOException e) {
			log("storeImage", "IOException: " + e.toString());
		}
	}



	/**
	 * Normalize utf 8.
	 *
	 * <p>Decodes the string's bytes in the default charset as UTF-8.</p>
	 *
	 * @param string the string for repair
	 * @return the repaired string, or "" for null
	 */
	public static String normalizeUtf8(String string) {
		if (string != null) {
			// getBytes uses the platform default charset, so the text comes back unchanged only
			// when that charset is UTF-8. Null becomes "".
			return new String(string.getBytes(), StandardCharsets.UTF_8);
		}
		return "";
	}


}

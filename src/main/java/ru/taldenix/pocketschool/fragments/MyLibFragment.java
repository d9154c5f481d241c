/*
 * Shows the user's books as a grid of cells, either the whole library or only the books downloaded
 * to the device. Cells can be ungrouped or grouped by category or by class, and a toolbar search
 * filters them. onResume loads books from the database, reattaches each cell to any running
 * BookDownloadController and lays out the groups. A connectivity receiver refetches the server
 * list into books, which needsUpdate and updateStoredBook compare with stored assemblies. Cell
 * listeners in this package call back into startDownload, onBookTapped and ActivationTask to
 * download books, open them with the native key hash and report activation to the server.
 */
package ru.taldenix.pocketschool.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.lingala.zip4j.core.ZipFile;
import app.core.AppPrefs;
import app.core.BookUtils;
import app.dialogs.MessageDialog;
import app.dialogs.TextDialogFragment;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.reader.DimenRes;
import app.reader.Drawables;
import app.reader.IdRes;
import app.reader.Layouts;
import reader.LocalBooksTask;
import reader.NetworkBooksTask;
import app.reader.StringResourceIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.activities.StoreActivity;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.dialogs.BookActivationTextDialog;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;
import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.web.APIController;
import ru.taldenix.pocketschool.web.BookDownloadController;

public class MyLibFragment extends BaseFragment {

	static final String LOG_TAG = "MyLibFragment";
	static {
		// Runs once, when the class is first initialized, so the native calcHash is bound before
		// any instance can call it.
		System.loadLibrary("keyslib"); // подключаем библиотеку
	}

	/**
	 * Chosen from the sort popup. Every pass through onResume resets it to MODE_NO_GROUPING.
	 */
	private enum GroupMode {
		MODE_CATEGORIES,
		MODE_CLASSES,
		MODE_NO_GROUPING
	}

	/**
	 * Holds the group titles, tables and More buttons; it is emptied on every redraw.
	 */
	private LinearLayout bookContainer;
	/**
	 * The latest list received by the connectivity receiver. Until the first successful fetch it
	 * is null, and needsUpdate and updateStoredBook then return false.
	 */
	private Book[] books;
	/**
	 * One entry per group, in the sorted order buildGroupViews walks. An entry grows by the column
	 * count on each press of that group's More button, and rebuildGroups resets all entries to 0.
	 */
	private int[] groupOffsets;
	private TextView emptyView;
	private TextView titleView;
	private EditText searchField;
	/**
	 * A Configuration orientation value used to choose column counts. It is set in onResume and in
	 * onConfigurationChanged.
	 */
	private int orientation;
	/**
	 * The last dialog opened by showActivationDialog, kept so a rotation can reopen it.
	 */
	private BookActivationTextDialog activationDialog;
	/**
	 * Everything loaded from the database for the current mode. It is replaced only when a load
	 * returns at least one book, so an empty result keeps the previous list.
	 */
	private ArrayList allBooks = new ArrayList();
	private GroupMode groupMode;

	public enum FragmentMode {
		MODE_LIBRARY,
		MODE_ON_DEVICE
	}
	/**
	 * Read from the ARG_MODE argument in onCreateView. It decides which books load, which task the
	 * receiver runs and whether a failing cell is removed.
	 */
	FragmentMode mode = FragmentMode.MODE_LIBRARY;
	/**
	 * allBooks after the search filter. The ungrouped mode stores this same list as its group, so
	 * sorting one sorts the other.
	 */
	private ArrayList visibleBooks = new ArrayList();
	/**
	 * Maps a group name to its list of books; the ungrouped mode uses the single key nog.
	 */
	private Map groups = new HashMap();

	public static MyLibFragment newInstance(FragmentMode mode) {
		MyLibFragment fragment = new MyLibFragment();
		Bundle args = new Bundle();
		// The mode goes into the arguments bundle so it survives when the system recreates the
		// fragment.
		args.putSerializable("ARG_MODE", mode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.fragmentMyLib, container, false);
		bookContainer = view.findViewById(IdRes.bookContainer);
		if (getArguments() != null) {
			mode = (FragmentMode)getArguments().getSerializable("ARG_MODE");
		}
		emptyView = view.findViewById(IdRes.emptyView);
		// Sets titleView and searchField, which onResume and applyFilter use, so it must run
		// before the fragment resumes.
		setupToolbar();
		return view;
	}

	/**
	 * Every pass restarts ungrouped, reloads from the database and registers connectivityReceiver
	 * again. onPause undoes the registration.
	 */
	@Override
	public void onResume() {
		super.onResume();
		BookUtils.log(LOG_TAG, "onResume");
		orientation = BookUtils.getScreenOrientation(activity);
		emptyView.setVisibility(View.GONE);
		groupMode = GroupMode.MODE_NO_GROUPING;
		titleView.setText(StringResourceIds.groupingNone);
		loadBooks();
		activity.registerReceiver(connectivityReceiver, connectivityFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the connectivity receiver.
		try {
			// Any exception is ignored here, including the one unregisterReceiver throws for a
			// receiver that is not registered.
			activity.unregisterReceiver(connectivityReceiver);
		}
		catch(Exception e) {
			// do nothing
		}
	}

	/**
	 * Builds the grouping popup. Each of the three entries sets the toolbar title and groupMode,
	 * regroups with the current orientation and closes the popup.
	 */
	private PopupWindow createSortMenu(View anchor) {
		PopupWindow popup = new PopupWindow(activity);
		final View menuView = View.inflate(activity, Layouts.groupingMenu, null);
		menuView.findViewById(IdRes.menuNoGrouping).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleView.setText(StringResourceIds.groupingNone);
				groupMode = GroupMode.MODE_NO_GROUPING;
				rebuildGroups(orientation);
				popup.dismiss();
			}
		});
		menuView.findViewById(IdRes.menuClasses).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleView.setText(StringResourceIds.groupingClasses);
				groupMode = GroupMode.MODE_CLASSES;
				rebuildGroups(orientation);
				popup.dismiss();
			}
		});
		menuView.findViewById(IdRes.menuCategories).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleView.setText(StringResourceIds.groupingCategories);
				groupMode = GroupMode.MODE_CATEGORIES;
				rebuildGroups(orientation);
				popup.dismiss();
			}
		});
		popup.setFocusable(true);
		popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// Posted so anchor.getWidth() is read after layout, when the anchor has its real size; the
		// menu is made 5 pixels narrower than the anchor.
		anchor.post(new Runnable() {
			public void run() {
				// Установка ширины поп-апа
				menuView.getLayoutParams().width = anchor.getWidth() - 5;
			}
		});
		popup.setContentView(menuView);
		return popup;
	}

	/**
	 * The result serves as the zip password in testArchive and prepareBookFile, and
	 * prepareBookFile also stores it in app.language.
	 */
	private String hashKey(String key) {
		return calcHash(key);
	}

	/**
	 * Implemented in the keyslib native library loaded by the static block.
	 */
	public native String calcHash(String string); // метод нейтивный

	/**
	 * Finds the book by bookUniqueID in the last fetched server list and compares assembly and
	 * assembly date, with null counting as empty. If either differs, it copies both values into
	 * the book and writes them to its database row. It returns true only when that write changed a
	 * row; equal values, a failed write, no match or no list return false. Example: a stored
	 * assembly of 12 against a server value of 13 is written, and it returns true if a row was
	 * updated.
	 */
	final boolean updateStoredBook(Book book) {
		if (books != null) {
			for (Book fetchedBook : books) {
				// find target book by unique id
				if (book.bookUniqueID == fetchedBook.bookUniqueID) {
					String lastAssembly = book.assembly != null ? book.assembly : "";
					String currentAssembly = fetchedBook.assembly != null ? fetchedBook.assembly : "";
					String lastAssemblyDate = book.assembly_date != null ? book.assembly_date : "";
					String currentAssemblyDate = fetchedBook.assembly_date != null ? fetchedBook.assembly_date : "";
					if (!lastAssembly.equals(currentAssembly) || !lastAssemblyDate.equals(currentAssemblyDate)) {
						BookUtils.log(LOG_TAG, "---> saving updated book data... ");
						book.assembly = fetchedBook.assembly;
						book.assembly_date = fetchedBook.assembly_date;
						ContentValues values = new ContentValues();
						values.put("ASSEMBLY", fetchedBook.assembly);
						values.put("ASSEMBLY_DATE", fetchedBook.assembly_date);
						int updatedBook = activity.getContentResolver().update(BookContract.contentUriNoNotify(BookContract.BookTable.class), values, "UNIQUE_ID = ?", new String[]{String.valueOf(book.bookUniqueID)});
						if (updatedBook > 0) {
							BookUtils.log(LOG_TAG, "---> new data saved, book has been updated successfully!");
							showMessage(StringResourceIds.bookUpdated);
							return true;
						}
						else {
							BookUtils.log(LOG_TAG, "---> there are some problems with DB, book hasn't updated!");
							showMessage(StringResourceIds.bookUpdateFailed);
						}
					}
					// The first match ends the search, even when nothing changed.
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same lookup and null-as-empty comparison as updateStoredBook but writes nothing. It
	 * returns true only when a server entry with the same bookUniqueID has a different assembly or
	 * assembly date.
	 */
	final boolean needsUpdate(Book book) {
		if (books != null) {
			for (Book fetchedBook : books) {
				// find target book by unique id
				if (book.bookUniqueID == fetchedBook.bookUniqueID) {
					String lastAssembly = book.assembly != null ? book.assembly : "";
					String currentAssembly = fetchedBook.assembly != null ? fetchedBook.assembly : "";
					String lastAssemblyDate = book.assembly_date != null ? book.assembly_date : "";
					String currentAssemblyDate = fetchedBook.assembly_date != null ? fetchedBook.assembly_date : "";
					BookUtils.log(LOG_TAG, "lastAssembly: " + lastAssembly);
					BookUtils.log(LOG_TAG, "currentAssembly: " + currentAssembly);
					BookUtils.log(LOG_TAG, "lastAssemblyDate: " + lastAssemblyDate);
					BookUtils.log(LOG_TAG, "currentAssemblyDate: " + currentAssemblyDate);
					if (lastAssembly.equals(currentAssembly) && lastAssemblyDate.equals(currentAssemblyDate)) {
						break;
					}
					BookUtils.log(LOG_TAG, "Book " + book.name + " needs for update!");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Not cancelable, so back and outside taps do not dismiss it. The instance is kept in
	 * activationDialog for onConfigurationChanged.
	 */
	final void showActivationDialog(BookActivationTextDialog.DialogMode mode, Book book, BookActivationTextDialog.ActivationListener listener, int orientation) {
		activationDialog = BookActivationTextDialog.newInstance(book, mode, orientation);
		activationDialog.setListener(listener);
		activationDialog.setCancelable(false);
		activationDialog.show(activity.getSupportFragmentManager(), BookActivationTextDialog.TAG);
	}

	/**
	 * Inflates one book cell and wires its listeners: cancel, long-press popup, open, action,
	 * pause and resume, cover loading and plain tap. Popup visibility is restored from
	 * book.isActivationPopupShowing. If a BookDownloadController already exists for the book, the
	 * progress panel is shown. When that controller has no UI listener, a new one bound to this
	 * cell is attached and refreshed.
	 */
	private View createBookView(final Book book) {
		final View bookView = View.inflate(activity, BookApplication.isLargeScreen ? Layouts.bookItemLarge : Layouts.bookItem, null);
		final ImageView statusIcon = bookView.findViewById(IdRes.statusIcon);
		statusIcon.setImageResource(book.downloadedLocal == 1? Drawables.bookDownloaded : Drawables.bookNotDownloaded);
		final TextView sizeText = bookView.findViewById(IdRes.sizeText);
		final TextView percentText = bookView.findViewById(IdRes.percentText);
		final ProgressBar progressBar = bookView.findViewById(IdRes.downloadProgress);
		final View pauseButton = bookView.findViewById(IdRes.pauseButton);
		// Selected marks a download that is not running: pausing sets it, and startDownload clears
		// it.
		pauseButton.setSelected(true);
		final View cancelButton = bookView.findViewById(IdRes.cancelButton);
		final View progressPanel = bookView.findViewById(IdRes.progressPanel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel resets the book to INITIAL, drops its controller from the registry and
				// deletes the book's files. A late error from that controller is then skipped by
				// DownloadErrorRunnable, which compares against the registry.
				progressPanel.setVisibility(View.GONE);
				book.status = Book.DownloadingStatus.INITIAL;
				BookDownloadController.remove(book.bookUniqueID);
				BookUtils.deleteBook(activity, book);
			}
		});
		final ProgressBar imageProgress = bookView.findViewById(IdRes.imageProgress);
		final View openButton = bookView.findViewById(IdRes.openButton);
		final ImageView actionIcon = bookView.findViewById(IdRes.actionIcon);
		final TextView actionText = bookView.findViewById(IdRes.actionText);
		final View activationPopup = bookView.findViewById(IdRes.activationPopup);
		activationPopup.setVisibility(book.isActivationPopupShowing?View.VISIBLE:View.GONE);
		bookView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Unless a download is running, a long press fills the popup with
				// deactivate-and-open or activate, closes every other popup and opens this one.
				// Returning true consumes the event, so no click follows.
				if (progressPanel.getVisibility() != View.VISIBLE) {
					if (book.downloadedLocal == 1) {
						actionText.setText(StringResourceIds.actionDeactivate);
						openButton.setVisibility(View.VISIBLE);
						actionIcon.setImageResource(Drawables.iconDeactivate);
					}
					else {
						actionText.setText(StringResourceIds.actionActivate);
						openButton.setVisibility(View.GONE);
						actionIcon.setImageResource(Drawables.iconActivate);
					}
					// Остальные панельки убираем (переводим их в изначальное состояние)
					for (Book check : (ArrayList<Book>) visibleBooks) {
						if (book.bookUniqueID != check.bookUniqueID) {
							check.isActivationPopupShowing = false;
						}
					}
					// Walks container, then TableLayout, then TableRow, then cell, hiding every
					// popup view including this one, which is shown again just below.
					for (int i = 0; i < bookContainer.getChildCount(); i++) {
						View view = bookContainer.getChildAt(i);
						if (view instanceof TableLayout) {
							TableLayout table = (TableLayout)view;
							for (int j = 0; j < table.getChildCount(); j++) {
								View view2 = table.getChildAt(j);
								if (view2 instanceof TableRow) {
									TableRow row = (TableRow)view2;
									for (int k = 0; k < row.getChildCount(); k++) {
										View view3 = row.getChildAt(k);
										View panel = view3.findViewById(IdRes.activationPopup);
										if (panel != null) {
											panel.setVisibility(View.GONE);
										}
									}
								}
							}
						}
					}
					activationPopup.setVisibility(View.VISIBLE);
					book.isActivationPopupShowing = true;
				}
				return true;
			}
		});
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the book only when it is marked downloaded and BookUtils still finds it in
				// its cache. Otherwise the tap just closes the popup.
				if (progressPanel.getVisibility() != View.VISIBLE) {
					activationPopup.setVisibility(View.GONE);
					book.isActivationPopupShowing = false;
					if (book.downloadedLocal == 1 && BookUtils.getBookFromCacheById(activity, book.bookUniqueID) != null) {
						onBookTapped(book, bookView, statusIcon);
					}
				}
			}
		});
		bookView.findViewById(IdRes.actionButton).setOnClickListener(new ActivationClickListener(this, progressPanel, activationPopup, book, progressBar, statusIcon, pauseButton, sizeText, percentText, bookView));
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// DOWNLOADING pauses through the registered controller, and PAUSED resumes by
				// calling startDownload again. INITIAL does nothing, and so does DOWNLOADING with
				// no registered controller.
				if (book.status == Book.DownloadingStatus.DOWNLOADING) {
					BookDownloadController controller = BookDownloadController.get(book.bookUniqueID);
					if (controller != null) {
						pauseButton.setSelected(true);
						book.status = Book.DownloadingStatus.PAUSED;
						controller.updateDownloadingStatus(book.status);
						controller.stop();
					}
				}
				else if (book.status == Book.DownloadingStatus.PAUSED) {
					startDownload(book, progressBar, progressPanel, statusIcon, pauseButton, sizeText, percentText, false);
				}
			}
		});
		TextView bookNameView = ((TextView)bookView.findViewById(IdRes.bookName));
		ImageView bookCoverView = bookView.findViewById(IdRes.bookCover);
		bookNameView.setText(book.name);
		if (!TextUtils.isEmpty(book.image)) {
			// The cover is requested at width 200 and the layout's height. Both callbacks hide the
			// spinner and return false, so Glide still puts the result into the view itself.
			Glide.with(activity).load(book.image).override(200, bookCoverView.getLayoutParams().height).listener(new RequestListener() {
				@Override
				public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
					return onFailed(e, (String)model, target, isFirstResource);
				}
				@Override
				public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
					return onReady((GlideDrawable)resource, (String)model, target, isFromMemoryCache, isFirstResource);
				}
				public boolean onReady(GlideDrawable resource, String model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
					imageProgress.setVisibility(View.GONE);
					return false;
				}
				public boolean onFailed(Exception e, String model, Target target, boolean isFirstResource) {
					imageProgress.setVisibility(View.GONE);
					return false;
				}
			}).into(bookCoverView);
		}
		bookView.setOnClickListener(new BookClickListener(this, progressPanel, activationPopup, book, progressBar, statusIcon, pauseButton, sizeText, percentText, bookView));
		// Rebinds a download that outlived the previous views. loadBooks and
		// onConfigurationChanged clear controllers' UI listeners first, so the check below
		// attaches a listener for this new cell.
		BookDownloadController controller = BookDownloadController.get(book.bookUniqueID);
		if (controller != null) {
			progressPanel.setVisibility(View.VISIBLE);
			if (controller.getDownloadingStatus() == Book.DownloadingStatus.PAUSED) {
				pauseButton.setSelected(true);
			}
			else {
				pauseButton.setSelected(false);
			}
			if (controller.isUIListenerEmpty()) {	//проверка на существующий прогресс listener
				controller.updateUIListener(createProgressListener(controller, book, progressBar, progressPanel, statusIcon, sizeText, percentText));
				controller.forceUpdateUIListener();	//принудительное обновление
			}
		}
		else {
			progressPanel.setVisibility(View.GONE);
		}
		return bookView;
	}

	private BookDownloadController.OnUIUpdateListener createProgressListener(BookDownloadController controller, Book book, ProgressBar progressBar, View progressPanel, ImageView statusIcon, TextView sizeText, TextView percentText) {
		return new DownloadUIListener(this, progressPanel, book, controller, statusIcon, progressBar, sizeText, percentText);
	}

	/**
	 * Reads the books for the current mode from the database and copies each running controller's
	 * status into its book. It clears popup flags and detaches every controller's UI listener, so
	 * the cells made by rebuildGroups can attach fresh ones. A null or empty result only shows the
	 * empty view and keeps the previous lists.
	 */
	private void loadBooks() {
		ArrayList dbBooks = null;
		if (mode == FragmentMode.MODE_LIBRARY) {
			dbBooks = BookUtils.getUserBooks(activity);
		}
		else if (mode == FragmentMode.MODE_ON_DEVICE) {
			dbBooks = BookUtils.getDownloadedBooks(activity);
		}
		if ((dbBooks != null) && (dbBooks.size() > 0)) {
			allBooks = dbBooks;
			for (Book equipBook : (ArrayList<Book>) dbBooks) {
				BookDownloadController downloadController = BookDownloadController.get(equipBook.bookUniqueID);
				if (downloadController != null) {
					equipBook.status = downloadController.getDownloadingStatus();
				}
				else {
					equipBook.status = Book.DownloadingStatus.INITIAL;
				}
				equipBook.isActivationPopupShowing = false;
			}
			for (Book uiListenerBook : (ArrayList<Book>) allBooks) {
				BookDownloadController downloadController = BookDownloadController.get(uiListenerBook.bookUniqueID);
				if (downloadController != null) {
					downloadController.updateUIListener(null);	//обнуление UI Listener'а!
				}
			}
			applyFilter();
			rebuildGroups(orientation);
		}
		else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void applyFilter() {
		// Returns early while detached or finishing, because getString below needs an attached
		// fragment.
		if ((getActivity() == null) || getActivity().isFinishing()) {
			return;
		}
		if (allBooks == null) {
			return;
		}
		// Rebuilds visibleBooks from allBooks by a case-insensitive substring match on the name,
		// or takes every book when the search field is empty. Example: the query alg keeps a book
		// named Algebra 7.
		visibleBooks.clear();
		String query = null;
		if (!TextUtils.isEmpty(searchField.getText())) {
			query = searchField.getText().toString().toLowerCase();
		}
		for (Book allBook : (ArrayList<Book>) allBooks) {
			if (allBook.category == null) {
				// Gives books without a category a localized name. Category grouping relies on
				// this, since it calls equals on the category.
				allBook.category = getString(StringResourceIds.noCategory);
			}
			if (query != null) {
				if (allBook.name.toLowerCase().contains(query)) {
					visibleBooks.add(allBook);
				}
			}
			else {
				visibleBooks.add(allBook);
			}
		}
	}

	/**
	 * Checks connectivity, the book key and the limit on concurrent downloads. It then marks the
	 * book DOWNLOADING, shows the progress panel, creates or reuses the book's controller, binds
	 * it to these views and hands the URL to BookUtils.downloadFile. silently is passed straight
	 * through to downloadFile.
	 */
	final void startDownload(Book book, ProgressBar progressBar, View progressPanel, ImageView statusIcon, View pauseButton, TextView sizeText, TextView percentText, boolean silently) {
		// Проверка на соединение с интернетом
		if (AppPrefs.getInstance(activity).isWifiEnabled()) {	//  настройки
			// With the Wi-Fi-only setting on, a missing Wi-Fi connection stops here. With it off,
			// a mobile connection only produces a warning and the download goes on.
			if (!BookUtils.isWifiConnected(activity)) {
				showMessage(StringResourceIds.wifiRequired);
				return;
			}
		}
		else if (BookUtils.isMobileConnected(activity)) {
			showMessage(StringResourceIds.mobileNetworkWarning);
		}
		if (!BookUtils.isNetworkConnected(activity)) {
			showMessage(StringResourceIds.noNetwork);
			return;
		}
		// Only a key of exactly 78 characters goes on. A null key or any other length shows the
		// invalid-key toast and nothing starts.
		if (book.key != null && book.key.length() == 78) {
			// Проверяем, не превышено ли количество одновременных загрузок
			if (!BookDownloadController.isAllowToAddNewDownload()) {
				MessageDialog dialog = MessageDialog.newInstance(activity.getString(StringResourceIds.downloadLimitTitle), activity.getString(StringResourceIds.downloadLimitMessage, book.name), activity.getString(android.R.string.ok));
				dialog.setListener(new MessageDialog.ConfirmListener() {
					@Override
					public boolean onConfirm() {
						return true;
					}
				});
				dialog.setCancelable(false);
				dialog.show(activity.getSupportFragmentManager(), ConfirmDialog.DIALOG_TAG);
				return;
			}
			// Set before the controller lookup, so updateDownloadingStatus below pushes
			// DOWNLOADING into both new and reused controllers.
			book.status = Book.DownloadingStatus.DOWNLOADING;
			pauseButton.setSelected(false);
			progressPanel.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(false);
			// A paused book already has a controller, which is reused rather than replaced.
			if (BookDownloadController.get(book.bookUniqueID) == null) {
				BookDownloadController.add(new BookDownloadController(book));
			}
			BookDownloadController controller = BookDownloadController.get(book.bookUniqueID);
			controller.updateDownloadingStatus(book.status);
			// Replaces any UI listener with one bound to the views passed in, so progress goes to
			// the cell that started or resumed the download.
			controller.updateUIListener(createProgressListener(controller, book, progressBar, progressPanel, statusIcon, sizeText, percentText));
			BookUtils.downloadFile(activity, book.name, book.url, silently, controller);
		}
		else {
			showToast(activity.getString(StringResourceIds.invalidBookKey, book.name));
		}
	}

	/**
	 * True only if the archive named by the URL's last segment exists and passes
	 * ZipFile.isValidZipFile. Encrypted archives are checked with the hashed key. Example:
	 * ".../books/math.zip" gives "math.zip". A URL without "/" is used whole.
	 */
	final boolean testArchive(String url, String pass) {
		boolean tested = false;
		String bookFileName = url.substring(url.lastIndexOf("/") + 1);
		File bookDir = BookUtils.getUserDownloadDir(activity);
		File bookArchiveFile = new File(bookDir, bookFileName);
		if (bookArchiveFile.exists()) {
			try {
				ZipFile archive = new ZipFile(bookArchiveFile);
				if (archive.isEncrypted()) {
					// Hashing the stored key the same way as prepareBookFile makes this check use
					// the password that opening uses.
					archive.setPassword(hashKey(pass));
				}
				tested = archive.isValidZipFile();
			}
			catch (ZipException ze) {
				BookUtils.log(LOG_TAG, "testArchive ZipException: " + ze.toString());
			}
		}
		return tested;
	}

	/**
	 * Opens the reader when prepareBookFile succeeds. Any failure, including an expired key,
	 * deletes the book's local files and resets the icon; in the on-device list it also removes
	 * the cell.
	 */
	final void onBookTapped(Book book, View bookView, ImageView statusIcon) {
		boolean launched = prepareBookFile(book);
		if (launched) {
			// open book reader (main book activity with two tabs)
			openBookReader(book);
		}
		else {
			// delete book on error
			BookUtils.deleteBook(activity, book);
			statusIcon.setImageResource(Drawables.bookNotDownloaded);
			if (mode == FragmentMode.MODE_ON_DEVICE) {
				TableRow tableRow = (TableRow)bookView.getParent();
				tableRow.removeView(bookView);
			}
		}
	}

	// Подготовка архива книги к открытию
	private boolean prepareBookFile(Book book) {
		// Fills shared fields on the application object: currentBookUrl, language, storage and
		// currentBookName. The intent built in openBookReader carries only the book id.
		BookApplication app = BookApplication.getInstance();
		String bookFileName = book.url.substring(book.url.lastIndexOf("/") + 1);
		app.currentBookUrl = book.url;
		File bookDir = BookUtils.getUserDownloadDir(activity);
		File bookArchiveFile = new File(bookDir, bookFileName);
		try {
			// Any exception from hashing or from getDays is reported as a failed key check and
			// blocks opening.
			if (book.key != null) {
				app.language = hashKey(book.key);
			}
			// Проверяем, не истёк ли срок действия ключа
			int daysKey = ru.taldenix.pocketschool.tools.encode.KeyUtils.getDays(book.key);
			BookUtils.log(LOG_TAG, "setBookAsMain::days: " + daysKey);
			// Counts whole days since activation at 86,400,000 ms per day, with truncation.
			// Example: 10.9 days gives 10, which still passes a 10-day key, while 11 days fails
			// it.
			long timeSinceStart = (new Date().getTime() - book.activationDate) / (24*3600*1000);
			if (timeSinceStart > daysKey) {
				showMessage(StringResourceIds.keyExpired);
				return false;
			}
		}
		catch (Exception e) {
			showMessage(StringResourceIds.keyCheckFailed);
			return false;
		}
		BookUtils.log(LOG_TAG, "bookURL: " + book.url);
		BookUtils.log(LOG_TAG, "bookFileName: " + bookFileName);
		BookUtils.log(LOG_TAG, "bookArchiveFile path: " + bookArchiveFile.toString());
		if (bookArchiveFile.exists()) {
			try {
				app.storage = new ZipFile(bookArchiveFile);
				if (app.storage.isEncrypted()) {
					// Uses the hash placed in app.language above.
					app.storage.setPassword(app.language);
				}
				app.currentBookName = ru.taldenix.pocketschool.tools.ZipBookUtils.getMainBookName(app.storage);
				BookUtils.log(LOG_TAG, "currentBookName: " + app.currentBookName);
				BookUtils.log(LOG_TAG, "pass set: " + (app.language != null));
				return true;
			}
			catch (ZipException ze) {
				BookUtils.log(LOG_TAG, "ZipException: " + ze.toString());
				showToast(activity.getString(StringResourceIds.archiveDamaged, book.name));
				return false;
			}
		}
		BookUtils.log(LOG_TAG, "bookFileName not found");
		showToast(activity.getString(StringResourceIds.bookFileNotFound, book.name));
		return false;
	}

	private void openBookReader(Book book) {
		Intent intentActivate = new Intent(activity, MainBookActivity.class);
		intentActivate.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		Bundle extras = new Bundle();
		extras.putLong("ARG_SELECTED_BOOK_ID", book.bookUniqueID);
		intentActivate.putExtras(extras);
		// Started from the hosting activity with request code 56, so the result is delivered to
		// the activity rather than to this fragment.
		activity.startActivityForResult(intentActivate, 56);
	}

	private void rebuildGroups(int orientation) {
		// Rebuilds groups from visibleBooks for the current groupMode, resets every group's offset
		// and redraws. Categories group by exact category name. Classes put a single value in its
		// own group and a comma list under its smallest number.
		this.groups.clear();
		this.bookContainer.removeAllViews();
		if (this.visibleBooks.size() == 0) {
			this.emptyView.setVisibility(View.VISIBLE);
		}
		else {
			this.emptyView.setVisibility(View.GONE);
		}
		// Each group list built below inherits name order; buildGroupViews also sorts each group
		// before drawing.
		Collections.sort(this.visibleBooks, new BookNameComparator());
		if (this.groupMode == GroupMode.MODE_CATEGORIES) {
			for (Book book : (ArrayList<Book>) this.visibleBooks) {
				String groupName = book.category;
				if (!this.groups.containsKey(groupName)) {
					ArrayList booksInGroup = new ArrayList();
					for (Book book2 : (ArrayList<Book>) this.visibleBooks) {
						if (groupName.equals(book2.category)) {
							booksInGroup.add(book2);
						}
					}
					this.groups.put(groupName, booksInGroup);
				}
			}
		}
		else if (this.groupMode == GroupMode.MODE_CLASSES) {
			for (Book book : (ArrayList<Book>) this.visibleBooks) {
				String classes = book.book_class;
				// Comma lists are skipped in this pass and placed by the loop below.
				if (!classes.contains(",") && !this.groups.containsKey(classes)) {
					ArrayList booksInGroup = new ArrayList();
					for (Book book2 : (ArrayList<Book>) this.visibleBooks) {
						if (classes.equals(book2.book_class)) {
							booksInGroup.add(book2);
						}
					}
					this.groups.put(classes, booksInGroup);
				}
			}
			for (Book book2 : (ArrayList<Book>) this.visibleBooks) {
				String classes = book2.book_class;
				if (classes.contains(",")) {
					// Example: 9,7,8 goes to group 7. A later part that fails to parse stops the
					// minimum where it is; a bad first part leaves -1, so the book lands in group
					// -1.
					int minClass = -1;
					String[] classesList = classes.split(",");
					try {
						minClass = Integer.parseInt(classesList[0]);
						if (classesList.length > 1) {
							for (int i = 1; i < classesList.length; i++) {
								int localClass = Integer.parseInt(classesList[i]);
								if (localClass < minClass) {
									minClass = localClass;
								}
							}
						}
					}
					catch (Exception e) {
						BookUtils.log(LOG_TAG, "prepareGrouping class parse exception: " + e.toString());
					}
					String bookClass = String.valueOf(minClass);
					if (!this.groups.containsKey(bookClass)) {
						ArrayList booksInGroup2 = new ArrayList();
						booksInGroup2.add(book2);
						this.groups.put(bookClass, booksInGroup2);
					}
					else {
						((ArrayList)this.groups.get(bookClass)).add(book2);
					}
				}
			}
		}
		else if (this.groupMode == GroupMode.MODE_NO_GROUPING) {
			// The list itself is stored, not a copy, so sorting the group also reorders
			// visibleBooks.
			this.groups.put("nog", this.visibleBooks);
		}
		// Zero offsets make each named group start with only its first row.
		this.groupOffsets = new int[this.groups.keySet().size()];
		// In the category and class modes, no visible books means no groups, so nothing is drawn.
		// The ungrouped mode puts its one group even when it is empty.
		if (this.groupOffsets.length > 0) {
			for (int i = 0; i < this.groupOffsets.length; i++) {
				this.groupOffsets[i] = 0;
			}
			buildGroupViews(orientation);
		}
	}

	/**
	 * Redraws the whole container from groups, taking groups in NumericComparator order and
	 * putting books in rows of numColumns padded with empty cells. Each group gets a title and a
	 * More button, except in the ungrouped mode. In a named group only rows whose start index is
	 * at most the group's offset are drawn; More adds one row and redraws everything.
	 */
	private void buildGroupViews(final int orientation) {
		if (getActivity() == null) {
			return;
		}
		this.bookContainer.removeAllViews();
		int numColumns = 3;
		if (BookApplication.isLargeScreen) {
			numColumns = 5;
		}
		else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			numColumns = 3;
		}
		// Portrait gives 2 or 3 columns and landscape 3 or 5, the larger figure on large screens.
		// Any other value keeps 3, or 5 on large screens.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			numColumns = 2;
			if (BookApplication.isLargeScreen) {
				numColumns = 3;
			}
		}
		else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			numColumns = 3;
			if (BookApplication.isLargeScreen) {
				numColumns = 5;
			}
		}
		int cellMarginHorizontal = getResources().getDimensionPixelSize(DimenRes.cellMargin);
		if (BookApplication.isLargeScreen){
			cellMarginHorizontal = getResources().getDimensionPixelSize(DimenRes.cellMarginLarge);
		}
		int cellMarginTop = getResources().getDimensionPixelSize(DimenRes.cellMargin);
		if (BookApplication.isLargeScreen){
			cellMarginTop = getResources().getDimensionPixelSize(DimenRes.cellMarginTopLarge);
		}
		// Maps a group name to its position, so a More listener can find its offset after
		// groupNames has been sorted.
		final Map indexes = new HashMap();
		List groupNames = new ArrayList(this.groups.keySet());
		Collections.sort(groupNames, new NumericComparator());
		int groupIndex = 0;
		for (final String group : (List<String>) groupNames) {
			if (this.groupMode != GroupMode.MODE_NO_GROUPING) {
				final TextView groupTitle = (TextView)View.inflate(activity, Layouts.groupTitle, null);
				if (this.groupMode == GroupMode.MODE_CLASSES) {
					// The title is the group key followed by the literal КЛАСС.
					groupTitle.setText(String.format("%s КЛАСС", group));
				}
				else {
					groupTitle.setText(group);
				}
				this.bookContainer.addView(groupTitle);
			}
			TableLayout booksTable = new TableLayout(activity);
			booksTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Width 0 with weight 1/numColumns, in a row whose weight sum is 1, gives every cell
			// an equal share, real or padding.
			TableRow.LayoutParams itemLayoutParams = new TableRow.LayoutParams(0, android.widget.TableRow.LayoutParams.WRAP_CONTENT, 1F / numColumns);
			itemLayoutParams.setMargins(cellMarginHorizontal, cellMarginTop, cellMarginHorizontal, cellMarginTop);
			ArrayList groupBooks = (ArrayList)this.groups.get(group);
			Collections.sort(groupBooks, new BookNameComparator());
			int added = 0;
			for (int i = 0; i < groupBooks.size(); i++) {
				if (i % numColumns == 0 || i == 0) {
					// Example with 3 columns and 8 books: offset 0 draws the row at 0, which holds
					// 3 books. One More press raises the offset to 3 and draws the rows at 0 and
					// 3, 6 books. Another press raises it to 6 and draws all 8 books plus one
					// padding cell.
					if (this.groupMode == GroupMode.MODE_NO_GROUPING || (this.groupMode != GroupMode.MODE_NO_GROUPING && this.groupOffsets[groupIndex] >= i)) {
						TableRow tr = new TableRow(activity);
						tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						tr.setWeightSum(1F);
						int maxIndex = i + numColumns;
						int lastIndex = maxIndex > groupBooks.size() ? groupBooks.size() : maxIndex;
						for (int j = i; j < maxIndex; j++) {
							if (j < lastIndex) {
								View child = this.createBookView((Book)groupBooks.get(j));
								child.setLayoutParams(itemLayoutParams);
								tr.addView(child);
								added++;
							}
							else {
								View cell = new View(activity);
								cell.setLayoutParams(itemLayoutParams);
								tr.addView(cell);
							}
						}
						booksTable.addView(tr);
					}
				}
			}
			this.bookContainer.addView(booksTable);
			if (this.groupMode != GroupMode.MODE_NO_GROUPING) {
				indexes.put(group, groupIndex);
				final Button moreButton = (Button)View.inflate(activity, Layouts.moreButton, null);
				LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				btnLayoutParams.leftMargin = getResources().getDimensionPixelSize(DimenRes.cellMarginLarge);
				moreButton.setLayoutParams(btnLayoutParams);
				// More is hidden once added reaches the group's size.
				if (added >= groupBooks.size()) {
					moreButton.setVisibility(View.GONE);
				}
				final int step = numColumns;
				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The index is looked up by group name at click time. The redraw uses the
						// orientation captured when these views were built.
						int groupIndex = (Integer)indexes.get(group);
						MyLibFragment.this.groupOffsets[groupIndex] += step;
						MyLibFragment.this.buildGroupViews(orientation);
					}
				});
				this.bookContainer.addView(moreButton);
			}
			groupIndex++;
		}
	}

	/**
	 * Sorts names in natural order. A name is split into runs of ASCII digits and runs of other
	 * characters; digit runs compare by numeric value and other runs by String.compareTo. If all
	 * paired runs tie, the shorter name comes first. Example: Physics 9 sorts before Physics 10
	 * because the run 9 is shorter than 10.
	 */
	private static class BookNameComparator implements Comparator {
		/**
		 * Returns the longest run starting at pos that is all digits or all non-digits, as decided
		 * by its first character. pos must be below length.
		 */
		private String readToken(String text, int length, int pos) {
			StringBuilder sb = new StringBuilder();
			char c = text.charAt(pos);
			sb.append(c);
			int i = pos + 1;
			if (isDigitChar(c)) {
				while (i < length) {
					c = text.charAt(i);
					if (!isDigitChar(c)) {
						break;
					}
					sb.append(c);
					i += 1;
				}
			} else {
				while (i < length) {
					c = text.charAt(i);
					if (isDigitChar(c)) {
						break;
					}
					sb.append(c);
					i += 1;
				}
			}
			return sb.toString();
		}

		private boolean isDigitChar(char c) {
			return (c >= '0') && (c <= '9');
		}

		public int compareNames(Book book1, Book book2) {
			int result = 0;
			String first = book1.name;
			String second = book2.name;
			int firstLength = first.length();
			int secondLength = second.length();
			int i = 0;
			int j = 0;
			while ((i < firstLength) && (j < secondLength)) {
				String tokenA = readToken(first, firstLength, i);
				i += tokenA.length();
				String tokenB = readToken(second, secondLength, j);
				j += tokenB.length();
				char tokenAChar = tokenA.charAt(0);
				char tokenBChar = tokenB.charAt(0);
				if (isDigitChar(tokenAChar) && isDigitChar(tokenBChar)) {
					int lenA = tokenA.length();
					int lenB = tokenB.length();
					// With no leading zeros, a shorter digit run is the smaller number, so length
					// decides first and equal lengths compare digit by digit. This order works
					// without parsing, so runs too long for int are no problem.
					result = lenA - lenB;
					if (result == 0) {
						for (int k = 0; k < lenA; k++) {
							result = tokenA.charAt(k) - tokenB.charAt(k);
							if (result != 0) {
								return result;
							}
						}
					}
				} else {
					result = tokenA.compareTo(tokenB);
				}
				if (result != 0) {
					return result;
				}
			}
			// Every paired run matched, so the shorter name comes first and equal names give 0.
			return firstLength - secondLength;
		}

		public int compare(Object o1, Object o2) {
			Book p1 = (Book) o1;
			Book p2 = (Book) o2;
			return compareNames(p1, p2);
		}
	}

	/**
	 * Orders group names by the integer formed from all their digits, so 10 follows 9. If either
	 * name has no digits or too many to fit an int, the two are compared as plain strings.
	 */
	private class NumericComparator implements Comparator {
		private final String nonDigitPattern = "[^0-9]";
		public int compareByNumber(String o1, String o2) {
			String num1 = o1.replaceAll(nonDigitPattern, "");
			String num2 = o2.replaceAll(nonDigitPattern, "");
			try {
				Integer i1 = Integer.parseInt(num1);
				Integer i2 = Integer.parseInt(num2);
				return i1.compareTo(i2);
			} catch (NumberFormatException e) {
				return o1.compareTo(o2);
			}
		}

		public int compare(Object o1, Object o2) {
			String s1 = (String) o1;
			String s2 = (String) o2;
			return compareByNumber(s1, s2);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Detaches download UI listeners before the rebuild, so the new cells attach fresh ones
		// for running downloads.
		for (Book uiListenerBook : (ArrayList<Book>) this.visibleBooks) {
			BookDownloadController downloadController = BookDownloadController.get(uiListenerBook.bookUniqueID);
			if (downloadController != null) {
				downloadController.updateUIListener(null);	//обнуление UI Listener'а!
			}
		}
		// Stored before the rebuild, so later rebuilds from the search field or the sort menu also
		// use the new orientation.
		this.orientation = newConfig.orientation;
		rebuildGroups(this.orientation);
		if (!BookApplication.isLargeScreen) {
			if ((this.activationDialog != null) && this.activationDialog.isAdded()) {
				this.activationDialog.dismiss();
				// Mode, book and listener come from the dismissed instance, and the reopened
				// dialog replaces activationDialog.
				showActivationDialog(this.activationDialog.getMode(), this.activationDialog.getBook(), this.activationDialog.getListener(), newConfig.orientation);
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Wires the toolbar: the sort button opens the grouping popup, and every text change refilters
	 * and regroups. On screens that are not large, the search button swaps the title area for the
	 * search field. It also turns the drawer indicator into a back control that swaps them back
	 * and hides the keyboard. Nothing is wired when there is no toolbar.
	 */
	private void setupToolbar() {
		Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			titleView = toolbar.findViewById(IdRes.toolbarTitle);
			final View sortButton = toolbar.findViewById(IdRes.sortButton);
			sortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Large screens anchor the popup's width to the sort button itself and others
					// to a separate sortAnchor view; the x offsets differ the same way.
					View anchor = (BookApplication.isLargeScreen)?sortButton:toolbar.findViewById(IdRes.sortAnchor);
					final PopupWindow popup = createSortMenu(anchor);
					if (BookApplication.isLargeScreen) {
						popup.showAsDropDown(sortButton, -1, 0);
					} else {
						int offset = activity.getResources().getDimensionPixelSize(DimenRes.popupOffset);
						popup.showAsDropDown(sortButton, offset-1, 0);
					}
				}
			});
			searchField = toolbar.findViewById(IdRes.searchField);
			searchField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					MyLibFragment.this.applyFilter();
					MyLibFragment.this.rebuildGroups(MyLibFragment.this.orientation);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}
				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			// Clearing a leftover query goes through the watcher just added, which refilters and
			// regroups.
			if (!TextUtils.isEmpty(searchField.getText())) {
				searchField.setText("");
			}
			if (!BookApplication.isLargeScreen) {
				final View searchButton = toolbar.findViewById(IdRes.searchButton);
				searchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toolbar.findViewById(IdRes.toolbarContent).setVisibility(TextView.GONE);
						toolbar.findViewById(IdRes.searchField).setVisibility(EditText.VISIBLE);
						// The host must be a StoreActivity, whose drawerToggle is borrowed for the
						// back control.
						final StoreActivity activity = (StoreActivity) getActivity();
						if (activity != null) {
							activity.drawerToggle.setDrawerIndicatorEnabled(false);
							activity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The listener stays on the activity's toggle until it is
									// cleared here, so it checks that this fragment is still
									// added.
									if (MyLibFragment.this.isAdded()) {
										toolbar.findViewById(IdRes.toolbarContent).setVisibility(TextView.VISIBLE);
										toolbar.findViewById(IdRes.searchField).setVisibility(EditText.GONE);
										activity.drawerToggle.setDrawerIndicatorEnabled(true);
										activity.drawerToggle.setToolbarNavigationClickListener(null);
										BookUtils.hideKeyboard(activity, searchField);
									}
								}
							});
						}
					}
				});
			}
			initToolbar();
		}
	}

	/**
	 * The receiver is created once with the fragment and registered again on each onResume.
	 */
	private final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	private final NetworkReceiver connectivityReceiver = new NetworkReceiver();
	/**
	 * Listens for changes in the system's network connectivity and reloads
	 * the book data from the server or the device when a connection is available.
	 */
	private class NetworkReceiver extends BroadcastReceiver {
		/**
		 * Ignores changes that leave no connection. In library mode it fetches the server list
		 * unless a fetch is running, stores it in books and reloads from the database. In
		 * on-device mode it runs LocalBooksTask on every change and stores the result in books
		 * without reloading.
		 */
		public void onReceive(Context context, Intent intent) {
			BookUtils.log(getClass().getSimpleName(), "network changed");
			boolean hasConnection = BookUtils.isNetworkConnected(context);
			if (!hasConnection) {
				BookUtils.log(getClass().getSimpleName(), "no network detected!");
				return;
			}
			if (mode == FragmentMode.MODE_LIBRARY) {
				if (!loading) {
					NetworkBooksTask task = new NetworkBooksTask(activity) {
						@Override
						public void onStarted() {
							showProgress();
							loading = true;
						}

						@Override
						public void onResult(Book[] apiBooks, String error) {
							loading = false;
							hideProgress();
							// The empty view reflects what was already loaded, and is shown even
							// when the fetch then fails.
							if ((allBooks == null) || (allBooks.size() == 0)) {
								emptyView.setVisibility(View.VISIBLE);
							}
							if (error != null) {
								showToast(error);
								return;
							}
							// books feeds needsUpdate and updateStoredBook. loadBooks rebuilds the
							// cells from the database, not from this array.
							books = apiBooks;
							loadBooks();
						}
					};
					task.execute(new Void[0]);
				}
			}
			else if (mode == FragmentMode.MODE_ON_DEVICE) {
				LocalBooksTask task = new LocalBooksTask(activity) {
					@Override
					public void onStarted() {
						showProgress();
						loading = true;
					}

					@Override
					public void onResult(Book[] apiBooks, String error) {
						loading = false;
						hideProgress();
						if ((allBooks == null) || (allBooks.size() == 0)) {
							emptyView.setVisibility(View.VISIBLE);
						}
						if (error != null) {
							showToast(error);
							return;
						}
						books = apiBooks;
					}
				};
				task.execute(new Void[0]);
			}

		}
	}

	/**
	 * Set by the tasks' onStarted and cleared in onResult. Only the library branch checks it, so
	 * library fetches do not overlap.
	 */
	private boolean loading = false;

	/**
	 * Reports activation or deactivation to the server in the background, sending the user token,
	 * the book code and the key. Back on the UI thread it applies the returned counters to the
	 * book. errorCode -2 shows the server's description or a generic failure, and -1 shows a
	 * no-network message; any other code is taken as success.
	 */
	class ActivationTask extends AsyncTask {
		private APIController.ActivationMode mode;
		private Book book;
		ActivationTask(Book book, APIController.ActivationMode mode) {
			this.mode = mode;
			this.book = book;
		}

		protected APIController.ActivationResponse requestActivation(Void... params) {
			String token = AppPrefs.getInstance(activity).getUserToken();
			return APIController.activateBook(this.mode, token, String.valueOf(this.book.bookCode), this.book.key);
		}

		protected void handleResponse(APIController.ActivationResponse response) {
			if (response.errorCode == -2) {
				if (response.description != null) {
					showToast(response.description);
				}
				else {
					showToast(activity.getString(StringResourceIds.activationFailed));
				}
				return;
			}
			if (response.errorCode == -1) {
				showToast(activity.getString(StringResourceIds.noNetwork));
				return;
			}
			BookUtils.log(LOG_TAG, "ActivationTask activations_left: " + response.activations_left);
			BookUtils.log(LOG_TAG, "ActivationTask deactivations_left: " + response.deactivations_left);
			this.book.activations_left = response.activations_left;
			this.book.deactivations_left = response.deactivations_left;
			// For activation, the new count must be saved locally before the summary is shown. A
			// failed save shows a message and stops.
			if (this.mode == APIController.ActivationMode.MODE_ACTIVATE) {
				boolean activated = BookUtils.updateBookActivations(activity, this.book.bookUniqueID, response.activations_left);
				if (!activated) {
					showToast(activity.getString(StringResourceIds.activationNotSaved));
					return;
				}
			}
			if (this.mode == APIController.ActivationMode.MODE_DEACTIVATE) {
				showToast(activity.getString(StringResourceIds.bookDeactivated, book.name, this.book.activations_left, this.book.deactivations_left));
			}
			else {
				// Example: an activationDate on day 1 of a 31-day month with a 30-day key shows a
				// period ending on day 31. DownloadUIListener sets that date when a first download
				// completes.
				int days = ru.taldenix.pocketschool.tools.encode.KeyUtils.getDays(this.book.key);
				BookUtils.log(LOG_TAG, "ActivationTask days: " + days);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(this.book.activationDate);
				Date dateStart = calendar.getTime();
				calendar.add(Calendar.DAY_OF_YEAR, days);
				Date dateEnd = calendar.getTime();
				TextDialogFragment dialog = TextDialogFragment.newInstance(activity.getString(StringResourceIds.activationSummary, book.name, BookUtils.formatDateDefault(dateStart), BookUtils.formatDateDefault(dateEnd), this.book.activations_left, this.book.deactivations_left), activity.getString(StringResourceIds.activationInfoTitle));
				dialog.setCancelable(false);
				dialog.setGravity(Gravity.START);
				dialog.show(activity.getSupportFragmentManager(), TextDialogFragment.class.getSimpleName());
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestActivation((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResponse((APIController.ActivationResponse) result);
		}
	}
}

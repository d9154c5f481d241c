/*
 * Receives download callbacks from one BookDownloadController and reflects them in one book cell.
 * Errors and byte-count text are moved to the UI thread through runnables. Numeric progress drives
 * the progress bar; on completion it ends the download, verifies the archive and records the book
 * as downloaded. A first download gets a local activation date and, for a real user token, a
 * server activation, while a re-download that stored a newer assembly keeps its old date.
 */
package ru.taldenix.pocketschool.fragments;

import android.content.ContentValues;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AppPrefs;
import app.core.BookUtils;
import app.dialogs.MessageDialog;
import app.reader.Drawables;
import app.reader.StringResourceIds;

import java.util.Date;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;
import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.web.APIController;
import ru.taldenix.pocketschool.web.BookDownloadController;

class DownloadUIListener implements BookDownloadController.OnUIUpdateListener {
	final MyLibFragment fragment;
	final View progressPanel;
	final Book book;
	final BookDownloadController controller;
	final ImageView statusIcon;
	final ProgressBar progressBar;
	final TextView sizeText;
	final TextView percentText;

	DownloadUIListener(MyLibFragment fragment, View progressPanel, Book book, BookDownloadController controller, ImageView statusIcon, ProgressBar progressBar, TextView sizeText, TextView percentText) {
		this.fragment = fragment;
		this.progressPanel = progressPanel;
		this.book = book;
		this.controller = controller;
		this.statusIcon = statusIcon;
		this.progressBar = progressBar;
		this.sizeText = sizeText;
		this.percentText = percentText;
	}

	@Override
	public void onError(final String message) {
		fragment.activity.runOnUiThread(new DownloadErrorRunnable(this, message));
	}

	@Override
	public void updateProgress(long completed, long total) {
		// completed reaching total marks the end. The controller is dropped from the registry, so
		// a later start creates a fresh one.
		if (completed >= total) {
			this.progressPanel.setVisibility(View.GONE);
			book.status = Book.DownloadingStatus.INITIAL;
			controller.updateDownloadingStatus(book.status);
			BookDownloadController.remove(book.bookUniqueID);
			// A damaged archive is reported and deleted. downloadedLocal and the status icon are
			// left as they were.
			if (fragment.testArchive(book.url, book.key)) {
				BookUtils.log(MyLibFragment.LOG_TAG, "-> zip loaded completely");
				MessageDialog dialog = MessageDialog.newInstance(fragment.activity.getString(StringResourceIds.downloadCompleteTitle), fragment.activity.getString(StringResourceIds.downloadCompleteMessage, book.name), fragment.activity.getString(android.R.string.ok));
				dialog.setListener(new ZipOkCallback(this));
				dialog.setCancelable(false);
				dialog.display(fragment.activity.getSupportFragmentManager(), ConfirmDialog.DIALOG_TAG);
				book.downloadedLocal = 1;
				this.statusIcon.setImageResource(Drawables.bookDownloaded);
				// updateStoredBook returns true only when a re-download stored a newer assembly.
				// False is treated as a first download, so the activation date is set to now.
				boolean updated = fragment.updateStoredBook(book);
				ContentValues values = new ContentValues();
				values.put("DOWNLOADED", book.downloadedLocal);
				if (!updated) {
					book.activationDate = (new Date()).getTime();
					values.put("ACTIVATION_DATE_LOCAL", book.activationDate);
				}
				// Matches the row by UNIQUE_ID. A count of 0 means no stored row matched, and is
				// only logged.
				int updatedCnt = fragment.activity.getContentResolver().update(BookContract.contentUriNoNotify(BookContract.BookTable.class), values, "UNIQUE_ID = ?", new String[]{String.valueOf(book.bookUniqueID)});
				BookUtils.log(MyLibFragment.LOG_TAG, "book has downloaded, status saved, updated rows: " + updatedCnt);
				if (!updated) {
					AppPrefs appPrefs = AppPrefs.getInstance(BookApplication.getInstance());
					String token = appPrefs.getUserToken();
					// A null token and the demo token skip the server call, but the book still
					// stays marked as downloaded locally.
					if ((token != null) && (!"demo".equals(token))) {
						MyLibFragment.ActivationTask task = fragment.new ActivationTask(book, APIController.ActivationMode.MODE_ACTIVATE);
						task.execute(new Void[0]);
					}
				}
				BookUtils.log(MyLibFragment.LOG_TAG, "downloaded book activation date: " + BookUtils.formatDate(new Date(book.activationDate), "dd.MM.yyyy HH:mm:ss"));
			}
			else {
				BookUtils.log(MyLibFragment.LOG_TAG, "-> zip loaded with problems");
				fragment.showToast(fragment.activity.getString(StringResourceIds.archiveDamaged, book.name));
				BookUtils.deleteBook(fragment.activity, book);
			}
		}
		// Runs on every call, including the final one, so the bar ends at its maximum. The long
		// counts are narrowed to int for ProgressBar.
		this.progressBar.setMax((int)total);
		this.progressBar.setProgress((int)completed);
	}

	// Обновление текста
	@Override
	public void updateTimerProgress(long done, long total) {
		// This callback may arrive off the UI thread, so the label update is posted through
		// runOnUiThread.
		fragment.activity.runOnUiThread(new ProgressTextRunnable(this, done, total));
	}
}

package ru.taldenix.pocketschool.fragments;

import android.view.View;

import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.web.BookDownloadController;

class DownloadErrorRunnable implements Runnable {
	final DownloadUIListener downloadListener;
	final String message;

	DownloadErrorRunnable(DownloadUIListener downloadListener, String message) {
		this.downloadListener = downloadListener;
		this.message = message;
	}

	@Override
	public void run() {
		// A cancelled download's controller is already removed: its late error is not shown and
		// must not reset a download of the same book started since.
		if (BookDownloadController.get(downloadListener.book.bookUniqueID) != downloadListener.controller) {
			return;
		}
		// The pause button sets PAUSED before stopping the controller. An error in that state is
		// reported as a pause, and the controller stays registered so the download can resume. Any
		// other error resets the row and drops the controller.
		if (downloadListener.book.status == Book.DownloadingStatus.PAUSED) {
			downloadListener.controller.updateDownloadingStatus(downloadListener.book.status);
			downloadListener.fragment.showMessage(StringResourceIds.downloadPaused);
		}
		else {
			downloadListener.progressPanel.setVisibility(View.GONE);
			downloadListener.book.status = Book.DownloadingStatus.INITIAL;
			downloadListener.controller.updateDownloadingStatus(downloadListener.book.status);
			BookDownloadController.remove(downloadListener.book.bookUniqueID);
			downloadListener.fragment.showToast(message);
		}
	}
}

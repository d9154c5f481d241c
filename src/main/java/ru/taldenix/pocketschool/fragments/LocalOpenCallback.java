/*
 * Answers the update-available dialog. The positive button deletes the local copy and downloads
 * the book again; the negative button opens the copy already on the device. Both return true.
 */
package ru.taldenix.pocketschool.fragments;

import app.core.BookUtils;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;

class LocalOpenCallback implements ConfirmDialog.ButtonListener {
	final BookClickListener bookClickListener;

	LocalOpenCallback(BookClickListener parent) {
		this.bookClickListener = parent;
	}

	@Override
	public boolean onPositiveClick() {
		BookUtils.deleteBook(bookClickListener.fragment.activity, bookClickListener.boundBook);
		// The true flag asks downloadFile for a silent download, unlike the first download, which
		// passes false.
		bookClickListener.fragment.startDownload(bookClickListener.boundBook, bookClickListener.progressBar, bookClickListener.progressPanel, bookClickListener.statusIcon, bookClickListener.pauseButton, bookClickListener.sizeText, bookClickListener.percentText, true);
		return true;
	}

	@Override
	public boolean onNegativeClick() {
		bookClickListener.fragment.onBookTapped(bookClickListener.boundBook, bookClickListener.bookView, bookClickListener.statusIcon);
		return true;
	}
}

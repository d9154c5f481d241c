/*
 * Answers the activation dialog opened by a plain tap on a book that is not yet downloaded. It
 * starts that book's download with the tapping listener's views, not silently, and does not
 * consult the dialog's mode and book arguments.
 */
package ru.taldenix.pocketschool.fragments;

import ru.taldenix.pocketschool.dialogs.BookActivationTextDialog;
import ru.taldenix.pocketschool.dto.Book;

class ActivationConfirmCallback implements BookActivationTextDialog.ActivationListener {
	final BookClickListener bookClickListener;

	ActivationConfirmCallback(BookClickListener bookClickListener) {
		this.bookClickListener = bookClickListener;
	}

	@Override
	public void onAction(BookActivationTextDialog.DialogMode mode, Book book) {
		bookClickListener.fragment.startDownload(bookClickListener.boundBook, bookClickListener.progressBar, bookClickListener.progressPanel, bookClickListener.statusIcon, bookClickListener.pauseButton, bookClickListener.sizeText, bookClickListener.percentText, false);
	}
}

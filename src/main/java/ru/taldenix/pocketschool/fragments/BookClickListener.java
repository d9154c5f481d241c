/*
 * Handles a plain tap on a book cell and decides what it means from the cell's state. A running
 * download swallows the tap, and an open popup is only closed. A missing URL shows an error, and a
 * book not on the device asks for activation. A downloaded book whose server assembly differs
 * offers update or open; otherwise the book is opened through the fragment.
 */
package ru.taldenix.pocketschool.fragments;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.BookUtils;
import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.dialogs.BookActivationTextDialog;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;
import ru.taldenix.pocketschool.dto.Book;

class BookClickListener implements View.OnClickListener {
	final MyLibFragment fragment;
	final View progressPanel;
	final View activationPopup;
	final Book boundBook;
	final ProgressBar progressBar;
	final ImageView statusIcon;
	final View pauseButton;
	final TextView sizeText;
	final TextView percentText;
	final View bookView;

	BookClickListener(MyLibFragment fragment, View progressPanel, View activationPopup, Book book, ProgressBar progressBar, ImageView statusIcon, View pauseButton, TextView sizeText, TextView percentText, View bookView) {
		this.fragment = fragment;
		this.progressPanel = progressPanel;
		this.activationPopup = activationPopup;
		this.boundBook = book;
		this.progressBar = progressBar;
		this.statusIcon = statusIcon;
		this.pauseButton = pauseButton;
		this.sizeText = sizeText;
		this.percentText = percentText;
		this.bookView = bookView;
	}

	@Override
	public void onClick(View v) {
		if (progressPanel.getVisibility() == View.VISIBLE) {
			return;
		}
		// A tap while the long-press popup is shown only dismisses it. The book's flag is cleared
		// too, so a cell rebuilt later does not show the popup again.
		if (activationPopup.getVisibility() == View.VISIBLE) {
			activationPopup.setVisibility(View.GONE);
			boundBook.isActivationPopupShowing = false;
			return;
		}
		BookUtils.log(MyLibFragment.LOG_TAG, "bookUniqueID: " + boundBook.bookUniqueID);
		BookUtils.log(MyLibFragment.LOG_TAG, "book key set: " + (boundBook.key != null));
		BookUtils.log(MyLibFragment.LOG_TAG, "book url: " + boundBook.url);
		if (boundBook.url == null) {
			fragment.showMessage(StringResourceIds.bookUrlMissing);
			return;
		}
		// downloadedLocal 0 counts as not on the device. Any other value falls through to the
		// update check.
		if (boundBook.downloadedLocal == 0) {
			fragment.showActivationDialog(BookActivationTextDialog.DialogMode.MODE_ACTIVATE, boundBook, new ActivationConfirmCallback(this), Resources.getSystem().getConfiguration().orientation);
			return;
		}
		// needsUpdate compares against the server list the fragment last fetched into books.
		// Before any fetch it returns false and the book opens directly.
		if (fragment.needsUpdate(boundBook)) {
			// The positive button re-downloads through LocalOpenCallback and the negative one
			// opens the copy on the device. The dialog is not cancelable, so back and outside taps
			// do not close it.
			ConfirmDialog dialog = ConfirmDialog.newInstance(fragment.activity.getString(StringResourceIds.updateAvailableMessage), fragment.activity.getString(StringResourceIds.updateButton), fragment.activity.getString(StringResourceIds.openButton), false);
			dialog.setListener(new LocalOpenCallback(this));
			dialog.setCancelable(false);
			dialog.show(fragment.activity.getSupportFragmentManager(), ConfirmDialog.DIALOG_TAG);
			return;
		}
		fragment.onBookTapped(this.boundBook, this.bookView, this.statusIcon);
	}
}

/*
 * Handles taps on a book cell's action button. Unless a download is running, it closes the cell's
 * long-press popup and opens the activation dialog. The dialog is in deactivate mode for a book
 * marked downloaded and in activate mode otherwise. It holds the same cell views as the plain tap
 * listener, so the dialog callback can start a download in this cell or reset it.
 */
package ru.taldenix.pocketschool.fragments;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.taldenix.pocketschool.dialogs.BookActivationTextDialog;
import ru.taldenix.pocketschool.dto.Book;

class ActivationClickListener implements View.OnClickListener {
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

	ActivationClickListener(MyLibFragment fragment, View progressPanel, View activationPopup, Book book, ProgressBar progressBar, ImageView statusIcon, View pauseButton, TextView sizeText, TextView percentText, View bookView) {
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
		// A visible progress panel means a download is running for this book, so the tap is
		// ignored.
		if (this.progressPanel.getVisibility() != View.VISIBLE) {
			this.activationPopup.setVisibility(View.GONE);
			this.boundBook.isActivationPopupShowing = false;
			// downloadedLocal equal to 1 chooses deactivation and any other value chooses
			// activation. Resources.getSystem() supplies the system configuration, so the dialog
			// gets the device's current orientation.
			fragment.showActivationDialog((this.boundBook.downloadedLocal==1)? BookActivationTextDialog.DialogMode.MODE_DEACTIVATE : BookActivationTextDialog.DialogMode.MODE_ACTIVATE, this.boundBook, new ActivationDialogCallback(this), Resources.getSystem().getConfiguration().orientation);
		}
	}
}

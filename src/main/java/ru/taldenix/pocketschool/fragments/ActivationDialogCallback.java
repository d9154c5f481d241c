/*
 * Acts on the choice made in the activation dialog opened from a cell's action button. Activation
 * starts a download through the fragment. Deactivation needs a network; it then deletes the local
 * book, resets the cell icon and the database flag, and reports to the server through
 * ActivationTask. For the demo token it only shows a message instead.
 */
package ru.taldenix.pocketschool.fragments;

import android.widget.TableRow;

import app.core.AppPrefs;
import app.core.BookUtils;
import app.reader.Drawables;
import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.dialogs.BookActivationTextDialog;
import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.web.APIController;

class ActivationDialogCallback implements BookActivationTextDialog.ActivationListener {
	final ActivationClickListener clickListener;

	ActivationDialogCallback(ActivationClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onAction(BookActivationTextDialog.DialogMode mode, Book book) {
		if (mode == BookActivationTextDialog.DialogMode.MODE_ACTIVATE) {
			clickListener.fragment.startDownload(clickListener.boundBook, clickListener.progressBar, clickListener.progressPanel, clickListener.statusIcon, clickListener.pauseButton, clickListener.sizeText, clickListener.percentText, false);
		}
		else if (mode == BookActivationTextDialog.DialogMode.MODE_DEACTIVATE) {
			// Checked before anything is deleted, so with no network the book stays on the device
			// and nothing about it changes.
			if (!BookUtils.isNetworkConnected(clickListener.fragment.activity)) {
				clickListener.fragment.showToast(clickListener.fragment.activity.getString(StringResourceIds.noNetwork));
				return;
			}
			BookUtils.deleteBook(clickListener.fragment.activity, clickListener.boundBook);
			clickListener.statusIcon.setImageResource(Drawables.bookNotDownloaded);
			// The on-device list shows only downloaded books, so the cell is taken out of its
			// TableRow at once instead of waiting for a reload.
			if (clickListener.fragment.mode == MyLibFragment.FragmentMode.MODE_ON_DEVICE) {
				TableRow parentRow = (TableRow) clickListener.bookView.getParent();
				parentRow.removeView(clickListener.bookView);
			}
			BookUtils.updateBookDownloaded(clickListener.fragment.activity, clickListener.boundBook.bookUniqueID, false);
			String token = AppPrefs.getInstance(clickListener.fragment.activity).getUserToken();
			// The demo token gets the deactivation message built from the book's stored counters,
			// with no server call. Any other token, including null, goes through ActivationTask.
			if ("demo".equals(token)) {
				clickListener.fragment.showToast(clickListener.fragment.activity.getString(StringResourceIds.bookDeactivated, clickListener.boundBook.name, clickListener.boundBook.activations_left, clickListener.boundBook.deactivations_left));
			}
			else {
				MyLibFragment.ActivationTask activationTask = clickListener.fragment.new ActivationTask(clickListener.boundBook, APIController.ActivationMode.MODE_DEACTIVATE);
				activationTask.execute(new Void[0]);
			}
		}
	}
}

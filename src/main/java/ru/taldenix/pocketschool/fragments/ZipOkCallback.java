/*
 * Confirm listener for the download-complete dialog; pressing OK returns true and does nothing
 * else.
 */
package ru.taldenix.pocketschool.fragments;

import app.dialogs.MessageDialog;

class ZipOkCallback implements MessageDialog.ConfirmListener {
	final DownloadUIListener downloadListener;

	ZipOkCallback(DownloadUIListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	@Override
	public boolean onConfirm() {
		return true;
	}
}

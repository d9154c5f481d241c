/*
 * Formats a download's byte counts into the cell's size and percent labels on the UI thread.
 */
package ru.taldenix.pocketschool.fragments;

import java.util.Locale;

import app.core.BookUtils;

class ProgressTextRunnable implements Runnable {
	final DownloadUIListener downloadListener;
	final long done;
	final long total;

	ProgressTextRunnable(DownloadUIListener downloadListener, long done, long total) {
		this.downloadListener = downloadListener;
		this.done = done;
		this.total = total;
	}

	@Override
	public void run() {
		downloadListener.sizeText.setText(String.format("%s/%s", BookUtils.formatFileSize(this.done), BookUtils.formatFileSize(this.total)));
		// Example: 512 of 2048 bytes gives 25.0%. A zero or negative total shows 0.0% instead of
		// dividing.
		float percentVal = this.total>0 ? ((float)this.done)*100/this.total : 0;
		downloadListener.percentText.setText(String.format(Locale.getDefault(), "%.1f%%", percentVal));
	}
}

/*
 * Part of this project's small replacement for the Play APK-expansion downloader library (not
 * served by any registry): the progress that a client is shown, in bytes.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}

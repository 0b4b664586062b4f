/*
 * Part of this project's small replacement for the Play APK-expansion downloader library (not
 * served by any registry): the requests that a client sends to the download service, made by
 * DownloaderServiceMarshaller.CreateProxy.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	/** Lets the download go on over the mobile network. */
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestAbortDownload();

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	/** Tells the service where to send state changes; it answers with its current state. */
	void onClientUpdated(Messenger clientMessenger);
}

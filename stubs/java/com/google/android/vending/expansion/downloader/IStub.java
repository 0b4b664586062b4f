/*
 * Part of this project's small replacement for the Play APK-expansion downloader library (not
 * served by any registry): the client's end of the service connection, made by
 * DownloaderClientMarshaller.CreateStub.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	/** The Messenger that the service sends the client's state changes to. */
	Messenger getMessenger();

	/** Binds to the download service; the client hears of it through onServiceConnected. */
	void connect(Context context);

	void disconnect(Context context);
}

/*
 * Part of this project's small replacement for the Play APK-expansion downloader library (not
 * served by any registry): carries a client's requests to the download service as Messages over
 * the service's Messenger, as Android services do.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
	public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;
	public static final int MSG_SET_DOWNLOAD_FLAGS = 4;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 5;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg, Messenger replyTo) {
				Message msg = Message.obtain(null, what, arg, 0);
				msg.replyTo = replyTo;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					Log.w("DownloaderService", "request " + what + " not delivered", e);
				}
			}

			public void requestAbortDownload() {
				send(MSG_REQUEST_ABORT_DOWNLOAD, 0, null);
			}

			public void requestPauseDownload() {
				send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
			}

			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
			}

			public void setDownloadFlags(int flags) {
				send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
			}

			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
			}
		};
	}
}

/*
 * Part of this project's small replacement for the Play APK-expansion downloader library (not
 * served by any registry): starts the download service when the main expansion file is missing,
 * and makes the client's stub, which binds to the service and hands the service's state changes
 * to the client.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	/** The client's PendingIntent, handed to the service and on to its retry alarm. */
	public static final String EXTRA_PENDING_INTENT = "EPI";

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/**
	 * Starts serviceClass unless the main expansion file of this package's version code is
	 * already in the expansion folder.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		String fileName = Helpers.getExpansionAPKFileName(context, true, versionCode);
		if (new File(Helpers.getSaveFilePath(context), fileName).exists()) {
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent start = new Intent(context, serviceClass);
		start.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(start);
		return DOWNLOAD_REQUIRED;
	}

	/** The form that a retry alarm uses: its intent carries the client's PendingIntent. */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		PendingIntent client = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, client, serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private boolean mBound;

			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
						client.onDownloadStateChanged(msg.arg1);
					}
				}
			});

			private final ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			public Messenger getMessenger() {
				return mMessenger;
			}

			/** Binds without creating the service: the started service takes the client. */
			public void connect(Context context) {
				if (!mBound) {
					mBound = context.bindService(new Intent(context, serviceClass), mConnection, 0);
				}
			}

			public void disconnect(Context context) {
				if (mBound) {
					context.unbindService(mConnection);
					mBound = false;
				}
			}
		};
	}
}

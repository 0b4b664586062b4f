/*
 * Part of this project's small replacement for the Play APK-expansion downloader library (not
 * served by any registry): the download service that an app subclasses. Before it may download it
 * asks the licence check, which stands for Google Play's licence server and always refuses, so it
 * reports STATE_FAILED_UNLICENSED; without a network it waits instead and sets a retry alarm for
 * the app's alarm receiver. There is no HTTP download code: nothing can reach it. Clients talk to
 * it through its Messenger (DownloaderServiceMarshaller) and hear its state through theirs.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service {
	private static final String TAG = "DownloaderService";
	private static final long RETRY_MILLIS = 60 * 1000;

	private int mState = IDownloaderClient.STATE_IDLE;
	private Messenger mClient;
	private PendingIntent mNotificationClient;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				mClient = msg.replyTo;
				setState(mState);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
				setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				startDownload();
				break;
			case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
				// A download that waited for the mobile network may go on once it is allowed.
				boolean cellular = (msg.arg1 & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) != 0;
				if (cellular && mState >= IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
						&& mState <= IDownloaderClient.STATE_PAUSED_WIFI_DISABLED) {
					startDownload();
				}
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
				setState(IDownloaderClient.STATE_FAILED_CANCELED);
				stopSelf();
				break;
			}
		}
	});

	/** The key that the licence server would check the app's licence with. */
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	/** The receiver that the retry alarm goes to. */
	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			mNotificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
		}
		startDownload();
		return START_NOT_STICKY;
	}

	private void startDownload() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
			scheduleRetryAlarm();
		} else if (!isLicensed()) {
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
	}

	/** Stands for Google Play's licence server, which this workplace can't reach: it refuses. */
	private boolean isLicensed() {
		Log.i(TAG, "licence check for " + getPackageName() + " refused");
		return false;
	}

	private void scheduleRetryAlarm() {
		Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
		alarm.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, mNotificationClient);
		PendingIntent retry = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_MILLIS, retry);
	}

	private void setState(int state) {
		mState = state;
		if (mClient != null) {
			try {
				mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				Log.w(TAG, "client gone", e);
				mClient = null;
			}
		}
	}
}

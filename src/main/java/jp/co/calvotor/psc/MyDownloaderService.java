/*
 * Supplies the downloader service base class with its public key, salt and alarm receiver class.
 * DownloadManager passes this class to the marshaller to start the service and create the client
 * stub.
 */
package jp.co.calvotor.psc;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class MyDownloaderService extends DownloaderService {
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	// ライセンス応答の難読化に使用する SALT
	public static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return DownloadManager.AlarmReceiver.class.getName();
	}
}

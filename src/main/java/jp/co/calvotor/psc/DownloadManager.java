/*
 * Lets the main activity start only once the expansion file is present. If a file of the
 * configured version and size already exists, it launches VTCActivity at once; otherwise it asks
 * the user and, on agreement, starts the downloader service and shows a progress dialog. The
 * service reports through the IDownloaderClient callbacks: progress updates the dialog directly,
 * while each state change is stored in mDState and handled by procState only while the activity is
 * active. onStop pauses the download and disconnects the client stub, and onResume reconnects and
 * continues it. Once endAction has launched the next activity, the following onPause finishes this
 * one.
 */
package jp.co.calvotor.psc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.calvotor.ari.LogMes;

public class DownloadManager extends Activity implements IDownloaderClient
{
	private ProgressDialog mProgressDialog = null;
	private int mProgress = 0;
	private Activity mActivity;
	
	/**
	 * Set by endAction so that the onPause caused by the launched activity finishes this one.
	 */
	private boolean mCanPauseFinish = false;
	private boolean mHasFocus = true;
	private boolean mIsFinished = false;
	
	/**
	 * Becomes true when the user agrees. Until then, a connecting service is paused and onResume
	 * does not continue it.
	 */
	private boolean mCanDownload = false;
	/**
	 * Records that onServiceConnected paused the service before the user agreed, so agreeing must
	 * continue it.
	 */
	private boolean mIsPausedDownload = false;
	
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	
	private boolean mIsActive = false;
	/**
	 * The latest state not yet handled, with -1 meaning none. procState consumes it.
	 */
	private int mDState = -1;

	public static final int CONNECT_TIMEOUT = 10000;
	public static final int READ_TIMEOUT    = 10000;

	private String mErrorMessage;
	private String mPath;

	public static final int ERR_NOT_URL  = 1;
	public static final int ERR_DOWNLOAD = 2;
	public static final int ERR_SERVER   = 3;
	public static final int ERR_ZIP      = 4;
	public static final int ERR_FS      = 5;


	/**
	 * getPhase reports the data as ready only when crc.txt in the save path holds exactly this
	 * text.
	 */
	private static final  String crcTxt="00 resource/.res.bin 499446703 383374970\n00 resource/.res-de.bin 3614035201 32464\n00 resource/.res-en.bin 1592149583 39788\n00 resource/.res-es.bin 160504712 33642\n00 resource/.res-fr.bin 1160449819 33037\n00 resource/.res-gb.bin 2748914731 31742\n00 resource/.res-it.bin 3797290935 33234\n00 resource/.res-ja.bin 4229588723 37305\n00 resource/.res-ko.bin 4273852468 33272\n00 resource/.res-ru.bin 3092878749 41108\n00 resource/.res-zh.bin 4236156836 31869\n";

	private static int m_split_read=1024*32;
	private static int m_split_extruct=1024*32;

	private static final int P_DOWNLOAD = 0;
	private static final int P_DONE = 2;

	/**
	 * Builds the main expansion file name for res_ver and checks that it exists with a length of
	 * res_size. The false argument keeps a mismatched file instead of deleting it.
	 */
	private boolean expansionFilesDelivered() {
		String fileName = Helpers.getExpansionAPKFileName(this, true,
				DownloadDefine.res_ver);
		LogMes.i("SEGADEBUG",fileName);

		return Helpers.doesFileExist(this, fileName, DownloadDefine.res_size, 
				false);
	}

	private Handler mProgressHandler = null;

	public void startDownload(){
		Intent notifierIntent = new Intent( this, DownloadManager.class);
		notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
								Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The service uses this intent for its notification; it reopens this activity and clears
		// any activities above it.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				this,
				0,notifierIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		    
		// If the package lookup throws, startResult stays 0 and is compared below unchanged.
		int startResult = 0;
		try {
			startResult = 
			  DownloaderClientMarshaller.startDownloadServiceIfRequired(this, 
																   pendingIntent,
																   MyDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		    
		LogMes.i("SEGADEBUG", "startResult = " + startResult);
		// The stub is created only when the service says a download is needed, so it can stay
		// null. Callers therefore check it before connecting.
		if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
			LogMes.i("SEGADEBUG","start download");
			mDownloaderClientStub = DownloaderClientMarshaller.
				CreateStub(this,
						   MyDownloaderService.class);
		}
	}


	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		mIsActive = true;

		LogMes.i("SEGADEBUG", "Start download manager.");

		setContentView(R.layout.main);
		
		mActivity = this;
		// The directory where getPhase looks for crc.txt.
		mPath = Helpers.getSaveFilePath(this) + File.separator;
				
		//ストレージデータがなければ
		if(!expansionFilesDelivered())
		{
			LogMes.i("SEGADEBUG","nai yo.");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dm_title);
			builder.setMessage(R.string.dm_usage);
			builder.setPositiveButton(R.string.dm_yes,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
						mProgressHandler = new Handler() {
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
							}
						};

							//画面タッチによる消去不可の進捗ダイアログ
							mProgressDialog = new ProgressDialog(mActivity);
							mProgressDialog.setTitle(R.string.downloading);
							mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							// This starting maximum is replaced with the overall total once
							// onDownloadProgress reports.
							mProgressDialog.setMax(100);
							mProgress = 0;
							mProgressDialog.show();
							mProgressDialog.setProgress(mProgress);
							mProgressDialog.setCancelable(false);
							mProgressHandler.sendEmptyMessage(P_DOWNLOAD);

						startDownload();
						// Set before connecting, so that onServiceConnected does not pause the
						// newly started download.
						mCanDownload = true;
						if(mDownloaderClientStub != null)
						{
							mDownloaderClientStub.connect(DownloadManager.this);
						}
						// This flag is only set in onServiceConnected after mRemoteService has
						// been assigned, so the service is available here.
						if(mIsPausedDownload)
						{
							mRemoteService.requestContinueDownload();
						}
						
						//コールバックがあるのにテンポラリが消えていないときは、状態処理
						procState();
									}
							});
			builder.setNegativeButton(R.string.dm_no,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					finish();
					return;
				}
			});
			
			AlertDialog dialog = builder.create();

			//空白や外部のタッチによる消去不可に
			dialog.setCancelable(false);
			dialog.show();
		}else{
			// The file is already present, so the download step is skipped.
			endAction();
		}
	}
		
/**
 * 各フェイズを取得
 */
	public int getPhase(){
		// Returns P_DONE only when crc.txt exists and its text equals crcTxt. A missing file, a
		// different text or an IOException yields P_DOWNLOAD.
		String crc="";

		//getting phase
		int ret = P_DOWNLOAD;

		//read crc file
		String fileName = mPath + "crc.txt";
		File crcFile = new File(fileName);
		if(crcFile.exists())
		{
			//step1:extracted=> check crc code
			try {
				FileInputStream crcin = new FileInputStream(crcFile);

				byte[] crcByte = new byte[1024];

				int size = 0;
				int readsize;
				while(true)
				{
					if((readsize=crcin.read(crcByte))==-1)
					{
						break;
					}
					size+=readsize;
				}

				crcin.close();

				crc = new String(crcByte,0,size);

				if(crc.equals(crcTxt))
				{
					LogMes.i("SEGADEBUG", "This crc code is collect.");
					return P_DONE;
				}
			} catch (IOException e) {
				LogMes.i("SEGADEBUG", "exception");
			}
			//step2:not extracted or crc (download)
			LogMes.i("SEGADEBUG", "This crc code isn't collect."+crc);
		}

		return ret;
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		//back to app when restore
		LogMes.i("SEGADEBUG", "Caught child finish.");

		// Whatever the child returns, this activity reports cancellation and closes.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onPause(){
		super.onPause();
		
		mIsActive = false;
		
		if(mCanPauseFinish)
		{
			LogMes.i("SEGADEBUG","pause finish");
			finish();
		}
		mHasFocus = false;
	}

	@Override
	public void onResume(){
		super.onResume();
		
		mIsActive = true;
		// Handles a state that onDownloadStateChanged stored while the activity was inactive.
		procState();
		
		if(mDownloaderClientStub != null)
		{
			mDownloaderClientStub.connect(this);
		}
		// Continues a download that onStop paused, once the user has agreed to it.
		if(mRemoteService != null && mCanDownload)
		{
			mRemoteService.requestContinueDownload();
		}
		mHasFocus = true;
		
		if(mIsFinished)
		{
			endAction();
		}
	}
	@Override
	public void onStop(){
		if(mRemoteService != null)
		{
			// Stopping asks the service to pause and drops the client connection; onResume
			// connects again and continues.
			mRemoteService.requestPauseDownload();
		}
		if(mDownloaderClientStub != null)
		{
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	/**
	 * Extract後に呼ぶアクションです。
	 *
	 */
	public void endAction()
	{
		LogMes.i("SEGADEBUG", "end action.");

		// Set before starting the activity, so the onPause that follows finishes this one.
		mCanPauseFinish = true;
		
		Intent i = new Intent(mActivity, VTCActivity.class);
		startActivity(i);
	}

	/**
	 * ディレクトリ内のファイルサイズを再帰的に取得
	 * 
	 * @param pFile	ファイルInstance
	 * @return pFile所属のファイルサイズを返す（ディレクトリでなければ0）
	 */
	public long getSize(File pFile)
	{
		// Adds up file lengths recursively. For example, a directory with files of 10 and 20 bytes
		// and a subdirectory holding 5 bytes gives 35. A plain file gives 0.
		if(!pFile.isDirectory())
		{
			return 0;
		}

		long psize = 0;

		File[] fList = pFile.listFiles();

		for( File file : fList){
			if(!file.isDirectory()){
				psize += file.length();
			}else{
				psize += getSize(file);
			}
		}
		
		return psize;
	}
	
	/**
	 * Receives the service's alarm broadcasts; MyDownloaderService names this class, and the
	 * receiver restarts the service if a download is still required.
	 */
	public static final class AlarmReceiver extends BroadcastReceiver{
	    @Override
	    public void onReceive(Context context, Intent intent) {

    		try {
				DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
						intent,
					MyDownloaderService.class);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	    }
	}

	@Override
	public void onServiceConnected(Messenger m) {
		LogMes.i("SEGADEBUG", "serviceConnected");
		
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
	    // Registers this client's messenger so that progress and state callbacks reach this
	    // activity.
	    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	    
	    // If the user has not agreed yet, the download is held paused until the yes button
	    // continues it.
	    if(!mCanDownload)
	    {
	    	mRemoteService.requestPauseDownload();
	    	mIsPausedDownload = true;
	    }
	}

	public void procState(){
    	if(mIsActive && mDState != -1)
	    {
    		int newState = mDState;
    		// Cleared before handling, so each stored state is acted on only once.
    		mDState = -1;

	    	LogMes.i("SEGADEBUG", getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState)));

	    	if(newState == IDownloaderClient.STATE_COMPLETED)
	    	{
	    		LogMes.i("SEGADEBUG","download complete");
	    		
	    		endAction();
	    	}else{
	    		// A lost network shows a dialog whose only button closes the activity.
	    		if(newState == IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
					builder.setPositiveButton( R.string.dm_yes,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							finish();
							return;
						}
					});
					
					{
						AlertDialog dialog = builder.create();
						
						//空白や外部のタッチによる消去不可に
						dialog.setCancelable(false);
						dialog.show();
					}
				}
	    		
	    		//再開処理
	    		if(newState <= IDownloaderClient.STATE_PAUSED_WIFI_DISABLED &&
					newState >= IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION){
					// For states from STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION to
					// STATE_PAUSED_WIFI_DISABLED inclusive, the download is allowed over cellular
					// and continued without asking.
					mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
					mRemoteService.requestContinueDownload();
				}
	    		
	    		//メッセージ表示
	    		if(newState >= IDownloaderClient.STATE_PAUSED_NEED_WIFI)
	    		{
					// States at or above STATE_PAUSED_NEED_WIFI show their message with a button
					// that closes the activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
					builder.setPositiveButton( R.string.dm_yes,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							finish();
							return;
						}
					});
					
					{
						AlertDialog dialog = builder.create();
						
						//空白や外部のタッチによる消去不可に
						dialog.setCancelable(false);
						dialog.show();
					}
	    		}
	    	}
	    }
	}
	
	@Override
	public void onDownloadStateChanged(int newState) {
		mDState = newState;
	    // The dialog exists only after the user agreed. Earlier states stay in mDState until the
	    // yes handler or onResume calls procState.
	    if(mProgressDialog != null){
	    	procState();
	    }
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {

		LogMes.i("SEGADEBUG", "progress t:"+progress.mOverallTotal+ " p:"+progress.mOverallProgress);

		if(mProgressDialog != null){
			// The totals are cast to int, so the bar counts in the service's units rather than
			// percent.
			mProgressDialog.setMax((int)progress.mOverallTotal);
			mProgressDialog.setProgress((int)progress.mOverallProgress);
		}
	}
}

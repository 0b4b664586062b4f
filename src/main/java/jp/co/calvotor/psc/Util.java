/*
 * Static helpers that share an Activity and a Handler stored by setActivity: posting alert
 * dialogs, converting a packed date to epoch seconds, obtaining the vibrator, sending the task to
 * the background, and turning encoded event strings into Flurry analytics calls. setActivity must
 * run before showAlert, initVib or suspend, because those post to mHandler and touch mActivity.
 * Work posted to the handler runs on the thread that called setActivity, which is the UI thread
 * when it is called from VTCActivity.onStart.
 */
package jp.co.calvotor.psc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Vibrator;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.calvotor.ari.LogMes;

public class Util {
	static Activity mActivity;
	static Handler mHandler = null;
	static Vibrator mVib = null;
	/**
	 * Set before the vibrator is fetched, so repeated initVib calls start at most one fetch.
	 */
	private static boolean mIsInitVib = false;
	
	public static void setActivity(Activity activity) {
		LogMes.i("SEGADEBUG","setActivityIDE");
		mActivity = activity;
		// A Handler made with no arguments binds to the calling thread's Looper, so it must be
		// created on a thread that has one.
		mHandler = new Handler();
	}
    public static void showAlert(final String message) {
    	LogMes.i("SEGADEBUG","showAlert"+message);
    	// The dialog is built inside the posted Runnable, so showAlert may be called from any
    	// thread.
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);  
				builder.setMessage(message);  
				// The OK listener does nothing, so pressing OK only dismisses the dialog.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {        	   
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
    	});
    }
    
    /**
     * Expects a decimal YYYYMMDD value: day is the last two digits, month the two before, and year
     * the rest. Calendar months are zero-based, hence month-1. Hour, minute and second keep the
     * current time of day from getInstance. The milliseconds are divided down to whole seconds in
     * the default time zone.
     */
    public static long getTimeSec(int ymd) {
    	int day = ymd % 100;
    	int month = ymd / 100 % 100;
    	int year = ymd / 10000;
    	Calendar cal = Calendar.getInstance();
    	cal.set(year,month-1,day);
    	return cal.getTime().getTime()/1000;
    }
    
    public static void initVib() {
    	LogMes.i("SEGADEBUG","initVib");
    	if (mIsInitVib == false) {
    		mIsInitVib = true;
			// The vibrator is assigned later on the handler thread, so a startVibrator call made
			// right after initVib can still find it null and only log a warning.
			Thread th = new Thread(new Runnable(){
				public void run(){
					mHandler.post(new Runnable(){
						public void run(){
							mVib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
						}
					});
				}
			});
			th.start();
    	}
    }
    public static void startVibrator(long millisec) {
    	LogMes.i("SEGADEBUG","startVib");
		// Without a prior initVib, mVib stays null and the request is ignored.
		if (mVib == null) {
			LogMes.w("SEGADEBUG","startVib : dont call initVib");
		} else {
			mVib.vibrate(millisec);
		}
    }
    public static void stopVibrator() {
    	LogMes.i("SEGADEBUG","stopVib");
		if (mVib == null) {
			LogMes.w("SEGADEBUG","stopVib : dont call initVib");
		} else {
			mVib.cancel();
		}

    	
    }
    
    /**
     * Posts moveTaskToBack(true) to the handler, which sends the whole task to the background
     * without finishing the activity.
     */
    public static void suspend() {
    	Thread th = new Thread(new Runnable(){
    		public void run(){
    			mHandler.post(new Runnable(){
    				public void run(){
						mActivity.moveTaskToBack(true);	
    				}
    			});
    		}
    	});
    	th.start();
    }
	
    /**
     * Parses "id##key$$val||key$$val". For example, "stage##lv$$3||mode$$hard" logs id "stage"
     * with {lv=3, mode=hard}. An empty id, as in "" or "##x", sends nothing. Any text after a
     * second "##" is ignored.
     */
    public static void FlurryLog(String event) {
    	String[] sep = event.split("##");
    	boolean is_only_id = false;
    	if (sep[0].length() >= 1) {
	    	if (sep.length > 1){
		    	// "id##||" splits into an empty array, because String.split drops trailing empty
		    	// strings, so it is logged as the id only.
		    	String[] param = sep[1].split("\\|\\|");
		    	if (param.length <= 0) { // no param
		    		is_only_id = true;
		    	}else{ // have param
		    		Map<String,String> map = new HashMap<String, String>();
		    		for(int i=0; i<param.length; i++) {
		    			String[] knv = param[i].split("\\$\\$"); // key and val
		    			// Pairs without "$$" or with an empty key or value are skipped, and
		    			// "a$$b$$c" uses only "a" and "b". A later duplicate key replaces an
		    			// earlier one.
		    			if (knv.length >= 2 && knv[0].length() > 0 && knv[1].length() > 0) {
		    				map.remove(knv[0]);
		    				map.put(knv[0], knv[1]);
		    			}
		    		}
                    // When every pair was rejected, it falls back to sending the id alone.
                    if (map.isEmpty()) { // no exist key or val
                        is_only_id = true;                      
                    } else { // exist key and val
		    			FlurryAgent.logEvent(sep[0], map);
		    			LogMes.i("FlurryEcho", "send:" + event);
		    			LogMes.i("FlurryEcho", "logEvent(id,map)");
		    			LogMes.i("FlurryEcho", "  id:" + sep[0]);
		    			for (Map.Entry<String, String> e : map.entrySet()) {
		    			    LogMes.i("FlurryEcho", "    key:" + e.getKey() + " val:" + e.getValue());
		    			}
                    }
		    	}
	    	} else if (sep.length == 1) {
	    		is_only_id = true;
	    	}
	    	if (is_only_id) {
	    		FlurryAgent.logEvent(sep[0]);
    			LogMes.i("FlurryEcho", "send:" + event);
    			LogMes.i("FlurryEcho", "logEvent(id)");
    			LogMes.i("FlurryEcho", "  id:" + sep[0]);
	    	}
    	}
	}
}

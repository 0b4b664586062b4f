/*
 * Runs one shared text-entry dialog at a time, claimed and released with a numeric key. Lock(key)
 * takes the free lock, resets the state and posts to the main thread to build an EditText inside
 * an AlertDialog pinned to the top of the screen, with the soft keyboard shown. An IME action
 * hides the keyboard and cancels the dialog, and the cancel stores the text and clears mIsExist.
 * The caller then polls isEditEnd(key), reads getString() and calls Unlock(key), which removes the
 * box. The setters wait on worker threads until mBox exists, then apply their change on the main
 * thread.
 */
package jp.co.calvotor.ari;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Keyboard
{
	/**
	 * A value of -1 means the lock is free; any other value is the key of the current holder.
	 */
	static private long 	mLock = -1;
	/**
	 * Volatile because the main thread writes it while the setter threads poll it for null.
	 */
	static volatile EditText mBox = null;
	/**
	 * True from Lock until the dialog is cancelled; while false, the setters and editor actions do
	 * nothing.
	 */
	static boolean 			mIsExist = true;
	static String			mText = "";
	
	/**
	 * Returns true when the caller holds the lock after the call. From free, Lock(5) is true and
	 * shows a dialog; Lock(7) then returns false and changes nothing; Lock(5) again is true
	 * without a second dialog.
	 */
	static boolean Lock( long key ) {
		
		LogMes.i("VT4", "Lock : lock["+mLock+"] key["+key+"]");
		
		if ( mLock < 0 )
		{
			mLock = key;
			mIsExist = true;
			mText = "";
			
			// mBox stays null until the posted runnable runs on the main thread, which is why the
			// setters poll for it.
			new Thread( new Runnable() {
				public void run() {
					Util.getMainHandler().post(new Runnable(){
		    			public void run() {
	    			
		    				mBox = new EditText(Util.getMainActivity());
		    				mBox.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME );
		    			
			    			// A null title and button leave the dialog showing only the edit box.
			    			final AlertDialog alert = new AlertDialog.Builder(Util.getMainActivity()).setTitle(null).setView(mBox).setPositiveButton(null,null).create();

			    			WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
			    	        wmlp.gravity = Gravity.TOP; 
			    	        alert.getWindow().setAttributes(wmlp);
			    	        
			    	        alert.setOnCancelListener(
			    	        new DialogInterface.OnCancelListener() {
					        		public void onCancel( DialogInterface dialog ) {
				            			// Cancelling is the only path that ends the session, so
				            			// isEditEnd turns true here with the final text saved.
				            			mText = mBox.getText().toString();
				            			mIsExist = false;
				            		}
			                	}
			    	        );
			    	        alert.setOnShowListener(
			    	        new DialogInterface.OnShowListener() {
					        		public void onShow(DialogInterface dialog) {
					        			InputMethodManager imm = (InputMethodManager)alert.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
					        			imm.showSoftInput(mBox, 0);
					        		}
			                	}
			    	        );
			    	        
    		    			mBox.setOnFocusChangeListener(
    		    			new View.OnFocusChangeListener() {
					        	public void onFocusChange(View view, boolean hasFocus ) {
				                		if (hasFocus) {
				                			// Keeps the soft keyboard visible for as long as the
				                			// box has focus.
				                			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				                		}
			                		}
			                	}
    		    			);
    		    			
    		    			mBox.setOnEditorActionListener(
    		    			new TextView.OnEditorActionListener() {
				        		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				            		
				        			// Actions that arrive after the cancel are ignored, so mText
				        			// keeps the value saved at cancel time.
				        			if ( mIsExist ) {
				            			mText = mBox.getText().toString();
				    					// キーイベント無し（IMEのアクション）なら入力を閉じる
				            			if ( event==null ) {
				            				InputMethodManager imm = (InputMethodManager)alert.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
				            				imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
				            				try{
					            				// This runs on the UI thread, so the UI stalls for
					            				// 200 ms between hiding the keyboard and cancelling.
					            				Thread.sleep(200);
				            				}catch( InterruptedException e ) {
				            					
				            				}
				            				alert.cancel();
				            			}
				            		}
				            		// Every action is reported as handled, including ones with a
				            		// key event, which only update mText.
				            		return true;
				            	}
			            	}
    		    			);
    		    			
    		    			alert.show();
               		}
				});
			}
			}).start();
		}
		return ( mLock == key );
	}
	
	/**
	 * A key that does not hold the lock is ignored, so only the holder can free it and remove the
	 * box.
	 */
	static void Unlock( long key ) {
		
		LogMes.i("VT4", "Unlock : lock["+mLock+"] key["+key+"]");
		
		if ( mLock == key ) {
			mLock = -1;
			release();
		}
	}

    /**
     * mText is set at once, so getString() returns the new value before the posted UI update runs.
     */
    public static void setText(final String str){
    
    	if ( !mIsExist ) return;
    	
    	mText = new String(str);
    	new Thread( new Runnable() {
    		public void run() {
    			// mBox が生成されるまで待つ
    			// (on this thread: the UI thread must stay free to create mBox)
    			for(;;) {
    				try{
    					// Polls every 10 ms, with no limit, until Lock's posted runnable has
    					// created the box.
    					Thread.sleep(10);
    				}catch( InterruptedException e ) {
    					
    				}
    				if (mBox==null)
    					continue;
    				else
    					break;
    			}
    			// The box is copied to a local so that release() setting mBox to null cannot
    			// affect the posted update.
    			final EditText box = mBox;
        		Util.getMainHandler().post(new Runnable(){
    	    		public void run() {
    	    			box.setText(str.toCharArray(), 0, str.length());
               		}
        		});
    		}
    	}).start();
    }
    public static void setTextSize(final float size){
    
    	if ( !mIsExist ) return;
    	
    	new Thread( new Runnable() {
    		public void run() {
    			// mBox が生成されるまで待つ
    			// (on this thread: the UI thread must stay free to create mBox)
    			for(;;) {
    				try{
    					Thread.sleep(10);
    				}catch( InterruptedException e ) {
    					
    				}
    				if (mBox==null)
    					continue;
    				else
    					break;
    			}
    			final EditText box = mBox;
        		Util.getMainHandler().post(new Runnable(){
    	    		public void run() {
    	    			box.setTextSize(size);
               		}
        		});
    		}
    	}).start();
    }
    public static void setColor(final int color){
    	
    	if ( !mIsExist ) return;
    	
    	new Thread( new Runnable() {
    		public void run() {
    			// mBox が生成されるまで待つ
    			// (on this thread: the UI thread must stay free to create mBox)
    			for(;;) {
    				try{
    					Thread.sleep(10);
    				}catch( InterruptedException e ) {
    					
    				}
    				if (mBox==null)
    					continue;
    				else
    					break;
    			}
    			final EditText box = mBox;
        		Util.getMainHandler().post(new Runnable(){
    	    		public void run() {
    	    			box.setTextColor(color);
               		}
	        	});
    		}
    	}).start();
    }
    public static String getString() {
    	return new String(mText);
    }
    
    /**
     * Returns true when the caller no longer holds the lock or the dialog has been cancelled. For
     * example, with mLock=5 and the dialog open, isEditEnd(5) is false and isEditEnd(3) is true.
     */
    public static boolean isEditEnd( long key ) {
    	if ( ( key != mLock ) || !mIsExist )
    		return true;
    	else
    		return false;
    }
	
    /**
     * The removal and the reset to null run together on the main thread, after any setter updates
     * already posted.
     */
    private static void release() {
		new Thread( new Runnable() {
			public void run() {
				final RelativeLayout layout = Util.getMainLayout();
				Util.getMainHandler().post(new Runnable(){
	    			public void run() {
					layout.removeView(mBox);
					mBox = null;
				}
			});
		}
		}).start();
    }
}

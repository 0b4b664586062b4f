/*
 * Holds static helpers shared by the app: the main activity, an overlay layout and a handler, file
 * reads and writes under the app's files directory, a tablet check, and rendering text into an
 * alpha-only byte buffer. initMainActivity must run first, because GetFilesPath, IsTablet and the
 * Keyboard dialog all read the stored activity or layout.
 */
package jp.co.calvotor.ari;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * @brief	共通関数
 */
public class Util {

	///BitMap生成用バッファ
	private static ByteBuffer mBitMapBuff = null;
	
    /**
     * Draws in_code in white with anti-aliasing and returns a direct little-endian buffer: the
     * width as an int, then the height as an int, then w*h alpha bytes row by row. With w=10 and
     * h=12, the capacity is 120+4+4=128 bytes.
     */
    public static ByteBuffer MakeBitmapFont(String in_font_name, int in_font_size, String in_code){

    	int w,h;
    	
        Paint paint = new Paint();
        paint.setTextSize(in_font_size);
        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        paint.setAntiAlias(true);

        Paint.FontMetrics font = paint.getFontMetrics();
        w=(int)paint.measureText(in_code);
        // The height is the size of top plus the size of bottom, rounded. The Bitmap below adds
        // one pixel in each direction, but only w×h pixels are copied.
        h=(int)(Math.abs(font.top)+Math.abs(font.bottom)+0.5f);

        Bitmap bmp=Bitmap.createBitmap(w+1, h+1, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp);
        // Placing the baseline at the ascent puts the top of the glyphs near row 0.
        canvas.drawText(in_code, 0, Math.abs(font.ascent), paint);
		
        // 必要なバッファを生成（幅・高さの後に各ピクセルのアルファ値が格納される）
        int offset = 0;
        int capa = ( w * h ) + Integer.SIZE/8 + Integer.SIZE/8;
        if ( (mBitMapBuff!=null) && (mBitMapBuff.capacity() < capa) ) {
        }
        
        // Each call allocates a new buffer and replaces the field, so a buffer returned earlier is
        // not overwritten.
        mBitMapBuff = ByteBuffer.allocateDirect(capa);
        mBitMapBuff.order(ByteOrder.LITTLE_ENDIAN);

        // Absolute puts leave the position at 0, so callers can read from the start.
        mBitMapBuff.putInt(offset, w);
    	offset += Integer.SIZE/8;
    	mBitMapBuff.putInt(offset, h);
    	offset += Integer.SIZE/8;
    	
        byte alpha;
    	for(int cy=0;cy<h;cy++) {
    		for(int cx=0;cx<w;cx++) {
    			// Only alpha is kept, because the paint is solid white and coverage alone
    			// describes the glyph.
    			alpha = (byte)Color.alpha(bmp.getPixel(cx,cy)); 
    			mBitMapBuff.put(offset,alpha);
    			offset++;
    		}
    	}
        bmp.recycle();
        return mBitMapBuff;
    }
    
    //<<< 静的データ
	///メインアクティビティ
    private static Activity	mMainActivity = null;
    /**
     * A WRAP_CONTENT RelativeLayout is added over the activity's content; Keyboard.release removes
     * its edit box from here.
     */
    private static RelativeLayout mLayout = null;

    ///メインハンドラ
    private static final Handler mHandler = new Handler();

    ///WRAP_CONTENT
    private static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    
	/**
	 * メインアクティビティを保持させる
	 * 
	 * (引数)
	 * @param[in] in_context    : アクティビティ
	 * 
	 * (返値) void
	 */
	public static void initMainActivity(Activity in_context) {
		// Only the first call is stored; later calls leave the first activity and layout in place.
		if (mMainActivity == null) {
			mMainActivity = in_context;
			mLayout = new RelativeLayout( mMainActivity );
			mMainActivity.addContentView(mLayout, new ViewGroup.LayoutParams(WC, WC));
		} else {
			assert (false);
		}
	}

	/**
	 * メインアクティビティを渡す
	 * 
	 * (返値) Activity : アクティビティ
	 */
	public static Activity getMainActivity() {
		return mMainActivity;
	}
	
	/**
	 * メインレイアウトを渡す
	 * 
	 * (返値) RelativeLayout : レイアウト
	 */
	public static RelativeLayout getMainLayout() {
		return mLayout;
	}

	/**
	 * メインハンドラを渡す
	 * 
	 * (返値) Handler : ハンドラ
	 */
	public static Handler getMainHandler() {
		// new Handler() binds to the Looper of the thread that loads Util, and Keyboard posts all
		// its UI work through it.
		return mHandler;
	}
	
	/**
	 * ファイルからデータを読み込む
	 * 
	 * (引数) 
	 * @param[in] filename    : 読み込むファイル名
	 * 
	 * (返値) ByteBuffer     : 読み込んだデータを返す
	 */
	public	static ByteBuffer CreateFileSrc(String filename)	{

        ByteBuffer ret = null;

		try {
			// The filename is appended to the files path, so it may contain subdirectories.
			String strFile = GetFilesPath()+filename;
			File file = new File(strFile);
        	// Returns null both for a missing file and for any exception.
        	if ( !file.exists() ) return null;
			FileInputStream fis= new FileInputStream(file);
			/// 読み込み用バッファの確保
			ret = ByteBuffer.allocateDirect((int)file.length());
			/// 一時保存用
			byte [] b = new byte[(int)file.length()];
			fis.read(b);
			ret.put(b);
			fis.close();
		} catch (Exception e) {
			LogMes.e("VT4", "CreateFileSrc : " + e.getMessage());
			ret = null;
		}
		return ret;
	}

	/**
	 * ファイルにデータを書き込む
	 * 
	 * (引数) 
	 * @param[in] filename    : 書き込むファイル名
	 * @param[in] in_src    : 書き込みデータ
	 * 
	 * (返値) boolean     : 書き込み OK NG
	 */
	public	static boolean WriteFileSrc(String filename, ByteBuffer in_src)	{
		// Writes capacity() bytes read from the current position, so in_src must be at position 0
		// with its limit equal to its capacity. Returns false on an IOException or when a
		// directory or the file cannot be created.
		boolean ret = false;

		try {
			String strFile = GetFilesPath()+filename;
			File file = new File(strFile);
			
			File dir = file.getParentFile();
			if(!dir.exists()){
				if(!dir.mkdirs()){
					return false;
				}
			}
			if(!file.exists()){
				if(!file.createNewFile()){
					return false;
				}
			}
			// Opening the stream truncates any existing content, so the file ends up holding
			// exactly the buffer.
			OutputStream ous = new FileOutputStream(file);
			try {
				byte [] b = new byte[in_src.capacity()];
				/// 一時保存用
				in_src.get(b);
				ous.write(b);
			} finally {
				// The stream is closed even when get or write throws.
				ous.close();
			}
			ret = true;
			LogMes.i("VT4", "WriteFileSrc " + in_src.capacity() + "Bytes" );
		} catch (IOException e) {
			LogMes.e("VT4", "WriteFileSrc : " + e.getMessage());
			ret = false;
		}
		return ret;
	}

	/**
	 * ファイル保存パス取得
	 */
	public static String GetFilesPath(){
		// Builds the path from the package name and always ends it with a slash, so callers append
		// bare names.
		String res = "/data/data/" + mMainActivity.getPackageName() + "/files/";
		return res;
	}
	
	/**
	 * タブレット判定
	 * 
	 * (返値) 
	 *  true ; タブレット    false ; それ以外
	 */
	public static boolean	IsTablet(){
		DisplayMetrics met = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(met);
		LogMes.i("VT4", "PIC:" + met.widthPixels + " DPI:" + met.xdpi);
		// Width in inches is pixels divided by xdpi. For example, 1200 px at 160 dpi is 7.5 and
		// counts as a tablet, while 720 px at 320 dpi is 2.25 and does not. The xdpi > 0 test
		// avoids dividing by zero.
		if (met.xdpi > 0.0f && met.widthPixels / met.xdpi > 5.9f) {
			return true;
		}
		return false;
	}
}

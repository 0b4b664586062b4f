/*
 * Sets up a GLSurfaceView that renders through an OpenGL ES 2 renderable config and a context
 * whose client version comes from the bridge class. It forwards the GL thread's lifecycle into the
 * bridge calls: startup on the first surface creation, mainLoop on each frame, and
 * onRestoreCallback when the surface is created again after a pause. onPause and onDestroy post
 * onPauseCallback and onDestroyCallback to the GL thread with queueEvent, so those calls run on
 * the rendering thread rather than the UI thread. Two Renderer flags carry state between the
 * callbacks: a pause turns the next surface creation into a restore, and a destroy stops later
 * frames and surface handling.
 */
package jp.co.calvotor.psc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import jp.co.calvotor.ari.LogMes;

/**
 * デフォルトのGLSurfaceView
 */
class DefaultGLView extends GLSurfaceView {
	
	/**
	 * Kept so that onPause and onDestroy can queue the renderer's callbacks onto the GL thread.
	 */
	private Renderer mRenderer;
	
	/**
	 * コンストラクタ
	 * @param context			コンテキスト
	 * @param w					画面サイズ。幅
	 * @param h					画面サイズ。高さ 
	 * @param packageName		アプリケーションのパッケージ名
	 */
	public DefaultGLView(Context context, int w, int h, String packageName) {
		super(context);
		initialize(w, h, packageName);
	}
 
	/**
	 * フレームラスト前の呼び出し
	 */
	@Override
	public void onPause()
	{
		// GLスレッドでonPauseCallbackを実行して、GLコンテキストが消失する前に処理を終了させる。
		queueEvent(new Runnable()
		{
			@Override
			public void run() {
				mRenderer.onPauseCallback();
			}
		});
		super.onPause();
	}
	
	/**
	 * フレームラスト後の呼び出し
	 */
	public void onDestroy()
	{
		// GLスレッドでonDestroyCallbackを実行する。
		queueEvent(new Runnable()
		{
			@Override
			public void run() {
				mRenderer.onDestroyCallback();
			}
		});
	}
	
	/**
	 * 初期化処理
	 * @param w					画面サイズ。幅
	 * @param h					画面サイズ。高さ
	 * @param packageName		アプリケーションのパッケージ名
	 */
	private void initialize(int w, int h, String packageName)
	{
		//アルファ透過させるかどうか
		boolean isTranslucent = false;
		
		if(isTranslucent)
		{
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		
		setEGLContextFactory(new ContextFactory());
		
		ConfigChooser chooser;
		if(isTranslucent)
		{
			chooser = new ConfigChooser(4, 4, 4, 4, 16, 0);
		}else
		{
			// Opaque request: red, green, blue and alpha must be exactly 5, 6, 5 and 0 bits, with
			// at least 16 depth bits and any stencil count, as checked by the filtering
			// chooseConfig.
			chooser = new ConfigChooser(5, 6, 5, 0, 16, 0);
		}
		
		// The context factory and config chooser are installed before setRenderer because
		// GLSurfaceView rejects these setters once a renderer has been set.
		setEGLConfigChooser(chooser);
		
		mRenderer = new Renderer(w, h, packageName);
		setRenderer(mRenderer);
	}
	
	/**
	 * Picks a config in two stages: EGL returns the candidates for a fixed attribute list, and the
	 * filter overload keeps the first one whose sizes fit the constructor's values.
	 */
	private class ConfigChooser implements EGLConfigChooser 
	{
		/**
		 * EGL's renderable-type bit for OpenGL ES 2 configs.
		 */
		private static final int EGL_OPENGL_ES2_BIT = 4;
		private int mRedBits;
		private int mGreenBits;
		private int mBlueBits;
		private int mAlphaBits;
		private int mDepthBits;
		private int mStencilBits;

		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
			mRedBits = r;
			mGreenBits = g;
			mBlueBits = b;
			mAlphaBits = a;
			mDepthBits = depth;
			mStencilBits = stencil;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay disp) {
		
			// EGL treats these sizes as minimums, so candidates can have larger colour or depth
			// sizes. The exact comparison against the fields happens only in the filter, because
			// this list does not use them.
			int[] configAttrib = new int[]{
				EGL10.EGL_RED_SIZE,		5,
				EGL10.EGL_GREEN_SIZE,	6,
				EGL10.EGL_BLUE_SIZE,	5,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_DEPTH_SIZE,  24,
				EGL10.EGL_NONE
			};
		
			//get number of configs
			int[] numConfigs = new int[1];
	        // With a null array, this call only writes the number of matching configs into
	        // numConfigs.
	        egl.eglChooseConfig(disp, configAttrib, null, 0, numConfigs);

	        int configNumber = numConfigs[0];
			EGLConfig config = null;
			if(configNumber > 0){
				//define config space
				EGLConfig[] configs = new EGLConfig[configNumber];
	            
				//choose config
				egl.eglChooseConfig(disp, configAttrib, configs, configNumber, numConfigs);
	            
				//select config
				config = chooseConfig(egl, disp, configs);
			}
			// The result is null either when EGL found no 24-bit-depth candidates or when none of
			// them passed the filter. Both cases fall through to the 16-bit search.
			if(config != null){
				return config;
			}else{
				// 24bit深度が無い場合は16bit深度で再検索
				// (also when no 24-bit depth config has the exact colour sizes)
				configAttrib = new int[]{
					EGL10.EGL_RED_SIZE,		5,
					EGL10.EGL_GREEN_SIZE,	6,
					EGL10.EGL_BLUE_SIZE,	5,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_DEPTH_SIZE,  16,
					EGL10.EGL_NONE
				};

				//get number of configs
				configNumber = 0;
				// This is again a count-only query. If even the 16-bit request has no candidates,
				// an IllegalArgumentException is thrown, and the EGL setup fails with it.
				egl.eglChooseConfig(disp, configAttrib, null, configNumber, numConfigs);

                configNumber = numConfigs[0];
				if(configNumber <= 0) {
					throw new IllegalArgumentException("no configs match your spec");
				}

				//define config space
				EGLConfig[] configs = new EGLConfig[configNumber];

				//choose config
				egl.eglChooseConfig(disp, configAttrib, configs, configNumber, numConfigs);

				//select config
				return chooseConfig(egl, disp, configs);
			}
		}
	
		/**
		 * Walks the configs in the order EGL returned them and returns the first one whose depth
		 * and stencil reach the minimums and whose RGBA sizes are equal to the fields; otherwise
		 * it returns null. For example, with (5,6,5,0,16,0), a 5/6/5/0 config with 24 depth bits
		 * passes, while a 5/6/5/8 config fails.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay disp, EGLConfig[] configs) {
			for(EGLConfig config : configs) {
				int d = findConfigAttribVal(egl, disp, config,
						EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttribVal(egl, disp, config,
						EGL10.EGL_STENCIL_SIZE, 0);
	        	//support depth here
				if((d >= mDepthBits) && (s >= mStencilBits)) {
					//confirm config
					int r = findConfigAttribVal(egl, disp, config, EGL10.EGL_RED_SIZE, 0);
					int g = findConfigAttribVal(egl, disp, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = findConfigAttribVal(egl, disp, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = findConfigAttribVal(egl, disp, config, EGL10.EGL_ALPHA_SIZE, 0);

					if((r == mRedBits) && (g == mGreenBits)&&
					   (b == mBlueBits) && (a == mAlphaBits))
					{
						//config select finish
						LogMes.i("SEGADEBUG", "found");
						return config;
					}
				}
			}
		        	
			return null;
		}

		/**
		* search config
		* @param egl						EGL base
		* @param disp						EGL display
		* @param config					EGLConfig object
		* @param attribute				search target attribute
		* @param defaultValue			Error Value
		* @return							Search result value
		*/
		private int findConfigAttribVal(EGL10 egl, EGLDisplay disp, EGLConfig config,
			int attribute, int defaultValue) 
		{
			// A failed query yields defaultValue, which is 0 in every call here. A failed depth
			// lookup therefore fails any nonzero depth minimum.
			int[] temp = new int[1];
			return egl.eglGetConfigAttrib(disp, config, attribute, temp)
					? temp[0]: defaultValue;
		}
	}
	
	private class ContextFactory implements GLSurfaceView.EGLContextFactory {
		/**
		 * EGL's attribute key for the requested client API version.
		 */
		private final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		
		public EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay,
				EGLConfig eglConfig) {
			EGLContext result = null;
			// OpenGL ES 2.0 を使用
			int version = SegaLibBridge.APPLICATION_OPENGL_VERSION;

			// Versions 1 and 2 request the matching client version. Any other value leaves result
			// null.
			switch (version) {
			case 1:
				result = egl.eglCreateContext(eglDisplay, eglConfig,
						EGL10.EGL_NO_CONTEXT,
						new int[] { EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE });
				break;
				
			case 2:
				result = egl.eglCreateContext(eglDisplay, eglConfig,
							EGL10.EGL_NO_CONTEXT,
							new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
				break;
			default:
				break;
			}
			return result;
		}

		public void destroyContext(EGL10 egl, EGLDisplay eglDisplay,
				EGLContext eglContext) {
			egl.eglDestroyContext(eglDisplay, eglContext);
		}
	}

	private class Renderer implements GLSurfaceView.Renderer {
		private int mWidth;
		private int mHeight;
		/**
		 * Set by onPauseCallback; it makes the next onSurfaceCreated restore instead of running
		 * startup.
		 */
		private boolean mIsNeedRestoreProcess;
		/**
		 * Set by onDestroyCallback; once true, onSurfaceCreated and onDrawFrame do nothing.
		 */
		private boolean mIsDestroyProcessed;
		private String mResourceBasePath;
		
		/**
		 * コンストラクタ
		 * @param w				画面サイズ。幅
		 * @param h				画面サイズ。高さ
		 * @param packageName	アプリケーションのパッケージ名
		 */
		public Renderer(int w, int h, String packageName)
		{
			mWidth = w;
			mHeight = h;
			mIsNeedRestoreProcess = false;
			mIsDestroyProcessed = false;
			
			// For a package "a.b" with storage mounted, the path is the external storage directory
			// plus "/Android/obb/a.b/". Otherwise the data directory is used as the prefix.
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				mResourceBasePath = Environment.getExternalStorageDirectory().getPath() + 
									"/Android/obb/" + packageName + "/";
			}
			else {
				mResourceBasePath = Environment.getDataDirectory().getPath() +
									"/Android/obb/" + packageName + "/";
				LogMes.d("SEGADEBUG", "Cannot use external strorage. So use local storage.");
			}
			LogMes.i("SEGADEBUG", "use resourcePath = "+mResourceBasePath);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The first creation runs startup with the size given to the constructor. A creation
			// after a pause runs onRestoreCallback and clears the flag, so only one restore
			// happens per pause.
			if (!mIsDestroyProcessed) {
                if (!mIsNeedRestoreProcess) {
					SegaLibBridge.startup(mWidth, mHeight, mResourceBasePath);
                } else {
					LogMes.i("SEGADEBUG", "onRestore callback.");
					SegaLibBridge.onRestoreCallback();
					LogMes.i("SEGADEBUG", "Done restore.");
                }
                mIsNeedRestoreProcess = false;
                checkAndroidType(gl);
			}
		}
		
		/**
		 * Marks the device type only when the vendor string matches ignoring case, the renderer
		 * string has the expected prefix, and the number found in it is at least 205.
		 */
		private void checkAndroidType(GL10 gl) {
			String vendor = gl.glGetString(GL10.GL_VENDOR);
	        if (vendor != null) {
	        	if (vendor.equalsIgnoreCase("Qualcomm")) {
	        		String renderer = gl.glGetString(GL10.GL_RENDERER);
	        		if (renderer != null && renderer.startsWith("Adreno")) {
	        			int numStarts = -1;
	        			// Digits are tried in order from '0' to '9', and only the first occurrence
	        			// of each is checked for a leading space. For a renderer ending in " 320",
	        			// '0' and '2' are preceded by digits, so '3' wins at the start of "320".
	        			for (char c = '0'; c <= '9'; c ++) {
	        				int i = renderer.indexOf(c);
	        				if (i > 0 && renderer.charAt(i - 1) == ' ') {
	        					numStarts = i;
	        					break;
	        				}
	        			}
	        			
	        			if (numStarts >= 0) {
	        				int numEnds = numStarts + 1;
	        				// Extends the run while digits continue. In the example, the run "320"
	        				// parses to 320, which is at least 205, so the type is set.
	        				while (numEnds < renderer.length()) {
	        					char c = renderer.charAt(numEnds);
	        					if (c >= '0' && c <= '9') numEnds ++;
	        					else break;
	        				}
	        				
	        				int version = 0;
	        				try {
	        					// An unparsable run leaves version at 0, and the type is not set.
	        					version = Integer.parseInt(renderer.substring(numStarts, numEnds));
	        				} catch (NumberFormatException e) {
	        				}
	        				if (version >= 205) {
	        					// Adreno205以降.
	        					SegaLibBridge.setAndroidType(SegaLibBridge.ANDROID_TYPE_SNAPDRAGON);
	        				}
	        			}
	        		}
	        	}
	        }
		}

		/**
		 * Size changes are not passed on; startup only receives the width and height given to the
		 * constructor.
		 */
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}
		
		/**
		 * Pauseコールバック
		 */
		public void onPauseCallback()
		{
			LogMes.i("SEGADEBUG", "onPause callback.");
			SegaLibBridge.onLostCallback();
			// Runs on the GL thread before the context is lost. The next surface creation then
			// calls onRestoreCallback.
			mIsNeedRestoreProcess = true;
		}
		
		/**
		 * Destroyコールバック
		 */
		public void onDestroyCallback()
		{
			LogMes.i("SEGADEBUG", "onDestroy callback.");
			SegaLibBridge.shutdown();
			// After shutdown, the flag stops both mainLoop and any later startup or restore.
			mIsDestroyProcessed = true;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (!mIsDestroyProcessed){
				SegaLibBridge.mainLoop();
			}
		}
	}
}

package jp.co.calvotor.ari;

import android.util.Log;

/**
 * @brief	ログ出力データ
 * 
 * (概要)
 * <pre>
 *   デバッグ時に ログ出力処理を記述するためのクラス。
 *   出力レベルによる設定をし、不要なログ出力を抑える事ができる。
 *   
 * </pre>
 */
public class LogMes
{
	/**
	 * @enum	LogLevel
	 * (概要)
	 * <pre>
	 * どのレベルまでログ出力を表示するかを指定する。
	 *  Eは最もクリティカルなログ。 Vは最もログ出力情報が多い。
	 * </pre>
	 */
private class LogLevel{
	/**
	 * Setting LOG_LEVEL to NONE turns off all output, because output returns early on any negative
	 * level.
	 */
	public static final int	NONE	= -1;	///出力しない
	public static final int	ERROR	= 0;	///エラーレベル
	public static final int	WARN	= 1;	///ワーニングレベル
	public static final int	INFO	= 2;	///通知レベル
	public static final int	DEBUG	= 3;	///デバッグレベル
	/**
	 * Levels are ordered, so a message is written when its level is at most LOG_LEVEL; VERBOSE
	 * lets everything through.
	 */
	public static final int	VERBOSE	= 4;	///詳細レベル
	};
	
	//<<< 静的データ
	///出力レベル設定
	private static int LOG_LEVEL = LogLevel.VERBOSE;	

	/**
	 * In every overload the first argument goes to the android Log tag and the second is the
	 * message text.
	 */
	public static void e(String in_str, String in_key){
		output( LogLevel.ERROR, in_str, in_key );
	}
	public static void e(String in_str, String in_key, Throwable in_th ){
		output( LogLevel.ERROR, in_str, in_key, in_th );
	}
	public static void w(String in_str, String in_key){
		output( LogLevel.WARN, in_str, in_key );
	}
	public static void w(String in_str, String in_key, Throwable in_th ){
		output( LogLevel.WARN, in_str, in_key, in_th );
	}
	public static void i(String in_str, String in_key){
		output( LogLevel.INFO, in_str, in_key );
	}
	public static void i(String in_str, String in_key, Throwable in_th ){
		output( LogLevel.INFO, in_str, in_key, in_th );
	}
	public static void d(String in_str, String in_key){
		output( LogLevel.DEBUG, in_str, in_key );
	}
	public static void d(String in_str, String in_key, Throwable in_th ){
		output( LogLevel.DEBUG, in_str, in_key, in_th );
	}
	public static void v(String in_str, String in_key){
		output( LogLevel.VERBOSE, in_str, in_key );
	}
	public static void v(String in_str, String in_key, Throwable in_th ){
		output( LogLevel.VERBOSE, in_str, in_key, in_th );
	}

	/**
	 * Levels outside 0..4 fall through the switch and are dropped without output.
	 */
	private static void output(int in_level, String in_str, String in_key){
		if (LOG_LEVEL < 0) {
			return;
		}
		if (in_level < 0) {
			return;
		}
		switch(in_level){
		case LogLevel.ERROR:
			// For example, with LOG_LEVEL INFO (2), ERROR (0), WARN (1) and INFO (2) are printed,
			// while DEBUG (3) and VERBOSE (4) are suppressed.
			if (LOG_LEVEL >= in_level) {
				Log.e(in_str, in_key);
			}
			break;
		case LogLevel.WARN:
			if (LOG_LEVEL >= in_level) {
				Log.w(in_str, in_key);
			}
			break;
		case LogLevel.INFO:
			if (LOG_LEVEL >= in_level) {
				Log.i(in_str, in_key);
			}
			break;
		case LogLevel.DEBUG:
			if (LOG_LEVEL >= in_level) {
				Log.d(in_str, in_key);
			}
			break;
		case LogLevel.VERBOSE:
			if (LOG_LEVEL >= in_level) {
				Log.v(in_str, in_key);
			}
			break;
		}
	}

	/**
	 * Same filtering as the two-argument form, with the throwable's stack trace passed on to Log.
	 */
	private static void output(int in_level, String in_str, String in_key, Throwable in_th ){
		if (LOG_LEVEL < 0) {
			return;
		}
		if (in_level < 0) {
			return;
		}
		switch(in_level){
		case LogLevel.ERROR:
			if (LOG_LEVEL >= in_level) {
				Log.e(in_str, in_key, in_th);
			}
			break;
		case LogLevel.WARN:
			if (LOG_LEVEL >= in_level) {
				Log.w(in_str, in_key, in_th);
			}
			break;
		case LogLevel.INFO:
			if (LOG_LEVEL >= in_level) {
				Log.i(in_str, in_key, in_th);
			}
			break;
		case LogLevel.DEBUG:
			if (LOG_LEVEL >= in_level) {
				Log.d(in_str, in_key, in_th);
			}
			break;
		case LogLevel.VERBOSE:
			if (LOG_LEVEL >= in_level) {
				Log.v(in_str, in_key, in_th);
			}
			break;
		}
	}
}

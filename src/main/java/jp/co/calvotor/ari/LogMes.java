/*
 * Wraps android.util.Log with one level filter. Each short method (e, w, i, d, v) passes a fixed
 * level to output, which writes the message only when that level is not above LOG_LEVEL. A
 * negative LOG_LEVEL silences all output.
 */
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
	 * Used only as a LOG_LEVEL setting that turns logging off; no method logs at this level.
	 */
	public static final int	NONE	= -1;	///出力しない
	public static final int	ERROR	= 0;	///エラーレベル
	public static final int	WARN	= 1;	///ワーニングレベル
	public static final int	INFO	= 2;	///通知レベル
	public static final int	DEBUG	= 3;	///デバッグレベル
	public static final int	VERBOSE	= 4;	///詳細レベル
	};
	
	//<<< 静的データ
	///出力レベル設定
	private static int LOG_LEVEL = LogLevel.VERBOSE;	

	/**
	 * Logs at ERROR, the most severe level, which is written whenever LOG_LEVEL is not negative.
	 */
	public static void e(String in_tag, String in_msg){
		output( LogLevel.ERROR, in_tag, in_msg );
	}
	public static void e(String in_tag, String in_msg, Throwable in_th ){
		output( LogLevel.ERROR, in_tag, in_msg, in_th );
	}
	public static void w(String in_tag, String in_msg){
		output( LogLevel.WARN, in_tag, in_msg );
	}
	public static void w(String in_tag, String in_msg, Throwable in_th ){
		output( LogLevel.WARN, in_tag, in_msg, in_th );
	}
	public static void i(String in_tag, String in_msg){
		output( LogLevel.INFO, in_tag, in_msg );
	}
	public static void i(String in_tag, String in_msg, Throwable in_th ){
		output( LogLevel.INFO, in_tag, in_msg, in_th );
	}
	public static void d(String in_tag, String in_msg){
		output( LogLevel.DEBUG, in_tag, in_msg );
	}
	public static void d(String in_tag, String in_msg, Throwable in_th ){
		output( LogLevel.DEBUG, in_tag, in_msg, in_th );
	}
	public static void v(String in_tag, String in_msg){
		output( LogLevel.VERBOSE, in_tag, in_msg );
	}
	public static void v(String in_tag, String in_msg, Throwable in_th ){
		output( LogLevel.VERBOSE, in_tag, in_msg, in_th );
	}

	/**
	 * A message is written when its level is less than or equal to LOG_LEVEL. With LOG_LEVEL at
	 * WARN (1), e and w are written but i (2) is dropped. Levels outside 0 to 4 match no case and
	 * are dropped.
	 */
	private static void output(int in_level, String in_tag, String in_msg){
		if (LOG_LEVEL < 0) {
			return;
		}
		if (in_level < 0) {
			return;
		}
		switch(in_level){
		case LogLevel.ERROR:
			if (LOG_LEVEL >= in_level) {
				Log.e(in_tag, in_msg);
			}
			break;
		case LogLevel.WARN:
			if (LOG_LEVEL >= in_level) {
				Log.w(in_tag, in_msg);
			}
			break;
		case LogLevel.INFO:
			if (LOG_LEVEL >= in_level) {
				Log.i(in_tag, in_msg);
			}
			break;
		case LogLevel.DEBUG:
			if (LOG_LEVEL >= in_level) {
				Log.d(in_tag, in_msg);
			}
			break;
		case LogLevel.VERBOSE:
			if (LOG_LEVEL >= in_level) {
				Log.v(in_tag, in_msg);
			}
			break;
		}
	}

	/**
	 * Works the same as the three-argument version but also passes the Throwable, so Log appends
	 * its stack trace.
	 */
	private static void output(int in_level, String in_tag, String in_msg, Throwable in_th ){
		if (LOG_LEVEL < 0) {
			return;
		}
		if (in_level < 0) {
			return;
		}
		switch(in_level){
		case LogLevel.ERROR:
			if (LOG_LEVEL >= in_level) {
				Log.e(in_tag, in_msg, in_th);
			}
			break;
		case LogLevel.WARN:
			if (LOG_LEVEL >= in_level) {
				Log.w(in_tag, in_msg, in_th);
			}
			break;
		case LogLevel.INFO:
			if (LOG_LEVEL >= in_level) {
				Log.i(in_tag, in_msg, in_th);
			}
			break;
		case LogLevel.DEBUG:
			if (LOG_LEVEL >= in_level) {
				Log.d(in_tag, in_msg, in_th);
			}
			break;
		case LogLevel.VERBOSE:
			if (LOG_LEVEL >= in_level) {
				Log.v(in_tag, in_msg, in_th);
			}
			break;
		}
	}
}

/*
 * Expansion file version and expected byte size checked before downloading.
 */
package jp.co.calvotor.psc;

public class DownloadDefine {
	// 展開データバージョン
	public static final int res_ver = 4;
	// ダウンロードデータサイズ
    public static final int res_size = 393918068;
}

package com.peldato.dsr.mobiletoolkit;

/**
 * 単語登録時の単語のエンコード/デコードを行います。
 */
public class AmiRegwordEncode {

	/**
	 * 記述表記をエンコードします。
	 *
	 * @param written
	 *            記述表記
	 * @return エンコードした記述表記
	 */
	public static String encodeWritten(String written) {
		// Order matters: a full-width ＿ is escaped before ASCII _ becomes ＿, and only then do
		// spaces become _. Example: "a_b c" becomes "a＿b_c".
		return written.replaceAll("\\|", "%7c")
				.replaceAll("＿", "%5F").replaceAll("_", "＿").replaceAll(" ", "_");
	}

	/**
	 * 記述表記をデコードします。
	 *
	 * @param written
	 *            記述表記
	 * @return デコードした記述表記
	 */
	public static String decodeWritten(String written) {
		// Undoes encodeWritten in reverse order. Only the lower-case "%7c" is matched.
		return written.replaceAll("_", " ")
				.replaceAll("＿", "_").replaceAll("%5F", "＿").replaceAll("%7c", "\\|");
	}

}

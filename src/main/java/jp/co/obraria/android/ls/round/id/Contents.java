/*
 * Holds a content code string and gives it back unchanged from toString.
 */
package jp.co.obraria.android.ls.round.id;

/**
 * コンテンツコード
 */
public class Contents {
	private final String code;

	public Contents(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}

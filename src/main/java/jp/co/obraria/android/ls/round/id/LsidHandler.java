/*
 * Callback that receives the Identify once an LSID has been obtained.
 */
package jp.co.obraria.android.ls.round.id;

/**
 * LSID取得完了の通知先
 */
public interface LsidHandler {
	void onGenerateIdentify(Identify identify);
}

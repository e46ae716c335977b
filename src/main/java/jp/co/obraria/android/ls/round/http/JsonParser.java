package jp.co.obraria.android.ls.round.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the ID from the ID server's answer: {"id":"..."}.
 */
public class JsonParser {
	public static String parse(JSONObject json) throws JSONException {
		return json.getString("id");
	}
}

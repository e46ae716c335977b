package jp.co.obraria.android.ls.round;

public class Settings {

	public static boolean DEBUG = false;

	/**
	 * DEBUG is read on every call, so changing it switches later calls to the staging host.
	 */
	public static String getApiUrl() {
		return (DEBUG)
				? "https://staging-api.example" // Staging
				: "https://api.example";  // Product
	}

	// Credentials for HTTP Basic Auth
	public static final String BASIC_AUTH_PASSWORD = "BASIC_AUTH_USER:BASIC_AUTH_PASSWORD";
	// Cache path
	public static final String ID_CACHE_PATH = "lsid_key_20160907_firstcommit";
	// Cache storage
	public static final String ID_CACHE_STORE = "lsid_store_20160907_firstcommit";
}

package jp.co.obraria.android.ls.round.id;

/**
 * LSID. A null id is empty and reads as "".
 */
public class Identify {
	private final String id;

	public Identify(String id) {
		this.id = id;
	}

	public boolean isEmpty() {
		return id == null || id.length() == 0;
	}

	@Override
	public String toString() {
		return isEmpty() ? "" : id;
	}
}

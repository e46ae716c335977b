// Stand-in for the game's native (C++) side: the one record of every call the Java code makes into
// the engine (the shadows in this package and org.cocos2dx.lib.Cocos2dxRenderer record here).
package game.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeEngine {
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			String s = Arrays.deepToString(args);
			return name + "(" + s.substring(1, s.length() - 1) + ")";
		}
	}

	private static final List<Call> CALLS = new ArrayList<>();

	private NativeEngine() {}

	public static synchronized void record(String name, Object... args) {
		CALLS.add(new Call(name, args));
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<>(CALLS);
	}

	public static synchronized void clear() {
		CALLS.clear();
	}

	public static synchronized boolean has(String name) {
		return last(name) != null;
	}

	// The latest call of that name, or null.
	public static synchronized Call last(String name) {
		for (int i = CALLS.size() - 1; i >= 0; i--) {
			if (CALLS.get(i).name.equals(name)) return CALLS.get(i);
		}
		return null;
	}
}

package jp.co.obraria.app.android.lib.utils;

public final class R {
	public final static class drawable{
		public static final int ic_launcher = 0x7f020031;
	}

	public static final class string {
		public static final int app_name = 0x7f0a0000;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f090011;
		public static final int AppTheme = 0x7f090012;
	}
}

package jp.co.obraria.android.ls.round;

public final class R {
    public static final class bool {
        public static final int LIB_GCM_IS_UNITY=0x7f080000;
    }
    public static final class drawable {
        public static final int bg_color=0x7f020041;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f0a0000;
    }
    public static final class style {
        public static final int weltenia_AppBaseTheme = 0x7f090000;
        public static final int weltenia_AppTheme = 0x7f090001;
        public static final int weltenia_Translucent = 0x7f090002;
    }
}

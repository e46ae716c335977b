package jp.co.obraria.appli.android.als;

/**
 * Manifest class for declare of custom permission
 * 
 */
public final class Manifest {
    /**
     * Holds the app's custom C2D_MESSAGE permission name, prefixed with the package name.
     */
    public static final class permission 
    {
        public static final String C2D_MESSAGE="jp.co.obraria.appli.android.als.permission.C2D_MESSAGE";
    }
}

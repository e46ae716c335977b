/*
 * Looks up string and bool resources of the app by name at run time; a name with no resource gives
 * null or false.
 */
package com.weltenia.fcm;

import android.content.Context;

/**
 * Looks up the app's resources by name.
 */
public class WelteniaParameterLoader {

    public static String getString(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name.
        return (id == 0) ? null : context.getString(id);
    }

    public static boolean getBool(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }
}

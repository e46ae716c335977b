/*
 * Exposes a single build version string constant for this component.
 */
package com.weltenia.version;

public class CyLauncherVersion
{
    public static final String BUILD = "2.2.3";
}

/*
 * Holds the permission string that theme pack apps must be granted to be listed; ThemePackActivity
 * checks the same literal value.
 */
package com.dorriro.plugmusic;

public final class Manifest {
    public static final class permission {
        public static final String WIDGET_THEME="com.dorriro.plugmusic.permission.WIDGET_THEME";
    }
}

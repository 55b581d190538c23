/*
 * Holds two permission name strings as compile-time constants in a nested class, with no other
 * behavior.
 */
package com.alsarix.androidappconductorsono;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alsarix.android_app_conductor.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.alsarix.app_conductor.permission.MAPS_RECEIVE";
    }
}

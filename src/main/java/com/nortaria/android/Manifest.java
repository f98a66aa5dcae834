/*
 * Holds the app's custom permission names as string constants, nested like Android's own
 * Manifest.permission class.
 */
package com.nortaria.android;

/**
 * Permission 선언
 */
public final class Manifest {
	
    public static final class permission {
        public static final String C2D_MESSAGE = "com.nortaria.android.permission.C2D_MESSAGE";
        public static final String BROADCAST = "com.nortaria.android.permission.BROADCAST";
    }
    
}

/*
 * Holds the app's custom permission name as a string constant.
 */
package com.evvorix.game;

public final class Manifest {
    public static final class permission {
        public static final String game = "com.evvorix.game";
    }
}

/*
 * Holds the list animation length, 300 milliseconds, as a constant.
 */
package com.talderix.hijrahapp.providers.amalharian;

public class Constant {

    public static final long ANIM_DURATION_MILLIS = 300;
}

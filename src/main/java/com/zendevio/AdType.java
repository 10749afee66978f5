/*
 * Ad kind codes counting up from 1000, so MEDIATION is 1003.
 */
package com.zendevio;

public class AdType {

    public static final int IMAGE = 1000;
    public static final int TILETEXT = IMAGE + 1; // 1001
    public static final int VIDEO = IMAGE + 2; // 1002
    public static final int MEDIATION = IMAGE + 3;

}

/*
 * Numeric ad event codes; ServerResponseParser files each beacon URL it reads under one of these.
 */
package com.zendevio;

/**
 * States of advertisement.
 */
public class AdState {

    public static final int AD_LOAD = 2000;
    public static final int AD_SHOW = 2001;
    public static final int AD_HIDE = 2002;
    public static final int AD_VIEW = 2003;
    public static final int VIDEO_PLAY = 2004;
    public static final int VIDEO_100 = 2005;

}

/*
 * Declares a single check of whether a given position holds an ad.
 */
package com.zendevio;

interface AdDetector {
    boolean isAd(int pos);
}

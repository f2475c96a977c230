/*
 * Stand-in for the AdMob ads library (com.google.ads), which cannot be had here: a request for
 * an ad. There is no ad network behind it.
 */
package com.google.ads;

public class AdRequest {
}

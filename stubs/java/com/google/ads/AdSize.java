/*
 * Stand-in for the AdMob ads library (com.google.ads), which cannot be had here: the size of an
 * ad in density-independent pixels.
 */
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}

/*
 * Stand-in for AdMob's AdSize (an ad service, not served by a registry): the banner size.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}

/*
 * Stand-in for AdMob's AdRequest (an ad service, not served by a registry): asks for nothing.
 */
package com.google.ads;

public class AdRequest {

	public void addTestDevice(String deviceId) {
	}
}

/*
 * Stand-in for the ViewPagerIndicator library's TitleProvider (not served by a registry):
 * a pager adapter that names its pages.
 */
package com.jakewharton.android.view;

public interface TitleProvider {
	String getTitle(int position);
}

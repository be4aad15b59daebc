/*
 * Stand-in for the outside library's Regex (not served by a registry): the link patterns, taken
 * from android.util.Patterns.
 */
package library;

import android.util.Patterns;

import java.util.regex.Pattern;

public class Regex {
	public static final Pattern WEB_URL_PATTERN = Patterns.WEB_URL;
	public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
	public static final Pattern PHONE_PATTERN = Patterns.PHONE;
}

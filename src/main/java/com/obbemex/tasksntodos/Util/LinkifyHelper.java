/*
 * Turns email addresses, web URLs, map addresses and phone numbers in a text field into clickable
 * links; the EditText and TextView variants use the same mask.
 */
package com.obbemex.tasksntodos.Util;

import android.text.util.Linkify;
import android.widget.EditText;
import android.widget.TextView;

public class LinkifyHelper {

	public static void addLinkify(EditText editField) {
		Linkify.addLinks( 
			editField, 
			Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS);
	}
	
	public static void addTextLinkify(TextView textField) {
		Linkify.addLinks( 
			textField, 
			Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES| Linkify.PHONE_NUMBERS);
	}
}

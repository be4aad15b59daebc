/*
 * Reads a text asset or a raw resource line by line into one string. readLine drops line endings,
 * so lines come back joined with no separator. On IOException the stack trace is printed and
 * whatever was read so far is returned, which may be an empty string.
 */
package com.obbemex.library.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetUtils {
	
	
	public static String getStringFromAsset(Context mCtx, String fileName) {
		StringBuffer mBuffer = new StringBuffer();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mCtx
					.getAssets().open(fileName)));
			String str;
			while ((str = in.readLine()) != null) {
				mBuffer.append(str);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mBuffer.toString();
	}

	/**
	 * The id is opened as a raw resource stream, so the file's stored bytes are read as text.
	 */
	public static String getStringFromXml(Context mCtx, int xmlSource) {
		StringBuffer mBuffer = new StringBuffer();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mCtx.getResources()
					.openRawResource(xmlSource)));
			String str;
			while ((str = in.readLine()) != null) {
				mBuffer.append(str);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mBuffer.toString();
	}

}

package com.obbemex.houseads;

import android.app.Application;

/**
 * The house-ads library's Application base; the app's own application (MyApplication) extends it.
 */
public class AdsApplication extends Application {
}

package com.obbemex.library.store;

import android.app.Activity;

/**
 * An app store; StoreBuild.buildStore makes the one its STORE names.
 */
public interface IStore {
	enum STORE {
		PLAY, AMAZON, SAMSUNG
	}

	/**
	 * Opens this store's page of the app itself.
	 */
	void openAppPage();

	/**
	 * Opens this store's page of the pro package, or of the app itself when none is set.
	 */
	void openProPage();

	/**
	 * Asks with the build's upgrade title, message, button and icon; the button calls the
	 * build's listener when one is set, else opens the pro page.
	 */
	void showUpgradeDialog(Activity act);
}

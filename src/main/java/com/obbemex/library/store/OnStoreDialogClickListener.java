package com.obbemex.library.store;

import android.content.DialogInterface;

/**
 * Takes the positive button of the store's upgrade dialog in place of opening the pro page.
 */
public interface OnStoreDialogClickListener {
	void onStoreDialogClick(DialogInterface dialog, int which);
}

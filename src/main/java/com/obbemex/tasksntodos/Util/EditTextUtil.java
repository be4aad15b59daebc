/*
 * Gives an EditText a tap-to-clear icon on its right: a text watcher shows the icon only while the
 * field has text, and a touch listener empties the field when a finger lifts over it. Both
 * listeners share the one Drawable x.
 */
package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextUtil {

	public static void addClearButton(Context ctx, final EditText etQTitle) {
		final Drawable x = ctx.getResources().getDrawable(
				android.R.drawable.presence_offline);
		// The bounds add 7 px to each side, but the hit test below still uses the intrinsic width.
		x.setBounds(0, 0, x.getIntrinsicWidth() + 7,
				x.getIntrinsicHeight() + 7);

		etQTitle.setCompoundDrawables(null, null,
				etQTitle.getText().toString().equals("") ? null : x, null);

		etQTitle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (etQTitle.getCompoundDrawables()[2] != null) {

					if (event.getAction() == MotionEvent.ACTION_UP) {

						if (event.getX() > etQTitle.getWidth()
								- etQTitle.getPaddingRight()
								- x.getIntrinsicWidth()) {
							etQTitle.setText("");
							etQTitle.setCompoundDrawables(null, null, null,
									null);
						}
					}

				}
				// Returning false lets the EditText handle the same touch, so focus and cursor
				// placement still work.
				return false;
			}
		});
		etQTitle.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				etQTitle.setCompoundDrawables(
						null,
						null,
						etQTitle.getText().toString().equals("") ? null : x,
						null);
			}
		});
	}
}

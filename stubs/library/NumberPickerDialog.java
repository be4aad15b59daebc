/*
 * Stand-in for the outside library's NumberPickerDialog (not served by a registry): a dialog
 * with a NumberPicker that reports the picked number on OK.
 */
package library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class NumberPickerDialog extends AlertDialog {

	public interface OnNumberPickedListener {
		void onNumberPicked(NumberPicker view, int number);
	}

	public NumberPickerDialog(Context context, final OnNumberPickedListener listener, String title,
			int initial, int incrementBy, int start, int end) {
		super(context);
		final NumberPicker picker = new NumberPicker(context, initial, incrementBy, start, end);
		setTitle(title);
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onNumberPicked(picker, picker.getCurrent());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
	}
}

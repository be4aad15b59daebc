/*
 * Stand-in for the outside library's NumberPicker (not served by a registry): a number between
 * start and end, typed in or stepped by "-" and "+" buttons.
 */
package library;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout {
	private final EditText mText;
	private final int mStart, mEnd;
	private int mCurrent;

	NumberPicker(Context context, int initial, final int incrementBy, int start, int end) {
		super(context);
		mStart = start;
		mEnd = end;
		Button decrement = new Button(context);
		decrement.setText("-");
		decrement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(getCurrent() - incrementBy);
			}
		});
		Button increment = new Button(context);
		increment.setText("+");
		increment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(getCurrent() + incrementBy);
			}
		});
		mText = new EditText(context);
		mText.setInputType(InputType.TYPE_CLASS_NUMBER);
		mText.setGravity(Gravity.CENTER);
		addView(decrement);
		addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(increment);
		setCurrent(initial);
	}

	private void setCurrent(int value) {
		mCurrent = Math.max(mStart, Math.min(mEnd, value));
		mText.setText(String.valueOf(mCurrent));
	}

	/** The number shown, taking in what was typed (kept within start and end). */
	int getCurrent() {
		try {
			setCurrent(Integer.parseInt(mText.getText().toString()));
		} catch (NumberFormatException e) {
			setCurrent(mCurrent);
		}
		return mCurrent;
	}
}

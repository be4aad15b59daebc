/*
 * Stand-in for the ViewPagerIndicator library's TitlePageIndicator (not served by a registry):
 * shows the title of the pager's current page, from its adapter's TitleProvider, with the
 * neighbouring pages' titles faded at the sides; a tap on a side goes to that page. It listens
 * to the pager itself and passes the page events on to the listener set on it; after each layout
 * it shows the current page's title again, so it follows the adapter when the pages change.
 */
package com.jakewharton.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class TitlePageIndicator extends TextView implements ViewPager.OnPageChangeListener {
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mListener;

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.setOnPageChangeListener(this);
		showCurrent();
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				showCurrent();
			}
		});
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private String title(int position) {
		return ((TitleProvider) mPager.getAdapter()).getTitle(position);
	}

	private int count() {
		return mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
	}

	private void showCurrent() {
		if (mPager.getCurrentItem() < count() && !getText().toString().equals(title(mPager.getCurrentItem())))
			setText(title(mPager.getCurrentItem()));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		showCurrent();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPager == null)
			return;
		int current = mPager.getCurrentItem();
		Paint paint = new Paint(getPaint());
		paint.setColor(getCurrentTextColor());
		paint.setAlpha(0x80);
		// Each side title keeps clear of the centre title.
		float side = (getWidth() - getPaint().measureText(getText().toString())) / 2 - getPaddingLeft();
		float y = getBaseline();
		if (current > 0 && current <= count()) {
			String left = title(current - 1);
			if (paint.measureText(left) < side)
				canvas.drawText(left, getPaddingLeft(), y, paint);
		}
		if (current + 1 < count()) {
			String right = title(current + 1);
			float w = paint.measureText(right);
			if (w < side)
				canvas.drawText(right, getWidth() - getPaddingRight() - w, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPager == null)
			return super.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (ev.getX() < getWidth() / 3f && mPager.getCurrentItem() > 0)
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			else if (ev.getX() > getWidth() * 2 / 3f && mPager.getCurrentItem() + 1 < count())
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
		}
		return true;
	}
}

package com.obbemex.tasksntodos.Fragment;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support for the main screen: the app started past its first run (sync disabled, so the
 * starter lists Personal, Work and Others with ids 1, 2, 3 and one task in Personal), what its
 * pages show, and the user's gestures on it. A page is found by its place in the pager.
 */
public class MainScreen {
	public ActivityController<Activity> c;
	public Activity a;
	public ViewPager vp;

	public static MainScreen start() throws Exception {
		MainScreen m = new MainScreen();
		// a tall screen, so that every row of a page is laid out above the ad banner
		RuntimeEnvironment.setQualifiers("+h800dp");
		m.open();
		// Accept, Sync disabled, the lite build's limitation screen, what's new
		for (int which : new int[] { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_POSITIVE, BUTTON_POSITIVE })
			click(which);
		return m;
	}

	/** The user leaves the app and opens it again. */
	public void restart() throws Exception {
		c.pause().stop().destroy();
		ShadowDialog.reset();
		open();
	}

	private void open() throws Exception {
		c = Host.launch();
		a = c.get();
		vp = (ViewPager) a.findViewById(R.id.vp);
	}

	public static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Host.idle();
	}

	public View page(int i) {
		for (int c = 0; c < vp.getChildCount(); c++)
			if (vp.getChildAt(c).getLeft() == i * vp.getWidth()) return vp.getChildAt(c);
		return null;
	}

	/** The visible text of page i, joined by "|". */
	public String text(int i) {
		return text(page(i));
	}

	public static String text(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return String.join("|", out);
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString().trim());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	public String shown() {
		return text(vp.getCurrentItem());
	}

	public String title() {
		return ((TextView) a.findViewById(R.id.viewflowindic)).getText().toString();
	}

	public EditText field() {
		return (EditText) a.findViewById(R.id.etQTitle);
	}

	/** Types into the quick-add field and taps add. */
	public void add(String title) {
		field().setText(title);
		a.findViewById(R.id.iAdd).performClick();
		Host.idle();
	}

	/** The summary page's list of lists. */
	public ListView lists() {
		return (ListView) page(0).findViewById(R.id.lvTaskList);
	}

	/** A finger across the pager: dir -1 moves it to the left (next page), 1 to the right. */
	public void swipe(int dir) {
		long t = SystemClock.uptimeMillis();
		float x = vp.getWidth() / 2f, y = vp.getHeight() / 2f;
		vp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			vp.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dir * i * 40, y, 0));
		vp.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dir * 200, y, 0));
		Host.idle();
	}

	/** Holds a finger on a row of lv past the long-press time, then lets go. */
	public static void longPress(ListView lv, int row) {
		View v = lv.getChildAt(row - lv.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	/** Taps the action at position in the quick-action bar that is showing. */
	public static void quickAction(int position) {
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) ((ViewGroup) bar.getContentView()).getChildAt(0)).getChildAt(position).performClick();
		Host.idle();
	}

	/** Picks a row of lv up (held past the long-press time), moves it and lets go over row to. */
	public static void drag(ListView lv, int from, int to) {
		View f = lv.getChildAt(from), d = lv.getChildAt(to);
		long t = SystemClock.uptimeMillis();
		float x = f.getWidth() / 2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, f.getTop() + 5, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, f.getTop() + 40, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, d.getTop() + 5, 0));
		Host.idle();
	}

	/** Lets the background reloads the app starts reach the screen. */
	public void waitFor(int page, String text) throws InterruptedException {
		for (int i = 0; i < 100 && !text(page).contains(text); i++) {
			Thread.sleep(20);
			Host.idle();
		}
	}
}

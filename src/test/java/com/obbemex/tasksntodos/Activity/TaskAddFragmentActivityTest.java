/*
 * Covers adding a task from the home-screen widget: its add button starts the add screen, saving
 * there finishes it, and the widget's views then show the new title. A second test checks that a
 * recreated add screen holds a single form and still finishes on save. The text helper gathers
 * every TextView's text in a view tree so widget views can be searched.
 */
package com.obbemex.tasksntodos.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obbemex.tasksntodos.Fragment.TaskEditorTest;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TaskAddFragmentActivityTest {

	static String text(View v) {
		// Depth-first: a view adds its own text, if it is a TextView, before its children's, one
		// per line; other views add only what their children hold.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** Taps the widget's add button and returns the activity start it makes. */
	static Intent tapAdd(ShadowAppWidgetManager wm, int widget) {
		// The click runs the widget's pending intent, which Robolectric records as an activity
		// start on the application instead of launching the activity.
		wm.getViewFor(widget).findViewById(R.id.iAdd).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void widgetAddButtonSavesFinishesAndRedrawsTheWidget() throws Exception {
		TaskEditorTest.start();
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(Host.context()));
		int widget = wm.createWidget(WidgetProvider.class, R.layout.appwidget_provider);
		Intent add = tapAdd(wm, widget);
		assertEquals(TaskAddFragmentActivity.class.getName(), add.getComponent().getClassName());

		ActivityController<TaskAddFragmentActivity> c = Robolectric.buildActivity(TaskAddFragmentActivity.class, add).setup();
		TaskAddFragmentActivity a = c.get();
		assertTrue(Host.screenText(a).contains(a.getString(R.string.add_task)));
		((EditText) a.findViewById(R.id.etTitle)).setText("From widget");
		a.findViewById(R.id.btnSave).performClick();
		Host.idle();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();                                   // as the system ends a finished screen
		// The widget's view is fetched again from the manager after the screen is destroyed, so
		// this checks what was last pushed to the widget.
		assertTrue(text(wm.getViewFor(widget)).contains("From widget"));
	}

	@Test
	public void aRotatedWidgetAddScreenHoldsOneFormAndStillFinishesOnSave() throws Exception {
		TaskEditorTest.start();
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(Host.context()));
		Intent add = tapAdd(wm, wm.createWidget(WidgetProvider.class, R.layout.appwidget_provider));
		// recreate stands in for a rotation; a single child in the fragment container shows the
		// recreated activity did not add a second form beside the restored one.
		TaskAddFragmentActivity a = Robolectric.buildActivity(TaskAddFragmentActivity.class, add).setup().recreate().get();
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.taskaddFragment)).getChildCount());
		((EditText) a.findViewById(R.id.etTitle)).setText("Rotated");
		a.findViewById(R.id.btnSave).performClick();
		Host.idle();
		assertTrue(a.isFinishing());
	}
}

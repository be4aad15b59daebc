/*
 * Exercises task reminders end to end. Saving a task with a reminder schedules an RTC_WAKEUP
 * alarm, and firing that alarm posts a notification whose tap opens the task view. The task view's
 * buttons snooze, dismiss, edit and complete the task, and a boot broadcast starts the service
 * that rearms future reminders and notifies overdue ones. The helpers tap through the first run
 * and the editor, reach the latest dialog, and compare times to the whole second.
 */
package com.obbemex.tasksntodos.Alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.TaskAddFragmentActivity;
import com.obbemex.tasksntodos.Activity.TaskViews;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Service.MyService;
import com.obbemex.tasksntodos.Task.CTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	public static void click(int which) {
		// Idling after the tap lets any dialog it opens become the latest one for the next call.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Host.idle();
	}

	public static View dialog() {
		// Returns the decor view of the latest dialog of any kind, so ids inside custom layouts
		// such as the date and reminder dialogs can be found.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	public static void tap(View v, int id) {
		v.findViewById(id).performClick();
		Host.idle();
	}

	static AlarmManager am() {
		return (AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * First run with sync disabled, then the editor on the first list: title, due tomorrow, the
	 * reminder at the dialog's default time (12:00). Not yet saved.
	 */
	public static Activity newTaskWithReminder(String title) throws Exception {
		Activity a = Host.launch().get();
		View root = a.getWindow().getDecorView();
		// These four taps answer the first-run dialogs in order: accept the licence, disable sync,
		// then dismiss the next two screens.
		click(DialogInterface.BUTTON_POSITIVE);
		click(DialogInterface.BUTTON_NEGATIVE);
		click(DialogInterface.BUTTON_POSITIVE);
		click(DialogInterface.BUTTON_POSITIVE);
		((ViewPager) a.findViewById(R.id.vp)).setCurrentItem(2);
		Host.idle();
		tap(root, R.id.iAdd);
		((EditText) a.findViewById(R.id.etTitle)).setText(title);
		tap(root, R.id.container_date);
		tap(dialog(), R.id.btnTomorrow);
		tap(root, R.id.container_reminder);
		tap(dialog(), R.id.btnSet);
		return a;
	}

	static void addTaskWithReminder(String title) throws Exception {
		tap(newTaskWithReminder(title).getWindow().getDecorView(), R.id.btnSave);
	}

	static Calendar tomorrowAt(int hour) {
		// Adding a day through Calendar rolls over month and year ends, so the result is the next
		// calendar day at the given hour, with minutes, seconds and milliseconds at zero.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** Reminders keep the milliseconds of the moment the due date was picked. */
	static void assertSecond(Calendar expected, long millis) {
		// Integer division truncates both sides to whole seconds; for example, 1500 ms and 1999 ms
		// both become 1.
		assertEquals(expected.getTimeInMillis() / 1000, millis / 1000);
	}

	static NotificationManager nm() {
		return (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static TaskViews open(int id) {
		Intent i = new Intent(Host.context(), TaskViews.class).putExtra("TASK_ID", id);
		return Robolectric.buildActivity(TaskViews.class, i).setup().get();
	}

	@Test
	public void reminderAlarmFiresNotificationWhoseTapOpensTheTask() throws Exception {
		addTaskWithReminder("Call Bob");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am()).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertSecond(tomorrowAt(12), alarm.triggerAtTime);

		// Idling after the send lets the receiver post its notification before it is read.
		alarm.operation.send();      // the device fires it
		Host.idle();
		Notification n = shadowOf(nm()).getAllNotifications().get(0);
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The text must start with the title and end with tomorrow's date as day, short month and
		// four-digit year.
		assertTrue(text, text.startsWith("Call Bob") && text.endsWith(new SimpleDateFormat("dd-MMM-yyyy").format(tomorrowAt(0).getTime())));

		n.contentIntent.send();      // tap
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TaskViews.class.getName(), started.getComponent().getClassName());
		TaskViews tv = Robolectric.buildActivity(TaskViews.class, started).setup().get();
		assertTrue(Host.screenText(tv).contains("Call Bob"));
	}

	/** In the custom snooze dialog: picks the date and time of cal and sets it. */
	static void setCustom(Calendar cal) {
		Dialog crd = ShadowDialog.getLatestDialog();
		((DatePicker) crd.findViewById(R.id.dpDate)).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		((TimePicker) crd.findViewById(R.id.tpTime)).setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		((TimePicker) crd.findViewById(R.id.tpTime)).setCurrentMinute(cal.get(Calendar.MINUTE));
		tap(crd.getWindow().getDecorView(), R.id.btnSet);
	}

	static int alarmedTaskId() {
		// peekNextScheduledAlarm leaves the alarm scheduled, whereas getNextScheduledAlarm removes
		// it from the list.
		return shadowOf(shadowOf(am()).peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("TASK_ID", -1);
	}

	@Test
	public void taskViewsDismissEditCompleteAndSnooze() throws Exception {
		addTaskWithReminder("Call Bob");
		int id = alarmedTaskId();

		long before = System.currentTimeMillis();
		TaskViews tv = open(id);
		tap(tv.getWindow().getDecorView(), R.id.btRemind);
		// The stored time is bounded by the clock before opening and after the tap, each plus one
		// hour, because the exact moment of the tap is unknown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);      // 1 hour
		Host.idle();
		long snoozed = CloudTask.dh.getCTaskByLocalId(id).reminderTime;
		assertTrue(snoozed >= before + 3600000 && snoozed <= System.currentTimeMillis() + 3600000);
		assertEquals(snoozed, shadowOf(am()).getNextScheduledAlarm().triggerAtTime);
		// Choosing a snooze finishes the task view, so each step below opens a fresh one.
		assertTrue(tv.isFinishing());

		tv = open(id);
		tap(tv.getWindow().getDecorView(), R.id.btRemind);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);      // custom
		Host.idle();
		setCustom(tomorrowAt(18));
		assertSecond(tomorrowAt(18), shadowOf(am()).getNextScheduledAlarm().triggerAtTime);

		tv = open(id);
		tap(tv.getWindow().getDecorView(), R.id.btDismiss);
		// Dismissing stores a reminder time of 0 and leaves no alarm scheduled.
		assertEquals(0, CloudTask.dh.getCTaskByLocalId(id).reminderTime);
		assertTrue(shadowOf(am()).getScheduledAlarms().isEmpty());

		tv = open(id);
		tap(tv.getWindow().getDecorView(), R.id.btEdit);
		Activity editor = Robolectric.buildActivity(TaskAddFragmentActivity.class, shadowOf(tv).getNextStartedActivity()).setup().get();
		assertEquals("Call Bob", ((EditText) editor.findViewById(R.id.etTitle)).getText().toString());

		tv = open(id);
		tap(tv.getWindow().getDecorView(), R.id.btMarkComplete);
		assertTrue(CloudTask.dh.getCTaskByLocalId(id).isCompleted());
	}

	@Test
	public void customSnoozeOfTaskWithoutDueDate() throws Exception {
		addTaskWithReminder("Call Bob");
		int id = alarmedTaskId();
		CTask ct = CloudTask.dh.getCTaskByLocalId(id);
		ct.getTask().due = null;      // as the list's due-date action with "None" leaves it
		CloudTask.dh.updateTask(ct);

		TaskViews tv = open(id);
		tap(tv.getWindow().getDecorView(), R.id.btRemind);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
		Host.idle();
		setCustom(tomorrowAt(18));
		assertSecond(tomorrowAt(18), CloudTask.dh.getCTaskByLocalId(id).reminderTime);
		// With the due date cleared, the custom time is stored as the reminder time itself, and
		// the offset stays 0.
		assertEquals(0, CloudTask.dh.getCTaskByLocalId(id).reminderOffset);
	}

	@Test
	public void bootRearmsFutureRemindersAndNotifiesOverdueOnes() throws Exception {
		addTaskWithReminder("Call Bob");
		int future = alarmedTaskId();
		CTask late = CloudTask.dh.getCTaskByLocalId(future).clone();
		late.getTask().title = "Pay rent";
		late.reminderTime = System.currentTimeMillis() - 3600000;
		// The clone is stored as a second task due an hour ago; the empty loop after this line
		// removes every scheduled alarm.
		int overdue = CloudTask.dh.addTask(late).intValue();
		while (shadowOf(am()).getNextScheduledAlarm() != null) ;      // the device is switched off

		// The boot receiver only starts the service, so the test builds the service from that
		// intent and calls onStartCommand itself.
		Host.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.obbemex.tasksntodos.Service.MyService", start.getAction());
		ServiceController<MyService> running = Robolectric.buildService(MyService.class, start).create();
		MyService service = running.get();
		service.onStartCommand(start, 0, 1);

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am()).getScheduledAlarms();
		// Only the future task is rearmed, at its original time; the overdue one gets a
		// notification posted under its own id, and no other notification is shown.
		assertEquals(1, alarms.size());
		assertEquals(future, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("TASK_ID", -1));
		assertSecond(tomorrowAt(12), alarms.get(0).triggerAtTime);
		Notification n = shadowOf(nm()).getNotification(overdue);
		assertEquals("Pay rent", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, shadowOf(nm()).size());

		// myThread is private, so reflection reads it; after destroy the thread must end within
		// two seconds.
		Field loop = MyService.class.getDeclaredField("myThread");
		loop.setAccessible(true);
		Thread thread = (Thread) loop.get(service);
		running.destroy();                                    // the system stops the service
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}

/*
 * Tests the app's sync with Google Tasks against the local TasksServer that Host starts, using
 * remote as a second client that changes data on the server. Requests are made through the app's
 * own UI or task fragment, and runService then plays the system's part: it runs the queued
 * SyncrhonizedService and routes the service's reply back into onActivityResult. Helpers write
 * rows the way the app's screens do, marking them modified so that a sync pushes them, and they
 * read both sides as "Parent/Child" title lists that can be compared. state() takes a snapshot of
 * both sides, so the test can check that a second sync changes nothing.
 */
package com.obbemex.tasksntodos.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.tasks.v1.Tasks;
import com.google.api.services.tasks.v1.model.Task;
import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.DefaultPreferences;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.GTaskService;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Task.TaskCollections;
import com.obbemex.tasksntodos.Task.TaskCriterion;
import com.obbemex.tasksntodos.TaskService;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.VersionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import library.GTree;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Action strings of the sync requests passed to runSyncService: a full sync, tasks only, and
	 * lists only.
	 */
	static final String FULL = "com.obbemex.SERVICE_ACTION.FULLSYNC";
	static final String TASKS = "com.obbemex.SERVICE_ACTION.SYNCTASK";
	static final String LISTS = "com.obbemex.SERVICE_ACTION.SYNCTASKLIST";
	/**
	 * A second account, used only by the account-switch test.
	 */
	static final String OTHER = "other@gmail.com";

	Host host;
	/** Another client of user@gmail.com: the changes made on the server. */
	Tasks remote;
	/**
	 * Server id of the account's first list, which local list 1 ("My Tasks") maps to.
	 */
	String myTasks;

	@Before
	public void setUp() throws Exception {
		// A fresh Host per test starts a new server and sets up the account and its token again.
		host = new Host();
		// Calls the server directly with the same token, as another device of the same user would.
		remote = new Tasks(AndroidHttp.newCompatibleTransport(), new GoogleAccessProtectedResource(Host.TOKEN), new JacksonFactory());
		myTasks = host.server.lists(Host.ACCOUNT).get(0).id;
	}

	@After
	public void tearDown() {
		// Stops the server so the next test's Host can start its own.
		host.server.stop();
	}

	/**
	 * The device's part of a sync request: runs the started SyncrhonizedService as the system does
	 * and brings its reply to onActivityResult(24601). Robolectric's activity manager makes no
	 * activity-result PendingIntent (createPendingResult gives null), so one that hands the code
	 * and data the service sends to the activity stands in for it.
	 */
	static void runService(final Activity a) {
		// The broadcast is sent to the application context, and its request code 24601 must match
		// the one the code passes to onActivityResult.
		Context app = a.getApplicationContext();
		Intent i = shadowOf(a.getApplication()).getNextStartedService();
		assertNotNull("no sync request", i);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent data) {
				// Unregisters at once, so the receiver handles one reply, as the one-shot
				// PendingIntent sends only once.
				c.unregisterReceiver(this);
				// getResultCode gives the code the service set when it sent the PendingIntent.
				shadowOf(a).callOnActivityResult(24601, getResultCode(), data);
			}
		}, new IntentFilter("result 24601"), Context.RECEIVER_NOT_EXPORTED);
		// FLAG_MUTABLE allows the service's reply data to be filled into the broadcast intent when
		// it sends the result.
		i.putExtra("com.obbemex.PENDING_RESULT", PendingIntent.getBroadcast(app, 24601,
				new Intent("result 24601").setPackage(app.getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
		// Runs the service's work on the test thread, so it is done by the next line.
		Robolectric.buildService(SyncrhonizedService.class, i).create().get().onHandleIntent(i);
		// Delivers the queued broadcast, which is what calls onActivityResult and updates the
		// screen.
		Host.idle();
	}

	/** A sync as the sync button asks for it (past the manual mode), run by the device. */
	static void sync(Activity a, String action) {
		ContextManager.getTaskFragment().runSyncService(action, true);
		runService(a);
	}

	static void click(int which) {
		// Clicks a button of the most recent alert dialog and lets the resulting work run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Host.idle();
	}

	/** A later start of a device that chose Sync with user@gmail.com; the start's full sync runs. */
	static Activity launchSynced() throws Exception {
		Context ctx = Host.context();
		// These values stand for choices a first run has already made (the license accepted, Sync
		// chosen, and below, the account), so none of the dialogs the first test clicks through
		// appear.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("PREFS_LICENSE_ACCEPT", true).putString("mSync", "1")
				.putInt("PREFS_LAST_RECORDED", VersionHelper.getVersionCode(ctx)).commit();
		ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("accountName", Host.ACCOUNT).commit();
		Activity a = Host.launch().get();
		// The launch queues a full sync; running it here gives every caller a screen already in
		// sync with the server.
		runService(a);
		return a;
	}

	/** As TaskListAdd saves a list. */
	static CTaskList addList(String title) {
		CTaskList l = new CTaskList();
		l.setTask(new TaskList());
		l.getTaskList().title = title;
		// A modified status is what makes the next list sync push the row.
		l.status = DAO.STATUS_MODIFIED;
		// addTasklist returns a long row id, which is narrowed to the int id that CTaskList uses.
		l.id = (int) CloudTask.dh.addTasklist(l);
		return l;
	}

	static void changeList(int id, String title) {
		CTaskList l = CloudTask.dh.getTaskListById(id);
		// A null title means deletion: the row is only flagged, and the sync removes it.
		if (title == null) l.isDeleted = 1;
		else l.getTaskList().title = title;
		l.status = DAO.STATUS_MODIFIED;
		CloudTask.dh.updateTasklist(l);
	}

	/** As the quick add saves a task. */
	static CTask addTask(int lid, String title) {
		CTask tw = new CTask();
		tw.setTask(new Task());
		tw.getTask().title = title;
		tw.getTask().status = CTask.CONST_NEEDSACTION;
		// An RFC 3339 "now" gives the row an update time that the sync compares.
		tw.getTask().updated = DateUtil.RFC3339Now();
		tw.lid = lid;
		tw.status = DAO.STATUS_MODIFIED;
		// The returned row id is the local id that later lookups such as getCTaskByLocalId use.
		tw.id = CloudTask.dh.addTask(tw);
		return tw;
	}

	/** As the editor saves a changed task. */
	static void save(CTask t) {
		t.status = DAO.STATUS_MODIFIED;
		t.getTask().updated = DateUtil.RFC3339Now();
		CloudTask.dh.updateTask(t);
	}

	/** The list's tasks in the app's order, with their tree as it draws it ("Parent/Child"). */
	static List<CTask> local(int lid, List<String> titles) {
		List<CTask> out = new ArrayList<CTask>();
		// Walks the list's custom-order tree from its root, so the order matches what the app
		// shows.
		walk(CloudTask.dh.getCustomOrderHelper(lid), "", out, titles);
		return out;
	}

	/**
	 * Depth-first and parent before children: "Call Bob" with child "Dial" yields "Call Bob" and
	 * then "Call Bob/Dial".
	 */
	private static void walk(GTree<CTask> node, String path, List<CTask> out, List<String> titles) {
		for (GTree<CTask> child : node.getChildren()) {
			out.add(child.getData());
			titles.add(path + child.getData().getTask().title);
			walk(child, path + child.getData().getTask().title + "/", out, titles);
		}
	}

	static List<String> localTitles(int lid) {
		List<String> titles = new ArrayList<String>();
		local(lid, titles);
		return titles;
	}

	/**
	 * Returns the first task with that exact title, or null if none has it.
	 */
	static CTask find(List<CTask> tasks, String title) {
		for (CTask t : tasks)
			if (t.getTask().title.equals(title)) return t;
		return null;
	}

	/** The server's live tasks of a list, in its order, with their tree ("Parent/Child"). */
	List<String> serverTitles(String account, String list) {
		List<String> out = new ArrayList<String>();
		List<Task> all = host.server.tasks(account, list);
		for (Task t : all)
			if (t.deleted == null && t.hidden == null) {
				String path = t.title;
				for (Task p : all)
					if (p.id.equals(t.parent)) path = p.title + "/" + path;
				out.add(path);
			}
		return out;
	}

	List<String> serverLists(String account) {
		List<String> out = new ArrayList<String>();
		for (TaskList l : host.server.lists(account)) out.add(l.title);
		return out;
	}

	/** Everything a sync may change: the server's tasks and etags, the app's rows and their links. */
	String state() {
		StringBuilder b = new StringBuilder();
		// Any new server id, etag or update time changes this part of the string.
		for (Task t : host.server.tasks(Host.ACCOUNT, myTasks)) b.append(t.id).append(t.etag).append(t.updated).append('\n');
		android.database.Cursor c = CloudTask.dh.getDb().rawQuery(
				"select _id, gid, _status, local_parent_id, local_sibling_id, s_mod_time from TASK", null);
		// Each TASK row becomes six space-separated values ending in a newline, so any change to a
		// row id, its links or its status shows in the result.
		while (c.moveToNext())
			for (int i = 0; i < 6; i++) b.append(c.getString(i)).append(i == 5 ? '\n' : ' ');
		c.close();
		return b.toString();
	}

	Task serverTask(String list, String title, String parent, String previous) throws Exception {
		Task t = new Task();
		t.title = title;
		Tasks.TasksOperations.Insert ins = remote.tasks.insert(list, t);
		// A null parent or previous leaves that part of the position to the server.
		ins.parent = parent;
		ins.previous = previous;
		return ins.execute();
	}

	static DefaultPreferences openSettings(Activity a) {
		shadowOf(a).clickMenuItem(R.id.setting);
		// The menu click only queues the settings activity; the test builds it from the started
		// intent.
		return Robolectric.buildActivity(DefaultPreferences.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	static void clickPref(DefaultPreferences p, String key) {
		ListView lv = p.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) == p.findPreference(key)) {
				lv.performItemClick(ad.getView(i, null, lv), i, ad.getItemId(i));
				Host.idle();
				return;
			}
		throw new AssertionError(key);
	}

	/** Settings > Google account: picks the account, keeping or wiping the data, and confirms. */
	static void switchAccount(Activity a, int which, boolean keep) {
		DefaultPreferences p = openSettings(a);
		clickPref(p, "mAccount");
		// The latest dialog is the account chooser; which is the row in its account list and also
		// the id passed to the click.
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.chkKeepAll)).setChecked(keep);
		((ListView) d.findViewById(R.id.lvAcc)).performItemClick(null, which, which);
		// Lets the chooser's click handling run before the confirmation button is pressed.
		Host.idle();
		click(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void firstRunWithSyncTakesTheAccountsTokenAndPullsTheServersListsAndTasks() throws Exception {
		// The server already has a list with a parent task and a child before the app is first
		// launched.
		TaskList work = new TaskList();
		work.title = "Work";
		work = remote.tasklists.insert(work).execute();
		Task call = serverTask(work.id, "Call Bob", null, null);
		serverTask(work.id, "Dial", call.id, null);

		Activity a = Host.launch().get();
		click(DialogInterface.BUTTON_POSITIVE);     // Accept
		click(DialogInterface.BUTTON_POSITIVE);     // Sync
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // user@gmail.com
		Host.idle();
		// The token comes from the AccountManager entry that Host stored.
		assertEquals(Host.TOKEN, PreferenceManager.getDefaultSharedPreferences(a).getString("PREFS_TOKEN", null));
		// The progress dialog stays on screen until the queued service runs and replies.
		assertTrue(Host.screenText(a).contains(a.getString(R.string.dialog_synchronize_progress)));

		runService(a);
		String screen = Host.screenText(a);
		assertTrue(screen, screen.contains("My Tasks"));
		assertTrue(screen, screen.contains("Work"));
		assertFalse(screen, screen.contains(a.getString(R.string.dialog_synchronize_progress)));
		assertEquals(a.getString(R.string.synchronize_full_success_message), ShadowToast.getTextOfLatestToast());
		// getTaskListGID gives the local id of the list whose server id is passed.
		assertEquals(Arrays.asList("Call Bob", "Call Bob/Dial"), localTitles(CloudTask.dh.getTaskListGID(work.id)));
	}

	@Test
	public void listChangesReachTheServerOnTheListSync() throws Exception {
		Activity a = launchSynced();
		CTaskList home = addList("Home"), shop = addList("Shop"), junk = addList("Junk");
		sync(a, LISTS);
		// New lists reach the server after My Tasks, in the order they were added.
		assertEquals(Arrays.asList("My Tasks", "Home", "Shop", "Junk"), serverLists(Host.ACCOUNT));

		changeList(home.id, "House");
		changeList(shop.id, "Shopping");
		changeList(junk.id, null);
		sync(a, LISTS);
		assertEquals(Arrays.asList("My Tasks", "House", "Shopping"), serverLists(Host.ACCOUNT));
		// Once the deletion is pushed, the local row itself is gone.
		assertNull(CloudTask.dh.getTaskListById(junk.id));
	}

	@Test
	public void taskChangesReachTheServerAndASecondSyncChangesNothing() throws Exception {
		Activity a = launchSynced();
		// List 1 is the local My Tasks, the one myTasks maps to.
		CTask one = addTask(1, "One"), two = addTask(1, "Two"), three = addTask(1, "Three");
		sync(a, TASKS);
		// Tasks added locally one after another reach the server in reverse order, the last added
		// on top.
		assertEquals(Arrays.asList("Three", "Two", "One"), serverTitles(Host.ACCOUNT, myTasks));
		String pushed = state();
		// A full sync right after the push must leave ids, etags, times and local links unchanged.
		sync(a, FULL);
		assertEquals("nothing is inserted or pushed again", pushed, state());

		one = CloudTask.dh.getCTaskByLocalId((int) one.id);
		one.getTask().title = "One!";
		save(one);
		two = CloudTask.dh.getCTaskByLocalId((int) two.id);   // now with its server id
		two.getTask().status = CTask.CONST_COMPLETED;
		save(two);
		List<CTask> tasks = local(1, new ArrayList<String>());
		// Indenting makes One! a child of the task above it, Two, once Three is deleted.
		TaskCollections.indent(find(tasks, "One!"), tasks);
		find(tasks, "Three").getTask().deleted = true;
		save(find(tasks, "Three"));
		assertEquals(Arrays.asList("Two", "Two/One!"), localTitles(1));

		sync(a, TASKS);
		assertEquals(Arrays.asList("Two", "Two/One!"), serverTitles(Host.ACCOUNT, myTasks));
		// The completed status is stored on the server as well, not just the tree.
		assertEquals("completed", remote.tasks.get(myTasks, two.getTask().id).execute().status);
		pushed = state();
		sync(a, FULL);
		assertEquals("nothing is pushed again", pushed, state());
		assertEquals(Arrays.asList("Two", "Two/One!"), localTitles(1));
	}

	@Test
	public void serverChangesComeDownOnTheNextFullSync() throws Exception {
		Activity a = launchSynced();
		Task x = serverTask(myTasks, "X", null, null);
		Task y = serverTask(myTasks, "Y", null, x.id);
		Task z = serverTask(myTasks, "Z", null, y.id);
		TaskList work = new TaskList();
		work.title = "Work";
		work = remote.tasklists.insert(work).execute();
		sync(a, FULL);
		// Each new task was inserted after the previous one, so the order is X, Y, Z.
		assertEquals(Arrays.asList("X", "Y", "Z"), localTitles(1));

		x.title = "X2";
		remote.tasks.update(myTasks, x.id, x).execute();
		Tasks.TasksOperations.Move mv = remote.tasks.move(myTasks, z.id);
		mv.parent = x.id;
		mv.execute();
		remote.tasks.delete(myTasks, y.id).execute();
		serverTask(myTasks, "New", null, x.id);
		work.title = "Job";
		remote.tasklists.update(work.id, work).execute();
		sync(a, FULL);
		// Renamed X, moved Z under it, deleted Y and added New after X all come down in one full
		// sync.
		assertEquals(Arrays.asList("X2", "X2/Z", "New"), localTitles(1));
		String screen = Host.screenText(a);
		// The list renamed on the server also shows under its new name in the app.
		assertTrue(screen, screen.contains("Job") && screen.contains("X2") && !screen.contains("Work"));
	}

	@Test
	public void anExpiredTokenIsRefreshedStoredAndTheSyncRetried() throws Exception {
		Activity a = launchSynced();
		// The server rejects this stored token, so the sync only succeeds if the app gets a fresh
		// one from the AccountManager.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("PREFS_TOKEN", "expired").commit();
		addTask(1, "Mine");
		sync(a, FULL);
		assertEquals(a.getString(R.string.synchronize_full_success_message), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Mine"), serverTitles(Host.ACCOUNT, myTasks));
		// The refreshed token replaces the rejected one in the preferences.
		assertEquals(Host.TOKEN, PreferenceManager.getDefaultSharedPreferences(a).getString("PREFS_TOKEN", null));
	}

	@Test
	public void withNoServerTheSyncReportsFailureAndKeepsTheData() throws Exception {
		Activity a = launchSynced();
		addTask(1, "Mine");
		// With the server stopped the sync fails; the local task and list names must stay as they
		// were.
		host.server.stop();
		sync(a, FULL);
		assertEquals(a.getString(R.string.synchronize_full_fail_message), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Mine"), localTitles(1));
		assertEquals("My Tasks", CloudTask.dh.getTaskListById(1).getTaskList().title);
	}

	@Test
	public void settingsResetLastSyncAndFixOrder() throws Exception {
		Activity a = launchSynced();
		Task x = serverTask(myTasks, "X", null, null);
		Task y = serverTask(myTasks, "Y", null, x.id);
		serverTask(myTasks, "Z", null, y.id);
		sync(a, FULL);
		List<CTask> tasks = local(1, new ArrayList<String>());
		// Makes Z a child of X with no sibling link, a broken local order for the fix to repair.
		ContentValues broken = new ContentValues();
		broken.put("local_parent_id", find(tasks, "X").id);
		broken.putNull("local_sibling_id");
		CloudTask.dh.updateTable("TASK", broken, "_id=" + find(tasks, "Z").id);
		assertEquals(Arrays.asList("X", "X/Z", "Y"), localTitles(1));

		DefaultPreferences p = openSettings(a);
		clickPref(p, "mLastSync");
		click(DialogInterface.BUTTON_POSITIVE);
		// Resetting clears the last-sync time, and the preference title then shows "none".
		assertNull(CloudTask.dh.getLastSync());
		assertEquals(a.getString(R.string.prefs_last_sync, a.getString(R.string.none)), p.findPreference("mLastSync").getTitle());

		clickPref(p, "mFixOrder");
		// Fix order starts a sync service, which must be run for the order to be rebuilt.
		runService(a);
		// Afterwards the order is rebuilt as on the server, and a new last-sync time is recorded.
		assertEquals(Arrays.asList("X", "Y", "Z"), localTitles(1));
		assertNotNull(CloudTask.dh.getLastSync());
	}

	@Test
	public void switchingTheAccountKeepsOrWipesTheDataAndSyncsWithTheNewOne() throws Exception {
		// The second account has its own token and one task in its default list, both set up
		// before launch.
		Account other = new Account(OTHER, "com.google");
		shadowOf(AccountManager.get(Host.context())).addAccount(other);
		AccountManager.get(Host.context()).setAuthToken(other, Host.TOKEN_TYPE, "token-2");
		host.server.addToken(OTHER, "token-2");
		Tasks theirs = new Tasks(AndroidHttp.newCompatibleTransport(), new GoogleAccessProtectedResource("token-2"), new JacksonFactory());
		Task t = new Task();
		t.title = "Theirs";
		theirs.tasks.insert("@default", t).execute();

		Activity a = launchSynced();
		addTask(1, "Mine");
		sync(a, FULL);

		// Row 1 is the other account; with the data kept, the local list is pushed to that
		// account.
		switchAccount(a, 1, true);
		assertEquals("token-2", PreferenceManager.getDefaultSharedPreferences(a).getString("PREFS_TOKEN", null));
		runService(a);
		// The kept list arrives as a second "My Tasks" next to the account's own.
		assertEquals(Arrays.asList("My Tasks", "My Tasks"), serverLists(OTHER));
		assertEquals(Arrays.asList("Mine"), serverTitles(OTHER, host.server.lists(OTHER).get(1).id));
		assertEquals(1, CloudTask.dh.getTaskCountByLid(1));
		// Two tasks in total: the kept Mine and Theirs pulled from the other account.
		assertEquals(2, CloudTask.dh.getTotalCount());

		AccountManager.get(Host.context()).setAuthToken(host.account, Host.TOKEN_TYPE, Host.TOKEN);
		switchAccount(a, 0, false);
		runService(a);
		// Wiping leaves only what the first account's server holds: one list with Mine.
		assertEquals(1, CloudTask.dh.getListCount());
		assertEquals(Arrays.asList("Mine"), localTitles(CloudTask.dh.getTaskListGID(myTasks)));
		assertEquals(1, CloudTask.dh.getTotalCount());
	}

	@Test
	public void aTaskWhosePlaceIsGoneOnTheServerIsInsertedOnce() throws Exception {
		Activity a = launchSynced();
		Task x = serverTask(myTasks, "X", null, null);
		Task y = serverTask(myTasks, "Y", null, x.id);
		sync(a, FULL);
		addTask(1, "New");
		// New is moved from position 0 to position 2 while another device changes Y's place on the
		// server.
		TaskCollections.insertTo(local(1, new ArrayList<String>()), 0, 2);   // dragged below Y
		Tasks.TasksOperations.Move mv = remote.tasks.move(myTasks, y.id);     // another device puts Y under X
		mv.parent = x.id;
		mv.execute();
		sync(a, FULL);
		sync(a, FULL);
		// After two full syncs New exists exactly once on both sides.
		assertEquals(1, Collections.frequency(serverTitles(Host.ACCOUNT, myTasks), "New"));
		assertEquals(1, Collections.frequency(localTitles(1), "New"));
	}

	@Test
	public void aListLongerThanOnePageComesDownWhole() throws Exception {
		// 25 server tasks already exist before launch, so the launch's full sync has to bring down
		// all of them.
		for (int i = 0; i < 25; i++) serverTask(myTasks, "A" + i, null, null);
		Activity a = launchSynced();
		assertEquals(25, CloudTask.dh.getTaskCountByLid(1));
		for (int i = 0; i < 25; i++) serverTask(myTasks, "B" + i, null, null);
		// TaskService and GTaskService each pull the whole list too: 25, then 50, then 75 tasks.
		new TaskService(a, Host.TOKEN).synchronize();
		assertEquals(50, CloudTask.dh.getTaskCountByLid(1));
		for (int i = 0; i < 25; i++) serverTask(myTasks, "C" + i, null, null);
		new GTaskService(Host.TOKEN, a).synchronize();
		assertEquals(75, CloudTask.dh.getTaskCountByLid(1));
	}

	@Test
	public void theOtherServicesPushTopLevelTasksEveryListAndMoves() throws Exception {
		Activity a = launchSynced();
		TaskService ts = new TaskService(a, Host.TOKEN);
		CTask one = addTask(1, "One");
		// syncUpdatedTask pushes new and changed tasks; afterwards none is left waiting to be
		// pushed.
		ts.syncUpdatedTask();
		assertEquals(Arrays.asList("One"), serverTitles(Host.ACCOUNT, myTasks));
		one = CloudTask.dh.getCTaskByLocalId((int) one.id);
		one.getTask().title = "One!";
		save(one);
		ts.syncUpdatedTask();
		assertTrue(CloudTask.dh.getRequiredUpdatedTask().isEmpty());

		GTaskService gs = new GTaskService(Host.TOKEN, a);
		CTaskList home = addList("Home"), shop = addList("Shop");
		// syncTaskList pushes new lists and then their renames.
		gs.syncTaskList();
		changeList(home.id, "House");
		changeList(shop.id, "Shopping");
		gs.syncTaskList();
		assertEquals(Arrays.asList("My Tasks", "House", "Shopping"), serverLists(Host.ACCOUNT));
		String house = CloudTask.dh.getGID(home.id);
		// The move takes One! out of My Tasks on the server and into House.
		gs.move(myTasks, one.getTask().id, house);
		assertEquals(Arrays.asList("One!"), serverTitles(Host.ACCOUNT, house));
		assertTrue(serverTitles(Host.ACCOUNT, myTasks).isEmpty());
	}

	@Test
	public void taskCriteriaSelectTheRowsTheyName() throws Exception {
		launchSynced();
		CTask done = addTask(1, "Done");
		addTask(1, "Plain");
		done.getTask().status = CTask.CONST_COMPLETED;
		done.getTask().due = DateUtil.RFC3339Now();
		// An id with an apostrophe checks that taskByTaskGId still builds a clause that matches
		// it.
		done.getTask().id = "it's";
		// STATUS_NEW puts Done under newUpdate, while Plain keeps the modified status that
		// requiredUpdates selects.
		done.status = DAO.STATUS_NEW;
		CloudTask.dh.updateTask(done);
		assertEquals("Done", titles(TaskCriterion.isCompleted()));
		assertEquals("Plain", titles(TaskCriterion.isIncompleted()));
		assertEquals("Done", titles(TaskCriterion.hasDueDate()));
		assertEquals("Done", titles(TaskCriterion.taskByTaskGId("it's")));
		assertEquals("Done", titles(TaskCriterion.newUpdate()));
		assertEquals("Plain", titles(TaskCriterion.requiredUpdates()));
	}

	static String titles(String where) {
		// Each criterion is used as a raw SQL WHERE clause; matching titles are joined with commas
		// in query order.
		android.database.Cursor c = CloudTask.dh.getDb().rawQuery("select title from TASK where " + where, null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) b.append(b.length() == 0 ? "" : ",").append(c.getString(0));
		c.close();
		return b.toString();
	}
}

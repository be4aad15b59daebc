package com.obbemex.tasksntodos;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.api.services.tasks.v1.Tasks;
import com.google.api.services.tasks.v1.server.TasksServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as a device and a launcher do it: the Tasks server replacement on 127.0.0.1, a
 * Google account with its token in the AccountManager, and the launch of the activity that the
 * MAIN/LAUNCHER intent resolves to. Everything else is made and joined by the app's own code.
 */
public class Host {
	public static final String ACCOUNT = "user@gmail.com";
	public static final String TOKEN = "token-1";
	public static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/tasks";

	public final TasksServer server = new TasksServer();
	public final Account account = new Account(ACCOUNT, "com.google");

	public Host() throws Exception {
		System.setProperty(Tasks.ROOT_URL_PROPERTY, server.start());
		server.addToken(ACCOUNT, TOKEN);
		shadowOf(AccountManager.get(context())).addAccount(account);
		AccountManager.get(context()).setAuthToken(account, TOKEN_TYPE, TOKEN);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches what the launcher intent resolves to and lets the looper run. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws Exception {
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible text of the activity and of the dialogs shown over it, one line each. */
	public static String screenText(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) collect(d.getWindow().getDecorView(), out);
		return String.join("\n", out);
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the activity and the dialogs over it into a PNG. */
	public static void savePng(Activity a, String path) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		root.draw(canvas);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing()) continue;
			View dv = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		FileOutputStream fos = new FileOutputStream(path);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
	}
}

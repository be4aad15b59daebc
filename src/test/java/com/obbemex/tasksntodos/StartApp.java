package com.obbemex.tasksntodos;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the host launches the app, prints the screen's text and saves
 * target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Activity a = Host.launch().get();
		System.out.println("=== " + a.getClass().getName() + " ===");
		System.out.println(Host.screenText(a));
		Host.savePng(a, "target/start.png");
		System.out.println("=== saved target/start.png ===");
		host.server.stop();
	}
}

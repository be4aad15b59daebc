/*
 * Checks that closing the app writes a backup with no user action. After storage is mounted, the
 * app is started with data and an account, then taken through pause, stop and destroy. That
 * teardown must start the backup service, which the test runs directly before reading the exported
 * XML file.
 */
package com.obbemex.tasksntodos.Service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.obbemex.tasksntodos.Activity.DataPreferencesTest;
import com.obbemex.tasksntodos.Activity.DefaultPreferencesTest;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Util.DataXmlExporter;
import com.obbemex.tasksntodos.Util.FolderUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

	@Test
	public void leavingTheLiteAppWritesTheBackupSilently() throws Exception {
		// The backup is written to external storage, so the test marks it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Activity> c = DefaultPreferencesTest.start();
		DataPreferencesTest.makeData();
		DataPreferencesTest.account(Host.ACCOUNT);
		// Taking the activity through pause, stop and destroy is what makes the app start the
		// backup service.
		c.pause().stop().destroy();

		Intent i;
		while (!"com.obbemex.tasksntodos.Service.BackupService".equals((i = shadowOf((Application) Host.context()).getNextStartedService()).getAction()));
		// Confirms that the manifest routes the action to BackupService.
		assertEquals(BackupService.class.getName(), Host.context().getPackageManager().resolveService(i, 0).serviceInfo.name);
		// Runs the service's work on the test thread instead of through a worker.
		Robolectric.buildService(BackupService.class, i).create().get().onHandleIntent(i);

		assertTrue(FolderUtil.isBackupExists());
		String xml = FileUtils.readFileToString(DataXmlExporter.getFile("TNT", "tnt_"), "UTF-8");
		// The file carries the chosen account as an attribute along with data from makeData; the
		// XML text is printed if the check fails.
		assertTrue(xml, xml.contains("account=\"" + Host.ACCOUNT + "\"") && xml.contains("Charts"));
	}
}

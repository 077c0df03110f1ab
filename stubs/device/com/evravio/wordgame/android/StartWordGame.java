package com.evravio.wordgame.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android's launcher does, lets the game run for
 * -Dstart.seconds (10 by default) on the GL stand-in, then closes it as Android does when the
 * user leaves it: finish, pause, stop, destroy. The backend's log is printed too. Not part of the
 * test run (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartWordGame {

	@Test
	public void start() throws InterruptedException {
		ShadowLog.stream = System.out;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<AndroidLauncher> app = Robolectric.buildActivity(AndroidLauncher.class, launch).setup();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 10);
		while (System.currentTimeMillis() < end) {
			// On a device the main looper runs by itself; here posted tasks run only when the test
			// idles it.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		app.get().finish();
		app.pause().stop().destroy();
		System.out.println("app closed");
	}
}

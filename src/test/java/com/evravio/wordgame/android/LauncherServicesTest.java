/*
 * Covers what the launcher does outside gameplay. It checks that achievements unlock only while
 * the games client is connected, how sign-in results change the connection, which dialogs appear
 * when external storage is missing or the dictionary copy fails, and that a second launcher
 * instance ends at once. The Games lists are static and shared between tests, so they are cleared
 * before use.
 */
package com.evravio.wordgame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.evravio.wordgame.RequestHandler;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

/** What the launcher does around the game: Play Games, storage errors, a second launcher. */
@RunWith(RobolectricTestRunner.class)
public class LauncherServicesTest {

	private GameDriver driver;

	@After
	public void close() {
		// Null when a test never built a driver, as in the second-launcher test.
		if (driver != null) {
			driver.close();
		}
	}

	@Test
	public void rightWordsOfTwoToEightLettersUnlockTheirAchievementWhileConnected() {
		// The list of unlocked ids is static, so unlocks left by earlier tests are dropped first.
		Games.Achievements.unlocked.clear();
		driver = new GameDriver();
		RequestHandler requestHandler = driver.get("requestHandler");

		// Words are padded with spaces and must still count by their letters. The one-letter and
		// nine-letter words unlock nothing, so the nine words give seven ids, from 2 to 8 letters,
		// in order.
		for (String word : new String[] { "A", "AT", "CAT", "CATS", "CATER", "CATERS", "CATERED", "CATERING", "CATERINGS" }) {
			requestHandler.tryWordForAchievements(" " + word + " ");
		}
		assertEquals(Arrays.asList("achievement_2_letter_word", "achievement_3_letter_word", "achievement_4_letter_word",
				"achievement_5_letter_word", "achievement_6_letter_word", "achievement_7_letter_word",
				"achievement_8_letter_word"), Games.Achievements.unlocked);

		// After the disconnect, a right word must unlock nothing more, so the list stays at seven.
		GameDriver.<GoogleApiClient>field(driver.activity, "gamesClient").disconnect();
		requestHandler.tryWordForAchievements("AT");
		assertEquals(7, Games.Achievements.unlocked.size());
	}

	@Test
	public void withoutExternalStoragePlayShowsTheStorageDialog() {
		// Set before the launcher starts, so the game finds no usable storage when PLAY is tapped.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		driver = new GameDriver();
		driver.tap("playEliminationHighScoreButton");
		driver.waitFor("storage dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(driver.activity.getString(R.string.error_no_storage_title), shadowOf(dialog).getTitle());
		assertEquals(driver.activity.getString(R.string.error_no_storage), shadowOf(dialog).getMessage());
		assertEquals(driver.activity.getString(R.string.button_uninstall), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The negative button is labelled uninstall and must start a delete intent for this
		// package once the main looper has run the click.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		driver.idle();
		Intent uninstall = shadowOf(driver.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.evravio.wordgame.android", uninstall.getDataString());

		assertEquals(driver.activity.getString(R.string.button_close), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// The positive button is labelled close and must finish the launcher.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.idle();
		assertTrue(driver.activity.isFinishing());
	}

	@Test
	public void aFailedDictionaryCopyShowsTheInsufficientStorageDialog() throws Exception {
		driver = new GameDriver();
		File external = driver.activity.getExternalFilesDir(null);
		// Replacing the external files directory with a plain file of the same name makes the
		// dictionary copy fail. The && requires both the delete and the create to succeed.
		assertTrue(external.delete() && external.createNewFile());
		driver.tap("playEliminationHighScoreButton");
		driver.waitFor("storage dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(driver.activity.getString(R.string.error_insufficient_storage),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void signInResultsConnectOrDisconnectAndOnStartReconnectsOnlyAfterAConnection() {
		ActivityController<AndroidLauncher> started = Robolectric.buildActivity(AndroidLauncher.class, GameDriver.launchIntent())
				.create().start();
		// Read after start but before the driver resumes the activity: start alone must not begin
		// a sign-in flow.
		assertFalse(GameDriver.<Boolean>field(started.get(), "gamesInSignInFlow"));
		driver = new GameDriver(started);
		AndroidLauncher launcher = driver.activity;
		GoogleApiClient client = GameDriver.field(launcher, "gamesClient");

		// Each round first reports a cancel, which must disconnect the client, then reports
		// RESULT_OK or 10001 with request code 9001. Both must end connected.
		for (int result : new int[] { Activity.RESULT_OK, 10001 }) {
			launcher.onActivityResult(9001, Activity.RESULT_CANCELED, null);
			driver.waitFor("disconnected", () -> !client.isConnected());
			launcher.onActivityResult(9001, result, null);
			driver.waitFor("connected", () -> client.isConnected());
		}

		// onStart after a connection must begin the sign-in flow again, and an OK result with
		// request code 9191 must end it.
		launcher.onStart();
		assertTrue(GameDriver.<Boolean>field(launcher, "gamesInSignInFlow"));
		launcher.onActivityResult(9191, Activity.RESULT_OK, null);
		assertFalse(GameDriver.<Boolean>field(launcher, "gamesInSignInFlow"));
	}

	@Test
	public void aSecondLauncherOnATaskWithARootFinishesWithoutAGame() {
		ActivityController<AndroidLauncher> second = Robolectric.buildActivity(AndroidLauncher.class, GameDriver.launchIntent());
		// Marks the activity as not the root of its task before create. The activity must then
		// finish without making a game.
		shadowOf(second.get()).setIsTaskRoot(false);
		second.create();

		assertTrue(second.get().isFinishing());
		assertNull(second.get().getApplicationListener());
	}
}

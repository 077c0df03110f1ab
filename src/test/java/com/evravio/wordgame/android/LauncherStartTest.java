/*
 * Checks that a normal start leaves the game fully loaded inside the activity. Its sounds, circle
 * fonts, swap button style and PLAY label are read through the game's private fields, and the Play
 * Games client must be connected.
 */
package com.evravio.wordgame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

	private GameDriver driver;

	@After
	public void close() {
		driver.close();
	}

	@Test
	public void launcherRunsTheGameWithItsAssetsAndConnectsPlayGames() {
		driver = new GameDriver();

		// An identity check: the activity itself must be the libGDX application that the game
		// sees.
		assertTrue(Gdx.app == driver.activity);
		for (String sound : new String[] { "soundButtonPress", "soundSwap", "soundLetterSelect", "soundLetterDeselect",
				"soundWordCorrect", "soundWordIncorrect" }) {
			assertNotNull(sound, driver.<Sound>get(sound));
		}
		for (String font : new String[] { "circlesFontSmall", "circlesFontMedium", "circlesFontLarge" }) {
			// hasGlyph('Q') shows that each font was built with letters, not just that the field
			// is set.
			assertTrue(font, driver.<BitmapFont>get(font).getData().hasGlyph('Q'));
		}
		assertNotNull(driver.<ImageButtonStyle>get("styleSwap").imageUp);
		// The label carries a space on each side, as the game's labels do.
		assertEquals(" PLAY ", driver.<TextButton>get("playEliminationHighScoreButton").getText().toString());
		assertTrue(GameDriver.<GoogleApiClient>field(driver.activity, "gamesClient").isConnected());
	}
}

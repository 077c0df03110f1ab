/*
 * Checks that the main menu shows the best word and highest score stored in the shared
 * preferences, on the menu stage and below its buttons. It also checks that ending a round with a
 * better word updates both labels.
 */
package com.evravio.wordgame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private GameDriver driver;

	@After
	public void close() {
		driver.close();
	}

	private float stageY(String actorField, float y) {
		// Stage y of a point at height y in the actor's own coordinates. scene2d is y-up, so a
		// larger value is higher on screen.
		return driver.gl(() -> driver.<Actor>get(actorField).localToStageCoordinates(new Vector2(0, y)).y);
	}

	@Test
	public void mainMenuShowsTheStoredBestWordAndHighestScoreBelowItsButtons() {
		// Written before the driver starts, so the game finds them when it builds the menu. commit
		// writes synchronously.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putString("best word", "OX")
				.putInt("highest score", 8).commit();
		driver = new GameDriver();

		assertSame(driver.get("mainMenuStage"), driver.<Actor>get("mainMenuBestWordLabel").getStage());
		assertSame(driver.get("mainMenuStage"), driver.<Actor>get("mainMenuHighestScoreLabel").getStage());
		assertEquals("OX", driver.label("mainMenuBestWordLabel"));
		assertEquals(" 8 ", driver.label("mainMenuHighestScoreLabel"));
		float bestWordTop = stageY("mainMenuBestWordLabel", driver.<Actor>get("mainMenuBestWordLabel").getHeight());
		// The label's top must be above the stage bottom and below the quit button's bottom edge.
		assertTrue(bestWordTop > 0 && bestWordTop < stageY("quitButton", 0));

		driver.play();
		driver.spell("CAT");
		driver.accept();
		driver.key(KeyEvent.KEYCODE_BACK);
		driver.tap(driver.pauseButton(1));
		assertEquals(" CAT ", driver.label("mainMenuBestWordLabel"));
		// CAT scores 3³ = 27 and beats the stored word and score, so both labels change once the
		// pause panel's accept button ends the round.
		assertEquals(" 27 ", driver.label("mainMenuHighestScoreLabel"));
	}
}

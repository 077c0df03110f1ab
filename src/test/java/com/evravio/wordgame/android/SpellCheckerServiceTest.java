/*
 * Runs the game with DeviceSpellChecker's shadows for the text services manager and the spell
 * checker session. With them, no local spellChecker is loaded and that session judges the words.
 * The answer arrives later: after accept, isHighlighting stays true until it comes, so each check
 * waits for it before reading gotLastWordCorrect.
 */
package com.evravio.wordgame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.badlogic.gdx.physics.box2d.Body;
import com.evravio.wordgame.LetterCircle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.List;

/** Words checked by the device's spell checker (the stand-in service) instead of the local dictionary. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceSpellChecker.ShadowTextServicesManager.class, DeviceSpellChecker.ShadowSpellCheckerSession.class })
public class SpellCheckerServiceTest {

	private GameDriver driver;

	@After
	public void close() {
		driver.close();
	}

	// Accepts the selected word, waits until the answer has come back and returns whether the word
	// was judged right.
	private boolean acceptedAsRight() {
		driver.accept();
		driver.waitFor("word checked", () -> !driver.<Boolean>get("isHighlighting"));
		return driver.get("gotLastWordCorrect");
	}

	@Test
	public void theDeviceSpellCheckerDecidesAndTheWordIsScored() {
		driver = new GameDriver();
		driver.play();
		// No local dictionary is loaded while the device's spell checker is in use.
		assertNull(driver.get("spellChecker"));

		List<LetterCircle> right = driver.circlesOf(driver.spell("CAT"));
		assertEquals(true, acceptedAsRight());
		assertEquals(0, driver.inWorld(right).size());
		assertEquals("27", driver.label("scoreEarnedLabel").trim());
		assertEquals(" CAT ", driver.label("bestWordLabel"));
		// The main menu's highest score label and the stored preference already hold the new score
		// during the round.
		assertEquals(" 27 ", driver.label("mainMenuHighestScoreLabel"));
		assertEquals(27, driver.activity.getSharedPreferences("preferences", 0).getInt("highest score", 0));

		List<LetterCircle> wrong = driver.circlesOf(driver.spell("ZQX"));
		assertFalse(acceptedAsRight());
		assertEquals(new HashSet<LetterCircle>(wrong), new HashSet<LetterCircle>(driver.inWorld(wrong)));

		// A single letter is never accepted, and the earned score stays at 27.
		driver.spell("A");
		assertFalse(acceptedAsRight());
		assertEquals("27", driver.label("scoreEarnedLabel").trim());
	}

	@Test
	public void touchesWaitForTheAnswer() {
		driver = new GameDriver();
		driver.play();
		List<Body> word = driver.spell("CAT");
		List<LetterCircle> circles = driver.circlesOf(word);
		driver.accept();
		// A tap while the answer is pending must not remove the last letter. CAT is still scored
		// whole at 27, and all three circles leave the world.
		driver.touchOn(word.get(2));

		driver.waitFor("word checked", () -> !driver.<Boolean>get("isHighlighting"));
		assertEquals("27", driver.label("scoreEarnedLabel").trim());
		assertEquals(0, driver.inWorld(circles).size());
	}
}

/*
 * Plays rounds through GameDriver and checks each rule of a round: loading the dictionary,
 * selecting by drag, the twelve-letter limit, scoring right words by length cubed, releasing wrong
 * words, declining, swapping letters, the pause panel and the end of a round. Every test starts a
 * fresh launcher with the static achievement and leaderboard lists cleared. spell rewrites the
 * letters of touching circles, so the words don't depend on what was dealt.
 */
package com.evravio.wordgame.android;

import static com.evravio.wordgame.android.GameDriver.circle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;
import com.evravio.wordgame.LetterCircle;
import com.evravio.wordgame.WordGame;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/** The jobs of a round, played through the launcher's view as a player would. */
@RunWith(RobolectricTestRunner.class)
public class RoundTest {

	private GameDriver driver;

	@Before
	public void launch() {
		Games.Achievements.unlocked.clear();
		Games.Leaderboards.submitted.clear();
		driver = new GameDriver();
	}

	@After
	public void close() {
		driver.close();
	}

	private void tapSwap() {
		// The swap button used is the one in whichever word row shows.
		driver.tap(driver.topRowShows() ? "topSwap" : "bottomSwap");
	}

	@Test
	public void playCopiesAndLoadsTheDictionaryOnceThenSettlesTheCircles() {
		driver.play();

		// The copied dictionary file must exist in the external files directory and be more than
		// 100000 bytes long.
		assertTrue(new File(driver.activity.getExternalFilesDir(null), "dic_en.dic").length() > 100000);
		Object spellChecker = driver.get("spellChecker");
		assertNotNull(spellChecker);
		assertTrue(driver.gl(() -> driver.circles().size) > 50);

		driver.key(KeyEvent.KEYCODE_BACK);
		// Back opens the pause panel and its accept button ends the round. The second play must
		// then reuse the same spellChecker object instead of loading a new one.
		driver.tap(driver.pauseButton(1));
		driver.play();
		assertSame(spellChecker, driver.get("spellChecker"));
	}

	@Test
	public void dragSelectsTouchingCirclesInOrderAndTappingTheLastRemovesIt() {
		driver.play();
		List<Body> word = driver.spell("CAT");

		assertEquals("CAT", driver.label("wordSelectedLabelTop"));
		assertEquals(driver.circlesOf(word), new ArrayList<LetterCircle>(driver.<Stack<LetterCircle>>get("currentWordCircles")));
		// A last letter at or below y = 480 must go with the top row showing, and one above it
		// with the bottom row.
		boolean lastInLowerHalf = driver.gl(() -> word.get(2).getPosition().y <= 480);
		assertEquals(lastInLowerHalf, driver.topRowShows());

		// Looks for an on-screen circle that is not highlighted and is not a neighbour of the last
		// letter in either direction. Touching it must leave the word unchanged.
		Body apart = driver.gl(() -> {
			for (Body body : driver.circles()) {
				if (!circle(body).highlighted && !circle(body).neighbors.contains(circle(word.get(2)).uniqueID)
						&& !circle(word.get(2)).neighbors.contains(circle(body).uniqueID)
						&& GameDriver.onScreen(body)) {
					return body;
				}
			}
			return null;
		});
		driver.touchOn(apart);
		assertEquals("CAT", driver.label("wordSelectedLabelTop"));

		// Tapping the last selected circle removes it from the word and clears its highlight.
		driver.touchOn(word.get(2));
		assertEquals("CA", driver.label("wordSelectedLabelTop"));
		assertFalse(driver.gl(() -> circle(word.get(2)).highlighted));
	}

	@Test
	public void aWordStopsAtTwelveLetters() {
		driver.play();
		// Thirteen touching circles are dragged across, and only the first twelve letters are
		// kept.
		driver.spell("ABCDEFGHIJKLM");

		assertEquals("ABCDEFGHIJKL", driver.label("wordSelectedLabelTop"));
	}

	@Test
	public void acceptingARightWordScoresItsLengthCubed() {
		driver.play();
		List<LetterCircle> circles = driver.circlesOf(driver.spell("CAT"));
		// CAT scores 3³ = 27. Its circles leave the world, and the score label, best word, stored
		// preferences, three-letter achievement and leaderboard all update.
		driver.accept();

		assertEquals(Collections.emptyList(), driver.inWorld(circles));
		assertEquals("27", driver.label("scoreEarnedLabel").trim());
		// The current score counts up over several frames, so the label is polled instead of read
		// once.
		driver.waitFor("score counted up", () -> driver.label("currentScoreLabelTop").equals("27"));
		assertEquals(" CAT ", driver.label("bestWordLabel"));
		SharedPreferences preferences = driver.activity.getSharedPreferences("preferences", 0);
		assertEquals("CAT", preferences.getString("best word", null));
		assertEquals(27, preferences.getInt("highest score", 0));
		assertEquals(Arrays.asList("achievement_3_letter_word"), Games.Achievements.unlocked);
		assertEquals(Arrays.asList(27L), Games.Leaderboards.submitted);
	}

	@Test
	public void twoRightWordsInQuickSuccessionCountUpToTheirTotal() {
		driver.play();
		driver.spell("CAT");
		driver.accept();
		driver.spell("DOG");
		// The second word is accepted before the first count-up has finished, and the total of 27
		// + 27 = 54 must still be reached.
		driver.accept();

		assertEquals("54", driver.label("scoreEarnedLabel").trim());
		driver.waitFor("score counted up", () -> driver.label("currentScoreLabelTop").equals("54"));
	}

	@Test
	@Config(qualifiers = "de")
	public void aGermanNounIsARightWordOnAGermanDevice() {
		driver.play();
		driver.spell("HAUS");
		driver.accept();

		driver.waitFor("score counted up", () -> driver.label("currentScoreLabelTop").equals("64"));
	}

	@Test
	public void acceptingAWrongWordReleasesItsCircles() {
		driver.play();
		// ZQX must be judged wrong: its circles stay in the world with no highlight, and nothing
		// is scored.
		List<LetterCircle> circles = driver.circlesOf(driver.spell("ZQX"));
		driver.accept();

		assertEquals(new HashSet<LetterCircle>(circles), new HashSet<LetterCircle>(driver.inWorld(circles)));
		assertFalse(driver.gl(() -> circles.get(0).highlighted || circles.get(1).highlighted || circles.get(2).highlighted));
		assertFalse(driver.<Boolean>get("gotLastWordCorrect"));
		assertEquals("0", driver.label("scoreEarnedLabel").trim());
	}

	@Test
	public void declineDropsTheSelection() {
		driver.play();
		List<Body> word = driver.spell("CAT");
		driver.decline();

		assertTrue(driver.<Stack<LetterCircle>>get("currentWordCircles").isEmpty());
		assertFalse(driver.gl(() -> circle(word.get(0)).highlighted || circle(word.get(2)).highlighted));
		assertFalse(driver.<Boolean>get("isHighlighting"));
	}

	@Test
	public void swapExchangesTwoSelectedLetters() {
		driver.play();
		List<Body> pair = driver.spell("AB");
		// Swapping two selected letters exchanges them, uses one swap and clears the selection, so
		// the counter goes from 2 to 1.
		tapSwap();

		assertEquals("BA", driver.letters(pair));
		assertEquals("1", driver.label("topSwapCountLabel"));
		assertTrue(driver.<Stack<LetterCircle>>get("currentWordCircles").isEmpty());
	}

	@Test
	public void nothingSwapsWithoutTwoLettersOrWithoutSwapsLeft() {
		driver.play();
		// Three letters or a single letter must not swap. decline clears the selection before the
		// next word, and the count stays at 2.
		for (String word : new String[] { "ABC", "A" }) {
			List<Body> bodies = driver.spell(word);
			tapSwap();
			assertEquals(word, driver.letters(bodies));
			driver.decline();
		}
		assertEquals("2", driver.label("topSwapCountLabel"));

		// spell rewrites the pair as AB each time. The first two swaps give BA, and with no swaps
		// left the third leaves AB unchanged.
		for (String swapped : new String[] { "BA", "BA", "AB" }) {
			List<Body> pair = driver.spell("AB");
			tapSwap();
			assertEquals(swapped, driver.letters(pair));
		}
		assertEquals("0", driver.label("topSwapCountLabel"));
	}

	@Test
	public void pausePanelContinuesOrEndsTheRound() {
		driver.play();
		driver.spell("CAT");
		driver.accept();
		driver.waitFor("score counted up", () -> driver.label("currentScoreLabelTop").equals("27"));
		driver.spell("AB");
		// Uses a swap, so the later count of 2 shows that ending the round restores it.
		tapSwap();

		driver.key(KeyEvent.KEYCODE_BACK);
		assertTrue(driver.game.showingPauseMenu);
		assertEquals(" CAT ", driver.label("bestWordLabel"));
		// Button 0 declines, which closes the panel and resumes the round.
		driver.tap(driver.pauseButton(0));
		assertFalse(driver.game.showingPauseMenu);

		driver.key(KeyEvent.KEYCODE_BACK);
		driver.tap(driver.pauseButton(1));
		// Ending the round submits the score again, so 27 appears twice: once from accepting CAT
		// and once from the end of the round.
		assertEquals(Arrays.asList(27L, 27L), Games.Leaderboards.submitted);
		assertEquals(WordGame.GameState.MAIN_MENU, driver.game.gameState);
		assertEquals("0", driver.label("scoreEarnedLabel").trim());
		assertEquals("0", driver.label("currentScoreLabelTop"));
		assertEquals("2", driver.label("topSwapCountLabel"));
		// The menu table slides back in, and y = 0 marks it in place.
		driver.waitFor("main menu shown", () -> driver.<com.badlogic.gdx.scenes.scene2d.Actor>get("mainMenuTable").getY() == 0);
	}

	@Test
	public void roundEndsWhenAtMostOneCircleIsLeft() {
		driver.play();
		driver.gl(() -> {
			World world = driver.get("world");
			// Works on a copy of the bodies so that destroying them doesn't disturb the loop.
			// circles() is counted again on every pass, so exactly one circle is left.
			for (Body body : driver.circles().toArray(Body.class)) {
				if (driver.circles().size > 1) {
					world.destroyBody(body);
				}
			}
			return null;
		});
		// With at most one circle left, the round must end by itself and show the pause panel.
		driver.waitFor("round finished", () -> driver.game.showingPauseMenu);
	}

	@Test
	public void leaderboardsAndAchievementsShowTheirScreens() {
		driver.tap("viewLeaderboardsButton");
		driver.idle();
		// Each button must start a Play Games screen for a result; idle lets that start reach the
		// activity's shadow.
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD",
				shadowOf(driver.activity).getNextStartedActivityForResult().intent.getAction());
		driver.tap("viewAchievementsButton");
		driver.idle();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS",
				shadowOf(driver.activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void quitLeavesTheApp() {
		driver.tap("quitButton");
		driver.idle();
		assertTrue(driver.activity.isFinishing());
	}

	@Test
	public void backKeyWhileThePausePanelShowsLeavesTheApp() {
		driver.play();
		driver.key(KeyEvent.KEYCODE_BACK);
		// The first back opens the pause panel, and the second leaves the app.
		driver.key(KeyEvent.KEYCODE_BACK);
		driver.idle();
		assertTrue(driver.activity.isFinishing());
	}
}

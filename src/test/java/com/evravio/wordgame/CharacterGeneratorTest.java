/*
 * Checks the letter dealer against the default locale. Each dealt letter must come from A–Z plus
 * the extra letters of that language, a Q must always be followed by a U, and German M and O must
 * appear near their expected shares. The dealer follows the default locale set between calls, so
 * each test sets the locale before dealing, and the @After hook puts back the locale the test
 * started with.
 */
package com.evravio.wordgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CharacterGeneratorTest {

	private static final String LATIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Captured when the instance is built, before any test changes the default; JUnit builds a
	 * fresh instance for each test, so restoreLocale always undoes that test's change.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static Set<String> deal(String language, int count) {
		Locale.setDefault(new Locale(language));
		Set<String> dealt = new HashSet<String>();
		// Starts empty, so the first letter dealt is never checked against a Q.
		String last = "";
		for (int i = 0; i < count; i++) {
			String letter = CharacterGenerator.getRandomCharacter();
			if (last.equals("Q")) {
				assertEquals(language + ": Q then " + letter, "U", letter);
			}
			dealt.add(letter);
			last = letter;
		}
		return dealt;
	}

	@Test
	public void lettersComeFromTheTableOfTheDefaultLanguage() {
		// The second entry of each row lists that language's extra letters. en and ja have none,
		// so they may deal only A–Z.
		String[][] tables = { { "en", "" }, { "ja", "" }, { "de", "ÄÖÜß" }, { "es", "ÁÉÍÑÓÚÜ" },
				{ "fr", "ÀÂÇÈÉÊËÏÔÙ" }, { "it", "ÀÈÌÒÙ" }, { "pt", "ÀÁÂÃÇÉÊÍÓÔÚÜ" } };
		Map<String, Set<String>> dealt = new HashMap<String, Set<String>>();
		for (String[] table : tables) {
			// 20000 deals per language make it very likely that every letter in the table shows up
			// at least once, and deal checks the Q-then-U rule on each one.
			dealt.put(table[0], deal(table[0], 20000));
			for (String letter : dealt.get(table[0])) {
				assertTrue(table[0] + " dealt " + letter, (LATIN + table[1]).contains(letter));
			}
		}
		// Shows that the extra letters are actually dealt and not just allowed.
		assertTrue(dealt.get("de").contains("ß"));
		assertTrue(dealt.get("es").contains("Ñ"));
	}

	@Test
	public void germanMAndOGetTheirShares() {
		Locale.setDefault(new Locale("de"));
		int m = 0;
		int o = 0;
		for (int i = 0; i < 100000; i++) {
			String letter = CharacterGenerator.getRandomCharacter();
			m += letter.equals("M") ? 1 : 0;
			o += letter.equals("O") ? 1 : 0;
		}
		// M 2.534%, O 2.594% of German letters
		assertEquals(2534, m, 300);
		// With 100000 deals the expected counts are 2534 and 2594. One standard deviation is about
		// sqrt(100000 × 0.0253 × 0.9747) ≈ 50, so 300 is roughly six of them.
		assertEquals(2594, o, 300);
	}

	@Test
	public void aQIsFollowedByUEvenWhenTheLanguageChanges() {
		Locale.setDefault(Locale.ENGLISH);
		String letter = "";
		// Stops right after the first Q, so the next call must deal the U; a million tries make a
		// missing Q a failure of the dealer rather than of chance.
		for (int i = 0; i < 1000000 && !letter.equals("Q"); i++) {
			letter = CharacterGenerator.getRandomCharacter();
		}
		assertEquals("Q", letter);
		// Switching to German after the Q must not drop the pending U, so the dealer keeps that
		// state across a change of locale.
		Locale.setDefault(new Locale("de"));
		assertEquals("U", CharacterGenerator.getRandomCharacter());
	}
}

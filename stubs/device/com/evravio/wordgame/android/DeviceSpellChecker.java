package com.evravio.wordgame.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SpellCheckerSession.SpellCheckerSessionListener;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the device's spell checker service, which Robolectric does not have: Robolectric
 * shadows, used only where a test names them. A session answers its listener on the main thread:
 * in the dictionary (attributes 1) when the word, lower-cased, is in the app's English word list
 * asset, not in it (attributes 0) otherwise.
 */
public class DeviceSpellChecker {

	@Implements(TextServicesManager.class)
	public static class ShadowTextServicesManager {

		@Implementation
		protected SpellCheckerSession newSpellCheckerSession(Bundle bundle, Locale locale,
				SpellCheckerSessionListener listener, boolean referToSpellCheckerLanguageSettings) {
			// A device without an enabled spell checker can make the real manager return null;
			// this stub always returns a session, whatever the bundle, locale or settings flag.
			SpellCheckerSession session = Shadow.newInstanceOf(SpellCheckerSession.class);
			((ShadowSpellCheckerSession) Shadow.extract(session)).listener = listener;
			return session;
		}
	}

	@Implements(SpellCheckerSession.class)
	public static class ShadowSpellCheckerSession {

		private SpellCheckerSessionListener listener;

		@Implementation
		protected void getSuggestions(TextInfo textInfo, int suggestionsLimit) {
			boolean known = words().contains(textInfo.getText().toLowerCase(Locale.ENGLISH));
			// The real service's result carries the TextInfo's cookie and sequence and may hold up
			// to suggestionsLimit suggestions; here both ids stay 0, the limit is ignored and no
			// suggestions come back.
			final SuggestionsInfo info = new SuggestionsInfo(known ? SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY : 0,
					new String[0]);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onGetSuggestions(new SuggestionsInfo[] { info });
				}
			});
		}

		/** The stand-in holds no connection to a service, so closing releases nothing. */
		@Implementation
		protected void close() {
		}
	}

	private static Set<String> words;

	private static synchronized Set<String> words() {
		if (words == null) {
			words = new HashSet<String>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					RuntimeEnvironment.getApplication().getAssets().open("dic_en.dic"), StandardCharsets.UTF_8))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					words.add(line.toLowerCase(Locale.ENGLISH));
				}
			} catch (IOException e) {
				throw new IllegalStateException("no English word list in the app's assets", e);
			}
		}
		return words;
	}
}

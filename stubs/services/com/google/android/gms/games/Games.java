package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Games, which is not rebuilt here. Achievements and leaderboard scores
 * are kept in the lists below and printed; the screens are plain intents.
 */
public final class Games {

	public static final Object API = "Games.API";
	public static final Object SCOPE_GAMES = "Games.SCOPE_GAMES";

	public static final AchievementsStandIn Achievements = new AchievementsStandIn();
	public static final LeaderboardsStandIn Leaderboards = new LeaderboardsStandIn();

	public static final class AchievementsStandIn {
		public final List<String> unlocked = new ArrayList<String>();

		/**
		 * The client is not checked: the real call throws IllegalStateException when the client is
		 * not connected, while this one records the id anyway.
		 */
		public synchronized void unlock(GoogleApiClient client, String id) {
			unlocked.add(id);
			System.out.println("achievement unlocked: " + id);
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	}

	public static final class LeaderboardsStandIn {
		public final List<Long> submitted = new ArrayList<Long>();

		public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			submitted.add(score);
			System.out.println("score submitted to " + leaderboardId + ": " + score);
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
		}
	}

	private Games() {
	}
}

/*
 * Hosts the libGDX word game on Android and connects it to platform services. onCreate sets up a
 * full-screen window, an English spell-checker session, an analytics tracker and a games API
 * client, then gives the game a RequestHandler whose callbacks unlock achievements, submit scores,
 * open games screens, start spell checks and show fatal storage dialogs. Spell-check answers
 * arrive asynchronously and go back to the game through the PushHandler it exposes. The games
 * client is connected on background threads at creation, after a resolution result, and in onStart
 * once it has connected before, while onStop disconnects it.
 */
package com.evravio.wordgame.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evravio.wordgame.PushHandler;
import com.evravio.wordgame.RequestHandler;
import com.evravio.wordgame.WordGame;

import java.util.HashMap;
import java.util.Locale;

public class AndroidLauncher extends AndroidApplication {
	private static final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";
	
	/**
	 * Set only in onConnected and never cleared here, so onStart reconnects only after a first
	 * successful connection.
	 */
	private boolean wasConnected = false;
	/**
	 * True while a connect or sign-in resolution is under way, so onStart doesn't start a second
	 * connect. It is cleared on connection, on a cancelled resolution, or on any activity result
	 * other than RC_RESOLVE.
	 */
	private boolean gamesInSignInFlow = false;
	
	private GoogleApiClient gamesClient;
	
	/**
	 * Request codes for startActivityForResult. Only RC_RESOLVE gets its own handling in
	 * onActivityResult.
	 */
	private static final int RC_RESOLVE = 9001;
	private static final int REQUEST_ACHIEVEMENTS = 9191;
	private static final int REQUEST_LEADERBOARD = 9292;

	private TextServicesManager textServicesManager;
	private SpellCheckerSession spellCheckerSession;
	/**
	 * Starts true and is cleared only when newSpellCheckerSession returns null, which
	 * hasSpellingService reports to the game.
	 */
	private boolean spellCheckerServiceAvailable = true;
	private PushHandler pushHandler; 
	/**
	 * Word from the latest isSpelledCorrectly call, read by onGetSuggestions to reject one-letter
	 * words. Only one pending word is kept, so overlapping checks all see the newest word.
	 */
	private String lastWordChecked = null;
	


	private enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}

	/**
	 * Filled lazily, holding one Tracker per TrackerName. Access goes through the synchronized
	 * getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Builds a tracker on first request and reuses it after that. APP_TRACKER comes from
	 * PROPERTY_ID, and both other names come from the global_tracker XML, so they get separate
	 * instances with the same settings.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {

		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			if(trackerId == TrackerName.APP_TRACKER){
				t = analytics.newTracker(PROPERTY_ID);
			}else{
				t = analytics.newTracker(R.xml.global_tracker);
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}



	
	protected void onStart() {
		super.onStart();
		// The first connect runs from onCreate, so this path only reconnects after a prior
		// success, and only while no sign-in is running.
		if(!gamesInSignInFlow && wasConnected){
			gamesInSignInFlow = true;
			new Thread(new Runnable(){
				public void run(){
					gamesClient.connect();
				}
			}).start();
		}
	}
	
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results from the achievements or leaderboard screens, or any other request, just end the
		// sign-in flag.
		if (requestCode != RC_RESOLVE) {
			gamesInSignInFlow = false;
		}else{
			new Thread(new Runnable(){


				public void run(){
					// On success the client connects again, and onConnected then clears the flag.
					// Result codes other than the three checked leave the flag as it is.
					if (resultCode == Activity.RESULT_OK) {
						gamesClient.connect();
					} else if(resultCode == 10001){
						// games services ask for a reconnect
						gamesClient.connect();
					} else if (resultCode == Activity.RESULT_CANCELED) {
						// A cancelled sign-in clears the flag, so onStart may try again later, but
						// only if wasConnected is already true.
						gamesClient.disconnect();
						gamesInSignInFlow = false;
					}
				}
			}).start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	// onStart connects again after this.
	@Override
	protected void onStop() {
		super.onStop();
		if (gamesClient != null) {
			gamesClient.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (spellCheckerSession != null) {
			spellCheckerSession.close();
		}
	}



	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When a home-screen launch lands in an existing task rooted at another activity, this
		// extra instance finishes at once and no second game starts.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction(); 
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				System.out.println("Main Activity is not the root.  Finishing Main Activity instead of launching.");	    		
				finish();	    		   
				return;
			}
		
		}
		
		// requestWindowFeature has to come before initialize, which sets the content view.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		textServicesManager = (TextServicesManager)getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
		// The last argument false makes the session keep Locale.ENGLISH instead of following the
		// user's spell-checker language setting.
		spellCheckerSession = textServicesManager.newSpellCheckerSession(null,Locale.ENGLISH,new SpellCheckerSession.SpellCheckerSessionListener() {
			@Override
			public void onGetSuggestions(SuggestionsInfo[] results) {
				// Any exception, such as an empty results array, is reported to the game as a
				// correct spelling.
				try{
					System.out.println(results[0].getSuggestionsCount());
					for(int i=0;i < results.length;i++){
						System.out.println(results[i].getSuggestionsAttributes());
					}
					// Only an attribute of exactly RESULT_ATTR_IN_THE_DICTIONARY is a correct word.
					if(lastWordChecked != null && results[0].getSuggestionsAttributes() == SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY && lastWordChecked.length() > 1){
						// Only results[0] decides. For example, "a" with a dictionary attribute
						// still sends false, "at" sends true, and a dictionary word whose
						// attribute also carries other bits sends false.
						pushHandler.sendSpellCheckResults(true);
					}else{
						pushHandler.sendSpellCheckResults(false);
					}		
				}catch(Exception e){
					e.printStackTrace();
					pushHandler.sendSpellCheckResults(true);
				}
			}

			@Override
			public void onGetSentenceSuggestions(final SentenceSuggestionsInfo[] results) {
			}
		},false);
		if(spellCheckerSession == null){
			System.out.println("spellCheckerSession WAS NULL!!!!!!!!!!!!!!!!");
			// isSpelledCorrectly calls spellCheckerSession without a null check, so the game
			// should call it only while hasSpellingService is true.
			spellCheckerServiceAvailable = false;
		}

		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName("Launcher Screen");
		t.send(new HitBuilders.AppViewBuilder().build());
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		

			
		// Every games-service call below does nothing unless gamesClient exists and is connected.
		RequestHandler requestHandler = new RequestHandler(){

			@Override
			public void gamesLogin() {
			}

			@Override
			public void tryWordForAchievements(final String word) {
				
				if(gamesClient != null && gamesClient.isConnected()){
					// The trimmed length picks at most one achievement. For example, " cat " trims
					// to 3 and unlocks the 3-letter one, while lengths outside 2 to 8 unlock
					// nothing.
					if(word.trim().length() == 2){
						Games.Achievements.unlock(gamesClient,getResources().getString(R.string.achievement_2_letter_word));
					}
					if(word.trim().length() == 3){
						Games.Achievements.unlock(gamesClient,getResources().getString(R.string.achievement_3_letter_word));
					}
					if(word.trim().length() == 4){
						Games.Achievements.unlock(gamesClient,getResources().getString(R.string.achievement_4_letter_word));
					}
					if(word.trim().length() == 5){
						Games.Achievements.unlock(gamesClient,getResources().getString(R.string.achievement_5_letter_word));
					}
					if(word.trim().length() == 6){
						Games.Achievements.unlock(gamesClient,getResources().getString(R.string.achievement_6_letter_word));
					}
					if(word.trim().length() == 7){
						Games.Achievements.unlock(gamesClient,getResources().getString(R.string.achievement_7_letter_word));
					}
					if(word.trim().length() == 8){
						Games.Achievements.unlock(gamesClient,getResources().getString(R.string.achievement_8_letter_word));
					}
				}
			
				
			}

			@Override
			public void submitScore(int score) {
				if(gamesClient != null && gamesClient.isConnected() ){
					Games.Leaderboards.submitScore(gamesClient, getResources().getString(R.string.leaderboard_highest_game_score), score);
				}
			}

			@Override
			public void viewAchievements() {
				if(gamesClient != null && gamesClient.isConnected() ){
					startActivityForResult(Games.Achievements.getAchievementsIntent(gamesClient), REQUEST_ACHIEVEMENTS);
				}
			}

			@Override
			public void viewLeaderboards(){
				if(gamesClient != null && gamesClient.isConnected() ){
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gamesClient, getResources().getString(R.string.leaderboard_highest_game_score)), REQUEST_LEADERBOARD);
				}
			
			}

			@Override
			public boolean hasSpellingService(){
				return spellCheckerServiceAvailable;
			}

			@Override
			public void isSpelledCorrectly(String word) {
				// Stored before the request because the answer comes later through pushHandler,
				// not as a return value. The 2 limits the checker to two suggestions.
				lastWordChecked = word;
				spellCheckerSession.getSuggestions(new TextInfo(word),2);
				
				
			}

			@Override
			public void killAppWithStorageMessage(){
				showKillMessage(R.string.error_no_storage_title,R.string.error_no_storage);
			}
			
			public void killAppWithStorageInsufficientMessage(){
				showKillMessage(R.string.error_insufficient_storage_title,R.string.error_insufficient_storage);
			}


		};
		WordGame wordGame = new WordGame(requestHandler);
		// onGetSuggestions sends results through this, so it has to be set before any spell check
		// finishes.
		pushHandler = wordGame.getPushHandler();
		initialize(wordGame, config);
		
		GoogleApiClient.Builder gamesClientBuilder = new GoogleApiClient.Builder(this);
		gamesClientBuilder.addApi(Games.API)
        .addScope(Games.SCOPE_GAMES)
		.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks(){
			@Override
			public void onConnected(Bundle connectionHint) {
				// Ends the sign-in flow and lets onStart reconnect from now on.
				gamesInSignInFlow = false;
				wasConnected = true;
				System.out.println("we connected");
			}

			

			@Override
			public void onConnectionSuspended(int cause) {
				System.out.println("connection suspended" + cause);
				
			}
		})
		.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener(){
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				System.out.println("connect failed");
				// Failures without a resolution are only logged, and gamesInSignInFlow keeps its
				// value.
				if(result.hasResolution()){
					try {
						// The outcome of the resolution screen comes back to onActivityResult
						// under RC_RESOLVE.
						result.startResolutionForResult(AndroidLauncher.this, RC_RESOLVE);
						
					}catch (IntentSender.SendIntentException e) {
						// If the resolution intent can't be sent, the client just retries the
						// connection, which can fail again and return here.
						if (!gamesClient.isConnected()) {
							gamesInSignInFlow = true;
							gamesClient.connect();
					    }
						
					}
				}
			}
		});
		gamesClient = gamesClientBuilder.build();
		// The first connection attempt always starts here on its own thread, whatever wasConnected
		// holds.
		new Thread(new Runnable() {
			@Override
			public void run() {
				gamesClient.connect();
			}
		}).start();
	}
	/**
	 * runOnUiThread lets the dialog be requested from the game's thread. Close exits the libGDX
	 * app, and Uninstall opens the system uninstall screen for this package through ACTION_DELETE
	 * without finishing the app.
	 */
	private void showKillMessage(final int titleID,final int messageID){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {

				new AlertDialog.Builder(AndroidLauncher.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(titleID)
				.setMessage(messageID)
				.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						Gdx.app.exit();
					}
				})
				.setNegativeButton(R.string.button_uninstall, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", getContext().getPackageName(),null));
						startActivity(intent);
					}
				})
				.show();
			}
		});

	}

}

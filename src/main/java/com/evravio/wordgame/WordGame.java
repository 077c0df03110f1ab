/*
 * Runs a libGDX word game in which a few hundred lettered circles fall under Box2D physics, the
 * player chains touching circles into a word, and a correct word removes those circles and scores
 * its length cubed. create() builds the camera, sounds, fonts, skin, scene2d stages and static
 * walls, and render() then draws the circles and every stage each frame before stepping physics.
 * Touches come in through tryTouchAt, newTouchAt and validateTouches. A word is checked either by
 * a dictionary loaded on a worker thread or by the request handler's spelling service, whose
 * answer returns through the push handler and is reposted to the render thread. Contact callbacks
 * keep each circle's neighbour list current, and that list decides which letters may be chained;
 * the flags isHighlighting and loadingGame pause physics while a word is built or the board is
 * being set up.
 */
package com.evravio.wordgame;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.RotateByAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.event.SpellChecker;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Stack;

/**
 * create() must run before any other instance method, because the stages, skin, labels and styles
 * used everywhere else are assigned there and stay null until then.
 */
public class WordGame extends ApplicationAdapter {
	
	/**
	 * MAIN_MENU is the starting value of gameState; the play button switches to
	 * GAME_ELIMINATION_HIGH_SCORE, and updatePhysics opens the finished panel automatically only
	 * in that state.
	 */
	public enum GameState {
		GAME_ELIMINATION_HIGH_SCORE,
		MAIN_MENU,
	}
	
	static final float BACKGROUND_COLOR_R = 0.0f;
	/**
	 * Channels are divided by 256 rather than 255, so 150 becomes about 0.586 and 136 about 0.531.
	 */
	static final float BACKGROUND_COLOR_G = 150.0f / 256.0f;
	static final float BACKGROUND_COLOR_B = 136.0f / 256.0f;
	
	static final float CIRCLE_COLOR_R = 1.0f;
	static final float CIRCLE_COLOR_G = 1.0f;
	static final float CIRCLE_COLOR_B = 1.0f;
	
	/**
	 * The highlight colour marks selected circles, the contact dots between two selected circles,
	 * and the ends of the highlight halo tween.
	 */
	static final float CIRCLE_COLOR_HIGHLIGHTED_R = 255.0f / 256.0f;
	static final float CIRCLE_COLOR_HIGHLIGHTED_G = 195.0f / 256.0f;
	static final float CIRCLE_COLOR_HIGHLIGHTED_B = 64.0f / 256.0f;
	
	static final float CIRCLE_COLOR_BORDER_R = 1.0f;
	static final float CIRCLE_COLOR_BORDER_G = 1.0f;
	static final float CIRCLE_COLOR_BORDER_B = 1.0f;
	
	/**
	 * Feedback timeline after a verdict: the row tint holds full opacity until 1.4 s, then fades
	 * over 0.3 s, reaching zero exactly at 1.7 s, because 1.4 + 0.3 = 1.7.
	 */
	static final float TIME_TO_SHOW_GREEN_OR_RED = 1.4f;
	static final float TIME_TO_SHOW_RIGHT_OR_WRONG = 1.7f;
	static final float TIME_TO_SHOW_FADE_OUT = 0.3f;
	
	static final float GAME_UI_MENU_BACKGROUND_OPACITY = 0.9f;
	/**
	 * Row A is the accept, word and decline row; row B is the back, swap and score row. drawUIMenu
	 * scales both alphas during the fade-out.
	 */
	static final float GAME_UI_ROW_A_OPACITY = 0.9f;
	static final float GAME_UI_ROW_B_OPACITY = 0.8f;
	
	/**
	 * These keys persist the longest correct word and the highest total score across runs; both
	 * are read when the main menu is built and rewritten only when beaten.
	 */
	static final String PREFERENCES_KEY_BEST_WORD = "best word";
	static final String PREFERENCES_KEY_HIGHEST_SCORE = "highest score";
	
	/**
	 * Each game starts with this many letter swaps; the finished panel's accept button restores
	 * it.
	 */
	static final int STARTING_SWAPS = 2;

	private static final boolean SHOW_DEBUG_LINES = false;
	
	/**
	 * Set by tryTouchAt as soon as a circle is touched and cleared on decline, on a local verdict
	 * or when a spelling-service answer arrives. While it is set updatePhysics does not step, so
	 * circles hold still under the finger.
	 */
	private boolean isHighlighting = false;
	/**
	 * Seconds since the last verdict. Starting at 99, far past 1.7, means no feedback is shown at
	 * launch, and declineHighlightedWord sets it back to 99 to end any feedback at once.
	 */
	private float timeShowingRightOrWrong = 99.0f;
	private boolean gotLastWordCorrect = false;
	/**
	 * Selected circles in the order chosen; the top is the last letter, which newTouchAt pops when
	 * it is touched again. tryTouchAt refuses new letters once it holds 12.
	 */
	private Stack<LetterCircle> currentWordCircles = new Stack<LetterCircle>();
	/**
	 * The spelling result may arrive on another thread, so it is reposted to the render thread
	 * before any game state or actor is touched; clearing isHighlighting there lets physics
	 * resume.
	 */
	private PushHandler pushHandler = new PushHandler() {
		@Override
		public void sendSpellCheckResults(final boolean isCorrect) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					isHighlighting = false;
					acceptSpellCheckResults(isCorrect);
				}
			});
		}
	};

	/**
	 * World.step takes a fixed 1/60 s slice once per rendered frame, not the measured frame time,
	 * so simulated time runs at whatever pace frames are drawn.
	 */
	static final int BOX_VELOCITY_ITERATIONS = 6;
	static final int BOX_POSITION_ITERATIONS = 2;
	static final float BOX_STEP = 1 / 60f;
	private Preferences preferences;

	/**
	 * Divisor for the back-button highlight: with this many bodies the highlight is invisible, and
	 * it becomes opaque as the body count falls toward zero.
	 */
	static final int APPROXIMATE_MAX_CIRCLES = 130;
	private OrthographicCamera camera;
	/**
	 * Downward pull of 30 units per second squared; updatePhysics adds a sideways push of 2 when
	 * few circles remain and restores this vector otherwise.
	 */
	private Vector2 gravity = new Vector2(0, -30);
	/**
	 * The second argument lets resting bodies sleep.
	 */
	private World world = new World(gravity, true);
	private BitmapFont circlesFontSmall = null;
	private BitmapFont circlesFontMedium = null;
	private BitmapFont circlesFontLarge = null;
	private SpriteBatch batch;
	private TouchController touchController = new TouchController();
	
	private RequestHandler requestHandler;
	/**
	 * Holds the uniqueID of the last chained circle, not a position in any list; null means no
	 * word has been started.
	 */
	private Integer lastLetterHighlightedIndex = null;
	private Label scoreEarnedLabel;
	private Label scoreIncrementLabelTop;
	private Label scoreIncrementLabelBottom;
	private Label currentScoreLabelTop;
	private Label currentScoreLabelBottom;
	/**
	 * Longest correct word of the current game; buildGameCircles clears it, and it is compared by
	 * length only.
	 */
	private String currentBestWordFound = "";
	private Label mainMenuHighestScoreLabel;
	private Label bestWordLabel;
	private Image loadingDictionaryImage;
	private Image droppingCirclesImage;
	private IDGenerator letterCirclesIDGenerator = new IDGenerator();
	private ImageButtonStyle styleSwap;
	private InputMultiplexer inputMultiplexer;
	private Table bottomRowTableHolder;
	private Table bottomRowTableA;
	private Table bottomRowTableB;
	private Table topRowTableHolder;
	private Table topRowTableA;
	private Table topRowTableB;
	private Table pauseMenuTableHolder;
	private Table loadingDictionaryTableHolder;
	private Table settlingCirclesTableHolder;
	private ChangeListener swapListener;
	private Label mainMenuBestWordLabel;
	private Table mainMenuTable;
	private ChangeListener pauseButtonListener;
	private Table mainMenuInfoTable;
	private ImageButton topSwap;
	private ImageButton topBack;
	private ImageButton topAccept;
	private ImageButton topDecline;
	private ImageButton topBackHighlight;
	private ChangeListener acceptListener;
	private ChangeListener declineListener;
	private ImageButton bottomSwap;
	private ImageButton bottomBack;
	private ImageButton bottomAccept;
	private ImageButton bottomDecline;
	private ImageButton bottomBackHighlight;
	private Label topSwapCountLabel;
	private Label bottomSwapCountLabel;
	private com.badlogic.gdx.scenes.scene2d.ui.Stack topSwapStack;
	private com.badlogic.gdx.scenes.scene2d.ui.Stack bottomSwapStack;
	private Table gameTitleLabelHolder;
	private ImageButtonStyle styleBack;
	private ImageButtonStyle styleBackHighlight;
	private TextButton playEliminationHighScoreButton;
	private TextButton viewLeaderboardsButton;
	private TextButton viewAchievementsButton;
	private TextButton quitButton;
	private Skin skin;
	private I18NBundle bundle;
	private Stage uiStageTop;
	private Stage uiStageBottom;
	private Stage mainMenuStage;
	private Stage pauseMenuStage;
	private ImageButtonStyle styleDecline;
	private ImageButtonStyle styleAccept;
	private ShapeRenderer shapeRenderer;
	private StretchViewport viewport;
	private Label wordSelectedLabelTop;
	private Label wordSelectedLabelBottom;
	private Sound soundButtonPress;
	private Sound soundSwap;
	private Sound soundLetterSelect;
	private Sound soundLetterDeselect;
	private Sound soundWordCorrect;
	private Sound soundWordIncorrect;
	private Stage loadingMenuStage;
	/**
	 * Decremented by each swap and shown in both swap count labels, which must be updated together
	 * whenever it changes.
	 */
	private int availableSwaps = STARTING_SWAPS;

	/**
	 * The handler supplies every platform call this class makes: games login, leaderboards,
	 * achievements, score submission, the spelling service and app shutdown with storage messages.
	 */
	public WordGame(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	/**
	 * Results delivered through this callback end up in acceptSpellCheckResults on the render
	 * thread.
	 */
	public PushHandler getPushHandler() {
		return pushHandler;
	}

	@Override
	public void create() {

		camera = new OrthographicCamera();
		// All layout and physics coordinates are in this fixed 540 by 960 space, which is
		// stretched to the real screen.
		viewport = new StretchViewport(540, 960, camera);
		camera.viewportWidth = 540;
		camera.viewportHeight = 960;
		// Centring the camera at (270, 480) puts world (0, 0) at the bottom-left corner of the
		// screen.
		camera.position.set(camera.viewportWidth * 0.5f, camera.viewportHeight * 0.5f, 0);
		camera.update();

		preferences = Gdx.app.getPreferences("preferences");

		bundle = I18NBundle.createBundle(Gdx.files.internal("i18n/MyBundle"));
		
		soundButtonPress = Gdx.audio.newSound(Gdx.files.internal("sound_effect_button_press.wav"));
		soundSwap = Gdx.audio.newSound(Gdx.files.internal("sound_effect_swap.wav"));
		soundLetterSelect = Gdx.audio.newSound(Gdx.files.internal("sound_effect_select_letter.wav"));
		soundLetterDeselect = Gdx.audio.newSound(Gdx.files.internal("sound_effect_deselect_letter.wav"));
		soundWordCorrect = Gdx.audio.newSound(Gdx.files.internal("sound_effect_score_increment.wav"));
		soundWordIncorrect = Gdx.audio.newSound(Gdx.files.internal("sound_effect_wrong.wav"));

		// Every stage shares one viewport, so a resize updates them all. Several are disposed and
		// replaced again by the build methods below.
		uiStageTop = new Stage();
		uiStageTop.setViewport(viewport);
		
		uiStageBottom = new Stage();
		uiStageBottom.setViewport(viewport);

		mainMenuStage = new Stage();
		mainMenuStage.setViewport(viewport);
		
		loadingMenuStage = new Stage();
		loadingMenuStage.setViewport(viewport);
		
		pauseMenuStage = new Stage();
		pauseMenuStage.setViewport(viewport);

		// Catching the back key keeps Android's back button from closing the app by default.
		Gdx.input.setCatchBackKey(true);
		
		// Circles carry a user-data object and the walls do not, so both callbacks act only when
		// each body has one, and wall contacts never enter a neighbour list.
		world.setContactListener(new ContactListener() {

			// Each circle records the other's uniqueID, so isLettersConnected can check from
			// either side.
			@Override
			public void beginContact(Contact contact) {

				// Make sure the fixtures are actual circles
				if (contact.getFixtureA().getBody().getUserData() != null
						&& contact.getFixtureB().getBody().getUserData() != null) {

					((LetterCircle) contact.getFixtureA().getBody().getUserData()).neighbors
							.add(((LetterCircle) contact.getFixtureB().getBody().getUserData()).uniqueID);
					((LetterCircle) contact.getFixtureB().getBody().getUserData()).neighbors
							.add(((LetterCircle) contact.getFixtureA().getBody().getUserData()).uniqueID);
				}

			}

			// The ID is boxed before removal so that, on a collection that also has an index-based
			// remove(int), the call removes by value.
			@Override
			public void endContact(Contact contact) {

				// Make sure the fixtures are actual circles
				if (contact.getFixtureA().getBody().getUserData() != null
						&& contact.getFixtureB().getBody().getUserData() != null) {

					((LetterCircle) contact.getFixtureA().getBody().getUserData()).neighbors.remove(new Integer(
							((LetterCircle) contact.getFixtureB().getBody().getUserData()).uniqueID));
					((LetterCircle) contact.getFixtureB().getBody().getUserData()).neighbors.remove(new Integer(
							((LetterCircle) contact.getFixtureA().getBody().getUserData()).uniqueID));
				}

			}

			// The contact listener interface requires these; no per-step solving logic is needed.
			@Override
			public void preSolve(Contact contact, Manifold oldManifold) {

			}

			@Override
			public void postSolve(Contact contact, ContactImpulse impulse) {

			}

		});
		
		// The projection is taken from the camera once here, and the camera is not moved
		// afterwards.
		batch = new SpriteBatch();
		batch.setProjectionMatrix(camera.combined);
		System.out.println("batch built");
		
		// renderGame picks among these by circle radius: below 30 uses the 40-point font, below 40
		// the 50-point font, otherwise the 65-point font. Linear filtering smooths the glyphs when
		// the stretch viewport scales them.
		circlesFontMedium = new BitmapFont(Gdx.files.internal("roboto50.fnt"));
		circlesFontMedium.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		circlesFontSmall = new BitmapFont(Gdx.files.internal("roboto40.fnt"));
		circlesFontSmall.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		circlesFontLarge = new BitmapFont(Gdx.files.internal("roboto65.fnt"));
		circlesFontLarge.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		System.out.println("fonts built");
		
		// The controller gets a reference to this game so it can call the public touch methods; it
		// is added to the multiplexer only while a game is running.
		touchController.wordGame = this;
		inputMultiplexer = new InputMultiplexer();
		Gdx.input.setInputProcessor(inputMultiplexer);
		
		buildSkin();
		System.out.println("skin built");
		buildButtonDefinitions();

		buildMainMenu();
		buildLoadingMenus();
		buildPauseMenu();
		buildWordChoiceUIMenuTop();
		buildWordChoiceUIMenuBottom();
		
		// Passing the full 130 gives alpha 1 - 130/130 = 0, so both highlight buttons start
		// invisible.
		updateBackHighlightOpacity(APPROXIMATE_MAX_CIRCLES);
		
		// Only the static walls are built now; circles are created when play is pressed, through
		// settleCircles.
		buildGameFrame();
		System.out.println("game built");
		 

		shapeRenderer = new ShapeRenderer();
		shapeRenderer.setProjectionMatrix(camera.combined);
		System.out.println("create done");
		
		// Login is requested last, after every resource and menu exists.
		requestHandler.gamesLogin();
	}

	/**
	 * Replaces the stage made in create with a fresh one registered for input. Both tables start
	 * at y = 2000, above the 960-unit screen, and slide to 0 in half a second, which is how the
	 * menu first appears.
	 */
	private void buildMainMenu() {

		mainMenuStage.dispose();
		mainMenuStage = new Stage();
		mainMenuStage.setViewport(viewport);
		inputMultiplexer.addProcessor(mainMenuStage);

		mainMenuInfoTable = new Table();
		mainMenuInfoTable.setPosition(0, 2000);
		MoveToAction mta = new MoveToAction();
		mta.setPosition(0, 0);
		mta.setDuration(0.5f);
		mainMenuInfoTable.addAction(mta);
		mainMenuInfoTable.setFillParent(true);
		mainMenuStage.addActor(mainMenuInfoTable);

		mainMenuTable = new Table();
		mainMenuTable.setPosition(0, 2000);
		MoveToAction mta2 = new MoveToAction();
		mta2.setPosition(0, 0);
		mta2.setDuration(0.5f);
		mainMenuTable.addAction(mta2);
		mainMenuTable.setFillParent(true);
		mainMenuStage.addActor(mainMenuTable);

		Image logoImage = new Image();
		Texture iconImage = new Texture(Gdx.files.internal("icon_logo.png"));
		iconImage.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		logoImage.setDrawable(new TextureRegionDrawable(new TextureRegion(iconImage)));

		Label gameTitleLabel = new Label(bundle.get("GAME_TITLE").toUpperCase(), skin, "headline");
		gameTitleLabel.setAlignment(Align.center);
		gameTitleLabelHolder = new Table();
		gameTitleLabelHolder.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.9f)));
		gameTitleLabelHolder.add(logoImage).center().padTop(20);
		gameTitleLabelHolder.row();
		gameTitleLabelHolder.add(gameTitleLabel).center();


		// The spaces pad the button text away from the button edges.
		playEliminationHighScoreButton = new TextButton(" " + bundle.get("BUTTON_PLAY").toUpperCase() + " ", skin);
		playEliminationHighScoreButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {

				// Cancelling the change event keeps the button from switching into its checked
				// state.
				event.cancel();
				soundButtonPress.play();

				// The touch controller is added here and removed again by showMainMenu.
				// loadingGame stays true until settleCircles finishes, so physics is paused
				// meanwhile.
				gameState = GameState.GAME_ELIMINATION_HIGH_SCORE;
				hideMainMenu();
				inputMultiplexer.addProcessor(touchController);

				loadingGame = true;

				// The dictionary is loaded at most once per run: only when no checker exists yet,
				// no load is under way and the platform has no spelling service. In every other
				// case the circles are set up straight away.
				if (spellChecker == null && !isLoadingDictionary && !requestHandler.hasSpellingService()) {

					MoveToAction mta = new MoveToAction();
					mta.setPosition(0, 0);
					mta.setDuration(0.5f);
					loadingDictionaryTableHolder.addAction(mta);

					// 360 * 60 = 21600 degrees over 30 s is 720 degrees a second, two turns per
					// second.
					RotateByAction ra = new RotateByAction();
					ra.setAmount(360 * 60);
					ra.setDuration(30.0f);
					loadingDictionaryImage.addAction(ra);

					isLoadingDictionary = true;

					// The dictionary is built on a worker thread so the spinner keeps animating.
					// spellChecker is assigned on the render thread once it is built.
					new Thread(new Runnable() {
						@Override
						public void run() {
							
							System.out.println("checking dictionary");
							// Without external storage the dictionary file cannot be placed where
							// a java.io.File can reach it, so the platform handler ends the app
							// with a message.
							if (!Gdx.files.isExternalStorageAvailable()) {
								
								requestHandler.killAppWithStorageMessage();
								
							}
							else {
								
								// When the libGDX handle reports the file as present but its
								// java.io.File does not, the dictionary cannot be opened by path,
								// and the thread stops with an Error.
								if (Gdx.files.external(getDictionaryFilename()).exists()
										&& !Gdx.files.external(getDictionaryFilename()).file().exists()) {
									throw new Error("Dictionary not found!  No SD card?");
								}
	
								// The dictionary constructor takes a java.io.File, so the bundled
								// copy is copied to external storage once and reused on later
								// runs. A failed copy is removed and reported as insufficient storage.
								if (!Gdx.files.external(getDictionaryFilename()).exists()) {
									System.out.println("copying dictionary...");
									try {
										Gdx.files.internal(getDictionaryFilename())
												.copyTo(Gdx.files.external(getDictionaryFilename()));
									} catch (GdxRuntimeException e) {
										
										Gdx.files.external(getDictionaryFilename()).delete();
										requestHandler.killAppWithStorageInsufficientMessage();
										return;
										
									}
									System.out.println("copy done");
								}
	
								System.out.println("has dictionary");
	
								// dictionary is assigned exactly once and the catch always throws,
								// so it stays effectively final and can be captured by the
								// runnable below; adding another assignment would stop it
								// compiling.
								SpellDictionaryHashMap dictionary;
								try {
									dictionary = new SpellDictionaryHashMap(
											Gdx.files.external(getDictionaryFilename()).file());
								} catch (IOException e) {
									e.printStackTrace();
									throw new Error("Dictionary not found!  No SD card?");
								}
								System.out.println("dictionary built");
								// The game and its actors are touched on the render thread only.
								Gdx.app.postRunnable(new Runnable() {
									@Override
									public void run() {
										// The checker is created here, not on the worker thread,
										// so spellChecker is only ever written on the render
										// thread. The loading panel slides down to y = -2000,
										// below the screen, before settling begins.
										spellChecker = new SpellChecker(dictionary);
										isLoadingDictionary = false;
	
										MoveToAction mta = new MoveToAction();
										mta.setPosition(0, -2000);
										mta.setDuration(0.5f);
										loadingDictionaryTableHolder.addAction(mta);
	
										settleCircles();
									}
								});
							}
						}
					}).start();

				}
				else {
					// Reached when a checker already exists, a load is already running, or the
					// spelling service will check words.
					settleCircles();
				}

			}
		});

		// The three lower buttons pass straight to the platform handler or quit; only play changes
		// game state.
		viewLeaderboardsButton = new TextButton(" " + bundle.get("BUTTON_LEADERBOARDS").toUpperCase() + " ", skin);
		viewLeaderboardsButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				requestHandler.viewLeaderboards();
				event.cancel();
				soundButtonPress.play();
			}
		});

		viewAchievementsButton = new TextButton(" " + bundle.get("BUTTON_ACHIEVEMENTS").toUpperCase() + " ", skin);
		viewAchievementsButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				requestHandler.viewAchievements();
				event.cancel();
				soundButtonPress.play();
			}
		});

		quitButton = new TextButton(" " + bundle.get("BUTTON_QUIT").toUpperCase() + " ", skin);
		quitButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {

				event.cancel();
				soundButtonPress.play();
				Gdx.app.exit();

			}
		});

		mainMenuTable.add(gameTitleLabelHolder).fillX().expandX();
		mainMenuTable.row();
		mainMenuTable.add(playEliminationHighScoreButton).height(100).fillX().expandX().spaceTop(40).spaceBottom(40);
		mainMenuTable.row();
		mainMenuTable.add(viewLeaderboardsButton).fillX().expandX().spaceTop(10);
		mainMenuTable.row();
		mainMenuTable.add(viewAchievementsButton).fillX().expandX().spaceTop(10);
		mainMenuTable.row();
		mainMenuTable.add(quitButton).fillX().expandX().spaceTop(10);

		Table mainMenuBestWordHeaderLabelTable = new Table();
		mainMenuBestWordHeaderLabelTable.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.9f)));
		Label mainMenuBestWordHeaderLabel = new Label(" " + bundle.get("LABEL_BEST").toUpperCase() + " ", skin, "subtitle");
		mainMenuBestWordHeaderLabelTable.add(mainMenuBestWordHeaderLabel);

		Table mainMenuBestWordLabelTable = new Table();
		mainMenuBestWordLabelTable.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.9f)));
		// " - " is shown until a best word has been saved; the highest score falls back to 0.
		String bestWord = preferences.getString(PREFERENCES_KEY_BEST_WORD, " - ");
		mainMenuBestWordLabel = new Label(bestWord, skin, "subtitle");
		mainMenuBestWordLabelTable.add(mainMenuBestWordLabel);

		Table mainMenuHighestScoreHeaderLabelTable = new Table();
		mainMenuHighestScoreHeaderLabelTable.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.9f)));
		Label mainMenuHighestScoreHeaderLabel = new Label(" " + bundle.get("LABEL_HIGHEST").toUpperCase() + " ", skin, "subtitle");
		mainMenuHighestScoreHeaderLabelTable.add(mainMenuHighestScoreHeaderLabel);

		Table mainMenuHighestScoreLabelTable = new Table();
		mainMenuHighestScoreLabelTable.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.9f)));
		int highestScore = preferences.getInteger(PREFERENCES_KEY_HIGHEST_SCORE, 0);
		mainMenuHighestScoreLabel = new Label(" " + highestScore + " ", skin, "subtitle");
		mainMenuHighestScoreLabelTable.add(mainMenuHighestScoreLabel);

		// These two blank cells form the middle column between the best-word and highest-score
		// columns and share their dark background.
		Table spaceA = new Table();
		Label spaceALabel = new Label(" ", skin);
		spaceA.add(spaceALabel);
		spaceA.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.9f)));

		Table spaceB = new Table();
		Label spaceBLabel = new Label(" ", skin);
		spaceB.add(spaceBLabel);
		spaceB.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.9f)));

		// The best word and highest score sit at the bottom of the screen, below the menu buttons.
		mainMenuInfoTable.bottom().padBottom(40);
		mainMenuInfoTable.add(mainMenuBestWordHeaderLabelTable).fillX().expandX();
		mainMenuInfoTable.add(spaceA).fillX();
		mainMenuInfoTable.add(mainMenuHighestScoreHeaderLabelTable).fillX().expandX();
		mainMenuInfoTable.row();
		mainMenuInfoTable.add(mainMenuBestWordLabelTable).fillX().expandX();
		mainMenuInfoTable.add(spaceB).fillX();
		mainMenuInfoTable.add(mainMenuHighestScoreLabelTable).fillX().expandX();

	}

	/**
	 * Shows the settling panel and spins its icon at the same 720 degrees a second as the
	 * dictionary spinner (360 * 30 over 15 s). After a 3 s delay the timer task rebuilds the
	 * circles and queues the settling steps. libGDX Timer tasks run on the main loop thread, so
	 * the world is touched only from the render thread.
	 */
	private void settleCircles() {
		MoveToAction mta = new MoveToAction();
		mta.setPosition(0, 0);
		mta.setDuration(0.5f);
		settlingCirclesTableHolder.addAction(mta);

		RotateByAction ra = new RotateByAction();
		ra.setAmount(360 * 30);
		ra.setDuration(15.0f);
		droppingCirclesImage.addAction(ra);

		Timer timer = new Timer();
		timer.scheduleTask(new Timer.Task() {
			
			@Override
			public void run() {
				
				buildGameCircles();
				// The 1000 posted steps of 1/60 s each simulate about 16.7 seconds, letting the
				// new circles fall and pile up on the render thread before the board fades in.
				for (int i = 0; i < 1000; i++) {
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							world.step(BOX_STEP, BOX_VELOCITY_ITERATIONS, BOX_POSITION_ITERATIONS);
						}
					});
				}
				
				MoveToAction mta = new MoveToAction();
				mta.setPosition(0, -2000);
				mta.setDuration(0.5f);
				settlingCirclesTableHolder.addAction(mta);
				
				// Clearing loadingGame lets updatePhysics step again. Resetting timeShowingGame
				// restarts the fade-in, which keeps the circles invisible for another 3 s.
				loadingGame = false;
				timeShowingGame = 0;
				
			}
		}, 3.0f);
	}

	/**
	 * Slides both menu tables back to y = 0 and removes the touch controller, so touches stop
	 * reaching the circles while the menu is up.
	 */
	private void showMainMenu() {

		soundWordCorrect.play();

		MoveToAction mta = new MoveToAction();
		mta.setPosition(0, 0);
		mta.setDuration(0.5f);
		mainMenuTable.addAction(mta);

		MoveToAction mta2 = new MoveToAction();
		mta2.setPosition(0, 0);
		mta2.setDuration(0.5f);
		mainMenuInfoTable.addAction(mta2);

		inputMultiplexer.removeProcessor(touchController);
	}

	/**
	 * Moves the menu off-screen only; the play listener adds the touch controller itself.
	 */
	private void hideMainMenu() {

		MoveToAction mta = new MoveToAction();
		mta.setPosition(0, 2000);
		mta.setDuration(0.5f);
		mainMenuTable.addAction(mta);

		MoveToAction mta2 = new MoveToAction();
		mta2.setPosition(0, 2000);
		mta2.setDuration(0.5f);
		mainMenuInfoTable.addAction(mta2);
	}

	/**
	 * Kept so renderGame can tell wall contacts from circle-to-circle contacts.
	 */
	private Fixture bottom = null;
	private Fixture right = null;
	private Fixture left = null;

	/**
	 * setAsBox takes half-extents, so the floor is 2160 wide and 20 tall, centred at y = -6, with
	 * its top face at y = 4. The right wall is centred at x = 546 with half-width 10, so its inner
	 * face is at x = 536, and the left wall's inner face is at x = 4. Each wall is 3840 tall,
	 * centred at y = 10. A BodyDef defaults to a static body, and density 0 suits static fixtures.
	 */
	private void buildGameFrame() {
		// bottom
		{
			BodyDef groundBodyDef = new BodyDef();
			groundBodyDef.position.set(new Vector2(0, -6));
			Body groundBody = world.createBody(groundBodyDef);
			PolygonShape groundBox = new PolygonShape();
			groundBox.setAsBox(2 * camera.viewportWidth, 10);
			bottom = groundBody.createFixture(groundBox, 0.0f);
		}
		// right side
		{
			BodyDef edgeBodyDef = new BodyDef();
			edgeBodyDef.position.set(new Vector2(camera.viewportWidth + 6, 10));
			Body edgeBody = world.createBody(edgeBodyDef);
			PolygonShape edgeBox = new PolygonShape();
			edgeBox.setAsBox(10, 2 * camera.viewportHeight);
			right = edgeBody.createFixture(edgeBox, 0.0f);
		}
		// left side
		{
			BodyDef edge2BodyDef = new BodyDef();
			edge2BodyDef.position.set(new Vector2(-6, 10));
			Body edge2Body = world.createBody(edge2BodyDef);
			PolygonShape edge2Box = new PolygonShape();
			edge2Box.setAsBox(10, 2 * camera.viewportHeight);
			left = edge2Body.createFixture(edge2Box, 0.0f);
		}
	}

	/**
	 * Every dynamic body from an earlier game is destroyed first; the static walls are left in
	 * place.
	 */
	private void buildGameCircles() {

		currentBestWordFound = "";

		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);

		for (Body body : bodies) {
			if (body.getType() == BodyDef.BodyType.DynamicBody) {
				world.destroyBody(body);
			}
		}

		// Circle i starts at x = 4i, y = 1040 + 16i, for example (0, 1040) for i = 0 and (400,
		// 2640) for i = 100. Only indices up to 140 (x = 560) start inside the horizontal bound
		// that updatePhysics enforces, so circles spawned further right are removed once that
		// check runs.
		for (int i = 0; i < 400; i++) {
			BodyDef bodyDef = new BodyDef();
			bodyDef.type = BodyType.DynamicBody;
			bodyDef.position.set(i * 4, 80 + camera.viewportHeight + (i * 16));
			Body body = world.createBody(bodyDef);
			body.setAwake(true);

			LetterCircle letterCircle = new LetterCircle();
			letterCircle.letter = CharacterGenerator.getRandomCharacter();
			// The ID, not the letter, identifies a circle in neighbour lists, the stack and
			// lastLetterHighlightedIndex.
			letterCircle.uniqueID = letterCirclesIDGenerator.getNext();
			body.setUserData(letterCircle);

			CircleShape dynamicCircle = new CircleShape();

			// Values below 0.40 are drawn again, so mult lies in [0.40, 1) and radii lie between
			// 20 and 50, which spans all three font sizes.
			float mult = new SecureRandom().nextFloat();
			while (mult < 0.40f) {
				mult = new SecureRandom().nextFloat();
			}
			dynamicCircle.setRadius(50.0f * mult);

			FixtureDef fixtureDef = new FixtureDef();
			fixtureDef.shape = dynamicCircle;
			fixtureDef.density = 20.2f;
			// Zero friction and zero restitution let circles slide past each other and land
			// without bouncing.
			fixtureDef.friction = 0.0f;
			fixtureDef.restitution = 0.0f;
			body.createFixture(fixtureDef);
		}
	}

	/**
	 * Each style copies the skin's default ButtonStyle and uses one image for both up and down, so
	 * a pressed icon looks the same as a released one. The four listeners are shared by the top
	 * and bottom rows, so both rows behave identically.
	 */
	private void buildButtonDefinitions() {

		styleDecline = new ImageButtonStyle(skin.get(ButtonStyle.class));
		Texture iconDecline = new Texture(Gdx.files.internal("button_decline.png"));
		iconDecline.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		styleDecline.imageUp = new TextureRegionDrawable(new TextureRegion(iconDecline));
		styleDecline.imageDown = styleDecline.imageUp;

		styleAccept = new ImageButtonStyle(skin.get(ButtonStyle.class));
		Texture iconAccept = new Texture(Gdx.files.internal("button_accept.png"));
		iconAccept.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		styleAccept.imageUp = new TextureRegionDrawable(new TextureRegion(iconAccept));
		styleAccept.imageDown = styleAccept.imageUp;

		styleBack = new ImageButtonStyle(skin.get(ButtonStyle.class));
		Texture iconBack = new Texture(Gdx.files.internal("button_back.png"));
		iconBack.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		styleBack.imageUp = new TextureRegionDrawable(new TextureRegion(iconBack));
		styleBack.imageDown = styleBack.imageUp;

		styleBackHighlight = new ImageButtonStyle(skin.get(ButtonStyle.class));
		Texture iconBackHighlight = new Texture(Gdx.files.internal("button_back_highlight.png"));
		iconBackHighlight.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		styleBackHighlight.imageUp = new TextureRegionDrawable(new TextureRegion(iconBackHighlight));
		styleBackHighlight.imageDown = styleBackHighlight.imageUp;

		styleSwap = new ImageButtonStyle(skin.get(ButtonStyle.class));
		Texture iconSwap = new Texture(Gdx.files.internal("button_swap.png"));
		iconSwap.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		styleSwap.imageUp = new TextureRegionDrawable(new TextureRegion(iconSwap));
		styleSwap.imageDown = styleSwap.imageUp;

		swapListener = new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				event.cancel();
				swapCurrentLetters();
			}

		};

		acceptListener = new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				acceptHighlightedWord();
				event.cancel();
			}

		};

		declineListener = new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				declineHighlightedWord();
				event.cancel();
				soundButtonPress.play();
			}

		};

		// Opening the pause panel also drops any word being built, because showPauseMenu declines
		// it.
		pauseButtonListener = new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {

				showPauseMenu();
				System.out.println("showing pause");
				event.cancel();
				soundButtonPress.play();
			}

		};

	}
	
	@Override
	public void dispose() {
		
		if (soundButtonPress != null) soundButtonPress.dispose();
		if (soundLetterSelect != null) soundLetterSelect.dispose();
		if (soundLetterDeselect != null) soundLetterDeselect.dispose();
		if (soundWordCorrect != null) soundWordCorrect.dispose();
		if (soundWordIncorrect != null) soundWordIncorrect.dispose();
		if (soundSwap != null) soundSwap.dispose();
		if (batch != null) batch.dispose();
		if (shapeRenderer != null) shapeRenderer.dispose();
		if (uiStageTop != null) uiStageTop.dispose();
		if (uiStageBottom != null) uiStageBottom.dispose();
		if (mainMenuStage != null) mainMenuStage.dispose();
		if (loadingMenuStage != null) loadingMenuStage.dispose();
		if (pauseMenuStage != null) pauseMenuStage.dispose();
		if (circlesFontSmall != null) circlesFontSmall.dispose();
		if (circlesFontMedium != null) circlesFontMedium.dispose();
		if (circlesFontLarge != null) circlesFontLarge.dispose();
		if (skin != null) skin.dispose();
		world.dispose();
		
	}
	
	@Override
	public void render() {
		
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		renderGame();
		renderMainMenu();
		renderLoadingMenu();
		renderPauseMenu();
		updatePhysics();
	}
	
	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		viewport.update(width, height);
	}

	@Override
	public void pause() {
		
	}
	
	@Override
	public void resume() {
		
	}
	
	/**
	 * This flag also stops updatePhysics from reopening the panel on every frame once the circles
	 * have run out.
	 */
	public boolean showingPauseMenu = false;
	/**
	 * Any word in progress is declined first, so no letters stay highlighted behind the panel. The
	 * panel slides in over 0.2 s, faster than the main menu's 0.5 s.
	 */
	public void showPauseMenu() {

		showingPauseMenu = true;
		declineHighlightedWord();
		MoveToAction mta = new MoveToAction();
		mta.setPosition(0, 0);
		mta.setDuration(0.2f);
		pauseMenuTableHolder.addAction(mta);

	}

	private void hidePauseMenu() {

		showingPauseMenu = false;

		MoveToAction mta = new MoveToAction();
		mta.setPosition(0, 2000);
		mta.setDuration(0.2f);
		pauseMenuTableHolder.addAction(mta);

	}

	/**
	 * Needs exactly two selected letters and at least one swap left; otherwise nothing changes and
	 * no swap is used. The two bodies are found by scanning for highlighted circles, their letters
	 * are exchanged, and the selection is then declined so the player starts a fresh word.
	 */
	private void swapCurrentLetters() {

		if (currentWordCircles.size() != 2) return;
		if (availableSwaps <= 0) return;
		
		availableSwaps--;
		bottomSwapCountLabel.setText(availableSwaps + "");
		topSwapCountLabel.setText(availableSwaps + "");

		Body bodyA = null;
		Body bodyB = null;

		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);

		for (Body body : bodies) {

			LetterCircle letterCircle = (LetterCircle) body.getUserData();

			if (letterCircle != null && letterCircle.highlighted) {

				if (bodyA == null) {

					bodyA = body;

				} else {

					bodyB = body;

				}

			}

		}

		String a = ((LetterCircle) bodyA.getUserData()).letter;

		String b = ((LetterCircle) bodyB.getUserData()).letter;

		((LetterCircle) bodyA.getUserData()).letter = b;
		((LetterCircle) bodyB.getUserData()).letter = a;

		declineHighlightedWord();
		soundSwap.play();
	}

	/**
	 * Nothing moves while a word is being built or the board is loading. After each step, bodies
	 * more than 20 units beyond the left, right or bottom screen edges are destroyed; there is no
	 * upper bound, so circles still falling from above are kept. The walls pass the check: the
	 * floor centre is at y = -6, the left wall at x = -6 and the right wall at x = 546, all inside
	 * the allowance.
	 */
	private void updatePhysics() {

		if (isHighlighting || loadingGame)
			return;

		world.step(BOX_STEP, BOX_VELOCITY_ITERATIONS, BOX_POSITION_ITERATIONS);

		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);

		float allowance = 20.0f;
		int wordCirclesCount = 0;
		for (Body body : bodies) {
			
			if (body.getUserData() instanceof LetterCircle) {
				
				// Circles are counted before the bounds check, so a circle destroyed in this pass
				// still counts for this frame.
				wordCirclesCount++;
				
			}
			
			if (body.getPosition().x < 0 - allowance || body.getPosition().x > camera.viewportWidth + allowance
					|| body.getPosition().y < 0 - allowance) {
				world.destroyBody(body);
			}
			
		}
		
		// With one circle or none left, the game ends by opening the finished panel.
		if (wordCirclesCount <= 1 && !showingPauseMenu && gameState == GameState.GAME_ELIMINATION_HIGH_SCORE) {
			showPauseMenu();
		}

		// With ten or fewer circles left, a sideways pull of 2 is added to gravity; above that the
		// original vector is restored.
		if (wordCirclesCount <= 10) {

			world.setGravity(new Vector2(2f, gravity.y));

		} else {

			world.setGravity(gravity);

		}

	}

	/**
	 * Seconds since the board was last set up; it drives the circles' fade-in.
	 */
	private float timeShowingGame = 0.0f;
	public boolean loadingGame = false;

	/**
	 * Linear interpolation from start toward end, reaching step/steps of the way. For start 0.586,
	 * end 1, 6 steps and step 3: difference 0.414, section 0.069, increment 0.207, result about
	 * 0.793. Callers pass steps from 0 to steps - 1, so the end value itself is never returned.
	 */
	private static float colorChannelTween(float start, float end, int steps, int step) {

		float difference = Math.abs(start - end);
		float section = difference / steps;
		float increment = section * step;
		return start > end ? start - increment : start + increment; 
		
	}
	
	/**
	 * Alpha blending is enabled so the fade-in alpha and the halo rings blend with the background.
	 */
	private void renderGame() {

		Gdx.gl.glClearColor(BACKGROUND_COLOR_R, BACKGROUND_COLOR_G, BACKGROUND_COLOR_B, 1.0f);

		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		timeShowingRightOrWrong += Gdx.graphics.getDeltaTime();
		timeShowingGame += Gdx.graphics.getDeltaTime();
		
		shapeRenderer.begin(ShapeType.Filled);

		// Circles stay invisible for the first 3 s and then fade in at 0.3 per second: at 4 s
		// alpha is 0.3, and it reaches 1 at about 6.33 s.
		float offsetTimeShowingGame = timeShowingGame - 3.0f;
		if (offsetTimeShowingGame < 0.0f) offsetTimeShowingGame = 0.0f;
		float fadeInAlpha = 0.3f * offsetTimeShowingGame > 1.0f ? 1.0f : 0.3f * offsetTimeShowingGame;
		
		shapeRenderer.setColor(0.796875f, 0.46875f, 0.2265625f, fadeInAlpha);

		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);
		for (Body body : bodies) {
			LetterCircle lc = (LetterCircle) body.getUserData();
			// An unselected circle is drawn as six rings shrinking by 0.5 from radius r + 2 to r -
			// 0.5, tinted from the background toward white, then a white disc of radius r - 1 on
			// top, which leaves a soft halo.
			if (lc != null && !lc.highlighted) {
				
				int steps = 6;
				float startRadius = 2.0f;
				
				for (int i = 0; i < steps; i++) {
					
					shapeRenderer.setColor(colorChannelTween(0.0f, 1.0f, steps, i), colorChannelTween(BACKGROUND_COLOR_G, 1.0f, steps, i), colorChannelTween(BACKGROUND_COLOR_B, 1.0f, steps, i), fadeInAlpha);
					shapeRenderer.circle(body.getPosition().x, body.getPosition().y, body.getFixtureList().get(0).getShape().getRadius() + startRadius);
					startRadius -= 0.5f;
					
				}

				shapeRenderer.setColor(CIRCLE_COLOR_R, CIRCLE_COLOR_G, CIRCLE_COLOR_B, fadeInAlpha);
				shapeRenderer.circle(body.getPosition().x, body.getPosition().y, body.getFixtureList().get(0).getShape().getRadius() + startRadius);
					
			}
			else {
				
				// Highlighted circles, and any body without a letter, get three rings at r + 1, r
				// and r - 1 tinted toward the highlight colour, then a solid disc of radius r - 2.
				int steps = 3;
				float startRadius = 1.0f;
				
				for (int i = 0; i < steps; i++) {
					
					shapeRenderer.setColor(colorChannelTween(0.0f, CIRCLE_COLOR_HIGHLIGHTED_R, steps, i), colorChannelTween(BACKGROUND_COLOR_G, CIRCLE_COLOR_HIGHLIGHTED_G, steps, i), colorChannelTween(BACKGROUND_COLOR_B, CIRCLE_COLOR_HIGHLIGHTED_B, steps, i), fadeInAlpha);
					shapeRenderer.circle(body.getPosition().x, body.getPosition().y, body.getFixtureList().get(0).getShape().getRadius() + startRadius);
					startRadius -= 1.0f;
					
				}
				
				shapeRenderer.setColor(CIRCLE_COLOR_HIGHLIGHTED_R, CIRCLE_COLOR_HIGHLIGHTED_G, CIRCLE_COLOR_HIGHLIGHTED_B, fadeInAlpha);
				shapeRenderer.circle(body.getPosition().x, body.getPosition().y, body.getFixtureList().get(0).getShape().getRadius() + startRadius);
				
			}
		}

		// A dot is drawn at each touching contact point between two non-wall bodies: a larger
		// half-alpha ring of radius 12 under a radius-10 dot. Both are in the highlight colour
		// only when both circles are selected, which marks the links of the chosen chain. Contact
		// points exactly at the world origin are treated as empty and skipped.
		Array<Contact> contactList = world.getContactList();
		for (Contact contact : contactList) {
			if (contact.getFixtureA() != bottom && contact.getFixtureB() != bottom && contact.getFixtureA() != right
					&& contact.getFixtureB() != right && contact.getFixtureA() != left
					&& contact.getFixtureB() != left) {
				for (Vector2 point : contact.getWorldManifold().getPoints()) {
					if (contact.isTouching() && (point.x != 0 || point.y != 0)) {

						LetterCircle letterCircleA = (LetterCircle) contact.getFixtureA().getBody().getUserData();
						LetterCircle letterCircleB = (LetterCircle) contact.getFixtureB().getBody().getUserData();

						if (letterCircleA != null && letterCircleB != null && letterCircleA.highlighted
								&& letterCircleB.highlighted) {
							shapeRenderer.setColor(CIRCLE_COLOR_HIGHLIGHTED_R, CIRCLE_COLOR_HIGHLIGHTED_G,
									CIRCLE_COLOR_HIGHLIGHTED_B, fadeInAlpha / 2);
						} else {
							shapeRenderer.setColor(CIRCLE_COLOR_R, CIRCLE_COLOR_G, CIRCLE_COLOR_B, fadeInAlpha / 2);
						}
						shapeRenderer.circle(point.x, point.y, 12);
						
						
						if (letterCircleA != null && letterCircleB != null && letterCircleA.highlighted
								&& letterCircleB.highlighted) {
							shapeRenderer.setColor(CIRCLE_COLOR_HIGHLIGHTED_R, CIRCLE_COLOR_HIGHLIGHTED_G,
									CIRCLE_COLOR_HIGHLIGHTED_B, fadeInAlpha);
						} else {
							shapeRenderer.setColor(CIRCLE_COLOR_BORDER_R, CIRCLE_COLOR_BORDER_G, CIRCLE_COLOR_BORDER_B,
									fadeInAlpha);
						}
						shapeRenderer.circle(point.x, point.y, 10);

					}
				}
			}
		}
		shapeRenderer.end();

		// Letters are drawn in black, centred on the circle using the measured glyph layout and
		// nudged by 2 units. The font size is chosen by radius.
		batch.begin();
		circlesFontSmall.setColor(0, 0, 0, fadeInAlpha);
		circlesFontMedium.setColor(0, 0, 0, fadeInAlpha);
		circlesFontLarge.setColor(0, 0, 0, fadeInAlpha);
		float textSpacingOffset = 2.0f;
		
		for (Body body : bodies) {
			LetterCircle lc = (LetterCircle) body.getUserData();
			if (lc != null) {
				if (body.getFixtureList().get(0).getShape().getRadius()<30) {
					GlyphLayout layout = new GlyphLayout(circlesFontSmall, lc.letter);
					circlesFontSmall.draw(batch, lc.letter, body.getPosition().x - layout.width / 2 + textSpacingOffset,
							body.getPosition().y + layout.height / 2 + textSpacingOffset);
				} else if (body.getFixtureList().get(0).getShape().getRadius()<40) {
					GlyphLayout layout = new GlyphLayout(circlesFontMedium, lc.letter);
					circlesFontMedium.draw(batch, lc.letter, body.getPosition().x - layout.width / 2 + textSpacingOffset,
							body.getPosition().y + layout.height / 2 + textSpacingOffset);
				} else {
					GlyphLayout layout = new GlyphLayout(circlesFontLarge, lc.letter);
					circlesFontLarge.draw(batch, lc.letter, body.getPosition().x - layout.width / 2 + textSpacingOffset,
							body.getPosition().y + layout.height / 2 + textSpacingOffset);
				}
			}
		}

		// A colour set on a font stays until it is changed, so the fonts are put back to white for
		// any later use.
		circlesFontSmall.setColor(1, 1, 1, fadeInAlpha);
		circlesFontMedium.setColor(1, 1, 1, fadeInAlpha);
		circlesFontLarge.setColor(1, 1, 1, fadeInAlpha);

		batch.end();

		// The word rows are drawn only while a word is being built or feedback is still showing.
		// When a new word starts after the feedback has ended, the row backgrounds go back to
		// plain black so the last verdict's tint does not carry over.
		if (isHighlighting || timeShowingRightOrWrong < TIME_TO_SHOW_RIGHT_OR_WRONG) {

			if (timeShowingRightOrWrong >= TIME_TO_SHOW_RIGHT_OR_WRONG) {
				topRowTableA.setBackground(skin.newDrawable("white", new Color(0, 0, 0, GAME_UI_ROW_A_OPACITY)));
				bottomRowTableA.setBackground(skin.newDrawable("white", new Color(0, 0, 0, GAME_UI_ROW_A_OPACITY)));

				topRowTableB.setBackground(skin.newDrawable("white", new Color(0, 0, 0, GAME_UI_ROW_B_OPACITY)));
				bottomRowTableB.setBackground(skin.newDrawable("white", new Color(0, 0, 0, GAME_UI_ROW_B_OPACITY)));
			}

			drawUIMenu();
		}
	}

	/**
	 * The tint channel (green for correct, red for wrong) rises with elapsed time, capped at 0.4
	 * from 0.4 s on. Alpha stays at the row's base opacity until 1.4 s and then falls linearly to
	 * zero at 1.7 s; at 1.55 s the factor is (0.3 - 0.15) / 0.3 = 0.5, so row A's alpha is 0.45.
	 */
	private void drawUIMenu() {

		if (timeShowingRightOrWrong < TIME_TO_SHOW_RIGHT_OR_WRONG) {
			if (gotLastWordCorrect) {
				float aRowBackgroundColorA = GAME_UI_ROW_A_OPACITY;
				if (timeShowingRightOrWrong > TIME_TO_SHOW_GREEN_OR_RED) {
					aRowBackgroundColorA *= (TIME_TO_SHOW_FADE_OUT
							- (timeShowingRightOrWrong - TIME_TO_SHOW_GREEN_OR_RED))
							/ TIME_TO_SHOW_FADE_OUT;
				}
				float aRowBackgroundColorG = (timeShowingRightOrWrong > 0.4f ? 0.4f : timeShowingRightOrWrong);
				topRowTableA.setBackground(
						skin.newDrawable("white", new Color(0, aRowBackgroundColorG, 0, aRowBackgroundColorA)));
				bottomRowTableA.setBackground(
						skin.newDrawable("white", new Color(0, aRowBackgroundColorG, 0, aRowBackgroundColorA)));

				float bRowBackgroundColorA = GAME_UI_ROW_B_OPACITY;
				if (timeShowingRightOrWrong > TIME_TO_SHOW_GREEN_OR_RED) {
					bRowBackgroundColorA *= (TIME_TO_SHOW_FADE_OUT
							- (timeShowingRightOrWrong - TIME_TO_SHOW_GREEN_OR_RED))
							/ TIME_TO_SHOW_FADE_OUT;
				}
				float bRowBackgroundColorG = (timeShowingRightOrWrong > 0.4f ? 0.4f : timeShowingRightOrWrong);
				topRowTableB.setBackground(
						skin.newDrawable("white", new Color(0, bRowBackgroundColorG, 0, bRowBackgroundColorA)));
				bottomRowTableB.setBackground(
						skin.newDrawable("white", new Color(0, bRowBackgroundColorG, 0, bRowBackgroundColorA)));

			} else {
				float aRowBackgroundColorA = GAME_UI_ROW_A_OPACITY;
				if (timeShowingRightOrWrong > TIME_TO_SHOW_GREEN_OR_RED) {
					aRowBackgroundColorA *= (TIME_TO_SHOW_FADE_OUT
							- (timeShowingRightOrWrong - TIME_TO_SHOW_GREEN_OR_RED))
							/ TIME_TO_SHOW_FADE_OUT;
				}
				float aRowBackgroundColorR = (timeShowingRightOrWrong > 0.4f ? 0.4f : timeShowingRightOrWrong);
				topRowTableA
						.setBackground(skin.newDrawable("white", new Color(aRowBackgroundColorR, 0, 0, aRowBackgroundColorA)));
				bottomRowTableA
						.setBackground(skin.newDrawable("white", new Color(aRowBackgroundColorR, 0, 0, aRowBackgroundColorA)));

				float bRowBackgroundColorA = GAME_UI_ROW_B_OPACITY;
				if (timeShowingRightOrWrong > TIME_TO_SHOW_GREEN_OR_RED) {
					bRowBackgroundColorA *= (TIME_TO_SHOW_FADE_OUT
							- (timeShowingRightOrWrong - TIME_TO_SHOW_GREEN_OR_RED))
							/ TIME_TO_SHOW_FADE_OUT;
				}
				float bRowBackgroundColorR = (timeShowingRightOrWrong > 0.4f ? 0.4f : timeShowingRightOrWrong);
				topRowTableB
						.setBackground(skin.newDrawable("white", new Color(bRowBackgroundColorR, 0, 0, bRowBackgroundColorA)));
				bottomRowTableB
						.setBackground(skin.newDrawable("white", new Color(bRowBackgroundColorR, 0, 0, bRowBackgroundColorA)));
			}
		}

		// Both stages are always drawn; tryTouchAt hides one by setting its holder's alpha to 0.
		// The act delta is capped at 1/30 s so one long frame cannot jump an action far ahead.
		uiStageTop.draw();
		uiStageBottom.draw();
		uiStageTop.act(Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f));
		uiStageBottom.act(Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f));
	}

	/**
	 * Menus are drawn every frame whether shown or not; they are hidden by moving their tables
	 * off-screen, not by skipping the draw.
	 */
	private void renderMainMenu() {

		mainMenuStage.draw();
		mainMenuStage.act(Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f));
	}

	private void renderLoadingMenu() {
		loadingMenuStage.draw();
		loadingMenuStage.act(Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f));
	}

	private void renderPauseMenu() {
		pauseMenuStage.draw();
		pauseMenuStage.act(Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f));
	}
	
	/**
	 * A single 1x1 white texture, tinted through newDrawable, supplies every solid background in
	 * the game. Styles are registered as default, subtitle and headline, and a Label built without
	 * a style name takes the default label style.
	 */
	private void buildSkin() {

		skin = new Skin();
		
		Pixmap pixmap = new Pixmap(1, 1, Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		skin.add("white", new Texture(pixmap));
		
		BitmapFont font = new BitmapFont(Gdx.files.internal("roboto40w.fnt"));
		font.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		BitmapFont headlineFont = new BitmapFont(Gdx.files.internal("roboto60bw.fnt"));
		headlineFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		BitmapFont subtitleFont = new BitmapFont(Gdx.files.internal("roboto35bw.fnt"));
		subtitleFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);

        skin.add("default", font);
        skin.add("headlineFont", headlineFont);
        skin.add("subtitleFont", subtitleFont);

		ButtonStyle buttonStyle = new ButtonStyle();
		skin.add("default", buttonStyle);

		TextButtonStyle textButtonStyle = new TextButtonStyle();
		textButtonStyle.up = skin.newDrawable("white", new Color(0, 0, 0, 0.9f));
		textButtonStyle.down = skin.newDrawable("white", new Color(0.2f, 0.2f, 0.2f, 1));
		textButtonStyle.checked = skin.newDrawable("white", new Color(0, 0, 0, 0.9f));
		textButtonStyle.over = skin.newDrawable("white", new Color(0, 0, 0, 0.9f));
		textButtonStyle.font = skin.getFont("default");
		textButtonStyle.disabled = skin.newDrawable("white", new Color(0, 0, 0, 0.1f));
		textButtonStyle.disabledFontColor = Color.GRAY;
		textButtonStyle.fontColor = Color.WHITE;
		skin.add("default", textButtonStyle);

		TextFieldStyle textFieldStyle = new TextFieldStyle();
		textFieldStyle.font = skin.getFont("default");
		textFieldStyle.fontColor = Color.WHITE;
		skin.add("default", textFieldStyle);

		Label.LabelStyle labelStyle = new Label.LabelStyle();
		labelStyle.font = skin.getFont("default");
		labelStyle.background = skin.newDrawable("white", new Color(0, 0, 0, 0.0f));
		skin.add("default", labelStyle);
		
		Label.LabelStyle labelStyleSub = new Label.LabelStyle();
		labelStyleSub.font = skin.getFont("subtitleFont");
		labelStyleSub.background = skin.newDrawable("white", new Color(0, 0, 0, 0.0f));
		labelStyleSub.fontColor = Color.WHITE;
		skin.add("subtitle", labelStyleSub);
		
		Label.LabelStyle labelStyleHeadline = new Label.LabelStyle();
		labelStyleHeadline.font = skin.getFont("headlineFont");
		labelStyleHeadline.fontColor = Color.WHITE;
		skin.add("headline", labelStyleHeadline);

		ImageButtonStyle imageButtonStyle = new ImageButtonStyle();
		skin.add("default", imageButtonStyle);
		
	}

	/**
	 * Replaces the stage from create; it is not added to the input multiplexer here. tryTouchAt
	 * puts it at the front only when this row is the visible one. Row A holds decline, the word
	 * and accept, with the word column fixed at 360 units; row B holds back, swap and the score,
	 * and row A sits above row B at the top of the screen.
	 */
	private void buildWordChoiceUIMenuTop() {

		uiStageTop.dispose();
		uiStageTop = new Stage();
		uiStageTop.setViewport(viewport);

		topRowTableHolder = new Table();
		topRowTableHolder.setFillParent(true);
		uiStageTop.addActor(topRowTableHolder);

		topRowTableA = new Table();
		topRowTableA.columnDefaults(1).width(360);

		topDecline = new ImageButton(styleDecline);
		topAccept = new ImageButton(styleAccept);

		wordSelectedLabelTop = new Label("", skin);
		wordSelectedLabelTop.setAlignment(Align.center);

		topRowTableA.add(topDecline);
		topRowTableA.add(wordSelectedLabelTop).expand().center();
		topRowTableA.add(topAccept);
		topRowTableA.setBackground(skin.newDrawable("white", new Color(0, 0, 0, GAME_UI_ROW_A_OPACITY)));

		topRowTableB = new Table();

		// In a scene2d Stack later children are drawn on top, so the highlight button covers the
		// plain back button, and its alpha sets how much of it shows. Both carry the pause
		// listener.
		com.badlogic.gdx.scenes.scene2d.ui.Stack topBackStack = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
		topBack = new ImageButton(styleBack);
		topBackHighlight = new ImageButton(styleBackHighlight);
		topBackStack.add(topBack);
		topBackStack.add(topBackHighlight);

		// The count label sits under a swap icon in the same cell, so the remaining number shows
		// through the button.
		topSwapStack = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
		topSwap = new ImageButton(styleSwap);
		topSwapCountLabel = new Label(availableSwaps +"", skin, "subtitle");
		topSwapCountLabel.setAlignment(Align.center);
		topSwapStack.add(topSwapCountLabel);
		topSwapStack.add(topSwap);

		currentScoreLabelTop = new Label("0", skin, "headline");
		// The increment label starts fully transparent; a correct word makes it opaque, and the
		// count-up timer hides it again.
		scoreIncrementLabelTop = new Label("+0", skin, "subtitle");
		scoreIncrementLabelTop.setColor(scoreIncrementLabelTop.getColor().r, scoreIncrementLabelTop.getColor().g,
				scoreIncrementLabelTop.getColor().b, 0);
		topRowTableB.add(topBackStack);
		topRowTableB.add(topSwapStack).expand().left();
		topRowTableB.add(scoreIncrementLabelTop).padRight(15).expand().right();
		topRowTableB.add(currentScoreLabelTop).padRight(30);
		topRowTableB.setBackground(skin.newDrawable("white", new Color(0, 0, 0, GAME_UI_ROW_B_OPACITY)));

		topRowTableHolder.add(topRowTableA).fill();
		topRowTableHolder.row();
		topRowTableHolder.add(topRowTableB).fillX().expand().top();

		topSwap.addListener(swapListener);
		topAccept.addListener(acceptListener);
		topDecline.addListener(declineListener);
		topBack.addListener(pauseButtonListener);
		topBackHighlight.addListener(pauseButtonListener);
	}

	/**
	 * Builds the finished panel off-screen at y = 2000. Decline closes it and play continues.
	 * Accept submits the total, zeroes the score labels, returns to the main menu and restores the
	 * swaps; the circles are rebuilt on the next play.
	 */
	private void buildPauseMenu() {

		pauseMenuStage.dispose();
		pauseMenuStage = new Stage();
		pauseMenuStage.setViewport(viewport);
		inputMultiplexer.addProcessor(pauseMenuStage);

		pauseMenuTableHolder = new Table();
		pauseMenuStage.addActor(pauseMenuTableHolder);
		pauseMenuTableHolder.setFillParent(true);
		pauseMenuTableHolder.setPosition(0, 2000);

		Table innerPauseMenuTable = new Table();
		innerPauseMenuTable.setBackground(skin.newDrawable("white", new Color(0, 0, 0, .9f)));

		Label pauseMenuHeader = new Label(" "+bundle.get("LABEL_FINISHED").toUpperCase() + " ", skin, "headline");

		Label bestWordLabelHeader = new Label(" " + bundle.get("LABEL_BEST").toUpperCase() + " ", skin);

		Label scoreEarnedLabelHeader = new Label(" " + bundle.get("LABEL_TOTAL").toUpperCase() + " ", skin);

		bestWordLabel = new Label("", skin);

		scoreEarnedLabel = new Label(" 0 ", skin);

		ImageButton decline = new ImageButton(styleDecline);
		ImageButton accept = new ImageButton(styleAccept);

		decline.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {

				hidePauseMenu();
				event.cancel();
				soundButtonPress.play();
			}

		});
		accept.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {

				bestWordLabel.setText("");

				// The score is stored only as label text, with padding spaces, so it is trimmed
				// before parsing.
				requestHandler.submitScore(Integer.parseInt(scoreEarnedLabel.getText().toString().trim()));
				System.out.println("Submitting Score: " + Integer.parseInt(scoreEarnedLabel.getText().toString().trim()));
				scoreEarnedLabel.setText(" 0 ");
				currentScoreLabelTop.setText("0");
				currentScoreLabelBottom.setText("0");

				hidePauseMenu();

				showMainMenu();
				event.cancel();

				gameState = GameState.MAIN_MENU;
				availableSwaps = STARTING_SWAPS;
				bottomSwapCountLabel.setText(availableSwaps + "");
				topSwapCountLabel.setText(availableSwaps + "");

				soundButtonPress.play();
			}

		});

		innerPauseMenuTable.add(pauseMenuHeader).center().colspan(2);
		innerPauseMenuTable.row();
		innerPauseMenuTable.add(bestWordLabelHeader).left().width(200);
		innerPauseMenuTable.add(bestWordLabel).right();
		innerPauseMenuTable.row();
		innerPauseMenuTable.add(scoreEarnedLabelHeader).left().width(200);
		innerPauseMenuTable.add(scoreEarnedLabel).right();
		innerPauseMenuTable.row();
		innerPauseMenuTable.add(decline).left().width(200);
		innerPauseMenuTable.add(accept).right().width(200);

		pauseMenuTableHolder.add(innerPauseMenuTable);

	}

	/**
	 * Both panels start off-screen at y = 2000, and whichever is slid to 0 is visible. This stage
	 * is never added to the input multiplexer, so it only draws.
	 */
	private void buildLoadingMenus() {

		loadingMenuStage.dispose();
		loadingMenuStage = new Stage();
		loadingMenuStage.setViewport(viewport);
		
		loadingDictionaryTableHolder = new Table();
		loadingDictionaryTableHolder.setFillParent(true);
		loadingDictionaryTableHolder.setPosition(0, 2000);

		Table loadingDictionaryInnerTable = new Table();
		loadingDictionaryInnerTable.setBackground(skin.newDrawable("white", new Color(0, 0, 0, .9f)));

		Label loadingDictionaryLabel = new Label(bundle.get("LABEL_LOADING_DICTIONARY").toUpperCase(), skin);
		loadingDictionaryLabel.setAlignment(Align.center);

		loadingDictionaryImage = new Image();
		Texture iconCircle = new Texture(Gdx.files.internal("icon_circle.png"));
		iconCircle.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		loadingDictionaryImage.setDrawable(new TextureRegionDrawable(new TextureRegion(iconCircle)));

		float padAmount = 90.0f;
		
		loadingDictionaryInnerTable.add(loadingDictionaryLabel);
		loadingDictionaryInnerTable.row();
		loadingDictionaryInnerTable.add(loadingDictionaryImage).padLeft(padAmount).padBottom(padAmount+10);

		loadingDictionaryTableHolder.add(loadingDictionaryInnerTable).fillX().expandX();
		
		
		
		settlingCirclesTableHolder = new Table();
		settlingCirclesTableHolder.setFillParent(true);
		settlingCirclesTableHolder.setPosition(0, 2000);

		Table settlingCirclesInnerTable = new Table();
		settlingCirclesInnerTable.setBackground(skin.newDrawable("white", new Color(0, 0, 0, .9f)));

		Label settlingCirclesLabel = new Label(bundle.get("LABEL_LOADING_CIRCLES").toUpperCase(), skin);
		settlingCirclesLabel.setAlignment(Align.center);

		droppingCirclesImage = new Image();
		Texture iconCircle2 = new Texture(Gdx.files.internal("icon_circle.png"));
		iconCircle2.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		droppingCirclesImage.setDrawable(new TextureRegionDrawable(new TextureRegion(iconCircle2)));

		settlingCirclesInnerTable.add(settlingCirclesLabel);
		settlingCirclesInnerTable.row();
		settlingCirclesInnerTable.add(droppingCirclesImage).padLeft(padAmount).padBottom(padAmount+10);

		settlingCirclesTableHolder.add(settlingCirclesInnerTable).fillX().expandX();
		
		loadingMenuStage.addActor(loadingDictionaryTableHolder);
		loadingMenuStage.addActor(settlingCirclesTableHolder);
		
		
	}
	
	/**
	 * Mirrors the top row with the order reversed, score row above word row, anchored at the
	 * bottom, with a 370-unit word column. This stage, created in create, is not rebuilt here.
	 */
	private void buildWordChoiceUIMenuBottom() {

		bottomRowTableHolder = new Table();
		bottomRowTableHolder.setFillParent(true);
		uiStageBottom.addActor(bottomRowTableHolder);

		bottomRowTableA = new Table();
		bottomRowTableA.columnDefaults(1).width(370);

		bottomDecline = new ImageButton(styleDecline);
		bottomAccept = new ImageButton(styleAccept);
		
		bottomAccept.addListener(acceptListener);
		bottomDecline.addListener(declineListener);

		wordSelectedLabelBottom = new Label("", skin);
		wordSelectedLabelBottom.setAlignment(Align.center);

		bottomRowTableA.add(bottomDecline);
		bottomRowTableA.add(wordSelectedLabelBottom).expand().center();
		bottomRowTableA.add(bottomAccept);
		bottomRowTableA.setBackground(skin.newDrawable("white", new Color(0, 0, 0, GAME_UI_ROW_A_OPACITY)));

		bottomRowTableB = new Table();

		currentScoreLabelBottom = new Label("0", skin, "headline");
		scoreIncrementLabelBottom = new Label("+0", skin, "subtitle");
		scoreIncrementLabelBottom.setColor(scoreIncrementLabelBottom.getColor().r,
				scoreIncrementLabelBottom.getColor().g, scoreIncrementLabelBottom.getColor().b, 0);

		com.badlogic.gdx.scenes.scene2d.ui.Stack bottomBackStack = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
		bottomBack = new ImageButton(styleBack);
		bottomBackHighlight = new ImageButton(styleBackHighlight);
		bottomBackStack.add(bottomBack);
		bottomBackStack.add(bottomBackHighlight);

		bottomSwapStack = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
		bottomSwap = new ImageButton(styleSwap);
		bottomSwapCountLabel = new Label(availableSwaps + "", skin, "subtitle");
		bottomSwapCountLabel.setAlignment(Align.center);
		bottomSwapStack.add(bottomSwapCountLabel);
		bottomSwapStack.add(bottomSwap);

		bottomBack.addListener(pauseButtonListener);
		bottomBackHighlight.addListener(pauseButtonListener);
		bottomSwap.addListener(swapListener);

		bottomRowTableB.add(bottomBackStack);
		bottomRowTableB.add(bottomSwapStack).expand().left();
		bottomRowTableB.add(scoreIncrementLabelBottom).padRight(15).expand().right();
		bottomRowTableB.add(currentScoreLabelBottom).padRight(30);
		bottomRowTableB.setBackground(skin.newDrawable("white", new Color(0, 0, 0, GAME_UI_ROW_B_OPACITY)));

		bottomRowTableHolder.add(bottomRowTableB).fillX().expand().bottom();
		bottomRowTableHolder.row();
		bottomRowTableHolder.add(bottomRowTableA).fill();
	}

	/**
	 * Looks up both circles by uniqueID, then treats them as linked if either neighbour list names
	 * the other. If either circle no longer exists the result is false. If the two IDs are equal
	 * only aCircle is filled, so touching the same circle counts as not connected.
	 */
	private boolean isLettersConnected(Integer aIndex, Integer bIndex) {

		boolean connected = false;

		LetterCircle aCircle = null;
		LetterCircle bCircle = null;

		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);
		for (Body body : bodies) {

			LetterCircle lc = (LetterCircle) body.getUserData();
			if (lc != null) {

				if (lc.uniqueID == aIndex) {
					aCircle = lc;
				} else if (lc.uniqueID == bIndex) {
					bCircle = lc;
				}
			}

		}

		if (aCircle != null && bCircle != null) {

			if (aCircle.neighbors.contains(bIndex) || bCircle.neighbors.contains(aIndex)) {

				connected = true;

			}

		}

		return connected;
	}

	/**
	 * Handles the start of a touch. When the touched circle is the last selected letter, that
	 * letter is removed from the word.
	 */
	public void newTouchAt(final float x, final float y) {
		
		// While the spelling service checks an accepted word, its circles stay highlighted with the
		// selection already cleared; the gesture waits for the answer.
		if (isHighlighting && currentWordCircles.isEmpty()) {
			touchesValid = false;
			return;
		}

		Vector3 translatedTouch3 = camera.unproject(new Vector3(x, y, 0));
		
		final Vector2 translatedTouch = new Vector2(translatedTouch3.x, translatedTouch3.y);
		
		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);
		for (final Body body : bodies) {
			
			for (final Fixture fixture : body.getFixtureList()) {
				
				if (fixture.testPoint(translatedTouch)) {
					
					LetterCircle lc = (LetterCircle) body.getUserData();
					
					// touching the last selected letter again removes it from the word
					if (lc != null && lc.highlighted && lc.uniqueID == currentWordCircles.peek().uniqueID) {
						
						soundLetterDeselect.play();
						
						// Clearing touchesValid stops tryTouchAt from adding letters for the rest
						// of this gesture, so the letter just removed is not picked straight back
						// up; validateTouches restores it.
						touchesValid = false;
						
						lc.highlighted = false;
						
						// Drops the last character from both word labels, keeping them in step
						// with the popped stack.
						wordSelectedLabelTop.setText(wordSelectedLabelTop.getText().substring(0, wordSelectedLabelTop.getText().length-1));
						wordSelectedLabelBottom.setText(wordSelectedLabelBottom.getText().substring(0, wordSelectedLabelBottom.getText().length-1));
						
						currentWordCircles.pop();
						if (currentWordCircles.size() == 0) {
							// Removing the only letter abandons the word entirely, including the
							// input routing and highlight state.
							declineHighlightedWord();
							continue;
						}

						// The new top of the stack is the letter that the next chained circle must
						// touch.
						lastLetterHighlightedIndex = currentWordCircles.peek().uniqueID;
						
						
					}
						
				}
				
			}
			
		}
		
	}
	
	/**
	 * Cleared after a deselect or while a spelling answer is pending; validateTouches sets it
	 * again.
	 */
	private boolean touchesValid = true;
	public void validateTouches() {
		touchesValid = true;
	}
	
	/**
	 * Extends the word with the circle under the touch point. The first letter of a word is always
	 * accepted; a later one must be in contact with the previous letter and not already selected.
	 * Touching any circle sets isHighlighting, which freezes physics, even when the letter is
	 * refused.
	 */
	public void tryTouchAt(final float x, final float y) {
		// Even when no letter can be added, the swap button state is still refreshed so it matches
		// the current selection.
		if (!touchesValid || currentWordCircles.size() >= 12) {
			if (currentWordCircles.size() == 2 && availableSwaps > 0) {
				bottomSwapStack.setVisible(true);
				topSwapStack.setVisible(true);
				bottomSwap.setDisabled(false);
				topSwap.setDisabled(false);
			}
			else {
				bottomSwapStack.setVisible(false);
				topSwapStack.setVisible(false);
				bottomSwap.setDisabled(true);
				topSwap.setDisabled(true);
			}
			return;
		}
		
		Vector3 translatedTouch3 = camera.unproject(new Vector3(x, y, 0));
		
		final Vector2 translatedTouch = new Vector2(translatedTouch3.x, translatedTouch3.y);
		
		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);
		for (Body body : bodies) {
			for (Fixture fixture : body.getFixtureList()) {
				if (fixture.testPoint(translatedTouch)) {

					LetterCircle lc = (LetterCircle) body.getUserData();
					if (lc != null) {
                        
						isHighlighting = true;
						boolean updated = false;

						if (lastLetterHighlightedIndex == null) {
							
							wordSelectedLabelTop.setText(lc.letter);
							wordSelectedLabelBottom.setText(lc.letter);
							updated = true;
							
						} else if (isLettersConnected(lastLetterHighlightedIndex, lc.uniqueID)) {
							
							if (!lc.highlighted) {
							
								updated = true;
								wordSelectedLabelTop.setText(wordSelectedLabelTop.getText() + lc.letter);
								wordSelectedLabelBottom.setText(wordSelectedLabelBottom.getText() + lc.letter);
								
							}
							
						}

						if (updated) {
							
							lc.highlighted = true;
							lastLetterHighlightedIndex = lc.uniqueID;
							currentWordCircles.push(lc);
							soundLetterSelect.play();
							
							// show the word menu on the half of the screen away from the touched letter
							if (body.getWorldCenter().y > viewport.getWorldHeight() / 2) {
								clearGameUIProcessors();
								inputMultiplexer.addProcessor(0, uiStageBottom);
								topRowTableHolder.setColor(topRowTableHolder.getColor().r,
										topRowTableHolder.getColor().g, topRowTableHolder.getColor().b, 0f);

								bottomRowTableHolder.setColor(bottomRowTableHolder.getColor().r,
										bottomRowTableHolder.getColor().g, bottomRowTableHolder.getColor().b, 1f);

							} else {
								clearGameUIProcessors();
								inputMultiplexer.addProcessor(0, uiStageTop);
								topRowTableHolder.setColor(topRowTableHolder.getColor().r,
										topRowTableHolder.getColor().g, topRowTableHolder.getColor().b, 1f);
								bottomRowTableHolder.setColor(bottomRowTableHolder.getColor().r,
										bottomRowTableHolder.getColor().g, bottomRowTableHolder.getColor().b, 0f);
							}
							
						}
					}

				}

			}

		}
		
		// Swapping works on exactly two letters, so the button is shown and enabled only then and
		// only while swaps remain.
		if (currentWordCircles.size() == 2 && availableSwaps > 0) {
			bottomSwapStack.setVisible(true);
			topSwapStack.setVisible(true);
			bottomSwap.setDisabled(false);
			topSwap.setDisabled(false);
		}
		else {
			bottomSwapStack.setVisible(false);
			topSwapStack.setVisible(false);
			bottomSwap.setDisabled(true);
			topSwap.setDisabled(true);
		}
		
	}

	/**
	 * Neither word row receives input until tryTouchAt adds one back.
	 */
	private void clearGameUIProcessors() {

		inputMultiplexer.removeProcessor(uiStageBottom);
		inputMultiplexer.removeProcessor(uiStageTop);

	}

	public void releaseTouch() {
		
	}

	/**
	 * Alpha is 1 minus bodies over 130, clamped to [0, 1]: 65 bodies give 0.5 and 130 or more give
	 * 0. The count passed in includes the three walls.
	 */
	private void updateBackHighlightOpacity(int currentBodies) {
		System.out.println("currentbodies is " + currentBodies);
		float a = 1.0f - (float) currentBodies / APPROXIMATE_MAX_CIRCLES;

		if (a > 1.0f) {
			a = 1.0f;
		} else if (a < 0.0f) {
			a = 0.0f;
		}

		topBackHighlight.setColor(topBackHighlight.getColor().r, topBackHighlight.getColor().g,
				topBackHighlight.getColor().b, a);

		bottomBackHighlight.setColor(bottomBackHighlight.getColor().r, bottomBackHighlight.getColor().g,
				bottomBackHighlight.getColor().b, a);

	}

	/**
	 * Selection state is cleared first, and the body count is taken before any circles are
	 * destroyed. Without a spelling service the word is checked locally at once, the feedback
	 * timer restarts and the word rows lose input. With a service, the word is sent off and
	 * isHighlighting stays set, freezing physics until acceptSpellCheckResults runs with the
	 * answer.
	 */
	private void acceptHighlightedWord() {

		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);

		lastLetterHighlightedIndex = null;

		currentWordCircles.clear();
		
		updateBackHighlightOpacity(bodies.size);

		if (!requestHandler.hasSpellingService()) {
			isHighlighting = false;

			float frameRate = 1 / 60f;

			if (spellChecker.isCorrect(wordSelectedLabelTop.getText().toString())) {

				System.out.println("word correct");
				soundWordCorrect.play();
				
				requestHandler.tryWordForAchievements(wordSelectedLabelTop.getText().toString().trim());

				// A word replaces the best word only when it is strictly longer; the saved best is
				// rewritten only when it is longer than the stored one too.
				if (currentBestWordFound.length() < wordSelectedLabelTop.getText().toString().length()) {

					currentBestWordFound = wordSelectedLabelTop.getText().toString();

					bestWordLabel.setText(" " + currentBestWordFound.trim() + " ");

					if ((preferences.getString(PREFERENCES_KEY_BEST_WORD, "").length() < currentBestWordFound.length())) {

						preferences.putString(PREFERENCES_KEY_BEST_WORD, currentBestWordFound);
						preferences.flush();
						mainMenuBestWordLabel.setText(" " + currentBestWordFound + " ");

					}

				}

				gotLastWordCorrect = true;

				// bodies was filled before this loop, so destroying bodies does not change the
				// array being walked.
				for (Body body : bodies) {

					LetterCircle lc = (LetterCircle) body.getUserData();

					if (lc == null || !lc.highlighted)
						continue;

					world.destroyBody(body);

				}

				// The score grows with the cube of the word length: a 3-letter word earns 27 and a
				// 5-letter word 125.
				int scoreIncrement = (int) Math.pow(wordSelectedLabelTop.getText().toString().length(), 3);
				final int newScore = Integer.parseInt(scoreEarnedLabel.getText().toString().trim()) + scoreIncrement;
				scoreEarnedLabel.setText(newScore + " ");
				
				requestHandler.submitScore(Integer.parseInt(scoreEarnedLabel.getText().toString().trim()));

				// Without a default, getInteger returns 0 for a missing key, so the first correct
				// word always sets the highest score.
				if (preferences.getInteger(PREFERENCES_KEY_HIGHEST_SCORE) < newScore) {

					preferences.putInteger(PREFERENCES_KEY_HIGHEST_SCORE, newScore);
					preferences.flush();
					mainMenuHighestScoreLabel.setText(" " + newScore + " ");

				}

				// One sixtieth of the increment is added every 1/60 s, so the count-up takes about
				// one second; for 125 that is about 2.08 a tick.
				final float scoreIncrementPart = scoreIncrement * frameRate;
				final String scoreIncrementString = "+" + scoreIncrement;
				
				scoreIncrementLabelTop.setColor(scoreIncrementLabelTop.getColor().r, scoreIncrementLabelTop.getColor().g, scoreIncrementLabelTop.getColor().b, 1f);
				scoreIncrementLabelBottom.setColor(scoreIncrementLabelBottom.getColor().r, scoreIncrementLabelBottom.getColor().g, scoreIncrementLabelBottom.getColor().b, 1f);
				
				scoreIncrementLabelTop.setText(scoreIncrementString);
				scoreIncrementLabelBottom.setText(scoreIncrementString);

				// Each word gets its own Timer; clear() on it stops this count-up once it has
				// finished. Timer tasks run on the main loop thread, so label updates stay on the
				// render thread.
				Timer timer = new Timer();

				// counts the displayed score up to the new value over about a second
				timer.scheduleTask(new Timer.Task() {

					float currentScoreAddition = 0.0f;
					// The total before this word, so a count-up still running for an earlier word
					// does not lower the end value.
					float startingScore = newScore - scoreIncrement;

					@Override
					public void run() {

						currentScoreAddition += scoreIncrementPart;

						currentScoreLabelTop.setText((int)(startingScore + currentScoreAddition)+"");
						currentScoreLabelBottom.setText((int)(startingScore + currentScoreAddition)+"");

						// The float sum can pass the target slightly, so the label is finally set
						// to the exact total and the increment label is hidden.
						if (startingScore + currentScoreAddition >= (startingScore + scoreIncrement)) {

							currentScoreLabelTop.setText((int)(startingScore + scoreIncrement)+"");
							currentScoreLabelBottom.setText((int)(startingScore + scoreIncrement)+"");
							
							scoreIncrementLabelTop.setColor(scoreIncrementLabelTop.getColor().r, scoreIncrementLabelTop.getColor().g, scoreIncrementLabelTop.getColor().b, 0f);
							scoreIncrementLabelBottom.setColor(scoreIncrementLabelBottom.getColor().r, scoreIncrementLabelBottom.getColor().g, scoreIncrementLabelBottom.getColor().b, 0f);
							
							timer.clear();

						}

					}
				}, 0.0f, frameRate);

			} else {

				System.out.println("word wrong");

				soundWordIncorrect.play();

				gotLastWordCorrect = false;

				for (Body body : bodies) {

					LetterCircle lc = (LetterCircle) body.getUserData();

					if (lc == null || !lc.highlighted)
						continue;

					lc.highlighted = false;

				}

			}

			timeShowingRightOrWrong = 0.0f;

			clearGameUIProcessors();
		} else {
			
			requestHandler.isSpelledCorrectly(wordSelectedLabelTop.getText().toString());
			
		}

	}

	/**
	 * Applies the spelling service's verdict with the same scoring, best-word, removal and
	 * feedback steps as the local check. The selection stack and last-letter ID were already
	 * cleared when the word was sent, and the push handler clears isHighlighting before calling
	 * here. The word is read from the top label, which still holds it.
	 */
	private void acceptSpellCheckResults(boolean isCorrect) {
		
		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);

		float frameRate = 1 / 60f;

		if (isCorrect) {

			System.out.println("word correct");
			soundWordCorrect.play();
			
			requestHandler.tryWordForAchievements(wordSelectedLabelTop.getText().toString().trim());

			if (currentBestWordFound.length() < wordSelectedLabelTop.getText().toString().length()) {

				currentBestWordFound = wordSelectedLabelTop.getText().toString();

				bestWordLabel.setText(" " + currentBestWordFound.trim() + " ");

				if ((preferences.getString(PREFERENCES_KEY_BEST_WORD, "").length() < currentBestWordFound.length())) {

					preferences.putString(PREFERENCES_KEY_BEST_WORD, currentBestWordFound);
					preferences.flush();
					mainMenuBestWordLabel.setText(" " + currentBestWordFound + " ");

				}

			}

			gotLastWordCorrect = true;

			for (Body body : bodies) {

				LetterCircle lc = (LetterCircle) body.getUserData();

				if (lc == null || !lc.highlighted)
					continue;

				world.destroyBody(body);

			}

			int scoreIncrement = (int) Math.pow(wordSelectedLabelTop.getText().toString().length(), 3);
			final int newScore = Integer.parseInt(scoreEarnedLabel.getText().toString().trim()) + scoreIncrement;
			scoreEarnedLabel.setText(newScore + " ");
			
			requestHandler.submitScore(Integer.parseInt(scoreEarnedLabel.getText().toString().trim()));

			if (preferences.getInteger(PREFERENCES_KEY_HIGHEST_SCORE) < newScore) {

				preferences.putInteger(PREFERENCES_KEY_HIGHEST_SCORE, newScore);
				preferences.flush();
				mainMenuHighestScoreLabel.setText(" " + newScore + " ");

			}

			final float scoreIncrementPart = scoreIncrement * frameRate;
			final String scoreIncrementString = "+" + scoreIncrement;
			
			scoreIncrementLabelTop.setColor(scoreIncrementLabelTop.getColor().r, scoreIncrementLabelTop.getColor().g, scoreIncrementLabelTop.getColor().b, 1f);
			scoreIncrementLabelBottom.setColor(scoreIncrementLabelBottom.getColor().r, scoreIncrementLabelBottom.getColor().g, scoreIncrementLabelBottom.getColor().b, 1f);
			
			scoreIncrementLabelTop.setText(scoreIncrementString);
			scoreIncrementLabelBottom.setText(scoreIncrementString);

			Timer timer = new Timer();

			// counts the displayed score up to the new value over about a second
			timer.scheduleTask(new Timer.Task() {

				float currentScoreAddition = 0.0f;
				float startingScore = newScore - scoreIncrement;

				@Override
				public void run() {

					currentScoreAddition += scoreIncrementPart;

					currentScoreLabelTop.setText((int)(startingScore + currentScoreAddition)+"");
					currentScoreLabelBottom.setText((int)(startingScore + currentScoreAddition)+"");

					if (startingScore + currentScoreAddition >= (startingScore + scoreIncrement)) {

						currentScoreLabelTop.setText((int)(startingScore + scoreIncrement)+"");
						currentScoreLabelBottom.setText((int)(startingScore + scoreIncrement)+"");
						
						scoreIncrementLabelTop.setColor(scoreIncrementLabelTop.getColor().r, scoreIncrementLabelTop.getColor().g, scoreIncrementLabelTop.getColor().b, 0f);
						scoreIncrementLabelBottom.setColor(scoreIncrementLabelBottom.getColor().r, scoreIncrementLabelBottom.getColor().g, scoreIncrementLabelBottom.getColor().b, 0f);
						
						timer.clear();

					}

				}
			}, 0.0f, frameRate);

		} else {

			System.out.println("word wrong");

			soundWordIncorrect.play();

			gotLastWordCorrect = false;

			for (Body body : bodies) {

				LetterCircle lc = (LetterCircle) body.getUserData();

				if (lc == null || !lc.highlighted)
					continue;

				lc.highlighted = false;

			}

		}

		timeShowingRightOrWrong = 0.0f;

		clearGameUIProcessors();
	}
	
	/**
	 * Unhighlights every circle and resets all selection state. Setting the feedback timer to 99
	 * ends any tint at once. It is shared by the decline button, the pause panel, swapping and
	 * deselecting the last letter.
	 */
	private void declineHighlightedWord() {

		isHighlighting = false;

		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);
		for (Body body : bodies) {

			LetterCircle lc = (LetterCircle) body.getUserData();

			if (lc == null || !lc.highlighted)
				continue;

			lc.highlighted = false;

		}

		lastLetterHighlightedIndex = null;

		clearGameUIProcessors();

		timeShowingRightOrWrong = 99.0f;

		currentWordCircles.clear();
		
	}

	/**
	 * The device's default language picks the dictionary: German, Spanish, French, Italian and
	 * Portuguese have their own files, and any other language uses dic_en.dic, so a French device
	 * gets dic_fr.dic and a Japanese one dic_en.dic. The same name is used for the bundled asset
	 * and for its external copy.
	 */
	private static String getDictionaryFilename() {

		return Locale.getDefault().getLanguage().equals(new Locale("de").getLanguage()) ? "dic_de.dic" : Locale.getDefault().getLanguage().equals(new Locale("es").getLanguage()) ? "dic_es.dic" : Locale.getDefault().getLanguage().equals(new Locale("fr").getLanguage()) ? "dic_fr.dic" : Locale.getDefault().getLanguage().equals(new Locale("it").getLanguage()) ? "dic_it.dic" : Locale.getDefault().getLanguage().equals(new Locale("pt").getLanguage()) ? "dic_pt.dic" : "dic_en.dic";

	}

	/**
	 * Null until the first dictionary load finishes on the render thread; later games reuse it.
	 */
	private SpellChecker spellChecker;
	/**
	 * Set while the worker thread is loading so a second press of play does not start another
	 * load.
	 */
	private boolean isLoadingDictionary = false;
	public GameState gameState = GameState.MAIN_MENU;

}

/*
 * Drives the real launcher activity under Robolectric for the Android tests. The constructor
 * brings the activity up to visible, waits until the game's create has run and the main menu has
 * stopped moving, and records the thread that runs posted runnables as the GL thread. Every read
 * or change of game state goes through gl, which posts a FutureTask to that thread and blocks for
 * its result; sync, waitFor, tap and spell are built on it. spell finds chains of touching circles
 * through their neighbour ids and drags across them.
 */
package com.evravio.wordgame.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.evravio.wordgame.LetterCircle;
import com.evravio.wordgame.WordGame;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs the launcher as the start does, with the GL stand-in thread, and plays the game as a player
 * would: touches and keys go to the libGDX view, so they pass through AndroidInput, the input
 * multiplexer, the stages and TouchController. Game state is read on the GL thread.
 */
class GameDriver {

	/**
	 * The intent a home screen sends, so the activity starts as a normal launch.
	 */
	static Intent launchIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	final ActivityController<AndroidLauncher> controller;
	final AndroidLauncher activity;
	final WordGame game;
	/**
	 * Null until the constructor records it. gl compares against it, so a task sent from the GL
	 * thread itself runs inline instead of waiting on itself.
	 */
	private Thread glThread;

	GameDriver() {
		// create and start are split from the rest of the lifecycle, so a test can build the
		// controller itself and look at the activity before handing it to the second constructor.
		this(Robolectric.buildActivity(AndroidLauncher.class, launchIntent()).create().start());
	}

	/** Goes on with a launcher that has been created and started. */
	GameDriver(ActivityController<AndroidLauncher> started) {
		controller = started.postCreate(null).resume().visible();
		activity = controller.get();
		game = (WordGame) activity.getApplicationListener();
		// A non-null shapeRenderer is taken as the sign that the game's create has finished on the
		// GL thread.
		waitFor("create done", () -> get("shapeRenderer") != null);
		// Until this line glThread is null, so the gl calls in the wait above always post their
		// task rather than run it inline.
		glThread = gl(() -> Thread.currentThread());
		// Waits until the PLAY button and all its parents have no actions left. After that the
		// menu is at rest and its positions are final.
		waitFor("main menu shown", () -> !busy(get("playEliminationHighScoreButton")));
	}

	/** Closes the launcher as Android does; a GL thread that died leaves it open, since pausing waits for it. */
	void close() {
		// An activity that a test has already finished and destroyed is not driven through the
		// lifecycle again.
		if (!activity.isDestroyed() && glThread.isAlive()) {
			activity.finish();
			controller.pause().stop().destroy();
		}
	}

	/** A private field of the game. */
	<T> T get(String name) {
		return field(game, name);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField searches only the owner's own class, so inherited fields are not
			// found. Any reflection failure becomes an AssertionError that carries the cause.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the task on the GL thread between two frames and returns its result. */
	<T> T gl(Callable<T> task) {
		FutureTask<T> future = new FutureTask<T>(task);
		// Posting from the GL thread and then waiting would block that thread forever, so a nested
		// gl call runs its task directly.
		if (Thread.currentThread() == glThread) {
			future.run();
		} else {
			activity.postRunnable(future);
		}
		return await(future);
	}

	private static <T> T await(FutureTask<T> future) {
		try {
			// Each task gets 20 seconds. A timeout, an exception thrown by the task or an
			// interrupt all reach the test as one AssertionError.
			return future.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError("GL thread task failed", e);
		}
	}

	/** Waits until the frame after the next one, so that input sent before has been handled. */
	void sync() {
		// The first task runs in some frame and posts the second from inside it, so the second
		// runs no earlier than the following frame. Awaiting it means the frame that saw the
		// earlier input has been fully processed.
		FutureTask<Boolean> second = new FutureTask<Boolean>(() -> true);
		gl(() -> {
			activity.postRunnable(second);
			return null;
		});
		await(second);
	}

	void idle() {
		// Runs the tasks queued on the main looper, so work the game hands to the main thread,
		// such as dialogs or started activities, takes effect before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the condition on the GL thread once a frame, running the main thread's work between. */
	void waitFor(String what, Callable<Boolean> condition) {
		// Each check is itself a gl call of up to 20 seconds, so the loop can run past this
		// 40-second deadline by one such call.
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (gl(condition)) {
				return;
			}
		}
		fail("timed out waiting for: " + what);
	}

	static boolean busy(Actor actor) {
		// An actor counts as busy while it or any ancestor still has actions, because moving a
		// parent table moves the actor with it.
		for (Actor a = actor; a != null; a = a.getParent()) {
			if (a.hasActions()) {
				return true;
			}
		}
		return false;
	}

	private View view() {
		return ((AndroidGraphics) activity.getGraphics()).getView();
	}

	private void touch(int action, Vector2 screen) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with no meta state. It is recycled after dispatch, as events from
		// obtain should be.
		MotionEvent event = MotionEvent.obtain(now, now, action, screen.x, screen.y, 0);
		view().dispatchTouchEvent(event);
		event.recycle();
	}

	static Vector2 screenOf(Body body) {
		// World units are used directly as screen pixels, with y flipped against the fixed HEIGHT
		// of the test graphics. A body at y = 300 is touched HEIGHT − 300 pixels from the top.
		return new Vector2(body.getPosition().x, ShadowAndroidGraphics.HEIGHT - body.getPosition().y);
	}

	/** Taps the middle of a button of the game's once its menu has stopped moving. */
	void tap(String actorField) {
		tap(this.<Actor>get(actorField));
	}

	void tap(Actor actor) {
		waitFor("menu at rest", () -> !busy(actor));
		// Maps the actor's centre from local to stage to screen coordinates. This runs on the GL
		// thread, where the stage and its viewport are used.
		Vector2 screen = gl(() -> actor.getStage().stageToScreenCoordinates(
				actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2))));
		touch(MotionEvent.ACTION_DOWN, screen);
		touch(MotionEvent.ACTION_UP, screen);
		// sync makes sure the down and up have both been handled before the tap returns.
		sync();
	}

	/** The decline (0) or accept (1) button of the pause panel. */
	Actor pauseButton(int index) {
		// The panel is the holder's first child. Only ImageButtons are counted, so other actors in
		// the panel don't shift the index.
		Table panel = (Table) this.<Table>get("pauseMenuTableHolder").getChildren().first();
		Array<Actor> buttons = new Array<Actor>();
		for (Actor actor : panel.getChildren()) {
			if (actor instanceof ImageButton) {
				buttons.add(actor);
			}
		}
		return buttons.get(index);
	}

	void key(int keyCode) {
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		sync();
	}

	/** Taps PLAY and waits until the circles have settled and loading has ended. */
	void play() {
		tap("playEliminationHighScoreButton");
		// loadingGame being false is not enough on its own; the world must also hold letter
		// circles.
		waitFor("circles settled", () -> !game.loadingGame && circles().size > 0);
		sync();
	}

	Array<Body> circles() {
		World world = get("world");
		Array<Body> bodies = new Array<Body>();
		// getBodies fills the array with every body in the world, and only those whose user data
		// is a LetterCircle are kept.
		world.getBodies(bodies);
		Array<Body> circles = new Array<Body>();
		for (Body body : bodies) {
			if (body.getUserData() instanceof LetterCircle) {
				circles.add(body);
			}
		}
		return circles;
	}

	static LetterCircle circle(Body body) {
		return (LetterCircle) body.getUserData();
	}

	/**
	 * Finds circles on screen that touch one after another, as many as the word has letters, gives
	 * them its letters and drags across them. All in one GL task, so that the touches are handled
	 * in the same frame, before the circles can move.
	 */
	List<Body> spell(String word) {
		List<Body> chain = gl(() -> {
			// Only circles clear of the word rows are candidates. They are keyed by uniqueID
			// because neighbors holds ids, not bodies.
			Map<Integer, Body> byId = new HashMap<Integer, Body>();
			for (Body body : circles()) {
				if (onScreen(body)) {
					byId.put(circle(body).uniqueID, body);
				}
			}
			// Tries each start until a search finds a chain of the word's length. The chain's
			// letters are then overwritten with the word, so the test never depends on what was
			// dealt.
			for (Body start : byId.values()) {
				List<Body> bodies = new ArrayList<Body>();
				bodies.add(start);
				if (extend(bodies, word.length(), byId)) {
					for (int i = 0; i < bodies.size(); i++) {
						circle(bodies.get(i)).letter = word.substring(i, i + 1);
					}
					drag(bodies);
					return bodies;
				}
			}
			// Thrown inside the task, so it reaches the test wrapped in the AssertionError from
			// await.
			throw new AssertionError("no chain of " + word.length() + " touching circles");
		});
		sync();
		return chain;
	}

	/** Clear of the word rows at the top and bottom of the screen. */
	static boolean onScreen(Body body) {
		Vector2 p = body.getPosition();
		// Circles outside 60–480 in x and 200–760 in y, in world units, are not used.
		return p.x > 60 && p.x < 480 && p.y > 200 && p.y < 760;
	}

	/**
	 * A depth-first search with backtracking. It appends an unused neighbour of the last body,
	 * recurses, and removes that neighbour again when no full chain follows. For length 3 starting
	 * at A with neighbours B and C, A-B is kept only if B has a free neighbour; otherwise C is
	 * tried. Neighbours that are off screen are absent from byId and so are skipped.
	 */
	private static boolean extend(List<Body> chain, int length, Map<Integer, Body> byId) {
		if (chain.size() == length) {
			return true;
		}
		for (Integer id : circle(chain.get(chain.size() - 1)).neighbors) {
			Body next = byId.get(id);
			if (next != null && !chain.contains(next)) {
				chain.add(next);
				if (extend(chain, length, byId)) {
					return true;
				}
				chain.remove(chain.size() - 1);
			}
		}
		return false;
	}

	/** Touches the first circle, drags across the others and lifts the finger. */
	void touchOn(Body... bodies) {
		// Runs on the GL thread so that all the touches reach the game within one frame.
		gl(() -> {
			drag(Arrays.asList(bodies));
			return null;
		});
		sync();
	}

	private void drag(List<Body> bodies) {
		touch(MotionEvent.ACTION_DOWN, screenOf(bodies.get(0)));
		for (Body body : bodies.subList(1, bodies.size())) {
			touch(MotionEvent.ACTION_MOVE, screenOf(body));
		}
		// The finger lifts over the last body. With a single body this is a down and an up on the
		// same spot, which is a tap.
		touch(MotionEvent.ACTION_UP, screenOf(bodies.get(bodies.size() - 1)));
	}

	String letters(List<Body> bodies) {
		return gl(() -> {
			StringBuilder letters = new StringBuilder();
			for (Body body : bodies) {
				letters.append(circle(body).letter);
			}
			return letters.toString();
		});
	}

	/**
	 * Returns those of the given circles whose bodies are still in the world, in world order; an
	 * empty list means all of them were removed.
	 */
	List<LetterCircle> inWorld(List<LetterCircle> circles) {
		return gl(() -> {
			List<LetterCircle> left = new ArrayList<LetterCircle>();
			for (Body body : circles()) {
				if (circles.contains(circle(body))) {
					left.add(circle(body));
				}
			}
			return left;
		});
	}

	List<LetterCircle> circlesOf(List<Body> bodies) {
		return gl(() -> {
			List<LetterCircle> circles = new ArrayList<LetterCircle>();
			for (Body body : bodies) {
				circles.add(circle(body));
			}
			return circles;
		});
	}

	/** The word row that shows: the top one while the top stage takes input, else the bottom one. */
	boolean topRowShows() {
		// contains with true compares by identity, so only the game's own top stage counts.
		return gl(() -> ((InputMultiplexer) get("inputMultiplexer")).getProcessors().contains(get("uiStageTop"), true));
	}

	void accept() {
		tap(topRowShows() ? "topAccept" : "bottomAccept");
	}

	void decline() {
		tap(topRowShows() ? "topDecline" : "bottomDecline");
	}

	String label(String labelField) {
		return gl(() -> ((Label) get(labelField)).getText().toString());
	}
}

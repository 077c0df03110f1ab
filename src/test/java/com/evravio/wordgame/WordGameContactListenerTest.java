/*
 * Runs a real Box2D world with the game's contact listener to check two things: it reports contact
 * points only while bodies touch, and it keeps one point for each touching pair. Circles of radius
 * 1 placed 1.9 apart overlap by 0.1 and touch near x = 0.95, midway between their centres. Gravity
 * is zero, so only the solver moves them.
 */
package com.evravio.wordgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.World;

import org.junit.Test;

public class WordGameContactListenerTest {

	/**
	 * Makes a dynamic circle of radius 1 and density 1 at (x, 0). The shape can be disposed right
	 * away because createFixture copies it into the fixture.
	 */
	private static Body circle(World world, float x) {
		BodyDef def = new BodyDef();
		def.type = BodyDef.BodyType.DynamicBody;
		def.position.set(x, 0);
		Body body = world.createBody(def);
		CircleShape shape = new CircleShape();
		shape.setRadius(1);
		body.createFixture(shape, 1);
		shape.dispose();
		return body;
	}

	@Test
	public void keepsTheContactPointsWhileTwoBodiesTouch() {
		World world = new World(new Vector2(0, 0), true);
		WordGameContactListener listener = new WordGameContactListener();
		world.setContactListener(listener);
		circle(world, 0);
		Body other = circle(world, 1.9f);

		// One step is enough for Box2D to find the overlap and report the contact to the listener.
		world.step(1 / 60f, 6, 2);
		boolean touchPoint = false;
		for (Vector2 point : listener.getContactPoints()) {
			touchPoint |= Math.abs(point.x - 0.95f) < 0.1f && Math.abs(point.y) < 0.1f;
		}
		assertTrue(touchPoint);

		// Moving the second circle far away ends the contact on the next step, and that must
		// remove its point from the list.
		other.setTransform(10, 0, 0);
		world.step(1 / 60f, 6, 2);
		assertEquals(0, listener.getContactPoints().size());
		world.dispose();
	}

	@Test
	public void eachContactKeepsItsOwnPoint() {
		World world = new World(new Vector2(0, 0), true);
		WordGameContactListener listener = new WordGameContactListener();
		world.setContactListener(listener);
		circle(world, 0);
		circle(world, 1.9f);
		// A second overlapping pair 10 units away makes two separate contacts. Their points add up
		// to 0.95 + 10.95 whichever order the list holds them in.
		circle(world, 10);
		circle(world, 11.9f);

		world.step(1 / 60f, 6, 2);
		assertEquals(2, listener.getContactPoints().size());
		assertEquals(0.95f + 10.95f, listener.getContactPoints().get(0).x + listener.getContactPoints().get(1).x, 0.1f);
		world.dispose();
	}
}

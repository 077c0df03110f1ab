/*
 * Tracks the Box2D contacts that are currently touching, so their world contact points can be read
 * later. beginContact stores both fixtures and a copy of each manifold point as one entry.
 * endContact removes the first entry that holds both of the ending contact's fixtures.
 * getContactPoints flattens all entries into one new list. The entries live in a
 * CopyOnWriteArrayList, whose iterators work on a snapshot, so iterating does not fail while
 * entries are added or removed. The points are captured once at the start of a contact and are not
 * updated afterwards.
 */
package com.evravio.wordgame;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.WorldManifold;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class WordGameContactListener implements ContactListener
{
    /**
     * One entry per beginning contact, holding its two fixtures and its points.
     */
    public static class ContactPointsAndFixtures
    {
        public ArrayList<Vector2> points = new ArrayList<Vector2>();
        public ArrayList<Fixture> fixtures = new ArrayList<Fixture>();
        public boolean beingRemoved = false;
    }

    private CopyOnWriteArrayList<ContactPointsAndFixtures> contactPoints;

    public WordGameContactListener()
    {
        contactPoints = new CopyOnWriteArrayList<ContactPointsAndFixtures>();
    }


    /**
     * Builds a new list on each call, but the Vector2 objects are the stored ones, so changing
     * them alters the recorded points.
     */
    public ArrayList<Vector2> getContactPoints()
    {
        ArrayList<Vector2> points = new ArrayList<Vector2>();

        for (ContactPointsAndFixtures cpaf : contactPoints)
        {
            points.addAll(cpaf.points);
        }

        return points;
    }

    @Override
    public void beginContact(Contact contact)
    {
        WorldManifold wm = contact.getWorldManifold();

        ContactPointsAndFixtures cpaf = new ContactPointsAndFixtures();
        cpaf.fixtures.add(contact.getFixtureA());
        cpaf.fixtures.add(contact.getFixtureB());

        // Only the first getNumberOfContactPoints entries of the manifold are read, which can be
        // none.
        for (int i = 0; i < wm.getNumberOfContactPoints(); i++)
        {
            // Stores a copy, so later changes to the manifold's vectors do not alter the recorded
            // point.
            cpaf.points.add(new Vector2(wm.getPoints()[i]));
        }

        contactPoints.add(cpaf);
    }

    @Override
    public void endContact(Contact contact)
    {
        // The iterator walks a snapshot, so calling remove on the list inside the loop does not
        // disturb it.
        ListIterator<ContactPointsAndFixtures> cpafLi = contactPoints.listIterator();

        while (cpafLi.hasNext())
        {
            ContactPointsAndFixtures cpaf = cpafLi.next();

            // Matching both fixtures makes the check independent of which one is A and which is B.
            if (cpaf.fixtures.contains(contact.getFixtureA()) &&
                    cpaf.fixtures.contains(contact.getFixtureB()))
            {
                contactPoints.remove(cpaf);

                // Stops at the first match, so if the same pair was recorded twice, each end event
                // removes one entry.
                break;
            }
        }
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold)
    {
        // Not used
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse)
    {
        // Not used
    }
}

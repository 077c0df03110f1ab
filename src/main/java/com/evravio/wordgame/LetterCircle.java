package com.evravio.wordgame;

import java.util.ArrayList;

/**
 * A single letter with its highlight state, unique ID and the IDs of its neighbors.
 *
 */
public class LetterCircle
{
    public boolean highlighted = false;
    public String letter;
    /**
     * Defaults to 0, the same value IDGenerator's first getNext() returns.
     */
    public int uniqueID = 0;

    public ArrayList<Integer> neighbors = new ArrayList<Integer>();
}

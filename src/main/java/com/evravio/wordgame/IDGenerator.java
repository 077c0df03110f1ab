/*
 * Hands out consecutive IDs per instance, starting at zero and counting up.
 */
package com.evravio.wordgame;

public class IDGenerator
{
    private int index;

    public IDGenerator()
    {
        index = -1;
    }

    public int getNext()
    {
        index++;

        return index;
    }
}

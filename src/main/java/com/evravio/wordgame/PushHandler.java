/*
 * Declares one callback that receives a boolean spell-check result.
 */
package com.evravio.wordgame;

public interface PushHandler
{
    public void sendSpellCheckResults(boolean isCorrect);
}

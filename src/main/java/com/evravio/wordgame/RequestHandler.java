/*
 * Declares requests the game code can make through an implementation: leaderboards, achievements,
 * score submission, sign-in, storage-failure exits and spelling checks.
 */
package com.evravio.wordgame;

public interface RequestHandler
{
    public void viewLeaderboards();

    public void viewAchievements();

    public void submitScore(int score);

    public void tryWordForAchievements(String word);

    public void killAppWithStorageMessage();

    public void killAppWithStorageInsufficientMessage();

    public void gamesLogin();

    public boolean hasSpellingService();

    public void isSpelledCorrectly(String word);
}

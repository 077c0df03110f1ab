/*
 * Forwards libGDX input events to one WordGame instance. A press starts a new touch and tries that
 * point, a drag tries each further point, and a release ends the touch and then validates it. The
 * back key or F1 opens the pause menu during the elimination game, exits if that menu is already
 * showing, and exits straight away in any other state.
 */
package com.evravio.wordgame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;

public class TouchController extends InputAdapter
{
    /**
     * Must be assigned before any input arrives, since every handler dereferences it.
     */
    public WordGame wordGame;

    @Override
    public boolean keyDown(int keycode)
    {
        if (keycode == Input.Keys.BACK ||
                keycode == Input.Keys.F1)
        {
            if (wordGame.gameState == WordGame.GameState.GAME_ELIMINATION_HIGH_SCORE)
            {
                if (wordGame.showingPauseMenu)
                {
                    // End the game
                    Gdx.app.exit();
                }
                else if (!wordGame.loadingGame)
                {
                    wordGame.showPauseMenu();
                }
            }
            else
            {
                Gdx.app.exit();
            }
        }
        // Returns false even when the key was acted on, so the event is reported as unhandled.
        return false;
    }


    @Override
    public boolean touchDragged(int x, int y, int pointer)
    {
        wordGame.tryTouchAt(x, y);

        return true;
    }


    @Override
    public boolean touchDown(int x, int y, int pointer, int button)
    {
        // A new touch is started before the press point is tried, so the first letter under the
        // finger is part of the new touch.
        wordGame.newTouchAt(x, y);
        wordGame.tryTouchAt(x, y);

        return true;
    }


    @Override
    public boolean touchUp(int x, int y, int pointer, int button)
    {
        // The touch is released before it is validated.
        wordGame.releaseTouch();
        wordGame.validateTouches();

        return true;
    }
}

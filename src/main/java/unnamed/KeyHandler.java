package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Reads and writes the key arrays owned by the given GameCanvas. Apart from the two repeat fields
 * it keeps no state of its own.
 */
public final class KeyHandler
{
    //vars
    private GameCanvas canvas;
    public int repeatCount = 0;
    public int repeatDelay = 60;

    public KeyHandler(GameCanvas gameCanvas)
    {
        System.out.println("Init Input....");
        canvas = gameCanvas;
    }

    /**
     * Input 1 to 5 selects left, right, up, down and fire. Returns true when that action is held.
     * When consume is true it also clears the action and its numeric-key state, so one hold is
     * consumed once.
     */
    public final boolean handleKey(int input, boolean consume)
    {
        // Releases the held game action that matches the given input.
        if (input == 1)
        {
            if (canvas.actionDown[Canvas.LEFT])
            {
                if (consume)
                {
                    // release left
                    clearKey(Canvas.LEFT);
                    setKeyState(Canvas.KEY_NUM4, false);
                }
                return true;
            }
        } else if (input == 2)
        {
            if (canvas.actionDown[Canvas.RIGHT])
            {
                if (consume)
                {
                    // release right
                    clearKey(Canvas.RIGHT);
                    setKeyState(Canvas.KEY_NUM6, false);
                }
                return true;
            }
        } else if (input == 3)
        {
            if (canvas.actionDown[Canvas.UP])
            {
                if (consume)
                {
                    // release up
                    clearKey(Canvas.UP);
                    setKeyState(Canvas.KEY_NUM2, false);
                }
                return true;
            }
        } else if (input == 4)
        {
            if (canvas.actionDown[Canvas.DOWN])
            {
                if (consume)
                {
                    // release down
                    clearKey(Canvas.DOWN);
                    setKeyState(Canvas.KEY_NUM8, false);
                }
                return true;
            }
        } else if (input == 5)
        {
            if (canvas.actionDown[Canvas.FIRE])
            {
                if (consume)
                {
                    // release fire
                    clearKey(Canvas.FIRE);
                    setKeyState(Canvas.KEY_NUM5, false);
                    // Fire also clears key code -21, one of the two codes isSoftHeld checks.
                    setKeyState(-21, false);
                }
                return true;
            }
        }
        return false;
    }

    public final boolean isSoftHeld()
    {
        // checks both soft keys
        boolean softHeld = (getKeyState(-6) || getKeyState(-21));
        if (softHeld)
            return true;
        return false;
    }

    public final void releaseSoftKeys()
    {
        // Release the soft keys.
        setKeyState(-6, false);
        setKeyState(-21, false);
    }

    /**
     * Codes outside -299..299 make the array access throw. Code 0 lands in systemStates[0].
     */
    public final void setKeyState(int keyCode, boolean pressed)
    {
        // Positive key codes are kept in keyStates, negative ones in
        // systemStates.
        if (keyCode > 0)
        {
            canvas.keyStates[keyCode] = pressed;
        } else
        {
            canvas.systemStates[-keyCode] = pressed;
        }
    }

    public final boolean getKeyState(int keyCode)
    {
        // Positive key codes are kept in keyStates, negative ones in
        // systemStates.
        if (keyCode > 0)
        {
            return (canvas.keyStates[keyCode]);
        } else
        {
            return (canvas.systemStates[-keyCode]);
        }
    }

    /**
     * gameAction here is a game action index and must be below 20.
     */
    private void clearKey(int gameAction)
    {
        canvas.actionDown[gameAction] = false;
    }

    public final void resetAll()
    {
        // disable key states
        for (int i = 0; i < canvas.actionDown.length; i++)
        {
            canvas.actionDown[i] = false;
        }
        for (int i = 0; i < canvas.keyStates.length; i++)
        {
            canvas.keyStates[i] = false;
        }
        for (int i = 0; i < canvas.systemStates.length; i++)
        {
            canvas.systemStates[i] = false;
        }

        // release pound and star
        setKeyState(Canvas.KEY_POUND, false);
        setKeyState(Canvas.KEY_STAR, false);
        // disable softkeys
        releaseSoftKeys();

        // disable further device keys
        setKeyState(-7, false);
        setKeyState(-22, false);
    }
}

/*
 * A canvas that draws the screen's back buffer in paint while the screen is on schedule. It feeds
 * key events into the state arrays below through the KeyHandler assigned to input, which must be
 * set before key events register.
 */
package unnamed;

import TeltaLio.MainPRG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Key state arrays are indexed by key code: positive codes in keyStates, negative codes negated
 * into systemStates, so codes must lie within -299..299.
 */
public final class GameCanvas extends Canvas
{
	//keys for handling controls
	public boolean[] keyStates = new boolean[300];
	public boolean[] systemStates = new boolean[300];
	/**
	 * Indexed by getGameAction, so all keys with no game action land in slot 0.
	 */
	public boolean[] actionDown = new boolean[20];
	//game driver and keypad controls
	public MainPRG midlet;
	public KeyHandler input;

	public boolean active = true;
	public boolean paused = false;

	public GameCanvas(MainPRG imidlet)
	{
		//init vars
		midlet = imidlet;
		System.out.println("Init Canv....");
	}

	public final void paint(Graphics g)
	{
		if (midlet != null && midlet.screen != null && midlet.screen.bufferGraphics != null)
		{
			if (midlet.screen.onSchedule)
			{
				g.drawImage(midlet.screen.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		Thread.yield();
	}

	public final void sizeChanged(int w, int h)
	{}

	public final void keyReleased(int keyCode)
	{
		if (!active)
		{
			return;
		}

		try
		{
			input.setKeyState(keyCode, false);
			// Any exception, including one from a null input or an out-of-range code, is
			// swallowed.
			actionDown[getGameAction(keyCode)] = false;
		} catch (Exception e)
		{}
	}

	public final void keyPressed(int keyCode)
	{
		// This key code shuts the app down, though its key state is still recorded afterwards.
		if (keyCode == -11)
		{
			midlet.destroyApp(true);
		}

		try
		{
			input.setKeyState(keyCode, true);
			actionDown[getGameAction(keyCode)] = true;
		} catch (Exception e)
		{}
	}

	public final void showNotify()
	{
		if (midlet != null)
		{
			if (midlet.screen != null)
			{
				midlet.screen.resetFrameTimer();
			}
		}
	}

	public final void hideNotify()
	{
		if (midlet != null)
		{
			if (midlet.screen != null)
			{
				midlet.screen.limitFrameRate(1);
				// showNotify only resets the frame timer and leaves paused set.
				paused = true;
			}
		}
	}
}

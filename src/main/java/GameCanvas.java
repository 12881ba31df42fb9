/*
 * Turns the platform's canvas callbacks into calls on the abstract paintScreen, handleKeyPress and
 * handleKeyRelease, passing the running flag to painting and each key's game action to the key
 * handlers. Full-screen mode is set before the size is read, so Screen holds the full-screen size
 * and centre.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas that hands painting and keys to the game.
 */
public abstract class GameCanvas extends Canvas
{
	public boolean running;


	public GameCanvas()
	{
		setFullScreenMode( true );
		Screen.width = getWidth();
		Screen.height = getHeight();
		Screen.centerX = Screen.width / 2;
		Screen.centerY = Screen.height / 2;
	}


	/* paints the current frame now */
	public final void redraw()
	{
		repaint();
		// serviceRepaints blocks until the queued paint has run, so the frame is on screen when
		// redraw returns.
		serviceRepaints();
	}


	protected final void paint( Graphics g )
	{
		paintScreen( g, running );
	}


	protected final void keyPressed( int keyCode )
	{
		handleKeyPress( keyCode, getGameAction( keyCode ) );
	}


	protected final void keyReleased( int keyCode )
	{
		handleKeyRelease( keyCode, getGameAction( keyCode ) );
	}


	public abstract void paintScreen( Graphics g, boolean running );

	public abstract void handleKeyPress( int keyCode, int gameAction );

	public abstract void handleKeyRelease( int keyCode, int gameAction );
}

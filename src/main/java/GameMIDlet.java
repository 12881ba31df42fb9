/*
 * Runs games one after another on its own thread: each new GameScreen becomes the current display
 * and runLoop plays it to the end. A game ending with result 4 stops the loop and the MIDlet
 * destroys itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game and a new one after each, until Exit is chosen.
 */
public final class GameMIDlet extends MIDlet implements Runnable
{
	static Display    display;
	static GameScreen game;


	protected final void startApp()
	{
		// The null check keeps a second startApp, as after a pause, from starting another game
		// thread.
		if( display == null )
		{
			display = Display.getDisplay( this );
			new Thread( this ).start();
		}
	}


	protected final void pauseApp()
	{
	}


	protected final void destroyApp( boolean unconditional )
	{
	}


	public final void run()
	{
		try
		{
			do
			{
				display.setCurrent( game = new GameScreen( 0, false ) );
				game.runLoop();
			}
			while( game.result != 4 );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		notifyDestroyed();
	}
}

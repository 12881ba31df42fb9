import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of choices shown on the MIDlet's display; show() waits for one.
 */
public final class Menu extends List implements CommandListener
{
	private int selected;
	/**
	 * Stays -1 until an item is chosen and is never reset, so a Menu serves one choice.
	 */
	private int chosen = -1;


	public Menu( int selected )
	{
		// IMPLICIT, so selecting an item sends SELECT_COMMAND to commandAction.
		super( null, List.IMPLICIT );
		this.selected = selected;
	}


	public final void setItems( String[] items )
	{
		for( int i = 0; i < items.length; i++ ) append( items[i], null );
	}


	/* shows the menu until an item is chosen, then puts the game back */
	public final synchronized void show() throws InterruptedException
	{
		setSelectedIndex( selected, true );
		setCommandListener( this );
		// wait() below releases the lock so commandAction can set chosen and notify.
		GameMIDlet.display.setCurrent( this );

		while( chosen < 0 ) wait();

		GameMIDlet.display.setCurrent( GameMIDlet.game );
	}


	public final synchronized void commandAction( Command c, Displayable d )
	{
		chosen = getSelectedIndex();
		notify();
	}


	public final int getSelected()
	{
		return chosen;
	}
}

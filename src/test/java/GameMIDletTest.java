import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as GameMIDlet starts it on MicroEmulator's headless device.
 */
public class GameMIDletTest
{
	static
	{
		Headless.main( new String[] { "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
				"--appclassloader", "system", "GameMIDlet" } );
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/* waits up to 5 s for the display to show a Menu, then chooses item */
	private static void choose( int item ) throws Exception
	{
		for( int i = 0; i < 100 && !( display().getCurrent() instanceof Menu ); i++ ) Thread.sleep( 50 );
		Menu menu = (Menu) display().getCurrent();
		menu.setSelectedIndex( item, true );
		display().commandAction( List.SELECT_COMMAND, menu );
		for( int i = 0; i < 100 && display().getCurrent() == menu; i++ ) Thread.sleep( 50 );
	}

	@Test
	public void startsAtTheLevelLabelThenPlaysAndThePauseMenuDoesEachChoice() throws Exception
	{
		Thread.sleep( 1000 );
		GameScreen game = GameMIDlet.game;
		assertSame( game, display().getCurrent() );
		assertEquals( GameScreen.STATE_LABEL, game.state );
		assertEquals( "Level 1", game.levelLabel );
		Thread.sleep( 2600 );
		assertEquals( GameScreen.STATE_PLAY, game.state );

		display().keyPressed( -6 );
		choose( 1 );
		choose( 0 );
		RecordStore store = RecordStore.openRecordStore( "game", false );
		assertEquals( 1, store.getRecord( 1 )[0] );
		choose( 0 );
		assertEquals( GameScreen.STATE_PLAY, game.state );
		assertSame( game, display().getCurrent() );

		display().keyPressed( -6 );
		choose( 2 );
		assertEquals( 3, game.result );
		Thread.sleep( 3500 );
		game = GameMIDlet.game;
		assertEquals( GameScreen.STATE_PLAY, game.state );
		display().keyPressed( -6 );
		choose( 3 );
		Thread.sleep( 500 );
		assertEquals( 4, game.result );
		assertSame( game, GameMIDlet.game );
	}
}

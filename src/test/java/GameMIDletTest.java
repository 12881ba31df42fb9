/*
 * Boots GameMIDlet once on MicroEmulator's headless 240 by 320 device and drives it as a user
 * would. It waits for the level label and then play, opens the pause menu with key code -6, and
 * checks each menu choice by its effect on the record store, the game's state and result, and the
 * game that follows.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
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

	/* waits up to 5 s for done */
	private static void waitFor( Callable<Boolean> done ) throws Exception
	{
		// Polls every 50 ms for at most 100 rounds and returns quietly on timeout, so the
		// assertions after each wait are what fail.
		for( int i = 0; i < 100 && !done.call(); i++ ) Thread.sleep( 50 );
	}

	/* chooses item in the Menu that the display shows, and waits for the menu to go (Exit ends the MIDlet) */
	private static void choose( int item ) throws Exception
	{
		waitFor( () -> display().getCurrent() instanceof Menu );
		Menu menu = (Menu) display().getCurrent();
		menu.setSelectedIndex( item, true );
		display().commandAction( List.SELECT_COMMAND, menu );
		// The null check covers the MIDlet having ended after Exit.
		waitFor( () -> display() == null || display().getCurrent() != menu );
	}

	@Test
	public void startsAtTheLevelLabelThenPlaysAndThePauseMenuDoesEachChoice() throws Exception
	{
		waitFor( () -> GameMIDlet.game != null && GameMIDlet.game.state == GameScreen.STATE_LABEL );
		GameScreen first = GameMIDlet.game;
		assertSame( first, display().getCurrent() );
		assertEquals( "Level 1", first.levelLabel );
		waitFor( () -> first.state == GameScreen.STATE_PLAY );
		assertEquals( GameScreen.STATE_PLAY, first.state );

		display().keyPressed( -6 );
		// Item 1 opens a second menu whose item 0 writes record 1 of the store "game" as 1; item 0
		// of the menu shown next returns to the same game still in play.
		choose( 1 );
		choose( 0 );
		RecordStore store = RecordStore.openRecordStore( "game", false );
		assertEquals( 1, store.getRecord( 1 )[0] );
		choose( 0 );
		assertEquals( GameScreen.STATE_PLAY, first.state );
		assertSame( first, display().getCurrent() );

		display().keyPressed( -6 );
		// Choice 2 ends the first game with result 3, and the run loop starts a second one.
		choose( 2 );
		assertEquals( 3, first.result );
		waitFor( () -> GameMIDlet.game != first && GameMIDlet.game.state == GameScreen.STATE_PLAY );
		GameScreen second = GameMIDlet.game;
		assertEquals( GameScreen.STATE_PLAY, second.state );
		display().keyPressed( -6 );
		choose( 3 );
		// The pause lets the run loop see result 4 and leave, so no third game replaces the
		// second.
		Thread.sleep( 500 );
		assertEquals( 4, second.result );
		assertSame( second, GameMIDlet.game );
	}
}

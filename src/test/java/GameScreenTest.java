/*
 * Exercises one GameScreen at a time without its run loop: setUp builds level 0 and calls
 * initGame, and each test edits the board, cursor and fields directly, then steps updateState
 * frame by frame. Rules that depend on time are reached by moving the stored millisecond marks
 * back instead of sleeping, and playUntil covers steps that need real time. Some tests paint into
 * an off-screen 240 by 320 image and read pixels back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The jobs of a game in play, frame by frame, on MicroEmulator's headless device.
 */
public class GameScreenTest
{
	static
	{
		Headless.main( new String[] { "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320" } );
	}

	GameScreen game;

	@Before
	public void setUp() throws Exception
	{
		// timeFrozen is static, so a freeze from an earlier test would otherwise carry over.
		GameScreen.timeFrozen = false;
		game = new GameScreen( 0, false );
		game.initGame();
	}

	private void frames( int count ) throws Exception
	{
		for( int i = 0; i < count; i++ ) game.updateState();
	}

	/* plays frames, with a pause between them, until done or 8 s have passed */
	private void playUntil( java.util.concurrent.Callable<Boolean> done ) throws Exception
	{
		// A timeout doesn't fail here, so each caller checks the outcome again afterwards.
		for( long end = System.currentTimeMillis() + 8000; !done.call() && System.currentTimeMillis() < end; Thread.sleep( 10 ) ) frames( 1 );
	}

	/* colours 1 and 2 in a checkerboard over the visible rows: no two pieces join */
	private void checkerboard()
	{
		// Side neighbours differ in row + col parity and so in colour: (11,0) gets 2 and (11,1)
		// gets 1.
		for( int row = 2; row < game.rows; row++ )
			for( int col = 0; col < game.columns; col++ ) game.board.pieces[row][col] = ( row + col ) % 2 + 1;
	}

	private void emptyRows( int from, int to )
	{
		for( int row = from; row < to; row++ ) game.board.pieces[row] = new int[game.columns];
	}

	private void fire( int row, int col ) throws Exception
	{
		game.cursorRow = row;
		game.cursorCol = col;
		game.handleKeyPress( Canvas.KEY_NUM5, 0 );
		frames( 1 );
	}

	private void hold( int key, int count ) throws Exception
	{
		game.handleKeyPress( key, 0 );
		frames( count );
		game.handleKeyRelease( key, 0 );
	}

	@Test
	public void cursorMovesRepeatsWhileHeldAndStopsAtTheEdges() throws Exception
	{
		// One held frame moves the cursor one column left, to 4; after release the next five
		// frames leave it there, and a five-frame hold moves it further, so the key repeats while
		// down.
		hold( Canvas.KEY_NUM4, 1 );
		assertEquals( 4, game.cursorCol );
		frames( 5 );
		assertEquals( 4, game.cursorCol );
		hold( Canvas.KEY_NUM4, 5 );
		assertTrue( game.cursorCol < 3 );
		hold( Canvas.KEY_NUM4, 30 );
		assertEquals( 0, game.cursorCol );
		hold( Canvas.KEY_NUM6, 30 );
		assertEquals( game.columns - 1, game.cursorCol );
		hold( Canvas.KEY_NUM2, 30 );
		assertEquals( 2, game.cursorRow );
		hold( Canvas.KEY_NUM8, 30 );
		assertEquals( game.rows - 1, game.cursorRow );
		// The LEFT game action's key code goes through the canvas's own keyPressed, which passes
		// the action on and moves the cursor one column in from the right edge.
		int left = game.getKeyCode( Canvas.LEFT );
		game.keyPressed( left );
		frames( 1 );
		game.keyReleased( left );
		assertEquals( game.columns - 2, game.cursorCol );
	}

	@Test
	public void selectBreaksAGroupOfTwoOrMoreAndScoresIt() throws Exception
	{
		checkerboard();
		int[][] pieces = game.board.pieces;
		pieces[11][0] = pieces[11][1] = pieces[11][2] = 3;
		pieces[11][7] = pieces[11][8] = pieces[11][9] = pieces[10][9] = 3;

		// A joined three of colour 3 scores 60 and turns breaking (100); the four at the right
		// scores 120 more. A checkerboard single, (5,5) of colour 1, stays and scores nothing.
		fire( 11, 1 );
		assertEquals( 60, game.score );
		assertEquals( 100, pieces[11][0] );
		fire( 10, 9 );
		assertEquals( 60 + 120, game.score );
		fire( 5, 5 );
		assertEquals( 180, game.score );
		assertEquals( 1, pieces[5][5] );
	}

	@Test
	public void piecesAboveABreakFallAndAnEmptiedColumnClosesTowardTheMiddle() throws Exception
	{
		checkerboard();
		int[][] pieces = game.board.pieces;
		pieces[10][3] = pieces[11][3] = 3;
		int above = pieces[9][3];
		// After the two-piece break, twenty painted frames let the piece from row 9 drop two rows
		// to the bottom, leaving row 3 of column 3 empty.
		fire( 11, 3 );
		Graphics g = Image.createImage( 240, 320 ).getGraphics();
		for( int i = 0; i < 20; i++ )
		{
			game.paintScreen( g, true );
			frames( 1 );
		}
		assertEquals( above, pieces[11][3] );
		assertEquals( 0, pieces[3][3] );

		emptyRows( 2, 12 );
		for( int row = 9; row < 12; row++ )
			for( int col = 0; col < game.columns; col++ ) pieces[row][col] = col == 2 || col == 7 ? 0 : 1;
		frames( 5 );
		assertEquals( 0, pieces[11][0] );
		assertEquals( 1, pieces[11][2] );
		assertEquals( 1, pieces[11][7] );
		assertEquals( 0, pieces[11][9] );
	}

	@Test
	public void levelClockEndsTheGameAtZeroAndCountsUpInIntroMode() throws Exception
	{
		int time = game.timeLeft;
		// Moving the tick mark back one second makes the next frame count a second; from 1 that
		// reaches 0, which finishes the game with result 0.
		game.lastTickMillis -= 1000;
		frames( 1 );
		assertEquals( time - 1, game.timeLeft );
		game.timeLeft = 1;
		game.lastTickMillis -= 1000;
		frames( 1 );
		assertTrue( game.finished );
		assertEquals( 0, game.result );

		// A game made with true counts the clock up instead.
		game = new GameScreen( 0, true );
		game.initGame();
		game.lastTickMillis -= 1000;
		frames( 1 );
		assertEquals( time + 1, game.timeLeft );
	}

	@Test
	public void theGirlThrowsAPieceWithAnItemThatGoesAfterTenSeconds() throws Exception
	{
		frames( 1 );
		assertFalse( game.targetReady );
		// The spawn mark is set far enough back that the next frame readies a target cell.
		game.lastSpawnMillis = -6001;
		frames( 1 );
		assertTrue( game.targetReady );
		int row = game.spawnRow, col = game.spawnCol;
		int aimed = game.board.pieces[row][col];
		playUntil( () -> !game.targetReady );
		// Landing pushes the aimed piece up a row and leaves an item marked -1 at the target; it
		// survives a frame and clears once its land time is 10000 ms older.
		assertEquals( aimed, game.board.pieces[row - 1][col] );
		assertEquals( -1, game.board.extras[row][col][0] );
		frames( 1 );
		assertEquals( -1, game.board.extras[row][col][0] );
		game.board.extras[row][col][1] -= 10000;
		frames( 1 );
		assertEquals( 0, game.board.extras[row][col][0] );
	}

	@Test
	public void breakingAnItemFreezesTheBrutesCountdown() throws Exception
	{
		checkerboard();
		game.board.pieces[11][0] = game.board.pieces[11][1] = 3;
		game.board.extras[11][1][0] = 1;
		// With targetReached set and a second due, breaking a pair that holds an item sets
		// timeFrozen, and that second is not counted.
		game.targetReached = true;
		int seconds = game.levelSecondsLeft;
		game.lastSecondMillis -= 1000;
		fire( 11, 0 );
		assertTrue( GameScreen.timeFrozen );
		assertEquals( seconds, game.levelSecondsLeft );
	}

	@Test
	public void belowTheLineTheBirdWakesTheBruteAndHisStompsRefillTheBoard() throws Exception
	{
		// Emptying rows 2 to 6 is enough for the bird to set off and wake the brute (state 2).
		emptyRows( 2, 7 );
		playUntil( () -> game.bruteState == 2 );
		assertEquals( 2, game.bruteState );
		assertTrue( game.birdX >= game.bruteTargetX );

		int[] bottom = (int[]) game.board.pieces[11].clone();
		// On the countdown's last second the brute stomps (state 5); after it the old bottom row
		// sits at row 10 over a new row 11.
		game.levelSecondsLeft = 1;
		game.lastSecondMillis -= 1000;
		frames( 1 );
		assertEquals( 5, game.bruteState );
		playUntil( () -> game.bruteState != 5 );
		assertArrayEquals( bottom, game.board.pieces[10] );
		assertTrue( game.board.pieces[11][0] > 0 );
		assertFalse( game.finished );

		// A full visible board ends the game with result 1.
		for( int row = 2; row < 12; row++ ) java.util.Arrays.fill( game.board.pieces[row], 1 );
		frames( 1 );
		assertTrue( game.finished );
		assertEquals( 1, game.result );
	}

	@Test
	public void belowTwentyTheBonusCountsHolesThenTheNextLevelStarts() throws Exception
	{
		// Only row 11 is left, 10 of 100 visible cells; with a throw due the bonus starts, its
		// first frame scores 5, and key -5 completes the count of 90 empty cells at once: 5 times
		// 90 is 450.
		emptyRows( 2, 11 );
		game.lastSpawnMillis = -6001;
		frames( 1 );
		assertEquals( GameScreen.STATE_BONUS, game.state );
		frames( 1 );
		assertEquals( 5, game.score );
		game.handleKeyPress( -5, 0 );
		assertEquals( 5 * 90, game.score );

		playUntil( () -> game.level == 1 );
		assertEquals( "Level 2", game.levelLabel );
		assertEquals( GameScreen.STATE_PLAY, game.state );
		game.lastSpawnMillis = -6001;
		frames( 1 );
		playUntil( () -> !game.targetReady );
		assertFalse( game.targetReady );

		// On the last level the same clear ends the game with result 2.
		game.level = game.levelTable.length - 1;
		emptyRows( 2, 11 );
		frames( 1 );
		assertTrue( game.finished );
		assertEquals( 2, game.result );
	}

	/**
	 * The timeout fails the test instead of letting a frame on an empty board hang it.
	 */
	@Test( timeout = 5000 )
	public void clearingTheWholeBoardWhenAThrowIsDueStartsTheBonus() throws Exception
	{
		emptyRows( 2, game.rows );
		game.lastSpawnMillis = -6001;
		frames( 1 );
		assertEquals( GameScreen.STATE_BONUS, game.state );
	}

	@Test
	public void playBonusAndLabelStatesPaintTheBoardFromTheSheets() throws Exception
	{
		Image image = Image.createImage( 240, 320 );
		int[] rgb = new int[1];
		game.board.pieces[11][0] = 1;
		game.board.extras[11][0][0] = 0;

		// States STATE_PLAY through STATE_LABEL must each paint cell (11,0), colour 1 with no
		// item, as 0xe02020, read one pixel inside its corner.
		for( int state = GameScreen.STATE_PLAY; state <= GameScreen.STATE_LABEL; state++ )
		{
			game.state = state;
			game.board.pieces[10][0] = 100;
			game.paintScreen( image.getGraphics(), true );
			image.getRGB( rgb, 0, 1, game.boardX + 1, game.boardY + 9 * game.cellSize + 1, 1, 1 );
			assertEquals( 0xe02020, rgb[0] & 0xffffff );
		}
	}
}

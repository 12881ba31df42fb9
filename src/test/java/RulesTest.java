/*
 * Tests Board, Sequence, Text and Storage directly on the headless device. Each test gets a fresh
 * 12-by-10 board with 3 colours and a null screen; with height 0 and no items, the constructor's
 * fill loops do nothing, so every cell starts empty and tests place pieces by hand.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The rules that the jobs rest on: Board, Sequence, Text and Storage.
 */
public class RulesTest
{
	static
	{
		Headless.main( new String[] { "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320" } );
	}

	private final Board board = new Board( 12, 10, 3, 0, 0, null );

	@Test
	public void groupsJoinUpDownLeftAndRightInTheVisibleRowsOnly()
	{
		int[][] pieces = board.pieces;
		pieces[2][0] = pieces[3][0] = pieces[3][1] = 1;
		pieces[1][0] = 1;
		pieces[4][2] = 1;
		pieces[4][1] = -1;

		// The group (2,0), (3,0), (3,1) has 3 pieces: min 4 leaves it whole, min 2 breaks it.
		// (1,0) lies above row 2, (4,2) touches only a corner, and the falling -1 at (4,1) doesn't
		// equal colour 1, so none of them join.
		assertEquals( 0, board.clearGroup( 2, 0, 1, 4 ) );
		assertEquals( 1, pieces[2][0] );
		assertEquals( 3, board.clearGroup( 2, 0, 1, 2 ) );
		assertEquals( 100, pieces[3][1] );
		assertEquals( 1, pieces[1][0] );
		assertEquals( 1, pieces[4][2] );
		assertEquals( -1, pieces[4][1] );
	}

	@Test
	public void aPieceFallsStepByStepWithItsItemAndRestsOnTheBottom()
	{
		int[][] pieces = board.pieces;
		pieces[10][0] = 2;
		board.extras[10][0][0] = 1;
		pieces[10][1] = 3;
		pieces[11][1] = 1;

		// settle adds 5 tenths a call: the first sets -2 at 5, the second reaches 10, the third
		// moves the piece and its item to row 11, and the fourth rests it on the bottom. (10,1)
		// sits on a resting piece, so it rests with offset 0.
		board.settle();
		assertEquals( -2, pieces[10][0] );
		assertEquals( 5, board.offsets[10][0] );
		board.settle();
		board.settle();
		assertEquals( 0, pieces[10][0] );
		assertEquals( -2, pieces[11][0] );
		assertEquals( 1, board.extras[11][0][0] );
		board.settle();
		assertEquals( 2, pieces[11][0] );
		assertEquals( 3, pieces[10][1] );
		assertEquals( 0, board.offsets[10][1] );
	}

	@Test
	public void landPieceAndCompactPushUpAndLoseWhatLeavesTheTop()
	{
		int[][] pieces = board.pieces;
		pieces[0][0] = 1;
		pieces[1][0] = 2;
		pieces[2][0] = 3;

		// Each cell above row 2 takes the one below, so the 1 at the top is lost; a freshly landed
		// item isn't old enough for tickPieces.
		board.landPiece( 2, 0 );
		assertEquals( 2, board.pieces[0][0] );
		assertEquals( 3, board.pieces[1][0] );
		assertEquals( -1, board.extras[2][0][0] );
		board.tickPieces();
		assertEquals( -1, board.extras[2][0][0] );

		// compact lifts row 2's piece to row 0 and the item to row 1 above the board; the new
		// bottom row alone fills the visible 100 cells: 10 pieces, 10 percent.
		board.compact();
		assertEquals( 3, board.pieces[0][0] );
		assertEquals( -1, board.extras[1][0][0] );
		assertEquals( 10, board.countLeft() );

		// Taking 10000 ms off the land time makes the item exactly old enough to clear.
		board.extras[1][0][1] -= 10000;
		board.tickPieces();
		assertEquals( 0, board.extras[1][0][0] );
	}

	@Test
	public void oneShotsFinishByTimeAloneAndAdvanceToTheirFollowUp() throws Exception
	{
		Sequence brute = new Sequence( 1, 0, 0 );
		brute.sprite = new Sprite( "brute.ibs" );
		brute.active = true;
		// Brute animation 1 is a three-frame one-shot, 450 ms long; advance keeps it until then,
		// and afterwards starts NEXT[1][1], animation 2, which loops and so never finishes.
		brute.play( 1, true, false );
		assertEquals( 1, brute.advance() );

		Thread.sleep( Sequence.FRAMES[1][1].length * Sequence.FRAME_MILLIS + 20 );
		assertTrue( brute.isFinished() );
		// update clamps a finished one-shot to its last frame, so paint draws a frame that exists.
		brute.update();
		brute.paint( Image.createImage( 100, 100 ).getGraphics() );
		assertEquals( 2, brute.advance() );
		assertFalse( brute.isFinished() );
	}

	@Test
	public void textTakesVcenterAsCentredOnY()
	{
		Image image = Image.createImage( 100, 100 );
		int[] rgb = new int[100 * 100];
		Text.setFont( "fs" );
		// VCENTER at y 50 becomes TOP half a line higher, so black pixels land both above and
		// below row 50.
		Text.draw( image.getGraphics(), 50, 50, Graphics.HCENTER | Graphics.VCENTER, "Level" );
		image.getRGB( rgb, 0, 100, 0, 0, 100, 100 );

		int top = 100, bottom = 0;
		for( int i = 0; i < rgb.length; i++ )
			if( ( rgb[i] & 0xffffff ) == 0 )
			{
				top = Math.min( top, i / 100 );
				bottom = Math.max( bottom, i / 100 );
			}
		assertTrue( top < 50 && bottom > 50 );
	}

	@Test
	public void randomIntReachesBothEndsAndNoFurther()
	{
		boolean low = false, high = false;

		for( int i = 0; i < 1000; i++ )
		{
			// nextInt(3) gives 0 to 2, so n runs from 2 to 4.
			int n = Storage.randomInt( 2, 4 );
			assertTrue( n >= 2 && n <= 4 );
			low |= n == 2;
			high |= n == 4;
		}
		assertTrue( low && high );
	}

	@Test
	public void saveReplacesTheOneRecord() throws Exception
	{
		Storage.setFlag( true );
		Storage.save( "game", true );
		Storage.setFlag( false );
		// The store already holds a record, so the second save overwrites record 1 instead of
		// adding one.
		Storage.save( "game", true );

		RecordStore store = RecordStore.openRecordStore( "game", false );
		assertEquals( 1, store.getNumRecords() );
		assertEquals( 0, store.getRecord( 1 )[0] );
	}
}

/**
 * The board's cells and the rules that change them. Rows 0 and 1 lie above the visible board.
 */
public final class Board
{
	// 0 empty, 1..colours resting, negative falling, 100..104 breaking
	int[][]            pieces;
	// how far a falling piece has dropped below its cell, in tenths of a cell
	int[][]            offsets;
	// [0] the item on the piece (> 0 placed, < 0 thrown), [1] when a thrown item landed
	int[][][]          extras;

	private int        rows;
	private int        columns;
	private int        colours;


	public Board( int rows, int columns, int colours, int height, int items, GameScreen screen )
	{
		this.rows = rows;
		this.columns = columns;
		this.colours = colours;
		pieces = new int[rows][columns];
		offsets = new int[rows][columns];
		extras = new int[rows][columns][2];

		// Only the bottom height rows start filled; with height 0 the board starts empty.
		for( int row = rows - height; row < rows; row++ )
			for( int col = 0; col < columns; col++ ) pieces[row][col] = Storage.randomInt( 1, colours );

		// Each item goes on a different cell of the filled rows, so items must be at most height
		// times columns or this loop never ends.
		while( items > 0 )
		{
			int row = Storage.randomInt( rows - height, rows - 1 );
			int col = Storage.randomInt( 0, columns - 1 );

			if( extras[row][col][0] == 0 )
			{
				extras[row][col][0] = 1;
				items--;
			}
		}
	}


	/* the percentage of visible cells that hold a piece */
	public final int countLeft()
	{
		int count = 0;

		for( int row = 2; row < rows; row++ )
			for( int col = 0; col < columns; col++ )
				if( pieces[row][col] != 0 ) count++;

		// Counts rows 2 and below only. With 12 rows and 10 columns, 10 pieces in 100 cells give
		// 10; the division rounds down.
		return count * 100 / ( ( rows - 2 ) * columns );
	}


	/* breaks the group of colour joined to row, col when it has at least min pieces */
	public final int clearGroup( int row, int col, int colour, int min )
	{
		boolean[][] marked = new boolean[rows][columns];
		int count = mark( marked, row, col, colour );

		// A group smaller than min is left as it is.
		if( count < min ) return 0;

		for( row = 2; row < rows; row++ )
			for( col = 0; col < columns; col++ )
			{
				if( !marked[row][col] ) continue;

				// Breaking a piece that holds an item freezes the time and removes the item.
				if( extras[row][col][0] != 0 )
				{
					GameScreen.timeFrozen = true;
					GameScreen.freezeStartMillis = System.currentTimeMillis();
					extras[row][col][0] = 0;
				}
				pieces[row][col] = 100;
			}

		return count;
	}


	private int mark( boolean[][] marked, int row, int col, int colour )
	{
		// Hidden rows never join. A falling piece is negative and a breaking one is 100 or more,
		// so neither matches a resting colour.
		if( row < 2 || row >= rows || col < 0 || col >= columns || marked[row][col] || pieces[row][col] != colour ) return 0;

		marked[row][col] = true;

		// The recursion can go as deep as the number of visible cells.
		return 1 + mark( marked, row - 1, col, colour ) + mark( marked, row + 1, col, colour )
		         + mark( marked, row, col - 1, colour ) + mark( marked, row, col + 1, colour );
	}


	/* gravity: a piece over an empty or falling cell falls, one cell per 10 tenths */
	public final void settle()
	{
		// Goes bottom up, so a piece moved into row + 1 is not visited again in the same pass.
		for( int row = rows - 1; row >= 0; row-- )
			for( int col = 0; col < columns; col++ )
			{
				int piece = Math.abs( pieces[row][col] );

				if( piece == 0 || piece >= 100 ) continue;

				// A piece rests on the bottom row or on any positive cell, breaking ones included.
				if( row == rows - 1 || pieces[row + 1][col] > 0 )
				{
					pieces[row][col] = piece;
					offsets[row][col] = 0;
				}
				else if( offsets[row][col] < 10 )
				{
					// At 5 tenths per call, the third call after a piece starts falling moves it
					// down a cell.
					pieces[row][col] = -piece;
					offsets[row][col] += 5;
				}
				else if( pieces[row + 1][col] == 0 )
				{
					// Moves only into an empty cell; over a falling piece it waits at offset 10.
					// The item travels with the piece.
					pieces[row + 1][col] = -piece;
					extras[row + 1][col][0] = extras[row][col][0];
					extras[row + 1][col][1] = extras[row][col][1];
					pieces[row][col] = 0;
					offsets[row][col] = 0;
					extras[row][col][0] = 0;
					extras[row][col][1] = 0;
				}
			}
	}


	/* per column, how many pieces it holds */
	public final int[] columnSupports()
	{
		int[] support = new int[columns];

		for( int row = 0; row < rows; row++ )
			for( int col = 0; col < columns; col++ )
				if( pieces[row][col] != 0 ) support[col]++;

		return support;
	}


	/* pushes every column up one row and fills the bottom row with new pieces */
	public final void compact()
	{
		for( int row = 0; row < rows - 1; row++ )
		{
			// Rows move by reference, so the old row 0 is dropped.
			pieces[row] = pieces[row + 1];
			offsets[row] = offsets[row + 1];
			extras[row] = extras[row + 1];
		}

		// New arrays, so the bottom row is not shared with the row above it.
		pieces[rows - 1] = new int[columns];
		offsets[rows - 1] = new int[columns];
		extras[rows - 1] = new int[columns][2];

		for( int col = 0; col < columns; col++ ) pieces[rows - 1][col] = Storage.randomInt( 1, colours );
	}


	/* puts a new piece with a thrown item at row, col and pushes the pieces above it up */
	public final void landPiece( int row, int col )
	{
		// Whatever was in row 0 of this column is lost.
		for( int up = 0; up < row; up++ )
		{
			pieces[up][col] = pieces[up + 1][col];
			offsets[up][col] = offsets[up + 1][col];
			extras[up][col][0] = extras[up + 1][col][0];
			extras[up][col][1] = extras[up + 1][col][1];
		}

		pieces[row][col] = Storage.randomInt( 1, colours );
		offsets[row][col] = 0;
		extras[row][col][0] = -1;
		// Stamped on the timers[4] clock, which is the clock tickPieces compares against.
		extras[row][col][1] = GameScreen.timers[4].millis();
	}


	/* removes thrown items 10 s old or older */
	public final void tickPieces()
	{
		// A thrown item expires once 10000 ms have passed on the same clock.
		for( int row = 0; row < rows; row++ )
			for( int col = 0; col < columns; col++ )
				if( extras[row][col][0] < 0 && extras[row][col][1] + 10000 <= GameScreen.timers[4].millis() ) extras[row][col][0] = 0;
	}
}

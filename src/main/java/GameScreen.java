/*
 * Runs a grid-clearing puzzle level by level on an MIDP canvas. runLoop shows the level label for
 * three seconds, then calls updateState and redraw every 75 ms until finished is set. Key handlers
 * set one-shot flags that handleInput reads to move the cursor and clear groups through Board,
 * while spawnPiece, applyGravity, tickTimer and checkProgress move the board, the clocks and the
 * end checks forward. When the pieces left fall below the level's threshold, a bonus state scans
 * empty cells for points, and then nextLevel rebuilds the board. paintScreen draws the current
 * state and also advances the sun, break and cursor-press counters, so painting and logic share
 * state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas
{

	/**
	 * Static, so every instance shares it. Index 5 paces frames and the label hold, index 3 times
	 * piece spawns, index 4 is read for item ages, and index 2 is reset with each level.
	 */
	public static Timer[] timers = { new Timer(), new Timer(), new Timer(), new Timer(), new Timer(), new Timer() };

	/* state */
	public int         state;

	static final int STATE_PLAY   = 1;
	static final int STATE_PAUSE  = 2;
	static final int STATE_BONUS  = 3;
	static final int STATE_LABEL  = 4;

	public boolean     finished;
	/**
	 * Set together with finished: 0 when timeLeft runs out, 1 when the board is back to 100 pieces
	 * after the target was reached, 2 past the last level, and 3 or 4 from pause menu items 2 and
	 * 3.
	 */
	public int         result;
	public int         frameCount;

	// held direction: 1 up, 2 down, 3 left, 4 right, 0 none
	private int        pendingKey = 0;
	/**
	 * Set to 2 after each move and decremented at the start of handleInput, so a held direction
	 * repeats every second frame.
	 */
	private int        keyRepeatTimer;
	/**
	 * One-shot flags set on key press and cleared after handleInput uses them, so a quick tap
	 * still moves once even if the key is released before the next frame.
	 */
	boolean            moveLeft;
	boolean            moveRight;
	boolean            moveUp;
	boolean            moveDown;
	boolean            firePressed;

	/* board core */
	Board              board;
	/**
	 * Rows 0 and 1 are never drawn and the cursor cannot reach them, so the visible grid is rows -
	 * 2 by columns, which is 10 x 10 = 100 cells.
	 */
	int                columns = 10;
	int                rows = 12;

	/* bonus scan cursor */
	int                scanCol;
	int                scanRow;
	int                scanTick;
	boolean            scanFinished;
	
	/* board layout */
	int                cellSize;
	int                boardX;
	int                boardY;
	
	/* player cursor */
	int                cursorCol;
	int                cursorRow;
	/**
	 * -1 when idle. 0..2 are the cursor-press frames, which paintScreen advances one per paint.
	 */
	int                fireFrame = -1;
	/**
	 * In play, paintScreen sets this while a cell runs its break animation, and fire presses are
	 * ignored. In bonus it marks a scan hole shown for three ticks.
	 */
	boolean            breakShowing = false;

	/* board timer */
	int                timeLeft;
	long               lastTickMillis;
	/**
	 * Static. startBonus sets it. tickTimer clears it once the clock passes freezeStartMillis +
	 * 10000, and while set it halts the rising clock and the level-second countdown.
	 */
	static boolean     timeFrozen;
	static long        freezeStartMillis;

	/* sprites */
	Sprite             piecesSprite;
	Sprite             hudSprite;
	Sprite             chestSprite;
	Sprite             birdSprite;
	Sprite             itemsSprite;
	Sprite             cursorSprite;
	Sprite             breakSprite;
	Sprite             bruteSprite;
	Sprite             girlSprite;
	Sprite             counterSprite;
	Sprite             sunSprite;

	Sequence           girlSequence;
	int                girlX;
	int                girlY;
	int                girlState;
	boolean            targetReady;

	Sequence           bruteSequence;
	int                bruteTargetX;
	int                bruteY;
	int                bruteStep;
	int                bruteState;
	boolean            bruteTimeout;
	boolean            bruteArrived;

	Sequence           birdSequence;
	int                birdX;
	/**
	 * A 16.16 fixed-point y, so fractional per-step slopes add up. birdY holds its integer part.
	 */
	int                birdYFixed;
	int                birdStepX;
	int                birdStepY;
	int                birdState;
	int                birdY;

	/**
	 * A 16.16 fixed-point x. It starts at the right edge and paintScreen subtracts sunStep on
	 * every play paint.
	 */
	int                sunXFixed;
	int                sunY;
	int                sunStep;
	int[]              sunFrames;
	int                sunFrameIndex;

	/* timer/counter display */
	boolean            hurry;
	int[]              digitFrames;
	/**
	 * One row per score digit: [0] x, [1] y, [2] roll frame (0 means idle), [3] digit value.
	 */
	int[][]            digitSlots;
	int                digitWidth;
	int                digitSpacing;
	int                counterX;
	int                counterY;
	int                counterTotalWidth;
	String             scoreText;
	String             digitText;

	int                boardCenterX;
	int                boardBottomY;
	int                boardTopY;

	/* level opening label */
	int                labelX;
	int                labelY;
	int                labelWidth;
	int                labelHeight;
	int                labelHalfWidth;
	int                labelHalfHeight;
	String             levelLabel;

	/* level difficulty */
	int                levelSecondsLeft;
	long               lastSecondMillis;
	int                lastSpawnMillis;
	int                spawnCol;
	int                spawnRow;
	int                score;
	int                savedScore;   // score including the bonus, applied when the bonus scan is skipped

	/* board progress data */
	int                progress;
	/**
	 * Static, set from the constructor's intro flag. When true, timeLeft counts up instead of
	 * down.
	 */
	static boolean     timeIncreasing;
	boolean            targetReached;

	/* level geometry and timing */
	int                level;
	int[][]            levelTable;


	/**
	 * level is a zero-based row of levelTable, so 0..19 are valid.
	 */
	public GameScreen( int level, boolean intro )
	{
		super();
		this.level = level;
		timeIncreasing = intro;
	}


	/**
	 * The label frame is drawn once with no updates. After that each loop resets timer 5, updates,
	 * redraws and holds for FRAME_DELAY, so update and paint time count toward the frame period.
	 */
	public final void runLoop() throws Exception
	{
		final long FRAME_DELAY = 75; 
		
		initGame();

		running = true;

		/* show level label */
		timers[5].reset();
		state = STATE_LABEL;
		redraw();
		timers[5].holdFor( 3000 );
		
		/* main state loop */
		state = STATE_PLAY;
		while( !finished )
		{
			timers[5].reset();
			updateState();
			redraw();
			timers[5].holdFor( FRAME_DELAY );
		}

		running = false;
	}


	public final int getScore()
	{
		return score;
	}


	/**
	 * Order matters. layoutBoard needs piecesSprite for cellSize, initActors reads boardY and
	 * levelTable, and initCounter needs counterSprite.
	 */
	public final void initGame() throws Exception
	{
		loadSprites();
		layoutBoard();
		initLevel();
		initActors();
		initCounter();
		initLabel();
		state = STATE_PLAY;
	}


	/* loads the sprite sheets */
	private void loadSprites() throws Exception
	{
		piecesSprite  = new Sprite( "pieces.ibs" );
		hudSprite     = new Sprite( "setting.ibs" );
		chestSprite   = new Sprite( "chest.ibs" );
		birdSprite    = new Sprite( "bird.ibs" );
		itemsSprite   = new Sprite( "items.ibs" );
		cursorSprite  = new Sprite( "cursor.ibs" );
		breakSprite   = new Sprite( "break.ibs" );
		bruteSprite   = new Sprite( "brute.ibs" );
		girlSprite    = new Sprite( "girl.ibs" );
		counterSprite = new Sprite( "counter.ibs" );
		sunSprite     = new Sprite( "sun.ibs" );
	}


	/* calculates cell size and board anchors for the hud */
	private void layoutBoard()
	{
		// The width of the first piece frame sets the grid pitch.
		cellSize = piecesSprite.getWidth(0);
		// Shift binds looser than minus, so this is (width - 2 - cellSize*columns) / 2. Width 240
		// with cellSize 20 gives (240 - 2 - 200) >> 1 = 19.
		boardX = Screen.width - 2 - cellSize * columns >> 1;
		// The board's top edge sits a fixed 211 px above the bottom of the screen, whatever the
		// screen height.
		boardY = Screen.height - 211;

		// The cursor starts at column 5, row 6, inside the visible rows 2..11.
		cursorCol = columns/2;
		cursorRow = rows/2;

		// Half of the left margin. The progress gauge, chest and perched bird are drawn there, so
		// with boardX 19 it is 9.
		boardCenterX = boardX/2;
		boardTopY = boardY - cellSize;
		// The bottom of the visible grid. The gauge spans boardTopY (one cell above the board) to
		// here.
		boardBottomY = boardY + cellSize * ( rows - 2 );
	}

	/**
	 * Builds one row per level and applies the current row. Columns 0, 1 and 5 go to Board, 2 sets
	 * the level-second countdown, 3 goes to clearGroup, 4 sets timeLeft and the sun's speed, 6 is
	 * the target threshold and 7 the bonus threshold.
	 */
	public final void initLevel() throws Exception
	{
		//                    hr	bot	time strt	scr col	line score
		levelTable = new int[][]
		{ 
			{ rows - 2,	2,	11,	2,	180,	3,	80,	20 },
			{ rows - 2,	2,	11,	2,	180,	3,	80,	20 },
			{ rows - 2,	2,	10,	2,	180,	4,	80,	20 },
			{ rows - 2,	2,	10,	2,	180,	4,	80,	20 },
			{ rows - 2,	2,	 8,	2,	180,	4,	80,	20 },
			{ rows - 2,	2,	 8,	2,	180,	4,	80,	20 },
			{ rows - 2,	2,	 7,	2,	240,	4,	80,	20 },
			{ rows - 2,	2,	 7,	2,	240,	4,	80,	20 },
			{ rows - 2,	3,	 6,	2,	240,	5,	80,	20 },
			{ rows - 2,	3,	 6,	2,	240,	5,	80,	20 },
			{ rows - 2,	3,	 5,	2,	240,	5,	80,	20 },
			{ rows - 2,	5,	 5,	2,	360,	5,	80,	20 },
			{ rows - 2,	5,	 5,	2,	360,	6,	80,	20 },
			{ rows - 2,	5,	 5,	2,	360,	6,	80,	20 },
			{ rows - 2,	5,	 5,	2,	360,	6,	80,	20 },
			{ rows - 2,	4,	 5,	2,	360,	6,	80,	20 },
			{ rows - 2,	4,	 5,	2,	360,	6,	80,	20 },
			{ rows - 2,	4,	 5,	2,	360,	6,	80,	20 },
			{ rows - 2,	3,	 5,	2,	360,	6,	80,	20 },
			{ rows - 2,	3,	 5,	2,	360,	6,	80,	20 }
		};

		board = new Board( rows, columns, levelTable[level][5], levelTable[level][0], levelTable[level][1], this );
		
		// Both second counters start from now, so the first whole second is measured from level
		// start.
		lastTickMillis = System.currentTimeMillis();

		// Level 0 gives 180 clock seconds.
		timeLeft = levelTable[level][4];
				          
		levelSecondsLeft = levelTable[level][2];
		lastSecondMillis = System.currentTimeMillis();
		timers[2].reset();
		timers[3].reset();
		hurry = false;
		targetReached = false;

		// Score is reset only here. nextLevel keeps it, so it builds up across levels.
		score = 0;
	}


	/* places the actors and the sun for the current level */
	public final void initActors()
	{
		// The girl stands 10 px plus half her width from the right edge, anchored at the bottom.
		girlX = Screen.width - 10 - girlSprite.getWidth(0) / 2;
		girlY = Screen.height - 4;
		girlState = 0;
		targetReady = false;
		
		bruteTargetX = Screen.centerX;
		bruteY = boardY - cellSize;
		// Pixels per frame for the bonus walk. A height of 320 gives (320 / 15) / 2 = 10.
		bruteStep = (Screen.height/15) / 2;
		bruteState = 0;
		bruteTimeout = false;
		bruteArrived = false;
		
		birdX = boardCenterX;
		// The shift applies to the whole sum. The perch height is the point column 6 percent of
		// the way up the gauge, lowered by two bird heights, then converted to fixed point.
		birdYFixed = boardBottomY - ( levelTable[level][6] * ( boardBottomY - boardTopY ) / 100 ) + ( birdSprite.getHeight(0) << 1 ) << 16;
		birdState = 0;
		birdY = birdYFixed >> 16;
		birdStepX = ( Screen.width/15 ) / 4;
		// The fixed-point rise per horizontal pixel toward the brute's y, times birdStepX, so the
		// bird reaches bruteY as birdX reaches bruteTargetX. A 50 px rise over 110 px gives
		// 3276800 / 110 = 29789 per pixel, times a step of 4 = 119156, about 1.8 px per step.
		birdStepY = (( bruteY << 16 ) - birdYFixed) / ( bruteTargetX - birdX ) * birdStepX;

		girlSequence  = new Sequence( 0, girlX, girlY );
		bruteSequence = new Sequence( 1, bruteTargetX, bruteY );
		birdSequence  = new Sequence( 2, birdX, birdYFixed >> 16 );
		

		girlSequence.sprite  = girlSprite;
		bruteSequence.sprite = bruteSprite;
		birdSequence.sprite  = birdSprite;

		girlSequence.active  = true;
		bruteSequence.active = true;
		birdSequence.active  = true;

		girlSequence.play(  0, true, true );
		bruteSequence.play( 0, true, true );
		birdSequence.play(  0, true, true );

		// 25 entries, one per play paint, holding frame 0 for 8 paints, 1 for 7, 2 for 3 and 1 for
		// 7.
		sunFrames = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1 };
		sunFrameIndex = 0;
		sunXFixed     = Screen.width << 16;
		sunY          = 4 + sunSprite.getHeight(0) / 2;
		// Moves the full screen width in 15 * timeLeft paints. Level 0 gives 2700 paints.
		sunStep       = ( Screen.width << 16 ) / ( 15 * levelTable[level][4] );
	}


	/* lays out the score counter slots */
	private void initCounter()
	{	
		digitFrames = new int[] { 1, 2, 3, 4, 5, 6, 3, 7, 8 };

		digitWidth = counterSprite.getWidth(0);
		digitSpacing = counterSprite.getWidth(1);
		// Two end caps of frame 0's width plus five digit slots of frame 1's width.
		counterTotalWidth = digitWidth * 2 + digitSpacing * 5;
		counterX = Screen.centerX - ( counterTotalWidth / 2 );
		counterY = Screen.height - 4;

		digitSlots = new int[5][5];
		
		for( int slot = 0; slot < 5; slot++ )
		{
			// Slots sit side by side after the left cap. Idle frame 0 and the stored digit start
			// at 0.
			digitSlots[slot][0] = counterX + digitWidth + ( digitSpacing * slot );
			digitSlots[slot][1] = counterY;
			digitSlots[slot][2] = 0;
			digitSlots[slot][3] = 0;
			digitSlots[slot][4] = 0;
		}

	}


	public final void initLabel()
	{
		// The level number shown is one-based.
		levelLabel = Text.getString(32) + " " + ( level + 1 );
		Text.setFont("fs");
		// Pads the text by 20 px across and 8 px down. The box is centred on the screen.
		labelWidth = Text.stringWidth( levelLabel ) + 20;
		labelHeight = Text.stringHeight( levelLabel ) + 8;
		labelHalfWidth = labelWidth / 2;
		labelHalfHeight = labelHeight / 2;
		labelX = Screen.centerX - labelHalfWidth;
		labelY = Screen.centerY - labelHalfHeight;
	}


	/**
	 * Play runs input first so a clear is seen by gravity, and checkProgress last so it judges
	 * this frame's board.
	 */
	public final void updateState() throws Exception
	{
		switch( state )
		{
	    	case STATE_PLAY: // otwiera plansze
	    		
	    		handleInput();
	    		updateScoreDigits();
	    		spawnPiece();
	    		applyGravity();
			    updateAnimations();
	    		tickTimer();
	    		checkProgress();
	    	break;
	    	
	    	// With no break, control runs on into the label case after the menu closes, so the
	    	// digits are refreshed in the same update.
	    	case STATE_PAUSE:

	    		running = false;
	    		showPauseMenu();
	    		running = true;

	    	case STATE_LABEL: // rysuje napis

	    		updateScoreDigits();
	    		break;
	    	
	    	// The level advances only once the scan is done and the brute has sat down.
	    	case STATE_BONUS: // scena bonusu
	    		applyGravity();
	            updateAnimations();
	    		scanHoles();
	    		updateScoreDigits();
	    		if( scanFinished && bruteArrived ) nextLevel();
	    		break;
		}
	}

	
	/**
	 * && binds tighter than ||, so a one-shot flag moves the cursor at once, while a held
	 * pendingKey moves it only when the repeat timer is at 0. Rows stay within the visible
	 * 2..rows-1.
	 */
	private void handleInput()
	{

		if( keyRepeatTimer > 0 )
        {
        	keyRepeatTimer--;
        }

		if( moveLeft || pendingKey == 3 && keyRepeatTimer == 0 )
		{
			if( cursorCol > 0 ) cursorCol--;

			keyRepeatTimer = 2;
			moveLeft = false;
		}

		if( moveRight || pendingKey == 4 && keyRepeatTimer == 0 )
		{
			if( cursorCol < columns - 1 ) cursorCol++;

			keyRepeatTimer = 2;
			moveRight = false;
		}

		if( moveUp || pendingKey == 1 && keyRepeatTimer == 0 )
		{
			if( cursorRow > 2 ) cursorRow--;

			keyRepeatTimer = 2;
			moveUp = false;
		}

		if( moveDown || pendingKey == 2 && keyRepeatTimer == 0 )
		{
			if( cursorRow < rows - 1 ) cursorRow++;

			keyRepeatTimer = 2;
			moveDown = false;
		}

		if( firePressed && !breakShowing )
		{
			if( board.pieces[cursorRow][cursorCol] > 0 )
			{
				// Clears the group at the cursor's colour and returns the count. Each piece gives
				// 20, plus 10 more each when more than 3 are cleared: 3 gives 60, 4 gives 80 + 40
				// = 120.
				int cleared = board.clearGroup( cursorRow, cursorCol, board.pieces[cursorRow][cursorCol], levelTable[level][3] );
				score += cleared * 20;
				if( cleared > 3 ) score += cleared * 10;
			}

			// The press animation starts even on an empty cell.
			fireFrame = 0;
			firePressed = false;
		}
	}


	/**
	 * Keeps the last five digits, zero-padded: 1234 becomes "01234" and 123456 becomes "23456".
	 */
	private void updateScoreDigits()
	{

		// The last five digits, left-padded to five.
		scoreText = String.valueOf( score % 100000 );

		int length = scoreText.length();
		
		for( int i = 0; i < 5 - length; i++)
		{
			scoreText = "0" + scoreText;
		}

		for( int i = 0; i < 5; i++ )
		{
			// Both branches take one character, because the text is always five long here.
			digitText = ( i < 4 )? scoreText.substring(i, i+1) : scoreText.substring(i);

			// A slot starts rolling only when it is idle and its digit changed. The new value is
			// stored at once but only shown when the roll ends.
			if( digitSlots[i][2] == 0 && Integer.parseInt(digitText) != digitSlots[i][3] )
			{
				digitSlots[i][2]++;
				digitSlots[i][3] = Integer.parseInt(digitText);
			}

			if( digitSlots[i][2] > 0 )
			{	
				// The roll goes 1, then 2 in the same call, then 3..7 over the next frames, then
				// 0. The digit text comes back six frames after the change.
				digitSlots[i][2] = ( digitSlots[i][2] < 7 )? digitSlots[i][2] + 1 : 0;
			}

		}
	}


	/**
	 * While no spawn target is pending, a random occupied visible cell is picked every 6 s for the
	 * girl to deliver to. Pieces tick every frame either way.
	 */
	private void spawnPiece()
	{

		if( targetReady )
		{
			/* nothing to do */			
		}
		else if( lastSpawnMillis + 6000 < timers[3].millis() )
		{

			timers[3].reset();
			lastSpawnMillis = timers[3].millis();
		

			// This loops until it lands on an occupied cell in rows 2..rows-1, or finds the board
			// empty; checkProgress then starts the bonus.
			do{

				spawnRow = Storage.randomInt( 2, rows - 1 );
				spawnCol = Storage.randomInt( 0, columns - 1 );
				targetReady = board.pieces[spawnRow][spawnCol] > 0;

			} while( !targetReady && board.countLeft() > 0 );

		}

		board.tickPieces();
	}


	/**
	 * Besides the level-second countdown, this settles the board and then shifts pieces sideways
	 * so columns close toward the middle.
	 */
	private void applyGravity()
	{

		if( targetReached && !timeFrozen && !bruteTimeout )
		{
			// Counts only after the target is reached, while time isn't frozen and no timeout is
			// pending.
			if( ( ( System.currentTimeMillis() - lastSecondMillis ) / 1000 ) >= 1 )
			{
				lastSecondMillis = System.currentTimeMillis();
				levelSecondsLeft--;
			}
		}

		// The refill happens at once, so the next timeout comes one full column-2 period later.
		if( levelSecondsLeft == 0 )
		{
			levelSecondsLeft = levelTable[level][2];
			bruteTimeout = true;
		}

		board.settle();
		
		// Read after settle. A zero marks a column the drift step below acts on.
		int[] support = board.columnSupports(); 

		for( int col = 0; col < support.length; col++ )
		{
		
			// Left-half columns push pieces right into the next column, and right-half columns
			// pull them left from the next one.
			if( col < columns >> 1 )
			{
				if ( support[col + 1] == 0 )
				{
					// From the bottom row upward, it moves only the bottom-up run of cells that
					// meet the condition, stopping at the first that does not. Each frame moves
					// pieces one column, with both extras slots.
					for( int row = rows - 1; row > 0; row-- )
					{
						if( board.pieces[row][col] > 0 && board.pieces[row][col + 1] == 0 )
						{
							board.pieces[row][col + 1] = board.pieces[row][col];
							board.extras[row][col + 1][0] = board.extras[row][col][0];
							board.extras[row][col + 1][1] = board.extras[row][col][1];
							board.pieces[row][col] = 0;
							board.extras[row][col][0] = 0;
							board.extras[row][col][1] = 0;
						}
						else break;
					}
				}
			}
			else
			{
				// The last column has no right neighbour, so it is skipped.
				if ( support[col] == 0 && col < columns - 1 )
				{
					for( int row = rows - 1; row > 0; row-- )
					{
						if( board.pieces[row][col] == 0 && board.pieces[row][col + 1] > 0 )
						{
							board.pieces[row][col] = board.pieces[row][col + 1];
							board.extras[row][col][0] = board.extras[row][col + 1][0];
							board.extras[row][col][1] = board.extras[row][col + 1][1];
							board.pieces[row][col + 1] = 0;
							board.extras[row][col + 1][0] = 0;
							board.extras[row][col + 1][1] = 0;
						}
						else break;
					}
				}
			}
		}
	}


	/**
	 * Girl states: 0 idle, 1 hurry, 3 delivering. Bird: 0 waiting, 1 animating, 2 flying. The
	 * brute's play states run through 0, 1, 2, 5 and 9, and his bonus states through 6, 7 and 8.
	 */
	private void updateAnimations()
	{

		switch( state )
		{	
			case STATE_PLAY:

				/* girl */
				switch( girlState )
				{
					case 0: /* idle girl sequence */
						// Delivery takes priority. It is checked first, and hurry only applies
						// when no target is pending.
						if( targetReady )
						{
							girlSequence.play( 3, true, false );
							girlState = 3;
						}

						if( hurry && !targetReady)
						{
							girlSequence.play( 1, true, true );
							girlState = 1;
						}

						break;

					case 1: /* hurry state */
						if( targetReady )
						{
							girlSequence.play( 3, true, false );
							girlState = 3;
						}
						break;

					case 3: // lands the spawned piece when the animation ends

						if( girlSequence.isFinished() )
						{
							// The piece lands only after the delivery animation finishes. Clearing
							// targetReady lets spawnPiece pick again.
							board.landPiece( spawnRow, spawnCol );
							targetReady = false;

							if( hurry )
							{
								girlSequence.play( 1, true , true );
								girlState = 1;
							} 
							else
							{
								girlState = 0;
							}
						}

						break;
				}
				girlSequence.update();

				/* bird */
				if ( birdSequence.active )
				{
					switch( birdState )
					{
						case 0: /* waiting for the target line */
							// targetReached is latched in checkProgress, so the bird takes off
							// once per level.
							if ( targetReached )
							{
								birdSequence.play( 1, true, false );
								birdState = 1;
							}
							break;

						case 1: /* waiting for bird animation to finish */
							if( birdSequence.isFinished() )
							{
								birdState = 2;
							}
							break;

						case 2: /* bird flies across the screen until it leaves it */
							// active is computed from the position before this step, so the bird
							// moves one more step after leaving.
							birdSequence.active = ( birdX < Screen.width && birdYFixed > 0 );
							birdX    += birdStepX;
							birdYFixed += birdStepY;
							birdSequence.setX( birdX );
							birdSequence.setY( birdYFixed >> 16 );
							break;
					}

					birdSequence.update();
				}
				
				
				switch( bruteState )
				{
					/* brute sequence */
					case 0: // starts once the bird reaches him
						// The brute's sequence starts once the flying bird reaches his x.
						if( birdX >= bruteTargetX )
						{
							bruteSequence.play( 1, true, false );
							bruteState = 1;
						}
						break;
					case 1: // the sequence reports the next state
						bruteState = bruteSequence.advance();	
						break;
					// Idle. A pending timeout plays animation 5, and otherwise hurry switches to
					// animation 9.
					case 2:
						if( bruteTimeout )
						{
							bruteSequence.play( 5, true, false );
							bruteState = 5;
						} 					
						else if( hurry )
						{
							bruteSequence.play( 9, true, true );
							bruteState = 9;
						}
						break;
					case 5:
						if( bruteSequence.isFinished() )
						{	
							if( hurry )
							{
								bruteState = 9;
							}
							else
							{
								bruteState = 2;
							}
							bruteTimeout = false;
							// The board is compacted and the timeout cleared only once animation 5
							// has finished.
							board.compact();
						}
						break;
					case 9:
						if( bruteTimeout )
						{
							bruteSequence.play( 5, true, false );
							bruteState = 5;
						}
						else if( !hurry )
						{
							bruteSequence.play( 2, true, true );
							bruteState = 2;
						}
				}
				
				bruteSequence.update();
				
				break;

			case STATE_BONUS:

				/* brute sequence */
				switch( bruteState )
				{
					case 6:
						if( bruteSequence.isFinished() )
						{
							bruteSequence.play( 7, true, true );
							bruteState = 7;
						}
						break;

					case 7: // walks down to the bottom of the board
						// Walks down bruteStep px a frame until at or past the bottom of the
						// visible grid, then sits.
						if( bruteY < boardY + ( cellSize * ( rows - 2 ) ) )
						{
							bruteY += bruteStep;
							bruteSequence.setY( bruteY );
						}
						else
						{
							bruteSequence.play( 8, true, false );
							bruteState = 8;
						}
						break;

					case 8:  // sit down
						// Becomes true when the sit animation ends, which updateState needs before
						// nextLevel.
						bruteArrived = bruteSequence.isFinished();
						break;
				}
				break;
		}
	}


	/**
	 * Runs only in play. The count-up mode respects the freeze, but the count-down mode does not
	 * check it.
	 */
	public final void tickTimer()
	{
		if( timeFrozen && System.currentTimeMillis() > freezeStartMillis + 10000 )
		{
			timeFrozen = false;
		}

		if( timeIncreasing )
		{
			// The base is reset to now rather than moved by 1000, so extra milliseconds are
			// dropped: a check at 1070 ms counts one second and starts again from there.
			if( !timeFrozen && ( ( ( System.currentTimeMillis() - lastTickMillis) / 1000 ) >= 1) )
			{
				lastTickMillis = System.currentTimeMillis();
				timeLeft++;
			}
		}
		else if( ( ( System.currentTimeMillis() - lastTickMillis ) / 1000 ) >= 1 )
		{
			lastTickMillis = System.currentTimeMillis();
			timeLeft--;
		}
		

	}


	/**
	 * Moves one cell per frame through rows 2..rows-1. Each empty cell adds 5 and pauses the scan
	 * for three ticks while its break frame shows.
	 */
	public final void scanHoles()
	{
		if( !scanFinished )
		{
			if( !breakShowing )
			{
				// Columns advance first. Wrapping past the last row finishes the scan, and that
				// final step is not scored.
				if( scanCol < columns - 1 ) scanCol++;
				else
				{
					scanCol = 0;

					if( scanRow < rows - 1 ) scanRow++;
					else scanFinished = true;
				}

				if( !scanFinished && board.pieces[scanRow][scanCol] == 0 )
				{
					breakShowing = true;
					score += 5;
				}
			}
			else
			{
				// scanTick 0..2 is also the break frame paintScreen draws.
				if( scanTick < 2 )
				{
					scanTick++;
				}
				else
				{
					breakShowing = false;
					scanTick = 0;
				}
			}
		}
	}


	public final void checkProgress()
	{
		// The count of pieces left. Since the visible grid has 100 cells, it also reads as a
		// percent on the gauge.
		progress = board.countLeft();

		// Latched: once below column 6 (80), it stays true until the next level.
		if( !targetReached ) targetReached = progress < levelTable[level][6];

		// Below column 7 (20) the bonus starts. On the last level the game ends with result 2
		// instead. The checks below still run in the same call.
		if( progress < levelTable[ level ][7] )
		{
			if( level < levelTable.length - 1 ) 
			{
				startBonus();
				
			}
			else
			{
				result = 2;
				finished = true;
			}
		}

		if( timeLeft <= 0 )
		{
			result = 0;
			finished = true;
		}

        // A board refilled to all 100 cells after reaching the target ends the game with result 1.
        if( targetReached && progress == 100 )
        {
            result = 1;
            finished = true;
        }

		// Hurry drives the girl and brute animations while the count is back above the target.
		hurry = ( targetReached && progress > levelTable[level][6] );	
		
		frameCount++;
	}
      
	
	/**
	 * Switches to bonus, stops the clocks, starts the girl's and brute's bonus animations and aims
	 * the scan just before cell (2,0).
	 */
	public final void startBonus()
	{
		timeFrozen = true;
		state = STATE_BONUS;
		scanFinished = false;
		breakShowing = false;
		scanTick = 0;
		girlSequence.play( 2, true, true );
		bruteSequence.play( 6, true, false );
		bruteState = 6;
		scanRow = 2;
		scanCol = -1;

		// The full scan gives 5 per empty visible cell. With 100 cells, progress 15 gives score +
		// 425. A fire press applies this total at once.
		savedScore = score + 5 * ( 100 - progress );
	}
	
	
	/**
	 * Rebuilds actors, layout and board for the next row. Score is kept, and the cursor goes back
	 * to the centre. It blocks for the 3-second label inside this update before play resumes.
	 */
	public final void nextLevel() throws Exception
	{
		if( level < levelTable.length - 1 )
		{
			level++;
			initActors();
			layoutBoard();
			board = new Board( rows, columns, levelTable[level][5], levelTable[level][0], levelTable[level][1], this );
			
			lastTickMillis = System.currentTimeMillis();

			timeLeft = levelTable[level][4];
			
			levelSecondsLeft = levelTable[level][2];
			lastSecondMillis = System.currentTimeMillis();
			timers[2].reset();
			timers[3].reset();

			hurry = false;
			targetReached = false;
			breakShowing = false;

			initLabel();
			timers[5].reset();
			state = STATE_LABEL;
			redraw();
			timers[5].holdFor( 3000 );
			state = STATE_PLAY;

		}
		else
		{
			result = 2;
			finished = true;
		}
	}


	/**
	 * Resume sets play. After the confirm menu the state stays STATE_PAUSE, so the pause menu
	 * opens again on the next frame. Items 2 and 3 end the game.
	 */
	public final void showPauseMenu()
			throws Exception
	{
		Menu m = new Menu( 0 );
		m.setTitle( Text.getString(22) );
		m.setItems( new String[] { Text.getString( 12 ),
		                           Text.getString( 3 ),
				                   Text.getString( 11 ),
				                   Text.getString( 6 ) } );
		m.show();
		int i = m.getSelected();
		if( i == 0 ) state = STATE_PLAY;
		else if( i == 1 ) showConfirmMenu();
		else if( i == 2 )
		{
			result = 3;
			finished = true;
		}
		else if( i == 3 )
		{
			result = 4;
			finished = true;
		}
		// Drops any direction or fire flags set while the menu was up.
		clearKeys();
	}


	public final void showConfirmMenu()
			throws Exception
	{
		Menu m = new Menu( 0 );
		m.setTitle( Text.getString(16) );
		m.setItems( new String[] { Text.getString( 7 ),
		                           Text.getString( 8 ) } );
		m.show();
		// Stores whether the first option was chosen, then saves under "game".
		Storage.setFlag( m.getSelected() == 0 );
		Storage.save( "game", true );
	}


/**
 *  Adds two integers clamping result to [0, 255].
 *
 *@param  base  base integer
 *@param  inc   integer to add to base
 *@return       result clamped to range [0, 255]
 */
	public final int addClamped( int base, int inc )
	{
		// 250 + 10 gives 255, and 5 + -10 gives 0.
		return base + inc > 255 ? 255 : base + inc < 0 ? 0 : base + inc;
	}


/**
 *  Fills area using additive gradient technique.
 */
	public final void fillGradient( Graphics g, int x, int y, int w, int h, int steps, int r1, int g1, int b1, int r2, int g2, int b2 )
	{
		int r = 0, gn = 0, bn = 0, rc = 0, gc = 0, bc = 0, ystart = 0;

		// Integer division sets each band's increment. (255 - 170) / 10 = 8, so red runs 170..242
		// over 10 bands and never reaches 255.
		rc = ( r2 - r1 ) / steps;
		gc = ( g2 - g1 ) / steps;
		bc = ( b2 - b1 ) / steps;

		// Any remainder of h / steps is left unfilled at the bottom.
		int bandHeight = h / steps;

		// The loop draws steps bands of h / steps each. Colours are clamped to 0..255.
		for( int i = 0; i < steps; i++ )
		{
			g.setColor( addClamped( r1, r ), addClamped( g1, gn ), addClamped( b1, bn ) );
			g.fillRect( x, y + ystart, w, bandHeight );
			ystart += bandHeight;
			r += rc;
			gn += gc;
			bn += bc;
		}
	}


	/**
	 * Play painting also moves game state forward: the sun moves, break values step toward
	 * clearing, and the cursor-press frame advances.
	 */
	public final void paintScreen( Graphics g, boolean running )
	{

		switch( state )
		{
		case STATE_PLAY:

	    	g.setColor( 0x000000 );// clear board
	    	g.fillRect( 0, 0, Screen.width, Screen.height );
	                                                                   
	    	g.setColor( 0xfffffe );		// draw board outline
	    	g.drawRect( boardX - 1,	
			            boardY - 1,
				        cellSize * columns + 1,
				        cellSize * ( rows - 2 ) + 1 );

	    	// Drawn after the outline, so it covers any part of the outline in the top half of the
	    	// screen.
	    	fillGradient( g, 0, 0, Screen.width, Screen.centerY, 10, 170, 211, 220, 255, 255, 255 );// background
	
	        sunSprite.draw( g, sunFrames[sunFrameIndex], sunXFixed >> 16, sunY, Graphics.HCENTER | Graphics.VCENTER, 0 );
	        sunXFixed -= sunStep;
	        sunFrameIndex = ( sunFrameIndex < sunFrames.length - 1 )? sunFrameIndex + 1 : 0;

	    	hudSprite.draw( g, 1, Screen.centerX, boardY - cellSize/2, Graphics.HCENTER | Graphics.BOTTOM, 0 );
	    	hudSprite.draw( g, 2, Screen.centerX, boardY - 2, Graphics.HCENTER | Graphics.TOP, 0 );
	    	
	    	// draw pices
	        for( int by = 2; by < rows; by++ )
	        	for ( int bx = 0; bx < columns; bx++ )
	        	{
	        		// Values of 100 and above are cells that are breaking, not pieces.
	        		if ( board.pieces[ by ][ bx ] >= 100 )
	        		{
	        			if ( board.pieces[ by ][ bx ] < 105 )
	        			{
	        				// Any value from 100 to 104 is a break animation: each paint shows
	        				// frame value % 5 and steps the value by one, so 100..104 plays frames
	        				// 0..4 and 105 clears the cell. While a cell is in that range,
	        				// breakShowing stays true and fire input is ignored.
	        				breakShowing = true;
	        				breakSprite.draw( g,
	        						( board.pieces[ by ][ bx ] ) % 5,
	        						boardX + bx * cellSize + cellSize / 2,
	        						boardY + ( by - 2 ) * cellSize + board.offsets[ by ][ bx ] + cellSize / 2,
	        						Graphics.HCENTER | Graphics.VCENTER,
	        						0 );
	        				
	        				board.pieces[ by ][ bx ]++;
	        			}
	        			else
	        			{
	        				breakShowing = false;
	        				board.pieces[ by ][ bx ] = 0;
	        			}
	        		}
	        		else if ( board.pieces[ by ][ bx ] != 0 )
	        		{
	        			// Negative and positive values with the same magnitude use the same frame.
	        			// Offsets are in tenths of a cell, so offset 5 with cellSize 20 lowers the
	        			// piece 10 px.
	        			int frame = Math.abs( board.pieces[ by ][ bx ] ) - 1;
	        			piecesSprite.draw( g,
	        					frame,
	        					boardX + bx * cellSize,
	        					boardY + ( by - 2 ) * cellSize + board.offsets[ by ][ bx ] * cellSize / 10,
	        					Graphics.LEFT | Graphics.TOP,
	        					0 );
	        		}
	        		
	        		// draw pices item
					int item;

					// extras[0] holds the item: positive draws it steadily, negative makes it
					// blink against the age stored in extras[1].
					if ( ( item = board.extras[ by ][ bx ][ 0 ] ) > 0 )
					{
						itemsSprite.draw( g,
								item - 1,
								boardX + bx * cellSize + cellSize/2,
								boardY + ( by - 2 ) * cellSize + board.offsets[ by ][ bx ] * cellSize / 10 + cellSize/2,
								Graphics.HCENTER | Graphics.VCENTER,
								0 );
					}
					else if ( item < 0 )
					{
						// blink faster once the item is more than 5 seconds old
						if ( board.extras[by][bx][1] + 5000 > timers[4].millis()  && frameCount % 8 < 4 )
						{
						
							item = Math.abs( item );
							itemsSprite.draw( g,
									item - 1,
									boardX + bx * cellSize + cellSize/2,
									boardY + ( by - 2 ) * cellSize + board.offsets[ by ][ bx ] * cellSize / 10 + cellSize/2,
									Graphics.HCENTER | Graphics.VCENTER,
									0 );
						}
						else if( board.extras[by][bx][1] + 5000 < timers[4].millis() && frameCount % 4 < 2 )
						{
							item = Math.abs( item );
							itemsSprite.draw( g,
									item - 1,
									boardX + bx * cellSize + cellSize/2,
									boardY + ( by - 2 ) * cellSize + board.offsets[ by ][ bx ] * cellSize / 10 + cellSize/2,
									Graphics.HCENTER | Graphics.VCENTER,
									0 );
						}
					}
		        }

	    	g.setColor( 0xfffffe );			// draw cursor
	    	g.drawRect( boardX + cursorCol * cellSize - 1,
			            boardY + ( cursorRow - 2 ) * cellSize - 1, cellSize + 1, cellSize + 1 );
	    	
	    	hudSprite.draw( g, 0, Screen.centerX, Screen.height, Graphics.HCENTER | Graphics.BOTTOM, 0 );

	        // cursor pressing animation!
	    	if( fireFrame == -1 )
	    		cursorSprite.draw( g, 0, boardX + cursorCol * cellSize + cellSize/2, boardY + ( cursorRow - 2
				) * cellSize + cellSize/2, Graphics.RIGHT | Graphics.BOTTOM, 0 );
	    	else
	    	{
	    		// Each press frame shifts the sprite one more pixel down and right.
	    		cursorSprite.draw( g, fireFrame, boardX + cursorCol * cellSize + cellSize/2 + fireFrame, boardY
				+ ( cursorRow - 2 ) * cellSize + cellSize/2 + fireFrame, Graphics.RIGHT | Graphics.BOTTOM, 0 );

				if( fireFrame < 2 ) fireFrame++;
				else fireFrame = -1;
	    	}

			// draw brute animation on screen
			bruteSequence.paint( g );

	    	// draw girl animation on screen
			girlSequence.paint( g );

			paintHud( g );
			
			// small black triangle near the bottom left corner
			drawSpan( g, 20, Screen.height, 10, true, 0 );

			break;


		// Bonus painting skips the sun and draws only values 1..99, so breaking cells aren't
		// shown.
		case STATE_BONUS: // scena bonusu

			// draw board background
			g.setColor( 0x000000 );//clear board
			g.fillRect( 0, 0, Screen.width, Screen.height );

	    	g.setColor( 0xfffffe );		// draw board outline
	    	g.drawRect( boardX - 1,	boardY - 1,
				        cellSize * columns + 1,
				        cellSize * ( rows - 2 ) + 1 );

	        
	    	fillGradient( g, 0, 0, Screen.width, Screen.centerY, 10, 170, 211 ,220, 255, 255, 255 );
	        
	    	hudSprite.draw( g, 1, Screen.centerX, boardY - cellSize/2, Graphics.HCENTER | Graphics.BOTTOM, 0 );
	    	hudSprite.draw( g, 2, Screen.centerX, boardY - 2, Graphics.HCENTER | Graphics.TOP, 0 );

	    	// draw pices
	    	
		    for( int by = 2; by < rows; by++ )
		    	for ( int bx = 0; bx < columns; bx++ )
		    	{
					int frame = 0;

					if ( board.pieces[ by ][ bx ] > 0 && board.pieces[ by ][ bx ] < 200 )
					{
						frame = Math.abs( board.pieces[ by ][ bx ] ) - 1;
						if ( board.pieces[ by ][ bx ] < 100 )
						{
						piecesSprite.draw( g,
								frame,
								boardX + bx * cellSize,
								boardY + ( by - 2 ) * cellSize + board.offsets[ by ][ bx ] * cellSize / 10,
								Graphics.LEFT | Graphics.TOP,
								0 );
						}
					}
					
		    	}

		    // draw scan holes
		    if( breakShowing && !scanFinished )
			    breakSprite.draw( g, scanTick, boardX + scanCol * cellSize + cellSize/2, boardY + ( scanRow - 2 ) * cellSize +
			    board.pieces[ scanRow ][ scanCol ] + cellSize/2, Graphics.HCENTER | Graphics.VCENTER, 0 );

			hudSprite.draw( g, 0, Screen.centerX, Screen.height, Graphics.HCENTER | Graphics.BOTTOM, 0 );

			// draw brute animation on screen
			bruteSequence.paint( g );

			// draw girl animation on screen
			girlSequence.paint( g );

			paintHud( g );

			break;

		// Same static scene as bonus, plus the centred label box with a 2 px black border.
		case STATE_LABEL: // rysuje napis

			// draw board background
			g.setColor( 0x000000 );//clear board
			g.fillRect( 0, 0, Screen.width, Screen.height );

	    	g.setColor( 0xfffffe );		// draw board outline
	    	g.drawRect( boardX - 1,	boardY - 1,
				        cellSize * columns + 1,
				        cellSize * ( rows - 2 ) + 1 );

	        
	    	fillGradient( g, 0, 0, Screen.width, Screen.centerY, 10, 170, 211 ,220, 255, 255, 255 );
	        
	    	hudSprite.draw( g, 1, Screen.centerX, boardY - cellSize/2, Graphics.HCENTER | Graphics.BOTTOM, 0 );
	    	hudSprite.draw( g, 2, Screen.centerX, boardY - 2, Graphics.HCENTER | Graphics.TOP, 0 );

	    	// draw pices
	    	
		    for( int by = 2; by < rows; by++ )
		    	for ( int bx = 0; bx < columns; bx++ )
		    	{
					int frame = 0;

					if ( board.pieces[ by ][ bx ] > 0 && board.pieces[ by ][ bx ] < 200 )
					{
						frame = Math.abs( board.pieces[ by ][ bx ] ) - 1;
						if ( board.pieces[ by ][ bx ] < 100 )
						{
						piecesSprite.draw( g,
								frame,
								boardX + bx * cellSize,
								boardY + ( by - 2 ) * cellSize + board.offsets[ by ][ bx ] * cellSize / 10,
								Graphics.LEFT | Graphics.TOP,
								0 );
						}
					}
					
		    	}

			hudSprite.draw( g, 0, Screen.centerX, Screen.height, Graphics.HCENTER | Graphics.BOTTOM, 0 );

			// draw brute animation on screen
			bruteSequence.paint( g );

			// draw girl animation on screen

			girlSequence.paint( g );
	    			

			// level label box

			g.setColor( 0x000000 );
			g.fillRoundRect( labelX - 2, labelY - 2, labelWidth + 4, labelHeight + 4, 10, 10 );
			g.setColor( 0xffffff );
			g.fillRoundRect( labelX, labelY, labelWidth, labelHeight, 10, 10 );

			Text.setFont("fs");
			Text.draw( g, labelX + labelHalfWidth, labelY + labelHalfHeight, Graphics.HCENTER | Graphics.VCENTER, levelLabel );

			paintHud( g );
			
			break;
		}
	}


	/**
	 * Draws range horizontal lines, each one pixel wider on both sides, stacked up or down from
	 * the apex. Range 10 gives widths 1, 3, …, 19 px.
	 */
	public final void drawSpan( Graphics g, int fromX, int fromY, int range, boolean upward, int color )
	{
		g.setColor( color );
	
		for( int i = 0; i < range; i++ )
		{
			g.drawLine( 
				fromX - i,
				upward? fromY - i : fromY + i,
				fromX + i,
				upward? fromY - i : fromY + i );
		}
	}


	public final void paintHud( Graphics g )
	{
		/* chest */
		chestSprite.draw( g, 0, boardCenterX + 2, boardTopY, Graphics.LEFT | Graphics.BOTTOM, 0 );
		
		g.setColor( 0xcc6600 );
		g.drawLine( boardCenterX + 2, boardTopY - chestSprite.getHeight(0), boardCenterX + 2, boardTopY );
		// The gauge line runs from the chest down to the progress height: progress 50 over a 200
		// px span ends 100 px above boardBottomY.
		g.drawLine( boardCenterX + 2, boardTopY, boardCenterX + 2, boardBottomY - ( ( progress * ( boardBottomY - boardTopY ) ) / 100 ) );
		
		chestSprite.draw( g, 1, boardCenterX,     boardBottomY - ( ( progress * ( boardBottomY - boardTopY ) ) / 100 ), Graphics.HCENTER | Graphics.TOP, 0 );

		/* bird */
		birdSprite.draw( g, birdSprite.frameCount() - 1, boardCenterX + cellSize, birdY - 3
			, Graphics.RIGHT | Graphics.TOP, 0 );
		birdSequence.paint( g );
	
		/* counter */

		counterSprite.draw( g, 0, counterX, counterY, Graphics.LEFT | Graphics.BOTTOM, 0 );
		
		for( int i = 0; i < 5; i++ )
		{	
			counterSprite.draw( g, digitFrames[digitSlots[i][2]], digitSlots[i][0], digitSlots[i][1], Graphics.LEFT | Graphics.BOTTOM, 0 );
			// The numeral is drawn over the slot only when idle, so it is hidden during the roll.
			if( digitSlots[i][2] == 0 ){
				Text.setFont("fb");
				Text.draw( g, digitSlots[i][0] + digitSpacing / 2, digitSlots[i][1] - 4, Graphics.HCENTER | Graphics.BOTTOM, "" + digitSlots[i][3] );
			}
		}
		// right end of the counter, drawn mirrored
		counterSprite.draw( g, 0, counterX + digitWidth + ( digitSpacing * 5 ), counterY, Graphics.LEFT | Graphics.BOTTOM, 8192 );
	}

	
	private void clearKeys()
	{
		pendingKey = 0;
		moveLeft = false;
		moveRight = false;
		moveUp = false;
		firePressed = false;
	}

	/**
	 * In play, keyCode -6 pauses and -5 or 5 fire, with fire ignored while a break runs. In bonus,
	 * fire ends the scan at once and applies savedScore.
	 */
	public final void handleKeyPress( int keyCode, int gameAction )
	{
		if( state == STATE_PLAY )
		{
			// Arrow keys are matched by their game action, the other keys by their code.
			switch( gameAction >= Canvas.UP && gameAction <= Canvas.DOWN ? gameAction : keyCode )
			{
				case -6:
					state = STATE_PAUSE;
				break;
				case Canvas.KEY_NUM2:
				case Canvas.UP: 
					pendingKey = 1;
					moveUp = true;
				break;
				case Canvas.KEY_NUM4:
				case Canvas.LEFT:
					pendingKey = 3;
					moveLeft = true;
				break;
				case Canvas.KEY_NUM6: 
				case Canvas.RIGHT:
					pendingKey = 4;
					moveRight = true;
				break;
				case -5: 
				case Canvas.KEY_NUM5:
					if( !breakShowing ) firePressed = true;
				break;
				case Canvas.KEY_NUM8:
				case Canvas.DOWN:
					pendingKey = 2;
					moveDown = true;
					break;
			}

			return;
		}

		if( state == STATE_BONUS )
		{
			if( gameAction == Canvas.FIRE || keyCode == -5 ) 
			{	
				scanFinished = true;
				score = savedScore;
			}
		}
	}


    /**
     * A direction's held pendingKey is cleared only if it matches that direction, so releasing an
     * older key keeps a newer held one repeating.
     */
    public final void handleKeyRelease( int keyCode, int gameAction )
	{
		if( state == STATE_PLAY )
		{
			switch( gameAction >= Canvas.UP && gameAction <= Canvas.DOWN ? gameAction : keyCode )
			{
				case Canvas.KEY_NUM2:
				case Canvas.UP:
					if( pendingKey == 1 )
					{
						pendingKey = 0;
					}
					moveUp = false;
					break;
				case Canvas.KEY_NUM4:
				case Canvas.LEFT:		
					if( pendingKey == 3 )
					{
						pendingKey = 0;
					}
					moveLeft = false;
					break;
				case Canvas.KEY_NUM6:
				case Canvas.RIGHT:	
					if( pendingKey == 4 )
					{
						pendingKey = 0;
					}
					moveRight = false;
					break;
				case Canvas.KEY_NUM8:
				case Canvas.DOWN:	
					if( pendingKey == 2 )
					{
						pendingKey = 0;
					}
					moveDown = false;
					break;
			}
		}
	}
}

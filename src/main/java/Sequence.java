import javax.microedition.lcdui.Graphics;

/**
 * Plays an actor's animations: actor 0 is the girl, 1 the brute, 2 the bird.
 */
public final class Sequence
{
	/**
	 * Every frame of every animation is shown for this long.
	 */
	static final int FRAME_MILLIS = 150;

	// Per actor and animation number, the sprite frames it shows; null where there is none.
	static final int[][][] FRAMES =
	{
		// girl: idle, hurry, bonus, throw
		{ { 0, 1 }, { 0, 2 }, { 3, 1 }, { 2, 2, 0 } },
		// brute: asleep, waking, awake, -, -, stomp, bonus start, walking, sitting down, hurry
		{ { 0 }, { 0, 1, 2 }, { 2 }, null, null, { 3, 4, 3, 4 }, { 2, 8, 2, 8 }, { 5, 6 }, { 2, 7 }, { 8, 2 } },
		// bird: waiting, take-off
		{ { 0 }, { 1, 2, 1, 2 } }
	};

	// Per actor and animation number, the animation that advance() starts once it has finished.
	static final int[][] NEXT =
	{
		{ 0, 1, 2, 0 },
		{ 0, 2, 2, 3, 4, 2, 7, 7, 8, 9 },
		{ 0, 1 }
	};

	Sprite             sprite;
	boolean            active;

	private int        actor;
	private int        x;
	private int        y;
	private int        animation;
	private int        frame;
	private boolean    loop;
	private Timer      clock = new Timer();


	/**
	 * Animation starts at 0 and looping off until play is called.
	 */
	public Sequence( int actor, int x, int y )
	{
		this.actor = actor;
		this.x = x;
		this.y = y;
	}


	public final void play( int animation, boolean restart, boolean loop )
	{
		// Replaying the animation already running, without restart, changes nothing, not even the
		// loop flag.
		if( restart || animation != this.animation )
		{
			this.animation = animation;
			this.loop = loop;
			frame = 0;
			clock.reset();
		}
	}


	/* moves to the frame that the clock has reached */
	public final void update()
	{
		int length = FRAMES[actor][animation].length;
		int step = clock.millis() / FRAME_MILLIS;

		// With 3 frames at 500 ms, step is 3: a loop shows frame 0, a one-shot stays on its last
		// frame, 2.
		frame = loop ? step % length : Math.min( step, length - 1 );
	}


	public final boolean isFinished()
	{
		// Finishing depends on the clock alone, not on how often update was called.
		return !loop && clock.millis() >= FRAMES[actor][animation].length * FRAME_MILLIS;
	}


	/* starts the follow-up of a finished one-shot; returns the animation now playing */
	public final int advance()
	{
		// A follow-up always loops. Animations whose FRAMES entry is null must never be played,
		// because update, isFinished and paint index it.
		if( isFinished() ) play( NEXT[actor][animation], true, true );

		return animation;
	}


	public final void setX( int x )
	{
		this.x = x;
	}


	public final void setY( int y )
	{
		this.y = y;
	}


	public final void paint( Graphics g )
	{
		// Drawn with its bottom centre at x, y.
		if( active ) sprite.draw( g, FRAMES[actor][animation][frame], x, y, Graphics.HCENTER | Graphics.BOTTOM, 0 );
	}
}

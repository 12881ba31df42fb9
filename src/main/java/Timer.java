/**
 * Measures the time since a mark and paces the game loop.
 */
public final class Timer
{
	private long mark = System.currentTimeMillis();


	public final void reset()
	{
		mark = System.currentTimeMillis();
	}


	public final int millis()
	{
		// The int wraps after about 24.8 days.
		return (int)( System.currentTimeMillis() - mark );
	}


	/* sleeps until ms have passed since the mark */
	public final void holdFor( long ms ) throws InterruptedException
	{
		// The mark is not moved; the caller resets it for the next frame.
		long left = mark + ms - System.currentTimeMillis();

		if( left > 0 ) Thread.sleep( left );
	}
}

/**
 * The size of the full-screen canvas, filled in by GameCanvas.
 */
public final class Screen
{
	/**
	 * These stay 0 until a GameCanvas is constructed.
	 */
	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;
}

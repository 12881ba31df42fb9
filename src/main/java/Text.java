import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's strings, from /strings.txt, and the font they are measured and drawn in.
 */
public final class Text
{
	private static Hashtable strings;
	private static Font      font = Font.getDefaultFont();


	public static String getString( int index )
	{
		// Loaded on first use; an index with no line gives null.
		if( strings == null ) load();

		return (String) strings.get( new Integer( index ) );
	}


	/* reads the index=text lines of /strings.txt */
	private static void load()
	{
		strings = new Hashtable();

		try
		{
			InputStream in = Text.class.getResourceAsStream( "/strings.txt" );
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			for( int b; ( b = in.read() ) != -1; ) bytes.write( b );
			in.close();

			String text = new String( bytes.toByteArray(), "UTF-8" );

			for( int start = 0, end; start < text.length(); start = end + 1 )
			{
				// A last line with no newline runs to the end of the text.
				if( ( end = text.indexOf( '\n', start ) ) < 0 ) end = text.length();

				String line = text.substring( start, end );
				int split = line.indexOf( '=' );

				// Lines with no '=' or starting with '=' are skipped. A non-numeric key throws and
				// fails the load. A '\r' before the newline stays in the text.
				if( split > 0 ) strings.put( Integer.valueOf( line.substring( 0, split ) ), line.substring( split + 1 ) );
			}
		}
		catch( Exception e )
		{
			throw new RuntimeException( e.toString() );
		}
	}


	/* "fs" is the small plain system font, "fb" the bold one */
	public static void setFont( String name )
	{
		// Any name but "fb" gives the plain style.
		font = Font.getFont( Font.FACE_SYSTEM, name.equals( "fb" ) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL );
	}


	public static int stringWidth( String s )
	{
		return font.stringWidth( s );
	}


	public static int stringHeight( String s )
	{
		// One line's height, whatever s holds.
		return font.getHeight();
	}


	/* draws s in black; drawString takes no VCENTER, so it becomes TOP half a line higher */
	public static void draw( Graphics g, int x, int y, int anchor, String s )
	{
		if( ( anchor & Graphics.VCENTER ) != 0 )
		{
			// With a 16-pixel font, a centre at y 50 becomes a top at y 42.
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= font.getHeight() / 2;
		}

		g.setColor( 0x000000 );
		g.setFont( font );
		g.drawString( s, x, y, anchor );
	}
}

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet (.ibs): a short frame count, each frame's x, y, width and height in the image
 * as shorts, then the PNG image to the end of the file.
 */
public final class Sprite
{
	private Image     image;
	private short[][] frames;


	public Sprite( String name ) throws Exception
	{
		// DataInputStream reads the shorts big-endian.
		DataInputStream in = new DataInputStream( Sprite.class.getResourceAsStream( "/" + name ) );

		frames = new short[ in.readShort() ][ 4 ];

		for( int i = 0; i < frames.length; i++ )
			for( int j = 0; j < 4; j++ ) frames[i][j] = in.readShort();

		// The image is read from the rest of the stream after the frame table.
		image = Image.createImage( in );
		in.close();
	}


	public final int getWidth( int frame )
	{
		return frames[frame][2];
	}


	public final int getHeight( int frame )
	{
		return frames[frame][3];
	}


	public final int frameCount()
	{
		return frames.length;
	}


	/* draws a frame at the anchor; transform 8192 mirrors it left to right */
	public final void draw( Graphics g, int frame, int x, int y, int anchor, int transform )
	{
		short[] f = frames[frame];

		// Any transform other than 8192 draws the frame unmirrored.
		g.drawRegion( image, f[0], f[1], f[2], f[3],
				transform == 8192 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y, anchor );
	}
}

import java.util.Random;
import javax.microedition.rms.RecordStore;

/**
 * Random numbers and the saved setting.
 */
public final class Storage
{
	private static final Random random = new Random();
	private static boolean      flag;


	/* a random int from min to max, both included */
	public static int randomInt( int min, int max )
	{
		// max must not be below min. For example, randomInt( 2, 4 ) is 2 plus nextInt( 3 ), so 2,
		// 3 or 4.
		return min + random.nextInt( max - min + 1 );
	}


	public static void setFlag( boolean value )
	{
		flag = value;
	}


	/* writes the flag as the one record of the record store name */
	public static void save( String name, boolean create ) throws Exception
	{
		// With create false, a store that does not exist makes this throw.
		RecordStore store = RecordStore.openRecordStore( name, create );
		byte[] data = { (byte)( flag ? 1 : 0 ) };

		// The first record added to a store gets ID 1, so later saves overwrite that same record.
		if( store.getNumRecords() == 0 ) store.addRecord( data, 0, 1 );
		else store.setRecord( 1, data, 0, 1 );

		store.closeRecordStore();
	}
}

/*
 * Wraps a DataInputStream so reads never throw: a failed read returns 0, an empty string or false
 * and sets a sticky failed flag that hasFailed reports. Callers can read a whole record and check
 * once at the end; the flag is never cleared.
 */
import java.io.DataInputStream;

public final class DataReader
{
	private boolean failed;
	private DataInputStream in;
	
	protected DataReader(DataInputStream in)
	{
		this.in = in;
	}
	
	public final byte readByte()
	{
		byte b;
		
		try
		{
			b = in.readByte();
		}
		catch(Exception unused)
		{
			failed = true;
			b = 0;
		}

		return b;
	}
	
	public final int readUnsignedByte()
	{
		int b;
		
		try
		{
			b = in.readUnsignedByte();
		}
		catch(Exception unused)
		{
			failed = true;
			b = 0;
		}

		return b;
	}
	
	public final long readLong()
	{
		long l;
		
		try
		{
			l = in.readLong();
		}
		catch(Exception unused)
		{
			failed = true;
			l = 0L;
		}

		return l;
	}
	
	public final String readString()
	{
		String s;
		
		try
		{
			s = in.readUTF();
		}
		catch(Exception unused)
		{
			failed = true;
			s = "";
		}

		return s;
	}
	
	public final short readShort()
	{
		short n;
		
		try
		{
			n = in.readShort();
		}
		catch(Exception unused)
		{
			failed = true;
			n = 0;
		}

		return n;
	}
	
	/**
	 * Once the stream field is null, any later read fails with a caught exception and sets the
	 * flag.
	 */
	public final void close()
	{
		try
		{
			in.close();
		}
		catch(Exception unused){}

		in = null;
	}
	
	/**
	 * The whole array is requested; a stream that ends early sets the flag instead of throwing.
	 */
	public final void readFully(byte[] b)
	{
		int l = b.length;

		try
		{
			in.readFully(b, 0, l);
		}
		catch(Exception unused)
		{
			failed = true;
		}
	}
	
	public final boolean hasFailed()
	{
		return failed;
	}
	
	public final int readUnsignedShort()
	{
		int n;
		
		try
		{
			n = in.readUnsignedShort();
		}
		catch(Exception unused)
		{
			failed = true;
			n = 0;
		}

		return n;
	}
	
	public final boolean readBoolean()
	{
		boolean value;
		
		try
		{
			value = in.readBoolean();
		}
		catch(Exception unused)
		{
			failed = true;
			value = false;
		}

		return value;
	}
	
	public final int readInt()
	{
		int n;
		
		try
		{
			n = in.readInt();
		}
		catch(Exception unused)
		{
			failed = true;
			n = 0;
		}

		return n;
	}
}

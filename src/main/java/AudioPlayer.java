/*
 * Plays one sound clip through the MIDP media API, either from an in-memory byte array or, when
 * none is given, from a resource stream. Each play call reuses an existing player after
 * prefetching it, or builds a new one for the clip's format, then realizes it, prefetches it, sets
 * loop count and volume, and starts it, retrying after failures. stop tears the player down so the
 * next play rebuilds it, while the loop count and volume fields carry over to the rebuilt player.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.util.ContextHolder;

public final class AudioPlayer extends Updatable implements PlayerListener
{
	/**
	 * Indexed by formatIndex and prefixed with "audio/" to form the content type, so index 1 gives
	 * "audio/x-wav".
	 */
	private static final String[] mimeTypes = new String[]{"midi", "x-wav", "amr", "x-ogg", "mpeg", "aac"};

	private Player player;
	
	private VolumeControl volumeControl;
	
	private int volume;

	private int loopCount;
	
	private int formatIndex;

	private byte[] data;
	
	public AudioPlayer(int formatIndex, byte[] data)
	{
		this.formatIndex = formatIndex;
		this.data = data;

		// No player exists until the first play call; construction only stores the clip and
		// registers the object.
		Updatable.register(this);
	}

	private void applyVolume()
	{
		// Looked up afresh on each call because stop discards the player the control came from; a
		// player without a volume control leaves the level unapplied.
		volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
		
		if(volumeControl != null)
		{
			volumeControl.setLevel(volume);
		}
	}

	@Override
	public final void play()
	{
		Platform.sleep(100);
		
		boolean error = false;
		
		// up to three attempts to start playback
		for(int i = 0;;)
		{
			error = false;

			// A player kept from an earlier play is only prefetched again and given the current
			// volume; its loop count is not set again here.
			if(player != null)
			{
				try
				{
					player.prefetch();

					applyVolume();
				}
				catch(Exception unused){}
			}
			else
			{
				InputStream is = null;
				
				if(data != null)
			    {
					is = new ByteArrayInputStream(data, 0, data.length);
			    }
				else
				{
					is = ContextHolder.getResourceAsStream(getClass(), null);
				}

				try
				{
					try
					{
						// An index outside 0..5 throws here and is caught, leaving player null so
						// play returns.
						player = Manager.createPlayer(is, "audio/" + mimeTypes[formatIndex]);
					}
					catch(Exception unused)
					{
						if(player != null)
						{
							try
							{
								player.close();
							}
							catch(Exception unused1){}
							
							player = null;
						}
					}

					if(player != null)
					{
						try
						{
							player.realize();
						}
						catch(Exception unused){}
						
						try
						{
							player.prefetch();
						}
						catch(Exception unused){}

						try
						{
							player.setLoopCount(loopCount);
						}
						catch(Exception unused){}

						try
						{
							applyVolume();
						}
						catch(Exception unused){}
					}
				}
				finally
				{
					if(is != null)
					{
						try
						{
							is.close();
						}
						catch(Exception unused){}
					}
				}
			}

			if(player == null)
			{
				// No player could be built, so play returns at once without retrying.
				return;
			}

			try
			{
				player.start();
			}
			catch(Exception unused)
			{
				error = true;
			}

			if(!error)
			{
				break;
			}
		
			// A failed start releases the player through stop, so the next attempt builds a
			// fresh one from data or the resource.
			i++;

			// Each failed start costs a teardown and a 2-second pause; after the third failure the
			// loop ends with error still true, so the closing 100 ms pause is skipped.
			stop();

			Platform.sleep(2000);

			if(i >= 3)
			{
				break;
			}
		}

		if(!error)
		{
			Platform.sleep(100);
		}
	}
	
	@Override
	public final void setLoopCount(int count)
	{
		loopCount = count;
	}
	
	@Override
	public final boolean isActive()
	{
		if(player == null)
		{
			return false;
		}

		try
		{
			return player.getState() == Player.STARTED;
		}
		catch(Exception unused)
		{
			return false;
		}
	}
	
	@Override
	public final void stop()
	{
		// Each teardown step has its own try, so a failure in stop or deallocate still lets close
		// run and the field be cleared.
		if(player != null)
		{
			try
			{
				if(player != null)
				{
					player.stop();
				}
			}
			catch(Exception unused){}
			
			try
			{
				if(player != null)
				{
					player.deallocate();
				}
			}
			catch(Exception unused){}
			
			try
			{
				if(player != null)
				{
					player.close();
				}
			}
			catch(Exception unused){}
			
			player = null;
		}
	}
	
	@Override
	public final void setVolume(int level)
	{
		// An unchanged level is ignored; with no player the level is only stored and is applied by
		// the next play.
		if(volume != level)
		{
			volume = level;

			if(player != null)
			{
				applyVolume();
			}
		}
	}

	public final void playerUpdate(Player source, String event, Object eventData){}
}

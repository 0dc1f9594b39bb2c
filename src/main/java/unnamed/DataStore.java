package unnamed;

/**
 * Keeps the one sound that is playing. Sound players synchronize on it while
 * they create or close their {@code Player}.
 */
public final class DataStore
{
	public SoundPlayer current;

	public DataStore()
	{
	}

	/** Closes the current sound, then plays the given one; null only closes. */
	public final synchronized void load(SoundPlayer sound)
	{
		SoundPlayer old = current;
		// current is cleared before the old sound is closed, and is set again only after a start
		// succeeds. A sound that fails to start is closed, and current stays null.
		current = null;
		if(old != null && old.player != null)
			old.close();
		if(sound != null)
		{
			// A sound that still has a player is closed first, so that play starts it anew.
			if(sound.player != null)
				sound.close();
			sound.play();
			if(sound.player != null)
			{
				try
				{
					sound.player.start();
					current = sound;
				}
				catch(Throwable t)
				{
					sound.close();
				}
			}
		}
	}

	/** Stops the current sound without releasing it. */
	public final synchronized void stop()
	{
		SoundPlayer sound = current;
		if(sound != null && sound.player != null)
		{
			try
			{
				sound.player.stop();
			}
			catch(Throwable t)
			{
			}
		}
	}

	/** Forgets a sound that has closed its player. */
	public final synchronized void remove(SoundPlayer sound)
	{
		if(current == sound)
			current = null;
	}
}

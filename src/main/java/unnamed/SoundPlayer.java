/*
 * Wraps a media Player built from an in-memory byte array. Creation, state queries and closing all
 * hold the data store's lock. Subclasses supply the content type.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
	public byte[] data = null;
	public Player player;

	public String getContentType()
	{
		return "Undefined";
	}

	public final void close()
	{
		synchronized (TileMatchGame.getDataStore())
		{
			TileMatchGame.getDataStore().remove(this);
			this.player.close();
			this.player = null;
		}
	}

	/**
	 * Returns 0 while no player exists.
	 */
	public final int getState()
	{
		int state = 0;

		synchronized (TileMatchGame.getDataStore())
		{
			if (this.player != null)
			{
				state = this.player.getState();
			}
		}

		return state;
	}

	/**
	 * Only creates and realizes the player. Any failure is swallowed, so player may stay as it was
	 * or be created but not realized.
	 */
	public final void play()
	{
		try
		{
			synchronized (TileMatchGame.getDataStore())
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(this.data);
				this.player = Manager.createPlayer(stream, this.getContentType());
				this.player.realize();
			}
		}
		catch (Throwable t)
		{
		}
	}
}

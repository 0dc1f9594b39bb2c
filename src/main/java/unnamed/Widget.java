package unnamed;

public class Widget
{
	public final void detach()
	{
		TileMatchGame.game.screen.timer.add(this);
	}

	public void applyState(int direction, boolean key, DataRecord data)
	{
	}

	public void onEvent(int time, int state)
	{
	}
}

/*
 * Base for timer-driven objects: start adds this object to the current screen's timer, and
 * subclasses override onEvent and applyState.
 */
package unnamed;

public class Widget
{
	public final void start()
	{
		TileMatchGame.game.screen.timer.addChild(this);
	}

	public void applyState(int direction, boolean key, DataRecord data)
	{
	}

	public void onEvent(int time, int state)
	{
	}
}

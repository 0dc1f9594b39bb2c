/*
 * Runs the game as a MIDlet. The first startApp builds the shared game objects once under
 * TileMatchGame.lock, starts a tick thread and shows the canvas. The thread's run loop ticks the
 * canvas under the same lock, repaints outside it and sleeps to keep a steady period. pauseApp,
 * destroyApp and quit stop that loop by clearing ticker. quit also sets quitting, so that either
 * it or the loop calls finish, and finish calls notifyDestroyed at most once.
 */
package ca.jamdat.flight;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.Board;
import unnamed.DataStore;
import unnamed.GameCanvas;
import unnamed.LineRenderer;
import unnamed.NavigableContainer;
import unnamed.PhaseController;
import unnamed.ResourceLoader;
import unnamed.TileMatchGame;

/**
 * The MIDlet: builds the application on the first start, drives the timer
 * from its own thread and passes key events to the canvas.
 */
public final class J2MEApp extends MIDlet implements Runnable
{
	// time between two ticks, in milliseconds
	private static final int TICK_PERIOD = 40;

	public GameCanvas canvas;
	public boolean initialized;
	public Thread ticker;
	public boolean quitting;
	public boolean destroyed;

	public J2MEApp()
	{
	}

	public void startApp()
	{
		// Records whether this call built the app, so that setCurrent runs only once and outside
		// the lock.
		boolean first = false;
		synchronized(TileMatchGame.lock)
		{
			if(!initialized)
			{
				TileMatchGame.game = new AppContext();
				TileMatchGame.game.app = this;
				TileMatchGame.appInstance = this;
				TileMatchGame.midlet = this;
				TileMatchGame.spriteCanvas = new LineRenderer(new int[] {176, 208, 0});
				TileMatchGame.game.loader = new ResourceLoader();
				TileMatchGame.game.dataStore = new DataStore();
				TileMatchGame.game.randomSeed = (int) System.currentTimeMillis();
				TileMatchGame.engine = new Board();
				canvas = new GameCanvas();
				TileMatchGame.showScreen((byte) 2, new PhaseController((byte) 26), -2);
				initialized = true;
				first = true;
			}
			else
			{
				// On a resume this undoes the setExpanded(true) that pauseApp applied.
				TileMatchGame.game.screen.setExpanded(false);
			}
			// pauseApp and destroyApp null the ticker, so a resume after a pause starts a fresh
			// thread; after quit no thread is started again.
			if(ticker == null && !quitting)
			{
				canvas.lastTickTime = System.currentTimeMillis();
				ticker = new Thread(this);
				ticker.start();
			}
		}
		if(first)
			Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp()
	{
		synchronized(TileMatchGame.lock)
		{
			if(!initialized)
				return;
			TileMatchGame.game.screen.setExpanded(true);
			// DataStore.load(null) only closes the current sound, so pausing silences it.
			TileMatchGame.getDataStore().load(null);
			// The run loop sees the cleared ticker at its next check and exits without calling
			// finish, because quitting is still false.
			ticker = null;
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		synchronized(TileMatchGame.lock)
		{
			// Cleared before the initialized test, so a tick thread stops even when the app was
			// never fully built.
			ticker = null;
			if(!initialized)
				return;
			NavigableContainer screen = TileMatchGame.game.screen;
			// When the screen is not marked visible, its focus node gets event -116 once and the
			// flag is then set, so a later call skips the dispatch.
			if(!screen.visibleFlag)
			{
				if(screen.focusNode != null)
					screen.focusNode.dispatch(screen.focusNode, -116, -1);
				screen.visibleFlag = true;
			}
			TileMatchGame.getDataStore().load(null);
		}
	}

	/** A key event from the canvas: type 0 is a press, 1 a release. */
	public void onEvent(int code, int type)
	{
		synchronized(TileMatchGame.lock)
		{
			if(!initialized)
				return;
			// Type codes other than 0 and 1 are ignored.
			if(type == 0)
				GameCanvas.pressKey(code);
			else if(type == 1)
				GameCanvas.releaseKey(code);
		}
	}

	/** Ends the program; from the tick thread the loop ends it once it has left the lock. */
	public void quit()
	{
		synchronized(TileMatchGame.lock)
		{
			// Set before ticker is cleared, so the loop sees quitting when it exits and calls
			// finish itself.
			quitting = true;
			TileMatchGame.getDataStore().load(null);
			if(ticker != null)
			{
				ticker = null;
				return;
			}
		}
		// Reached only when no tick thread runs, and called outside the lock.
		finish();
	}

	private void finish()
	{
		// Locks on this rather than the game lock; the destroyed flag turns a second call, from
		// quit or from the loop, into a no-op.
		synchronized(this)
		{
			if(destroyed)
				return;
			destroyed = true;
		}
		notifyDestroyed();
	}

	public int getStatus()
	{
		return 0;
	}

	public void run()
	{
		Thread self = Thread.currentThread();
		// The loop runs only while this thread is still the registered ticker; clearing or
		// replacing ticker ends it.
		while(ticker == self)
		{
			long start = System.currentTimeMillis();
			synchronized(TileMatchGame.lock)
			{
				// Checked again under the lock because pause or quit can clear ticker between the
				// loop test and taking the lock; without it one more tick would run after a pause.
				if(ticker != self)
					break;
				canvas.tick(start);
			}
			// serviceRepaints blocks until the requested paint is done, so each tick's frame is
			// drawn before the sleep.
			canvas.repaint();
			canvas.serviceRepaints();
			// Example: if the tick and paint took 25 ms, the wait is 15 ms; if they took 35 ms, 5
			// is raised to the 10 ms floor, so the thread always yields for at least 10 ms.
			long wait = TICK_PERIOD - (System.currentTimeMillis() - start);
			if(wait < 10)
				wait = 10;
			try
			{
				Thread.sleep(wait);
			}
			catch(InterruptedException e)
			{
			}
		}
		// Only a quit ends in finish; a pause leaves the MIDlet alive.
		if(quitting)
			finish();
	}
}

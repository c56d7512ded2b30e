/*
 * Runs a frame loop by having the MIDlet queue itself with callSerially. Each run does one-time
 * setup or finishes a pending resume, then passes a smoothed frame time to advanceLogic and calls
 * Device.flush and Device.present. startApp, pauseApp and destroyApp only set the shared flags
 * that run reads to keep going, resume or tear down. Subclasses supply the rendering, logic and
 * lifecycle hooks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** MIDlet lifecycle and frame-loop driver. */
public abstract class GameMidlet extends MIDlet
	implements
		Runnable
{

	private long lastTime;
	private int sampleIndex;
	private int[] samples;
	private int averageAccum;
	private boolean initialized;
	public boolean destroyed;
	private boolean forcedDestroy;
	private boolean paused;
	private boolean resumePending;
	private static GameMidlet instance;
	private static Thread gameThread;

	public GameMidlet()
	{
		instance = this;
		Device.setMidlet(this);
		Device.setActive(true);
	}

	public static GameMidlet getInstance()
	{
		return instance;
	}

	public final void run()
	{
		try
		{
			if (!initialized)
			{
				// The buffer must exist before resetTiming, which writes all eight slots.
				samples = new int[8];
				resetTiming();
				Device.init();
				setLifecycle(2);
				initialized = true;
			}
			else if (resumePending)
			{
				setLifecycle(1);
				paused = false;
				resumePending = false;
				Device.flush();
			}
			if (!paused && !destroyed)
			{
				advanceLogic(frameTime());
				Device.flush();
				Device.present();
			}
			Thread.yield();
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Rescheduling stops while paused or destroyed, and startApp restarts the loop after a
			// pause.
			if (!destroyed && !paused)
			{
				Display.getDisplay(this).callSerially(this);
			}
		}
		// After destroyApp(false), the next run finishes teardown and calls notifyDestroyed.
		if (destroyed && !forcedDestroy)
		{
			Device.release();
			Device.close();
			setLifecycle(3);
			notifyDestroyed();
		}
	}

	public final void destroyApp(boolean forced) throws MIDletStateChangeException
	{
		Device.release();
		Device.close();
		if (forced)
		{
			setLifecycle(3);
		}
		forcedDestroy = forced;
		destroyed = true;
		try
		{
			if (gameThread != null)
			{
				gameThread.join();
				gameThread = null;
			}
		}
		catch (Exception ignored)
		{
		}
	}

	public final void pauseApp()
	{
		if (!paused)
		{
			Device.suspend();
			Device.release();
			setLifecycle(0);
			paused = true;
		}
	}

	public final void startApp() throws MIDletStateChangeException
	{
		if (initialized)
		{
			// Resetting lastTime keeps the paused gap out of the next frame sample.
			lastTime = System.currentTimeMillis();
			resumePending = true;
			// If the loop is still running, the next run picks up resumePending by itself.
			if (paused)
			{
				Display.getDisplay(this).callSerially(this);
			}
		}
		else
		{
			Display.getDisplay(this).callSerially(this);
		}
	}

	public abstract void render(Graphics gfx);

	public abstract void advanceLogic(int elapsedMillis);

	public abstract void tick(int result, int dt);

	public abstract void setLifecycle(int state);

	public abstract String[][] getTable();

	public abstract String getString(int id);

	public static Menu createMenu()
	{
		return new Menu();
	}

	public final void resetTiming()
	{
		lastTime = System.currentTimeMillis();
		sampleIndex = 0;
		for (int i = 0; i < 8; i++) { samples[i] = 40; }
		// 320 is eight samples of 40, so the first average is 40.
		averageAccum = 320;
	}

	// Averages the last eight frame times, each capped at 500 ms
	public final int frameTime()
	{
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - lastTime);
		lastTime = now;
		if (elapsed > 500)
		{
			elapsed = 500;
		}
		// Keeps a running sum. With all slots at 40 and an elapsed time of 120, the sum is 400 and
		// 400 >> 3 gives 50.
		averageAccum -= samples[sampleIndex];
		averageAccum += elapsed;
		samples[sampleIndex] = elapsed;
		// & 7 wraps the index over the eight slots.
		sampleIndex = (sampleIndex + 1) & 7;
		return averageAccum >> 3;
	}
}

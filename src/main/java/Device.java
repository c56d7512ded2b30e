import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Phone layer: the full-screen canvas, keys, commands, images, texts and sound. */
public final class Device extends Canvas
	implements
		CommandListener
{

	// ids of the commands, read by the screens as handleKey(id, 3)
	private static final int[] commandIds = { 1, 2, 5, 7, 9, 103, 104 };

	/**
	 * Must be set before init(), which gets the Display from it.
	 */
	private static MIDlet midlet;
	private static Device canvas;
	// the commands, for a phone that hands the soft keys to a full-screen canvas
	private static List commandList;
	// foreground flag
	private static boolean active;
	private static boolean soundOn = true;
	private static long lastFrame;
	// sound effects still open
	private static Vector players = new Vector();
	// queued key presses and commands: {code, 0} or {id, 3}
	static final Vector events = new Vector();
	// the settings store, while open
	static RecordStore store;

	public static void setMidlet(MIDlet m)
	{
		midlet = m;
	}

	public static void setActive(boolean on)
	{
		active = on;
	}

	public static void suspend()
	{
		active = false;
	}

	public static void init()
	{
		// Runs after setMidlet(), and needs the texts, because the command labels come from
		// getString().
		canvas = new Device();
		canvas.setFullScreenMode(true);
		commandList = new List("", List.IMPLICIT);
		for (int i = 0; i < commandIds.length; i++)
		{
			// the priority carries the command id
			canvas.addCommand(new Command(text(commandIds[i]), Command.SCREEN, commandIds[i]));
			commandList.append(text(commandIds[i]), null);
		}
		canvas.setCommandListener(canvas);
		commandList.setCommandListener(canvas);
		Display.getDisplay(midlet).setCurrent(canvas);
		// The size is read after full-screen mode and setCurrent, since the usable height can
		// change with full-screen mode.
		DCHydra.screenWidth = canvas.getWidth();
		DCHydra.screenHeight = canvas.getHeight();
	}

	public static void flush()
	{
		events.removeAllElements();
	}

	// Paints the frame; a frame lasts at least 40 ms, as on the phone's display
	public static void present()
	{
		canvas.repaint();
		canvas.serviceRepaints();
		try
		{
			// Wait measured from the previous frame's end: lastFrame 1000 and now 1025 give a 15
			// ms sleep. A frame already over 40 ms is not shortened.
			long wait = lastFrame + 40 - System.currentTimeMillis();
			if (wait > 0)
			{
				Thread.sleep(wait);
			}
		}
		catch (InterruptedException e)
		{
		}
		lastFrame = System.currentTimeMillis();
	}

	public static void release()
	{
		// Every effect and the music are closed; musicPlayer becomes null, so notify(8) has to
		// create a new one.
		closePlayers(true);
		if (DCHydra.musicPlayer != null)
		{
			DCHydra.musicPlayer.close();
			DCHydra.musicPlayer = null;
		}
	}

	public static void close()
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
		// Cleared even when closing fails, so saveTheme() reopens the store.
		store = null;
	}

	public static Image loadImage(int id)
	{
		try
		{
			// Returns null for a missing image, and callers have to allow for it.
			return Image.createImage("/img/" + id + ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String text(int id)
	{
		return GameMidlet.getInstance().getString(id);
	}

	// Fills {0}, {1}, ... with the arguments
	public static String format(String text, String[] args)
	{
		// Every occurrence is filled, in argument order: "{0} of {1}, {0}" with 2 and 3 gives "2
		// of 3, 2". A "{1}" inside argument 0 is filled by the next pass.
		for (int i = 0; i < args.length; i++)
		{
			String place = "{" + i + "}";
			int at;
			while ((at = text.indexOf(place)) >= 0)
			{
				text = text.substring(0, at) + args[i] + text.substring(at + place.length());
			}
		}
		return text;
	}

	// Digits, * and # keep their codes; the game actions give the codes of 2, 4, 5, 6, 8
	public static int keyAction(int keyCode)
	{
		// Digits are checked before game actions, so a digit key that also maps to an action keeps
		// its digit code. Keys with no mapped action give 0.
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND)
		{
			return keyCode;
		}
		switch (canvas.getGameAction(keyCode))
		{
		case UP:
			return KEY_NUM2;
		case LEFT:
			return KEY_NUM4;
		case FIRE:
			return KEY_NUM5;
		case RIGHT:
			return KEY_NUM6;
		case DOWN:
			return KEY_NUM8;
		}
		return 0;
	}

	public static int getScreenWidth()
	{
		return DCHydra.screenWidth;
	}

	public static int getScreenHeight()
	{
		return DCHydra.screenHeight;
	}

	// Height of the ad banner at the bottom: this build has no ad service, so none is shown
	public static int bannerHeight()
	{
		return 0;
	}

	// Non-zero while the music plays
	public static int soundState()
	{
		return DCHydra.musicPlayer != null && DCHydra.musicPlayer.getState() == Player.STARTED ? 1 : 0;
	}

	public static boolean isSoundOn()
	{
		return soundOn;
	}

	public static void setSoundOn(boolean on)
	{
		soundOn = on;
	}

	// Plays sound resource id once, then loops more times
	public static void playSound(int id, int loops)
	{
		if (!soundOn)
		{
			return;
		}
		try
		{
			// Finished effects are closed first, so the list holds only players that may still be
			// playing.
			closePlayers(false);
			Player p = Manager.createPlayer(Device.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
			// setLoopCount(n) plays n times, so the sound plays loops + 1 times. Players are added
			// only after start() succeeds.
			p.setLoopCount(loops + 1);
			p.start();
			players.addElement(p);
		}
		catch (Exception e)
		{
		}
	}

	// Closes the sound effects, or only those that have ended
	private static void closePlayers(boolean all)
	{
		// Walks backwards so removing an element does not skip the next one.
		for (int i = players.size() - 1; i >= 0; i--)
		{
			Player p = (Player) players.elementAt(i);
			if (all || p.getState() != Player.STARTED)
			{
				p.close();
				players.removeElementAt(i);
			}
		}
	}

	public static void playClick()
	{
		if (!soundOn)
		{
			return;
		}
		try
		{
			// MIDI note 84, 30 ms, volume 60.
			Manager.playTone(84, 30, 60);
		}
		catch (Exception e)
		{
		}
	}

	public static void vibrate(int ms)
	{
		Display.getDisplay(midlet).vibrate(ms);
	}

	// Canvas //////////////////////////////////////////////////////////

	protected void paint(Graphics g)
	{
		GameMidlet.getInstance().render(g);
	}

	protected void keyPressed(int keyCode)
	{
		// soft keys that reach the canvas open the command list
		if (keyCode == -6 || keyCode == -7)
		{
			Display.getDisplay(midlet).setCurrent(commandList);
			return;
		}
		// The soft-key codes above open the list and are never queued.
		events.addElement(new int[] { keyCode, 0 });
	}

	public void commandAction(Command c, Displayable d)
	{
		// From the list, the id comes from the selected index; from the canvas, it comes from the
		// priority. The canvas is shown again before the id is queued.
		int id = d == commandList ? commandIds[commandList.getSelectedIndex()] : c.getPriority();
		Display.getDisplay(midlet).setCurrent(canvas);
		events.addElement(new int[] { id, 3 });
	}
}

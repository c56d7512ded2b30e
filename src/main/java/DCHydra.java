/*
 * Runs the game as the MIDlet: it loads settings from the "settings" record store, reads texts
 * from /texts.txt, plays the looping theme music and drives one GameScreen. setLifecycle(2) has to
 * come first, because it creates the fonts and the screen that the other methods use. Each frame,
 * advanceLogic passes the key and command events queued by Device to the screen, then tick updates
 * the screen and acts on the state it reaches; render paints it. The static fields are shared with
 * Device: screen size, the music player and the open record store.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/** The MIDlet: settings, texts, music, and the level screen it drives. */
public final class DCHydra extends GameMidlet
{

	/**
	 * Set by Device.init from the full-screen canvas size.
	 */
	public static int screenWidth;
	public static int screenHeight;
	// level type of each level: 0 is the tile count level
	public static final int[] levelTypes = { 0 };
	// text id of each level type's description
	public static final int[] descriptionIds = { 41 };
	public static int levelIndex;
	// images of the level loaded so far, and their count (+16 for the screen's own)
	public static int loadIndex;
	public static int imageCount;
	// music theme 0-5
	public static int theme;
	/**
	 * Null while no music is open; notify(8) replaces it and Device.release closes it.
	 */
	public static Player musicPlayer;
	public static int hintMode;
	// cheat unlocked
	public static boolean cheatUnlocked;
	// ms of this frame
	public static int timeStep;
	/**
	 * Loading percent 0..100, written by tick and read by drawBackground for the bar.
	 */
	private static int progress;

	public Font font;
	public Font smallFont;
	public boolean soundOn;
	public boolean warned;
	public boolean firstRun;
	public String[] hints;
	public int hintIndex;
	public boolean[] levelCleared = new boolean[levelTypes.length];

	/**
	 * Null until setLifecycle(2), which is why render checks it.
	 */
	GameScreen screen;
	private String[][] table;
	private Random rnd = new Random();

	/**
	 * State 2 sets everything up, 0 marks a hint on the screen, 1 reopens the music and 3 stores
	 * the settings; other values do nothing.
	 */
	public void setLifecycle(int state)
	{
		switch (state)
		{
		case 0:
			// music was stopped by Device.release(); play goes on in the pause menu
			screen.hintPending = true;
			break;
		case 1:
			notify(8);
			break;
		case 2:
			// Settings are loaded before notify(8) so the music opens with the stored theme and
			// sound flag.
			loadSettings();
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			screen = new LevelRenderer(this);
			notify(8);
			break;
		case 3:
			saveTheme(true, theme);
			break;
		}
	}

	public void advanceLogic(int ms)
	{
		timeStep = ms;
		// All queued events are taken oldest first before the single update, so every key of this
		// frame reaches the screen before its logic runs.
		while (!Device.events.isEmpty())
		{
			int[] event = (int[]) Device.events.elementAt(0);
			Device.events.removeElementAt(0);
			screen.handleKey(event[0], event[1]);
		}
		tick(ms, ms);
	}

	public void tick(int result, int dt)
	{
		screen.update(result, dt);
		// Quit marks the MIDlet destroyed and an ended level restarts at once. While loading, the
		// bar gets loadIndex of imageCount, e.g. 8 of 32 gives 25; imageCount must not be zero
		// then.
		if (screen.state == GameScreen.STATE_QUIT)
		{
			destroyed = true;
		}
		else if (screen.state == GameScreen.STATE_LEVEL_OVER)
		{
			screen.reset();
		}
		else if (screen.state == GameScreen.STATE_LOADING)
		{
			setProgress(loadIndex * 100 / imageCount);
		}
	}

	public void render(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (screen != null)
		{
			screen.paint(g);
		}
	}

	// Texts, one "id<tab>text" a line
	public String[][] getTable()
	{
		// Parsed once and cached. If reading fails, whatever was read so far is kept, and no text
		// at all gives an empty table.
		if (table == null)
		{
			StringBuffer all = new StringBuffer();
			try
			{
				InputStream in = getClass().getResourceAsStream("/texts.txt");
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				int c;
				while ((c = reader.read()) != -1)
				{
					all.append((char) c);
				}
				reader.close();
			}
			catch (Exception e)
			{
			}
			Vector rows = new Vector();
			String text = all.toString();
			int start = 0;
			while (start < text.length())
			{
				int end = text.indexOf('\n', start);
				if (end < 0)
				{
					end = text.length();
				}
				String line = text.substring(start, end);
				int tab = line.indexOf('\t');
				// Lines with no tab, or a tab at the start, are skipped; "7\tGo" becomes {"7",
				// "Go"}.
				if (tab > 0)
				{
					rows.addElement(new String[] { line.substring(0, tab), line.substring(tab + 1) });
				}
				// When the last line has no newline, end is the length, so start passes it and the
				// loop ends.
				start = end + 1;
			}
			table = new String[rows.size()][];
			rows.copyInto(table);
		}
		return table;
	}

	/**
	 * Linear search by the decimal id; the first row wins on duplicates, and an unknown id gives
	 * "".
	 */
	public String getString(int id)
	{
		String[][] rows = getTable();
		String key = "" + id;
		for (int i = 0; i < rows.length; i++)
		{
			if (rows[i][0].equals(key))
			{
				return rows[i][1];
			}
		}
		return "";
	}

	public int random(int n)
	{
		// Gives 0..n-1; n must be positive or Random throws.
		return rnd.nextInt(n);
	}

	public int randomInt(int n)
	{
		return random(n);
	}

	// Plays sound resource id, loops times
	public void effect(int id, int loops, int priority)
	{
		// Device.playSound adds one to its count, so loops is the total: the player's loop count
		// ends up equal to loops.
		Device.playSound(id, loops - 1);
	}

	// 8: music again for the theme and sound setting; 13, 4: store the settings
	public void notify(int event)
	{
		if (event == 8)
		{
			// The old player is closed first so only one theme plays. If creation fails,
			// musicPlayer stays null. With sound off the player is made but not started.
			if (musicPlayer != null)
			{
				musicPlayer.close();
				musicPlayer = null;
			}
			try
			{
				musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/snd/theme" + theme + ".wav"), "audio/x-wav");
				musicPlayer.setLoopCount(-1);
				if (Device.isSoundOn())
				{
					musicPlayer.start();
				}
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			saveTheme(true, theme);
		}
	}

	public void setProgress(int percent)
	{
		progress = percent;
	}

	public static int clampScore(int score)
	{
		// Range 0..99999: -5 gives 0 and 123456 gives 99999.
		return Math.max(0, Math.min(score, 99999));
	}

	public static String formatScore(int score)
	{
		return "" + score;
	}

	// The loading screen: background and how far loading is
	public static void drawBackground(Graphics g)
	{
		g.setColor(0x99DFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The bar is two thirds of the width and centred: width 240 gives w 160 at x 40, and 50 %
		// fills 80 px. The outline is drawn last so it sits on the fill.
		int w = screenWidth * 2 / 3;
		int x = (screenWidth - w) / 2;
		int y = screenHeight / 2;
		g.setColor(0x094059);
		g.fillRect(x, y, w * progress / 100, 6);
		g.setColor(0x0F6B95);
		g.drawRect(x, y, w, 6);
	}

	// Settings record: theme, sound, cheat
	private void loadSettings()
	{
		try
		{
			// The store is left open in Device.store for saveTheme. Record 1 holds the bytes
			// theme, sound, cheat. Any failure counts as a first run and keeps the defaults.
			Device.store = RecordStore.openRecordStore("settings", true);
			firstRun = Device.store.getNumRecords() == 0;
			if (!firstRun)
			{
				byte[] data = Device.store.getRecord(1);
				theme = data[0];
				Device.setSoundOn(data[1] != 0);
				cheatUnlocked = data[2] != 0;
			}
		}
		catch (Exception e)
		{
			firstRun = true;
		}
		soundOn = Device.isSoundOn();
	}

	public static void saveTheme(boolean save, int value)
	{
		// The theme changes even when save is false. Otherwise record 1 is added on the first save
		// and overwritten after that.
		theme = value;
		if (!save)
		{
			return;
		}
		byte[] data = { (byte) theme, (byte) (Device.isSoundOn() ? 1 : 0), (byte) (cheatUnlocked ? 1 : 0) };
		try
		{
			if (Device.store == null)
			{
				Device.store = RecordStore.openRecordStore("settings", true);
			}
			if (Device.store.getNumRecords() == 0)
			{
				Device.store.addRecord(data, 0, data.length);
			}
			else
			{
				Device.store.setRecord(1, data, 0, data.length);
			}
		}
		catch (Exception e)
		{
		}
	}
}

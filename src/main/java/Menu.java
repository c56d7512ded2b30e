/*
 * Keeps one row per index in parallel arrays and shows them as a scrolling message box (style 2)
 * or a list with a highlighted cursor. setup must run before any item is added, since it sizes the
 * arrays and takes the font from DCHydra. handleKey records a choice as {0, id} or {1, action},
 * and tick returns it once and clears it, so every choice is handed on a single time. wrapText,
 * split and fillGradient are static helpers for texts and backgrounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A message box (style 2: one text that scrolls) or a menu list (a label
 * above its items, one of them selected). tick() hands on what was chosen.
 */
public final class Menu
{

	public int width;
	public int height;
	public int cursor;

	private int style;
	private Font font;
	private String label;
	// items by index
	String[] texts;
	/**
	 * Each item's text already wrapped to width - 8.
	 */
	private String[][] lines;
	private Image[] icons;
	private int[] ids;
	private int[] actions;
	/**
	 * -1 for plain items; a value of 0 or more is drawn after the text, plus one.
	 */
	private int[] values;
	/**
	 * One past the highest index added.
	 */
	private int count;
	private int breakId;
	/**
	 * -1 matches no command id, so no command confirms the menu.
	 */
	private int breakCommand = -1;
	// first line shown of a long message
	private int scroll;
	// what was chosen, until tick() hands it on
	private int[] chosen;

	public void setup(int style, int rows, int width, int height, int a, int b)
	{
		// Sizes every row array to rows, then clear empties the menu.
		this.style = style;
		this.width = width;
		this.height = height;
		font = ((DCHydra) GameMidlet.getInstance()).font;
		texts = new String[rows];
		lines = new String[rows][];
		icons = new Image[rows];
		ids = new int[rows];
		actions = new int[rows];
		values = new int[rows];
		clear();
	}

	public void addLabel(String text, Image image, int n)
	{
		label = text;
	}

	public void addItem(int index, int id, String text, int imageId, int action)
	{
		texts[index] = text;
		lines[index] = wrapText(text, font, width - 8);
		icons[index] = imageId == -1 ? null : Device.loadImage(imageId);
		ids[index] = id;
		actions[index] = action;
		values[index] = -1;
		count = Math.max(count, index + 1);
	}

	// An item that shows a value 0..max as 1..max+1
	public void addAnimatedItem(int index, String text, Image[] images, int value, int max, int action)
	{
		// The item gets id 0 and its icon is the first of images; value 2 is drawn as "text 3".
		addItem(index, 0, text, -1, action);
		icons[index] = images[0];
		values[index] = value;
	}

	// Command command confirms the menu as id
	public void addBreak(int id, int command)
	{
		breakId = id;
		breakCommand = command;
	}

	public void clear()
	{
		count = 0;
		reset();
	}

	public void reset()
	{
		cursor = 0;
		scroll = 0;
		chosen = null;
	}

	public void select(int index)
	{
		cursor = index;
	}

	public int[] tick(int ms)
	{
		int[] result = chosen;
		chosen = null;
		return result;
	}

	// Action 0 is a key press, action 3 a command
	public void handleKey(int keyCode, int action)
	{
		// An empty menu ignores every key and command.
		if (count == 0)
		{
			return;
		}
		if (action == 3)
		{
			// A command never moves the cursor. It confirms the menu, or chooses the current row
			// when the id matches that row; any other id is ignored.
			if (keyCode == breakCommand)
			{
				chosen = new int[] { 0, breakId };
			}
			else if (keyCode == ids[cursor])
			{
				chosen = new int[] { 0, keyCode };
			}
			return;
		}
		int key = Device.keyAction(keyCode);
		// Keypad 2/8 or up/down, both through Device.keyAction, move one step.
		int step = key == Canvas.KEY_NUM2 ? -1 : key == Canvas.KEY_NUM8 ? 1 : 0;
		if (style == 2)
		{
			// Clamped to 0..lines - visible; 10 lines with 6 visible allow 0..4, and a short text
			// stays at 0.
			scroll = Math.max(0, Math.min(scroll + step, lines[0].length - visibleLines()));
		}
		else
		{
			cursor = Math.max(0, Math.min(cursor + step, count - 1));
		}
		if (key == Canvas.KEY_NUM5)
		{
			// In message style the cursor stays 0, so FIRE chooses item 0.
			chosen = actions[cursor] >= 0 ? new int[] { 1, actions[cursor] } : new int[] { 0, ids[cursor] };
		}
	}

	private int visibleLines()
	{
		// An 8 px margin and lines one pixel apart: height 100 with a 15 px font gives 92 / 16 = 5
		// lines.
		return (height - 8) / (font.getHeight() + 1);
	}

	public void draw(Graphics g, int x, int y)
	{
		g.setFont(font);
		int lineHeight = font.getHeight() + 1;
		if (style == 2)
		{
			g.setColor(0xFFFFB2);
			g.fillRect(x, y, width, height);
			g.setColor(0x0F6B95);
			g.drawRect(x, y, width - 1, height - 1);
			if (count == 0)
			{
				return;
			}
			int top = y + 4;
			if (icons[0] != null)
			{
				g.drawImage(icons[0], x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
				top += icons[0].getHeight() + 2;
			}
			g.setColor(0x000000);
			String[] shown = lines[0];
			for (int i = scroll; i < shown.length && i - scroll < visibleLines(); i++)
			{
				g.drawString(shown[i], x + width / 2, top + (i - scroll) * lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		int top = y + 8;
		g.setColor(0x000000);
		if (label != null)
		{
			g.drawString(label, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
			// The label takes two line heights, leaving a blank line under it.
			top += 2 * lineHeight;
		}
		// Rows are 8 px taller than a line; the highlight is 2 px short, which leaves a gap
		// between rows.
		int rowHeight = lineHeight + 8;
		for (int i = 0; i < count; i++)
		{
			int rowY = top + i * rowHeight;
			if (i == cursor)
			{
				g.setColor(0x68BAE0);
				g.fillRect(x + 4, rowY, width - 8, rowHeight - 2);
			}
			if (icons[i] != null)
			{
				g.drawImage(icons[i], x + 8, rowY + 3, Graphics.TOP | Graphics.LEFT);
			}
			String text = texts[i];
			if (values[i] >= 0)
			{
				text += " " + (values[i] + 1);
			}
			g.setColor(0x000000);
			// Text starts at x + 32, right of the icon drawn at x + 8.
			g.drawString(text, x + 32, rowY + 4, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Lines of text that fit width, broken at spaces and at the two characters \n
	public static String[] wrapText(String text, Font font, int width)
	{
		Vector result = new Vector();
		int start = 0;
		// The break is the two characters backslash and n. Using <= means an empty text yields one
		// empty line and a text ending in a break adds a last empty line.
		while (start <= text.length())
		{
			int end = text.indexOf("\\n", start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = "";
			String[] words = split(text.substring(start, end));
			for (int i = 0; i < words.length; i++)
			{
				String next = line.length() == 0 ? words[i] : line + " " + words[i];
				// A word is moved down only if the line already holds one, so a single word wider
				// than width stays unbroken; "one two three" at the width of "one two" gives "one
				// two" and "three".
				if (line.length() > 0 && font.stringWidth(next) > width)
				{
					result.addElement(line);
					next = words[i];
				}
				line = next;
			}
			result.addElement(line);
			// Skips both characters of the break.
			start = end + 2;
		}
		String[] all = new String[result.size()];
		result.copyInto(all);
		return all;
	}

	private static String[] split(String text)
	{
		Vector words = new Vector();
		int start = 0;
		int space;
		while ((space = text.indexOf(' ', start)) >= 0)
		{
			// Runs of spaces yield no empty words.
			if (space > start)
			{
				words.addElement(text.substring(start, space));
			}
			start = space + 1;
		}
		if (start < text.length())
		{
			words.addElement(text.substring(start));
		}
		String[] all = new String[words.size()];
		words.copyInto(all);
		return all;
	}

	// Vertical gradient of steps bands
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int steps)
	{
		for (int i = 0; i < steps; i++)
		{
			int colour = 0;
			for (int shift = 0; shift <= 16; shift += 8)
			{
				int a = (from >> shift) & 0xFF;
				int b = (to >> shift) & 0xFF;
				colour |= (a + (b - a) * i / Math.max(1, steps - 1)) << shift;
			}
			g.setColor(colour);
			// The bounds come from h * i / steps, so the bands cover h exactly: h 10 with 3 steps
			// gives heights 3, 3, 4.
			int top = y + h * i / steps;
			g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
		}
	}
}

/*
 * Starts the real game in MicroEmulator's headless device and plays it through key presses and
 * commands. Every call into the game goes through onGame, which runs it on the display's event
 * thread with callSerially and waits for it; frames advance in 40 ms steps and each one is painted
 * to an offscreen image. The tests run in name order and share the static game. A test that ends
 * the MIDlet leaves it destroyed, so the next @Before starts a new one, while the record store and
 * static fields carry over. Private fields are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * The game started in MicroEmulator's headless device, played with key presses
 * and commands. Frames of 40 ms run on the MIDlet's event thread, each painted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{

	private static DCHydra game;
	private static Device canvas;
	private static Graphics frame;

	@Before
	public void startLevel() throws Exception
	{
		// A destroyed MIDlet is replaced, so quitAsksFirst does not break the tests after it.
		if (game == null || game.destroyed)
		{
			GameMidlet old = game;
			Headless.main(new String[] { "--appclassloader", "system", "DCHydra" });
			// Polls for up to 10 s until a new instance exists, has its screen and shows a
			// displayable.
			for (int i = 0; i < 100 && (GameMidlet.getInstance() == old || ((DCHydra) GameMidlet.getInstance()).screen == null
					|| Display.getDisplay(GameMidlet.getInstance()).getCurrent() == null); i++)
			{
				Thread.sleep(100);
			}
			game = (DCHydra) GameMidlet.getInstance();
			canvas = (Device) Display.getDisplay(game).getCurrent();
			// An offscreen target the size of the screen, so frames really render.
			frame = Image.createImage(DCHydra.screenWidth, DCHydra.screenHeight).getGraphics();
		}
		onGame(new Runnable()
		{
			public void run()
			{
				game.screen.reset();
			}
		});
		// Every test begins at the intro of a reset level.
		playUntil(GameScreen.STATE_INTRO, 2000);
	}

	// The level's images load, then the intro with description and rules
	@Test
	public void startShowsIntro()
	{
		for (int i = 0; i < game.screen.loadedImages.length; i++)
		{
			assertNotNull(game.screen.loadedImages[i]);
		}
		for (int i = 0; i < game.screen.images.length; i++)
		{
			assertNotNull(game.screen.images[i]);
		}
		String intro = game.screen.keypad.texts[0];
		// The separators are literal backslash-n pairs, which Menu.wrapText turns into breaks; 41
		// is the description id of level type 0.
		assertTrue(intro.startsWith(Device.text(40) + "\\n\\n" + Device.text(41)));
		assertTrue(intro.indexOf("Every 3 right answers") > 0);
		assertTrue(intro.endsWith(Device.text(68)));
	}

	// FIRE confirms the intro, the countdown runs 3 s, then the round starts
	@Test
	public void countdownThenRound() throws Exception
	{
		// press runs one frame after the key, so the state has already changed.
		press(canvas.getKeyCode(Canvas.FIRE));
		assertEquals(GameScreen.STATE_COUNTDOWN, game.screen.state);
		// Still counting at 2800 ms and in the scene by 3200 ms, so the countdown lasts about 3 s.
		play(2800);
		assertEquals(GameScreen.STATE_COUNTDOWN, game.screen.state);
		playUntil(GameScreen.STATE_SCENE, 400);
		assertTrue(game.levelCleared[0]);
	}

	// The target counts the dealt tiles; right and wrong answers score
	@Test
	public void roundRightAndWrong() throws Exception
	{
		toQuestion();
		int[][][] stages = (int[][][]) field(LevelRenderer.class, "stages");
		int[] slots = (int[]) field(LevelRenderer.class, "slots");
		assertEquals(2, stages.length);
		assertEquals(-1, slots[1]);
		int left = 0;
		for (int s = 0; s < stages.length; s++)
		{
			// The expected answer is the sum, over both stages, of the difference between the two
			// counts at slot 0.
			left += stages[s][0][slots[0]] - stages[s][1][slots[0]];
		}
		assertEquals("" + left, game.screen.target);

		String target = game.screen.target;
		// With the target set to "12", '1' is a right prefix and '*' clears it, which costs time;
		// only the drop in remaining is checked.
		game.screen.target = "12";
		int before = game.screen.remaining;
		press('1');
		press('*');
		assertEquals("", game.screen.typed);
		assertTrue(game.screen.remaining < before);
		game.screen.target = target;
		type(target);
		playUntil(GameScreen.STATE_FEEDBACK, 400);
		// A right answer scores 10 and starts a streak.
		assertEquals(10, game.screen.score);
		assertEquals(1, game.screen.streak);

		playUntil(GameScreen.STATE_TYPE, 15000);
		// The first digit always differs from the target's, so the answer is wrong.
		press(game.screen.target.charAt(0) == '9' ? '1' : '9');
		playUntil(GameScreen.STATE_FEEDBACK, 2500);
		assertFalse(game.screen.lastCorrect);
		// A wrong answer costs 5 points and ends the streak; both answers count as attempts.
		assertEquals(5, game.screen.score);
		assertEquals(0, game.screen.streak);
		assertEquals(2, game.screen.attempts);
	}

	// Three right in a row give bonus time and, the first time, its message
	@Test
	public void streakGivesBonusTime() throws Exception
	{
		toQuestion();
		for (int i = 0; i < 3; i++)
		{
			playUntil(GameScreen.STATE_TYPE, 15000);
			type(game.screen.target);
			// 400 ms lets each answer's feedback pass before the next question.
			play(400);
		}
		assertEquals(GameScreen.STATE_BONUS_MESSAGE, game.screen.state);
		assertEquals(Device.text(94), game.screen.keypad.texts[0]);
		assertTrue(game.warned);
		assertEquals(40, game.screen.score);
		int remaining = game.screen.remaining;
		// Command 1 dismisses the message, and after that the bonus raises the time.
		command(1);
		play(400);
		assertTrue(game.screen.remaining > remaining);
	}

	// When the time is up, results, then the rank, then the level again
	@Test
	public void levelEndResultsAndRank() throws Exception
	{
		toQuestion();
		// Runs past the 60000 ms of the level before the last answer.
		play(61000);
		type(game.screen.target);
		playUntil(GameScreen.STATE_RESULTS, 2000);
		String results = game.screen.keypad.texts[0];
		assertTrue(results.startsWith(Device.format(Device.text(34), new String[] { "1", "1", "60" })));
		// One right answer, 10 points, times score factor 90 / 9 gives 100.
		assertTrue(results.endsWith("Score: 100"));
		command(1);
		assertEquals(GameScreen.STATE_RANK, game.screen.state);
		assertTrue(game.screen.keypad.texts[0].endsWith(Device.text(161)));
		play(400);
		press(canvas.getKeyCode(Canvas.FIRE));
		// FIRE on the rank reloads the level and resets the attempts.
		assertEquals(GameScreen.STATE_LOADING, game.screen.state);
		assertEquals(0, game.screen.attempts);
		playUntil(GameScreen.STATE_INTRO, 2000);
	}

	// Pause from the soft key's command list; Continue, theme, sound and Restart
	@Test
	public void pauseMenu() throws Exception
	{
		toQuestion();
		// -7 is a soft key, which Device.keyPressed turns into showing the command list instead of
		// queuing it.
		press(-7);
		// The display change happens on another thread, so this waits up to 2.5 s.
		for (int i = 0; i < 50 && !(Display.getDisplay(game).getCurrent() instanceof List); i++)
		{
			Thread.sleep(50);
		}
		final List commands = (List) Display.getDisplay(game).getCurrent();
		// Index 4 of Device's command ids {1, 2, 5, 7, 9, 103, 104} is 9, the pause.
		commands.setSelectedIndex(4, true);
		onGame(new Runnable()
		{
			public void run()
			{
				// SELECT_COMMAND from the list makes commandAction take the id from the selected
				// index.
				canvas.commandAction(List.SELECT_COMMAND, commands);
				game.advanceLogic(40);
			}
		});
		assertEquals(GameScreen.STATE_PAUSE_MENU, game.screen.state);
		// Continuing counts the interrupted question as an attempt and ends the streak.
		press(canvas.getKeyCode(Canvas.FIRE));
		assertEquals(1, game.screen.attempts);
		assertEquals(0, game.screen.streak);

		command(9);
		int theme = DCHydra.theme;
		press(canvas.getKeyCode(Canvas.DOWN));
		press(canvas.getKeyCode(Canvas.DOWN));
		press(canvas.getKeyCode(Canvas.RIGHT));
		press(canvas.getKeyCode(Canvas.FIRE));
		// Themes run 0..5 and wrap, e.g. 5 gives 1; the choice is also stored as byte 0.
		assertEquals((theme + 2) % 6, DCHydra.theme);
		assertEquals(DCHydra.theme, settings()[0]);
		press(canvas.getKeyCode(Canvas.DOWN));
		// FIRE toggles sound off and on again; the cursor stays on row 3.
		press(canvas.getKeyCode(Canvas.FIRE));
		assertFalse(Device.isSoundOn());
		assertFalse(game.soundOn);
		press(canvas.getKeyCode(Canvas.FIRE));
		assertTrue(Device.isSoundOn());
		assertEquals(3, game.screen.menu.cursor);

		press(canvas.getKeyCode(Canvas.UP));
		press(canvas.getKeyCode(Canvas.UP));
		press(canvas.getKeyCode(Canvas.FIRE));
		assertEquals(GameScreen.STATE_LOADING, game.screen.state);
		assertEquals(0, game.screen.attempts);
	}

	// Quit asks first; No goes back, Yes ends the MIDlet, which saves the sound setting
	@Test
	public void quitAsksFirst() throws Exception
	{
		toQuestion();
		command(9);
		// '8' equals KEY_NUM8, which Menu treats as down, so this moves three rows to the sound
		// row.
		type("888");
		press(canvas.getKeyCode(Canvas.FIRE));
		assertFalse(Device.isSoundOn());
		// Quit asks first; 7 answers No and returns to the pause menu, and 1 then 2 quit.
		command(1);
		assertEquals(GameScreen.STATE_CONFIRM_QUIT, game.screen.state);
		assertEquals(Device.text(231), game.screen.keypad.texts[0]);
		command(7);
		assertEquals(GameScreen.STATE_PAUSE_MENU, game.screen.state);
		command(1);
		command(2);
		assertTrue(game.destroyed);
		// Waits up to 5 s for the stored sound byte to become 0.
		for (int i = 0; i < 50 && settings()[1] != 0; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(0, settings()[1]);
	}

	// Skip counts the question as missed and closes the bars
	@Test
	public void skip() throws Exception
	{
		toQuestion();
		command(104);
		assertEquals(GameScreen.STATE_CLOSING_BARS, game.screen.state);
		assertEquals(1, game.screen.attempts);
		assertEquals(0, game.screen.correctCount);
		playUntil(GameScreen.STATE_SCENE, 2000);
	}

	// The demo types the answers, a wrong digit every fourth time; Back leaves it
	@Test
	public void demo() throws Exception
	{
		command(103);
		assertTrue(game.screen.messageActive);
		for (int i = 0; i < 4; i++)
		{
			playUntil(GameScreen.STATE_TYPE, 20000);
			String answer = (String) field(GameScreen.class, "answer");
			// The demo's answer has the target's length, except the fourth, which has one extra,
			// wrong digit; typed is always its prefix.
			assertEquals(game.screen.target.length() + (i == 3 ? 1 : 0), answer.length());
			playUntil(GameScreen.STATE_FEEDBACK, 20000);
			assertTrue(answer.startsWith(game.screen.typed));
			if (i < 3)
			{
				assertTrue(game.screen.lastCorrect);
			}
		}
		command(5);
		assertFalse(game.screen.messageActive);
		assertEquals(GameScreen.STATE_LOADING, game.screen.state);

		playUntil(GameScreen.STATE_INTRO, 2000);
		command(103);
		onGame(new Runnable()
		{
			public void run()
			{
				// Set on the event thread, so it takes effect in the next frame and ends the level
				// during the demo.
				game.screen.remaining = 0;
			}
		});
		playUntil(GameScreen.STATE_FEEDBACK, 20000);
		playUntil(GameScreen.STATE_LOADING, 5000);
		assertFalse(game.screen.messageActive);
	}

	// The code in the pause menu unlocks # and * while playing
	@Test
	public void cheatCode() throws Exception
	{
		toQuestion();
		command(9);
		type("43237666");
		assertTrue(DCHydra.cheatUnlocked);
		// The unlock is stored as byte 2 of the settings record.
		assertEquals(1, settings()[2]);
		press('*');
		assertEquals(1500, game.screen.remaining);
		press(canvas.getKeyCode(Canvas.FIRE));
		playUntil(GameScreen.STATE_TYPE, 15000);
		press('#');
		assertEquals(0, game.screen.alarmTimer);
		press('#');
		// The first '#' leaves the alarm timer at 0 and the second sets it above 9000 ms.
		assertTrue(game.screen.alarmTimer > 9000);
	}

	// A pause stops the music and opens the pause menu; settings outlive a start
	@Test
	public void pauseResumeAndSettings() throws Exception
	{
		toQuestion();
		onGame(new Runnable()
		{
			public void run()
			{
				game.pauseApp();
			}
		});
		// Pausing leaves no music player.
		assertEquals(null, DCHydra.musicPlayer);
		game.startApp();
		play(200);
		assertEquals(GameScreen.STATE_PAUSE_MENU, game.screen.state);

		// Theme 4 is stored, then the static theme is reset and setup runs again, so 4 can only
		// come back from the record; the record also means it is not a first run.
		DCHydra.saveTheme(true, 4);
		onGame(new Runnable()
		{
			public void run()
			{
				DCHydra.theme = 0;
				game.setLifecycle(2);
			}
		});
		assertEquals(4, DCHydra.theme);
		assertFalse(game.firstRun);
	}

	// Frame times are averaged over eight frames, each capped at 500 ms
	@Test
	public void frameTimeAverages() throws Exception
	{
		final int[] times = new int[2];
		onGame(new Runnable()
		{
			public void run()
			{
				game.resetTiming();
				try
				{
					Thread.sleep(700);
				}
				catch (InterruptedException e)
				{
				}
				// After 700 ms, one frame capped at 500 joins seven of 40: (280 + 500) / 8 = 97.
				// The second call's bound allows up to 5 ms between the two calls.
				times[0] = game.frameTime();
				times[1] = game.frameTime();
			}
		});
		assertEquals((7 * 40 + 500) / 8, times[0]);
		assertTrue(times[1] <= (6 * 40 + 500 + 5) / 8);
	}

	// Typed keys become digits, the answer a number, keys the game's codes
	@Test
	public void digitsAndKeys()
	{
		assertEquals(407, GameScreen.parseDigits("407"));
		// An empty text parses as 0.
		assertEquals(0, GameScreen.parseDigits(""));
		assertEquals("7", game.screen.keyToDigit('7', 0, '7'));
		// Action 3 marks a command, which gives no digit; the up key gives none even though it
		// maps to KEY_NUM2.
		assertEquals("", game.screen.keyToDigit('7', 3, 0));
		assertEquals("", game.screen.keyToDigit(canvas.getKeyCode(Canvas.UP), 0, Canvas.KEY_NUM2));
		assertEquals(Canvas.KEY_POUND, Device.keyAction('#'));
		assertEquals(Canvas.KEY_NUM6, Device.keyAction(canvas.getKeyCode(Canvas.RIGHT)));
		assertEquals(0, Device.keyAction(-8));
	}

	// Texts break at \n and at the width, and their places are filled
	@Test
	public void textsWrapAndFormat()
	{
		String[] lines = Menu.wrapText("one two three\\nfour", game.font, game.font.stringWidth("one two"));
		assertEquals(3, lines.length);
		assertEquals("one two", lines[0]);
		assertEquals("three", lines[1]);
		assertEquals("four", lines[2]);
		// Each placeholder is filled everywhere it occurs, so {0} is replaced twice.
		assertEquals("2 of 3, 2", Device.format("{0} of {1}, {0}", new String[] { "2", "3" }));
	}

	// Helpers ///////////////////////////////////////////////////////////

	private static void onGame(final Runnable task) throws Exception
	{
		// The latch and the error slot bring the result back from the event thread; a failure is
		// rethrown on the test thread so JUnit reports it, and a run longer than 60 s fails.
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] error = new Throwable[1];
		Display.getDisplay(game).callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				catch (Throwable t)
				{
					error[0] = t;
				}
				done.countDown();
			}
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		if (error[0] != null)
		{
			throw new AssertionError(error[0]);
		}
	}

	// Frames of 40 ms until the time is played or the state is reached
	private static void frames(final int ms, final int state) throws Exception
	{
		onGame(new Runnable()
		{
			public void run()
			{
				// Stops once the state is reached or ms has passed; 2800 ms is 70 frames. The
				// state -1 never matches, so play always runs the full time.
				for (int t = 0; t < ms && game.screen.state != state; t += 40)
				{
					game.advanceLogic(40);
					game.render(frame);
				}
			}
		});
	}

	private static void play(int ms) throws Exception
	{
		frames(ms, -1);
	}

	private static void playUntil(int state, int ms) throws Exception
	{
		frames(ms, state);
		// Fails when the state is not reached within ms.
		assertEquals(state, game.screen.state);
	}

	private static void press(final int keyCode) throws Exception
	{
		onGame(new Runnable()
		{
			public void run()
			{
				canvas.keyPressed(keyCode);
				// The key is queued, and this one frame hands it to the screen.
				game.advanceLogic(40);
			}
		});
	}

	private static void type(String keys) throws Exception
	{
		for (int i = 0; i < keys.length(); i++)
		{
			// Each character is used as a key code; '0'..'9', '*' and '#' equal Canvas's key
			// codes.
			press(keys.charAt(i));
		}
	}

	private static void command(final int id) throws Exception
	{
		onGame(new Runnable()
		{
			public void run()
			{
				// Device.commandAction reads the id from the priority when the source is the
				// canvas.
				canvas.commandAction(new Command("", Command.SCREEN, id), canvas);
				game.advanceLogic(40);
			}
		});
	}

	private static void toQuestion() throws Exception
	{
		// From the intro, FIRE starts the countdown; then this waits for the first question.
		press(canvas.getKeyCode(Canvas.FIRE));
		playUntil(GameScreen.STATE_TYPE, 15000);
	}

	private static Object field(Class owner, String name) throws Exception
	{
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		// Read from game.screen, so the field must be declared by owner, a class of that screen.
		return f.get(game.screen);
	}

	// The stored settings record: theme, sound, cheat
	private static byte[] settings() throws Exception
	{
		// Opened without creating it; record 1 holds theme, sound, cheat.
		return RecordStore.openRecordStore("settings", false).getRecord(1);
	}
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level type: tile count. Tiles of three colours slide into the bar (left
 * half) and out of it (right half) over two or three stages. Afterwards the
 * player is asked how many tiles of one colour remain (single question) or
 * for the sum of two colours (two-colour question). Stage timings shorten
 * as attempts accumulate.
 */
public final class LevelRenderer extends GameScreen
{

	private int[][][] stages = null; // [stage][0=left,1=right][colour]
	private int[][] stageCounts = null; // remaining draw limits: [stage][0=left,1=right]
	private int[] totals = new int[3]; // final count per colour
	private int[] slots = new int[2]; // question slots: single=[id,-1], two=[id1,id2]
	private String[] helpLines;
	private int barY;
	private int timer;
	private int stageIndex;
	private int fillLevel;
	private int typingTime; // time accumulated while typing

	private int baseY; // neutral bar Y
	private int barHeight;
	private int barWidth;
	private int slideRange; // vertical travel of the bar between stages
	private int lineHeight; // height of the line drawn at barY

	// Tile dimensions from image
	private int tileWidth;
	private int tileHeight;

	// Timings (adapt to difficulty)
	private int phase; // 0=left slide, 1=right slide, 2=moving to next stage, 3=draining
	private int phaseOneTime; // left phase duration, scaled by attempts
	private int phaseTwoTime; // right phase duration, scaled by attempts

	// Tile colour sequences per stage half
	private int[] leftTiles;
	private int[] rightTiles;
	// Image ids loaded for this level
	public static final int[] sequenceIds =
	{
	    65577, 65556
	};

	// Question prompts
	private String singleLabel;
	private String pairLabel;

	// Constructor ///////////////////////////////////////////////////////

	public LevelRenderer(DCHydra game)
	{
		super(game);
	}

	// Smooth S-curve easing over a Q15 input
	private static int easeInOut(int x)
	{
		// Maps x in [0,32768] to t in [-32768,32768]. The result runs from about 0, through 16384
		// at the midpoint, to 32768, and is flat at both ends.
		int t = (x << 1) - 32768;
		int inner = t - ((((t * t) >> 15) * t) >> 15) / 3; // t - t³/3 (Q15)
		return 16384 + ((inner * 3) >> 2); // 0.5 + 0.75(t - t³/3)
	}

	// Initialization ////////////////////////////////////////////////////

	@Override
	public final void initLevel()
	{
		DCHydra.imageCount = sequenceIds.length;
		imageIdList = sequenceIds;
		bonusEnabled = true;
		timedMode = true;
		hardMode = true;
		revealEnabled = true;
		bonusDuration = 1000;
		// Load the two question prompts
		singleLabel = Device.text(140);
		pairLabel = Device.text(141);
	}

	// Helpers ///////////////////////////////////////////////////////////

	// Random pair swaps, one per element
	private void shuffle(int[] a)
	{
		int n = a.length;
		for (int i = 0; i < n; i++)
		{
			int j = game.random(n);
			int k = game.random(n);
			int tmp = a[j];
			a[j] = a[k];
			a[k] = tmp;
		}
	}

	// Builds a shuffled sequence from per-colour counts.
	private int[] buildSequence(int[] counts)
	{
		int total = 0;
		for (int i = 0; i < 3; i++)
			total += counts[i];
		int[] seq = new int[total];
		int idx = 0;
		for (int colour = 0; colour < 3; colour++)
			for (int i = 0; i < counts[colour]; i++)
				seq[idx++] = colour;
		shuffle(seq);
		return seq;
	}

	// Game loop tick ////////////////////////////////////////////////////

	@Override
	public final void onTick(int result, int dt)
	{

		if (state == STATE_TYPE)
			typingTime += dt;

		// Typing time builds up in STATE_TYPE, but the scene advances only in STATE_SCENE.
		if (state != STATE_SCENE)
			return;
		timer -= dt;

		switch (phase)
		{
		case 0:
			// Tiles slide left-to-right across the left half.
			barY = baseY;
			// One dt>>1 step per tick refills an empty bar (0..256) in about 512 ms.
			fillLevel += dt >> 1;
			if (timer < 0)
			{
				stageIndex++;
				if (stageIndex < stages.length)
				{
					phase = 2; // bar moves on to the next stage
					timer = 1300;
				}
				else
				{
					phase = 3; // pause before question
					timer = 10000;
					arcTimer = 800;
				}
			}
			break;
		case 1:
			// Tiles slide from the centre across the right half.
			// Bar fills during this phase.
			barY = baseY;
			fillLevel += dt >> 1;
			if (timer < 0)
			{
				phase = 0;
				timer = phaseOneTime; // next stage left-slide
			}
			break;
		case 2:
			// Bar moves to the next stage. Fill drains in the first half and
			// refills in the second.
			if (timer > 650)
				fillLevel -= dt >> 1;
			else
				fillLevel += dt >> 1;
			// x falls from 32768 to 0 as timer counts down the 1300 ms move.
			int t = easeInOut((timer << 15) / 1300);
			// The bar moves down by half of slideRange until timer reaches 650. It then jumps up
			// by slideRange and settles back to baseY at 0, so it leaves at the bottom and comes
			// back from the top.
			barY = (baseY + (slideRange - ((t * slideRange) >> 15))) - (timer > 650 ? 0 : slideRange);
			if (timer < 0)
			{
				// Generate tile sequences for the next stage
				if (stageIndex < stages.length)
				{
					leftTiles = buildSequence(stages[stageIndex][0]);
					rightTiles = buildSequence(stages[stageIndex][1]);
				}
				else
				{
					// No more stages: empty sequences so no tiles are shown
					leftTiles = new int[0];
					rightTiles = new int[0];
				}
				phase = 1; // right-half slide
				timer = phaseTwoTime;
			}
			break;
		case 3:
			// Bar drains.
			fillLevel -= dt >> 1;
			break;
		}
		// Keep fillLevel within [0,256].
		if (fillLevel > 256)
			fillLevel = 256;
		if (fillLevel < 0)
			fillLevel = 0;

	}

	// Layout ////////////////////////////////////////////////////////////

	private void loadFrames()
	{
		barHeight = (areaHeight * 6) / 15;
		barWidth = areaWidth >> 2;
		// Neutral bar bottom: centre of the area plus half the bar height
		baseY = (areaHeight >> 1) + offsetY + (barHeight >> 1);
		// Distance the bar travels between stages
		slideRange = ((areaHeight - baseY) + offsetY + barHeight) << 1;
		lineHeight = areaHeight >> 4;
		Image img = loadedImages[0];
		// The tile sheet holds three colour frames side by side.
		tileWidth = img.getWidth() / 3;
		tileHeight = img.getHeight();
		// The bar grows after baseY and slideRange are set, so those use the height before
		// growing.
		if (tileHeight > barHeight)
			barHeight = tileHeight;
	}

	// Stage generation //////////////////////////////////////////////////

	private void distribute(int idx)
	{
		// For one colour, draw per-stage counts of tiles entering (left) and
		// leaving (right); carry holds how many remain and never exceeds 9.
		int carry = 0;
		for (int stage = 0; stage < stages.length; stage++)
		{
			// Leaving is drawn before entering, which matches a stage showing its right-half slide
			// before its left-half slide. Because carry starts at 0, stage 0 never has tiles
			// leaving.
			int out = Math.min(carry, game.random(stageCounts[stage][1]));
			// All colours of a stage share these limits, so each colour draws from what earlier
			// colours left.
			stageCounts[stage][1] -= out;
			carry -= out;
			// Capping at 9 - carry keeps each colour's count at 9 or less.
			int inStage = Math.min(9 - carry, game.random(stageCounts[stage][0]));
			stageCounts[stage][0] -= inStage;
			carry += inStage;
			stages[stage][0][idx] = inStage; // entering (shown in the left-half slide)
			stages[stage][1][idx] = out; // leaving (shown in the right-half slide)
		}
		totals[idx] = carry; // tiles left at the end
	}

	// Initialize ////////////////////////////////////////////////////////

	@Override
	public final void refresh()
	{
		startRound();
	}

	private int countAt(int idx)
	{
		int count = 0;
		for (int stage = 0, n = stages.length; stage < n; stage++)
			count += stages[stage][0][idx];
		return count;
	}

	private void startRound()
	{
		penalty = 10;
		// From the third attempt on, a round uses three colours, three stages and a two-colour
		// question.
		boolean hardRule = attempts >= 3;
		int slotCount = hardRule ? 3 : 2;
		int stageCount = hardRule ? 3 : 2;

		// Build and distribute stage counts
		totals[0] = totals[1] = totals[2] = -1;
		stages = new int[stageCount][2][3];
		stageCounts = new int[stageCount][2];
		for (int stage = 0; stage < stageCount; stage++)
		{
			stageCounts[stage][0] = 4;
			stageCounts[stage][1] = 3;
		}

		// The first colour drawn sees the largest limits, so a random start varies which colour
		// that is.
		int offset = game.random(slotCount);
		for (int i = 0; i < slotCount; i++)
			distribute((i + offset) % slotCount);

		loadFrames();
		stageIndex = 0;
		leftTiles = buildSequence(stages[stageIndex][0]);
		rightTiles = buildSequence(stages[stageIndex][1]);
		typingTime = 0;

		// Select question slots
		int startIndex = -1;
		// Keeps the last colour that had no entering tiles.
		for (int i = 0; i < slotCount; i++)
		{
			if (countAt(i) == 0)
				startIndex = i;
		}
		int slot0 = game.random(slotCount);
		if (startIndex != -1)
			slot0 = (startIndex + 1) % slotCount;
		slots[0] = slot0;
		String qText;
		if (hardRule)
		{
			qText = pairLabel;
			slots[1] = (slot0 + 1) % slotCount;
			// Expected answer
			target = "" + (totals[slots[0]] + totals[slots[1]]);
		}
		else
		{
			qText = singleLabel;
			slots[1] = -1;
			target = "" + totals[slots[0]];
		}
		helpLines = Menu.wrapText(qText, game.font, areaWidth);

		// Set phase timings and reset
		int attemptsCapped = Math.min(attempts, 16);
		phaseOneTime = 2600 - attemptsCapped * 81;
		phaseTwoTime = 1700 - attemptsCapped * 53;
		// The sum covers the left slides, the moves and right slides between stages, and the 800
		// ms arcTimer. For example, 0 attempts and 2 stages give 5200 + 3000 + 800 = 9000.
		arcDuration = stageCount * phaseOneTime + (stageCount - 1) * (phaseTwoTime + 1300) + 800;
		phase = 0;
		timer = phaseOneTime;
		fillLevel = 256;
	}

	// Draw bar scene ////////////////////////////////////////////////////

	@Override
	public final void drawScene(Graphics g)
	{
		drawBar(g, barY, fillLevel);
		int halfW = areaWidth >> 1;
		if (phase == 0)
		{
			int clipLeft = offsetX;
			int clipRight = offsetX + (areaWidth >> 1);
			// At timer = phaseOneTime the row starts at minus its own width. At 0 its first tile
			// reaches halfW, so the row has crossed the clipped left half. For example, halfW 60,
			// tileWidth 10 and 4 tiles move from -40 to 60.
			int startX = halfW - ((timer * (halfW + tileWidth * leftTiles.length)) / phaseOneTime);
			for (int i = 0; i < leftTiles.length; i++)
				drawTile(g, startX + tileWidth * i, barY, leftTiles[i], clipLeft, clipRight);
		}
		if (phase == 1)
		{
			int clipLeft = offsetX + (areaWidth >> 1);
			int clipRight = offsetX + areaWidth;
			int startX = halfW - ((timer * (halfW + tileWidth * rightTiles.length)) / phaseTwoTime);
			for (int i = 0; i < rightTiles.length; i++)
				drawTile(g, offsetX + (areaWidth >> 1) + startX + tileWidth * i, barY, rightTiles[i], clipLeft, clipRight);
		}

		// Draw the line at barY
		g.setClip(offsetX, offsetY, areaWidth, areaHeight);
		g.setColor(0x000F6B95);
		g.fillRect(offsetX, barY, areaWidth, lineHeight);
		g.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
	}
	@Override
	public final void drawOverlay(Graphics g)
	{
	}

	// Draw board ////////////////////////////////////////////////////////

	@Override
	public final void drawBoard(Graphics g)
	{
		// Question formula centred in the area
		int cx = offsetX + (areaWidth >> 1);
		int qY = offsetY + (areaHeight >> 1);
		Font fnt = game.font;
		g.setColor(0x00000000);
		g.setFont(fnt);
		if (slots[1] != -1)
		{
			g.drawString("+", cx, qY, Graphics.TOP | Graphics.HCENTER);
			g.drawString("=", cx + 2 * tileWidth, qY, Graphics.TOP | Graphics.HCENTER);
			drawTile(g, cx - (tileWidth >> 1) - tileWidth, qY + (tileHeight >> 1), slots[0], offsetX, offsetX + areaWidth);
			drawTile(g, cx - (tileWidth >> 1) + tileWidth, qY + (tileHeight >> 1), slots[1], offsetX, offsetX + areaWidth);
		}
		else
		{
			drawTile(g, cx - (tileWidth >> 1), qY + (tileHeight >> 1), slots[0], offsetX, offsetX + areaWidth);
		}
		g.setClip(offsetX, offsetY, areaWidth, areaHeight);
		int ansY = qY + (tileHeight >> 1) + 3;
		if (typed.length() > 0)
		{
			Image digitImage = loadedImages[1];
			// The digit sheet holds ten frames side by side.
			int dw = digitImage.getWidth() / 10;
			drawSpriteSheet(g, parseDigits(typed), digitImage, cx - dw, ansY);
		}
		int wordY = offsetY + 9;
		for (int i = 0; i < helpLines.length; i++)
			g.drawString(helpLines[i], cx, wordY + i * (fnt.getHeight() + 1), Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
	}

	// Helpers ////////////////////////////////////////////////////////////

	private void drawBar(Graphics g, int bottom, int fill)
	{
		int halfW = barWidth >> 1;
		int barH = barHeight;
		int cx = offsetX + (areaWidth >> 1);
		// Border
		g.setColor(0x0068BAE0);
		g.fillRect(cx - halfW - 3, bottom - 3 - barH, halfW * 2 + 6, barH + 3);
		// Background
		g.setColor(0x0099DFFF);
		g.fillRect(cx - halfW, bottom - barH, halfW * 2, barH);
		// Outlines around the bar.
		g.setColor(0x000F6B95);
		g.drawRect(cx - halfW, bottom - barH, halfW * 2, barH);
		g.drawRect(cx - halfW - 3, bottom - 3 - barH, halfW * 2 + 6, barH + 3);
		// Fill: centred, width proportional to fill.
		int fillW = (halfW * fill) >> 8;
		g.setColor(0x00094059);
		g.fillRect(cx - fillW, bottom - barH, fillW * 2, barH);
	}

	// Draw one tile frame clipped horizontally to [clipLeft, clipRight].
	// tileIdx = colour index (0,1,2) selecting the matching colour frame.
	private void drawTile(Graphics g, int left, int bottom, int tileIdx, int clipLeft, int clipRight)
	{
		int clipTop = bottom - tileHeight;
		int clipX = left;
		int right = left + tileWidth;
		if (clipX < clipLeft)
			clipX = clipLeft;
		if (clipX > clipRight)
			clipX = clipRight;
		if (right < clipLeft)
			right = clipLeft;
		if (right > clipRight)
			right = clipRight;
		// When the clipped width is zero, nothing of the tile is visible.
		if (right == clipX)
			return;
		g.setClip(clipX, clipTop, right - clipX, tileHeight);
		// Shifting the sheet left by tileIdx frames places the chosen colour under the one-frame
		// clip.
		g.drawImage(loadedImages[0], left - (tileIdx % 3) * tileWidth, clipTop, Graphics.TOP | Graphics.LEFT);
	}
}

/*
 * Runs one level of a number-typing game as a state machine over the STATE_ constants. update
 * advances timers and changes state, handleKey feeds key presses and menu commands into the same
 * machine, and paint draws what the current state needs. A level starts in reset and loads its
 * images one per update call. It then shows an intro, counts down three seconds, and loops through
 * rounds in which a target number is typed against a draining time bar; once the bar has run out,
 * the level ends with a results screen and then a rank animation. Scores, streaks and time bonuses
 * live in shared fields that checkAnswer updates and the drawing methods read, while subclasses
 * supply board drawing and per-round and per-tick behaviour through the abstract methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen {

    /**
     * Request to open the pause menu. update acts on it only while typing, or during the scene
     * wait in hard mode, and only when no message is active. Several states clear it so that it
     * does not fire later.
     */
    public boolean hintPending = false;
    /**
     * While true the screen plays itself: in STATE_TYPE the digits of answer are typed one at a
     * time on a timer, key presses (action 0) are ignored, digit flash cells are drawn and message
     * is painted across the top. Menu command 103 in handleKey turns it on.
     */
    public boolean messageActive = false;
    public String message = "";
    /**
     * Raw key codes that must arrive in this order while the pause menu is open to set
     * DCHydra.cheatUnlocked; codeIndex is the next position to match.
     */
    private final int[] secretKeys = {52, 51, 50, 51, 55, 54, 54, 54};
    public int codeIndex = 0;
    /**
     * Time left to press the next key of the sequence. update subtracts step while codeIndex is
     * above zero and restarts the sequence once this goes negative.
     */
    public int codeTimeout = 1500;
    /**
     * Set to 10 by the # key once cheats are unlocked; while it is above zero, STATE_TYPE paints
     * the typed and target strings, and a further # press grants a time bonus. Only the start of
     * the next round clears it.
     */
    private int flashTimer = 0;

    // 0: border tiles, 1-5: feedback, 6: time bar marker, 7: keypad,
    // 8: key highlight, 9-14: spinner frames, 15: feedback figure
    private static final int[] imageIds = {
            65553,
            65563,
            65559,
            65560,
            65561,
            65562,
            65582,
            65617,
            65618,
            65650,
            65651,
            65652,
            65653,
            65654,
            65655,
            65660
    };

    /**
     * UI images loaded from imageIds during the last 16 loading steps, at the same indexes as
     * imageIds; an entry stays null when its id is -1.
     */
    public Image[] images;

    /**
     * Five rank labels rebuilt on every reset; the index is the frameSet chosen by rankForScore.
     */
    private static String[] rankNames;

    // Results screen: fullscreen animation sequence
    private Image[] frames;
    /**
     * Index 0 to 4 into frameDurations, cycleLengths and frameImageIds, set from the rank when the
     * results are confirmed.
     */
    private int frameSet;

    // ms for one loop through all frames, per result rank
    private static final int[] frameDurations = {1300, 1100, 900, 800, 700};

    /**
     * Time for one right-to-left pass of the rank animation per frame set; higher sets scroll
     * faster, from 13000 down to 1300.
     */
    private final static int[] cycleLengths = {
            13000, 9000, 4000, 2000, 1300
    };

    // frame image IDs per animation set: each set has exactly 6 frames
    private static final int[][] frameImageIds = {
            { 65593, 65594, 65595,
              65596, 65597, 65598 },
            { 65599, 65600, 65601,
              65602, 65603, 65604 },
            { 65611, 65612, 65613,
              65614, 65615, 65616 },
            { 65587, 65588, 65589,
              65590, 65591, 65592 },
            { 65605, 65606, 65607,
              65608, 65609, 65610 }
    };

    public static final int
            STATE_LOADING = 0,
            STATE_INTRO = 1,
            STATE_COUNTDOWN = 2,
            STATE_RESULTS = 3,
            STATE_PAUSE_MENU = 5,
            STATE_RESTART = 6,
            STATE_QUIT = 7,
            STATE_ENTRY_PAUSE = 8,
            STATE_FEEDBACK = 9,
            STATE_NEXT_ROUND = 10,

            STATE_TYPE = 11,
            STATE_SCENE = 12,
            STATE_CLOSING_BARS = 13,
            STATE_BONUS_MESSAGE = 15,
            STATE_CONFIRM_QUIT = 19,
            STATE_RANK = 18,
            STATE_CONTINUE = 14,
            STATE_LEVEL_OVER = 4
            ;

    /**
     * Change this only through setState, which also plays sounds and prepares per-state values
     * before assigning it.
     */
    public int state = STATE_LOADING;

    /**
     * Level images filled during STATE_LOADING at the same index as imageIdList.
     */
    public Image[] loadedImages;
    //image ids of the level, -1 for none
    public int[] imageIdList;
    /**
     * Answers checked so far; setAnswer also uses it to decide which auto-played answers get an
     * extra digit.
     */
    public int attempts;
    public int correctCount;

    /**
     * Digits entered in the current round, by key or by the auto player; emptied at the start of
     * each round.
     */
    public String typed;

    //number the player has to type
    public String target = "";

    /**
     * Result of the last checkAnswer, read by drawFeedback to choose which figure to draw.
     */
    public boolean lastCorrect = false;
    /**
     * Kept at zero or above by checkAnswer and scaled by the level's score factor when the level
     * ends.
     */
    public int score = 0;

    //total play time in ms
    public int elapsed = 0;
    /**
     * Points for a correct answer. A wrong answer costs half of it and an empty one a quarter,
     * with integer division, so 10 gives 5 and 2.
     */
    public int penalty = 10;

    /**
     * Spinner animation clock advanced by drawSpinner; showMessage and triggerAlarm reset it so
     * the spinner sequence replays from the start.
     */
    private int animTick = 0;

    /**
     * In timed mode an entry is checked when timeLeft runs out, not as soon as its length matches
     * or a digit goes wrong.
     */
    public boolean timedMode = false;
    public int timeLeft;
    /**
     * Time allowed per digit: a round starts with target length times this, and every key press in
     * STATE_TYPE resets timeLeft to it.
     */
    public static int typeTimeoutMs = 2000;

    //elapsed time spinner
    public int spinElapsed;
    //time bar
    public int remaining;
    /**
     * Full length of the time bar, taken from LevelData.maxTimes. It is static, so it holds the
     * value the last reset set. Bonuses never push remaining above it.
     */
    public static int maxRemaining = 0;
    /**
     * When set, each round first waits in STATE_SCENE for arcDuration before typing starts.
     */
    public boolean hardMode = false;

    /**
     * Counts down from arcDuration in STATE_SCENE; drawTimerArc turns it into a filled sector.
     */
    public int arcTimer = 0;
    public static int arcDuration = 4000;

    /**
     * When set, a non-empty answer is followed by STATE_FEEDBACK for bonusDuration.
     */
    public boolean bonusEnabled = false;
    public int bonusTimer = 0;
    public static int bonusDuration = 2000;

    /**
     * When set, a correct partial entry pauses typing in STATE_ENTRY_PAUSE for pauseDuration.
     */
    public boolean autoHint = false;
    public int pauseTimer = 0;
    public static int pauseDuration = 1000;

    /**
     * When set, an answer that gets neither feedback nor the bonus message is followed by the
     * closing-bars transition for revealDuration.
     */
    public boolean revealEnabled = false;
    public int revealTimer = 0;
    public static int revealDuration = 1500;

    /**
     * Part of a time bonus not yet paid out. tickAlarm moves it into remaining, and
     * drawProgressBar blinks while it is positive.
     */
    public int alarmTimer = 0;

    /**
     * Box that shows the intro, results and other messages, and reports the player's choice
     * through tick.
     */
    public Menu keypad;
    public Menu menu;

    /**
     * Consecutive correct answers; milestones counts how many bonus thresholds have been reached
     * in this level.
     */
    public int streak = 0;
    public int milestones = 0;

    //size of the digit field area
    public int offsetX = 0;
    /**
     * Set by layout from the border tile size. The play area is areaWidth by areaHeight, starting
     * at offsetX, offsetY.
     */
    public int offsetY = 0;
    public int areaWidth = 0;
    public int areaHeight = 0;

    //accumulated time
    public int animTime = 0;
    /**
     * animTime and cycleTime advance in STATE_RANK and wrap at the current frame set's
     * frameDurations and cycleLengths entries.
     */
    public int cycleTime = 0;

    /**
     * Auto player timing: charDelay counts down to the next digit and charIndex is the next
     * position in answer. Both are reset on entering STATE_TYPE, so the first digit waits
     * charResetDelay and each later one charInterval.
     */
    private int charDelay = 0;
    private int charIndex = 0;
    public int charInterval = 500, charResetDelay = 800;

    /**
     * True when the level type shows no keypad; drawFlashCells then draws nothing.
     */
    public boolean locked = false;

    /**
     * String the auto player types; usually equal to target (see setAnswer).
     */
    private String answer;

    public DCHydra game;

    /**
     * Prepares the auto player's string for a round. The flash timers are cleared first so no
     * highlight from the last round remains. On attempts 3, 7, 11 and so on (both low bits set),
     * one of 2, 4, 6 or 8 is inserted at a random index: "57" with i = 1 and which = 2 becomes
     * "567", so the played entry no longer matches target.
     */
    public final void setAnswer(String text)
    {
        for (int i = 0; i < flashTimers.length; i++) {
            flashTimers[i] = 0;
        }
        // every fourth attempt an extra digit is slipped into the answer
        if ((attempts & 3) == 3)
        {
            int i = game.randomInt(text.length());
            int which = game.randomInt(4);
            String ch = "2";
            switch (which) {
                case 1:
                    ch = "4";
                    break;
                case 2:
                    ch = "6";
                    break;
                case 3:
                    ch = "8";
                    break;
                default:
                    break;
            }
            answer = text.substring(0,i) + ch + text.substring(i, text.length());
        }
        else
        {
            this.answer = text;
        }
    }

    /**
     * Returns the next character of answer and advances charIndex. It returns an empty string once
     * answer is used up, or when isAllowed rejects the character; a rejected character is still
     * consumed.
     */
    private String nextChar()
    {
        if (charIndex < answer.length() )
        {
            String ch = "" + answer.charAt(charIndex++);
            if (isAllowed(ch))
                return ch;
        }
        return "";
    }

    /**
     * Draws the keypad picture at the bottom left of the play area, plus a highlight on each digit
     * whose flash timer is still positive. Cells are one highlight size plus a pixel apart and
     * counted up from the bottom row.
     */
    private void drawFlashCells(Graphics g)
    {
        //this level does not show flashing cells
        if (locked)
            return;

        // keypadY is the bottom of the play area, so both images are anchored by their bottom
        // edge.
        int keypadStart = offsetX+3 + 1;
        int keypadY = offsetY + areaHeight;


        g.drawImage( images[7], keypadStart,keypadY, Graphics.BOTTOM|Graphics.LEFT);
        int boxW = images[8].getWidth()+1;
        int boxH = images[8].getHeight()+1;

        for (int i = 0; i < flashTimers.length; i++)
        {
            if (flashTimers[i] > 0)
            {
                int cellX = 0;
                int cellY = 0;
                // Phone layout: 0 sits in the middle of row 0, 1 to 3 in row 3, 4 to 6 in row 2
                // and 7 to 9 in row 1. For digit 5, cellX = 4 % 3 = 1 and cellY = 2 - 1 + 1 = 2.
                if (i == 0)
                {
                    cellX = 1;
                }
                else
                {
                    cellX = (i-1) % 3;
                    cellY = 2 - ((i-1)/3)+1;
                }

                g.drawImage(images[8],
                        keypadStart + cellX * boxW,
                        keypadY - cellY * boxH, Graphics.BOTTOM|Graphics.LEFT);
            }
        }
    }



    /**
     * game must be stored before reset, which works through it.
     */
    public GameScreen(DCHydra hydra)
    {
        game = hydra;
        reset();
    }

    /**
     * Returns the screen to a fresh level. It clears scores, streaks and mode flags, reads the
     * level type's tuning from LevelData, then calls initLevel after the defaults so that whatever
     * it sets overrides them. Next it allocates the image arrays and the message box and rebuilds
     * the pause menu. The state is STATE_LOADING, so images load again over the following update
     * calls.
     */
    public final void reset()
    {
        messageActive = false;
        game.setProgress(0);

        setState(STATE_LOADING);
        spinElapsed = 0;
        alarmTimer = 0;

        // type indexes every LevelData table used for this level.
        final int type = DCHydra.levelTypes[DCHydra.levelIndex];
        arcDuration = LevelData.bonusWaitTimes[type];
        maxRemaining = LevelData.maxTimes[type];


        remaining = maxRemaining;
        // elapsed starts at the full bar and grows by every bonus, so at the end it holds the
        // total time granted; the results show it in seconds.
        elapsed = remaining;
        attempts = 0;
        score = 0;
        correctCount = 0;

        streak = 0;
        milestones = 0;

        typed = "";

        // Restarts image loading from the first slot.
        DCHydra.loadIndex = 0;

        bonusEnabled = false;
        timedMode = false;
        hardMode = false;
        revealEnabled = false;
        autoHint = false;

        charResetDelay = LevelData.firstCharDelays[type];
        charInterval = LevelData.charIntervals[type];

        locked = !LevelData.showsKeypad[type];

        initLevel();

        // Loading puts level images in the first imageCount - 16 steps and the 16 UI images in the
        // last ones. So loadedImages is sized before the count is raised by 16.
        loadedImages = new Image[DCHydra.imageCount];
        DCHydra.imageCount += 16;
        images = new Image[16];

        keypad = new Menu();
        // The box size is derived from the screen; the 77 subtracted is the same top offset at
        // which drawHeader and drawAnimation place this box.
        keypad.setup(2, 1, 5 * DCHydra.screenWidth / 6,
                14 * DCHydra.screenHeight / 15 - 77
                , 0, -1);

        buildMenu();

        // Five names, matching the five frame sets that rankForScore can select.
        rankNames = new String[] {
                Device.text(161),
                Device.text(162),
                Device.text(163),
                Device.text(164),
                Device.text(165),
        };

        Device.flush();
    }

    /**
     * Creates the pause menu from scratch. The last argument of each entry (14, 6, 16, 17, and 13
     * for the break) matches the codes handled as interaction[1] in update's STATE_PAUSE_MENU
     * branch. The two sound rows pick icon and text from the current sound state, so the menu is
     * rebuilt after every toggle or theme change.
     */
    public final void buildMenu()
    {
        menu = new Menu();
        menu.setup(0, 4, DCHydra.screenWidth, DCHydra.screenHeight, 0, -1);
        menu.addLabel(Device.text(35),null,1);


        menu.addItem(0,
                0,
                Device.text(36),
                65643,
                14
        );
        menu.addItem(1,
                0,
                Device.text(69),
                65641,
                6
        );

        if (Device.soundState() != 0)
        {
            Image imgSound = Device.loadImage(65633);
            menu.addAnimatedItem(2,Device.text(127),
                    new Image[] { imgSound }, DCHydra.theme,
                    5,
                    16);
        }
        else
        {
            Image imgSound = Device.loadImage(65634);

            menu.addAnimatedItem(2,Device.text(127),
                    new Image[] { imgSound }, DCHydra.theme,
                    5,
                    16);
        }

        if (Device.isSoundOn())
        {
            menu.addItem(3,
                    0,
                    Device.text(128),
                    65635,
                    17
            );
        }
        else
        {
            menu.addItem(3,
                    0,
                    Device.text(129),
                    65636,
                    17
            );
        }

        menu.addBreak(13,1);

    }
    public abstract void initLevel();

    /**
     * Advances the screen by one tick. duration and step are both elapsed-time amounts, and each
     * timer uses one or the other, so keep each on the one it uses. The pause request and the auto
     * player's countdowns run first, then the state's own logic, then onTick. onTick is skipped
     * when STATE_NEXT_ROUND returns after ending or restarting the level.
     */
    public final void update(int duration, int step) {
        if (hintPending && (state == STATE_TYPE || (state == STATE_SCENE && hardMode) ) && !messageActive) {
            setState(STATE_PAUSE_MENU);
            hintPending = false;
        }

        if (messageActive) {
            charDelay -= duration;
            for (int i = 0; i < flashTimers.length; i++) {
                flashTimers[i] -= duration;
            }
        }

        // The key sequence must continue within 1500 of step, or matching starts over.
        if (codeIndex > 0) {
            codeTimeout -= step;
            if (codeTimeout < 0) {
                codeIndex = 0;
                codeTimeout = 1500;
            }

        }

        switch (state) {
            //load the level images, one per tick
            case STATE_LOADING: {
                hintPending = false;
                // One image per call, so progress can show between calls. With imageCount 26,
                // loadIndex 0 to 9 fills loadedImages from imageIdList. Indexes 10 to 25 map to
                // images[0] to images[15] through loadIndex + 16 - 26, and at 26 the layout is
                // computed and the intro begins. Ids of -1 leave the slot null.
                if (DCHydra.loadIndex < DCHydra.imageCount - 16)
                {
                    int id = imageIdList[DCHydra.loadIndex];
                    if (id != -1)
                    {
                        loadedImages[DCHydra.loadIndex] = Device.loadImage(id);
                    }
                    DCHydra.loadIndex++;
                }
                else if (DCHydra.loadIndex < DCHydra.imageCount)
                {
                    int index = DCHydra.loadIndex + 16 - DCHydra.imageCount;
                    if (imageIds[index] != -1)
                    {
                        images[index] = Device.loadImage(imageIds[index]);
                    }
                    DCHydra.loadIndex++;
                }
                else
                {
                    // layout needs images[0], the border sheet, so it runs only after every image
                    // has been loaded.
                    layout();
                    setState(STATE_INTRO);
                }
                break;
            }
            //acknowledge level
            case STATE_INTRO: {
                int[] interaction;
                // Only a result with interaction[0] 0 and interaction[1] 1 starts the countdown;
                // null or any other result keeps the intro open.
                if ((interaction = keypad.tick(duration)) == null || interaction[0] != 0) {
                    hintPending = false;
                    break;
                }

                if (interaction[1] == 1) {
                    setState(STATE_COUNTDOWN);
                    // Marks the level as seen, so the next intro leaves out the level description.
                    game.levelCleared[DCHydra.levelIndex] = true;
                }
                break;
            }

            //wait for countdown to finish
            case STATE_COUNTDOWN: {
                spinElapsed += duration;
                // drawCountdown shows 3, 2, 1 during these 3000.
                if (spinElapsed > 3000) {
                    setState(STATE_NEXT_ROUND);
                }
                break;
            }

            //End of game score summary
            case STATE_RESULTS:
            {
                hintPending = false;
                keypad.tick(duration);
                break;
            }

            //type number
            case STATE_TYPE: {
                // Auto player: each time charDelay runs out, one more character of answer is
                // appended and the matching keypad cell flashes for 250.
                if (messageActive && charDelay < 0) {
                    String chr = nextChar();
                    typed += chr;
                    charDelay = charInterval;

                    int ch = 0;
                    if ((ch = parseDigits(chr)) < 10) {
                        flashTimers[ch] = 250;
                    }

                }

                // The time limit starts counting only after the first digit.
                if (!typed.equals("") && timedMode) {
                    timeLeft -= duration;
                }

                //finish due to timeout
                if (timedMode && timeLeft < 0) {
                    checkAnswer();
                }

                //finish because we completed an entire one
                if (!timedMode) {
                    //entire typed
                    if (target.length() == typed.length()) {
                        // Untimed entries end as soon as the length matches or the typed prefix
                        // departs from target. So typed never grows past target, and the substring
                        // call stays in range.
                        checkAnswer();
                    } else {
                        //partially typed differs from solution
                        if (!target
                                .substring(0, typed
                                        .length())
                                .equals(typed)) {
                            checkAnswer();
                        }
                    }
                }

                // Clamped at -1 so the test remaining < 0 in STATE_NEXT_ROUND fires; the bar
                // drains only while typing.
                remaining = Math.max(-1, remaining - step);
                tickAlarm(step);
                break;
            }

            //pause with a timer arc before typing
            case STATE_SCENE: {
                // The wait before typing uses step, and bonuses keep being paid out meanwhile.
                arcTimer -= step;
                tickAlarm(step);
                keypad.tick(duration);

                if (arcTimer < 0) {
                    setState(STATE_TYPE);
                }
                break;
            }

            //short pause after a correct partial entry
            case STATE_ENTRY_PAUSE: {
                // After the pause, setState(STATE_TYPE) restarts the auto player's delay and
                // index.
                pauseTimer -= duration;
                if (pauseTimer < 0) {
                    setState(STATE_TYPE);
                }

                break;
            }

            //show the feedback for the last answer
            case STATE_FEEDBACK: {
                bonusTimer -= step;
                tickAlarm(step);

                if (bonusTimer < 0) {
                    bonusTimer = -1;
                    setState(STATE_NEXT_ROUND);
                }

                break;
            }

            //next number, or end of the level once the time is up
            case STATE_NEXT_ROUND: {

                // The end of the level is tested only here, between rounds, so a round in progress
                // always finishes first.
                if (remaining < 0) {
                    if (messageActive)
                    {
                        // In auto play the level restarts instead of showing results; reset also
                        // clears messageActive.
                        setState(STATE_RESTART);
                        reset();
                        return;
                    }
                    String completed = Device.
                            format(Device.text(34),
                            new String[]{correctCount + "", attempts + "", (elapsed / 1000) + ""});
                    // Scaled by the level's factor over 9, then clamped by DCHydra.clampScore: 450
                    // with a factor of 12 gives 600.
                    score = score * LevelData.scoreFactors[DCHydra.levelTypes[DCHydra.levelIndex]] / 9;
                    score = DCHydra.clampScore(score);

                    // The score line is left out when hint mode is 1.
                    if (DCHydra.hintMode != 1) {
                        completed += Device.
                                format(Device.text(67),
                                        new String[]{DCHydra.formatScore(score)});
                    }

                    showMessage(completed,  -1);
                    setState(STATE_RESULTS);
                    if (game.soundOn) {
                        Device.vibrate(2000);
                    }
                    // Returns so that onTick does not run on the tick the level ends.
                    return;

                } else {
                    flashTimer = 0;
                    layout();
                    tickAlarm(step);
                    // refresh runs before target is read below, so setAnswer and the time budget
                    // use this round's target: a four-digit target with typeTimeoutMs 2000 gets
                    // 8000.
                    refresh();
                    typed = "";
                    if (messageActive)
                    {
                        setAnswer(target);
                    }

                    if (timedMode) {
                        timeLeft = target.length() * typeTimeoutMs;
                    }
                    // In hard mode the round opens in STATE_SCENE; arcTimer is set after setState,
                    // which does not read it for this state.
                    if (hardMode) {
                        setState(STATE_SCENE);
                        arcTimer = arcDuration;
                    } else {
                        setState(STATE_TYPE);
                    }
                }
                break;
            }

            //closing rectangles transition
            case STATE_CLOSING_BARS: {
                // The closing bars run on revealTimer, which drawClosingBars reads.
                revealTimer -= step;
                if (revealTimer < 0) {
                    setState(STATE_NEXT_ROUND);
                }

                break;
            }

            //message about the time bonus
            case STATE_BONUS_MESSAGE: {
                hintPending = false;
                keypad.tick(duration);

                break;
            }

            //confirm quit dialog
            case STATE_CONFIRM_QUIT: {
                keypad.tick(duration);
                break;
            }


            case STATE_PAUSE_MENU: {
                int[] interaction;
                // The result of menu.tick is read as a kind in [0] and a code in [1]. Kind 1
                // carries the codes set in buildMenu, kind 0 with code 13 asks to confirm
                // quitting, and null means nothing was chosen.
                if ((interaction = menu.tick(duration)) != null) {
                    if (interaction[0] == 1) {
                        if (interaction[1] == 6) {
                            setState(STATE_RESTART);
                            reset();
                            break;
                        }
                        if (interaction[1] == 14) {
                            // Skipping counts as an empty answer: checkAnswer applies the quarter
                            // penalty and sets the next state itself, replacing STATE_CONTINUE at
                            // once.
                            setState(STATE_CONTINUE);
                            typed = "";
                            checkAnswer();
                            break;
                        }

                        if (interaction[1] == 16) {
                            Device.playClick();
                            // Theme cycles through 0 to 5 and is saved. The menu is rebuilt and
                            // reset, and the cursor is put back on row 2 so it stays on the theme
                            // entry.
                            DCHydra.theme = (DCHydra.theme + 1) % 6;
                            DCHydra.saveTheme(true, DCHydra.theme);
                            buildMenu();
                            if (DCHydra.musicPlayer != null) {
                                game.notify(8);
                            }
                            menu.reset();
                            menu.select(2);
                            break;
                        }
                        if (interaction[1] == 17) {
                            // Flips sound and mirrors it into game.soundOn; the rebuilt menu then
                            // shows the new label, with the cursor kept on row 3.
                            Device.setSoundOn(!Device.isSoundOn());
                            game.soundOn = Device.isSoundOn();
                            buildMenu();

                            if (DCHydra.musicPlayer != null) {
                                game.notify(8);
                            }
                            menu.reset();
                            menu.select(3);
                            break;
                        }
                    } else if (interaction[0] == 0) {
                        if (interaction[1] == 13) {
                            setState(STATE_CONFIRM_QUIT);
                            showMessage(Device.text(231), -1);
                        }
                    }
                } else {
                    hintPending = false;
                }

                break;
            }

            //display the results screen
            case STATE_RANK: {

                    // Both clocks wrap, so the frame choice and the scroll position repeat. Frames
                    // are loaded lazily on the first tick after handleKey clears them, with a
                    // flush first and a sound after.
                    animTime += duration;
                    cycleTime += duration;

                    if (animTime >= frameDurations[frameSet])
                        animTime = 0;
                    if (cycleTime >= cycleLengths[frameSet])
                        cycleTime = 0;
                    if (frames == null)
                    {
                        Device.flush();
                        loadFrames();
                        Device.playSound(1,0);
                    }

                break;

            }

            default:
                break;
        }

        onTick(duration,step);
    }

    /**
     * Loads the six frames of the current set and reports progress after each as i * 100 / 6: 0,
     * 16, 33, 50, 66, 83.
     */
    private void loadFrames() {
        int[] ids = frameImageIds[frameSet];
        frames = new Image[ids.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Device.loadImage(ids[i]);
            game.setProgress(i * 100 / frames.length);
        }
    }

    /**
     * Draws the message box, then one rank frame scrolling right to left, clipped to the box's
     * horizontal extent.
     */
    private void drawAnimation(Graphics g) {
        // Draw the message box at the top
        drawHeader(g);

        // Compute current frame
        int frameIndex = animTime * frames.length / frameDurations[frameSet];
        // frameIndex is animTime * 6 / frameDurations[frameSet]; for set 0 at animTime 650 that
        // gives 650 * 6 / 1300 = 3. The clamp keeps the index within the array.
        if (frameIndex >= frames.length) frameIndex = frames.length - 1;

        // Scroll: one pass from right to left takes one cycle length
        int frameW = frames[0].getWidth();
        // x runs from areaWidth at cycleTime 0 down toward -frameW at the end of the cycle, so the
        // frame enters at the right and leaves at the left. With areaWidth 170, frameW 30, a cycle
        // of 13000 and cycleTime 6500, this gives 200 * 6500 / 13000 - 30 = 70.
        int scrollRange = areaWidth + frameW;
        int x = scrollRange * (cycleLengths[frameSet] - cycleTime) / cycleLengths[frameSet] - frameW;

        // Animation top sits halfway down the keypad menu
        int animY = 77 + keypad.height / 2;

        // Clip the scene to the keypad menu area
        g.setClip((DCHydra.screenWidth - keypad.width) / 2, 0,
                keypad.width, DCHydra.screenHeight);
        g.drawImage(frames[frameIndex], offsetX + x, animY,
                Graphics.TOP | Graphics.LEFT);
        // Full-screen clip restored for whatever paint draws next.
        g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
    }

    /**
     * Grants a time bonus of val. The bonus waits in alarmTimer until tickAlarm pays it into the
     * bar, while elapsed grows by the full amount at once. Resetting animTick replays the spinner
     * sequence.
     */
    public final void triggerAlarm(int val) {

        game.effect(65542, 1, 2);
        animTick = 0;
        alarmTimer = val;
        elapsed += val;
    }

    //moves the alarm bonus into the remaining time
    public final void tickAlarm(int step)
    {

        // Pays out five times step per call, so a 10000 bonus at step 50 takes 40 calls of 250.
        // Whatever would push remaining past maxRemaining is dropped, though alarmTimer still
        // falls by the full amount.
        if (alarmTimer>0)
        {
            alarmTimer -= step*5;
            remaining += step*5;
            remaining = Math.min(remaining, maxRemaining);

        }
        // The last payment can overshoot, so alarmTimer is pulled back to zero, which stops the
        // bar from blinking.
        if (alarmTimer < 0)
        {
            alarmTimer = 0;
        }
    }

    /**
     * The border sheet is a grid of 4 by 2 tiles, so the margins are a quarter of its width plus 1
     * and half its height plus 7. A 176 by 208 screen with a 40 by 20 sheet gives offsetX 11,
     * areaWidth 154, offsetY 17 and areaHeight 191 minus the banner height. Without the sheet, a
     * side margin of 3 is used.
     */
    public final void layout()
    {
        if (images[0] == null) {
            offsetX = 3;
        } else {
            offsetX = 1 + (images[0].getWidth() / 4);
        }
        areaWidth = DCHydra.screenWidth - 2 * offsetX;
        offsetY = 7;

        if (images[0] != null) {
            offsetY += images[0].getHeight() / 2;
        }

        areaHeight = DCHydra.screenHeight - offsetY;
        areaHeight -= Device.bannerHeight();
    }


    /**
     * Draws a bar 3 pixels high whose width is remaining's share of the space between the borders,
     * plus a marker at its end. With width 150 and half of maxRemaining left, the bar is 148 / 2 =
     * 74 wide.
     */
    public final void drawProgressBar(Graphics g) {
        int dx = 3;
        int dy = 3;

        if (imageIds[0] != -1) {
            dx += images[0].getWidth() / 4;
            dy += images[0].getHeight() / 2;
        }

        int width = DCHydra.screenWidth - 2 * dx;

        if (imageIds[6] != -1) {
            width -= images[6].getWidth() / 2;
        }

        int barWidth = (remaining * (width - 2) / maxRemaining);

        g.setColor(0xBABABA);

        if (imageIds[6] != -1) {
            // The marker image holds two halves side by side, and the clip shows one of them at
            // the bar end. While a bonus is paid out and alarmTimer % 900 is above 300, the image
            // shifts left to show its other half and the colour turns green, which the bar below
            // uses too, so both blink for two thirds of each 900.
            g.setClip(dx + barWidth, dy - 3, images[6].getWidth() / 2,
                    images[6].getHeight());

            if ((alarmTimer % 900) > 300) {
                g.setColor(0x00FF00);
                g.drawImage(images[6], dx + barWidth
                                        - images[6].getWidth() / 2,
                        dy - 3, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(images[6], dx + barWidth, dy - 3,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
        }

        g.fillRect(dx, dy, barWidth, 3);
    }

    /**
     * Scores the current entry and chooses the next state. An entry is correct only when it equals
     * a non-empty target.
     */
    public final void checkAnswer() {
        attempts++;
        if (target.equals(typed) && target.length() != 0) {
            correctCount++;
            streak++;
            int streakRate = LevelData.streakLengths[DCHydra.levelTypes[DCHydra.levelIndex]];

            // Every streakRate-th correct answer in a row gives a time bonus and 10 points per
            // milestone. With streakRate 5 and maxRemaining 60000: streak 5 gives 1 * 60000 / 6 =
            // 10000, streak 10 gives 2 * 60000 / 8 = 15000, and streak 15 gives 3 * 60000 / 10 =
            // 18000.
            if (streak % streakRate == 0) {
                milestones++;
                triggerAlarm((streak / streakRate) * maxRemaining / (4 + milestones * 2));
                score += 10 * milestones;
                // At three times the rate the streak drops back to twice the rate, so the factor
                // never exceeds 3 while the divisor keeps growing with milestones: the next bonus
                // is 3 * 60000 / 12 = 15000.
                if (streak == 3 * streakRate) {
                    streak = 2 * streakRate;
                }
            } else {
                game.effect(65539, 1, 2);
            }

            score += penalty;
            lastCorrect = true;
        } else {
            streak = 0;

            // An empty entry, from a timeout with nothing typed or a skipped round, costs a
            // quarter of penalty and plays no error sound.
            if (typed.equals("")) {
                score -= penalty / 4;
            } else {
                game.effect(65540, 1, 2);
                score -= penalty / 2;
            }

            lastCorrect = false;
        }

        score = Math.max(0, score);

        // Order of the next state: a one-time note about the first bonus (not in auto play), then
        // feedback for a non-empty entry, then the closing bars, else straight to the next round.
        if (!game.warned && alarmTimer > 0 && !messageActive) {

            setState(STATE_BONUS_MESSAGE);
            game.warned = true;
            showMessage(Device.text(94), -1);

            return;

        }

        // show the feedback for the answer
        if (bonusEnabled && !typed.equals("")) {
            setState(STATE_FEEDBACK);
            bonusTimer = bonusDuration;

            return;
        }

        if (revealEnabled) {
            revealTimer = revealDuration;
            setState(STATE_CLOSING_BARS);

            return;
        }

        setState(STATE_NEXT_ROUND);
    }


    /**
     * Runs per-state entry work first (sounds, the intro text, restarting the auto player,
     * resetting the pause menu), then assigns the field. In auto play, every change of state also
     * plays sound 5.
     */
    public final void setState(int state) {

        Device.flush();
        switch (state) {

            case STATE_RESULTS:
            case STATE_BONUS_MESSAGE:
            case STATE_RANK:
            {
                Device.playSound(1,0);
                break;
            }
            //intro message of the level
            case STATE_INTRO:
            {
                String header = "";
                boolean first = false;
                if (DCHydra.hintMode == 2) {
                    // In these literals, \\n is a backslash followed by n in the Java string, not
                    // a newline character, and it is passed to showMessage as is.
                    header = game.hints[game.hintIndex] + "\\n";
                }
                String popup = header+Device
                        .text(40);

                // The level description, the streak length and the timed-mode note are added on
                // the first run or while the level has not yet been cleared.
                if (game.firstRun || (!game.levelCleared[DCHydra.levelIndex])) {
                    first = true;
                    popup += "\\n\\n"
                            + Device.text(DCHydra.descriptionIds[DCHydra.levelTypes[DCHydra.levelIndex]])
                            + "\\n\\n"
                            + Device.format(
                            Device.text(65),
                            new String[]{LevelData.streakLengths[DCHydra.levelTypes[DCHydra.levelIndex]] + ""});

                    if (timedMode) {
                        popup += "\\n\\n" + Device.text(68);
                    }
                }

                if (first) {
                    int type = DCHydra.levelTypes[DCHydra.levelIndex];
                    if (type == 2)
                    {
                        showMessage(popup, 65619);
                    } else if (type == 7 && (Device.text(169).equals("blue"))) {
                        showMessage(popup, 65620);
                    } else {
                        showMessage(popup, -1);
                    }
                } else {
                    showMessage(popup, -1);
                }
                keypad.reset();

                Device.playSound(103,0);

                break;
            }
            case STATE_ENTRY_PAUSE:
            case STATE_TYPE:{
                // Entering typing or the entry pause restarts the auto player from the first
                // character of answer, after charResetDelay.
                charDelay = charResetDelay;
                charIndex = 0;
                Device.playSound(9, 0);
                Device.playSound(104,0);

                break;
            }
            case STATE_FEEDBACK:
            case STATE_SCENE:
            {
                    Device.playSound(9, 0);
                    break;
                }
            case STATE_PAUSE_MENU:
            {
                menu.reset();
                break;
            }
            case STATE_CONFIRM_QUIT: {
                Device.playSound(2,0);
                Device.playSound(7,0);

                break;
            }

            default:
                break;

        }//switch

        this.state = state;

        if (messageActive)
        {
            Device.flush();
            Device.playSound(5,0);
        }
    }

    public abstract void onTick(int duration, int step);

    public abstract void drawBoard(Graphics g);
    public abstract void drawScene(Graphics g);
    public abstract void refresh();
    public abstract void drawOverlay(Graphics g);


    /**
     * Draws the current state, then the border tiles on top (except in the pause menu and while
     * loading), then the auto-play message.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case STATE_BONUS_MESSAGE:
            {
                drawHeader(g);
                drawProgressBar(g);
            }
            break;

            case STATE_CONFIRM_QUIT: {
               drawHeader(g);
            }
            break;
            case STATE_LOADING:
            {
                DCHydra.drawBackground(g);
                break;
            }
            case STATE_RANK:
            {
                drawAnimation(g);
                break;
            }
            case STATE_INTRO:
            {
                drawHeader(g);
                break;
            }
            case STATE_COUNTDOWN:
            {
                drawCountdown(g);
                break;
            }
            case STATE_PAUSE_MENU:
            {
                Menu.fillGradient(g, 0, 0, DCHydra.screenWidth, DCHydra.screenHeight, 0xE7AD01, 0xFFF82E, 4);
                menu.draw(g, 0, 0);
                break;
            }
            //realtime drawing
            case STATE_TYPE: {
                drawBoard(g);
                drawProgressBar(g);
                if (messageActive)
                {
                    drawFlashCells(g);
                }

                // Shows the typed and target strings while flashTimer is set by the # key.
                if (flashTimer > 0)
                {
                    g.setColor(0x000000);
                    g.setFont(game.smallFont);
                    g.drawString(typed, offsetX + 2,offsetY,
                            Graphics.TOP|Graphics.LEFT
                            );
                    g.drawString(target, offsetX + 2, 1+offsetY+game.smallFont.getHeight(),
                            Graphics.TOP|Graphics.LEFT
                            );
                }
                break;
            }

            case STATE_NEXT_ROUND:
            {
                // No board is drawn before the first answer of the level.
                if (attempts != 0) {
                    drawBoard(g);
                }
                drawProgressBar(g);

            } break;
            case STATE_RESULTS: {
                drawHeader(g);
                break;
            }

            case STATE_SCENE: {

                drawScene(g);
                drawTimerArc(g);
                drawProgressBar(g);

                break;
            }

            case STATE_FEEDBACK: {

                drawBoard(g);
                drawProgressBar(g);
                drawFeedback(g);
                if (messageActive)
                {
                    drawFlashCells(g);
                }

                break;
            }

            case STATE_CLOSING_BARS: {
                drawClosingBars(g);
                drawProgressBar(g);
                break;
            }

            case STATE_ENTRY_PAUSE: {

                drawOverlay(g);
                drawProgressBar(g);

                break;
            }

            default:
                break;
        }

        // Tiles come after the state's drawing so the border covers anything drawn past the play
        // area.
        if (state != STATE_PAUSE_MENU && state != STATE_LOADING) {
            drawTiledBackground(g);
        }

        // The message is drawn four times in the light colour, one pixel off in each direction,
        // and once in black in the middle, giving outlined text at the top.
        if (messageActive) {
            g.setFont(game.font);

            g.setColor(0xFFFFB2);
            g.drawString(message, DCHydra.screenWidth / 2 + 1, 0 + 1,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString(message, DCHydra.screenWidth / 2 - 1, 0 + 1,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString(message, DCHydra.screenWidth / 2, 0, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString(message, DCHydra.screenWidth / 2, 0 + 2,
                    Graphics.HCENTER | Graphics.TOP);
            g.setColor(0x000000);
            g.drawString(message, DCHydra.screenWidth / 2, 0 + 1, Graphics.HCENTER
                    | Graphics.TOP);
        }
    }

    /**
     * Draws the waiting timer arc at the bottom centre of the play area.
     */
    public final void drawTimerArc(Graphics g) {
        g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);

        g.setColor(0x68BAE0);
        // Radius dH is a twentieth of the shorter screen side but at least 4: 8 for a 176 by 208
        // screen.
        int dH = Math.max(4, Math.min(DCHydra.screenWidth, DCHydra.screenHeight) / 20);
        g.fillArc(DCHydra.screenWidth / 2 - dH, offsetY + areaHeight
                - 2 * dH, 2 * dH, 2 * dH, 0,
                360);

        g.setColor(0x71A6);
        // The sector grows from 0 to 360 degrees as arcTimer falls from arcDuration to 200, and
        // stays full below that. With arcDuration 4000 and arcTimer 2100 it is 360 - 360 * 1900 /
        // 3800 = 180. The start (450 - a) % 360 keeps its end at 90 degrees, so one edge stays at
        // 12 o'clock and the other moves clockwise.
        int a = Math.min(360, 360 - (360
                * (arcTimer - 200) / (arcDuration - 200)));
        g.fillArc(DCHydra.screenWidth / 2 - dH, offsetY + areaHeight - 2 * dH,
                2 * dH, 2 * dH, (450 - a) % 360, a);
    }

    /**
     * Draws four rectangles that close in from the edges of the play area and open again.
     */
    public final void drawClosingBars(Graphics g) {
        // In the first half the board shows behind black bars; in the second half the bars are
        // light and the board is not drawn.
        g.setColor(0xFFFFB2);
        if (revealTimer> revealDuration / 2) {
            drawBoard(g);
            g.setColor(0x000000);
        }

        // barH is a triangle over the timer: 0 at revealDuration, half of it at the midpoint, and
        // 0 again at zero. With revealDuration 1500 and revealTimer 1125, it is 750 - 375 = 375.
        int barH = (revealDuration / 2) - Math.abs((revealDuration / 2)
                - revealTimer);

        // barWidth is the thickness of the top and bottom bars and barHeight that of the two side
        // bars. Each reaches half the area at the midpoint, so the bars meet and cover it.
        int barWidth = areaHeight * barH
                / revealDuration;

        int barHeight = areaWidth*(revealDuration / 2 - Math.abs(revealDuration / 2 - revealTimer))/ revealDuration;

        //converging rectangles
        g.fillRect(offsetX, offsetY, areaWidth, barWidth);
        g.fillRect(offsetX, offsetY, barHeight, areaHeight);
        g.fillRect(offsetX + areaWidth - barHeight, offsetY, barHeight,
                areaHeight);
        g.fillRect(offsetX, offsetY+areaHeight-barWidth, areaWidth,
                barWidth);
    }

    /**
     * Draws the 3-second countdown circle.
     */
    public final void drawCountdown(Graphics graphics) {
        Font font = game.font;

        // Degrees of the current second already elapsed.
        int valueAngle = (360 * (spinElapsed % 1000)) / 1000;//1 .. 2 .. 3
        int dW = Math.min(DCHydra.screenWidth, DCHydra.screenHeight);
        dW /= 3;
        // The diameter is a third of the shorter side, raised to the next multiple of 10 above it:
        // 176 / 3 = 58 gives 60, and a third of exactly 60 gives 70.
        dW = (1 + dW / 10) * 10;

        if (spinElapsed > 3000) valueAngle = 0;

        //background disc
        graphics.setColor(0xBDE1F1);
        graphics.fillArc(DCHydra.screenWidth / 2 - dW / 2, DCHydra.screenHeight / 2 - dW / 2, dW, dW, 0, 360);

        //elapsed arc
        graphics.setColor(0x68BAE0);
        // Starting at 90 - valueAngle keeps the sector's end at 12 o'clock, so it grows clockwise
        // through each second.
        graphics.fillArc(DCHydra.screenWidth / 2 - dW / 2, DCHydra.screenHeight / 2 - dW / 2, dW, dW, 90 - valueAngle, valueAngle);

        //crosshair
        graphics.setColor(0x499ABF);
        graphics.drawLine(DCHydra.screenWidth / 2 - dW / 2, DCHydra.screenHeight / 2, DCHydra.screenWidth / 2 + dW / 2, DCHydra.screenHeight / 2);
        graphics.drawLine(DCHydra.screenWidth / 2, DCHydra.screenHeight / 2 - dW / 2, DCHydra.screenWidth / 2, DCHydra.screenHeight / 2 + dW / 2);

        //inner circle

        graphics.setColor(0xFFF2F2);
        graphics.drawArc(DCHydra.screenWidth / 2 - 2 * dW / 5, DCHydra.screenHeight / 2 - 2 * dW / 5, 4 * dW / 5, 4 * dW / 5, 0, 360);
        graphics.setColor(0x0D0D0D);
        graphics.setFont(font);
        // Shows 3, 2 and 1 as spinElapsed passes each second.
        graphics.drawString(3 - ((spinElapsed) / 1000) + ""
                , DCHydra.screenWidth / 2, DCHydra.screenHeight / 2 - font.getHeight() /2
                , Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Border tiles come from a sheet of 4 columns and 2 rows. Each pass clips one cell on screen
     * and draws the whole sheet shifted so the wanted cell lands in the clip. The top edge uses
     * column 0, the bottom column 1, the left column 2 and the right column 3, all from row 1. The
     * corners use the same columns from row 0 and are drawn last, over the edges.
     */
    public final void drawTiledBackground(Graphics g) {

        if (images[0] == null) return;

        int dx = 0;
        int dy =  0;

        int cellW = images[0].getWidth() / 4;
        int cellH = images[0].getHeight() / 2;

        for (int x = 0; x < DCHydra.screenWidth; x += cellW) {
            g.setClip(x, 0, cellW, cellH);
            g.drawImage(images[0], x - 0, - cellH, Graphics.TOP | Graphics.LEFT);
        }

        for (int x = 0; x < DCHydra.screenWidth; x += cellW) {
            g.setClip(x, DCHydra.screenHeight - cellH, cellW, cellH);
            g.drawImage(images[0], x - cellW, DCHydra.screenHeight - 2 * cellH, Graphics.TOP | Graphics.LEFT);
        }

        for (int y = 0; y < DCHydra.screenHeight; y += cellH) {
            g.setClip(0, y, images[0].getWidth() / 4, cellH);
            g.drawImage(images[0], dx - (2 * cellW), y - cellH, Graphics.TOP | Graphics.LEFT);
        }

        for (int y = 0; y < DCHydra.screenHeight; y += cellH) {
            g.setClip(DCHydra.screenWidth - cellW, y, cellW, cellH);
            g.drawImage(images[0], DCHydra.screenWidth - 4 * cellW, y - cellH, Graphics.TOP | Graphics.LEFT);
        }

        //Corners
        g.setClip(0, 0, cellW, cellH);
        g.drawImage(images[0], dx - 0, dy - 0, Graphics.TOP | Graphics.LEFT);

        g.setClip(DCHydra.screenWidth - cellW, 0, cellW, cellH);
        g.drawImage(images[0], DCHydra.screenWidth - 2 * cellW,
                dy - 0, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, DCHydra.screenHeight - cellH, cellW, cellH);
        g.drawImage(images[0], dx - (2 * cellW), DCHydra.screenHeight - cellH
                        , Graphics.TOP | Graphics.LEFT);

        g.setClip(DCHydra.screenWidth - cellW, DCHydra.screenHeight - cellH,
                cellW, cellH);
        g.drawImage(images[0], DCHydra.screenWidth - 4 * cellW, DCHydra.screenHeight
                - cellH, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
    }

    /**
     * Draws the feedback for the last answer while the feedback timer runs.
     */
    public final void drawFeedback(Graphics g) {
            // progress runs from 0 to 100 over the first four fifths of bonusDuration, and
            // currentProgress caps it at 100 after that. With bonusDuration 2000 and bonusTimer
            // 1200, progress is 100 * 800 / 1600 = 50.
            int maxTimer = 4 * bonusDuration / 5;
            int progress = 100 * (bonusDuration - bonusTimer) / maxTimer;
        if (imageIds[1] != -1)
        {
            int dx = DCHydra.screenWidth / 2;
            int dy = 3 * DCHydra.screenHeight / 5;
            if (images[15] != null) {

                // The figure image is left out for level types 3 to 7; for any other type it is
                // drawn, and the strokes move down to two thirds of the screen height.
                if (DCHydra.levelTypes[DCHydra.levelIndex] != 5
                        && DCHydra.levelTypes[DCHydra.levelIndex] != 7
                        && DCHydra.levelTypes[DCHydra.levelIndex] != 6
                        && DCHydra.levelTypes[DCHydra.levelIndex] != 3
                        && DCHydra.levelTypes[DCHydra.levelIndex] != 4) {
                    dy = 2 * DCHydra.screenHeight / 3;

                    g.drawImage(images[15], DCHydra.screenWidth
                            / 2 - 28, 0
                            + dy - 46, Graphics.TOP | Graphics.LEFT);
                }
            }

            int currentProgress = Math.min(100, progress);
            // A correct answer is drawn as two strokes. images[2] is uncovered by a clip growing
            // from its top-left corner while progress goes from 0 to 50, then images[3] grows up
            // and to the right from the centre from 50 to 100. dx2, dy2 follow the growing tip,
            // where the left half of images[1] is drawn until a tenth of bonusDuration is left.
            if (lastCorrect)
            {
                int dx2 = 0;
                int dy2 = 0;

                if (currentProgress < 50)
                {
                    int w = images[2].getWidth();
                    int h = images[2].getHeight();

                    int w2 = images[2].getWidth() * currentProgress / 50;
                    int h2 = images[2].getHeight() * currentProgress / 50;

                    g.setClip(dx - w, dy - h, w2, h2);
                    g.drawImage(images[2], dx - w, dy - h, Graphics.TOP | Graphics.LEFT);

                    dx2 = DCHydra.screenWidth / 2 - w + images[2].getWidth() * currentProgress / 50;
                    dy2 = dy - images[2].getHeight() + images[2].getHeight() * currentProgress / 50;
                }
                else
                {
                    int w = images[2].getWidth();
                    int h = images[2].getHeight();
                    g.drawImage(images[2], dx - w, dy - h, Graphics.TOP | Graphics.LEFT);
                    w = images[3].getWidth();
                    h = images[3].getHeight();
                    g.setClip(DCHydra.screenWidth / 2, dy - h * (currentProgress - 50) / 50, w * (currentProgress - 50) / 50, h * (currentProgress - 50) / 50);
                    g.drawImage(images[3], DCHydra.screenWidth / 2, dy , Graphics.BOTTOM | Graphics.LEFT);
                    dx2 = DCHydra.screenWidth / 2 + w * (currentProgress - 50) / 50;
                    dy2 = dy - h * (currentProgress - 50) / 50;
                }
                if (bonusTimer > bonusDuration / 10)
                {
                    g.setClip(dx2, dy2 - images[1].getHeight(), images[1].getWidth() / 2, images[1].getHeight());
                    g.drawImage(images[1], dx2, dy2 - images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
                }
            }
            else
            {
                // A wrong answer uncovers images[4] from 0 to 45, holds from 45 to 55 while the
                // tip moves back across it, then uncovers images[5] from 55 to 100. At the tip,
                // the right half of images[1] shows, because the image is shifted left by half its
                // width inside a half-width clip.
                int dx2 = 0;
                int dy2 = 0;

                if (currentProgress < 45)
                {
                    int w = images[4].getWidth();
                    int h = images[4].getHeight();

                    int w2 = images[4].getWidth() * currentProgress / 45;
                    int h2 = images[4].getHeight() * currentProgress / 45;

                    g.setClip(dx - w / 2, dy - h, w2, h2);
                    g.drawImage(images[4], dx - w / 2, dy - h, Graphics.TOP | Graphics.LEFT);

                    dx2 = DCHydra.screenWidth / 2 - w / 2 + images[4].getWidth() * currentProgress / 45;
                    dy2 = dy - images[4].getHeight() + images[4].getHeight() * currentProgress / 45;
                }
                else if (currentProgress < 55)
                {
                    int w = images[4].getWidth();
                    int h = images[4].getHeight();

                    g.drawImage(images[4], dx - w / 2, dy - h, Graphics.TOP | Graphics.LEFT);

                    dx2 = DCHydra.screenWidth / 2 + w / 2 - w * (currentProgress - 45) / 10;
                    dy2 = dy;
                }
                else
                {
                    int w = images[4].getWidth();
                    int h = images[4].getHeight();
                    g.drawImage(images[4], dx - w / 2, dy - h, Graphics.TOP | Graphics.LEFT);
                    w = images[5].getWidth();
                    h = images[5].getHeight();
                    g.setClip(dx - w / 2, dy -h * (currentProgress - 55) / 45, w * (currentProgress - 55) / 45, h * (currentProgress - 55) / 45);
                    g.drawImage(images[5], dx - w / 2, dy - h, Graphics.TOP | Graphics.LEFT);

                    dx2 = DCHydra.screenWidth / 2 - w / 2 + w * (currentProgress - 55) / 45;
                    dy2 = dy - h * (currentProgress - 55) / 45;
                }
                g.setClip(dx2, dy2 - images[1].getHeight(), images[1].getWidth() / 2, images[1].getHeight());
                g.drawImage(images[1], dx2 - images[1].getWidth() / 2, dy2 - images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
            }
        }//if
        else {
            // Text form: the verdict appears in a light box with a coloured frame once progress
            // passes 15, or 50 in auto play.
            if ((progress > 15 && !messageActive)
                    || (messageActive && progress > 50)) {
                {
                    String str = Device
                            .text(39);

                    if (lastCorrect) str = Device.
                            text(38);

                    Font font = game.font;

                    g.setColor(0xF0F0F0);
                    g.fillRect(DCHydra.screenWidth / 2
                            - font.stringWidth(str) / 2 - 6, areaHeight / 2 + 3,
                            font.stringWidth(str) + 12,
                            font.getHeight() + 6);

                    g.setColor(0xFF0000);

                    if (lastCorrect) g.setColor(0x00FF00);

                    g.setFont(font);
                    g.drawString(str, DCHydra.screenWidth / 2, areaHeight / 2
                            + 6, Graphics.HCENTER | Graphics.TOP);

                    g.drawRect(DCHydra.screenWidth / 2 - font.stringWidth(str)
                            / 2 - 6, areaHeight / 2 + 3, font.stringWidth(str)
                            + 12, font.getHeight() + 6);
                }

            }
        }

    }

    /**
     * Maps a final score to rank 0 to 4: below 2500 gives 0, and each further 5000 / 3 points,
     * about 1667, adds one. So 4166 gives 1666 * 3 / 5000 + 1 = 1, 4167 gives 2, and 7500 or more
     * gives 4.
     */
    private static int rankForScore(int score)
    {
        if (score < 2500){
            return 0;
        }
        else
        {
            int level = (score - 2500) * 3 / 5000 + 1;
            return Math.min(level, 4);
        }

    }
    /**
     * Dispatches key events to the current screen state handler.
     * Action 0 is a key press, action 3 a menu command.
     */
    public final void handleKey(int keyCode, int action) {
        // logicCode is looked up only for key presses; for commands it stays 0.
        int logicCode = 0;
        if (action == 0) {
            logicCode = Device.keyAction(keyCode);
        }

        // In auto play key presses are dropped; only menu commands get through.
        if (action == 0 && messageActive) {
            return;
        }

        // Command 5 in auto play restarts the level; reset also clears messageActive.
        if (messageActive && action == 3 && keyCode == 5)
        {
            setState(STATE_RESTART);
            reset();
            return;
        }

        // Order matters: the first # press only sets flashTimer through the next test, and a
        // further # press while it is still set grants a bonus of 10000.
        if (DCHydra.cheatUnlocked && action == 0 && logicCode == Canvas.KEY_POUND && state == STATE_TYPE
                && flashTimer > 0) {
            triggerAlarm(10 * 1000);
        }

        if (DCHydra.cheatUnlocked && action == 0 && logicCode == Canvas.KEY_POUND && state == STATE_TYPE) {
            flashTimer = 10;
        }

        // Opening the pause menu costs 500 of the bar unless 2000 or less is left.
        if (action == 3 && keyCode == 9)
        {
            if (remaining > 2 * 1000)
                remaining -= 500;
            setState(STATE_PAUSE_MENU);
            return;
        }

        // Skip command: it costs the same 500, then checks an empty answer. checkAnswer sets the
        // following state itself, which replaces the STATE_CLOSING_BARS set here unless it picks
        // that state again.
        if (action == 3 && keyCode == 104) {
            if (remaining > 2 * 1000) {
                remaining -= 500;
            }
            setState(STATE_CLOSING_BARS);
            if (game.soundOn) Device.vibrate(1400);


            typed = "";
            checkAnswer();
            return;
        }

        // Starts auto play from the next round, untimed and with the message banner. bonusDuration
        // is a static field, so the tripling carries over to other screens.
        if (action == 3 && keyCode == 103) {
            setState(STATE_NEXT_ROUND);
            messageActive = true;
            message = Device.text(156);
            timedMode = false;
            bonusDuration *= 3;
            return;
        }

        switch (state) {
            //confirm quit dialog
            case STATE_CONFIRM_QUIT: {
                if (action == 3 && keyCode == 2) {
                    setState(STATE_QUIT);
                } else if (action == 3 && keyCode == 7) {
                    setState(STATE_PAUSE_MENU);
                } else {
                    if (action == 0) {
                        keypad.handleKey(keyCode, action);
                    }
                }
                break;
            }

            case STATE_RESULTS:{
                // Confirming the results starts the rank animation. frames is cleared so that
                // update loads the set for the new frameSet, and both animation clocks restart.
                if (action == 3 && keyCode == 1 || action == 0 && logicCode == Canvas.KEY_NUM5) {
                    setState(STATE_RANK);
                    animTime = 0;
                    cycleTime = 0;
                    frames = null;
                    frameSet = rankForScore(score);
                    frameSet = Math.min(frameSet, rankNames.length - 1);
                    showMessage(Device.format(Device.text(166), new String[] {rankNames[frameSet]}),-1);
                }
                else{
                    keypad.handleKey(keyCode, action);
                }
                break;
            }

            case STATE_RANK:{
                if (action == 3 && keyCode == 1
                        || action == 0 && logicCode == Canvas.KEY_NUM5){
                    setState(STATE_LEVEL_OVER);
                } else {
                    keypad.handleKey(keyCode, action);
                }
                break;
            }

            //message about the time bonus
            case STATE_BONUS_MESSAGE: {
                if (action == 3 && keyCode == 1) {
                    setState(STATE_NEXT_ROUND);
                } else {
                    keypad.handleKey(keyCode, action);
                }

                break;
            }

            case STATE_INTRO: {
                keypad.handleKey(keyCode, action);
                break;
            }

            //submenu
            case STATE_PAUSE_MENU: {

                if (DCHydra.cheatUnlocked) {
                    if (action == 0 && logicCode == Canvas.KEY_STAR) {
                        remaining = 1500;
                    }

                }

                // cheat code typed in the pause menu
                if (codeTimeout > 0 && keyCode == secretKeys[codeIndex]) {
                    // Any key, whatever its action, is compared with the next expected code; a
                    // mismatch or an expired timeout restarts matching at the first code. After
                    // the last code, cheats are unlocked and the game is notified, with progress
                    // shown at 25, 75 and 100.
                    codeIndex++;
                    codeTimeout = 1500;
                    if (codeIndex == secretKeys.length) {
                        DCHydra.cheatUnlocked = true;
                        game.setProgress(25);
                        game.notify(13);
                        game.setProgress(75);
                        game.notify(4);
                        game.setProgress(100);

                        menu.reset();
                        codeIndex = 0;
                    }
                } else {
                    codeIndex = 0;
                    codeTimeout = 1500;
                }

                // On the theme row, keys 6 and 4 step the theme forward and back. Adding 6 before
                // subtracting keeps the modulo from going negative, so theme 0 steps back to 5.
                if (menu.cursor == 2) {
                    if (logicCode == Canvas.KEY_NUM6) {
                        DCHydra.theme = (DCHydra.theme + 1) % 6;
                        DCHydra.saveTheme(true, DCHydra.theme);

                        if (DCHydra.musicPlayer != null) {
                            game.notify(8);
                        }
                        buildMenu();
                        menu.reset();
                        menu.select(2);
                    } else if (logicCode == Canvas.KEY_NUM4) {
                        DCHydra.theme = (DCHydra.theme + 6 - 1) % 6;
                        DCHydra.saveTheme(true, DCHydra.theme);

                        if (DCHydra.musicPlayer != null) {
                            game.notify(8);
                        }
                        buildMenu();
                        menu.reset();
                        menu.select(2);
                    }
                }

                menu.handleKey(keyCode, action);
                break;
            }

            //type numbers
            case STATE_TYPE: {

                // Keys are taken only while the entry is shorter than target.
                if (typed.length() < target.length()) {
                    if (timedMode
                            && action == 0
                            && (keyCode == -8 || logicCode == Canvas.KEY_STAR)) {
                        typed = "";
                        timeLeft = typeTimeoutMs;
                        break;
                    }

                    // Any key reaching this point, digit or not, restarts the per-digit time, so
                    // in timed mode the limit counts from the last key.
                    timeLeft = typeTimeoutMs;

                    String digitChar;
                    if ((digitChar = keyToDigit(keyCode, action, logicCode)).length() == 0) break;

                    typed += digitChar;
                    // A timed entry of full length is checked 200 later through the timeout in
                    // update.
                    if (timedMode && typed.length() == target.length()) {
                        timeLeft = 200;
                    }

                    // With autoHint, each correct partial entry pauses in STATE_ENTRY_PAUSE before
                    // more input.
                    if (autoHint && typed.length() < target.length() && target.substring(0, typed.length()).equals(typed)) {
                        setState(STATE_ENTRY_PAUSE);
                        pauseTimer = pauseDuration;
                    }

                    // Untimed play gives one point for each digit that keeps the entry a prefix of
                    // target.
                    if (!timedMode) {

                        //note that typing too much will abort current level
                        if (target.substring(0, typed.length()).equals(typed)) {

                            score++;
                        }
                    }
                }
                break;
            }

            case STATE_SCENE: {
                if (action == 0) {
                    keypad.handleKey(keyCode, action);
                }

                break;
            }

            default:
                break;
        }
    }


    /**
     * Turns a key press into a one-digit string. It returns an empty string for other keys, for
     * commands, or when isAllowed rejects the digit. Number keys map by raw code; for level types
     * 1, 5 and 7, the mapped code from Device.keyAction can also give 2, 4, 6 or 8.
     */
    public final String keyToDigit(int keyCode, int action, int logicCode) {

        String keyChar = "";

        if (action == 0) {
            if (keyCode == Canvas.KEY_NUM0) {
                keyChar = "0";
            } else if (keyCode == Canvas.KEY_NUM1) {
                keyChar = "1";
            } else if (keyCode == Canvas.KEY_NUM2) {
                keyChar = "2";
            } else if (keyCode == Canvas.KEY_NUM3) {
                keyChar = "3";
            } else if (keyCode == Canvas.KEY_NUM4) {
                keyChar = "4";
            } else if (keyCode == Canvas.KEY_NUM5) {
                keyChar = "5";
            } else if (keyCode == Canvas.KEY_NUM6) {
                keyChar = "6";
            } else if (keyCode == Canvas.KEY_NUM7) {
                keyChar = "7";
            } else if (keyCode == Canvas.KEY_NUM8) {
                keyChar = "8";
            } else if (keyCode == Canvas.KEY_NUM9) {
                keyChar = "9";
            } else if (DCHydra.levelTypes[DCHydra.levelIndex] == 5 || DCHydra.levelTypes[DCHydra.levelIndex] == 1 ||
                    DCHydra.levelTypes[DCHydra.levelIndex] == 7) {
                if (logicCode == Canvas.KEY_NUM2) {
                    keyChar = "2";
                } else if (logicCode == Canvas.KEY_NUM4) {
                    keyChar = "4";
                } else if (logicCode == Canvas.KEY_NUM6) {
                    keyChar = "6";
                } else if (logicCode == Canvas.KEY_NUM8) {
                    keyChar = "8";
                }
            }
        }
        return (keyChar.equals("") || !isAllowed(keyChar) ? "" : keyChar);
    }

    /**
     * Accepts every digit here; nextChar and keyToDigit both consult it, and a subclass can
     * override it to restrict entry.
     */
    public boolean isAllowed(String digit)
    {
        return true;
    }

    /**
     * Draws a sprite from a 5-column sprite sheet based on a frame index.
     */
    public final void drawSpriteSheet(Graphics g, int frame, Image img, int x, int y) {
        // The sheet has 5 columns and 2 rows, so frames 0 to 9. Frame 7 is column 2 of row 1,
        // drawn by shifting the sheet two cells left and one up inside a one-cell clip.
        int cols = 5;
        int rows = 2;
        g.setClip(x, y, img.getWidth() / cols, img.getHeight() / rows);
        g.drawImage(img, x - (frame % cols * img.getWidth()
                / cols), y - (frame / cols * img.getHeight() / rows),
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
    }

    /**
     * Reads s as a decimal number by position: "407" gives 400 + 0 + 7. A character that is not a
     * digit counts as 0 in its place, and an empty string gives 0. Values past int range wrap as
     * Java int arithmetic does.
     */
    public static int parseDigits(String s) {
        int num = 0;
        int strLen = s.length();
        for (int i = 0; i < strLen; i++) {
            int cur = 0;
            //value of this digit character
            for (int j = 0; j < 10; j++) {
                if ("0123456789".charAt(j) == s.charAt(i)) {
                    cur = j;
                }
            }
            //what factor to multiply with 1 10 100 1000 for each digit wrt position
            for (int j = 0; j < strLen - i - 1; j++)
                cur *= 10;

            num += cur;
        }

        return num;
    }

    /**
     * Flash time left for each digit 0 to 9. The auto player sets an entry to 250 when it types
     * that digit, update counts it down during auto play, and setAnswer clears all of them.
     */
    private int[] flashTimers = new int[10];

    /**
     * Shows a text message in the keypad area, with an image id or -1 for none.
     */
    public final void showMessage(String key, int image) {
        // Replaces the box's content with a single item holding the text and image id, and
        // restarts the spinner.
        keypad.clear();
        keypad.addItem(0, 1, key, image, -1);
        animTick = 0;
    }

    /**
     * Draws the keypad message box and the animated spinner indicator.
     */
    public final void drawHeader(Graphics g) {
        // The box is centred horizontally with its top at 77. The spinner is centred half a frame
        // inside the play area's right edge, so its right side meets that edge.
        keypad.draw(g, 
                (DCHydra.screenWidth - keypad.width) / 2,
                77);

        int halfWidth = images[9].getWidth() / 2;
        int x = offsetX + areaWidth - halfWidth;

        drawSpinner(g, x, offsetY);
    }

    /**
     * Draws the animated spinner indicator.
     */
    public final void drawSpinner(Graphics g, int x, int y) {
        // Chooses among the six frames images[9] to images[14] by animTick. Below 1800, frames 0
        // to 5 play in turn, 300 each; below 6900, frames 3 to 5 loop; below 7200, frame 2 shows;
        // after that, frames 1 and 0 alternate every 900. For example, animTick 2000 gives 3 + 6 %
        // 3 = 3.
        int frame = 0;
        if (animTick < 1800) {
            frame = animTick / 300;
        } else if (animTick < 6900) {
            frame = 3 + (animTick / 300) % 3;
        } else if (animTick < 7200) {
            frame = 2;
        } else {
            frame = ((animTick % 1800 < 900) ? 1 : (0));
        }
        
        g.drawImage(images[9 + frame], x, y,
                Graphics.HCENTER | Graphics.TOP);
        // The clock advances by DCHydra.timeStep per draw, so its speed follows paint calls. It
        // wraps at 300000, which restarts the opening sequence.
        animTick += DCHydra.timeStep;
        animTick %= 300000;
    }


}

/** Settings of each level type, indexed by type (0: tile count). */
public final class LevelData
{

	// ms of the timer arc before typing
	public static final int[] bonusWaitTimes = { 4000 };
	// ms on the time bar at the start of a level
	public static final int[] maxTimes = { 60000 };
	// demo typing: ms before the first digit and between digits
	public static final int[] firstCharDelays = { 800 };
	/**
	 * Demo typing: 800 ms to the first digit, then 500 ms per digit, so a three-digit answer is
	 * typed in 1.8 s.
	 */
	public static final int[] charIntervals = { 500 };
	public static final boolean[] showsKeypad = { true };
	// the results score is score * factor / 9
	public static final int[] scoreFactors = { 90 };
	// right answers in a row that give a time bonus
	public static final int[] streakLengths = { 3 };
}

package app.soldanor;

/**
 * Card point values by rank (0 = nine, 1 = jack, 2 = queen, 3 = king, 4 = ten, 5 = ace) for the
 * three counting schemes of the cards points rule; each scheme gives 30 points per rank set.
 */
public class Cards {
	private static final int[][] POINTS = {
			{0, 0, 0, 10, 10, 10},
			{0, 2, 3, 4, 10, 11},
			{0, 0, 5, 5, 10, 10}};

	/**
	 * rank must be 0 to 5 and scheme 0 to 2; for example, scheme 1 gives an ace 11.
	 */
	public static int meldPoints(int rank, int scheme) {
		return POINTS[scheme][rank];
	}
}

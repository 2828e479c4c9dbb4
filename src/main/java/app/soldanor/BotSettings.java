package app.soldanor;

/**
 * Strength of the computer players: the percentage by which their bid and trump estimates move
 * from the meld in hand toward the expected meld after the cards still to come.
 */
public class BotSettings {
	/**
	 * The default of 50 moves the estimates halfway toward the expected meld.
	 */
	public static int g_bot_max_dev = 50;
}

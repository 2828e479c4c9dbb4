package app.game;

/**
 * Base class of GameConstants.
 */
public abstract class BaseHelper {
}

/*
 * Provides a logging facade with one swappable, process-wide instance. getInstance lazily creates
 * a LogcatLogger at level 3 unless setInstance installed another logger first. Levels follow
 * android.util.Log priorities, from 2 for verbose to 6 for error. A call is logged only when the
 * configured level is at most that call's priority.
 */
package app.work;

import android.util.Log;

public abstract class Logger {
    private static final int MAX_TAG_LENGTH = 20;
    private static Logger instance;

    /**
     * Ignores level; subclasses keep their own.
     */
    public Logger(final int level) {
    }

    public static synchronized Logger getInstance() {
        if (Logger.instance == null) {
            Logger.instance = new LogcatLogger(3);
        }
        return Logger.instance;
    }

    public static synchronized void setInstance(final Logger logger) {
        Logger.instance = logger;
    }

    /**
     * Prefixes "WM-" and keeps at most 20 characters of s. Example: a 25-character name gives
     * "WM-" plus its first 20 characters, 23 in all, which matches the builder's capacity.
     */
    public static String tagFor(final String s) {
        final int length = s.length();
        final StringBuilder sb = new StringBuilder(23);
        sb.append("WM-");
        if (length >= Logger.MAX_TAG_LENGTH) {
            sb.append(s.substring(0, Logger.MAX_TAG_LENGTH));
        } else {
            sb.append(s);
        }
        return sb.toString();
    }

    public abstract void debug(final String tag, final String message, final Throwable... throwables);

    public abstract void error(final String tag, final String message, final Throwable... throwables);

    public abstract void info(final String tag, final String message, final Throwable... throwables);

    public abstract void verbose(final String tag, final String message, final Throwable... throwables);

    public abstract void warning(final String tag, final String message, final Throwable... throwables);

    /**
     * Example: level 4 passes info, warning and error, and drops debug and verbose.
     */
    public static class LogcatLogger extends Logger {
        private int level;

        public LogcatLogger(final int level) {
            super(level);
            this.level = level;
        }

        @Override
        public void debug(final String s, final String s2, final Throwable... array) {
            if (this.level <= 3) {
                // Only the first throwable reaches Log; any others are ignored.
                if (array != null && array.length >= 1) {
                    Log.d(s, s2, array[0]);
                } else {
                    Log.d(s, s2);
                }
            }
        }

        @Override
        public void error(final String s, final String s2, final Throwable... array) {
            if (this.level <= 6) {
                if (array != null && array.length >= 1) {
                    Log.e(s, s2, array[0]);
                } else {
                    Log.e(s, s2);
                }
            }
        }

        @Override
        public void info(final String s, final String s2, final Throwable... array) {
            if (this.level <= 4) {
                if (array != null && array.length >= 1) {
                    Log.i(s, s2, array[0]);
                } else {
                    Log.i(s, s2);
                }
            }
        }

        @Override
        public void verbose(final String s, final String s2, final Throwable... array) {
            if (this.level <= 2) {
                if (array != null && array.length >= 1) {
                    Log.v(s, s2, array[0]);
                } else {
                    Log.v(s, s2);
                }
            }
        }

        @Override
        public void warning(final String s, final String s2, final Throwable... array) {
            if (this.level <= 5) {
                if (array != null && array.length >= 1) {
                    Log.w(s, s2, array[0]);
                } else {
                    Log.w(s, s2);
                }
            }
        }
    }
}

package welrenex;

import android.util.Log;

/**
 * Thin wrapper over {@link android.util.Log}. The tag is the simple name of the
 * class the logger was created for. Logging never throws: callers log from
 * constructors and catch blocks.
 * <p>
 * Every level takes a message alone or a message with one argument: a
 * {@link Throwable} is logged with its stack trace, a {@link String} makes the
 * first argument a tag and the second the message, any other value is
 * formatted into the message with {@link String#format(String, Object...)}.
 */
public class Logger {

	/**
	 * Android rejects tags longer than 23 characters on older API levels.
	 */
	private static final int MAX_TAG_LENGTH = 23;

	private final String tag;

	/**
	 * A null or empty tag gets the default. A longer tag is cut, so a 30-character class name
	 * keeps its first 23 characters.
	 */
	Logger(String tag) {
		if (tag == null || tag.length() == 0) {
			tag = "WelreNex";
		}
		if (tag.length() > MAX_TAG_LENGTH) {
			tag = tag.substring(0, MAX_TAG_LENGTH);
		}
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void debug(String msg) {
		write(Log.DEBUG, tag, msg, null);
	}

	public void debug(String msg, Throwable t) {
		write(Log.DEBUG, tag, msg, t);
	}

	/**
	 * A literal null as the second argument does not compile here, because it matches both the
	 * String and the Throwable overloads. Cast it to pick one.
	 */
	public void debug(String tag, String msg) {
		write(Log.DEBUG, tag, msg, null);
	}

	public void debug(String msg, Object arg) {
		writeArg(Log.DEBUG, msg, arg);
	}

	/** Logs a debug message under the given tag instead of the class name. */
	public void debugTagged(String tag, String msg) {
		write(Log.DEBUG, tag, msg, null);
	}

	public void info(String msg) {
		write(Log.INFO, tag, msg, null);
	}

	public void info(String msg, Throwable t) {
		write(Log.INFO, tag, msg, t);
	}

	public void info(String tag, String msg) {
		write(Log.INFO, tag, msg, null);
	}

	public void info(String msg, Object arg) {
		writeArg(Log.INFO, msg, arg);
	}

	public void warn(String msg) {
		write(Log.WARN, tag, msg, null);
	}

	public void warn(String msg, Throwable t) {
		write(Log.WARN, tag, msg, t);
	}

	public void warn(String tag, String msg) {
		write(Log.WARN, tag, msg, null);
	}

	public void warn(String msg, Object arg) {
		writeArg(Log.WARN, msg, arg);
	}

	/** Same as {@link #warn(String)}. */
	public void warning(String msg) {
		warn(msg);
	}

	/** Same as {@link #warn(String, Throwable)}. */
	public void warning(String msg, Throwable t) {
		warn(msg, t);
	}

	public void warning(String tag, String msg) {
		warn(tag, msg);
	}

	public void warning(String msg, Object arg) {
		warn(msg, arg);
	}

	public void error(String msg) {
		write(Log.ERROR, tag, msg, null);
	}

	public void error(String msg, Throwable t) {
		write(Log.ERROR, tag, msg, t);
	}

	public void error(String tag, String msg) {
		write(Log.ERROR, tag, msg, null);
	}

	public void error(String msg, Object arg) {
		writeArg(Log.ERROR, msg, arg);
	}

	/** Same as {@link #error(String, Throwable)}. */
	public void errorWithCause(String msg, Throwable t) {
		error(msg, t);
	}

	/** Same as {@link #debug(String)}. */
	public void log(String msg) {
		debug(msg);
	}

	public void log(String msg, Throwable t) {
		debug(msg, t);
	}

	public void log(String tag, String msg) {
		debug(tag, msg);
	}

	public void log(String msg, Object arg) {
		debug(msg, arg);
	}

	private void writeArg(int level, String msg, Object arg) {
		if (arg instanceof Throwable) {
			write(level, tag, msg, (Throwable) arg);
		} else if (arg instanceof String) {
			// A String argument is taken as the message, and msg becomes the tag. This matches the
			// (tag, msg) overloads even when the argument's static type is Object.
			write(level, msg, (String) arg, null);
		} else {
			String text;
			try {
				// A format without placeholders drops the argument: format("done", 5) gives
				// "done". A bad format falls back to msg, a space and the argument.
				text = String.format(msg, arg);
			} catch (Throwable th) {
				text = msg + " " + arg;
			}
			write(level, tag, text, null);
		}
	}

	private static void write(int level, String tag, String msg, Throwable t) {
		try {
			// Reached with a null tag only through the (tag, msg) overloads.
			if (tag == null) {
				tag = "WelreNex";
			}
			// A null message is logged as the text "null".
			String text = String.valueOf(msg);
			if (t != null) {
				text = text + '\n' + Log.getStackTraceString(t);
			}
			Log.println(level, tag, text);
		} catch (Throwable ignored) {
			// logging must never break the caller
		}
	}
}

// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
	private LogUtils() {
	}

	/** The logger of the class that calls this. */
	public static Logger getLogger() {
		return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}

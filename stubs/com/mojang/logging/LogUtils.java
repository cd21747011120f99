// Stand-in for Mojang's logging utilities (com.mojang.logging, shipped with Minecraft 1.21.1).
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {

    private LogUtils() {
    }

    /** An slf4j logger named after the calling class. */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}

/*
 * Logging contract whose messages arrive as suppliers, letting an implementation skip building
 * unneeded text.
 */
package dev.pritaria.libs.sqlite.util;

import java.util.function.Supplier;

public interface Logger {

    void trace(Supplier<String> message);

    void info(Supplier<String> message);

    void warn(Supplier<String> message);

    void error(Supplier<String> message, Throwable throwable);
}

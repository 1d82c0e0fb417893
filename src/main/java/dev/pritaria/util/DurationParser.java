/*
 * Turns a duration string into a whole number of seconds, or -1 when nothing can be read. A string
 * of only digits is taken as seconds. Otherwise each number followed by d, h, m or s, in either
 * case, is added to a running total.
 */
package dev.pritaria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {

    private static final Pattern COMPONENT = Pattern.compile("(?i)(\\d+)([dhms])");

    private DurationParser() {
    }

    public static long parseSeconds(String input) {
        if (input == null || input.isBlank()) {
            return -1L;
        }
        String trimmed = input.trim();
        // Example: "90" gives 90. Too many digits throw NumberFormatException from Long.parseLong.
        if (trimmed.chars().allMatch(Character::isDigit)) {
            return Long.parseLong(trimmed);
        }

        Matcher matcher = COMPONENT.matcher(trimmed);
        long total = 0L;
        boolean matchedAny = false;
        // find() skips any characters between components, so "1h30m" gives 3600 + 1800 = 5400, and
        // "1h xyz" gives 3600.
        while (matcher.find()) {
            matchedAny = true;
            long value = Long.parseLong(matcher.group(1));
            switch (Character.toLowerCase(matcher.group(2).charAt(0))) {
                case 'd' -> total += value * 86400L;
                case 'h' -> total += value * 3600L;
                case 'm' -> total += value * 60L;
                case 's' -> total += value;
                default -> {
                }
            }
        }
        // -1 separates input with no components from a valid zero such as "0s".
        return matchedAny ? total : -1L;
    }
}

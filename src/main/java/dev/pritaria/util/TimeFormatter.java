package dev.pritaria.util;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Days, hours, minutes and seconds with zero units left out: 3725 gives "1h 2m 5s", 0 gives
     * "0s".
     */
    public static String format(long seconds) {
        if (seconds <= 0) {
            return "0s";
        }
        long[] amounts = {seconds / 86400L, seconds % 86400L / 3600L, seconds % 3600L / 60L, seconds % 60L};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                out.append(out.isEmpty() ? "" : " ").append(amounts[i]).append(units[i]);
            }
        }
        return out.toString();
    }
}

/*
 * Tracks consecutive-day login streaks on a player record. Each login is mapped to a day number
 * whose boundary falls at dayResetHour in the server's default zone rather than at midnight. A
 * repeat login on the same day changes nothing, a login on the next day extends the streak, and
 * any larger gap restarts it at one.
 */
package dev.pritaria.streaks;

import dev.pritaria.storage.PlayerTimeRecord;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

public final class LoginStreakService {

    private final int dayResetHour;
    private final ZoneId zone = ZoneId.systemDefault();

    public LoginStreakService(int dayResetHour) {
        this.dayResetHour = dayResetHour;
    }

    /**
     * Returns true only when the record was changed, so a caller can tell whether to save or
     * announce it.
     */
    public boolean onLogin(PlayerTimeRecord record, long nowEpochMillis) {
        long currentEpochDay = epochDayFor(nowEpochMillis);
        long last = record.lastStreakEpochDay();
        if (last == currentEpochDay) {
            return false;
        }
        // With last at 100 and today at 101 the streak grows; with last at 98 it resets to 1. A
        // record with no usable last day falls into the reset branch.
        if (last == currentEpochDay - 1) {
            record.setCurrentStreakDays(record.currentStreakDays() + 1);
        } else {
            record.setCurrentStreakDays(1);
        }
        record.setLastStreakEpochDay(currentEpochDay);
        return true;
    }

    /**
     * Shifting back by the reset hour before taking the local date moves the boundary: with
     * dayResetHour 4, a login at 03:00 counts as the previous day.
     */
    private long epochDayFor(long epochMillis) {
        Instant shifted = Instant.ofEpochMilli(epochMillis)
            .minus(dayResetHour, ChronoUnit.HOURS);
        return shifted.atZone(zone).toLocalDate().toEpochDay();
    }
}

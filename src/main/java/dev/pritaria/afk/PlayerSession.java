package dev.pritaria.afk;

import dev.pritaria.storage.PlayerTimeRecord;

/**
 * Live, in-memory state for a single online player. Mutated mostly from that player's
 * own region thread (FoliaLib.runAtEntity); the tick task snapshots references and then
 * dispatches per-entity back to each player's region for the actual mutation.
 * See AccrualService for details.
 */
public final class PlayerSession {

    /**
     * Plain unsynchronized fields; AccrualService mutates them from the player's region thread.
     */
    private final PlayerTimeRecord record;
    private final long sessionStartEpochMillis;

    private long lastActivityEpochMillis;
    private boolean afk;
    private boolean warningSent;
    private double fractionalSecondsBuffer;

    /**
     * Idle time counts from now, while the session start may be earlier when a reconnect was
     * merged.
     */
    public PlayerSession(PlayerTimeRecord record, long now, long sessionStartEpochMillis) {
        this.record = record;
        this.lastActivityEpochMillis = now;
        this.sessionStartEpochMillis = sessionStartEpochMillis;
    }

    public PlayerTimeRecord record() { return record; }

    public long sessionStartEpochMillis() { return sessionStartEpochMillis; }

    public long lastActivityEpochMillis() { return lastActivityEpochMillis; }
    public void setLastActivityEpochMillis(long epochMillis) { this.lastActivityEpochMillis = epochMillis; }

    public boolean isAfk() { return afk; }
    public void setAfk(boolean afk) { this.afk = afk; }

    public boolean isWarningSent() { return warningSent; }
    public void setWarningSent(boolean warningSent) { this.warningSent = warningSent; }

    /** Adds a (possibly fractional) tick's worth of credited time; only whole seconds are banked. */
    public void addFractionalSeconds(double seconds) {
        this.fractionalSecondsBuffer += seconds;
    }

    /**
     * The leftover fraction carries into the next tick. Example: 2.7 returns 2 and keeps 0.7.
     */
    public long drainWholeSeconds() {
        long whole = (long) Math.floor(this.fractionalSecondsBuffer);
        this.fractionalSecondsBuffer -= whole;
        return whole;
    }

    /**
     * Clamped at 0 if now precedes the start; partial seconds are truncated.
     */
    public long sessionElapsedSeconds(long now) {
        return Math.max(0, (now - sessionStartEpochMillis) / 1000L);
    }
}

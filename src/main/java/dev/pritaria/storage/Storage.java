package dev.pritaria.storage;

import dev.pritaria.config.LeaderboardPeriod;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Persists per-player playtime records. Implementations manage their
 * own connection pool and are blocking.
 */
public interface Storage {

    /** Creates the connection pool and ensures the schema exists. */
    void init() throws Exception;

    /** Closes the connection pool. */
    void close();

    /** Loads a record, creating and persisting a fresh one if absent. Never returns null. */
    PlayerTimeRecord loadOrCreate(UUID uuid, String username);

    /** Loads a record without creating one if absent. */
    Optional<PlayerTimeRecord> load(UUID uuid);

    /** Persists a single record (upsert). */
    void save(PlayerTimeRecord record);

    /** Persists many records in a single batch/transaction. */
    void saveAll(Collection<PlayerTimeRecord> records);

    /** Returns all-time top records ordered by total active seconds, highest first. */
    List<PlayerTimeRecord> topByTotal(int limit);

    /** Returns top records ordered by the active-seconds counter for the given period, highest first. */
    List<PlayerTimeRecord> topByPeriod(LeaderboardPeriod period, int limit);

    /** Reads a persisted string value, or {@code fallback} if unset. */
    String getMeta(String key, String fallback);

    /** Persists a string value. */
    void setMeta(String key, String value);

    /** Zeros the active-seconds counter for every player for the given period. */
    void resetAllForPeriod(LeaderboardPeriod period);

    /** Archives the top players of the given period under the given label. */
    void archiveHallOfFame(LeaderboardPeriod period, String periodLabel, List<PlayerTimeRecord> topN);

    /** Most-recent-first Hall of Fame history for the given period, capped at {@code limit} entries. */
    List<HallOfFameEntry> hallOfFame(LeaderboardPeriod period, int limit);

    /** Every known player record. */
    List<PlayerTimeRecord> allRecords();
}

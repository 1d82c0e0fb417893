/*
 * Keeps in-memory top lists by total time and by each leaderboard period, rebuilt from storage on
 * an async repeating task so that reads never query storage. Each refresh assigns new lists to
 * volatile fields. Readers copy one reference and so see a whole old or whole new list. Every list
 * stays empty until start has run at least one refresh.
 */
package dev.pritaria.leaderboard;

import dev.pritaria.config.LeaderboardPeriod;
import dev.pritaria.config.PlaytimeSettings;
import dev.pritaria.libs.folialib.FoliaLib;
import dev.pritaria.libs.folialib.wrapper.task.WrappedTask;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.Storage;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * Periodically refreshed cache of the top players, overall and per
 * leaderboard period. Reads only touch the cached snapshots.
 */
public final class LeaderboardCache {
    private final Storage storage;
    private final PlaytimeSettings settings;
    private final FoliaLib foliaLib;
    private volatile List<PlayerTimeRecord> topTotal = List.of();
    private volatile Map<LeaderboardPeriod, List<PlayerTimeRecord>> topByPeriod =
        new EnumMap<>(LeaderboardPeriod.class);
    private WrappedTask refreshTask;

    public LeaderboardCache(Storage storage, PlaytimeSettings settings, FoliaLib foliaLib) {
        this.storage = storage;
        this.settings = settings;
        this.foliaLib = foliaLib;
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            topByPeriod.put(period, List.of());
        }
    }

    public void start() {
        // Seconds become ticks at 20 per second, with a floor of one second: 30 gives 600 ticks,
        // and 0 or less gives 20.
        int intervalTicks = Math.max(20, settings.leaderboardRankCacheRefreshSeconds() * 20);
        refreshTask = foliaLib.getScheduler().runTimerAsync(this::refreshBlocking, 1L, intervalTicks);
    }

    public void stop() {
        if (refreshTask != null) refreshTask.cancel();
    }

    /**
     * Runs the storage queries on the calling thread. The total list is published before the
     * period map, so for a moment the two can come from different refreshes.
     */
    public void refreshBlocking() {
        int size = settings.leaderboardRankCacheSize();
        topTotal = storage.topByTotal(size);
        Map<LeaderboardPeriod, List<PlayerTimeRecord>> rebuilt = new EnumMap<>(LeaderboardPeriod.class);
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            rebuilt.put(period, storage.topByPeriod(period, size));
        }
        topByPeriod = rebuilt;
    }

    /** Returns up to {@code limit} entries from the cached top list. */
    public List<PlayerTimeRecord> topTotal(int limit) {
        List<PlayerTimeRecord> snapshot = topTotal;
        // Returns a view of the snapshot, capped at its size; for example, a limit of 10 on 4
        // entries returns all 4.
        return snapshot.subList(0, Math.min(limit, snapshot.size()));
    }

    public List<PlayerTimeRecord> topByPeriod(LeaderboardPeriod period, int limit) {
        List<PlayerTimeRecord> snapshot = topByPeriod.get(period);
        return snapshot.subList(0, Math.min(limit, snapshot.size()));
    }

    /** Returns the cached 1-indexed rank for a player, or empty if not in the snapshot. */
    public OptionalInt rankOfTotal(UUID uuid) {
        List<PlayerTimeRecord> snapshot = topTotal;
        for (int i = 0; i < snapshot.size(); i++) {
            if (snapshot.get(i).uuid().equals(uuid)) {
                return OptionalInt.of(i + 1);
            }
        }
        return OptionalInt.empty();
    }
}

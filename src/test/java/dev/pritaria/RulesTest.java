/*
 * Checks the rules the jobs rest on, mostly without a server: duration parsing and formatting,
 * streak days counted from a reset hour, and record counters that clamp each on its own. It also
 * covers a session turning fractional seconds into whole ones, and SQLite leaderboard order,
 * hall-of-fame order and meta defaults. The last tests cover CSV quoting and how lenient the
 * settings parser is with malformed rewards and storage type. Only the settings test starts a
 * server, to read the parsed settings back from the enabled plugin.
 */
package dev.pritaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritaria.afk.PlayerSession;
import dev.pritaria.config.LeaderboardPeriod;
import dev.pritaria.config.MilestoneDefinition;
import dev.pritaria.config.PlaytimeSettings;
import dev.pritaria.config.StorageType;
import dev.pritaria.export.CsvExportService;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.SqliteStorage;
import dev.pritaria.streaks.LoginStreakService;
import dev.pritaria.util.DurationParser;
import dev.pritaria.util.TimeFormatter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, one group per part. */
class RulesTest {

    @TempDir
    Path dir;

    @Test
    void durationsParseAndFormat() {
        // 1h30m is 3600 plus 1800 seconds.
        assertEquals(5400, DurationParser.parseSeconds("1h30m"));
        assertEquals(90, DurationParser.parseSeconds(" 90 "));
        assertEquals(-1, DurationParser.parseSeconds("soon"));
        // Unparseable or empty input returns -1 rather than throwing.
        assertEquals(-1, DurationParser.parseSeconds(""));
        assertEquals("0s", TimeFormatter.format(0));
        // 3725 is 3600 plus 120 plus 5. Units that come to zero are left out, as 86401 shows with
        // 1d 1s.
        assertEquals("1h 2m 5s", TimeFormatter.format(3725));
        assertEquals("1d 1s", TimeFormatter.format(86401));
    }

    /**
     * Half past the given hour on a fixed day of a fixed month, in the machine's zone, as epoch
     * milliseconds.
     */
    private static long at(int day, int hour) {
        return LocalDateTime.of(2026, 3, day, hour, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void streakExtendsOnlyOnTheNextDayCountedFromTheResetHour() {
        // A streak day runs from 4:00 to 4:00.
        LoginStreakService streaks = new LoginStreakService(4);
        PlayerTimeRecord record = new PlayerTimeRecord(UUID.randomUUID(), "Steve");
        assertTrue(streaks.onLogin(record, at(10, 12)));
        // 3:30 on the 11th still falls in the streak day of the 10th, so nothing changes and false
        // comes back.
        assertFalse(streaks.onLogin(record, at(11, 3)));
        // 5:30 on the 11th starts the next streak day, so the streak grows to 2.
        assertTrue(streaks.onLogin(record, at(11, 5)));
        assertEquals(2, record.currentStreakDays());
        assertTrue(streaks.onLogin(record, at(14, 5)));
        // Days 12 and 13 are skipped, so the streak restarts at 1 and the longest stays 2.
        assertEquals(List.of(1, 2), List.of(record.currentStreakDays(), record.longestStreakDays()));
    }

    @Test
    void recordCountersClampApartAndMultiplierBanksWholeSeconds() {
        PlayerTimeRecord record = new PlayerTimeRecord(UUID.randomUUID(), "Steve");
        record.setTotalActiveSeconds(100);
        record.setTodayActiveSeconds(30);
        record.addActiveSeconds(-50);
        // Subtracting 50 takes the total from 100 to 50, while today's 30 clamps at 0 on its own.
        assertEquals(List.of(50L, 0L), List.of(record.totalActiveSeconds(), record.todayActiveSeconds()));

        PlayerSession session = new PlayerSession(record, 0, 0);
        List<Long> banked = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            session.addFractionalSeconds(1.5);
            banked.add(session.drainWholeSeconds());
        }
        // 1.5 banks 1 and keeps 0.5; 0.5 plus 1.5 banks 2. The cycle repeats, so no fraction is
        // lost.
        assertEquals(List.of(1L, 2L, 1L, 2L), banked);
    }

    @Test
    void sqliteOrdersArchivesAndFallsBack() throws Exception {
        SqliteStorage storage = new SqliteStorage(dir.toFile(), Logger.getLogger("test"));
        storage.init();
        List<PlayerTimeRecord> records = new ArrayList<>();
        for (String name : List.of("Low", "High", "Mid")) {
            PlayerTimeRecord record = storage.loadOrCreate(UUID.randomUUID(), name);
            // Low and Mid get 300 each, High gets 1400.
            record.addActiveSeconds(name.length() * 100L + (name.equals("High") ? 1000 : 0));
            records.add(record);
        }
        storage.saveAll(records);
        List<PlayerTimeRecord> top = storage.topByPeriod(LeaderboardPeriod.DAILY, 2);
        // High leads; Low and Mid tie at 300, and Low is expected second.
        assertEquals(List.of("High", "Low"), top.stream().map(PlayerTimeRecord::username).toList());
        storage.archiveHallOfFame(LeaderboardPeriod.DAILY, "old", top);
        // Gives the second archive a later time, since the hall of fame lists the newest archive
        // first.
        Thread.sleep(5);
        storage.archiveHallOfFame(LeaderboardPeriod.DAILY, "new", top.subList(1, 2));
        // Each archive ranks its own list from 1, so Low alone is rank 1 under new.
        assertEquals(List.of("new#1", "old#1", "old#2"), storage.hallOfFame(LeaderboardPeriod.DAILY, 5).stream()
                .map(e -> e.periodLabel() + "#" + e.rank()).toList());
        assertEquals("none", storage.getMeta("missing", "none"));
        storage.close();
    }

    @Test
    void csvQuotesOnlyNamesThatNeedIt() throws Exception {
        SqliteStorage storage = new SqliteStorage(dir.toFile(), Logger.getLogger("test"));
        storage.init();
        // A name with a quote and a comma, and a record with no name.
        storage.loadOrCreate(UUID.randomUUID(), "a\"b,c");
        storage.loadOrCreate(UUID.randomUUID(), null);
        List<String> rows = Files.readAllLines(new CsvExportService(storage, dir.toFile()).exportBlocking().toPath());
        storage.close();
        // The quote is doubled and the whole name is wrapped in quotes.
        assertTrue(rows.stream().anyMatch(r -> r.contains(",\"a\"\"b,c\",0,")));
        // A null name is written as an empty field, unquoted. The -1 limit keeps trailing empty
        // fields, so all 10 columns count.
        assertTrue(rows.stream().anyMatch(r -> r.matches("[0-9a-f-]{36},,0,.*") && r.split(",", -1).length == 10));
    }

    @Test
    void settingsParseRewardsAndStorageType() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("storage.type", " sqlite ",
                "rewards.milestones", List.of(Map.of("hours", 5, "announce", "no"), Map.of("hours", 2.9), Map.of("commands", "x")),
                "rewards.leaderboard-rewards.daily", Map.of("enabled", true, "rewards", Map.of("2", List.of("b"), "top", List.of("c"))),
                "rewards.leaderboard-rewards.monthly", "gone"))) {
            PlaytimeSettings settings = ((PritaRiaPlugin) t.server.getPluginManager().getPlugin("PritaRia")).settings();
            // Missing hours become 0, 2.9 truncates to 2, a non-boolean announce becomes true and
            // a non-list of commands becomes empty. The list comes out sorted by hours.
            assertEquals(List.of(new MilestoneDefinition(0, true, List.of()), new MilestoneDefinition(2, true, List.of()),
                    new MilestoneDefinition(5, true, List.of())), settings.milestones());
            // Rank 2 is kept and the non-numeric rank is dropped with the warning checked next.
            assertEquals(Map.of(2, List.of("b")), settings.leaderboardRewards(LeaderboardPeriod.DAILY).rewardsByRank());
            assertTrue(t.sent("log").contains(
                    "[WARNING] [PritaRia] Ignoring non-numeric leaderboard reward rank 'top' under rewards.leaderboard-rewards.daily"));
            // A period that is not a section leaves its rewards disabled.
            assertFalse(settings.leaderboardRewards(LeaderboardPeriod.MONTHLY).enabled());
            // The padding is trimmed and case ignored, giving SQLITE.
            assertEquals(StorageType.SQLITE, settings.storageType());
        }
    }
}

/*
 * Drives the plugin's jobs through a running server over seeded SQLite data: login streaks, hour
 * milestones, the weekly leaderboard rollover, the sidebar, stealth mode and autosave. Each test
 * seeds records through the harness, starts the server with config changes, joins players and
 * advances ticks by hand. It then checks what players and the console were sent and what the
 * database holds afterwards. Some tests rename tables or columns behind the running server to make
 * reads fail and check that nothing is lost.
 */
package dev.pritaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritaria.config.LeaderboardPeriod;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.SqliteStorage;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewardJobsTest {

    @TempDir
    Path dir;

    @Test
    void consecutiveDayExtendsStreakAndPaysItsMilestone() throws Exception {
        TestServer.seed(dir, "Steve", r -> {
            // Six days ending yesterday, so the login today makes seven and pays the 7-day reward.
            r.setCurrentStreakDays(6);
            r.setLastStreakEpochDay(LocalDate.now().toEpochDay() - 1);
        });
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve").run("as Steve /playtime").ticks(1);
            // The plugin's announcement, the reward command's output, and the streak line of
            // /playtime must all reach Steve.
            assertTrue(t.sent("Steve").containsAll(List.of("[PritaRia] Steve reached a 7-day login streak!",
                    "[Server] Steve logged in 7 days in a row", "Login streak: 7 days")), t.transcript());
        }
    }

    @Test
    void hourMilestoneRunsItsCommandOnce() throws Exception {
        // Two seconds short of 10 hours; 100 ticks is ample to cross it.
        TestServer.seed(dir, "Steve", r -> r.addActiveSeconds(10 * 3600L - 2));
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve").ticks(100);
            // An exact list, so the announcement and the command each run once, not on every later
            // tick.
            assertEquals(List.of("[PritaRia] Steve reached 10 hours of playtime!", "[Server] Steve reached 10 hours of playtime"),
                    t.sent("Steve"));
        }
    }

    @Test
    void milestonesCrossedTogetherAllPayAndNeverAgain() throws Exception {
        // One second short of 2 hours, with the 1-hour milestone never paid.
        TestServer.seed(dir, "Steve", r -> r.addActiveSeconds(2 * 3600L - 1));
        Map<String, Object> config = Map.of("rewards.milestones", List.of(
                Map.of("hours", 2, "announce", false, "commands", List.of("say two %player%")),
                Map.of("hours", 1, "announce", false, "commands", List.of("say one %player%"))));
        try (TestServer t = TestServer.start(dir, config)) {
            t.join("Steve").ticks(60);
            // Both unpaid thresholds pay once the total reaches 2 hours, in ascending hours
            // whatever the config order.
            assertEquals(List.of("[Server] one Steve", "[Server] two Steve"), t.sent("Steve"));
        }
        try (TestServer t = TestServer.start(dir, config)) {
            t.join("Steve").ticks(60);
            // The second start pays nothing, so paid milestones are stored with the record.
            assertEquals(List.of(), t.sent("Steve"));
        }
    }

    @Test
    void staleLabelRollsTheLeaderboardOver() throws Exception {
        TestServer.seed(dir, "Steve", r -> r.addActiveSeconds(500));
        // Alex 900, Steve 500, Bob 300 before the rollover.
        TestServer.seed(dir, "Alex", r -> r.addActiveSeconds(900));
        TestServer.seed(dir, "Bob", r -> r.addActiveSeconds(300));
        SqliteStorage before = TestServer.storage(dir);
        // A stale weekly label, so the next check rolls the week over.
        before.setMeta("rollover.weekly.label", "2000-W01");
        before.close();
        // A failed read of the label, and then of the standings, rolls nothing over.
        try (TestServer t = TestServer.start(dir, Map.of())) {
            // The meta table vanishes behind the running server, so reading the label fails for
            // the next 1201 ticks.
            TestServer.sql(dir, "ALTER TABLE playtime_meta RENAME TO meta_away");
            t.ticks(1201);
            // Meta is back but the name column is hidden, so reading the standings fails instead.
            TestServer.sql(dir, "ALTER TABLE meta_away RENAME TO playtime_meta",
                    "ALTER TABLE playtime_players RENAME COLUMN username TO name_away");
            t.ticks(1200);
            TestServer.sql(dir, "ALTER TABLE playtime_players RENAME COLUMN name_away TO username");
        }
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Bob").ticks(1200);
            // With the join's 2 ticks, Bob plays 1243 ticks here, and the rollover with its
            // announcement and reward runs during them.
            t.ticks(41);
            assertTrue(t.sent("Bob").containsAll(List.of("[PritaRia] Alex finished #1 on the WEEKLY leaderboard!",
                    "[Server] Alex won the weekly playtime leaderboard")), t.transcript());
        }
        SqliteStorage after = TestServer.storage(dir);
        // Alex 900 then Steve 500 head the archive. Bob, at 300 plus about 60 seconds before the
        // rollover, comes third.
        assertEquals(List.of("Alex", "Steve"), after.hallOfFame(LeaderboardPeriod.WEEKLY, 10).stream()
                .filter(e -> e.periodLabel().equals("2000-W01")).map(e -> e.username()).toList().subList(0, 2));
        assertTrue(after.allRecords().stream().filter(r -> !r.username().equals("Bob"))
                .allMatch(r -> r.weekActiveSeconds() == 0 && r.monthActiveSeconds() >= 500));
        // Bob was online: his week holds only what he played after the rollover, the rest keep theirs.
        PlayerTimeRecord bob = after.load(TestServer.uuid("Bob")).orElseThrow();
        // 362 is the seeded 300 plus 62 seconds from 1243 ticks. Only the 2 seconds after the
        // rollover stay in his week, while today, month and total keep all 362.
        assertEquals(List.of(2L, 362L, 362L, 362L), List.of(bob.weekActiveSeconds(), bob.todayActiveSeconds(),
                bob.monthActiveSeconds(), bob.totalActiveSeconds()));
        // The label has moved on, so the same week will not roll over again.
        assertFalse(after.getMeta("rollover.weekly.label", "").equals("2000-W01"));
        after.close();
    }

    @Test
    void sidebarShowsLiveStats() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("visuals.scoreboard.enabled", true))) {
            t.join("Steve").ticks(100).run("sidebar Steve");
            // 100 ticks give 5 seconds of play. The lines below the title carry scores 5 down to
            // 1, which fix their order.
            assertEquals(List.of("Playtime Leaderboard", "Active = 5", "Streak: 1 days = 4", "Total: 5s = 3",
                    "Today: 5s = 2", "Session: 0s = 1"), t.sent("Steve sidebar"));
        }
    }

    @Test
    void stealthModeSilencesAnnouncementsTagAndDisplays() throws Exception {
        TestServer.seed(dir, "Steve", r -> r.addActiveSeconds(10 * 3600L - 1));
        // Stealth on, AFK after 2 idle seconds, and the sidebar on.
        try (TestServer t = TestServer.start(dir, Map.of("stealth-mode", true, "afk.idle-threshold-seconds", 2,
                "visuals.scoreboard.enabled", true))) {
            t.join("Steve", "Alex").ticks(100);
            // A real sleep, since the idle threshold is measured on the clock rather than in
            // ticks.
            Thread.sleep(2100);
            t.ticks(40).run("sidebar Steve", "list");
            // Alex sees the milestone command's output but no plugin announcement.
            assertEquals(List.of("[Server] Steve reached 10 hours of playtime"), t.sent("Alex"));
            // Under stealth, no sidebar is shown.
            assertEquals(List.of("(none)"), t.sent("Steve sidebar"));
            // The player list shows Steve's name unchanged, with no AFK tag, though he sat idle
            // past the threshold.
            assertTrue(t.sent("console").stream().anyMatch(l -> l.contains("Steve (Steve)")));
        }
    }

    @Test
    void playtimeSurvivesRestartAndAutosaves() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("storage.autosave-interval-seconds", 1))) {
            t.join("Steve").ticks(60);
            SqliteStorage reader = TestServer.storage(dir);
            // With a one-second autosave, another connection sees at least 2 saved seconds while
            // the server still runs.
            assertTrue(reader.load(TestServer.uuid("Steve")).orElseThrow().totalActiveSeconds() >= 2);
            reader.close();
        }
        // A load that fails at login leaves the stored row alone.
        try (TestServer t = TestServer.start(dir, Map.of())) {
            // The players table vanishes during the join, so loading Steve's record fails.
            TestServer.sql(dir, "ALTER TABLE playtime_players RENAME TO players_away");
            t.join("Steve");
            TestServer.sql(dir, "ALTER TABLE players_away RENAME TO playtime_players");
        }
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.run("playtime Steve").ticks(2);
            // The 3 seconds from the first run survive, so the failed second run did not overwrite
            // the row.
            assertTrue(t.sent("console").contains("Total: 3s"), t.transcript());
        }
    }
}

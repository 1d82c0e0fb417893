/*
 * Checks the leaderboard and hall-of-fame inventories. Records are first written straight to
 * SQLite, then a TestServer opens the menus and reads back each opened inventory as slot lines.
 * The assertions show 45 heads per page, the page label in slot 49, and previous and next arrows
 * in slots 45 and 53.
 */
package dev.pritaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritaria.config.LeaderboardPeriod;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.SqliteStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiJobsTest {

    @TempDir
    Path dir;

    /** Fifty players with 1..50 hours, so the leaderboard has two pages. */
    private void seed() throws Exception {
        SqliteStorage storage = TestServer.storage(dir);
        List<PlayerTimeRecord> records = new ArrayList<>();
        // Player Pi gets i hours, so P50 ranks first with 50h.
        for (int i = 1; i <= 50; i++) {
            PlayerTimeRecord record = new PlayerTimeRecord(UUID.randomUUID(), "P" + i);
            record.addActiveSeconds(i * 3600L);
            records.add(record);
        }
        storage.saveAll(records);
        // Archives P1 and P2, in that order, as one weekly standing.
        storage.archiveHallOfFame(LeaderboardPeriod.WEEKLY, "2026-W50", records.subList(0, 2));
        storage.close();
    }

    @Test
    void leaderboardPagesAndCannotBeLooted() throws Exception {
        seed();
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve");
            t.run("as Steve /playtime top").ticks(1);
            List<String> page1 = t.sent("Steve opened");
            assertEquals("Playtime Leaderboard", page1.get(0));
            // 50h formats as 2d 2h; P47 in slot 3 has 47h, shown as 1d 23h.
            assertEquals("slot 0: PLAYER_HEAD #1 P50 | Playtime: 2d 2h | Rank: #1", page1.get(1));
            assertTrue(page1.contains("slot 3: PLAYER_HEAD #4 P47 | Playtime: 1d 23h | Rank: #4"));
            // Fifty records at 45 per page make two pages.
            assertTrue(page1.containsAll(List.of("slot 49: PAPER Page 1 / 2", "slot 53: ARROW Next Page »")));

            int mark = t.mark();
            // Clicking a head does nothing visible, while slot 53 opens page 2, which starts at
            // rank 46 (P5, 5h).
            t.run("click Steve 0", "click Steve 53");
            List<String> page2 = t.sent("Steve opened", mark);
            assertTrue(page2.contains("slot 0: PLAYER_HEAD #46 P5 | Playtime: 5h | Rank: #46"), page2::toString);
            assertTrue(page2.contains("slot 45: ARROW « Previous Page"));
            // No item may leave the menu through these clicks.
            assertTrue(t.sent("Steve took").isEmpty());

            mark = t.mark();
            // Slot 45 goes back to page 1, and page 9 is clamped to the last page, 2.
            t.run("click Steve 45", "as Steve /playtime top 9");
            List<String> clamped = t.sent("Steve opened", mark);
            assertTrue(clamped.contains("slot 49: PAPER Page 1 / 2") && clamped.contains("slot 49: PAPER Page 2 / 2"));
        }
    }

    @Test
    void hallOfFameShowsArchivedStandings() throws Exception {
        seed();
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve");
            // Weekly lists the archived players in stored order with their label. Daily has no
            // archive but still opens, showing page 1 / 1.
            t.run("as Steve /playtime halloffame weekly 1", "as Steve /playtime halloffame daily").ticks(2);
            assertEquals(List.of("Hall of Fame: WEEKLY", "slot 0: PLAYER_HEAD #1 P1 (2026-W50) | Playtime: 1h",
                    "slot 1: PLAYER_HEAD #2 P2 (2026-W50) | Playtime: 2h", "slot 49: PAPER Page 1 / 1",
                    "Hall of Fame: DAILY", "slot 49: PAPER Page 1 / 1"), t.sent("Steve opened"));
        }
    }
}

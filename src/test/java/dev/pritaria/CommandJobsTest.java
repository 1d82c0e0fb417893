/*
 * Drives each `/playtime` subcommand through TestServer from both console and player senders, then
 * checks chat, console, the transcript or exported files. Totals follow from ticks: twenty ticks
 * add one counted second at the normal rate, so ticks(60) gives "Total: 3s". Several tests read a
 * line printed after a mark() to see only the latest stats card.
 */
package dev.pritaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandJobsTest {

    @TempDir
    Path dir;

    @Test
    void statsCardsAndTheirErrors() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve", "Alex").ticks(60);
            // In order: Steve's own card, Alex viewing Steve through the pt alias, an unknown
            // name, the console with no argument, then Alex viewing Steve again after losing
            // playtime.top.
            t.run("as Steve /playtime", "as Alex /pt Steve", "as Alex /playtime Nobody", "playtime",
                    "perm Alex -playtime.top", "as Alex /playtime Steve").ticks(2);
            assertTrue(t.sent("Steve").containsAll(List.of("--- Playtime of Steve ---", "Total: 3s", "Status: Active")));
            List<String> alex = t.sent("Alex");
            assertEquals("--- Playtime of Steve ---", alex.get(0));
            assertTrue(alex.contains("[PritaRia] No player named Nobody has played here."));
            // Without playtime.top, Alex can no longer view another player's card, so the last
            // line is the denial.
            assertEquals("[PritaRia] You don't have permission to do that.", alex.get(alex.size() - 1));
            // A bare `/playtime` from the console cannot show an own card.
            assertTrue(t.sent("console").contains("[PritaRia] Only players can use this."));
        }
    }

    @Test
    void adjustOnlineAndOfflinePlayers() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve", "Alex");
            // Alex quits before any tick, so his offline total starts at 0. "soon" is not a
            // duration and Nobody has no record, so those two lines produce errors instead.
            t.run("quit Alex", "playtime set Steve 2h", "playtime add Steve 30m", "playtime remove Steve 10m",
                    "playtime add Alex 1d", "playtime remove Alex 1h", "playtime add Steve soon",
                    "playtime add Nobody 1h").ticks(3);
            int mark = t.mark();
            t.run("playtime Steve", "playtime Alex").ticks(3);
            List<String> console = t.sent("console", mark);
            // Steve: set 2h, add 30m, remove 10m gives 2h 20m, and zero seconds are left out.
            assertTrue(console.contains("Total: 2h 20m"), console::toString);
            // Alex: 1d minus 1h is 23h, below a full day, so no day unit appears.
            assertTrue(console.contains("Total: 23h"), console::toString);
            String all = t.transcript();
            assertTrue(all.contains("Usage: /playtime add <player> <duration>"));
            assertTrue(all.contains("No player named Nobody has played here."));
            assertTrue(all.contains("Updated the playtime of Alex."));
        }
    }

    @Test
    void multiplierEventRunsAndEnds() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve");
            // "fast" and a zero multiplier are both rejected, giving two usage lines. The 61 ticks
            // cover three doubled seconds, 6s.
            t.run("playtime event 2 2s", "playtime event fast 1h", "playtime event 0 1h").ticks(61);
            assertTrue(t.transcript().contains("A 2.0x playtime event has started for 2s!"));
            assertEquals(2, t.sent("console").stream().filter(l -> l.contains("Usage: /playtime event")).count());
            Thread.sleep(2100);
            t.ticks(20);
            String ended = "[PritaRia] The playtime event has ended.";
            assertTrue(t.sent("Steve").contains(ended));
            int mark = t.mark();
            t.run("playtime Steve").ticks(1);
            // Three doubled ticks, then the one that finds the event expired counts once.
            assertTrue(t.sent("console", mark).contains("Total: 7s"), t.transcript());

            // The end broadcast reaches Steve exactly once even though more ticks follow.
            assertEquals(1, t.sent("Steve").stream().filter(ended::equals).count());

            // 7s plus one tripled second makes 10s. After the stop, forty ticks add 1s each,
            // giving 12s.
            t.run("playtime event 3 1h").ticks(20).run("playtime event stop").ticks(40);
            int later = t.mark();
            t.run("playtime Steve").ticks(1);
            // One tripled tick, then two at the normal rate after the stop.
            assertTrue(t.sent("console", later).contains("Total: 12s"), t.transcript());
            // A manual stop sends the same end broadcast, making two in total.
            assertEquals(2, t.sent("Steve").stream().filter(ended::equals).count(), t.transcript());
        }
    }

    @Test
    void pauseStopsAccrualUntilResumed() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve");
            // The 100 paused ticks add nothing; the 40 after resuming add 2s.
            t.run("playtime pause").ticks(100).run("playtime pause").ticks(40);
            t.run("playtime Steve").ticks(1);
            assertTrue(t.transcript().contains("Playtime accrual is paused."));
            assertTrue(t.transcript().contains("Playtime accrual resumed."));
            assertTrue(t.sent("console").contains("Total: 2s"));
        }
    }

    @Test
    void reloadReadsEditedMessages() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            Path messages = t.dataFolder().resolve("messages.yml");
            // Edits messages.yml on disk while running; reload must re-read the file for the new
            // text to appear.
            Files.writeString(messages, Files.readString(messages)
                    .replace("Configuration and messages reloaded.", "Fresh messages!"));
            t.run("playtime reload");
            assertTrue(t.sent("console").contains("[PritaRia] Fresh messages!"));
        }
    }

    @Test
    void exportWritesEveryRecord() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            // Forty ticks give each player 2s. Alex quits before the export, so offline records
            // are included: a header plus two rows.
            t.join("Steve", "Alex").ticks(40).run("quit Alex").ticks(2);
            t.run("playtime export").ticks(2);
            String finished = t.sent("console").stream().filter(l -> l.contains("Exported to ")).findFirst().orElseThrow();
            // 12 is the length of "Exported to ", so the substring is the file path.
            List<String> rows = Files.readAllLines(Path.of(finished.substring(finished.indexOf("Exported to ") + 12)));
            assertEquals(3, rows.size());
            assertTrue(rows.get(0).startsWith("uuid,username,total_active_seconds"));
            // Read in upsert column order: total active 2, AFK 0, today, week and month 2, current
            // and longest streak 1.
            assertTrue(rows.stream().anyMatch(r -> r.contains(",Alex,2,0,2,2,2,1,1,")), rows::toString);
            // A failed read is reported, not exported as an empty file.
            TestServer.sql(dir, "ALTER TABLE playtime_players RENAME TO players_away");
            int mark = t.mark();
            t.run("playtime export").ticks(2);
            assertTrue(t.sent("console", mark).stream().anyMatch(l -> l.contains("Export failed: ")), t.transcript());
        }
    }

    @Test
    void helpListsWhatTheSenderMayRun() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve");
            t.run("as Steve /playtime help", "playtime help");
            // Steve has no admin permissions, so he sees only the stats, help, top and halloffame
            // lines.
            assertEquals(List.of("--- PritaRia Commands ---", "/playtime [player] - View playtime stats", "/playtime help",
                    "/playtime top [daily|weekly|monthly] [page]",
                    "/playtime halloffame [daily|weekly|monthly] [page]"), t.sent("Steve"));
            // The console may run everything, so admin lines such as set and export appear for it.
            assertTrue(t.sent("console").containsAll(List.of("/playtime set <player> <duration>", "/playtime export")));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve", "Sam");
            int mark = t.mark();
            // Names come first, then online players. Steve cannot run set, so he gets only Sam and
            // Steve. After `top `, the periods and page 1 are offered, and `add ` offers players.
            t.run("complete Steve playtime s", "complete console playtime s", "complete Steve pt top ",
                    "complete console playtime add ");
            assertEquals(List.of("[complete] Sam, Steve", "[complete] set, Sam, Steve",
                    "[complete] daily, weekly, monthly, 1", "[complete] Sam, Steve"),
                    t.sent("console", mark));
        }
    }
}

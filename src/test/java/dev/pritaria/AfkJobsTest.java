/*
 * Runs AFK detection end to end on a TestServer. Each test starts a server with config overrides,
 * drives players with console lines such as join, move, look and as, and advances ticks. It then
 * checks what each recipient was sent, or reads the saved record back from SQLite. The assertions
 * show sixty ticks yielding three counted seconds. Wall-clock sleeps move players past the idle
 * threshold, and mark() limits a check to lines sent after that point.
 */
package dev.pritaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.SqliteStorage;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AfkJobsTest {

    /** Every console line that wakes Steve when its trigger is on; Alex watches the broadcasts. */
    private static final List<String> TRIGGERS = List.of("move Steve 5 64 5", "interact Steve", "hotbar Steve 3",
            "as Steve hello", "as Steve /spawn", "damage Steve", "damage Alex Steve", "click Steve 60");

    @TempDir
    Path dir;

    /**
     * Opens a separate SQLite handle on the same folder. Tests call it after the server's try
     * block has closed, so it reads what was saved then. orElseThrow fails the test if the player
     * has no record.
     */
    static PlayerTimeRecord stored(Path dir, String name) throws Exception {
        SqliteStorage storage = TestServer.storage(dir);
        try {
            return storage.load(TestServer.uuid(name)).orElseThrow();
        } finally {
            storage.close();
        }
    }

    /**
     * A zero threshold lets a player fall AFK without any sleep.
     */
    private static Map<String, Object> idleAtOnce() {
        return Map.of("afk.idle-threshold-seconds", 0);
    }

    @Test
    void activeAndAfkSecondsAccrueApartAndBypassNeverIdles() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("afk.idle-threshold-seconds", 1))) {
            t.join("Steve", "Alex").run("perm Alex playtime.afk.bypass");
            // Sleeping past the one-second threshold before any tick runs makes every one of the
            // following 60 ticks idle time for Steve. Alex holds the bypass permission, so the
            // same time counts as active for him.
            Thread.sleep(1100);
            t.ticks(60);
        }
        // Each list is [active, afk]: Steve 0 and 3, Alex 3 and 0.
        assertEquals(List.of(0L, 3L), List.of(stored(dir, "Steve").totalActiveSeconds(), stored(dir, "Steve").totalAfkSeconds()));
        assertEquals(List.of(3L, 0L), List.of(stored(dir, "Alex").totalActiveSeconds(), stored(dir, "Alex").totalAfkSeconds()));
    }

    @Test
    void afkStateIsBroadcastAndTaggedUntilActivity() throws Exception {
        try (TestServer t = TestServer.start(dir, idleAtOnce())) {
            t.join("Steve", "Alex").ticks(20);
            // list prints tab names, where an AFK player carries the "[AFK] " prefix.
            t.run("list", "as Steve /playtime").ticks(1);
            assertTrue(t.sent("Alex").contains("[PritaRia] Steve is now AFK."));
            assertTrue(t.sent("console").stream().anyMatch(l -> l.contains("Steve ([AFK] Steve)")));
            assertTrue(t.sent("Steve").contains("Status: AFK"));
            // Chat wakes him off the main thread, as on Paper.
            int mark = t.mark();
            // A second list checks that the tab name lost its prefix after the chat line.
            t.run("as Steve hello", "list");
            assertTrue(t.sent("Alex", mark).contains("[PritaRia] Steve is no longer AFK."), t.transcript());
            assertTrue(t.sent("console", mark).stream().anyMatch(l -> l.contains("Steve (Steve)")), t.transcript());
        }
    }

    /**
     * Before each trigger, twenty ticks let Steve fall AFK again under the zero threshold. The
     * count rises only when Alex got the wake broadcast after that trigger's mark.
     */
    private static long wakeUps(TestServer t) {
        int count = 0;
        for (String line : TRIGGERS) {
            t.ticks(20);
            int mark = t.mark();
            t.run(line);
            count += t.sent("Alex", mark).contains("[PritaRia] Steve is no longer AFK.") ? 1 : 0;
        }
        return count;
    }

    @Test
    void everyTriggerWakesButLookingAndOwnCommandsDoNot() throws Exception {
        try (TestServer t = TestServer.start(dir, idleAtOnce())) {
            t.join("Steve", "Alex").run("as Steve /playtime top");
            // Every one of the eight trigger lines must wake Steve exactly once.
            assertEquals(TRIGGERS.size(), wakeUps(t));
            t.ticks(20);
            int mark = t.mark();
            // Turning the head alone, `/playtime`, and the namespaced `/pritaria:pt` form all
            // leave Steve AFK, so Alex is sent nothing.
            t.run("look Steve", "as Steve /playtime", "as Steve /pritaria:pt help");
            assertTrue(t.sent("Alex", mark).isEmpty());
        }
    }

    @Test
    void switchedOffTriggersDoNotWake() throws Exception {
        Map<String, Object> config = new HashMap<>(idleAtOnce());
        // Seven switches cover all eight lines: both damage lines use "damage", and "click" uses
        // "inventory-click".
        for (String trigger : List.of("movement", "block-interact", "hotbar-switch", "inventory-click", "chat", "commands", "damage")) {
            config.put("afk.triggers." + trigger, false);
        }
        try (TestServer t = TestServer.start(dir, config)) {
            t.join("Steve", "Alex").run("as Steve /playtime top");
            assertEquals(0, wakeUps(t));
        }
    }

    @Test
    void lookingCountsWhenLookOnlyMovesAreNotIgnored() throws Exception {
        // With look-only moves no longer ignored, the same look line that left Steve AFK above now
        // wakes him.
        try (TestServer t = TestServer.start(dir, Map.of("afk.idle-threshold-seconds", 0, "afk.ignore-look-only-movement", false))) {
            t.join("Steve", "Alex").ticks(20);
            int mark = t.mark();
            t.run("look Steve");
            assertTrue(t.sent("Alex", mark).contains("[PritaRia] Steve is no longer AFK."));
        }
    }

    @Test
    void idlePlayerIsKicked() throws Exception {
        // A zero kick delay kicks Steve during the forty ticks once he is idle.
        try (TestServer t = TestServer.start(dir, Map.of("afk.idle-threshold-seconds", 0,
                "afk.auto-kick.enabled", true, "afk.auto-kick.idle-seconds", 0))) {
            t.join("Steve").ticks(40);
            // The "Steve kicked" channel holds the kick reason shown to him.
            assertEquals(List.of("You were kicked for being AFK too long."), t.sent("Steve kicked"));
            assertTrue(t.sent("console").contains("Steve left the game"));
        }
    }

    @Test
    void quickRejoinContinuesTheSession() throws Exception {
        // Under the default merge window, a quit and rejoin keeps the session time from before the
        // quit, so the card shows more than 0s.
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve");
            Thread.sleep(1100);
            t.run("quit Steve").join("Steve").run("as Steve /playtime").ticks(1);
            assertTrue(t.sent("Steve").stream().anyMatch(l -> l.startsWith("Session: ") && !l.equals("Session: 0s")), t.transcript());
        }
        // A fresh folder and a zero window: the 50 ms pause puts the rejoin outside the window, so
        // the session restarts at 0s.
        try (TestServer t = TestServer.start(dir.resolve("again"), Map.of("afk.session-merge-window-seconds", 0))) {
            t.join("Steve");
            Thread.sleep(1100);
            t.run("quit Steve");
            Thread.sleep(50);
            t.join("Steve").run("as Steve /playtime").ticks(1);
            assertTrue(t.sent("Steve").contains("Session: 0s"), t.transcript());
        }
    }
}

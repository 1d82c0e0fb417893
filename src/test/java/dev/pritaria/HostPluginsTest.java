/*
 * Tests how rewards, AFK region rules and placeholders behave with the host plugins LuckPerms,
 * Vault, WorldGuard and PlaceholderAPI present or absent. Each test seeds a record or starts a
 * TestServer with those plugins named, drives it from the console, and checks the chat, console
 * and log lines. Reward lines with a bad track or amount must warn without stopping the lines
 * after them.
 */
package dev.pritaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostPluginsTest {

    /**
     * One milestone at 1 hour with six lines. 'nosuch' names no track and 'lots' is no amount; the
     * last line is a plain console command.
     */
    private static final Map<String, Object> HOOKED_REWARDS = Map.of("rewards.milestones", List.of(Map.of("hours", 1,
            "commands", List.of("luckperms:addgroup vip", "luckperms:promote ranks", "luckperms:promote nosuch",
                    "vault:give 250", "vault:give lots", "say done %player%"))));

    @TempDir
    Path dir;

    /**
     * Every seeded record also starts with a 4-day streak.
     */
    private void seed(String name, long activeSeconds) throws Exception {
        TestServer.seed(dir, name, r -> {
            r.addActiveSeconds(activeSeconds);
            r.setCurrentStreakDays(4);
        });
    }

    @Test
    void rewardLinesGoThroughLuckPermsAndVault() throws Exception {
        // 3598s is two seconds short of the milestone, and sixty ticks add three, crossing it.
        seed("Steve", 3598);
        try (TestServer t = TestServer.start(dir, HOOKED_REWARDS, "LuckPerms", "Vault")) {
            // The track runs default, member, elder, so the promotion moves Steve from default to
            // member.
            t.run("lp createtrack ranks default member elder").join("Steve").ticks(60);
            t.run("lp user Steve info", "balance Steve");
            assertTrue(t.sent("console").containsAll(List.of("Steve's groups: vip, member", "Steve has 250.0")), t.transcript());
            List<String> log = t.sent("log");
            assertTrue(log.contains("[WARNING] [PritaRia] Unknown LuckPerms track 'nosuch', skipping promotion for "
                    + TestServer.uuid("Steve")), log::toString);
            assertTrue(log.contains("[WARNING] [PritaRia] Invalid vault:give amount in reward: 'lots'"));
            // A line without a prefix runs as a command with %player% replaced by the name.
            assertTrue(t.sent("Steve").contains("[Server] done Steve"));
        }
    }

    @Test
    void absentPluginsAreNamedAndOtherLinesStillRun() throws Exception {
        seed("Steve", 3598);
        // Without the host plugins, each prefixed line names the missing plugin and is skipped,
        // and the plain line still runs.
        try (TestServer t = TestServer.start(dir, HOOKED_REWARDS)) {
            t.join("Steve").ticks(60);
            assertTrue(t.sent("log").containsAll(List.of(
                    "[WARNING] [PritaRia] Reward wants luckperms:addgroup but LuckPerms isn't hooked in.",
                    "[WARNING] [PritaRia] Reward wants luckperms:promote but LuckPerms isn't hooked in.",
                    "[WARNING] [PritaRia] Reward wants vault:give but Vault isn't hooked in.")));
            assertTrue(t.sent("Steve").contains("[Server] done Steve"));
        }
    }

    /** Steve idles in "lobby" (never active), Alex in "spa" (AFK-exempt); returns who turned AFK or woke. */
    private List<String> regionRun(boolean enabled) throws Exception {
        // Each run uses its own folder. The config says "Lobby" while the region is defined as
        // "lobby", and the enabled run below still treats Steve as never active.
        try (TestServer t = TestServer.start(dir.resolve(String.valueOf(enabled)), Map.of("afk.idle-threshold-seconds", 1,
                "worldguard.enabled", enabled, "worldguard.never-active-regions", List.of("Lobby"),
                "worldguard.afk-exempt-regions", List.of("spa")), "WorldGuard")) {
            t.run("rg define lobby 0 0 0 10 100 10", "rg define spa 100 0 100 110 100 110").join("Steve", "Alex", "Bob");
            // Alex stands inside spa, Bob outside both regions, and Steve is later moved into
            // lobby.
            t.run("move Alex 105 64 105", "move Bob 50 64 50");
            Thread.sleep(1100);
            // After the one-second threshold passes, Steve interacts and moves inside lobby.
            t.ticks(20).run("interact Steve", "move Steve 5 64 5");
            return t.sent("Bob").stream().filter(l -> l.contains("AFK")).toList();
        }
    }

    @Test
    void regionRulesFollowWorldGuardAndItsSwitch() throws Exception {
        // Enabled: Alex is exempt and Steve's activity in lobby does not wake him. Disabled: all
        // three turn AFK and Steve wakes.
        assertEquals(List.of("[PritaRia] Bob is now AFK.", "[PritaRia] Steve is now AFK."), regionRun(true));
        assertEquals(List.of("[PritaRia] Alex is now AFK.", "[PritaRia] Bob is now AFK.", "[PritaRia] Steve is now AFK.",
                "[PritaRia] Steve is no longer AFK."), regionRun(false));
    }

    @Test
    void placeholdersForOnlineAndOfflinePlayers() throws Exception {
        seed("Alex", 7322);
        // Eleven placeholders; the unknown %playtime_nope% must be left as written.
        String all = "%playtime_total% %playtime_total_seconds% %playtime_today% %playtime_week% %playtime_month% "
                + "%playtime_session% %playtime_streak% %playtime_longest_streak% %playtime_afk% %playtime_rank% %playtime_nope%";
        try (TestServer t = TestServer.start(dir, Map.of(), "PlaceholderAPI")) {
            // 1240 ticks give Steve 62 counted seconds, 1m 2s. His session is wall-clock time,
            // hence \d+s, and he ranks 2 behind Alex.
            t.join("Steve").ticks(1240).run("papi parse Steve " + all, "papi parse Alex " + all);
            List<String> console = t.sent("console");
            assertTrue(console.get(console.size() - 2).matches("1m 2s 62 1m 2s 1m 2s 1m 2s \\d+s 1 1 false 2 %playtime_nope%"),
                    console::toString);
            // Alex's 7322s is 2h 2m 2s. Offline, his session is 0s, his seeded streak is 4, and he
            // ranks 1.
            assertEquals("2h 2m 2s 7322 2h 2m 2s 2h 2m 2s 2h 2m 2s 0s 4 4 false 1 %playtime_nope%", console.get(console.size() - 1));
        }
    }
}

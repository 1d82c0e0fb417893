/*
 * Runs the plugin's MySQL backend against a real server named by an environment variable, and
 * skips every test when that variable is unset. Each test first drops the plugin's three tables,
 * so no rows carry over from an earlier test or run. One test restarts the plugin to check that
 * playtime persists. It then drives a second storage over the same settings through save, load,
 * meta, leaderboard, archive and reset. The other test checks that a wrong password disables the
 * plugin.
 */
package dev.pritaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.pritaria.config.LeaderboardPeriod;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.Storage;
import dev.pritaria.storage.StorageFactory;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a MySQL-protocol server: PRITARIA_TEST_MYSQL="host:port/database user password", as .ci/run sets. */
class MySqlStorageTest {

    @TempDir
    Path dir;

    /**
     * Holds host, port, database, user and password, in that order, split on colon, slash and
     * space, so none of the five may contain those characters.
     */
    private String[] server;
    private Map<String, Object> config;

    @BeforeEach
    void emptyDatabase() throws Exception {
        String setting = System.getenv("PRITARIA_TEST_MYSQL");
        // An assumption rather than an assertion, so a machine without a database reports the
        // tests as skipped instead of failed.
        assumeTrue(setting != null, "PRITARIA_TEST_MYSQL is not set");
        server = setting.split("[:/ ]");
        // The port goes in as an Integer. Map.of gives an unmodifiable map, which is why the
        // wrong-password test copies it before changing a key.
        config = Map.of("storage.type", "mysql", "storage.mysql.host", server[0], "storage.mysql.port", Integer.parseInt(server[1]),
                "storage.mysql.database", server[2], "storage.mysql.username", server[3], "storage.mysql.password", server[4]);
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + server[0] + ":" + server[1] + "/" + server[2],
                server[3], server[4]); Statement stmt = conn.createStatement()) {
            // Drops players, meta and hall-of-fame tables in one statement, so each test starts
            // from a blank schema.
            stmt.execute("DROP TABLE IF EXISTS playtime_players, playtime_meta, playtime_hall_of_fame");
        }
    }

    @Test
    void playtimeSurvivesRestartAndStorageRoundTrips() throws Exception {
        try (TestServer t = TestServer.start(dir, config)) {
            t.join("Steve").ticks(60);
        }
        try (TestServer t = TestServer.start(dir, config)) {
            t.run("playtime Steve").ticks(2);
            // 60 ticks after the join in the first run are expected to bank 3 seconds, read back
            // by a fresh server from MySQL.
            assertTrue(t.sent("console").contains("Total: 3s"), t.transcript());

            PritaRiaPlugin plugin = (PritaRiaPlugin) t.server.getPluginManager().getPlugin("PritaRia");
            // A second storage built from the plugin's own settings, so it opens its own
            // connection and sees what the plugin saved.
            Storage storage = StorageFactory.create(plugin, plugin.settings());
            PlayerTimeRecord alex = storage.loadOrCreate(UUID.randomUUID(), "Alex");
            alex.addActiveSeconds(7200);
            alex.setCurrentStreakDays(3);
            alex.setLastStreakEpochDay(20000);
            storage.saveAll(List.of(alex));
            PlayerTimeRecord loaded = storage.load(alex.uuid()).orElseThrow();
            // Week equals total because adding active seconds feeds the period counters as well as
            // the total.
            assertEquals(List.of(7200L, 7200L, 3, 20000L), List.of(loaded.totalActiveSeconds(), loaded.weekActiveSeconds(),
                    loaded.currentStreakDays(), loaded.lastStreakEpochDay()));
            storage.setMeta("rollover.daily.label", "x");
            // Writing the same key twice must overwrite the row rather than fail or duplicate it.
            storage.setMeta("rollover.daily.label", "y");
            assertEquals("y", storage.getMeta("rollover.daily.label", null));

            List<PlayerTimeRecord> top = storage.topByPeriod(LeaderboardPeriod.WEEKLY, 10);
            // Alex's 7200 seconds rank above Steve's 3.
            assertEquals(List.of("Alex", "Steve"), top.stream().map(PlayerTimeRecord::username).toList());
            storage.archiveHallOfFame(LeaderboardPeriod.WEEKLY, "2026-W50", top);
            // The second archived entry is Steve, so ranks count from 1 in list order.
            assertEquals(2, storage.hallOfFame(LeaderboardPeriod.WEEKLY, 10).get(1).rank());
            storage.resetAllForPeriod(LeaderboardPeriod.WEEKLY);
            assertTrue(storage.allRecords().stream().allMatch(r -> r.weekActiveSeconds() == 0 && r.totalActiveSeconds() > 0));
            // Closed here because this storage belongs to the test, not to the plugin.
            storage.close();
        }
    }

    @Test
    void wrongPasswordDisablesThePlugin() throws Exception {
        Map<String, Object> wrong = new java.util.HashMap<>(config);
        // The prefix guarantees a password that differs from the real one.
        wrong.put("storage.mysql.password", "not-" + server[4]);
        try (TestServer t = TestServer.start(dir, wrong)) {
            assertTrue(t.sent("log").stream().anyMatch(l -> l.startsWith(
                    "[SEVERE] [PritaRia] Failed to initialize storage backend, disabling: ")), t.transcript());
            assertFalse(t.server.getPluginManager().isPluginEnabled("PritaRia"));
        }
    }
}

/*
 * Points the plugin's outside calls at one local HTTP server: a webhook path that records each
 * posted body, and a release path that answers with a chosen tag. The update checker finds that
 * server through a system property set before each test and cleared after it. The Discord helper
 * seeds a player so that a single run crosses a playtime milestone, extends a streak to seven days
 * and rolls over a stale weekly label. It returns only the posts made during that run. Tests vary
 * the config, the HTTP status and the tag, and check posts, log lines and metrics files.
 */
package dev.pritaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.pritaria.storage.SqliteStorage;
import dev.pritaria.update.UpdateChecker;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Discord, the update check and bStats, each pointed at this machine. */
class OutsideServicesTest {

    @TempDir
    Path dir;

    private HttpServer http;
    /**
     * Written by the HTTP server's handler threads while the test thread reads it, hence a
     * concurrent list.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test sets it and a handler thread reads it.
     */
    private volatile int status = 204;
    private volatile String latestTag = "v9.9.9";
    /**
     * Transcript of the last Discord run, kept so assertions can read it after that server has
     * closed.
     */
    private String lastLog;

    @BeforeEach
    void listen() throws Exception {
        // Port 0 lets the system choose a free port; the backlog of 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        http.createContext("/repos/owner/plugin/releases/latest", exchange -> {
            byte[] body = ("{\"tag_name\": \"" + latestTag + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // Set before any plugin starts, so every update check in the test reaches this server.
        System.setProperty(UpdateChecker.API_BASE_PROPERTY, "http://127.0.0.1:" + http.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        http.stop(0);
        // Cleared so later tests never reach a server that has stopped.
        System.clearProperty(UpdateChecker.API_BASE_PROPERTY);
    }

    /** Steve two seconds short of the 10-hour milestone, on the last day of a 6-day streak. */
    private List<String> discordRun(Map<String, Object> changes) throws Exception {
        // A separate folder per call, keyed by the posts so far and the changes, so repeated runs
        // in one test start from fresh databases.
        Path run = dir.resolve("run" + posted.size() + changes.hashCode());
        TestServer.seed(run, "Steve", record -> {
            record.addActiveSeconds(10 * 3600L - 2);
            record.setCurrentStreakDays(6);
            // A six-day streak last extended yesterday, so today's login makes it seven.
            record.setLastStreakEpochDay(java.time.LocalDate.now().toEpochDay() - 1);
        });
        SqliteStorage storage = TestServer.storage(run);
        // A weekly label unlike the current one, which makes the plugin roll the week over and
        // announce Steve as #1.
        storage.setMeta("rollover.weekly.label", "2000-W01");
        storage.close();
        // A mutable copy, so the given changes can override the defaults.
        Map<String, Object> config = new HashMap<>(Map.of("discord.enabled", true,
                "discord.webhook-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook"));
        config.putAll(changes);
        // Marks where this run's posts begin, since the list is shared by every run in the test.
        int before = posted.size();
        try (TestServer t = TestServer.start(run, config)) {
            t.join("Steve").ticks(1200).run("as Steve /playtime").ticks(1);
            lastLog = t.transcript();
            // subList is a live view of the shared list, so the posts are copied out before the
            // server closes.
            return posted.subList(before, posted.size()).stream().map(String::valueOf).toList();
        }
    }

    @Test
    void announcementsPostToTheWebhook() throws Exception {
        List<String> sent = discordRun(Map.of());
        // containsAll leaves the order of the three posts unchecked.
        assertTrue(sent.containsAll(List.of("{\"content\":\"Steve reached a 7-day login streak!\"}",
                "{\"content\":\"Steve reached 10 hours of active playtime!\"}",
                "{\"content\":\"Steve finished #1 on the WEEKLY (2000-W01) leaderboard!\"}")), sent::toString);
    }

    @Test
    void switchesStealthAndBlankUrlPostNothing() throws Exception {
        assertEquals(List.of("{\"content\":\"Steve finished #1 on the WEEKLY (2000-W01) leaderboard!\"}"),
                discordRun(Map.of("discord.announce-milestones", false)));
        // Rollover off leaves the streak and hour posts, two in all.
        assertEquals(2, discordRun(Map.of("discord.announce-leaderboard-rollover", false)).size());
        assertEquals(List.of(), discordRun(Map.of("stealth-mode", true)));
        // A URL of only whitespace counts as blank and posts nothing.
        assertEquals(List.of(), discordRun(Map.of("discord.webhook-url", " ")));
    }

    @Test
    void webhookErrorIsLoggedNotThrown() throws Exception {
        status = 500;
        // A 500 still sees all three posts arrive; the failure is logged and play continues, as
        // the reply to /playtime shows.
        assertEquals(3, discordRun(Map.of()).size());
        assertTrue(lastLog.contains("[WARNING] [PritaRia] Discord webhook answered HTTP 500:"), lastLog);
        assertTrue(lastLog.contains("[Steve] Total: 10h"), lastLog);
    }

    @Test
    void newerReleaseIsReportedOnEnable() throws Exception {
        Path newer = dir.resolve("newer");
        try (TestServer t = TestServer.start(newer, Map.of("update-checker.enabled", true,
                "update-checker.github-repo", "owner/plugin"))) {
            t.ticks(1);
            // The tag v9.9.9 is reported as 9.9.9, so a leading v is dropped before comparing with
            // the running 1.0.0.
            assertTrue(t.sent("log").contains("[WARNING] [PritaRia] A new version of PritaRia is available: 9.9.9 (running 1.0.0)"));
        }
        latestTag = "1.0.0";
        try (TestServer t = TestServer.start(dir.resolve("same"), Map.of("update-checker.enabled", true,
                "update-checker.github-repo", "owner/plugin"))) {
            t.ticks(1);
            assertFalse(t.transcript().contains("new version"));
        }
        // Nothing listens on port 1, so the check fails to connect; the plugin must still answer
        // /playtime.
        System.setProperty(UpdateChecker.API_BASE_PROPERTY, "http://127.0.0.1:1");
        try (TestServer t = TestServer.start(dir.resolve("down"), Map.of("update-checker.enabled", true,
                "update-checker.github-repo", "owner/plugin"))) {
            t.join("Steve").ticks(1).run("as Steve /playtime").ticks(1);
            assertTrue(t.sent("log").stream().anyMatch(l -> l.startsWith("[WARNING] [PritaRia] Update check failed")));
            assertTrue(t.sent("Steve").contains("--- Playtime of Steve ---"));
        }
    }

    @Test
    void metricsStartOnTheStandInServer() throws Exception {
        Path bstats = dir.resolve("plugins/bStats/config.yml");
        Files.createDirectories(bstats.getParent());
        // The bStats file exists with sending turned off before the server starts.
        Files.writeString(bstats, "enabled: false\n");
        try (TestServer t = TestServer.start(dir, Map.of("metrics.enabled", true))) {
            assertTrue(t.sent("log").contains("[INFO] [PritaRia] PritaRia enabled."));
        }
        String config = Files.readString(bstats);
        // The plugin keeps the disabled flag and adds a server UUID to the existing file.
        assertTrue(config.contains("enabled: false") && config.contains("serverUuid:"), config);
        try (TestServer t = TestServer.start(dir.resolve("off"), Map.of())) {
            // With the default config, metrics are off and no bStats folder is created.
            assertFalse(Files.exists(dir.resolve("off/plugins/bStats")));
        }
    }
}

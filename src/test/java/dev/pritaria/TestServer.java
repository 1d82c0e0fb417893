package dev.pritaria;

import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.SqliteStorage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Test harness: the stand-in server in-process with PritaRia (and any named stand-in host plugins)
 * from the test class path, ticked by hand so every task runs on the test thread.
 */
final class TestServer implements AutoCloseable {

    final StandInServer server;
    final Path dir;

    private TestServer(Path dir) {
        this.dir = dir;
        this.server = new StandInServer(dir, true);
    }

    /** Starts with the bundled config.yml changed at the given paths. */
    static TestServer start(Path dir, Map<String, Object> config, String... hosts) throws Exception {
        TestServer test = new TestServer(dir);
        test.writeConfig(config);
        List<String> names = new ArrayList<>(List.of(hosts));
        names.add("PritaRia");
        test.server.loadFromClassPath(TestServer.class.getClassLoader(), names);
        test.server.enablePlugins();
        return test;
    }

    /** Metrics and the update check stay off unless a test turns them on. */
    void writeConfig(Map<String, Object> changes) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        config.set("metrics.enabled", false);
        config.set("update-checker.enabled", false);
        changes.forEach(config::set);
        config.save(dataFolder().resolve("config.yml").toFile());
    }

    /** The offline-mode UUID the stand-in server gives a name. */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The run folder's SQLite database, opened beside or before the server; the caller closes it. */
    static SqliteStorage storage(Path runDir) throws Exception {
        SqliteStorage storage = new SqliteStorage(runDir.resolve("plugins/PritaRia").toFile(), Logger.getLogger("test"));
        storage.init();
        return storage;
    }

    /** Runs statements on the run folder's database from a connection of its own, as another client would. */
    static void sql(Path runDir, String... statements) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + runDir.resolve("plugins/PritaRia/playtime.db"));
             Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /** Stores a record for the name, as if the player had played before. */
    static void seed(Path runDir, String name, Consumer<PlayerTimeRecord> change) throws Exception {
        SqliteStorage storage = storage(runDir);
        PlayerTimeRecord record = new PlayerTimeRecord(uuid(name), name);
        change.accept(record);
        storage.save(record);
        storage.close();
    }

    Path dataFolder() {
        return dir.resolve("plugins").resolve("PritaRia");
    }

    TestServer run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
        return this;
    }

    TestServer ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return this;
    }

    /** Joins and ticks until the session is loaded. */
    TestServer join(String... names) {
        for (String name : names) {
            run("join " + name);
        }
        return ticks(2);
    }

    /** What the player (or "console", "log", "Steve opened"...) was sent, from the given transcript index on. */
    List<String> sent(String who, int from) {
        List<StandInServer.Line> lines = server.transcript();
        return lines.subList(from, lines.size()).stream().filter(l -> l.who().equals(who)).map(StandInServer.Line::text).toList();
    }

    List<String> sent(String who) {
        return sent(who, 0);
    }

    int mark() {
        return server.transcript().size();
    }

    String transcript() {
        return String.join("\n", server.transcript().stream().map(String::valueOf).toList());
    }

    @Override
    public void close() {
        server.stop();
    }
}

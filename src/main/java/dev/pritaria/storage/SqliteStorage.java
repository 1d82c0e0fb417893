/*
 * Supplies the SQLite pieces the shared SQL backend needs. These are a one-connection pool on
 * playtime.db in the given data folder, an auto-increment hall-of-fame id, and ON CONFLICT upserts
 * for players and meta.
 */
package dev.pritaria.storage;

import dev.pritaria.libs.hikari.HikariConfig;
import dev.pritaria.libs.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Logger;

public final class SqliteStorage extends AbstractSqlStorage {

    private final File dataFolder;

    public SqliteStorage(File dataFolder, Logger logger) {
        super(logger);
        this.dataFolder = dataFolder;
    }

    @Override
    protected HikariDataSource createDataSource() {
        // Creates the folder so SQLite can open the file inside it.
        if (!dataFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dataFolder.mkdirs();
        }
        File dbFile = new File(dataFolder, "playtime.db");

        HikariConfig config = new HikariConfig();
        // The driver is loaded by this exact class name, so it must be on the classpath under it. The
        // server provides sqlite-jdbc unrelocated: its native library looks its classes up by name.
        config.setDriverClassName("org.sqlite.JDBC");
        config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
        // A single connection, so concurrent storage calls wait their turn at getConnection.
        config.setMaximumPoolSize(1);
        config.setPoolName("PritaRia-SQLite");

        HikariDataSource dataSource = new HikariDataSource(config);

        // PRAGMAs only take effect on a live connection; set them once the pool exists.
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            // journal_mode=WAL is recorded in the database file, while synchronous applies to the
            // connection that ran it.
            stmt.execute("PRAGMA journal_mode=WAL");
            stmt.execute("PRAGMA synchronous=NORMAL");
        } catch (Exception e) {
            logger.warning("Failed to apply SQLite PRAGMAs: " + e.getMessage());
        }
        return dataSource;
    }

    @Override
    protected String hallOfFameIdColumnDdl() {
        // SQLite fills this id on insert, which the hall-of-fame insert relies on by leaving the
        // column out.
        return "INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    @Override
    protected String upsertPlayerSql() {
        // Column and placeholder order match bindPlayer. On an existing uuid, each column takes
        // the value from excluded, the row that failed to insert.
        return "INSERT INTO playtime_players (uuid, username, total_active_seconds, "
            + "total_afk_seconds, today_active_seconds, week_active_seconds, month_active_seconds, "
            + "current_streak_days, longest_streak_days, last_seen_epoch_millis, "
            + "last_streak_epoch_day, last_milestone_hours_reached, "
            + "last_streak_milestone_days_reached) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
            + "ON CONFLICT(uuid) DO UPDATE SET "
            + "username = excluded.username, "
            + "total_active_seconds = excluded.total_active_seconds, "
            + "total_afk_seconds = excluded.total_afk_seconds, "
            + "today_active_seconds = excluded.today_active_seconds, "
            + "week_active_seconds = excluded.week_active_seconds, "
            + "month_active_seconds = excluded.month_active_seconds, "
            + "current_streak_days = excluded.current_streak_days, "
            + "longest_streak_days = excluded.longest_streak_days, "
            + "last_seen_epoch_millis = excluded.last_seen_epoch_millis, "
            + "last_streak_epoch_day = excluded.last_streak_epoch_day, "
            + "last_milestone_hours_reached = excluded.last_milestone_hours_reached, "
            + "last_streak_milestone_days_reached = excluded.last_streak_milestone_days_reached";
    }

    @Override
    protected String upsertMetaSql() {
        // A key already present has its value replaced, so each key keeps one row.
        return "INSERT INTO playtime_meta (meta_key, meta_value) VALUES (?, ?) "
            + "ON CONFLICT(meta_key) DO UPDATE SET meta_value = excluded.meta_value";
    }
}

/*
 * Supplies the MySQL-specific pieces that AbstractSqlStorage asks for through protected overrides:
 * a Hikari pool built from the stored connection settings, the DDL type for the hall-of-fame id
 * column, and two upsert statements written in MySQL's ON DUPLICATE KEY UPDATE form. The
 * constructor only keeps the settings and passes the logger up. No connection is attempted until
 * createDataSource runs.
 */
package dev.pritaria.storage;

import dev.pritaria.libs.hikari.HikariConfig;
import dev.pritaria.libs.hikari.HikariDataSource;

import java.util.logging.Logger;

/**
 * MySQL (or MariaDB) backend. The driver, com.mysql.cj.jdbc.Driver, is provided by the server.
 */
public final class MySqlStorage extends AbstractSqlStorage {

    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    /**
     * Sent verbatim as the useSSL URL parameter, as true or false.
     */
    private final boolean useSsl;

    public MySqlStorage(String host, int port, String database, String username, String password,
                        boolean useSsl, Logger logger) {
        super(logger);
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.useSsl = useSsl;
    }

    @Override
    protected HikariDataSource createDataSource() {
        HikariConfig config = new HikariConfig();
        // Naming the driver class explicitly makes Hikari load that class rather than rely on
        // driver discovery from the URL.
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + useSsl);
        config.setUsername(username);
        config.setPassword(password);
        // The pool name labels Hikari's log lines and pool threads.
        config.setPoolName("PritaRia-MySQL");
        // A wrong address or password fails here, so enable reports it and disables the plugin.
        return new HikariDataSource(config);
    }

    @Override
    protected String hallOfFameIdColumnDdl() {
        // AUTO_INCREMENT lets MySQL assign each archived row's id on insert, so the insert need
        // not supply one.
        return "BIGINT AUTO_INCREMENT PRIMARY KEY";
    }

    @Override
    protected String upsertPlayerSql() {
        // Thirteen placeholders, bound in the listed column order. On a duplicate key, every
        // column except uuid takes the incoming row's value through VALUES(col), so a save
        // replaces the stored record rather than adding to it.
        return "INSERT INTO playtime_players (uuid, username, total_active_seconds, "
            + "total_afk_seconds, today_active_seconds, week_active_seconds, month_active_seconds, "
            + "current_streak_days, longest_streak_days, last_seen_epoch_millis, "
            + "last_streak_epoch_day, last_milestone_hours_reached, "
            + "last_streak_milestone_days_reached) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE "
            + "username = VALUES(username), "
            + "total_active_seconds = VALUES(total_active_seconds), "
            + "total_afk_seconds = VALUES(total_afk_seconds), "
            + "today_active_seconds = VALUES(today_active_seconds), "
            + "week_active_seconds = VALUES(week_active_seconds), "
            + "month_active_seconds = VALUES(month_active_seconds), "
            + "current_streak_days = VALUES(current_streak_days), "
            + "longest_streak_days = VALUES(longest_streak_days), "
            + "last_seen_epoch_millis = VALUES(last_seen_epoch_millis), "
            + "last_streak_epoch_day = VALUES(last_streak_epoch_day), "
            + "last_milestone_hours_reached = VALUES(last_milestone_hours_reached), "
            + "last_streak_milestone_days_reached = VALUES(last_streak_milestone_days_reached)";
    }

    @Override
    protected String upsertMetaSql() {
        // Writing an existing meta_key replaces its value; a new key inserts a row.
        return "INSERT INTO playtime_meta (meta_key, meta_value) VALUES (?, ?) "
            + "ON DUPLICATE KEY UPDATE meta_value = VALUES(meta_value)";
    }
}

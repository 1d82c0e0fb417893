/*
 * Stores playtime records, key/value metadata and archived period rankings in three SQL tables,
 * leaving the dialect-specific pieces to subclasses. init must run first: it calls
 * createDataSource, keeps the pool in dataSource and creates the tables, and every query method
 * then borrows from that pool. Player rows go out through bindPlayer in a fixed parameter order
 * and come back through mapRow by column name. Period methods choose one of the today, week or
 * month counters: resetAllForPeriod zeroes it for every row, and archiveHallOfFame appends ranked
 * snapshots that hallOfFame reads back newest first.
 */
package dev.pritaria.storage;

import dev.pritaria.config.LeaderboardPeriod;
import dev.pritaria.libs.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Shared SQL backend; subclasses supply the pool, the id column DDL and the two upsert statements.
 * Each call borrows its own pooled connection. A failed read of players or meta is thrown on, so
 * no caller takes it for a missing row; other SQLExceptions are logged rather than thrown, so
 * callers get an empty result or a silent no-op.
 */
public abstract class AbstractSqlStorage implements Storage {

    /**
     * Select list shared by load, queryTop and allRecords. mapRow reads by column name, so this
     * order need not match bindPlayer, but every column mapRow reads must appear here.
     */
    private static final String PLAYER_COLUMNS =
        "uuid, username, total_active_seconds, total_afk_seconds, "
            + "today_active_seconds, week_active_seconds, month_active_seconds, "
            + "current_streak_days, longest_streak_days, last_seen_epoch_millis, last_streak_epoch_day, "
            + "last_milestone_hours_reached, last_streak_milestone_days_reached";

    protected final Logger logger;
    /**
     * Null until init runs. close checks for that, while the query methods expect init to have
     * succeeded.
     */
    protected HikariDataSource dataSource;

    protected AbstractSqlStorage(Logger logger) {
        this.logger = logger;
    }

    /**
     * Called once from init; the returned pool serves every later call.
     */
    protected abstract HikariDataSource createDataSource();

    /**
     * Inserted verbatim after "id " in the hall-of-fame DDL. archiveHallOfFame never supplies an
     * id, so this DDL decides how ids are filled.
     */
    protected abstract String hallOfFameIdColumnDdl();

    /**
     * Must take 13 parameters in the order bindPlayer sets them: uuid, username, then the counters
     * in PLAYER_COLUMNS order.
     */
    protected abstract String upsertPlayerSql();

    /**
     * Parameter 1 is the key and 2 the value, as setMeta binds them. meta_key is the primary key,
     * so this must replace an existing key's value rather than insert a second row.
     */
    protected abstract String upsertMetaSql();

    @Override
    public void init() throws Exception {
        // The pool is assigned before the DDL runs, so close can still shut it if table creation
        // throws.
        dataSource = createDataSource();

        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {

            // IF NOT EXISTS lets init run on every start; an existing table is left untouched, so
            // a column added here does not reach older databases. last_streak_epoch_day defaults
            // to -1, the same no-streak value a new PlayerTimeRecord starts with.
            stmt.executeUpdate("""
                CREATE TABLE IF NOT EXISTS playtime_players (
                    uuid VARCHAR(36) PRIMARY KEY,
                    username VARCHAR(16),
                    total_active_seconds BIGINT NOT NULL DEFAULT 0,
                    total_afk_seconds BIGINT NOT NULL DEFAULT 0,
                    today_active_seconds BIGINT NOT NULL DEFAULT 0,
                    week_active_seconds BIGINT NOT NULL DEFAULT 0,
                    month_active_seconds BIGINT NOT NULL DEFAULT 0,
                    current_streak_days INT NOT NULL DEFAULT 0,
                    longest_streak_days INT NOT NULL DEFAULT 0,
                    last_seen_epoch_millis BIGINT NOT NULL DEFAULT 0,
                    last_streak_epoch_day BIGINT NOT NULL DEFAULT -1,
                    last_milestone_hours_reached BIGINT NOT NULL DEFAULT 0,
                    last_streak_milestone_days_reached INT NOT NULL DEFAULT 0
                )
                """);

            stmt.executeUpdate("""
                CREATE TABLE IF NOT EXISTS playtime_meta (
                    meta_key VARCHAR(64) PRIMARY KEY,
                    meta_value VARCHAR(255)
                )
                """);

            // Only the id column differs per dialect, hence the concatenation. The table has no
            // uniqueness rule, so each archive call adds new rows.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS playtime_hall_of_fame ("
                + "id " + hallOfFameIdColumnDdl() + ", "
                + "period VARCHAR(10) NOT NULL, "
                + "period_label VARCHAR(32) NOT NULL, "
                + "rank_position INT NOT NULL, "
                + "uuid VARCHAR(36) NOT NULL, "
                + "username VARCHAR(16), "
                + "active_seconds BIGINT NOT NULL, "
                + "recorded_at_epoch_millis BIGINT NOT NULL"
                + ")");
        }
    }

    @Override
    public void close() {
        // Skipped when init never created a pool.
        if (dataSource != null) dataSource.close();
    }

    @Override
    public PlayerTimeRecord loadOrCreate(UUID uuid, String username) {
        // load throws when the query fails, so only a uuid with no row gets a fresh zeroed record.
        Optional<PlayerTimeRecord> existing = load(uuid);
        if (existing.isPresent()) return existing.get();

        // Every counter starts at zero except lastStreakEpochDay, which starts at -1.
        PlayerTimeRecord fresh = new PlayerTimeRecord(uuid, username);
        // save logs rather than throws, so the caller gets the record even when the insert fails,
        // and a later save upserts it.
        save(fresh);
        return fresh;
    }

    @Override
    public Optional<PlayerTimeRecord> load(UUID uuid) {
        String sql = "SELECT " + PLAYER_COLUMNS + " FROM playtime_players WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Stored as UUID.toString, the 36-character form that fits the VARCHAR(36) key.
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // uuid is the primary key, so at most one row matches.
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load playtime record for " + uuid + ": " + e.getMessage(), e);
        }
        // Reached only when the query ran and found no row.
        return Optional.empty();
    }

    @Override
    public void save(PlayerTimeRecord record) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(upsertPlayerSql())) {
            // A failure is logged and the record stays unsaved; the caller is not told.
            bindPlayer(ps, record);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.severe("Failed to save playtime record for " + record.uuid() + ": " + e.getMessage());
        }
    }

    @Override
    public void saveAll(Collection<PlayerTimeRecord> records) {
        // An empty collection returns before a connection is borrowed.
        if (records.isEmpty()) return;
        try (Connection conn = dataSource.getConnection()) {
            // Kept so the pooled connection goes back in the mode it arrived in.
            boolean previousAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(upsertPlayerSql())) {
                for (PlayerTimeRecord record : records) {
                    bindPlayer(ps, record);
                    ps.addBatch();
                }
                // All rows go in one batch and one commit, so either every record is saved or,
                // after the rollback below, none is.
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                // Undone first, or restoring auto-commit below would commit the part that ran.
                conn.rollback();
                throw e;
            } finally {
                // Runs after commit or rollback. The rethrown exception, or one from this call,
                // reaches the outer catch and is logged, so saveAll never throws SQLException.
                conn.setAutoCommit(previousAutoCommit);
            }
        } catch (SQLException e) {
            logger.severe("Failed to batch-save playtime records: " + e.getMessage());
        }
    }

    @Override
    public List<PlayerTimeRecord> topByTotal(int limit) {
        return queryTop("total_active_seconds", limit);
    }

    @Override
    public List<PlayerTimeRecord> topByPeriod(LeaderboardPeriod period, int limit) {
        // This switch uses the same period-to-column mapping as resetAllForPeriod and
        // archiveHallOfFame. These switch expressions cover every constant without a default, so a
        // new LeaderboardPeriod constant stops them compiling until each gets a case.
        String column = switch (period) {
            case DAILY -> "today_active_seconds";
            case WEEKLY -> "week_active_seconds";
            case MONTHLY -> "month_active_seconds";
        };
        return queryTop(column, limit);
    }

    private List<PlayerTimeRecord> queryTop(String orderColumn, int limit) {
        // The column is spliced into the SQL because a placeholder cannot stand for an identifier.
        // Its only callers, topByTotal and topByPeriod, pass fixed column names. Ties come back in
        // whatever order the database picks.
        String sql = "SELECT " + PLAYER_COLUMNS + " FROM playtime_players ORDER BY " + orderColumn + " DESC LIMIT ?";
        List<PlayerTimeRecord> results = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // With limit 3 and five players, the three highest values of the order column come
            // back, highest first.
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) results.add(mapRow(rs));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to query top playtime records: " + e.getMessage(), e);
        }
        return results;
    }

    @Override
    public List<PlayerTimeRecord> allRecords() {
        // No ORDER BY, so rows come back in the database's own order.
        String sql = "SELECT " + PLAYER_COLUMNS + " FROM playtime_players";
        List<PlayerTimeRecord> results = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) results.add(mapRow(rs));
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load all playtime records: " + e.getMessage(), e);
        }
        return results;
    }

    @Override
    public String getMeta(String key, String fallback) {
        String sql = "SELECT meta_value FROM playtime_meta WHERE meta_key = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // A row whose value is SQL NULL returns null, not the fallback; the fallback is
                // used only when no row exists.
                if (rs.next()) return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read meta key '" + key + "': " + e.getMessage(), e);
        }
        // Reached only when no row has this key; a failed query throws above instead.
        return fallback;
    }

    @Override
    public void setMeta(String key, String value) {
        // A failed write is only logged, so the caller cannot tell whether the key was stored.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(upsertMetaSql())) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.severe("Failed to write meta key '" + key + "': " + e.getMessage());
        }
    }

    @Override
    public void resetAllForPeriod(LeaderboardPeriod period) {
        String column = switch (period) {
            case DAILY -> "today_active_seconds";
            case WEEKLY -> "week_active_seconds";
            case MONTHLY -> "month_active_seconds";
        };
        // Only the chosen period counter is zeroed; the totals and the other period counters keep
        // their values.
        String sql = "UPDATE playtime_players SET " + column + " = 0";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.severe("Failed to reset " + period + " playtime counters: " + e.getMessage());
        }
    }

    @Override
    public void archiveHallOfFame(LeaderboardPeriod period, String periodLabel, List<PlayerTimeRecord> topN) {
        String sql = "INSERT INTO playtime_hall_of_fame "
            + "(period, period_label, rank_position, uuid, username, active_seconds, recorded_at_epoch_millis) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?)";
        // One timestamp for the whole batch, so all rows of one archive share
        // recorded_at_epoch_millis and hallOfFame sorts them together.
        long now = System.currentTimeMillis();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // List order sets the rank: index 0 is stored as rank 1.
            for (int i = 0; i < topN.size(); i++) {
                PlayerTimeRecord record = topN.get(i);
                // The stored seconds come from the record's counter for the period, so the records
                // passed in must still hold the ended period's values.
                long activeForPeriod = switch (period) {
                    case DAILY -> record.todayActiveSeconds();
                    case WEEKLY -> record.weekActiveSeconds();
                    case MONTHLY -> record.monthActiveSeconds();
                };
                ps.setString(1, period.name());
                ps.setString(2, periodLabel);
                ps.setInt(3, i + 1);
                ps.setString(4, record.uuid().toString());
                ps.setString(5, record.username());
                ps.setLong(6, activeForPeriod);
                ps.setLong(7, now);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            logger.severe("Failed to archive Hall of Fame for " + period + " " + periodLabel + ": " + e.getMessage());
        }
    }

    @Override
    public List<HallOfFameEntry> hallOfFame(LeaderboardPeriod period, int limit) {
        String sql = "SELECT period, period_label, rank_position, uuid, username, active_seconds, "
            + "recorded_at_epoch_millis FROM playtime_hall_of_fame "
            + "WHERE period = ? ORDER BY recorded_at_epoch_millis DESC, rank_position ASC LIMIT ?";
        List<HallOfFameEntry> results = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Matches the period.name() value archiveHallOfFame stores; valueOf below turns it
            // back into the constant.
            ps.setString(1, period.name());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // valueOf and UUID.fromString throw IllegalArgumentException on a value they
                    // cannot parse. That is not an SQLException, so it passes this catch.
                    results.add(new HallOfFameEntry(
                        LeaderboardPeriod.valueOf(rs.getString("period")),
                        rs.getString("period_label"),
                        rs.getInt("rank_position"),
                        UUID.fromString(rs.getString("uuid")),
                        rs.getString("username"),
                        rs.getLong("active_seconds"),
                        rs.getLong("recorded_at_epoch_millis")
                    ));
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to read Hall of Fame for " + period + ": " + e.getMessage());
        }
        // After a logged failure this holds the rows read before it, possibly none.
        return results;
    }

    /**
     * Binds uuid as its string form, then username, then the 11 counters, matching the upsert's
     * placeholder order 1 to 13.
     */
    private void bindPlayer(PreparedStatement ps, PlayerTimeRecord record) throws SQLException {
        ps.setString(1, record.uuid().toString());
        ps.setString(2, record.username());
        ps.setLong(3, record.totalActiveSeconds());
        ps.setLong(4, record.totalAfkSeconds());
        ps.setLong(5, record.todayActiveSeconds());
        ps.setLong(6, record.weekActiveSeconds());
        ps.setLong(7, record.monthActiveSeconds());
        ps.setInt(8, record.currentStreakDays());
        ps.setInt(9, record.longestStreakDays());
        ps.setLong(10, record.lastSeenEpochMillis());
        ps.setLong(11, record.lastStreakEpochDay());
        ps.setLong(12, record.lastMilestoneHoursReached());
        ps.setInt(13, record.lastStreakMilestoneDaysReached());
    }

    /**
     * A uuid value UUID.fromString cannot parse throws IllegalArgumentException out of every read
     * that maps rows.
     */
    private PlayerTimeRecord mapRow(ResultSet rs) throws SQLException {
        PlayerTimeRecord record = new PlayerTimeRecord(
            UUID.fromString(rs.getString("uuid")),
            rs.getString("username")
        );
        record.setTotalActiveSeconds(rs.getLong("total_active_seconds"));
        record.setTotalAfkSeconds(rs.getLong("total_afk_seconds"));
        record.setTodayActiveSeconds(rs.getLong("today_active_seconds"));
        record.setWeekActiveSeconds(rs.getLong("week_active_seconds"));
        record.setMonthActiveSeconds(rs.getLong("month_active_seconds"));
        record.setCurrentStreakDays(rs.getInt("current_streak_days"));
        // Must follow setCurrentStreakDays, which may raise the longest streak to the current one.
        // Setting it afterwards restores the stored value exactly: a stored current 5 and longest
        // 3 reads back as 5 and 3, not 5 and 5.
        record.setLongestStreakDays(rs.getInt("longest_streak_days"));
        record.setLastSeenEpochMillis(rs.getLong("last_seen_epoch_millis"));
        record.setLastStreakEpochDay(rs.getLong("last_streak_epoch_day"));
        record.setLastMilestoneHoursReached(rs.getLong("last_milestone_hours_reached"));
        record.setLastStreakMilestoneDaysReached(rs.getInt("last_streak_milestone_days_reached"));
        return record;
    }
}

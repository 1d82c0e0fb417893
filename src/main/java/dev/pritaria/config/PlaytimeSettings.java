/*
 * Turns keys in config.yml into typed values, each getter reading the currently loaded YAML
 * through the shared YamlResource and falling back to a built-in default when a key is absent. A
 * stealth-mode flag is read inside several getters and overrides their own keys: it forces
 * milestone and leaderboard announcements, AFK broadcasts, Discord, the action bar, the scoreboard
 * and the tablist tag off, and the AFK warning lead time to zero. Milestone, streak and
 * leaderboard reward settings are rebuilt from raw YAML lists and sections on each call. The
 * event-multiplier setters change the in-memory YAML and then write the whole file back to the
 * plugin data folder.
 */
package dev.pritaria.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Typed accessors over config.yml.
 */
public final class PlaytimeSettings {

    private final JavaPlugin plugin;
    /**
     * Every getter and setter goes through this resource's config(), so all of them share one YAML
     * tree.
     */
    private final YamlResource resource;

    public PlaytimeSettings(JavaPlugin plugin) {
        this.plugin = plugin;
        this.resource = new YamlResource(plugin, "config.yml");
    }

    /** Reloads config.yml from disk. */
    public void reload() {
        // Getters read config() at call time, so later calls see the reloaded values, while lists
        // and records returned earlier keep the values they were built from.
        resource.load();
    }

    public boolean stealthModeEnabled() {
        return resource.config().getBoolean("stealth-mode", false);
    }

    public StorageType storageType() {
        String raw = resource.config().getString("storage.type", "SQLITE");
        try {
            // Trimming and upper-casing let " mysql " match MYSQL; any other name, such as
            // "postgres", makes valueOf throw and the catch falls back to SQLITE with a warning.
            return StorageType.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown storage.type '" + raw + "', defaulting to SQLITE.");
            return StorageType.SQLITE;
        }
    }

    public String mysqlHost() {
        return resource.config().getString("storage.mysql.host", "localhost");
    }

    public int mysqlPort() {
        return resource.config().getInt("storage.mysql.port", 3306);
    }

    public String mysqlDatabase() {
        return resource.config().getString("storage.mysql.database", "pritaria");
    }

    public String mysqlUsername() {
        return resource.config().getString("storage.mysql.username", "root");
    }

    public String mysqlPassword() {
        return resource.config().getString("storage.mysql.password", "");
    }

    public boolean mysqlUseSsl() {
        return resource.config().getBoolean("storage.mysql.useSSL", false);
    }

    public int autosaveIntervalSeconds() {
        return resource.config().getInt("storage.autosave-interval-seconds", 300);
    }

    public long afkIdleThresholdSeconds() {
        return resource.config().getLong("afk.idle-threshold-seconds", 300L);
    }

    public int afkWarningSecondsBeforeAfk() {
        // In stealth mode the pre-AFK warning gets a zero-second lead time, whatever the
        // configured value.
        if (stealthModeEnabled()) {
            return 0;
        }
        return resource.config().getInt("afk.warning-seconds-before-afk", 15);
    }

    public boolean afkIgnoreLookOnlyMovement() {
        return resource.config().getBoolean("afk.ignore-look-only-movement", true);
    }

    public boolean afkTriggerMovement() {
        return resource.config().getBoolean("afk.triggers.movement", true);
    }

    public boolean afkTriggerBlockInteract() {
        return resource.config().getBoolean("afk.triggers.block-interact", true);
    }

    public boolean afkTriggerHotbarSwitch() {
        return resource.config().getBoolean("afk.triggers.hotbar-switch", true);
    }

    public boolean afkTriggerInventoryClick() {
        return resource.config().getBoolean("afk.triggers.inventory-click", true);
    }

    public boolean afkTriggerChat() {
        return resource.config().getBoolean("afk.triggers.chat", true);
    }

    public boolean afkTriggerCommands() {
        return resource.config().getBoolean("afk.triggers.commands", true);
    }

    public boolean afkTriggerDamage() {
        return resource.config().getBoolean("afk.triggers.damage", true);
    }

    public boolean afkBroadcastStatusChanges() {
        // The && stops at stealth mode, so the broadcast key is read only when stealth is off.
        return !stealthModeEnabled() && resource.config().getBoolean("afk.broadcast-status-changes", true);
    }

    public boolean afkAutoKickEnabled() {
        return resource.config().getBoolean("afk.auto-kick.enabled", false);
    }

    public long afkAutoKickIdleSeconds() {
        return resource.config().getLong("afk.auto-kick.idle-seconds", 1800L);
    }

    public int sessionMergeWindowSeconds() {
        return resource.config().getInt("afk.session-merge-window-seconds", 10);
    }

    public boolean streaksEnabled() {
        return resource.config().getBoolean("streaks.enabled", true);
    }

    public int streakDayResetHour() {
        // The hour is returned as configured, with no range check in this method.
        return resource.config().getInt("streaks.day-reset-hour", 0);
    }

    public boolean worldGuardEnabled() {
        return resource.config().getBoolean("worldguard.enabled", true);
    }

    public List<String> worldGuardNeverActiveRegions() {
        return resource.config().getStringList("worldguard.never-active-regions");
    }

    public List<String> worldGuardAfkExemptRegions() {
        return resource.config().getStringList("worldguard.afk-exempt-regions");
    }

    public int leaderboardGuiSize() {
        return resource.config().getInt("leaderboard.gui-size", 54);
    }

    public int leaderboardRankCacheSize() {
        return resource.config().getInt("leaderboard.rank-cache-size", 100);
    }

    public int leaderboardRankCacheRefreshSeconds() {
        return resource.config().getInt("leaderboard.rank-cache-refresh-seconds", 60);
    }

    public int leaderboardTopCount(LeaderboardPeriod period) {
        // The switch covers all three periods, each with its own key and a default of 3.
        return switch (period) {
            case DAILY -> resource.config().getInt("leaderboard.top-count-daily", 3);
            case WEEKLY -> resource.config().getInt("leaderboard.top-count-weekly", 3);
            case MONTHLY -> resource.config().getInt("leaderboard.top-count-monthly", 3);
        };
    }

    public boolean eventMultiplierActive() {
        return resource.config().getBoolean("event-multiplier.active", false);
    }

    public double eventMultiplierValue() {
        return resource.config().getDouble("event-multiplier.multiplier", 1.0D);
    }

    public long eventMultiplierEndsAtEpochMillis() {
        return resource.config().getLong("event-multiplier.ends-at-epoch-millis", 0L);
    }

    /** Activates a timed event multiplier and persists the schedule to config.yml. */
    public void setEventMultiplier(double multiplier, long endsAtEpochMillis) {
        // All three values are set in memory before the single save, so they take effect for later
        // getters even if writing the file fails.
        resource.config().set("event-multiplier.active", true);
        resource.config().set("event-multiplier.multiplier", multiplier);
        resource.config().set("event-multiplier.ends-at-epoch-millis", endsAtEpochMillis);
        saveQuietly();
    }

    /** Deactivates the event multiplier and clears persisted schedule metadata. */
    public void clearEventMultiplier() {
        resource.config().set("event-multiplier.active", false);
        // These values match the getter defaults, so reads after clearing give the same results as
        // a config with no event-multiplier section.
        resource.config().set("event-multiplier.multiplier", 1.0D);
        resource.config().set("event-multiplier.ends-at-epoch-millis", 0L);
        saveQuietly();
    }

    private void saveQuietly() {
        try {
            // The whole in-memory config is written, not just the event keys, to config.yml in the
            // data folder; an IOException is only logged, and the caller gets no failure signal.
            resource.config().save(new File(plugin.getDataFolder(), "config.yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to persist config.yml: " + e.getMessage());
        }
    }

    public List<MilestoneDefinition> milestones() {
        boolean stealth = stealthModeEnabled();
        List<MilestoneDefinition> result = new ArrayList<>();
        for (Map<?, ?> raw : resource.config().getMapList("rewards.milestones")) {
            // A missing or non-numeric hours value becomes 0 through toLong; a quoted '10' is a
            // String, so it also becomes 0.
            long hours = toLong(raw.get("hours"));
            // Announce defaults to true when the entry has no boolean value, and stealth mode
            // forces it to false.
            boolean announce = !stealth && toBoolean(raw.get("announce"), true);
            List<String> commands = toStringList(raw.get("commands"));
            result.add(new MilestoneDefinition(hours, announce, commands));
        }
        // Sorting makes configured hours 100, 10, 50 come out as 10, 50, 100; List.sort is stable,
        // so equal hours keep their config order.
        result.sort(Comparator.comparingLong(MilestoneDefinition::hours));
        return result;
    }

    public List<StreakMilestoneDefinition> streakMilestones() {
        boolean stealth = stealthModeEnabled();
        List<StreakMilestoneDefinition> result = new ArrayList<>();
        for (Map<?, ?> raw : resource.config().getMapList("rewards.streak-milestones")) {
            // The long is cast to int, so a value beyond the int range wraps instead of failing.
            int days = (int) toLong(raw.get("days"));
            boolean announce = !stealth && toBoolean(raw.get("announce"), true);
            List<String> commands = toStringList(raw.get("commands"));
            result.add(new StreakMilestoneDefinition(days, announce, commands));
        }
        // Streak milestones are returned in ascending order of days.
        result.sort(Comparator.comparingInt(StreakMilestoneDefinition::days));
        return result;
    }

    public LeaderboardRewardConfig leaderboardRewards(LeaderboardPeriod period) {
        // The lower-cased period name picks the section, e.g. WEEKLY reads
        // rewards.leaderboard-rewards.weekly.
        String key = "rewards.leaderboard-rewards." + period.name().toLowerCase();
        ConfigurationSection section = resource.config().getConfigurationSection(key);
        if (section == null) {
            // A period with no section is treated as disabled and unannounced, with an empty rank
            // map.
            return new LeaderboardRewardConfig(false, false, Map.of());
        }

        boolean enabled = section.getBoolean("enabled", false);
        boolean announce = !stealthModeEnabled() && section.getBoolean("announce", true);
        // LinkedHashMap keeps ranks in the order the keys appear in the file, not numeric order.
        Map<Integer, List<String>> byRank = new LinkedHashMap<>();

        ConfigurationSection rewardsSection = section.getConfigurationSection("rewards");
        if (rewardsSection != null) {
            // getKeys(false) returns only direct children, so each key is one rank.
            for (String rankKey : rewardsSection.getKeys(false)) {
                try {
                    // Keys are trimmed before parsing, so " 2 " becomes rank 2; if two keys parse
                    // to the same rank, the later one replaces the earlier.
                    int rank = Integer.parseInt(rankKey.trim());
                    byRank.put(rank, rewardsSection.getStringList(rankKey));
                } catch (NumberFormatException ignored) {
                    // A non-numeric key is skipped with a warning, and the remaining ranks still
                    // load.
                    plugin.getLogger().warning("Ignoring non-numeric leaderboard reward rank '" + rankKey + "' under " + key);
                }
            }
        }

        return new LeaderboardRewardConfig(enabled, announce, byRank);
    }

    public boolean discordEnabled() {
        // Stealth mode turns Discord off without reading discord.enabled.
        return !stealthModeEnabled() && resource.config().getBoolean("discord.enabled", false);
    }

    public String discordWebhookUrl() {
        return resource.config().getString("discord.webhook-url", "");
    }

    public boolean discordAnnounceMilestones() {
        return resource.config().getBoolean("discord.announce-milestones", true);
    }

    public boolean discordAnnounceLeaderboardRollover() {
        return resource.config().getBoolean("discord.announce-leaderboard-rollover", true);
    }

    public boolean actionBarEnabled() {
        // This getter and the next two visual flags return false in stealth mode before their own
        // keys are read.
        return !stealthModeEnabled() && resource.config().getBoolean("visuals.actionbar.enabled", true);
    }

    public int actionBarIntervalSeconds() {
        return resource.config().getInt("visuals.actionbar.interval-seconds", 5);
    }

    public boolean scoreboardEnabled() {
        return !stealthModeEnabled() && resource.config().getBoolean("visuals.scoreboard.enabled", false);
    }

    public boolean tablistAfkTagEnabled() {
        return !stealthModeEnabled() && resource.config().getBoolean("visuals.tablist-afk-tag", true);
    }

    public boolean updateCheckerEnabled() {
        return resource.config().getBoolean("update-checker.enabled", true);
    }

    public String updateCheckerGithubRepo() {
        return resource.config().getString("update-checker.github-repo", "");
    }

    public boolean metricsEnabled() {
        return resource.config().getBoolean("metrics.enabled", true);
    }

    /**
     * Only real numbers are converted; decimals are truncated, so 1.5 becomes 1, and anything else
     * becomes 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        return 0L;
    }

    /**
     * Only an actual Boolean counts, so a string such as "false" yields the fallback instead.
     */
    private static boolean toBoolean(Object value, boolean fallback) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        return fallback;
    }

    /**
     * Each element is converted with String.valueOf, so numbers become text and a null element
     * becomes "null"; a value that is not a list yields an empty immutable list.
     */
    private static List<String> toStringList(Object value) {
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>(list.size());
            for (Object entry : list) {
                result.add(String.valueOf(entry));
            }
            return result;
        }
        return List.of();
    }
}

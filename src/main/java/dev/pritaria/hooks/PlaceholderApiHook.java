/*
 * Serves PlaceholderAPI placeholders under the identifier playtime. Each request is answered from
 * the player's live accrual session when there is one, and otherwise from the stored record, which
 * is loaded or created by UUID. Rank comes from the leaderboard cache's snapshot, so it lags
 * behind storage, and players outside the cached list show a dash.
 */
package dev.pritaria.hooks;

import dev.pritaria.PritaRiaPlugin;
import dev.pritaria.util.TimeFormatter;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public final class PlaceholderApiHook extends PlaceholderExpansion {
    private final PritaRiaPlugin plugin;

    public PlaceholderApiHook(PritaRiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() { return "playtime"; }

    @Override
    public @NotNull String getAuthor() { return "PritaRia"; }

    @Override
    public @NotNull String getVersion() { return plugin.getDescription().getVersion(); }

    /**
     * Returning true keeps PlaceholderAPI from unregistering this expansion when PlaceholderAPI
     * reloads.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A missing player or UUID yields an empty string, so the placeholder renders blank
        // instead of being treated as unknown.
        if (player == null || player.getUniqueId() == null) return "";
        UUID uuid = player.getUniqueId();
        var session = plugin.accrualService().session(uuid);
        var record = session != null
            ? session.record()
            : plugin.storage().loadOrCreate(uuid, player.getName() == null ? "" : player.getName());
        return switch (params.toLowerCase()) {
            case "total" -> TimeFormatter.format(record.totalActiveSeconds());
            case "total_seconds" -> String.valueOf(record.totalActiveSeconds());
            case "today" -> TimeFormatter.format(record.todayActiveSeconds());
            case "week" -> TimeFormatter.format(record.weekActiveSeconds());
            case "month" -> TimeFormatter.format(record.monthActiveSeconds());
            // Elapsed session time is measured against the current clock, and with no live session
            // it reads 0s.
            case "session" -> session != null
                ? TimeFormatter.format(session.sessionElapsedSeconds(System.currentTimeMillis()))
                : "0s";
            case "streak" -> String.valueOf(record.currentStreakDays());
            case "longest_streak" -> String.valueOf(record.longestStreakDays());
            case "afk" -> String.valueOf(plugin.accrualService().isAfk(uuid));
            case "rank" -> plugin.leaderboardCache()
                .rankOfTotal(uuid)
                .stream()
                .mapToObj(String::valueOf)
                .findFirst()
                .orElse("-");
            // Null tells PlaceholderAPI the param is unknown, so the placeholder text is left as
            // typed.
            default -> null;
        };
    }
}

/*
 * Shows a playtime stat card for the sender, or for another named player when the sender has
 * playtime.top. show picks the data source: an online player's live session record renders at
 * once. Otherwise the record is loaded on an async task and rendered on the requesting player's
 * entity thread, or on the next global tick for console. render sends one message per card line
 * and adds the session line only when a live session exists. It also pulls rank, AFK state and the
 * next milestone from other plugin services.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;
import dev.pritaria.afk.PlayerSession;
import dev.pritaria.config.MessageService;
import dev.pritaria.config.MilestoneDefinition;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.util.TimeFormatter;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Shows a formatted playtime stat-card. If a target is given, the caller must
 * hold {@code playtime.top}.
 */
public final class StatsSubCommand implements SubCommand {

    private final PritaRiaPlugin plugin;

    public StatsSubCommand(PritaRiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "stats";
    }

    @Override
    public String permission() {
        // Null means no permission check under the SubCommand contract; viewing another player is
        // gated inside execute instead.
        return null;
    }

    @Override
    public String usage() {
        return "/playtime [player]";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no arguments the card is the sender's own, which only a player can have.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                show(sender, player.getUniqueId(), player.getName());
            } else {
                plugin.messages().send(sender, "general.player-only");
            }
            return;
        }
        if (!sender.hasPermission("playtime.top")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        String targetName = args[0];
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // Unknown names are refused here, before any record is loaded or created for them.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.messages().send(sender, "general.player-not-found", Placeholder.unparsed("target", targetName));
            return;
        }
        show(sender, target.getUniqueId(), target.getName() != null ? target.getName() : targetName);
    }

    private void show(CommandSender sender, UUID uuid, String name) {
        // A live session supplies both the in-memory record and the elapsed session time; without
        // one, the session line is left out.
        var session = plugin.accrualService().session(uuid);
        if (session != null) {
            render(sender, session.record(), session);
            return;
        }
        plugin.foliaLib().getScheduler().runAsync(task -> {
            PlayerTimeRecord record = plugin.storage().loadOrCreate(uuid, name);
            // Render back on the player's entity thread, or on the next global tick for console.
            if (sender instanceof Player player) {
                plugin.foliaLib().getScheduler().runAtEntity(player, entityTask -> {
                    // The player may have left while the load ran, so nothing is rendered to a
                    // sender who is no longer online.
                    if (player.isOnline()) {
                        render(sender, record, null);
                    }
                });
            } else {
                plugin.foliaLib().getScheduler().runNextTick(tickTask -> render(sender, record, null));
            }
        });
    }

    private void render(CommandSender sender, PlayerTimeRecord record,
                        PlayerSession session) {
        MessageService messages = plugin.messages();

        messages.send(sender, "stats.card-header", Placeholder.unparsed("player", record.username()));

        if (session != null) {
            // Elapsed session time is measured against the current epoch milliseconds.
            messages.send(sender, "stats.card-session",
                    Placeholder.unparsed("value",
                            TimeFormatter.format(
                                    session.sessionElapsedSeconds(System.currentTimeMillis()))));
        }

        messages.send(sender, "stats.card-today",
                Placeholder.unparsed("value", TimeFormatter.format(record.todayActiveSeconds())));
        messages.send(sender, "stats.card-week",
                Placeholder.unparsed("value", TimeFormatter.format(record.weekActiveSeconds())));
        messages.send(sender, "stats.card-month",
                Placeholder.unparsed("value", TimeFormatter.format(record.monthActiveSeconds())));
        messages.send(sender, "stats.card-total",
                Placeholder.unparsed("value", TimeFormatter.format(record.totalActiveSeconds())));

        messages.send(sender, "stats.card-streak",
                Placeholder.unparsed("value", String.valueOf(record.currentStreakDays())));

        // The rank line appears only when the leaderboard cache holds a total rank for this UUID;
        // an empty Optional skips it silently.
        plugin.leaderboardCache().rankOfTotal(record.uuid()).ifPresent(rank ->
                messages.send(sender, "stats.card-rank",
                        Placeholder.unparsed("value", String.valueOf(rank))));

        boolean afk = plugin.accrualService().isAfk(record.uuid());
        messages.send(sender, afk ? "stats.card-afk-status-afk" : "stats.card-afk-status-active");

        // Takes the first milestone, in the order settings returns them, whose hours times 3600
        // exceeds the total, so the list's order decides which one counts as next.
        MilestoneDefinition next = plugin.settings().milestones().stream()
                .filter(m -> m.hours() * 3600L > record.totalActiveSeconds())
                .findFirst().orElse(null);

        if (next != null) {
            // Example: with 9000 s played and a next milestone of 5 hours, 18000 - 9000 leaves
            // 9000 s remaining, which TimeFormatter then formats.
            long remaining = (next.hours() * 3600L) - record.totalActiveSeconds();
            messages.send(sender, "stats.card-progress",
                    Placeholder.unparsed("value", TimeFormatter.format(remaining)));
        } else {
            // Reached when no milestone exceeds the total, including when no milestones are
            // configured.
            messages.send(sender, "stats.card-progress-maxed");
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Suggests online names for the first argument only.
        if (args.length <= 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .toList();
        }
        return List.of();
    }
}

/*
 * Sets, adds to or removes a player's stored playtime by a parsed duration. The mode is fixed at
 * construction, so name() yields "set", "add" or "remove". execute checks the arguments and
 * resolves the target player. It then applies the change in one of two ways: on the live session's
 * record on that player's entity thread, or on an async task that loads, changes and saves the
 * stored record. applyDelta turns every mode into one signed delta for addActiveSeconds. confirm
 * reports success only after that delta has been applied.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;
import dev.pritaria.afk.PlayerSession;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.util.DurationParser;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles set/add/remove of playtime for a named player (admin only). A single instance serves
 * whichever mode it was constructed for.
 */
public final class AdjustSubCommand implements SubCommand {

    public enum Mode { SET, ADD, REMOVE }

    private final PritaRiaPlugin plugin;
    private final Mode mode;

    public AdjustSubCommand(PritaRiaPlugin plugin, Mode mode) {
        this.plugin = plugin;
        this.mode = mode;
    }

    @Override
    public String name() {
        // For example, Mode.REMOVE gives "remove", which usage() also prints.
        return mode.name().toLowerCase();
    }

    @Override
    public String permission() {
        return "playtime.admin";
    }

    @Override
    public String usage() {
        return "/playtime " + name() + " <player> <duration>";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "general.invalid-usage", Placeholder.unparsed("usage", usage()));
            return;
        }
        String targetName = args[0];
        // Any negative result is rejected with the usage message; zero passes, so an add of 0
        // applies a zero delta.
        long seconds = DurationParser.parseSeconds(args[1]);
        if (seconds < 0) {
            plugin.messages().send(sender, "general.invalid-usage", Placeholder.unparsed("usage", usage()));
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // A lookup by name returns an object even for unknown names, so the target counts as known
        // only if it has joined before or is online now.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.messages().send(sender, "general.player-not-found", Placeholder.unparsed("target", targetName));
            return;
        }
        UUID uuid = target.getUniqueId();
        // Prefers the server's recorded name and falls back to the typed name when the server has
        // none.
        String resolvedName = target.getName() != null ? target.getName() : targetName;

        // A non-null session means the player's record is held in memory, so it is edited in place
        // rather than loaded from storage.
        PlayerSession liveSession = plugin.accrualService().session(uuid);
        if (liveSession != null) {
            // Adjust the live session's record on the player's own thread.
            Player onlineTarget = Bukkit.getPlayer(uuid);
            // confirm runs inside the same task, so the success message is sent only after the
            // change has been applied.
            plugin.foliaLib().getScheduler().runAtEntity(onlineTarget, task -> {
                applyDelta(liveSession.record(), seconds);
                confirm(sender, resolvedName);
            });
        } else {
            // For an offline player, load, change and save run in that order on one async task, so
            // the saved record includes the delta.
            plugin.foliaLib().getScheduler().runAsync(task -> {
                PlayerTimeRecord record = plugin.storage().loadOrCreate(uuid, resolvedName);
                applyDelta(record, seconds);
                plugin.storage().save(record);
                confirm(sender, resolvedName);
            });
        }
    }

    private void applyDelta(PlayerTimeRecord record, long seconds) {
        // With 7200 s stored, SET 3600 gives a delta of -3600, ADD 3600 gives +3600 and REMOVE
        // 3600 gives -3600. Expressing SET as a delta lets all three modes go through
        // addActiveSeconds.
        long delta = switch (mode) {
            case SET -> seconds - record.totalActiveSeconds();
            case ADD -> seconds;
            case REMOVE -> -seconds;
        };
        record.addActiveSeconds(delta);
    }

    private void confirm(CommandSender sender, String targetName) {
        plugin.messages().send(sender, "general.adjust-success", Placeholder.unparsed("target", targetName));
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Suggests online names only, and only for the first argument; offline targets must be
        // typed in full.
        if (args.length <= 1) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        }
        return List.of();
    }
}

/*
 * Opens the playtime leaderboard view for a player, with optional period and page arguments in
 * that order. Unlike the hall-of-fame command, a missing period stays null here and that null is
 * passed straight to openLeaderboard. The page defaults to 1, and console senders are refused.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;
import dev.pritaria.config.LeaderboardPeriod;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TopSubCommand implements SubCommand {

    private final PritaRiaPlugin plugin;

    public TopSubCommand(PritaRiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "top";
    }

    @Override
    public String permission() {
        return "playtime.top";
    }

    @Override
    public String usage() {
        return "/playtime top [daily|weekly|monthly] [page]";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }

        LeaderboardPeriod period = null;
        int argIndex = 0;

        // Only a recognised period word uses up the first argument. "top 3" leaves argIndex at 0,
        // so 3 becomes the page.
        if (args.length > argIndex) {
            LeaderboardPeriod parsed = parsePeriod(args[argIndex]);
            if (parsed != null) {
                period = parsed;
                argIndex++;
            }
        }

        int page = 1;
        if (args.length > argIndex) {
            try {
                // There is no bounds check, so a page of 0 or below reaches the GUI unchanged.
                page = Integer.parseInt(args[argIndex]);
            } catch (NumberFormatException e) {
                // Silently ignore, just use page 1
            }
        }

        plugin.leaderboardGuiService().openLeaderboard(player, period, page);
    }

    private LeaderboardPeriod parsePeriod(String raw) {
        // Full and short forms match in any case. null tells execute to try the argument as a page
        // instead.
        return switch (raw.toLowerCase()) {
            case "daily", "day" -> LeaderboardPeriod.DAILY;
            case "weekly", "week" -> LeaderboardPeriod.WEEKLY;
            case "monthly", "month" -> LeaderboardPeriod.MONTHLY;
            default -> null;
        };
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Period words and "1" are mixed because the first argument may be either a period or a
        // page.
        if (args.length <= 1) return List.of("daily", "weekly", "monthly", "1");
        return List.of();
    }
}

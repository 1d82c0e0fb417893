/*
 * Opens the hall-of-fame view for a player. It takes an optional period word and then an optional
 * page number. The period defaults to weekly and the page to 1, and both go to the leaderboard GUI
 * service, which does the rendering. Console senders are refused because the view is opened for a
 * Player.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;
import dev.pritaria.config.LeaderboardPeriod;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class HallOfFameSubCommand implements SubCommand {

    private final PritaRiaPlugin plugin;

    public HallOfFameSubCommand(PritaRiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "halloffame";
    }

    @Override
    public String permission() {
        return "playtime.top";
    }

    @Override
    public String usage() {
        return "/playtime halloffame [daily|weekly|monthly] [page]";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }

        LeaderboardPeriod period = LeaderboardPeriod.WEEKLY;
        // argIndex advances only when the first argument is a period. "halloffame 2" reads 2 as
        // the page, while "halloffame monthly 2" reads monthly and then page 2.
        int argIndex = 0;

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
                // A non-numeric page is ignored and 1 is kept. There is no range check here, so 0
                // or -3 is passed on as typed.
                page = Integer.parseInt(args[argIndex]);
            } catch (NumberFormatException ignored) {
            }
        }

        plugin.leaderboardGuiService().openHallOfFame(player, period, page);
    }

    private LeaderboardPeriod parsePeriod(String raw) {
        // Full and short forms match in any case. null signals that the argument is not a period,
        // so the caller tries it as a page.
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

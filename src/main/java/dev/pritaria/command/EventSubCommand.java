/*
 * Starts a server-wide reward multiplier for a set time, or ends it early with "stop". execute
 * checks for the stop form first, then parses the multiplier and the duration and rejects
 * non-positive values. It stores the multiplier with an absolute end time in settings and
 * broadcasts the change to everyone.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.pritaria.util.DurationParser;
import dev.pritaria.util.TimeFormatter;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Starts or stops a timed reward multiplier event.
 */
public final class EventSubCommand implements SubCommand {

    private final PritaRiaPlugin plugin;

    public EventSubCommand(PritaRiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "event";
    }

    @Override
    public String permission() {
        return "playtime.event";
    }

    @Override
    public String usage() {
        return "/playtime event <multiplier> <duration> | /playtime event stop";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Only a single argument "stop", in any case, ends the event. "stop 1h" falls through and
        // fails at the number parse.
        if (args.length == 1 && args[0].equalsIgnoreCase("stop")) {
            plugin.settings().clearEventMultiplier();
            plugin.messages().broadcast("rewards.event-ended");
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "general.invalid-usage", Placeholder.unparsed("usage", usage()));
            return;
        }

        double multiplier;
        try {
            // Decimal multipliers such as 1.5 are accepted.
            multiplier = Double.parseDouble(args[0]);
        } catch (NumberFormatException e) {
            plugin.messages().send(sender, "general.invalid-usage", Placeholder.unparsed("usage", usage()));
            return;
        }
        long durationSeconds = DurationParser.parseSeconds(args[1]);
        // A multiplier of 0 or below, or a duration that parses to 0 or below, gets the usage
        // message.
        if (multiplier <= 0 || durationSeconds <= 0) {
            plugin.messages().send(sender, "general.invalid-usage", Placeholder.unparsed("usage", usage()));
            return;
        }
        // The end time is in epoch milliseconds: a duration of 1800 s ends 1,800,000 ms from now.
        long endsAt = System.currentTimeMillis() + durationSeconds * 1000L;
        plugin.settings().setEventMultiplier(multiplier, endsAt);
        plugin.messages().broadcast("rewards.event-started",
                Placeholder.unparsed("multiplier", String.valueOf(multiplier)),
                Placeholder.unparsed("duration", TimeFormatter.format(durationSeconds)));
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // These are suggestions only; any positive number is accepted as the multiplier.
            return List.of("2", "3", "stop");
        }
        if (args.length == 2) {
            return List.of("30m", "1h", "1d");
        }
        return List.of();
    }
}

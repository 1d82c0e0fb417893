/*
 * Dispatches `/playtime` and its tab completion through a name-keyed table of subcommands filled
 * once in the constructor. onCommand lowercases the first argument and looks it up. A hit is
 * checked with mayRun and gets the remaining arguments. A miss, or no argument at all, goes to the
 * stats handler with the full array. Tab completion reuses the same table and the same permission
 * check, so a sender is offered only subcommands they could run.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Routes {@code /playtime <subcommand>} to its handler. With no argument, or a first argument that
 * names no subcommand, the stats card runs with all the arguments, so {@code /playtime Steve} shows
 * Steve's card.
 */
public final class PlaytimeCommand implements CommandExecutor, TabCompleter {

    private final PritaRiaPlugin plugin;
    private final StatsSubCommand stats;
    /** Insertion-ordered, so help lists the subcommands in this order. */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

    public PlaytimeCommand(PritaRiaPlugin plugin) {
        this.plugin = plugin;
        this.stats = new StatsSubCommand(plugin);
        // values() is a live view backed by the map, so help gets it before any subcommand is
        // registered and still sees every entry added below, itself included, in insertion order.
        Collection<SubCommand> all = subCommands.values();
        register(new HelpSubCommand(plugin, all));
        register(new TopSubCommand(plugin));
        register(new HallOfFameSubCommand(plugin));
        // One AdjustSubCommand per Mode constant. Each must report a distinct name(), because
        // register keys by name and a repeated name replaces the earlier entry.
        for (AdjustSubCommand.Mode mode : AdjustSubCommand.Mode.values()) {
            register(new AdjustSubCommand(plugin, mode));
        }
        register(new EventSubCommand(plugin));
        register(new PauseSubCommand(plugin));
        register(new ReloadSubCommand(plugin));
        register(new ExportSubCommand(plugin));
    }

    /**
     * Lookups lowercase the typed word, so a subcommand can only be reached if its name() is all
     * lowercase.
     */
    private void register(SubCommand subCommand) {
        subCommands.put(subCommand.name(), subCommand);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the typed side is lowercased: `/playtime TOP` finds "top". With no arguments the
        // result is null, so the bare command also falls through to the stats card.
        SubCommand subCommand = args.length == 0 ? null : subCommands.get(args[0].toLowerCase());
        if (subCommand == null) {
            stats.execute(sender, args);
            return true;
        }
        // The permission check happens here, before the subcommand runs, so handlers never see a
        // sender who lacks their permission.
        if (!mayRun(sender, subCommand)) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }
        // Drops the subcommand word: `/playtime add Steve 1h` hands the handler [Steve, 1h], and
        // `/playtime help` hands it an empty array.
        subCommand.execute(sender, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first word can be a subcommand or a player name, matching the stats fallback. It is
        // completed as a case-insensitive prefix match over both lists, and an empty prefix keeps
        // everything.
        if (args.length <= 1) {
            String typed = args.length == 0 ? "" : args[0].toLowerCase();
            List<String> options = new ArrayList<>();
            subCommands.values().stream().filter(s -> mayRun(sender, s)).forEach(s -> options.add(s.name()));
            Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            return options.stream().filter(o -> o.toLowerCase().startsWith(typed)).toList();
        }
        SubCommand subCommand = subCommands.get(args[0].toLowerCase());
        // An unknown first word, which the stats card would read as a player name, gets no further
        // suggestions; so does a subcommand the sender may not run.
        if (subCommand == null || !mayRun(sender, subCommand)) {
            return List.of();
        }
        return subCommand.tabComplete(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * A null permission leaves the subcommand open to every sender.
     */
    private static boolean mayRun(CommandSender sender, SubCommand subCommand) {
        return subCommand.permission() == null || sender.hasPermission(subCommand.permission());
    }
}

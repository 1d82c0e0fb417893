/*
 * Prints a header, then a fixed line for the bare stats form, then the usage line of each
 * subcommand in the supplied collection that the sender may run. Output goes through the plugin's
 * audience adapter, so players and console receive it the same way.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;
import dev.pritaria.libs.adventure.audience.Audience;
import dev.pritaria.libs.adventure.text.Component;
import dev.pritaria.libs.adventure.text.format.NamedTextColor;

import java.util.Collection;

import org.bukkit.command.CommandSender;

/**
 * Shows the list of available subcommands to the sender.
 */
public final class HelpSubCommand implements SubCommand {

    private final PritaRiaPlugin plugin;
    private final Collection<SubCommand> subCommands;

    /**
     * The collection is kept by reference, so later changes to it show up in help output.
     */
    public HelpSubCommand(PritaRiaPlugin plugin, Collection<SubCommand> subCommands) {
        this.plugin = plugin;
        this.subCommands = subCommands;
    }

    @Override
    public String name() {
        return "help";
    }

    @Override
    public String permission() {
        return null;
    }

    @Override
    public String usage() {
        return "/playtime help";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Audience audience = plugin.messages().audiences().sender(sender);
        audience.sendMessage(Component.text("--- PritaRia Commands ---", NamedTextColor.GOLD));
        
        audience.sendMessage(Component.text("/playtime [player]", NamedTextColor.AQUA)
                .append(Component.text(" - View playtime stats", NamedTextColor.GRAY)));
        
        for (SubCommand subCommand : subCommands) {
            // A null permission means no check under the SubCommand contract, so such subcommands
            // are listed for every sender.
            if (subCommand.permission() != null && !sender.hasPermission(subCommand.permission())) {
                continue;
            }
            audience.sendMessage(Component.text(subCommand.usage(), NamedTextColor.AQUA));
        }
    }
}

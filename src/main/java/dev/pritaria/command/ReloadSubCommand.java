/*
 * Reloads plugin settings and the message catalogue on demand, then confirms to the sender.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;

import org.bukkit.command.CommandSender;

/**
 * Reloads configuration and the message catalogue without a restart.
 */
public final class ReloadSubCommand implements SubCommand {

    private final PritaRiaPlugin plugin;

    public ReloadSubCommand(PritaRiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "reload";
    }

    @Override
    public String permission() {
        return "playtime.reload";
    }

    @Override
    public String usage() {
        return "/playtime reload";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        plugin.settings().reload();
        plugin.messages().reload();
        // Sent after messages().reload(), so the confirmation uses the newly loaded text.
        plugin.messages().send(sender, "general.reload-success");
    }
}

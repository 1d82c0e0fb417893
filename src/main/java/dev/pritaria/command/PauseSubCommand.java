/*
 * Toggles the server-wide accrual pause. Each call flips the accrual service's current paused flag
 * and tells the sender which state is now in force.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;

import org.bukkit.command.CommandSender;

/**
 * Pauses or resumes accrual server-wide (admin only).
 */
public final class PauseSubCommand implements SubCommand {

    private final PritaRiaPlugin plugin;

    public PauseSubCommand(PritaRiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "pause";
    }

    @Override
    public String permission() {
        return "playtime.admin";
    }

    @Override
    public String usage() {
        return "/playtime pause";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The new state is computed once and reused for the reply, so the message matches the
        // value just set.
        boolean nowPaused = !plugin.accrualService().isPaused();
        plugin.accrualService().setPaused(nowPaused);
        plugin.messages().send(sender, nowPaused ? "general.paused" : "general.resumed");
    }
}

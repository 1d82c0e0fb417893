package dev.pritaria.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Contract implemented by every {@code /playtime <subcommand>}.
 */
public interface SubCommand {

    /** @return the subcommand name (lower-case). */
    String name();

    /** @return the permission required to run it, or {@code null} for no check. */
    String permission();

    /** @return the usage line shown on failure or in help. */
    String usage();

    /**
     * Executes the subcommand.
     *
     * @param sender the command sender (may be a player or console)
     * @param args   the arguments remaining after the subcommand label
     */
    void execute(CommandSender sender, String[] args);

    /**
     * Returns tab completions for this subcommand.
     *
     * @param sender the command sender
     * @param args   the arguments remaining after the subcommand label
     * @return a list of completions
     */
    default List<String> tabComplete(CommandSender sender, String[] args) {
        // By default no completions are offered; implementations override this to suggest argument
        // values based on sender and position.
        return List.of();
    }
}

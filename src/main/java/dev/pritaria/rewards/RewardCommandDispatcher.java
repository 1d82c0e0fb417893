/*
 * Routes each reward command string either to a plugin hook or to the server console. dispatch
 * walks the list in order, and dispatchOne trims each entry before testing the three prefixes
 * case-insensitively, one after another. An entry that matches none of them falls through to a
 * console command. LuckPerms group and track calls run on the calling thread, while Vault payouts
 * and console commands are queued for the next tick through the FoliaLib scheduler. A missing hook
 * or an unparsable amount only logs a warning and skips that entry, so later entries in the list
 * still run.
 */
package dev.pritaria.rewards;

import dev.pritaria.PritaRiaPlugin;
import dev.pritaria.hooks.LuckPermsHook;
import dev.pritaria.hooks.VaultHook;
import dev.pritaria.libs.folialib.FoliaLib;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Executes the command list attached to a milestone, streak milestone, or
 * leaderboard reward. The special prefixes {@code luckperms:addgroup},
 * {@code luckperms:promote} and {@code vault:give} route through the
 * matching hooks; anything else runs as a console command.
 *
 * The only substitution is {@code %player%}, which is replaced with the
 * player name passed in by the caller.
 */
public final class RewardCommandDispatcher {

    /**
     * Each prefix ends in a space, so a bare "luckperms:addgroup" with no argument does not match
     * and falls through to the console path.
     */
    private static final String LP_ADDGROUP = "luckperms:addgroup ";
    private static final String LP_PROMOTE = "luckperms:promote ";
    private static final String VAULT_GIVE = "vault:give ";

    private final PritaRiaPlugin plugin;
    private final FoliaLib foliaLib;

    public RewardCommandDispatcher(PritaRiaPlugin plugin, FoliaLib foliaLib) {
        this.plugin = plugin;
        this.foliaLib = foliaLib;
    }

    public void dispatch(UUID uuid, String playerName, List<String> commands) {
        for (String raw : commands) {
            dispatchOne(uuid, playerName, raw);
        }
    }

    /**
     * Trimming first lets indented config lines still match a prefix, e.g. "  VAULT:GIVE 50 "
     * trims to "VAULT:GIVE 50", matches case-insensitively and parses to 50.0.
     */
    private void dispatchOne(UUID uuid, String playerName, String raw) {
        String trimmed = raw.trim();

        if (startsWithIgnoreCase(trimmed, LP_ADDGROUP)) {
            String group = trimmed.substring(LP_ADDGROUP.length()).trim();
            LuckPermsHook hook = plugin.luckPermsHook();
            if (hook == null) {
                plugin.getLogger().warning("Reward wants luckperms:addgroup but LuckPerms isn't hooked in.");
                return;
            }
            // Unlike the Vault and console paths, this hook call is not scheduled and runs on
            // whatever thread called dispatch.
            hook.addToGroup(uuid, group);
            return;
        }

        if (startsWithIgnoreCase(trimmed, LP_PROMOTE)) {
            String track = trimmed.substring(LP_PROMOTE.length()).trim();
            LuckPermsHook hook = plugin.luckPermsHook();
            if (hook == null) {
                plugin.getLogger().warning("Reward wants luckperms:promote but LuckPerms isn't hooked in.");
                return;
            }
            hook.promoteOnTrack(uuid, track);
            return;
        }

        if (startsWithIgnoreCase(trimmed, VAULT_GIVE)) {
            String amountRaw = trimmed.substring(VAULT_GIVE.length()).trim();
            VaultHook hook = plugin.vaultHook();
            if (hook == null) {
                plugin.getLogger().warning("Reward wants vault:give but Vault isn't hooked in.");
                return;
            }
            try {
                // The amount is parsed before anything is scheduled, so a malformed value is
                // reported at once and no task is queued.
                double amount = Double.parseDouble(amountRaw);
                OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                // The OfflinePlayer is looked up now and captured by the task, which pays out on
                // the next tick.
                foliaLib.getScheduler().runNextTick(task -> hook.give(offline, amount));
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Invalid vault:give amount in reward: '" + amountRaw + "'");
            }
            return;
        }

        // Substitution applies only on this console path, and every occurrence of %player% is
        // replaced with playerName. The hook paths identify the player by UUID instead.
        String command = trimmed.replace("%player%", playerName);
        foliaLib.getScheduler().runNextTick(task -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
    }

    /**
     * With ignoreCase true, regionMatches compares only the first prefix.length() characters and
     * returns false when value is shorter, so no separate length check is needed.
     */
    private boolean startsWithIgnoreCase(String value, String prefix) {
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}

package dev.pritaria.hooks;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Pays {@code vault:give} rewards through whichever Economy provider is registered with Vault.
 */
public final class VaultHook {

    private final Economy economy;

    private VaultHook(Economy economy) {
        this.economy = economy;
    }

    /** Returns null when no Economy provider is registered. */
    public static VaultHook tryCreate() {
        RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        return registration == null ? null : new VaultHook(registration.getProvider());
    }

    public void give(OfflinePlayer player, double amount) {
        economy.depositPlayer(player, amount);
    }
}

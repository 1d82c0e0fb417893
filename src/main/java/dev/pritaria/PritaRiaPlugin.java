/*
 * Boots the plugin: onEnable builds settings and messages, then storage, then the scheduler and
 * the services that depend on them, and starts each service's timers. It then registers event
 * listeners and the playtime command, attaches optional integrations, and runs join handling for
 * players already online. A single AccrualService instance is shared by the reward, rollover, live
 * display and event listener objects. One rewards dispatcher and one Discord announcer are shared
 * by the reward engine and the rollover service. onDisable tears the same pieces down in
 * dependency order and tolerates any that were never created.
 */
package dev.pritaria;

import dev.pritaria.afk.AccrualService;
import dev.pritaria.afk.ActivityTracker;
import dev.pritaria.afk.SessionLifecycleListener;
import dev.pritaria.command.PlaytimeCommand;
import dev.pritaria.config.MessageService;
import dev.pritaria.config.PlaytimeSettings;
import dev.pritaria.gui.GuiListener;
import dev.pritaria.gui.LeaderboardGuiService;
import dev.pritaria.hooks.LuckPermsHook;
import dev.pritaria.hooks.PlaceholderApiHook;
import dev.pritaria.hooks.VaultHook;
import dev.pritaria.hooks.WorldGuardHook;
import dev.pritaria.leaderboard.LeaderboardCache;
import dev.pritaria.libs.bstats.bukkit.Metrics;
import dev.pritaria.libs.folialib.FoliaLib;
import dev.pritaria.rewards.DiscordAnnouncer;
import dev.pritaria.rewards.LeaderboardRolloverService;
import dev.pritaria.rewards.RewardCommandDispatcher;
import dev.pritaria.rewards.RewardEngine;
import dev.pritaria.storage.Storage;
import dev.pritaria.storage.StorageFactory;
import dev.pritaria.update.UpdateChecker;
import dev.pritaria.visuals.LiveDisplayService;
import dev.pritaria.visuals.TabListAfkListener;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin entry point. Wires up every core service and registers
 * listeners/commands. The real work lives in the dedicated {@code afk},
 * {@code storage}, {@code config}, and {@code leaderboard} packages.
 */
public final class PritaRiaPlugin extends JavaPlugin {

    /** bStats plugin id. */
    private static final int PLUGIN_ID = 32668;

    /**
     * These fields are assigned in onEnable. Any that come after a failed storage initialisation
     * stay null, which is why onDisable checks each one before use.
     */
    private PlaytimeSettings settings;
    private MessageService messages;
    private Storage storage;
    private FoliaLib foliaLib;
    private AccrualService accrualService;
    private LeaderboardCache leaderboardCache;
    private LeaderboardGuiService leaderboardGuiService;
    private LeaderboardRolloverService leaderboardRolloverService;
    private LiveDisplayService liveDisplayService;

    // Optional soft-dependency hooks; stay null when their plugin isn't installed.
    private LuckPermsHook luckPermsHook;
    private VaultHook vaultHook;

    @Override
    public void onEnable() {
        this.settings = new PlaytimeSettings(this);
        this.messages = new MessageService(this);

        // Storage must exist before anything else is built, because accrual, the leaderboard
        // cache, the GUI service and rollover all take it. On any exception the plugin disables
        // itself and returns, leaving every later field null.
        try {
            this.storage = StorageFactory.create(this, settings);
        } catch (Exception e) {
            getLogger().severe("Failed to initialize storage backend, disabling: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // One FoliaLib instance supplies the scheduler for every timer and per-entity task, so
        // onDisable can cancel all of them with a single call.
        this.foliaLib = new FoliaLib(this);

        this.accrualService = new AccrualService(this, foliaLib, storage, settings, messages);
        // The first tick is delayed by 20 ticks, so the reward listener added below is in place
        // before any accrual event can fire.
        accrualService.start();

        this.leaderboardCache = new LeaderboardCache(storage, settings, foliaLib);
        leaderboardCache.start();
        this.leaderboardGuiService = new LeaderboardGuiService(leaderboardCache, storage, messages, foliaLib);

        // Rewards + Discord announcements are driven by accrual events.
        RewardCommandDispatcher rewardCommandDispatcher = new RewardCommandDispatcher(this, foliaLib);
        DiscordAnnouncer discordAnnouncer = new DiscordAnnouncer(settings, foliaLib, getLogger());
        // RewardEngine receives accrual events through the service's listener list. The same
        // dispatcher and announcer instances are reused by the rollover service built next.
        accrualService.addListener(new RewardEngine(settings, messages, rewardCommandDispatcher, discordAnnouncer));

        this.leaderboardRolloverService =
                new LeaderboardRolloverService(storage, settings, messages, rewardCommandDispatcher, discordAnnouncer, foliaLib,
                        accrualService);
        leaderboardRolloverService.start();

        this.liveDisplayService = new LiveDisplayService(accrualService, settings, messages, foliaLib);
        liveDisplayService.start();

        // Bukkit listeners.
        getServer().getPluginManager().registerEvents(new ActivityTracker(accrualService, settings), this);
        getServer().getPluginManager().registerEvents(new SessionLifecycleListener(accrualService), this);
        getServer().getPluginManager().registerEvents(new GuiListener(leaderboardGuiService), this);
        getServer().getPluginManager().registerEvents(new TabListAfkListener(settings, messages), this);

        PlaytimeCommand command = new PlaytimeCommand(this);
        // getCommand returns null when the command is not declared in the plugin descriptor. In
        // that case the plugin runs on without a command instead of failing.
        PluginCommand pluginCommand = getCommand("playtime");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        }

        // This runs after accrualService exists because the WorldGuard hook installs its region
        // guard into it. Until then, and whenever WorldGuard is absent, the service keeps its
        // no-op guard.
        setupSoftDependencies();

        if (settings.metricsEnabled()) {
            new Metrics(this, PLUGIN_ID);
        }

        // Update check runs async so it never delays startup.
        if (settings.updateCheckerEnabled() && !settings.updateCheckerGithubRepo().isBlank()) {
            final String currentVersion = getDescription().getVersion();
            foliaLib.getScheduler().runAsync(task -> {
                UpdateChecker checker =
                        new UpdateChecker(settings.updateCheckerGithubRepo(), currentVersion, getLogger());
                // A null result means no newer version was reported, so nothing is logged.
                String latest = checker.checkForNewerVersionBlocking();
                if (latest != null) {
                    getLogger().warning("A new version of PritaRia is available: " + latest
                            + " (running " + currentVersion + ")");
                }
            });
        }

        // Handle players already online on reload.
        getServer().getOnlinePlayers().forEach(accrualService::onJoin);

        getLogger().info("PritaRia enabled.");
    }

    @Override
    public void onDisable() {
        // Order matters: stop producers of writes first, then do a final flush, then close the backend.
        if (liveDisplayService != null) {
            liveDisplayService.stop();
        }
        if (leaderboardRolloverService != null) {
            leaderboardRolloverService.stop();
        }
        if (leaderboardCache != null) {
            leaderboardCache.stop();
        }
        // accrualService.stop cancels its timers and synchronously saves every live session's
        // record, so it must run while storage is still open.
        if (accrualService != null) {
            accrualService.stop();
        }
        if (foliaLib != null) {
            // Cancel every remaining FoliaLib task, including repeating ones.
            foliaLib.getScheduler().cancelAllTasks();
        }
        // Storage is closed only after the final flush and after queued FoliaLib tasks are
        // cancelled.
        if (storage != null) {
            storage.close();
        }
        // messages is created before storage, so it is non-null even when storage initialisation
        // failed and the plugin disabled itself early.
        if (messages != null) {
            messages.close();
        }
        getLogger().info("PritaRia disabled.");
    }

    /**
     * Each integration is attempted only when its plugin is loaded. An exception during one of
     * them logs a warning without stopping the others.
     */
    private void setupSoftDependencies() {
        PluginManager pm = getServer().getPluginManager();

        if (pm.getPlugin("LuckPerms") != null) {
            try {
                this.luckPermsHook = new LuckPermsHook(getLogger());
                getLogger().info("Hooked into LuckPerms for reward actions.");
            } catch (Exception e) {
                getLogger().warning("Found LuckPerms but failed to hook into it: " + e.getMessage());
            }
        }

        if (pm.getPlugin("Vault") != null) {
            // tryCreate reports failure by returning null rather than throwing, so this step needs
            // no try block.
            this.vaultHook = VaultHook.tryCreate();
            if (vaultHook != null) {
                getLogger().info("Hooked into Vault for reward payouts.");
            } else {
                getLogger().warning("Vault is installed but no Economy provider is registered yet.");
            }
        }

        // Both the WorldGuard plugin and the worldGuardEnabled setting are required; if either is
        // missing, region rules stay off.
        if (pm.getPlugin("WorldGuard") != null && settings.worldGuardEnabled()) {
            try {
                accrualService.setRegionGuard(new WorldGuardHook(settings));
                getLogger().info("Hooked into WorldGuard for AFK region rules.");
            } catch (Exception e) {
                getLogger().warning("Found WorldGuard but failed to hook into it: " + e.getMessage());
            }
        }

        if (pm.getPlugin("PlaceholderAPI") != null) {
            try {
                // The expansion is given the plugin itself, so it reads state through the
                // accessors below.
                new PlaceholderApiHook(this).register();
                getLogger().info("Registered PlaceholderAPI expansion.");
            } catch (Exception e) {
                getLogger().warning("Found PlaceholderAPI but failed to register expansion: " + e.getMessage());
            }
        }
    }

    // --- Accessors used by hooks/placeholders/commands ---------------------------------------

    public PlaytimeSettings settings() { return settings; }
    public MessageService messages() { return messages; }
    public Storage storage() { return storage; }
    public AccrualService accrualService() { return accrualService; }
    public FoliaLib foliaLib() { return foliaLib; }
    public LeaderboardCache leaderboardCache() { return leaderboardCache; }
    public LeaderboardGuiService leaderboardGuiService() { return leaderboardGuiService; }
    /**
     * This accessor and the next return null when the matching plugin is absent or hooking it
     * failed, so callers must check for null before use.
     */
    public LuckPermsHook luckPermsHook() { return luckPermsHook; }
    public VaultHook vaultHook() { return vaultHook; }
}

package dev.pritaria.afk;

import dev.pritaria.config.MessageService;
import dev.pritaria.config.PlaytimeSettings;
import dev.pritaria.hooks.RegionGuard;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.pritaria.libs.folialib.FoliaLib;
import dev.pritaria.libs.folialib.wrapper.task.WrappedTask;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.Storage;
import dev.pritaria.streaks.LoginStreakService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the per-player session state map and the timing loop that accrues counted
 * playtime and drives AFK detection.
 *
 * Design notes:
 *  - Sessions are keyed by UUID in a ConcurrentHashMap since joins/quits can race
 *    the tick task. Per-player ticking happens on the player's own region thread
 *    (via FoliaLib.runAtEntity) so Bukkit API calls (player.getLocation(), etc.)
 *    stay safe on Folia too.
 *  - Accrual is tracked as fractional seconds via the active multiplier, then
 *    whole seconds are drained into the PlayerTimeRecord — this makes the "2x event"
 *    multiplier behave correctly for non-integer values.
 */
public final class AccrualService {

    private final JavaPlugin plugin;
    private final FoliaLib foliaLib;
    private final Storage storage;
    private final PlaytimeSettings settings;
    private final MessageService messages;
    private final LoginStreakService streakService;

    /**
     * Holds a player only once the async load in onJoin has finished. Until then, ticks and
     * activity for that player are skipped.
     */
    private final Map<UUID, PlayerSession> sessions = new ConcurrentHashMap<>();
    /**
     * An entry is consumed by the next join whether or not it falls inside the merge window.
     */
    private final Map<UUID, QuitMemory> recentQuits = new ConcurrentHashMap<>();

    private final List<AccrualListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * NOOP until a WorldGuard hook is installed from the plugin's soft-dependency setup.
     */
    private volatile RegionGuard regionGuard = RegionGuard.NOOP;

    /**
     * True while accrual is manually paused. Kept in the service rather than
     * {@link PlaytimeSettings} because this is runtime state that is not persisted.
     */
    private volatile boolean paused = false;

    private WrappedTask tickTask;
    private WrappedTask autosaveTask;

    public AccrualService(JavaPlugin plugin, FoliaLib foliaLib, Storage storage,
                          PlaytimeSettings settings, MessageService messages) {
        this.plugin = plugin;
        this.foliaLib = foliaLib;
        this.storage = storage;
        this.settings = settings;
        this.messages = messages;
        this.streakService = new LoginStreakService(settings.streakDayResetHour());
    }

    public void addListener(AccrualListener listener) {
        listeners.add(listener);
    }

    public void setRegionGuard(RegionGuard regionGuard) {
        this.regionGuard = regionGuard;
    }

    public RegionGuard regionGuard() { return regionGuard; }

    /**
     * Globally pauses or resumes the tick loop. While paused, no active or AFK time
     * accrues and AFK detection is suspended; session join/quit handling and streak
     * tracking are unaffected.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Force-sets a player's AFK state on the player's region thread. Does nothing
     * if the player has no live session.
     */
    public void forceSetAfk(Player player, boolean afk) {
        PlayerSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        // The session is looked up on the calling thread; only the state change runs on the
        // player's region thread.
        foliaLib.getScheduler().runAtEntity(player, task -> setAfkState(player, session, afk));
    }

    public void start() {
        // Single global tick, not per-player; per-player work is dispatched to each
        // player's region thread from inside tickAll.
        this.tickTask = foliaLib.getScheduler().runTimer(this::tickAll, 20L, 20L);

        // Seconds are converted to ticks, with a floor of one second. Example: 300 s becomes 6000
        // ticks, while 0 or a negative value becomes 20 ticks.
        int autosaveTicks = Math.max(20, settings.autosaveIntervalSeconds() * 20);
        // Runs async because saveAll blocks on the storage backend.
        this.autosaveTask = foliaLib.getScheduler().runTimerAsync(this::autosaveAll, autosaveTicks, autosaveTicks);
    }

    public void stop() {
        if (tickTask != null) {
            tickTask.cancel();
        }
        if (autosaveTask != null) {
            autosaveTask.cancel();
        }
        // Final flush so graceful shutdowns don't lose the last few seconds.
        for (PlayerSession s : sessions.values()) {
            storage.save(s.record());
        }
    }

    public PlayerSession session(UUID uuid) {
        return sessions.get(uuid);
    }

    public boolean isAfk(UUID uuid) {
        PlayerSession s = sessions.get(uuid);
        return s != null && s.isAfk();
    }

    // --- Session lifecycle (called from listeners) -------------------------------------------

    public void onJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // Captured before the async load, so the streak check, last-seen and merge window all use
        // join time, not load-completion time.
        long now = System.currentTimeMillis();

        foliaLib.getScheduler().runAsync(task -> {
            // Blocking storage load happens off the main/region thread; only the in-map
            // registration + mutable state setup is handed back to the player's thread.
            PlayerTimeRecord record = storage.loadOrCreate(uuid, player.getName());
            record.setUsername(player.getName());

            boolean streakExtended = settings.streaksEnabled() && streakService.onLogin(record, now);
            record.setLastSeenEpochMillis(now);

            foliaLib.getScheduler().runAtEntity(player, entityTask -> {
                // If the player left during the load, no session is registered and onSessionStart
                // never fires.
                if (!player.isOnline()) {
                    return; // Raced a quick disconnect.
                }

                long sessionStart = now;
                QuitMemory previous = recentQuits.remove(uuid);
                // The window is multiplied by 1000L so the product is computed in long. Example:
                // with a 60 s window, a rejoin 45 s after quitting keeps the earlier session
                // start.
                if (previous != null && now - previous.quitAtEpochMillis <= settings.sessionMergeWindowSeconds() * 1000L) {
                    // Merge this reconnect straight into the previous session so refresh-quitting
                    // doesn't fragment one sitting into dozens of sessions.
                    sessionStart = previous.sessionStartEpochMillis;
                }

                // lastActivity starts at now, so a joining player is never immediately idle.
                PlayerSession session = new PlayerSession(record, now, sessionStart);
                sessions.put(uuid, session);
                notifyListeners(l -> l.onSessionStart(player, record, streakExtended));
            });
        });
    }

    public void onQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // Removing first means later ticks and activity calls find no session. Null when the join
        // load never completed.
        PlayerSession session = sessions.remove(uuid);
        if (session == null) {
            return;
        }
        long now = System.currentTimeMillis();
        session.record().setLastSeenEpochMillis(now);
        // The stored start may already be a merged start, so a chain of quick reconnects keeps the
        // first start.
        recentQuits.put(uuid, new QuitMemory(session.sessionStartEpochMillis(), now));

        // Listeners run before the async save, so changes they make to the record are included in
        // it.
        notifyListeners(l -> l.onSessionEnd(player, session.record()));
        // Fire-and-forget final save.
        foliaLib.getScheduler().runAsync(task -> storage.save(session.record()));
    }

    /**
     * Called by ActivityTracker listeners whenever a qualifying input event fires for
     * a player. Deliberately cheap: just a timestamp write and (maybe) an AFK state flip.
     */
    public void recordActivity(Player player, Location locationOverride) {
        PlayerSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return; // Pre-session activity from a join race; harmless to drop.
        }

        // Move events pass the destination; otherwise the player's current location is checked.
        Location loc = locationOverride != null ? locationOverride : player.getLocation();
        if (regionGuard.isNeverActiveRegion(loc)) {
            // Activity inside a never-active region doesn't reset the idle timer.
            return;
        }

        session.setLastActivityEpochMillis(System.currentTimeMillis());
        if (session.isAfk()) {
            setAfkState(player, session, false);
        } else {
            // Reset so a fresh warning can fire if the player goes idle again.
            session.setWarningSent(false);
        }
    }

    // --- Tick loop ---------------------------------------------------------------------------

    private void tickAll() {
        // Paused ticks also skip multiplier expiry handling, so an expired event is cleared on the
        // first tick after resuming.
        if (paused) {
            return; // Paused: don't accrue this second for anyone (see setPaused).
        }

        // Computed once per tick, so all players share one multiplier and the end broadcast
        // happens once.
        final double multiplier = currentMultiplierAndHandleExpiry();
        // Every player is evaluated against this dispatch-time clock, not the moment their entity
        // task actually runs.
        final long now = System.currentTimeMillis();

        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerSession session = sessions.get(player.getUniqueId());
            if (session == null) {
                continue;
            }
            // Per-entity region dispatch: safe to call Bukkit API (location, etc.)
            // directly inside this lambda even under Folia's multi-threaded world model.
            foliaLib.getScheduler().runAtEntity(player, task -> tickPlayer(player, session, now, multiplier));
        }
    }

    private void tickPlayer(Player player, PlayerSession session, long now, double multiplier) {
        // The player may disconnect between dispatch and execution on their region thread.
        if (!player.isOnline()) {
            return;
        }

        Location loc = player.getLocation();

        boolean exempt = player.hasPermission("playtime.afk.bypass")
                || regionGuard.isAfkExemptRegion(loc);
        if (exempt) {
            // Keep them permanently "fresh" so they never even enter the warn/AFK states;
            // this is the mechanism behind the playtime.afk.bypass permission + region exemptions.
            session.setLastActivityEpochMillis(now);
            if (session.isAfk()) {
                setAfkState(player, session, false);
            }
        }

        // Integer division truncates, e.g. 59 900 ms idle counts as 59 s.
        long idleSeconds = (now - session.lastActivityEpochMillis()) / 1000L;

        if (!session.isAfk()) {
            long threshold = settings.afkIdleThresholdSeconds();
            int warnSeconds = settings.afkWarningSecondsBeforeAfk();

            // Example: threshold 300 and warning 30 send the warning at 270 s idle showing "30",
            // then mark AFK at 300 s. A warning of 0 disables it.
            if (idleSeconds >= threshold) {
                setAfkState(player, session, true);
            } else if (warnSeconds > 0 && idleSeconds >= (threshold - warnSeconds) && !session.isWarningSent()) {
                session.setWarningSent(true);
                messages.sendActionBar(player, "afk.warning-actionbar",
                        Placeholder.unparsed("seconds", String.valueOf(threshold - idleSeconds)));
            }
        } else if (settings.afkAutoKickEnabled() && idleSeconds >= settings.afkAutoKickIdleSeconds()) {
            player.kickPlayer(messages.toLegacy(messages.render("afk.kicked")));
            // The kicked player accrues nothing for this tick.
            return; // Session will be cleaned up on quit proper.
        }

        // Re-checked because the block above may have just flipped the state; a player marked AFK
        // this tick gets an AFK second.
        if (!session.isAfk()) {
            // Example: multiplier 1.5 banks 1, 2, 1, 2 … seconds on successive ticks. Multiplier
            // 0.5 banks one second every other tick, and listeners fire only on those ticks.
            session.addFractionalSeconds(multiplier);
            long wholeSeconds = session.drainWholeSeconds();
            if (wholeSeconds > 0) {
                session.record().addActiveSeconds(wholeSeconds);
                notifyListeners(l -> l.onSecondAccrued(player, session.record(), wholeSeconds));
            }
        } else {
            // AFK time is always one second per tick and ignores the multiplier.
            session.record().addAfkSeconds(1L);
        }
    }

    private void setAfkState(Player player, PlayerSession session, boolean afk) {
        // Returns early on no change, so the event, broadcast and listeners fire only on real
        // transitions.
        if (session.isAfk() == afk) {
            return;
        }
        session.setAfk(afk);
        // Cleared in both directions so the next idle stretch can warn again.
        session.setWarningSent(false);
        if (!afk) {
            // Transitioning back to active: count from this moment, not from when they went quiet.
            session.setLastActivityEpochMillis(System.currentTimeMillis());
        }

        // Fired before the broadcast and listeners; its result is not checked, so it cannot veto
        // the change.
        Bukkit.getPluginManager().callEvent(new PlayerAfkStatusChangeEvent(player, afk));

        if (settings.afkBroadcastStatusChanges()) {
            messages.broadcast(afk ? "afk.now-afk" : "afk.no-longer-afk",
                    Placeholder.unparsed("player", player.getName()));
        }

        notifyListeners(l -> l.onAfkStateChanged(player, session.record(), afk));
    }

    private double currentMultiplierAndHandleExpiry() {
        boolean active = settings.eventMultiplierActive();
        // Expiry is detected lazily here, on the first tick at or after the end time. Only an event
        // this tick finds expired is announced; "event stop" announces its own end.
        if (active && System.currentTimeMillis() >= settings.eventMultiplierEndsAtEpochMillis()) {
            settings.clearEventMultiplier();
            active = false;
            messages.broadcast("rewards.event-ended");
        }

        // 1.0 means normal accrual when no event is active.
        return active ? settings.eventMultiplierValue() : 1.0;
    }

    private void autosaveAll() {
        // Saves only players still in the map; players who have quit are saved by onQuit instead.
        storage.saveAll(sessions.values().stream().map(PlayerSession::record).toList());
    }

    /**
     * Each listener is isolated so one throwing does not stop the others or the tick. Only the
     * message is logged, not the stack trace.
     */
    private void notifyListeners(Consumer<AccrualListener> action) {
        for (AccrualListener listener : listeners) {
            try {
                action.accept(listener);
            } catch (Exception e) {
                plugin.getLogger().warning("AccrualListener threw an exception: " + e.getMessage());
            }
        }
    }

    private record QuitMemory(long sessionStartEpochMillis, long quitAtEpochMillis) {}
}

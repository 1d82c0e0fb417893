/*
 * Turns player input events into activity pings for AccrualService.recordActivity, which resets
 * the idle timer. Each handler checks its own trigger setting and filters out inputs that should
 * not count. Moves also pass their destination location. Every handler runs at MONITOR priority.
 * The two damage handlers skip cancelled events, while the rest also count inputs that another
 * plugin cancelled.
 */
package dev.pritaria.afk;

import dev.pritaria.config.PlaytimeSettings;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Listens for the broad set of player inputs (movement, interaction, chat, commands,
 * damage, etc.) that mean the player is actually there. Listeners run on the event's
 * own thread and just call AccrualService.recordActivity(), which is just a timestamp write.
 */
public final class ActivityTracker implements Listener {

    /**
     * Labels are matched after lowercasing and after stripping any namespace prefix, so /PT and
     * /pritaria:playtime are both ignored.
     */
    private static final Set<String> OWN_COMMAND_LABELS = Set.of("playtime", "pt", "pritaria");

    private final AccrualService accrualService;
    private final PlaytimeSettings settings;

    public ActivityTracker(AccrualService accrualService, PlaytimeSettings settings) {
        this.accrualService = accrualService;
        this.settings = settings;
    }

    /**
     * getTo is passed as the location, so the region check in recordActivity uses where the player
     * is moving to. A null destination is dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent event) {
        if (!settings.afkTriggerMovement() || event.getTo() == null) {
            return;
        }
        // Only x, y and z are compared, so turning the head alone does not count. Moving from x
        // 10.0 to 10.3 with the same y and z does count.
        if (settings.afkIgnoreLookOnlyMovement()) {
            Location from = event.getFrom();
            Location to = event.getTo();
            boolean positionChanged = from.getX() != to.getX()
                    || from.getY() != to.getY()
                    || from.getZ() != to.getZ();
            if (!positionChanged) {
                return;
            }
        }
        accrualService.recordActivity(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        if (!settings.afkTriggerBlockInteract()) {
            return;
        }
        accrualService.recordActivity(event.getPlayer(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onHotbarSwitch(PlayerItemHeldEvent event) {
        if (!settings.afkTriggerHotbarSwitch()) {
            return;
        }
        accrualService.recordActivity(event.getPlayer(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!settings.afkTriggerInventoryClick()) {
            return;
        }
        // getWhoClicked returns a HumanEntity, and only Player instances are credited.
        if (event.getWhoClicked() instanceof Player player) {
            accrualService.recordActivity(player, null);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!settings.afkTriggerChat()) {
            return;
        }
        accrualService.recordActivity(event.getPlayer(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!settings.afkTriggerCommands()) {
            return;
        }
        // This plugin's own commands (with or without a namespace prefix) don't count as activity.
        String label = event.getMessage().substring(1).split("\\s+", 2)[0].toLowerCase();
        // Trace: "/PritaRia:Top 10" drops the slash and keeps the first word, "PritaRia:Top".
        // Lowercasing gives "pritaria:top", and stripping the prefix leaves "top". That label is
        // not in the set, so the command counts as activity.
        int colon = label.indexOf(':');
        if (colon >= 0) {
            label = label.substring(colon + 1);
        }
        if (OWN_COMMAND_LABELS.contains(label)) {
            return;
        }
        accrualService.recordActivity(event.getPlayer(), null);
    }

    /**
     * ignoreCancelled is true here, so damage that another plugin cancelled does not mark the
     * victim active.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageTaken(EntityDamageEvent event) {
        if (!settings.afkTriggerDamage()) {
            return;
        }
        if (event.getEntity() instanceof Player player) {
            accrualService.recordActivity(player, null);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageDealt(EntityDamageByEntityEvent event) {
        if (!settings.afkTriggerDamage()) {
            return;
        }
        // Only a player who is the direct damager is credited. When a projectile hits, the damager
        // is the projectile entity, not its shooter.
        if (event.getDamager() instanceof Player player) {
            accrualService.recordActivity(player, null);
        }
    }
}

// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Shares its parent's handler list, as in Bukkit, so EntityDamageEvent handlers see it too. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}

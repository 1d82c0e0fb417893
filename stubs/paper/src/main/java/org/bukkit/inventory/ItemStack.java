// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private Meta meta = new Meta(null, null, null);

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }

    /** A copy, as on Bukkit: changes show only after setItemMeta. */
    public ItemMeta getItemMeta() { return meta.copy(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = ((Meta) itemMeta).copy();
        return true;
    }

    /** Every item's meta here; only heads use the owner. */
    private static final class Meta implements SkullMeta {
        private String displayName;
        private List<String> lore;
        private OfflinePlayer owner;

        private Meta(String displayName, List<String> lore, OfflinePlayer owner) {
            this.displayName = displayName;
            this.lore = lore;
            this.owner = owner;
        }

        Meta copy() { return new Meta(displayName, lore, owner); }

        @Override public boolean hasDisplayName() { return displayName != null; }
        @Override public String getDisplayName() { return displayName; }
        @Override public void setDisplayName(String name) { this.displayName = name; }
        @Override public List<String> getLore() { return lore; }
        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
        @Override public OfflinePlayer getOwningPlayer() { return owner; }
        @Override public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
    }
}

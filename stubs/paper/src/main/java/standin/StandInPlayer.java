// Stand-in for a Paper player: state the console drives, and what the player would see printed.
package standin;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Scoreboard;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private Location location;
    private String listName;
    private Scoreboard scoreboard;
    private Inventory openInventory;
    private int heldSlot;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, Location spawn) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
        this.location = spawn;
        this.listName = name;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    /**
     * This is always true here, while Bukkit gives false for a player on their first join.
     */
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public boolean isOnline() { return online; }
    void setOffline() { online = false; }

    @Override public Location getLocation() { return location.clone(); }
    void setLocation(Location location) { this.location = location; }
    @Override public World getWorld() { return location.getWorld(); }
    int heldSlot() { return heldSlot; }
    void setHeldSlot(int slot) { this.heldSlot = slot; }

    @Override
    public void sendMessage(String message) {
        // The text is stripped and printed on the console rather than sent to a client.
        server.print(name, StandInServer.strip(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return server.isPermissionSet(name, permission);
    }

    @Override
    public void kickPlayer(String message) {
        server.print(name + " kicked", StandInServer.strip(message));
        server.quit(this);
    }

    @Override public String getDisplayName() { return name; }
    @Override public String getPlayerListName() { return listName; }
    @Override public void setPlayerListName(String listName) { this.listName = listName == null ? name : listName; }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    @Override public Inventory getOpenInventory() { return openInventory; }

    /** Prints the title and every filled slot with its name and lore. */
    @Override
    public void openInventory(Inventory inventory) {
        this.openInventory = inventory;
        server.print(name + " opened", StandInServer.strip(((StandInServer.Chest) inventory).title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = meta.getLore() == null ? List.of() : meta.getLore();
                server.print(name + " opened", "slot " + slot + ": " + item.getType() + " "
                        + StandInServer.strip(meta.hasDisplayName() ? meta.getDisplayName() : "")
                        + (lore.isEmpty() ? "" : " | " + StandInServer.strip(String.join(" | ", lore))));
            }
        }
    }
}

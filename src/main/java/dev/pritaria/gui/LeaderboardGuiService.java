/*
 * Builds paged 54-slot chest views of playtime rankings and hall-of-fame entries and opens them
 * for a player. Leaderboards are read synchronously from LeaderboardCache. Hall-of-fame entries
 * are loaded from Storage on an async task, then rendered on the viewer's entity scheduler through
 * FoliaLib. Both paths clamp the requested page, fill slots 0 to 44 with player heads and add
 * navigation items in the bottom row. The page data is recorded on a holder that GuiListener uses
 * for paging. Message keys are rendered through MessageService and converted to legacy strings for
 * the Bukkit title and item APIs.
 */
package dev.pritaria.gui;

import dev.pritaria.config.LeaderboardPeriod;
import dev.pritaria.config.MessageService;
import dev.pritaria.leaderboard.LeaderboardCache;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.pritaria.libs.folialib.FoliaLib;
import dev.pritaria.storage.HallOfFameEntry;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.Storage;
import dev.pritaria.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class LeaderboardGuiService {
    /**
     * Six rows of nine give 54 slots. The first five rows (slots 0 to 44) hold entries, and the
     * bottom row holds navigation, with 45 at the left, 49 in the centre and 53 at the right.
     */
    private static final int ROWS = 6;
    private static final int PAGE_SIZE = 45;
    static final int SLOT_PREV = 45;
    private static final int SLOT_PAGE_INDICATOR = 49;
    static final int SLOT_NEXT = 53;

    private final LeaderboardCache cache;
    private final Storage storage;
    private final MessageService messages;
    private final FoliaLib foliaLib;

    public LeaderboardGuiService(LeaderboardCache cache, Storage storage, MessageService messages, FoliaLib foliaLib) {
        this.cache = cache;
        this.storage = storage;
        this.messages = messages;
        this.foliaLib = foliaLib;
    }

    public void openLeaderboard(Player viewer, LeaderboardPeriod period, int page) {
        // A null period means all-time totals. Integer.MAX_VALUE asks the cache for every entry,
        // so all paging happens here.
        List<PlayerTimeRecord> all = period == null
                ? cache.topTotal(Integer.MAX_VALUE)
                : cache.topByPeriod(period, Integer.MAX_VALUE);
        // For example, 100 records give ceil(100/45) = 3 pages. Zero records still give one page,
        // so an empty board opens showing Page 1 / 1.
        int totalPages = Math.max(1, (int) Math.ceil(all.size() / (double) PAGE_SIZE));
        // A requested page 0 becomes 1, and page 7 of 3 becomes 3.
        int clampedPage = Math.max(1, Math.min(page, totalPages));

        LeaderboardHolder holder = new LeaderboardHolder(period, clampedPage, totalPages);
        String title = messages.toLegacy(messages.render("leaderboard.gui-title"));
        Inventory inventory = Bukkit.createInventory(holder, ROWS * 9, title);
        // Bound here because createInventory needed the holder before the inventory existed.
        holder.setInventory(inventory);

        // Page 2 starts at index 45, so its slots show ranks 46 to 90. Each rank is the list
        // position plus one.
        int startIndex = (clampedPage - 1) * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && startIndex + i < all.size(); i++) {
            PlayerTimeRecord record = all.get(startIndex + i);
            long seconds = period == null ? record.totalActiveSeconds() : periodSeconds(record, period);
            inventory.setItem(i, buildHeadItem(record.uuid(), record.username(), startIndex + i + 1, seconds));
        }

        addNavItems(inventory, clampedPage, totalPages);
        viewer.openInventory(inventory);
    }

    public void openHallOfFame(Player viewer, LeaderboardPeriod period, int page) {
        // Load entries off-thread, then render on the viewer's entity scheduler
        foliaLib.getScheduler().runAsync(task -> {
            // The query is capped at 500 entries, which is at most ceil(500/45) = 12 pages.
            List<HallOfFameEntry> entries = storage.hallOfFame(period, 500);
            foliaLib.getScheduler().runAtEntity(viewer, entityTask -> {
                // The viewer may log out while the query runs; in that case nothing is opened.
                if (!viewer.isOnline()) {
                    return;
                }
                renderHallOfFame(viewer, period, page, entries);
            });
        });
    }

    private void renderHallOfFame(Player viewer, LeaderboardPeriod period, int page, List<HallOfFameEntry> entries) {
        // The page is clamped here rather than in openHallOfFame, because the page count is known
        // only after the entries load.
        int totalPages = Math.max(1, (int) Math.ceil(entries.size() / (double) PAGE_SIZE));
        int clampedPage = Math.max(1, Math.min(page, totalPages));

        HallOfFameHolder holder = new HallOfFameHolder(period, clampedPage, totalPages);
        String title = messages.toLegacy(messages.render("leaderboard.hall-of-fame-title",
                Placeholder.unparsed("period", period.name())));
        Inventory inventory = Bukkit.createInventory(holder, ROWS * 9, title);
        holder.setInventory(inventory);

        int startIndex = (clampedPage - 1) * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && startIndex + i < entries.size(); i++) {
            HallOfFameEntry entry = entries.get(startIndex + i);
            inventory.setItem(i, buildHallOfFameItem(entry));
        }

        addNavItems(inventory, clampedPage, totalPages);
        viewer.openInventory(inventory);
    }

    private long periodSeconds(PlayerTimeRecord record, LeaderboardPeriod period) {
        // No default branch is needed, because the switch expression covers DAILY, WEEKLY and
        // MONTHLY.
        return switch (period) {
            case DAILY -> record.todayActiveSeconds();
            case WEEKLY -> record.weekActiveSeconds();
            case MONTHLY -> record.monthActiveSeconds();
        };
    }

    private ItemStack buildHeadItem(UUID uuid, String username, int rank, long seconds) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(uuid));
        // Ranks 1 to 3 get a rendered medal prefix, and every other rank gets "#" followed by its
        // number.
        String medalKey = switch (rank) {
            case 1 -> "leaderboard.medal-first";
            case 2 -> "leaderboard.medal-second";
            case 3 -> "leaderboard.medal-third";
            default -> null;
        };
        String namePrefix = medalKey != null
                ? messages.toLegacy(messages.render(medalKey)) + " "
                : "#" + rank + " ";
        meta.setDisplayName(namePrefix + username);
        List<String> lore = new ArrayList<>();
        lore.add(messages.toLegacy(messages.render("leaderboard.entry-lore-total",
                Placeholder.unparsed("value", TimeFormatter.format(seconds)))));
        lore.add(messages.toLegacy(messages.render("leaderboard.entry-lore-rank",
                Placeholder.unparsed("value", String.valueOf(rank)))));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildHallOfFameItem(HallOfFameEntry entry) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(entry.uuid()));
        // Uses the rank stored on the entry, not its position in the loaded list.
        meta.setDisplayName("#" + entry.rank() + " " + entry.username() + " (" + entry.periodLabel() + ")");
        List<String> lore = new ArrayList<>();
        lore.add(messages.toLegacy(messages.render("leaderboard.entry-lore-total",
                Placeholder.unparsed("value", TimeFormatter.format(entry.activeSeconds())))));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Arrows appear only when that direction exists, which matches the checks in GuiListener. The
     * page indicator is always shown.
     */
    private void addNavItems(Inventory inventory, int page, int totalPages) {
        if (page > 1) {
            inventory.setItem(SLOT_PREV, navItem(Material.ARROW, "« Previous Page"));
        }
        if (page < totalPages) {
            inventory.setItem(SLOT_NEXT, navItem(Material.ARROW, "Next Page »"));
        }
        inventory.setItem(SLOT_PAGE_INDICATOR,
                navItem(Material.PAPER, "Page " + page + " / " + totalPages));
    }

    private ItemStack navItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }
}

package dev.pritaria.config;

import dev.pritaria.libs.adventure.platform.bukkit.BukkitAudiences;
import dev.pritaria.libs.adventure.text.Component;
import dev.pritaria.libs.adventure.text.minimessage.MiniMessage;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.pritaria.libs.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads all MiniMessage text from messages.yml and provides helpers for players, the console, and broadcasts.
 */
public final class MessageService {

    private final JavaPlugin plugin;
    private final YamlResource resource;
    private final BukkitAudiences audiences;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.resource = new YamlResource(plugin, "messages.yml");
        // Owns the Adventure platform bridge; close() must run on shutdown to release it.
        this.audiences = BukkitAudiences.create(plugin);
    }

    /** Reloads messages.yml. */
    public void reload() {
        resource.load();
    }

    public void close() {
        audiences.close();
    }

    public BukkitAudiences audiences() {
        return audiences;
    }

    public MiniMessage miniMessage() {
        return miniMessage;
    }

    /** Resolves a message template by key; a missing key is logged and rendered as the key itself. */
    public Component render(String key, TagResolver... resolvers) {
        // Reads the currently loaded messages.yml, so edits appear only after reload().
        String raw = resource.config().getString(key);
        // A missing key renders as the key itself instead of failing, so the gap is visible
        // wherever the message appears.
        if (raw == null) {
            plugin.getLogger().warning("Missing message key '" + key + "' in messages.yml");
            return Component.text(key);
        }
        return parse(raw, resolvers);
    }

    /** Parses an arbitrary MiniMessage string and substitutes the global {@code prefix} tag. */
    public Component parse(String raw, TagResolver... resolvers) {
        // The prefix is spliced in as raw text before parsing, so MiniMessage tags inside it are
        // honoured; with no prefix configured the placeholder is simply removed.
        String prefix = resource.config().getString("prefix", "");
        String withPrefix = raw.replace("<prefix>", prefix);
        return miniMessage.deserialize(withPrefix, resolvers);
    }

    public void send(CommandSender sender, String key, TagResolver... resolvers) {
        audiences.sender(sender).sendMessage(render(key, resolvers));
    }

    public void sendActionBar(Player player, String key, TagResolver... resolvers) {
        audiences.player(player).sendActionBar(render(key, resolvers));
    }

    /** Sends an already-built Adventure component as an action bar message. */
    public void sendActionBarRaw(Player player, Component component) {
        audiences.player(player).sendActionBar(component);
    }

    public void broadcast(String key, TagResolver... resolvers) {
        // Reaches every online player and the console.
        audiences.all().sendMessage(render(key, resolvers));
    }

    /** Serializes a component to a legacy section-colored string. */
    public String toLegacy(Component component) {
        // Uses section-sign color codes, for Bukkit APIs that take plain strings.
        return LegacyComponentSerializer.legacySection().serialize(component);
    }
}

/*
 * Grants LuckPerms groups and track promotions to players by UUID. It uses the API fetched once at
 * construction and sends each change through the user manager's modifyUser. The returned future
 * gets an exceptionally handler that logs a warning and swallows the error, so neither method
 * blocks or tells its caller whether the change worked.
 */
package dev.pritaria.hooks;

import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.track.Track;

/**
 * Applies LuckPerms group and track changes asynchronously, logging failures
 * instead of propagating them.
 */
public final class LuckPermsHook {
    private final LuckPerms api;
    private final Logger logger;

    public LuckPermsHook(Logger logger) {
        this.logger = logger;
        // LuckPermsProvider.get() throws while LuckPerms is not loaded, so this hook can be built
        // only after LuckPerms is enabled.
        this.api = LuckPermsProvider.get();
    }

    public void addToGroup(UUID uuid, String group) {
        api.getUserManager().modifyUser(uuid, user -> {
            InheritanceNode node = InheritanceNode.builder(group).build();
            user.data().add(node);
        }).exceptionally(ex -> {
            logger.warning("Failed to add LuckPerms group '" + group + "' to " + uuid + ": " + ex.getMessage());
            return null;
        });
    }

    public void promoteOnTrack(UUID uuid, String trackName) {
        Track track = api.getTrackManager().getTrack(trackName);
        // An unknown track name gives null here, so the promotion is skipped with a warning before
        // any user is loaded or changed.
        if (track == null) {
            logger.warning("Unknown LuckPerms track '" + trackName + "', skipping promotion for " + uuid);
            return;
        }
        api.getUserManager().modifyUser(uuid, user -> track.promote(user, ImmutableContextSet.empty()))
                .exceptionally(ex -> {
                    logger.warning("Failed to promote " + uuid + " on track '" + trackName + "': " + ex.getMessage());
                    return null;
                });
    }
}

// Stand-in LuckPerms plugin: the real LuckPerms API over an in-memory store of users' groups and tracks,
// answering only the calls made of it; "lp createtrack <track> <group>..." and "lp user <name> info" on
// the console.
package standin.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.track.Track;
import net.luckperms.api.track.TrackManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsPlugin extends JavaPlugin implements CommandExecutor {
    private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();
    private final Map<String, List<String>> tracks = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Every method of the empty context set is refused here and throws, unlike the empty set
        // LuckPerms itself returns.
        LuckPerms api = proxy(LuckPerms.class, Map.of(
                "getUserManager", a -> proxy(UserManager.class, Map.of("modifyUser", this::modifyUser)),
                "getTrackManager", a -> proxy(TrackManager.class, Map.of("getTrack", b -> track((String) b[0]))),
                "getNodeBuilderRegistry", a -> proxy(NodeBuilderRegistry.class, Map.of("forInheritance", b -> inheritanceBuilder())),
                "getContextManager", a -> proxy(ContextManager.class, Map.of("getContextSetFactory",
                        b -> proxy(ContextSetFactory.class, Map.of("immutableEmpty", c -> proxy(ImmutableContextSet.class, Map.of())))))));
        registerProvider(api);
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        getCommand("lp").setExecutor(this);
    }

    @Override
    public void onDisable() {
        registerProvider(null);
    }

    /** LuckPermsProvider.register is package-private; the real plugin reaches it by reflection too. */
    private static void registerProvider(LuckPerms api) {
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An implementation of the interface answering the named methods; any other call is refused. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(LuckPermsPlugin.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) {
                return answer.apply(args == null ? new Object[0] : args);
            }
            return switch (method.getName()) {
                case "toString" -> type.getSimpleName() + " (stand-in)";
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == args[0];
                default -> throw new UnsupportedOperationException(method.getName() + " is not in the LuckPerms stand-in");
            };
        });
    }

    private Set<String> groupsOf(UUID uuid) {
        return groups.computeIfAbsent(uuid, k -> new LinkedHashSet<>(List.of("default")));
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<Void> modifyUser(Object[] args) {
        UUID uuid = (UUID) args[0];
        User user = proxy(User.class, Map.of(
                "getUniqueId", a -> uuid,
                "data", a -> proxy(NodeMap.class, Map.of("add", b -> {
                    groupsOf(uuid).add(((InheritanceNode) b[0]).getGroupName());
                    // SUCCESS comes back even when the group was already held, where LuckPerms
                    // reports an already-has failure.
                    return DataMutateResult.SUCCESS;
                }))));
        // The consumer runs at once on the calling thread and the future is already complete,
        // while LuckPerms loads and saves the user asynchronously.
        try {
            ((Consumer<User>) args[1]).accept(user);
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private InheritanceNode.Builder inheritanceBuilder() {
        String[] group = new String[1];
        InheritanceNode.Builder[] builder = new InheritanceNode.Builder[1];
        builder[0] = proxy(InheritanceNode.Builder.class, Map.of(
                "group", a -> {
                    group[0] = ((String) a[0]).toLowerCase();
                    return builder[0];
                },
                "build", a -> proxy(InheritanceNode.class, Map.of(
                        "getGroupName", b -> group[0], "getKey", b -> "group." + group[0], "getValue", b -> true))));
        return builder[0];
    }

    /** Promotion moves the user from their group on the track to the next one, or onto its first group. */
    private Track track(String name) {
        List<String> track = tracks.get(name.toLowerCase());
        if (track == null) {
            return null;
        }
        return proxy(Track.class, Map.of(
                "getName", a -> name.toLowerCase(),
                "getGroups", a -> track,
                "promote", a -> {
                    Set<String> owned = groupsOf(((User) a[0]).getUniqueId());
                    int at = -1;
                    for (int i = 0; i < track.size(); i++) {
                        // With several groups of the track held, the last one is promoted from, a
                        // case LuckPerms refuses as ambiguous.
                        at = owned.contains(track.get(i)) ? i : at;
                    }
                    if (at + 1 < track.size()) {
                        if (at >= 0) {
                            owned.remove(track.get(at));
                        }
                        owned.add(track.get(at + 1));
                    }
                    // Callers get null here, where LuckPerms returns a PromotionResult.
                    return null;
                }));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length >= 3 && args[0].equalsIgnoreCase("createtrack")) {
            List<String> track = new ArrayList<>();
            Arrays.stream(args, 2, args.length).forEach(group -> track.add(group.toLowerCase()));
            tracks.put(args[1].toLowerCase(), track);
            sender.sendMessage("Track " + args[1].toLowerCase() + " created: " + String.join(" > ", track));
        } else if (args.length == 3 && args[0].equalsIgnoreCase("user") && args[2].equalsIgnoreCase("info")) {
            UUID uuid = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
            sender.sendMessage(args[1] + "'s groups: " + String.join(", ", groupsOf(uuid)));
        } else {
            sender.sendMessage("Usage: lp createtrack <track> <group>... | lp user <name> info");
        }
        return true;
    }
}

// Stand-in for the Paper server (no registry here serves it): loads the plugins in plugins/, ticks, and
// lets a person drive players from console lines. It does the host's part and no more.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Holds the host state that plugins reach through Bukkit: the scheduler, the plugin manager,
 * online players keyed by lower-case name, per-player permission overrides, a command map, one
 * provider per service and in-memory scoreboards. The constructor sends all logging through print,
 * so log records and console output land in transcript in the order they happen. A console line
 * either acts for an online player, firing the matching event through the plugin manager and
 * applying its effect unless cancelled, or goes to dispatchCommand as the console. players.yml
 * records each name that joins, for getOfflinePlayer.
 */
public final class StandInServer implements Server {
    private static final Logger LOGGER = Logger.getLogger("");

    private final Path runDir;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final Map<String, StandInPlayer> online = new java.util.concurrent.ConcurrentSkipListMap<>();
    private final Map<String, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final YamlConfiguration knownPlayers;
    private final List<Line> transcript = new CopyOnWriteArrayList<>();
    private final World world = () -> "world";
    private final Board mainBoard = new Board();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print("console", strip(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isPermissionSet(String permission) { return true; }
    };
    private volatile boolean running = true;
    /** The thread that creates the server also loads, ticks and stops it: Paper's main thread. */
    private final Thread primaryThread = Thread.currentThread();

    /** Manual servers tick only when tick() is called, running every task on the calling thread. */
    public StandInServer(Path runDir, boolean manual) {
        this.runDir = runDir;
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        Handler handler = new ConsoleHandler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("log", getFormatter().format(record).stripTrailing());
                }
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String name = r.getLoggerName() == null || r.getLoggerName().isEmpty() || r.getLoggerName().contains(".") ? "" : "[" + r.getLoggerName() + "] ";
                String thrown = r.getThrown() == null ? "" : "\n" + r.getThrown();
                return "[" + r.getLevel() + "] " + name + formatMessage(r) + thrown;
            }
        });
        root.addHandler(handler);
        this.scheduler = new StandInScheduler(manual, LOGGER);
        this.pluginManager = new StandInPluginManager(this, LOGGER);
        this.knownPlayers = YamlConfiguration.loadConfiguration(runDir.resolve("players.yml").toFile());
        Bukkit.setServer(this);
    }

    /** Starts in the current folder, loads plugins/ and reads console lines until stop or end of input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("."), false);
        server.pluginsFolder().mkdirs();
        server.pluginManager.loadJars(server.pluginsFolder());
        server.enablePlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // End of input stops the server like "stop".
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (server.running) {
            server.tick();
            // One console line every five ticks, so lines piped in at once still leave the plugins'
            // async work (such as loading a joining player) time to finish, as a person typing would.
            String line = server.scheduler.currentTick() % 5 == 0 ? lines.poll() : null;
            if (line != null) {
                server.console(line);
            }
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the named plugins from the plugin.yml files that the class loader sees (the test class path). */
    public void loadFromClassPath(ClassLoader loader, Collection<String> names) throws IOException {
        for (URL url : java.util.Collections.list(loader.getResources("plugin.yml"))) {
            try (InputStream in = url.openStream()) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                if (names.contains(description.getName())) {
                    pluginManager.load(description, loader);
                }
            }
        }
    }

    public void enablePlugins() {
        pluginManager.enableAll();
        LOGGER.info("Done! For help, type \"help\"");
    }

    public void tick() {
        scheduler.tick();
    }

    /** One printed line: who it went to (a player's name, "Name kicked" and the like, console or log). */
    public record Line(String who, String text) {
        @Override
        public String toString() {
            return who.equals("console") || who.equals("log") ? text : "[" + who + "] " + text;
        }
    }

    /** Every line printed so far. */
    public List<Line> transcript() {
        return transcript;
    }

    /** Disables the plugins (their final save runs) while players are still online, as Paper does. */
    public void stop() {
        running = false;
        pluginManager.disableAll();
        online.values().forEach(StandInPlayer::setOffline);
        online.clear();
        scheduler.shutdown();
        LOGGER.info("Server stopped");
    }

    void print(String who, String text) {
        Line line = new Line(who, text);
        transcript.add(line);
        System.out.println(line);
    }

    static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    File pluginsFolder() {
        return runDir.resolve("plugins").toFile();
    }

    void registerCommand(PluginCommand command) {
        commands.putIfAbsent(command.getName().toLowerCase(), command);
        command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
    }

    // --- Console -----------------------------------------------------------------------------

    /** Runs one console line: a player action of the stand-in, or else a console command. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) {
            return;
        }
        try {
            switch (w[0].toLowerCase()) {
                case "stop" -> running = false;
                case "join" -> join(w[1]);
                case "list" -> print("console", "There are " + online.size() + " players online: " + String.join(", ",
                        online.values().stream().map(p -> p.getName() + " (" + strip(p.getPlayerListName()) + ")").toList()));
                case "perm" -> permissions.computeIfAbsent(w[1].toLowerCase(), k -> new ConcurrentHashMap<>())
                        .put(w[2].replaceFirst("^-", ""), !w[2].startsWith("-"));
                case "complete" -> {
                    CommandSender sender = w[1].equalsIgnoreCase("console") ? console : player(w[1]);
                    print("console", "[complete] " + String.join(", ", complete(sender, line.stripLeading().split("\\s+", 3)[2])));
                }
                case "sidebar" -> printSidebar(player(w[1]));
                default -> {
                    if (!playerAction(w, line)) {
                        dispatchCommand(console, line.trim());
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("console", "Bad arguments for '" + w[0] + "': " + e.getMessage());
        } catch (IllegalArgumentException e) {
            print("console", e.getMessage());
        }
    }

    private boolean playerAction(String[] w, String line) {
        switch (w[0].toLowerCase()) {
            case "quit" -> quit(player(w[1]));
            case "as" -> {
                StandInPlayer player = player(w[1]);
                String text = line.trim().split("\\s+", 3)[2];
                if (text.startsWith("/")) {
                    PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, text));
                    if (!event.isCancelled()) {
                        dispatchCommand(player, event.getMessage().substring(1));
                    }
                } else {
                    // Paper fires chat off the main thread; the console waits, so lines stay in order.
                    AsyncPlayerChatEvent event = CompletableFuture.supplyAsync(
                            () -> call(new AsyncPlayerChatEvent(player, text))).join();
                    if (!event.isCancelled()) {
                        String chat = "<" + player.getName() + "> " + event.getMessage();
                        online.values().forEach(p -> p.sendMessage(chat));
                        print("console", chat);
                    }
                }
            }
            case "move", "look" -> {
                StandInPlayer player = player(w[1]);
                Location from = player.getLocation();
                Location to = w[0].equalsIgnoreCase("look")
                        ? new Location(world, from.getX(), from.getY(), from.getZ(), from.getYaw() + 15f, from.getPitch())
                        : new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                                from.getYaw(), from.getPitch());
                if (!call(new PlayerMoveEvent(player, from, to)).isCancelled()) {
                    player.setLocation(to);
                }
            }
            case "interact" -> call(new PlayerInteractEvent(player(w[1])));
            case "hotbar" -> {
                StandInPlayer player = player(w[1]);
                int slot = Integer.parseInt(w[2]);
                if (!call(new PlayerItemHeldEvent(player, player.heldSlot(), slot)).isCancelled()) {
                    player.setHeldSlot(slot);
                }
            }
            case "damage" -> call(w.length > 2 ? new EntityDamageByEntityEvent(player(w[2]), player(w[1]))
                    : new EntityDamageEvent(player(w[1])));
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
            default -> {
                return false;
            }
        }
        return true;
    }

    private <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(String name) {
        if (online.containsKey(name.toLowerCase())) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(this, name, new Location(world, 0.5, 64, 0.5));
        knownPlayers.set(name.toLowerCase(), player.getUniqueId() + " " + name);
        try {
            knownPlayers.save(runDir.resolve("players.yml").toFile());
        } catch (IOException e) {
            LOGGER.warning("Could not save players.yml: " + e.getMessage());
        }
        online.put(name.toLowerCase(), player);
        print("console", name + " joined the game");
        call(new PlayerJoinEvent(player));
    }

    void quit(StandInPlayer player) {
        call(new PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase());
        player.setOffline();
        print("console", player.getName() + " left the game");
    }

    /** A click that no listener cancels takes the item out of the slot, as a real pick-up would. */
    private void click(StandInPlayer player, int rawSlot) {
        Inventory open = player.getOpenInventory();
        if (open == null) {
            throw new IllegalArgumentException(player.getName() + " has no inventory open");
        }
        InventoryClickEvent event = call(new InventoryClickEvent(player, open, rawSlot));
        if (!event.isCancelled() && rawSlot < open.getSize() && open.getItem(rawSlot) != null) {
            open.setItem(rawSlot, null);
            print(player.getName() + " took", "slot " + rawSlot);
        }
    }

    private List<String> complete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        Command command = commands.get(parts[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void printSidebar(StandInPlayer player) {
        Objective objective = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            print(player.getName() + " sidebar", "(none)");
            return;
        }
        print(player.getName() + " sidebar", strip(objective.getDisplayName()));
        ((Board) player.getScoreboard()).scores.getOrDefault(objective.getName(), Map.of()).entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> print(player.getName() + " sidebar", strip(e.getKey()) + " = " + e.getValue()));
    }

    // --- Permissions -------------------------------------------------------------------------

    boolean isPermissionSet(String player, String permission) {
        return permissions.getOrDefault(player.toLowerCase(), Map.of()).containsKey(permission);
    }

    /** A grant or denial from "perm" wins; otherwise the plugin.yml default, for a player who is not op. */
    boolean hasPermission(String player, String permission) {
        Boolean set = permissions.getOrDefault(player.toLowerCase(), Map.of()).get(permission);
        if (set != null) {
            return set;
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            Map<String, Object> attributes = plugin.getDescription().getPermissions().get(permission);
            if (attributes != null) {
                String def = String.valueOf(attributes.getOrDefault("default", "op")).toLowerCase();
                return def.equals("true") || def.equals("not op") || def.equals("!op");
            }
        }
        return false;
    }

    // --- Server ------------------------------------------------------------------------------

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Logger getLogger() { return LOGGER; }
    @Override public org.bukkit.plugin.PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * This is a snapshot, unlike Bukkit's live unmodifiable view, so players who join or quit
     * after the call do not show in it.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Who has joined before is kept in players.yml in the run folder, across restarts. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = online.get(name.toLowerCase());
        if (player != null) {
            return player;
        }
        String known = knownPlayers.getString(name.toLowerCase());
        return known != null ? new Offline(UUID.fromString(known.split(" ")[0]), known.split(" ")[1], true)
                : new Offline(offlineUuid(name), name, false);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        for (String key : knownPlayers.getKeys(false)) {
            String[] known = knownPlayers.getString(key).split(" ");
            if (known[0].equals(id.toString())) {
                return new Offline(id, known[1], true);
            }
        }
        return new Offline(id, null, false);
    }

    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").trim().split("\\s+");
        String label = parts[0].toLowerCase();
        Command command = commands.get(label.substring(label.indexOf(':') + 1));
        if (command == null && label.equals("say") && parts.length > 1) {
            // The one vanilla command here, which reward examples use.
            String said = "[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + line.trim().split("\\s+", 2)[1];
            online.values().forEach(p -> p.sendMessage(said));
            print("console", said);
            return true;
        }
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // Unlike Bukkit, whose dispatchCommand wraps an exception from a command in a
        // CommandException and throws it, this stub logs a RuntimeException and returns false.
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Unhandled exception executing command '" + line + "'", e);
            return false;
        }
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // Any size is accepted here, while Bukkit rejects a chest size that is not a multiple of 9
        // from 9 to 54 with an IllegalArgumentException.
        return new Chest(holder, new ItemStack[size], title);
    }

    /** A chest inventory with its title, which Paper keeps on the view. */
    record Chest(InventoryHolder getHolder, ItemStack[] items, String title) implements Inventory {
        @Override public int getSize() { return items.length; }
        @Override public ItemStack getItem(int slot) { return items[slot]; }
        @Override public void setItem(int slot, ItemStack item) { items[slot] = item; }
    }

    @Override
    public ServicesManager getServicesManager() {
        return new ServicesManager() {
            @Override
            public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
                // Only one provider is kept per service: a later one of equal or higher priority
                // replaces it. Bukkit keeps every registration and returns the highest-priority
                // one, the earliest on a tie.
                RegisteredServiceProvider<?> old = services.get(service);
                if (old == null || old.getPriority().compareTo(priority) <= 0) {
                    services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
                RegisteredServiceProvider<T> found = (RegisteredServiceProvider<T>) services.get(service);
                return found == null || !found.getPlugin().isEnabled() ? null : found;
            }
        };
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return new ScoreboardManager() {
            @Override public Scoreboard getMainScoreboard() { return mainBoard; }
            @Override public Scoreboard getNewScoreboard() { return new Board(); }
        };
    }

    /** Objectives with their display slot and scores, kept as real state. */
    static final class Board implements Scoreboard {
        private final Map<String, Objective> objectives = new LinkedHashMap<>();
        private final Map<String, Map<String, Integer>> scores = new ConcurrentHashMap<>();
        private final Map<DisplaySlot, String> slots = new ConcurrentHashMap<>();

        @Override public Objective getObjective(String name) { return objectives.get(name); }
        @Override public Objective getObjective(DisplaySlot slot) { return slots.containsKey(slot) ? objectives.get(slots.get(slot)) : null; }

        @Override
        public Set<String> getEntries() {
            Set<String> entries = new LinkedHashSet<>();
            scores.values().forEach(m -> entries.addAll(m.keySet()));
            return entries;
        }

        @Override
        public void resetScores(String entry) {
            scores.values().forEach(m -> m.remove(entry));
        }

        @Override
        public Objective registerNewObjective(String name, String criteria, String displayName) {
            if (objectives.containsKey(name)) {
                throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            }
            Map<String, Integer> own = scores.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
            Objective objective = new Objective() {
                @Override public String getName() { return name; }
                @Override public String getDisplayName() { return displayName; }
                // The objective is only added to the new slot, so it can show in several slots at
                // once, and a null slot throws from ConcurrentHashMap. Bukkit first clears every
                // slot that showed this objective, and treats null as clearing it.
                @Override public void setDisplaySlot(DisplaySlot slot) { slots.put(slot, name); }

                @Override
                public DisplaySlot getDisplaySlot() {
                    return slots.entrySet().stream().filter(e -> e.getValue().equals(name)).map(Map.Entry::getKey)
                            .findFirst().orElse(null);
                }

                @Override
                public org.bukkit.scoreboard.Score getScore(String entry) {
                    return new org.bukkit.scoreboard.Score() {
                        @Override public String getEntry() { return entry; }
                        @Override public int getScore() { return own.getOrDefault(entry, 0); }
                        @Override public void setScore(int score) { own.put(entry, score); }
                    };
                }
            };
            objectives.put(name, objective);
            return objective;
        }
    }
}

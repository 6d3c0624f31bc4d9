// Stand-in for the Paper server: loads the plug-in from its plugin.yml, runs its lifecycle, commands,
// events and scheduler, and keeps one flat world with its players. Ticks advance only when asked.
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    public static final String DEFAULT_VERSION = "1.21.4";

    private final String version;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInConsole console = new StandInConsole(this);
    private final StandInWorld world;
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Throwable> errors = new ArrayList<>();
    private Consumer<String> out = System.out::println;
    private JavaPlugin plugin;
    private int currentTick;
    private int nextEntityId = 1;

    public StandInServer(String version) {
        this.version = version;
        this.world = new StandInWorld(this, "world");
    }

    /** Where the lines about chat and world changes go; System.out unless set. */
    public void setOutput(Consumer<String> out) {
        this.out = out;
    }

    void print(String line) {
        out.accept(line);
    }

    /** Logs an exception a plug-in threw, as a server does, and keeps it for whoever checks. */
    void error(String what, Throwable t) {
        errors.add(t);
        System.err.println("[Server] " + what);
        t.printStackTrace();
    }

    public List<Throwable> getErrors() {
        return errors;
    }

    /** Loads the plug-in named by plugin.yml on the class path, then calls onLoad and onEnable. */
    public void start() {
        Bukkit.setServer(this);
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            yml = new Yaml().load(in);
            plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-in", e);
        }
        String name = (String) yml.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> c : section(yml, "commands").entrySet()) {
            Map<String, Object> spec = c.getValue() == null ? Map.of() : c.getValue();
            Object aliases = spec.getOrDefault("aliases", List.of());
            List<String> aliasList = new ArrayList<>();
            for (Object a : aliases instanceof List<?> l ? l : List.of(aliases)) aliasList.add(a.toString());
            PluginCommand cmd = new PluginCommand((String) spec.getOrDefault("usage", "/<command>"));
            own.put(c.getKey().toLowerCase(Locale.ROOT), cmd);
            commands.put(c.getKey().toLowerCase(Locale.ROOT), cmd);
            for (String alias : aliasList) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), cmd);
        }
        for (Map.Entry<String, Map<String, Object>> p : section(yml, "permissions").entrySet()) {
            Object def = p.getValue() == null ? null : p.getValue().get("default");
            if (def != null) permissionDefaults.put(p.getKey(), def.toString().toLowerCase(Locale.ROOT));
        }
        plugin.init(name, this, logger(name), own);
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        plugin.setEnabled(true);
        plugin.onEnable();
        loadEntities(world.getEntities());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> yml, String key) {
        Object s = yml.get(key);
        return s == null ? Map.of() : (Map<String, Map<String, Object>>) s;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ";
                print("[" + name + "] " + level + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Calls onDisable, then drops the plug-in's tasks and listeners. */
    public void stop() {
        if (plugin == null || !plugin.isEnabled()) return;
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            error("Error occurred while disabling " + plugin.getName(), t);
        }
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterListeners(plugin);
    }

    /** Calls EntitiesLoadEvent for the entities given, chunk by chunk, as loading them from disk does. */
    public void loadEntities(Collection<? extends Entity> entities) {
        Map<List<Integer>, List<Entity>> byChunk = new LinkedHashMap<>();
        for (Entity e : entities) {
            if (e instanceof StandInPlayer) continue;
            byChunk.computeIfAbsent(List.of(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4),
                    k -> new ArrayList<>()).add(e);
        }
        for (Map.Entry<List<Integer>, List<Entity>> c : byChunk.entrySet()) {
            pluginManager.callEvent(new EntitiesLoadEvent(c.getValue()));
        }
    }

    /** A player joins at the world's spawn. */
    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, world, name);
        online.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), name);
        world.add(player);
        print(name + " joined the game");
        return player;
    }

    void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        // A player who leaves gets off what they ride, and what rides them gets off.
        player.leaveVehicle();
        for (Entity passenger : player.getPassengers()) player.removePassenger(passenger);
        online.remove(player.getUniqueId());
        world.forget(player);
        print(player.getName() + " left the game");
    }

    /** Advances the server the given number of ticks: due tasks first, then the entities. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            scheduler.heartbeat(currentTick);
            world.tickEntities();
        }
    }

    /** Runs a command line (with or without its slash) as the sender; false if it was refused. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand cmd = commands.get(label.toLowerCase(Locale.ROOT));
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        boolean ok;
        // A throwing executor is logged here, reported to the sender and gives false; on Paper,
        // dispatchCommand passes the failure on as a CommandException instead.
        try {
            ok = cmd.execute(sender, label, args);
        } catch (Throwable t) {
            error("Unhandled exception executing command '" + label + "' in plugin " + plugin.getName(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
        if (!ok && !cmd.getUsage().isEmpty()) sender.sendMessage(cmd.getUsage().replace("<command>", label));
        // This stub returns the executor's own result; Paper returns true once a known command has
        // run, even when its executor returned false and the usage was sent.
        return ok;
    }

    /** What pressing tab after the line offers; a line ending in a space completes a new argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" +", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (cmd == null || parts.length < 2) return List.of();
        return cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A permission's default from plugin.yml; one that is not declared is for operators only. */
    boolean permissionDefault(String permission, boolean op) {
        String def = permissionDefaults.getOrDefault(permission, "op");
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit also accepts spellings such as "!op" for not-op, and here they fall to the
            // operator-only case, as does any unknown value, which Bukkit rejects when it loads
            // plugin.yml.
            case "not op", "notop" -> !op;
            default -> op;
        };
    }

    static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    static String plain(String legacy) {
        return legacy.replaceAll("§.", "");
    }

    int nextEntityId() {
        return nextEntityId++;
    }

    public StandInWorld getWorld() {
        return world;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // This stub returns a snapshot, so players who join or quit later do not show in it; Paper
        // returns a live unmodifiable view of the online list.
        return List.copyOf(online.values());
    }

    /** The online player of that name, else the first whose name starts with it. */
    @Override
    public StandInPlayer getPlayer(String name) {
        for (StandInPlayer p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        // Among prefix matches, Paper picks the name closest in length to the one asked for; this
        // stub takes the first match in join order, so with "Al" asked and "Alexander" joined
        // before "Alex", it returns "Alexander".
        for (StandInPlayer p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        }
        return null;
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = online.get(id);
        if (player != null) return player;
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public World getWorld(UUID id) {
        return world.getUID().equals(id) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return StandInBlockData.of(material);
    }

    @Override
    public String getMinecraftVersion() {
        return version;
    }

    @Override
    public int getCurrentTick() {
        return currentTick;
    }
}

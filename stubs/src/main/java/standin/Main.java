// Stand-in for the Paper server: the start. It does the host's part only: it starts the stand-in
// server with one player (Steve, an operator) online, loads the plug-in through its plugin.yml, and
// reads the player's actions, one a line, from standard input. Type "help" for the list.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

/**
 * On a Paper server each line typed into the console runs as a console command; here each line is
 * a player action, done as Steve unless it begins with as, and a command from the console needs
 * the console prefix.
 */
public final class Main {
    static final String HELP = """
            Actions (as Steve, or as another player with: as <name> <action>):
              /<command> [args]        run a command as the player
              console <command> [args] run a command from the console
              right | left             right or left click, at the block in reach or in the air
              sneak on|off, sprint on|off, slot <0-8>, swap, drop
              click <slot> [key <0-8>] click a slot of the inventory (with a number key)
              drag <slot> [slot...]    drag the cursor's stack over slots
              attack <id>, use <id>    hit or right-click an entity (use on a pet dragon rides it)
              look <yaw> <pitch>, lookat <id|name>, tp <x> <y> <z>
              summon <zombie|pig|wolf|ender_dragon> [distance]  a mob ahead, and look at it
              wear <material>          put on a piece of armour
              fall <blocks>            go up that high and fall until landing
              death, quit, join <name>
              tick [n]                 advance n ticks (1 if left out)
              reload                   reload the chunk the player is in
              entities, inventory, help, stop
            """;

    private final StandInServer server;

    private Main(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(StandInServer.DEFAULT_VERSION);
        server.start();
        // A Paper server starts with nobody online; this one joins Steve at once and makes him an
        // operator, so there is a player from the first action on.
        server.join("Steve").setOp(true);
        System.out.println("Stand-in server started; type help for the actions.");
        Main main = new Main(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("stop")) break;
            try {
                main.run(server.getPlayer("Steve"), line);
            } catch (RuntimeException e) {
                System.out.println("Cannot do that: " + e.getMessage());
            }
        }
        server.stop();
        System.out.println("Server stopped.");
    }

    private void run(StandInPlayer player, String line) {
        String[] w = line.split(" +");
        if (line.startsWith("/")) {
            server.dispatchCommand(player, line);
            return;
        }
        if (player == null && !w[0].equals("as") && !w[0].equals("join") && !w[0].equals("console")) {
            throw new IllegalStateException("Steve is not online; use join or as");
        }
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "as" -> run(server.getPlayer(w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
            case "console" -> server.dispatchCommand(server.getConsoleSender(),
                    String.join(" ", Arrays.copyOfRange(w, 1, w.length)));
            case "right" -> player.rightClick();
            case "left" -> player.leftClick();
            case "sneak" -> player.sneak(w[1].equals("on"));
            case "sprint" -> player.sprint(w[1].equals("on"));
            case "slot" -> player.selectSlot(Integer.parseInt(w[1]));
            case "swap" -> player.swapHands();
            case "drop" -> player.dropHeld();
            case "click" -> player.clickSlot(Integer.parseInt(w[1]),
                    w.length > 3 ? ClickType.NUMBER_KEY : ClickType.LEFT, w.length > 3 ? Integer.parseInt(w[3]) : -1);
            case "drag" -> {
                Set<Integer> slots = new LinkedHashSet<>();
                for (int i = 1; i < w.length; i++) slots.add(Integer.parseInt(w[i]));
                player.drag(slots);
            }
            case "attack" -> player.attack(entity(w[1]));
            case "use" -> player.interact(entity(w[1]));
            case "look" -> player.look(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
            case "lookat" -> player.lookAt(entity(w[1]).getLocation().add(0, 0.1, 0));
            case "tp" -> player.teleport(new Location(player.getWorld(), Double.parseDouble(w[1]),
                    Double.parseDouble(w[2]), Double.parseDouble(w[3]), player.getLocation().getYaw(),
                    player.getLocation().getPitch()));
            case "summon" -> summon(player, EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)),
                    w.length > 2 ? Double.parseDouble(w[2]) : 6);
            case "wear" -> wear(player, Material.valueOf(w[1].toUpperCase(Locale.ROOT)));
            case "fall" -> fall(player, Double.parseDouble(w[1]));
            case "death" -> player.setHealth(0);
            case "quit" -> player.quit();
            case "join" -> server.join(w[1]);
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "reload" -> server.loadEntities(Arrays.asList(player.getLocation().getChunk().getEntities()));
            case "entities" -> entities();
            case "inventory" -> inventory(player);
            case "help" -> System.out.print(HELP);
            default -> System.out.println("Unknown action; type help for the list.");
        }
    }

    private Entity entity(String idOrName) {
        Entity e = idOrName.matches("#?\\d+") ? server.getWorld().getEntity(Integer.parseInt(idOrName.replace("#", "")))
                : server.getPlayer(idOrName);
        if (e == null) throw new IllegalArgumentException("no entity " + idOrName);
        return e;
    }

    /** Spawns the mob on the ground the given distance ahead, and turns the player to its feet. */
    private void summon(StandInPlayer player, EntityType type, double distance) {
        Vector ahead = player.getLocation().getDirection().setY(0);
        if (ahead.lengthSquared() < 1e-6) ahead = new Vector(0, 0, 1);
        Location at = player.getLocation().add(ahead.normalize().multiply(distance));
        at.setY(StandInWorld.GROUND_TOP + 1);
        Entity mob = player.getWorld().spawnEntity(at, type);
        player.lookAt(mob.getLocation().add(0, 0.1, 0));
    }

    private void wear(StandInPlayer player, Material piece) {
        String n = piece.name();
        int slot = n.endsWith("_BOOTS") ? 36 : n.endsWith("_LEGGINGS") ? 37 : n.endsWith("_CHESTPLATE") ? 38 : 39;
        player.getInventory().setItem(slot, new ItemStack(piece));
    }

    /** Lifts the player and lets the server run until they are on the ground again. */
    private void fall(StandInPlayer player, double blocks) {
        player.teleport(player.getLocation().add(0, blocks, 0));
        for (int i = 0; i < 200 && !player.isOnGround(); i++) server.tick(1);
    }

    private void entities() {
        for (Entity e : server.getWorld().getEntities()) {
            StringBuilder s = new StringBuilder(e + " at " + e.getLocation());
            if (e instanceof LivingEntity le) {
                s.append(String.format(" health %.1f/%.1f", le.getHealth(),
                        le.getAttribute(Attribute.MAX_HEALTH).getValue()));
                for (PotionEffect p : le.getActivePotionEffects()) {
                    s.append(' ').append(StandInWorld.key(p.getType())).append(' ').append(p.getAmplifier() + 1)
                            .append(" (").append(p.getDuration()).append(")");
                }
            }
            if (!e.getPassengers().isEmpty()) s.append(" carrying ").append(e.getPassengers());
            System.out.println(s);
        }
    }

    private void inventory(StandInPlayer player) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null) continue;
            var meta = contents[i].getItemMeta();
            String name = meta != null && meta.displayName() != null ? " \"" + StandInServer.plain(meta.displayName()) + "\"" : "";
            System.out.println((i == player.getInventory().getHeldItemSlot() ? "* " : "  ") + i + ": " + contents[i] + name);
        }
        if (player.getCursor() != null) System.out.println("  cursor: " + player.getCursor());
    }
}

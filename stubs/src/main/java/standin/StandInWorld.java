// Stand-in for the Paper server: a flat world (dirt up to y 63, air above) with its entities.
// Explosions, lightning and ray traces work on it; particles are only counted, sounds and effects ignored.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandInWorld implements World {
    public static final int GROUND_TOP = 63;
    /** Entities further than this from the spawn and from every player leave the loaded area. */
    static final double LOADED_RADIUS = 512;

    private record Pos(int x, int y, int z) {
    }

    private static final StandInBlockData DIRT = StandInBlockData.of(Material.DIRT);
    private static final StandInBlockData AIR = StandInBlockData.of(Material.AIR);

    private final StandInServer server;
    private final String name;
    /**
     * A new random id is made for each instance here, while a server world keeps its id in its
     * saved data across restarts.
     */
    private final UUID uid = UUID.randomUUID();
    private final Map<Pos, StandInBlockData> changed = new HashMap<>();
    private final List<StandInEntity> entities = new ArrayList<>();
    private final Random random = new Random();
    private int particles;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    StandInServer server() {
        return server;
    }

    Random random() {
        return random;
    }

    public Location getSpawnLocation() {
        // The spawn is fixed here, whereas a server world reads it from its level data.
        return new Location(this, 0.5, GROUND_TOP + 1, 0.5);
    }

    // ---------- blocks ----------

    StandInBlockData dataAt(int x, int y, int z) {
        StandInBlockData data = changed.get(new Pos(x, y, z));
        if (data != null) return data;
        return y <= GROUND_TOP && y >= getMinHeight() ? DIRT : AIR;
    }

    Material typeAt(int x, int y, int z) {
        return dataAt(x, y, z).getMaterial();
    }

    void setData(int x, int y, int z, StandInBlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        Material old = typeAt(x, y, z);
        changed.put(new Pos(x, y, z), data);
        if (old != data.getMaterial()) {
            server.print("block (" + x + ", " + y + ", " + z + ") " + key(old) + " -> " + key(data.getMaterial()));
        }
    }

    static String key(Enum<?> e) {
        return e.name().toLowerCase();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public int getMinHeight() {
        // The height limits are fixed in this stub, while a server world takes them from its
        // dimension type.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getHighestBlockAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!typeAt(x, y, z).isAir()) return getBlockAt(x, y, z);
        }
        return getBlockAt(x, getMinHeight(), z);
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return new StandInChunk(this, location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Every chunk counts as loaded in this stub, whereas Paper reports only chunks actually
        // held in memory.
        return true;
    }

    // ---------- entities ----------

    /** Whether the point is in the loaded area: near the spawn or near a player, as chunks load around players. */
    private static boolean isLoaded(Location at, List<Player> players) {
        if (Math.abs(at.getX()) + Math.abs(at.getZ()) <= LOADED_RADIUS) return true;
        for (Player p : players) {
            if (Math.abs(at.getX() - p.getLocation().getX()) + Math.abs(at.getZ() - p.getLocation().getZ()) <= LOADED_RADIUS) {
                return true;
            }
        }
        return false;
    }

    void add(StandInEntity entity) {
        entities.add(entity);
    }

    void forget(StandInEntity entity) {
        entities.remove(entity);
    }

    /**
     * Ticks every loaded entity. One that is then outside the loaded area is saved with its chunk
     * when persistent, else removed; a saved one loads again once a player comes near it.
     */
    void tickEntities() {
        List<Player> players = getPlayers();
        for (StandInEntity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) continue;
            if (e.unloaded) {
                if (!isLoaded(e.getLocation(), players)) continue;
                e.unloaded = false;
                server.print(e + " loaded with its chunk");
                server.loadEntities(List.of(e));
            }
            e.tick();
            if (!e.isRemoved() && !(e instanceof Player) && !isLoaded(e.getLocation(), players)) {
                if (e.persistent) {
                    e.unloaded = true;
                    server.print(e + " saved with its unloaded chunk");
                } else {
                    server.print(e + " left the loaded area");
                    e.remove();
                }
            }
        }
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(getEntitiesByClass(Entity.class));
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(getEntitiesByClass(Player.class));
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (StandInEntity e : entities) {
            if (type.isInstance(e) && !e.unloaded) found.add(type.cast(e));
        }
        return found;
    }

    /** An entity by its id, as the start's console names them. */
    public StandInEntity getEntity(int id) {
        for (StandInEntity e : entities) {
            if (e.getEntityId() == id) return e;
        }
        return null;
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> found = new ArrayList<>();
        for (StandInEntity e : entities) {
            if (e.isValid() && e.getBoundingBox().overlaps(box)) found.add(e);
        }
        return found;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        for (EntityType t : EntityType.values()) {
            if (t.getEntityClass() == type && t != EntityType.PLAYER) {
                StandInEntity entity = StandInEntity.create(this, t, location);
                T typed = type.cast(entity);
                if (function != null) function.accept(typed);
                entity.spawnInWorld();
                return typed;
            }
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        return spawn(location, Item.class, i -> ((StandInEntity.DroppedItem) i).setItemStack(item.clone()));
    }

    @Override
    public LightningStrike strikeLightning(Location location) {
        LightningStrike bolt = spawn(location, LightningStrike.class);
        server.print("lightning at " + location);
        BoundingBox reach = new BoundingBox(location.getX() - 3, location.getY() - 3, location.getZ() - 3,
                location.getX() + 3, location.getY() + 9, location.getZ() + 3);
        for (Entity e : getNearbyEntities(reach)) {
            if (e instanceof StandInLiving living) {
                living.hurt(5, (StandInEntity) bolt, DamageCause.LIGHTNING);
                living.setFireTicks(160);
            }
        }
        return bolt;
    }

    /**
     * Hurts living entities within twice the power and pushes them away, breaks the blocks within
     * three quarters of the power (obsidian withstands it) and sets fire to a third of the air above
     * the ground in the cube around it, when asked.
     */
    @Override
    public boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) {
        Vector center = new Vector(x, y, z);
        server.print(String.format("explosion of power %.1f at (%.2f, %.2f, %.2f)", power, x, y, z));
        double reach = power * 2.0;
        for (Entity e : getNearbyEntities(new BoundingBox(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach))) {
            if (!(e instanceof StandInLiving living)) continue;
            Vector away = e.getLocation().toVector().subtract(center);
            double distance = away.length();
            if (distance > reach) continue;
            double impact = 1 - distance / reach;
            living.hurt((impact * impact + impact) / 2 * 7 * reach + 1, null, DamageCause.BLOCK_EXPLOSION);
            if (distance > 0) living.push(away.normalize().multiply(impact));
        }
        int radius = (int) Math.ceil(power * 0.75);
        int broken = 0;
        int fires = 0;
        for (int bx = (int) Math.floor(x) - radius; bx <= (int) Math.floor(x) + radius; bx++) {
            for (int by = (int) Math.floor(y) - radius; by <= (int) Math.floor(y) + radius; by++) {
                for (int bz = (int) Math.floor(z) - radius; bz <= (int) Math.floor(z) + radius; bz++) {
                    double dx = bx + 0.5 - x;
                    double dy = by + 0.5 - y;
                    double dz = bz + 0.5 - z;
                    if (dx * dx + dy * dy + dz * dz > power * power * 0.5625) continue;
                    Material m = typeAt(bx, by, bz);
                    // Only air and obsidian survive here, while a server explosion spares blocks
                    // by their blast resistance and its rays weaken as they pass through blocks.
                    if (breakBlocks && !m.isAir() && m != Material.OBSIDIAN) {
                        changed.put(new Pos(bx, by, bz), AIR);
                        broken++;
                    }
                }
            }
        }
        if (setFire) {
            for (int bx = (int) Math.floor(x) - radius; bx <= (int) Math.floor(x) + radius; bx++) {
                for (int by = (int) Math.floor(y) - radius; by <= (int) Math.floor(y) + radius; by++) {
                    for (int bz = (int) Math.floor(z) - radius; bz <= (int) Math.floor(z) + radius; bz++) {
                        if (typeAt(bx, by, bz).isAir() && typeAt(bx, by - 1, bz).isSolid() && random.nextInt(3) == 0) {
                            changed.put(new Pos(bx, by, bz), StandInBlockData.of(Material.FIRE));
                            fires++;
                        }
                    }
                }
            }
        }
        if (broken + fires > 0) server.print("  it broke " + broken + " blocks and set " + fires + " fires");
        // This is always true because no event can cancel the explosion here, whereas the server
        // returns false when the explosion is cancelled.
        return true;
    }

    // ---------- ray traces ----------

    @Override
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
            Predicate<? super Entity> filter) {
        Vector from = start.toVector();
        RayTraceResult nearest = null;
        double best = Double.MAX_VALUE;
        for (StandInEntity e : new ArrayList<>(entities)) {
            if (!e.isValid() || (filter != null && !filter.test(e))) continue;
            RayTraceResult hit = e.getBoundingBox().expand(raySize).rayTrace(from, direction, maxDistance);
            if (hit == null) continue;
            double distance = hit.getHitPosition().distanceSquared(from);
            if (distance < best) {
                best = distance;
                nearest = new RayTraceResult(hit.getHitPosition(), null, e);
            }
        }
        return nearest;
    }

    /**
     * Walks the blocks along the ray. Air and fire are never hit; fluids only when the mode allows;
     * blocks without collision only when passable blocks are not ignored.
     */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        Vector dir = direction.clone().normalize();
        double[] pos = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        int[] cell = {(int) Math.floor(pos[0]), (int) Math.floor(pos[1]), (int) Math.floor(pos[2])};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = d[a] > 0 ? 1 : -1;
            delta[a] = d[a] == 0 ? Double.MAX_VALUE : Math.abs(1 / d[a]);
            double boundary = d[a] > 0 ? cell[a] + 1 - pos[a] : pos[a] - cell[a];
            next[a] = d[a] == 0 ? Double.MAX_VALUE : boundary * delta[a];
        }
        double travelled = 0;
        while (travelled <= maxDistance) {
            if (isHit(typeAt(cell[0], cell[1], cell[2]), fluidCollisionMode, ignorePassableBlocks)) {
                Vector at = start.toVector().add(dir.clone().multiply(travelled));
                return new RayTraceResult(at, getBlockAt(cell[0], cell[1], cell[2]), null);
            }
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            travelled = next[a];
            next[a] += delta[a];
            cell[a] += step[a];
            if (cell[1] < getMinHeight() || cell[1] >= getMaxHeight()) return null;
        }
        return null;
    }

    private static boolean isHit(Material m, FluidCollisionMode fluids, boolean ignorePassable) {
        if (m.isAir() || m == Material.FIRE || m == Material.SOUL_FIRE) return false;
        // Any water or lava is hit unless the mode is NEVER, so SOURCE_ONLY acts like ALWAYS here,
        // unlike the server, which hits only source blocks in that mode.
        if (m == Material.WATER || m == Material.LAVA) return fluids != FluidCollisionMode.NEVER;
        // Blocks are judged by material alone, not by their collision shape as on the server.
        return m.isSolid() || !ignorePassable;
    }

    // ---------- particles, only counted; sounds and effects ----------

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Sounds above and effects here do nothing, whereas a server sends them to nearby players.
     */
    @Override
    public void playEffect(Location location, Effect effect, int data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra, T data, boolean force) {
        // Particles are only counted here, whereas a server sends them to players in range.
        particles++;
    }

    public int getParticleCount() {
        return particles;
    }
}

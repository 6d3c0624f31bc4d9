// Stand-in for the Paper API: a world of blocks and entities.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();

    UUID getUID();

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    default Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The highest block in the column that is not air. */
    Block getHighestBlockAt(int x, int z);

    Chunk getChunkAt(Location location);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    List<Entity> getEntities();

    List<Player> getPlayers();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    Collection<Entity> getNearbyEntities(BoundingBox box);

    default Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        return getNearbyEntities(new BoundingBox(at.getX() - x, at.getY() - y, at.getZ() - z,
                at.getX() + x, at.getY() + y, at.getZ() + z));
    }

    default <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location at,
            double x, double y, double z, Predicate<? super T> filter) {
        List<T> found = new java.util.ArrayList<>();
        for (Entity e : getNearbyEntities(at, x, y, z)) {
            if (type.isInstance(e)) {
                T t = type.cast(e);
                if (filter == null || filter.test(t)) found.add(t);
            }
        }
        return found;
    }

    default Collection<LivingEntity> getNearbyLivingEntities(Location at, double x, double y, double z,
            Predicate<? super LivingEntity> filter) {
        return getNearbyEntitiesByType(LivingEntity.class, at, x, y, z, filter);
    }

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    default <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    default Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass());
    }

    Item dropItem(Location location, ItemStack item);

    LightningStrike strikeLightning(Location location);

    boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks);

    default boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks) {
        return createExplosion(at.getX(), at.getY(), at.getZ(), power, setFire, breakBlocks);
    }

    default boolean createExplosion(Location at, float power, boolean setFire) {
        return createExplosion(at, power, setFire, true);
    }

    default boolean createExplosion(Location at, float power) {
        return createExplosion(at, power, false, true);
    }

    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
            Predicate<? super Entity> filter);

    default RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
            Predicate<? super Entity> filter) {
        return rayTraceEntities(start, direction, maxDistance, 0.0, filter);
    }

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playEffect(Location location, Effect effect, int data);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force);

    default <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data, boolean force) {
        spawnParticle(particle, at.getX(), at.getY(), at.getZ(), count, offsetX, offsetY, offsetZ, extra, data, force);
    }

    default <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data, false);
    }

    default void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, null, false);
    }

    default void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, extra, null, false);
    }

    default <T> void spawnParticle(Particle particle, Location at, int count, T data) {
        spawnParticle(particle, at, count, 0, 0, 0, 1, data, false);
    }

    default void spawnParticle(Particle particle, Location at, int count) {
        spawnParticle(particle, at, count, 0, 0, 0, 1, null, false);
    }
}

package com.Lanvitra.dragon.enderdragonNMS;

import com.Lanvitra.dragon.DragonModule;
import com.Lanvitra.dragon.api.DragonSwoopEvent;
import com.Lanvitra.dragon.config.DragonConfigManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * A pet dragon: the server's EnderDragon, tagged with its owner, and a task that runs its behaviour
 * once a tick until the dragon is gone. Ridden, it flies where the rider looks; its wings swoop
 * living entities near its body and its head hurts what it flies into.
 */
public class PetEnderDragon {

    /** Blocks around the body that the wings reach. */
    private static final double WING_REACH = 2.0;
    private static final double HEAD_REACH = 2.0;
    private static final double SWOOP_SPEED = 1.5;
    private static final double SWOOP_LIFT = 0.5;
    /** One target is hit at most once a second. */
    private static final int HIT_COOLDOWN_TICKS = 20;

    /** Dragons whose behaviour runs, so a dragon never gets two tasks. */
    private static final Set<EnderDragon> RUNNING = new HashSet<>();

    private final DragonModule dragonModule;
    private final World world;
    private final UUID owner;
    private final Map<UUID, Integer> lastHit = new HashMap<>();
    private EnderDragon entity;

    public PetEnderDragon(DragonModule dragonModule, World world, UUID owner) {
        this.dragonModule = dragonModule;
        this.world = world;
        this.owner = owner;
    }

    /**
     * Gives a pet dragon that is already in the world its behaviour back, as after a restart.
     */
    public static void resume(DragonModule dragonModule, EnderDragon dragon) {
        PetEnderDragon pet = new PetEnderDragon(dragonModule, dragon.getWorld(),
                dragonModule.getFactory().getOwner(dragon));
        pet.entity = dragon;
        pet.start();
    }

    /**
     * Spawns the dragon at the position in the world given to create, tags its owner and starts its
     * behaviour.
     */
    public void spawn(Vector position) {
        DragonConfigManager config = dragonModule.getConfigManager();
        entity = world.spawn(position.toLocation(world), EnderDragon.class, dragon -> {
            dragon.getPersistentDataContainer().set(dragonModule.getFactory().getOwnerKey(),
                    PersistentDataType.STRING, owner.toString());
            dragon.setSilent(config.isSilent());
        });
        start();
    }

    private void start() {
        if (!RUNNING.add(entity)) return;
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!entity.isValid()) {
                    RUNNING.remove(entity);
                    cancel();
                    return;
                }
                tick();
            }
        }.runTaskTimer(dragonModule.getPlugin(), 1L, 1L);
    }

    private void tick() {
        DragonConfigManager config = dragonModule.getConfigManager();
        Player rider = getRider();
        Vector flight = new Vector();
        if (rider != null) {
            flight = rider.getEyeLocation().getDirection().multiply(config.getSpeedMultiplier());
            BoundingBox now = entity.getBoundingBox();
            BoundingBox next = new BoundingBox(now.getMinX() + flight.getX(), now.getMinY() + flight.getY(),
                    now.getMinZ() + flight.getZ(), now.getMaxX() + flight.getX(), now.getMaxY() + flight.getY(),
                    now.getMaxZ() + flight.getZ());
            if (!config.isFlyThroughBlocks()) {
                if (touchesSolid(next, now, false)) flight = new Vector();
            } else if (config.isDoGriefing()) {
                touchesSolid(next, now, true);
            }
        }
        // The velocity is only set when it changes, so a dragon at rest or in steady flight is left alone.
        if (!entity.getVelocity().equals(flight)) entity.setVelocity(flight);

        if (config.isInteractEntities()) hitEntities(rider, flight, config);
    }

    private Player getRider() {
        for (Entity passenger : entity.getPassengers()) {
            if (passenger instanceof Player player) return player;
        }
        return null;
    }

    /**
     * Whether the box reaches a solid block that the body is not in already; with breaking on, all
     * the solid blocks in the box are set to air.
     */
    private boolean touchesSolid(BoundingBox box, BoundingBox body, boolean breaking) {
        boolean solid = false;
        for (int x = (int) Math.floor(box.getMinX()); x < box.getMaxX(); x++) {
            for (int y = (int) Math.floor(box.getMinY()); y < box.getMaxY(); y++) {
                for (int z = (int) Math.floor(box.getMinZ()); z < box.getMaxZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!block.getType().isSolid()) continue;
                    if (!breaking) {
                        if (body.overlaps(new BoundingBox(x, y, z, x + 1, y + 1, z + 1))) continue;
                        return true;
                    }
                    block.setType(Material.AIR);
                    solid = true;
                }
            }
        }
        return solid;
    }

    private void hitEntities(Player rider, Vector flight, DragonConfigManager config) {
        int now = Bukkit.getCurrentTick();
        Location center = entity.getLocation().add(0, entity.getHeight() / 2, 0);
        if (flight.lengthSquared() > 0) {
            // The head is at the front of the body, along the flight.
            Location head = center.clone().add(flight.clone().normalize().multiply(entity.getWidth() / 2));
            for (Entity e : world.getNearbyEntities(head, HEAD_REACH, HEAD_REACH, HEAD_REACH)) {
                if (isTarget(e, rider, now) && config.isDamageEntities()) {
                    lastHit.put(e.getUniqueId(), now);
                    ((LivingEntity) e).damage(config.getHeadDamage(), entity);
                }
            }
        }
        BoundingBox wings = entity.getBoundingBox().expand(WING_REACH);
        for (Entity e : world.getNearbyEntities(wings)) {
            if (!isTarget(e, rider, now)) continue;
            lastHit.put(e.getUniqueId(), now);
            Vector away = e.getLocation().toVector().subtract(center.toVector()).setY(0);
            if (away.lengthSquared() < 1e-6) away = new Vector(1, 0, 0);
            away.normalize().multiply(SWOOP_SPEED).setY(SWOOP_LIFT);
            DragonSwoopEvent event = new DragonSwoopEvent(entity, (LivingEntity) e, away);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) continue;
            event.getTarget().setVelocity(event.getVelocity());
            if (config.isDamageEntities()) event.getTarget().damage(config.getWingDamage(), entity);
        }
    }

    private boolean isTarget(Entity e, Player rider, int now) {
        if (!(e instanceof LivingEntity) || e == entity || e == rider || !e.isValid()) return false;
        Integer last = lastHit.get(e.getUniqueId());
        return last == null || now - last >= HIT_COOLDOWN_TICKS;
    }
}

/*
 * Launches the caster up and forward, then drives them back down, while an explosion goes off just
 * above the spot where the spell was cast. cast stores a fall-damage protection deadline in the
 * static protectedPlayers map, sets the first velocity and schedules five tasks: the downward
 * second push, a per-tick ground check, a fallback explosion, a particle trail and a purge of
 * expired protections. The ground check and the fallback share an AtomicBoolean so at most one
 * explosion happens, and the ground check cancels the fallback through a one-element array.
 * onEntityDamage reads the map to cancel fall damage until the deadline passes.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Escape implements Spell, Listener {

    // ---------- EXPLOSION SETTINGS ----------
    private final float explosionPower = 5F;
    private final boolean explosionSetFire = true;
    private final boolean explosionBreakBlocks = false;
    private final long explosionDelayTicks = 40L;

    // ---------- GROUND CHECK SETTINGS ----------
    private final boolean explodeOnGround = true;
    private final long groundCheckStartDelayTicks = 1L;
    private final long groundCheckPeriodTicks = 1L;
    /**
     * The ground check cancels itself on its 122nd run, since ticks values 0 to 120 pass the test.
     */
    private final long groundCheckTimeoutTicks = 120L;

    // ---------- PROTECTION SETTINGS ----------
    private final long protectionMillis = 5000L;
    private final long protectionCleanupDelayTicks = 100L;

    // ---------- LAUNCH SETTINGS ----------
    private final double velocityMultiplier = 3D;
    /**
     * Negative pitch points upward in calculateVector: pitch -40 gives y 0.643 and horizontal
     * 0.766, so after the multiplier the first push is about 1.93 up and 2.30 forward.
     */
    private final double firstPitch = -40D;

    private final long secondDelayTicks = 25L;
    /**
     * Pitch 80 aims the second push mostly down: y -0.985 and horizontal 0.174, about -2.95 and
     * 0.52 after the multiplier.
     */
    private final double secondPitch = 80D;

    // ---------- PARTICLE EFFECT SETTINGS ----------
    private final long trailStartDelayTicks = 8L;
    private final long trailPeriodTicks = 5L;
    private final int trailIterations = 10;
    private final int sphereRadius = 1;
    private final int flameCount = 2;
    private final double flameSpread = 0.1;
    private final double flameExtra = 0.05;
    private final int smokeCount = 1;
    private final Particle smokeParticle = Particle.CAMPFIRE_COSY_SMOKE;
    private final double smokeSpread = 0.1;
    private final double smokeExtra = 0.02;

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(Escape.class);

    /**
     * Player UUID to the millisecond time until which fall damage is cancelled; a new cast
     * overwrites the deadline.
     */
    private static final Map<UUID, Long> protectedPlayers = new HashMap<>();

    @Override
    public void cast(Player player) {
        Location startLocation = player.getLocation().clone();
        // The explosion point is fixed here, one block above the cast position, not where the
        // player lands.
        Location explosionAt = startLocation.clone().add(0, 1.0, 0);

        protectedPlayers.put(player.getUniqueId(), System.currentTimeMillis() + protectionMillis);

        // Shared by the ground-check and fallback tasks; compareAndSet lets whichever meets its
        // condition first explode and blocks the other.
        AtomicBoolean explodedOnce = new AtomicBoolean(false);

        float yawAtCast = startLocation.getYaw();
        // Uses the yaw at cast time; the second push re-reads yaw, so turning during the climb
        // steers it.
        player.setVelocity(calculateVector(yawAtCast, firstPitch).multiply(velocityMultiplier));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) return;
                float currentYaw = player.getLocation().getYaw();
                player.setVelocity(calculateVector(currentYaw, secondPitch).multiply(velocityMultiplier));
                player.setFallDistance(0F);
            }
        }.runTaskLater(plugin, secondDelayTicks);

        // Holder so the ground check can cancel the fallback explosion
        BukkitTask[] fallbackExplosionRef = new BukkitTask[1];
        // Landing also needs non-positive vertical speed, so the check does not fire while the
        // launched player is still rising.
        new BukkitRunnable() {
            private int ticks = 0;
            @Override
            public void run() {
                if (ticks++ > groundCheckTimeoutTicks) {
                    cancel();
                    return;
                }
                if (!player.isOnline()) {
                    cancel();
                    return;
                }
                if (hasLanded(player)) {
                    if (explodedOnce.compareAndSet(false, true)) {
                        createExplosionAt(explosionAt);
                    }
                    // The array holds the fallback task because it is assigned after this task is
                    // scheduled; this task's first run comes a tick later, when the reference is
                    // already set.
                    if (fallbackExplosionRef[0] != null) {
                        fallbackExplosionRef[0].cancel();
                        fallbackExplosionRef[0] = null;
                    }
                    cancel();
                }
            }
        }.runTaskTimer(plugin, groundCheckStartDelayTicks, groundCheckPeriodTicks);

        fallbackExplosionRef[0] = new BukkitRunnable() {
            @Override
            public void run() {
                // Explodes only if the caster has not landed by explosionDelayTicks.
                if (!hasLanded(player)) {
                    if (explodedOnce.compareAndSet(false, true)) {
                        createExplosionAt(explosionAt);
                    }
                }
            }
        }.runTaskLater(plugin, explosionDelayTicks);

        new BukkitRunnable() {
            private int ticks = 0;
            @Override
            public void run() {
                // Spawns at most 11 times, 5 ticks apart, stopping early on landing or logout.
                if (ticks++ > trailIterations) {
                    cancel();
                    return;
                }
                if (!player.isOnline() || hasLanded(player)) {
                    cancel();
                    return;
                }
                spawnParticleEffects(player.getLocation());
            }
        }.runTaskTimer(plugin, trailStartDelayTicks, trailPeriodTicks);

        // Schedule cleanup to remove expired protections
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Removes only entries already past their deadline at this moment; an entry still
                // valid here stays until a later purge, but onEntityDamage compares the time
                // itself, so it protects nothing once expired.
                protectedPlayers.entrySet().removeIf(e -> e.getValue() < now);
            }
        }.runTaskLater(plugin, protectionCleanupDelayTicks);
    }

    private void createExplosionAt(Location loc) {
        World w = loc.getWorld();
        if (w == null) return;
        w.createExplosion(loc, explosionPower, explosionSetFire, explosionBreakBlocks);
    }

    /** Treats the entity as landed when a non-passable block is just below it and it isn't moving up. */
    private boolean hasLanded(Entity e) {
        // Samples the block 0.1 below the feet; a passable block there does not count as ground.
        Location below = e.getLocation().clone().subtract(0, 0.1, 0);
        Block block = below.getBlock();
        boolean solidBelow = block != null && !block.isPassable();
        // downward or zero vertical velocity indicates contact/rest
        boolean goingDownOrStopped = e.getVelocity().getY() <= 0.0;
        return solidBelow && goingDownOrStopped;
    }

    /**
     * Turns yaw and pitch in degrees into a unit vector: yaw 0 faces +z, yaw 90 faces -x, negative
     * pitch points up.
     */
    private Vector calculateVector(double yaw, double pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);

        double y = -Math.sin(pitchRad);
        double h = Math.cos(pitchRad);
        double x = -h * Math.sin(yawRad);
        double z = h * Math.cos(yawRad);

        return new Vector(x, y, z);
    }

    private void spawnParticleEffects(Location centerLoc) {
        World world = centerLoc.getWorld();
        if (world == null) return;
        // Integer offsets within radius 1 are only the centre and its six neighbours, so each call
        // spawns particles at 7 points shifted by 0.5.
        int r = sphereRadius;
        int r2 = r * r;
        double cx = centerLoc.getX();
        double cy = centerLoc.getY();
        double cz = centerLoc.getZ();
        Location tmp = new Location(world, 0, 0, 0);
        for (int xi = -r; xi <= r; xi++) {
            int xx = xi * xi;
            for (int yi = -r; yi <= r; yi++) {
                int xxyy = xx + yi * yi;
                for (int zi = -r; zi <= r; zi++) {
                    if (xxyy + zi * zi <= r2) {
                        tmp.setX(cx + xi + 0.5);
                        tmp.setY(cy + yi + 0.5);
                        tmp.setZ(cz + zi + 0.5);
                        world.spawnParticle(Particle.FLAME, tmp, flameCount, flameSpread, flameSpread, flameSpread, flameExtra);
                        world.spawnParticle(smokeParticle, tmp, smokeCount, smokeSpread, smokeSpread, smokeSpread, smokeExtra);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;

        Long until = protectedPlayers.get(player.getUniqueId());
        if (until == null) return;
        if (System.currentTimeMillis() < until) {
            event.setCancelled(true);
        }
    }

    @Override
    public String getName() {
        return "Escape";
    }
}

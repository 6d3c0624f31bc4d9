/*
 * Launches a small fireball that speeds up every tick to a speed cap while trailing randomly
 * coloured potion particles, then replaces its vanilla impact with a custom explosion, flame, lava
 * and colour bursts and scattered ground fire. Each cast starts two repeating tasks, one for
 * motion and one for the trail, and stores a Tracked record under the fireball's UUID in a static
 * map. The event handlers use that map to recognise these fireballs, cancel their vanilla
 * explosions and trigger the custom one. The exploded flag makes the explosion run at most once,
 * whether the hit event or the motion task sees the end first. A delayed task later prunes records
 * whose time-to-live has passed.
 */
package com.Lanvitra.spells.RafgtagarWand;

import com.Lanvitra.spells.Spell;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Dummy SmallFireball accelerates each tick and leaves a colored potion
 * particle trail. On impact/end/despawn, a big custom explosion is created
 * (real explosion + FLAME + LAVA + colored cloud + ground fire scatter)
 * and the projectile is removed.
 */
public class RafgExplosive implements Spell, Listener {

    // —— Flight/accel tuning ——
    private final double accelStep = 1.10;          // multiplier per accel step (1.10 = +10%)
    /**
     * With accelStep 1.10 and three steps, accelPerTick is 1.10^3 = 1.331. A fireball moving 1.0
     * block/tick goes 1.331, 1.772, 2.358, 3.138, then 4.177, which is capped to 3.9.
     */
    private final int accelStepsPerTick = 3;        // apply accelStep N times per tick
    private final double accelPerTick;              // computed below (accelStep^accelStepsPerTick)
    private final double maxSpeed = 3.9;            // blocks/tick cap, the fastest motion a client is sent

    // —— Trail —— (particle trail on flight)
    private final int trailStartDelay = 2;           // ticks to wait before trail starts
    private final int trailPeriod = 1;               // every N ticks
    private final int trailParticles = 28;
    private final double trailSpread = 0.22;
    private final double trailSpeed = 0.06;
    private final boolean forceVisible = false;
    private final float darkenMin = 0.87f, darkenMax = 0.94f;

    // —— Explosion composition ——
    private final float explosionPower = 8.0f;
    private final boolean explosionSetsFire = true;
    private final boolean explosionBreaksBlocks = true;

    // Visual burst sizes
    private final int flamesCount = 420;
    private final int lavaCount = 120;
    private final int rafgBurst = 120;

    // Ground fire splatter
    private final int fireRadius = 4;
    private final double fireChance = 0.70;

    // —— Internals ——
    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(RafgExplosive.class);

    // Track fireballs we spawned + their last location
    private static final class Tracked {
        /**
         * Written by the hit handler and read by the motion task, so both can see the last
         * position and the exploded and removed flags.
         */
        volatile Location lastLoc;  // track flight location
        volatile boolean exploded;  // prevent double boom
        volatile boolean removed;   // already removed
        /**
         * Epoch milliseconds; only the pruning task reads it.
         */
        long expiresAt;            // cleanup TTL
    }
    /**
     * Static, so it is shared by every instance and every cast; entries leave only through the
     * delayed pruning task.
     */
    private static final Map<UUID, Tracked> tracked = new ConcurrentHashMap<>();

    public RafgExplosive() {
        // Set in the constructor because it is derived from the other final fields.
        this.accelPerTick = Math.pow(accelStep, accelStepsPerTick);
    }

    @Override
    public void cast(Player player) {
        // Spawn a dummy SmallFireball (non-incendiary, zero yield) and boost it on a tick loop
        SmallFireball fireball = player.launchProjectile(SmallFireball.class);
        // Any failure of setYield is swallowed, so the cast still goes ahead; the custom explosion
        // is the only blast wanted.
        try { fireball.setYield(0f); } catch (Throwable ignored) {}
        fireball.setIsIncendiary(false);

        UUID id = fireball.getUniqueId();
        Tracked tr = new Tracked();
        tr.lastLoc = fireball.getLocation().clone();
        // Twelve seconds matches the 240-tick delay of the pruning task at 20 ticks per second.
        tr.expiresAt = System.currentTimeMillis() + 12_000L; // despawn cleanup after 12s
        tracked.put(id, tr);

        // Accelerate by accelPerTick every tick
        new BukkitRunnable() {
            @Override public void run() {
                // When the projectile is gone, the custom explosion goes off at the last recorded
                // location, unless the hit handler already set exploded.
                if (!fireball.isValid() || fireball.isDead()) {
                    // Projectile died/despawned → fire custom explosion once
                    if (!tr.exploded && tr.lastLoc != null) {
                        tr.exploded = true;
                        spawnCustomExplosion(tr.lastLoc);
                    }
                    if (fireball.isValid() && !tr.removed) { tr.removed = true; fireball.remove(); }
                    cancel();
                    return;
                }

                // Update last location
                Location loc = fireball.getLocation();
                // Only locations with a world are kept, because spawnCustomExplosion returns early
                // when the world is null.
                if (loc.getWorld() != null) tr.lastLoc = loc;

                // Apply acceleration, up to maxSpeed
                Vector vel = fireball.getVelocity();
                if (vel != null) {
                    // Scaling the whole vector keeps the direction. When the result is faster than
                    // maxSpeed, normalize and multiply shrink it to exactly maxSpeed along the
                    // same heading.
                    vel.multiply(accelPerTick);
                    fireball.setVelocity(vel.length() > maxSpeed ? vel.normalize().multiply(maxSpeed) : vel);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Trail while flying
        new BukkitRunnable() {
            // Captured once when the runnable is created and reused on every run.
            final ThreadLocalRandom rnd = ThreadLocalRandom.current();
            @Override public void run() {
                if (!fireball.isValid() || fireball.isDead()) { cancel(); return; }
                Location loc = fireball.getLocation();
                World w = loc.getWorld();
                if (w == null) return;

                // Each run spreads 28 particles uniformly in a cube reaching 0.22 blocks from the
                // fireball on each axis. The first run is two ticks after launch, then one every
                // tick.
                for (int i = 0; i < trailParticles; i++) {
                    double dx = (rnd.nextDouble() * 2 - 1) * trailSpread;
                    double dy = (rnd.nextDouble() * 2 - 1) * trailSpread;
                    double dz = (rnd.nextDouble() * 2 - 1) * trailSpread;
                    Color c = randomDarkerColor(rnd);
                    w.spawnParticle(
                            Particle.ENTITY_EFFECT,
                            loc.getX() + dx, loc.getY() + dy, loc.getZ() + dz,
                            1,
                            0.0, 0.0, 0.0,
                            trailSpeed,
                            c,
                            forceVisible
                    );
                }
            }
        }.runTaskTimer(plugin, trailStartDelay, trailPeriod);

        // Remove expired tracked entries
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs once per cast and removes every expired entry in the shared map, including
            // entries from other casts.
            tracked.entrySet().removeIf(e -> e.getValue().expiresAt < System.currentTimeMillis());
        }, 240L);
    }

    /* ==================== Listeners ==================== */

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof SmallFireball fireball)) return;
        UUID id = fireball.getUniqueId();
        Tracked tr = tracked.get(id);
        // Fireballs not launched by this spell, or already pruned, are left to vanilla handling.
        if (tr == null) return; // not ours

        if (!tr.exploded) {
            // Set before spawning, so the motion task's check skips a second explosion when it
            // later sees the dead fireball.
            tr.exploded = true;
            Location hitLoc = fireball.getLocation();
            tr.lastLoc = hitLoc;
            spawnCustomExplosion(hitLoc);
        }
        // The removed flag keeps the hit handler and the motion task from both removing the same
        // fireball.
        if (fireball.isValid() && !tr.removed) {
            tr.removed = true;
            fireball.remove();
        }
    }

    @EventHandler
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        if (!(event.getEntity() instanceof SmallFireball sfb)) return;
        if (!tracked.containsKey(sfb.getUniqueId())) return; // not one of ours
        // Both this handler and the one below match only tracked fireballs, so other small
        // fireballs keep their normal behaviour.
        event.setCancelled(true); // cancel vanilla explosion; we provide our own
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!(event.getEntity() instanceof SmallFireball sfb)) return;
        if (!tracked.containsKey(sfb.getUniqueId())) return; // not one of ours
        event.setCancelled(true); // prevent default explosion; we provide our own effects
    }

    /* ==================== Explosion ==================== */

    private void spawnCustomExplosion(Location loc) {
        World world = loc.getWorld();
        if (world == null) return;

        ThreadLocalRandom rnd = ThreadLocalRandom.current();

        // Real damage / block-damage
        world.createExplosion(loc.getX(), loc.getY(), loc.getZ(), explosionPower, explosionSetsFire, explosionBreaksBlocks);

        // Dense flames/lava lumps
        for (int i = 0; i < flamesCount; i++) {
            // Flames fill a box 2.8 blocks wide centred on the impact, from the impact height up
            // to 2.4 blocks above. The lava and colour bursts below use narrower boxes.
            double rx = (rnd.nextDouble() - 0.5) * 2.8;
            double ry = rnd.nextDouble() * 2.4;
            double rz = (rnd.nextDouble() - 0.5) * 2.8;
            world.spawnParticle(Particle.FLAME, loc.getX() + rx, loc.getY() + ry, loc.getZ() + rz, 1, 0, 0, 0, 0.0);
        }
        for (int i = 0; i < lavaCount; i++) {
            double rx = (rnd.nextDouble() - 0.5) * 2.2;
            double ry = rnd.nextDouble() * 1.6;
            double rz = (rnd.nextDouble() - 0.5) * 2.2;
            world.spawnParticle(Particle.LAVA, loc.getX() + rx, loc.getY() + ry, loc.getZ() + rz, 1, 0, 0, 0, 0.0);
        }

        // Colored potion cloud
        for (int i = 0; i < rafgBurst; i++) {
            double rx = (rnd.nextDouble() - 0.5) * 2.0;
            double ry = rnd.nextDouble() * 1.6;
            double rz = (rnd.nextDouble() - 0.5) * 2.0;
            Color c = randomDarkerColor(rnd);
            world.spawnParticle(Particle.ENTITY_EFFECT, loc.getX() + rx, loc.getY() + ry, loc.getZ() + rz, 1, 0, 0, 0, 0.06, c, forceVisible);
        }

        // Random ground fires within fireRadius
        int r = fireRadius;
        // Only columns whose horizontal offset lies inside a disc of radius 4 are used. For
        // example, (4,0) gives 16, which is within 16 and kept, while (3,3) gives 18 and is
        // skipped.
        int r2 = r * r;
        int baseX = loc.getBlockX();
        int baseZ = loc.getBlockZ();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r2) continue;
                // Each column inside the disc has a 70% chance of getting a fire.
                if (rnd.nextDouble() >= fireChance) continue;
                int x = baseX + dx;
                int z = baseZ + dz;
                Block top = world.getHighestBlockAt(x, z);
                if (top == null) continue;
                Block above = top.getRelative(0, 1, 0);
                // Fire is only placed into air directly on top of the column's highest block. The
                // false argument sets the block without applying physics.
                if (above.getType() == Material.AIR) {
                    above.setType(Material.FIRE, false);
                }
            }
        }
    }

    /* ==================== Helpers ==================== */

    private Color randomDarkerColor(ThreadLocalRandom rnd) {
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);
        // The darkening factor is uniform between 0.87 and 0.94. A channel of 255 times 0.9 is
        // 229.5, which rounds to 230.
        float f = darkenMin + rnd.nextFloat() * (darkenMax - darkenMin);
        r = clamp255(Math.round(r * f));
        g = clamp255(Math.round(g * f));
        b = clamp255(Math.round(b * f));
        return Color.fromRGB(r, g, b);
    }
    /**
     * Keeps each channel within the 0 to 255 range that Color.fromRGB accepts.
     */
    private int clamp255(int v) { return Math.max(0, Math.min(255, v)); }

    @Override public String getName() { return "RafgExplosive"; }
}

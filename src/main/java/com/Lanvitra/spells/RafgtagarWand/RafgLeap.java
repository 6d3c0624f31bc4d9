/*
 * Launches the caster along their look direction, shields them from fall damage for ten seconds,
 * and draws a colored particle trail while temporarily granting flight. cast writes an expiry time
 * into the static protection map, which onEntityDamage reads and one shared once-per-second timer
 * prunes. It also starts or refreshes a per-player trail task kept in the static trail map. The
 * trail ends on logout, landing or countdown end, each through cleanupTrail, and a delayed safety
 * task restores flight flags for whatever trail state the player still holds 120 ticks later.
 */
package com.Lanvitra.spells.RafgtagarWand;

import com.Lanvitra.spells.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class RafgLeap implements Spell, Listener {

    /**
     * The look direction is a unit vector, so this makes a velocity of length 3 in that direction.
     */
    private final double leapMultiplier = 3.0;
    private final long protectionMillis = 10_000L;

    private final long particlePeriodTicks = 2L;   // tick rate
    /**
     * Counted down by particlePeriodTicks per run, so a fresh trail runs 50 times (100 / 2) unless
     * landing ends it first.
     */
    private final int particleStopTicks = 100;     // stop spawning after 100 ticks
    /**
     * ticks grows by 2 per run, so the ground check first happens on the 11th run, which keeps the
     * block under the launch spot from ending the trail at once.
     */
    private final int groundCheckStartTick = 20;   // allow ground stop after 20 ticks
    /**
     * Measured from the cast that created the trail state; a refresh does not push it back, so
     * this task can end a refreshed trail before its countdown does.
     */
    private final long safetyResetDelay = 120L;    // cleanup flight permissions

    private static final Particle POTION_PARTICLE = Particle.ENTITY_EFFECT;
    private static final int PARTICLES_PER_TICK = 18;
    private static final double PARTICLE_SPEED = 0.06;
    private static final double SPREAD_X = 0.25;
    private static final double SPREAD_Y = 0.25;
    private static final double SPREAD_Z = 0.25;
    private static final boolean FORCE_VISIBLE = false;
    private static final float DARKEN_MIN = 0.87f;
    private static final float DARKEN_MAX = 0.94f;

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(RafgLeap.class);
    /**
     * Player id to wall-clock expiry in milliseconds, shared by every instance; a repeated cast
     * overwrites the entry, so protection lasts ten seconds from the latest cast.
     */
    private static final Map<UUID, Long> protectedPlayers = new HashMap<>();
    /**
     * Null until the first cast; afterwards holds the single pruning timer shared by all
     * instances.
     */
    private static BukkitTask cleanupTask;

    /**
     * Holds the running task, the flight flags captured before flight was granted, and the ticks
     * left before the trail stops.
     */
    private static final class TrailState {
        BukkitTask task;
        boolean wasAllowedToFly;
        boolean wasFlying;
        int remainingTicks;
    }
    private static final Map<UUID, TrailState> trailStates = new HashMap<>();

    @Override
    public void cast(Player player) {
        final UUID uuid = player.getUniqueId();
        protectedPlayers.put(uuid, System.currentTimeMillis() + protectionMillis);
        ensureCleanupTask();

        // Launch player along looking vector
        Vector direction = player.getLocation().getDirection().multiply(leapMultiplier);
        player.setVelocity(direction);

        // If a trail is already running for this player, refresh duration
        final TrailState existing = trailStates.get(uuid);
        // A cast while a trail runs only resets the countdown; the velocity above still applies,
        // and the flight flags are not recaptured, so the values from before the first cast are
        // the ones restored.
        if (existing != null && existing.task != null && !existing.task.isCancelled()) {
            existing.remainingTicks = particleStopTicks;
            return;
        }

        // Create new trail state
        final TrailState ts = new TrailState();
        // Captured before setAllowFlight(true) so cleanup can put back the player's own settings.
        ts.wasAllowedToFly = player.getAllowFlight();
        ts.wasFlying = player.isFlying();
        ts.remainingTicks = particleStopTicks;

        // Allow flight while the trail is active
        player.setAllowFlight(true);

        // Reusable variables to reduce GC pressure
        final Location effectLoc = player.getLocation().clone();
        // Scratch locations mutated on each run instead of allocating a new Location per particle.
        final Location pLoc = new Location(effectLoc.getWorld(), 0, 0, 0);
        final Location below = new Location(effectLoc.getWorld(), 0, 0, 0);
        final ThreadLocalRandom rnd = ThreadLocalRandom.current();

        // Create trail particle task
        BukkitTask task = new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (!player.isValid() || !player.isOnline()) {
                    cleanupTrail(ts, uuid, player);
                    cancel();
                    return;
                }

                World w = player.getWorld();
                if (w == null) {
                    cleanupTrail(ts, uuid, player);
                    cancel();
                    return;
                }

                // Reuse effectLoc to set initial particle origin
                Location pl = player.getLocation();
                effectLoc.setWorld(w);
                effectLoc.setX(pl.getX());
                effectLoc.setY(pl.getY());
                effectLoc.setZ(pl.getZ());

                // Spawn particles (with correct colors)
                for (int i = 0; i < PARTICLES_PER_TICK; i++) {
                    // Uniform offset in [-0.25, 0.25) on each axis, so particles fill a half-block
                    // cube around the player's feet.
                    double dx = (rnd.nextDouble() * 2 - 1) * SPREAD_X;
                    double dy = (rnd.nextDouble() * 2 - 1) * SPREAD_Y;
                    double dz = (rnd.nextDouble() * 2 - 1) * SPREAD_Z;

                    pLoc.setWorld(w);
                    pLoc.setX(effectLoc.getX() + dx);
                    pLoc.setY(effectLoc.getY() + dy);
                    pLoc.setZ(effectLoc.getZ() + dz);

                    Color c = randomDarkerColor(rnd);
                    w.spawnParticle(POTION_PARTICLE, pLoc, 1, 0, 0, 0, PARTICLE_SPEED, c, FORCE_VISIBLE);
                }

                // Ground check after some ticks
                if (ticks >= groundCheckStartTick) {
                    below.setWorld(w);
                    below.setX(effectLoc.getX());
                    below.setY(effectLoc.getY() - 0.2);
                    below.setZ(effectLoc.getZ());

                    // Ground means the block 0.2 below the feet is neither air nor passable;
                    // passable blocks keep the trail going.
                    boolean isOnGround = !below.getBlock().getType().isAir() && !below.getBlock().isPassable();
                    if (isOnGround) {
                        cleanupTrail(ts, uuid, player);
                        cancel();
                        return;
                    }
                }

                // Count down to stop
                ts.remainingTicks -= particlePeriodTicks;
                // Example: 100 at start, 98 after the first run, 0 after the 50th run, which then
                // cleans up.
                if (ts.remainingTicks <= 0) {
                    cleanupTrail(ts, uuid, player);
                    cancel();
                    return;
                }

                ticks += particlePeriodTicks;
            }
        }.runTaskTimer(plugin, 0L, particlePeriodTicks);

        ts.task = task;
        trailStates.put(uuid, ts);

        // Safety reset: restore flight state
        new BukkitRunnable() {
            @Override
            public void run() {
                // Looks the state up by id rather than using ts, so it acts on whichever trail the
                // player holds at this moment; if cleanupTrail already removed it, nothing
                // happens.
                TrailState cur = trailStates.get(uuid);
                if (cur == null) return;
                if (cur.task != null && !cur.task.isCancelled()) cur.task.cancel();
                player.setAllowFlight(cur.wasAllowedToFly);
                if (!cur.wasFlying) player.setFlying(false);
                trailStates.remove(uuid);
            }
        }.runTaskLater(plugin, safetyResetDelay);
    }

    private void cleanupTrail(TrailState st, UUID uuid, Player p) {
        TrailState cur = trailStates.get(uuid);
        // The identity check keeps a newer trail state for the same player in the map when an
        // older one is cleaned up.
        if (cur == st) trailStates.remove(uuid);
        p.setAllowFlight(st.wasAllowedToFly);
        // Only ever turns flying off; a player who was flying before the cast is left as is.
        if (!st.wasFlying) p.setFlying(false);
    }

    private static void ensureCleanupTask() {
        if (cleanupTask != null) return;
        cleanupTask = Bukkit.getScheduler().runTaskTimer(
                JavaPlugin.getProvidingPlugin(RafgLeap.class),
                () -> {
                    long now = System.currentTimeMillis();
                    // Drops expired entries; onEntityDamage also compares against the clock, so an
                    // entry waiting up to a second for removal does not extend protection.
                    protectedPlayers.entrySet().removeIf(e -> e.getValue() < now);
                },
                20L, 20L
        );
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            Long until = protectedPlayers.get(player.getUniqueId());
            // Strict comparison: a fall at exactly the expiry millisecond is not cancelled.
            if (until != null && System.currentTimeMillis() < until) event.setCancelled(true);
        }
    }

    @Override public String getName() { return "RafgLeap"; }

    private static Color randomDarkerColor(ThreadLocalRandom rnd) {
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);
        // One factor in [0.87, 0.94) scales all three channels alike, e.g. (200, 100, 50) at 0.9
        // becomes (180, 90, 45).
        float factor = DARKEN_MIN + rnd.nextFloat() * (DARKEN_MAX - DARKEN_MIN);
        r = clamp255(Math.round(r * factor));
        g = clamp255(Math.round(g * factor));
        b = clamp255(Math.round(b * factor));
        return Color.fromRGB(r, g, b);
    }

    private static int clamp255(int v) {
        // Bounds a channel to the 0..255 range that Color.fromRGB accepts.
        return Math.max(0, Math.min(255, v));
    }
}

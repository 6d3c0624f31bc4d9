/*
 * Throws the caster forward along the look direction, allows flight for a while, and cancels fall
 * damage for ten seconds. cast writes a protection deadline into a static map that the damage
 * handler reads. It captures the player's flight state once per leap sequence and starts two
 * tasks. The particle task resets flight when it finds solid ground after its first 20 runs, or
 * after 101 runs; the safety task resets flight after 120 ticks. A cleanup task, started at most
 * once, removes expired deadlines every 20 ticks.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Leap implements Spell, Listener {

    private final double leapMultiplier = 3.0;
    /**
     * Fall damage is cancelled while the current time is before cast time plus this; a recast
     * moves the deadline later.
     */
    private final long protectionMillis = 10_000L;
    private final long particlePeriodTicks = 2L;
    private final int particleStopTicks = 100;
    /**
     * Counted in runs; at a 2-tick period the ground check begins about 40 game ticks after the
     * leap, so the starting position does not count as a landing.
     */
    private final int groundCheckStartTick = 20;
    /**
     * Ticks until the one-off safety reset, about 6 seconds at 20 ticks per second; it runs even
     * if an earlier reset already happened, and restores the same captured values.
     */
    private final long safetyResetDelay = 120L;

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(Leap.class);
    /**
     * Player UUID mapped to the epoch millisecond when that player's fall protection ends.
     */
    private final static Map<UUID, Long> protectedPlayers = new HashMap<>();
    /**
     * Static and set by the first call to ensureCleanupTask, so every instance shares one cleanup
     * task.
     */
    private static BukkitTask cleanupTask; // Periodic cleanup of expired protections
    /** Allow-flight and flying from before the first leap that has not reset yet, per player. */
    private final static Map<UUID, boolean[]> flightBeforeLeap = new HashMap<>();

    @Override
    public void cast(Player player) {
        UUID uuid = player.getUniqueId();
        // put overwrites any earlier deadline for the same player.
        protectedPlayers.put(uuid, System.currentTimeMillis() + protectionMillis);
        ensureCleanupTask();

        // Flight state is captured before flight is allowed, so every reset path restores what the
        // player had. A recast before a reset keeps the first cast's state, not the allowed flight.
        final boolean[] before = flightBeforeLeap.computeIfAbsent(uuid,
                k -> new boolean[]{player.getAllowFlight(), player.isFlying()});
        final boolean wasAllowedToFly = before[0];
        final boolean wasFlying = before[1];
        player.setAllowFlight(true);

        // The look direction scaled by 3, so looking straight up gives a velocity of (0, 3, 0).
        Vector direction = player.getLocation().getDirection().multiply(leapMultiplier);
        player.setVelocity(direction);

        new BukkitRunnable() {
            int ticks = 0;
            private final Location below = new Location(player.getWorld(), 0, 0, 0); // Reusable location
            private final Location effectLoc = new Location(player.getWorld(), 0, 0, 0); // For particle effect

            @Override
            public void run() {
                // Runs with old counter values 0 to 100 continue, so this timeout reset happens on
                // the 102nd run.
                if (ticks++ > particleStopTicks) {
                    resetFlight(player, wasAllowedToFly, wasFlying);
                    cancel();
                    return;
                }

                Location pl = player.getLocation();
                // Update effect location without creating new object
                effectLoc.setWorld(pl.getWorld());
                effectLoc.setX(pl.getX());
                effectLoc.setY(pl.getY());
                effectLoc.setZ(pl.getZ());

                // Spawn particle
                effectLoc.getWorld().playEffect(effectLoc, Effect.ENDER_SIGNAL, 0);

                // Check for ground collision
                if (ticks > groundCheckStartTick) {
                    // Check block below the player
                    below.setWorld(effectLoc.getWorld());
                    below.setX(effectLoc.getX());
                    // Samples the block 0.2 below the feet.
                    below.setY(effectLoc.getY() - 0.2);
                    below.setZ(effectLoc.getZ());
                    
                    // Check for solid blocks
                    boolean isOnGround = !below.getBlock().getType().isAir() && 
                                        !below.getBlock().isPassable();
                    
                    if (isOnGround) {
                        resetFlight(player, wasAllowedToFly, wasFlying);
                        cancel();
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, particlePeriodTicks);

        new BukkitRunnable() {
            @Override
            public void run() {
                resetFlight(player, wasAllowedToFly, wasFlying);
            }
        }.runTaskLater(plugin, safetyResetDelay);
    }

    private void resetFlight(Player player, boolean wasAllowedToFly, boolean wasFlying) {
        // Removing the entry lets the next cast capture fresh state; later resets from this cast
        // still use the values held in their closure.
        flightBeforeLeap.remove(player.getUniqueId());
        player.setAllowFlight(wasAllowedToFly);
        // Flying is switched off only if the player was not flying before; otherwise the current
        // flying state is left as is.
        if (!wasFlying) {
            player.setFlying(false);
        }
    }

    private static void ensureCleanupTask() {
        // The null check means the cleanup task is created once for the class, whichever instance
        // calls first.
        if (cleanupTask != null) return;
        cleanupTask = Bukkit.getScheduler().runTaskTimer(JavaPlugin.getProvidingPlugin(Leap.class),
                () -> {
                    long now = System.currentTimeMillis();
                    // Drops every entry whose deadline has passed, once per second after a
                    // one-second delay.
                    protectedPlayers.entrySet().removeIf(e -> e.getValue() < now);
                },
                20L, 20L);
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            EntityDamageEvent.DamageCause cause = event.getCause();

            if (cause == EntityDamageEvent.DamageCause.FALL) {
                Long until = protectedPlayers.get(player.getUniqueId());
                // The time check also rejects expired entries that the cleanup task has not yet
                // removed.
                if (until != null && System.currentTimeMillis() < until) {
                    event.setCancelled(true);
                }
            }
        }
    }

    @Override
    public String getName() {
        return "Leap";
    }
}

/*
 * Toggles a carried creature on the caster: a cast while nothing rides the player ray-traces for a
 * nearby living entity and mounts it as a passenger, and a cast while something rides dismounts
 * the first passenger and launches it along the caster's gaze. While a creature is carried, a
 * repeating task stored by the caster's UUID in the static effectTasks map draws particles above
 * the head. Release, the task's own exit check and cleanupPlayer each cancel that task and remove
 * its entry. A damage listener cancels hits exchanged between a player and a living entity riding
 * them.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class Capture implements Spell, Listener {
    /**
     * Checked squared in the ray filter (10.0 becomes 100.0), so targets more than 10 blocks from
     * the caster's feet are skipped even though the ray runs for range blocks.
     */
    private final double searchRadius = 10.0;
    /**
     * Passed as the ray-trace box size, so entities roughly 2 blocks off the line of sight can
     * still be hit.
     */
    private final int searchAccuracy = 2;
    private final double launchMultiplier = 3.0;
    private final double launchUpward = 0.3;
    private final int portalCount = 50;
    private final double portalOffset = 0.5;
    private final double portalExtra = 1.0;
    private final int smokeCount = 10;
    private final double smokeOffset = 0.3;
    private final double smokeExtra = 0.1;
    private final Sound captureReleaseSound = Sound.ENTITY_ENDERMAN_TELEPORT;
    private final float captureReleaseVolume = 2.0f;
    private final float captureReleasePitch = 1.0f;
    private final int contCount = 3;
    private final double contOffsetY = 2.0;
    private final double contSpread = 0.3;
    private final double contExtra = 0.5;
    private final long contPeriodTicks = 3L;

    private final int range = 100;
    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(Capture.class);
    /**
     * Static, so every Capture instance and cleanupPlayer see the same per-player task;
     * startContinuousEffects keeps at most one entry per UUID.
     */
    private static final Map<UUID, BukkitTask> effectTasks = new HashMap<>();

    @Override
    public void cast(Player player) {
        // Any passenger, not only one caught by this spell, turns the cast into a release.
        if (!player.getPassengers().isEmpty()) {
            releaseEntity(player);
            return;
        }
        captureEntity(player);
    }

    private void releaseEntity(Player player) {
        if (player.getPassengers().isEmpty()) return;
        // Only the first passenger is released; any others stay mounted.
        Entity passenger = player.getPassengers().get(0);
        // Read before dismounting so the burst plays where the creature was carried.
        Location releaseLocation = passenger.getLocation();
        player.removePassenger(passenger);

        // The push comes one tick after dismounting, reads the caster's gaze at that later tick,
        // and is skipped if the entity died or unloaded meanwhile; looking level along x gives
        // velocity (3.0, 0.3, 0).
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (passenger.isValid() && !passenger.isDead()) {
                Vector dir = player.getEyeLocation().getDirection().multiply(launchMultiplier);
                dir.setY(dir.getY() + launchUpward);
                passenger.setVelocity(dir);
            }
        }, 1L);

        createCaptureOrReleaseEffect(releaseLocation);
        // Stops the head particles at once instead of waiting for the task to see the empty
        // passenger list.
        BukkitTask effectTask = effectTasks.remove(player.getUniqueId());
        if (effectTask != null) effectTask.cancel();
    }

    private void captureEntity(Player player) {
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection();
        Predicate<Entity> filter = e -> e instanceof LivingEntity && e != player && e.isValid() && !e.isDead() && e.getLocation().distanceSquared(player.getLocation()) <= searchRadius * searchRadius;
        // Math.max keeps the box at least 0.1 wide; with searchAccuracy 2 it stays 2.0.
        double size = Math.max(0.1, searchAccuracy);
        // rayTraceEntities ignores blocks and entities rejected by the filter, returning the first
        // match along the ray.
        RayTraceResult hit = player.getWorld().rayTraceEntities(eye, dir, range, size, filter);
        if (hit == null || hit.getHitEntity() == null) return;
        Entity target = hit.getHitEntity();
        // If mounting is refused, the spell stops here and shows no effects and starts no task.
        if (!player.addPassenger(target)) return;
        createCaptureOrReleaseEffect(target.getLocation());
        startContinuousEffects(player);
    }

    private void createCaptureOrReleaseEffect(Location loc) {
        World w = loc.getWorld();
        if (w == null) return;
        w.spawnParticle(Particle.PORTAL, loc, portalCount, portalOffset, portalOffset, portalOffset, portalExtra);
        w.spawnParticle(Particle.SMOKE, loc, smokeCount, smokeOffset, smokeOffset, smokeOffset, smokeExtra);
        w.playSound(loc, captureReleaseSound, captureReleaseVolume, captureReleasePitch);
    }

    private void startContinuousEffects(Player player) {
        UUID uuid = player.getUniqueId();
        // Replacing the old task keeps one task per player even if capture runs twice without a
        // release.
        BukkitTask existing = effectTasks.remove(uuid);
        if (existing != null) existing.cancel();
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // Ends when the caster is offline or the first passenger is gone, dead or invalid,
                // removing its own map entry as well.
                if (!player.isOnline() || player.getPassengers().isEmpty()
                        || player.getPassengers().get(0).isDead()
                        || !player.getPassengers().get(0).isValid()) {
                    BukkitTask removed = effectTasks.remove(uuid);
                    if (removed != null) removed.cancel();
                    cancel();
                    return;
                }
                // Three portal particles spread 0.3 blocks, 2 blocks above the eyes, every 3 ticks
                // from 1 tick after capture.
                Location effectLoc = player.getEyeLocation().add(0.0, contOffsetY, 0.0);
                World w = effectLoc.getWorld();
                if (w != null) {
                    w.spawnParticle(Particle.PORTAL, effectLoc, contCount, contSpread, contSpread, contSpread, contExtra);
                }
            }
        }.runTaskTimer(plugin, 1L, contPeriodTicks);
        effectTasks.put(uuid, task);
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // The carried creature cannot damage its carrier.
        if (event.getEntity() instanceof Player p && event.getDamager() instanceof LivingEntity damager) {
            if (p.getPassengers().contains(damager)) {
                event.setCancelled(true);
                return;
            }
        }
        // The carrier cannot damage its own passenger either; both checks read the live passenger
        // list, so this protection ends at dismount.
        if (event.getDamager() instanceof Player dp && event.getEntity() instanceof LivingEntity victim) {
            if (dp.getPassengers().contains(victim)) {
                event.setCancelled(true);
            }
        }
    }

    @Override
    public String getName() {
        return "Capture";
    }

    /**
     * Only cancels the particle task; any passenger stays mounted.
     */
    public static void cleanupPlayer(Player player) {
        BukkitTask task = effectTasks.remove(player.getUniqueId());
        if (task != null) task.cancel();
    }
}

/*
 * Sends a wave of smoke and villager particles straight out from the caster's eyes, pulling each
 * living entity it passes back toward the caster once. A task run every 2 ticks moves the wave 2.5
 * blocks per run and checks a 2-block box around it for targets. A shared hitEntities set stops an
 * entity from being pulled twice by the same wave. pullEntityToPlayer replaces the target's
 * velocity, damping the pull when the caster stands more than half a block above the target.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.spells.Spell;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class MephiGrabwave implements Spell {
    private final int range = 60;
    private final double waveSpeed = 2.5;
    private final double pullStrength = 3.5;

    @Override
    public void cast(Player player) {
        Set<LivingEntity> hitEntities = new HashSet<>();

        new BukkitRunnable() {
            int timer = 0;
            // A clone of the eye location keeps the yaw and pitch from cast time, so getDirection
            // stays fixed and the wave travels in a straight line.
            Location current = player.getEyeLocation().clone();

            @Override
            public void run() {
                timer++;

                // 60 / 2.5 = 24, so the 25th run cancels; the wave takes 24 steps and covers 60
                // blocks.
                if (timer > range / waveSpeed) {
                    cancel();
                    return;
                }

                current.add(current.getDirection().normalize().multiply(waveSpeed));
                World world = current.getWorld();
                if (world == null) return;

                // Cloud wave particle
                world.spawnParticle(Particle.SMOKE, current, 35, 1.0, 1.0, 1.0, 0.08);
                world.spawnParticle(Particle.HAPPY_VILLAGER, current, 10, 0.6, 0.6, 0.6, 0);

                for (Entity entity : world.getNearbyEntities(current, 2.0, 2.0, 2.0)) {
                    if (!(entity instanceof LivingEntity) || entity.equals(player)) continue;

                    LivingEntity livingEntity = (LivingEntity) entity;

                    // The set is created anew on each cast, so entities are skipped only for the
                    // rest of this wave.
                    if (hitEntities.contains(livingEntity)) continue;
                    hitEntities.add(livingEntity);

                    pullEntityToPlayer(player, livingEntity);

                    // Cloud burst on entity
                    Location entityLoc = livingEntity.getLocation();
                    world.spawnParticle(Particle.SMOKE, entityLoc, 20, 0.6, 1.2, 0.6, 0.12);
                    world.spawnParticle(Particle.HAPPY_VILLAGER, entityLoc, 12, 0.8, 0.8, 0.8, 0);
                }
            }
        }.runTaskTimer(Bukkit.getPluginManager().getPlugin("Wands"), 0L, 2L);
    }

    private void pullEntityToPlayer(Player player, LivingEntity entity) {
        Location playerLoc = player.getLocation();
        Location entityLoc = entity.getLocation();

        // Direction from entity to player
        Vector direction = playerLoc.toVector().subtract(entityLoc.toVector());
        
        // Check if player is above the entity
        double yDifference = playerLoc.getY() - entityLoc.getY();
        
        // If player is above entity, reduce pull strength significantly
        double currentPullStrength = pullStrength;
        // Example: with the caster 3 blocks higher, direction Y becomes 1.8 and strength 3.5 ×
        // 0.65 = 2.275; otherwise Y gains 0.4 before scaling.
        if (yDifference > 0.5) {
            // Player is above entity - reduce pull to prevent launching upwards
            currentPullStrength = pullStrength * 0.65;
            // Reduce the vertical component of the direction
            direction.setY(direction.getY() * 0.6);
        } else {
            // Normal behavior when player is at same level or below
            direction.setY(direction.getY() + 0.4); // upward lift boost
        }
        
        // Normalizing makes the final speed equal to the chosen strength whatever the distance.
        direction = direction.normalize().multiply(currentPullStrength);
        entity.setVelocity(direction);
    }

    @Override
    public String getName() {
        return "MephiGrabwave";
    }
}

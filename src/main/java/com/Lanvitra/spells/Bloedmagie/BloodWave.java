/*
 * Sends a wave of dust particles forward from the caster's eyes, one block per tick, with damage
 * pulses and small firework bursts along the way. A repeating task keeps the travelled distance
 * and the tick count, moves one shared location to the new point on each run, and stops at the
 * range limit.
 */
package com.Lanvitra.spells.Bloedmagie;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class BloodWave implements Spell {
    private final int maxRange = 30;
    private final int waveRadius = 3;
    private final double damage = 5.0;
    private static final NamespacedKey FIREWORK_SPELL_KEY =
            new NamespacedKey(Wands.getInstance(), "spell_firework");
    
    private static final Particle.DustOptions BLOOD_DUST =
            new Particle.DustOptions(Color.fromRGB(0x8B, 0x00, 0x00), 1.0f);

    @Override
    public void cast(Player player) {
        Location startLoc = player.getEyeLocation();
        World world = startLoc.getWorld();
        if (world == null) return;
        // The direction comes from the body location but is applied from the eye position.
        Vector direction = player.getLocation().getDirection().normalize();

        new BukkitRunnable() {
            // The wave starts 7 blocks out. Distance grows by one per run and reaches 30 on run
            // 24, so points from 7 to 29 blocks are drawn.
            int distance = 7;
            int ticks = 0;
            final Location currentLoc = startLoc.clone();

            @Override
            public void run() {
                ticks++;

                if (distance >= maxRange || ticks > 30) { 
                    cancel();
                    return;
                }

                double x = startLoc.getX() + direction.getX() * distance;
                double y = startLoc.getY() + direction.getY() * distance;
                double z = startLoc.getZ() + direction.getZ() * distance;

                currentLoc.set(x, y, z);

                
                spawnBloodParticles(world, x, y, z);

                // Damage and firework only every third tick
                if (ticks % 3 == 0) {
                    // Pulses fall on runs 3, 6, up to 21, at 9, 12, up to 27 blocks. The 6-block
                    // boxes overlap, so one entity can take more than one 5-point hit.
                    Collection<Entity> nearby = currentLoc.getNearbyEntities(waveRadius, waveRadius, waveRadius);
                    for (Entity entity : nearby) {
                        if (entity instanceof LivingEntity living && !entity.equals(player)) {
                            living.damage(damage, player);
                        }
                    }
                    spawnBloodFirework(currentLoc);
                }

                distance++;
            }
        }.runTaskTimer(Wands.getInstance(), 1L, 1L);
    }

    
/**
 * Draws a 3 by 3 by 3 grid of points one block apart around the centre, with 5 dust particles at
 * each point, 135 per call.
 */
public void spawnBloodParticles(World world, double cx, double cy, double cz) {
    for (int x = -1; x <= 1; x++)
        for (int y = -1; y <= 1; y++)
            for (int z = -1; z <= 1; z++)
                world.spawnParticle(Particle.DUST,
                        cx + x, cy + y, cz + z,
                        5, 0.2, 0.2, 0.2, 0.0, BLOOD_DUST);
}

    private void spawnBloodFirework(Location loc) {
        World world = loc.getWorld();
        if (world == null) return;
        Firework fw = world.spawn(loc, Firework.class);
        FireworkMeta fwm = fw.getFireworkMeta();
        fwm.addEffect(FireworkEffect.builder()
                .with(FireworkEffect.Type.BURST)
                .withColor(Color.fromRGB(0x400000))
                .withFade(Color.BLACK)
                .flicker(true)
                .trail(false)
                .build());
        // Power 0 and detonation after 1 tick keep the burst at the wave point.
        fwm.setPower(0);
        fw.setFireworkMeta(fwm);
        fw.setSilent(true);
        // Same shared key as the other blood spells, with this spell's name as the value.
        fw.getPersistentDataContainer().set(FIREWORK_SPELL_KEY, PersistentDataType.STRING, "bloodwave");
        Bukkit.getScheduler().runTaskLater(Wands.getInstance(), fw::detonate, 1L);
    }

    @Override
    public String getName() {
        return "Blood Wave";
    }
}

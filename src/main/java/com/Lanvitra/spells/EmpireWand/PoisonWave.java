/*
 * Sends a line of poison outward from the caster's eyes. A one-tick repeating task moves a point 2
 * blocks further along the look direction each run and pops a small green burst firework there. It
 * also gives Poison II for 15 seconds to every other living entity within 3 blocks. The task stops
 * once the distance reaches 50, and each run also clears poison from the caster.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class PoisonWave implements Spell {

    // ===== Config =====
    private final int maxRange = 50;
    private final int waveRadius = 3;
    private final int poisonDuration = 20 * 15; // 15 seconds
    private final int poisonAmplifier = 1;      // Poison II
    private final int stepPerTick = 2;

    // Fireworks
    private final FireworkEffect.Type fwType = FireworkEffect.Type.BURST;
    private final Color fwPrimary = Color.fromRGB(0x00,0x80,0x00);
    private final Color fwFade = Color.BLACK;
    private final boolean fwFlicker = true;
    private final boolean fwTrail = true;
    private final int fwPower = 0;     // small burst
    private final boolean fwSilent = true;
    private final long fwDetonateDelay = 1L;

    private final JavaPlugin plugin;
    private final NamespacedKey fireworkKey;
    private final FireworkEffect prebuiltEffect;

    public PoisonWave() {
        this.plugin = JavaPlugin.getProvidingPlugin(PoisonWave.class);
        this.fireworkKey = new NamespacedKey(plugin, "spell_firework");
        this.prebuiltEffect = FireworkEffect.builder()
                .with(fwType)
                .withColor(fwPrimary)
                .withFade(fwFade)
                .flicker(fwFlicker)
                .trail(fwTrail)
                .build();
    }

    @Override
    public void cast(Player player) {
        Location startLoc = player.getEyeLocation();
        // The direction is normalised to a unit vector, so distance is measured in blocks.
        Vector dir = player.getLocation().getDirection().normalize();

        World world = startLoc.getWorld();
        if (world == null) return;

        // Cache for speed
        final double x0 = startLoc.getX(), y0 = startLoc.getY(), z0 = startLoc.getZ();
        final double dx = dir.getX(), dy = dir.getY(), dz = dir.getZ();

        new BukkitRunnable() {
            // Steps of 2 against a box half-width of 3 overlap, so an entity near the path is
            // usually poisoned again on several consecutive runs.
            int distance = 0;
            // One Location is reused and moved with set() on each run.
            final Location currentLoc = new Location(world, x0, y0, z0);

            @Override
            public void run() {
                // Distances run 0, 2, …, 48, which gives 25 runs and 25 fireworks. 50 itself is
                // never used as a position.
                if (distance >= maxRange) {
                    cancel();
                    return;
                }

                // step forward along direction
                currentLoc.set(x0 + dx * distance, y0 + dy * distance, z0 + dz * distance);

                // small firework
                spawnFireworkEffect(world, currentLoc);

                // apply poison to nearby entities (exclude caster)
                world.getNearbyLivingEntities(currentLoc, waveRadius, waveRadius, waveRadius, le -> le != player)
                        .forEach(le -> le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, poisonDuration, poisonAmplifier)));

                // Removes every poison effect from the caster on each run, including poison from
                // other sources, so the caster stays clear while the wave travels.
                player.removePotionEffect(PotionEffectType.POISON);

                // 2 blocks per one-tick run gives 40 blocks per second, so the wave finishes in 25
                // ticks.
                distance += stepPerTick;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Spawns a silent power-0 firework with the shared effect and tags it poison_wave under
     * spell_firework. Detonate is scheduled one tick later from inside the spawn callback.
     */
    private void spawnFireworkEffect(World world, Location loc) {
        world.spawn(loc, Firework.class, fw -> {
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(prebuiltEffect);
            meta.setPower(fwPower);
            fw.setFireworkMeta(meta);
            fw.setSilent(fwSilent);
            fw.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, "poison_wave");
            Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, fwDetonateDelay);
        });
    }

    @Override
    public String getName() {
        return "Poison Wave";
    }
}

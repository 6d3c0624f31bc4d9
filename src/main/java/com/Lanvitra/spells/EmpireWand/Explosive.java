/*
 * Fires a small fireball from the caster that speeds up every tick and explodes where it was last
 * seen once it is no longer valid or is dead. Two repeating tasks poll the same fireball. The
 * acceleration task runs every tick, caps the speed and records the last location; when the
 * fireball ends, it creates the explosion, the sound and two firework bursts. The trail task
 * spawns a small firework at the fireball every few ticks until the fireball ends. Both firework
 * helpers tag their firework with the same key and value and detonate it one tick after spawning.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class Explosive implements Spell {

    // ===== TWEAKABLE CONSTANTS =====
    private final float explosionPower = 4.0f;
    private final boolean explosionSetsFire = true;
    private final Sound explosionSound = Sound.ENTITY_GENERIC_EXPLODE;
    private final float explosionSoundVolume = 3.0f;
    private final float explosionSoundPitch = 0.1f;

    private final double initialVelocityMultiplier = 2.0;  // Speed of fireball
    /**
     * Factor the acceleration task multiplies the velocity by on each tick, so speed grows
     * geometrically until maxSpeed caps it.
     */
    private final double accelPerTick = 1.05;
    private final double maxSpeed = 3.9;  // Blocks per tick, the fastest motion a client is sent
    private final long trailStartDelay = 3;  // Start trail after 3 ticks
    /**
     * Ticks between trail fireworks; with the 3-tick start delay, they appear on ticks 3, 6, 9 and
     * so on after the cast.
     */
    private final long trailPeriod = 3;
    /**
     * Ticks between spawning a firework and calling detonate on it, shared by both firework
     * helpers.
     */
    private final long fireworkDetonateDelay = 1;


    // Explosion Firework
    private final FireworkEffect.Type explosionFwType = FireworkEffect.Type.BALL_LARGE;
    private final org.bukkit.Color explosionFwPrimary = org.bukkit.Color.BLACK;
    private final org.bukkit.Color explosionFwFade = org.bukkit.Color.ORANGE;
    private final boolean explosionFwFlicker = true;
    private final boolean explosionFwTrail = true;
    private final int explosionFwPower = 1;

    // Trail Firework
    private final FireworkEffect.Type trailFwType = FireworkEffect.Type.BURST;
    private final org.bukkit.Color trailFwPrimary = org.bukkit.Color.BLACK;
    private final org.bukkit.Color trailFwFade = org.bukkit.Color.BLACK;
    private final boolean trailFwFlicker = false;
    private final boolean trailFwTrail = false;
    private final int trailFwPower = 0;
    // ================================

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(Explosive.class);
    /**
     * Both helpers store the string "explosive" under this key in each firework's persistent data;
     * Launch builds a key with the same name and stores "launch" under it.
     */
    private final NamespacedKey fireworkKey = new NamespacedKey(plugin, "spell_firework");

    /**
     * Built once per instance and reused for every explosion firework.
     */
    private final FireworkEffect explosionEffect = FireworkEffect.builder()
            .with(explosionFwType)
            .withColor(explosionFwPrimary)
            .withFade(explosionFwFade)
            .flicker(explosionFwFlicker)
            .trail(explosionFwTrail)
            .build();

    private final FireworkEffect trailEffect = FireworkEffect.builder()
            .with(trailFwType)
            .withColor(trailFwPrimary)
            .withFade(trailFwFade)
            .flicker(trailFwFlicker)
            .trail(trailFwTrail)
            .build();

    @Override
    public void cast(Player player) {
        // Launch fireball
        SmallFireball fireball = player.launchProjectile(SmallFireball.class);
        // Scaled once, right after launch, so acceleration starts from twice the default
        // projectile velocity.
        fireball.setVelocity(fireball.getVelocity().multiply(initialVelocityMultiplier));

        // One-element array so the anonymous task can replace the location; it is seeded with a
        // clone so there is a place to explode even if the fireball ends before the first run.
        Location[] lastKnown = new Location[]{fireball.getLocation().clone()};

        // Acceleration task
        new BukkitRunnable() {
            @Override
            public void run() {
                // Entered once, when the fireball has hit something or been removed; the explosion
                // uses the location saved on an earlier tick, not the fireball's current one.
                if (!fireball.isValid() || fireball.isDead()) {
                    Location explosionLoc = lastKnown[0];
                    World world = explosionLoc.getWorld();
                    if (world != null) {
                        world.createExplosion(explosionLoc, explosionPower, explosionSetsFire);
                        world.playSound(explosionLoc, explosionSound, explosionSoundVolume, explosionSoundPitch);
                        // Called twice, so two explosion fireworks burst at the same spot.
                        spawnExplosionFirework(world, explosionLoc);
                        spawnExplosionFirework(world, explosionLoc);
                    }
                    if (fireball.isValid()) fireball.remove();
                    // Ends only the acceleration task; the trail task stops on its own through the
                    // same validity check.
                    cancel();
                    return;
                }

                Location loc = fireball.getLocation();
                // Only a location that has a world replaces the last known one.
                if (loc.getWorld() != null) lastKnown[0] = loc;

                // Speed compounds each tick, up to maxSpeed. After 20 ticks it is about 1.05^20 ≈
                // 2.65 times the already doubled launch speed.
                Vector velocity = fireball.getVelocity().multiply(accelPerTick);
                // Example: a length of 3.8 times 1.05 is 3.99, which is above 3.9, so the velocity
                // is normalized and scaled to exactly 3.9 in the same direction; a length of 2.0
                // simply becomes 2.1.
                fireball.setVelocity(velocity.length() > maxSpeed ? velocity.normalize().multiply(maxSpeed) : velocity);
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Trail firework spawner
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!fireball.isValid() || fireball.isDead()) {
                    cancel();
                    return;
                }
                Location loc = fireball.getLocation();
                World world = loc.getWorld();
                // A missing world skips only this trail spawn; the task keeps running.
                if (world != null) spawnTrailFirework(world, loc);
            }
        }.runTaskTimer(plugin, trailStartDelay, trailPeriod);
    }

    /**
     * Sets the meta inside the spawn consumer, which runs before the firework enters the world,
     * then schedules detonate after fireworkDetonateDelay ticks.
     */
    private void spawnExplosionFirework(World world, Location loc) {
        Firework fw = world.spawn(loc, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(explosionEffect);
            meta.setPower(explosionFwPower);
            f.setFireworkMeta(meta);
            f.setSilent(true);
            f.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, "explosive");
        });
        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, fireworkDetonateDelay);
    }

    /**
     * Same steps as spawnExplosionFirework, but with the trail effect and power 0.
     */
    private void spawnTrailFirework(World world, Location loc) {
        Firework fw = world.spawn(loc, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(trailEffect);
            meta.setPower(trailFwPower);
            f.setFireworkMeta(meta);
            f.setSilent(true);
            f.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, "explosive");
        });
        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, fireworkDetonateDelay);
    }

    @Override
    public String getName() {
        return "Explosive";
    }
}

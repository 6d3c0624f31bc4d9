/*
 * Launches a small fireball that speeds up each tick and, once the fireball is gone, spreads fire,
 * explosion particles and a firework around where it was last seen. cast starts two timers on the
 * fireball. One runs every tick: it records the position, multiplies the velocity and triggers
 * spawnImpact once the fireball is invalid or dead. The other starts after 4 ticks and bursts a
 * small trail firework at the fireball every 2 ticks. Both trail and impact go through
 * spawnFirework, which tags each firework with a string under the spell_firework key and detonates
 * it after a short delay.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class Comet implements Spell {

    private final double accelStep = 1.1;
    private final int accelStepsPerTick = 3;
    /**
     * 1.1^3 = 1.331 per tick, until the speed reaches maxSpeed.
     */
    private final double accelPerTick = Math.pow(accelStep, accelStepsPerTick);
    /** Blocks per tick; also the fastest motion a client is sent for an entity. */
    private final double maxSpeed = 3.9;
    /**
     * The first trail burst comes 4 ticks after launch, then one every trailPeriod ticks.
     */
    private final int trailStartDelay = 4;
    private final int trailPeriod = 2;
    private final int trailPower = 0;
    private final long trailDetonateDelay = 1L;
    private final Color trailColor = Color.ORANGE;
    private final Color trailFade = Color.RED;
    private final FireworkEffect.Type trailType = FireworkEffect.Type.BURST;
    /**
     * 81 block columns lie inside a disk of radius 5, so at fireChance 0.7 about 57 of them get
     * fire on average.
     */
    private final int fireRadius = 5;
    private final double fireChance = 0.7;
    private final int explosionParticles = 20;
    private final int impactPower = 0;
    private final long impactDetonateDelay = 2L;
    private final Color impactColor = Color.ORANGE;
    private final Color impactFade = Color.RED;
    private final FireworkEffect.Type impactType = FireworkEffect.Type.BALL_LARGE;

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(Comet.class);
    private final NamespacedKey fireworkKey = new NamespacedKey(plugin, "spell_firework");

    private final FireworkEffect trailEffect =
            FireworkEffect.builder()
                    .withColor(trailColor)
                    .withFade(trailFade)
                    .with(trailType)
                    .trail(false)
                    .flicker(false)
                    .build();

    private final FireworkEffect impactEffect =
            FireworkEffect.builder()
                    .withColor(impactColor)
                    .withFade(impactFade)
                    .with(impactType)
                    .trail(true)
                    .flicker(true)
                    .build();

    @Override
    public void cast(Player player) {
        SmallFireball fireball = player.launchProjectile(SmallFireball.class);
        // A one-element array lets the anonymous task overwrite the last position; the impact uses
        // this stored value, not the gone fireball's location.
        Location[] lastKnown = new Location[]{fireball.getLocation().clone()};

        new BukkitRunnable() {
            @Override
            public void run() {
                // The impact uses the last recorded position, which is one tick old, and runs once
                // because the task cancels itself right after.
                if (!fireball.isValid() || fireball.isDead()) {
                    Location impactLoc = lastKnown[0];
                    if (impactLoc != null) spawnImpact(impactLoc);
                    if (fireball.isValid()) fireball.remove();
                    cancel();
                    return;
                }
                Location fbLoc = fireball.getLocation();
                // Only a location with a world is kept, since spawnImpact needs one to place
                // blocks and particles.
                if (fbLoc.getWorld() != null) {
                    lastKnown[0] = fbLoc;
                }
                // Ignoring other velocity changes between ticks, a speed of 1.0 becomes 1.331,
                // 1.772, 2.358, 3.138, then 4.177, which is cut to 3.9 in the same direction.
                Vector velocity = fireball.getVelocity().multiply(accelPerTick);
                fireball.setVelocity(velocity.length() > maxSpeed ? velocity.normalize().multiply(maxSpeed) : velocity);
            }
        }.runTaskTimer(plugin, 0L, 1L);

        new BukkitRunnable() {
            @Override
            public void run() {
                // This trail timer only stops itself; the impact comes solely from the first task.
                if (!fireball.isValid() || fireball.isDead()) {
                    cancel();
                    return;
                }
                spawnFirework(fireball.getLocation(), trailEffect, trailPower, trailDetonateDelay, "comet");
            }
        }.runTaskTimer(plugin, trailStartDelay, trailPeriod);
    }

    private void spawnImpact(Location loc) {
        World world = loc.getWorld();
        if (world == null) return;

        int r = fireRadius;
        int r2 = r * r;
        int baseX = loc.getBlockX();
        int baseZ = loc.getBlockZ();

        var rnd = ThreadLocalRandom.current();
        for (int dx = -r; dx <= r; dx++) {
            int xx = dx * dx;
            for (int dz = -r; dz <= r; dz++) {
                // Keeps columns with dx²+dz² ≤ 25, so (3,4) at 25 is kept and (4,4) at 32 is
                // skipped.
                if (xx + dz * dz > r2) continue;
                // A column passes only when the random draw is below 0.7.
                if (rnd.nextDouble() >= fireChance) continue;

                int x = baseX + dx;
                int z = baseZ + dz;
                // Fire goes on top of each column's highest block, which can lie far above or
                // below the impact height.
                Block top = world.getHighestBlockAt(x, z);
                if (top == null) continue;

                Block above = top.getRelative(0, 1, 0);
                if (above.getType() == Material.AIR) {
                    // Fire only replaces air, and with physics off, neighbouring blocks get no
                    // update on placement.
                    above.setType(Material.FIRE, false);
                }
            }
        }

        for (int i = 0; i < explosionParticles; i++) {
            // Offsets run from -5 to 5 blocks on x and z and 0 to 2 blocks upward, scattering 20
            // single explosion particles over the impact area.
            double offsetX = (rnd.nextDouble() - 0.5) * 2.0 * r;
            double offsetY = rnd.nextDouble() * 2.0;
            double offsetZ = (rnd.nextDouble() - 0.5) * 2.0 * r;
            world.spawnParticle(Particle.EXPLOSION, loc.clone().add(offsetX, offsetY, offsetZ), 1);
        }

        spawnFirework(loc, impactEffect, impactPower, impactDetonateDelay, "comet");
    }

    private void spawnFirework(Location loc, FireworkEffect effect, int power, long detonateDelay, String tag) {
        World world = loc.getWorld();
        if (world == null) return;

        // The consumer sets the meta, silence and tag before the firework is added to the world.
        Firework fw = world.spawn(loc, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(effect);
            meta.setPower(power);
            f.setFireworkMeta(meta);
            f.setSilent(true);
            f.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, tag);
        });

        // Detonation waits detonateDelay ticks: 1 for trail bursts and 2 for the impact.
        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, detonateDelay);
    }

    @Override
    public String getName() {
        return "Comet";
    }
}

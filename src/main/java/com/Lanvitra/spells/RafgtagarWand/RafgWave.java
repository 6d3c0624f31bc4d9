/*
 * Fires a particle projectile from the caster's eye that moves 3 blocks per tick for up to 20
 * ticks, drawing randomly coloured, slightly darkened particle clouds along its path. cast
 * schedules an anonymous repeating task; its fields keep the moving cursor, the step count and
 * reusable locations between ticks. Each tick the task advances, draws its clouds, then looks for
 * a living entity near the cursor or a non-passable block. On impact it draws a larger burst,
 * applies debuffs if an entity was found, and cancels itself.
 */
package com.Lanvitra.spells.RafgtagarWand;

import com.Lanvitra.spells.Spell;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class RafgWave implements Spell {

    // --- Range & hit detection ---
    private static final int RANGE = 60;
    private static final double STEP = 3.0;     // 60 / 3 = 20 sleepstappen
    /**
     * Half-size of the search box on each axis, so entities within a 7 x 7 x 7 box around the
     * cursor count as hit.
     */
    private static final double HIT_RADIUS = 3.5;

    // --- Effects ---
    private static final int DURATION_TICKS = 300;

    // --- Animation feel ---
    private static final int WAVE_PARTICLES_HEAD = 14;    // hoeveel particles aan de “voorkant”
    private static final double WAVE_SPREAD = 0.30;        // verspreiding in de hele wolk
    private static final double WAVE_SPEED = 0.04;
    private static final int LINE_SUBSTEPS = 3;            // smooth line
    /**
     * With 3 substeps of 8 plus a head of 14, each tick spawns 38 particles until impact.
     */
    private static final int WAVE_PARTICLES_SUB = 8;       // vanuit sub-posities voor smooth voel

    // impact burst (meer)
    private static final int RAFG_BURST_COUNT = 90;
    private static final double RAFG_BURST_SPREAD = 0.6;
    private static final double RAFG_BURST_SPEED = 0.08;

    // Kleur: per particle RGB random, daarna schalen met factor in [DARKEN_MIN..DARKEN_MAX]
    private static final float DARKEN_MIN = 0.87F;
    private static final float DARKEN_MAX = 0.94F;

    /**
     * Passed as the force flag of spawnParticle on every spawn.
     */
    private static final boolean FORCE_VISIBLE = false;

    /**
     * Resolved once when the class loads and used as the owner of the repeating task.
     */
    private static final Plugin PLUGIN =
            JavaPlugin.getProvidingPlugin(RafgWave.class);

    @Override
    public String getName() {
        return "RafgWave";
    }

    @Override
    public void cast(Player player) {
        final Location start = player.getEyeLocation().clone();
        final World world = start.getWorld();
        // Without a world, no task is scheduled and the spell does nothing.
        if (world == null) return;

        new BukkitRunnable() {

            final Location cursor = start.clone();
            // A unit direction scaled to STEP, so each tick moves the cursor exactly 3 blocks.
            final Vector stepVec = start.getDirection().normalize().multiply(STEP);
            final int maxSteps = (int) Math.ceil(RANGE / STEP);

            int step = 0;

            // perf: wegoptimaliseerd van allocations
            final Location subPos = start.clone();

            // --- hergebruikte Location voor particle-posities (geen new in loop) ---
            final Location baseCloudLoc = new Location(world, 0, 0, 0);

            // random bron voor de particle-wolken
            final ThreadLocalRandom rnd = ThreadLocalRandom.current();

            @Override
            public void run() {
                // The counter is checked before it increments, so runs 0 to 19 move the cursor and
                // the 21st run cancels: at most 60 blocks of travel.
                if (step++ >= maxSteps || cursor.getWorld() == null) {
                    cancel();
                    return;
                }

                // --- “Wave line” tussen vorige positie en nieuwe ---
                Location prev = cursor.clone();
                // prev is taken before the move, so the substeps fill the gap between the old and
                // new cursor.
                cursor.add(stepVec);

                // smooth subdeeltjes
                Vector subDelta = stepVec.clone().multiply(1.0 / (LINE_SUBSTEPS + 1));
                // subPos is reset to prev each tick instead of being allocated again, because it
                // keeps the offset left from the previous tick.
                subPos.setWorld(prev.getWorld());
                subPos.setX(prev.getX());
                subPos.setY(prev.getY());
                subPos.setZ(prev.getZ());

                // subDelta is a quarter of the step (0.75 blocks), so the clouds fall at 0.75, 1.5
                // and 2.25 blocks past prev, and the head cloud sits at 3.0.
                for (int i = 0; i < LINE_SUBSTEPS; i++) {
                    subPos.add(subDelta);
                    spawnRafgCloud(subPos, WAVE_PARTICLES_SUB, WAVE_SPREAD, WAVE_SPEED, rnd);
                }

                // voorkant wolk
                spawnRafgCloud(cursor, WAVE_PARTICLES_HEAD, WAVE_SPREAD, WAVE_SPEED, rnd);

                // hit detection: eerst smalle entity box, dan blok
                LivingEntity hit = null;

                // The caster and invalid or dead entities are filtered out; only the first entity
                // the query returns gets the effects.
                for (LivingEntity le : cursor.getWorld().getNearbyEntitiesByType(
                        LivingEntity.class,
                        cursor,
                        HIT_RADIUS, HIT_RADIUS, HIT_RADIUS,
                        candidate -> candidate != player && candidate.isValid() && !candidate.isDead()
                )) {
                    hit = le;
                    break;
                }

                Block block = cursor.getBlock();
                // Any non-passable block at the cursor stops the wave, even when no entity was
                // hit.
                boolean hitBlock = block != null && !block.isPassable();

                if (hit != null || hitBlock) {

                    // Impact burst (dikke RGB)
                    spawnRafgBurst(cursor, RAFG_BURST_COUNT, RAFG_BURST_SPREAD, RAFG_BURST_SPEED, rnd);

                    if (hit != null) {
                        // All four effects last 300 ticks. Amplifier 0 gives level I; wither uses
                        // amplifier 5, which is level VI.
                        hit.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, DURATION_TICKS, 0, true, true, true));
                        hit.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, DURATION_TICKS, 0, true, true, true));
                        hit.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, DURATION_TICKS, 0, true, true, true));
                        hit.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, DURATION_TICKS, 5, true, true, true));
                    }

                    // Cancelling only here and in the range check means the wave keeps flying
                    // until it hits something or runs out of steps.
                    cancel();
                }
            }

            // Each particle gets an independent offset in [-spread, spread) on each axis. A spread
            // of 0.3 scatters particles in a 0.6-block cube around center.
            private void spawnRafgCloud(Location center, int count, double spread, double speed, ThreadLocalRandom rnd) {
                World w = center.getWorld();
                if (w == null) return;

                for (int i = 0; i < count; i++) {
                    double dx = (rnd.nextDouble() * 2 - 1) * spread;
                    double dy = (rnd.nextDouble() * 2 - 1) * spread;
                    double dz = (rnd.nextDouble() * 2 - 1) * spread;

                    // baseCloudLoc is shared by both spawn helpers and fully overwritten before
                    // each spawn, so no location is allocated per particle.
                    baseCloudLoc.setWorld(w);
                    baseCloudLoc.setX(center.getX() + dx);
                    baseCloudLoc.setY(center.getY() + dy);
                    baseCloudLoc.setZ(center.getZ() + dz);

                    Color c = randomDarkerColor(rnd);

                    // ENTITY_EFFECT takes the Color as its data, so each particle has its own
                    // random tint.
                    w.spawnParticle(
                            Particle.ENTITY_EFFECT,
                            baseCloudLoc,
                            1,       // 1 particle per spawn, maar mass via loop
                            0, 0, 0,
                            speed,
                            c,       // kleur
                            FORCE_VISIBLE
                    );
                }
            }

            // Same scattering as the cloud, used once on impact with 90 particles and a 0.6
            // spread, which fills a 1.2-block cube.
            private void spawnRafgBurst(Location center, int count, double spread, double speed, ThreadLocalRandom rnd) {
                World w = center.getWorld();
                if (w == null) return;

                for (int i = 0; i < count; i++) {
                    double dx = (rnd.nextDouble() * 2 - 1) * spread;
                    double dy = (rnd.nextDouble() * 2 - 1) * spread;
                    double dz = (rnd.nextDouble() * 2 - 1) * spread;

                    baseCloudLoc.setWorld(w);
                    baseCloudLoc.setX(center.getX() + dx);
                    baseCloudLoc.setY(center.getY() + dy);
                    baseCloudLoc.setZ(center.getZ() + dz);

                    Color c = randomDarkerColor(rnd);

                    w.spawnParticle(
                            Particle.ENTITY_EFFECT,
                            baseCloudLoc,
                            1,
                            0, 0, 0,
                            speed,
                            c,
                            FORCE_VISIBLE
                    );
                }
            }

        }.runTaskTimer(PLUGIN, 0L, 1L);
    }

    private static Color randomDarkerColor(ThreadLocalRandom rnd) {
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);

        // faktor tussen DARKEN_MIN..DARKEN_MAX (bijv. 0.87..0.94)
        float f = DARKEN_MIN + (rnd.nextFloat() * (DARKEN_MAX - DARKEN_MIN));

        // Example: r = 200 with f = 0.9 rounds to 180. Because f stays below 1, every channel is
        // scaled down by 6 to 13 percent.
        r = clamp255(Math.round(r * f));
        g = clamp255(Math.round(g * f));
        b = clamp255(Math.round(b * f));

        return Color.fromRGB(r, g, b);
    }

    /**
     * Keeps each channel within 0..255, the only range Color.fromRGB accepts.
     */
    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }
}

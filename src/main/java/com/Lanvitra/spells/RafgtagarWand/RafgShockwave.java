/*
 * Sends a poison ring outward from where the caster stood, growing over 20 ticks to almost 12
 * blocks. One repeating task per cast draws colored particles around the current radius and, on
 * each run, poisons living entities whose horizontal distance from the center lies within a band
 * around that radius. A set of already-hit ids, shared across the task's runs, keeps each entity
 * from being poisoned more than once per cast.
 */
package com.Lanvitra.spells.RafgtagarWand;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class RafgShockwave implements Spell {

    /**
     * The full radius is never drawn: the last run uses progress 19/20, so the ring peaks at about
     * 11.45 blocks and hits reach about 12.2.
     */
    private final double radius = 12.053;
    private final int outwardDurationTicks = 20;       // outward travel time (ticks)
    /**
     * Half-width of the hit band; the ring grows about 0.60 blocks per tick, less than the
     * 1.5-block band width, so consecutive bands overlap and leave no gap in distance.
     */
    private final double ringThickness = 0.75;         // hit/effect band thickness
    private final int pointsPerBlock = 2;              // particle density
    private final double yOffset = 0.10;               // lift ring slightly off ground

    // particles per ring point
    private final int rafgCount = 2;

    private final double particleSpeed = 0.06;

    private final boolean forceVisible = false;

    // Darkening config for the random colors (0.87..0.94)
    private final float darkenMin = 0.87f;
    private final float darkenMax = 0.94f;

    private final int poisonDurationTicks = 6 * 20;    // 120 ticks
    private final int poisonAmplifier = 3;             // poison IV (0..3)
    private final boolean affectCaster = false;

    @Override
    public void cast(Player caster) {
        // Cloned at cast, so the ring stays centered where the caster stood even if they move.
        final Location center = caster.getLocation().clone();
        final World world = center.getWorld();
        if (world == null) return;

        final Set<UUID> hit = new HashSet<>();

        new BukkitRunnable() {
            int tick = 0;

            // Reuse Location object for particle spawning (only X/Y/Z changes)
            final Location pLoc = new Location(world, 0, 0, 0);

            final java.util.concurrent.ThreadLocalRandom rnd =
                    java.util.concurrent.ThreadLocalRandom.current();

            @Override
            public void run() {
                // Runs draw ticks 0..19; the 21st run only cancels.
                if (tick >= outwardDurationTicks) {
                    cancel();
                    return;
                }

                final double progress = tick / (double) outwardDurationTicks; // 0 -> 1
                final double curR = progress * radius;

                final double cx = center.getX();
                final double cy = center.getY();
                final double cz = center.getZ();

                // ring points for current radius
                final int points = Math.max(16, (int) Math.round(2 * Math.PI * Math.max(1.0, curR) * pointsPerBlock));
                final double dTheta = (2 * Math.PI) / points;

                // spawn ring particles
                for (int i = 0; i < points; i++) {
                    final double t = i * dTheta;
                    final double x = cx + curR * Math.cos(t);
                    final double z = cz + curR * Math.sin(t);
                    final double y = cy + yOffset;

                    pLoc.setX(x);
                    pLoc.setY(y);
                    pLoc.setZ(z);

                    final org.bukkit.Color c = randomDarkerColor(rnd);

                    world.spawnParticle(
                            Particle.ENTITY_EFFECT,
                            pLoc,
                            rafgCount,
                            0, 0, 0,
                            particleSpeed,
                            c,
                            forceVisible
                    );
                }

                // query range of at least 1 block around the current ring
                final double queryR = Math.max(1.0, curR + ringThickness);

                // Caster and already-poisoned entities are dropped before the distance test.
                world.getNearbyLivingEntities(center, queryR, queryR, queryR, le -> !le.equals(caster) && !hit.contains(le.getUniqueId()))
                        .forEach(le -> {
                            final double dx = le.getLocation().getX() - cx;
                            final double dz = le.getLocation().getZ() - cz;
                            // Horizontal distance only; height is limited just by the box query.
                            final double dist = Math.sqrt(dx * dx + dz * dz);

                            // At tick 0 the lower bound is negative, so anything within 0.75
                            // blocks of the center counts.
                            if (dist >= curR - ringThickness && dist <= curR + ringThickness) {
                                le.addPotionEffect(new PotionEffect(
                                        PotionEffectType.POISON,
                                        poisonDurationTicks,
                                        poisonAmplifier,
                                        true,   // ambient/partial
                                        true,   // show particles
                                        true    // icon
                                ));
                                hit.add(le.getUniqueId());
                            }
                        });

                tick++;
            }
        }.runTaskTimer(Wands.getInstance(), 0L, 1L);
    }

    private org.bukkit.Color randomDarkerColor(java.util.concurrent.ThreadLocalRandom rnd) {
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);

        // One factor in [0.87, 0.94) darkens all three channels alike.
        float factor = darkenMin + rnd.nextFloat() * (darkenMax - darkenMin);
        r = clamp255(Math.round(r * factor));
        g = clamp255(Math.round(g * factor));
        b = clamp255(Math.round(b * factor));

        return org.bukkit.Color.fromRGB(r, g, b);
    }

    private int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    @Override
    public String getName() { return "RafgShockwave"; }
}

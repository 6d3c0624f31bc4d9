package com.Lanvitra.spells.RafgtagarWand;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Implosion ring:
 * - Ring of points at radius 6 around the caster at yOffset (feet/ground).
 * - All points move toward the circle center over inwardDurationTicks with a small sideways jitter.
 * - Particles are randomly colored potion particles.
 * - On arrival: AoE damage + radial push away from the center with an upward launch.
 */
public class RafgCircle implements Spell {

    // —— Config ——
    private final int radius = 6;                   // ring radius in blocks
    private final int inwardDurationTicks = 20;     // how long the inward join lasts
    private final int pointsPerBlock = 2;           // ring points per block of perimeter
    private final double yOffset = 0.10;            // just above feet (ground)

    // Main ring particle look
    private final int rafgCount = 2;
    private final double rafgSpeedMin = 0.01;
    private final double rafgSpeedMax = 0.03;
    private final double jitterPerpMax = 0.12;      // small lateral jitter during flight
    private final boolean forceVisible = false;

    // Color darkening range
    private final float darkenMin = 0.87f;
    private final float darkenMax = 0.94f;

    // Impact effects
    private final double verticalPower = 1.15;  // upward launch velocity
    private final double horizontalPower = 0.18;  // radial push
    private final double hitDamage = 4.0;   // damage on impact
    private final boolean affectCaster = false;

    @Override
    public void cast(Player caster) {
        final Location castLoc = caster.getLocation().clone();
        final World world = castLoc.getWorld();
        if (world == null) return;

        // Cast sound
        world.playSound(castLoc, Sound.ENTITY_WOLF_HURT, 1.0f, 1.3f);

        // Precompute ring points once (feet/ground): (cx + radius*cos, cy + yOffset, cz + radius*sin)
        final double cx = castLoc.getX();
        final double cy = castLoc.getY();
        final double cz = castLoc.getZ();

        // Approximate perimeter and desired density
        final double perimeter = 2 * Math.PI * radius;
        final int points = Math.max(16, (int) Math.round(perimeter * pointsPerBlock));
        final double dTheta = (2 * Math.PI) / points;

        // Precompute start points on the ring and perpendicular directions for jitter
        final java.util.List<PointData> ringPoints = new java.util.ArrayList<>(points);
        for (int i = 0; i < points; i++) {
            double t = i * dTheta;
            double sx = cx + radius * Math.cos(t);
            double sz = cz + radius * Math.sin(t);
            double sy = cy + yOffset;

            // Perp direction (rotate +90° around Y) for subtle side jitter during inward flight
            Vector radial = new Vector(sx - cx, 0, sz - cz);
            Vector perp = radial.lengthSquared() < 1e-6 ? new Vector(1, 0, 0)
                    : new Vector(-radial.getZ(), 0, radial.getX()).normalize();

            ringPoints.add(new PointData(sx, sy, sz, perp));
        }

        // Reusable location for particle spawning (avoid allocations each frame)
        final Location pLoc = new Location(world, 0, 0, 0);

        // Per-cast animation (killed on arrival)
        BukkitRunnable task = new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                if (tick >= inwardDurationTicks) {
                    // Arrival → impact burst + damage
                    hitAndLaunch(caster, new Location(world, cx, cy, cz));
                    cancel();
                    return;
                }

                // Progress [0,1]
                double u = tick / (double) inwardDurationTicks;

                // Spawn this frame: points converge toward the center
                ThreadLocalRandom rnd = ThreadLocalRandom.current();
                for (PointData pd : ringPoints) {
                    // Position = lerp(start → center) + small jitter, keep fixed Y to preserve ring plane
                    double x = lerp(pd.sx, cx, u);
                    double y = lerp(pd.sy, cy + yOffset, u); // keep ring height
                    double z = lerp(pd.sz, cz, u);

                    // Lateral jitter that diminishes as u→1
                    double jitter = (1.0 - u) * jitterPerpMax * rnd.nextDouble(-1.0, 1.0);
                    x += pd.perp.getX() * jitter;
                    z += pd.perp.getZ() * jitter;

                    pLoc.setX(x);
                    pLoc.setY(y);
                    pLoc.setZ(z);

                    // Random darkened color
                    Color c = randomDarkerColor(rnd);

                    double speed = rnd.nextDouble(rafgSpeedMin, rafgSpeedMax);

                    world.spawnParticle(
                            Particle.ENTITY_EFFECT,
                            pLoc,
                            rafgCount,
                            0.0, 0.0, 0.0,
                            speed,
                            c,
                            forceVisible
                    );
                }

                tick++;
            }
        };
        task.runTaskTimer(Wands.getInstance(), 0L, 1L);
    }

    // —— Impact ——
    private void hitAndLaunch(Player caster, Location center) {
        World world = center.getWorld();
        if (world == null) return;

        // Damage + radial push with upward launch
        double r = radius;
        world.getNearbyLivingEntities(center, r, r, r, le -> affectCaster || !le.equals(caster))
                .forEach(target -> {
                    target.damage(hitDamage, caster);

                    Vector away = target.getLocation().toVector().subtract(center.toVector());
                    away.setY(0);
                    if (away.lengthSquared() > 1.0E-4) {
                        away.normalize().multiply(horizontalPower);
                    } else {
                        // If exactly at center, push outward randomly
                        away = new Vector(Math.random() - 0.5, 0, Math.random() - 0.5)
                                .normalize().multiply(horizontalPower);
                    }
                    away.setY(verticalPower);
                    target.setVelocity(away);

                    world.playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.9f, 1.0f);
                });

        // A light puff for impact clarity
        world.spawnParticle(Particle.EXPLOSION, center.clone().add(0, yOffset, 0), 1);
    }

    // —— Helpers ——
    private Color randomDarkerColor(ThreadLocalRandom rnd) {
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);
        float f = darkenMin + rnd.nextFloat() * (darkenMax - darkenMin);
        r = clamp255(Math.round(r * f));
        g = clamp255(Math.round(g * f));
        b = clamp255(Math.round(b * f));
        return Color.fromRGB(r, g, b);
    }
    private int clamp255(int v) { return Math.max(0, Math.min(255, v)); }
    private double lerp(double a, double b, double t) { return a + (b - a) * t; }

    @Override public String getName() { return "RafgCircle"; }

    // Precomputed ring point + perpendicular direction
    private static final class PointData {
        final double sx, sy, sz;
        final Vector perp; // horizontal perpendicular
        PointData(double sx, double sy, double sz, Vector perp) {
            this.sx = sx; this.sy = sy; this.sz = sz; this.perp = perp;
        }
    }
}

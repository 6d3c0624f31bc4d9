package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Draws a ring of particles around the cast position that closes toward the center over
 * inwardDurationTicks. It then debuffs nearby players and launches nearby living entities.
 */
public class MephiCircle implements Spell {
    // ---- Spell parameters (tweak to taste) ----
    private final int radius = 5;
    /**
     * The inward sweep lasts 20 ticks. The debuff and launch pulse fire on the 21st run of the
     * timer.
     */
    private final int inwardDurationTicks = 20; // ~1 second
    private final int pointsPerBlock = 2;       // ring density multiplier (points = round(circumf * pointsPerBlock))
    private final double yOffset = 0.1;         // hover slightly above ground
    // Particle tuning
    private final int smokeCount = 2;
    private final double happyVillagerRate = 0.25;
    private final double smokeSpeedMin = 0.08, smokeSpeedMax = 0.18;
    private final double smokeOffMin = 0.05, smokeOffMax = 0.12;
    private final double villSpeedMin = 0.01, villSpeedMax = 0.04;
    private final double villOffMin = 0.02, villOffMax = 0.06;
    // Small sideways jitter to make converging path feel organic
    private final double jitterPerpMax = 0.15; // blocks (max) sideways
    // Launch power (tweak)
    private final double verticalPower = 1.15;
    private final double horizontalPower = 0.15;
    // Debuff duration (ticks). 20 ticks = 1s → 140 ticks = 7s
    private final int debuffDurationTicks = 140;
    private final int debuffAmplifier = 2; // 0 = I, 1 = II...
    // ------------------------------------------

    private final boolean affectCaster = false;


    @Override
    public void cast(Player player) {
        // castLoc fixes the center at the cast position. The ring, the debuffs and the launch all
        // use it, not wherever the caster stands when the timer ends.
        Location castLoc = player.getLocation().clone();
        World world = castLoc.getWorld();
        if (world == null) return;

        double cx = castLoc.getX();
        double cy = castLoc.getY();
        double cz = castLoc.getZ();

        // compute ring points start positions + jitter direction
        int points = Math.max(16, (int)Math.round(2 * Math.PI * radius * pointsPerBlock));
        // Here points = round(2π·5·2) = 63, so the points are about 0.0997 rad apart. The floor of
        // 16 only applies when radius·pointsPerBlock is below about 2.55.
        double dTheta = 2 * Math.PI / points;

        // Precompute ring point start positions (on ring) and a perpendicular unit vector for jitter
        List<PointData> ringPoints = new ArrayList<>(points);
        for (int i = 0; i < points; i++) {
            double t = i * dTheta;
            double sx = cx + radius * Math.cos(t);
            double sz = cz + radius * Math.sin(t);
            double sy = cy + yOffset;

            // tangent vector (perpendicular-ish) for sideways jitter (approx)
            Vector radial = new Vector(sx - cx, 0, sz - cz);
            Vector perp;
            // The radial length equals radius, so this fallback matters only when radius is 0.
            // Otherwise (-z, 0, x) is the radial turned 90°, which is the ring tangent.
            if (radial.lengthSquared() < 1e-6) perp = new Vector(1, 0, 0);
            else perp = new Vector(-radial.getZ(), 0, radial.getX()).normalize(); // perpendicular horizontal

            ringPoints.add(new PointData(sx, sy, sz, perp));
        }

        // Runs every tick starting at once, so the pulse lands about one second after the cast.
        new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                // progress peaks at 19/20 = 0.95 on the last drawing run, so particles stop about
                // 0.25 blocks short of the center.
                if (tick >= inwardDurationTicks) {
                    applyDebuffs(player, castLoc);
                    launchEntities(player, castLoc); // <-- launch pulse
                    cancel();
                    return;
                }

                double progress = tick / (double) inwardDurationTicks; // 0.0 .. 1.0
                ThreadLocalRandom rnd = ThreadLocalRandom.current();

                // For each ring start point, spawn particles at its position on the way toward the center
                for (PointData pd : ringPoints) {
                    // interpolate between ring start and center (lerp)
                    double x = lerp(pd.sx, cx, progress);
                    // The end height matches sy, so the particles keep a constant height and only
                    // move horizontally.
                    double y = lerp(pd.sy, cy + yOffset, progress);
                    double z = lerp(pd.sz, cz, progress);

                    // small sideways jitter (stronger early on, fades as progress -> 1)
                    double jitter = (1.0 - progress) * jitterPerpMax * rnd.nextDouble(-1.0, 1.0);
                    // The jitter shrinks with progress: up to ±0.15 blocks at the start and
                    // ±0.0075 at progress 0.95.
                    x += pd.perp.getX() * jitter;
                    z += pd.perp.getZ() * jitter;

                    Location pLoc = new Location(world, x, y, z);

                    // emit smoke particles
                    double sOff = rnd.nextDouble(smokeOffMin, smokeOffMax);
                    double sSpd = rnd.nextDouble(smokeSpeedMin, smokeSpeedMax);
                    world.spawnParticle(Particle.SMOKE, pLoc, smokeCount, sOff, sOff, sOff, sSpd);

                    // occasional happy villager
                    if (rnd.nextDouble() < happyVillagerRate) {
                        double vOff = rnd.nextDouble(villOffMin, villOffMax);
                        double vSpd = rnd.nextDouble(villSpeedMin, villSpeedMax);
                        world.spawnParticle(Particle.HAPPY_VILLAGER, pLoc, 1, vOff, vOff, vOff, vSpd);
                    }
                }

                tick++;
            }
        }.runTaskTimer(Wands.getInstance(), 0L, 1L);
    }

    /**
     * Only players are affected, never the caster. Each player in range gets four effects at
     * debuffAmplifier (2, i.e. level III) for 7 seconds.
     */
    private void applyDebuffs(Player caster, Location center) {
        World world = center.getWorld();
        if (world == null) return;

        // This is an axis-aligned box of half-size radius, not a sphere, so entities in the
        // corners up to about 8.66 blocks away are included.
        Collection<Entity> nearby = center.getNearbyEntities(radius, radius, radius);
        for (Entity e : nearby) {
            if (!(e instanceof Player p)) continue;
            if (p.equals(caster)) continue; // skip caster

            // Apply effects (ambient, particles and icon all enabled)
            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, debuffDurationTicks, debuffAmplifier, true, true, true));
            p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, debuffDurationTicks, debuffAmplifier, true, true, true));
            p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, debuffDurationTicks, debuffAmplifier, true, true, true));
            p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, debuffDurationTicks, debuffAmplifier, true, true, true));
        }
    }

    // Small helper holder
    private static final class PointData {
        final double sx, sy, sz;
        final Vector perp;
        PointData(double sx, double sy, double sz, Vector perp) {
            this.sx = sx; this.sy = sy; this.sz = sz; this.perp = perp;
        }
    }

    private double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    @Override
    public String getName() {
        return "MephiCircle";
    }
    /**
     * Every living entity in the same box except the caster is launched. Its velocity is replaced,
     * not added to.
     */
    private void launchEntities(Player caster, Location center) {
        World world = center.getWorld();
        if (world == null) return;

        Collection<Entity> nearby = center.getNearbyEntities(radius, radius, radius);
        for (Entity entity : nearby) {
            if (!(entity instanceof LivingEntity)) continue;
            if (entity.equals(caster)) continue; // skip caster

            LivingEntity target = (LivingEntity) entity;
            // Direction vector from center to target (horizontal)
            Vector away = target.getLocation().toVector().subtract(center.toVector());
            away.setY(0); // only horizontal

            // 0.0001 squared means within 0.01 blocks of the center, where a direction can't be
            // derived and a random horizontal one is used.
            if (away.lengthSquared() > 0.0001) {
                away.normalize().multiply(horizontalPower);
            } else {
                // target is nearly at center — pick random horizontal direction
                away = new Vector(Math.random() - 0.5, 0, Math.random() - 0.5).normalize().multiply(horizontalPower);
            }

            // Strong upward boost so they definitely leave ground
            away.setY(verticalPower);

            // Apply velocity (replace existing velocity so the blast is clear)
            target.setVelocity(away);
        }
    }
}

/*
 * Sends a line of explosions outward from the caster's eyes along the look direction, one every 2
 * ticks. Start and direction are copied into primitives at cast time, so turning afterwards does
 * not bend the wave. Each step explodes without fire, adds smoke and explosion particles around
 * the point, and moves two blocks further out.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class ExplosionWave implements Spell {

    private final int maxDistance = 40;
    private final float explosionPower = 3.5f;
    private final int particleRadius = 1;
    private final int blocksPerStep = 2;
    private final long initialDelayTicks = 2L;
    private final long stepPeriodTicks = 2L;
    private final int tickLimit = 40;

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(ExplosionWave.class);

    @Override
    public void cast(Player player) {
        Location startLoc = player.getEyeLocation();
        Vector dir = player.getLocation().getDirection().normalize();
        World world = startLoc.getWorld();
        if (world == null) return;
        final double x0 = startLoc.getX();
        final double y0 = startLoc.getY();
        final double z0 = startLoc.getZ();
        final double dx = dir.getX();
        final double dy = dir.getY();
        final double dz = dir.getZ();
        new BukkitRunnable() {
            // The wave starts 10 blocks out, leaving a gap in front of the caster.
            int distance = 10;
            int elapsedTicks = 0;
            final Location exLoc = new Location(world, 0, 0, 0);
            @Override
            public void run() {
                // Adds a fixed 2 per run rather than stepPeriodTicks.
                elapsedTicks += 2;
                // Distances 10, 12 up to 38 each explode, 15 blasts; the run at distance 40 stops
                // with elapsedTicks at 32, so with these values the distance limit ends the wave
                // before tickLimit.
                if (distance >= maxDistance || elapsedTicks > tickLimit) {
                    cancel();
                    return;
                }
                // exLoc is reused each step; looking along +x from x 0, the first blast is at x 10
                // and the last at x 38.
                exLoc.set(x0 + dx * distance, y0 + dy * distance, z0 + dz * distance);
                world.createExplosion(exLoc, explosionPower, false);
                spawnParticleEffects(exLoc);
                distance += blocksPerStep;
            }
        }.runTaskTimer(plugin, initialDelayTicks, stepPeriodTicks);
    }

    private void spawnParticleEffects(Location centerLoc) {
        World world = centerLoc.getWorld();
        if (world == null) return;
        int r = particleRadius;
        int r2 = r * r;
        double cx = centerLoc.getX();
        double cy = centerLoc.getY();
        double cz = centerLoc.getZ();
        Location tmp = new Location(world, 0, 0, 0);
        // Radius 1 admits only the centre and its six neighbours, so smoke and explosion particles
        // appear at 7 points, each shifted by 0.5.
        for (int x = -r; x <= r; x++) {
            int xx = x * x;
            for (int y = -r; y <= r; y++) {
                int xxyy = xx + y * y;
                for (int z = -r; z <= r; z++) {
                    if (xxyy + z * z <= r2) {
                        tmp.setX(cx + x + 0.5);
                        tmp.setY(cy + y + 0.5);
                        tmp.setZ(cz + z + 0.5);
                        world.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, tmp, 3, 0.2, 0.2, 0.2, 0.05);
                        world.spawnParticle(Particle.EXPLOSION, tmp, 2, 0.1, 0.1, 0.1, 0.02);
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return "Explosion Wave";
    }
}

/*
 * Sends a straight line of flame outward from the caster's eyes, advancing one block every two
 * ticks for up to 60 steps. The start point and the normalized direction are copied into final
 * locals at cast time, so the wave keeps its first path even if the player turns or moves. On each
 * step it spawns flame particles at the wave centre and may set the block there to fire. It also
 * damages and ignites every living entity other than the caster inside a box around the centre.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.NumberConversions;
import org.bukkit.util.Vector;

public class FlameWave implements Spell {

    // ---------------------
    // === TWEAK ME =======
    // ---------------------

    // Movement & Range
    private final int range = 60;
    /**
     * The distance from the start is stepDistance times the step number, so 60 steps reach 60
     * blocks.
     */
    private final double stepDistance = 1.0;

    // Timing
    private final long initialDelay = 0L;
    /**
     * Ticks between steps; 60 steps at 2 ticks each take 120 ticks.
     */
    private final long periodTicks = 2L;

    // Particles
    private final Particle particleType = Particle.FLAME;
    private final int particleCount = 20;
    /**
     * Offset used on all three axes when scattering particles around the centre.
     */
    private final double particleSpread = 0.6;
    private final double particleExtra = 0.02;

    // Fire behavior
    private final double igniteChance = 0.2;
    private final Material igniteType = Material.FIRE;

    // Entity damage
    private final double hitRadius = 2.5; // radius to check entities around wave center
    private final double damageAmount = 4.0; // half-heart = 1.0
    /**
     * Set on each hit rather than added, so repeated hits hold the fire at 60 ticks instead of
     * stacking.
     */
    private final int fireTicksOnHit = 60;
    // ---------------------

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(FlameWave.class);

    @Override
    public void cast(Player player) {
        Location start = player.getEyeLocation();
        final Vector dirVec = start.getDirection().normalize();
        final World world = start.getWorld(); // final so inner class can use safely
        // Returns before anything is scheduled if the eye location has no world.
        if (world == null) return;

        // final coordinates for start to use in anonymous runnable
        final double x0 = start.getX();
        final double y0 = start.getY();
        final double z0 = start.getZ();
        final double dx = dirVec.getX();
        final double dy = dirVec.getY();
        final double dz = dirVec.getZ();

        new BukkitRunnable() {
            int step = 0;
            // reusable Location to avoid allocations
            private final Location center = new Location(world, x0, y0, z0);

            @Override
            public void run() {
                // step starts at 0 and is incremented first, so the first run is 1 block out and
                // the 60th run is the last; the 61st run cancels.
                step++;
                if (step > range) {
                    cancel();
                    return;
                }

                // Example: on step 10 with direction (0.6, 0, 0.8), the centre is 6 blocks along x
                // and 8 along z from the eye.
                double dist = stepDistance * step;
                double cx = x0 + dx * dist;
                double cy = y0 + dy * dist;
                double cz = z0 + dz * dist;

                // update reusable center location
                center.set(cx, cy, cz);

                // spawn particles (particle spawning doesn't require exact position matching blocks)
                world.spawnParticle(particleType, cx, cy, cz, particleCount, particleSpread, particleSpread, particleSpread, particleExtra);

                // compute block coordinates efficiently (use floor)
                int bx = NumberConversions.floor(cx);
                int by = NumberConversions.floor(cy);
                int bz = NumberConversions.floor(cz);
                // Flooring maps a coordinate such as -0.5 to block -1, so negative positions land
                // in the right block.
                Block block = world.getBlockAt(bx, by, bz);

                // Ignite nearby 1 in five blocks
                if ((block.getType() == Material.AIR || block.isPassable()) && Math.random() < igniteChance) {
                    block.setType(igniteType);
                }

                // Damage nearby entities (half hearts)
                for (Entity e : world.getNearbyEntities(center, hitRadius, hitRadius, hitRadius)) {
                    if (e instanceof LivingEntity le && le != player) {
                        le.damage(damageAmount, player); // attribute damage to caster
                        le.setFireTicks(fireTicksOnHit);
                    }
                }
            }
        }.runTaskTimer(plugin, initialDelay, periodTicks);
    }

    @Override
    public String getName() {
        return "FlameWave";
    }
}

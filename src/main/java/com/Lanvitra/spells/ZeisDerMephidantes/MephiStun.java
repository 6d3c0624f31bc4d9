/*
 * Casting fires a bolt from the caster's eyes that moves 3 blocks per tick along the look
 * direction, for at most 20 steps, drawing green particles. Each step is ray-traced against
 * blocks, then the bolt looks for a living entity other than the caster within 1.5 blocks of its
 * head. On a block or entity hit it bursts into smoke and stops, and an entity that was hit gets
 * nausea and Slowness IV for 30 seconds.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.spells.Spell;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class MephiStun implements Spell {
    // Tunables
    private static final int RANGE = 60;                 // blokken
    private static final double STEP = 3.0;              // spring-stapgrootte (blokken)
    private static final double HIT_RADIUS = 1.5;        // hitbox-straal rond checksample
    /**
     * 600 ticks at 20 ticks per second.
     */
    private static final int DURATION_TICKS = 30 * 20;   // 30s

    // Lijn-golf (groene happy-villagers)
    private static final int WAVE_HAPPY_COUNT = 14;
    private static final double WAVE_SPREAD = 0.30;
    private static final double WAVE_SPEED = 0.04;
    private static final int LINE_SUBSTEPS = 3;          // interpolatie binnen iedere STEP voor strakkere lijn
    private static final int WAVE_HAPPY_PER_POINT = 8;   // klein burstje per substap

    // Explosierook
    private static final int SMOKE_EXPLODE_COUNT = 110;
    private static final double SMOKE_EXPLODE_SPREAD = 0.6;
    private static final double SMOKE_EXPLODE_SPEED = 0.08;

    /**
     * Finds the plugin whose class loader loaded this class, for use with the scheduler.
     */
    private static final Plugin PLUGIN = JavaPlugin.getProvidingPlugin(MephiStun.class);

    @Override
    public void cast(Player player) {
        Location start = player.getEyeLocation().clone();
        if (start.getWorld() == null) return;

        new BukkitRunnable() {
            final Location cursor = start.clone();
            // Fixed length 3 in the look direction, taken once at cast time, so later turning of
            // the caster does not bend the bolt.
            final Vector stepVec = start.getDirection().normalize().multiply(STEP);
            // ceil keeps the reach at or beyond RANGE: 60 / 3 gives exactly 20 steps, and a range
            // of 50 would give 17 steps reaching 51.
            final int maxSteps = (int) Math.ceil(RANGE / STEP);   // herhaalde stappen van STEP tot RANGE
            int step = 0;

            public void run() {
                // The counter rises on each run, so run 21 cancels after 20 steps.
                if (step++ >= maxSteps || cursor.getWorld() == null) { cancel(); return; }

                RayTraceResult wall;
                // Teken lijn met substappen ertussen (strakke lijn)
                {
                    // The step's starting point, needed both as the ray origin and as the start of
                    // the substep particles.
                    Location prev = cursor.clone();
                    cursor.add(stepVec);
                    // The whole step is traced, so a wall between two sample points stops the bolt
                    // at its face instead of being jumped.
                    wall = prev.getWorld().rayTraceBlocks(prev, stepVec, STEP, FluidCollisionMode.NEVER, true);
                    // The head is pulled back to the wall face, so the entity search and smoke
                    // below happen in front of the wall.
                    if (wall != null) {
                        cursor.set(wall.getHitPosition().getX(), wall.getHitPosition().getY(), wall.getHitPosition().getZ());
                    }
                    // substappen tussen prev -> cursor
                    Vector subDelta = stepVec.clone().multiply(1.0 / (LINE_SUBSTEPS + 1));
                    Location subPos = prev.clone();
                    for (int i = 0; i < LINE_SUBSTEPS; i++) {
                        subPos.add(subDelta);
                        subPos.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, subPos,
                                WAVE_HAPPY_PER_POINT, WAVE_SPREAD, WAVE_SPREAD, WAVE_SPREAD, WAVE_SPEED);
                    }
                    // Op de eindpositie nog iets meer deeltjes
                    cursor.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, cursor,
                            WAVE_HAPPY_COUNT, WAVE_SPREAD, WAVE_SPREAD, WAVE_SPREAD, WAVE_SPEED);
                }

                // Raak iets?
                LivingEntity hitEntity = null;
                // Only one entity is affected, whichever the search yields first; the filter skips
                // the caster and dead or invalid entities.
                for (LivingEntity e : cursor.getWorld().getNearbyEntitiesByType(LivingEntity.class, cursor, HIT_RADIUS, HIT_RADIUS, HIT_RADIUS,
                        en -> en != player && en.isValid() && !en.isDead())) {
                    hitEntity = e; break;
                }
                Block block = cursor.getBlock();
                // Counts as a hit when the ray struck a wall or the head sits inside a
                // non-passable block.
                boolean hitBlock = wall != null || (block != null && !block.isPassable());

                if (hitEntity != null || hitBlock) {
                    // Explosierook
                    cursor.getWorld().spawnParticle(Particle.SMOKE, cursor,
                            SMOKE_EXPLODE_COUNT, SMOKE_EXPLODE_SPREAD, SMOKE_EXPLODE_SPREAD, SMOKE_EXPLODE_SPREAD, SMOKE_EXPLODE_SPEED);

                    if (hitEntity != null) {
                        // Stun: misselijkheid + traagheid
                        hitEntity.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, DURATION_TICKS, 0, true, true, true));
                        hitEntity.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, DURATION_TICKS, 3, true, true, true));
                    }
                    // Ends the bolt after the first hit, so a single cast affects at most one
                    // entity.
                    cancel();
                }
            }
        }.runTaskTimer(PLUGIN, 0L, 1L);
    }

    @Override
    public String getName() {
        return "MephiStun";
    }
}

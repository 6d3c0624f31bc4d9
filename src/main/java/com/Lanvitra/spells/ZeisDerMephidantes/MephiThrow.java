/*
 * Launches the living entity the caster aims at within 12 blocks, throwing it along the caster's
 * horizontal facing and upward, then traces it with particles every tick. cast picks the target by
 * ray trace, sets its velocity once, and starts a task that sprays particles inside the target's
 * bounding box and at its midpoint. The task stops when the target is gone or dead, or after 80
 * ticks. After a short grace period it also stops when the target lands or nearly stops moving.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.spells.Spell;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class MephiThrow implements Spell {

    private static final double SELECT_RANGE    = 12.0;   // target selection max distance
    private static final double HORIZ_SPEED     = 3.8;    // throw horizontal speed
    private static final double UPWARD_VELOCITY = 1.35;   // throw vertical speed
    /**
     * Each tick spawns 4 × (7 + 27) = 136 particles at random points plus 10 + 36 = 46 at the
     * midpoint, 182 in all.
     */
    private static final int    TRAIL_SUBSTEPS  = 4;      // how many micro-samples per tick
    private static final int    TRAIL_HAPPY_PER = 7;      // HAPPY_VILLAGER per sub-step
    private static final int    TRAIL_SMOKE_PER = 27;     // SMOKE per sub-step

    // Extra nadruk op het midden van het doel
    private static final int    TRAIL_HAPPY_AT_TIP   = 10;
    private static final int    TRAIL_SMOKE_AT_TIP   = 36;
    private static final double TRAIL_SPREAD         = 0.22; // spread around trail sample (blocks)
    private static final double TRAIL_SPEED          = 0.01; // extra speed param for particles

    private static final int    MAX_TRAIL_TICKS = 80;     // safety limit to avoid infinite task
    /**
     * This is compared against the squared speed, so the trail stops below 0.1 blocks per tick.
     */
    private static final double STOP_VELOCITY_SQ = 0.01;
    /**
     * Without this grace, a target still standing when thrown would count as grounded on the first
     * runs and end the trail at once.
     */
    private static final int LANDING_GRACE_TICKS = 2;

    private static final Plugin PLUGIN =
        JavaPlugin.getProvidingPlugin(MephiThrow.class);

    @Override
    public void cast(Player player) {
        Location eye = player.getEyeLocation();
        World world = eye.getWorld();
        if (world == null) return;
        Vector dir = eye.getDirection().normalize();

        // The filter skips the caster, whose hitbox the ray starts in. Only living entities can
        // pass it, which makes the cast below valid.
        RayTraceResult rt = world.rayTraceEntities(eye, dir, SELECT_RANGE, entity ->
            (entity instanceof LivingEntity) && entity != player);
        if (rt == null || rt.getHitEntity() == null) return;
        LivingEntity target = (LivingEntity) rt.getHitEntity();

        Vector horiz = new Vector(dir.getX(), 0, dir.getZ());
        // Looking nearly straight up or down leaves almost no horizontal part, so the direction
        // comes from the player's location instead.
        if (horiz.lengthSquared() < 1e-6) {
            Vector fallback = player.getLocation().getDirection();
            horiz = new Vector(fallback.getX(), 0, fallback.getZ());
        }
        // Normalizing first fixes the horizontal speed at 3.8 whatever the pitch.
        horiz.normalize().multiply(HORIZ_SPEED);

        Vector throwVel = horiz.clone();
        throwVel.setY(UPWARD_VELOCITY);
        target.setVelocity(throwVel);

        Location midpoint = target.getLocation().add(0, target.getHeight() * 0.5, 0);
        world.spawnParticle(Particle.HAPPY_VILLAGER, midpoint, TRAIL_HAPPY_AT_TIP, TRAIL_SPREAD, TRAIL_SPREAD, TRAIL_SPREAD, TRAIL_SPEED);
        world.spawnParticle(Particle.SMOKE, midpoint, TRAIL_SMOKE_AT_TIP, TRAIL_SPREAD, TRAIL_SPREAD, TRAIL_SPREAD, 0.0);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (!target.isValid() || target.isDead() || target.getWorld() == null || ticks >= MAX_TRAIL_TICKS) {
                    cancel();
                    return;
                }
                // ticks > 2 is first true on the fourth run, because ticks is incremented only
                // after these checks.
                if (ticks > LANDING_GRACE_TICKS && (isOnGroundSafe(target) || target.getVelocity().lengthSquared() < STOP_VELOCITY_SQ)) {
                    cancel();
                    return;
                }
                ticks++;

                Location mid = target.getLocation().add(0, target.getHeight() * 0.5, 0);
                BoundingBox bb = target.getBoundingBox();
                ThreadLocalRandom rnd = ThreadLocalRandom.current();

                Location sampleLoc = mid.clone();
                for (int i = 0; i < TRAIL_SUBSTEPS; i++) {
                    double x = rnd.nextDouble(bb.getMinX(), bb.getMaxX());
                    double y = rnd.nextDouble(bb.getMinY(), bb.getMaxY());
                    double z = rnd.nextDouble(bb.getMinZ(), bb.getMaxZ());
                    sampleLoc.set(x, y, z);

                    world.spawnParticle(Particle.HAPPY_VILLAGER, sampleLoc, TRAIL_HAPPY_PER, TRAIL_SPREAD, TRAIL_SPREAD, TRAIL_SPREAD, TRAIL_SPEED);
                    world.spawnParticle(Particle.SMOKE, sampleLoc, TRAIL_SMOKE_PER, TRAIL_SPREAD, TRAIL_SPREAD, TRAIL_SPREAD, 0.0);
                }

                world.spawnParticle(Particle.HAPPY_VILLAGER, mid, TRAIL_HAPPY_AT_TIP, TRAIL_SPREAD, TRAIL_SPREAD, TRAIL_SPREAD, TRAIL_SPEED);
                world.spawnParticle(Particle.SMOKE, mid, TRAIL_SMOKE_AT_TIP, TRAIL_SPREAD, TRAIL_SPREAD, TRAIL_SPREAD, 0.0);
            }
        }.runTaskTimer(PLUGIN, 0L, 1L);
    }

    /**
     * If isOnGround throws, the entity counts as grounded when it is not rising and the block 0.1
     * below its feet is not passable.
     */
    private boolean isOnGroundSafe(LivingEntity e) {
        try {
            return e.isOnGround();
        } catch (Throwable t) {
            Location below = e.getLocation().clone().add(0, -0.1, 0);
            return e.getVelocity().getY() <= 0.0 && below.getBlock() != null && !below.getBlock().isPassable();
        }
    }

    @Override
    public String getName() {
        return "MephiThrow";
    }
}

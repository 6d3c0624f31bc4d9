/*
 * Casting hits every living entity except the caster inside a small box around an aim point for 8
 * damage, credited to the caster, with green and smoke particles. The point is the top centre of
 * the targeted block within 25 blocks or, when nothing is hit, 25 blocks along the caster's look
 * direction from the feet.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.spells.Spell;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class MephiSpark implements Spell {

    private static final int RANGE = 25;
    private static final int DAMAGE = 8;
    /**
     * Half-extents, so the hit box is 4 blocks wide on each axis, centred on the cast point.
     */
    private static final double RADIUS_X = 2.0;
    private static final double RADIUS_Y = 2.0;
    private static final double RADIUS_Z = 2.0;

    private static final int HAPPY_COUNT = 24;
    private static final int SMOKE_COUNT = 56;
    private static final double SPREAD_X = 0.35;
    private static final double SPREAD_Y = 0.35;
    private static final double SPREAD_Z = 0.35;
    private static final double SPEED_HAPPY = 0.01;
    private static final double SPEED_SMOKE = 0.0;

    @Override
    public void cast(Player player) {
        Location loc = getCastLocation(player);

        World world = loc.getWorld();
        // Stops before spawning particles or searching for entities when the point has no world.
        if (world == null) return;

        world.spawnParticle(Particle.HAPPY_VILLAGER, loc, HAPPY_COUNT, SPREAD_X, SPREAD_Y, SPREAD_Z, SPEED_HAPPY);
        world.spawnParticle(Particle.SMOKE,        loc, SMOKE_COUNT, SPREAD_X, SPREAD_Y, SPREAD_Z, SPEED_SMOKE);

        // Only the caster is excluded; other players inside the box are damaged as well.
        for (LivingEntity le : world.getNearbyEntitiesByType(LivingEntity.class, loc, RADIUS_X, RADIUS_Y, RADIUS_Z,
                e -> e != player)) {
            le.damage(DAMAGE, player);
        }
    }

    private Location getCastLocation(Player player) {
        Block targetBlock = player.getTargetBlockExact(RANGE);
        if (targetBlock != null) {
            // A block at 10, 64, -3 gives the point 10.5, 65.0, -2.5, the centre of its top face.
            return targetBlock.getLocation().add(0.5, 1.0, 0.5);
        } else {
            Location origin = player.getLocation();
            // Used when no block is in range, so the spark can go off in open air.
            return origin.add(origin.getDirection().multiply(RANGE));
        }
    }

    @Override
    public String getName() {
        return "MephiSpark";
    }
}

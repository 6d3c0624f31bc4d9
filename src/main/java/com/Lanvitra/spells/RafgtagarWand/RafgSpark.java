/*
 * Strikes a spot up to 35 blocks away along the caster's view with a sound, a burst of randomly
 * colored particles, and 4 damage to each living entity around it except the caster.
 * getCastLocation picks the point, which the sound, the particle burst and the damage query then
 * share.
 */
package com.Lanvitra.spells.RafgtagarWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class RafgSpark implements Spell {

    private static final int RANGE = 35;
    /**
     * Dealt once per entity per cast, with the caster as damage source.
     */
    private static final int DAMAGE = 4;

    /**
     * Half-sizes of the query box, so entities within 2.5 blocks of the point on each axis are
     * hit, box corners included.
     */
    private static final double RADIUS_X = 2.5;
    private static final double RADIUS_Y = 2.5;
    private static final double RADIUS_Z = 2.5;

    private static final org.bukkit.Particle POTION_PARTICLE = org.bukkit.Particle.ENTITY_EFFECT;
    private static final int PARTICLE_COUNT = 72;
    private static final double PARTICLE_SPEED = 0.06;
    private static final double SPREAD_X = 0.6;
    private static final double SPREAD_Y = 0.6;
    private static final double SPREAD_Z = 0.6;
    private static final boolean FORCE_VISIBLE = false;

    private static final float DARKEN_MIN = 0.87f;
    private static final float DARKEN_MAX = 0.94f;

    @Override
    public void cast(Player player) {
        Location loc = getCastLocation(player);

        World world = loc.getWorld();
        if (world == null) return;

        // Pitch 1.3 plays the sound higher than normal.
        world.playSound(loc, Sound.ENTITY_WOLF_HURT, 1.0f, 1.3f);

        // Potion-colored burst
        spawnPotionBurst(world, loc);

        // Damage all entities in the radius except the caster
        world.getNearbyLivingEntities(loc, RADIUS_X, RADIUS_Y, RADIUS_Z, le -> le != player)
                .forEach(le -> le.damage(DAMAGE, player));
    }

    private void spawnPotionBurst(World world, Location center) {
        java.util.concurrent.ThreadLocalRandom rnd = java.util.concurrent.ThreadLocalRandom.current();

        for (int i = 0; i < PARTICLE_COUNT; i++) {
            // Each particle gets its own offset in [-0.6, 0.6) per axis and its own color, hence
            // one spawn call per particle.
            double dx = (rnd.nextDouble() * 2 - 1) * SPREAD_X;
            double dy = (rnd.nextDouble() * 2 - 1) * SPREAD_Y;
            double dz = (rnd.nextDouble() * 2 - 1) * SPREAD_Z;

            // Cloned so the shared center is not shifted by each add.
            Location p = center.clone().add(dx, dy, dz);
            org.bukkit.Color c = randomDarkerColor(rnd);

            world.spawnParticle(POTION_PARTICLE, p, 1, 0, 0, 0, PARTICLE_SPEED, c, FORCE_VISIBLE);
        }
    }

    private static org.bukkit.Color randomDarkerColor(java.util.concurrent.ThreadLocalRandom rnd) {
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);

        float factor = DARKEN_MIN + rnd.nextFloat() * (DARKEN_MAX - DARKEN_MIN);
        r = clamp255(Math.round(r * factor));
        g = clamp255(Math.round(g * factor));
        b = clamp255(Math.round(b * factor));

        return org.bukkit.Color.fromRGB(r, g, b);
    }

    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private Location getCastLocation(Player player) {
        Block targetBlock = player.getTargetBlockExact(RANGE);
        // Top center of the targeted block; with no block in range, a point 35 blocks along the
        // view from the feet, on a copy of the player's location.
        if (targetBlock != null) return targetBlock.getLocation().add(0.5, 1.0, 0.5);
        Location origin = player.getLocation();
        return origin.add(origin.getDirection().multiply(RANGE));
    }

    @Override public String getName() { return "RafgSpark"; }
}

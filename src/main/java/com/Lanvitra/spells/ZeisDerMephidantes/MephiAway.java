/*
 * Casts a one-shot push. A particle arc is drawn step by step on a circle of radius 4 around the
 * cast point, starting in front of the caster and sweeping both ways until the ends meet behind.
 * Then every living entity near that point, except the caster, is thrown away from it. The cast
 * location is cloned once, so the arc and the launch stay where the spell was cast even if the
 * caster moves.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class MephiAway implements Spell {

    private final int radius = 4;
    private final double verticalPower = 1.2;
    private final double horizontalPower = 1.2;
    private final double slowdownFactor = 1.15;

    @Override
    public void cast(Player player) {
        Location castLoc = player.getLocation().clone();
        World world = castLoc.getWorld();
        if (world == null) return;

        // looking direction
        double theta0 = Math.atan2(player.getLocation().getDirection().getZ(), player.getLocation().getDirection().getX());

        // Calculate half circumference
        int nHalf = Math.max(8, (int) Math.round((Math.PI * 2 * radius) / 2.0));
        // nHalf = max(8, round(2π·4/2)) = 13, so each step turns π/13 and step 13 lands directly
        // behind the look direction.
        double dTheta = Math.PI / nHalf;

        // Track original Y for ground level
        double cx = castLoc.getX();
        double cy = castLoc.getY();
        double cz = castLoc.getZ();

        new BukkitRunnable() {
            int k = 0;
            double delayAcc = 0.0;

            @Override
            public void run() {
                if (k > nHalf) {
                    launchEntities(player, castLoc);
                    cancel();
                    return;
                }

                // Sla af en toe een tick over om de animatie te vertragen
                delayAcc += slowdownFactor - 1.0;
                // delayAcc grows by 0.15 per run, so about one run in seven is skipped: the 14
                // drawing steps take 16 ticks, and the launch happens on the 17th run.
                if (delayAcc >= 1.0) {
                    delayAcc -= 1.0;
                    return;
                }

                double tPlus = theta0 + k * dTheta;
                double tMinus = theta0 - k * dTheta;

                // positive direction at feet level (cy + 0.1)
                double x1 = cx + radius * Math.cos(tPlus);
                double z1 = cz + radius * Math.sin(tPlus);
                spawnParticles(new Location(world, x1, cy + 0.1, z1));

                // At k = 0 and k = nHalf both directions meet at the same point, so the mirror
                // point is drawn only in between.
                if (k != 0 && k != nHalf) {
                    // negative direction at feet level
                    double x2 = cx + radius * Math.cos(tMinus);
                    double z2 = cz + radius * Math.sin(tMinus);
                    spawnParticles(new Location(world, x2, cy + 0.1, z2));
                }

                // Only incremented on drawing runs, so skipped ticks do not shorten the arc.
                k++;
            }
        }.runTaskTimer(Wands.getInstance(), 0L, 1L);
    }

    private void spawnParticles(Location loc) {
        World world = loc.getWorld();
        if (world == null) return;
        
        world.spawnParticle(
            Particle.SMOKE,
            loc,
            60,
            0.4, 0.4, 0.4,
            0.08
        );
        world.spawnParticle(
            Particle.HAPPY_VILLAGER,
            loc,
            4,
            0.3, 0.3, 0.3,
            0.05
        );
    }

    private void launchEntities(Player caster, Location center) {
        World world = center.getWorld();
        if (world == null) return;
        
        // An axis-aligned box of half-size 4, so entities in its corners, up to about 5.7 blocks
        // away horizontally, are launched too.
        for (Entity entity : center.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof LivingEntity) || entity.equals(caster)) continue;
            LivingEntity target = (LivingEntity) entity;

            Vector direction = target.getLocation().toVector().subtract(center.toVector());
            direction.setY(0);
            // The horizontal push is normalised to length 1.2 and then Y is set to 1.2, so every
            // target gets the same launch regardless of distance.
            direction.normalize().multiply(horizontalPower);
            direction.setY(verticalPower);

            target.setVelocity(direction);
        }
    }

    @Override
    public String getName() {
        return "MephiAway";
    }
}

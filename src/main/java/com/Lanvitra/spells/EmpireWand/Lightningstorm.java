/*
 * Casts an arc of ball fireworks 15 blocks above the caster that starts in the look direction and
 * closes into a full circle. It then strikes lightning on every living entity near the cast point
 * except the caster and sets off a star firework. A one-tick repeating task walks two mirrored
 * points around the ring, sometimes skipping a tick to stretch the animation. It calls
 * strikeAndFinale once the two points meet behind the caster.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import java.util.Collection;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class Lightningstorm implements Spell {
    private final int radius = 13;
    private final int lightningRadius = 10;
    private final double slowdownFactor = 1.3;

    /**
     * This is static, so Wands.getInstance() is read once, when the class is first initialised.
     */
    private static final NamespacedKey FIREWORK_SPELL_KEY = new NamespacedKey(Wands.getInstance(), "spell_firework");
    private static final FireworkEffect RING_EFFECT = FireworkEffect.builder()
            .with(FireworkEffect.Type.BALL).withColor(Color.AQUA).withFade(Color.WHITE).build();
    private static final FireworkEffect FINALE_EFFECT = FireworkEffect.builder()
            .with(FireworkEffect.Type.STAR).withColor(Color.AQUA).build();

    @Override
    public void cast(Player player) {
        Location castLoc = player.getLocation().clone();
        World world = castLoc.getWorld();
        if (world == null) return;

        // Precompute angles
        double theta0 = Math.atan2(
                player.getLocation().getDirection().getZ(),
                player.getLocation().getDirection().getX()
        );

        // With radius 13, round(π·13) = 41, so each side takes 41 steps of π/41 and neighbouring
        // points are about 13·π/41 ≈ 1 block apart. The floor of 8 only matters for radii under
        // about 2.4.
        int nHalf = Math.max(8, (int) Math.round(Math.PI * radius));
        double dTheta = Math.PI / nHalf;

        double cx = castLoc.getX();
        double cy = castLoc.getY() + 15; // spawn above ground
        double cz = castLoc.getZ();

        new BukkitRunnable() {
            int k = 0;
            double delayAcc = 0.0;
            // These are reused each run through set() instead of creating a new Location per
            // point.
            final Location ringLoc1 = new Location(world, 0, 0, 0);
            final Location ringLoc2 = new Location(world, 0, 0, 0);

            @Override
            public void run() {
                // k runs from 0 to nHalf inclusive, so the finale fires on the run after the point
                // at k = 41 is drawn.
                if (k > nHalf) {
                    // Final lightning + finale
                    strikeAndFinale(player, castLoc);
                    cancel();
                    return;
                }

                // Skip a run whenever the accumulator wraps to slow the ring down
                delayAcc += slowdownFactor - 1.0;
                if (delayAcc >= 1.0) {
                    delayAcc -= 1.0;
                    return;
                }

                double tPlus = theta0 + k * dTheta;
                double tMinus = theta0 - k * dTheta;

                // Spawn mirrored ring points on both sides of the look direction
                double x1 = cx + radius * Math.cos(tPlus);
                double z1 = cz + radius * Math.sin(tPlus);
                ringLoc1.set(x1, cy, z1);
                spawnFireworkEffect(ringLoc1, RING_EFFECT);

                // At k = 0 both angles equal theta0, and at k = nHalf they differ by 2π and land
                // on the same point behind the caster. The mirrored firework is left out in both
                // cases to avoid a duplicate.
                if (k != 0 && k != nHalf) {
                    double x2 = cx + radius * Math.cos(tMinus);
                    double z2 = cz + radius * Math.sin(tMinus);
                    ringLoc2.set(x2, cy, z2);
                    spawnFireworkEffect(ringLoc2, RING_EFFECT);
                }

                k++;
            }
        }.runTaskTimer(Wands.getInstance(), 0L, 1L);
    }

    private void strikeAndFinale(Player caster, Location castLoc) {
        World world = castLoc.getWorld();
        if (world == null) return;

        // Strike lightning on nearby entities
        Collection<Entity> nearby = castLoc.getNearbyEntities(lightningRadius, lightningRadius, lightningRadius);
        for (Entity e : nearby) {
            if (e instanceof LivingEntity && e != caster) {
                e.getWorld().strikeLightning(e.getLocation());
            }
        }

        // Finale firework above cast center
        Location finalLoc = castLoc.clone().add(0, 5, 0);
        spawnFireworkEffect(finalLoc, FINALE_EFFECT);
    }

    /**
     * Returns without spawning if the location has no world. Otherwise it sets the meta after
     * spawning, makes the firework silent at power 0, tags it with the value lightningstorm, and
     * detonates it one tick later.
     */
    private void spawnFireworkEffect(Location loc, FireworkEffect effect) {
        World world = loc.getWorld();
        if (world == null) return;

        Firework fw = world.spawn(loc, Firework.class);
        FireworkMeta fwm = fw.getFireworkMeta();
        fwm.addEffect(effect);
        fwm.setPower(0);
        fw.setFireworkMeta(fwm);
        fw.setSilent(true);

        // Tag the firework as a spell firework
        fw.getPersistentDataContainer().set(FIREWORK_SPELL_KEY, PersistentDataType.STRING, "lightningstorm");

        new BukkitRunnable() {
            @Override
            public void run() {
                fw.detonate();
            }
        }.runTaskLater(Wands.getInstance(), 1L);
    }

    @Override
    public String getName() {
        return "Lightning Storm";
    }
}

/*
 * Flings living entities near the caster's aim point straight up and gives each of them a short
 * particle trail. cast picks a target point, spawns a quickly detonated firework there, then gives
 * each living entity other than the caster inside a box around the point an upward velocity. It
 * then starts a separate trail task for each of those entities. Each trail task plays an
 * ender-signal effect at its entity every few ticks and stops when the entity dies or is invalid,
 * when too many runs have passed, or when a non-air block is directly below it.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class Launch implements Spell {

    /**
     * Reach for the target block, and also the distance used for the fallback point when no block
     * is hit.
     */
    private final int range = 50;
    /**
     * Half-size, in blocks, of the box searched around the target point on every axis.
     */
    private final int launchRadius = 3;
    /**
     * The velocity is set rather than added, so each entity's earlier motion is replaced by (0, 2,
     * 0).
     */
    private final double launchPower = 2.0;
    /**
     * Compared with a run counter, not game ticks: runs with old counter values 0 to 50 continue,
     * giving up to 51 effects about 150 game ticks after the 6-tick delay.
     */
    private final int maxTrailTicks = 50;

    // Firework Effect
    private final FireworkEffect.Type fwType = FireworkEffect.Type.BALL;
    private final org.bukkit.Color fwPrimary = org.bukkit.Color.BLUE;
    private final org.bukkit.Color fwFade = org.bukkit.Color.PURPLE;
    private final int fwPower = 1; // Lower = quicker detonation
    private final boolean fwSilent = true;
    /**
     * Ticks between spawning the firework and calling detonate.
     */
    private final long fwDetonateDelay = 2;

    // Task Settings
    private final long trailInitialDelay = 6;
    private final long trailPeriod = 3;

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(Launch.class);
    /**
     * Same key name as in Explosive; this spell stores "launch" under it.
     */
    private final NamespacedKey fireworkKey = new NamespacedKey(plugin, "spell_firework");
    private final FireworkEffect prebuiltEffect = FireworkEffect.builder()
            .withColor(fwPrimary)
            .withFade(fwFade)
            .with(fwType)
            .flicker(false)
            .trail(false)
            .build();

    @Override
    public void cast(Player player) {
        Block targetBlock = player.getTargetBlockExact(range);
        Location targetLoc;

        if (targetBlock != null) {
            Location bLoc = targetBlock.getLocation();
            // Centre of the top face of the hit block: +0.5 on x and z, and +1 on y.
            targetLoc = new Location(bLoc.getWorld(), bLoc.getX() + 0.5, bLoc.getY() + 1.0, bLoc.getZ() + 0.5);
        } else {
            Location base = player.getLocation();
            // With no block in range, the point lies range blocks along the look direction,
            // measured from the feet location rather than the eyes.
            targetLoc = base.add(base.getDirection().multiply(range));
        }

        World world = targetLoc.getWorld();
        if (world == null) return;

        spawnFireworkEffect(world, targetLoc);

        double r = launchRadius;
        // Box search with r on each axis, so entities in the corners farther than r away still
        // count.
        Collection<Entity> nearby = world.getNearbyEntities(targetLoc, r, r, r);
        Vector up = new Vector(0, launchPower, 0);

        for (Entity e : nearby) {
            if (e instanceof LivingEntity le && le != player) {
                le.setVelocity(up);
                startParticleTrail(le);
            }
        }
    }

    private void spawnFireworkEffect(World world, Location loc) {
        Firework fw = world.spawn(loc, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(prebuiltEffect);
            meta.setPower(fwPower); // Lower power = faster burst
            f.setFireworkMeta(meta);
            f.setSilent(fwSilent);
            // Marks the firework with "launch" under the shared key.
            f.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, "launch");
        });
        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, fwDetonateDelay); // detonate quickly
    }

    private void startParticleTrail(LivingEntity entity) {
        new BukkitRunnable() {
            int ticks = 0;
            // Reused every run; only its world and coordinates are overwritten.
            final Location below = new Location(entity.getWorld(), 0, 0, 0);

            @Override
            public void run() {
                // ticks++ compares the old value, so the 52nd run is the one that cancels.
                if (!entity.isValid() || entity.isDead() || ticks++ > maxTrailTicks) {
                    cancel();
                    return;
                }

                Location loc = entity.getLocation();
                World w = loc.getWorld();
                if (w == null) {
                    cancel();
                    return;
                }

                below.setWorld(w);
                below.setX(loc.getX());
                below.setY(loc.getY() - 1);
                below.setZ(loc.getZ());

                // Stops once the block one below the entity is not air (cave air counts as air).
                // The 6-tick start delay gives the launch time to lift the entity off the ground
                // first.
                if (!below.getBlock().getType().isAir()) {
                    cancel();
                    return;
                }

                // Played at the entity's own position once per run, every 3 ticks.
                w.playEffect(loc, Effect.ENDER_SIGNAL, 0);
            }
        }.runTaskTimer(plugin, trailInitialDelay, trailPeriod);
    }

    @Override
    public String getName() {
        return "Launch";
    }
}

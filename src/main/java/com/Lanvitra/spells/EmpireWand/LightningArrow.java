/*
 * Launches an arrow from the caster and follows it with a repeating task that leaves burst
 * fireworks along its path. When the arrow stops moving or disappears, the task spawns one more
 * firework and strikes lightning at that spot. The task keeps its own previous coordinates plus a
 * one-element holder for the last seen location, and it falls back on that holder if the arrow is
 * gone. All fireworks come from spawnFireworkEffect, which reuses one effect built in the
 * constructor and detonates each firework a tick after spawning it.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class LightningArrow implements Spell {

    // ========== CONFIGURATION ==========
    private final double initialSpeedMultiplier = 2.0;      // arrow speed in blocks per tick

    private final int maxRuns = 200;                        // maximum number of task runs before the arrow is removed

    private final long taskInitialDelay = 2L;               // ticks until first run
    private final long taskPeriod = 2L;                     // ticks between runs


    private final long fireworkDetonateDelay = 1L;          // ticks after spawn to detonate firework

    private final FireworkEffect.Type fwType = FireworkEffect.Type.BURST;
    private final Color fwColor = Color.AQUA;
    private final Color fwFade = Color.WHITE;
    private final boolean fwFlicker = true;
    private final int fwPower = 0;
    private final boolean fwSilent = true;
    // ==============================================================================

    private final JavaPlugin plugin;
    private final NamespacedKey fireworkKey;
    private final FireworkEffect prebuiltEffect;

    public LightningArrow() {
        // Resolves the plugin that loaded this class; it owns the scheduled tasks and the
        // namespace of the tag key.
        this.plugin = JavaPlugin.getProvidingPlugin(LightningArrow.class);
        this.fireworkKey = new NamespacedKey(plugin, "spell_firework");
        this.prebuiltEffect = FireworkEffect.builder()
                .with(fwType)
                .withColor(fwColor)
                .withFade(fwFade)
                .flicker(fwFlicker)
                .build();
    }

    @Override
    public void cast(Player player) {
        Arrow arrow = player.launchProjectile(Arrow.class);
        // The look direction is a unit vector, so multiplying it by 2.0 gives 2 blocks per tick
        // and replaces the default launch speed.
        arrow.setVelocity(player.getEyeLocation().getDirection().multiply(initialSpeedMultiplier));

        // A single-element array lets the anonymous task replace the stored location. It starts at
        // the launch point, which is what the fallback strikes if the arrow is already gone on the
        // first run.
        Location[] lastKnown = new Location[]{arrow.getLocation().clone()};

        new BukkitRunnable() {
            private double prevX, prevY, prevZ;
            private boolean hasPrev = false;
            private int runs = 0;

            @Override
            public void run() {
                runs++;

                // With a 2-tick period, 200 runs cap the flight at about 400 ticks after the first
                // 2-tick delay. The arrow is then removed without any lightning or firework.
                if (runs > maxRuns) {
                    if (arrow.isValid()) arrow.remove();
                    cancel();
                    return;
                }

                // lastKnown holds the position from the previous run, up to 2 ticks old, so the
                // strike lands where the arrow was last seen moving.
                if (!arrow.isValid() || arrow.isDead()) {
                    // Fallback: impact detected because arrow disappeared
                    Location impactLoc = lastKnown[0];
                    World w = impactLoc.getWorld();
                    if (w != null) {
                        spawnFireworkEffect(w, impactLoc);
                        w.strikeLightning(impactLoc);
                    }
                    if (arrow.isValid()) arrow.remove();
                    cancel();
                    return;
                }

                Location current = arrow.getLocation();
                World world = current.getWorld();
                if (world == null) {
                    if (arrow.isValid()) arrow.remove();
                    cancel();
                    return;
                }

                double cx = current.getX(), cy = current.getY(), cz = current.getZ();

                // Stationary = impact detection
                if (hasPrev && prevX == cx && prevY == cy && prevZ == cz) {
                    spawnFireworkEffect(world, current);
                    world.strikeLightning(current);
                    arrow.remove();
                    cancel();
                    return;
                }

                // Spawn trail every other run
                if (runs % 2 == 0) {
                    spawnFireworkEffect(world, current);
                }

                // Update position history
                prevX = cx;
                prevY = cy;
                prevZ = cz;
                hasPrev = true;
                // This is set only on runs that did not end the task, so the fallback strikes the
                // position from the last run that was still moving.
                lastKnown[0] = current;
            }
        }.runTaskTimer(plugin, taskInitialDelay, taskPeriod);
    }

    /**
     * Spawns a silent power-0 firework with the shared effect and tags it in its persistent data
     * under the spell_firework key with the value lightning_arrow. It then schedules detonate for
     * fireworkDetonateDelay (1) tick later.
     */
    private void spawnFireworkEffect(World world, Location loc) {
        Firework fw = world.spawn(loc, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(prebuiltEffect);
            meta.setPower(fwPower);
            f.setFireworkMeta(meta);
            f.setSilent(fwSilent);
            f.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, "lightning_arrow");
        });

        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, fireworkDetonateDelay);
    }

    @Override
    public String getName() {
        return "Lightning Arrow";
    }
}

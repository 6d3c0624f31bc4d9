/*
 * Toggles a per-player flamethrower: the first cast starts a task that sets fire in the air block
 * above whatever block the player looks at, and the next cast stops it. Running tasks are kept in
 * a static map keyed by player UUID and shared by every instance. Each start registers the spell
 * with ContinuousSpellManager, and each stopSpell unregisters it. stopSpell removes one entry,
 * cancels its task, unregisters it and sends the off message; stopAllSpells cancels and clears
 * every entry without unregistering or messaging.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.ContinuousSpell;
import com.Lanvitra.spells.ContinuousSpellManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Flamethrower implements ContinuousSpell {

    /**
     * Reach in blocks for getTargetBlockExact; when nothing is within it, nothing burns that tick.
     */
    private final int maxRange = 150;
    /**
     * Particles appear only on ticks whose counter is a multiple of this, and only when a fire was
     * placed on that tick.
     */
    private final int particleEveryNTicks = 5;
    private final int particleCount = 15;
    private final double particleSpread = 0.3;
    private final double particleSpeed = 0.05;

    /**
     * Static, so the toggle works across Flamethrower instances; a player has at most one entry.
     */
    private final static Map<UUID, BukkitTask> activeFlamethrowers = new HashMap<>();
    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(Flamethrower.class);
    
    private static final Component MSG_ON = Component.text("")
        .append(Component.text("[", NamedTextColor.GOLD))
        .append(Component.text("X", NamedTextColor.WHITE))
        .append(Component.text("] FlameThrower is nu aan!", NamedTextColor.GOLD));

    private static final Component MSG_OFF = Component.text("")
        .append(Component.text("[", NamedTextColor.GOLD))
        .append(Component.text("X", NamedTextColor.WHITE))
        .append(Component.text("] FlameThrower is nu uit!", NamedTextColor.GOLD));

    @Override
    public void cast(Player player) {
        UUID playerId = player.getUniqueId();

        // A cast while the flamethrower is running acts as the off switch.
        if (activeFlamethrowers.containsKey(playerId)) {
            stopSpell(player);
            return;
        }

        player.sendMessage(MSG_ON);

        // First runs 2 ticks after the cast, then every tick until it is cancelled.
        BukkitTask flamethrowerTask = new BukkitRunnable() {
            private int ticks = 0;

            @Override
            public void run() {
                if (!player.isValid() || player.isDead()) {
                    // stopSpell cancels this same task through the map; the direct cancel also
                    // ends the task if the map entry is already gone.
                    stopSpell(player);
                    this.cancel();
                    return;
                }

                Block targetBlock = player.getTargetBlockExact(maxRange);
                if (targetBlock != null) {
                    // Targets the block above the hit block, which is changed only when it is
                    // exactly AIR.
                    Location fireLocation = targetBlock.getLocation().add(0, 1, 0);
                    World world = fireLocation.getWorld();
                    if (world == null) {
                        // The counter still advances, so the particle rhythm follows elapsed
                        // ticks.
                        ticks++;
                        return; // Skip this tick if world is null
                    }

                    if (fireLocation.getBlock().getType() == Material.AIR) {
                        fireLocation.getBlock().setType(Material.FIRE);

                        // Example: ticks 0, 5 and 10 may show particles, so a steady stream of new
                        // fires gets a burst on every fifth tick.
                        if (ticks % particleEveryNTicks == 0) {
                            // Spawn particles at the fire location center
                            double px = fireLocation.getX() + 0.5;
                            double py = fireLocation.getY() + 0.5;
                            double pz = fireLocation.getZ() + 0.5;
                            
                            // Use the particle count and spread
                            world.spawnParticle(
                                Particle.FLAME,
                                px, py, pz,
                                particleCount,
                                particleSpread, particleSpread, particleSpread,
                                particleSpeed
                            );
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 2L, 1L);

        // Stored right after scheduling, and the first run comes at least 2 ticks later, so the
        // entry exists before run can call stopSpell.
        activeFlamethrowers.put(playerId, flamethrowerTask);
        ContinuousSpellManager.registerActiveSpell(player, this);
    }

    @Override
    public void stopSpell(Player player) {
        UUID playerId = player.getUniqueId();
        // remove returns null when nothing is active, so a second stop does nothing and sends no
        // message.
        BukkitTask task = activeFlamethrowers.remove(playerId);

        if (task != null) {
            task.cancel();
            ContinuousSpellManager.unregisterActiveSpell(player, this);
            player.sendMessage(MSG_OFF);
        }
    }

    @Override
    public boolean isActive(Player player) {
        return activeFlamethrowers.containsKey(player.getUniqueId());
    }

    @Override
    public void stopAllSpells() {
        // Cancel all flamethrower tasks
        for (BukkitTask task : activeFlamethrowers.values()) {
            if (task != null) task.cancel();
        }
        // Clears the shared map for every player at once.
        activeFlamethrowers.clear();
    }

    @Override
    public String getName() {
        return "Flamethrower";
    }
}

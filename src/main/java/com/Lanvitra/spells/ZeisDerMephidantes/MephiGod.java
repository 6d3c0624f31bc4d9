/*
 * Toggles a per-player effect made of two long potion effects and a rotating green halo drawn by a
 * repeating task. cast looks up the player in the static activePlayers map: if an entry exists it
 * calls deactivateSpell, otherwise activateSpell. activateSpell stores the halo task in that map,
 * and deactivateSpell, cleanupPlayer and stopAllSpells remove or cancel it. The halo task also
 * ends itself and drops its entry once the player is offline.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.spells.Spell;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class MephiGod implements Spell {
    /**
     * Static, so every instance shares one map keyed by the Player object; an entry means the halo
     * task is running for that player.
     */
    private static final Map<Player, BukkitTask> activePlayers = new HashMap<>();
    private static final Particle.DustOptions GREEN_DUST =
            new Particle.DustOptions(Color.fromRGB(0, 208, 0), 1.0F);
    private static final Component PREFIX = Component.text("[", NamedTextColor.GOLD)
            .append(Component.text("X", NamedTextColor.WHITE))
            .append(Component.text("] ", NamedTextColor.GOLD));

    @Override
    public void cast(Player player) {
        if (activePlayers.containsKey(player)) {
            deactivateSpell(player);
            player.sendMessage(PREFIX.append(Component.text("MephiGod gestopt.", NamedTextColor.GOLD)));
        } else {
            activateSpell(player);
            player.sendMessage(PREFIX.append(Component.text("MephiGod gestart.", NamedTextColor.GOLD)));
        }
    }

    private void activateSpell(Player player) {
        // Apply effects
        player.addPotionEffect(new PotionEffect(PotionEffectType.INSTANT_HEALTH, 999999, 3, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 999999, 3, false, false));

        // Start particle effect
        BukkitTask particleTask = new BukkitRunnable() {
            private double angle = 0.0;

            @Override
            public void run() {
                // An offline player stops the task and loses the map entry.
                if (!player.isOnline()) {
                    this.cancel();
                    activePlayers.remove(player);
                    return;
                }

                // The halo is centred 1.9 blocks above the player's feet and is recomputed on each
                // run, so it follows the player.
                Location haloCenter = player.getLocation().add(0, 1.9, 0);
                double baseRadius = 0.35;
                
                // Create layered rotating particle ring
                for (int layer = 0; layer < 3; layer++) {
                    // Layers 0 to 2 sit 0, 0.05 and 0.10 above the centre, with radii 0.35, 0.37
                    // and 0.39.
                    double layerHeight = layer * 0.05;
                    double layerRadius = baseRadius + layer * 0.02;
                    
                    for (int i = 0; i < 20; i++) {
                        // The 20 points are 2π/20 ≈ 0.314 rad apart, all shifted by the current
                        // rotation angle.
                        double particleAngle = angle + (i * 2 * Math.PI / 20);
                        double x = Math.cos(particleAngle) * layerRadius;
                        double z = Math.sin(particleAngle) * layerRadius;
                        
                        Location particleLoc = haloCenter.clone().add(x, layerHeight, z);
                        player.getWorld().spawnParticle(
                            Particle.DUST,
                            particleLoc,
                            1,
                            GREEN_DUST
                        );
                    }
                }
                
                // The task runs every 2 ticks, adding 0.5 rad each time; after 13 runs angle
                // reaches 6.5 ≥ 2π and is set back to 0.
                angle += 0.5; // Rotation speed
                if (angle >= 2 * Math.PI) {
                    angle = 0;
                }
            }
        }.runTaskTimer(Bukkit.getPluginManager().getPlugin("Wands"), 0L, 2L);

        // The entry is added only after the task is scheduled, so the next cast finds it and
        // toggles off.
        activePlayers.put(player, particleTask);
    }

    private static void deactivateSpell(Player player) {
        player.removePotionEffect(PotionEffectType.INSTANT_HEALTH);
        player.removePotionEffect(PotionEffectType.RESISTANCE);
        
        // The task is cancelled before its entry is removed.
        BukkitTask task = activePlayers.get(player);
        if (task != null) {
            task.cancel();
            activePlayers.remove(player);
        }
    }

    @Override
    public String getName() {
        return "MephiGod";
    }

    /** Ends the spell for a player who quits, so its effects are not saved with them. */
    public static void cleanupPlayer(Player player) {
        if (activePlayers.containsKey(player)) deactivateSpell(player);
    }

    // Static method to stop all active MephiGod spells
    public static void stopAllSpells() {
        // Entries are not removed inside the loop; the map is cleared once afterwards.
        for (Map.Entry<Player, BukkitTask> entry : activePlayers.entrySet()) {
            Player player = entry.getKey();
            BukkitTask task = entry.getValue();
            
            player.removePotionEffect(PotionEffectType.INSTANT_HEALTH);
            player.removePotionEffect(PotionEffectType.RESISTANCE);
            task.cancel();
        }
        activePlayers.clear();
    }
}

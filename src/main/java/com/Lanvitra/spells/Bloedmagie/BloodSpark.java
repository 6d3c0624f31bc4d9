/*
 * Damages living entities near the looked-at point with a 7-point hit credited to the caster and
 * shows a silent firework burst there. The point is the centre on top of the target block, or 50
 * blocks along the view direction from the player's feet when no block is hit.
 */
package com.Lanvitra.spells.Bloedmagie;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;

public class BloodSpark implements Spell {

    private final int range = 50;
    private final int damageRadius = 3;
    private final double damage = 7.0;
    private static final NamespacedKey FIREWORK_SPELL_KEY =
            new NamespacedKey(Wands.getInstance(), "spell_firework");

    @Override
    public void cast(Player player) {
        Block targetBlock = player.getTargetBlockExact(range);
        Location targetLoc;

        if (targetBlock != null) {
            targetLoc = targetBlock.getLocation().add(0.5, 1, 0.5);
        } else {
            Location base = player.getLocation();
            // base is a copy of the player's location, so add moves it to the far end of the
            // 50-block line.
            targetLoc = base.add(base.getDirection().multiply(range));
        }

        
        spawnBloodFirework(targetLoc);

        
        // Half-sizes of 3 make a 6-block box around the point; every living entity in it except
        // the caster takes damage credited to the player.
        Collection<Entity> nearbyEntities = targetLoc.getNearbyEntities(damageRadius, damageRadius, damageRadius);
        for (Entity entity : nearbyEntities) {
            if (entity instanceof LivingEntity living && !entity.equals(player)) {
                living.damage(damage, player);
            }
        }
    }

    private void spawnBloodFirework(Location loc) {
        // Nothing is spawned when the location has no world.
        if (loc.getWorld() == null) return;

        Firework fw = loc.getWorld().spawn(loc, Firework.class);
        FireworkMeta fwm = fw.getFireworkMeta();
        fwm.addEffect(FireworkEffect.builder()
                .withColor(Color.fromRGB(0x3D0000))
                .withFade(Color.BLACK)
                .with(FireworkEffect.Type.BURST)
                .flicker(true)
                .trail(false)
                .build());
        fwm.setPower(1);
        fw.setFireworkMeta(fwm);
        fw.setSilent(true);
        // Same key as the other blood spells use; the value names this spell.
        fw.getPersistentDataContainer().set(FIREWORK_SPELL_KEY, PersistentDataType.STRING, "bloodspark");

        // Detonated after 2 ticks so the burst happens at the target point.
        Bukkit.getScheduler().runTaskLater(Wands.getInstance(), fw::detonate, 2L);
    }

    @Override
    public String getName() {
        return "Blood Spark";
    }
}

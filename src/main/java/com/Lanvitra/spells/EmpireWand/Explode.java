/*
 * Detonates a firework and then a fire-setting explosion at the block the caster is looking at
 * within 50 blocks. With no block hit, the point is 50 blocks along the look direction from the
 * caster's feet. Both delays count from the cast: the firework pops after 3 ticks and the
 * explosion follows at 5.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class Explode implements Spell {

    /**
     * Reach of the block ray trace, and the fallback distance when nothing is hit.
     */
    private final int range = 50;
    private final float explosionPower = 5f;
    private final int delayTicks = 5;
    private final long fireworkDetonateDelay = 3L;

    private final int fireworkPower = 1;
    private final Color fireworkPrimary = Color.WHITE;
    private final Color fireworkFade = Color.BLACK;
    private final FireworkEffect.Type fireworkType = FireworkEffect.Type.BURST;
    private final boolean fireworkSilent = true;

    /**
     * Centres the point on the block's x and z while leaving y at its bottom face.
     */
    private final double offsetX = 0.5;
    private final double offsetY = 0;
    private final double offsetZ = 0.5;

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(Explode.class);
    private final NamespacedKey fireworkKey = new NamespacedKey(plugin, "spell_firework");

    private final FireworkEffect prebuiltEffect = FireworkEffect.builder()
            .withColor(fireworkPrimary)
            .withFade(fireworkFade)
            .with(fireworkType)
            .flicker(false)
            .trail(false)
            .build();

    @Override
    public void cast(Player player) {
        // getTargetBlockExact returns null when no block is hit within range.
        Block targetBlock = player.getTargetBlockExact(range);
        Location targetLoc;

        if (targetBlock != null) {
            Location bLoc = targetBlock.getLocation();
            targetLoc = new Location(
                    bLoc.getWorld(),
                    bLoc.getX() + offsetX,
                    bLoc.getY() + offsetY,
                    bLoc.getZ() + offsetZ
            );
        } else {
            Location base = player.getLocation();
            // Measured from the feet, not the eyes: looking level from y 64 gives a point 50
            // blocks ahead at y 64.
            targetLoc = base.add(base.getDirection().multiply(range));
        }

        World world = targetLoc.getWorld();
        if (world == null) return;

        spawnFireworkEffect(world, targetLoc);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            World w = targetLoc.getWorld();
            // The world is read again at run time, and the three-argument form sets fire.
            if (w != null) w.createExplosion(targetLoc, explosionPower, true);
        }, delayTicks);
    }

    private void spawnFireworkEffect(World world, Location loc) {
        Firework fw = world.spawn(loc, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(prebuiltEffect);
            meta.setPower(fireworkPower);
            f.setFireworkMeta(meta);
            f.setSilent(fireworkSilent);
            f.getPersistentDataContainer()
                    .set(fireworkKey, PersistentDataType.STRING, "explode");
        });

        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, fireworkDetonateDelay);
    }

    @Override
    public String getName() {
        return "Explode";
    }
}

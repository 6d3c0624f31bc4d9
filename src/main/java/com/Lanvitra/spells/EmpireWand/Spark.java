/*
 * Finds a point up to 60 blocks along the caster's gaze and detonates a silent black-to-red burst
 * firework there. It deals 10 damage, credited to the caster, to every other living entity inside
 * a box with half-extents of 3. getCastLocation resolves the point, and cast then spawns and tags
 * the firework and applies the damage.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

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
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Spark implements Spell {

    // ========== CONFIGURATION ==========
    private static final int RANGE = 60;
    private static final int DAMAGE = 10;
    private static final double RADIUS_X = 3.0;
    private static final double RADIUS_Y = 3.0;
    private static final double RADIUS_Z = 3.0;

    /**
     * Zero delay still defers detonate to a later server tick, so entities are damaged before the
     * firework detonates.
     */
    private static final long DETONATE_DELAY_TICKS = 0L;
    private static final int POWER = 1;

    // ==========================================================
    private static final Plugin PLUGIN = JavaPlugin.getProvidingPlugin(Spark.class);
    /**
     * The value spark marks these fireworks under the shared key name.
     */
    private static final NamespacedKey SPELL_FIREWORK_KEY = new NamespacedKey(PLUGIN, "spell_firework");

    private static final FireworkEffect FIREWORK_EFFECT = FireworkEffect.builder()
            .withColor(Color.BLACK)
            .withFade(Color.RED)
            .with(FireworkEffect.Type.BURST)
            .flicker(true)
            .trail(false)
            .build();

    @Override
    public void cast(Player player) {
        Location loc = getCastLocation(player);
        World world = loc.getWorld();
        if (world == null) return;

        // Spawn firework
        world.spawn(loc, Firework.class, fw -> {
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(FIREWORK_EFFECT);
            meta.setPower(POWER);
            fw.setFireworkMeta(meta);
            fw.setSilent(true);
            fw.getPersistentDataContainer().set(SPELL_FIREWORK_KEY, PersistentDataType.STRING, "spark");
            PLUGIN.getServer().getScheduler().runTaskLater(PLUGIN, fw::detonate, DETONATE_DELAY_TICKS);
        });

        // Damage entities in radius
        world.getNearbyLivingEntities(loc, RADIUS_X, RADIUS_Y, RADIUS_Z, le -> le != player)
                .forEach(le -> le.damage(DAMAGE, player));
    }

    private Location getCastLocation(Player player) {
        Block targetBlock = player.getTargetBlockExact(RANGE);
        if (targetBlock != null) {
            // Adding 0.5 on x and z centres the point on the block, and adding 1.0 lifts it to the
            // top face. For example, a block at (10, 64, -3) gives (10.5, 65, -2.5).
            return targetBlock.getLocation().add(0.5, 1.0, 0.5);
        } else {
            // Without a hit, the point is 60 blocks ahead of the feet position in the look
            // direction, since getDirection returns a unit vector.
            Location origin = player.getLocation();
            return origin.add(origin.getDirection().multiply(RANGE));
        }
    }

    @Override
    public String getName() {
        return "Spark";
    }
}

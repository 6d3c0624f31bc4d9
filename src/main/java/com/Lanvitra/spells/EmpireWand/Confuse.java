/*
 * Hits the point the caster is looking at with nausea and light damage to living entities nearby,
 * then marks the spot with a tagged firework and a sphere of smoke. cast picks the point, applies
 * the effects, then hands the same point to spawnTaggedFirework and createSmokeEffect.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;

public class Confuse implements Spell {
    private final int range = 50;
    private final double aoeRadius = 3.0;
    /**
     * 600 ticks is 30 seconds at 20 ticks per second; amplifier 1 is level II.
     */
    private final int nauseaDurationTicks = 600;
    private final int nauseaAmplifier = 1;
    private final double damageAmount = 2.0;
    private final int fwPrimaryRGB = 0x2F002F;
    private final int fwFadeRGB = 0x480048;
    private final FireworkEffect.Type fwType = FireworkEffect.Type.BURST;
    private final int fireworkPower = 1;
    private final long fireworkDetonateDelay = 2L;
    private final boolean smokeEnabled = true;
    /**
     * A radius of 3 gives 123 integer grid points inside the sphere, each getting one particle.
     */
    private final int smokeRadius = 3;
    private final Particle smokeParticle = Particle.SMOKE;

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(Confuse.class);
    private final BukkitScheduler scheduler = Bukkit.getScheduler();
    private final NamespacedKey fireworkKey = new NamespacedKey(plugin, "spell_firework");
    private final FireworkEffect prebuiltEffect = FireworkEffect.builder()
            .withColor(Color.fromRGB(fwPrimaryRGB))
            .withFade(Color.fromRGB(fwFadeRGB))
            .with(fwType)
            .flicker(false)
            .trail(false)
            .build();

    @Override
    public void cast(Player player) {
        Block targetBlock = player.getTargetBlockExact(range);
        // A hit block gives the centre of its top face; with no block within 50, the point lies 50
        // blocks along the look direction from the feet, not the eyes.
        Location loc = targetBlock != null ? targetBlock.getLocation().add(0.5, 1.0, 0.5) : player.getLocation().add(player.getLocation().getDirection().multiply(range));

        // The search is a box reaching 3 blocks each way, so its corners lie farther than 3
        // blocks; the caster is skipped.
        for (Entity e : loc.getNearbyEntities(aoeRadius, aoeRadius, aoeRadius)) {
            if (e instanceof LivingEntity entity && !entity.equals(player)) {
                entity.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, nauseaDurationTicks, nauseaAmplifier));
                // The damage is credited to the caster as its source.
                entity.damage(damageAmount, player);
            }
        }

        spawnTaggedFirework(loc);
        createSmokeEffect(loc);
    }

    private void spawnTaggedFirework(Location loc) {
        World world = loc.getWorld();
        if (world == null) return;

        Firework fw = world.spawn(loc, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(prebuiltEffect);
            meta.setPower(fireworkPower);
            f.setFireworkMeta(meta);
            f.setSilent(true);
            // Uses the same key name as Comet, with its own tag string.
            f.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, "confuse");
        });

        // The scheduler detonates it 2 ticks after spawning instead of leaving it to its power-1
        // flight.
        scheduler.runTaskLater(plugin, fw::detonate, fireworkDetonateDelay);
    }

    private void createSmokeEffect(Location center) {
        World world = center.getWorld();
        if (world == null) return;

        int r = smokeRadius;
        int r2 = r * r;
        double cx = center.getX();
        double cy = center.getY();
        double cz = center.getZ();

        // One Location is reused for every point, and only its coordinates change at each step.
        Location tmp = new Location(world, 0, 0, 0);

        for (int x = -r; x <= r; x++) {
            int xx = x * x;
            for (int y = -r; y <= r; y++) {
                int xxyy = xx + y * y;
                for (int z = -r; z <= r; z++) {
                    // Keeps points with x²+y²+z² ≤ 9, so (2,2,1) at 9 is kept and (2,2,2) at 12 is
                    // skipped.
                    if (xxyy + z * z > r2) continue;
                    tmp.setX(cx + x);
                    tmp.setY(cy + y);
                    tmp.setZ(cz + z);
                    // Zero offsets and zero speed put each particle exactly on its grid point.
                    world.spawnParticle(smokeParticle, tmp, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    @Override
    public String getName() {
        return "Confuse";
    }
}

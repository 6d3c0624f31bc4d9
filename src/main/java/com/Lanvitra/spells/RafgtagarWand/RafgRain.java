/*
 * Drops four tagged arrows from a point above the caster's target, marks the spot with a small
 * black firework, and poisons, blinds and nauseates any living entity a tagged arrow hits. cast
 * picks the target, lifts and clamps the spawn point, fires the burst, and one tick later spawns
 * the arrows with zero velocity so gravity carries them down. Each arrow gets a byte tag under
 * arrowKey and its own per-tick trail task; onProjectileHit recognises arrows by that tag, applies
 * the effects, spawns an impact burst and removes the arrow, which ends its trail task on the next
 * run.
 */
package com.Lanvitra.spells.RafgtagarWand;

import com.Lanvitra.spells.Spell;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class RafgRain implements Spell, Listener {

    /**
     * Reach of the block ray trace, and the distance along the look vector when no block is hit.
     */
    private static final int RANGE = 35;
    private static final int HEIGHT_ABOVE = 12;
    private static final int ARROW_COUNT = 4;
    /**
     * Arrows appear within a disk of this radius around the spawn point.
     */
    private static final double SPAWN_SPREAD_RADIUS = 1.75;

    /**
     * One minute at 20 ticks per second; the cap for a trail whose arrow never lands or dies.
     */
    private static final int TRAIL_FAILSAFE_TICKS = 1200;

    private static final org.bukkit.Particle SMOKE_PARTICLE = org.bukkit.Particle.SMOKE;
    private static final org.bukkit.Particle RAGF_PARTICLE = org.bukkit.Particle.ENTITY_EFFECT;
    private static final boolean FORCE_VISIBLE = false;

    private static final int HIT_SMOKE_COUNT = 16;
    private static final int HIT_RAGF_COUNT = 36;
    private static final double HIT_SPREAD = 0.35;

    private static final float DARKEN_MIN = 0.87f;
    private static final float DARKEN_MAX = 0.94f;

    private static final int EFFECT_TICKS = 100; // 5 seconds
    private static final int AMPLIFIER = 1;      // Level II = amplifier 1

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(RafgRain.class);
    private final NamespacedKey arrowKey = new NamespacedKey(plugin, "rafgrain");

    /**
     * Registration happens per construction, so every instance created adds its own
     * ProjectileHitEvent handler.
     */
    public RafgRain() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void cast(Player player) {
        Location targetCenter = getTargetCenter(player);
        Location spawnLoc = targetCenter.clone().add(0.0, HEIGHT_ABOVE, 0.0);

        World world = spawnLoc.getWorld();
        if (world == null) return;

        // Keeps the spawn inside build height, e.g. a target at y 315 in a world with max height
        // 320 gives 318 instead of 327.
        spawnLoc.setY(clampY(world, spawnLoc.getY()));
        // Loads the spawn chunk first so the firework and arrows are placed in a loaded chunk.
        if (!spawnLoc.isChunkLoaded()) spawnLoc.getChunk().load();

        spawnSmallBlackBurst(world, spawnLoc);

        // Delayed one tick, the same delay as the firework detonation, so the arrows appear as the
        // burst goes off.
        new BukkitRunnable() {
            @Override
            public void run() {
                spawnArrowsWithSpread(world, player, spawnLoc, SPAWN_SPREAD_RADIUS);
            }
        }.runTaskLater(plugin, 1L);
    }

    private Location getTargetCenter(Player player) {
        Block targetBlock = player.getTargetBlockExact(RANGE);
        // Top center of the targeted block: x and z move to the block's middle and y to the
        // surface above it.
        if (targetBlock != null) return targetBlock.getLocation().add(0.5, 1.0, 0.5);
        Location origin = player.getLocation();
        // getLocation returns a copy, so adding the scaled direction moves only that copy, 35
        // blocks along the view from the feet.
        return origin.add(origin.getDirection().multiply(RANGE));
    }

    private double clampY(World world, double y) {
        int min = world.getMinHeight() + 1;
        int max = world.getMaxHeight() - 2;
        return Math.max(min, Math.min(max, y));
    }

    /**
     * Resolved on its own rather than through the instance field plugin; it backs the key that
     * tags the firework.
     */
    private static final Plugin PLUGIN = JavaPlugin.getProvidingPlugin(RafgRain.class);
    private static final NamespacedKey SPELL_FIREWORK_KEY = new NamespacedKey(PLUGIN, "spell_firework");

    private void spawnSmallBlackBurst(World world, Location loc) {
        org.bukkit.entity.Firework fw = world.spawn(loc, org.bukkit.entity.Firework.class, f -> {
            org.bukkit.inventory.meta.FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(org.bukkit.FireworkEffect.builder()
                    .with(org.bukkit.FireworkEffect.Type.BURST)
                    .withColor(Color.BLACK)
                    .flicker(false)
                    .trail(false)
                    .build());
            // Power 0 keeps the firework from rising far, and the task below detonates it after
            // one tick anyway.
            meta.setPower(0);
            f.setFireworkMeta(meta);
            f.setSilent(true);
            f.getPersistentDataContainer().set(SPELL_FIREWORK_KEY, PersistentDataType.STRING, "rafg_rain");
        });

        new BukkitRunnable() {
            @Override
            public void run() {
                // Skips detonation if the firework is already gone.
                if (!fw.isDead()) fw.detonate();
            }
        }.runTaskLater(plugin, 1L);
    }

    private void spawnArrowsWithSpread(World world, Player player, Location centerLoc, double radius) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < ARROW_COUNT; i++) {
            double theta = rnd.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disk area instead of bunching them at
            // the center; e.g. a draw of 0.25 gives r = 0.5 * 1.75 = 0.875.
            double r = Math.sqrt(rnd.nextDouble()) * radius;
            double dx = Math.cos(theta) * r;
            double dz = Math.sin(theta) * r;

            Location offsetLoc = centerLoc.clone().add(dx, 0.0, dz);
            if (!offsetLoc.isChunkLoaded()) offsetLoc.getChunk().load();

            Arrow arrow = world.spawn(offsetLoc, Arrow.class, newArrow -> {
                // Zero start velocity with gravity on, so each arrow falls straight down from its
                // spawn point.
                newArrow.setVelocity(new Vector(0, 0, 0));
                newArrow.setGravity(true);
                // Pickup is disallowed so a landed arrow cannot be collected, and the caster is
                // recorded as its shooter.
                newArrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
                newArrow.setCritical(false);
                newArrow.setSilent(true);
                newArrow.setShooter(player);
            });

            // Read back by onProjectileHit; arrows without this tag are ignored there.
            arrow.getPersistentDataContainer().set(arrowKey, PersistentDataType.BYTE, (byte) 1);
            startArrowTrailTask(arrow);
        }
    }

    private void startArrowTrailTask(Arrow arrow) {
        World world = arrow.getWorld();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();

        new BukkitRunnable() {
            int life = 0;
            @Override
            public void run() {
                // life only counts runs that pass the other checks; the task stops once it exceeds
                // 1200, about one minute of flight.
                if (!arrow.isValid() || arrow.isDead() || arrow.isOnGround() || (life++ > TRAIL_FAILSAFE_TICKS)) {
                    cancel();
                    return;
                }

                Location arrowLoc = arrow.getLocation();
                Vector velocity = arrow.getVelocity();

                // Move particle spawn slightly ahead of the arrow along its motion direction
                Location p = arrowLoc.clone();
                // Skips the lead offset for a nearly still arrow, where normalizing a near-zero
                // length is unreliable; 0.001 is a squared speed, about 0.03 blocks per tick.
                if (velocity.lengthSquared() > 0.001) {
                    p.add(velocity.clone().normalize().multiply(0.6)); // 0.6 blocks ahead
                }

                // Smoke particle
                world.spawnParticle(SMOKE_PARTICLE, p, 1, 0, 0, 0, 0);

                // Colored potion particle
                Color c = randomDarkerColor(rnd);
                world.spawnParticle(RAGF_PARTICLE, p, 1, 0, 0, 0, 0.0, c, FORCE_VISIBLE);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Arrow)) return;

        Arrow arrow = (Arrow) event.getEntity();
        Byte tag = arrow.getPersistentDataContainer().get(arrowKey, PersistentDataType.BYTE);
        // Null means an arrow from another source; only the value 1 written at spawn counts.
        if (tag == null || tag != 1) return;

        World world = arrow.getWorld();
        Location hitLoc = arrow.getLocation();

        // Apply debuffs to hit entity (if any)
        if (event.getHitEntity() instanceof org.bukkit.entity.LivingEntity) {
            org.bukkit.entity.LivingEntity le = (org.bukkit.entity.LivingEntity) event.getHitEntity();
            applyDebuffs(le);
        }

        // Impact burst
        spawnHitBursts(world, hitLoc);

        // Removal makes the trail task's isValid check fail on its next run and leaves no arrow
        // stuck in the block or entity.
        arrow.remove();
    }

    private void applyDebuffs(LivingEntity le) {
        // The three true flags mark each effect as ambient and show its particles and icon.
        le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, EFFECT_TICKS, AMPLIFIER, true, true, true));
        le.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, EFFECT_TICKS, AMPLIFIER, true, true, true));
        le.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, EFFECT_TICKS, AMPLIFIER, true, true, true));
    }

    private void spawnHitBursts(World world, Location loc) {
        // Smoke burst with slight spread
        world.spawnParticle(SMOKE_PARTICLE, loc, HIT_SMOKE_COUNT, HIT_SPREAD, HIT_SPREAD, HIT_SPREAD, 0);

        // Ragf burst
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // One spawn call per particle, since each needs its own random color.
        for (int i = 0; i < HIT_RAGF_COUNT; i++) {
            Color c = randomDarkerColor(rnd);
            world.spawnParticle(RAGF_PARTICLE, loc, 1, 0, 0, 0, 0.0, c, FORCE_VISIBLE);
        }
    }

    private static Color randomDarkerColor(ThreadLocalRandom rnd) {
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);

        float factor = DARKEN_MIN + rnd.nextFloat() * (DARKEN_MAX - DARKEN_MIN);
        r = clamp255(Math.round(r * factor));
        g = clamp255(Math.round(g * factor));
        b = clamp255(Math.round(b * factor));

        return Color.fromRGB(r, g, b);
    }

    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    @Override public String getName() { return "RafgRain"; }
}

package com.Lanvitra.spells.RafgtagarWand;

import com.Lanvitra.spells.ContinuousSpell;
import com.Lanvitra.spells.ContinuousSpellManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Spawns a continuous full sphere of potion particles at the player's crosshair aim.
 * - If aiming at a LivingEntity -> centers on that entity (mid-height).
 * - Else if aiming at a block -> centers 1.0 block above the hit block center.
 * - Else -> uses the point MAX_RANGE away.
 *
 * Cloud appearance refreshes every tick; Poison II + Blindness II + Nausea II (~8s) are applied
 * to entities inside the cloud every tick.
 * Effects are fully refreshed every tick (refresh threshold set high).
 * The cloud deals half a heart every 12 ticks to entities above 1 HP.
 */
@SuppressWarnings("deprecation")
public class RafgCloud implements ContinuousSpell {

    // ======== Config ========
    private static final double MAX_RANGE = 11.5;                // crosshair max range
    private static final double SPHERE_RADIUS = 2.0;              // interaction radius
    private static final double VISUAL_RADIUS = 1.0;              // particle sphere radius
    private static final double Y_OFFSET_ABOVE_TARGET_BLOCK = 1.0; // float above targeted block center
    private static final boolean USE_PAPER_TARGET_ENTITY = true;  // use Paper's getTargetEntity(distance)

    // Effects config
    private static final int EFFECT_DURATION_TICKS = 160;         // ~8 seconds
    private static final int EFFECT_AMPLIFIER = 1;                // Poison II, Nausea II, Blindness II
    private static final int TOPUP_THRESHOLD = 159;               // refresh basically every tick
    private static final boolean EFFECT_AMBIENT = false;
    private static final boolean EFFECT_SHOW_PARTICLES = true;
    private static final boolean EFFECT_SHOW_ICON = true;

    // Particle look / palette
    private static final Particle POTION_PARTICLE = Particle.ENTITY_EFFECT;
    private static final int PARTICLE_COUNT = 72;
    private static final double PARTICLE_SPEED = 0.07;
    private static final boolean FORCE_VISIBLE = false;
    private static final float DARKEN_MIN = 0.87f, DARKEN_MAX = 0.94f;

    // ======== State ========
    private static final Map<UUID, BukkitTask> ACTIVE = new HashMap<>();
    /** Per caster, so each cloud counts the ticks of the entities in it alone. */
    private static final Map<UUID, Map<UUID, Integer>> POISON_TICK_COUNTERS = new HashMap<>();
    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(RafgCloud.class);

    // Toggle messages
    private static final Component MSG_ON =
            Component.text("")
                    .append(Component.text("[", NamedTextColor.GOLD))
                    .append(Component.text("X", NamedTextColor.WHITE))
                    .append(Component.text("] RafgCloud is nu aan!", NamedTextColor.GOLD));

    private static final Component MSG_OFF =
            Component.text("")
                    .append(Component.text("[", NamedTextColor.GOLD))
                    .append(Component.text("X", NamedTextColor.WHITE))
                    .append(Component.text("] RafgCloud is nu uit!", NamedTextColor.GOLD));

    // ======== API ========
    @Override
    public void cast(Player player) {
        UUID id = player.getUniqueId();
        if (ACTIVE.containsKey(id)) {
            stopSpell(player);
            return;
        }

        player.sendMessage(MSG_ON);

        BukkitTask task = new BukkitRunnable() {
            private final double r2 = SPHERE_RADIUS * SPHERE_RADIUS;

            @Override
            public void run() {
                if (!player.isValid() || player.isDead()) {
                    stopSpell(player);
                    cancel();
                    return;
                }

                Location center = getCrosshairCenter(player);
                if (center == null) return;
                World world = center.getWorld();
                if (world == null) return;

                // Spawn the particle cloud
                spawnSphericalPotionCloud(world, center, VISUAL_RADIUS, PARTICLE_COUNT);

                // Apply effects + poison to entities inside the cloud (every tick)
                Collection<LivingEntity> nearby = world.getNearbyLivingEntities(center,
                        SPHERE_RADIUS, SPHERE_RADIUS, SPHERE_RADIUS,
                        le -> le != player && le.isValid() && !le.isDead());

                Vector c = center.toVector();
                Map<UUID, Integer> counters = POISON_TICK_COUNTERS.computeIfAbsent(id, k -> new HashMap<>());
                for (LivingEntity le : nearby) {
                    if (le.getLocation().toVector().distanceSquared(c) <= r2) {

                        // Poison damage accumulate per entity per tick
                        UUID leId = le.getUniqueId();
                        int counter = counters.getOrDefault(leId, 0) + 1;
                        counters.put(leId, counter);
                        if (counter % 12 == 0) {
                            if (le.getHealth() > 1.0) {
                                le.damage(0.5); // won't kill at <= 1 HP due to check
                            }
                        }

                        // (Re)apply Poison II, Nausea II, Blindness II (~8s) every tick
                        upsertEffect(le, PotionEffectType.POISON,    EFFECT_DURATION_TICKS, EFFECT_AMPLIFIER, TOPUP_THRESHOLD);
                        upsertEffect(le, PotionEffectType.BLINDNESS, EFFECT_DURATION_TICKS, EFFECT_AMPLIFIER, TOPUP_THRESHOLD);
                        upsertEffect(le, PotionEffectType.NAUSEA,    EFFECT_DURATION_TICKS, EFFECT_AMPLIFIER, TOPUP_THRESHOLD);
                    }
                }

                // Drop counters of entities no longer near the cloud
                if (!counters.isEmpty()) {
                    counters.keySet().removeIf(uuid ->
                            nearby.stream().noneMatch(le -> le.getUniqueId().equals(uuid)));
                }
            }
        }.runTaskTimer(plugin, 0L, 1L); // recompute/refresh every tick

        ACTIVE.put(id, task);
        ContinuousSpellManager.registerActiveSpell(player, this);
    }

    @Override
    public void stopSpell(Player player) {
        UUID id = player.getUniqueId();
        BukkitTask task = ACTIVE.remove(id);
        if (task != null) {
            task.cancel();
            ContinuousSpellManager.unregisterActiveSpell(player, this);
            player.sendMessage(MSG_OFF);
        }
        // Only this caster's poison counters are reset
        POISON_TICK_COUNTERS.remove(id);
    }

    @Override
    public boolean isActive(Player player) {
        return ACTIVE.containsKey(player.getUniqueId());
    }

    @Override
    public void stopAllSpells() {
        for (BukkitTask task : ACTIVE.values()) {
            if (task != null) task.cancel();
        }
        ACTIVE.clear();
        POISON_TICK_COUNTERS.clear();
    }

    @Override
    public String getName() {
        return "RafgCloud";
    }

    // ======== Internals ========

    private static void upsertEffect(LivingEntity le, PotionEffectType type, int duration, int amplifier, int refreshThreshold) {
        PotionEffect current = le.getPotionEffect(type);
        if (current == null
                || current.getAmplifier() < amplifier
                || current.getDuration() <= refreshThreshold) {
            // Set to exact duration/amplifier; ambient=false, particles=true, icon=true
            le.addPotionEffect(new PotionEffect(type, duration, amplifier,
                    EFFECT_AMBIENT, EFFECT_SHOW_PARTICLES, EFFECT_SHOW_ICON));
        }
    }

    private Location getCrosshairCenter(Player player) {
        Location eye = player.getEyeLocation();
        World world = eye.getWorld();
        if (world == null) return null;
        Vector dir = eye.getDirection().normalize();

        // 1) Living entity via Paper's target lookup
        int rangeInt = (int) Math.floor(MAX_RANGE);
        Entity target = null;
        if (USE_PAPER_TARGET_ENTITY) {
            target = player.getTargetEntity(rangeInt);
        }
        if (isOtherLivingEntity(player, target)) {
            Location base = target.getLocation();
            double midY = base.getY() + target.getHeight() * 0.5;
            return new Location(base.getWorld(), base.getX(), midY, base.getZ());
        }

        // 2) Block raytrace fallback
        RayTraceResult blockRTR = player.rayTraceBlocks(MAX_RANGE);
        if (blockRTR != null) {
            Block block = blockRTR.getHitBlock();
            if (block != null) {
                return block.getLocation().add(0.5, 0.5 + Y_OFFSET_ABOVE_TARGET_BLOCK, 0.5);
            }
        }

        // 3) Fallback point at MAX_RANGE along the look ray
        return eye.clone().add(dir.multiply(MAX_RANGE));
    }

    private void spawnSphericalPotionCloud(World world, Location center, double radius, int count) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            // Uniform sphere sampling: direction via inverse transform, radius via cube-root CDF
            double u = rnd.nextDouble();
            double v = rnd.nextDouble();
            double theta = 2 * Math.PI * u;
            double phi = Math.acos(2 * v - 1);
            double r = radius * Math.cbrt(rnd.nextDouble());

            double sinPhi = Math.sin(phi);
            double dx = r * sinPhi * Math.cos(theta);
            double dy = r * Math.cos(phi);
            double dz = r * sinPhi * Math.sin(theta);

            Color c = randomDarkerColor(rnd);

            world.spawnParticle(
                    POTION_PARTICLE,
                    center.getX() + dx,
                    center.getY() + dy,
                    center.getZ() + dz,
                    1,
                    0.0, 0.0, 0.0,
                    PARTICLE_SPEED,
                    c,
                    FORCE_VISIBLE
            );
        }
    }

    private static Color randomDarkerColor(ThreadLocalRandom rnd) {
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);
        float f = DARKEN_MIN + rnd.nextFloat() * (DARKEN_MAX - DARKEN_MIN);
        r = clamp255(Math.round(r * f));
        g = clamp255(Math.round(g * f));
        b = clamp255(Math.round(b * f));
        return Color.fromRGB(r, g, b);
    }

    private static int clamp255(int v) { return Math.max(0, Math.min(255, v)); }

    private static boolean isOtherLivingEntity(Player player, Entity e) {
        return e instanceof LivingEntity && !e.getUniqueId().equals(player.getUniqueId());
    }
}

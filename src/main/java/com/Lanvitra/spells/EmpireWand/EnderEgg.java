/*
 * Lets a player ride a dragon-egg falling block that hovers by default and flies along the rider's
 * gaze while sneak is held. cast spawns the block, seats the player, stores one EnderEggRide under
 * both the player's and the block's UUID in the static maps, and starts that ride's per-tick task.
 * The two event handlers find rides through those maps: sneaking toggles flight, and the block
 * trying to turn into a placed block ends the ride. A ride ends through land, which plays effects,
 * or through cleanup, which cancels the task. Both remove the egg, reset the rider's fall distance
 * and drop both map entries.
 */
package com.Lanvitra.spells.EmpireWand;

import com.Lanvitra.spells.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class EnderEgg implements Spell, Listener {

    /**
     * Ride length cap in ticks; onTick lands the ride on the run where its counter first exceeds
     * this, the 601st.
     */
    private final int maxRideTicks = 600;
    /**
     * Multiplier on the unit look vector, so flight moves the egg 1.2 blocks per tick in the gaze
     * direction.
     */
    private final double flySpeed = 1.2;

    private final int portalTrailEveryNTicks = 3;
    private final int portalTrailCount = 3;
    private final double portalTrailSpread = 0.3;
    private final double portalTrailExtra = 0.1;

    private final int flyingFlameEveryNTicks = 2;
    private final int flyingFlameCount = 3;
    private final double flyingFlameSpread = 0.2;
    private final double flyingFlameExtra = 0.05;

    private final int startFlyingFlameCount = 15;
    private final int startFlyingSmokeCount = 10;
    private final double startFlyingSpread = 0.5;
    private final double startFlyingExtra = 0.1;

    private final FireworkEffect.Type spawnFwType = FireworkEffect.Type.BALL;
    private final Color spawnFwColor1 = Color.PURPLE;
    private final Color spawnFwColor2 = Color.BLACK;
    private final Color spawnFwFade = Color.GRAY;
    private final boolean spawnFwFlicker = true;
    private final boolean spawnFwTrail = false;
    private final int spawnFwPower = 1;
    private final long spawnFwDetonateDelay = 2L;

    private final Sound spawnSound = Sound.ENTITY_ENDER_DRAGON_AMBIENT;
    private final float spawnSoundVolume = 1.0f;
    private final float spawnSoundPitch = 2.0f;

    private final int landFlameCount = 20;
    private final int landSmokeCount = 10;
    private final double landSpread = 1.0;
    private final double landExtra = 0.1;
    private final Sound landSound = Sound.BLOCK_GLASS_BREAK;
    private final float landSoundVolume = 2.0f;
    private final float landSoundPitch = 0.5f;

    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(EnderEgg.class);
    private final NamespacedKey fireworkKey = new NamespacedKey(plugin, "spell_firework");

    private final FireworkEffect spawnFwEffect = FireworkEffect.builder()
            .with(spawnFwType)
            .withColor(spawnFwColor1, spawnFwColor2)
            .withFade(spawnFwFade)
            .flicker(spawnFwFlicker)
            .trail(spawnFwTrail)
            .build();

    // Player and Egg Mappings
    private static final Map<UUID, EnderEggRide> ridesByPlayer = new HashMap<>();
    /**
     * Static, so all instances share them; each live ride sits in both maps, and both entries are
     * removed together so neither handler can find a finished ride.
     */
    private static final Map<UUID, EnderEggRide> ridesByEgg = new HashMap<>();

    @Override
    public void cast(Player player) {
        UUID uid = player.getUniqueId();
        // A player already riding gets nothing, so one player never holds two rides.
        if (ridesByPlayer.containsKey(uid)) return;

        Location spawnLoc = player.getLocation().add(0, 0.5, 0);
        World world = spawnLoc.getWorld();
        if (world == null) return;

        FallingBlock enderEgg = world.spawn(spawnLoc, FallingBlock.class, fb -> {
            fb.setBlockData(Bukkit.createBlockData(Material.DRAGON_EGG));
            fb.setDropItem(false);
        });

        enderEgg.addPassenger(player);

        EnderEggRide ride = new EnderEggRide(enderEgg, player);
        ridesByPlayer.put(uid, ride);
        ridesByEgg.put(enderEgg.getUniqueId(), ride);

        ride.start();
        createSpawnEffect(spawnLoc);
        player.sendMessage("§6Je zit nu op een Ender Egg! Houd shift ingedrukt om te vliegen!");
    }

    @EventHandler
    public void onPlayerSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        EnderEggRide ride = ridesByPlayer.get(player.getUniqueId());
        // Only riders of a still-active ride are affected; anyone else sneaks normally.
        if (ride == null || !ride.isActive()) return;

        // Riders' toggles are cancelled, and the sneaking flag picks the mode: pressing starts
        // flight, releasing returns to hovering.
        event.setCancelled(true);
        if (event.isSneaking()) ride.startFlying();
        else ride.stopFlying();
    }

    @EventHandler
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Fires when a falling block would become a placed block; only eggs registered in
        // ridesByEgg are handled.
        if (!(event.getEntity() instanceof FallingBlock fb)) return;

        EnderEggRide ride = ridesByEgg.get(fb.getUniqueId());
        if (ride != null) {
            // Cancelling keeps a dragon egg block from being placed; land then removes the entity,
            // and the ride's task ends on its next tick because the egg is no longer valid.
            event.setCancelled(true);
            ride.land();
        }
    }


    private void createSpawnEffect(Location loc) {
        World world = loc.getWorld();
        if (world == null) return;
        Firework fw = world.spawn(loc, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(spawnFwEffect);
            meta.setPower(spawnFwPower);
            f.setFireworkMeta(meta);
            f.setSilent(true);
            f.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, "enderegg");
        });
        // The firework is detonated spawnFwDetonateDelay ticks after it spawns.
        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, spawnFwDetonateDelay);
        world.playSound(loc, spawnSound, spawnSoundVolume, spawnSoundPitch);
    }

    @Override
    public String getName() {
        return "Ender Egg";
    }


    /**
     * Ends a player's ride without landing effects; does nothing if the player has no ride.
     */
    public static void cleanupPlayer(Player player) {
        UUID uid = player.getUniqueId();
        EnderEggRide ride = ridesByPlayer.remove(uid);
        if (ride != null) ride.cleanup();
    }

    private class EnderEggRide {
        private final FallingBlock enderEgg;
        private final Player player;
        private BukkitTask task;
        private int timer = 0;
        private boolean isFlying = false;
        private boolean isActive = true;

        EnderEggRide(FallingBlock enderEgg, Player player) {
            this.enderEgg = enderEgg;
            this.player = player;
        }

        /**
         * Runs onTick every tick after a one-tick delay; once onTick reports the ride is over, the
         * task cleans up and cancels itself.
         */
        void start() {
            this.task = new BukkitRunnable() {
                @Override
                public void run() {
                    if (!onTick()) {
                        cleanup();
                        cancel();
                    }
                }
            }.runTaskTimer(plugin, 1L, 1L);
        }

        /**
         * Returns false when the ride should end: after maxRideTicks, landing first, or when the
         * egg is gone, the rider is offline or no longer a passenger, which end without landing
         * effects.
         */
        private boolean onTick() {
            timer++;
            if (timer > maxRideTicks) {
                land();
                return false;
            }

            if (!enderEgg.isValid() || !player.isOnline() || !enderEgg.getPassengers().contains(player)) {
                return false;
            }

            Location loc = enderEgg.getLocation();
            World world = loc.getWorld();
            if (world == null) return false;

            if (isFlying) fly(loc, world);
            else hover();

            // Portal trail on every third tick, counted with the same timer.
            if (timer % portalTrailEveryNTicks == 0)
                world.spawnParticle(Particle.PORTAL, loc, portalTrailCount, portalTrailSpread, portalTrailSpread, portalTrailSpread, portalTrailExtra);

            return true;
        }

        private void hover() {
            Vector v = enderEgg.getVelocity();
            // Keeps horizontal velocity and sets vertical speed to a sine of the tick count, a bob
            // of amplitude 0.1 with a period near 63 ticks; at timer 16, sin(1.6) is about 1,
            // giving 0.1 upward.
            v.setY(Math.sin(timer * 0.1) * 0.1);
            enderEgg.setVelocity(v);
        }

        private void fly(Location loc, World world) {
            Vector lookDir = player.getEyeLocation().getDirection();
            // Replaces the whole velocity each tick, so the egg follows the gaze; looking straight
            // down gives (0, -1.2, 0).
            enderEgg.setVelocity(lookDir.multiply(flySpeed));
            if (timer % flyingFlameEveryNTicks == 0)
                world.spawnParticle(Particle.FLAME, loc, flyingFlameCount, flyingFlameSpread, flyingFlameSpread, flyingFlameSpread, flyingFlameExtra);
        }

        void startFlying() {
            if (isFlying) return;
            // The flag is set before the world check, so flight starts even when no effects can
            // play.
            isFlying = true;
            Location loc = enderEgg.getLocation();
            World world = loc.getWorld();
            if (world == null) return;
            world.spawnParticle(Particle.FLAME, loc, startFlyingFlameCount, startFlyingSpread, startFlyingSpread, startFlyingSpread, startFlyingExtra);
            world.spawnParticle(Particle.SMOKE, loc, startFlyingSmokeCount, startFlyingSpread, startFlyingSpread, startFlyingSpread, startFlyingExtra);
            world.playSound(loc, Sound.ENTITY_ENDER_DRAGON_FLAP, 2.0f, 1.0f);
        }

        void stopFlying() {
            if (!isFlying) return;
            isFlying = false;
            Vector v = enderEgg.getVelocity();
            // Halves momentum instead of stopping dead, so 1.2 becomes 0.6; hover overrides the
            // vertical part on the next tick.
            enderEgg.setVelocity(v.multiply(0.5));
        }

        void land() {
            // The isActive guard means a ride reaching land from both the block event and the
            // timer plays its effects once.
            if (!isActive) return;
            isActive = false;
            Location landLoc = enderEgg.getLocation();
            World world = landLoc.getWorld();
            if (world != null) {
                world.spawnParticle(Particle.FLAME, landLoc, landFlameCount, landSpread, landSpread, landSpread, landExtra);
                world.spawnParticle(Particle.SMOKE, landLoc, landSmokeCount, landSpread, landSpread, landSpread, landExtra);
                world.playSound(landLoc, landSound, landSoundVolume, landSoundPitch);
            }

            enderEgg.removePassenger(player);
            if (enderEgg.isValid()) enderEgg.remove();
            // Resetting fall distance keeps the height covered while riding from counting toward
            // fall damage after the dismount.
            if (player.isOnline()) player.setFallDistance(0);

            // When land comes from the block event, the task is still scheduled and ends on its
            // next tick through cleanup.
            ridesByPlayer.remove(player.getUniqueId());
            ridesByEgg.remove(enderEgg.getUniqueId());
        }

        boolean isActive() {
            return isActive;
        }

        /**
         * Unlike land, plays no effects, does not dismount the player explicitly, and cancels the
         * task; it can run after land, and removing keys already gone leaves the maps unchanged.
         */
        void cleanup() {
            isActive = false;
            if (task != null) task.cancel();
            if (enderEgg.isValid()) enderEgg.remove();
            if (player.isOnline()) player.setFallDistance(0);
            ridesByPlayer.remove(player.getUniqueId());
            ridesByEgg.remove(enderEgg.getUniqueId());
        }
    }
}

/*
 * Teleports the caster onto the block they aim at within 60 blocks, after showing a particle
 * flight from their eyes to that block. cast checks the aimed block and the two blocks above it,
 * spawns a launch firework, then starts a repeating task that moves a point 4 blocks per run and
 * fills each segment with smoke. When the point gets within one step of the block, that task
 * schedules a delayed teleport that keeps the player's current view and fires a second firework at
 * the landing spot. Every rejection sends the same out-of-range message.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import java.util.EnumSet;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class MephiTeleport implements Spell {

    // Firework entity identifier (custom NamespacedKey)
    private static final NamespacedKey FIREWORK_SPELL_KEY = new NamespacedKey(Wands.getInstance(), "spell_firework");

    // === CONFIG ===
    private final int maxRange = 60;

    // Blocks waar je absoluut niet op kunt teleporteren
    private static final Set<Material> UNSAFE_TARGET_BLOCKS = EnumSet.of(
        Material.AIR,
        Material.WATER,
        Material.LAVA,
        Material.FIRE,
        Material.SOUL_FIRE,
        Material.CAMPFIRE,
        Material.SOUL_CAMPFIRE,
        Material.MAGMA_BLOCK,
        Material.CACTUS,
        Material.SWEET_BERRY_BUSH,
        Material.WITHER_ROSE
    );

    // Blocks die als vrije ruimte gelden boven de teleport landing
    private static final Set<Material> PASSABLE_BLOCKS = EnumSet.of(
        Material.AIR,
        Material.WATER,
        Material.KELP, Material.KELP_PLANT, Material.SEAGRASS, Material.TALL_SEAGRASS,
        Material.SHORT_GRASS, Material.TALL_GRASS, Material.FERN, Material.LARGE_FERN, Material.DEAD_BUSH,
        Material.DANDELION, Material.POPPY, Material.BLUE_ORCHID, Material.ALLIUM, Material.AZURE_BLUET,
        Material.RED_TULIP, Material.ORANGE_TULIP, Material.WHITE_TULIP, Material.PINK_TULIP, Material.OXEYE_DAISY,
        Material.CORNFLOWER, Material.LILY_OF_THE_VALLEY, Material.SUNFLOWER, Material.LILAC, Material.ROSE_BUSH, Material.PEONY,
        Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS, Material.SUGAR_CANE, Material.VINE,
        Material.COBWEB, Material.TORCH, Material.SOUL_TORCH, Material.REDSTONE_TORCH, Material.LEVER, Material.STONE_BUTTON,
        Material.OAK_BUTTON, Material.REDSTONE_WIRE,
        // Leaves
        Material.OAK_LEAVES, Material.BIRCH_LEAVES, Material.SPRUCE_LEAVES, Material.JUNGLE_LEAVES,
        Material.ACACIA_LEAVES, Material.DARK_OAK_LEAVES, Material.MANGROVE_LEAVES, Material.CHERRY_LEAVES
    );

    @Override
    public void cast(Player player) {
        // With FluidCollisionMode.ALWAYS the trace stops at fluid surfaces, so aiming at a lake
        // returns the water block, which canTeleportTo then rejects. Null means nothing was hit
        // within maxRange.
        Block targetBlock = player.getTargetBlockExact(maxRange, FluidCollisionMode.ALWAYS);
        if (targetBlock == null) {
            sendOutOfRange(player);
            return;
        }
        // The block location is its lower corner in whole coordinates; the later offsets of 0.5
        // and 1 turn it into the centre of the block's top face.
        Location targetLocation = targetBlock.getLocation();
        Material targetMaterial = targetBlock.getType();

        // Extra check: verboden blocks
        if (!canTeleportTo(targetMaterial)) {
            sendOutOfRange(player);
            return;
        }

        // Kloksafe ruimte: target block + 1 + 2 (speler is 2 hoog)
        Location aboveTarget = targetLocation.clone().add(0, 1, 0);
        Location twoAboveTarget = targetLocation.clone().add(0, 2, 0);
        // The player is two blocks tall, so the feet block and the head block above the target
        // must both be in PASSABLE_BLOCKS. Water counts as free, so a flooded landing spot is
        // allowed.
        if (!isSafeSpace(aboveTarget.getBlock().getType()) || !isSafeSpace(twoAboveTarget.getBlock().getType())) {
            sendOutOfRange(player);
            return;
        }

        // Vuurwerk bij de lancering
        spawnFirework(player.getLocation(), true);

        // Adding 0.5 to x and z centres the player on the block, and adding 1 to y puts their feet
        // on its top face.
        Location finalTeleportLocation = targetLocation.clone().add(0.5, 1, 0.5);

        // Runs every 2 ticks starting now. The flight is only visual: the player does not move
        // until the inner delayed task teleports them.
        new BukkitRunnable() {
            int timer = 0;
            // Example: for a target 30 blocks away, the point makes 7 moves (28 blocks), then the
            // remaining 2 blocks fall within one step, so the landing burst comes after about 14
            // ticks.
            final double step = 4.0;          // hoeveel blokken per sprite-update
            boolean hasReachedTarget = false;

            // The flight starts at eye height and heads for the block's corner rather than its
            // centre. current is changed in place on each run.
            Location current = player.getEyeLocation().clone();
            final World world = current.getWorld();

            // Rook-dicht segmenteren
            final int SAMPLES_PER_BLOCK = 4; // 4 = dicht, 5-6 = nog dichter

            // Tussen-intensiteit: kerntrail voller, halo zacht
            final int COUNT_SMOKE_CORE  = 6;
            final int COUNT_SMOKE_HALO  = 3;
            final int COUNT_HAPPY       = 1;

            // Kegel-spreiding (core smaller)
            final double OFF_SMOKE_X = 0.24, OFF_SMOKE_Y = 0.20, OFF_SMOKE_Z = 0.24;
            final double SPD_SMOKE = 0.04;
            final double OFF_HAPPY = 0.14;

            // Subtiele halo
            final double OFF_HALO_SMOKE_X = 0.18, OFF_HALO_SMOKE_Y = 0.14, OFF_HALO_SMOKE_Z = 0.18;
            final double SPD_HALO = 0.02;

            @Override
            public void run() {
                if (world == null) { cancel(); return; }
                timer++;

                if (!hasReachedTarget) {
                    Vector direction = targetLocation.toVector().subtract(current.toVector()).normalize();
                    double distanceToTarget = current.distance(targetLocation);

                    // The timer cap ends the flight after 120 runs even if the distance test never
                    // passes.
                    if (distanceToTarget <= step || timer > 120) {
                        hasReachedTarget = true;

                        // Klein puntje aan landing
                        world.spawnParticle(
                            Particle.SMOKE,
                            targetLocation.clone().add(0.5, 0.5, 0.5),
                            80, 1.5, 1.5, 1.5, 0.15
                        );
                        world.spawnParticle(
                            Particle.HAPPY_VILLAGER,
                            targetLocation.clone().add(0.5, 0.5, 0.5),
                            30, 2.0, 2.0, 2.0, 0.0
                        );

                        // --- Vertraging vóór het daadwerkelijke teleporten (smooth)
                        // delay in ticks — pas naar smaak aan (10 ticks = 0.5 sec)
                        int teleportDelayTicks = 10;

                        // The teleport waits teleportDelayTicks so the landing burst shows before
                        // the player arrives. It is skipped if the player went offline or died in
                        // the meantime.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                if (!player.isOnline() || player.isDead()) return;

                                // behoud yaw/pitch van de speler
                                Location dest = finalTeleportLocation.clone();
                                Location currentView = player.getLocation();
                                // Yaw and pitch are read when the delayed task runs, so the player
                                // keeps facing wherever they turned during the flight.
                                dest.setYaw(currentView.getYaw());
                                dest.setPitch(currentView.getPitch());

                                // Teleporteer
                                player.teleport(dest);

                                // Landing particles (gewenste zone/size)
                                World dw = dest.getWorld();
                                if (dw != null) {
                                    dw.spawnParticle(Particle.HAPPY_VILLAGER, dest, 50, 1.5, 2.5, 1.5, 0.0);
                                    dw.spawnParticle(Particle.SMOKE, dest, 40, 1.0, 1.0, 1.0, 0.1);
                                }

                                // Vuurwerk op de bestemming
                                spawnFirework(dest, false);
                            }
                        }.runTaskLater(Wands.getInstance(), teleportDelayTicks);

                        // hasReachedTarget stays true, so the next run takes the else branch and
                        // cancels this task.
                        return;
                    }

                    // Volgende flight-segment
                    Location prev = current.clone();

                    // eerst verplaatsen, dan samples genereren
                    current.add(direction.multiply(step));

                    // Genereer samples tussen prev -> current zodat er geen gaten zijn
                    Vector seg = current.toVector().subtract(prev.toVector());
                    double segLen = seg.length();
                    // Samples are spread evenly along the segment. A 4-block step gives ceil(4 ×
                    // 4) = 16 samples spaced 0.25 blocks apart, and Math.max keeps at least one
                    // when the segment has zero length.
                    int samples = Math.max(1, (int) Math.ceil(segLen * SAMPLES_PER_BLOCK));
                    Vector inc = seg.multiply(1.0 / samples);

                    Location p = prev.clone();
                    for (int i = 0; i < samples; i++) {
                        // The point moves before each spawn, so the first sample sits one
                        // increment past prev and the last lands exactly on current. Consecutive
                        // segments therefore don't draw their shared endpoint twice.
                        p.add(inc);

                        // Kegel-trail: rook (core) + rook (halo) + HAPPY_VILLAGER (subtiel)
                        world.spawnParticle(
                            Particle.SMOKE,
                            p,
                            COUNT_SMOKE_CORE, OFF_SMOKE_X, OFF_SMOKE_Y, OFF_SMOKE_Z, SPD_SMOKE
                        );
                        world.spawnParticle(
                            Particle.SMOKE,
                            p,
                            COUNT_SMOKE_HALO, OFF_HALO_SMOKE_X, OFF_HALO_SMOKE_Y, OFF_HALO_SMOKE_Z, SPD_HALO
                        );
                        world.spawnParticle(
                            Particle.HAPPY_VILLAGER,
                            p,
                            COUNT_HAPPY, OFF_HAPPY, OFF_HAPPY, OFF_HAPPY, 0.0
                        );
                    }

                } else {
                    cancel();
                }
            }
        }.runTaskTimer(Wands.getInstance(), 0, 2); // elke 2 ticks voor dicht korps
    }

    /**
     * Used for every rejection in cast, including a forbidden block or blocked headroom, not only
     * a target beyond maxRange.
     */
    private static void sendOutOfRange(Player player) {
        Component msg = Component.text("")
                .append(Component.text("[", NamedTextColor.GOLD))
                .append(Component.text("X", NamedTextColor.WHITE))
                .append(Component.text("] Buiten range!", NamedTextColor.GOLD));
        player.sendMessage(msg);
    }

    // Vuurwerkspawn; PersistentDataContainer markeert als spellproduct
    private static void spawnFirework(Location location, boolean isStart) {
        World world = location.getWorld();
        if (world == null) return;

        Firework fw = (Firework) world.spawnEntity(location, EntityType.FIREWORK_ROCKET);
        FireworkMeta meta = fw.getFireworkMeta();

        FireworkEffect effect = FireworkEffect.builder()
                .withColor(Color.GREEN)
                .withFade(Color.BLACK)
                .with(FireworkEffect.Type.BURST)
                .trail(true)
                .flicker(true)
                .build();
        meta.addEffect(effect);
        // Power 0 gives the shortest flight, and the detonation one tick later bursts the rocket
        // near where it spawned.
        meta.setPower(0);

        fw.setFireworkMeta(meta);

        // Maak direct silent zodat er geen extra rocket sound / explosion sound wordt afgespeeld
        fw.setSilent(true);

        // Markeer als spellvuurwerk in PersistentDataContainer
        fw.getPersistentDataContainer().set(FIREWORK_SPELL_KEY, PersistentDataType.STRING, "mephi_teleport");

        // Laat het vuurwerk na 1 tick ontploffen
        new BukkitRunnable() {
            @Override
            public void run() {
                fw.detonate();
            }
        }.runTaskLater(Wands.getInstance(), 1L);
    }

    private static boolean canTeleportTo(Material material) {
        // The set works as a blacklist: any material not in it is accepted as a landing block.
        return !UNSAFE_TARGET_BLOCKS.contains(material);
    }

    private static boolean isSafeSpace(Material material) {
        // This set works as a whitelist, the reverse of canTeleportTo: any material not listed,
        // such as a slab or glass, fails the headroom check.
        return PASSABLE_BLOCKS.contains(material);
    }

    @Override
    public String getName() {
        return "MephiTeleport";
    }
}

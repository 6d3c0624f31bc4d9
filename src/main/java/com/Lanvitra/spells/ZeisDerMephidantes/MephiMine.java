/*
 * Casting places an emerald block as a mine at or just above the targeted block, and a later cast
 * detonates it or, while sneaking, takes it away without exploding. A static map holds one state
 * object per player with the mine flag, the mine location and a repeating particle task, and that
 * task clears its own reference whenever it is cancelled. Placement goes through
 * resolvePlacementLocationAndClear, which clears small or two-block plants first, and placement
 * only succeeds on air. cleanupPlayer and cleanupAll cancel the tasks and remove any emerald still
 * standing at a stored location.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class MephiMine implements Spell {
    /**
     * Resolved once at class load; every repeating and delayed task in this class is scheduled
     * against this plugin.
     */
    private static final Wands PLUGIN = Wands.getInstance();
    private static final int RANGE = 50;
    /**
     * Period in server ticks between particle bursts, so a ready mine sparkles four times a second
     * at 20 ticks per second.
     */
    private static final int READY_PARTICLE_PERIOD = 5;
    /**
     * Counts task runs, not game ticks: the counter rises once per run, every 5 ticks, so the
     * marker stops after about 1201 bursts, roughly 6000 game ticks.
     */
    private static final int READY_FAILSAFE_TICKS = 1200;

    /**
     * Shared block data, so the emerald block particles are not rebuilt on every burst.
     */
    private static final BlockData EMERALD_BLOCKDATA = Material.EMERALD_BLOCK.createBlockData();

    // Sets voor placement check
    private static final Set<Material> REPLACEABLE_SINGLE = EnumSet.of(
            Material.SHORT_GRASS, Material.FERN, Material.DEAD_BUSH,
            Material.BROWN_MUSHROOM, Material.RED_MUSHROOM,
            Material.SWEET_BERRY_BUSH, Material.SNOW,
            Material.SEAGRASS, Material.TALL_SEAGRASS, Material.KELP, Material.KELP_PLANT,
            Material.DANDELION, Material.POPPY, Material.BLUE_ORCHID, Material.ALLIUM,
            Material.AZURE_BLUET, Material.RED_TULIP, Material.ORANGE_TULIP, Material.WHITE_TULIP,
            Material.PINK_TULIP, Material.OXEYE_DAISY, Material.CORNFLOWER, Material.LILY_OF_THE_VALLEY,
            Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS,
            Material.SUGAR_CANE, Material.VINE, Material.COBWEB,
            Material.TORCH, Material.SOUL_TORCH, Material.REDSTONE_TORCH, Material.LEVER,
            Material.STONE_BUTTON, Material.OAK_BUTTON, Material.REDSTONE_WIRE,
            Material.OAK_LEAVES, Material.BIRCH_LEAVES, Material.SPRUCE_LEAVES,
            Material.JUNGLE_LEAVES, Material.ACACIA_LEAVES, Material.DARK_OAK_LEAVES,
            Material.MANGROVE_LEAVES, Material.CHERRY_LEAVES
    );

    /**
     * Two-block plants, whose top and bottom halves are both cleared so no half-plant is left
     * floating or standing alone.
     */
    private static final Set<Material> REPLACEABLE_TALL = EnumSet.of(
            Material.TALL_GRASS, Material.LARGE_FERN, Material.SUNFLOWER,
            Material.LILAC, Material.ROSE_BUSH, Material.PEONY
    );

    // State per speler
    private static class MineState {
        /**
         * Can stay true after the emerald is broken by other means, which is why cast checks the
         * block type as well.
         */
        boolean hasMine = false;
        Location mineLocation = null;
        /**
         * Set to null by the task's own cancel, so a non-null value means the particle task is
         * still scheduled.
         */
        BukkitTask effectTask = null;
    }
    /**
     * An entry lives until cleanupPlayer or cleanupAll removes it.
     */
    private static final Map<Player, MineState> playerStates = new HashMap<>();

    @Override
    public void cast(Player player) {
        // The first cast by a player creates that player's state.
        MineState state = playerStates.computeIfAbsent(player, k -> new MineState());
        // Returns null when no solid block is within 50 blocks, so the cast then does nothing, and
        // an existing mine cannot be detonated without aiming at a block.
        Block targetBlock = player.getTargetBlockExact(RANGE);
        if (targetBlock == null) return;

        // A mine whose emerald has been broken or replaced since counts as gone, so a new one is
        // placed.
        if (state.hasMine && state.mineLocation != null
                && state.mineLocation.getBlock().getType() == Material.EMERALD_BLOCK) {
            // Sneaking removes the mine quietly, with no explosion.
            if (player.isSneaking()) {
                removeMine(state);
            } else {
                detonateMine(state);
            }
        } else {
            placeMine(player, state, targetBlock);
        }
    }

    @Override
    public String getName() {
        return "MephiMine";
    }

    /**
     * The emerald is cleared only if it is still emerald, so a block placed there by anything else
     * is left alone.
     */
    public static void cleanupPlayer(Player player) {
        MineState state = playerStates.remove(player);
        if (state != null) {
            if (state.effectTask != null) {
                state.effectTask.cancel();
                state.effectTask = null;
            }
            if (state.mineLocation != null) {
                Block b = state.mineLocation.getBlock();
                if (b.getType() == Material.EMERALD_BLOCK) {
                    b.setType(Material.AIR);
                }
            }
        }
    }

    /**
     * Same teardown as cleanupPlayer for every player.
     */
    public static void cleanupAll() {
        for (MineState state : playerStates.values()) {
            if (state.effectTask != null) {
                state.effectTask.cancel();
                state.effectTask = null;
            }
            if (state.mineLocation != null) {
                Block b = state.mineLocation.getBlock();
                if (b.getType() == Material.EMERALD_BLOCK) {
                    b.setType(Material.AIR);
                }
            }
        }
        // The map is cleared after the loop and not inside it, so the iteration over values() is
        // never disturbed.
        playerStates.clear();
    }

    /**
     * Succeeds only if the resolved block is air after clearing: aiming at stone with air above
     * places the mine on top, while stone with stone above fails and shows the message.
     */
    private void placeMine(Player player, MineState state, Block targetBlock) {
        // Bepaal plaats + opruim “ruimte”
        Location placeLoc = resolvePlacementLocationAndClear(targetBlock);
        Block placeBlock = placeLoc.getBlock();

        if (placeBlock.getType() == Material.AIR) {
            placeBlock.setType(Material.EMERALD_BLOCK);
            // Keeps a separate copy as the stored mine position.
            state.mineLocation = placeLoc.clone();
            state.hasMine = true;
            // Begins the marker only after the emerald exists, because the task stops itself on
            // its first run if the block is not emerald.
            startReadyParticles(state, placeLoc);
        } else {
            state.hasMine = false;
            player.sendMessage("§cKan de mijn hier niet plaatsen!");
        }
    }

    /**
     * Cancels the task before clearing the block, so the reference is dropped at once and not only
     * on the task's next run.
     */
    private void removeMine(MineState state) {
        Location loc = state.mineLocation;
        if (loc == null) return;

        if (state.effectTask != null) {
            state.effectTask.cancel();
            state.effectTask = null;
        }

        Block b = loc.getBlock();
        if (b.getType() == Material.EMERALD_BLOCK) {
            b.setType(Material.AIR);
        }

        state.hasMine = false;
        state.mineLocation = null;
    }

    /**
     * The emerald is cleared before the explosion, which then starts from the now-empty block
     * space.
     */
    private void detonateMine(MineState state) {
        Location loc = state.mineLocation;
        if (loc == null) return;

        if (state.effectTask != null) {
            state.effectTask.cancel();
            state.effectTask = null;
        }

        Block b = loc.getBlock();
        if (b.getType() == Material.EMERALD_BLOCK) {
            b.setType(Material.AIR);
        }

        createExplosionEffect(loc);

        state.hasMine = false;
        state.mineLocation = null;
    }

    /**
     * Checks in order: the target itself as a tall plant, then as a single plant, then the block
     * above it in the same two ways. Otherwise it returns the block above as is, and placeMine
     * decides whether that spot is usable. setType with false skips physics updates, so a tall
     * plant's other half does not react before it is cleared too.
     */
    private static Location resolvePlacementLocationAndClear(Block target) {
        Material targetType = target.getType();

        if (REPLACEABLE_TALL.contains(targetType)) {
            Block lower = target;
            BlockData data = target.getBlockData();
            // When the top half was hit, step down to the bottom half. Aiming at a sunflower top
            // at y 65 gives lower 64 and upper 65, both cleared, and the mine at y 64.
            if (data instanceof Bisected bi && bi.getHalf() == Bisected.Half.TOP) {
                lower = target.getRelative(0, -1, 0);
            }
            Block upper = lower.getRelative(0, 1, 0);

            // Each half is cleared only if it really is part of a tall plant, so a solid block
            // above a bottom half stays.
            if (REPLACEABLE_TALL.contains(lower.getType())) lower.setType(Material.AIR, false);
            if (REPLACEABLE_TALL.contains(upper.getType())) upper.setType(Material.AIR, false);

            return lower.getLocation();
        }

        if (REPLACEABLE_SINGLE.contains(targetType)) {
            target.setType(Material.AIR, false);
            return target.getLocation();
        }

        Block above = target.getRelative(0, 1, 0);
        Material aboveType = above.getType();

        if (REPLACEABLE_TALL.contains(aboveType)) {
            Block lower = above;
            BlockData ad = above.getBlockData();
            if (ad instanceof Bisected bi && bi.getHalf() == Bisected.Half.TOP) {
                lower = above.getRelative(0, -1, 0);
            }
            Block upper = lower.getRelative(0, 1, 0);
            if (REPLACEABLE_TALL.contains(lower.getType())) lower.setType(Material.AIR, false);
            if (REPLACEABLE_TALL.contains(upper.getType())) upper.setType(Material.AIR, false);
            return lower.getLocation();
        }

        if (REPLACEABLE_SINGLE.contains(aboveType)) {
            above.setType(Material.AIR, false);
            return above.getLocation();
        }

        if (aboveType.isAir()) return above.getLocation();

        return above.getLocation();
    }

    /**
     * Runs immediately and then every 5 ticks, and stops once the block is no longer emerald or
     * the failsafe count is passed.
     */
    private void startReadyParticles(MineState state, Location blockLoc) {
        World world = blockLoc.getWorld();
        state.effectTask = new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                Block b = blockLoc.getBlock();
                if (b.getType() != Material.EMERALD_BLOCK) {
                    cancel();
                    return;
                }
                if (ticks++ > READY_FAILSAFE_TICKS) {
                    cancel();
                    return;
                }

                // Burst centred on the middle of the block's top face, with 0.35 spread on each
                // axis.
                world.spawnParticle(Particle.BLOCK, blockLoc.getX() + 0.5, blockLoc.getY() + 1.0, blockLoc.getZ() + 0.5, 8, 0.35, 0.35, 0.35, 0.0, EMERALD_BLOCKDATA);
                world.playSound(blockLoc, Sound.BLOCK_FIRE_EXTINGUISH, 0.2f, 2.0f);
            }

            // Every cancel path, whether from inside run or from removeMine, detonateMine or the
            // cleanups, also clears the state's task reference.
            @Override
            public synchronized void cancel() throws IllegalStateException {
                super.cancel();
                state.effectTask = null;
            }
        }.runTaskTimer(PLUGIN, 0L, READY_PARTICLE_PERIOD);
    }

    // Explosie met veel rook + losse jets in ringen
    private void createExplosionEffect(Location loc) {
        // A power 5 explosion with no fire that does break blocks, followed by particle waves at
        // 0, 4 and 8 ticks. The delayed lambdas capture world, loc and the ring centre, which are
        // not changed afterwards.
        World world = loc.getWorld();

        // Echte ontploffing (geen vuur, wel blokschade)
        world.createExplosion(loc, 5.0f, false, true);

        // Grote rookwolk + groene deeltjes
        world.spawnParticle(Particle.SMOKE, loc, 320, 3.5, 2.2, 3.5, 0.10);
        world.spawnParticle(Particle.HAPPY_VILLAGER, loc, 120, 1.8, 1.2, 1.8, 0.02);

        // Jets op een imaginaire cilinder/ringen naar alle richtingen
        double yBase = loc.getY() + 0.5;
        double x0 = loc.getX();
        double z0 = loc.getZ();

        // Jets are spaced 2π/24, which is 15 degrees apart, on a ring of radius 1.6; jet 6 at π/2
        // lands at dx ≈ 0, dz = 1.6.
        int jets = 24;
        double ringR = 1.6;
        for (int i = 0; i < jets; i++) {
            double angle = 2 * Math.PI * i / jets;
            double dx = Math.cos(angle) * ringR;
            double dz = Math.sin(angle) * ringR;
            world.spawnParticle(Particle.SMOKE,
                    x0 + dx, yBase, z0 + dz,
                    10, 0.35, 0.25, 0.35, 0.15);
        }

        // Na ±4 ticks: opvolg-jets (golf van uitstoot naar buiten)
        Bukkit.getScheduler().runTaskLater(PLUGIN, () -> {
            world.spawnParticle(Particle.SMOKE, loc, 240, 3.0, 1.8, 3.0, 0.08);
            world.spawnParticle(Particle.HAPPY_VILLAGER, loc, 80, 1.6, 1.0, 1.6, 0.015);
            // een tweede ringetje iets hoger
            double ringR2 = 2.3;
            // Second wave: the same 24 angles on a wider ring of radius 2.3, raised 0.2.
            for (int i = 0; i < jets; i++) {
                double angle = 2 * Math.PI * i / jets;
                double dx = Math.cos(angle) * ringR2;
                double dz = Math.sin(angle) * ringR2;
                world.spawnParticle(Particle.SMOKE,
                        x0 + dx, yBase + 0.2, z0 + dz,
                        10, 0.40, 0.28, 0.40, 0.12);
            }
        }, 4L);

        // Na ±8 ticks: laatste natrille
        Bukkit.getScheduler().runTaskLater(PLUGIN, () -> {
            world.spawnParticle(Particle.SMOKE, loc, 160, 2.6, 1.4, 2.6, 0.06);
            world.spawnParticle(Particle.HAPPY_VILLAGER, loc, 48, 1.2, 0.8, 1.2, 0.01);
        }, 8L);
    }
}

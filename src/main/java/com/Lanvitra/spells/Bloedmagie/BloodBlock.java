/*
 * Lets each player keep one redstone block in the world: a first cast places it at the looked-at
 * spot, and a later cast removes it when sneaking or launches it toward the new target otherwise.
 * A static per-player state map links the placed block's location to the particle task that marks
 * it as ready. A launch swaps the block for a tagged falling block, lifts it, and redirects it
 * toward the target after 10 ticks, while two timers draw its trail and watch for impact, where an
 * explosion and a firework are created. A listener registered on the first cast stops tagged
 * falling blocks from becoming real blocks.
 */
package com.Lanvitra.spells.Bloedmagie;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.Spell;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class BloodBlock implements Spell {

    
    /**
     * Plugin instance fetched once at class load; every task and listener here is registered under
     * it, and both namespaced keys below are built from it.
     */
    private static final Wands PLUGIN = Wands.getInstance();

    
    /**
     * Maximum distance in blocks for the ray that picks the target block on each cast.
     */
    private static final int RANGE = 50;

    
    /**
     * Ready particles run every 5 ticks. READY_FAILSAFE_TICKS is compared with a count of runs,
     * not ticks, so the marker stops after about 1201 runs, roughly 6000 ticks.
     */
    private static final int READY_PARTICLE_PERIOD = 5;            
    /**
     * The trail counter also counts runs: more than 100 runs at a 2-tick period ends the trail
     * after about 200 ticks, plus its 5-tick start delay.
     */
    private static final int TRAIL_TASK_PERIOD     = 2;            
    /**
     * The impact check runs every tick, so its counter equals ticks, and the block is forced to
     * explode once the counter passes 300.
     */
    private static final int EXPLOSION_CHECK_PERIOD= 1;            
    private static final int READY_FAILSAFE_TICKS  = 20 * 60;      
    private static final int TRAIL_MAX_TICKS       = 20 * 5;       
    private static final int EXPLOSION_MAX_TICKS   = 20 * 15;      
    /**
     * Squared impact radius: the block explodes when it is less than 2 blocks from the target
     * block's corner location.
     */
    private static final double IMPACT_DIST_SQ     = 4.0D;         

    
    /**
     * Uses the same key name that the other blood spells put on their fireworks; the string stored
     * under it names the spell that spawned the firework.
     */
    private static final NamespacedKey FIREWORK_SPELL_KEY = new NamespacedKey(PLUGIN, "spell_firework");
    /**
     * Marks falling blocks launched here so the listener can tell them apart from any other
     * falling block.
     */
    private static final NamespacedKey FB_MARKER_KEY      = new NamespacedKey(PLUGIN, "bloodblock_fb");

    
    private static final Particle.DustOptions BLOOD_DUST_SMALL = new Particle.DustOptions(Color.fromRGB(0x8B, 0x00, 0x00), 1.0f);
    private static final Particle.DustOptions BLOOD_DUST_LARGE = new Particle.DustOptions(Color.fromRGB(0x8B, 0x00, 0x00), 1.5f);

    
    /**
     * Shared block data for the particles; each launched block gets its own clone of it.
     */
    private static final BlockData REDSTONE_BLOCKDATA = Material.REDSTONE_BLOCK.createBlockData();

    
    /**
     * Single-block plants and small fixtures that are cleared and replaced by the placed block
     * instead of having the block put on top of them.
     */
    private static final Set<Material> REPLACEABLE_SINGLE = EnumSet.of(
            Material.SHORT_GRASS, Material.FERN, Material.DEAD_BUSH,
            Material.BROWN_MUSHROOM, Material.RED_MUSHROOM,
            Material.SWEET_BERRY_BUSH, Material.CACTUS_FLOWER,
            Material.SNOW, Material.SEAGRASS, Material.TALL_SEAGRASS,
            Material.KELP, Material.KELP_PLANT,
            Material.DANDELION, Material.POPPY, Material.BLUE_ORCHID, Material.ALLIUM,
            Material.AZURE_BLUET, Material.RED_TULIP, Material.ORANGE_TULIP,
            Material.WHITE_TULIP, Material.PINK_TULIP, Material.OXEYE_DAISY,
            Material.CORNFLOWER, Material.LILY_OF_THE_VALLEY,
            Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS,
            Material.SUGAR_CANE, Material.VINE, Material.COBWEB,
            Material.TORCH, Material.SOUL_TORCH, Material.REDSTONE_TORCH,
            Material.LEVER, Material.STONE_BUTTON, Material.OAK_BUTTON,
            Material.REDSTONE_WIRE
    );

    /**
     * Two-block plants; both halves are cleared and the block goes into the lower half.
     */
    private static final Set<Material> REPLACEABLE_TALL = EnumSet.of(
            Material.TALL_GRASS, Material.LARGE_FERN, Material.SUNFLOWER, Material.LILAC,
            Material.ROSE_BUSH, Material.PEONY
    );

    /**
     * Per-player record. hasBlock and blockLocation are set together on placement and reset
     * together on removal or launch; effectTask holds the ready-particle task while one runs, and
     * is null otherwise.
     */
    private static class BloodBlockState {
        boolean hasBlock = false;
        Location blockLocation = null;
        BukkitTask effectTask = null;
    }
    /**
     * Static, so state is shared by all instances of the spell; entries are added on a player's
     * first cast and dropped only by the cleanup methods.
     */
    private static final Map<Player, BloodBlockState> playerStates = new HashMap<>();

    
    /**
     * Guards registration of the falling-block listener so it is added once per class load, not
     * once per cast.
     */
    private static boolean LISTENER_REGISTERED = false;

    @Override
    public void cast(Player player) {
        // Registering here guarantees the listener exists before any falling block can be
        // launched.
        ensureListenerRegistered();

        BloodBlockState state = playerStates.computeIfAbsent(player, k -> new BloodBlockState());

        // Null when no block lies within 50 blocks; the cast then does nothing, even for a player
        // who has a block to remove.
        Block targetBlock = player.getTargetBlockExact(RANGE);
        if (targetBlock == null) return;

        // An existing block is removed when sneaking and launched otherwise. Without one, a new
        // block is placed, also when the placed block has been mined or replaced since.
        if (state.hasBlock && state.blockLocation != null
                && state.blockLocation.getBlock().getType() == Material.REDSTONE_BLOCK) {
            // Sneaking removes the block and ignores the target; otherwise the target block
            // becomes the launch destination.
            if (player.isSneaking()) {
                removeBlock(state);
            } else {
                launchBlock(player, state, targetBlock.getLocation());
            }
        } else {
            // Also reached when hasBlock is still true but the stored spot is no longer redstone;
            // a fresh block is then simply placed.
            placeBlock(player, state, targetBlock);
        }
    }

    @Override
    public String getName() {
        return "Blood Block";
    }

    
    /**
     * Drops the player's state and stops its ready-particle task; the placed block, if there is
     * one, stays in the world.
     */
    public static void cleanupPlayer(Player player) {
        BloodBlockState state = playerStates.remove(player);
        if (state != null && state.effectTask != null) {
            state.effectTask.cancel();
            state.effectTask = null;
        }
    }

    /**
     * Stops every ready-particle task, turns each stored block that is still redstone into air,
     * and empties the map. The type check leaves alone any block that players mined or replaced.
     */
    public static void cleanupAll() {
        for (BloodBlockState state : playerStates.values()) {
            if (state.effectTask != null) {
                state.effectTask.cancel();
                state.effectTask = null;
            }
            if (state.blockLocation != null) {
                Block b = state.blockLocation.getBlock();
                if (b.getType() == Material.REDSTONE_BLOCK) {
                    b.setType(Material.AIR);
                }
            }
        }
        playerStates.clear();
    }

    
    private static void ensureListenerRegistered() {
        if (LISTENER_REGISTERED) return;
        Bukkit.getPluginManager().registerEvents(new Listener() {
            // Marked falling blocks never land as real blocks
            @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
            public void onEntityChangeBlock(EntityChangeBlockEvent e) {
                // The pattern match both filters for falling blocks and binds the entity.
                if (!(e.getEntity() instanceof FallingBlock fb)) return;
                PersistentDataContainer pdc = fb.getPersistentDataContainer();
                if (pdc.has(FB_MARKER_KEY, PersistentDataType.BYTE)) {
                    // Cancelling prevents the landed block. Removing the entity then makes the
                    // impact check see it as invalid, so it explodes at the original target
                    // location.
                    e.setCancelled(true);
                    // Errors from setDropItem are swallowed so that the removal below still
                    // happens.
                    try { fb.setDropItem(false); } catch (Throwable ignored) {}
                    fb.remove();
                }
            }
        }, PLUGIN);
        LISTENER_REGISTERED = true;
    }

    
    private void placeBlock(Player player, BloodBlockState state, Block targetBlock) {
        // May clear plants at or above the target before returning where the block should go.
        Location placeLoc = resolvePlacementLocationAndClear(targetBlock);
        Block placeBlock = placeLoc.getBlock();
        // Only plain AIR is accepted. Any other type at the chosen spot, including other air
        // variants, leaves the player without a block and sends a failure message.
        if (placeBlock.getType() == Material.AIR) {
            placeBlock.setType(Material.REDSTONE_BLOCK);
            state.blockLocation = placeLoc.clone();
            state.hasBlock = true;
            // Starts the repeating marker, which runs until the block is gone or the failsafe
            // count passes.
            startReadyParticles(state, placeLoc);
        } else {
            state.hasBlock = false;
            player.sendMessage("§cKan het blok hier niet plaatsen!");
        }
    }

    /**
     * Cancels the ready task first, then clears the block only if it is still redstone.
     */
    private void removeBlock(BloodBlockState state) {
        Location loc = state.blockLocation;
        if (loc == null) return;

        if (state.effectTask != null) {
            state.effectTask.cancel();
            state.effectTask = null;
        }

        Block b = loc.getBlock();
        if (b.getType() == Material.REDSTONE_BLOCK) b.setType(Material.AIR);

        // Resetting the state makes the next cast place a new block.
        state.hasBlock = false;
        state.blockLocation = null;
    }

    /**
     * targetLoc is the block the player looked at; the flight aims at the centre of the space
     * above it.
     */
    private void launchBlock(Player player, BloodBlockState state, Location targetLoc) {
        Location blockLoc = state.blockLocation;
        if (blockLoc == null) return;

        if (state.effectTask != null) {
            state.effectTask.cancel();
            state.effectTask = null;
        }

        // The placed block becomes air and the falling block takes its place.
        blockLoc.getBlock().setType(Material.AIR);

        World world = blockLoc.getWorld();
        // Spawned centred one block above the old block. The consumer sets the block data, the
        // drop flag and the marker before the entity enters the world, so the listener can
        // recognise it from its first tick.
        FallingBlock fallingBlock = world.spawn(blockLoc.clone().add(0.5, 1.0, 0.5), FallingBlock.class, fb -> {
            fb.setBlockData(REDSTONE_BLOCKDATA.clone());
            fb.setDropItem(false);
            fb.setGravity(true);
            fb.getPersistentDataContainer().set(FB_MARKER_KEY, PersistentDataType.BYTE, (byte)1);
        });

        createLaunchEffect(blockLoc);

        
        // Straight upward launch; gravity stays on during this rise.
        fallingBlock.setVelocity(new Vector(0, 1.8, 0));

        // After rising, fly straight toward the target without gravity
        Bukkit.getScheduler().runTaskLater(PLUGIN, () -> {
            // The block may already be gone after 10 ticks, for example when the impact check
            // exploded it during the rise.
            if (!fallingBlock.isValid()) return;
            // With gravity off, the block keeps a straight line from here to the target.
            fallingBlock.setGravity(false);

            Location cur = fallingBlock.getLocation();
            Location targetCenter = targetLoc.clone().add(0.5, 1.0, 0.5);
            Vector toTarget = targetCenter.toVector().subtract(cur.toVector());
            double dist = toTarget.length();
            // Only the speed formula below uses dist; a near-zero distance counts as 1.
            if (dist < 1e-6) dist = 1.0;
            toTarget.normalize();

            // Speed grows with distance and is capped. At 20 blocks it is 2.3 + 1.0 = 3.3 blocks
            // per tick, and the 4.2 cap applies from 38 blocks on.
            double speed = Math.min(2.3 + dist * 0.05, 4.2);
            fallingBlock.setVelocity(toTarget.multiply(speed));
        }, 10L);

        
        // Both timers start right away, not after the 10-tick redirect, so the impact check can
        // fire during the rise.
        startTrailEffect(fallingBlock);
        startExplosionCheck(fallingBlock, targetLoc);

        // State is cleared at launch, so the next cast places a new block while this one is still
        // flying.
        state.hasBlock = false;
        state.blockLocation = null;
    }

    
    /**
     * Picks where the redstone block goes and clears any plant in the way with physics off. The
     * target itself is used when it is a plant; otherwise the block above it is used. Example:
     * aiming at the top half of a sunflower steps down to its lower half, clears both halves and
     * returns the lower half.
     */
    private static Location resolvePlacementLocationAndClear(Block target) {
        Material targetType = target.getType();

        
        if (REPLACEABLE_TALL.contains(targetType)) {
            Block lower = target;
            BlockData data = target.getBlockData();
            // The Bisected data tells which half was hit; a hit on the top half steps one block
            // down.
            if (data instanceof Bisected bi && bi.getHalf() == Bisected.Half.TOP) {
                lower = target.getRelative(0, -1, 0);
            }
            Block upper = lower.getRelative(0, 1, 0);
            // Each half is checked again so that only plant blocks are set to air.
            if (REPLACEABLE_TALL.contains(lower.getType())) lower.setType(Material.AIR, false);
            if (REPLACEABLE_TALL.contains(upper.getType())) upper.setType(Material.AIR, false);
            return lower.getLocation();
        }
        if (REPLACEABLE_SINGLE.contains(targetType)) {
            target.setType(Material.AIR, false);
            return target.getLocation();
        }

        
        // The target is not replaceable, so the block goes on top of it, and a plant there is
        // cleared the same way.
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
        // Both air and any other block above return the same spot; placeBlock then decides whether
        // it can be used.
        if (aboveType.isAir()) {
            return above.getLocation();
        }

        return above.getLocation();
    }

    
    /**
     * Repeating marker task stored in state.effectTask. It checks the block before each burst, so
     * it ends on its own when the block is mined, replaced or launched.
     */
    private void startReadyParticles(BloodBlockState state, Location blockLoc) {
        World world = blockLoc.getWorld();
        state.effectTask = new BukkitRunnable() {
            int ticks = 0;
            @Override public void run() {
                Block b = blockLoc.getBlock();
                if (b.getType() != Material.REDSTONE_BLOCK) { cancel(); return; }
                // Post-increment: the task stops on the run where the count already exceeds
                // READY_FAILSAFE_TICKS.
                if (ticks++ > READY_FAILSAFE_TICKS) { cancel(); return; }

                world.spawnParticle(Particle.BLOCK, blockLoc.getX() + 0.5, blockLoc.getY() + 1.0, blockLoc.getZ() + 0.5, 8,
                        0.35, 0.35, 0.35, 0.0, REDSTONE_BLOCKDATA);
                world.playSound(blockLoc, Sound.BLOCK_FIRE_EXTINGUISH, 0.2f, 2.0f);
            }
            // Cancels made from inside run come through here and clear the state's reference, so
            // the state does not keep a finished task.
            @Override public synchronized void cancel() throws IllegalStateException {
                super.cancel();
                state.effectTask = null;
            }
        }.runTaskTimer(PLUGIN, 0L, READY_PARTICLE_PERIOD);
    }

    
    /**
     * Follows the falling block with dust, block particles and a quiet sound, starting after a
     * 5-tick delay and ending when the block is gone or the run count passes 100.
     */
    private void startTrailEffect(FallingBlock fb) {
        new BukkitRunnable() {
            int timer = 0;
            @Override public void run() {
                if (!fb.isValid() || timer++ > TRAIL_MAX_TICKS) { cancel(); return; }

                Location loc = fb.getLocation();
                World world = loc.getWorld();

                double x = loc.getX();
                double y = loc.getY();
                double z = loc.getZ();

                
                world.spawnParticle(Particle.DUST, x, y, z,
                        12, 0.28, 0.28, 0.28, 0.0, BLOOD_DUST_LARGE);
                world.spawnParticle(Particle.DUST, x, y, z,
                        8, 0.08, 0.08, 0.08, 0.0, BLOOD_DUST_SMALL);

                
                world.spawnParticle(Particle.BLOCK, x, y, z,
                        6, 0.15, 0.15, 0.15, 0.0, REDSTONE_BLOCKDATA);

                // Extra dust slightly behind the block, against its flight direction
                Vector v = fb.getVelocity();
                // The back offset is 0.35 blocks along the reversed unit velocity. For example,
                // velocity (0, 2, 0) gives inv 0.5 and backY = y - 0.35. A near-zero velocity
                // skips this step to avoid dividing by zero.
                double lenSq = v.lengthSquared();
                if (lenSq > 1e-6) {
                    double inv = 1.0 / Math.sqrt(lenSq);
                    double backX = x - v.getX() * inv * 0.35;
                    double backY = y - v.getY() * inv * 0.35;
                    double backZ = z - v.getZ() * inv * 0.35;
                    world.spawnParticle(Particle.DUST, backX, backY, backZ,
                            2, 0.04, 0.04, 0.04, 0.0, BLOOD_DUST_SMALL);
                }

                world.playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 0.2f, 2.0f);
            }
        }.runTaskTimer(PLUGIN, 5L, TRAIL_TASK_PERIOD);
    }

    /**
     * Watches the falling block every tick and explodes it exactly once: when it disappears, times
     * out, comes within 2 blocks of targetLoc, or has a non-air, non-water block half a block
     * below it.
     */
    private void startExplosionCheck(FallingBlock fb, Location targetLoc) {
        new BukkitRunnable() {
            int timer = 0;
            boolean exploded = false;

            private void explodeOnce(Location at) {
                // Several conditions can hold on the same run; the flag limits the effect to a
                // single explosion.
                if (exploded) return;
                exploded = true;

                try { fb.setDropItem(false); } catch (Throwable ignored) {}
                // The entity is removed before the explosion is created at the given spot.
                if (fb.isValid()) fb.remove();

                createExplosionEffect(at);
                cancel();
            }

            @Override public void run() {
                timer++;

                if (!fb.isValid() || timer > EXPLOSION_MAX_TICKS) {
                    // A vanished block has no usable position, so the target is used instead; a
                    // block that timed out explodes where it is.
                    Location at = fb.isValid() ? fb.getLocation().clone() : targetLoc;
                    explodeOnce(at);
                    return;
                }

                Location loc = fb.getLocation();

                // The world check comes first because distanceSquared throws for locations in
                // different worlds.
                if (loc.getWorld() == targetLoc.getWorld() && loc.distanceSquared(targetLoc) < IMPACT_DIST_SQ) {
                    explodeOnce(loc.clone());
                    return;
                }

                Block below = loc.clone().add(0, -0.5, 0).getBlock();
                Material t = below.getType();
                // Solid ground, lava or any other block type right below triggers impact; air,
                // water and cave air let the block keep flying.
                if (t != Material.AIR && t != Material.WATER && t != Material.CAVE_AIR) {
                    explodeOnce(loc.clone());
                }
            }
        }.runTaskTimer(PLUGIN, EXPLOSION_CHECK_PERIOD, EXPLOSION_CHECK_PERIOD);
    }

    /**
     * Flame burst and explosion sound at the centre of the launched block's old position.
     */
    private void createLaunchEffect(Location loc) {
        World world = loc.getWorld();
        double cx = loc.getX() + 0.5;
        double cy = loc.getY() + 0.5;
        double cz = loc.getZ() + 0.5;
        for (int i = 0; i < 5; i++) {
            world.spawnParticle(Particle.FLAME, cx, cy, cz, 3, 0.3, 0.3, 0.3, 0.1);
        }
        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.5f);
    }

    private void createExplosionEffect(Location loc) {
        World world = loc.getWorld();

        
        // Power 5, no fire, block breaking on.
        world.createExplosion(loc, 5.0f, false, true);

        
        world.spawnParticle(Particle.SMOKE, loc, 10, 1, 1, 1, 0.1);

        
        // The firework is tagged with the shared spell key and this spell's name, then detonated
        // after 2 ticks so it bursts at the impact point instead of flying up.
        Firework fw = world.spawn(loc, Firework.class);
        FireworkMeta fwm = fw.getFireworkMeta();
        fwm.addEffect(FireworkEffect.builder()
                .withColor(Color.fromRGB(0x3D0000))
                .withFade(Color.BLACK)
                .with(FireworkEffect.Type.BALL_LARGE)
                .flicker(true)
                .trail(true)
                .build());
        fwm.setPower(2);
        fw.setFireworkMeta(fwm);
        fw.setSilent(true);
        fw.getPersistentDataContainer().set(FIREWORK_SPELL_KEY, PersistentDataType.STRING, "bloodblock");

        
        Bukkit.getScheduler().runTaskLater(PLUGIN, fw::detonate, 2L);
    }
}

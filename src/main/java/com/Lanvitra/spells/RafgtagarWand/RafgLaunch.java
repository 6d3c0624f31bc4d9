/*
 * Picks the entity nearest along the caster's aim, raises its upward speed, and trails coloured
 * particles at its feet each tick until it lands or the flight times out. On landing it protects
 * the floor, nauseates the target and rings it in six diamond-shaped faces of iron bars, recording
 * each block's prior state. The bars are grouped into five slices along the caster's facing. Each
 * slice turns to obsidian 5 ticks after the previous one, and the slices are restored in the same
 * order so the last finishes at the cage duration. Static sets shared by every cast mark protected
 * floor blocks and caged entity ids, which the two event handlers read to cancel block breaking
 * and suffocation damage.
 */
package com.Lanvitra.spells.RafgtagarWand;

import com.Lanvitra.spells.Spell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class RafgLaunch implements Spell, Listener {

    // ===== Tunables =====
    private static final int RANGE = 35;
    /**
     * Minimum upward speed given to the target; cast only raises the Y velocity and never lowers
     * one that is already higher.
     */
    private static final double LAUNCH_VELOCITY_Y = 1.3;

    /**
     * Widens both the search box around the aim ray and each candidate's hitbox by 0.6 blocks per
     * side, so a near miss still selects the entity.
     */
    private static final double AIM_ASSIST_EXPAND = 0.6;
    /**
     * When true, any non-passable block between the eye and the hit point rules the candidate out.
     */
    private static final boolean REQUIRE_LINE_OF_SIGHT = true;

    // ===== Particle trail near feet =====
    private static final Particle POTION_PARTICLE = Particle.ENTITY_EFFECT;
    /**
     * Particles spawned per tick of flight, each with its own random offset and colour.
     */
    private static final int TRAIL_PARTICLE_PER_TICK = 10;
    private static final double PARTICLE_SPEED = 0.06;
    private static final boolean FORCE_VISIBLE = false;

    /**
     * Each trail particle is offset uniformly within plus or minus these values, giving a 0.5 by
     * 0.1 by 0.5 block cloud around the feet point.
     */
    private static final double SPREAD_X = 0.25;
    private static final double SPREAD_Y = 0.05;
    private static final double SPREAD_Z = 0.25;

    /**
     * Random RGB channels are scaled by a factor in this range, e.g. a channel of 200 times 0.9
     * becomes 180.
     */
    private static final float DARKEN_MIN = 0.87f;
    private static final float DARKEN_MAX = 0.94f;

    private static final boolean DISABLE_FALL_DAMAGE = false;
    /**
     * The landing check is skipped until ticks exceeds 2, so the first three runs cannot build a
     * cage while the target may still be touching the ground it was launched from.
     */
    private static final int LANDING_GRACE_TICKS = 2;
    /**
     * Flight tracking stops once ticks passes 160, about 8 seconds; a target that never lands gets
     * no cage.
     */
    private static final int TIMEOUT_TICKS = 160;

    // ===== Cage =====
    private static final int FACE_RADIUS = 2;
    /**
     * Faces sit 2 blocks from the target's block, and a face keeps offsets with |du|+|dv| at most
     * 2, so each full face is 13 blocks.
     */
    private static final int WALL_HALF = FACE_RADIUS;
    private static final int FACE_HEIGHT = 2;
    private static final Material BARS = Material.IRON_BARS;
    private static final Material OBSIDIAN = Material.OBSIDIAN;

    // Delay between cinematic slices
    private static final int CINEMATIC_INTERVAL_TICKS = 5;

    // How long the cage lasts (ticks).
    private static final int CAGE_DURATION_TICKS = 400; // 20s

    // Half-width of the XZ box the target is kept inside while building
    private static final double SAFE_INNER_HALF = 0.44;

    // Protected floor & cage markers
    private static final Set<BlockKey> PROTECTED_FLOOR = Collections.synchronizedSet(new HashSet<>());
    /**
     * Ids whose suffocation damage is cancelled, from landing until one tick after the cage is
     * fully removed.
     */
    private static final Set<UUID> CAGED = Collections.synchronizedSet(new HashSet<>());
    // What each block held before the cage that first covered it; a cage built over another's
    // blocks records these, not the other cage's bars or obsidian
    private static final Map<BlockKey, BlockState> CAGE_ORIGINALS = Collections.synchronizedMap(new HashMap<>());

    /**
     * Read without the lock first so later casts skip synchronisation; the handlers only touch
     * static state, so whichever instance registers first serves every cast.
     */
    private static volatile boolean LISTENER_REGISTERED = false;

    /**
     * Double-checked registration: the second check inside the lock stops two casts from both
     * registering this listener.
     */
    private static void ensureListenerRegistered(Listener listener) {
        if (LISTENER_REGISTERED) return;
        synchronized (RafgLaunch.class) {
            if (LISTENER_REGISTERED) return;
            Bukkit.getPluginManager().registerEvents(listener, JavaPlugin.getProvidingPlugin(RafgLaunch.class));
            LISTENER_REGISTERED = true;
        }
    }

    @Override
    public String getName() { return "RafgLaunch"; }

    /**
     * Entry point: registers the listener, picks a target, launches it and runs a 1-tick task that
     * follows the flight and builds the cage on landing.
     */
    @Override
    public void cast(Player caster) {
        ensureListenerRegistered(this);

        // The eye location is captured once; its direction at cast time later orders the slices,
        // even if the caster turns during the flight.
        final Location eye = caster.getEyeLocation();
        final World world = eye.getWorld();
        if (world == null) return;

        // Returns null when nothing is on or near the ray within 35 blocks, so the cast does
        // nothing.
        final Entity target = findTargetWithAimAssist(world, eye, eye.getDirection(), RANGE, caster);
        if (target == null) return;

        Vector v = target.getVelocity();
        if (v.getY() < LAUNCH_VELOCITY_Y) {
            v.setY(LAUNCH_VELOCITY_Y);
            target.setVelocity(v);
        }

        // Clears fall distance the target had already built up before the launch.
        target.setFallDistance(0f);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Stops tracking a target that died, became invalid, or flew past the timeout.
                if (!target.isValid() || target.isDead() || target.getWorld() == null || ticks > TIMEOUT_TICKS) {
                    cancel();
                    return;
                }

                // The trail is drawn 0.1 above the feet so particles are not buried in the ground
                // block.
                final Location feet = target.getLocation().clone().add(0, 0.1, 0);
                spawnFootTrail(world, feet);

                if (ticks > LANDING_GRACE_TICKS && isOnGroundSafe(target)) {


                    // Each landing gets its own collections, so overlapping cages schedule and
                    // restore only their own blocks.
                    List<BlockKey> cagePositions = new ArrayList<>();
                    Map<BlockKey, BlockState> originalStates = new HashMap<>();
                    List<BlockKey> newlyProtected = new ArrayList<>();

                    // Protect a small 3×3 floor so users can't break it
                    protectFloorUnderTarget(target, newlyProtected);
                    // Nausea lasts the same 400 ticks as the cage.
                    applyNausea(target, CAGE_DURATION_TICKS);

                    // The id is marked caged before any block is placed, so suffocation from bars
                    // or obsidian is already cancelled.
                    CAGED.add(target.getUniqueId());

                    // Replace every block on each diamond-shaped face with bars (store originals)
                    buildDiamondFacesBarsReplaceAll(target, cagePositions, originalStates);

                    // Build axis-aligned slices ordered along caster's facing
                    List<List<BlockKey>> slicesOrdered = computeAxisSlicesOrdered(cagePositions, target.getLocation(), eye.getDirection());

                    // BUILD phase: bars→obsidian, slice by slice
                    scheduleSlicesToObsidian(slicesOrdered, 0, target, target.getLocation());

                    // REMOVAL phase: timed so the last slice is removed at the cage duration,
                    // then protection is cleared one tick later.
                    scheduleRemovalSlicesAndUnprotect(
                            slicesOrdered,
                            originalStates,
                            newlyProtected,
                            CAGE_DURATION_TICKS,
                            target.getUniqueId()
                    );

                    // Cancelled after one build so the cage is made once per cast.
                    cancel();
                    return;

                }

                // Counts only runs that did not build a cage.
                ticks++;
            }
        }.runTaskTimer(JavaPlugin.getProvidingPlugin(getClass()), 0L, 1L);
    }

    // ---------------------- Targeting ----------------------
    private Entity findTargetWithAimAssist(World world, Location eye, Vector dir, double range, Player caster) {
        // Normalised so the range and the hit distances are in blocks.
        Vector rayDir = dir.clone().normalize();

        Vector start = eye.toVector();
        Vector end = start.clone().add(rayDir.clone().multiply(range));
        // Coarse filter: the axis-aligned box covers the whole ray segment, then each candidate is
        // checked exactly below.
        BoundingBox pathBox = makePathBox(start, end, AIM_ASSIST_EXPAND);

        Collection<Entity> candidates = world.getNearbyEntities(pathBox);

        Entity best = null;
        double bestDist2 = Double.POSITIVE_INFINITY;

        for (Entity e : candidates) {
            // The caster's own hitbox starts at the ray origin and would otherwise always win.
            if (e == caster) continue;

            BoundingBox bb = e.getBoundingBox().expand(AIM_ASSIST_EXPAND);
            RayTraceResult hit = bb.rayTrace(start, rayDir, range);
            if (hit == null) continue;

            // The block trace is limited to this distance, so blocks behind the target do not
            // block it.
            double dist = hit.getHitPosition().distance(start);

            if (REQUIRE_LINE_OF_SIGHT) {
                // Fluids are ignored and passable blocks such as grass do not count as cover.
                RayTraceResult blockRt = world.rayTraceBlocks(eye, rayDir, dist, FluidCollisionMode.NEVER, true);
                if (blockRt != null) continue;
            }

            // Squared distance avoids a square root; the candidate whose expanded hitbox the ray
            // enters first wins.
            double d2 = hit.getHitPosition().distanceSquared(start);
            if (d2 < bestDist2) {
                bestDist2 = d2;
                best = e;
            }
        }

        return best;
    }

    /**
     * Example: start (0,64,0) and end (35,64,0) give x from 0 to 35, y 64 to 64, then expansion by
     * 0.6 makes x -0.6 to 35.6 and y 63.4 to 64.6.
     */
    private BoundingBox makePathBox(Vector start, Vector end, double expand) {
        double minX = Math.min(start.getX(), end.getX());
        double minY = Math.min(start.getY(), end.getY());
        double minZ = Math.min(start.getZ(), end.getZ());
        double maxX = Math.max(start.getX(), end.getX());
        double maxY = Math.max(start.getY(), end.getY());
        double maxZ = Math.max(start.getZ(), end.getZ());
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ).expand(expand);
    }

    // ---------------------- Build (any block -> BARS) ----------------------
    private void buildDiamondFacesBarsReplaceAll(Entity target, List<BlockKey> outPositions, Map<BlockKey, BlockState> originalStates) {
        Location loc = target.getLocation();
        World w = loc.getWorld();
        if (w == null) return;

        int cx = loc.getBlockX();
        int cy = loc.getBlockY();
        int cz = loc.getBlockZ();

        // Faces are clipped to the world's build height; layers outside it are skipped.
        int minY = w.getMinHeight();
        int maxY = w.getMaxHeight() - 1;

        Consumer<Block> replaceAndRecord = (Block b) -> {
            if (b == null) return;
            if (b.getY() < minY || b.getY() > maxY) return;
            BlockKey key = BlockKey.of(b);
            // The cast's map reuses the global record if another cage already covers the block, so
            // the real pre-cage state is what gets restored; a block touched twice by this cast
            // keeps its first record rather than the bars.
            originalStates.computeIfAbsent(key, k -> CAGE_ORIGINALS.computeIfAbsent(k, x -> b.getState())); // first touch
            b.setType(BARS, true);
            // Edge blocks shared by two faces are added twice, e.g. (cx+2, cy, cz+2) lies on the
            // east and south faces; the build skips the second copy because it is no longer bars.
            outPositions.add(key);
        };

        // X faces
        int xWest = cx - WALL_HALF, xEast = cx + WALL_HALF;
        for (int du = -WALL_HALF; du <= WALL_HALF; du++) {
            int y = cy + du; if (y < minY || y > maxY) continue;
            for (int dv = -WALL_HALF; dv <= WALL_HALF; dv++) {
                if (Math.abs(du) + Math.abs(dv) <= WALL_HALF) {
                    replaceAndRecord.accept(w.getBlockAt(xWest, y, cz + dv));
                    replaceAndRecord.accept(w.getBlockAt(xEast, y, cz + dv));
                }
            }
        }

        // Z faces
        int zNorth = cz - WALL_HALF, zSouth = cz + WALL_HALF;
        for (int du = -WALL_HALF; du <= WALL_HALF; du++) {
            int y = cy + du; if (y < minY || y > maxY) continue;
            for (int dv = -WALL_HALF; dv <= WALL_HALF; dv++) {
                if (Math.abs(du) + Math.abs(dv) <= WALL_HALF) {
                    replaceAndRecord.accept(w.getBlockAt(cx + dv, y, zNorth));
                    replaceAndRecord.accept(w.getBlockAt(cx + dv, y, zSouth));
                }
            }
        }

        // TOP
        int yTop = cy + WALL_HALF;
        if (yTop >= minY && yTop <= maxY) {
            for (int du = -WALL_HALF; du <= WALL_HALF; du++) {
                for (int dv = -WALL_HALF; dv <= WALL_HALF; dv++) {
                    if (Math.abs(du) + Math.abs(dv) <= WALL_HALF) {
                        replaceAndRecord.accept(w.getBlockAt(cx + du, yTop, cz + dv));
                    }
                }
            }
        }
        // BOTTOM
        int yBottom = cy - WALL_HALF;
        if (yBottom >= minY && yBottom <= maxY) {
            for (int du = -WALL_HALF; du <= WALL_HALF; du++) {
                for (int dv = -WALL_HALF; dv <= WALL_HALF; dv++) {
                    if (Math.abs(du) + Math.abs(dv) <= WALL_HALF) {
                        replaceAndRecord.accept(w.getBlockAt(cx + du, yBottom, cz + dv));
                    }
                }
            }
        }
    }

    // ---------------------- Slices (ordered along caster’s horizontal facing) ----------------------
    private List<List<BlockKey>> computeAxisSlicesOrdered(List<BlockKey> cagePositions, Location center, Vector casterDir) {
        // Group by chosen axis -WALL_HALF..+WALL_HALF
        List<List<BlockKey>> result = new ArrayList<>();

        // An empty list leads to no slice tasks, with only the unprotect task still scheduled.
        if (cagePositions.isEmpty()) return result;

        // The dominant horizontal axis of the caster's aim picks the slicing axis; a tie picks X.
        boolean xDominant = Math.abs(casterDir.getX()) >= Math.abs(casterDir.getZ());
        boolean positive = xDominant ? casterDir.getX() >= 0 : casterDir.getZ() >= 0;

        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        // map offset -> list
        Map<Integer, List<BlockKey>> slices = new HashMap<>();
        for (BlockKey key : cagePositions) {
            Block b = key.toBlock();
            if (b == null) continue;

            // Example: facing (0.3, 0, -0.9) is Z-dominant and negative, so offset is the block's
            // Z minus cz and slices go from -2 up to 2, north face first.
            int offset = xDominant ? (b.getX() - cx) : (b.getZ() - cz);
            if (offset < -WALL_HALF || offset > WALL_HALF) continue;
            slices.computeIfAbsent(offset, index -> new ArrayList<>()).add(key);
        }

        // order offsets so "positive" builds from high offsets in the chosen axis; else low→high
        int[] order = positive
                ? new int[]{ WALL_HALF, WALL_HALF - 1, 0, -1, -WALL_HALF }
                : new int[]{ -WALL_HALF, -1, 0, 1, WALL_HALF };

        for (int offset : order) {
            List<BlockKey> list = slices.get(offset);
            // Empty placeholders keep five entries, so a slice's index alone fixes its delay in
            // both phases.
            result.add(list != null ? list : Collections.emptyList());
        }
        return result;
    }

    // ---------------------- BUILD phase: Bars -> Obsidian ----------------------
    private void scheduleSlicesToObsidian(List<List<BlockKey>> slicesOrdered, int startDelayTicks, Entity target, Location center) {
        JavaPlugin plugin = JavaPlugin.getProvidingPlugin(getClass());
        for (int i = 0; i < slicesOrdered.size(); i++) {
            final List<BlockKey> slice = slicesOrdered.get(i);
            if (slice == null || slice.isEmpty()) continue;

            // Slice i converts at i times 5 ticks: 0, 5, 10, 15 and 20 after landing.
            int delay = startDelayTicks + i * CINEMATIC_INTERVAL_TICKS;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Keep the target gently inside the box
                if (target.isValid()) snapInsideSafeBox(target, center);

                for (BlockKey k : slice) {
                    Block b = k.toBlock();
                    if (b == null) continue;
                    // Only blocks still holding bars become obsidian; a block changed since, or a
                    // duplicate already converted, is left alone.
                    if (b.getType() != BARS) continue;

                    b.setType(OBSIDIAN, true);
                    spawnRafgBurstAtBlock(b);

                    World w = b.getWorld();
                    if (w != null) {
                        w.playSound(b.getLocation().toCenterLocation(), Sound.BLOCK_STONE_PLACE, 0.9f, 1.0f);
                    }
                }
            }, delay);
        }
    }

    // ---------------------- REMOVAL phase: finish ON the duration tick ----------------------
    private void scheduleRemovalSlicesAndUnprotect(
            List<List<BlockKey>> slicesOrdered,
            Map<BlockKey, BlockState> originalStates,
            List<BlockKey> newlyProtected,
            int cageDuration,
            UUID targetId
    ) {
        JavaPlugin plugin = JavaPlugin.getProvidingPlugin(getClass());

        final int slices = slicesOrdered.size();
        // With five slices this is 20 ticks, so removal starts at 380 and ends at 400.
        final int totalRemoval = (slices - 1) * CINEMATIC_INTERVAL_TICKS;
        // First slice starts so the last slice is removed at cageDuration
        final int startRemovalAt = Math.max(0, cageDuration - totalRemoval);

        for (int i = 0; i < slices; i++) {
            final List<BlockKey> slice = slicesOrdered.get(i);
            // Removal runs in the same order as the build, so the first slice to turn to obsidian
            // is the first restored.
            if (slice == null || slice.isEmpty()) continue;

            int delay = startRemovalAt + i * CINEMATIC_INTERVAL_TICKS;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                for (BlockKey k : slice) {
                    Block b = k.toBlock();
                    if (b == null) continue;

                    spawnRafgBurstAtBlock(b);
                    World w = b.getWorld();
                    if (w != null) {
                        w.playSound(b.getLocation().toCenterLocation(), Sound.BLOCK_STONE_PLACE, 0.9f, 0.8f);
                    }

                    // Each key gets a state when it is recorded, so the air fallback runs only for
                    // a key with no record.
                    BlockState state = originalStates.get(k);
                    if (state != null) {
                        // Forced update with physics puts back the recorded block even though
                        // obsidian is there now.
                        state.update(true, true);
                        // Dropping the global record lets a later cage record the block's state
                        // afresh.
                        CAGE_ORIGINALS.remove(k);
                    } else {
                        b.setType(Material.AIR, true);
                    }
                }
            }, delay);
        }

        // Unprotect one tick after the last slice is removed
        int unprotectDelay = startRemovalAt + totalRemoval + 1;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Removes only keys this cast added, so floor that another cage protected first stays
            // protected until that cage ends.
            PROTECTED_FLOOR.removeAll(newlyProtected);
            CAGED.remove(targetId);
        }, unprotectDelay);
    }

    // ---------------------- Safety / Protection ----------------------
    private void protectFloorUnderTarget(Entity target, List<BlockKey> newlyProtected) {
        Location loc = target.getLocation();
        World w = loc.getWorld();
        if (w == null) return;

        int cx = loc.getBlockX();
        int cz = loc.getBlockZ();
        // The 3 by 3 floor is the layer just below the target's block; air positions are skipped.
        int floorY = loc.getBlockY() - 1;

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Block b = w.getBlockAt(cx + dx, floorY, cz + dz);
                if (b.getType().isAir()) continue;
                BlockKey key = BlockKey.of(b);
                // add returns false when another cage already holds the key, and only new keys are
                // tracked for this cast to release.
                if (PROTECTED_FLOOR.add(key)) newlyProtected.add(key);
            }
        }
    }

    private void applyNausea(Entity target, int ticks) {
        // Non-living targets get no effect; amplifier 0, no ambient flag, no particles, icon
        // shown.
        if (target instanceof LivingEntity le) {
            // NAUSEA = Confusion
            le.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, ticks, 0, false, false, true));
        }
    }

    // Gentle XZ clamp while building
    private void snapInsideSafeBox(Entity target, Location center) {
        Location cur = target.getLocation();
        double x = cur.getX(), z = cur.getZ();
        // Example: landing in block x 10 allows x from 10.06 to 10.94, keeping the target inside
        // its own block column.
        double cx = center.getBlockX() + 0.5;
        double cz = center.getBlockZ() + 0.5;

        double clampedX = clamp(x, cx - SAFE_INNER_HALF, cx + SAFE_INNER_HALF);
        double clampedZ = clamp(z, cz - SAFE_INNER_HALF, cz + SAFE_INNER_HALF);

        // Teleports only when the clamp moved the target more than 1e-4, so a target already
        // inside is not teleported every slice.
        if (Math.abs(clampedX - x) > 1e-4 || Math.abs(clampedZ - z) > 1e-4) {
            cur.setX(clampedX);
            cur.setZ(clampedZ);
            target.teleport(cur);
        }
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static boolean isOnGroundSafe(Entity e) {
        // Any failure of the ground flag is swallowed and the fallback check decides.
        try { if (e.isOnGround()) return true; } catch (Throwable ignored) {}
        Location below = e.getLocation().clone().add(0, -0.1, 0);
        // Fallback: the block 0.1 below the feet is not passable and the entity is not rising.
        boolean belowSolid = below.getBlock() != null && !below.getBlock().isPassable();
        boolean goingDownOrStill = e.getVelocity().getY() <= 0.0;
        return belowSolid && goingDownOrStill;
    }

    private static void spawnFootTrail(World world, Location feet) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < TRAIL_PARTICLE_PER_TICK; i++) {
            double dx = (rnd.nextDouble() * 2 - 1) * SPREAD_X;
            double dy = (rnd.nextDouble() * 2 - 1) * SPREAD_Y;
            double dz = (rnd.nextDouble() * 2 - 1) * SPREAD_Z;

            Location p = feet.clone().add(dx, dy, dz);
            Color c = randomDarkerColor(rnd);

            // One particle per call with zero offset, the speed as extra data, and the colour as
            // particle data.
            world.spawnParticle(POTION_PARTICLE, p, 1, 0.0, 0.0, 0.0, PARTICLE_SPEED, c, FORCE_VISIBLE);
        }
    }

    private static void spawnRafgBurstAtBlock(Block b) {
        World w = b.getWorld();
        if (w == null) return;

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location center = b.getLocation().toCenterLocation();

        for (int i = 0; i < 10; i++) {
            // Ten points spaced 36 degrees apart on a ring of radius 0.30 to 0.45 around the block
            // centre.
            double angle = (Math.PI * 2) * (i / 10.0);
            double radius = 0.30 + rnd.nextDouble() * 0.15;
            double dx = Math.cos(angle) * radius;
            double dz = Math.sin(angle) * radius;
            double dy = (rnd.nextDouble() - 0.5) * 0.15;

            Location p = center.clone().add(dx, dy, dz);
            Color c = randomDarkerColor(rnd);

            w.spawnParticle(POTION_PARTICLE, p, 1, 0.0, 0.0, 0.0, PARTICLE_SPEED, c, FORCE_VISIBLE);

        }

        // Eight more particles scattered inside the block to fill the ring.
        for (int i = 0; i < 8; i++) {
            Location p = center.clone().add(
                    (rnd.nextDouble() * 2 - 1) * 0.25,
                    (rnd.nextDouble() * 2 - 1) * 0.20,
                    (rnd.nextDouble() * 2 - 1) * 0.25
            );
            Color c = randomDarkerColor(rnd);
            w.spawnParticle(POTION_PARTICLE, p, 1, 0.0, 0.0, 0.0, PARTICLE_SPEED, c, FORCE_VISIBLE);
        }
    }

    private static Color randomDarkerColor(ThreadLocalRandom rnd) {
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);

        float f = DARKEN_MIN + rnd.nextFloat() * (DARKEN_MAX - DARKEN_MIN);
        // Since the factor is below 1 the highest value is about 240; clamp255 guards the range
        // for Color.fromRGB.
        r = clamp255(Math.round(r * f));
        g = clamp255(Math.round(g * f));
        b = clamp255(Math.round(b * f));

        return Color.fromRGB(r, g, b);
    }

    private static int clamp255(int v) { return Math.max(0, Math.min(255, v)); }

    // ====== Protection / suffocation cancel ======
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        if (b == null || b.getWorld() == null) return;
        // Only the protected floor is guarded; cage blocks themselves are not in this set.
        if (PROTECTED_FLOOR.contains(BlockKey.of(b))) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSuffocation(EntityDamageEvent e) {
        if (e.getCause() != EntityDamageEvent.DamageCause.SUFFOCATION) return;
        // Cancels suffocation only for ids still marked caged.
        if (CAGED.contains(e.getEntity().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    // ====== BlockKey ======
    private record BlockKey(UUID world, int x, int y, int z) {
        /**
         * Record equality is by world id and coordinates, so different Block objects for the same
         * position match in the sets and maps.
         */
        static BlockKey of(Block b) {
            return new BlockKey(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
        }
        Block toBlock() {
            // Returns null when the world is not loaded; every caller skips such keys.
            World w = Bukkit.getWorld(world);
            return w == null ? null : w.getBlockAt(x, y, z);
        }
    }
}

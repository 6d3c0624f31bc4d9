/*
 * Runs a per-player aura that toggles on and off. It is a repeating one-tick task. Each tick it
 * draws three rotating particle rings centred 3.5 blocks above the caster. It also re-applies
 * Wither to other players standing in a vertical cylinder around the caster, and on two of every
 * four ticks it pushes living entities in that cylinder outward. The running tasks live in a
 * static map keyed by player UUID, which cast, stopSpell, isActive and stopAllSpells all read or
 * change, so every instance shares the same set of auras. The tick task ends itself through
 * stopSpell when the caster is no longer valid, is dead, or has no world.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.ContinuousSpell;
import com.Lanvitra.spells.ContinuousSpellManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class MephiAura implements ContinuousSpell {

    // --- Configuratie ---

    private final double auraRadius = 4.0;
    /**
     * Squared radius (16), so the horizontal range checks compare against dx²+dz² without taking a
     * square root.
     */
    private final double auraRadiusSq = auraRadius * auraRadius;
    /**
     * Vertical offset of the ring centre above the caster's feet; it is also the top of the band,
     * measured from the feet, in which targets are hit.
     */
    private final double auraHeight = 3.5;

    /**
     * Angle steps per ring; the main ring draws five radii per step, so this value drives most of
     * the per-tick particle load.
     */
    private final int particleCount = 50;

    private final int witherDurationTicks = 300; // 15s
    private final int witherAmplifier = 1;       // level II

    /**
     * When false, both the Wither pass and the knockback pass skip the caster.
     */
    private final boolean affectCaster = false;

    // Hoeveel rook-particles we per tick spawnen in elk target
    private final int targetSmokeCountPerTick = 10;
    private final double targetSmokeSpeed = 0.02;

    /**
     * Horizontal speed given to pushed entities; it replaces their velocity instead of adding to
     * it.
     */
    private final double knockbackForce = 0.3;

    // Actieve auras: speler UUID -> BukkitTask
    private static final Map<UUID, BukkitTask> activeAuras = new HashMap<>();

    /**
     * Shared chat prefix put in front of every status message this spell sends.
     */
    private static final Component PREFIX = Component.text("[", NamedTextColor.GOLD)
            .append(Component.text("X", NamedTextColor.WHITE))
            .append(Component.text("] ", NamedTextColor.GOLD));

    @Override
    public void cast(Player player) {
        UUID playerId = player.getUniqueId();

        // Toggle: als al actief -> stop en return
        if (activeAuras.containsKey(playerId)) {
            stopSpell(player);
            return;
        }

        player.sendMessage(PREFIX.append(Component.text("Je hebt een MephiAura gestart die je zal beschermen.", NamedTextColor.GOLD)));

        // Scheduled with no delay and a period of one tick; the returned task is what the map
        // stores and what stopSpell cancels.
        BukkitTask auraTask = new BukkitRunnable() {
            // Counts runs of this task and only feeds the knockback throttle.
            int ticks = 0;

            @Override
            public void run() {
                // A caster who left or died ends the aura through stopSpell, which clears the map
                // entry so a later cast starts a fresh aura.
                if (!player.isValid() || player.isDead()) {
                    stopSpell(player);
                    cancel();
                    return;
                }

                Location playerLoc = player.getLocation();
                World world = playerLoc.getWorld();
                if (world == null) {
                    stopSpell(player);
                    cancel();
                    return;
                }

                double cx = playerLoc.getX();
                // The ring centre sits 3.5 blocks above the feet, while the target checks further
                // down use the feet position itself.
                double cy = playerLoc.getY() + auraHeight;
                double cz = playerLoc.getZ();

                // 1) Particles elke tick voor vloeiende rotatie
                spawnAuraParticles(world, cx, cy, cz);

                // 2) Wither elke tick (zolang in de radius)
                applyWitherAndTargetSmokeEveryTick(player);

                // 3) Knockback niet elke tick om performance te sparen (twee van elke vier ticks)
                if ((ticks & 2) == 0) {
                    // (ticks & 2) is zero for ticks 0, 1, 4, 5, 8, … and nonzero for 2, 3, 6, 7,
                    // …, so knockback runs in pairs of consecutive ticks.
                    knockbackEntities(player);
                }

                ticks++;
            }
        }.runTaskTimer(Wands.getInstance(), 0L, 1L);

        // The map entry is what makes a second cast toggle the aura off and what isActive reports.
        activeAuras.put(playerId, auraTask);
        ContinuousSpellManager.registerActiveSpell(player, this);
    }

    /**
     * Continuous, op-voorgrond (smoke) spiraal die meerdere “lagen” maakt.
     */
    private void spawnAuraParticles(World world, double cx, double cy, double cz) {
        // Tijd in seconden als rotatie-offset
        double baseTime = System.currentTimeMillis() * 0.001;
        // Angles come from wall-clock seconds, not the tick counter. Rotation speed therefore
        // follows real time: the main ring turns at +1 rad/s, the outer ring at −0.5 rad/s and the
        // inner ring at +1.5 rad/s.
        double timeOffset = baseTime;

        // 1) Hoofdring - 5 particles per punt voor meer intensiteit
        for (int i = 0; i < particleCount; i++) {
            double angle = 2 * Math.PI * i / particleCount + timeOffset;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            // Five radii from 3.5 to 4.5 in 0.25 steps; these steps are exact in binary, so
            // radiusOffset reaches 0 exactly and the equality check below holds.
            for (double radiusOffset = -0.5; radiusOffset <= 0.5; radiusOffset += 0.25) {
                double currentRadius = auraRadius + radiusOffset;
                double x = cx + currentRadius * cos;
                double z = cz + currentRadius * sin;
                // Main ring height is the player's Y + 3.0.
                double y = cy - 0.5;

                // Every fifth angle on the middle radius, 10 of the 250 points, becomes a jittered
                // villager particle; the other 240 points are smoke.
                if (i % 5 == 0 && radiusOffset == 0) {
                    // Random shift of up to ±1 horizontally and ±0.2 vertically.
                    double randomX = (Math.random() - 0.5) * 2.0;
                    double randomY = (Math.random() - 0.5) * 0.4;
                    double randomZ = (Math.random() - 0.5) * 2.0;

                    world.spawnParticle(Particle.HAPPY_VILLAGER,
                            x + randomX, y + randomY, z + randomZ,
                            1,
                            0.3, 0.3, 0.3,
                            0.1);
                } else {
                    world.spawnParticle(Particle.SMOKE,
                            x, y, z,
                            1,
                            0.3, 0.15, 0.3,
                            0.02);
                }
            }
        }

        // 2) Buitenring
        double timeOffsetOpposite = baseTime * 0.5;
        for (int i = 0; i < particleCount; i++) {
            // Subtracting the offset turns this ring the opposite way to the main ring, at half
            // its speed.
            double angle = 2 * Math.PI * i / particleCount - timeOffsetOpposite;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            // The small margin keeps the 1.2 ring, which the summed steps overshoot.
            for (double radiusMultiplier = 1.05; radiusMultiplier <= 1.2 + 1e-9; radiusMultiplier += 0.05) {
                // Multipliers 1.05, 1.10, 1.15 and 1.20 give radii 4.2, 4.4, 4.6 and 4.8, each
                // drawing 2 smoke particles per angle: 400 per tick.
                double outerRadius = auraRadius * radiusMultiplier;
                double x = cx + outerRadius * cos;
                double z = cz + outerRadius * sin;
                double y = cy - 0.3;

                world.spawnParticle(Particle.SMOKE,
                        x, y, z,
                        2,
                        0.4, 0.2, 0.4,
                        0.01);
            }
        }

        // 3) Extra “energie”-laag
        double timeOffsetFast = baseTime * 1.5;
        // 25 steps on radius 3.4 (0.85 × 4), turning faster than the main ring.
        int midCount = particleCount / 2;
        for (int i = 0; i < midCount; i++) {
            double angle = 2 * Math.PI * i / midCount + timeOffsetFast;
            double innerRadius = auraRadius * 0.85;
            double x = cx + innerRadius * Math.cos(angle);
            double z = cz + innerRadius * Math.sin(angle);
            double y = cy - 0.4;

            world.spawnParticle(Particle.SMOKE,
                    x, y, z,
                    1,
                    0.25, 0.15, 0.25,
                    0.015);
        }
    }

    /**
     * Wither wordt elke tick opnieuw aangebracht zolang het target binnen de radius blijft.
     * Daarna spawnen we korte "rook" particles in de hitbox van de geraakte spelers.
     */
    private void applyWitherAndTargetSmokeEveryTick(Player caster) {
        // Uses the caster's current feet position, so the cylinder follows the caster every tick.
        Location playerLoc = caster.getLocation();
        World world = playerLoc.getWorld();
        if (world == null) return;

        double px = playerLoc.getX();
        double py = playerLoc.getY();
        double pz = playerLoc.getZ();

        // The box query, with half-sizes 5, 5.5 and 5, only narrows the candidates; the exact
        // cylinder test follows.
        for (Entity entity : world.getNearbyEntities(playerLoc, auraRadius + 1.0, auraHeight + 2.0, auraRadius + 1.0)) {
            // Only players receive Wither; other living entities are only affected by the
            // knockback pass.
            if (!(entity instanceof Player target)) continue;
            if (!affectCaster && target.equals(caster)) continue;

            Location tl = target.getLocation();
            // Example: a player 3 blocks east and 3 blocks north is inside the box, but dx²+dz² =
            // 18 > 16, so it is skipped.
            double dx = tl.getX() - px;
            double dz = tl.getZ() - pz;
            // yDiff is measured from the caster's feet, so the band spans from 1 block below to
            // 3.5 blocks above.
            double yDiff = tl.getY() - py;

            // Horizontale afstand^2
            double distSq = dx * dx + dz * dz;

            // Binnen radius en binnen verticale band
            if (distSq <= auraRadiusSq && yDiff >= -1.0 && yDiff <= auraHeight) {
                // Zet altijd 15s wither opnieuw zolang ze binnen blijven
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.WITHER,
                        witherDurationTicks,
                        witherAmplifier,
                        true,  // ambient
                        true,  // particles
                        true   // icon
                ));

                // Korte smoke-burst in de hitbox van het target
                spawnSmokeInHitbox(target);
            }
        }
    }

    /**
     * Spawnt korte rook-particles verspreid over de hitbox van de entity.
     */
    private void spawnSmokeInHitbox(Player target) {
        World w = target.getWorld();
        if (w == null) return;

        BoundingBox bb = target.getBoundingBox();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();

        // Ten uniformly random points inside the bounding box per tick. Because Wither is
        // re-applied every tick, this keeps hit players visibly smoking for as long as they stay
        // inside.
        for (int i = 0; i < targetSmokeCountPerTick; i++) {
            double x = rnd.nextDouble(bb.getMinX(), bb.getMaxX());
            double y = rnd.nextDouble(bb.getMinY(), bb.getMaxY());
            double z = rnd.nextDouble(bb.getMinZ(), bb.getMaxZ());
            w.spawnParticle(Particle.SMOKE,
                    x, y, z,
                    1,      // 1 deeltje per locatie = netter
                    0, 0, 0, // geen extra spreiding
                    targetSmokeSpeed);
        }
    }

    /**
     * Knockback (wind) wordt alleen toegepast op levende entities EXCLUSIEF de caster.
     */
    private void knockbackEntities(Player caster) {
        // Same box query and cylinder test as the Wither pass, but for every living entity, mobs
        // included.
        Location playerLoc = caster.getLocation();
        World world = playerLoc.getWorld();
        if (world == null) return;

        double px = playerLoc.getX();
        double py = playerLoc.getY();
        double pz = playerLoc.getZ();

        for (Entity entity : world.getNearbyEntities(playerLoc, auraRadius + 1.0, auraHeight + 2.0, auraRadius + 1.0)) {
            if (!(entity instanceof LivingEntity living)) continue;

            // Geen knockback op de caster zelf
            if (!affectCaster && living.equals(caster)) continue;

            Location el = living.getLocation();
            double dx = el.getX() - px;
            double dz = el.getZ() - pz;
            double yDiff = el.getY() - py;

            double horizontalDistSq = dx * dx + dz * dz;

            if (horizontalDistSq <= auraRadiusSq && yDiff >= -1.0 && yDiff <= auraHeight) {
                // Equals horizontalDistSq; an entity exactly above or below the caster has length
                // 0 and is skipped because it has no outward direction.
                double lenSq = dx * dx + dz * dz;
                if (lenSq > 0.0) {
                    double invLen = 1.0 / Math.sqrt(lenSq);
                    double vx = dx * invLen * knockbackForce;
                    double vz = dz * invLen * knockbackForce;
                    // Sets velocity to a unit horizontal vector away from the caster times 0.3,
                    // with zero Y. For example, dx=3, dz=0 gives (0.3, 0, 0). Any existing speed,
                    // vertical included, is replaced.
                    living.setVelocity(new Vector(vx, 0, vz));
                }
            }
        }
    }

    @Override
    public void stopSpell(Player player) {
        UUID playerId = player.getUniqueId();
        // Removing first means a second call finds no task and does nothing, so there is no
        // duplicate message or burst.
        BukkitTask task = activeAuras.remove(playerId);
        if (task != null) {
            task.cancel();
            // Unregistering keeps the shared manager in step with the map.
            ContinuousSpellManager.unregisterActiveSpell(player, this);

            // korte eindparticle: puff uit
            Location burstLoc = player.getLocation().add(0, auraHeight, 0);
            // Farewell burst of 20 villager particles, spread 4 blocks wide at ring height.
            World world = burstLoc.getWorld();
            if (world != null) {
                world.spawnParticle(Particle.HAPPY_VILLAGER,
                        burstLoc,
                        20,
                        4.0, 0.5, 4.0,
                        0.1);
            }

            player.sendMessage(PREFIX.append(Component.text("Je MephiAura is gestopt.", NamedTextColor.GOLD)));
        }
    }

    @Override
    public boolean isActive(Player player) {
        return activeAuras.containsKey(player.getUniqueId());
    }

    @Override
    public void stopAllSpells() {
        // Only cancels tasks and empties the map; unlike stopSpell, it sends no messages, spawns
        // no particles and does not unregister from the manager.
        for (BukkitTask task : activeAuras.values()) {
            if (task != null) task.cancel();
        }
        activeAuras.clear();
    }

    @Override
    public String getName() {
        return "MephiAura";
    }
}

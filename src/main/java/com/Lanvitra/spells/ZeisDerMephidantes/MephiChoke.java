/*
 * Lifts and holds one living entity in the air. The cast ray-traces the first living entity in
 * view. A task then runs every two ticks: it teleports the entity up its original column in
 * 0.25-block steps to 3.5 blocks, pins it there, and damages it on a fixed interval with the
 * caster as the source. Each caster has at most one choke, kept in a static map together with its
 * task. Casting again, stopSpell, or the target or caster disappearing all end it through
 * stopInternal, and only a deliberate stop gives the target a downward push on release.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.Wands;
import com.Lanvitra.spells.ContinuousSpell;
import com.Lanvitra.spells.ContinuousSpellManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class MephiChoke implements ContinuousSpell {

    // Config
    private final double range = 30;
    private final double liftHeight = 3.5;
    private final double damage = 2.0;

    private final int taskPeriodTicks = 2;
    private final int damageIntervalTicks = 20;

    // Lift snelheid (blok per run)
    private final double liftStepPerRun = 0.25;

    // Optionele “drop” bij stoppen
    private final double releaseDownwardSpeed = -0.9;

    // Per speler precies 1 actieve choke
    private static final Map<UUID, ActiveChoke> activeSpells = new HashMap<>();

    private static final Component PREFIX = Component.text("[", NamedTextColor.GOLD)
            .append(Component.text("X", NamedTextColor.WHITE))
            .append(Component.text("] ", NamedTextColor.GOLD));

    @Override
    public void cast(Player player) {
        // Als speler al choke actief heeft: toggelen => stoppen
        if (isActive(player)) {
            stopInternal(player, true);
            return;
        }

        LivingEntity target = findTarget(player);
        if (target == null) {
            player.sendMessage(PREFIX.append(Component.text("Geen target gevonden", NamedTextColor.GOLD)));
            return;
        }

        startSpell(player, target);
    }

    private LivingEntity findTarget(Player player) {
        World world = player.getWorld();
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection();

        // Traces up to 30 blocks from the eyes with a 0.3 ray size; the filter leaves out the
        // caster so the ray cannot hit the caster's own body.
        RayTraceResult hit = world.rayTraceEntities(
                eye,
                dir,
                range,
                0.3,
                e -> e instanceof LivingEntity && !e.equals(player)
        );

        if (hit == null) return null;

        Entity e = hit.getHitEntity();
        if (!(e instanceof LivingEntity)) return null;

        return (LivingEntity) e;
    }

    private void startSpell(Player player, LivingEntity target) {
        UUID id = player.getUniqueId();
        // Cloned once: every later run pulls the target back to this X/Z column, so it cannot walk
        // off it or be pushed off it.
        Location anchor = target.getLocation().clone();

        player.sendMessage(PREFIX.append(Component.text("MephiChoke gestart", NamedTextColor.GOLD)));

        BukkitRunnable runnable = new BukkitRunnable() {
            double lifted = 0.0;
            // Counts game ticks since the last damage hit, in steps of the task period.
            int tickCounter = 0;
            boolean holdPhase = false;
            boolean didImmediateHoldDamage = false;

            @Override
            public void run() {
                // Stopping here passes false, so a vanished or dead target gets no release push.
                if (!player.isOnline() || !target.isValid() || target.isDead()) {
                    // Als target weg is of despawned: netjes stoppen zonder extra teleports
                    stopInternal(player, false);
                    return;
                }

                if (!holdPhase) {
                    // Lift fase
                    lifted += liftStepPerRun;
                    // At 0.25 per run, the lift reaches 3.5 after 14 runs, which is 28 ticks; the
                    // run that reaches the top still returns, so the hold phase starts on the next
                    // run.
                    if (lifted >= liftHeight) {
                        lifted = liftHeight;
                        holdPhase = true;

                        // Uit vrije val "opvangen" zodra we de top bereiken
                        target.setFallDistance(0f);
                    }

                    // Only the height changes; the target keeps its own yaw and pitch.
                    moveTargetToAnchorHeight(target, anchor, lifted);
                    spawnChokeParticles(target);
                    return;
                }

                // Hold fase: positie vastzetten
                moveTargetToAnchorHeight(target, anchor, liftHeight);

                // Zachte stabiliteit
                target.setVelocity(target.getVelocity().multiply(0));
                // Zeroing velocity and fall distance on every hold run stops falling speed and
                // fall distance from building up between teleports.
                target.setFallDistance(0f);

                spawnChokeParticles(target);

                // Directe hit zodra de hold fase begint
                if (!didImmediateHoldDamage) {
                    didImmediateHoldDamage = true;
                    tickCounter = 0;
                    // The first hold run deals 2.0 damage at once, credited to the caster, and
                    // restarts the interval count.
                    target.damage(damage, player);
                    return;
                }

                // Interval damage: als runTaskTimer op 2 ticks staat, dan 2 per fire
                tickCounter += taskPeriodTicks;
                // tickCounter rises by 2 per run, so after 10 runs (20 ticks) another 2.0 damage
                // is dealt: one hit per second after the first.
                if (tickCounter >= damageIntervalTicks) {
                    tickCounter = 0;
                    target.damage(damage, player);
                }
            }
        };

        // The same constant sets the timer period and the per-run tick increment, which keeps the
        // damage interval in ticks correct if the constant changes.
        BukkitTask task = runnable.runTaskTimer(Wands.getInstance(), 0L, taskPeriodTicks);
        activeSpells.put(id, new ActiveChoke(target, task));

        ContinuousSpellManager.registerActiveSpell(player, this);
    }

    private static void moveTargetToAnchorHeight(LivingEntity target, Location anchor, double yOffset) {
        Location current = target.getLocation();
        Location dest = new Location(
                anchor.getWorld(),
                anchor.getX(),
                anchor.getY() + yOffset,
                anchor.getZ(),
                current.getYaw(),
                current.getPitch()
        );

        // Alleen teleporten als het echt nodig is
        if (current.distanceSquared(dest) > 0.0001) {
            // Skipped when the target is already within 0.01 block (squared distance 0.0001), so a
            // settled target is not teleported on every run.
            target.teleport(dest);
        }
    }

    private static void spawnChokeParticles(LivingEntity target) {
        // Scherpe voeten-burst
        Location loc = target.getLocation();
        World world = loc.getWorld();
        if (world == null) return;

        Location feetLocation = loc.clone().add(0, -0.5, 0);
        world.spawnParticle(Particle.SMOKE, feetLocation, 25, 0.5, 0.1, 0.5, 0.04);

        // Wolk rond het target, iets breder zodat je het ook van verder ziet
        world.spawnParticle(Particle.SMOKE, loc, 35, 1.0, 1.2, 1.0, 0.10);
        world.spawnParticle(Particle.HAPPY_VILLAGER, loc, 12, 0.8, 1.0, 0.8, 0.00);
    }

    @Override
    public void stopSpell(Player player) {
        stopInternal(player, true);
    }

    private void stopInternal(Player player, boolean applyDrop) {
        UUID id = player.getUniqueId();
        ActiveChoke choke = activeSpells.remove(id);
        // Unregisters even when nothing is stored, so the manager never keeps a choke this class
        // no longer tracks.
        if (choke == null) {
            ContinuousSpellManager.unregisterActiveSpell(player, this);
            return;
        }

        if (player.isOnline()) {
            player.sendMessage(PREFIX.append(Component.text("MephiChoke gestopt", NamedTextColor.GOLD)));
        }

        if (choke.task != null && !choke.task.isCancelled()) {
            choke.task.cancel();
        }

        // Only a stop with applyDrop set and a living target does this; it keeps the target's
        // horizontal speed and replaces its vertical speed with −0.9.
        if (applyDrop && choke.target.isValid() && !choke.target.isDead()) {
            // lichte downward drop zodat hij niet “magisch” blijft hangen
            Vector v = choke.target.getVelocity();
            choke.target.setVelocity(new Vector(v.getX(), releaseDownwardSpeed, v.getZ()));
        }

        ContinuousSpellManager.unregisterActiveSpell(player, this);
    }

    @Override
    public boolean isActive(Player player) {
        return activeSpells.containsKey(player.getUniqueId());
    }

    @Override
    public void stopAllSpells() {
        // Cancels every task and empties the map, with no messages, no release push and no manager
        // unregistration.
        for (ActiveChoke choke : activeSpells.values()) {
            if (choke.task != null && !choke.task.isCancelled()) {
                choke.task.cancel();
            }
        }
        activeSpells.clear();
    }

    @Override
    public String getName() {
        return "MephiChoke";
    }

    /**
     * Pairs the held target with its task, so stopInternal can cancel the task and still reach the
     * target for the release push.
     */
    private static final class ActiveChoke {
        final LivingEntity target;
        final BukkitTask task;

        ActiveChoke(LivingEntity target, BukkitTask task) {
            this.target = target;
            this.task = task;
        }
    }
}

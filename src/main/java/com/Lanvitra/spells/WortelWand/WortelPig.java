/*
 * Summons a named pig in front of the caster that chases a point ahead of the player, meows once
 * per second, and explodes when the countdown ends. The chase task, the meow tasks and the
 * explosion task share one last-known location, so sounds and the blast follow the pig even after
 * it has died. When the countdown ends, the explosion task cancels the chase task by its stored id
 * and removes the pig. It then creates an explosion that breaks blocks, plays particles and sound,
 * detonates an orange firework, and flings a burst of short-lived carrots. Two event handlers use
 * persistent-data tags to strip drops and XP from the spell's pig and to stop anyone picking up
 * its carrots.
 */
package com.Lanvitra.spells.WortelWand;

import com.Lanvitra.spells.Spell;

import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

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
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class WortelPig implements Spell, Listener {

    // === Tuning: functionaliteit ===
    private final int countdownSeconds = 4;                    // aftelling tot de explosie
    private final int ticksPerSecond = 20;
    private final int pathUpdateTicks = 5;                     // hoe vaak pad/target updaten
    private final double forwardChaseMeters = 12.0;            // pad blijft ~12 blokken vooruit
    private final double pathSpeed = 1.2;                      // movement speed mult (diff per mob)
    private final float meowVolume = 1.0f;
    private final float meowPitch = 1.0f;

    /**
     * Passed straight to createExplosion with fire off and block breaking on.
     */
    private final float explosionPower = 2.8f;
    private final boolean setFire = false;
    private final boolean breakBlocks = true;
    private final float explosionVolume = 3.0f;
    private final float explosionPitch = 1.0f;

    // === Tuning: vuurwerk ===
    private final int fireworkPower = 0;                       // kort, snel ontploffen
    private final long fireworkDetonateDelayTick = 1L;
    private final boolean fireworkSilent = false;

    // === Tuning: wortel-uitbarsting ===
    private final int carrotsBurstCount = 30;                  // aantal vallende wortels
    /**
     * Each burst carrot is removed 25 ticks after spawning, 1.25 seconds at 20 ticks per second.
     */
    private final int carrotLifetimeTicks = 25;                // ~1.25 sec voordat ze verdwijnen
    private final double outwardSpeedMinXZ = 0.45;             // horizontale wegsnelheid (min)
    private final double outwardSpeedMaxXZ = 0.95;             // horizontale wegsnelheid (max)
    private final double angleJitterMaxRad = 0.30;             // beetje hoek-ruis
    private final double upwardSpeedMin = 0.12;                // kleine omhoog-stoot
    private final double upwardSpeedMax = 0.38;
    private final double centerYOffset = 0.1;                  // hoger spawnen -> meer parabool
    private final double forwardMetersToSpawn = 1.0;           // spawnafstand voor de speler
    /**
     * The spawn search tries up to 7 heights, offsets 0 to 6.
     */
    private final int maxUpCheck = 6;

    // === Plugin refs & keys ===
    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(WortelPig.class);
    private final NamespacedKey CARROT_KEY = new NamespacedKey(plugin, "wortel_pig_carrot");
    /**
     * Written on the pig in its spawn consumer and read in onPigDeath to limit the no-loot rule to
     * this spell's pigs.
     */
    private final NamespacedKey PIG_TAG = new NamespacedKey(plugin, "wortel_pig_entity"); // tag voor droplock

    @Override
    public void cast(Player player) {
        final World world = player.getWorld();
        if (world == null) return;

        // Veilige spawn voor de speler
        Location safeSpawn = computeSafeSpawnInFront(player, forwardMetersToSpawn);

        // Varken spawnen
        Pig pig = world.spawn(safeSpawn, Pig.class, p -> {
            p.setAdult();
            p.setAI(true);
            p.setInvulnerable(false);
            p.setCollidable(true);
            // Keeps the pig from despawning at a distance during the countdown.
            p.setRemoveWhenFarAway(false);
            p.customName(Component.text("Ontspoord varken", NamedTextColor.RED));
            p.setCustomNameVisible(true);
            // markeer als speciaal (voor droplock)
            p.getPersistentDataContainer().set(PIG_TAG, PersistentDataType.BYTE, (byte)1);
        });

        // Bewaar laatste locatie (voor explosie/particles, ook als het varken weg is)
        final Location[] lastKnown = new Location[1];
        lastKnown[0] = pig.getLocation().clone();

        // Pad-achtervolging (compat: Mob pathfinder of naive velocity voor andere entities)
        int aiTaskId = new BukkitRunnable() {
            @Override
            public void run() {
                if (!pig.isValid() || pig.isDead()) { cancel(); return; }

                // The target is recomputed from the player on every run, so the pig follows
                // wherever the player moves and looks.
                Location target = computeLookAheadGrounded(player, forwardChaseMeters);
                try {
                    if (pig instanceof Mob) {
                        pig.getPathfinder().moveTo(target, pathSpeed);
                    } else {
                        Vector to = target.toVector().subtract(pig.getLocation().toVector());
                        if (to.lengthSquared() > 1e-4) {
                            Vector vel = to.normalize().multiply(0.35);
                            vel.setY(0.05);
                            pig.setVelocity(pig.getVelocity().multiply(0.6).add(vel));
                        }
                    }
                } catch (Throwable ignored) {
                    // If the pathfinder throws, this branch nudges the pig directly. It keeps 60%
                    // of the current velocity, adds 0.35 toward the target plus a 0.05 lift, and
                    // skips the nudge when the target is within 0.01 blocks, because a zero vector
                    // cannot be normalized.
                    Vector to = target.toVector().subtract(pig.getLocation().toVector());
                    if (to.lengthSquared() > 1e-4) {
                        Vector vel = to.normalize().multiply(0.35);
                        vel.setY(0.05);
                        pig.setVelocity(pig.getVelocity().multiply(0.6).add(vel));
                    }
                }

                // Houd laatst bekende locatie bij
                Location loc = pig.getLocation();
                // Only locations with a world are stored, so the scheduled tasks always read a
                // usable location.
                if (loc.getWorld() != null) lastKnown[0] = loc;
            }
        }.runTaskTimer(plugin, 0L, pathUpdateTicks).getTaskId();

        // Miauw-geluid elke seconde tijdens de aftelling
        for (int s = 0; s < countdownSeconds; s++) {
            int sec = s;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Location at = lastKnown[0];                 // gebruik altijd geldige locatie
                World w = at.getWorld();
                if (w != null) w.playSound(at, Sound.ENTITY_CAT_AMBIENT, meowVolume, meowPitch);
            }, sec * ticksPerSecond);
        }

        // Na 4s: explosie op laatste-bekende locatie + vuurwerk + wortelregen
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Uses the stored location so the blast still happens where the pig was last seen if
            // it was killed or removed earlier.
            Location boom = lastKnown[0];                   // niet pig.getLocation()
            World w = boom.getWorld();

            // Stop AI-achtervolging
            Bukkit.getScheduler().cancelTask(aiTaskId);
            if (pig.isValid()) pig.remove();

            if (w != null) {
                // Explosie zonder vuur, met blokschade
                w.createExplosion(boom.getX(), boom.getY(), boom.getZ(),
                        explosionPower, setFire, breakBlocks);

                // Visuals + audio
                w.spawnParticle(Particle.EXPLOSION, boom, 12, 0.3, 0.3, 0.3, 0.02);
                w.playSound(boom, Sound.ENTITY_GENERIC_EXPLODE, explosionVolume, explosionPitch);

                // Oranje vuurwerk
                spawnOrangeFirework(boom, fireworkPower, fireworkDetonateDelayTick, fireworkSilent);

                // Wortel-uitbarsting (30)
                spawnCarrotExplosionBurst(boom);
            }
        }, countdownSeconds * (long) ticksPerSecond);
    }

    /**
     * Places the spawn one block ahead along the full look direction, at the higher of the
     * player's Y and one above the column's highest block. Example: player at Y 64 and column top
     * at 70 gives Y 71. If no two-high gap is found, the position returned is 7 blocks higher and
     * unchecked.
     */
    private Location computeSafeSpawnInFront(Player player, double metersForward) {
        World w = player.getWorld();
        Location base = player.getLocation();
        Vector dir = base.getDirection().normalize();
        Location target = base.clone().add(dir.multiply(metersForward));

        int highestY = w.getHighestBlockAt(target.getBlockX(), target.getBlockZ()).getY();
        double desiredY = Math.max(base.getY(), highestY + 1.0);

        Location spawn = new Location(w, target.getX(), desiredY, target.getZ(), base.getYaw(), base.getPitch());

        for (int i = 0; i <= maxUpCheck; i++) {
            if (isTwoHighSpace(spawn)) return spawn;
            spawn.add(0, 1, 0);
        }
        return spawn;
    }

    /**
     * The pig needs both the block at its feet and the one above to be passable.
     */
    private boolean isTwoHighSpace(Location loc) {
        World w = loc.getWorld();
        if (w == null) return false;
        Block feet = w.getBlockAt(loc);
        Block head = feet.getRelative(0, 1, 0);
        return feet.isPassable() && head.isPassable();
    }

    /**
     * Projects 12 blocks along the view direction and raises the point to at least one above the
     * column's highest block; it is never lowered, so looking upward can leave the target in the
     * air.
     */
    private Location computeLookAheadGrounded(Player player, double metersForward) {
        World w = player.getWorld();
        Location base = player.getLocation();
        Vector dir = base.getDirection().normalize();
        Location target = base.clone().add(dir.multiply(metersForward));
        int highestY = w.getHighestBlockAt(target.getBlockX(), target.getBlockZ()).getY();
        target.setY(Math.max(highestY + 1.0, target.getY()));
        return target;
    }

    /**
     * Builds a fresh large orange ball effect on each call and detonates the firework after the
     * given delay instead of letting it fly.
     */
    private void spawnOrangeFirework(Location loc, int power, long detonateDelayTicks, boolean silent) {
        World world = loc.getWorld();
        if (world == null) return;

        Firework fw = world.spawn(loc, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            FireworkEffect effect = FireworkEffect.builder()
                    .withColor(Color.ORANGE)
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .trail(true)
                    .flicker(true)
                    .build();
            meta.addEffect(effect);
            meta.setPower(power);
            f.setFireworkMeta(meta);
            f.setSilent(silent);
        });

        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, detonateDelayTicks);
    }

    /**
     * Each carrot gets a random heading from 0 to 2π plus up to ±0.30 rad of jitter, and a
     * horizontal speed from 0.45 to 0.95. Up to ±0.04 of noise is added on each horizontal axis,
     * and the upward speed is 0.12 to 0.38. For example, a heading of 0 at speed 0.6 gives vx
     * about 0.6 and vz about 0.
     */
    private void spawnCarrotExplosionBurst(Location center) {
        final World w = center.getWorld();
        if (w == null) return;

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location dropCenter = center.clone().add(0, centerYOffset, 0);

        for (int i = 0; i < carrotsBurstCount; i++) {
            ItemStack stack = new ItemStack(Material.CARROT, 1);
            Item carrot = w.dropItem(dropCenter, stack);

            PersistentDataContainer pdc = carrot.getPersistentDataContainer();
            pdc.set(CARROT_KEY, PersistentDataType.BYTE, (byte)1);
            carrot.setPickupDelay(Integer.MAX_VALUE);

            double angle = rnd.nextDouble(0, Math.PI * 2);
            angle += rnd.nextDouble(-angleJitterMaxRad, angleJitterMaxRad);
            double speedXZ = rnd.nextDouble(outwardSpeedMinXZ, outwardSpeedMaxXZ);
            double vx = Math.cos(angle) * speedXZ;
            double vz = Math.sin(angle) * speedXZ;
            vx += (rnd.nextDouble() - 0.5) * 0.08;
            vz += (rnd.nextDouble() - 0.5) * 0.08;

            double vy = rnd.nextDouble(upwardSpeedMin, upwardSpeedMax);
            carrot.setVelocity(new Vector(vx, vy, vz));

            new BukkitRunnable() {
                @Override public void run() {
                    // Skips carrots that were already removed by other means before their lifetime
                    // ran out.
                    if (!carrot.isDead() && carrot.isValid()) carrot.remove();
                }
            }.runTaskLater(plugin, carrotLifetimeTicks);
        }
    }

    // =======================
    // SPECIALE LOOT: GEEN XP, GEEN DROPS
    // =======================
    @EventHandler
    public void onPigDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Pig pig)) return;
        PersistentDataContainer pdc = pig.getPersistentDataContainer();
        if (pdc.has(PIG_TAG, PersistentDataType.BYTE)) {
            // Verwijder alle drops van het varken
            event.getDrops().clear();
            event.setDroppedExp(0); // geen XP
        }
    }

    // =======================
    // PICK-UP LOCK VOOR DE 30 EIGEN WORTELS
    // =======================
    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        Item item = event.getItem();
        PersistentDataContainer pdc = item.getPersistentDataContainer();
        // Matches only carrots tagged by the burst, so ordinary carrots can still be picked up.
        if (pdc.has(CARROT_KEY, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    @Override
    public String getName() {
        return "WortelPig";
    }
}

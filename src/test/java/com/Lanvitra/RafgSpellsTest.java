/*
 * Casts each Rafg wand spell through /rw on the shared server from ServerTest and checks the
 * damage, potion effects, blocks or mobs it leaves. cast opens the menu, selects the spell,
 * left-clicks and lets the given ticks pass; castAt summons the mob first so the aim is on it.
 * Tests with two casters reassign the inherited player field, so the helpers act for whichever
 * player it holds.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Wolf;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RafgSpellsTest extends ServerTest {

    private void cast(String spell, int ticks) {
        command("/rw");
        select(spell);
        player.leftClick();
        tick(ticks);
    }

    /** Summons the mob, aims at it and casts the spell at it. */
    private LivingEntity castAt(EntityType type, double distance, String spell, int ticks) {
        LivingEntity mob = summon(type, distance);
        cast(spell, ticks);
        return mob;
    }

    private static int amplifier(LivingEntity mob, PotionEffectType type) {
        return mob.getPotionEffect(type).getAmplifier();
    }

    @Test
    void circleHurtsAndThrowsUpTheMobsAroundTheCaster() {
        LivingEntity zombie = castAt(EntityType.ZOMBIE, 3, "RafgCircle", 21);

        // 16 health is 4 damage, and above Y 65 the zombie was thrown up.
        assertEquals(16, zombie.getHealth());
        assertTrue(zombie.getLocation().getY() > 65);
    }

    @Test
    void cloudPoisonsWhatThePlayerLooksAt() {
        LivingEntity zombie = castAt(EntityType.ZOMBIE, 4, "RafgCloud", 2);

        // Amplifier 1 is level II of both Poison and Blindness.
        assertEquals(1, amplifier(zombie, PotionEffectType.POISON));
        assertEquals(1, amplifier(zombie, PotionEffectType.BLINDNESS));
    }

    @Test
    void cloudsOfTwoCastersEachHurtTheMobsInThem() {
        // The first cloud is cast with no ticks, then a second caster 20 blocks along X casts
        // another; over the 24 ticks each cloud must take 1 health from its own zombie.
        LivingEntity first = castAt(EntityType.ZOMBIE, 4, "RafgCloud", 0);
        StandInPlayer firstCaster = player;
        // After this reassignment command, select, summon and leftClick act for the new caster.
        player = join(player.getName() + "Cloud");
        player.teleport(firstCaster.getLocation().add(20, 0, 0));
        LivingEntity second = castAt(EntityType.ZOMBIE, 4, "RafgCloud", 24);

        assertEquals(19, first.getHealth());
        assertEquals(19, second.getHealth());
    }

    @Test
    void explosiveSpeedsUpOnlyToWhatAClientIsSent() {
        // Looking straight up keeps the fireball in the air for 20 ticks; it is found by sharing
        // the caster's X.
        player.look(0, -90);
        cast("RafgExplosive", 20);

        SmallFireball fireball = world.getEntitiesByClass(SmallFireball.class).stream()
                .filter(f -> f.getLocation().getX() == player.getLocation().getX()).findFirst().orElseThrow();
        assertEquals(3.9, fireball.getVelocity().length(), 1e-9);
    }

    @Test
    void explosiveFireballExplodesAtTheMob() {
        LivingEntity zombie = castAt(EntityType.ZOMBIE, 10, "RafgExplosive", 10);

        // Power 8.0 marks the Rafg explosive's blast, matched by prefix because coordinates
        // follow.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("explosion of power 8.0")));
        assertTrue(zombie.isDead());
    }

    @Test
    void launchThrowsTheMobUpAndCagesItWhereItLandsUntilTheCageGoes() {
        // 60 ticks let the zombie land and the cage appear: obsidian for the wall 2 blocks along
        // -X and the floor 2 blocks below.
        LivingEntity zombie = castAt(EntityType.ZOMBIE, 5, "RafgLaunch", 60);
        Location at = zombie.getLocation();
        Location wall = at.clone().add(-2, 0, 0);
        Location floor = at.clone().add(0, -2, 0);

        assertEquals(Material.OBSIDIAN, wall.getBlock().getType());
        assertEquals(Material.OBSIDIAN, floor.getBlock().getType());
        // After 400 more ticks the cage is gone and each block holds what it had before: air at
        // the wall, dirt at the floor.
        tick(400);

        assertEquals(Material.AIR, wall.getBlock().getType());
        assertEquals(Material.DIRT, floor.getBlock().getType());
    }

    @Test
    void aCageBuiltOnAnotherCagesWallPutsBackWhatWasThereBeforeBoth() {
        // The shared block is the wall 2 blocks along +X of the first zombie; moving the caster 4
        // blocks along X puts the second cage's opposite wall on the same block.
        Location shared = castAt(EntityType.ZOMBIE, 5, "RafgLaunch", 60).getLocation().add(2, 0, 0);
        assertEquals(Material.OBSIDIAN, shared.getBlock().getType());
        player.teleport(player.getLocation().add(4, 0, 0));
        // 800 ticks outlast both cages, so the block must end as air, its state before the first
        // cage, not the obsidian it held when the second was built.
        castAt(EntityType.ZOMBIE, 5, "RafgLaunch", 800);

        assertEquals(Material.AIR, shared.getBlock().getType());
    }

    @Test
    void leapThrowsTheCasterAlongTheLook() {
        cast("RafgLeap", 5);

        assertTrue(player.getLocation().getZ() > 5);
    }

    @Test
    void rainArrowsPoisonTheMobUnderThem() {
        // A dragon is wide enough that every one of the spread arrows lands on it.
        LivingEntity dragon = castAt(EntityType.ENDER_DRAGON, 10, "RafgRain", 30);

        assertEquals(1, amplifier(dragon, PotionEffectType.POISON));
        assertEquals(1, amplifier(dragon, PotionEffectType.NAUSEA));
    }

    @Test
    void shockwavePoisonsTheMobsItsRingReaches() {
        LivingEntity near = summon(EntityType.ZOMBIE, 6);
        LivingEntity far = castAt(EntityType.ZOMBIE, 15, "RafgShockwave", 20);

        // The zombie 6 ahead gets Poison IV; the one 15 ahead is beyond the ring's reach.
        assertEquals(3, amplifier(near, PotionEffectType.POISON));
        assertFalse(far.hasPotionEffect(PotionEffectType.POISON));
    }

    @Test
    void sparkHurtsTheMobAtTheSpot() {
        LivingEntity zombie = castAt(EntityType.ZOMBIE, 5, "RafgSpark", 1);

        // 16 health is 4 damage.
        assertEquals(16, zombie.getHealth());
    }

    @Test
    void waveWithersTheFirstMobOnItsWay() {
        LivingEntity zombie = castAt(EntityType.ZOMBIE, 10, "RafgWave", 5);

        // Wither amplifier 5 is level VI, and Weakness amplifier 0 is level I.
        assertEquals(5, amplifier(zombie, PotionEffectType.WITHER));
        assertEquals(0, amplifier(zombie, PotionEffectType.WEAKNESS));
    }

    @Test
    void wolfSetsFourWolvesOnThePlayerLookedAt() {
        StandInPlayer target = join("Target");
        target.teleport(player.getLocation().add(0, 0, 8));
        // Aiming at the target's eyes makes them the player looked at.
        player.lookAt(target.getEyeLocation());
        cast("RafgWolf", 1);

        Collection<Wolf> wolves = world.getEntitiesByClass(Wolf.class);
        // Exactly four wolves exist and each targets the player looked at; 20 ticks later each
        // must be within 2 blocks of them.
        assertEquals(4, wolves.size());
        wolves.forEach(w -> assertEquals(target, w.getTarget()));
        tick(20);
        wolves.forEach(w -> assertTrue(w.getLocation().distance(target.getLocation()) < 2, "reached the target"));
    }
}

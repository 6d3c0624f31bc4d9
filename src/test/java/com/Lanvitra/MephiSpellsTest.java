/*
 * Casts each Mephi spell through /hoe on the shared server from ServerTest and checks its effect
 * on a zombie, on a second player, or on the caster. cast opens the menu, selects the spell by
 * name, left-clicks and lets the given ticks pass. castAtZombie summons the zombie before the
 * cast, and otherPlayer joins a second player and turns the caster toward them. Later left-clicks
 * without a new select cast the selected spell again, which the mine and disappear tests use for
 * their second casts.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class MephiSpellsTest extends ServerTest {

    /**
     * The ticks run after the click, so effects the spell schedules have happened before the
     * assertions read them.
     */
    private void cast(String spell, int ticks) {
        command("/hoe");
        select(spell);
        player.leftClick();
        tick(ticks);
    }

    /** Summons a zombie the distance ahead, then casts the spell at it. */
    private LivingEntity castAtZombie(String spell, double distance, int ticks) {
        LivingEntity zombie = summon(EntityType.ZOMBIE, distance);
        cast(spell, ticks);
        return zombie;
    }

    /** A second player standing the distance ahead, looked at by the caster. */
    private StandInPlayer otherPlayer(double distance) {
        StandInPlayer other = join(player.getName() + "Target");
        other.teleport(player.getLocation().add(0, 0, distance));
        // Aiming one block above their feet points at the other player's body rather than the
        // ground.
        player.lookAt(other.getLocation().add(0, 1, 0));
        return other;
    }

    private int amplifier(LivingEntity entity, PotionEffectType type) {
        // getPotionEffect gives null when the effect is missing, so a missing effect fails the
        // test with an exception.
        return entity.getPotionEffect(type).getAmplifier();
    }

    @Test
    void auraWithersOtherPlayersInItsRadius() {
        StandInPlayer other = otherPlayer(2);
        cast("MephiAura", 1);

        // Amplifier 1 is Wither II.
        assertEquals(1, amplifier(other, PotionEffectType.WITHER));
    }

    @Test
    void awayLaunchesNearbyMobsOutwardAndUp() {
        LivingEntity zombie = castAtZombie("MephiAway", 2, 20);

        assertTrue(zombie.getLocation().getZ() > 5, "pushed away along +Z");
        assertTrue(zombie.getLocation().getY() > 65, "lifted");
    }

    @Test
    void chokeLiftsTheTargetAndHurtsIt() {
        LivingEntity zombie = castAtZombie("MephiChoke", 3, 30);

        // The zombie must hang 3.5 blocks above height 64, within 0.2; 18 health is 2 damage over
        // the 30 ticks.
        assertEquals(64 + 3.5, zombie.getLocation().getY(), 0.2);
        assertEquals(18, zombie.getHealth());
    }

    @Test
    void circleDebuffsOtherPlayersAroundTheCaster() {
        StandInPlayer other = otherPlayer(3);
        cast("MephiCircle", 21);

        // Amplifier 2 is level III for both Poison and Blindness; 21 ticks let the circle finish
        // before the check.
        assertEquals(2, amplifier(other, PotionEffectType.POISON));
        assertEquals(2, amplifier(other, PotionEffectType.BLINDNESS));
        assertTrue(other.getLocation().getY() > 64, "launched");
    }

    @Test
    void disappearMakesTheCasterInvisibleAndKeepsTheArmoursWorth() {
        // The armour array runs boots, leggings, chestplate, helmet, so only the chest and head
        // are dressed.
        player.getInventory().setArmorContents(new ItemStack[] {null, null,
                new ItemStack(Material.DIAMOND_CHESTPLATE), new ItemStack(Material.IRON_HELMET)});
        cast("MephiDisappear", 1);

        assertTrue(player.hasPotionEffect(PotionEffectType.INVISIBILITY));
        // The worn pieces are taken off, yet the attributes still read 10 armour and 2 toughness:
        // the diamond chestplate's 8 plus the iron helmet's 2 armour, and the chestplate's 2
        // toughness.
        assertArrayEquals(new ItemStack[4], player.getInventory().getArmorContents());
        assertEquals(10, player.getAttribute(Attribute.ARMOR).getValue());
        assertEquals(2, player.getAttribute(Attribute.ARMOR_TOUGHNESS).getValue());
    }

    @Test
    void disappearLosesNoArmourWornBeforeOrPutOnMeanwhile() {
        ItemStack chestplate = new ItemStack(Material.DIAMOND_CHESTPLATE);
        ItemStack boots = new ItemStack(Material.IRON_BOOTS);
        player.getInventory().setArmorContents(new ItemStack[] {null, null, chestplate, null});
        cast("MephiDisappear", 1);
        // The invisibility ends another way, as milk ends it, and the spell is cast again.
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
        // Two more casts follow, with boots put on between them; at the end both the first
        // chestplate and the new boots must be worn.
        player.leftClick();
        player.getInventory().setBoots(boots);

        player.leftClick();

        assertArrayEquals(new ItemStack[] {boots, null, chestplate, null}, player.getInventory().getArmorContents());
    }

    @Test
    void godGivesTheCasterResistance() {
        cast("MephiGod", 1);

        // Amplifier 3 is Resistance IV.
        assertEquals(3, amplifier(player, PotionEffectType.RESISTANCE));
    }

    @Test
    void grabwavePullsTheMobTowardTheCaster() {
        LivingEntity zombie = castAtZombie("MephiGrabwave", 10, 8);

        // Eight ticks are enough for the pull to bring the zombie, summoned 10 ahead, inside Z 6.
        assertTrue(zombie.getLocation().getZ() < 6, "pulled toward the caster");
    }

    @Test
    void mineIsPlacedAndASecondCastDetonatesIt() {
        LivingEntity zombie = castAtZombie("MephiMine", 7, 1);
        // The mine is the block at the zombie's feet.
        Block mine = zombie.getLocation().getBlock();
        assertEquals(Material.EMERALD_BLOCK, mine.getType());

        // A second left-click, with the mine still standing, detonates it.
        player.leftClick();

        assertEquals(Material.AIR, mine.getType());
        // The blast line gives the mine block's X and Z with .00 and Y 64.00, so it is centred on
        // the block's corner at ground height.
        assertTrue(out.contains(String.format("explosion of power 5.0 at (%d.00, 64.00, %d.00)", mine.getX(), mine.getZ())));
        assertTrue(zombie.getHealth() < 20);
    }

    @Test
    void aMineBrokenByHandIsPlacedAgainInsteadOfDetonated() {
        LivingEntity zombie = castAtZombie("MephiMine", 7, 1);
        Block mine = zombie.getLocation().getBlock();
        mine.setType(Material.AIR);
        // Clearing out lets the noneMatch check see only what the next click prints.
        out.clear();

        player.leftClick();

        // With the mine block gone, the click places a new mine instead of exploding.
        assertEquals(Material.EMERALD_BLOCK, mine.getType());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("explosion")));
    }

    @Test
    void sparkHurtsMobsAtTheTargetedBlock() {
        LivingEntity zombie = castAtZombie("MephiSpark", 5, 1);

        // 12 health is 8 damage.
        assertEquals(12, zombie.getHealth());
    }

    @Test
    void stunSlowsAndConfusesTheFirstMobOnItsLine() {
        LivingEntity zombie = castAtZombie("MephiStun", 6, 3);

        // Amplifier 3 is Slowness IV; for Nausea only its presence is checked.
        assertEquals(3, amplifier(zombie, PotionEffectType.SLOWNESS));
        assertTrue(zombie.hasPotionEffect(PotionEffectType.NAUSEA));
    }

    @Test
    void stunStopsAtAWallBetweenTwoOfItsSamplePoints() {
        LivingEntity zombie = summon(EntityType.ZOMBIE, 8);
        // The dirt wall is three high and two deep in Z, starting 4 blocks ahead, between the
        // caster and the zombie at 8. Per the test's name it falls between two sample points of
        // the stun line, and the zombie behind it must stay unslowed.
        Block wall = player.getLocation().add(0, 0, 4).getBlock();
        for (int y = 0; y < 3; y++) {
            for (int z = 0; z < 2; z++) wall.getRelative(0, y, z).setType(Material.DIRT);
        }
        // A level look runs the line straight at the wall.
        player.look(0, 0);
        cast("MephiStun", 5);

        assertFalse(zombie.hasPotionEffect(PotionEffectType.SLOWNESS));
    }

    @Test
    void teleportMovesTheCasterOntoTheTargetedBlock() {
        // A look just below level makes the ground ahead the targeted block.
        player.lookAt(player.getLocation().add(0, -0.01, 10));
        // The expected landing spot is the centre of that block's top face: its corner plus 0.5, 1
        // and 0.5.
        Location onTop = player.getTargetBlockExact(60).getLocation().add(0.5, 1, 0.5);
        cast("MephiTeleport", 20);

        assertEquals(onTop.toVector(), player.getLocation().toVector());
    }

    @Test
    void throwFlingsTheMobForwardAndUp() {
        LivingEntity zombie = castAtZombie("MephiThrow", 3, 1);

        assertTrue(zombie.getLocation().getZ() > 6, "thrown along +Z");
        assertTrue(zombie.getLocation().getY() > 65, "thrown up");
    }

    @Test
    void zombieSpawnsFourZombiesAtTheCasterThatHuntTheTargetedPlayer() {
        StandInPlayer other = otherPlayer(8);
        cast("MephiZombie", 1);

        List<Zombie> zombies = world.getEntitiesByClass(Zombie.class).stream()
                .filter(z -> z.getLocation().distance(player.getLocation()) < 3).toList();
        assertEquals(4, zombies.size());
        zombies.forEach(z -> assertEquals(other, z.getTarget()));
    }

    @Test
    void zombiesOutOfTheLoadedAreaAtTheirEndDoNotComeBackWithIt() {
        // The cast happens 10,000 blocks along X, and home is kept to return to afterwards.
        player.teleport(player.getLocation().add(10_000, 0, 0));
        Location home = player.getLocation();
        StandInPlayer other = otherPlayer(8);
        cast("MephiZombie", 1);
        // Both players move 2,000 blocks on, so the zombies' area is no longer loaded while the
        // 300 ticks pass.
        for (StandInPlayer p : List.of(player, other)) p.teleport(p.getLocation().add(0, 0, 2_000));
        tick(300);

        // Coming back loads the area again; one tick lets any saved zombie reappear before the
        // count near home.
        player.teleport(home);
        tick(1);

        assertEquals(0, world.getEntitiesByClass(Zombie.class).stream()
                .filter(z -> z.getLocation().distance(home) < 5).count());
    }
}

/*
 * Checks what each Wortel Wand spell does in the world, mostly by counting the server's printed
 * lines for explosions, fire, lightning and damage. The lines are cleared before each test, so the
 * counts cover only that test's cast. Times are in ticks at 20 a second, so 80 ticks are the four
 * seconds in the test names.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WortelSpellsTest extends ServerTest {

    @BeforeEach
    void forgetEarlierLines() {
        out.clear();
    }

    /**
     * Runs the given number of ticks after the cast, so each test controls how far the spell has
     * progressed.
     */
    private void cast(String spell, int ticks) {
        command("/ww");
        select(spell);
        player.leftClick();
        tick(ticks);
    }

    /**
     * Counts lines containing the text anywhere, not only lines that start with it.
     */
    private long printed(String part) {
        return out.stream().filter(l -> l.contains(part)).count();
    }

    @Test
    void bombCarrotExplodesAfterFourSeconds() {
        summon(EntityType.ZOMBIE, 6);
        cast("WortelBomb", 79);
        assertEquals(0, printed("explosion of power 4.5"));

        // No explosion after 79 ticks and exactly one on tick 80, so the blast comes at four
        // seconds.
        tick(1);

        assertEquals(1, printed("explosion of power 4.5"));
    }

    @Test
    void canonCarrotSetsFireWhereItLands() {
        summon(EntityType.ZOMBIE, 6);
        cast("Wortel Canon", 10);

        assertTrue(printed("air -> fire") > 0);
    }

    @Test
    void canonCarrotStoppedByAWallAboveOpenAirSetsFireAtOnce() {
        // Four dirt blocks stacked from the player's feet up, 5 blocks along +Z, which yaw 0 and
        // pitch 0 face.
        Block wall = player.getLocation().add(0, 0, 5).getBlock();
        for (int y = 0; y < 4; y++) wall.getRelative(0, y, 0).setType(Material.DIRT);
        player.look(0, 0);
        cast("Wortel Canon", 10);

        assertTrue(printed("air -> fire") > 0);
    }

    @Test
    void confuseNauseatesBlindsAndHurtsTheMobAtTheSpot() {
        LivingEntity zombie = summon(EntityType.ZOMBIE, 5);
        cast("Wortel Confuse", 5);

        // An amplifier of 3 means level IV, because amplifiers count from 0.
        assertEquals(3, zombie.getPotionEffect(PotionEffectType.NAUSEA).getAmplifier());
        assertEquals(3, zombie.getPotionEffect(PotionEffectType.BLINDNESS).getAmplifier());
        // 18 of 20 means the spell dealt 2 damage.
        assertEquals(18, zombie.getHealth());
    }

    @Test
    void leapThrowsTheCasterForwardAndUp() {
        cast("Wortel Leap", 5);

        // The player starts at z 0.5, so this asks for more than 9.5 blocks forward within 5
        // ticks.
        assertTrue(player.getLocation().getZ() > 10);
        assertTrue(player.getLocation().getY() > 65);
    }

    @Test
    void leapCastAgainInFlightLeavesTheCasterUnableToFly() {
        cast("Wortel Leap", 4);
        // The second cast comes on tick 4 while still in the air; the 300 ticks that follow allow
        // the landing and any timers to finish.
        player.leftClick();
        tick(300);

        assertFalse(player.getAllowFlight());
    }

    @Test
    void lightningStrikesThreeTimesWhereItsCarrotHits() {
        summon(EntityType.ZOMBIE, 4);
        cast("WortelLightning", 20);

        assertEquals(3, printed("lightning at"));
        assertTrue(printed("damage (lightning") > 0);
    }

    @Test
    void pigWalksAheadAndExplodes() {
        cast("WortelPig", 79);
        Pig pig = world.getEntitiesByClass(Pig.class).iterator().next();
        // Starting from z 0.5, the pig must have walked more than 3.5 blocks ahead within 79
        // ticks.
        assertTrue(pig.getLocation().getZ() > 4);

        tick(1);

        assertFalse(pig.isValid());
        // On tick 80 the pig is gone, with exactly one explosion of power 2.8.
        assertEquals(1, printed("explosion of power 2.8"));
    }
}

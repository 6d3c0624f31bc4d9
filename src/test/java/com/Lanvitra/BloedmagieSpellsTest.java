package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class BloedmagieSpellsTest extends ServerTest {

    /** The health of a zombie the distance ahead, 3 ticks after the spell was cast at it. */
    private double zombieHealthAfter(String spell, double distance) {
        // Opening the menu before select is needed, since select chooses from that menu.
        command("/bm");
        select(spell);
        LivingEntity zombie = summon(EntityType.ZOMBIE, distance);
        player.leftClick();
        // Three ticks give the spell time to reach the zombie before its health is read.
        tick(3);
        return zombie.getHealth();
    }

    @Test
    void bloodSparkHurtsWhatStandsAtTheTargetedBlock() {
        // 13 health left means Blood Spark dealt 7 damage at 6 blocks.
        assertEquals(13, zombieHealthAfter("Blood Spark", 6));
    }

    @Test
    void bloodWaveHurtsWhatItPasses() {
        // 15 health left means Blood Wave dealt 5 damage to a zombie 9 blocks ahead.
        assertEquals(15, zombieHealthAfter("Blood Wave", 9));
    }

    @Test
    void bloodBlockIsPlacedThenLaunchedIntoAnExplosionAtTheNewTarget() {
        command("/bm");
        select("Blood Block");
        // Pitch 50 tilts the view down, so the first click targets the ground and the block lands
        // on top of it.
        player.look(0, 50);
        Block ground = player.getTargetBlockExact(50);
        player.leftClick();
        Block placed = ground.getRelative(0, 1, 0);
        assertEquals(Material.REDSTONE_BLOCK, placed.getType());
        LivingEntity zombie = summon(EntityType.ZOMBIE, 15);
        // Read after the zombie is summoned, so this is the block the second click launches the
        // blood block at.
        Block target = player.getTargetBlockExact(50);

        player.leftClick();
        tick(40);

        // The blood block is gone, the ground under it is unharmed, the target block was blown
        // away and the zombie took damage.
        assertEquals(Material.AIR, placed.getType());
        assertEquals(Material.DIRT, ground.getType());
        assertEquals(Material.AIR, target.getType());
        assertTrue(zombie.getHealth() < 20);
    }

    @Test
    void aBloodBlockMinedAndReplacedIsNotLaunchedButPlacedAnew() {
        command("/bm");
        select("Blood Block");
        player.look(0, 50);
        Block placed = player.getTargetBlockExact(50).getRelative(0, 1, 0);
        player.leftClick();
        // Replacing the blood block with dirt makes the second click place a new one on top of it
        // instead of launching.
        placed.setType(Material.DIRT);

        player.leftClick();

        assertEquals(Material.DIRT, placed.getType());
        assertEquals(Material.REDSTONE_BLOCK, placed.getRelative(0, 1, 0).getType());
    }
}

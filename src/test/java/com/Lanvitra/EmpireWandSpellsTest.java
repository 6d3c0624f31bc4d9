/*
 * Casts each Empire Wand spell through /ew on the shared server from ServerTest and checks its
 * effect on a zombie summoned ahead, on blocks, or on the caster. Every cast goes through cast:
 * open the menu with /ew, select the spell by name, then left-click. castAtZombie and castLooking
 * add a summon or a look direction before the cast and a number of ticks after it. Several checks
 * read the console lines in out, which is emptied before each test so that printed sees only the
 * current test's lines.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.SmallFireball;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

class EmpireWandSpellsTest extends ServerTest {

    @BeforeEach
    void forgetEarlierOutput() {
        out.clear();
    }

    private void cast(String spell) {
        command("/ew");
        select(spell);
        player.leftClick();
    }

    /** Casts the spell at a zombie standing the distance ahead, then lets the ticks pass. */
    private LivingEntity castAtZombie(String spell, double distance, int ticks) {
        LivingEntity zombie = summon(EntityType.ZOMBIE, distance);
        cast(spell);
        tick(ticks);
        return zombie;
    }

    /**
     * Yaw 0 faces +Z and pitch is in degrees, positive looking down: 30 aims at the ground ahead
     * and -90 straight up.
     */
    private void castLooking(float pitch, String spell, int ticks) {
        player.look(0, pitch);
        cast(spell);
        tick(ticks);
    }

    /**
     * Matches by prefix because lines such as the lightning ones go on with coordinates that vary.
     */
    private boolean printed(String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void sparkHurtsAMobOnTheTargetedBlock() {
        // A zombie starts with 20 health, so 10 left is 10 damage; Little Spark below leaves 15,
        // which is 5 damage.
        assertEquals(10, castAtZombie("Spark", 5, 1).getHealth());
    }

    @Test
    void littleSparkHurtsAMobOnTheTargetedBlockLess() {
        assertEquals(15, castAtZombie("Little Spark", 5, 1).getHealth());
    }

    @Test
    void confuseGivesNauseaAndHurts() {
        LivingEntity zombie = castAtZombie("Confuse", 5, 1);
        // Amplifier 1 is Nausea II, and 18 health is 2 damage.
        assertEquals(1, zombie.getPotionEffect(PotionEffectType.NAUSEA).getAmplifier());
        assertEquals(18, zombie.getHealth());
    }

    @Test
    void poisonWavePoisonsAMobOnItsWay() {
        LivingEntity zombie = castAtZombie("Poison Wave", 5, 5);
        assertEquals(1, zombie.getPotionEffect(PotionEffectType.POISON).getAmplifier());
    }

    @Test
    void flameWaveHurtsAndBurns() {
        LivingEntity zombie = castAtZombie("FlameWave", 5, 5);
        // 16 health is 4 damage. The burning is checked through the console line that starts with
        // the zombie's string form.
        assertEquals(16, zombie.getHealth());
        assertTrue(printed(zombie + " set on fire"));
    }

    @Test
    void launchThrowsTheMobUp() {
        // After five ticks the zombie must be well above the ground it stood on.
        assertTrue(castAtZombie("Launch", 5, 5).getLocation().getY() > 70);
    }

    @Test
    void captureMakesTheMobAPassenger() {
        LivingEntity zombie = summon(EntityType.ZOMBIE, 3);
        cast("Capture");
        assertEquals(List.of(zombie), player.getPassengers());
    }

    @Test
    void explodeBlowsUpTheTargetedBlock() {
        // The zombie stands 20 blocks ahead on the targeted spot, so its death shows the blast
        // reached that far.
        assertTrue(castAtZombie("Explode", 20, 5).isDead());
    }

    @Test
    void explosionWaveBlowsUpAlongTheLook() {
        assertTrue(castAtZombie("Explosion Wave", 12, 4).isDead());
    }

    @Test
    void explosiveFireballBlowsUpWhereItHits() {
        assertTrue(castAtZombie("Explosive", 15, 10).isDead());
    }

    @Test
    void lightningstormStrikesMobsNearTheCaster() {
        // 70 ticks give the storm time to strike; 15 health is 5 damage in all.
        assertEquals(15, castAtZombie("Lightning Storm", 5, 70).getHealth());
        assertTrue(printed("lightning at"));
    }

    @Test
    void lightningArrowEndsInLightning() {
        castLooking(10, "Lightning Arrow", 10);
        assertTrue(printed("lightning at"));
    }

    @Test
    void cometLeavesFireAroundItsImpact() {
        castLooking(30, "Comet", 5);
        Location at = player.getLocation();
        int fires = 0;
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                // Fire sits on the layer just above GROUND_TOP, so only that layer is counted,
                // over a 17 by 17 square centred on the caster.
                Block b = world.getBlockAt(at.getBlockX() + dx, StandInWorld.GROUND_TOP + 1, at.getBlockZ() + dz);
                if (b.getType() == Material.FIRE) fires++;
            }
        }
        assertTrue(fires > 10, fires + " fires");
    }

    @Test
    void cometSpeedsUpOnlyToWhatAClientIsSent() {
        // Looking straight up keeps the comet in the air for 20 ticks, so its speed is read in
        // flight.
        castLooking(-90, "Comet", 20);

        SmallFireball comet = world.getEntitiesByClass(SmallFireball.class).stream()
                .filter(f -> f.getLocation().getX() == player.getLocation().getX()).findFirst().orElseThrow();
        // However long it accelerates, the speed must end at exactly 3.9 blocks per tick, to
        // within 1e-9.
        assertEquals(3.9, comet.getVelocity().length(), 1e-9);
    }

    @Test
    void leapCastAgainInFlightLeavesTheCasterUnableToFly() {
        cast("Leap");
        tick(20);
        // This left-click recasts Leap in mid-flight; after 300 ticks to land, flight must no
        // longer be allowed.
        player.leftClick();
        tick(300);

        assertFalse(player.getAllowFlight());
    }

    @Test
    void flamethrowerSetsFireOnTheTargetedBlock() {
        castLooking(30, "Flamethrower", 3);
        Block target = player.getTargetBlockExact(150);
        assertEquals(Material.FIRE, target.getRelative(0, 1, 0).getType());
    }

    @Test
    void escapeLaunchesTheCasterExplodesAtTheStartAndSparesTheLanding() {
        Location start = player.getLocation();
        cast("Escape");
        tick(60);
        assertTrue(player.getLocation().getZ() > start.getZ() + 5);
        // The blast is printed at the start position raised one block, with two decimals, so the
        // match depends on that exact format.
        assertTrue(printed(String.format("explosion of power 5.0 at (%.2f, %.2f, %.2f)",
                start.getX(), start.getY() + 1, start.getZ())));
        assertFalse(player.getAllowFlight());
        double health = player.getHealth();

        // Dropping the caster from 10 blocks after the launch checks that the landing costs no
        // health: it must equal the value read before.
        player.teleport(player.getLocation().add(0, 10, 0));
        tick(40);

        assertTrue(player.isOnGround());
        assertEquals(health, player.getHealth());
    }

    @Test
    void leapLaunchesTheCaster() {
        castLooking(-45, "Leap", 5);
        // Pitch -45 tilts the look upward, so the caster gains height as they move along +Z.
        assertTrue(player.getLocation().getY() > 67);
        assertTrue(player.getLocation().getZ() > 5);
    }

    @Test
    void enderEggSeatsTheCasterOnAFallingDragonEgg() {
        cast("Ender Egg");
        // The caster is seated on the FallingBlock straight after the cast, without a tick.
        assertTrue(player.getVehicle() instanceof FallingBlock);
    }
}

/*
 * Checks the event handlers that spells depend on: tagged fireworks, a captured passenger and its
 * carrier, Leap's guard against a later fall, and steering the Ender Egg by where the rider looks.
 * Every cast goes through a fresh Empire Wand, with select cycling to the spell before a left
 * click. Damage is read as the drop from the 20 health a new zombie or player has in these tests.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandInPlayer;

class SpellListenersTest extends ServerTest {

    private void cast(String spell) {
        command("/ew");
        select(spell);
        player.leftClick();
    }

    @ParameterizedTest
    @CsvSource({"spark, 20", "not_a_spell, 13", ", 13"})
    void onlyFireworksTaggedWithASpellNameDoNoDamage(String tag, double health) {
        LivingEntity zombie = summon(EntityType.ZOMBIE, 20);
        NamespacedKey key = new NamespacedKey(server.getPlugin(), "spell_firework");
        Firework firework = world.spawn(zombie.getLocation(), Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            // The colour is needed, since building an effect without one throws.
            meta.addEffect(FireworkEffect.builder().withColor(Color.RED).build());
            f.setFireworkMeta(meta);
            // Set in the spawn callback, so the firework already carries the tag when it enters
            // the world.
            if (tag != null) f.getPersistentDataContainer().set(key, PersistentDataType.STRING, tag);
        });

        firework.detonate();

        assertEquals(health, zombie.getHealth());
    }

    @Test
    void aPlayerAndTheirCapturedPassengerCannotHurtEachOther() {
        LivingEntity captured = summon(EntityType.ZOMBIE, 3);
        cast("Capture");
        // Confirms that Capture took this zombie before a second one is spawned at the same spot.
        assertEquals(List.of(captured), player.getPassengers());
        LivingEntity other = summon(EntityType.ZOMBIE, 3);

        // Each mob is struck once by the player and strikes the player once for 2.
        for (LivingEntity mob : List.of(captured, other)) {
            player.attack(mob);
            player.damage(2, mob);
        }

        // Worked result: the captured zombie stays at 20 both ways, the other falls from 20 to 19,
        // and the player goes from 20 to 18 only through the other zombie's hit.
        assertEquals(20, captured.getHealth());
        assertEquals(19, other.getHealth());
        assertEquals(18, player.getHealth());
    }

    /** Waits until Leap has landed and taken flight back, as a player allowed to fly takes no fall damage. */
    @Test
    void aFallWithinLeapsProtectionTimeDoesTheCasterNoDamage() {
        cast("Leap");
        tick(60);
        assertFalse(player.getAllowFlight());
        // Read after the leap has landed, so the assertion below measures only the test fall.
        double health = player.getHealth();
        StandInPlayer bystander = join("LeapBystander");

        // Both are raised 10 blocks at once, so the same 40 ticks cover both falls.
        for (StandInPlayer p : List.of(player, bystander)) p.teleport(p.getLocation().add(0, 10, 0));
        tick(40);

        assertTrue(player.isOnGround());
        assertEquals(health, player.getHealth());
        // The bystander's drop to 13 shows that the fall does hurt a player whom Leap does not
        // cover.
        assertEquals(13, bystander.getHealth());
    }

    @Test
    void sneakingOnTheEggFliesItAlongTheLookAndLandingEndsTheRide() {
        cast("Ender Egg");
        Entity egg = player.getVehicle();
        double x = egg.getLocation().getX();
        // Yaw -90 and pitch 0 give the direction (1, 0, 0), since the x part is -cos 0 times
        // sin(-90°), which is 1; so the egg should move along +X.
        player.look(-90, 0);

        player.sneak(true);
        tick(5);

        assertEquals(egg, player.getVehicle());
        // Sneaking would normally dismount the rider, but the test expects them still riding and
        // no longer sneaking.
        assertFalse(player.isSneaking());
        assertTrue(egg.getLocation().getX() > x + 5);
        assertEquals(20, player.getHealth(), "its own firework burst hurt the rider");

        // Pitch 90 gives a y part of -sin 90°, which is -1, so the rider now looks straight down
        // and the egg dives to the ground.
        player.look(0, 90);
        tick(3);

        assertNull(player.getVehicle());
        assertFalse(egg.isValid());
        // The landed egg must leave no dragon egg block behind.
        assertNotEquals(Material.DRAGON_EGG, egg.getLocation().getBlock().getType());
    }
}

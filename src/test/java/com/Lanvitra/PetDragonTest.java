/*
 * Checks the pet dragon: hatching from an egg, who may ride, flight along the rider's look,
 * stopping at solid blocks, wing swoops with DragonSwoopEvent, the fireball cooldown, and
 * behaviour for a dragon loaded from a chunk. A listener registered once for the class records
 * each swoop target in swooped and cancels the swoop when cancelSwoops is set, so tests steer
 * swoops through that static flag. Dragons are removed after each test, and only from
 * DragonCommandsTest fetches the player's dragon.
 */
package com.Lanvitra;

import static com.Lanvitra.DragonCommandsTest.only;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Lanvitra.dragon.api.DragonSwoopEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInPlayer;

class PetDragonTest extends ServerTest {
    private static final List<Entity> swooped = new ArrayList<>();
    private static boolean cancelSwoops;

    @BeforeAll
    static void listenToSwoops() {
        // Registered under the Wands instance, so the plugin manager hands it each
        // DragonSwoopEvent fired.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void onSwoop(DragonSwoopEvent event) {
                swooped.add(event.getTarget());
                event.setCancelled(cancelSwoops);
            }
        }, Wands.getInstance());
    }

    @AfterEach
    void removeDragons() {
        // The server is shared, so without this a dragon from one test would still fly and swoop
        // in the next.
        world.getEntitiesByClass(EnderDragon.class).forEach(Entity::remove);
    }

    /**
     * Spawns a dragon and has its owner interact with it, which mounts them, as
     * onlyTheOwnerWithTheRidePermissionRides shows.
     */
    private EnderDragon ride() {
        command("/dragon spawn");
        EnderDragon dragon = only(player);
        player.interact(dragon);
        return dragon;
    }

    @Test
    void rightClickWithTheEggHatchesADragonAndTakesOneEgg() {
        command("/dragon egg");
        command("/dragon egg");
        // Pitch 90 looks straight down, so the dragon must hatch at the player's own position.
        player.look(0, 90);
        player.rightClick();

        assertEquals(player.getLocation().toVector(), only(player).getLocation().toVector());
        // Two egg commands put 2 eggs in hand; hatching uses one, leaving 1.
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount());
        assertEquals(DragonCommandsTest.SPAWNED, lastMessage());
        // Air where the player stands shows the egg was not placed as a block.
        assertTrue(world.getBlockAt(player.getLocation()).getType().isAir(), "the click was cancelled");
        player.getInventory().setItemInMainHand(new ItemStack(Material.DRAGON_EGG));
        player.rightClick();
        only(player);
    }

    @Test
    void onlyTheOwnerWithTheRidePermissionRides() {
        command("/dragon spawn");
        EnderDragon dragon = only(player);
        StandInPlayer other = join("Joyrider");
        other.interact(dragon);
        // The messages are in Dutch and compared exactly, so any change of wording breaks these
        // assertions.
        assertEquals(List.of("[X] Deze draak behoort toe aan " + player.getName() + "!"), other.getMessages());
        // Without wands.dragon.ride even the owner is refused and stays off; granting it lets the
        // same interaction mount them.
        player.setPermission("wands.dragon.ride", false);
        player.interact(dragon);
        assertEquals("[X] Je hebt geen toestemming om draken te berijden!", lastMessage());
        assertEquals(List.of(), dragon.getPassengers());

        player.setPermission("wands.dragon.ride", true);
        player.interact(dragon);
        assertEquals(List.of(player), dragon.getPassengers());
    }

    @Test
    void aRiddenDragonFliesAlongTheRidersLookAtTheSpeedMultiplier() {
        EnderDragon dragon = ride();
        player.look(30, -20);
        // Two ticks let the dragon turn to the new look before the start position is taken.
        tick(2);
        Vector from = dragon.getLocation().toVector();
        tick(10);
        // The expected travel is the look direction times 0.7 blocks per tick over 10 ticks, 7
        // blocks, matched to 1e-9.
        Vector expected = player.getEyeLocation().getDirection().multiply(0.7 * 10);
        assertEquals(0, expected.distance(dragon.getLocation().toVector().subtract(from)), 1e-9);
    }

    @Test
    void withoutFlyingThroughBlocksTheDragonStopsAtASolidBlock() {
        EnderDragon dragon = ride();
        Location at = dragon.getLocation();
        // Dirt fills Y 64 to 66, 12 blocks ahead of the dragon's block along +Z.
        for (int y = 64; y < 67; y++) world.getBlockAt(at.getBlockX(), y, at.getBlockZ() + 12).setType(Material.DIRT);
        tick(30);
        double front = dragon.getBoundingBox().getMaxZ();
        // In 30 ticks at 0.7 per tick the dragon would cover 21 blocks, so it reaches the wall.
        // The front of its box must stop between 11.2 and 12.001 past the start block's Z: at the
        // wall's face, not inside it.
        assertTrue(front > at.getBlockZ() + 11.2 && front <= at.getBlockZ() + 12.001, "front at " + front);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aSwoopKnocksBackUnlessAHandlerCancelsIt(boolean cancel) {
        // The listener reads this static flag during the ticks below.
        cancelSwoops = cancel;
        command("/dragon spawn");
        LivingEntity zombie = summon(EntityType.ZOMBIE, 5);
        double z = zombie.getLocation().getZ();
        tick(3);

        assertTrue(swooped.contains(zombie));
        // Health stays 20 in both runs; only the knockback depends on the cancel.
        assertEquals(20, zombie.getHealth(), "wings do no damage by default");
        // Knocked back means moved more than one block along +Z, away from the dragon.
        assertEquals(!cancel, zombie.getLocation().getZ() > z + 1, "knocked back");
    }

    @Test
    void aRiderShootsOneDragonFireballPerCooldown() {
        ride();
        // Two quick clicks and a third after 19 ticks give only one fireball; one tick later a
        // click fires the second, so the cooldown is 20 ticks.
        player.leftClick();
        player.leftClick();
        tick(19);
        player.leftClick();
        assertEquals(1, world.getEntitiesByClass(DragonFireball.class).size());
        tick(1);
        player.leftClick();
        assertEquals(2, world.getEntitiesByClass(DragonFireball.class).size());
    }

    @Test
    void aSavedPetDragonGetsItsBehaviourBackWhenItsChunkLoads() {
        // A plain EnderDragon is spawned with only the dragon_owner tag holding the player's UUID,
        // the data a saved pet comes back with.
        EnderDragon dragon = world.spawn(player.getLocation(), EnderDragon.class, d -> d.getPersistentDataContainer()
                .set(new NamespacedKey(Wands.getInstance(), "dragon_owner"), PersistentDataType.STRING,
                        player.getUniqueId().toString()));
        // Loading it as a chunk's entities must attach the pet behaviour; the interaction then
        // mounts the owner.
        server.loadEntities(List.of(dragon));
        player.interact(dragon);
        double z = dragon.getLocation().getZ();
        tick(5);
        // With the rider looking along +Z the dragon moves 0.7 per tick: 3.5 blocks over 5 ticks.
        assertEquals(z + 0.7 * 5, dragon.getLocation().getZ(), 1e-9);
    }
}

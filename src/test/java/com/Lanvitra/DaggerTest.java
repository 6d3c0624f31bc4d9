package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DaggerTest extends ServerTest {

    @Test
    void sneakingHidesTheArmourAndReleasingGivesItBack() {
        ItemStack helmet = new ItemStack(Material.IRON_HELMET);
        // Armour arrays go from boots to helmet, so index 3 is the helmet.
        player.getInventory().setArmorContents(new ItemStack[] {null, null, null, helmet});
        command("/dagger");

        player.sneak(true);
        // All four armour slots are empty while sneaking.
        assertArrayEquals(new ItemStack[4], player.getInventory().getArmorContents());
        assertTrue(player.hasPotionEffect(PotionEffectType.INVISIBILITY));
        player.sneak(false);

        assertEquals(helmet, player.getInventory().getArmorContents()[3]);
        assertFalse(player.hasPotionEffect(PotionEffectType.INVISIBILITY));
    }

    @Test
    void armourPutOnWhileSneakingMovesToTheInventoryOnRelease() {
        ItemStack helmet = new ItemStack(Material.IRON_HELMET);
        ItemStack boots = new ItemStack(Material.IRON_BOOTS);
        ItemStack newHelmet = new ItemStack(Material.DIAMOND_HELMET);
        player.getInventory().setArmorContents(new ItemStack[] {null, null, null, helmet});
        command("/dagger");

        player.sneak(true);
        // Armour put on during the sneak: boots into a slot that was empty, and a new helmet where
        // the stored one was.
        player.getInventory().setArmorContents(new ItemStack[] {boots, null, null, newHelmet});
        player.sneak(false);

        // The boots stay because their slot was free, while the stored helmet takes its place
        // back.
        assertArrayEquals(new ItemStack[] {boots, null, null, helmet}, player.getInventory().getArmorContents());
        // The displaced diamond helmet goes to the inventory instead of being lost.
        assertTrue(Arrays.asList(player.getInventory().getContents()).contains(newHelmet));
    }

    @Test
    void releasingKeepsMephiDisappearsInvisibility() {
        command("/hoe");
        select("MephiDisappear");
        player.getInventory().setArmorContents(new ItemStack[] {null, null, new ItemStack(Material.IRON_CHESTPLATE), null});
        // Casts MephiDisappear while wearing a chestplate.
        player.leftClick();
        player.getInventory().setItemInOffHand(Wands.createDagger());
        // Removed so that any invisibility seen later comes from the sneak and the release.
        player.removePotionEffect(PotionEffectType.INVISIBILITY);

        player.sneak(true);
        player.sneak(false);

        // Releasing the sneak does not take away the invisibility while MephiDisappear is in
        // effect.
        assertTrue(player.hasPotionEffect(PotionEffectType.INVISIBILITY));
    }

    private void sprintWithDaggerThen(Consumer<StandInPlayer> action) {
        player.getInventory().setItemInMainHand(Wands.createDagger());
        player.sprint(true);
        // Amplifiers count from 0, so 10 here is speed level 11.
        assertEquals(10, player.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(4, player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier());
        action.accept(player);
        // One tick after the action gives the per-tick check time to see that the main hand
        // changed.
        tick(1);
    }

    @Test
    void sprintBuffsEndWhenTheMainHandStopsHoldingIt() {
        // Moves the held slot off the dagger's slot 0.
        sprintWithDaggerThen(p -> p.selectSlot(1));
        assertNull(player.getPotionEffect(PotionEffectType.SPEED));

        sprintWithDaggerThen(StandInPlayer::swapHands);
        assertNull(player.getPotionEffect(PotionEffectType.SPEED));
        // Swapping back empties the off hand again, so the later rounds start with the dagger only
        // in the main hand.
        player.swapHands();

        sprintWithDaggerThen(StandInPlayer::dropHeld);
        assertNull(player.getPotionEffect(PotionEffectType.JUMP_BOOST));

        // Clicking the held slot in the inventory picks the dagger up onto the cursor.
        sprintWithDaggerThen(p -> p.clickSlot(p.getInventory().getHeldItemSlot(), ClickType.LEFT, -1));
        assertNull(player.getPotionEffect(PotionEffectType.JUMP_BOOST));
    }

    @Test
    void aHitWithItConfusesSlowsAndBlindsTheTarget() {
        // Only 1.5 blocks ahead, so the zombie is within melee reach.
        LivingEntity zombie = summon(EntityType.ZOMBIE, 1.5);
        command("/dagger");

        player.attack(zombie);

        PotionEffect nausea = zombie.getPotionEffect(PotionEffectType.NAUSEA);
        // 100 ticks is five seconds of nausea.
        assertEquals(100, nausea.getDuration());
        assertEquals(10, zombie.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(5, zombie.getPotionEffect(PotionEffectType.BLINDNESS).getAmplifier());
    }

    @Test
    void holdingItTakesNoFallDamage() {
        player.getInventory().setItemInOffHand(Wands.createDagger());

        // Raised 20 blocks; 60 ticks is enough time to fall and land.
        player.teleport(player.getLocation().add(0, 20, 0));
        tick(60);

        assertTrue(player.isOnGround());
        // Full 20 health after the fall.
        assertEquals(20, player.getHealth());
    }

    @Test
    void quittingGivesTheArmourBackAndClearsTheBuffs() {
        ItemStack boots = new ItemStack(Material.DIAMOND_BOOTS);
        player.getInventory().setArmorContents(new ItemStack[] {boots, null, null, null});
        command("/dagger");
        player.sneak(true);
        player.sprint(true);

        // The player quits while sneaking and sprinting, so both the stored armour and the buffs
        // are in play.
        player.quit();

        assertEquals(boots, player.getInventory().getArmorContents()[0]);
        assertTrue(player.getActivePotionEffects().isEmpty());
    }
}

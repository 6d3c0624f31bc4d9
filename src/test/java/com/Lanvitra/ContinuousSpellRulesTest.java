/*
 * Tests that a running Flamethrower turns off whenever the wand might leave the main hand. For
 * each row, the test starts the spell looking straight down and performs the action, then waits
 * the row's ticks and checks whether the "off" message came.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ContinuousSpellRulesTest extends ServerTest {

    /** The rules that look at the hand a tick later get that tick (the ticks column). */
    @ParameterizedTest
    @CsvSource({"hotbar, 0, true", "swapHands, 1, true", "drop, 1, true", "dropLeavingAWand, 1, false",
            "clickHeldSlot, 1, true", "numberKeyOntoHeldSlot, 1, true", "dragOverHeldSlot, 1, true",
            "death, 0, true", "quit, 0, true", "switchSpell, 0, true", "clickWithoutWand, 0, true"})
    void aRunningFlamethrowerStopsWhenTheWandMayLeaveTheMainHand(String action, int ticks, boolean stops) {
        // Opens the /ew menu so the spell can be selected.
        command("/ew");
        select("Flamethrower");
        // Pitch 90 looks straight down.
        player.look(0, 90);
        player.leftClick();
        // Confirms the spell is running before any action, so a later "off" message can only come
        // from the action.
        assertEquals("[X] FlameThrower is nu aan!", lastMessage());
        int held = player.getInventory().getHeldItemSlot();
        // Captured before the action so the drop case can put an identical wand back afterwards.
        ItemStack wand = player.getInventory().getItemInMainHand();

        switch (action) {
            case "hotbar" -> player.selectSlot(held + 1);
            case "swapHands" -> player.swapHands();
            case "drop" -> player.dropHeld();
            // This is the one row expected not to stop: a wand is still in the main hand after the
            // drop.
            case "dropLeavingAWand" -> {
                player.dropHeld();
                // What a drop of one wand from a stack of them leaves in the hand.
                player.getInventory().setItemInMainHand(wand.clone());
            }
            case "clickHeldSlot" -> player.clickSlot(held, ClickType.LEFT, -1);
            // Number key from slot 20 with the held slot as its button, which swaps slot 20's item
            // into the held hotbar slot.
            case "numberKeyOntoHeldSlot" -> player.clickSlot(20, ClickType.NUMBER_KEY, held);
            case "dragOverHeldSlot" -> player.drag(Set.of(held));
            // Health 0 kills the player.
            case "death" -> player.setHealth(0);
            case "quit" -> player.quit();
            case "switchSpell" -> player.rightClick();
            case "clickWithoutWand" -> {
                player.getInventory().setItemInMainHand(null);
                player.leftClick();
            }
            // Guards the CSV rows: a misspelt action fails loudly instead of passing unchecked.
            default -> throw new IllegalArgumentException(action);
        }
        // A tick count of 0 runs no ticks, so those rules must stop the spell at once.
        tick(ticks);

        assertEquals(stops, player.getMessages().contains("[X] FlameThrower is nu uit!"));
    }
}

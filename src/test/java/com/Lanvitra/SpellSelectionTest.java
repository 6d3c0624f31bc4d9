/*
 * Checks how right clicks move the Bloedmagie wand's selected spell, and that a wand tag on an
 * item of another material is ignored. The index stored in the held item's persistent data is read
 * back to see what each click saved.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class SpellSelectionTest extends ServerTest {

    /**
     * Unboxes the stored Integer, so a held item without the key fails the test with a
     * NullPointerException.
     */
    private int storedIndex() {
        return player.getInventory().getItemInMainHand().getItemMeta().getPersistentDataContainer()
                .get(Wands.ACTIVE_SPELL_KEY, PersistentDataType.INTEGER);
    }

    @Test
    void rightClickSelectsTheNextSpellAndSneakingThePreviousWrappingAtBothEnds() {
        command("/bm");

        player.rightClick();
        assertEquals("[X] Geselecteerd: Blood Wave", lastMessage());
        player.rightClick();
        // From index 0 the three clicks reach 1, 2 and then 0 again, so the wand has exactly three
        // spells, with Blood Spark at 0.
        player.rightClick();
        assertEquals("[X] Geselecteerd: Blood Spark", lastMessage());
        assertEquals(0, storedIndex());

        player.sneak(true);
        // A sneaking right click at index 0 wraps back to index 2, which is Blood Block.
        player.rightClick();
        assertEquals("[X] Geselecteerd: Blood Block", lastMessage());
        assertEquals(2, storedIndex());
    }

    @Test
    void aWandTagOnAnotherMaterialDoesNothing() {
        ItemStack carrot = Wands.createWand("Fake", "bloedmagie", Material.CARROT, null);
        player.getInventory().setItemInMainHand(carrot);

        player.rightClick();
        player.leftClick();

        // Neither click may send a message, and the index must stay at 0.
        assertTrue(player.getMessages().isEmpty());
        assertEquals(0, carrot.getItemMeta().getPersistentDataContainer()
                .get(Wands.ACTIVE_SPELL_KEY, PersistentDataType.INTEGER));
    }
}

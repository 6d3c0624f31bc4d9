/*
 * Checks the wand-giving commands. Each of the five wands has a long and a short label, and each
 * must put into the main hand an item with the right material, plain display name, type tag and a
 * selected index of 0, then announce it in chat. The dagger command and the refusal sent to the
 * console are checked too.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WandCommandsTest extends ServerTest {

    /**
     * JUnit turns the last column into a Material by its constant name.
     */
    @ParameterizedTest
    @CsvSource({
            "empirewand, Empire Wand, empire, BLAZE_ROD", "ew, Empire Wand, empire, BLAZE_ROD",
            "bloedmagie, Bloedmagie, bloedmagie, NETHER_WART", "bm, Bloedmagie, bloedmagie, NETHER_WART",
            "mephi, Zeis der Mephidantes, mephi, IRON_HOE", "hoe, Zeis der Mephidantes, mephi, IRON_HOE",
            "wortelwand, Wortel Wand, wortel, GOLDEN_CARROT", "ww, Wortel Wand, wortel, GOLDEN_CARROT",
            "rafg, Ragftagar Wand, rafg, STICK", "rw, Ragftagar Wand, rafg, STICK"})
    void eachCommandGivesItsWand(String label, String name, String type, Material material) {
        command("/" + label);

        ItemStack wand = player.getInventory().getItemInMainHand();
        ItemMeta meta = wand.getItemMeta();
        assertEquals(material, wand.getType());
        // Serialized to plain text, so only the words of the display name are compared and any
        // colour or formatting is ignored.
        assertEquals(name, PlainTextComponentSerializer.plainText().serialize(meta.displayName()));
        assertEquals(type, meta.getPersistentDataContainer().get(Wands.WAND_TYPE_KEY, PersistentDataType.STRING));
        // A new wand starts at the first spell.
        assertEquals(0, meta.getPersistentDataContainer().get(Wands.ACTIVE_SPELL_KEY, PersistentDataType.INTEGER));
        assertEquals("[X] Je hebt nu de krachtige " + name, lastMessage());
    }

    @Test
    void daggerCommandGivesTheDagger() {
        command("/dagger");

        ItemStack dagger = player.getInventory().getItemInMainHand();
        assertEquals(Material.MUSIC_DISC_MALL, dagger.getType());
        // Only the key's presence is checked, not its value.
        assertTrue(dagger.getItemMeta().getPersistentDataContainer().has(Dagger.DAGGER_KEY, PersistentDataType.STRING));
    }

    @Test
    void theConsoleGetsNoWand() {
        server.dispatchCommand(server.getConsoleSender(), "ew");

        // The console is not a player, so it gets this refusal instead of an item.
        assertTrue(server.getConsoleSender().getMessages().contains("Only players can use this command!"));
    }
}

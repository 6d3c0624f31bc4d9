/*
 * Starts a StandInServer that reports Minecraft version 1.20.6 and checks that the dragon module
 * stays off. The console gets the unsupported-version warning. /dragon spawn answers only with its
 * usage line. A right-click with an egg tagged dragon_egg spawns no ender dragon and logs no
 * errors.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EnderDragon;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

class DragonVersionTest {

    @Test
    void anotherMinecraftVersionLeavesTheDragonModuleDisabled() {
        StandInServer server = new StandInServer("1.20.6");
        // Output lines are discarded; the warning is read from getConsoleSender instead.
        server.setOutput(line -> { });
        server.start();

        assertTrue(server.getConsoleSender().getMessages()
                .contains("[Wands-Dragon] Unsupported minecraft version! Dragon module will be disabled!"));
        StandInPlayer player = server.join("Player");
        server.dispatchCommand(player, "/dragon spawn");
        // With the module disabled the subcommand does not run, so the usage text is the player's
        // only message.
        assertEquals(List.of("/dragon <spawn|egg|locate|remove|reload>"), player.getMessages());
        ItemStack egg = new ItemStack(Material.DRAGON_EGG);
        ItemMeta meta = egg.getItemMeta();
        // The egg is tagged under the plugin's dragon_egg key, so an empty dragon list after the
        // click comes from the disabled module and not from an untagged item.
        meta.getPersistentDataContainer().set(new NamespacedKey(Wands.getInstance(), "dragon_egg"),
                PersistentDataType.STRING, "true");
        egg.setItemMeta(meta);
        player.getInventory().setItemInMainHand(egg);
        player.rightClick();
        // One tick lets any scheduled spawn run before the world is searched.
        server.tick(1);

        assertEquals(List.of(), List.copyOf(server.getWorld().getEntitiesByClass(EnderDragon.class)));
        assertEquals(List.of(), server.getErrors());
        server.stop();
    }
}

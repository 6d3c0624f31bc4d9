/*
 * Checks the Wands plugin's enable and disable on the shared server. The startup lines for the
 * dragon module and the plugin must appear. After the server stops, Resistance from MephiGod must
 * be gone, and the Flamethrower's fire must no longer run.
 */
package com.Lanvitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;

import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends ServerTest {

    @Test
    void enableStartsTheDragonModuleAndStopDisablesCleanly() {
        assertTrue(out.contains("[Wands] Dragon module enabled!"));
        assertTrue(out.contains("[Wands] Wands plugin is enabled!"));

        command("hoe");
        select("MephiGod");
        player.leftClick();
        command("ew");
        player.selectSlot(1);
        select("Flamethrower");
        player.look(0, 45);
        player.leftClick();
        tick(5);
        server.stop();
        assertTrue(out.contains("[Wands] Wands plugin is disabled!"));
        assertFalse(player.hasPotionEffect(PotionEffectType.RESISTANCE), "god mode ends with the plug-in");
        int lines = out.size();
        // Once the fire on the targeted block is cleared, 20 ticks may add only one console line;
        // a running flamethrower would print more.
        world.getBlockAt(player.getTargetBlockExact(150).getLocation().add(0, 1, 0)).setType(Material.AIR);
        tick(20);
        assertEquals(lines + 1, out.size(), "the flamethrower stopped with the plug-in");
    }
}

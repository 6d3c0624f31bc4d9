/*
 * A main-hand right click holding the plugin's dragon egg cancels the interaction and spawns a pet
 * dragon owned by the player at the player's own position and world. It then takes one egg from
 * the stack and tells the player the dragon has spawned.
 */
package com.Lanvitra.dragon.listeners;

import com.Lanvitra.dragon.DragonModule;
import com.Lanvitra.dragon.config.DragonMessage;
import com.Lanvitra.dragon.enderdragonNMS.PetEnderDragon;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A right click with the plugin's dragon egg in the main hand hatches a pet dragon where the player
 * stands, instead of placing the egg.
 */
public class DragonEggListener implements Listener {

    private final DragonModule dragonModule;

    public DragonEggListener(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
    }

    @EventHandler
    public void onEggUse(PlayerInteractEvent event) {
        // The event fires once per hand, so without this check one click could hatch two dragons.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();
        ItemStack egg = player.getInventory().getItemInMainHand();
        // Ordinary dragon eggs fail this check and behave as usual.
        if (!dragonModule.getCustomItems().isDragonEgg(egg)) return;

        // Cancelling keeps the egg block from being placed on a clicked block.
        event.setCancelled(true);
        PetEnderDragon dragon = dragonModule.getFactory().create(player.getWorld(), player.getUniqueId());
        dragon.spawn(player.getLocation().toVector());
        // With a single egg the amount drops to 0, which leaves the main hand empty.
        egg.setAmount(egg.getAmount() - 1);
        dragonModule.getConfigManager().sendMessage(player, DragonMessage.DRAGON_SPAWNED);
    }
}

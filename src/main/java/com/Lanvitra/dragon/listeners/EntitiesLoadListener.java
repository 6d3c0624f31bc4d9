package com.Lanvitra.dragon.listeners;

import com.Lanvitra.dragon.DragonModule;
import com.Lanvitra.dragon.enderdragonNMS.PetEnderDragon;

import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;

/**
 * Gives pet dragons their behaviour back when their chunk's entities load, so a pet survives a
 * restart or a chunk reload. Registers itself.
 */
public class EntitiesLoadListener implements Listener {

    private final DragonModule dragonModule;

    public EntitiesLoadListener(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
        dragonModule.getPlugin().getServer().getPluginManager().registerEvents(this, dragonModule.getPlugin());
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity instanceof EnderDragon dragon && dragonModule.getFactory().isPetDragon(dragon)) {
                PetEnderDragon.resume(dragonModule, dragon);
            }
        }
    }
}

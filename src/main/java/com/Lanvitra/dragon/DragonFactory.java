package com.Lanvitra.dragon;

import com.Lanvitra.dragon.enderdragonNMS.PetEnderDragon;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Makes pet dragons and finds them again. A pet dragon is an EnderDragon whose persistent data holds
 * its owner's UUID under the plugin's "dragon_owner" key.
 */
public class DragonFactory {

    private final DragonModule dragonModule;
    private final NamespacedKey ownerKey;

    public DragonFactory(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
        this.ownerKey = new NamespacedKey(dragonModule.getPlugin(), "dragon_owner");
    }

    /**
     * The pet dragons are written for the Minecraft 1.21 line.
     */
    public boolean isCorrectVersion() {
        String version = Bukkit.getMinecraftVersion();
        return version.equals("1.21") || version.startsWith("1.21.");
    }

    /**
     * A pet dragon for the owner in the world, not spawned yet.
     */
    public PetEnderDragon create(World world, UUID owner) {
        return new PetEnderDragon(dragonModule, world, owner);
    }

    /**
     * The owner of a pet dragon, or null for any other entity.
     */
    public UUID getOwner(Entity entity) {
        if (!(entity instanceof EnderDragon)) return null;
        String owner = entity.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        return owner == null ? null : UUID.fromString(owner);
    }

    public boolean isPetDragon(Entity entity) {
        return getOwner(entity) != null;
    }

    /**
     * The loaded pet dragons of every world that the player owns.
     */
    public Set<EnderDragon> getDragons(Player player) {
        Set<EnderDragon> dragons = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            for (EnderDragon dragon : world.getEntitiesByClass(EnderDragon.class)) {
                if (player.getUniqueId().equals(getOwner(dragon))) dragons.add(dragon);
            }
        }
        return dragons;
    }

    public NamespacedKey getOwnerKey() {
        return ownerKey;
    }
}

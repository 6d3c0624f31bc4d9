// Stand-in for the Paper API: a human, with an inventory.
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer {
    PlayerInventory getInventory();
}

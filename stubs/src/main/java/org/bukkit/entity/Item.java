// Stand-in for the Paper API: an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setPickupDelay(int delay);
}

// Stand-in for the Paper API: a player's inventory: slots 0-8 the hotbar, 9-35 the rest,
// 36-39 boots, leggings, chestplate and helmet, 40 the off hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** The held stack, an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    /** Boots, leggings, chestplate, helmet; null for an empty slot. */
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}

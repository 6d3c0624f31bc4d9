// Stand-in for the Paper API: an open screen, a top inventory over the player's own, numbered by raw
// slot across both.
package org.bukkit.inventory;

public interface InventoryView {

    Inventory getTopInventory();

    /** The inventory that holds the raw slot. */
    Inventory getInventory(int rawSlot);

    /** The raw slot's index within its own inventory. */
    int convertSlot(int rawSlot);
}

// Stand-in for the Paper API: numbered slots holding item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    /** The stack in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items, stacking where it can; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

}

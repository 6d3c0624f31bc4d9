// Stand-in for the Paper API: a player drags the item on the cursor over slots.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final HumanEntity who;
    private final Inventory inventory;
    private final Set<Integer> slots;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public InventoryDragEvent(HumanEntity who, Inventory inventory, Set<Integer> slots) {
        this.who = who;
        this.inventory = inventory;
        this.slots = Set.copyOf(slots);
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Set<Integer> getInventorySlots() {
        return slots;
    }
}

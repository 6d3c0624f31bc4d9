// Stand-in for the Paper API: a player drags the item on the cursor over slots of the open screen.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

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
    private final InventoryView view;
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public InventoryDragEvent(HumanEntity who, InventoryView view, Set<Integer> rawSlots) {
        this.who = who;
        this.view = view;
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public InventoryView getView() {
        return view;
    }

    /** The top inventory of the screen, as for every inventory event. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}

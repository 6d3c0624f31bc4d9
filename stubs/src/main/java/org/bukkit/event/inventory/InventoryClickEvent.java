// Stand-in for the Paper API: a player clicks a slot of an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final HumanEntity who;
    private final Inventory clicked;
    private final int slot;
    private final ClickType click;
    private final int hotbarButton;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    /** The hotbar button is the number key pressed (0 to 8), or -1. */
    public InventoryClickEvent(HumanEntity who, Inventory clicked, int slot, ClickType click, int hotbarButton) {
        this.who = who;
        this.clicked = clicked;
        this.slot = slot;
        this.click = click;
        this.hotbarButton = hotbarButton;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    /**
     * Returns whatever inventory the constructor was given, unlike Paper, which works out the
     * clicked inventory and the slot from the view and the raw slot.
     */
    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public int getHotbarButton() {
        return hotbarButton;
    }
}

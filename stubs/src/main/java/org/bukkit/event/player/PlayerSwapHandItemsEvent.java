// Stand-in for the Paper API: a player swaps the items of the main and the off hand.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
    private final ItemStack mainHandItem;

    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHandItem) {
        super(player);
        this.mainHandItem = mainHandItem;
    }

    /** The item that goes to the main hand. */
    public ItemStack getMainHandItem() {
        return mainHandItem;
    }
}

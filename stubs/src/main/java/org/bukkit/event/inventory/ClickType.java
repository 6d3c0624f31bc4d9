// Stand-in for the Paper API: how a player clicked in an inventory.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, NUMBER_KEY
}

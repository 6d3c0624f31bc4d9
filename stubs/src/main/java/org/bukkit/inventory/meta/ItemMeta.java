// Stand-in for the Paper API: an item's name, lore, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    Component displayName();

    void displayName(Component name);

    List<Component> lore();

    void lore(List<? extends Component> lore);

    void setUnbreakable(boolean unbreakable);

    void addItemFlags(ItemFlag... flags);

    ItemMeta clone();
}

/*
 * Builds the plugin's dragon egg item and later recognises it by a persistent-data tag stored
 * under a key bound to the plugin, so identification does not depend on the item's name or lore.
 * getDragonEgg writes the tag and isDragonEgg reads it back, so both must use the same
 * dragonEggKey.
 */
package com.Lanvitra.dragon;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class DragonCustomItems {

    private final DragonModule dragonModule;
    private final NamespacedKey dragonEggKey;

    public DragonCustomItems(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
        // The key is namespaced by the plugin instance, so this tag cannot clash with tags other
        // plugins put on the same item.
        this.dragonEggKey = new NamespacedKey(dragonModule.getPlugin(), "dragon_egg");
    }

    /**
     * Creates a dragon egg item with proper name and lore
     */
    public ItemStack getDragonEgg() {
        ItemStack egg = new ItemStack(Material.DRAGON_EGG);
        ItemMeta meta = egg.getItemMeta();

        // If the stack gives no meta, the plain egg is returned without name, lore or tag, and
        // isDragonEgg will report false for it.
        if (meta != null) {
            // Set display name
            meta.displayName(Component.text("Draken Ei", NamedTextColor.LIGHT_PURPLE)
                    .decorate(TextDecoration.BOLD));

            // Set lore
            meta.lore(List.of(
                    Component.text("Klik met rechts om een draak te spawnen!", NamedTextColor.GRAY)
            ));

            // Add custom tag to identify this as a dragon egg
            meta.getPersistentDataContainer().set(dragonEggKey, PersistentDataType.STRING, "true");

            // The edited meta only takes effect on the stack once it is set back here; without
            // this line the name, lore and tag would not reach the returned item.
            egg.setItemMeta(meta);
        }

        return egg;
    }

    /**
     * Checks if an item is a custom dragon egg
     */
    public boolean isDragonEgg(ItemStack item) {
        // Null items and items without meta return false before getItemMeta is ever called.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        // Only the presence of the key with a STRING type is tested; the stored value is not
        // compared.
        return meta.getPersistentDataContainer().has(dragonEggKey, PersistentDataType.STRING);
    }

    public DragonModule getDragonModule() {
        return dragonModule;
    }

    public NamespacedKey getDragonEggKey() {
        return dragonEggKey;
    }
}

// Stand-in for the Paper API: what a living entity wears and holds, and the chance each drops.
package org.bukkit.inventory;

public interface EntityEquipment {
    void setHelmet(ItemStack item);

    void setChestplate(ItemStack item);

    void setLeggings(ItemStack item);

    void setBoots(ItemStack item);

    void setItemInMainHand(ItemStack item);

    void setItemInOffHand(ItemStack item);

    void setHelmetDropChance(float chance);

    void setChestplateDropChance(float chance);

    void setLeggingsDropChance(float chance);

    void setBootsDropChance(float chance);

    void setItemInMainHandDropChance(float chance);

    void setItemInOffHandDropChance(float chance);
}

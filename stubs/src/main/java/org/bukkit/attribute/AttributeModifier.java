// Stand-in for the Paper API: a change to an attribute's value.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier {
    public enum Operation {
        ADD_NUMBER
    }

    private final NamespacedKey key;
    private final double amount;

    /**
     * This stub drops the operation and slot, which Paper's modifier stores and returns.
     */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key;
        this.amount = amount;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }
}

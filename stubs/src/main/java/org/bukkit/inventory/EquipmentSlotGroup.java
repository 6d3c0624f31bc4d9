// Stand-in for the Paper API: the slots in which an attribute modifier counts.
package org.bukkit.inventory;

public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any");
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor");

    private final String name;

    private EquipmentSlotGroup(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

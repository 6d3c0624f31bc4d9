// Stand-in for the Paper API: a stack of items, with its meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return amount <= 0 ? Material.AIR : type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return type.isAir() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    /** A copy of the meta, null for air; changes reach the stack only through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (isEmpty()) return null;
        return meta == null ? StandInItemMeta.forMaterial(type) : meta.clone();
    }

    /**
     * Accepts any meta and always returns true, while Paper returns false for meta that does not
     * suit the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null && !((StandInItemMeta) meta).isEmpty();
    }

    /** The same kind of item with the same meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.getType() == getType() && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && isSimilar(s) && s.getAmount() == getAmount();
    }

    /**
     * Hashes only type and amount, while Paper also hashes the meta.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getType(), getAmount());
    }

    @Override
    public String toString() {
        return getAmount() + " x " + getType().name().toLowerCase();
    }
}

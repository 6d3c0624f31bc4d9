// Stand-in for the Paper server: the 41 slots of a player (or mob): 0-8 hotbar, 9-35 the rest,
// 36-39 boots to helmet, 40 the off hand. The stacks handed out are the ones held.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory, EntityEquipment {
    static final int OFF_HAND = 40;
    private static final int BOOTS = 36;

    private final ItemStack[] slots = new ItemStack[41];
    private int held;

    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        return stack == null || stack.isEmpty() ? null : stack;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    /** Fills similar stacks up to their stack size first, then the first empty slots from the hotbar on. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int max = maxStackSize(item.getType());
            for (int s = 0; s < BOOTS && item.getAmount() > 0; s++) {
                ItemStack there = getItem(s);
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(max - there.getAmount(), item.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int s = 0; s < BOOTS && item.getAmount() > 0; s++) {
                if (getItem(s) == null) {
                    slots[s] = item.clone();
                    slots[s].setAmount(Math.min(max, item.getAmount()));
                    item.setAmount(item.getAmount() - slots[s].getAmount());
                }
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }

    /** Paper's stack sizes: 1 for the tools, armour and music discs the stand-in knows, 64 for the rest. */
    private static int maxStackSize(Material type) {
        String name = type.name();
        // Stack sizes come only from this rule, so items the game caps lower count as 64 here:
        // ender pearls and snowballs stack to 16 in Paper, and swords and pickaxes to 1.
        return type == Material.IRON_HOE || name.startsWith("MUSIC_DISC_")
                || name.matches(".*_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)") ? 1 : 64;
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    private static ItemStack orAir(ItemStack stack) {
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(held));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        slots[held] = item;
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        slots[OFF_HAND] = item;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(BOOTS), getItem(BOOTS + 1), getItem(BOOTS + 2), getItem(BOOTS + 3)};
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) slots[BOOTS + i] = i < items.length ? items[i] : null;
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    @Override
    public void setHelmet(ItemStack item) {
        slots[BOOTS + 3] = item;
    }

    @Override
    public void setChestplate(ItemStack item) {
        slots[BOOTS + 2] = item;
    }

    @Override
    public void setLeggings(ItemStack item) {
        slots[BOOTS + 1] = item;
    }

    @Override
    public void setBoots(ItemStack item) {
        slots[BOOTS] = item;
    }

    /**
     * Drop chances are ignored here, while in Paper a mob's equipment keeps each chance and uses
     * it when the mob dies.
     */
    @Override
    public void setHelmetDropChance(float chance) {
    }

    @Override
    public void setChestplateDropChance(float chance) {
    }

    @Override
    public void setLeggingsDropChance(float chance) {
    }

    @Override
    public void setBootsDropChance(float chance) {
    }

    @Override
    public void setItemInMainHandDropChance(float chance) {
    }

    @Override
    public void setItemInOffHandDropChance(float chance) {
    }
}

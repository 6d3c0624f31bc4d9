/*
 * Toggles invisibility for the caster while keeping the protection of the armor it takes off.
 * Casting without invisibility removes any leftover modifiers from earlier casts and puts back any
 * armor still saved. It then saves a copy of the worn armor and adds up armor and toughness from
 * ARMOR_TABLE. Next it empties the armor slots and adds those totals as attribute modifiers, and
 * grants invisibility last. Casting while invisible removes the effect, strips the modifiers found
 * by ARMOR_KEY and TOUGH_KEY, and restores the saved armor. All per-player state is kept in
 * instance maps keyed by UUID, so only this same instance can find armor it saved.
 */
package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.spells.Spell;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MephiDisappear implements Spell {

    /* ==========================================================
       ==  INTERNAL MEMORY & CONSTANTS ==========================
       ========================================================== */

    private final Map<UUID, ItemStack[]> savedArmor = new HashMap<>();
    /**
     * Holds the armor modifier added for each player; an entry exists only when that player's
     * armor total was non-zero at cast time.
     */
    private final Map<UUID, AttributeModifier> armorMods = new HashMap<>();
    private final Map<UUID, AttributeModifier> toughMods = new HashMap<>();

    /**
     * Four null slots, one per armor slot; cast passes a clone to setArmorContents so this shared
     * static array is never handed to an inventory.
     */
    private static final ItemStack[] EMPTY_ARMOR = new ItemStack[]{
            null, null, null, null
    };

    // Unique NamespacedKeys so we never remove vanilla/other modifiers
    private static final NamespacedKey ARMOR_KEY = new NamespacedKey("wands", "invis_armor");
    /**
     * Removal matches on these keys alone, so modifiers with other keys on the same attributes are
     * left in place.
     */
    private static final NamespacedKey TOUGH_KEY = new NamespacedKey("wands", "invis_tough");

    /* ==========================================================
       ==  ARMOR TABLE ==========================================
       ========================================================== */

    private static class ArmorStats {
        final double armor;
        final double toughness;
        ArmorStats(double a, double t) { armor = a; toughness = t; }
    }

    /**
     * Lookups for any material not listed return null, and cast then skips that piece, so it adds
     * no armor or toughness.
     */
    private static final Map<Material, ArmorStats> ARMOR_TABLE = new EnumMap<>(Material.class);

    static {
        // Leather
        ARMOR_TABLE.put(Material.LEATHER_HELMET,     new ArmorStats( 1.0, 0.0));
        ARMOR_TABLE.put(Material.LEATHER_BOOTS,      new ArmorStats( 1.0, 0.0));
        ARMOR_TABLE.put(Material.LEATHER_LEGGINGS,   new ArmorStats( 2.0, 0.0));
        ARMOR_TABLE.put(Material.LEATHER_CHESTPLATE, new ArmorStats( 3.0, 0.0));

        // Gold / chainmail / iron
        ARMOR_TABLE.put(Material.GOLDEN_HELMET,      new ArmorStats( 2.0, 0.0));
        ARMOR_TABLE.put(Material.CHAINMAIL_HELMET,   new ArmorStats( 2.0, 0.0));
        ARMOR_TABLE.put(Material.IRON_HELMET,        new ArmorStats( 2.0, 0.0));

        ARMOR_TABLE.put(Material.GOLDEN_BOOTS,       new ArmorStats( 2.0, 0.0));
        ARMOR_TABLE.put(Material.CHAINMAIL_BOOTS,    new ArmorStats( 2.0, 0.0));
        ARMOR_TABLE.put(Material.IRON_BOOTS,         new ArmorStats( 2.0, 0.0));

        ARMOR_TABLE.put(Material.GOLDEN_LEGGINGS,    new ArmorStats( 5.0, 0.0));
        ARMOR_TABLE.put(Material.CHAINMAIL_LEGGINGS, new ArmorStats( 5.0, 0.0));
        ARMOR_TABLE.put(Material.IRON_LEGGINGS,      new ArmorStats( 6.0, 0.0));

        ARMOR_TABLE.put(Material.GOLDEN_CHESTPLATE,  new ArmorStats( 5.0, 0.0));
        ARMOR_TABLE.put(Material.CHAINMAIL_CHESTPLATE,new ArmorStats(8.0, 0.0));
        ARMOR_TABLE.put(Material.IRON_CHESTPLATE,    new ArmorStats( 8.0, 0.0));

        // Diamond
        ARMOR_TABLE.put(Material.DIAMOND_HELMET,     new ArmorStats( 3.0, 2.0));
        ARMOR_TABLE.put(Material.DIAMOND_BOOTS,      new ArmorStats( 3.0, 2.0));
        ARMOR_TABLE.put(Material.DIAMOND_LEGGINGS,   new ArmorStats( 6.0, 2.0));
        ARMOR_TABLE.put(Material.DIAMOND_CHESTPLATE, new ArmorStats( 8.0, 2.0));

        // Netherite
        ARMOR_TABLE.put(Material.NETHERITE_HELMET,     new ArmorStats( 3.0, 3.0));
        ARMOR_TABLE.put(Material.NETHERITE_BOOTS,      new ArmorStats( 3.0, 3.0));
        ARMOR_TABLE.put(Material.NETHERITE_LEGGINGS,   new ArmorStats( 6.0, 3.0));
        ARMOR_TABLE.put(Material.NETHERITE_CHESTPLATE, new ArmorStats( 8.0, 3.0));
    }

    /**
     * Shared gold-and-white chat prefix placed before each message this spell sends.
     */
    private static final Component PREFIX =
            Component.text("[", NamedTextColor.GOLD)
                    .append(Component.text("X", NamedTextColor.WHITE))
                    .append(Component.text("] ", NamedTextColor.GOLD));


    /* ==========================================================
       ==  MAIN CAST LOGIC ======================================
       ========================================================== */

    @Override
    public void cast(Player player) {

        // The UUID is the key into all three maps, so the toggle follows the player by identity
        // rather than by Player object.
        UUID id = player.getUniqueId();

        /* ---------------------------
           REMOVE INVISIBILITY
           --------------------------- */
        if (player.hasPotionEffect(PotionEffectType.INVISIBILITY)) {

            // The toggle state is the potion effect itself, so invisibility gained from any other
            // source also makes the next cast take this branch.
            player.removePotionEffect(PotionEffectType.INVISIBILITY);

            // Remove our armor modifiers
            removeOurModifiers(player);
            // The map entries are dropped after the attribute modifiers themselves are removed by
            // key, so both stay in step.
            armorMods.remove(id);
            toughMods.remove(id);

            // Restore saved armor
            ItemStack[] restore = savedArmor.remove(id);
            if (restore != null) {
                // Saved pieces go back, and pieces put on meanwhile move to the inventory.
                restoreArmor(player, restore);
            }

            player.sendMessage(PREFIX.append(Component.text("Je bent niet langer onzichtbaar!",
                    NamedTextColor.GOLD)));

            return;
        }

        /* ---------------------------
           ENABLE INVISIBILITY
           --------------------------- */

        // Always clear our mod instances first (safety)
        removeOurModifiers(player);
        // Leftovers from an invisibility that ended without a second cast are cleared here, so the
        // totals below are not added on top of old modifiers.
        armorMods.remove(id);
        toughMods.remove(id);

        // Armor still saved from an invisibility that ended some other way (milk, death, expiry)
        // goes back first, so it is saved again below and not overwritten.
        ItemStack[] earlier = savedArmor.remove(id);
        if (earlier != null) restoreArmor(player, earlier);

        // Save player's current armor
        ItemStack[] armorContents = player.getInventory().getArmorContents();
        // Stored as its own array; restoreArmor later writes into the saved array in place and
        // hands it to the inventory.
        ItemStack[] armorCopy = new ItemStack[armorContents.length];
        System.arraycopy(armorContents, 0, armorCopy, 0, armorContents.length);
        savedArmor.put(id, armorCopy);

        // Compute armor + toughness values
        double totalArmor = 0.0;
        double totalToughness = 0.0;

        // Example: a diamond helmet and an iron chestplate give armor 3 + 8 = 11 and toughness 2 +
        // 0 = 2; empty slots are null or AIR and are skipped.
        for (ItemStack piece : armorContents) {
            if (piece == null) continue;
            Material mat = piece.getType();
            if (mat == Material.AIR) continue;

            ArmorStats stats = ARMOR_TABLE.get(mat);
            if (stats != null) {
                totalArmor += stats.armor;
                totalToughness += stats.toughness;
            }
        }

        // Remove visible armor
        player.getInventory().setArmorContents(EMPTY_ARMOR.clone());

        // Build modifiers (unique keys so removal is safe)

        AttributeModifier armorModifier = new AttributeModifier(
                ARMOR_KEY,
                totalArmor,
                AttributeModifier.Operation.ADD_NUMBER,
                EquipmentSlotGroup.ARMOR
        );

        AttributeModifier toughnessModifier = new AttributeModifier(
                TOUGH_KEY,
                totalToughness,
                AttributeModifier.Operation.ADD_NUMBER,
                EquipmentSlotGroup.ARMOR
        );

        AttributeInstance armorAttr = player.getAttribute(Attribute.ARMOR);
        AttributeInstance toughAttr = player.getAttribute(Attribute.ARMOR_TOUGHNESS);

        // A zero total adds no modifier and records nothing, so a player with no listed armor gets
        // neither modifier.
        if (armorAttr != null && totalArmor != 0.0) {
            armorAttr.addModifier(armorModifier);
            armorMods.put(id, armorModifier);
        }

        if (toughAttr != null && totalToughness != 0.0) {
            toughAttr.addModifier(toughnessModifier);
            toughMods.put(id, toughnessModifier);
        }

        // Add invisibility LAST
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.INVISIBILITY,
                999999,
                1,
                false,
                false
        ));

        // Sent only after the modifiers and the effect are in place.
        player.sendMessage(PREFIX.append(Component.text("Je bent nu onzichtbaar!", NamedTextColor.GOLD)));
    }

    @Override
    public String getName() {
        return "MephiDisappear";
    }


    /* ==========================================================
       ==  HELPERS ==============================================
       ========================================================== */

    /**
     * Puts saved armor back. A piece worn in the same slot meanwhile goes into the inventory, or
     * drops at the player's feet when that is full, so neither piece is lost.
     */
    public static void restoreArmor(Player player, ItemStack[] saved) {
        // Read once before any change, so each slot compares the saved piece with what the player
        // wore at the moment of the call.
        ItemStack[] worn = player.getInventory().getArmorContents();
        for (int i = 0; i < saved.length; i++) {
            if (saved[i] == null) {
                // An empty saved slot takes the currently worn piece, so armor put on meanwhile
                // stays on when nothing was saved there.
                saved[i] = worn[i];
            } else if (worn[i] != null) {
                // addItem returns the stacks that did not fit; each of them is dropped at the
                // player's location.
                player.getInventory().addItem(worn[i]).values()
                        .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            }
        }
        // Writes the merged saved array, which now holds both the saved and the kept pieces, back
        // as the armor contents.
        player.getInventory().setArmorContents(saved);
    }

    private static void removeOurModifiers(Player player) {

        AttributeInstance armorAttr = player.getAttribute(Attribute.ARMOR);
        if (armorAttr != null) {
            // The modifiers are iterated from an array snapshot, so removing one does not alter
            // the collection being looped over.
            for (AttributeModifier mod : armorAttr.getModifiers().toArray(new AttributeModifier[0])) {
                if (ARMOR_KEY.equals(mod.getKey())) {
                    armorAttr.removeModifier(mod);
                }
            }
        }

        AttributeInstance toughAttr = player.getAttribute(Attribute.ARMOR_TOUGHNESS);
        if (toughAttr != null) {
            for (AttributeModifier mod : toughAttr.getModifiers().toArray(new AttributeModifier[0])) {
                if (TOUGH_KEY.equals(mod.getKey())) {
                    toughAttr.removeModifier(mod);
                }
            }
        }
    }
}

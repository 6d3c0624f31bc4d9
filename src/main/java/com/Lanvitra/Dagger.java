/*
 * Gives special powers to a player who holds an item that is a MUSIC_DISC_MALL tagged with
 * DAGGER_KEY. Sneaking with the dagger in either hand saves and clears the player's armor and
 * makes them invisible. Letting go of sneak, or quitting, puts the armor back and removes the
 * invisibility. Sprinting with the dagger in the main hand gives speed and jump boost, which end
 * when the sprint stops or the main hand no longer holds the dagger. Dagger hits give debuffs, and
 * fall damage is cancelled. All per-player state is kept in this instance's UUID sets and map.
 */
package com.Lanvitra;

import com.Lanvitra.spells.ZeisDerMephidantes.MephiDisappear;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Dagger implements Listener {

    private final JavaPlugin plugin;
    public Dagger(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    /**
     * UUIDs that began sneaking with the dagger. It is one of three markers that tell the release
     * and quit handlers there is something to undo.
     */
    private final Set<UUID> sneakingPlayers = new HashSet<>();
    /**
     * UUIDs that got speed and jump boost here. The slot, swap, drop and click handlers do nothing
     * for players outside this set.
     */
    private final Set<UUID> sprintingPlayers = new HashSet<>();

    /**
     * Only the presence of a STRING entry under this key is checked, never its value.
     */
    public static final NamespacedKey DAGGER_KEY =
            new NamespacedKey("wands", "theros_dagger");

    // Vaste laatste-stap onzichtbaar + geen armor
    private final Map<UUID, ItemStack[]> savedArmor = new HashMap<>();
    /**
     * Holds only the players whose invisibility this class added, so a release never strips
     * invisibility the player already had before sneaking.
     */
    private final Set<UUID> invisAppliedByDagger = new HashSet<>();

    // Attribute modifier keys van de Mephi-invisibility
    private static final NamespacedKey MEPHI_ARMOR_KEY = new NamespacedKey("wands", "invis_armor");
    /**
     * isMephiDisappearActive finds that spell's modifiers only through these two keys, so they
     * must match the keys the spell uses.
     */
    private static final NamespacedKey MEPHI_TOUGH_KEY = new NamespacedKey("wands", "invis_tough");

    /**
     * Both the material and the key are required: a tagged item of another material, or an
     * untagged disc, returns false.
     */
    private boolean isTherosDagger(ItemStack item) {
        if (item == null || item.getType() != Material.MUSIC_DISC_MALL) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().has(DAGGER_KEY, PersistentDataType.STRING);
    }

    // True als Mephi-invisibility (attribute modifiers) nog actief zijn
    private boolean isMephiDisappearActive(Player player) {
        // Returns true as soon as either attribute has a modifier with the matching key. A missing
        // attribute counts as having no modifier.
        AttributeInstance armorAttr = player.getAttribute(Attribute.ARMOR);
        if (armorAttr != null) {
            for (AttributeModifier mod : armorAttr.getModifiers()) {
                if (MEPHI_ARMOR_KEY.equals(mod.getKey())) return true;
            }
        }
        AttributeInstance toughAttr = player.getAttribute(Attribute.ARMOR_TOUGHNESS);
        if (toughAttr != null) {
            for (AttributeModifier mod : toughAttr.getModifiers()) {
                if (MEPHI_TOUGH_KEY.equals(mod.getKey())) return true;
            }
        }

        return false;
    }

    /**
     * Removes SPEED and JUMP_BOOST whatever added them, not only the effects given in
     * onSprintToggle.
     */
    private void clearSprintBuffs(Player player) {
        sprintingPlayers.remove(player.getUniqueId());
        player.removePotionEffect(PotionEffectType.SPEED);
        player.removePotionEffect(PotionEffectType.JUMP_BOOST);
    }

    // ---------- Stealth (dagger) ----------
    @EventHandler
    public void onSneakToggle(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        if (event.isSneaking()) {
            ItemStack main = player.getInventory().getItemInMainHand();
            ItemStack off = player.getInventory().getItemInOffHand();

            // Stealth accepts the dagger in either hand, unlike sprint, which checks the main hand
            // only.
            if (isTherosDagger(main) || isTherosDagger(off)) {
                sneakingPlayers.add(id);

                // Only the first snapshot is kept, so a repeat sneak with an entry still present
                // cannot save the emptied slots over the real armor.
                if (!savedArmor.containsKey(id)) {
                    savedArmor.put(id, player.getInventory().getArmorContents().clone());
                }
                // Four null entries clear all four armor slots.
                player.getInventory().setArmorContents(new ItemStack[4]);

                // Invisibility is added only when absent, so an existing effect is neither
                // replaced nor marked as added here. The effect lasts 999999 ticks, about 13.9
                // hours at 20 ticks per second, with no ambient flag and no particles.
                if (!player.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
                    player.addPotionEffect(new PotionEffect(
                            PotionEffectType.INVISIBILITY, 999999, 4, false, false));
                    invisAppliedByDagger.add(id);
                }
            }
        } else {
            // Any one of the three markers means this class changed the player. The remove also
            // clears the sneaking marker, and the other two checks only read.
            boolean touchedByUs = sneakingPlayers.remove(id)
                    || savedArmor.containsKey(id)
                    || invisAppliedByDagger.contains(id);

            if (!touchedByUs) return;

            // Armor put on while sneaking moves to the inventory instead of being overwritten.
            ItemStack[] armor = savedArmor.remove(id);
            if (armor != null) MephiDisappear.restoreArmor(player, armor);

            // The remove returns true only if this class added the invisibility. Even then, it
            // stays while the Mephi attribute modifiers are still present.
            if (invisAppliedByDagger.remove(id)) {
                // Alleen verwijderen als Mephi-invis niet actief is
                if (!isMephiDisappearActive(player)) {
                    player.removePotionEffect(PotionEffectType.INVISIBILITY);
                }
            }
        }
    }

    // ---------- Sprint (dagger) ----------
    @EventHandler
    public void onSprintToggle(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();

        // Amplifier 10 gives Speed XI and amplifier 4 gives Jump Boost V, both for 999999 ticks
        // with no particles.
        if (event.isSprinting()) {
            if (!isTherosDagger(player.getInventory().getItemInMainHand())) return;

            sprintingPlayers.add(player.getUniqueId());
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 999999, 10, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 999999, 4, false, false));
        } else {
            // Players never added to the set keep any speed or jump effects they have from
            // elsewhere.
            if (sprintingPlayers.contains(player.getUniqueId())) {
                clearSprintBuffs(player);
            }
        }
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (!sprintingPlayers.contains(player.getUniqueId())) return;

        // The held slot has not changed yet when this event fires, so the incoming item is read
        // through getNewSlot.
        ItemStack newItem = player.getInventory().getItem(event.getNewSlot());
        if (!isTherosDagger(newItem)) {
            clearSprintBuffs(player);
        }
    }

    @EventHandler
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!sprintingPlayers.contains(player.getUniqueId())) return;

        // This is the item that will be in the main hand after the swap.
        ItemStack willBeMain = event.getMainHandItem();
        if (!isTherosDagger(willBeMain)) {
            clearSprintBuffs(player);
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!sprintingPlayers.contains(player.getUniqueId())) return;

        // Deferred one tick so the check sees the inventory after the drop has been applied.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!isTherosDagger(player.getInventory().getItemInMainHand())) {
                clearSprintBuffs(player);
            }
        });
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!sprintingPlayers.contains(player.getUniqueId())) return;

        // Deferred one tick, for the same reason as in onDrop, since the click has not changed the
        // inventory yet.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!isTherosDagger(player.getInventory().getItemInMainHand())) {
                clearSprintBuffs(player);
            }
        });
    }

    // ---------- Hit effects (dagger) ----------
    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Only direct player damage counts, and the dagger must be in the main hand. Each effect
        // lasts 100 ticks, about 5 seconds, at levels II, XI and VI.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        if (!isTherosDagger(player.getInventory().getItemInMainHand())) return;

        target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 1));
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 10));
        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 5));
    }
    @EventHandler
    public void onFallDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only FALL damage is cancelled, with the dagger in either hand.
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;

        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();

        if (isTherosDagger(main) || isTherosDagger(off)) {
            event.setCancelled(true); // volledige fall-damage immunity
        }
    }


    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Sprint buffs are cleared first, whatever the sneak state.
        if (sprintingPlayers.remove(id)) {
            player.removePotionEffect(PotionEffectType.SPEED);
            player.removePotionEffect(PotionEffectType.JUMP_BOOST);
        }

        // The same undo as on sneak release, so a player who quits mid-sneak gets their saved
        // armor back before the map entry is dropped.
        boolean touchedByUs = sneakingPlayers.remove(id)
                || savedArmor.containsKey(id)
                || invisAppliedByDagger.contains(id);

        if (!touchedByUs) return;

        ItemStack[] armor = savedArmor.remove(id);
        if (armor != null) MephiDisappear.restoreArmor(player, armor);

        if (invisAppliedByDagger.remove(id)) {
            if (!isMephiDisappearActive(player)) {
                player.removePotionEffect(PotionEffectType.INVISIBILITY);
            }
        }
    }
}

/*
 * Handles players' use of wand items, meaning any item carrying a string under
 * Wands.WAND_TYPE_KEY. The wand type picks a spell list from the map given to the constructor.
 * Right click cycles the selected index, which is stored on the item under Wands.ACTIVE_SPELL_KEY,
 * and left click casts the selected spell. Continuous spells in ContinuousSpellManager are stopped
 * on a held-slot change, hand swap, held-slot inventory change, death, or when a drop leaves no
 * wand in the main hand. Damage from fireworks tagged with one of the spell constants is
 * cancelled, and quitting clears per-player state in several spell classes.
 */
package com.Lanvitra;

import com.Lanvitra.spells.Bloedmagie.BloodBlock;
import com.Lanvitra.spells.ContinuousSpellManager;
import com.Lanvitra.spells.EmpireWand.Capture;
import com.Lanvitra.spells.EmpireWand.EnderEgg;
import com.Lanvitra.spells.Spell;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiGod;
import com.Lanvitra.spells.ZeisDerMephidantes.MephiMine;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class WandListener implements Listener {

    /**
     * Maps a wand type to its ordered spell list. The index stored on an item is a position in
     * this list, so reordering a list changes which spell an existing wand has selected.
     */
    private final Map<String, List<Spell>> wandSpells;
    /**
     * Each of these eighteen values is listed in onEntityDamageByEntity. A new firework tag must
     * be added both here and to that list to have its damage cancelled.
     */
    public static final String POISON_WAVE = "poison_wave";
    public static final String SPARK = "spark";
    public static final String LITTLE_SPARK = "little_spark";
    public static final String LIGHTNINGSTORM = "lightningstorm";
    public static final String LIGHTNING_ARROW = "lightning_arrow";
    public static final String LAUNCH = "launch";
    public static final String EXPLOSIVE = "explosive";
    public static final String EXPLODE = "explode";
    public static final String BLOODSPARK = "bloodspark";
    public static final String BLOODWAVE = "bloodwave";
    public static final String CONFUSE = "confuse";
    public static final String BLOODBLOCK = "bloodblock";
    public static final String COMET = "comet";
    public static final String CAPTURE = "capture";
    public static final String ENDEREGG = "enderegg";
    public static final String WORTELCONFUSE = "wortel_confuse";
    public static final String MEPHITELEPORT = "mephi_teleport";
    public static final String RAFGRAIN = "rafg_rain";

    public WandListener(Map<String, List<Spell>> wandSpells) {
        this.wandSpells = wandSpells;
    }

    /**
     * Any non-air material with the key counts here. onPlayerUse then narrows this to five
     * materials.
     */
    private boolean isWand(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().has(Wands.WAND_TYPE_KEY, PersistentDataType.STRING);
    }

    private boolean isHoldingWandInMainHand(Player player) {
        return isWand(player.getInventory().getItemInMainHand());
    }

    /**
     * Stops spells only when the main hand holds no wand and the player has active spells.
     */
    private void enforceMainHandRequirement(Player player) {
        if (!isHoldingWandInMainHand(player) && ContinuousSpellManager.hasActiveSpells(player)) {
            ContinuousSpellManager.stopAllActiveSpells(player);
        }
    }

    /**
     * The plugin is looked up by the name Wands. If it is not found, the task runs at once instead
     * of on the next tick.
     */
    private void runNextTick(Runnable r) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Wands");
        if (plugin == null) {
            r.run();
            return;
        }
        Bukkit.getScheduler().runTask(plugin, r);
    }

    @EventHandler
    public void onPlayerUse(PlayerInteractEvent event) {
        // Only main-hand events are handled, so the off-hand copy of an interaction cannot cycle
        // or cast a second time.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();

        if (!isHoldingWandInMainHand(player)) {
            enforceMainHandRequirement(player);
            return;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || !item.hasItemMeta()) return;

        Material mat = item.getType();
        // A tagged item of any other material passes isWand but is ignored here.
        if (mat != Material.BLAZE_ROD && mat != Material.NETHER_WART && mat != Material.IRON_HOE && mat != Material.GOLDEN_CARROT && mat != Material.STICK) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        String wandType = meta.getPersistentDataContainer().get(Wands.WAND_TYPE_KEY, PersistentDataType.STRING);
        if (wandType == null) return;

        List<Spell> spells = wandSpells.get(wandType);
        if (spells == null || spells.isEmpty()) return;

        // The index defaults to 0 when the item has no stored selection.
        int current = meta.getPersistentDataContainer()
                .getOrDefault(Wands.ACTIVE_SPELL_KEY, PersistentDataType.INTEGER, 0);

        Action action = event.getAction();

        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            // Active continuous spells stop before the selection changes.
            if (ContinuousSpellManager.hasActiveSpells(player)) {
                ContinuousSpellManager.stopAllActiveSpells(player);
            }

            int newIndex = current;
            if (player.isSneaking()) {
                // With 3 spells and current 0, sneaking gives (0 - 1 + 3) % 3 = 2, and not
                // sneaking gives 1. With a single spell both give 0, so the meta is not rewritten
                // but the message is still sent.
                newIndex = (current - 1 + spells.size()) % spells.size();
            } else {
                newIndex = (current + 1) % spells.size();
            }

            if (newIndex != current) {
                meta.getPersistentDataContainer().set(Wands.ACTIVE_SPELL_KEY, PersistentDataType.INTEGER, newIndex);
                // The new index is saved to the item only through setItemMeta, because getItemMeta
                // returns a copy.
                item.setItemMeta(meta);
                current = newIndex;
            }

            Component msg = Component.text("")
                    .append(Component.text("[", NamedTextColor.GOLD))
                    .append(Component.text("X", NamedTextColor.WHITE))
                    .append(Component.text("] Geselecteerd: ", NamedTextColor.GOLD))
                    .append(Component.text(spells.get(current).getName(), NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false));

            player.sendMessage(msg);
            // Cancelling stops the right click from also using the item or the block.
            event.setCancelled(true);

        } else if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            // Left click casts the current selection without first stopping continuous spells.
            spells.get(current).cast(player);
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Firework firework)) return;

        NamespacedKey key = new NamespacedKey(
                Bukkit.getPluginManager().getPlugin("Wands"), "spell_firework");

        // Tagged fireworks whose value is not in the list still deal damage.
        if (firework.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
            String spellType = firework.getPersistentDataContainer().get(key, PersistentDataType.STRING);
            if (List.of(
                    POISON_WAVE, SPARK, LITTLE_SPARK, LIGHTNINGSTORM, LIGHTNING_ARROW,
                    LAUNCH, EXPLOSIVE, EXPLODE, BLOODSPARK, BLOODWAVE, CONFUSE,
                    BLOODBLOCK, COMET, CAPTURE, ENDEREGG, MEPHITELEPORT, WORTELCONFUSE, RAFGRAIN
            ).contains(spellType)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quitting clears the player from the EnderEgg, Capture, BloodBlock, MephiMine, MephiGod
        // and ContinuousSpellManager state.
        EnderEgg.cleanupPlayer(event.getPlayer());
        Capture.cleanupPlayer(event.getPlayer());
        BloodBlock.cleanupPlayer(event.getPlayer());
        MephiMine.cleanupPlayer(event.getPlayer());
        MephiGod.cleanupPlayer(event.getPlayer());
        ContinuousSpellManager.cleanupPlayer(event.getPlayer());
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        // Any hotbar slot change stops continuous spells, even when the new slot also holds a
        // wand.
        if (ContinuousSpellManager.hasActiveSpells(player)) {
            ContinuousSpellManager.stopAllActiveSpells(player);
        }
    }

    @EventHandler
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (ContinuousSpellManager.hasActiveSpells(player)) {
            // Stopping waits a tick, until after the swap is applied.
            runNextTick(() -> ContinuousSpellManager.stopAllActiveSpells(player));
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        // Checked on the next tick, so spells stop only if the main hand holds no wand after the
        // drop.
        runNextTick(() -> enforceMainHandRequirement(player));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Two cases touch the held slot: a direct click on that index in the player's own
        // inventory, or a number-key click whose hotbar button equals the held index.
        int held = player.getInventory().getHeldItemSlot();
        boolean affectsHeldSlot = false;

        if (event.getClickedInventory() == player.getInventory() && event.getSlot() == held) {
            affectsHeldSlot = true;
        }

        if (event.getClick() == ClickType.NUMBER_KEY && event.getHotbarButton() == held) {
            affectsHeldSlot = true;
        }

        if (affectsHeldSlot && ContinuousSpellManager.hasActiveSpells(player)) {
            runNextTick(() -> ContinuousSpellManager.stopAllActiveSpells(player));
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        int held = player.getInventory().getHeldItemSlot();
        // Only a raw slot that is the held slot of the player's own inventory counts, on any screen;
        // the event's inventory is the screen's top one.
        boolean coversHeld = event.getRawSlots().stream().anyMatch(raw ->
                event.getView().getInventory(raw) == player.getInventory() && event.getView().convertSlot(raw) == held);

        if (coversHeld && ContinuousSpellManager.hasActiveSpells(player)) {
            runNextTick(() -> ContinuousSpellManager.stopAllActiveSpells(player));
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Death stops all continuous spells at once, without waiting a tick.
        if (ContinuousSpellManager.hasActiveSpells(player)) {
            ContinuousSpellManager.stopAllActiveSpells(player);
        }
    }
}

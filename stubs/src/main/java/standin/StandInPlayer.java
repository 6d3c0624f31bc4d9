// Stand-in for the Paper server: a player, and the actions a client sends for one: clicks, sneaking,
// sprinting, hotbar, hands, drops, inventory clicks and drags, hitting and using entities.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInPlayer extends StandInLiving implements Player {
    private static final int REACH = 5;

    private final String name;
    private final UUID uuid;
    private final StandInInventory inventory = new StandInInventory();
    /** The 2×2 crafting grid and its result, in the first five slots. */
    private final StandInInventory craftingGrid = new StandInInventory();
    /**
     * The player's own screen, numbered as on Paper: the crafting grid on top (raw slots 0-4), then
     * armour from the helmet (5-8), the rest of the inventory (9-35), the hotbar (36-44) and the off
     * hand (45).
     */
    private final InventoryView ownScreen = new InventoryView() {
        @Override
        public Inventory getTopInventory() {
            return craftingGrid;
        }

        @Override
        public Inventory getInventory(int rawSlot) {
            return rawSlot < 5 ? craftingGrid : inventory;
        }

        @Override
        public int convertSlot(int rawSlot) {
            return rawSlot < 5 ? rawSlot : rawSlot < 9 ? 44 - rawSlot : rawSlot < 36 ? rawSlot
                    : rawSlot < 45 ? rawSlot - 36 : StandInInventory.OFF_HAND;
        }
    };
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private ItemStack cursor;
    private boolean op;
    private boolean online = true;
    private boolean sneaking;
    private boolean sprinting;
    private boolean allowFlight;
    private boolean flying;

    StandInPlayer(StandInServer server, StandInWorld world, String name) {
        super(world, EntityType.PLAYER, world.getSpawnLocation(), 0.6, 1.8, 20, 0.1);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(1);
        onGround = true;
    }

    @Override
    public String toString() {
        return name;
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    // ---------- what the client does ----------

    /**
     * A right click: at the block in reach, else in the air (which an empty hand does not send).
     * The main hand goes first; the off hand follows unless that was cancelled or placed a block.
     */
    public void rightClick() {
        Block block = getTargetBlockExact(REACH);
        Action action = block != null ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR;
        ItemStack main = inventory.getItemInMainHand();
        if (block != null || !main.isEmpty()) {
            PlayerInteractEvent event = new PlayerInteractEvent(this, action, main.isEmpty() ? null : main,
                    EquipmentSlot.HAND);
            call(event);
            if (event.isCancelled()) return;
            if (block != null && main.getType().isBlock() && main.getType().isSolid()) {
                Block above = block.getRelative(0, 1, 0);
                if (above.getType().isAir()) {
                    above.setType(main.getType());
                    main.setAmount(main.getAmount() - 1);
                    return;
                }
            }
        }
        ItemStack off = inventory.getItemInOffHand();
        if (block != null || !off.isEmpty()) {
            call(new PlayerInteractEvent(this, action, off.isEmpty() ? null : off, EquipmentSlot.OFF_HAND));
        }
    }

    /** A left click: at the block in reach, else in the air. */
    public void leftClick() {
        Block block = getTargetBlockExact(REACH);
        ItemStack main = inventory.getItemInMainHand();
        call(new PlayerInteractEvent(this, block != null ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR,
                main.isEmpty() ? null : main, EquipmentSlot.HAND));
    }

    /** Sneaking; pressing it while riding gets the player off, unless a handler cancels it. */
    public void sneak(boolean on) {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(this, on);
        call(event);
        if (event.isCancelled()) return;
        sneaking = on;
        if (on) leaveVehicle();
    }

    public void sprint(boolean on) {
        PlayerToggleSprintEvent event = new PlayerToggleSprintEvent(this, on);
        call(event);
        if (!event.isCancelled()) sprinting = on;
    }

    public void selectSlot(int slot) {
        if (slot == inventory.getHeldItemSlot()) return;
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(this, slot);
        call(event);
        if (!event.isCancelled()) inventory.setHeldItemSlot(slot);
    }

    public void swapHands() {
        ItemStack main = inventory.getItem(inventory.getHeldItemSlot());
        ItemStack off = inventory.getItem(StandInInventory.OFF_HAND);
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(this, inventory.getItemInOffHand());
        call(event);
        if (event.isCancelled()) return;
        inventory.setItemInMainHand(off);
        inventory.setItemInOffHand(main);
    }

    /** Throws the held stack ahead; a cancelled drop puts it back. */
    public void dropHeld() {
        int slot = inventory.getHeldItemSlot();
        ItemStack held = inventory.getItem(slot);
        if (held == null) return;
        inventory.setItem(slot, null);
        Location from = getEyeLocation().subtract(0, 0.3, 0);
        Item drop = world.dropItem(from, held);
        drop.setPickupDelay(40);
        ((StandInEntity) drop).velocity = from.getDirection().multiply(0.3);
        PlayerDropItemEvent event = new PlayerDropItemEvent(this);
        call(event);
        if (event.isCancelled()) {
            drop.remove();
            inventory.setItem(slot, held);
        }
    }

    /**
     * A click on a slot of the player's own inventory: a number key swaps the slot with that hotbar
     * slot, another click swaps the slot with the cursor.
     */
    public void clickSlot(int slot, ClickType click, int hotbarButton) {
        InventoryClickEvent event = new InventoryClickEvent(this, inventory, slot, click,
                click == ClickType.NUMBER_KEY ? hotbarButton : -1);
        call(event);
        if (event.isCancelled()) return;
        ItemStack there = inventory.getItem(slot);
        if (click == ClickType.NUMBER_KEY) {
            inventory.setItem(slot, inventory.getItem(hotbarButton));
            inventory.setItem(hotbarButton, there);
        } else {
            inventory.setItem(slot, cursor);
            cursor = there;
        }
    }

    /**
     * Drags the cursor stack over slots of the inventory, on the player's own screen; it lands in the
     * first of them that is empty.
     */
    public void drag(Set<Integer> slots) {
        Set<Integer> rawSlots = new HashSet<>();
        for (int raw = 5; raw <= 45; raw++) {
            if (slots.contains(ownScreen.convertSlot(raw))) rawSlots.add(raw);
        }
        InventoryDragEvent event = new InventoryDragEvent(this, ownScreen, rawSlots);
        call(event);
        if (event.isCancelled() || cursor == null) return;
        for (int slot : slots) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, cursor);
                cursor = null;
                return;
            }
        }
    }

    public ItemStack getCursor() {
        return cursor;
    }

    /** Hits the entity with the player's attack damage. */
    public void attack(Entity target) {
        if (target instanceof StandInLiving living) {
            living.hurt(getAttribute(Attribute.ATTACK_DAMAGE).getValue(), this, DamageCause.ENTITY_ATTACK);
        }
    }

    /** Right-clicks the entity; a click on an ender dragon lands on one of its parts, as in the game. */
    public void interact(Entity target) {
        Entity clicked = target instanceof StandInMob.Dragon dragon ? dragon.head : target;
        call(new PlayerInteractEntityEvent(this, clicked, EquipmentSlot.HAND));
    }

    public void look(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /** Turns the player's eyes to the point. */
    public void lookAt(Location point) {
        location.setDirection(point.toVector().subtract(getEyeLocation().toVector()));
    }

    public void quit() {
        online = false;
        server.quit(this);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Gives or takes a permission, as a permissions plug-in would. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    /** The messages the player got, as plain text. */
    public List<String> getMessages() {
        return messages;
    }

    // ---------- death ----------

    @Override
    protected EntityDeathEvent deathEvent() {
        return new PlayerDeathEvent(this, new ArrayList<>(), 0);
    }

    /** The player comes back at the spawn at once, keeping the inventory. */
    @Override
    protected void afterDeath() {
        clearPotionEffects();
        velocity = new org.bukkit.util.Vector();
        dead = false;
        health = getMaxHealth();
        teleport(world.getSpawnLocation());
        server.print(name + " respawned");
    }

    /** A player who may fly takes no fall damage. */
    @Override
    protected boolean takesFallDamage() {
        return !allowFlight;
    }

    @Override
    protected void move() {
        if (flying) {
            velocity.setY(0);
            location.add(velocity);
            return;
        }
        super.move();
    }

    // ---------- the API ----------

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getEyeHeight() {
        return sneaking ? 1.27 : 1.62;
    }

    @Override
    public StandInInventory getInventory() {
        return inventory;
    }

    @Override
    public StandInInventory getEquipment() {
        return inventory;
    }

    @Override
    public void sendMessage(String message) {
        receive(StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        receive(StandInServer.plain(message));
    }

    private void receive(String text) {
        messages.add(text);
        server.print("[" + name + "] " + text);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, op);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean flying) {
        if (flying && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        this.flying = flying;
    }
}

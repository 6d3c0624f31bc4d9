/*
 * Handles pet dragons in four ways: mounting, shooting fireballs while riding, and death cleanup.
 * Right clicks and melee hits on a pet dragon both lead to mount, when the config enables that way
 * of mounting. Mount requires the ride permission and that the player is the dragon's owner. A
 * rider's left clicks launch dragon fireballs, limited by a per-player cooldown kept in lastShot.
 */
package com.Lanvitra.dragon.listeners;

import com.Lanvitra.dragon.DragonModule;
import com.Lanvitra.dragon.config.DragonConfigManager;
import com.Lanvitra.dragon.config.DragonMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.ComplexEntityPart;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Riding, shooting and dying for pet dragons; other dragons are left alone.
 */
public class DragonListener implements Listener {

    /**
     * Checked in mount before ownership, so a player without it gets the permission message even
     * on their own dragon.
     */
    public static final String RIDE_PERMISSION = "wands.dragon.ride";

    private final DragonModule dragonModule;
    /** The tick each rider last shot at. */
    private final Map<UUID, Integer> lastShot = new HashMap<>();

    public DragonListener(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
    }

    @EventHandler
    public void onRightClick(PlayerInteractEntityEvent event) {
        // Ignores the off-hand copy of the event, so one click tries to mount only once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        // A click on a dragon lands on one of its parts.
        Entity clicked = event.getRightClicked() instanceof ComplexEntityPart part ? part.getParent() : event.getRightClicked();
        // isPetDragon is true only for an EnderDragon carrying an owner, so the cast below cannot
        // fail.
        if (!dragonModule.getFactory().isPetDragon(clicked)) return;
        if (!dragonModule.getConfigManager().isRightClickRide()) return;
        // Cancelled only when the click is used to mount; clicks on other entities go through
        // untouched.
        event.setCancelled(true);
        mount(event.getPlayer(), (EnderDragon) clicked);
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!dragonModule.getFactory().isPetDragon(event.getEntity())) return;
        // With left-click riding off, the hit goes through and damages the dragon as usual.
        if (!dragonModule.getConfigManager().isLeftClickRide()) return;
        // Hitting the dragon to ride it does it no harm.
        event.setCancelled(true);
        mount(player, (EnderDragon) event.getEntity());
    }

    private void mount(Player player, EnderDragon dragon) {
        DragonConfigManager config = dragonModule.getConfigManager();
        if (!player.hasPermission(RIDE_PERMISSION)) {
            config.sendMessage(player, DragonMessage.NO_RIDE_PERMISSION);
            return;
        }
        UUID owner = dragonModule.getFactory().getOwner(dragon);
        if (!player.getUniqueId().equals(owner)) {
            // A player the server has never seen may have no name, so the owner's UUID is shown
            // instead.
            String name = Bukkit.getOfflinePlayer(owner).getName();
            config.sendMessage(player, DragonMessage.NO_JOYRIDE, Map.of("owner", name != null ? name : owner.toString()));
            return;
        }
        // Owner and permission checks have both passed by this point.
        dragon.addPassenger(player);
    }

    @EventHandler
    public void onShoot(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.LEFT_CLICK_AIR && event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        Entity vehicle = player.getVehicle();
        // Only a player who is riding a pet dragon shoots; every other left click is left alone.
        if (vehicle == null || !dragonModule.getFactory().isPetDragon(vehicle)) return;

        int now = Bukkit.getCurrentTick();
        Integer last = lastShot.get(player.getUniqueId());
        // The cooldown is configured in seconds and multiplied by 20 ticks. With 3 seconds and a
        // shot at tick 100, clicks before tick 160 are ignored.
        if (last != null && now - last < dragonModule.getConfigManager().getShootCooldown() * 20) return;
        // The time is recorded only when a shot actually fires, so clicks during the cooldown do
        // not extend it.
        lastShot.put(player.getUniqueId(), now);
        player.launchProjectile(DragonFireball.class);
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        // Deaths of non-pet dragons keep their normal behaviour.
        if (!dragonModule.getFactory().isPetDragon(event.getEntity())) return;
        // Without the death animation the dragon is gone at once instead of lying there.
        if (!dragonModule.getConfigManager().isDeathAnimation()) event.getEntity().remove();
    }
}

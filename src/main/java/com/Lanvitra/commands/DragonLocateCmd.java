/*
 * Lists the dragons the module's factory links to the player running the command, giving the world
 * name and block coordinates of each one. An empty set gets a single red reply instead of the
 * list.
 */
package com.Lanvitra.commands;

import com.Lanvitra.dragon.DragonModule;

import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;

public class DragonLocateCmd extends DragonSubCommand {

    private final DragonModule dragonModule;

    public DragonLocateCmd(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
    }

    @Override
    public String getName() {
        return "locate";
    }

    @Override
    public String getDescription() {
        return "Vind je draken";
    }

    @Override
    public String getPermission() {
        return "wands.dragon.locate";
    }

    @Override
    public boolean isPlayerOnly() {
        return true;
    }

    @Override
    public boolean perform(CommandSender sender, String[] args) {
        // The cast assumes the sender is a player, which this command declares by returning true
        // from isPlayerOnly.
        Player player = (Player) sender;
        Set<EnderDragon> dragons = dragonModule.getFactory()
                .getDragons(player);
        if (dragons.isEmpty()) {
            sender.sendMessage("§cGeen draken gevonden!");
            return true;
        }
        sender.sendMessage("§ajouw draken:");
        // Block coordinates are floored, so a dragon at x 12.7 prints 12 and one at -0.5 prints
        // -1.
        dragons.forEach(d -> sender.sendMessage("§7- World: §e" + d.getWorld().getName() + " §7at §e" +
                d.getLocation().getBlockX() + ", " + d.getLocation().getBlockY() + ", " + d.getLocation().getBlockZ()));
        return true;
    }
}

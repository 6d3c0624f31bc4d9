/*
 * Gives a dragon egg item to a named online player, or to the sender when no name is given. The
 * item comes from the module's custom items, and the confirmation is sent through its config
 * manager. Tab completion offers online player names for the first argument only.
 */
package com.Lanvitra.commands;

import com.Lanvitra.dragon.DragonModule;
import com.Lanvitra.dragon.config.DragonMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DragonEggCmd extends DragonSubCommand {

    private final DragonModule dragonModule;

    public DragonEggCmd(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
    }

    @Override
    public String getName() {
        return "egg";
    }

    @Override
    public String getDescription() {
        return "Geeft een draken ei";
    }

    @Override
    public String getPermission() {
        return "wands.dragon.egg";
    }

    @Override
    public boolean isPlayerOnly() {
        return false;
    }

    @Override
    public boolean perform(CommandSender sender, String[] args) {
        // With no argument, a console sender has no fallback, so target becomes null and it gets
        // the same "not found" reply as an unknown name does.
        Player target = args.length > 0 ? Bukkit.getPlayer(args[0])
                : (sender instanceof Player ? (Player) sender : null);
        if (target == null) {
            sender.sendMessage("§cSpeler niet gevonden!");
            return true;
        }
        target.getInventory().addItem(dragonModule.getCustomItems().getDragonEgg());
        // The confirmation goes to the sender, who may not be the player who received the egg.
        dragonModule.getConfigManager().sendMessage(sender, DragonMessage.DRAGON_EGG_GIVEN, null);
        return true;
    }

    @Override
    public List<String> tabComplete(String[] args) {
        // Nothing is suggested after the first argument.
        return args.length == 1 ? Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList())
                : List.of();
    }
}

/*
 * Creates a pet ender dragon through the module's factory, passing the target's world and UUID,
 * and then spawns it at the target's position. The target is the named online player, or the
 * sender when no name is given. A console sender has to name a player, and first-argument tab
 * completion lists the online names.
 */
package com.Lanvitra.commands;

import com.Lanvitra.dragon.DragonModule;
import com.Lanvitra.dragon.config.DragonMessage;
import com.Lanvitra.dragon.enderdragonNMS.PetEnderDragon;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DragonSpawnCmd extends DragonSubCommand {

    private final DragonModule dragonModule;

    public DragonSpawnCmd(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
    }

    @Override
    public String getName() {
        return "spawn";
    }

    @Override
    public String getDescription() {
        return "Spawn a dragon";
    }

    @Override
    public String getPermission() {
        return "wands.dragon.spawn";
    }

    @Override
    public boolean isPlayerOnly() {
        return false;
    }

    @Override
    public boolean perform(CommandSender sender, String[] args) {
        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayer(args[0]);
            // An unknown name stops the command before anything is created.
            if (target == null) {
                sender.sendMessage("§cSpeler niet gevonden!");
                return true;
            }
        } else {
            // Unlike the egg and remove commands, a console sender without a name gets its own
            // "specify a player" reply.
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cSpecificeer een speler!");
                return true;
            }
            target = (Player) sender;
        }

        // The world and UUID are the target's, not the sender's, so spawning for someone else
        // creates the dragon with that player's UUID.
        PetEnderDragon dragon = dragonModule.getFactory().create(target.getWorld(),
                target.getUniqueId());
        // When create returns null, nothing spawns and no message is sent, yet the command still
        // returns true.
        if (dragon != null) {
            // toVector keeps the exact x, y and z but drops the world, which comes from the create
            // call instead.
            dragon.spawn(target.getLocation().toVector());
            dragonModule.getConfigManager().sendMessage(sender, DragonMessage.DRAGON_SPAWNED, null);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(String[] args) {
        // Only the first argument gets suggestions; every later position gets an empty list.
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}

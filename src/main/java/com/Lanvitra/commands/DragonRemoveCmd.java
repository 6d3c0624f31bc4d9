/*
 * Removes every dragon the module's factory links to a named online player, or to the sender when
 * no name is given. The outcome is reported through the config manager's messages, and the choice
 * of message depends on how many dragons were found. A console sender without a name gets the "not
 * found" reply.
 */
package com.Lanvitra.commands;

import com.Lanvitra.dragon.DragonModule;
import com.Lanvitra.dragon.config.DragonMessage;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;

public class DragonRemoveCmd extends DragonSubCommand {

    private final DragonModule dragonModule;

    public DragonRemoveCmd(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
    }

    @Override
    public String getName() {
        return "remove";
    }

    @Override
    public String getDescription() {
        return "Verwijder je draken";
    }

    @Override
    public String getPermission() {
        return "wands.dragon.remove";
    }

    @Override
    public boolean isPlayerOnly() {
        return false;
    }

    @Override
    public boolean perform(CommandSender sender, String[] args) {
        Player target = args.length > 0 ? Bukkit.getPlayer(args[0])
                : (sender instanceof Player ? (Player) sender : null);
        if (target == null) {
            sender.sendMessage("§cSpeler niet gevonden!");
            return true;
        }

        Set<EnderDragon> dragons = dragonModule.getFactory()
                .getDragons(target);
        // The size is read before removal, so the reply reports how many dragons were found.
        int count = dragons.size();
        if (count == 0) {
            // With zero dragons nothing is removed and only this message is sent.
            dragonModule.getConfigManager().sendMessage(sender, DragonMessage.NO_DRAGONS_FOUND);
            return true;
        }

        // Remove each dragon
        dragons.forEach(d -> d.remove());

        // Send a single success message
        if (count == 1) {
            // Exactly one dragon gets the singular message.
            dragonModule.getConfigManager().sendMessage(sender, DragonMessage.DRAGON_REMOVED_ONE);
        } else {
            // For example, three removed dragons send DRAGON_REMOVED_MANY with "3" supplied under
            // the placeholder name "count".
            dragonModule.getConfigManager().sendMessage(sender, DragonMessage.DRAGON_REMOVED_MANY,
                    ImmutableMap.of("count", String.valueOf(count)));
        }
        return true;
    }
}

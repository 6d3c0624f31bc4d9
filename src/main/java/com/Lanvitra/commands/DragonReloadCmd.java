/*
 * Reloads the dragon settings from the config manager and confirms this to the sender in gold
 * text.
 */
package com.Lanvitra.commands;

import com.Lanvitra.dragon.DragonModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public class DragonReloadCmd extends DragonSubCommand {

    private final DragonModule dragonModule;

    public DragonReloadCmd(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
    }

    @Override
    public String getName() {
        return "reload";
    }

    @Override
    public String getDescription() {
        return "Herlaad de draken instellingen";
    }

    @Override
    public String getPermission() {
        // DragonBaseCommand checks this permission before perform runs.
        return "wands.dragon.reload";
    }

    @Override
    public boolean isPlayerOnly() {
        // The console may reload too, since this is the only check and the reload needs no player.
        return false;
    }

    @Override
    public boolean perform(CommandSender sender, String[] args) {
        // The reload runs before the message is sent, so the confirmation goes out through the
        // manager's freshly loaded state.
        dragonModule.getConfigManager().reload();
        dragonModule.getConfigManager().sendMessage(sender,
                Component.text("Draken instellingen herladen!", NamedTextColor.GOLD));
        return true;
    }
}

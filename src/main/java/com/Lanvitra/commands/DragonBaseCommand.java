/*
 * Routes /dragon to one of five subcommands, chosen by the first argument and looked up in lower
 * case. The constructor builds the subcommands, keys them by name and binds this object as both
 * executor and tab completer. onCommand checks, in order, that the subcommand exists, that the
 * sender has its permission and that it is player-only or not. Only then does it pass the
 * remaining arguments on. Tab completion applies the same permission rule, so a sender is offered
 * only what it may run.
 */
package com.Lanvitra.commands;

import com.Lanvitra.dragon.DragonModule;
import com.Lanvitra.dragon.config.DragonMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /dragon: binds itself as executor and tab completer of the command and hands each call to the
 * subcommand named by the first argument.
 */
public class DragonBaseCommand implements CommandExecutor, TabCompleter {

    private final DragonModule dragonModule;
    /**
     * Keyed by each subcommand's name; the insertion order is the order tab completion lists them
     * in. Lookups lower-case the typed word, so a name with capitals could never be matched.
     */
    private final Map<String, DragonSubCommand> subCommands = new LinkedHashMap<>();

    public DragonBaseCommand(DragonModule dragonModule) {
        this.dragonModule = dragonModule;
        for (DragonSubCommand sub : List.of(new DragonSpawnCmd(dragonModule), new DragonEggCmd(dragonModule),
                new DragonLocateCmd(dragonModule), new DragonRemoveCmd(dragonModule),
                new DragonReloadCmd(dragonModule))) {
            // A second subcommand with the same name would replace the first one under that key.
            subCommands.put(sub.getName(), sub);
        }

        PluginCommand command = dragonModule.getPlugin().getCommand("dragon");
        if (command == null) {
            dragonModule.getPlugin().getLogger().warning("Command 'dragon' niet gevonden in plugin.yml (overslaan).");
            // Without the command in plugin.yml the subcommands are still built but nothing is
            // bound, so /dragon is never routed here.
            return;
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments counts as an unknown subcommand, so both "/dragon" and "/dragon fly" get
        // the usage message.
        DragonSubCommand sub = args.length == 0 ? null : subCommands.get(args[0].toLowerCase(Locale.ROOT));
        if (sub == null) {
            dragonModule.getConfigManager().sendMessage(sender, DragonMessage.COMMAND_USAGE);
            // Returning true stops Bukkit from also sending the plugin.yml usage line; the
            // module's own message has already been sent.
            return true;
        }
        if (!sender.hasPermission(sub.getPermission())) {
            dragonModule.getConfigManager().sendMessage(sender, DragonMessage.NO_PERMISSION_COMMAND);
            return true;
        }
        if (sub.isPlayerOnly() && !(sender instanceof Player)) {
            sender.sendMessage(Component.text("Only players can use this command!", NamedTextColor.RED));
            return true;
        }
        // Drops the subcommand's own name, so "/dragon spawn Friend" reaches spawn's perform as
        // ["Friend"].
        return sub.perform(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // Only the subcommands the sender may use, matching what has been typed so far.
            List<String> names = new ArrayList<>();
            for (DragonSubCommand sub : subCommands.values()) {
                if (sender.hasPermission(sub.getPermission())
                        && sub.getName().startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    names.add(sub.getName());
                }
            }
            return names;
        }
        DragonSubCommand sub = subCommands.get(args[0].toLowerCase(Locale.ROOT));
        // A sender lacking the permission gets no argument completions either, just as it gets no
        // subcommand names.
        if (sub == null || !sender.hasPermission(sub.getPermission())) return List.of();
        return sub.tabComplete(Arrays.copyOfRange(args, 1, args.length));
    }
}

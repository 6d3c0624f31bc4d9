/*
 * Gives the player who runs it one wand or the dagger, chosen by the command label rather than by
 * any argument. Each wand case builds its item with Wands.createWand, passing a wand type that
 * must equal a key of the plugin's spell map. It then adds the item to the inventory and sends a
 * confirmation with a gold bracket prefix. Console senders are refused before the label is
 * examined, and an unmatched label returns false.
 */
package com.Lanvitra.commands;

import com.Lanvitra.Wands;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The class has no fields, so the single instance created in CommandManager can serve all six
 * bound commands.
 */
public class WandsGiveCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before the switch, so even the dagger command run from the console only gets the
        // red refusal.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Component.text("Only players can use this command!", NamedTextColor.RED));
            return true;
        }

        Player player = (Player) sender;

        // The label is the name or alias the player typed, so lower-casing lets /EmpireWand match
        // "empirewand". Short labels such as "ew" only arrive here if they are declared as aliases
        // of a bound command.
        switch (label.toLowerCase()) {
            case "empirewand":
            case "ew": {
                // "empire" is the key under which Wands.onEnable stored this wand's spell list.
                ItemStack wand = Wands.createWand("Empire Wand", "empire", Material.BLAZE_ROD, NamedTextColor.RED);
                player.getInventory().addItem(wand);
                // The root component is empty, so each appended part keeps its own colour instead
                // of inheriting one.
                Component msg = Component.text("")
                        .append(Component.text("[", NamedTextColor.GOLD))
                        .append(Component.text("X", NamedTextColor.WHITE))
                        .append(Component.text("] Je hebt nu de krachtige ", NamedTextColor.GOLD))
                        .append(Component.text("Empire Wand", NamedTextColor.RED));
                player.sendMessage(msg);
                return true;
            }
            case "bloedmagie":
            case "bm": {
                // "bloedmagie" serves as both the display name and the wand type.
                ItemStack wand = Wands.createWand("Bloedmagie", "bloedmagie", Material.NETHER_WART,
                        NamedTextColor.DARK_RED);
                player.getInventory().addItem(wand);
                Component msg = Component.text("")
                        .append(Component.text("[", NamedTextColor.GOLD))
                        .append(Component.text("X", NamedTextColor.WHITE))
                        .append(Component.text("] Je hebt nu de krachtige ", NamedTextColor.GOLD))
                        .append(Component.text("Bloedmagie", NamedTextColor.DARK_RED));
                player.sendMessage(msg);
                return true;
            }
            case "mephi":
            case "hoe": {
                // The display name is "Zeis der Mephidantes", but the stored type is "mephi".
                ItemStack wand = Wands.createWand("Zeis der Mephidantes", "mephi", Material.IRON_HOE,
                        NamedTextColor.GRAY);
                player.getInventory().addItem(wand);
                Component msg = Component.text("")
                        .append(Component.text("[", NamedTextColor.GOLD))
                        .append(Component.text("X", NamedTextColor.WHITE))
                        .append(Component.text("] Je hebt nu de krachtige ", NamedTextColor.GOLD))
                        .append(Component.text("Zeis der Mephidantes", NamedTextColor.GRAY));
                player.sendMessage(msg);
                return true;
            }
            case "wortelwand":
            case "ww": {
                // The command is "wortelwand", but the type stored on the item is "wortel", the
                // key used in Wands.
                ItemStack wand = Wands.createWand("Wortel Wand", "wortel", Material.GOLDEN_CARROT, NamedTextColor.GOLD);
                player.getInventory().addItem(wand);
                Component msg = Component.text("")
                        .append(Component.text("[", NamedTextColor.GOLD))
                        .append(Component.text("X", NamedTextColor.WHITE))
                        .append(Component.text("] Je hebt nu de krachtige ", NamedTextColor.GOLD))
                        .append(Component.text("Wortel Wand", NamedTextColor.GOLD));
                player.sendMessage(msg);
                return true;
            }
            case "rafg":
            case "rw": {
                // The display name reads "Ragftagar", while the type is "rafg".
                ItemStack wand = Wands.createWand("Ragftagar Wand", "rafg", Material.STICK, NamedTextColor.DARK_GRAY);
                player.getInventory().addItem(wand);
                Component msg = Component.text("")
                        .append(Component.text("[", NamedTextColor.GOLD))
                        .append(Component.text("X", NamedTextColor.WHITE))
                        .append(Component.text("] Je hebt nu de krachtige ", NamedTextColor.GOLD))
                        .append(Component.text("Ragftagar Wand", NamedTextColor.DARK_GRAY));
                player.sendMessage(msg);
                return true;
            }
            case "dagger":
                // The dagger carries no wand type and is given without a confirmation message.
                player.getInventory().addItem(Wands.createDagger());
                return true;
            default:
                // Returning false makes Bukkit show the command's usage text from plugin.yml.
                return false;
        }
    }
}

// Stand-in for the Paper API: a command a plug-in declares in its plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String permission, String usage) {
        super(name, permission, usage);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** Without a completer the names of the players online are offered, as on a real server. */
    @Override
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (completer != null) {
            List<String> offered = completer.onTabComplete(sender, this, label, args);
            return offered == null ? List.of() : offered;
        }
        List<String> names = new ArrayList<>();
        for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(args[args.length - 1].toLowerCase())) names.add(p.getName());
        }
        return names;
    }
}

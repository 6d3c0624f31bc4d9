package com.Lanvitra.commands;

import com.Lanvitra.Wands;

import java.util.Arrays;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

/**
 * Binds all plugin commands declared in plugin.yml to their executors/tab-completers.
 * Call {@link #registerAll()} once from onEnable().
 */
public class CommandManager {

    private final Wands plugin;
    private final Logger log;

    public CommandManager(Wands plugin) {
        this.plugin = plugin;
        this.log    = plugin.getLogger();
    }

    /** Wires every command to its executor and tab completer. */
    public void registerAll() {
        WandsGiveCommand give = new WandsGiveCommand();

        // All the /<spec> shortcut commands route to WandsGiveCommand.
        for (String cmdName : Arrays.asList(
                "empirewand", "bloedmagie", "mephi", "wortelwand", "dagger", "rafg")) {
            // All shortcut commands share one executor, which tells them apart by label, and no
            // tab completer is set. A name missing from plugin.yml is skipped with a warning
            // instead of failing the enable.
            bind(cmdName, give, null);
        }
    }

    /**
     * The parameters are plain Objects, so a value that does not implement CommandExecutor or
     * TabCompleter, including null, is silently left unset.
     */
    private void bind(String name, Object executor, Object completer) {
        PluginCommand cmd = plugin.getCommand(name);
        if (cmd == null) {
            log.warning("Command '" + name + "' niet gevonden in plugin.yml (overslaan).");
            return;
        }
        if (executor instanceof CommandExecutor ce)     cmd.setExecutor(ce);
        if (completer  instanceof TabCompleter tc)
            cmd.setTabCompleter(tc);
    }
}

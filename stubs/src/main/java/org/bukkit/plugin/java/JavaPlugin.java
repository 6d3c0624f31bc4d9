// Stand-in for the Paper API: the base of a plug-in's main class. The stand-in server creates it
// from plugin.yml and hands it its name, server, commands and logger before onLoad.
package org.bukkit.plugin.java;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private static final List<JavaPlugin> LOADED = new ArrayList<>();

    private String name;
    private Server server;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private boolean enabled;

    /** Called by the server that loads the plug-in, before onLoad. */
    public final void init(String name, Server server, Logger logger, Map<String, PluginCommand> commands) {
        this.name = name;
        this.server = server;
        this.logger = logger;
        this.commands = commands;
        synchronized (LOADED) {
            LOADED.removeIf(p -> p.getClass() == getClass());
            LOADED.add(this);
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The loaded plug-in whose class loader loaded the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        synchronized (LOADED) {
            for (JavaPlugin p : LOADED) {
                if (p.getClass().getClassLoader() == clazz.getClassLoader()) return p;
            }
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** The command of that name from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }
}

/*
 * Ties the dragon feature into the plugin's lifecycle: onLoad creates the factory, onEnable checks
 * the version and config and then wires up the command, custom items and listeners, and onDisable
 * only logs. The plugin must call onLoad before onEnable, because onEnable reads factory straight
 * away. Other classes reach the shared plugin, config, factory and items through the getters on
 * this one instance.
 */
package com.Lanvitra.dragon;

import com.Lanvitra.Wands;
import com.Lanvitra.commands.DragonBaseCommand;
import com.Lanvitra.dragon.config.DragonConfigManager;
import com.Lanvitra.dragon.listeners.DragonEggListener;
import com.Lanvitra.dragon.listeners.DragonListener;
import com.Lanvitra.dragon.listeners.EntitiesLoadListener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

public class DragonModule {

    private final Wands plugin;
    private DragonConfigManager configManager;
    private DragonFactory factory;
    private DragonCustomItems customItems;

    public DragonModule(Wands plugin) {
        this.plugin = plugin;
    }

    public void onLoad() {
        this.factory = new DragonFactory(this);
    }

    public void onEnable() {
        final String logPrefix = "[Wands-Dragon] ";

        // Stops before anything else is created when the factory reports the server version as
        // unsupported; configManager and customItems then stay null and no command or listener is
        // set up.
        if (!factory.isCorrectVersion()) {
            plugin.getServer().getConsoleSender()
                    .sendMessage(Component.text(logPrefix + "Unsupported minecraft version! Dragon module will be disabled!")
                            .color(NamedTextColor.RED)
                            .decorate(TextDecoration.BOLD));
            return;
        }

        this.configManager = new DragonConfigManager(this);

        // Same early exit for an invalid config, which leaves customItems null.
        if (!configManager.isValid()) {
            plugin.getServer().getConsoleSender()
                    .sendMessage(Component.text(logPrefix + "Invalid dragon config, module will disable to prevent crashing!")
                            .color(NamedTextColor.RED)
                            .decorate(TextDecoration.BOLD));
            return;
        }

        plugin.getLogger().info("Dragon configuration has been successfully loaded!");
        // The command object is not stored here; its constructor only receives the module.
        new DragonBaseCommand(this);

        // Custom items are built before the listeners are registered, so event handlers that call
        // getCustomItems do not see null.
        this.customItems = new DragonCustomItems(this);

        plugin.getServer().getPluginManager().registerEvents(new DragonEggListener(this), plugin);
        plugin.getServer().getPluginManager().registerEvents(new DragonListener(this), plugin);
        // Unlike the two listeners above, this one is not registered here; it is only constructed
        // with the module.
        new EntitiesLoadListener(this);

        plugin.getLogger().info("Dragon module enabled!");
    }

    public void onDisable() {
        plugin.getLogger().info("Dragon module disabled!");
    }

    public Wands getPlugin() {
        return plugin;
    }

    public DragonConfigManager getConfigManager() {
        return configManager;
    }

    public DragonFactory getFactory() {
        return factory;
    }

    /**
     * Returns null if onEnable has not run yet or stopped at one of its checks.
     */
    public DragonCustomItems getCustomItems() {
        return customItems;
    }
}

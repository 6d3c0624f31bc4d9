// Stand-in for the Paper API: the plug-ins and their event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the event's handlers in priority order. */
    void callEvent(Event event);

    Plugin getPlugin(String name);
}

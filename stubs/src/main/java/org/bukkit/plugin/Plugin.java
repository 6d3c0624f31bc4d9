// Stand-in for the Paper API: a plug-in as the server sees it.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();
}

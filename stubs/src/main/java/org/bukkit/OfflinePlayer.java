// Stand-in for the Paper API: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The last name the player had here, or null for a player never seen. */
    String getName();

    boolean isOnline();
}

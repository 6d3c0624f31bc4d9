/*
 * Declares an action that is cast for a player and identified by a name.
 */
package com.Lanvitra.spells;

import org.bukkit.entity.Player;

public interface Spell {
    void cast(Player player);
    String getName();
}

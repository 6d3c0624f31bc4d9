/*
 * Adds per-player stopping and activity checks to a spell, plus a way to stop it for all players.
 */
package com.Lanvitra.spells;

import org.bukkit.entity.Player;

public interface ContinuousSpell extends Spell {
    void stopSpell(Player player);
    boolean isActive(Player player);
    void stopAllSpells();
}

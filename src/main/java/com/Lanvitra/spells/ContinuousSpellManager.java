package com.Lanvitra.spells;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Centralized manager for tracking active continuous spells across all players.
 */
public class ContinuousSpellManager {
    /**
     * The map is concurrent, but each per-player list is a plain ArrayList.
     */
    private static final ConcurrentHashMap<UUID, List<ContinuousSpell>> activeSpells = new ConcurrentHashMap<>();
    
    /**
     * Register a continuous spell as active for a player.
     */
    public static void registerActiveSpell(Player player, ContinuousSpell spell) {
        UUID playerId = player.getUniqueId();
        // Duplicates are kept, so registering the same spell twice lists it twice.
        activeSpells.computeIfAbsent(playerId, k -> new ArrayList<>()).add(spell);
    }
    
    /**
     * Unregister a continuous spell from a player.
     */
    public static void unregisterActiveSpell(Player player, ContinuousSpell spell) {
        UUID playerId = player.getUniqueId();
        List<ContinuousSpell> playerSpells = activeSpells.get(playerId);
        if (playerSpells != null) {
            // Removes only the first match; a twice-registered spell needs two calls.
            playerSpells.remove(spell);
            // Dropping emptied lists keeps the map from holding idle players.
            if (playerSpells.isEmpty()) {
                activeSpells.remove(playerId);
            }
        }
    }
    
    /**
     * Stop all active continuous spells for a player.
     */
    public static void stopAllActiveSpells(Player player) {
        UUID playerId = player.getUniqueId();
        List<ContinuousSpell> playerSpells = activeSpells.get(playerId);
        if (playerSpells != null) {
            // Create a copy to avoid concurrent modification
            List<ContinuousSpell> spellsCopy = new ArrayList<>(playerSpells);
            for (ContinuousSpell spell : spellsCopy) {
                spell.stopSpell(player);
            }
            // The entry is dropped even if a stopped spell did not unregister itself.
            activeSpells.remove(playerId);
        }
    }
    
    /**
     * Check if a player has any active continuous spells.
     */
    public static boolean hasActiveSpells(Player player) {
        UUID playerId = player.getUniqueId();
        List<ContinuousSpell> playerSpells = activeSpells.get(playerId);
        return playerSpells != null && !playerSpells.isEmpty();
    }
    
    /**
     * Get all active continuous spells for a player.
     */
    public static List<ContinuousSpell> getActiveSpells(Player player) {
        UUID playerId = player.getUniqueId();
        List<ContinuousSpell> playerSpells = activeSpells.get(playerId);
        // Always a fresh list, never null; edits to it do not change tracking.
        return playerSpells != null ? new ArrayList<>(playerSpells) : new ArrayList<>();
    }
    
    /**
     * Stop all continuous spells for all players.
     */
    public static void stopAllSpells() {
        for (List<ContinuousSpell> playerSpells : activeSpells.values()) {
            for (ContinuousSpell spell : playerSpells) {
                // Runs once per registration, so a spell held by three players runs three times.
                spell.stopAllSpells();
            }
        }
        activeSpells.clear();
    }
    
    /**
     * Stop and forget all active continuous spells of a player.
     */
    public static void cleanupPlayer(Player player) {
        stopAllActiveSpells(player);
    }
}

package com.Lanvitra.commands;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * One subcommand of /dragon. DragonBaseCommand checks the permission and the player-only rule
 * before perform runs, and hands it the arguments after the subcommand's name.
 */
public abstract class DragonSubCommand {

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getPermission();

    public abstract boolean isPlayerOnly();

    public abstract boolean perform(CommandSender sender, String[] args);

    /**
     * Completions for the arguments after the subcommand's name; none unless overridden.
     */
    public List<String> tabComplete(String[] args) {
        return List.of();
    }
}

// Stand-in for the Paper API: a command with its name, permission and usage.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String permission;
    private final String usage;

    protected Command(String name, String permission, String usage) {
        this.name = name;
        this.permission = permission;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public String getUsage() {
        return usage;
    }

    /** Runs the command as typed under the label; false when the usage should be shown. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String label, String[] args);
}

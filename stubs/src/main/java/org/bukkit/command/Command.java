/* Stand-in for the Bukkit API's Command (no server can run here): a named command with its usage. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage == null ? "/" + name : usage;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    /** Runs the command; false when it failed (usage already sent). */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}

/* Stand-in for the Bukkit API's Command (no server can run here): a named command with aliases and usage. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String description, String usage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usage = usage == null ? "/" + name : usage;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return new ArrayList<>(aliases);
    }

    /** Runs the command; false when it failed (usage already sent). */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}

/* Stand-in for the Bukkit API's EventPriority (no server can run here): handlers run LOWEST first, MONITOR last. */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}

/* Stand-in for the Bukkit API's Cancellable (no server can run here): an event whose effect a listener can stop. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}

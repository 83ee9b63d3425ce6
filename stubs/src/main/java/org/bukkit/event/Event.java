/* Stand-in for the Bukkit API's Event (no server can run here): base class of what the stand-in server fires. */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}

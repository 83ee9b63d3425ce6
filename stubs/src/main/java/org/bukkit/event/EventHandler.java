/* Stand-in for the Bukkit API's EventHandler (no server can run here): marks a listener method, with its priority. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** When true the handler is skipped for an event an earlier handler cancelled. */
    boolean ignoreCancelled() default false;
}

/* Stand-in for the Bukkit API's InvalidDescriptionException (no server can run here): a plugin.yml that cannot be read. */
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidDescriptionException(String message) {
        super(message);
    }
}

/* Stand-in for Bukkit's InvalidConfigurationException (the Bukkit API is not served): thrown when a configuration text cannot be read. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the Bukkit API: a file that is not a readable YAML document.
package org.bukkit.configuration;

public final class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

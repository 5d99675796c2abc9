// Stand-in for the Bukkit API: what the plugin's scheduler and bStats ask of a plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    Logger getLogger();

    boolean isEnabled();

    PluginDescriptionFile getDescription();
}

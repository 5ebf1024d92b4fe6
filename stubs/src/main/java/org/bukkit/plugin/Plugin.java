// Stand-in for Bukkit's Plugin: what the plug-in manager holds.
package org.bukkit.plugin;

public interface Plugin {
}

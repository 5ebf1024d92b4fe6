// Stand-in for Bukkit's Command: a plug-in's command with the usage from its plugin.yml.
package org.bukkit.command;

public class Command {
	private final String usage;

	public Command(String usage) {
		this.usage = usage;
	}

	public String getUsage() {
		return usage;
	}
}

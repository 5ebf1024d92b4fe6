// Stand-in for Bukkit's ChatColor: the colours the plug-in uses, as section-sign codes.
package org.bukkit;

public enum ChatColor {
	GOLD('6'), GREEN('a'), WHITE('f'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}

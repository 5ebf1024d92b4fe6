// Stand-in for the WorldGuard plug-in: one region manager per world, kept in
// worlds/<world>/regions.yml under its data folder.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
	private final Map<String, RegionManager> managers = new HashMap<>();

	public RegionManager getRegionManager(World world) {
		return managers.computeIfAbsent(world.getName(),
				name -> new RegionManager(new File(getDataFolder(), "worlds/" + name + "/regions.yml")));
	}

	public LocalPlayer wrapPlayer(Player player) {
		return new LocalPlayer(player);
	}
}

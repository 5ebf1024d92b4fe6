// The stand-in server: a console program that does the host's part for one plug-in. It reads the
// plug-in's plugin.yml, starts the WorldGuard and economy stand-ins and world "world", enables the
// plug-in with data folder plugins/<name> under the working folder, then takes console lines:
//   region <id> <x1> <y1> <z1> <x2> <y2> <z2>   define a cuboid plot
//   money <player> <amount>                     give a player money
//   join <player>                               the player comes online
//   tp <player> <x> <y> <z>                     move the player
//   <player> /<command> ...                     the player types a command
//   <player> <text>                             the player chats
//   stop                                        disable and exit
package org.bukkit;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
	private final Server server;
	private final World world = new World("world");
	private final RegionManager regions;
	private final Map<String, Command> commands = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Double> balances = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final JavaPlugin plugin;
	private boolean enabled;

	@SuppressWarnings("unchecked")
	public StandInServer(File folder, ClassLoader loader, PrintStream console) throws Exception {
		server = new Server(console);
		Bukkit.setServer(server);
		server.worlds.put(world.getName(), world);
		WorldGuardPlugin worldGuard = new WorldGuardPlugin();
		worldGuard.init(server, new File(folder, "plugins/WorldGuard"));
		server.getPluginManager().addPlugin("WorldGuard", worldGuard);
		regions = worldGuard.getRegionManager(world);
		server.getServicesManager().register(Economy.class, new Economy() {
			public double getBalance(String playerName) {
				return balances.getOrDefault(playerName, 0.0);
			}

			public void withdrawPlayer(String playerName, double amount) {
				if (getBalance(playerName) >= amount) balances.put(playerName, getBalance(playerName) - amount);
			}
		});

		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		((Map<String, Map<String, Object>>) description.get("commands")).forEach(
				(command, data) -> commands.put(command, new Command(String.valueOf(data.get("usage")))));
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(server, new File(folder, "plugins/" + name));
		server.getPluginManager().addPlugin(name, plugin);
		try {
			plugin.onEnable();
			enabled = true;
		} catch (RuntimeException e) {
			server.print("Error occurred while enabling " + name + ": " + e.getMessage());
		}
	}

	/** Takes one console line, then runs the next tick. */
	public void handle(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
				case "region":
					regions.addRegion(new ProtectedRegion(words[1], vector(words, 2), vector(words, 5)));
					regions.save();
					break;
				case "money":
					balances.merge(words[1], Double.parseDouble(words[2]), Double::sum);
					break;
				case "join":
					Player joined = new Player(words[1], new Location(world, 0, 64, 0));
					server.players.put(words[1], joined);
					server.getPluginManager().callEvent(new PlayerJoinEvent(joined));
					break;
				case "tp":
					Vector to = vector(words, 2);
					server.players.get(words[1]).teleport(new Location(world, to.getX(), to.getY(), to.getZ()));
					break;
				default:
					Player player = server.players.get(words[0]);
					if (player == null) {
						server.print("No such player online: " + words[0]);
					} else if (words.length > 1 && words[1].startsWith("/")) {
						command(player, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
					} else {
						String text = line.trim().substring(words[0].length()).trim();
						AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, text);
						server.getPluginManager().callEvent(chat);
						if (!chat.isCancelled()) server.print("<" + player.getDisplayName() + "> " + text);
					}
			}
		} catch (Exception e) {
			server.print("An internal error occurred: " + e);
		}
		server.getScheduler().tick();
	}

	private void command(Player player, String label, String[] args) {
		Command command = commands.get(label);
		if (command == null || !enabled) {
			player.sendMessage("Unknown command.");
		} else if (!plugin.onCommand(player, command, label, args)) {
			player.sendMessage(command.getUsage().replace("<command>", label));
		}
	}

	private static Vector vector(String[] words, int from) {
		return new Vector(Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
	}

	public void stop() {
		if (enabled) plugin.onDisable();
		server.getScheduler().tick();
	}

	/** Runs the plug-in jar named by the first argument, in the working folder. */
	public static void main(String[] args) throws Exception {
		ClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, StandInServer.class.getClassLoader());
		StandInServer host = new StandInServer(new File("."), loader, System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			if (!line.isBlank()) host.handle(line);
		}
		host.stop();
	}
}

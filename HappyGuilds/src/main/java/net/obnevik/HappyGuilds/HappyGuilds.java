/*
 * Enables the plug-in and runs /guild. onEnable fills the static config, connection and economy in
 * that order, because the connection reads its settings from config. A failed connection stops
 * enabling before the tables, the economy or the listener are set up. onCommand maps the
 * lowercased subcommand and its exact argument count to one call, and returns false for anything
 * else so the server prints the usage.
 */
package net.obnevik.HappyGuilds;

import java.io.File;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the plug-in: settings, database, economy, listener, and the /guild command.
 */
public class HappyGuilds extends JavaPlugin {
	
	// Properties read by every class
	
	public static FileConfiguration config;
	/**
	 * Keeps its old value when the connection throws, since the assignment never happens; the test
	 * sets it back to null between runs.
	 */
	public static MySQLDatabase mySQLDatabase;
	public static Economy econ;
	
	@Override
	public void onEnable() {
		
		config = getConfig();
		
		// ConfigSetup overwrites every key, so it only runs while there is no config.yml yet.
		if (!new File(getDataFolder(), "config.yml").exists()) {
			new ConfigSetup();
			saveConfig();
		}
		
		try {
			mySQLDatabase = new MySQLDatabase(config.getString("SQL.host"), config.getString("SQL.port"), config.getString("SQL.username"), config.getString("SQL.password"));
		} catch (Exception e) {
			throw new IllegalStateException("Can not connect to the database! Set SQL.host, SQL.port, SQL.username and SQL.password in config.yml. " + e.getMessage(), e);
		}
		
		new databaseSetup().setup();
		econ = getServer().getServicesManager().getRegistration(Economy.class).getProvider();
		new pluginListener(this);
		
	}
	
	/*
	 * /guild <create|invite|accept|decline|promote|demote|leave|remove|list|info|here>; a wrong
	 * argument count returns false, so the server shows the usage.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		
		if (!(sender instanceof Player) || args.length == 0) return false;
		
		Player player = (Player) sender;
		// Only the subcommand is lowercased, so "/guild INVITE Bob" runs invite with "Bob" as
		// typed.
		String action = args[0].toLowerCase();
		Guilds guilds = new Guilds();
		
		try {
			
			if (args.length == 2 && action.equals("create")) {
				// BuyGuild does the purchase in its constructor, so create returns true whatever
				// happens and never shows the usage.
				new BuyGuild(player, args[1]);
				return true;
			}
			if (args.length == 2 && action.equals("invite")) return guilds.invite(player, args[1]);
			if (args.length == 1 && action.equals("accept")) return guilds.respondInvite(player, true);
			if (args.length == 1 && action.equals("decline")) return guilds.respondInvite(player, false);
			if (args.length == 3 && (action.equals("promote") || action.equals("demote"))) {
				int rank = guilds.rankFromConfig(args[2]);
				if (rank == -1) {
					player.sendMessage(ChatColor.GOLD + "No rank named " + ChatColor.GREEN + args[2] + ChatColor.GOLD + "!");
					return true;
				}
				return action.equals("promote") ? guilds.promoteMember(player, args[1], rank) : guilds.demoteMember(player, args[1], rank);
			}
			if (args.length == 1 && action.equals("leave")) return guilds.guildLeave(player);
			if (args.length == 1 && action.equals("remove")) return guilds.guildRemove(player);
			if (args.length == 1 && action.equals("list")) return guilds.listGuilds(player);
			if (args.length == 2 && action.equals("info")) return guilds.guildInfo(player, args[1]);
			if (args.length == 1 && action.equals("here")) return guilds.guildHere(player);
			
		} catch (Exception e) {
			// The failure is logged with its stack trace, and returning true keeps the usage line
			// from suggesting the arguments were wrong.
			getLogger().log(Level.SEVERE, "/guild " + action + " failed", e);
			return true;
		}
		
		return false;
		
	}
	
}

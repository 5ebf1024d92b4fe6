/*
 * Listens for player joins and chat once the constructor registers it with the server. On join, it
 * makes sure the player has a row in hg_players. On chat, it asks Guilds for the player's guild
 * and, if there is one, replaces the normal message with a broadcast tagged by guild name.
 */
package net.obnevik.HappyGuilds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class pluginListener implements Listener {
	
	public pluginListener(HappyGuilds plugin) {
			plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}
	
	public static final Logger log = Logger.getLogger("Minecraft");
	
	private String dbName = HappyGuilds.config.getString("SQL.database");
	
	/**
	 * One connection is taken when the listener is built and is used for every join.
	 */
	private Connection conn = HappyGuilds.mySQLDatabase.getConnection();
	private PreparedStatement stmt;
	private String sql;
	
	WorldGuardHelper worldGuardHelper = new WorldGuardHelper("world");
	
	

	@EventHandler
	public void playerJoin(PlayerJoinEvent event){
		Player player = event.getPlayer();
		String playerName = player.getName();
		
		// Updating ign to itself on a duplicate key keeps an existing row and its guild: if Steve
		// joins twice, only the first join inserts (Steve, NULL).
		sql= 	"INSERT INTO " + dbName + ".hg_players " +
				"(ign, hg_guilds_name) " + 
				"VALUES (?, NULL) ON DUPLICATE KEY UPDATE ign = ?";

		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, playerName);
			stmt.setString(2, playerName);
			stmt.execute();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		

	}
	
	@EventHandler
	public void playerSay(AsyncPlayerChatEvent event){
		String message = event.getMessage();
		Player player = event.getPlayer();
		
		Guilds g = new Guilds();
		String guildName = g.guildName(player.getName());

		if (guildName != null){
			// Cancelling stops the normal chat line, so guild members' messages are shown only
			// once, e.g. [Knights] Steve: hi, with the guild name in green.
			event.setCancelled(true);
			Bukkit.getServer().broadcastMessage("[" + ChatColor.GREEN + guildName + ChatColor.WHITE + "] " + player.getDisplayName() + ": " + message);
		}
	}
}

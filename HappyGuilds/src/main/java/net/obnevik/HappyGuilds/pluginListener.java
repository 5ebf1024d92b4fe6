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

/**
 * Registers itself for events in its constructor.
 */
public class pluginListener implements Listener {
	
	// Properties
	
	public static final Logger log = Logger.getLogger("Minecraft");
	private String dbName = HappyGuilds.config.getString("SQL.database");
	/**
	 * One connection is taken when the listener is built and is reused for every event.
	 */
	private Connection conn = HappyGuilds.mySQLDatabase.getConnection();
	private PreparedStatement stmt;
	private String sql;
	
	// WorldGuard helper for the default world
    WorldGuardHelper worldGuardHelper = new WorldGuardHelper("world");
	
	// Register all listeners
	public pluginListener(HappyGuilds plugin) { 
		
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		
	}
	
	/*
	 * Create a new player row in database if not already created.
	 */
	@EventHandler
	public void playerJoin(PlayerJoinEvent event) {
		
		// The value that will be inserted into the database
		
		Player player = event.getPlayer();
		String playerName = player.getName();
		
		// Create new row for the user in the database
		sql = "INSERT INTO " + dbName + ".hg_players (ign, hg_guilds_name, invite, rank) VALUES (?, NULL, NULL, 1) ON DUPLICATE KEY UPDATE ign = ?";
		
		// Attempt to execute the statement
		try {
		
			// On a rejoin the duplicate key makes the update rewrite ign with its own value.
			// Guild, invite and rank stay as they were. New players start at rank 1, not the
			// column default of 0.
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, playerName);
			stmt.setString(2, playerName);
			stmt.execute();
			stmt.close();
			
		} catch (Exception e) { 
			
			e.printStackTrace();
			
		}
		
	}
	
	// Listen to player's chat messages
	@EventHandler
	public void playerSay(AsyncPlayerChatEvent event) {
		
		String message = event.getMessage();
		Player player = event.getPlayer();
		// A null guild name leaves the chat event untouched. Otherwise the original is cancelled
		// and rebroadcast to every online player, regardless of the event's recipient set.
		String guildName = new Guilds().guildName(player.getName());
		
		// Reformat message if user is a guild member
		if (guildName != null) {

			// Override vanilla messaging scheme
			event.setCancelled(true);
			
			// TODO: Use displayname as message is dressed up; format guild names
			Bukkit.getServer().broadcastMessage("[" + ChatColor.GREEN + guildName + ChatColor.WHITE + "] " + player.getDisplayName() + ": " + message);
			
		}
		
	}
	
}

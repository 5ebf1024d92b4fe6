/*
 * Lets a player claim the plot they stand on and found a guild with a given name. The constructor
 * picks the first region at the player's location whose id differs from the configured city region
 * name. It then checks the price against the player's balance and that the plot has no owners, and
 * only then calls createGuild. hasMoney stores the price in the cost field, which createGuild
 * later withdraws, so hasMoney must run first. createGuild reads and writes the hg_players and
 * hg_guilds tables through one shared connection, then makes the player a region owner and charges
 * them.
 */
package net.obnevik.HappyGuilds;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class BuyGuild {
	private FileConfiguration config = HappyGuilds.config;
	private ResultSet rs;
	private ProtectedRegion region;
	private String dbName = HappyGuilds.config.getString("SQL.database");
	private static final Logger log = Logger.getLogger("Minecraft");
	private int cost;
	/**
	 * The connection is taken once, when the object is built, and every statement below reuses it.
	 */
	private Connection conn = HappyGuilds.mySQLDatabase.getConnection();
	private PreparedStatement stmt;
	private String sql;
	/**
	 * The region lookup and the owner update both go through this helper, which is bound to the
	 * world named "world".
	 */
	WorldGuardHelper worldGuardHelper = new WorldGuardHelper("world");

	public BuyGuild(Player player, String key) throws Exception{
		region = null;
		// Regions are tested in iterator order, and the name match ignores case, so the first
		// non-city region wins.
		Iterator<ProtectedRegion> i = worldGuardHelper.getRegions(player.getLocation()).iterator();
		while (i.hasNext()) {
			ProtectedRegion testRegion = i.next();
			if ( !testRegion.getId().equalsIgnoreCase(config.getString("CityRegionName"))){
				region = testRegion;
				break;
			}
		}
		if (region != null){
			if(hasMoney(player, region)){
				if(!hasGuild(player, region))
					createGuild(player, key, region);
			}
		}
	}
	private boolean hasGuild(Player player, ProtectedRegion region){
		// Any owner at all marks the plot as taken, and the message lists the owners' player
		// names.
		if (region.getOwners().size() != 0){
			player.sendMessage(ChatColor.GOLD + "Plot already owned by: " + region.getOwners().getPlayers());
			return true;
		}
		return false;
	}
	private boolean hasMoney(Player player, ProtectedRegion region){
		int vol = region.volume();
		// The height counts both end layers, so min Y 64 and max Y 73 give 10.
		int height = (int) (region.getMaximumPoint().getY() - region.getMinimumPoint().getY()) + 1;
		// One layer of the volume, e.g. 1000 blocks over 10 layers gives 100.
		int floorVol = vol/height;
		double money = HappyGuilds.econ.getBalance(player.getName());
		if (!config.getBoolean("FloorFree"))
			floorVol = 0;
		// The floor's blocks are free: PricePerBlock 2, vol 1000, floorVol 100 gives 1800.
		cost = config.getInt("PricePerBlock")*(vol - floorVol);
		// A zero or negative PricePerBlock together with a non-negative PricePerPlot switches to a
		// flat price. With PricePerBlock 1 and PricePerPlot -1, the per-block price stays.
		if (config.getInt("PricePerBlock") <= 0 && config.getInt("PricePerPlot") >= 0)
			cost = config.getInt("PricePerPlot");
		if (money >= cost)
			return true;
		else{
			player.sendMessage("Not enough money. Need: " + cost + ". You Have: " + money);
			return false;
		}
	}
	private void createGuild(Player player, String guildName, ProtectedRegion region) throws Exception{
		sql = "SELECT `hg_guilds_name` FROM `" + dbName + "`.`hg_players` WHERE `ign` = ?";
		stmt = conn.prepareStatement(sql);
		stmt.setString(1, player.getName());
		rs = stmt.executeQuery();
		// No row means the player was never registered, and a non-null guild name means they
		// already belong to a guild. Only a row whose guild name is null goes on.
		if (!rs.next()){
			log.info("Player " + player.getName() + " is not in the database!");
			player.sendMessage(ChatColor.GOLD + "*Player not registered! Can not create guild!*");
		}
		else if (rs.getString(1) != null){
			player.sendMessage(ChatColor.GOLD + "You are already in a guild! Cannot create a new one!" +
								"\nLeave guild with" + ChatColor.GREEN + " /guild leave " + ChatColor.GOLD + "and try again!");
			return;
			
		}
		else{
			sql = "SELECT name FROM " + dbName + ".hg_guilds ORDER BY name ASC";
			stmt = conn.prepareStatement(sql); 
			rs = stmt.executeQuery();

			while (rs.next()){
				// Objects.equals compares case-sensitively, so "Foo" does not block "foo".
				if (Objects.equals(rs.getString(1), guildName)){
					player.sendMessage(ChatColor.GOLD + "Guild '" + guildName + "' already exists!");
					return;
				}
			}
				Timestamp ts = new Timestamp(new Date().getTime());

				// A new guild starts at level 0 with status 1, and it stores the region id as its
				// plot and the current time as its date.
				sql = "INSERT INTO " + dbName + ".hg_guilds (name, hg_players_ign, level, plot, date, status) VALUES " +
					  "(?, ?, 0, ?, ?, 1)";
				stmt = conn.prepareStatement(sql); 
				stmt.setString(1, guildName);
				stmt.setString(2, player.getName());
				stmt.setString(3, region.getId());
				stmt.setTimestamp(4, ts);
				stmt.execute();
				
				// The founder joins the guild with rank 0.
				sql = "UPDATE " + dbName + ".hg_players SET hg_guilds_name = ?, rank = 0 WHERE ign = ?";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, guildName);
				stmt.setString(2, player.getName());
				stmt.execute();
				
				worldGuardHelper.addOwner(region.getId(), player.getName());

				HappyGuilds.econ.withdrawPlayer(player.getName(), cost);
			
				player.sendMessage("Congratulations! You have claimed a plot for " + guildName + "!");

		}

	}
}

/*
 * Implements the guild commands for a Bukkit server: creating memberships, invites, rank changes,
 * leaving, removal and guild listings. Guild data lives in the MySQL tables hg_guilds and
 * hg_players, and each guild's plot is a WorldGuard region whose owners and members are kept in
 * step with the guild's ranks. Rank 0 means owner and rank 100 means not in a guild. Every method
 * shares one connection and the sql, stmt and rs fields, so a method must finish reading rs before
 * it calls another query method, which replaces them.
 */
package net.obnevik.HappyGuilds;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class Guilds {
	
	/**
	 * Taken from HappyGuilds.config when an instance is built; rank names are read from its
	 * Ranks.<n> keys.
	 */
	private FileConfiguration config = HappyGuilds.config;
	private static final Logger log = Logger.getLogger("Minecraft");
	
	/**
	 * The schema name is joined into every SQL string rather than bound, because JDBC parameters
	 * can only stand for values, not table qualifiers.
	 */
	private final String dbName = HappyGuilds.config.getString("SQL.database");
	
	/**
	 * These three fields are shared scratch state for all queries, so each call overwrites
	 * whatever an earlier call left in them.
	 */
	private ResultSet rs;	
	private Connection conn = HappyGuilds.mySQLDatabase.getConnection();
	private PreparedStatement stmt;
	private String sql;
	
	/**
	 * Plot ids stored in hg_guilds.plot are used as region ids in this helper's world.
	 */
	WorldGuardHelper worldGuardHelper = new WorldGuardHelper("world");
	
	/**
	 * Returns the plot column of the named guild, or null when no guild has that name or the query
	 * fails.
	 */
	public String getPlot(String guildName) {
		
		sql = "SELECT plot FROM `" + dbName + "`.`hg_guilds` WHERE `name` = ?";
		String plot;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, guildName);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				plot = rs.getString(1);
			
			} else {
				return null;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		
		return plot;
	}
	
	/**
	 * Rank 0 is always named "Owner"; any other rank is looked up under Ranks.<rank> and is null
	 * when that key is not configured.
	 */
	private String rankName(int rank) {
		if (rank == 0) {
			return "Owner";
		}

		return config.getString("Ranks."+ rank);
	}

	/**
	 * Matches a rank name case-insensitively, trying "owner" as 0 and then Ranks.1, Ranks.2 and so
	 * on until a key is missing. Example: with only Ranks.1 = Member, "MEMBER" returns 1, while
	 * "admin" fails on owner and Member, finds no Ranks.2, breaks and returns -1.
	 */
	public int rankFromConfig(String rankString) {
		int i = 0;
		String testString = "owner";
		
		while(testString.length() > 0){
			if (rankString.equalsIgnoreCase(testString)) {
				return i;
				
			} else {
				i += 1;
				
				if (config.contains("Ranks."+ i)) {
					testString = config.getString("Ranks."+ i);
					
				} else {
					break;
				}
			}
		}
		//return -1 if no match
		return -1;
	}
	
	/**
	 * Writes the new rank for the player's ign and tells the player their new rank name only if
	 * the update did not throw; false signals a SQL error.
	 */
	private boolean setRank(Player player, int rank) {
		sql = "UPDATE "+ dbName +".hg_players SET rank = ? WHERE ign = ?";
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, rank);
			stmt.setString(2, player.getName());
			stmt.execute();
			
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		
		player.sendMessage(ChatColor.GREEN +"Your rank has been changed to "+ ChatColor.GOLD + rankName(rank) + ChatColor.GREEN +"!");
		return true;
	}
	
	/**
	 * Only an owner can remove a guild, and only when they are its sole member. The plot's
	 * WorldGuard owners are cleared, the guild row is deleted and the caller is reset to the
	 * no-guild state. It always returns true, so the command counts as handled even when it is
	 * refused or fails.
	 */
	public boolean guildRemove(Player player) {
		int rank = getRank(player.getName());
		
		if (rank==0) {
			String guildName = guildName(player.getName());
			
			sql = "SELECT `ign` FROM `"+ dbName +"`.`hg_players` WHERE `hg_guilds_name` = ? ORDER BY `ign` ASC";
			
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, guildName);
				rs = stmt.executeQuery();
				
				// Any ign other than the caller's blocks removal, whatever that member's rank.
				while (rs.next()) {
					if (!rs.getString(1).equalsIgnoreCase(player.getName())) {
						player.sendMessage(ChatColor.GOLD +"You can not remove a guild with members in it!");
						return true;
					}
				}
				
				// This has to run before the DELETE, since getPlot reads the plot from the very
				// guild row that is about to be deleted.
				worldGuardHelper.removeOwners(getPlot(guildName));
				
				sql = "DELETE FROM hg_guilds WHERE name = ?";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, guildName);
				stmt.execute();
				
				// The upsert puts the caller in the no-guild state (guild NULL, rank 100) whether
				// or not they already have an hg_players row.
				sql = "INSERT INTO "+ dbName +".hg_players (ign, hg_guilds_name, rank) VALUES (?, NULL, 100) ON DUPLICATE KEY UPDATE ign = ?, hg_guilds_name = NULL, rank = 100";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, player.getName());
				stmt.setString(2, player.getName());
				stmt.execute();
				

				player.sendMessage(ChatColor.GREEN + guildName + ChatColor.GOLD +" removed!");
				return true;
				
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		} else {
			player.sendMessage(ChatColor.GOLD +"Only owners may remove their guild!");
		}
		
		return true;
	}
	
	/**
	 * The checks run in a fixed order: the receiver is online, the sender is in a guild and is an
	 * owner, the receiver is not an owner, and both are in the same guild. A receiver with no
	 * guild has a null guild name, so equals fails and they are reported as not in your guild.
	 */
	public boolean promoteMember(Player sender, String recieverName, int toRank) {
		int senderRank = getRank(sender.getName());
		String senderGuildName = guildName(sender.getName());
		
		int recieverRank = getRank(recieverName);
		String recieverGuildName = guildName(recieverName);
		
		Player reciever = Bukkit.getPlayer(recieverName);
		
		if (reciever == null) {
			sender.sendMessage(ChatColor.GOLD +"Player "+ ChatColor.GREEN + recieverName + ChatColor.GOLD +" is not online! Can only promote online players!");
			return true;
		}
		
		if (senderGuildName != null) {
			
			if (senderRank == 0) {
				
				if (recieverRank != 0) {
					
					if (senderGuildName.equals(recieverGuildName)) {
						
						// Promotion here means a higher number or 0. Example: from rank 1, toRank
						// 2 passes and toRank 0 passes, while toRank 1 is refused.
						if (toRank > recieverRank || toRank == 0) {
							setRank(reciever, toRank);
							
							// A new owner is also added as an owner of the guild's WorldGuard
							// region.
							if (toRank == 0) {
								worldGuardHelper.addOwner(getPlot(senderGuildName), reciever.getName());
							}
							
							sender.sendMessage(ChatColor.GOLD +recieverName + ChatColor.GREEN +" has been promoted to "+ ChatColor.GOLD + rankName(toRank) + ChatColor.GREEN +"!");
							
						} else {
							sender.sendMessage(ChatColor.GOLD +"Can not promote a member to a lower rank!");
						}
						
					} else {
						sender.sendMessage(ChatColor.GOLD +"Player "+ ChatColor.GREEN + recieverName + ChatColor.GOLD +" is not in your guild!");
					}
					
				} else {
					sender.sendMessage(ChatColor.GOLD +"Player "+ ChatColor.GREEN + recieverName + ChatColor.GOLD +" is an owner! You can not promote owners!");
				}
			} else {
				sender.sendMessage(ChatColor.GOLD +"You are not an owner in your guild! Only owners may promote members!");
			}
			
		} else {
			sender.sendMessage(ChatColor.GOLD +"You are not in a guild!");
		}
		return true;
	}
	
	/**
	 * Mirrors promoteMember, but it also lets an owner demote themselves, which the
	 * receiver-is-owner check allows only when the receiver is the sender.
	 */
	public boolean demoteMember(Player sender, String recieverName, int toRank) {
		int senderRank = getRank(sender.getName());
		String senderGuildName = guildName(sender.getName());
		
		int recieverRank = getRank(recieverName);
		String recieverGuildName = guildName(recieverName);
		
		Player reciever = Bukkit.getPlayer(recieverName);
		
		if (reciever == null) {
			sender.sendMessage(ChatColor.GOLD +"Player "+ ChatColor.GREEN + recieverName + ChatColor.GOLD +" is not online! Can only demote online players!");
			return true;
		}
		
		if (senderGuildName != null) {
			
			if (senderRank == 0) {
				
				if (recieverRank != 0 || recieverName.equalsIgnoreCase(sender.getName())) {
					
					if (senderGuildName.equals(recieverGuildName)) {
						
						// A demotion needs a lower nonzero rank, or must be the sender stepping
						// down from owner to any nonzero rank. Example: from rank 3, toRank 1
						// passes and toRank 0 is refused; an owner demoting themselves to 2
						// reaches the owner-count check.
						if ((toRank < recieverRank && toRank != 0) || (recieverRank == 0 && toRank != 0 && recieverName.equalsIgnoreCase(sender.getName()))) {
							
							if (recieverName.equalsIgnoreCase(sender.getName())) {
								sql = "SELECT `ign` FROM `"+ dbName +"`.`hg_players` WHERE `hg_guilds_name` = ? AND `rank` = 0 ORDER BY `ign` ASC";
								
								try {
									stmt = conn.prepareStatement(sql);
									stmt.setString(1, senderGuildName);
									rs = stmt.executeQuery();
									
									// Moving to the last row makes getRow equal the number of
									// owners, and it is 0 when there are none. More than one means
									// another owner remains after this one steps down.
									rs.last();
									
									if (rs.getRow() > 1) {
										setRank(reciever, toRank);
										worldGuardHelper.removeOwner(getPlot(senderGuildName), recieverName);

									} else {
										sender.sendMessage(ChatColor.GOLD +"You are the only owner in your guild! Can not demote without another owner!");
										return true;
									}
									
								} catch (SQLException e) {
									e.printStackTrace();
									return true;
								}	
								
							} else {
								setRank(reciever, toRank);
							}
							
							sender.sendMessage(ChatColor.GOLD +recieverName + ChatColor.GREEN +" has been demoted to "+ ChatColor.GOLD + rankName(toRank) + ChatColor.GREEN +"!");
							
						} else {
							sender.sendMessage(ChatColor.GOLD +"Can not demote a member to a higher rank!");
						}
						
					} else {
						sender.sendMessage(ChatColor.GOLD +"Player "+ ChatColor.GREEN + recieverName + ChatColor.GOLD +" is not in your guild!");
					}
					
				} else {
					sender.sendMessage(ChatColor.GOLD +"Player "+ ChatColor.GREEN + recieverName + ChatColor.GOLD +" is an owner! You can not demote owners!");
				}
				
			} else {
				sender.sendMessage(ChatColor.GOLD +"You are not an owner in your guild! Only owners may demote members!");
			}
			
		} else {
			sender.sendMessage(ChatColor.GOLD +"You are not in a guild!");
		}
		return true;
	}
	
	/**
	 * Clears the guild and sets rank 100, then removes the player from the plot region as an owner
	 * when the rank passed in was 0, otherwise as a member. Both the region change and the message
	 * are skipped if the update throws.
	 */
	private boolean leave(Player player, int rank, String guildName) {
		sql = "UPDATE "+ dbName +".hg_players SET hg_guilds_name = ?, rank = ? WHERE ign = ?";
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, null);
			stmt.setInt(2, 100);
			stmt.setString(3, player.getName());
			stmt.execute();
			
			if (rank == 0) {
				worldGuardHelper.removeOwner(getPlot(guildName), player.getName());
			} else {
				worldGuardHelper.removeMember(getPlot(guildName), player.getName());
			}
			
			player.sendMessage(ChatColor.GREEN +"You have just left "+ ChatColor.GOLD + guildName + ChatColor.GREEN +"!");
			
		} catch (SQLException e) {
			e.printStackTrace();
			
		}
		
		return true;
	}
	
	/**
	 * Members leave at once. An owner may leave only if some other rank-0 player is listed for the
	 * guild, and each owner name read is logged.
	 */
	public boolean guildLeave(Player player) {
		String guildName = guildName(player.getName());
		
		if (guildName != null) {
			int guildRank = getRank(player.getName());
			
			if (guildRank != 0) {
				return leave(player, guildRank, guildName);
				
			} else if (guildRank == 0) {
				try {
					
					sql = "SELECT `ign` FROM `"+ dbName +"`.`hg_players` WHERE `hg_guilds_name` = ? AND `rank` = 0 ORDER BY `ign` ASC";
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, guildName);
					rs = stmt.executeQuery();
					
					// an owner may only leave if another owner remains
					while (rs.next()) {
						log.info(rs.getString(1));
						if (!rs.getString(1).equalsIgnoreCase(player.getName())) {
							
							return leave(player, guildRank, guildName);
						}
					}
					
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				// Reached when no other owner was found, and also after a SQL error in the owner
				// query.
				player.sendMessage(ChatColor.GOLD +"You are the only owner of "+ ChatColor.GREEN + guildName + ChatColor.GOLD +"! Promote someone else to owner to leave!");
				
			}
			
		} else {
			player.sendMessage(ChatColor.GOLD+"You are not in a guild!");
			
		}
		return true;
	}
	
	/**
	 * Puts the player in the guild at rank 1, updating only an existing hg_players row. The
	 * message is sent once the update runs, and the affected row count is not checked.
	 */
	public boolean joinGuild(Player player, String guildName) {
		sql = "UPDATE "+ dbName +".hg_players SET hg_guilds_name = ?, rank = 1 WHERE ign = ?";
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, guildName);
			stmt.setString(2, player.getName());
			stmt.execute();
			player.sendMessage(ChatColor.GREEN +"Congratulations! You are now part of "+ ChatColor.GOLD + guildName + ChatColor.GREEN +"!");
		} catch (SQLException e) {
			e.printStackTrace();
		}
				
		return true;
	}
	
	/**
	 * Returns null when the player has no row, when their guild column is NULL, or when the query
	 * fails.
	 */
	public String guildName(String playerName) {
		String guildName = null;
		
		sql = "SELECT `hg_guilds_name` FROM `"+ dbName +"`.`hg_players` WHERE ign = ?";
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, playerName);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				guildName = rs.getString(1);
			}
		
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return guildName;
	}

	/**
	 * Defaults to 100, the no-guild rank, when there is no row or the query fails. A NULL rank
	 * column reads as 0 because JDBC getInt returns 0 for SQL NULL.
	 */
	public int getRank(String playerName) {
		int rank = 100;
		
		sql = "SELECT rank FROM `"+ dbName +"`.`hg_players` WHERE ign = ?";
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, playerName);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				rank = rs.getInt(1);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return rank;
	}
	
	/**
	 * The invite column holds the inviting guild's name. Accepting joins that guild and declining
	 * only sends a message. The invite is cleared afterwards on every path that reaches the
	 * UPDATE, including when there was nothing pending.
	 */
	public boolean respondInvite(Player player, boolean response) {
		sql = "SELECT invite FROM `"+ dbName +"`.`hg_players` WHERE ign = ?";
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, player.getName());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				String guildName = rs.getString(1);
				
				if (guildName != null) {
					if (response == true) {
						
						joinGuild(player, guildName);
					} else {
						player.sendMessage(ChatColor.GREEN +"You have declined an invitation to join "+ ChatColor.GOLD + guildName + ChatColor.GREEN +"!");
					}
				} else {
					player.sendMessage(ChatColor.GOLD +"No pending invitiations!");
				}
			} else {
				player.sendMessage(ChatColor.GOLD +"No pending invitiations!");
			}
			//remove invite from database here
			sql = "UPDATE "+ dbName +".hg_players SET invite = ? WHERE ign = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, null);
			stmt.setString(2, player.getName());
			stmt.execute();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * The checks run in a fixed order, and the first one that fails sends its message and returns.
	 * Because invite is a single column, a new invite replaces any earlier pending one.
	 */
	public boolean invite(Player sender, String recieverName) {
		String senderName = sender.getName();
		
		String senderGuildName = guildName(senderName);
		String recieverGuildName = guildName(recieverName);
		
		Player reciever = Bukkit.getPlayer(recieverName);
		
		int senderGuildRank = getRank(senderName);
		
		if (senderName.equalsIgnoreCase(recieverName)) {
			sender.sendMessage(ChatColor.GOLD + "You can not invite yourself to a guild!");
			return true;
		}
		
		if (senderGuildName == null) {
			sender.sendMessage(ChatColor.GOLD +"You are not in a guild!");
			return true;
		}
		
		if (senderGuildRank != 0 && senderGuildName != null) {
			sender.sendMessage(ChatColor.GOLD +"You are not an owner of "+ ChatColor.GREEN + senderGuildName + ChatColor.GOLD +"! Only owners can invite!");
			return true;
		}
		
		if (recieverGuildName != null) {
			sender.sendMessage(ChatColor.GREEN + recieverName + ChatColor.GOLD +" is already part of "+ ChatColor.GREEN + recieverGuildName + ChatColor.GOLD +"!");
			return true;
		}
		
		if (reciever == null) {
			sender.sendMessage(ChatColor.GOLD +"Player: "+ ChatColor.GREEN + recieverName + ChatColor.GOLD +" is not online!");
			return true;
		}
		
		// The receiver is told before the invite row is written, and the sender's confirmation is
		// sent even if that write throws.
		reciever.sendMessage(ChatColor.GREEN +"You have been invited to join "+ ChatColor.GOLD + senderGuildName + ChatColor.GREEN +"!\n"
				+ "Type "+ ChatColor.GOLD + "/guild accept " + ChatColor.GREEN + "to accept invite or "+ ChatColor.GOLD +"/guild decline "+ ChatColor.GREEN +"to decline!");
		
		try {
			//add invite to database here
			sql = "UPDATE "+ dbName +".hg_players SET invite = ? WHERE ign = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, senderGuildName);
			stmt.setString(2, recieverName);
			stmt.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		sender.sendMessage(ChatColor.GREEN +"Invite sent to "+ ChatColor.GOLD + recieverName + ChatColor. GREEN +"!");
		return true;
	}
	
	/**
	 * Counts the rows by jumping to the last one, prints the count in the header and then rewinds
	 * with beforeFirst to list each name. With no guilds the header shows 0 and nothing follows.
	 */
	public boolean listGuilds(Player player) {
		sql = "SELECT name FROM `"+ dbName +"`.`hg_guilds`";
		
		try {
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			rs.last();
			
			player.sendMessage(ChatColor.GREEN + "----------Guilds("+ rs.getRow() +")----------");
			rs.beforeFirst();
			
			while (rs.next()) {
				player.sendMessage(ChatColor.YELLOW +"*"+ rs.getString(1));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Shows a guild's name, plot, owners (rank 0) and rank-1 members as comma-joined lists in ign
	 * order. A list line is left out when it has no names, and other ranks are not listed.
	 * Example: owners alice and bob print "Owners: alice, bob".
	 */
	public boolean guildInfo(Player player, String guildName) {
		sql = "SELECT name FROM `"+ dbName +"`.`hg_guilds` WHERE `name` = ?";
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, guildName);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				player.sendMessage(ChatColor.GREEN + "----------"+ rs.getString(1) +"----------");
				// The guild row has already been read, so getPlot replacing rs and stmt does not
				// affect what follows, which sets both again.
				player.sendMessage("Plot: "+ getPlot(guildName));
				String members;
				
				sql = "SELECT `ign` FROM `"+ dbName +"`.`hg_players` WHERE `hg_guilds_name` = ? AND `rank` = 0 ORDER BY `ign` ASC";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, guildName);
				rs = stmt.executeQuery();
				
				if (rs.next()) {
					members = rs.getString(1);
					
					while (rs.next()) {
						members = members.concat(", "+ rs.getString(1));
					}
					
					player.sendMessage(ChatColor.YELLOW +"Owners: "+ members);
				}
				
				sql = "SELECT `ign` FROM `"+ dbName +"`.`hg_players` WHERE `hg_guilds_name` = ? AND `rank` = 1 ORDER BY `ign` ASC";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, guildName);
				rs = stmt.executeQuery();
				
				if (rs.next()) {
					members = rs.getString(1);
					
					while (rs.next()) {
						members = members.concat(", "+ rs.getString(1));
					}
					
					player.sendMessage("Members: "+ members);
				}
				
			} else {
				player.sendMessage(ChatColor.GREEN +"Guild: '"+ ChatColor.GOLD + guildName + ChatColor.GREEN +"' does not exist!");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Uses the first region at the player's position whose id is not CityRegionName (compared
	 * case-insensitively) as the plot, finds the guild with that plot and shows its info. SQL
	 * errors here are thrown to the caller instead of being printed.
	 */
	public boolean guildHere(Player player) throws Exception {
		ProtectedRegion region = null;
		
		for (ProtectedRegion testRegion : worldGuardHelper.getRegions(player.getLocation())) {
			if (!testRegion.getId().equalsIgnoreCase(config.getString("CityRegionName"))) {
				region = testRegion;
				break;
			}
		}
		
		if (region != null){
			sql = "SELECT name FROM `"+ dbName +"`.`hg_guilds` WHERE `plot` = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, region.getId());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				String guild = rs.getString(1);
				return guildInfo(player, guild);
				
			} else {
				player.sendMessage(ChatColor.GOLD +"No guild in this plot!");
			}
			
		} else {
			player.sendMessage(ChatColor.GOLD +"No plot at your position!");
		}
		
		return true;
	}
}

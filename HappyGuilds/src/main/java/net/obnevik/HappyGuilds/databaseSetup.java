/*
 * Creates the plugin's MySQL schema and its five tables for players, guilds, servers, perks and
 * awarded perks, each only if it is missing. Setup builds the full list of SQL statements first,
 * then sends each one through the shared database object in list order. The table statements sit
 * between two groups of statements. The first group saves and then disables the session's unique
 * checks, foreign key checks and SQL mode, and the last group restores them. This matters because
 * the players and guilds tables reference each other, so one of them must be created while the
 * other does not exist yet.
 */
package net.obnevik.HappyGuilds;

import java.util.ArrayList;
import java.util.Iterator;

import org.bukkit.configuration.file.FileConfiguration;

public class databaseSetup {
	
	// Properties
	
	private MySQLDatabase database = HappyGuilds.mySQLDatabase;
	/**
	 * Both fields are copied from the main plugin's static members when this object is created, so
	 * those members must be set up before it is constructed.
	 */
	private FileConfiguration config = HappyGuilds.config;
	
	// Setup database tables
	public void setup() {
		
		try {
			
			ArrayList<String> commands = new ArrayList<String>();	
			// The schema name comes from the SQL.database config key and is spliced into every
			// statement inside backticks, so one name serves for the schema, the USE and all table
			// references.
			String dbName = config.getString("SQL.database");
		
			// Switch SQL modes
			commands.add("SET @OLD_UNIQUE_CHECKS=@@UNIQUE_CHECKS, UNIQUE_CHECKS=0");
			// With foreign key checks off, hg_players can declare its key to hg_guilds before that
			// table is created below.
			commands.add("SET @OLD_FOREIGN_KEY_CHECKS=@@FOREIGN_KEY_CHECKS, FOREIGN_KEY_CHECKS=0");
			// Each SET first keeps the old value in a user variable such as @OLD_SQL_MODE, and the
			// restore statements at the end read these variables back.
			commands.add("SET @OLD_SQL_MODE=@@SQL_MODE, SQL_MODE='TRADITIONAL,ALLOW_INVALID_DATES'");
			
			// Create schema and define schema
			commands.add("CREATE SCHEMA IF NOT EXISTS `" + dbName + "` DEFAULT CHARACTER SET utf8 COLLATE utf8_general_ci");
			// USE makes the schema the session default, although the table statements still name
			// the schema explicitly.
			commands.add("USE `" + dbName + "`");
		
			// Create table for players
		
			commands.add(		// Statement
				"CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_players` (" +
					// Fields
					"`ign` CHAR(255) NOT NULL ," +
					"`hg_guilds_name` CHAR(32) CHARACTER SET 'utf8' NULL ," +
					"`invite` CHAR(32) NULL ," +
					"`rank` TINYINT NOT NULL DEFAULT 0 ," +
					// Keys
					"PRIMARY KEY (`ign`) ," +
					"INDEX `fk_hg_players_hg_guilds_idx` (`hg_guilds_name` ASC) ," +
					"CONSTRAINT `fk_hg_players_hg_guilds`" +
						" FOREIGN KEY (`hg_guilds_name` )" +
						" REFERENCES `" + dbName + "`.`hg_guilds` (`name` )" +
						" ON DELETE CASCADE ON UPDATE CASCADE)" +
				" ENGINE = InnoDB");
			
			// hg_guilds points back at hg_players through a player name column, which closes the
			// cycle between the two tables; updates and deletes cascade in both directions.
			commands.add(		// Statement
				"CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_guilds` ("  +
					// Fields
					"`name` CHAR(32) CHARACTER SET 'utf8' NOT NULL ," +
					"`hg_players_ign` CHAR(255) NOT NULL ," +
					"`level` TINYINT NOT NULL DEFAULT 0 , " +
					"`plot` CHAR(32) NULL , " +
					"`date` DATETIME NOT NULL , " +
					"`status` INT NOT NULL DEFAULT 1 , " +
					// Keys
				    "PRIMARY KEY (`name`) , " +
				    "INDEX `fk_hg_guilds_hg_players1_idx` (`hg_players_ign` ASC) , " +
				    "CONSTRAINT `fk_hg_guilds_hg_players1`" +
						" FOREIGN KEY (`hg_players_ign` )" +
						" REFERENCES `" + dbName + "`.`hg_players` (`ign` )" +
						" ON DELETE CASCADE ON UPDATE CASCADE)" +
				" ENGINE = InnoDB");
			
			// hg_servers is created before hg_perks, whose foreign key references it.
			commands.add(		// Statement
				"CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_servers` (" +
					// Fields
					"`name` CHAR(32) NOT NULL , " +
					// Keys
					"PRIMARY KEY (`name`) )" +
				" ENGINE = InnoDB");
			
			commands.add(		// Statement
				"CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_perks` (" +
					// Fields
					"`name` CHAR(32) NOT NULL ," +
					"`hg_servers_name` CHAR(32) NOT NULL ," +
					"`data` TEXT NOT NULL ," +
					"`grantcondition` TEXT NOT NULL , " +
					// Keys
				    "PRIMARY KEY (`name`) , " +
				    "INDEX `fk_hg_perks_hg_servers1_idx` (`hg_servers_name` ASC) , " +
				    "UNIQUE INDEX `name_UNIQUE` (`name` ASC) , " +
				    "CONSTRAINT `fk_hg_perks_hg_servers1`" +
						" FOREIGN KEY (`hg_servers_name` )" +
						" REFERENCES `" + dbName + "`.`hg_servers` (`name` )" +
						" ON DELETE CASCADE ON UPDATE CASCADE)" +
				" ENGINE = InnoDB");
			
			// Awarded perks have no primary key, so the same perk, player and guild can appear in
			// more than one row; each of the three foreign keys cascades deletes and updates from
			// its parent table.
			commands.add(		// Statement
				"CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_perks_awarded` (" +
					// Fields
					"`hg_perks_name` CHAR(32) NOT NULL , " +
					"`hg_players_ign` CHAR(255) NOT NULL ," +
					"`hg_guilds_name` CHAR(32) CHARACTER SET 'utf8' NOT NULL ," +
					"`date` DATETIME NOT NULL ," +
					// Keys
				    "INDEX `fk_hg_perks_awarded_hg_perks1_idx` (`hg_perks_name` ASC) ," +
				    "INDEX `fk_hg_perks_awarded_hg_guilds1_idx` (`hg_guilds_name` ASC) ," +
				    "INDEX `fk_hg_perks_awarded_hg_players1_idx` (`hg_players_ign` ASC) , " +
				    "CONSTRAINT `fk_hg_perks_awarded_hg_perks1`" +
						" FOREIGN KEY (`hg_perks_name` )" + 
						" REFERENCES `" + dbName + "`.`hg_perks` (`name` )" +
						" ON DELETE CASCADE ON UPDATE CASCADE," +
				    " CONSTRAINT `fk_hg_perks_awarded_hg_guilds1`" +
						" FOREIGN KEY (`hg_guilds_name` )" + 
						" REFERENCES `" + dbName + "`.`hg_guilds` (`name` )" +		// TODO: Do an alteration to this table to change it to a guild ID
						" ON DELETE CASCADE ON UPDATE CASCADE," +
				    " CONSTRAINT `fk_hg_perks_awarded_hg_players1`" +
						" FOREIGN KEY (`hg_players_ign` )" + 
						" REFERENCES `" + dbName + "`.`hg_players` (`ign` )" +
						" ON DELETE CASCADE ON UPDATE CASCADE)" +
				" ENGINE = InnoDB");
			
			// Restore SQL modes, etc
			commands.add("USE `" + dbName + "`");
			// The restores run in the reverse order of the saves, each reading back its own @OLD
			// variable.
			commands.add("SET SQL_MODE=@OLD_SQL_MODE");
			commands.add("SET FOREIGN_KEY_CHECKS=@OLD_FOREIGN_KEY_CHECKS");
			commands.add("SET UNIQUE_CHECKS=@OLD_UNIQUE_CHECKS");
		
			// Send SQL statements to database object
			Iterator<String> i = commands.iterator();
			while(i.hasNext()) database.update(i.next());
		
		} catch (Exception e) {
			
			// The first failing statement stops the rest, including the restores above, and
			// setup fails with it.
			throw new IllegalStateException("Can not set up the database! " + e.getMessage(), e);
			
		}
		
	}
	
}

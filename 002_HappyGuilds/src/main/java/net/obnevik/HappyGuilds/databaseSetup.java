/*
 * Creates the plugin's MySQL schema and its five tables by building an ordered list of SQL
 * statements and sending each one through the shared database object. The database name comes from
 * the config key SQL.database and is pasted into every statement in backticks. The first three
 * statements save the session's unique-check, foreign-key-check and SQL-mode settings and then
 * relax them. The last three put those settings back, so the table statements must stay between
 * them.
 */
package net.obnevik.HappyGuilds;

import java.util.ArrayList;

import org.bukkit.configuration.file.FileConfiguration;

public class databaseSetup {

	/**
	 * Both fields are copied from the static HappyGuilds fields when this object is built, so
	 * those fields must be set before it is created.
	 */
	private MySQLDatabase database = HappyGuilds.mySQLDatabase;
	private FileConfiguration config = HappyGuilds.config;

	
	public void setup(){
		
		try {
			ArrayList<String> commands = new ArrayList<String>();

			// If the key is missing, getString returns null and the schema name becomes the text
			// null.
			String dbName = config.getString("SQL.database");
			
			commands.add("SET @OLD_UNIQUE_CHECKS=@@UNIQUE_CHECKS, UNIQUE_CHECKS=0");
			// Foreign key checks are off while the tables are made because hg_players refers to
			// hg_guilds, which is created on the next statement, and hg_guilds refers back to
			// hg_players.
			commands.add("SET @OLD_FOREIGN_KEY_CHECKS=@@FOREIGN_KEY_CHECKS, FOREIGN_KEY_CHECKS=0");
			commands.add("SET @OLD_SQL_MODE=@@SQL_MODE, SQL_MODE=`TRADITIONAL,ALLOW_INVALID_DATES`");
			
			commands.add("CREATE SCHEMA IF NOT EXISTS `" + dbName + "` DEFAULT CHARACTER SET utf8 COLLATE utf8_general_ci");
			
			commands.add("USE `" + dbName + "`");

			
			// A player's guild link is nullable; deleting or renaming the guild cascades to this
			// row.
			commands.add("CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_players` (" +
					"`ign` CHAR(255) NOT NULL ," +
					"`hg_guilds_name` CHAR(32) CHARACTER SET `utf8` NULL , " +
					"PRIMARY KEY (`ign`) , " +
					"INDEX `fk_hg_players_hg_guilds_idx` (`hg_guilds_name` ASC) , " +
					"CONSTRAINT `fk_hg_players_hg_guilds` " +
					"FOREIGN KEY (`hg_guilds_name` ) " +
					"REFERENCES `" + dbName + "`.`hg_guilds` (`name` ) " +
					"ON DELETE CASCADE " +
					"ON UPDATE CASCADE) " +
					"ENGINE = InnoDB");
			
			// The key is the pair of name and owner ign, so the same guild name can appear once
			// per player; the foreign key from hg_players on name alone can use this key because
			// name is its first column.
			commands.add("CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_guilds` (" +
					"`name` CHAR(32) CHARACTER SET `utf8` NOT NULL , " +
					"`hg_players_ign` CHAR(255) NOT NULL , " +
					"`level` INT NOT NULL DEFAULT 0 , " +
					"`date` DATETIME NOT NULL , " +
					"`status` INT NOT NULL DEFAULT 1 , " +
					"PRIMARY KEY (`name`, `hg_players_ign`) , " +
					"INDEX `fk_hg_guilds_hg_players1_idx` (`hg_players_ign` ASC) , " +
					"CONSTRAINT `fk_hg_guilds_hg_players1` " +
					"FOREIGN KEY (`hg_players_ign` ) " +
					"REFERENCES `" + dbName + "`.`hg_players` (`ign` ) " +
					"ON DELETE NO ACTION " +
					"ON UPDATE NO ACTION) " +
					"ENGINE = InnoDB");
			
			
			
			commands.add("CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_servers` (" +
					"`name` CHAR(32) NOT NULL , " +
					"PRIMARY KEY (`name`) ) " +
					"ENGINE = InnoDB");

			
			
			// Perks are keyed by name per server, and each row is removed or renamed along with
			// its server.
			commands.add("CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_perks` (" +
					"`name` CHAR(32) NOT NULL , " +
					"`hg_servers_name` CHAR(32) NOT NULL , " +
					"`data` TEXT NOT NULL , " +
					"`grantcondition` TEXT NOT NULL , " +
					"PRIMARY KEY (`name`, `hg_servers_name`) , " +
					"INDEX `fk_hg_perks_hg_servers1_idx` (`hg_servers_name` ASC) , " +
					"CONSTRAINT `fk_hg_perks_hg_servers1` " +
					"FOREIGN KEY (`hg_servers_name` ) " +
					"REFERENCES `" + dbName + "`.`hg_servers` (`name` ) " +
					"ON DELETE CASCADE " +
					"ON UPDATE CASCADE) " +
					"ENGINE = InnoDB");
					
			
			
					
			// Each award row is unique per perk, player and guild, and it cascades away when any
			// of those three is deleted or renamed.
			commands.add("CREATE  TABLE IF NOT EXISTS `" + dbName + "`.`hg_perks_awarded` (" +
					"`hg_perks_name` CHAR(32) NOT NULL , " +
					"`hg_players_ign` CHAR(255) NOT NULL , " +
					"`hg_guilds_name` CHAR(32) CHARACTER SET `utf8` NOT NULL , " +
					"`date` DATETIME NOT NULL , " +
					"PRIMARY KEY (`hg_perks_name`, `hg_players_ign`, `hg_guilds_name`) , " +
					"INDEX `fk_hg_perks_awarded_hg_players1_idx` (`hg_players_ign` ASC) , " +
					"INDEX `fk_hg_perks_awarded_hg_perks1_idx` (`hg_perks_name` ASC) , " +
					"INDEX `fk_hg_perks_awarded_hg_guilds1_idx` (`hg_guilds_name` ASC) , " +
					"CONSTRAINT `fk_hg_perks_awarded_hg_players1` " +
					"FOREIGN KEY (`hg_players_ign` ) " +
					"REFERENCES `" + dbName + "`.`hg_players` (`ign` ) " +
					"ON DELETE CASCADE " +
					"ON UPDATE CASCADE, " +
					"CONSTRAINT `fk_hg_perks_awarded_hg_perks1` " +
					"FOREIGN KEY (`hg_perks_name` ) " +
					"REFERENCES `" + dbName + "`.`hg_perks` (`name` ) " +
					"ON DELETE CASCADE " +
					"ON UPDATE CASCADE, " +
					"CONSTRAINT `fk_hg_perks_awarded_hg_guilds1` " +
					"FOREIGN KEY (`hg_guilds_name` ) " +
					"REFERENCES `" + dbName + "`.`hg_guilds` (`name` ) " +
					"ON DELETE CASCADE " +
					"ON UPDATE CASCADE) " + 
					"ENGINE = InnoDB");
			
			
			
			
			commands.add("USE `" + dbName + "`");
			commands.add("SET SQL_MODE=@OLD_SQL_MODE");
			commands.add("SET FOREIGN_KEY_CHECKS=@OLD_FOREIGN_KEY_CHECKS");
			commands.add("SET UNIQUE_CHECKS=@OLD_UNIQUE_CHECKS");
			
			// Statements run one by one in list order; the first failure throws and skips the
			// rest, including the restores at the end.
			for(String query : commands){
				database.update(query);
			}
			
			
		} catch (Exception e) {
			// Errors stop setup, and the caller with it.
			throw new IllegalStateException("Can not set up the database! " + e.getMessage(), e);
		}	
	
	}
}

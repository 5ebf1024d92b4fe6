/*
 * Writes default values into the shared configuration when constructed: land pricing, rank names
 * and counts, the city region name and the SQL connection settings.
 */
package net.obnevik.HappyGuilds;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigSetup {
	FileConfiguration config = HappyGuilds.config;

	public ConfigSetup(){
		config.set("BuyLand", true);
		config.set("CityRegionName", "");
		config.set("PricePerBlock", 1);
		// With -1, BuyGuild never uses the flat plot price, since it only applies when
		// PricePerPlot is non-negative.
		config.set("PricePerPlot", -1);
		config.set("NumRanks", 1);
		config.set("BlocksOwnedPerRank", -1);
		config.set("LayersOwnedPerRank", 10);
		config.set("FloorFree", true);
		config.set("Ranks.1", "Member");
		config.set("Ranks.2", "Assistant");
		
		config.set("SQL.host", "");
		config.set("SQL.port", "");
		config.set("SQL.username", "");
		config.set("SQL.password", "");
		// BuyGuild puts this schema name in front of every table it queries.
		config.set("SQL.database", "mc_general");
}
}

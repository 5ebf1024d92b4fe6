/*
 * Runs the plug-in end to end in StandInServer and checks four things: the console output, the
 * database rows, the economy balance and the saved regions.yml. Before each test the server folder
 * is wiped, the test config.yml is copied in and the test database is dropped. Only then is the
 * server built, because its constructor enables the plug-in at once. After each test the plug-in's
 * static connection is closed and cleared, since it outlives the server. Most tests start from
 * found().
 */
package net.obnevik.HappyGuilds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.protection.flags.DefaultFlag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the plug-in in the stand-in server, against the MariaDB named by the test config.yml.
 */
class HappyGuildsTest {
	
	private static final File FOLDER = new File("target/server");
	private static final Path CONFIG = FOLDER.toPath().resolve("plugins/HappyGuilds/config.yml");
	private static final Path REGIONS = FOLDER.toPath().resolve("plugins/WorldGuard/worlds/world/regions.yml");
	/**
	 * run() resets it, so each call returns only the output of its own lines.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private StandInServer server;
	
	// A new server folder holding the test config.yml, and no test database yet
	@BeforeEach
	void start() throws Exception {
		// Clearing first matters because Files.copy without REPLACE_EXISTING fails if a config.yml
		// is left over.
		clear();
		Files.createDirectories(CONFIG.getParent());
		Files.copy(Path.of("src/test/resources/config.yml"), CONFIG);
		Map<String, Map<String, Object>> settings = new Yaml().load(Files.readString(CONFIG));
		Map<String, Object> sql = settings.get("SQL");
		// The URL names no database, so the connection works whether or not the test database
		// exists.
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://" + sql.get("host") + ":" + sql.get("port") + "/", (String) sql.get("username"), (String) sql.get("password"))) {
			// Without the drop, rows from an earlier test could remain.
			conn.createStatement().execute("DROP DATABASE IF EXISTS `" + sql.get("database") + "`");
		}
		// Autoflush hands each println to console at once. The constructor enables the plug-in, so
		// it must come after the copy and the drop.
		server = new StandInServer(FOLDER, getClass().getClassLoader(), new PrintStream(console, true));
	}
	
	@AfterEach
	void stop() throws Exception {
		server.stop();
		// In startCreatesTablesAndFirstStartWritesDefaults this method runs twice. The second
		// time, the failed start has left the field null, so the guard skips the close.
		if (HappyGuilds.mySQLDatabase != null) HappyGuilds.mySQLDatabase.getConnection().close();
		HappyGuilds.mySQLDatabase = null;
	}
	
	private static void clear() throws Exception {
		// Files.walk throws on a missing folder, hence the exists check; the walk also includes
		// the folder itself.
		if (FOLDER.exists()) try (Stream<Path> files = Files.walk(FOLDER.toPath())) {
			// Reverse order puts every path after its children, so each folder is already empty
			// when File.delete reaches it.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
	
	private String run(String... lines) {
		console.reset();
		for (String line : lines) server.handle(line);
		return console.toString();
	}
	
	// Every row as "a,b", rows joined by ";"
	private String rows(String sql, String... values) throws Exception {
		// Reads through the plug-in's own connection, so it sees what the plug-in wrote and needs
		// onEnable to have connected.
		PreparedStatement stmt = HappyGuilds.mySQLDatabase.getConnection().prepareStatement(sql);
		for (int i = 0; i < values.length; i++) stmt.setString(i + 1, values[i]);
		ResultSet rs = stmt.executeQuery();
		List<String> rows = new ArrayList<>();
		while (rs.next()) {
			List<String> row = new ArrayList<>();
			// getString gives null for SQL NULL, which String.join writes as "null": bob, with no
			// guild and no invite, reads "null,null,1".
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
			rows.add(String.join(",", row));
		}
		return String.join(";", rows);
	}
	
	private String player(String name) throws Exception {
		return rows("SELECT hg_guilds_name, invite, rank FROM hg_test.hg_players WHERE ign = ?", name);
	}
	
	// alice founds Knights on plot1, 1000 blocks; bob and carol are online
	private String found() {
		// plot1 spans x 0..9, y 60..69 and z 0..9, which is 10 * 10 * 10 = 1000 blocks, and alice
		// stands at 5 64 5 inside it.
		return run("region plot1 0 60 0 9 69 9", "money alice 1000", "join alice", "join bob", "join carol", "tp alice 5 64 5", "alice /guild create Knights");
	}
	
	private void bobJoins() {
		run("alice /guild invite bob", "bob /guild accept");
	}
	
	// One test per command and event
	
	@Test
	void startCreatesTablesAndFirstStartWritesDefaults() throws Exception {
		// The test config reaches the database, so the start succeeds and the copied config.yml is
		// kept as it was.
		assertEquals("hg_guilds;hg_perks;hg_perks_awarded;hg_players;hg_servers", rows("SHOW TABLES FROM hg_test"));
		assertTrue(Files.readString(CONFIG).contains("host: localhost"));
		
		stop();
		// With the folder cleared there is no config.yml, so this start writes the defaults and
		// then fails to connect with them.
		clear();
		server = new StandInServer(FOLDER, getClass().getClassLoader(), new PrintStream(console, true));
		String config = Files.readString(CONFIG);
		assertTrue(config.contains("PricePerBlock: 1") && config.contains("'2': Assistant") && config.contains("database: mc_general"));
		assertTrue(console.toString().contains("Error occurred while enabling HappyGuilds: Can not connect to the database!"));
	}
	
	@Test
	void joinAddsPlayerRowAndRejoinKeepsIt() throws Exception {
		run("join bob");
		// A first join leaves guild and invite null with rank 1.
		assertEquals("null,null,1", player("bob"));
		found();
		run("join alice");
		assertEquals("Knights,null,0", player("alice"));
	}
	
	@Test
	void chatOfGuildMemberCarriesGuildTag() {
		found();
		String out = run("alice hello there", "bob hi");
		assertTrue(out.contains("[all] [Knights] alice: hello there"));
		assertTrue(out.contains("<bob> hi"));
	}
	
	@Test
	void createBuysPlotAndFoundsGuild() throws Exception {
		assertTrue(found().contains("[to alice] Congratulations! You have claimed a plot for Knights!"));
		assertEquals("Knights,alice,plot1", rows("SELECT name, hg_players_ign, plot FROM hg_test.hg_guilds"));
		assertEquals("Knights,null,0", player("alice"));
		// 1000 blocks at 1 each, less the 100 of the free floor
		assertEquals(100.0, HappyGuilds.econ.getBalance("alice"));
		// The founder is also saved as owner of the plot region.
		assertTrue(Files.readString(REGIONS).contains("owners: [alice]"));
	}
	
	@Test
	void inviteAsksPlayerAndRecordsInvite() throws Exception {
		found();
		String out = run("alice /guild invite bob");
		assertTrue(out.contains("[to bob] You have been invited to join Knights!"));
		assertTrue(out.contains("[to alice] Invite sent to bob!"));
		// The invite column holds the guild name, while bob's guild stays null until he accepts.
		assertEquals("null,Knights,1", player("bob"));
	}
	
	@Test
	void acceptJoinsAndDeclineDoesNot() throws Exception {
		found();
		run("alice /guild invite bob", "alice /guild invite carol");
		assertTrue(run("bob /guild accept").contains("[to bob] Congratulations! You are now part of Knights!"));
		assertTrue(run("carol /guild decline").contains("[to carol] You have declined an invitation to join Knights!"));
		assertEquals("Knights,null,1", player("bob"));
		assertEquals("null,null,1", player("carol"));
		// Declining cleared the invite, so a later accept finds none.
		assertTrue(run("carol /guild accept").contains("No pending invitiations!"));
	}
	
	@Test
	void promoteRaisesRankAndOwnerGetsPlot() throws Exception {
		found();
		bobJoins();
		assertTrue(run("alice /guild promote bob Assistant").contains("[to alice] bob has been promoted to Assistant!"));
		assertEquals("Knights,null,2", player("bob"));
		run("alice /guild promote bob owner");
		assertEquals("Knights,null,0", player("bob"));
		assertTrue(Files.readString(REGIONS).contains("owners: [alice, bob]"));
	}
	
	@Test
	void demoteLowersRank() throws Exception {
		found();
		bobJoins();
		run("alice /guild promote bob Assistant");
		assertTrue(run("alice /guild demote bob member").contains("[to alice] bob has been demoted to Member!"));
		assertEquals("Knights,null,1", player("bob"));
		// bob is back at rank 1 and Assistant is rank 2, which demote refuses.
		assertTrue(run("alice /guild demote bob Assistant").contains("Can not demote a member to a higher rank!"));
	}
	
	@Test
	void leaveTakesPlayerOutOfGuild() throws Exception {
		found();
		bobJoins();
		assertTrue(run("bob /guild leave").contains("[to bob] You have just left Knights!"));
		// Leaving sets rank 100, not the 1 that a first join gives.
		assertEquals("null,null,100", player("bob"));
	}
	
	@Test
	void removeDeletesGuildAndFreesPlot() throws Exception {
		found();
		assertTrue(run("alice /guild remove").contains("[to alice] Knights removed!"));
		assertEquals("", rows("SELECT name FROM hg_test.hg_guilds"));
		assertEquals("null,null,100", player("alice"));
		assertTrue(Files.readString(REGIONS).contains("owners: []"));
		// alice lost her rank 0 on removal, so a second remove fails the owner check.
		assertTrue(run("alice /guild remove").contains("Only owners may remove their guild!"));
	}
	
	@Test
	void listShowsCountAndNames() {
		found();
		// plot2 spans x 20..29, apart from plot1, and bob stands inside it.
		run("region plot2 20 60 0 29 69 9", "money bob 1000", "tp bob 25 64 5", "bob /guild create Archers");
		String out = run("carol /guild list");
		assertTrue(out.contains("[to carol] ----------Guilds(2)----------"));
		assertTrue(out.contains("[to carol] *Archers") && out.contains("[to carol] *Knights"));
	}
	
	@Test
	void infoShowsPlotOwnersAndMembers() {
		found();
		bobJoins();
		assertTrue(run("carol /guild info Knights").contains("----------Knights----------\n[to carol] Plot: plot1\n[to carol] Owners: alice\n[to carol] Members: bob"));
		assertTrue(run("carol /guild info Nobody").contains("Guild: 'Nobody' does not exist!"));
	}
	
	@Test
	void hereShowsGuildOfPlotStoodIn() {
		found();
		// city covers -100..100 on x and z and 0..255 on y, so it contains both plots and the
		// point 50 64 50.
		run("region city -100 0 -100 100 255 100", "region plot2 20 60 0 29 69 9");
		// 200 64 200 lies in no region and 50 64 50 lies only in city; both count as no plot.
		assertTrue(run("tp carol 200 64 200", "carol /guild here").contains("No plot at your position!"));
		assertTrue(run("tp carol 50 64 50", "carol /guild here").contains("No plot at your position!"));
		assertTrue(run("tp carol 5 64 5", "carol /guild here").contains("[to carol] Plot: plot1"));
		// 25 64 5 lies in city and plot2, and no guild has bought plot2.
		assertTrue(run("tp carol 25 64 5", "carol /guild here").contains("No guild in this plot!"));
	}
	
	@Test
	void worldGuardHelperChangesAndSavesRegions() throws Exception {
		WorldGuardHelper helper = new WorldGuardHelper("world");
		ProtectedRegion region = helper.setDefaultFlags(new ProtectedRegion("p", new Vector(0, 0, 0), new Vector(1, 1, 1)));
		assertEquals(StateFlag.State.ALLOW, region.getFlag(DefaultFlag.PLACE_VEHICLE));
		assertEquals(StateFlag.State.ALLOW, region.getFlag(DefaultFlag.DESTROY_VEHICLE));
		helper.addRegion(region);
		assertTrue(helper.addMember("p", "bob"));
		assertFalse(helper.addMember("none", "bob"));
		// Each run handles one line and then one scheduler tick before regions.yml is read.
		run("join bob");
		assertTrue(Files.readString(REGIONS).contains("members: [bob]"));
		helper.removeMembers("p");
		run("join bob");
		assertTrue(Files.readString(REGIONS).contains("members: []"));
		helper.removeRegion("p");
		run("join bob");
		assertFalse(Files.readString(REGIONS).contains("p:"));
		assertTrue(helper.generateWorldGuardId("plot").matches("world/plot/\\d+"));
	}
	
	// The rules those rest on
	
	@Test
	void plotPriceFollowsFloorAndPlotSettings() {
		run("region plot1 0 60 0 9 69 9", "money alice 900", "join alice", "tp alice 5 64 5");
		HappyGuilds.config.set("PricePerBlock", 2);
		// Worked: 1000 blocks at 2 is 2000, less 200 for the 100 free floor blocks, gives 1800
		// against 900.
		assertTrue(run("alice /guild create Knights").contains("Not enough money. Need: 1800. You Have: 900.0"));
		HappyGuilds.config.set("PricePerBlock", 1);
		HappyGuilds.config.set("FloorFree", false);
		// Without the free floor, 1000 blocks at 1 need 1000.
		assertTrue(run("alice /guild create Knights").contains("Not enough money. Need: 1000. You Have: 900.0"));
		HappyGuilds.config.set("PricePerBlock", 0);
		HappyGuilds.config.set("PricePerPlot", 300);
		run("alice /guild create Knights");
		// With no block price the plot costs 300, so 900 - 300 leaves 600.
		assertEquals(600.0, HappyGuilds.econ.getBalance("alice"));
	}
	
	@Test
	void createRefusesOwnedPlotMemberAndTakenName() throws Exception {
		found();
		run("region plot2 20 60 0 29 69 9", "money bob 2000", "tp bob 5 64 5");
		assertTrue(run("bob /guild create Archers").contains("Plot already owned by: [alice]"));
		run("money alice 1000", "tp alice 25 64 5", "tp bob 25 64 5");
		assertTrue(run("alice /guild create Archers").contains("You are already in a guild!"));
		assertTrue(run("bob /guild create Knights").contains("Guild 'Knights' already exists!"));
		assertEquals("Knights", rows("SELECT name FROM hg_test.hg_guilds"));
		// Refused attempts charge nothing, so bob keeps 2000.
		assertEquals(2000.0, HappyGuilds.econ.getBalance("bob"));
	}
	
	@Test
	void rankNamesMapToNumbers() {
		found();
		Guilds guilds = new Guilds();
		assertEquals(0, guilds.rankFromConfig("Owner"));
		assertEquals(2, guilds.rankFromConfig("assistant"));
		assertEquals(-1, guilds.rankFromConfig("Elder"));
		// bob is not even in Knights; onCommand reports the unknown rank before promoteMember
		// runs.
		assertTrue(run("alice /guild promote bob Elder").contains("[to alice] No rank named Elder!"));
	}
	
	@Test
	void inviteChecksRunInOrder() {
		found();
		bobJoins();
		// Each line fails at a different check: self, own guild, ownership, existing membership,
		// then online. dave never joined.
		assertTrue(run("carol /guild invite carol").contains("You can not invite yourself to a guild!"));
		assertTrue(run("carol /guild invite bob").contains("[to carol] You are not in a guild!"));
		assertTrue(run("bob /guild invite carol").contains("You are not an owner of Knights! Only owners can invite!"));
		assertTrue(run("alice /guild invite bob").contains("bob is already part of Knights!"));
		assertTrue(run("alice /guild invite dave").contains("Player: dave is not online!"));
	}
	
	@Test
	void onlyOwnersPromoteDemoteAndRemove() {
		found();
		bobJoins();
		assertTrue(run("bob /guild promote bob Assistant").contains("Only owners may promote members!"));
		assertTrue(run("bob /guild demote bob Member").contains("Only owners may demote members!"));
		assertTrue(run("bob /guild remove").contains("Only owners may remove their guild!"));
	}
	
	@Test
	void onlyOwnerCanNotLeaveOrDemoteSelf() throws Exception {
		found();
		assertTrue(run("alice /guild leave").contains("You are the only owner of Knights! Promote someone else to owner to leave!"));
		String out = run("alice /guild demote alice Member");
		assertTrue(out.contains("Can not demote without another owner!"));
		assertFalse(out.contains("has been demoted"));
		assertEquals("Knights,null,0", player("alice"));
	}
	
	@Test
	void guildWithMembersCanNotBeRemoved() throws Exception {
		found();
		bobJoins();
		assertTrue(run("alice /guild remove").contains("You can not remove a guild with members in it!"));
		assertEquals("Knights", rows("SELECT name FROM hg_test.hg_guilds"));
	}
	
	@Test
	void wrongArgumentCountShowsUsage() {
		found();
		// The reply is plugin.yml's usage with <command> replaced by the label, shown because
		// invite with one argument matches no branch.
		assertTrue(run("alice /guild invite").contains("[to alice] /guild create <name> | invite <player>"));
		assertTrue(run("alice /guild").contains("[to alice] /guild create <name>"));
	}
	
}

package net.obnevik.HappyGuilds;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The one connection that every class shares, so the database chosen by databaseSetup's USE
 * holds for the statements that follow it.
 */
public class MySQLDatabase {
	
	private Connection conn;
	
	public MySQLDatabase(String host, String port, String username, String password) throws Exception {
		
		// The driver is packed in this plug-in's jar, which the server's class loader does not see.
		Class.forName("org.mariadb.jdbc.Driver");
		conn = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/", username, password);
		
	}
	
	public Connection getConnection() {
		return conn;
	}
	
	public void update(String sql) throws SQLException {
		
		Statement stmt = conn.createStatement();
		stmt.executeUpdate(sql);
		stmt.close();
		
	}
	
}

package me.QuaroLio.PointsAPI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.plugin.Plugin;

/**
 * Connection to the MySQL database jdbc:mysql://host:port/database. A failed connect prints the
 * error and leaves the connection null, so the caller's next use of it throws a
 * NullPointerException. getConnection opens the connection again when a caller has closed it.
 */
public class MySQL {
	private final String url, user, password;
	private Connection connection;
	
	public MySQL(Plugin plugin, String host, String port, String database, String user, String password){
		this.url = "jdbc:mysql://" + host + ":" + port + "/" + database;
		this.user = user;
		this.password = password;
	}
	
	public Connection openConnection(){
		if(!checkConnection()){
			try {
				connection = DriverManager.getConnection(url, user, password);
			} catch (SQLException e) {
				e.printStackTrace();
				connection = null;
			}
		}
		return connection;
	}
	
	public boolean checkConnection(){
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}
	
	public Connection getConnection(){
		return openConnection();
	}
	
	public void updateSQL(String sql){
		try {
			getConnection().createStatement().executeUpdate(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void closeConnection(){
		try {
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		connection = null;
	}
}

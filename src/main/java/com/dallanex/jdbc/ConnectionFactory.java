/*
 * Reads the settings for a connection name from jdbc.properties through PropertiesUtil, loads the
 * driver class when one is given and opens the connection with DriverManager. getConnection(name)
 * always turns auto-commit off, so callers must commit. getConnection(boolean) opens "default" in
 * the mode requested.
 */
package com.dallanex.jdbc;

import com.dallanex.util.PropertiesUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens the connections named in jdbc.properties in the working directory, each given by
 * NAME.driver, NAME.url, NAME.user and NAME.password; the default connection is named "default".
 */
public class ConnectionFactory {
	private static final String PROP_FILE = "jdbc.properties";

	/**
	 * The named connection, with auto-commit off.
	 */
	public static Connection getConnection(String name) throws SQLException, ClassNotFoundException {
		Connection conn = open(name);
		conn.setAutoCommit(false);
		return conn;
	}

	public static Connection getConnection(boolean autoCommit) throws SQLException, ClassNotFoundException {
		Connection conn = open("default");
		conn.setAutoCommit(autoCommit);
		return conn;
	}

	private static Connection open(String name) throws SQLException, ClassNotFoundException {
		String url = PropertiesUtil.getString(PROP_FILE, name + ".url");
		// A name with no url is refused before any driver work, with a message naming the missing
		// key, such as "no x.url in jdbc.properties".
		if (url == null)
			throw new SQLException("no " + name + ".url in " + PROP_FILE);
		String driver = PropertiesUtil.getString(PROP_FILE, name + ".driver");
		// Without a driver entry, DriverManager relies on drivers that are already registered.
		if (driver != null)
			Class.forName(driver);
		// A missing user or password entry is passed on as null.
		return DriverManager.getConnection(url, PropertiesUtil.getString(PROP_FILE, name + ".user"),
				PropertiesUtil.getString(PROP_FILE, name + ".password"));
	}
}

/*
 * Stand-in for the maker's system framework, which can't be had: a database connection with only
 * the members that the connectors call, handing on to JDBC. H2 stands in for the Oracle and DB2
 * servers; the H2 mode in the URL (MODE=Oracle or MODE=DB2) tells which one, and this class adds
 * only what H2 lacks of that vendor's SQL and error codes.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Connection {

	final java.sql.Connection jdbc;

	/** ORACLE, DB2, or empty when the URL names neither. */
	private final String vendor;

	public Connection(String url, String user, String password) throws SQLException {
		jdbc = DriverManager.getConnection(url, user, password);
		Matcher mode = Pattern.compile("(?i);MODE=(ORACLE|DB2)").matcher(url);
		vendor = mode.find() ? mode.group(1).toUpperCase(Locale.ROOT) : "";
	}

	public Statement createStatement() throws SQLException {
		return new Statement(this, jdbc.createStatement());
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			return new PreparedStatement(this, jdbc.prepareStatement(translate(sql)), sql);
		} catch (SQLException e) {
			throw vendorError(e);
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return new DatabaseMetaData(jdbc);
	}

	/**
	 * Rewrites, outside string literals, the vendor SQL that H2 lacks: Oracle's empty_blob() as an
	 * empty binary, DB2's LOB option NOT LOGGED left out, and DB2's BLOB('text') as the text's bytes.
	 */
	String translate(String sql) {
		// Splitting on quotes puts the text outside literals at even indexes; a doubled quote
		// inside a literal gives an empty even part, which nothing matches.
		String[] parts = sql.split("'", -1);
		for (int i = 0; i < parts.length; i += 2) {
			if (vendor.equals("ORACLE"))
				parts[i] = parts[i].replaceAll("(?i)\\bempty_blob\\s*\\(\\s*\\)", "X''");
			if (vendor.equals("DB2"))
				parts[i] = parts[i].replaceAll("(?i)\\s+NOT\\s+LOGGED\\b", "")
						.replaceAll("(?i)\\bBLOB\\s*\\(\\s*$", "STRINGTOUTF8(");
		}
		return String.join("'", parts);
	}

	/**
	 * Reports a missing table as the vendor does (Oracle's 942; DB2's -204 with SQLState 42S02),
	 * and a missing column as DB2 does (-206 with SQLState 42S22). H2 says 42S02 for a missing
	 * table, or 42S04 when the database holds no table at all.
	 */
	SQLException vendorError(SQLException e) {
		boolean noTable = "42S02".equals(e.getSQLState()) || "42S04".equals(e.getSQLState());
		if (noTable && vendor.equals("ORACLE"))
			return new SQLException("ORA-00942: " + e.getMessage(), "42000", 942, e);
		if (noTable && vendor.equals("DB2"))
			return new SQLException(e.getMessage(), "42S02", -204, e);
		if ("42S22".equals(e.getSQLState()) && vendor.equals("DB2"))
			return new SQLException(e.getMessage(), "42S22", -206, e);
		return e;
	}
}

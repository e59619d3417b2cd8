/*
 * Stand-in for the maker's system framework, which can't be had: result metadata with only the
 * members that the connectors call, handing on to JDBC.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.sql.SQLException;

public class ResultSetMetaData {

	private final java.sql.ResultSetMetaData jdbc;

	ResultSetMetaData(java.sql.ResultSetMetaData jdbc) {
		this.jdbc = jdbc;
	}

	public int getColumnCount() throws SQLException {
		return jdbc.getColumnCount();
	}

	public String getColumnName(int column) throws SQLException {
		return jdbc.getColumnName(column);
	}
}

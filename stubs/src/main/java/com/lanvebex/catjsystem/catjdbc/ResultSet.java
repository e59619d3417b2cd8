/*
 * Stand-in for the maker's system framework, which can't be had: a result set with only the
 * members that the connectors call, handing on to JDBC.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.io.InputStream;
import java.sql.SQLException;

public class ResultSet {

	private final java.sql.ResultSet jdbc;

	/** The prepared statement that read these rows; null for a plain statement. */
	private final PreparedStatement statement;

	ResultSet(java.sql.ResultSet jdbc, PreparedStatement statement) {
		this.jdbc = jdbc;
		this.statement = statement;
	}

	public boolean next() throws SQLException {
		return jdbc.next();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return new ResultSetMetaData(jdbc.getMetaData());
	}

	public String getString(String column) throws SQLException {
		return jdbc.getString(column);
	}

	public byte[] getBytes(String column) throws SQLException {
		return jdbc.getBytes(column);
	}

	public InputStream getBinaryStream(String column) throws SQLException {
		return jdbc.getBinaryStream(column);
	}

	public boolean wasNull() throws SQLException {
		return jdbc.wasNull();
	}

	/**
	 * The BLOB column that a SELECT ... FOR UPDATE chose, as Oracle's LOB locator: writing through
	 * it changes that column of the selected rows, even when the value is empty or NULL.
	 */
	public Blob getBlob(int column) throws SQLException {
		return new Blob(statement);
	}

	public void close() throws SQLException {
		jdbc.close();
	}
}

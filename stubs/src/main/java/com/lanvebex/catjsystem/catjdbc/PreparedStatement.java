/*
 * Stand-in for the maker's system framework, which can't be had: a prepared statement with only
 * the members that the connectors call, handing on to JDBC. It keeps the strings bound to it, so
 * that a Blob read through a SELECT ... FOR UPDATE can be written back to the rows it chose.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TreeMap;

public class PreparedStatement extends Statement {

	/** The SQL as the caller wrote it. */
	final String sql;

	final TreeMap<Integer, String> strings = new TreeMap<Integer, String>();

	PreparedStatement(Connection con, java.sql.PreparedStatement jdbc, String sql) {
		super(con, jdbc);
		this.sql = sql;
	}

	private java.sql.PreparedStatement prepared() {
		return (java.sql.PreparedStatement) jdbc;
	}

	public void setString(int index, String value) throws SQLException {
		strings.put(index, value);
		prepared().setString(index, value);
	}

	public void setBinaryStream(int index, InputStream stream, int length) throws SQLException {
		prepared().setBinaryStream(index, stream, length);
	}

	public void setDate(int index, Date value) throws SQLException {
		prepared().setDate(index, value);
	}

	public void setTimestamp(int index, Timestamp value) throws SQLException {
		prepared().setTimestamp(index, value);
	}

	public ResultSet executeQuery() throws SQLException {
		try {
			return new ResultSet(prepared().executeQuery(), this);
		} catch (SQLException e) {
			throw con.vendorError(e);
		}
	}

	public int executeUpdate() throws SQLException {
		try {
			return prepared().executeUpdate();
		} catch (SQLException e) {
			throw con.vendorError(e);
		}
	}
}

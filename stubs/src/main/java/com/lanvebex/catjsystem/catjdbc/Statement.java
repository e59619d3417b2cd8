/*
 * Stand-in for the maker's system framework, which can't be had: a statement with only the members
 * that the connectors call, handing on to JDBC through the vendor rewriting of its Connection.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.sql.SQLException;

public class Statement {

	final Connection con;

	final java.sql.Statement jdbc;

	Statement(Connection con, java.sql.Statement jdbc) {
		this.con = con;
		this.jdbc = jdbc;
	}

	public ResultSet executeQuery(String query) throws SQLException {
		try {
			return new ResultSet(jdbc.executeQuery(con.translate(query)), null);
		} catch (SQLException e) {
			throw con.vendorError(e);
		}
	}

	public int executeUpdate(String update) throws SQLException {
		try {
			return jdbc.executeUpdate(con.translate(update));
		} catch (SQLException e) {
			throw con.vendorError(e);
		}
	}

	public void close() throws SQLException {
		jdbc.close();
	}
}

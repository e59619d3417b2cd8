/*
 * Stand-in for the maker's system framework, which can't be had: the LOB locator of a column that
 * a SELECT <column> FROM <table> WHERE ... FOR UPDATE chose. H2 can't write through such a Blob,
 * so the value is read and stored again by a SELECT and an UPDATE of that column with the same
 * WHERE and the same bound values.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Blob {

	private static final Pattern FOR_UPDATE = Pattern
			.compile("(?is)\\s*select\\s+(\\w+)\\s+from\\s+(\\S+)\\s+(where\\s.*?)\\s*for\\s+update\\s*");

	private final PreparedStatement select;

	/** The column, the table and the WHERE of the select. */
	private final Matcher parts;

	Blob(PreparedStatement select) throws SQLException {
		this.select = select;
		parts = FOR_UPDATE.matcher(select.sql);
		if (!parts.matches())
			throw new SQLException("not a SELECT <column> FROM <table> WHERE ... FOR UPDATE: " + select.sql);
	}

	/**
	 * Once the stream is closed, the bytes written replace the value from its first byte on; the
	 * bytes of a longer value past them stay, as through a LOB locator.
	 */
	public OutputStream setBinaryStream(long position) throws SQLException {
		return new ByteArrayOutputStream() {
			public void close() throws IOException {
				try {
					byte[] value = read();
					if (value.length < count)
						value = new byte[count];
					System.arraycopy(buf, 0, value, 0, count);
					store(value);
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}
		};
	}

	/** Keeps the first length bytes of the value. */
	public void truncate(long length) throws SQLException {
		byte[] value = read();
		store(Arrays.copyOf(value, (int) Math.min(length, value.length)));
	}

	/** The value of the first row chosen, empty when NULL. */
	private byte[] read() throws SQLException {
		byte[] value = null;
		try (java.sql.PreparedStatement statement = bind("SELECT " + parts.group(1) + " FROM " + parts.group(2) + " "
				+ parts.group(3), 0); java.sql.ResultSet rows = statement.executeQuery()) {
			if (rows.next())
				value = rows.getBytes(1);
		}
		return value == null ? new byte[0] : value;
	}

	private void store(byte[] value) throws SQLException {
		try (java.sql.PreparedStatement statement = bind("UPDATE " + parts.group(2) + " SET " + parts.group(1) + " = ? "
				+ parts.group(3), 1)) {
			statement.setBytes(1, value);
			statement.executeUpdate();
		}
	}

	/** The statement, with the strings bound to the select moved on by shift places. */
	private java.sql.PreparedStatement bind(String sql, int shift) throws SQLException {
		java.sql.PreparedStatement statement = select.con.jdbc.prepareStatement(sql);
		for (Map.Entry<Integer, String> bound : select.strings.entrySet())
			statement.setString(bound.getKey() + shift, bound.getValue());
		return statement;
	}
}

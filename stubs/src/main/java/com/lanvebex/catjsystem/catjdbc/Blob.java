/*
 * Stand-in for the maker's system framework, which can't be had: the LOB locator of a column that
 * a SELECT <column> FROM <table> WHERE ... FOR UPDATE chose. H2 can't write through such a Blob,
 * so the bytes written are stored, when the stream is closed, by an UPDATE of that column with the
 * same WHERE and the same bound values.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Blob {

	private static final Pattern FOR_UPDATE = Pattern
			.compile("(?is)\\s*select\\s+(\\w+)\\s+from\\s+(\\S+)\\s+(where\\s.*?)\\s*for\\s+update\\s*");

	private final PreparedStatement select;

	Blob(PreparedStatement select) {
		this.select = select;
	}

	/** The whole value becomes what is written, from the start, once the stream is closed. */
	public OutputStream setBinaryStream(long position) throws SQLException {
		final Matcher parts = FOR_UPDATE.matcher(select.sql);
		if (!parts.matches())
			throw new SQLException("not a SELECT <column> FROM <table> WHERE ... FOR UPDATE: " + select.sql);
		return new ByteArrayOutputStream() {
			public void close() throws IOException {
				String update = "UPDATE " + parts.group(2) + " SET " + parts.group(1) + " = ? " + parts.group(3);
				try (java.sql.PreparedStatement statement = select.con.jdbc.prepareStatement(update)) {
					statement.setBytes(1, toByteArray());
					for (Map.Entry<Integer, String> bound : select.strings.entrySet())
						statement.setString(bound.getKey() + 1, bound.getValue());
					statement.executeUpdate();
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}
		};
	}
}

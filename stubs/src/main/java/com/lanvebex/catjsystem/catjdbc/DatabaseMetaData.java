/*
 * Stand-in for the maker's system framework, which can't be had: database metadata with only the
 * member that the connectors call, handing on to JDBC.
 */
package com.lanvebex.catjsystem.catjdbc;

import java.sql.SQLException;
import java.util.Locale;

public class DatabaseMetaData {

	private final java.sql.Connection jdbc;

	DatabaseMetaData(java.sql.Connection jdbc) {
		this.jdbc = jdbc;
	}

	/** True when a table or view of that name, matched as unquoted names are stored, exists. */
	public boolean tableExists(String name) throws SQLException {
		java.sql.DatabaseMetaData meta = jdbc.getMetaData();
		if (meta.storesUpperCaseIdentifiers())
			name = name.toUpperCase(Locale.ROOT);
		else if (meta.storesLowerCaseIdentifiers())
			name = name.toLowerCase(Locale.ROOT);
		String escape = meta.getSearchStringEscape();
		String pattern = name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
		try (java.sql.ResultSet tables = meta.getTables(null, jdbc.getSchema(), pattern, null)) {
			return tables.next();
		}
	}
}

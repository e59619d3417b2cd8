/*
 * connection() answers true when FAVORITEDBURL names an H2 database, and false rather than
 * throwing when no JDBC driver takes the URL.
 */
package com.lanvebex.enovfederationaccess.enovfdasoap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GenericConnectTest {

	@Test
	public void connectionOpensTheDatabaseOfTheSettings() {
		System.setProperty("FAVORITEDBURL", "jdbc:h2:mem:settings;MODE=Oracle");
		assertTrue(new OracleConnect().connection());
		System.setProperty("FAVORITEDBURL", "jdbc:nodriver:favorites");
		assertFalse(new OracleConnect().connection());
	}
}

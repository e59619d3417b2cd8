/*
 * Runs the shared connector tests against dbConnect on H2 in DB2 mode, then two of its own:
 * building tables after one was dropped, and dates and byte arrays read back as text.
 */
package com.lanvebex.enovfederationaccess.enovfdasoap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class DbConnectTest extends ConnectorContract {

	public DbConnectTest() {
		super(dbConnect.class, "DB2");
	}

	@Test
	public void secondCreateTableStillReachesDocMeta() throws Exception {
		schema();
		store.genericAdd("Workspace", workspace("W1", "Projects"));
		sql("DROP TABLE DOCMETA");
		// On a schema that mostly exists, createTableWS must throw yet still create the dropped
		// DOCMETA, and the workspace row added before must survive.
		assertThrows(SQLException.class, () -> store.createTableWS());
		assertTrue(exists("DOCMETA"));
		assertEquals(Arrays.asList("Projects"), workspaceNames());
	}

	@Test
	public void storesDatesAndBlobsAsBase64Text() throws Exception {
		schema();
		Hashtable workspace = workspace("W1", "Projects");
		workspace.put("Workspace_ACL", "acl".getBytes());
		store.genericAdd("Workspace", workspace);
		String[] columns = { "Workspace_CreateDate", "Workspace_ACL" };

		// The date reads back as 2001-02-03 and the byte[] ACL as the text in the assertion; the
		// update with other bytes must change that text.
		assertEquals("[{RichAtt:Workspace_CreateDate=2001-02-03, RichAtt:Workspace_ACL=YWNs}]",
				store.genericGet("Workspace", ALL, columns).toString());
		store.genericUpdate("Workspace", values("Workspace_ACL", "all".getBytes()), where("Workspace_ID", "=", "W1"));
		assertEquals("[{RichAtt:Workspace_CreateDate=2001-02-03, RichAtt:Workspace_ACL=YWxs}]",
				store.genericGet("Workspace", ALL, columns).toString());
	}
}

/*
 * Runs the shared connector tests against OracleConnect on H2 in Oracle mode, then checks that a
 * repeated createTableWS throws without losing rows, and how byte arrays, an unset text column and
 * the creation date are stored and updated.
 */
package com.lanvebex.enovfederationaccess.enovfdasoap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class OracleConnectTest extends ConnectorContract {

	public OracleConnectTest() {
		super(OracleConnect.class, "Oracle");
	}

	@Test
	public void secondCreateTableThrows() throws Exception {
		schema();
		store.genericAdd("Workspace", workspace("W1", "Projects"));
		assertThrows(SQLException.class, () -> store.createTableWS());
		// The row added before the failed call must still be readable.
		assertEquals(Arrays.asList("Projects"), workspaceNames());
	}

	@Test
	public void addsSysdateAndWritesBlobsThroughForUpdate() throws Exception {
		schema();
		Hashtable workspace = workspace("W1", "Projects");
		workspace.put("Workspace_ACL", "acl".getBytes());
		store.genericAdd("Workspace", workspace);
		Hashtable document = document("D1");
		document.put("Document_BLOB", "content".getBytes());
		store.genericAdd("Document", document);
		String[] acl = { "Workspace_ACL", "Workspace_SH_DESC" };
		String[] blob = { "Document_BLOB" };

		// Workspace_SH_DESC was never set, and comes back as an empty string rather than null.
		assertEquals("[{RichAtt:Workspace_ACL=YWNs, RichAtt:Workspace_SH_DESC=}]", store.genericGet("Workspace", ALL, acl).toString());
		assertEquals("[{RichAtt:Document_BLOB=Y29udGVudA==}]", store.genericGet("Document", ALL, blob).toString());
		// The creation date read back must not be the supplied 2001-02-03, so the connector stores
		// some other date.
		assertFalse(column(store.genericGet("Workspace", ALL, new String[] { "Workspace_CreateDate" }),
				"Workspace_CreateDate").get(0).startsWith("2001"));

		store.genericUpdate("Workspace", values("Workspace_ACL", "all".getBytes()), where("Workspace_ID", "=", "W1"));
		// The condition names the column DID rather than Document_ID.
		store.genericUpdate("Document", values("Document_BLOB", "new".getBytes()), where("DID", "=", "D1"));
		assertEquals("[{RichAtt:Workspace_ACL=YWxs, RichAtt:Workspace_SH_DESC=}]", store.genericGet("Workspace", ALL, acl).toString());
		assertEquals("[{RichAtt:Document_BLOB=bmV3}]", store.genericGet("Document", ALL, blob).toString());

		// One update mixes a text column and a byte array, and both must change.
		store.genericUpdate("Workspace", values("Workspace_SH_DESC", "brief", "Workspace_ACL", "b".getBytes()),
				where("Workspace_ID", "=", "W1"));
		assertEquals("[{RichAtt:Workspace_ACL=Yg==, RichAtt:Workspace_SH_DESC=brief}]", store.genericGet("Workspace", ALL, acl).toString());
	}
}

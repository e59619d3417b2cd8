/*
 * Checks the later dbConnect beyond the shared tests: a schema rerun keeps rows, an old DOCUMENT
 * table is brought up to date by the first add, dates, timestamps and byte arrays round-trip, a
 * failing add throws, and ordered reads sort by a plain column.
 */
package com.lanvebex.enovfederationaccess.enovfdasoap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** 002's dbConnect: the shared connector tests, then its own. */
public class LaterDbConnectTest extends ConnectorContract {

	private static final String[] STAMPED = { "Document_ID", "Document_CreateDate", "Document_TimeStamp" };

	public LaterDbConnectTest() {
		super(dbConnect.class, "DB2");
	}

	private static Hashtable stamped(String id) {
		Hashtable document = document(id);
		// A java.util.Date carrying a time of day; the tests expect only 2001-02-03 back from the
		// date column, while the Timestamp keeps 04:05:06.
		document.put("Document_CreateDate", new java.util.Date(Timestamp.valueOf("2001-02-03 04:05:06").getTime()));
		document.put("Document_TimeStamp", Timestamp.valueOf("2001-02-03 04:05:06"));
		return document;
	}

	@Test
	public void secondSchemaRunKeepsRowsAndRebuildsDocf() throws Exception {
		schema();
		store.genericAdd("Workspace", workspace("W1", "Projects"));
		store.genericAdd("Document", document("D1"));
		store.genericAdd("Contain", values("Document_ID", "D1", "WSID", "W1", "Document_TimeStamp",
				Timestamp.valueOf("2001-02-03 04:05:06")));
		// Building tables and views a second time must not throw, must keep the rows and must
		// leave DOCF showing the timestamp stored with Contain.
		schema();
		assertSchema();
		assertEquals(Arrays.asList("Projects"), workspaceNames());
		assertEquals("[{RichAtt:Document_ID=D1, RichAtt:Document_TimeStamp=2001-02-03 04:05:06}]", store.genericGet("DOCF",
				where("Workspace_ID", "=", "W1"), new String[] { "Document_ID", "Document_TimeStamp" }).toString());
	}

	@Test
	public void addsDatesTimestampsAndBlobs() throws Exception {
		schema();
		Hashtable document = stamped("D1");
		document.put("Document_BLOB", "content".getBytes());
		store.genericAdd("Document", document);
		String[] columns = { "Document_CreateDate", "Document_TimeStamp", "Document_BLOB" };

		assertEquals("[{RichAtt:Document_CreateDate=2001-02-03, RichAtt:Document_TimeStamp=2001-02-03 04:05:06, "
				+ "RichAtt:Document_BLOB=Y29udGVudA==}]", store.genericGet("Document", ALL, columns).toString());
		// The update picks the row by Document_ID and the read by like name%, which matches the
		// name name of D1.
		store.genericUpdate("Document", values("Document_BLOB", "new".getBytes()), where("Document_ID", "=", "D1"));
		assertEquals("[{RichAtt:Document_BLOB=bmV3}]",
				store.genericGet("Document", where("Document_Name", "like", "name%"), new String[] { "Document_BLOB" }).toString());
	}

	@Test
	public void addMigratesDocumentWithoutTimestamp() throws Exception {
		// Only a DOCUMENT table without any column for Document_TimeStamp exists; the add must
		// bring it and every other table and view into place before writing the row.
		sql("CREATE TABLE DOCUMENT (DID VARCHAR(512) NOT NULL, DCHECK VARCHAR(50), DPATH CLOB, DNAME VARCHAR(512) NOT NULL,"
				+ " DCREATEUID VARCHAR(100) NOT NULL, DCREATEDATE DATE NOT NULL, DBLOB BLOB, ICON VARCHAR(254),"
				+ " MIMETYPE VARCHAR(50), DOCSIZE VARCHAR(50))");
		store.genericAdd("Document", stamped("D1"));
		assertSchema();
		assertEquals("[{RichAtt:Document_ID=D1, RichAtt:Document_CreateDate=2001-02-03, RichAtt:Document_TimeStamp=2001-02-03 04:05:06}]",
				store.genericGet("Document", ALL, STAMPED).toString());
	}

	@Test
	public void addThrowsWhatStillFails() throws Exception {
		schema();
		// A Document with only its ID lacks values the other adds give, and the failure must reach
		// the caller as an SQLException.
		assertThrows(SQLException.class, () -> store.genericAdd("Document", values("Document_ID", "D1")));
	}

	@Test
	public void getsOrderedByAPlainColumn() throws Exception {
		schema();
		// The cast reaches genericGetOrdered, which takes a physical column name such as WNAME.
		dbConnect db = (dbConnect) store;
		addWorkspaces("W1", "Projects", "W2", "Archive", "W3", "Private");
		// W3 is linked before W2, so the ordered read below must sort them rather than rely on
		// insertion order.
		store.genericAdd("WSHierarchy", values("Workspace_Father_ID", "W1", "Workspace_Child_ID", "W3"));
		store.genericAdd("WSHierarchy", values("Workspace_Father_ID", "W1", "Workspace_Child_ID", "W2"));
		String[] names = { "Workspace_Name" };

		assertEquals("[{RichAtt:Workspace_Name=Archive}, {RichAtt:Workspace_Name=Private}, {RichAtt:Workspace_Name=Projects}]",
				db.genericGetOrdered("Workspace", ALL, "WNAME", names).toString());
		assertEquals("[{RichAtt:Workspace_Child_ID=W2}, {RichAtt:Workspace_Child_ID=W3}]", db.genericGetOrdered("WSHierarchy",
				where("Workspace_Father_ID", "=", "W1"), "WSCHILDID", new String[] { "Workspace_Child_ID" }).toString());
		// An unknown table and an order that is more than a plain column both give null.
		assertNull(db.genericGetOrdered("Nowhere", ALL, "WNAME", names));
		assertNull(db.genericGetOrdered("Workspace", ALL, "WNAME DESC", names));
	}
}

/*
 * Runs the same JUnit checks against any IFavoritesPersistency connector, each test on its own
 * in-memory H2 database whose URL is put in the FAVORITEDBURL system property before connection()
 * is called. Helpers build Hashtables of logical attribute values and ENOVCondition arrays, and
 * read returned rows by their RichAtt:-prefixed keys, sorted so row order doesn't matter. A second
 * plain JDBC connection to the same URL runs raw SQL and checks which tables and views exist.
 */
package com.lanvebex.enovfederationaccess.enovfdasoap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVCondition;
import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVContainer;
import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVMap;

import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The tests that every connector passes alike, each on a new in-memory database in the H2 mode of
 * the connector's vendor. A subclass names the connector and the mode.
 */
public abstract class ConnectorContract {

	protected static final ENOVCondition[] ALL = {};

	/**
	 * Static so the count outlives the new instance JUnit makes for each test; it is
	 * pre-incremented, so the first URL ends in favorites1 and each test gets a new database name.
	 */
	private static int databases = 0;

	private final Class<? extends IFavoritesPersistency> connector;

	private final String mode;

	protected IFavoritesPersistency store;

	protected String url;

	/** The connector class and the H2 mode of its vendor, Oracle or DB2. */
	protected ConnectorContract(Class<? extends IFavoritesPersistency> connector, String mode) {
		this.connector = connector;
		this.mode = mode;
	}

	@Before
	public void openNewDatabase() throws Exception {
		// Example: the third test run in a JVM, under DB2, gets jdbc:h2:mem:favorites3;MODE=DB2;
		// the property must be set before connection(), which reads it.
		url = "jdbc:h2:mem:favorites" + (++databases) + ";MODE=" + mode;
		System.setProperty("FAVORITEDBURL", url);
		store = connector.getDeclaredConstructor().newInstance();
		assertTrue(store.connection());
	}

	/** The connector's getDocsWithMeta on DOCF, for the documents of workspace W1. */
	protected ENOVContainer docsWithMeta(String[] meta, int eq) throws Exception {
		// Found by name and exact parameter types on the connector class, so each connector must
		// have this public method; whatever it throws arrives wrapped in an
		// InvocationTargetException.
		return (ENOVContainer) connector.getMethod("getDocsWithMeta", String.class, ENOVCondition[].class,
				String[].class, String[].class, int.class)
				.invoke(store, "DOCF", where("Workspace_ID", "=", "W1"), new String[] { "Document_ID" }, meta, eq);
	}

	protected void schema() throws SQLException {
		store.createTableWS();
		store.createViewWS();
	}

	/** Runs SQL on the same database, beside the connector. */
	protected void sql(String statement) throws SQLException {
		// A new connection per call; the in-memory database stays alive between calls because the
		// connector keeps its own connection open.
		try (java.sql.Connection jdbc = DriverManager.getConnection(url)) {
			jdbc.createStatement().executeUpdate(statement);
		}
	}

	/**
	 * Arguments alternate key and value, so values("a", 1, "b", 2) maps a to 1 and b to 2; an odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	protected static Hashtable values(Object... pairs) {
		Hashtable values = new Hashtable();
		for (int i = 0; i < pairs.length; i += 2)
			values.put(pairs[i], pairs[i + 1]);
		return values;
	}

	protected static ENOVCondition[] where(String... triples) {
		// Integer division drops one or two stray trailing strings; six strings give two
		// conditions, and the tests expect a row to meet both.
		ENOVCondition[] conditions = new ENOVCondition[triples.length / 3];
		for (int i = 0; i < conditions.length; i++)
			conditions[i] = new ENOVCondition(triples[3 * i], triples[3 * i + 1], triples[3 * i + 2]);
		return conditions;
	}

	protected static Hashtable workspace(String id, String name) {
		return values("Workspace_ID", id, "Workspace_Name", name, "Workspace_OwnerID", "alice",
				"Workspace_CreateDate", Date.valueOf("2001-02-03"));
	}

	protected static Hashtable document(String id) {
		return values("Document_ID", id, "Document_Name", "name of " + id, "Document_CreateUID", "alice",
				"Document_CreateDate", Date.valueOf("2001-02-03"));
	}

	protected void addWorkspaces(String... idsAndNames) throws SQLException {
		for (int i = 0; i < idsAndNames.length; i += 2)
			store.genericAdd("Workspace", workspace(idsAndNames[i], idsAndNames[i + 1]));
	}

	/** The values under RichAtt:key of the rows, sorted. */
	protected static List<String> column(ENOVContainer rows, String key) {
		List<String> values = new ArrayList<String>();
		// A row without the key adds null, which makes the sort throw NullPointerException.
		for (ENOVMap row : rows)
			values.add((String) row.get("RichAtt:" + key));
		Collections.sort(values);
		return values;
	}

	protected List<String> workspaceNames() {
		return column(store.genericGet("Workspace", ALL, new String[] { "Workspace_Name" }), "Workspace_Name");
	}

	protected boolean exists(String table) throws SQLException {
		try (java.sql.Connection jdbc = DriverManager.getConnection(url)) {
			// The name is a getTables pattern with no type filter, so views count too, and callers
			// give the upper-case names H2 stores for unquoted identifiers.
			return jdbc.getMetaData().getTables(null, null, table, null).next();
		}
	}

	protected void assertSchema() throws SQLException {
		for (String table : "DOCUMENT WORKSPACE CONTAIN WSUSER WSHIERAR DOCMETA WSCHILDF DOCF WSUF".split(" "))
			assertTrue(table, exists(table));
	}

	@Test
	public void createsTablesAndViews() throws Exception {
		schema();
		assertSchema();
	}

	@Test
	public void firstAddCreatesSchemaOnce() throws Exception {
		// No schema() first: this genericAdd must build every table and view itself.
		store.genericAdd("Workspace", workspace("W1", "Projects"));
		assertSchema();
		assertEquals(Arrays.asList("Projects"), workspaceNames());

		// H2's DROP ALL OBJECTS empties the database, so the next add finds no schema at all.
		sql("DROP ALL OBJECTS");
		try {
			store.genericAdd("Workspace", workspace("W2", "Again"));
		} catch (SQLException stillMissing) {
			// the later dbConnect throws what still fails; the others print it
		}
		// Thrown or not, the add must not build the schema a second time.
		assertFalse(exists("WORKSPACE"));
	}

	@Test
	public void getsByConditions() throws Exception {
		schema();
		addWorkspaces("W1", "Projects", "W2", "Private", "W3", "Archive");
		String[] columns = { "Workspace_ID", "Workspace_Name", "Workspace_OwnerID" };

		// Keys come out in the order of the columns array, each with the RichAtt: prefix.
		assertEquals("[{RichAtt:Workspace_ID=W2, RichAtt:Workspace_Name=Private, RichAtt:Workspace_OwnerID=alice}]",
				store.genericGet("Workspace", where("Workspace_Name", "=", "Private"), columns).toString());
		assertEquals(Arrays.asList("W1", "W2"),
				column(store.genericGet("Workspace", where("Workspace_Name", "like", "Pr%"), columns), "Workspace_ID"));
		assertEquals(Arrays.asList("W2"), column(store.genericGet("Workspace",
				where("Workspace_Name", "like", "Pr%", "Workspace_ID", "=", "W2"), columns), "Workspace_ID"));
		assertEquals(Arrays.asList("Archive", "Private", "Projects"), workspaceNames());
	}

	@Test
	public void getsHierarchyThroughTheChildView() throws Exception {
		schema();
		addWorkspaces("W1", "Projects", "W2", "Private");
		store.genericAdd("WSHierarchy", values("Workspace_Father_ID", "W1", "Workspace_Child_ID", "W2"));

		assertEquals("[{RichAtt:Workspace_Name=Private, RichAtt:Workspace_Child_ID=W2}]",
				store.genericGet("WSCHILDF", where("Workspace_Father_ID", "=", "W1"),
						new String[] { "Workspace_Name", "Workspace_Child_ID" }).toString());
		assertEquals("[{RichAtt:Workspace_Name=Private}]", store.genericGet("WSCHILDF",
				where("Workspace_Child_ID", "=", "W2"), new String[] { "Workspace_Name" }).toString());

		// No Document D1 exists, so this add must not need one; the read names the column DID,
		// while the add used Document_ID.
		store.genericAdd("Contain", values("Document_ID", "D1", "WSID", "W1"));
		assertEquals("[{RichAtt:WSID=W1}]",
				store.genericGet("Contain", where("DID", "=", "D1"), new String[] { "WSID" }).toString());
	}

	@Test
	public void updatesStrings() throws Exception {
		schema();
		addWorkspaces("W1", "Projects", "W2", "Private");
		// The quote in the new name must survive, and Workspace_URL, never set by the add, gets a
		// value.
		store.genericUpdate("Workspace", values("Workspace_Name", "it's mine", "Workspace_URL", "u"),
				where("Workspace_ID", "=", "W1"));

		assertEquals("[{RichAtt:Workspace_Name=it's mine, RichAtt:Workspace_URL=u}]", store.genericGet("Workspace",
				where("Workspace_ID", "=", "W1"), new String[] { "Workspace_Name", "Workspace_URL" }).toString());
		// String order puts Private before it's mine, as upper-case P sorts before lower-case i.
		assertEquals(Arrays.asList("Private", "it's mine"), workspaceNames());
	}

	@Test
	public void deletesByOneAndByTwoConditions() throws Exception {
		schema();
		addWorkspaces("W1", "Projects", "W2", "Private", "W3", "Archive");

		store.genericDelete("Workspace", where("Workspace_ID", "=", "W1"));
		assertEquals(Arrays.asList("Archive", "Private"), workspaceNames());
		// Both conditions must hold, and no row has ID W2 and name Archive, so nothing is deleted.
		store.genericDelete("Workspace", where("Workspace_ID", "=", "W2", "Workspace_Name", "=", "Archive"));
		assertEquals(Arrays.asList("Archive", "Private"), workspaceNames());
		store.genericDelete("Workspace", where("Workspace_ID", "=", "W2", "Workspace_Name", "=", "Private"));
		assertEquals(Arrays.asList("Archive"), workspaceNames());
	}

	@Test
	public void getsDocumentsByMeta() throws Exception {
		schema();
		// D1 has metas a and b, D2 a, D3 a, b and c, D4 b, and every document is contained in W1.
		String[][] metas = { { "D1", "a", "b" }, { "D2", "a" }, { "D3", "a", "b", "c" }, { "D4", "b" } };
		for (String[] meta : metas) {
			store.genericAdd("Document", document(meta[0]));
			store.genericAdd("Contain", values("Document_ID", meta[0], "WSID", "W1"));
			for (int i = 1; i < meta.length; i++)
				store.genericAdd("DocMeta", values("Document_ID", meta[0], "Document_Meta", meta[i]));
		}
		String[] ab = { "a", "b" };

		// eq 0 gives a row per matching meta: D1 and D3 twice, D2 and D4 once.
		assertEquals(Arrays.asList("D1", "D1", "D2", "D3", "D3", "D4"), column(docsWithMeta(ab, 0), "Document_ID"));
		// eq 1 keeps the documents holding both a and b.
		assertEquals(Arrays.asList("D1", "D3"), column(docsWithMeta(ab, 1), "Document_ID"));
		// eq 2 keeps D1 alone, whose metas are exactly a and b; D3 also has c.
		assertEquals(Arrays.asList("D1"), column(docsWithMeta(ab, 2), "Document_ID"));
		// With no metas given, every document of W1 comes back once.
		assertEquals(Arrays.asList("D1", "D2", "D3", "D4"), column(docsWithMeta(null, 2), "Document_ID"));
	}
}

package com.lanvebex.enovfederationaccess.enovfdasoap;

import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVCondition;
import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVMap;

import java.sql.Date;
import java.util.Hashtable;

/**
 * What a caller of the library does: takes the connector named by the first argument (OracleConnect
 * or dbConnect, OracleConnect when none is given), opens the database from the settings, creates
 * the schema, adds a workspace and prints the rows read back.
 */
public class FavoritesExample {

	public static void main(String[] args) throws Exception
	{
		String connector = args.length > 0 ? args[0] : "OracleConnect";
		IFavoritesPersistency store = (IFavoritesPersistency) Class
				.forName(FavoritesExample.class.getPackage().getName() + "." + connector)
				.getDeclaredConstructor().newInstance();
		if (!store.connection())
		{
			System.err.println("cannot open the database " + System.getProperty("FAVORITEDBURL"));
			System.exit(1);
		}
		store.createTableWS();
		store.createViewWS();

		Hashtable workspace = new Hashtable();
		workspace.put("Workspace_ID", "W1");
		workspace.put("Workspace_Name", "Projects");
		workspace.put("Workspace_OwnerID", "alice");
		workspace.put("Workspace_CreateDate", new Date(System.currentTimeMillis()));
		store.genericAdd("Workspace", workspace);

		ENOVCondition[] byName = { new ENOVCondition("Workspace_Name", "=", "Projects") };
		for (ENOVMap row : store.genericGet("Workspace", byName,
				new String[] { "Workspace_ID", "Workspace_Name", "Workspace_OwnerID" }))
			System.out.println(row);
	}
}

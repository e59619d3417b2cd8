package com.lanvebex.enovfederationaccess.enovfdasoap;

import com.lanvebex.catjsystem.catjdbc.Connection;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;

import java.sql.SQLException;

/**
 * Holds the connection of a connector. connection() opens the database named by the system
 * properties FAVORITEDBURL, FAVORITEDBUSER and FAVORITEDBPASSWORD, each empty when absent.
 */
public abstract class GenericConnect {

	protected Connection con = null;

	private static CATIMonitor _trace = CATMonitorManager.get("DatabaseSAG");

	public boolean connection()
	{
		try
		{
			con = new Connection(setting("FAVORITEDBURL"), setting("FAVORITEDBUSER"), setting("FAVORITEDBPASSWORD"));
			return true;
		}
		catch (SQLException e)
		{
			_trace.traceText("connection failed: " + e);
			return false;
		}
	}

	private static String setting(String name)
	{
		return System.getProperty(name) != null ? System.getProperty(name) : "";
	}
}

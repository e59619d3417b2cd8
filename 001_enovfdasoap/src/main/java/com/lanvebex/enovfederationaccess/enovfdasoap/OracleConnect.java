/*
 * Builds Oracle SQL text from caller-side attribute and table names, runs it over the connection
 * obtained through connection(), and returns rows as maps keyed by "RichAtt:" names. Three static
 * maps translate names: getArgs turns attribute names and operators into columns, getArgsTable
 * turns logical tables into prefixed physical ones, and getArgsRetour turns result columns back
 * into attribute keys. The generic get, update, add and delete methods assemble statements, quote
 * values with escapeSql, and hand them to ExecRequestWithResult or ExecRequest. Binary values are
 * written in a second step, by locking the row with SELECT ... FOR UPDATE and streaming into its
 * LOB through PutBlobIn. An insert that finds a table missing creates the schema and views once
 * and then retries.
 */
package com.lanvebex.enovfederationaccess.enovfdasoap;

import com.lanvebex.catjsystem.catjdbc.Blob;
import com.lanvebex.catjsystem.catjdbc.PreparedStatement;
import com.lanvebex.catjsystem.catjdbc.ResultSet;
import com.lanvebex.catjsystem.catjdbc.ResultSetMetaData;
import com.lanvebex.catjsystem.catjdbc.Statement;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsysso.CATBase64Utils;
import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVCondition;
import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVContainer;
import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Connects the favorites persistence calls to SQL; every public method catches its own errors,
 * except createTableWS and createViewWS, which rethrow the last SQLException they met.
 */
public class OracleConnect extends GenericConnect implements IFavoritesPersistency{
	/**
	 * Several caller names share one column, for example WSID and Workspace_ID both give WID.
	 * Because of that, the reverse lookup lives in a separate map and is not an inversion of this
	 * one.
	 */
	private static Hashtable Equivalence = new Hashtable();
	/**
	 * Values are lowercase base names; getArgsTable adds ODTPREFIX in front of each one.
	 */
	private static Hashtable EquivalenceTable = new Hashtable();
	/**
	 * Keyed by the column names that result metadata reports; ExecRequestWithResult drops any
	 * column that has no entry here.
	 */
	private static Hashtable EquivalenceRetour = new Hashtable();
	/**
	 * Read once at class load from the FAVORITEODTPREFIX system property, or empty when it is
	 * unset. It is put in front of every table and view name, in queries and in DDL alike, so the
	 * prefix "P_" turns workspace into P_workspace.
	 */
	private static String ODTPREFIX = (System
			.getProperty("FAVORITEODTPREFIX") != null ? System
			.getProperty("FAVORITEODTPREFIX") : "");
	/**
	 * Runs once at class load; after that the three maps are only read.
	 */
	static
	{
		//static generation of table field's equivalence
		Equivalence.put("WSID","WID");
		Equivalence.put("UID","ID");
		Equivalence.put("Document_ID","DID");
		Equivalence.put("DID","DID");
		Equivalence.put("Document_Name","DNAME");
		Equivalence.put("Document_Path","DPATH");
		Equivalence.put("Document_Check","DCHECK");
		Equivalence.put("Document_BLOB","DBLOB");
		Equivalence.put("Document_CreateDate","DCREATEDATE");
		Equivalence.put("Document_CreateUID","DCREATEUID");	
		Equivalence.put("Document_Mimetype","MIMETYPE");	
		Equivalence.put("Document_BlobSize","DOCSIZE");
		Equivalence.put("Document_Meta","DMETA");
		Equivalence.put("Workspace_Name","WNAME");
		Equivalence.put("Workspace_ID","WID");
		Equivalence.put("Workspace_OwnerID","WOWNERID");
		Equivalence.put("Workspace_ACL","ACL");
		Equivalence.put("Workspace_URL","URL");
		Equivalence.put("Workspace_IconPath","ICONPATH");
		Equivalence.put("Workspace_CreateDate","WCREATEDATE");
		Equivalence.put("Workspace_Father_ID","WSFATHERID");	
		Equivalence.put("Workspace_Child_ID","WSCHILDID");	
		Equivalence.put("Workspace_ROOT","ROOT");
		Equivalence.put("History_ID","HID");
		Equivalence.put("History_Action","HACTION");	
		Equivalence.put("History_UIDAction","HUIDACTION");
		Equivalence.put("History_ActionDate","HACTIONDATE");	
		Equivalence.put("NAME","M_NAME2V0");
		Equivalence.put("NAMESHORT","M_NAMESHORT3V0");
		Equivalence.put("TIME","M_TIME104V0");
		Equivalence.put("TYPE","M_TYPENAME5V0");
		Equivalence.put("Workspace_SH_DESC","SHORT_DESC");
		Equivalence.put("Workspace_LO_DESC","LONG_DESC");
		// Condition operators also pass through getArgs, so these two are the only operators the
		// query builders translate.
		Equivalence.put("=","=");
		Equivalence.put("like","like");
		//static generation of table field's equivalence for return (select '*')
		EquivalenceRetour.put("ID","RichAtt:UID");
		EquivalenceRetour.put("DID","RichAtt:Document_ID");
		EquivalenceRetour.put("DNAME","RichAtt:Document_Name");
		EquivalenceRetour.put("DPATH","RichAtt:Document_Path");
		EquivalenceRetour.put("DCHECK","RichAtt:Document_Check");
		EquivalenceRetour.put("DBLOB","RichAtt:Document_BLOB");
		EquivalenceRetour.put("MIMETYPE","RichAtt:Document_Mimetype");
		EquivalenceRetour.put("DCREATEDATE","RichAtt:Document_CreateDate");
	    EquivalenceRetour.put("DOCSIZE","RichAtt:Document_BlobSize");
	    EquivalenceRetour.put("DCREATEUID","RichAtt:Document_CreateUID");
	    EquivalenceRetour.put("DMETA","RichAtt:Document_Meta");
		EquivalenceRetour.put("WNAME","RichAtt:Workspace_Name");
		EquivalenceRetour.put("WID","RichAtt:WSID");
		EquivalenceRetour.put("WOWNERID","RichAtt:Workspace_OwnerID");
		EquivalenceRetour.put("ACL","RichAtt:Workspace_ACL");
	    EquivalenceRetour.put("URL","RichAtt:Workspace_URL");
	    EquivalenceRetour.put("ICONPATH","RichAtt:Workspace_IconPath");
	    EquivalenceRetour.put("WCREATEDATE","RichAtt:Workspace_CreateDate");
	    EquivalenceRetour.put("WSFATHERID","RichAtt:Workspace_Father_ID");	
		EquivalenceRetour.put("WSCHILDID","RichAtt:Workspace_Child_ID");	
		EquivalenceRetour.put("SHORT_DESC","RichAtt:Workspace_SH_DESC");
		EquivalenceRetour.put("LONG_DESC","RichAtt:Workspace_LO_DESC");
		EquivalenceRetour.put("ROOT","RichAtt:Workspace_ROOT");
		EquivalenceRetour.put("HID","RichAtt:History_ID");
	    EquivalenceRetour.put("HACTION","RichAtt:History_Action");	
		EquivalenceRetour.put("HUIDACTION","RichAtt:History_UIDAction");
		EquivalenceRetour.put("HACTIONDATE","RichAtt:History_ActionDate");	
		// WCID and WFID are the WSCHILDF view's names for WSCHILDID and WSFATHERID.
		EquivalenceRetour.put("WCID","RichAtt:Workspace_Child_ID");
		EquivalenceRetour.put("WFID","RichAtt:Workspace_Father_ID");
		EquivalenceRetour.put("M_NAME2V0","RichAtt:NAME");
		EquivalenceRetour.put("M_NAMESHORT3V0","RichAtt:NAMESHORT");
		EquivalenceRetour.put("M_TIME104V0","RichAtt:TIME");
		EquivalenceRetour.put("M_TYPENAME5V0","RichAtt:TYPE");
		//static generation of table 's equivalence
		EquivalenceTable.put("WSF","wsf");
		EquivalenceTable.put("WSCHILDF","wschildf");
		EquivalenceTable.put("DOCF","docf");
		EquivalenceTable.put("Workspace","workspace");
		EquivalenceTable.put("Document","document");
		EquivalenceTable.put("WSUser","wsuser");
		EquivalenceTable.put("Document","document");
		EquivalenceTable.put("WSHierarchy","wshierar");
		EquivalenceTable.put("Contain","contain");		
		EquivalenceTable.put("History","history");		
		EquivalenceTable.put("WSHistory","wshistory");
		EquivalenceTable.put("UIDHistory","uidhistory");		
		EquivalenceTable.put("DocMeta","docmeta");		
	}
	/**
	 * Set after the first recovery from a missing table in genericAdd, so schema creation is
	 * attempted at most once for each instance.
	 */
	private boolean inittable = false;
	static String url=null;
	/**
	 * Only the call-entry messages check isTracing(0); the other traceText calls always run.
	 */
	private static CATIMonitor _trace = CATMonitorManager.get("DatabaseSAG");
	//************************************************************************************
	/*
	 * method to execute request with value return
	 */
	//************************************************************************************
	private ENOVContainer ExecRequestWithResult(String strRequest)
	{
		// Gives null when the connection cannot be opened or any exception occurs, and an empty
		// container when the query matches no rows, so callers can tell failure apart from no
		// result.
		if( _trace.isTracing(0) )
			_trace.traceText("Called ExecRequestWithResult("+strRequest+")");
		Statement stmt = null;
		ResultSet rset =null;
		ENOVMap resultMap = null;
		ENOVContainer returnENOVContainer = new ENOVContainer();	
		try
		{
			// Connects lazily on first use; if connection() reports failure, no statement is
			// created.
			if(con==null){
				_trace.traceText("con is null");
				if (connection()==false)
				{
					return null;
				}
				else
					_trace.traceText("connection has been initialized");
			}
			stmt = con.createStatement() ;
			rset = stmt.executeQuery(strRequest);

			// We create an ENOVMap to store the results
			ResultSetMetaData metaData = rset.getMetaData();
			int numCols = metaData.getColumnCount();
			// Splitting at the first quote keeps only the SQL before any literal, so a value that
			// contains "workspace" does not set the flag. For example, "Select WID from workspace
			// where WNAME = 'x'" gives true.
			boolean workspaceRequest = strRequest.split("'")[0].indexOf("workspace") != -1;

			// Get the values
			while (rset.next())
			{
				resultMap = new ENOVMap();
				// JDBC column indexes start at 1, so the loop runs from 1 to numCols inclusive.
				for( int i=1; i <= numCols; i++)
				{
					String columnName   = metaData.getColumnName(i);
					String columnValue  = "";
					//case of blob or clob
					if ((columnName.equals("DBLOB")) || (columnName.equals("ACL"))
							|| (columnName.equals("DPATH"))|| (columnName.equals("SHORT_DESC"))|| (columnName.equals("LONG_DESC")))
					{
						// The five columns are LOB columns, as createTableWS declares them. They
						// are read as a byte stream and decoded with the platform default charset.
						// DBLOB and ACL are stored by PutBlobIn as Base64 text, so they come back
						// as that Base64 string.
						byte[] array = null;
						try {
							ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
							BufferedInputStream bis = new BufferedInputStream(
									rset.getBinaryStream(columnName));
							int bytesRead = 0;
							byte[] bytes = new byte[1024];
							// wasNull is checked after getBinaryStream. For a NULL LOB the buffer
							// stays empty, so the map gets an empty string for that column instead
							// of leaving it out.
							if(!rset.wasNull())
							{
								while ((bytesRead=bis.read(bytes, 0, bytes.length)) != -1) {
									// Write bytes to the buffer
									bos.write(bytes, 0, bytesRead);
								}
							}
							array = bos.toByteArray();
							bis.close();
							bos.close();
							if (array != null) {
								columnValue = new String(array);
							} else {
								columnValue = "";
							}
						}
						catch (IOException ex) {
							System.out.println("Exception="+ex);
							// An unread column fails the request, as a database error does.
							throw ex;

						}					
					} else {//normal case
						// getString gives null for SQL NULL, and the check below then leaves such
						// a column out of the map.
						columnValue = rset.getString(columnName);
					}
					// A WID column in a workspace request is returned as the workspace id
					String retourName = null;
					// The SQL text before the first quoted value is searched, and table names are
					// lowercase, so a query on the workspace table reports WID as Workspace_ID.
					// Elsewhere WID maps back to RichAtt:WSID.
					if((columnName.equals("WID")) && workspaceRequest)
						 retourName="RichAtt:Workspace_ID";
					else
					     retourName = getArgsRetour(columnName);					
					// A column needs both a value and a reverse mapping. Columns such as ICON,
					// WLOCK or ISEXPOSED from a select of every column are therefore dropped
					// without notice.
					if (columnValue != null && retourName != null)
						resultMap.put(retourName,columnValue);
				}
				// One map is added for each row, in the order the database returns the rows.
				returnENOVContainer.add(resultMap);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally {
			// The result set is closed before its statement, and both closes sit in finally so
			// they also run when an exception occurred.
			try {
				if (rset != null) rset.close() ;
				if (stmt != null) stmt.close() ;
			} catch (SQLException e) {
				e.printStackTrace(); 
			}
		}	

		return returnENOVContainer;
	}
	//************************************************************************************
	/*
	 * method to execute request without value return
	 */
	//************************************************************************************
	private void ExecRequest(String strRequest) throws SQLException
	{
		// Used for DDL, UPDATE and DELETE. A SQLException is traced and rethrown, and
		// createTableWS and createViewWS rely on that to record failures.
		if( _trace.isTracing(0) )
			_trace.traceText("Called ExecRequest("+strRequest+")");
		Statement    stmt = null ;
		if(con==null){
			_trace.traceText("con is null");
			if (connection()==false) 
			{
				_trace.traceText("con is null");
			}
			else
			{
				_trace.traceText("connection has been initialized");
			}
		}
		try
		{
			stmt = con.createStatement() ;
			stmt.executeUpdate(strRequest);
		}
		catch(SQLException e)
		{
			_trace.traceText("erreur ds ExecRequest="+e);
			throw e;
		}
		finally {
			try {
				// A failure while closing is rethrown too; thrown from finally, it replaces any
				// exception from executeUpdate.
				if (stmt != null) stmt.close() ;
			} catch (SQLException e) {
				e.printStackTrace();
				throw e; 
			}
		}	

	}
	//************************************************************************************
	public ENOVContainer getDocsWithMeta(String table, ENOVCondition strCondition[],
				   String typeReturn[],String[] metaData,int meth)
	{
		// With no metadata filter the query is exactly genericGet's: no join with the metadata
		// table.
		if(metaData == null) {
			return genericGet(table, strCondition, typeReturn);
		}
		// Columns carry the docs alias because both joined tables have a DID column.
		StringBuffer strBuff = new StringBuffer("Select");
		for (int i=0;i< typeReturn.length;i++)
		{
            strBuff.append(" docs.");
			strBuff.append(getArgs(typeReturn[i]));
			if(typeReturn.length> i+1)
			    strBuff.append(',');
			if (typeReturn.length==i+1)
			    strBuff.append(' ');
		}
        strBuff.append("from ");
		strBuff.append(getArgsTable(table));
        strBuff.append(" docs, ");
        strBuff.append(getArgsTable("DocMeta"));
        strBuff.append(" docsmeta");

		if (strCondition.length > 0)
		{
            strBuff.append(" where ");
		    for (int i=0;i< strCondition.length;i++)
		    {
			   // The operator comes from the condition through getArgs, and each column is
			   // qualified by docs. Conditions are always joined with AND.
			   String operator = getArgs(strCondition[i].getCondition());
               strBuff.append(" docs.");
               strBuff.append(getArgs(strCondition[i].getName()));
               strBuff.append(' ');
			   strBuff.append(operator);
			   strBuff.append(" '");
			   strBuff.append(escapeSql(strCondition[i].getValue()));
			   if(strCondition.length> i+1)
                  strBuff.append("'  and ");
			   if (strCondition.length==i+1)
                  strBuff.append("'");
		    }
		}

        // This picks the keyword that joins the metadata clause to the conditions: WHERE when
        // there are none, AND when some exist.
        if((strCondition == null) || (strCondition.length == 0))
            strBuff.append(" WHERE ");
        else
            strBuff.append(" AND ");

        // Joins each document to its metadata rows. This parenthesis is closed at the end of the
        // method.
        strBuff.append("docs.DID = docsmeta.DID AND ( docsmeta.DMETA = '");
        strBuff.append(escapeSql(metaData[0])).append("'");

        // 0: any of the metadata; otherwise all of them, and 2 additionally excludes any other metadata
        switch(meth)
        {
        case 0:
            // Case 0 only ORs further values into the parenthesis, so a document matches if any
            // listed value is among its metadata rows. There is no DISTINCT, so a document that
            // matches several listed values comes back once for each matching row.
            for ( int i = 1; i < metaData.length ; i++){
                strBuff.append(" OR ").
                append("docsmeta.DMETA = '");
                strBuff.append(escapeSql(metaData[i])).append("'");

            }
            break;
        default:
            // For every value after the first, an EXISTS subquery on the same DID requires that
            // value too. The joined row itself must carry metaData[0], so the document has all the
            // listed values.
            for ( int i = 1; i < metaData.length ; i++){
                strBuff.append(" AND ");
                strBuff.append("EXISTS(SELECT * FROM ");
            	strBuff.append(getArgsTable("DocMeta"));
        		strBuff.append(" docsmeta2").
                append(" WHERE docsmeta2.DMETA = '");
            	strBuff.append(escapeSql(metaData[i]));
            	strBuff.append("' AND docsmeta2.DID = docsmeta.DID )");
            }
            break;

        }
        // The NOT EXISTS subquery looks for a metadata row of the same document whose DMETA
        // differs from every listed value. Excluding such rows means the document has no metadata
        // outside the list.
        if(meth == 2){
        	strBuff.append(" AND ");
            strBuff.append("NOT EXISTS(SELECT * FROM ");
        	strBuff.append(getArgsTable("DocMeta"));
            strBuff.append(" docsmeta2")
                   .append(" WHERE docsmeta2.DID = docsmeta.DID")
                   .append(" AND ( ")
                   .append("docsmeta2.DMETA <> '")
                   .append(escapeSql(metaData[0])).append("'");
            for ( int i = 1; i < metaData.length ; i++)
                strBuff.append(" AND docsmeta2.DMETA <> '")
                       .append(escapeSql(metaData[i])).append("'");
            strBuff.append(" ))");
        }

        // For example, table "Document", typeReturn {"Document_ID"}, no conditions, metaData
        // {"a","b"} and meth 0 give "Select docs.DID from <prefix>document docs, <prefix>docmeta
        // docsmeta WHERE docs.DID = docsmeta.DID AND ( docsmeta.DMETA = 'a' OR docsmeta.DMETA =
        // 'b' )".
        strBuff.append(" )");
        try
        {
            return ExecRequestWithResult(strBuff.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
	}
	//************************************************************************************
	/*
	 * method for every manage get 
	 */
	//************************************************************************************
	public ENOVContainer genericGet(String table, ENOVCondition strCondition[],
			                   String typeReturn[] )
	{
		try
		{
			// Gives null when building or running the query fails, just as ExecRequestWithResult
			// does.
			return ExecRequestWithResult(prepareGenericGet(table, null, strCondition, typeReturn ).toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}       		
	}
	//************************************************************************************
	private StringBuffer prepareGenericGet(String table, String exceptTable, ENOVCondition strCondition[],
			                   String[] typeReturn )
	{

		if( _trace.isTracing(0) )
			_trace.traceText("Called genericGet("+table+","+strCondition+","+typeReturn+")");
		// For example, table "Workspace", typeReturn {"Workspace_Name","Workspace_ID"} and one
		// condition Workspace_OwnerID = u1 give "Select WNAME, WID from <prefix>workspace where
		// WOWNERID = 'u1'".
		StringBuffer strBuff = new StringBuffer("Select");
		for (int i=0;i< typeReturn.length;i++)
		{
			if(typeReturn.length> i+1)//sélectionner le prochain argument
			{
				// The WSCHILDF view exposes WSCHILDID and WSFATHERID as WCID and WFID, as
				// createViewWS defines them. Those columns are renamed here, and the same renaming
				// is applied to conditions below.
				if ((table.equals("WSCHILDF"))&&(getArgs(typeReturn[i]).equalsIgnoreCase("WSCHILDID")))
				{
					strBuff.append(" WCID,");
				}
				else if ((table.equals("WSCHILDF"))&&(getArgs(typeReturn[i]).equalsIgnoreCase("WSFATHERID")))
				{
					strBuff.append(" WFID,");
				}
				else
				{
                    strBuff.append(' ');
					strBuff.append(getArgs(typeReturn[i]));
                    strBuff.append(',');
				}
			}
			// The last column gets a trailing space instead of a comma, so "from" follows it
			// directly.
			if (typeReturn.length==i+1)//sélectionner le dernier argument
			{
				if ((table.equals("WSCHILDF"))&&(getArgs(typeReturn[i]).equalsIgnoreCase("WSCHILDID")))
				{
					strBuff.append(" WCID ");
				}
				else if ((table.equals("WSCHILDF"))&&(getArgs(typeReturn[i]).equalsIgnoreCase("WSFATHERID")))
				{
					strBuff.append(" WFID ");
				}
				else
				{
                    strBuff.append(' ');
					strBuff.append(getArgs(typeReturn[i]));
					strBuff.append(' ');
				}
			}
		}
		//sélectionner les tables
        strBuff.append("from ");
		strBuff.append(getArgsTable(table));
        
		// An empty condition array gives no WHERE clause, so all rows are returned. The operator
		// is set apart by spaces: "like" with value x gives "WNAME like 'x'".
		if (strCondition.length > 0)
		  {
            strBuff.append(" where ");
		    for (int i=0;i< strCondition.length;i++)
		       {
			      String operator = getArgs(strCondition[i].getCondition());
			      if(strCondition.length> i+1)//et prendre le prochain argument
			      {
				     String strArg=getArgs(strCondition[i].getName());
				     // Same view renaming as in the select list. A condition whose attribute is
				     // Workspace_Child_ID or Workspace_Father_ID must be written as WCID or WFID
				     // when it targets WSCHILDF.
				     if ((table.equals("WSCHILDF"))&&(strArg.equals("WSFATHERID")))
                     	strBuff.append("WFID ");
				     else if ((table.equals("WSCHILDF"))&&(strArg.equals("WSCHILDID")))
                     	 strBuff.append("WCID ");
				     else
				     	 strBuff.append(strArg);
				     strBuff.append(' ').append(operator).append(' ');
				     strBuff.append("'");
				     strBuff.append(escapeSql(strCondition[i].getValue()));
                     strBuff.append("'  and ");
				  }
			      if (strCondition.length==i+1)//et prendre le dernier argument
		           {
				    String strArg=getArgs(strCondition[i].getName());
				    if(table.equals("WSCHILDF") && (strArg.equals("WSFATHERID")))
                        strBuff.append("WFID ");
				    else if ((table.equals("WSCHILDF"))&&(strArg.equals("WSCHILDID")))
                     	 strBuff.append("WCID ");
				    else strBuff.append(strArg);
				    strBuff.append(' ').append(operator).append(' ');
				    strBuff.append("'");
				    strBuff.append(escapeSql(strCondition[i].getValue()));
				    strBuff.append("'");
				  }
		      }
	      }
		
		return strBuff;
	}


	//************************************************************************************
	/*
	 * method for every manage update
	 */
	//************************************************************************************
	public void genericUpdate(String table, Hashtable v, ENOVCondition strCondition[])
	{
		if( _trace.isTracing(0) )
			_trace.traceText("Called genericUpdate("+table+","+v+","+strCondition+")");
		try
		{

			// The two flags select two separate passes. LOB columns are written first, then one
			// UPDATE sets the String values, and a map that holds both kinds runs both passes.
			boolean isBlob=false;
			boolean isString=false;
			Enumeration valueKeys = v.keys();
			for (int i=0;i< v.size();i++) {
				Object value = v.get(valueKeys.nextElement());
				if (value instanceof byte[])
					isBlob=true;
				if (value instanceof String)
					isString=true;

			}

			if (isBlob)//if it's a blob we have to deal with oracle treatment of blob
			{
				if (con==null){
					_trace.traceText("con is null");
					if (connection()==false) 
					{
						System.err.println("con is null");
					}
					else 
					{
						_trace.traceText("connection has been initialized");
					}
				}
				byte [] blob=null;

				// For a workspace, the ACL column is the only binary column written, and its
				// conditions go through getArgs. If no row matches, nothing is written and no
				// error is raised.
				if ((getArgsTable(table)).equalsIgnoreCase((ODTPREFIX)+"workspace"))//si c pour une mise a  jour de workspace
				{
					StringBuffer preparedStatement = new StringBuffer("select ACL from ");
					preparedStatement.append(getArgsTable("Workspace"));
					preparedStatement.append(" where ");
					for (int i=0;i< strCondition.length;i++){
						preparedStatement.append(getArgs(strCondition[i].getName()));
						if(strCondition.length> i+1)
                            preparedStatement.append("= ? and ");
							if (strCondition.length==i+1)
                                preparedStatement.append("= ?");
					}
                    // Oracle needs the row to be locked before a LOB can be written through the
                    // locator that the query returns.
                    preparedStatement.append(" for update");
					PreparedStatement preparedst = con.prepareStatement(preparedStatement.toString());
					for (int i = 0;i<strCondition.length;i++)
					{
						// Condition values are bound as parameters in condition order, matching
						// the placeholders from left to right.
						preparedst.setString(i+1, strCondition[i].getValue());

					}

					ResultSet rs = preparedst.executeQuery();
					try
					{
						// The ACL bytes are stored as Base64 text encoded to bytes, which is why
						// ExecRequestWithResult reads them back as a string.
						blob = CATBase64Utils.encode((byte[])v.get("Workspace_ACL")).getBytes();
						if (rs.next())
						{
							// Only the first matching row receives the value.
							PutBlobIn(rs, blob);
						}
					}
					finally
					{
						rs.close();
						preparedst.close();
					}

				}
				// The BLOB path is taken when any value in v is a byte[], and the String values
				// are then set by the standard update below. Document rows are matched by the raw
				// condition names, not through getArgs, so callers pass column names such as DID.
				// Document_BLOB must be a non-null byte[], and an empty one writes nothing.
				if (((getArgsTable(table)).equalsIgnoreCase((ODTPREFIX)+"document"))&& (((byte[])v.get("Document_BLOB")).length > 0))//Si c'est une mise a jour de document
				{
					// Document content is Base64-encoded before storage, the same way as the
					// workspace ACL.
					blob = CATBase64Utils.encode((byte [])v.get("Document_BLOB")).getBytes();
					StringBuffer preparedStatement = new StringBuffer("select DBLOB from ");
					preparedStatement.append(getArgsTable("Document"));
					preparedStatement.append(" where ");
					for (int i=0;i< strCondition.length;i++)
					{
						preparedStatement.append(strCondition[i].getName());
						if(strCondition.length> i+1)
                            preparedStatement.append("= ? and ");
							if (strCondition.length==i+1)
                                preparedStatement.append("= ?");
					}
                    preparedStatement.append(" for update");
					// The row is locked here for the same reason as in the workspace branch: the
					// LOB locator it returns is then written by PutBlobIn.
					PreparedStatement preparedst = con.prepareStatement(preparedStatement.toString());
					for (int i = 0;i<strCondition.length;i++)
					{
						preparedst.setString(i+1,strCondition[i].getValue());

					}

					ResultSet rs = preparedst.executeQuery();
					try
					{
						if (rs.next())
						{
							PutBlobIn(rs, blob);
						}
					}
					finally
					{
						rs.close();
						preparedst.close();
					}

				}

			}
			if (isString)//the String values take a standard oracle update
			{

				// The byte[] values were written above, so only the Strings are set here. For
				// example, {Workspace_Name: "a'b"} with WSID = 7 gives "UPDATE <prefix>workspace
				// SET  WNAME = 'a''b' where WID= '7'". Errors are only printed, so the caller gets
				// no signal.
				v = new Hashtable(v);
				// Removing through the values view deletes whole entries from the copy. The
				// caller's table is left unchanged, and v.size() below counts only the String
				// entries, so the commas fall in the right places.
				v.values().removeIf(value -> value instanceof byte[]);
				StringBuffer strBuff=new StringBuffer("UPDATE ");
				strBuff.append(getArgsTable(table));
                strBuff.append("  SET ");
				Enumeration setKeys = v.keys();
				// The index only tells which entry is last: earlier values end with "', " and the
				// last one with "' ".
				for (int i=0;i< v.size();i++)
				{
					String strArg= (String)setKeys.nextElement();
                    strBuff.append(" ");
                    strBuff.append(getArgs(strArg));
					strBuff.append(" = '");
					strBuff.append(escapeSql((String)v.get(strArg)));
					if(v.size()> i+1)
                        strBuff.append("', ");
						if (v.size()==i+1)
                            strBuff.append("' ");
				}
				strBuff.append("where ");
				// Every condition is treated as an equality, whatever its getCondition returns,
				// and the conditions are joined with AND.
				for (int i=0;i< strCondition.length;i++)
				{
					strBuff.append(getArgs(strCondition[i].getName()));
					strBuff.append("= '");
					strBuff.append(escapeSql(strCondition[i].getValue()));
					if(strCondition.length> i+1)
                        strBuff.append("' and ");
						if (strCondition.length==i+1)
                            strBuff.append("'");
				}
				ExecRequest(strBuff.toString());
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}        
	}

	//************************************************************************************
	public void genericAdd(String table, Hashtable v)
	{
		if( _trace.isTracing(0) )
			_trace.traceText("Called genericAdd("+table+","+v+")");
		// Builds one INSERT with a "?" for each String value, SYSDATE for each java.sql.Date,
		// whose own value is ignored in favour of the database's current date, and empty_blob()
		// for each byte[]. The String values are then bound, and the LOBs are filled after the
		// insert. The column pass, the VALUES pass and the binding pass each enumerate the same
		// unmodified table, so columns, placeholders and bound values stay in line.
		StringBuffer preparedStatement=new StringBuffer("INSERT INTO ");
		try
		{
            preparedStatement.append(getArgsTable(table)).append(" (");
			Enumeration keys = v.keys();
			int nblobs=0;
			Vector Vstrblobs=new Vector();
			// Each non-binary column is written in enumeration order with a comma unless it is the
			// last entry. byte[] columns go into Vstrblobs and are appended after all the others,
			// so they line up with the empty_blob() calls. For example, keys in the order WSID,
			// Workspace_Name, Workspace_CreateDate, Workspace_ACL give "( WID, WNAME, WCREATEDATE,
			// ACL)".
			for (int i=0;i< v.size();i++)
			{
				String strArg= (String)keys.nextElement();
				if((v.size()> (i+1))&&(!((v.get(strArg)instanceof byte[]))))
                    preparedStatement.append(' ').append(getArgs(strArg)).append(',');
				else if ((v.size()> (i+1))&&((v.get(strArg)instanceof byte[])))
				{
					Vstrblobs.addElement(getArgs(strArg));
					nblobs++;
				}
				else if ((v.size()==(i+1))&&(!((v.get(strArg)instanceof byte[])))&&(nblobs==0))
                    preparedStatement.append(' ').append(getArgs(strArg)).append(')');
				else if ((v.size()==(i+1))&&(!(v.get(strArg)instanceof byte[]))&&(nblobs>0))
                    preparedStatement.append(' ').append(getArgs(strArg)).append(',');
				else if ((v.size()==(i+1)) && (((v.get(strArg))instanceof byte[])))
				{
					Vstrblobs.addElement(getArgs(strArg));
					nblobs++;
				}
			}
			for (int i=0; i<nblobs;i++){
                preparedStatement.append(' ').append(Vstrblobs.elementAt(i));
				if(i+1==nblobs)
                    preparedStatement.append(')');
						else
                            preparedStatement.append(',');
			}

            preparedStatement.append(" VALUES (");
			keys = v.keys();

			// This repeats the column pass's branching, so each placeholder matches its column.
			// The example above gives " VALUES ( ?, ?, SYSDATE, empty_blob())".
			int ivblobs=0;
			for (int i=0;i< v.size();i++)
			{
				String strArg= (String)keys.nextElement();
				if((v.size()> (i+1))&&(!((v.get(strArg)instanceof byte[]))))
				{
					if (v.get(strArg)instanceof String)
                        preparedStatement.append(" ?,");
				else if (v.get(strArg)instanceof Date)
                    preparedStatement.append(" SYSDATE,");
			}
			else if ((v.size()> (i+1))&&((v.get(strArg)instanceof byte[])))
			{
				ivblobs++;
			}
			else if ((v.size()==(i+1))&&(!((v.get(strArg)instanceof byte[])))&&(ivblobs==0))
			{
				if (v.get(strArg)instanceof String)
                    preparedStatement.append(" ?)");
			else if (v.get(strArg)instanceof Date)
                preparedStatement.append(" SYSDATE)");
		}
		else if ((v.size()==(i+1))&&(!(v.get(strArg)instanceof byte[]))&&(ivblobs>0))
		{
			if (v.get(strArg)instanceof String)
                preparedStatement.append(" ?,");
		else if (v.get(strArg)instanceof Date)
            preparedStatement.append(" SYSDATE,");
	}

	else if ((v.size()==(i+1))&&(v.get(strArg)instanceof byte[]))
	{
		ivblobs++;

	}

}


// Each binary column gets an empty LOB at insert time; its content is written afterwards through a
// locked select.
for (int i=0; i<nblobs;i++)
{
	if(i+1==nblobs)
        preparedStatement.append(" empty_blob())");
			else
                preparedStatement.append(" empty_blob(),");

}
if (con==null){
	_trace.traceText("con is null");
	if (connection()==false) 
	{
		System.err.println("con is null");
	}
	else 
	{
		_trace.traceText("connection has been initialized");
	}
}
PreparedStatement preparedSt= con.prepareStatement(preparedStatement.toString());
keys = v.keys();
int i=1;
boolean blobelem=false;

// The parameter index moves forward only for Strings, since Date columns use SYSDATE and binary
// columns use empty_blob() without any "?".
for (int j=0;j< v.size();j++)
{
	String strArg= (String)keys.nextElement();
	if (v.get(strArg)instanceof byte[])
		blobelem=true;
	else if (v.get(strArg)instanceof String)
	{
		preparedSt.setString(i, (String)v.get(strArg));
		i++;
	}
}

try
{
// The statement is closed even when the insert fails. A SQLException from here reaches the final
// catch, where error 942 starts table creation.
preparedSt.executeUpdate();	
}
finally
{
preparedSt.close();
}


if (blobelem==true)
{
	ResultSet rs = null ;
	PreparedStatement preparedst = null;
	byte [] blob=null;


	// The new workspace row is found by the String under Workspace_ID. Binary values are written
	// only for the workspace and document tables; for any other table rs stays null and nothing is
	// written.
	if (getArgsTable(table).equalsIgnoreCase((ODTPREFIX)+"workspace"))//if workspace case
	{
		StringBuffer selectStatement=new StringBuffer("select ACL from ");
		selectStatement.append(getArgsTable("Workspace"));
		selectStatement.append(" where WID=?"+" for update");
		preparedst = con.prepareStatement(selectStatement.toString());
		preparedst.setString(1,(String)v.get("Workspace_ID"));
		rs=preparedst.executeQuery();
		blob = CATBase64Utils.encode((byte[])v.get("Workspace_ACL")).getBytes();
	}
	// An empty Document_BLOB array skips this write and leaves the empty LOB created by the
	// insert.
	if ((getArgsTable(table).equalsIgnoreCase((ODTPREFIX)+"document")) && (((byte[])v.get("Document_BLOB")).length > 0))//case of document
	{
		blob = CATBase64Utils.encode((byte[])v.get("Document_BLOB")).getBytes();
		StringBuffer selectStatement=new StringBuffer("select DBLOB from ");
		selectStatement.append(getArgsTable("Document"));
		selectStatement.append(" where DID=?"+" for update");
		preparedst = con.prepareStatement(selectStatement.toString());
		preparedst.setString(1,(String)v.get("Document_ID"));
		rs=preparedst.executeQuery();
	}


	// rs is null when neither the workspace branch nor the document branch ran.
	if (rs != null)
	{
		if (rs.next())
		{
			try
			{
				// A failed LOB write is only printed, and genericAdd still returns normally.
				PutBlobIn(rs, blob);
			}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		}
		rs.close();
		preparedst.close();
	}

}
}
catch (SQLException e)
{
	// Oracle error 942 means the table or view does not exist. Tables and views are created once
	// per instance, the views even when some tables already exist, and the insert is retried
	// once. inittable is set even if creation fails, so a second 942 falls through to the print
	// branch instead of recursing again.
	if(e.getErrorCode()==942 &&  !inittable )//if table doesn't exist
	{
		try {
			try {
				this.createTableWS();
			} finally {
				this.createViewWS();
			}
		} catch (SQLException e1) {
			e1.printStackTrace();

		}
		inittable=true;
		this.genericAdd(table, v);
	}
	else{
		System.out.println("Error: preparedStatement was: "+preparedStatement);
		e.printStackTrace();}
}

}
//************************************************************************************
private void PutBlobIn(ResultSet rs, byte [] blob) throws Exception
{

	// Column 1 is the only column in both callers' SELECT, the ACL or DBLOB column of the locked
	// row.
	Blob b = rs.getBlob(1);
	// write to the Blob
	OutputStream out = null ;
	try
	{
		// The stream writes from the start of the existing LOB; closing it in finally completes
		// the write before truncate runs.
		out = b.setBinaryStream(0L);
		out.write(blob);
	}
	finally
	{

		if ( out != null)
		{
			out.close();
			out = null;
		}
	}
	// Writing leaves the bytes of a longer old value past the new ones, so they are cut off.
	b.truncate(blob.length);

}

//************************************************************************************
/*
 * method for every manage
 */
//************************************************************************************
public void genericDelete(String table, ENOVCondition strCondition[] )
{
	if( _trace.isTracing(0) )
		_trace.traceText("Called genericDelete("+table+","+strCondition+")");
	try 
	{
		// For example, table "Contain" with the condition Document_ID = d1 gives "DELETE FROM
		// <prefix>contain WHERE DID= 'd1'". Conditions are equalities joined with AND, and any
		// error is only printed.
		StringBuffer strBuff=new StringBuffer("DELETE FROM ");
		strBuff.append(getArgsTable(table));
        strBuff.append(" WHERE ");
		for (int i=0;i< strCondition.length;i++)
		{
			strBuff.append(getArgs(strCondition[i].getName()));
			strBuff.append("= '");
			strBuff.append(escapeSql(strCondition[i].getValue()));
			if(strCondition.length> i+1)
                strBuff.append("' and ");
					if (strCondition.length==i+1)
                        strBuff.append("'");
		}

		ExecRequest(strBuff.toString());
	} 
	catch (Exception e)
	{
		e.printStackTrace();
	}
}
//************************************************************************************
public void createTableWS() throws SQLException
{

	// Creates the base tables, tries to drop columns that the current schema does not use, and
	// creates DOCMETA. Each of these three groups has its own try block, so a failure in one does
	// not stop the next. Exceptions are collected, and only the last recorded one is rethrown once
	// all steps have run.
	_trace.traceText("Called createTableWS()");
	// use the reference to the latest exception 
	SQLException	sqlException = null;
	try
	{
		//Create PREFIX_Document Table
		String strDoc="CREATE TABLE "+(ODTPREFIX)+"DOCUMENT "+
				" ( "+
				" \"DID\" VARCHAR(512) NOT NULL ,"+
                "\"DCHECK\" VARCHAR(50) ,"+
                "\"DPATH\" CLOB, "+
                "\"DNAME\" VARCHAR(512) NOT NULL ,"+
                "\"DCREATEUID\" VARCHAR(100) NOT NULL ,"+
                "\"DCREATEDATE\" DATE NOT NULL ,"+
                "\"DBLOB\" BLOB,"+
                "\"ICON\" VARCHAR(254) ,"+
                "\"MIMETYPE\" VARCHAR(50),"+
                "\"DOCSIZE\" VARCHAR(50),"+
                "PRIMARY KEY(DID))";

		//Create PREFIX_Workspace Table
		String strWS="CREATE TABLE "+(ODTPREFIX)+"WORKSPACE "+
				" ("+
                "\"WID\" VARCHAR(512) NOT NULL , "+
                "\"WNAME\" VARCHAR(512) NOT NULL , "+
                "\"WOWNERID\" VARCHAR(100) NOT NULL , "+
                "\"WCREATEDATE\" DATE NOT NULL , "+
                "\"ACL\" BLOB , "+
                "\"URL\" VARCHAR(254) , "+
                "\"ICONPATH\" VARCHAR(350) , "+
                "\"WLOCK\" VARCHAR(2) , "+
                "\"ISEXPOSED\" VARCHAR(2),"+
                "\"ROOT\" VARCHAR(2),"+
                "\"SHORT_DESC\" CLOB, "+ //short description of workspace
                "\"LONG_DESC\" CLOB, "+  //long description of workspace
                "PRIMARY KEY(WID) )";

		//Create PREFIX_Contain Table
		String strContain="CREATE TABLE "+(ODTPREFIX)+"CONTAIN "+
				" ("+
                "\"DID\" VARCHAR(512) NOT NULL , "+
                "\"WID\" VARCHAR(512) NOT NULL )";

		//Create PREFIX_WSUser Table
		String strWSUser="CREATE TABLE "+(ODTPREFIX)+"WSUSER "+
				" ("+
                "\"WID\" VARCHAR(512) NOT NULL, "+
                "\"ID\" VARCHAR(512) NOT NULL, "+
                "PRIMARY KEY(ID) )";

		//Create PREFIX_WSHierarchy Table
		String strWSHier="CREATE TABLE "+(ODTPREFIX)+"WSHIERAR "+
                " (\"WSFATHERID\" VARCHAR(512) NOT NULL, "+
                "\"WSCHILDID\" VARCHAR(512) NOT NULL )";

		//Execute the Requests
		ExecRequest(strWS);
		// All five CREATE statements share one try block. If WORKSPACE already exists, the first
		// statement fails and the remaining tables are not attempted in this call.
		ExecRequest(strDoc);
		ExecRequest(strContain);
		ExecRequest(strWSUser);
		ExecRequest(strWSHier);
	} catch (SQLException se)
	{
		se.printStackTrace();
		sqlException = se;
	}

	_trace.traceText("trying to migrate tables...");

	try
	{
		// Drop un-used columns
		ExecRequest("ALTER TABLE "+(ODTPREFIX)+"DOCUMENT "+
		            "DROP COLUMN \"DRIVER\""
		        );
		ExecRequest("ALTER TABLE "+(ODTPREFIX)+"DOCUMENT "+
				        "DROP COLUMN \"V4DEST\""
				    );
		ExecRequest("ALTER TABLE "+(ODTPREFIX)+"DOCUMENT "+
				        "DROP COLUMN \"CSSLEVEL\""
				    );
		ExecRequest("ALTER TABLE "+(ODTPREFIX)+"DOCUMENT "+
				        "DROP COLUMN \"URL_ENCODED\""
				    );
	} catch (SQLException se) {

	}

	try
	{
		//Create PREFIX_DocMeta Table
		String strDocMeta="CREATE TABLE "+(ODTPREFIX)+"DOCMETA "+
				" ("+
                "\"DID\" VARCHAR(512) NOT NULL, "+
                "\"DMETA\" VARCHAR(512) NOT NULL )";
		// DOCMETA is created in its own step, so it is created even when the base tables already
		// existed and their step failed.
		ExecRequest(strDocMeta);
		System.out.println("...tables successfully migrated");
	} catch (SQLException se)
	{
		se.printStackTrace();
		sqlException = se;
	}

	// When both the base-table step and the DOCMETA step fail, the DOCMETA exception is the one
	// thrown.
	if (sqlException != null)
	{
		throw sqlException;
	}
}

//************************************************************************************
public void createViewWS() throws SQLException
{

	// Creates three views: WSCHILDF and WSUF join the hierarchy with workspace rows by child id,
	// and DOCF joins contain with document by DID. They share one try block, so a failure on one
	// view skips the views after it, and that exception is rethrown.
	_trace.traceText("Called createViewWS()");
	// use the reference to the latest exception 
	SQLException	sqlException = null;
	try
	{
		//create ws hierarchy view
		String strWSChild="CREATE VIEW "+(ODTPREFIX)+"WSCHILDF (WFID,WCID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ROOT) "+
				"as select WSFATHERID,WSCHILDID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ROOT "+
				"from "+(ODTPREFIX)+"wshierar wsh, "+(ODTPREFIX)+"workspace ws where wsh.WSCHILDID=ws.wid";

		//create document view
		String strDOC="CREATE VIEW "+(ODTPREFIX)+"DOCF (WID,DID,"+
				"DPATH,DNAME,DCHECK,DCREATEUID,DCREATEDATE,DBLOB,MIMETYPE,DOCSIZE) "+
				"as select contain.WID,contain.DID,DPATH,DNAME,DCHECK,DCREATEUID,"+
				"DCREATEDATE,DBLOB,MIMETYPE,DOCSIZE "+
				"from "+(ODTPREFIX)+"contain contain,"+(ODTPREFIX)+"document doc "+
				"where contain.did=doc.did";

		//create user (schema DMS) view
		String strWSUser="CREATE VIEW "+(ODTPREFIX)+"WSUF "+
				"(WFID,WCID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ISEXPOSED,SHORT_DESC,LONG_DESC) "+
				"as select WSFATHERID,WSCHILDID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ISEXPOSED,SHORT_DESC,LONG_DESC "+
				"from "+(ODTPREFIX)+"wshierar wsh,"+(ODTPREFIX)+"workspace ws where wsh.WSCHILDID=ws.wid";


		ExecRequest(strWSChild);
		ExecRequest(strDOC);
		ExecRequest(strWSUser);

	} catch (SQLException se)
	{
		se.printStackTrace();
		sqlException = se;
	}
	if (sqlException != null)
	{
		throw sqlException;
	}

}
//************************************************************************************
/** 
 *This method allows to obtain the equivalence between arguments
 *coming from CORBA and their equivalence in relational data base
 */
private String getArgs(String name)
{

	// Gives null for a name that is not in Equivalence.
	return (String)Equivalence.get(name);
}
//************************************************************************************
/** 
 *This method allows to obtain the equivalence between arguments
 *coming from CORBA and their equivalence 'type' in relational data base
 */
private String getArgsTable(String name)
{
	String res = (String)EquivalenceTable.get(name);

	// For example, the prefix "P_" and the name "WSHierarchy" give "P_wshierar".
	return (ODTPREFIX)+res;
}
//************************************************************************************
/**
 *This method allows to obtain the equivalence between arguments
 *coming from data base and their equivalence 'type' in relational data base
 */
private String getArgsRetour(String name)
{

	// Gives null for an unmapped column, and the caller then leaves that column out of the row
	// map.
	return (String)EquivalenceRetour.get(name);
}
//************************************************************************************
/**
 *Doubles single quotes so that a value stays inside its SQL string literal
 */
private static String escapeSql(String value)
{
	// For example, O'Brien becomes O''Brien, which Oracle reads back as the single quote it stands
	// for. A null value is returned as null.
	return value == null ? null : value.replace("'", "''");
}
}

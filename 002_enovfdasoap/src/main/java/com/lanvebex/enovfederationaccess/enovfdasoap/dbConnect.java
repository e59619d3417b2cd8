/*
 * Stores favorites data (workspaces, documents, the links between them, workspace users, the
 * workspace hierarchy and document meta tags) by building SQL text from logical names and running
 * it over the con connection inherited from the superclass. Three static tables translate names:
 * Equivalence maps attribute names and operators to columns, EquivalenceTable maps logical tables
 * to physical names with the FAVORITEODTPREFIX prefix, and EquivalenceRetour maps result columns
 * back to "RichAtt:" keys. Reads go through prepareGenericGet and ExecRequestWithResult, which
 * return rows as maps or null on failure. Methods that run SQL call connection() first when con is
 * null. genericAdd creates the schema and views at most once per instance after a missing-table or
 * missing-column error, then retries.
 */
package com.lanvebex.enovfederationaccess.enovfdasoap;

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

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class dbConnect extends GenericConnect implements IFavoritesPersistency
{
	/**
	 * Maps logical attribute names and condition operators to column names; getArgs returns null
	 * for a key not listed, and appending that null to a StringBuffer writes the text "null" into
	 * the SQL.
	 */
	private static Hashtable Equivalence = new Hashtable();
	/**
	 * Maps logical table names to physical table or view names; getArgsTable prepends ODTPREFIX,
	 * and genericGetOrdered refuses a Table that is not a key here.
	 */
	private static Hashtable EquivalenceTable = new Hashtable();
	/**
	 * Maps result column labels to the keys stored in each result row; a column with no entry here
	 * is left out of the row by ExecRequestWithResult.
	 */
	private static Hashtable EquivalenceRetour = new Hashtable();
	/**
	 * Set once genericAdd has run createTableWS and createViewWS, so the schema-creation-and-retry
	 * path runs at most once per instance.
	 */
	private boolean inittable;
	/**
	 * Read once when the class loads and empty when the property is unset; it is prepended to
	 * every physical name, both in queries and in the CREATE, ALTER and DROP statements.
	 */
	private static String ODTPREFIX = System.getProperty("FAVORITEODTPREFIX") != null ? System.getProperty("FAVORITEODTPREFIX") : "";
	/**
	 * Call-trace messages are built only when isTracing(0) is true; the connection and error
	 * messages are traced unconditionally.
	 */
	private static CATIMonitor _trace = CATMonitorManager.get("DatabaseSAG");
	
	static {
	    // Several logical names share a column, for example WSID and Workspace_ID both give WID,
	    // and Document_ID and DID both give DID, so callers may use either spelling in column
	    // lists, conditions and argtables.
	    Equivalence.put("WSID","WID");
	    Equivalence.put("UID","UID");
	    Equivalence.put("Document_ID","DID");
	    Equivalence.put("DID","DID");
	    Equivalence.put("DTIMESTAMP","DTIMESTAMP");
	    Equivalence.put("Document_Name","DNAME");
	    Equivalence.put("Document_Path","DPATH");
	    Equivalence.put("Document_Check","DCHECK");
	    Equivalence.put("Document_BLOB","DBLOB");
	    Equivalence.put("Document_CreateDate","DCREATEDATE");
	    Equivalence.put("Document_CreateUID","DCREATEUID");
	    Equivalence.put("Document_Mimetype","MIMETYPE");
	    Equivalence.put("Document_BlobSize","DOCSIZE");
	    Equivalence.put("Document_TimeStamp","DTIMESTAMP");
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
	    Equivalence.put("Workspace_SH_DESC","SHORT_DESC");
	    Equivalence.put("Workspace_LO_DESC","LONG_DESC");
	    Equivalence.put("Workspace_ROOT","ROOT");
	    Equivalence.put("History_ID","HID");
	    Equivalence.put("History_Action","HACTION");
	    Equivalence.put("History_UIDAction","HUIDACTION");
	    Equivalence.put("History_ActionDate","HACTIONDATE");
	    // These four map to column names used exactly as they stand; the reverse block turns them
	    // back into RichAtt:NAME, RichAtt:NAMESHORT, RichAtt:TIME and RichAtt:TYPE.
	    Equivalence.put("NAME", "M_NAME2V0");
	    Equivalence.put("NAMESHORT", "M_NAMESHORT3V0");
	    Equivalence.put("TIME", "M_TIME104V0");
	    Equivalence.put("TYPE", "M_TYPENAME5V0");
	    // Operators from ENOVCondition.getCondition() pass through getArgs too, so only "=" and
	    // "like" produce an operator; any other operator comes back as null.
	    Equivalence.put("=","=");
	    Equivalence.put("like","like");
	}
	
	static {
	    // This is not an exact inverse of Equivalence: WID comes back as RichAtt:WSID, and
	    // ExecRequestWithResult replaces that with RichAtt:Workspace_ID for workspace queries.
	    EquivalenceRetour.put("UID","RichAtt:UID");
	    EquivalenceRetour.put("DID","RichAtt:Document_ID");
	    EquivalenceRetour.put("DNAME","RichAtt:Document_Name");
	    EquivalenceRetour.put("DPATH","RichAtt:Document_Path");
	    EquivalenceRetour.put("DCHECK","RichAtt:Document_Check");
	    EquivalenceRetour.put("DBLOB","RichAtt:Document_BLOB");
	    EquivalenceRetour.put("MIMETYPE","RichAtt:Document_Mimetype");
	    EquivalenceRetour.put("DCREATEDATE","RichAtt:Document_CreateDate");
	    EquivalenceRetour.put("DOCSIZE","RichAtt:Document_BlobSize");
	    EquivalenceRetour.put("DCREATEUID","RichAtt:Document_CreateUID");
	    EquivalenceRetour.put("DTIMESTAMP","RichAtt:Document_TimeStamp");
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
	    // WCID and WFID, the view names of the child and father ids, map back to the same keys as
	    // WSCHILDID and WSFATHERID.
	    EquivalenceRetour.put("WCID","RichAtt:Workspace_Child_ID");
	    EquivalenceRetour.put("WFID","RichAtt:Workspace_Father_ID");
	    EquivalenceRetour.put("M_NAME2V0","RichAtt:NAME");
	    EquivalenceRetour.put("M_NAMESHORT3V0", "RichAtt:NAMESHORT");
	    EquivalenceRetour.put("M_TIME104V0", "RichAtt:TIME");
	    EquivalenceRetour.put("M_TYPENAME5V0", "RichAtt:TYPE");
		
	}
	
	static{
		// WSCHILDF and DOCF resolve to views built by createViewWS; Workspace, Document, WSUser,
		// WSHierarchy, Contain and DocMeta resolve to tables built by createTableWS.
		// prepareGenericGet compares the logical key WSCHILDF, not the physical name, when it
		// renames columns.
		EquivalenceTable.put("IPD","XDOERGOCOMPPROCESSDEFAULC231V0");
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
	 * inittable starts false so the first missing-table or missing-column error in genericAdd
	 * triggers schema creation.
	 */
	public dbConnect(){
		super();
		inittable = false;
	}
	
	
	/**
	 * Runs a query and turns each result row into an ENOVMap keyed by EquivalenceRetour names,
	 * collected in result-set order. It returns an empty container when there are no rows, and
	 * null when connection() fails or any exception occurs while querying or reading.
	 */
	private ENOVContainer ExecRequestWithResult(String str)
	{
	    if(_trace.isTracing(0))
	        _trace.traceText("Called ExecRequestWithResult(" + str + ")");
		ENOVContainer uc = new ENOVContainer();
		Statement stm = null;
		ResultSet rs = null;
		
        try {
		    if(con==null)
		    {
		        _trace.traceText("con is null");
				// A failed connection returns null, the same value as a query failure, so callers
				// cannot tell the two apart.
				if(!connection())
					return null;
				else
					_trace.traceText("connection has been initialized");
			}
		    stm = con.createStatement();	
            rs = stm.executeQuery(str);
            ResultSetMetaData md = rs.getMetaData();
            int columns = md.getColumnCount();
            // Computed once per query rather than per row. For SQL built by
            // genericGet("Workspace", ...) with an empty prefix, the FROM clause holds "workspace"
            // before any quote, so the flag is true; queries on docf or wschildf leave it false.
            boolean workspaceRequest = str.split("'")[0].indexOf("workspace") != -1;
			while (rs.next())
            {
				ENOVMap row = new ENOVMap();
                for(int i=1; i<=columns; i++)
                {
                   	String Paramname=md.getColumnName(i);
					// Starting from "" means a null DBLOB or ACL is stored as an empty string,
					// while a null value in any other column makes getString return null and the
					// column is omitted from the row.
					String paramvalue="";
					
					// DBLOB and ACL are read as raw bytes and turned into text with the platform
					// charset; genericAdd writes byte[] values as Base64 text bytes, so what comes
					// back is that Base64 text, not the decoded bytes.
					if (!(Paramname.equals("DBLOB")||Paramname.equals("ACL"))) 
					{
						paramvalue=rs.getString(Paramname);
					}
					else
					{
					  byte [] contenu=rs.getBytes(Paramname);
					  if(contenu != null)
					      paramvalue=new String(contenu);
					}
					String cle = null;
					// A WID column normally maps back to RichAtt:WSID. In workspace queries it is
					// keyed RichAtt:Workspace_ID instead. The test is a substring search for the
					// lowercase word in the SQL text before the first quoted value.
					if (Paramname.equals("WID") && workspaceRequest) {
					    cle="RichAtt:Workspace_ID";
					} else {
					    cle=this.getArgsRetour(Paramname);
					}
					// A column is stored only when it has both a value and a key mapping.
					if (paramvalue!=null && cle!=null)
						row.put(cle,paramvalue);
				}
                uc.add(row);
			}
        }
        catch (Exception e)
        {
            _trace.traceText("erreur ds ExecRequestWithResult=" + e);
            return null;
        }
        finally
        {
            // Closing happens whether the query succeeded or not; a close error is printed and
            // does not change the value returned.
            try 
            {
                if (rs != null) rs.close();
                if (stm != null) stm.close();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
        }
		return uc;
		
	}
	
	/**
	 * Runs a statement that returns no rows and rethrows any SQLException after tracing it.
	 * createTableWS relies on that exception to skip or tolerate its migration steps.
	 */
	private void ExecRequest(String str)
	throws SQLException
	{
	    if(_trace.isTracing(0))
	        _trace.traceText("Called ExecRequest(" + str + ")");
	    Statement stm = null;
	    
	    if(con==null)
	    {
	        _trace.traceText("con is null");
			// When connection() fails it only logs and carries on to createStatement.
			if(!connection())
				_trace.traceText("con is null");
			else
				_trace.traceText("connection has been initialized");
	    }	    
        try        
        {   
            stm = con.createStatement(); 
		   stm.executeUpdate(str);
        }
        catch (SQLException e)
        {
            _trace.traceText("erreur ds ExecRequest=" + e);
			throw e;
        }
        finally
        {
            try 
            {
                if (stm != null) stm.close();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
				// An exception thrown from this finally block replaces any exception already
				// leaving the try block.
				throw e1;
            }
        }
	}
	

	/**
	 * colorder goes into ORDER BY without mapping, qualified with the table name of the FROM
	 * clause, so Table and colorder are checked first. colorder is a raw column name, not a logical
	 * attribute name. On a rejected argument or any failure the exception is printed and null is
	 * returned.
	 */
	public ENOVContainer genericGetOrdered(String Table, ENOVCondition condarray[], String colorder, String columns[]){
		
		ENOVContainer u=null;
		try {
			// isIdentifier lets through letters, digits and underscores only, so "WNAME" passes
			// but "WNAME DESC" fails because of the space; ordering is therefore always ascending.
			if (!EquivalenceTable.containsKey(Table) || !isIdentifier(colorder))
				throw new IllegalArgumentException("invalid order column: " + Table + "." + colorder);
			// With no alias the selected columns are unqualified while ORDER BY is qualified. For
			// Table "Workspace", colorder "WNAME" and an empty prefix, the text ends in " ORDER BY
			// workspace.WNAME".
			StringBuffer req = prepareGenericGet(Table,null,condarray,columns);
			req.append(" ORDER BY ");
			req.append(getArgsTable(Table));
			req.append(".");
			req.append(colorder);
			u= ExecRequestWithResult(req.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return u;
	}
	
	/**
	 * A null condarray or columns array throws inside prepareGenericGet when its length is read;
	 * the exception is printed here and null is returned.
	 */
	public ENOVContainer genericGet(String Table, ENOVCondition condarray[], String columns[])
	{
		ENOVContainer u=null;
		try {
			StringBuffer req = prepareGenericGet(Table,null,condarray,columns);
			u= ExecRequestWithResult(req.toString());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		return u;
	}

	/**
	 * Joins Table, aliased docs, with DocMeta, aliased docsmeta, on DID and filters on meta
	 * values. Mode 0 accepts a document having any listed meta, mode 1 and any other value require
	 * all of them, and mode 2 also requires nothing beyond them. No DISTINCT is used: in mode 0 a
	 * document tagged with both 'a' and 'b' comes back once per matching meta row.
	 */
	public ENOVContainer getDocsWithMeta(String Table, ENOVCondition condarray[], String columns[], String meta[], int mode) 
	{	   
	    // Without meta there is no join at all. An empty meta array does not take this path;
	    // meta[0] below then throws before any try block, so the exception reaches the caller.
	    if (meta == null)
	        return genericGet(Table, condarray,columns);
	    StringBuffer req = new StringBuffer("Select");
	    for(int i = 0; i<columns.length; i++) {
	        req.append(" docs.");
	        req.append(getArgs(columns[i]));
	        if (columns.length > i+1)
	            req.append(',');
	        if (columns.length == i+1)
	            req.append(' ');
	    }
	    req.append("from ");
	    req.append(getArgsTable(Table));
	    req.append(" docs, ");
	    req.append(getArgsTable("DocMeta"));
	    req.append(" docsmeta");
	    if (condarray.length>0) {
	        req.append(" where ");
	        for(int i = 0; i<condarray.length; i++) {
	            // Each condition column is qualified with docs.; for name DNAME, operator like and
	            // value a% the text is " docs.DNAME like 'a%'".
	            String operator = getArgs(condarray[i].getCondition());
	            req.append(" docs.");
	            req.append(getArgs(condarray[i].getName()));
	            req.append(' ');
	            req.append(operator);
	            req.append(" '");
	            req.append(escapeSql(condarray[i].getValue()));
	            if(condarray.length > i+1) 
	                req.append("'  and ");
	            if(condarray.length == i+1) 
	                req.append("'");
	        }
	    }
	    // When conditions were written the join and meta tests are chained with AND; otherwise
	    // they open the WHERE clause.
	    if (condarray==null || condarray.length==0)
	        req.append(" WHERE ");
	    else
	        req.append(" AND ");
	    req.append("docs.DID = docsmeta.DID AND ( docsmeta.DMETA = '");
	    req.append(escapeSql(meta[0]));
	    req.append("'");
	    // Mode 2 has no case of its own and falls to default, so it gets the AND EXISTS tests plus
	    // the NOT EXISTS block below.
	    switch (mode) {
	    case 0:
	        //OR
	        for(int i = 1; i<meta.length; i++) {
	            req.append(" OR ");
	            req.append("docsmeta.DMETA = '");
	            req.append(escapeSql(meta[i]));
	            req.append("'");
	        }
	        break;
	    case 1:
	        //AND
	    default:
	        for(int i = 1; i<meta.length; i++) {
	            req.append(" AND EXISTS(SELECT * FROM ");
	            req.append(getArgsTable("DocMeta"));
	            req.append(" docsmeta2 WHERE docsmeta2.DMETA = '");
	            req.append(escapeSql(meta[i]));
	            req.append("' AND docsmeta2.DID = docsmeta.DID )");
	        }
	        break;
	    }
	    // For meta {"a","b"} this adds NOT EXISTS over rows of the same DID whose DMETA is neither
	    // 'a' nor 'b'; together with the EXISTS tests this keeps documents tagged with exactly a
	    // and b.
	    if (mode == 2) {
	        // exact match: the document has no meta outside the given list
	        req.append(" AND NOT EXISTS(SELECT * FROM ");
	        req.append(getArgsTable("DocMeta"));
	        req.append(" docsmeta2 WHERE docsmeta2.DID = docsmeta.DID AND ( ");
	        req.append("docsmeta2.DMETA <> '");
	        req.append(escapeSql(meta[0]));
	        req.append("'");
	        for(int i = 1; i<meta.length; i++) {
	            req.append(" AND docsmeta2.DMETA <> '");
	            req.append(escapeSql(meta[i]));
	            req.append("'");
	        }
	        req.append(" ))");
	    }
	    // Closes the parenthesis opened before the first DMETA test, so the OR chain of mode 0
	    // stays grouped and does not bind across the DID join.
	    req.append(" )");
	    try {
	        return ExecRequestWithResult(req.toString());
	    }
	    catch (Exception ex) 
	    {
	        ex.printStackTrace();
	        return null;
	    }
	}

	/**
	 * Builds "Select <columns> from <table> [alias] [where ...]". For WSCHILDF, WSCHILDID and
	 * WSFATHERID become the view names WCID and WFID, which EquivalenceRetour maps back. Example:
	 * WSCHILDF, columns {Workspace_Child_ID, Workspace_Name}, condition Workspace_Father_ID = 'w1'
	 * gives "Select WCID, WNAME from wschildf where WFID = 'w1'".
	 */
	private StringBuffer prepareGenericGet(String Table, String Alias, ENOVCondition condarray[], String columns[])
	{
	    if(_trace.isTracing(0))
	        _trace.traceText("Called genericGet(" + Table + "," + condarray + "," + columns + ")");
		
	    StringBuffer req = new StringBuffer("Select");
	    boolean useAlias = Alias != null && Alias.length() > 0;
		for(int i = 0; i<columns.length; i++)
		{
			// Every column but the last is followed by a comma, and the last by a space, so the
			// list always ends right before "from".
			if(columns.length > i+1)
			{
				req.append(' ');
				if (useAlias) {
				    req.append(Alias);
				    req.append('.');
				}
			    if(Table.equals("WSCHILDF") && getArgs(columns[i]).equalsIgnoreCase("WSCHILDID"))
					req.append("WCID,");
			    else if(Table.equals("WSCHILDF") && getArgs(columns[i]).equalsIgnoreCase("WSFATHERID"))
					req.append("WFID,");
			    else
			    {
					req.append(getArgs(columns[i]));
					req.append(',');
				}
			}
			if(columns.length == i+1)
			{	
                req.append(' ');
				if (useAlias) {
				    req.append(Alias);
				    req.append('.');
				}
				if(Table.equals("WSCHILDF") && getArgs(columns[i]).equalsIgnoreCase("WSCHILDID"))
					req.append("WCID ");
				else if(Table.equals("WSCHILDF") && getArgs(columns[i]).equalsIgnoreCase("WSFATHERID"))
					req.append("WFID ");
				else
				{
					req.append(getArgs(columns[i]));
					req.append(' ');
				}
			}
		}
		req.append("from ");
		req.append(getArgsTable(Table));
		if (useAlias) {
		    req.append(' ');
		    req.append(Alias);
		}
		// An empty condarray adds no WHERE clause, so every row of the table is returned.
		if (condarray.length>0)
		{
		    req.append(" where ");
		    for(int i = 0; i<condarray.length; i++)
			{
			 String operator=getArgs(condarray[i].getCondition());
		   		// Conditions are joined with AND in array order; the last one closes its quote
		   		// without a trailing "and".
		   		if(condarray.length > i+1)  
				{
		   		    String s = getArgs(condarray[i].getName());
		   		    if (useAlias) {
		   		        req.append(Alias);
		   		        req.append('.');
		   		    }
		   		    if (Table.equals("WSCHILDF") && s.equals("WSFATHERID"))
		   		        req.append("WFID ");
		   		    else if (Table.equals("WSCHILDF") && s.equals("WSCHILDID"))
		   		        req.append("WCID ");
				    else {
				        req.append(s); req.append(' ');
		   		    }
				    req.append(operator);
				    req.append(" '");
				    req.append(escapeSql(condarray[i].getValue()));
				    req.append("'  and ");
				}
		   			
		   			if(condarray.length == i+1) 
					{
					    if (useAlias) {
					        req.append(Alias);
					        req.append('.');
					    }
					    String s = getArgs(condarray[i].getName());
		   			  if(Table.equals("WSCHILDF") && s.equals("WSFATHERID"))
		   			      req.append("WFID ");
		   			  else if(Table.equals("WSCHILDF") && s.equals("WSCHILDID"))
		   			      req.append("WCID ");
		   			else {
		   			    req.append(s);
						    req.append(' ');
		   			}
					    req.append(operator);
		   				req.append(" '");
					    req.append(escapeSql(condarray[i].getValue()));
					    req.append("'");
		   			}
		   	}
		}
		return req;
		            
	}

	/**
	 * Builds "UPDATE <table> SET col = 'v', ... where col= 'v' and ..." and runs it directly.
	 * Every failure, including a value that is neither byte[] nor String (a ClassCastException),
	 * is printed and swallowed, so callers get no signal that nothing changed.
	 */
	public void genericUpdate(String Table, Hashtable argtable, ENOVCondition condarray[])
	{
	    if(_trace.isTracing(0))
	        _trace.traceText("Called genericUpdate(" + Table + "," + argtable + "," + condarray + ")");
	    
	    try
	    {
	        StringBuffer req = new StringBuffer("UPDATE ");
			req.append(getArgsTable(Table));
			req.append("  SET ");
			// The key enumeration is advanced exactly argtable.size() times, once per SET item;
			// the order of SET items does not affect the result.
			Enumeration e=argtable.keys();
			for(int i = 0; i<argtable.size(); i++)
			{
			    String key =(String)e.nextElement();
			    req.append(' ');
				req.append(getArgs(key));
					
				// Binary values are written as Base64 text inside BLOB('...'), the same Base64
				// form genericAdd stores.
				if (argtable.get(key) instanceof byte[]) 
				{
                     String paramvalue = CATBase64Utils.encode((byte[])argtable.get(key));
		         req.append(" = BLOB('");
		         req.append(paramvalue);
		         req.append("')");
                }
	   		    else 
		   		{
		   		    String paramvalue = (String)argtable.get(key);
		   		    req.append(" = '");
		   		    req.append(escapeSql(paramvalue));
		   		    req.append("'");
				}

			    if(argtable.size() > i+1)  
				{
					req.append(", ");
		   		}
		   		else 
		   		{
					req.append(' ');
		   		}
			}
			// Conditions here are always equality joined with and; unlike prepareGenericGet,
			// getCondition() is ignored.
			req.append("where ");
		   		for(int i = 0; i<condarray.length; i++)
				{
		   			req.append(getArgs(condarray[i].getName()));
		   			
					req.append("= '");
					req.append(escapeSql(condarray[i].getValue()));
					if(condarray.length > i+1) 
					{
						req.append("' and ");
					}
					if(condarray.length == i+1) 
					{
					    req.append("'");
					}
		   		}
		   		
		   		Statement stm = null;
		   		if(con == null)
			 	{ 
		   		  _trace.traceText("con is null");
					if(!connection())
		   		  System.err.println("con is null");
					else
			  	  _trace.traceText("connection has been initialized");
			 	}
              	
              	try        
              	{  
              	    stm = con.createStatement();
		     	    // Execution errors are printed only, like the other failures in this method.
		     	    stm.executeUpdate(req.toString());
            	}
            	catch (Exception e2)
            	{
                	e2.printStackTrace();
            	}
            	finally
            	{
                	try 
                	{
                  	  if (stm != null) stm.close();
                	}
           		    catch (SQLException e1)
                	{
                    	e1.printStackTrace();
                	}
            	}
	   		}
	   	catch (Exception e)
	   	{
            e.printStackTrace();
        }
	}

	
	/**
	 * Builds "Insert into <table> ( c1, c2) values ( ?, ?)" and binds values by their type. A
	 * missing-table or missing-column error on the first attempt in this instance creates the
	 * schema and views, then repeats the insert. Any other SQLException, or a close error, is
	 * thrown to the caller after the statement is closed.
	 */
	public void genericAdd(String Table, Hashtable argtable) throws SQLException
	{
	    if(_trace.isTracing(0))
	        _trace.traceText("Called genericAdd(" + Table + "," + argtable + ")");
		PreparedStatement ps = null;
		SQLException exceptionCaught = null;
				
		try
        {   
			StringBuffer req = new StringBuffer("Insert into ");
		   		req.append(getArgsTable(Table));
		   		req.append(" (");
		   		
		   		// The same unchanged Hashtable is enumerated again when binding; both passes yield
		   		// keys in the same order, so column i lines up with parameter i+1.
		   		Enumeration e=argtable.keys();
                
		   		for(int i = 0; i<argtable.size(); i++)
				{
					String key =(String)e.nextElement() ;
					req.append(' ');
					req.append(getArgs(key));
				   	if(argtable.size() > i+1) 
					{
						req.append(",");
					}
					if(argtable.size() == i+1) 
					{
						req.append(")");
					}
		   		}
				req.append(" values (");
		   		for(int i = 0; i<argtable.size(); i++)
				{
					if(argtable.size() > i+1) 
					{
						req.append(" ?,");
					}
					if(argtable.size() == i+1) 
					{
						req.append(" ?)");
		   			}
		   		}

			    if(con==null)
		   		{ 
                    _trace.traceText("con is null");
                    if(!connection())
                       _trace.traceText("con is null");
                    else
                       _trace.traceText("connection has been initialized"); 
                }  		
                // Values are bound as parameters, so no quoting is needed for this statement.
                ps = con.prepareStatement(req.toString());
                Enumeration f=argtable.keys();
                
                for(int i = 0; i<argtable.size(); i++)
				{
                    String key =(String)f.nextElement();
                    
				   		// Timestamp is tested before Date because Timestamp extends
				   		// java.util.Date; reversed, a Timestamp would be bound as java.sql.Date
				   		// and lose its time of day.
				   		if (argtable.get(key) instanceof byte[]) 
				   		{
				   		  
							String paramvalue = CATBase64Utils.encode((byte[])argtable.get(key));
			   				ByteArrayInputStream bais = new ByteArrayInputStream(paramvalue.getBytes());
			   				// bais.available() on a fresh ByteArrayInputStream is the full Base64
			   				// byte length, which is passed as the stream length.
			   				ps.setBinaryStream(i+1, bais, bais.available());
                            
				   		}
				   		else if (argtable.get(key) instanceof String)
						{
				   		  
							String paramvalue = (String)argtable.get(key);
				   			ps.setString(i+1, paramvalue);
                            					
						}
						else if (argtable.get(key) instanceof Timestamp) 
				   		{   
				   			ps.setTimestamp(i+1, new Timestamp(((Timestamp)argtable.get(key)).getTime()));
				   		}
				   		else if (argtable.get(key) instanceof Date) 
				   		{
				   			ps.setDate(i+1, new java.sql.Date(((Date)argtable.get(key)).getTime()));
				   		}
				}
		   				
				ps.executeUpdate();
				
            }
            catch (SQLException ex) 
            {
                // missing table or column: create the schema once, then retry the insert
                if ( ((ex.getSQLState().equalsIgnoreCase("42S02") && ex.getErrorCode()==-204)||(ex.getSQLState().equalsIgnoreCase("42S22") && ex.getErrorCode()==-206)) && !inittable ) {
                    // Tables are created before views because the views select from them. If
                    // either call throws, inittable stays false and that exception leaves
                    // genericAdd, so a later call tries creation again.
                    createTableWS();
                    createViewWS();
                    inittable = true;
                    // The retry repeats the whole insert with the same arguments; with inittable
                    // now true, a second missing-table error is reported instead of recursing
                    // again.
                    genericAdd(Table,argtable);
                }
                else {
                    ex.printStackTrace();
                    exceptionCaught = ex;
                }
            }
            finally
            {
                try 
                {
                    if (ps != null) ps.close();
                    
                }
                catch (SQLException e1)
                {
                    e1.printStackTrace();
                    if (exceptionCaught == null)
                        exceptionCaught = e1;
                }
                finally {
                    // Throwing from this innermost finally sends out the insert's own SQLException
                    // when there was one, else a close error.
                    if (exceptionCaught != null)
                        throw exceptionCaught;
                }
            }
	  	}
	   	
			
	
	/**
	 * Builds "DELETE FROM <table> WHERE col= 'v' and ..." with equality conditions joined in array
	 * order and runs it through ExecRequest; any failure is printed and not passed to the caller.
	 */
	public void genericDelete(String Table, ENOVCondition condarray[])
	{
	    if(_trace.isTracing(0))
	        _trace.traceText("Called genericDelete(" + Table + "," + condarray + ")");
	    try
	    {
			StringBuffer req = new StringBuffer("DELETE FROM ");
		   		req.append(getArgsTable(Table));
		   		req.append(" WHERE ");	
		   		for(int i = 0; i<condarray.length; i++)
				{
			 		req.append(getArgs(condarray[i].getName())); 
		   			
		   			req.append("= '");
					req.append(escapeSql(condarray[i].getValue()));
					if(condarray.length > i+1) 
					{
						req.append("' and ");
					}
					if(condarray.length == i+1) 
					{
						req.append("'");
					}
			   	}
			   	
			   	ExecRequest(req.toString());
		}
		catch (Exception e)
		{
            e.printStackTrace();
        }
	   		
	}

   	/**
   	 * Creates the five base tables that are missing, then tries schema migrations whose failures
   	 * are ignored, drops the docf view, and creates DOCMETA if missing. An error from table
   	 * creation or from the DOCMETA step is rethrown at the end, after the migrations have been
   	 * tried.
   	 */
   	public void createTableWS()
   	throws SQLException
   	{
   		_trace.traceText("Called createTableWS()");
	    SQLException exceptionCaught = null;
		try
		{
			String createDocument =new StringBuffer("CREATE TABLE ") .append(ODTPREFIX).append("DOCUMENT  (  \"DID\" VARCHAR(512) NOT NULL,")
		   			.append("\"DCHECK\" VARCHAR(50) ,")
		   			.append("\"DPATH\" CLOB(1048576) NOT LOGGED ,")
	    			.append("\"DNAME\" VARCHAR(512) NOT NULL ,")
		   			.append("\"DCREATEUID\" VARCHAR(100) NOT NULL ,")
		   			.append("\"DCREATEDATE\" DATE NOT NULL ,")
		   			.append("\"DBLOB\" BLOB(41943040) NOT LOGGED,")
		   			.append("\"ICON\" VARCHAR(254) ,")
		   			.append("\"MIMETYPE\" VARCHAR(50),")
		   			.append("\"DOCSIZE\" VARCHAR(50),")
		   			.append("\"DTIMESTAMP\" TIMESTAMP)").toString();
			   			
			String createWS =new StringBuffer("CREATE TABLE ") .append(ODTPREFIX).append("WORKSPACE  (") 
	        		.append("\"WID\" VARCHAR(512) NOT NULL , ")
	   				.append("\"WNAME\" VARCHAR(512) NOT NULL , ")
	   				.append("\"WOWNERID\" VARCHAR(100) NOT NULL , ")
	   				.append("\"WCREATEDATE\" DATE NOT NULL , ")
	   				.append("\"ACL\" BLOB(1048576) NOT LOGGED  , ")
	   				.append("\"URL\" VARCHAR(254) , ")
	   				.append("\"ICONPATH\" VARCHAR(350) , ")
	   				.append("\"WLOCK\" VARCHAR(2) , ")
	   				.append("\"ISEXPOSED\" VARCHAR(2),")
	   				.append("\"ROOT\" VARCHAR(2), ")
	   				.append("\"SHORT_DESC\" CLOB(1048576) NOT LOGGED, ")
	   				.append("\"LONG_DESC\" CLOB(1048576) NOT LOGGED )").toString();
	                
	        String createRelContain =new StringBuffer("CREATE TABLE ") .append(ODTPREFIX).append("CONTAIN  (")
	        		.append("\"DID\" VARCHAR(512) NOT NULL , ") 
		   			.append("\"WID\" VARCHAR(512) NOT NULL , ")
		   			.append("\"DTIMESTAMP\" TIMESTAMP)").toString();
		            
	        String createWSUser =new StringBuffer("CREATE TABLE ") .append(ODTPREFIX).append("WSUSER  (") 
	        		.append("\"WID\" VARCHAR(512) NOT NULL, ") 
	        		.append("\"UID\" VARCHAR(512) NOT NULL )").toString();
	        
	        String createWSHierarchy =new StringBuffer("CREATE TABLE ") .append(ODTPREFIX).append("WSHIERAR  (")
	        		.append("\"WSFATHERID\" VARCHAR(512) NOT NULL, ") 
		   			.append("\"WSCHILDID\" VARCHAR(512) NOT NULL )").toString();
		    
		    // If no connection can be made the method returns quietly, creating nothing and
		    // throwing nothing.
		    if(con==null)
			{
				_trace.traceText("con is null");
				if(!connection())
				{
					_trace.traceText("con is null");
					return;
				}
				else
					_trace.traceText("connection has been initialized");
			}
			// Existence checks use the uppercase physical name with the prefix, so tables already
			// present are left unchanged.
			if (!con.getMetaData().tableExists(ODTPREFIX + "DOCUMENT")) ExecRequest(createDocument);
			if (!con.getMetaData().tableExists(ODTPREFIX + "WORKSPACE")) ExecRequest(createWS);
	        if (!con.getMetaData().tableExists(ODTPREFIX + "CONTAIN")) ExecRequest(createRelContain);
			if (!con.getMetaData().tableExists(ODTPREFIX + "WSUSER")) ExecRequest(createWSUser);
	        if (!con.getMetaData().tableExists(ODTPREFIX + "WSHIERAR")) ExecRequest(createWSHierarchy);		
			
		}
		catch (SQLException e1)
		{
           e1.printStackTrace();
           exceptionCaught = e1;
        }
		// drop obsolete DOCUMENT columns; failures are ignored
		_trace.traceText("trying to migrate tables...");
		try {

			String sql1 = new StringBuffer("ALTER TABLE ")
					.append(ODTPREFIX).append("DOCUMENT ")
					.append("DROP COLUMN \"DRIVER\"").toString();
			String sql2 = new StringBuffer("ALTER TABLE ")
					.append(ODTPREFIX).append("DOCUMENT ")
					.append("DROP COLUMN \"V4DEST\"").toString();
			String sql3 = new StringBuffer("ALTER TABLE ")
					.append(ODTPREFIX).append("DOCUMENT ")
					.append("DROP COLUMN \"CSSLEVEL\"").toString();
			String sql4 = new StringBuffer("ALTER TABLE ")
					.append(ODTPREFIX).append("DOCUMENT ")
					.append("DROP COLUMN \"URL_ENCODED\"").toString();

			// The four drops share one try block, so the first one that fails, for example because
			// that column is already gone, skips the drops after it.
			ExecRequest(sql1);
			ExecRequest(sql2);
			ExecRequest(sql3);
			ExecRequest(sql4);

		} catch (SQLException e2) {
		}
		// add column for timestamp
		try {
			String addDocumentTimestamp = new StringBuffer("ALTER TABLE ")
					.append(ODTPREFIX).append("DOCUMENT ")
					.append("ADD COLUMN DTIMESTAMP TIMESTAMP").toString();
			// A newly created DOCUMENT already has DTIMESTAMP, so this ADD throws and the CONTAIN
			// addition in the same block is skipped.
			ExecRequest(addDocumentTimestamp);
			String addContainTimestamp = new StringBuffer("ALTER TABLE ")
					.append(ODTPREFIX).append("CONTAIN ")
					.append("ADD COLUMN DTIMESTAMP TIMESTAMP").toString();
			ExecRequest(addContainTimestamp);
		} catch (SQLException e2) {
		}
		try {
			// Dropping docf lets createViewWS, which genericAdd calls right after this method,
			// build it again with the current column list.
			ExecRequest("DROP VIEW " + ODTPREFIX + "DOCF");
		} catch (SQLException e2) {}
		// add docmeta table
		try {
			String docmetareq = new StringBuffer("CREATE TABLE ") .append(ODTPREFIX).append("DOCMETA  (")
	        		.append("\"DID\" VARCHAR(512) NOT NULL, ") 
	        		.append("\"DMETA\" VARCHAR(512) NOT NULL )").toString();
	        if (!con.getMetaData().tableExists(ODTPREFIX + "DOCMETA")) {
	            ExecRequest(docmetareq);
	        }
	        System.out.println("...tables successfully created");
		}
		catch (SQLException ex) {
            ex.printStackTrace();
            exceptionCaught = ex;
        }
        // If both the creation block and the DOCMETA block failed, the DOCMETA error overwrote the
        // first and is the one thrown.
        if (exceptionCaught != null)
            throw exceptionCaught;
		    
    }
    
    /**
     * Creates three views: wschildf and wsuf join the hierarchy to workspace on the child id, and
     * docf joins contain to document on DID. wschildf exposes the father and child ids as WFID and
     * WCID, the names prepareGenericGet substitutes. In docf, WID, DID and DTIMESTAMP come from
     * contain, so a document's timestamp there is its containment row's.
     */
    public void createViewWS()
    throws SQLException
    {
	    _trace.traceText("Called createViewWS()");
	    SQLException exceptionCaught = null;	
	    try 
	    {
	    	String createWSChildF= new StringBuffer("create view ") .append(ODTPREFIX).append("wschildf (WFID,WCID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ROOT,SHORT_DESC,LONG_DESC) ")
	        		.append("as select WSFATHERID,WSCHILDID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ROOT,SHORT_DESC,LONG_DESC ") 
	        		.append("from ") .append(ODTPREFIX).append("wshierar wsh, ").append(ODTPREFIX)
	                .append("workspace ws where wsh.WSCHILDID=ws.wid").toString();
	
	        String createDocF= new StringBuffer("create view ") .append(ODTPREFIX).append("docf (WID,DID,DPATH,DNAME,DCHECK,DCREATEUID,DCREATEDATE,DBLOB,MIMETYPE,DOCSIZE,DTIMESTAMP) ")
	        		.append("as select contain.WID,contain.DID,DPATH,DNAME,DCHECK,DCREATEUID,DCREATEDATE,DBLOB,MIMETYPE,DOCSIZE, contain.DTIMESTAMP ")
	                .append("from ") .append(ODTPREFIX).append("contain contain,").append(ODTPREFIX)
	        		.append("document doc where contain.did=doc.did").toString();
	         
	        String createWSUF= new StringBuffer("create view ") .append(ODTPREFIX).append("wsuf (WFID,WCID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ISEXPOSED,SHORT_DESC,LONG_DESC) ")
	    		.append("as select WSFATHERID,WSCHILDID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ISEXPOSED,SHORT_DESC,LONG_DESC ") 
	    		.append("from ") .append(ODTPREFIX).append("wshierar wsh,").append(ODTPREFIX)
	            .append("workspace ws where wsh.WSCHILDID=ws.wid").toString();
	        
	        
	        // A view that already exists is kept as it is; docf is recreated only because
	        // createTableWS drops it first.
	        if (!con.getMetaData().tableExists(ODTPREFIX + "WSCHILDF")) ExecRequest(createWSChildF);
	        if (!con.getMetaData().tableExists(ODTPREFIX + "DOCF")) ExecRequest(createDocF);
	        if (!con.getMetaData().tableExists(ODTPREFIX + "WSUF")) ExecRequest(createWSUF);		
	    }
	    catch (SQLException e1) 
	    {       
            e1.printStackTrace();           
            exceptionCaught = e1;
        }
	    if (exceptionCaught != null)
	        throw exceptionCaught;
	    
	}
	
	private String getArgs(String name){
		
		// Returns null for a name not in Equivalence.
		return (String)Equivalence.get(name);
	}
	
	private String getArgsTable(String name){
		
		// For an unknown name the result is the prefix followed by "null".
		return ODTPREFIX + EquivalenceTable.get(name);	    
	}
	
	private String getArgsRetour(String name){
		
		// Returns null for a column with no reverse entry, which makes ExecRequestWithResult skip
		// that column.
		return (String)EquivalenceRetour.get(name);
	}
	
	// a column name made only of letters, digits and underscores
	private static boolean isIdentifier(String name){
		
		// Character.isLetterOrDigit also accepts non-ASCII letters and digits; "WNAME" passes
		// while "w.name" fails on the dot.
		if (name == null || name.length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!(Character.isLetterOrDigit(ch) || ch == '_'))
				return false;
		}
		return true;
	}
	
	// doubles single quotes so a value stays inside its SQL string literal
	private static String escapeSql(Object value){
		
		// String.valueOf turns a null value into the text null, so it is written as the string
		// 'null'; O'Hara becomes O''Hara.
		return String.valueOf(value).replace("'", "''");
	}
}

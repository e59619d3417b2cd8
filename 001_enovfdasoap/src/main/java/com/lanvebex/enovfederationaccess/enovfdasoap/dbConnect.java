/*
 * Stores and queries workspaces, documents, the workspace hierarchy, membership and document
 * keywords in a relational database, building SQL text from logical attribute and table names.
 * Three static maps translate names: Equivalence turns logical attribute names and condition
 * operators into column names, EquivalenceTable turns logical table names into table or view names
 * that getArgsTable prefixes with ODTPREFIX, and EquivalenceRetour turns result column names back
 * into RichAtt: keys. The public generic methods build SELECT, UPDATE, INSERT and DELETE
 * statements and run them through ExecRequestWithResult, ExecRequest or a prepared statement,
 * calling the inherited connection() when con is still null. Query results come back as an
 * ENOVContainer of ENOVMap rows. When an insert fails on a missing table, genericAdd creates the
 * schema through createTableWS and createViewWS and retries once per instance.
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every statement built here takes table names from getArgsTable and column names from getArgs, so
 * callers must pass logical names that exist in the static maps; an unknown name is not rejected
 * before the SQL is sent.
 */
public class dbConnect extends GenericConnect 
implements IFavoritesPersistency{

    /**
     * Per-instance flag set once genericAdd has tried to create the schema; it keeps that
     * create-and-retry path from running a second time, so a retry that still fails on a missing
     * table is only printed.
     */
    private boolean inittable = false;
    /**
     * Read once when the class loads, and an unset property gives no prefix. It is prepended to
     * every table and view name, both in getArgsTable and in the CREATE statements, so the
     * generated queries and the created schema refer to the same names.
     */
    private static String ODTPREFIX = System.getProperty("FAVORITEODTPREFIX") != null ? System.getProperty("FAVORITEODTPREFIX") : "";
    /**
     * Keys are the logical attribute names callers pass, plus the two operators accepted in
     * conditions; values are database column names. Several keys may share one column, such as
     * WSID and Workspace_ID both giving WID.
     */
    private static Hashtable                        Equivalence              ;
    /**
     * Logical table name to the unprefixed table or view name; getArgsTable adds ODTPREFIX in
     * front.
     */
    private static Hashtable                        EquivalenceTable         ;
    /**
     * Database column name to the RichAtt: key stored in result rows; a column with no entry here
     * is left out of each row.
     */
    private static Hashtable                  EquivalenceRetour              ;
    /**
     * Shared by all instances; the calls guarded by isTracing(0) only build their message text
     * when that level is on.
     */
    private static CATIMonitor                    _trace                = CATMonitorManager.get("DatabaseSAG");

    /**
     * Filled once at class load; the methods here only read the maps afterwards, so no instance
     * needs any setup before using them.
     */
    static
    {
        // Map of equivalence of column names, depending on the name of records.
        Equivalence = new Hashtable();
        Equivalence.put("WSID",    "WID");
        Equivalence.put("UID",         "UID"      );
        Equivalence.put("Document_ID",    "DID"      );
          Equivalence.put("DID",       "DID"               );
        Equivalence.put("Document_Name",  "DNAME"    );
        Equivalence.put("Document_Path",       "DPATH"    );
        Equivalence.put("Document_Check",  "DCHECK"      );
        Equivalence.put("Document_BLOB",  "DBLOB"      );
        Equivalence.put("Document_CreateDate","DCREATEDATE"      );
        Equivalence.put("Document_CreateUID","DCREATEUID"      );
        Equivalence.put("Document_Mimetype","MIMETYPE"      );
        Equivalence.put("Document_BlobSize","DOCSIZE"      );
          Equivalence.put("Document_Meta","DMETA"      );
        Equivalence.put("Workspace_Name","WNAME"    );
        Equivalence.put("Workspace_ID","WID"    );
          Equivalence.put("Workspace_OwnerID","WOWNERID"    );
        Equivalence.put("Workspace_ACL","ACL"      );
        Equivalence.put("Workspace_URL","URL"      );
          Equivalence.put("Workspace_IconPath","ICONPATH" );
          Equivalence.put("Workspace_CreateDate","WCREATEDATE" );
          Equivalence.put("Workspace_Father_ID","WSFATHERID" );
          Equivalence.put("Workspace_Child_ID","WSCHILDID" );
        Equivalence.put("Workspace_ROOT","ROOT" );
        Equivalence.put("Workspace_SH_DESC","SHORT_DESC" );
        Equivalence.put("Workspace_LO_DESC","LONG_DESC" );
          // Repeats an earlier key with the same value, so this put leaves the map as it was.
          Equivalence.put("Workspace_ROOT","ROOT" );
        Equivalence.put("History_ID","HID" );
          Equivalence.put("History_Action","HACTION" );
          Equivalence.put("History_UIDAction","HUIDACTION" );
          Equivalence.put("History_ActionDate","HACTIONDATE" );
          Equivalence.put("NAME","M_NAME2V0" );
          Equivalence.put("NAMESHORT","M_NAMESHORT3V0" );
          Equivalence.put("TIME","M_TIME104V0" );
          Equivalence.put("TYPE","M_TYPENAME5V0" );


          //		 Map of equivalence of operators, condition
            Equivalence.put("=","=");
          // Operators are looked up through getArgs like column names, so only = and like come
          // back as text; any other operator string gives null.
          Equivalence.put("like","like");


          /**
          * Map of equivalence of column names, for query results.
          */
          EquivalenceRetour = new Hashtable();
          EquivalenceRetour.put("UID",            "RichAtt:UID"      );
          EquivalenceRetour.put("DID",            "RichAtt:Document_ID"      );
          EquivalenceRetour.put("DNAME",         "RichAtt:Document_Name"      );
          EquivalenceRetour.put("DPATH",         "RichAtt:Document_Path"      );
          EquivalenceRetour.put("DCHECK",         "RichAtt:Document_Check"      );
          EquivalenceRetour.put("DBLOB",         "RichAtt:Document_BLOB"      );
          EquivalenceRetour.put("MIMETYPE",         "RichAtt:Document_Mimetype"      );
          EquivalenceRetour.put("DCREATEDATE",      "RichAtt:Document_CreateDate"      );
          EquivalenceRetour.put("DOCSIZE",         "RichAtt:Document_BlobSize"      );
          EquivalenceRetour.put("DCREATEUID",       "RichAtt:Document_CreateUID"      );
          EquivalenceRetour.put("DMETA",       	"RichAtt:Document_Meta"      );
          EquivalenceRetour.put("WNAME",         "RichAtt:Workspace_Name"      );
          // WID maps to RichAtt:WSID by default; ExecRequestWithResult replaces it with
          // RichAtt:Workspace_ID when the query names the workspace table, matching the two
          // logical names that both map to WID.
          EquivalenceRetour.put("WID",            	"RichAtt:WSID"      );
          EquivalenceRetour.put("WOWNERID",            	"RichAtt:Workspace_OwnerID"      );
        EquivalenceRetour.put("ACL",      		"RichAtt:Workspace_ACL"      );
          EquivalenceRetour.put("URL",      		"RichAtt:Workspace_URL"      );
        EquivalenceRetour.put("ICONPATH",      	"RichAtt:Workspace_IconPath"      );
        EquivalenceRetour.put("WCREATEDATE",      	"RichAtt:Workspace_CreateDate"      );
        EquivalenceRetour.put("WSFATHERID",      	"RichAtt:Workspace_Father_ID"      );
        EquivalenceRetour.put("WSCHILDID",      	"RichAtt:Workspace_Child_ID"      );
        EquivalenceRetour.put("SHORT_DESC",      	"RichAtt:Workspace_SH_DESC"      );
        EquivalenceRetour.put("LONG_DESC",      	"RichAtt:Workspace_LO_DESC"      );
          EquivalenceRetour.put("ROOT",      		"RichAtt:Workspace_ROOT"      );
          EquivalenceRetour.put("HID",      		"RichAtt:History_ID"      );
          EquivalenceRetour.put("HACTION",      		"RichAtt:History_Action"      );
          EquivalenceRetour.put("HUIDACTION",      		"RichAtt:History_UIDAction"      );
          EquivalenceRetour.put("HACTIONDATE",      		"RichAtt:History_ActionDate"      );
          // WCID and WFID are the names the wschildf view gives WSCHILDID and WSFATHERID, and
          // prepareGenericGet selects them for that view.
          EquivalenceRetour.put("WCID", "RichAtt:Workspace_Child_ID");
          EquivalenceRetour.put("WFID", "RichAtt:Workspace_Father_ID");

          EquivalenceRetour.put("M_NAME2V0",      		"RichAtt:NAME"      );
          EquivalenceRetour.put("M_NAMESHORT3V0",      		"RichAtt:NAMESHORT"      );
          EquivalenceRetour.put("M_TIME104V0",      		"RichAtt:TIME"      );
          EquivalenceRetour.put("M_TYPENAME5V0",      		"RichAtt:TYPE"      );


          EquivalenceTable = new Hashtable();
          EquivalenceTable.put("IPD","XDOERGOCOMPPROCESSDEFAULC231V0");
          EquivalenceTable.put("WSF","wsf");
          EquivalenceTable.put("WSCHILDF","wschildf");
          EquivalenceTable.put("DOCF","docf");
          EquivalenceTable.put("Workspace","workspace");
          EquivalenceTable.put("Document","document");
          EquivalenceTable.put("WSUser","wsuser");
          // Same key and value as an earlier entry, so the map is unchanged.
          EquivalenceTable.put("Document","document");
          EquivalenceTable.put("WSHierarchy","wshierar");
          EquivalenceTable.put("Contain","contain");
          EquivalenceTable.put("History","history");
          EquivalenceTable.put("WSHistory","wshistory");
          EquivalenceTable.put("UIDHistory","uidhistory");
          EquivalenceTable.put("DocMeta","docmeta");
    }


    //Methods 
    //Execution of the request of DOCDESC type with a returned results
    private ENOVContainer ExecRequestWithResult(String requete)
    {
        if(_trace.isTracing(0))
            _trace.traceText("Called ExecRequestWithResult("+requete+")");

        // Returns null when the connection cannot be opened or any exception occurs, an empty
        // container when the query matches no rows, and otherwise one ENOVMap per row whose keys
        // come from EquivalenceRetour.
        ENOVContainer  clist = new ENOVContainer();
        ResultSetMetaData RSMD=null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {		
            // con is opened lazily on first use and then kept for later calls, while the statement
            // and result set made here are closed before returning.
            if (con==null)
            {

                _trace.traceText("con is null");
                if ( connection() == false )
                {
                    return null;
                }
                else
                    _trace.traceText("connection has been initialized");

            }
            stmt = con.createStatement();
            rs = stmt.executeQuery(requete);
            RSMD = rs.getMetaData();
            // Columns are read by their name, visiting them in result order with the 1-based index
            // JDBC requires.
            int columns = RSMD.getColumnCount();
            boolean workspaceRequest = requete.split("'")[0].indexOf("workspace") != -1;
            String columnName,value,valueRetour;

            while (rs.next())
            {
                ENOVMap rowTable = new ENOVMap();
                for (int i=1; i<=columns; i++)
                {					
                    columnName = RSMD.getColumnName(i);
                    value = "";
                    // DBLOB and ACL are binary columns, so they are read as bytes and turned into
                    // a String with the platform default charset; a SQL NULL there keeps the empty
                    // string and is still stored.
                    if (columnName.equals("DBLOB") || columnName.equals("ACL")  ) {
                        byte[] tmp = rs.getBytes(columnName);
                        if (tmp != null)
                            value= new String(tmp);
                    }
                    else {
                        // getString gives null for SQL NULL, and such columns are then left out of
                        // the row rather than stored as empty text.
                        value= rs.getString(columnName);
                    }
                    
                    // The test looks at the SQL text before the first quoted value and is
                    // case-sensitive. Table names come out lowercase from EquivalenceTable, so any
                    // query naming the workspace table matches.
                    if (columnName.equals("WID") && workspaceRequest)
                    	valueRetour="RichAtt:Workspace_ID";
                    else
                    	valueRetour=getArgsRetour(columnName);
                        
                    // A column is dropped when its value is null or it has no entry in
                    // EquivalenceRetour; for example a WLOCK column selected from workspace has no
                    // return name and never reaches the row.
                    if (value != null && valueRetour != null)
                        rowTable.put(valueRetour,value);

                }
                // The row is added even when no column survived the filtering, so a matching
                // record still shows up as an empty map.
                clist.add(rowTable);

            }			
        }catch(Exception ex) {
            // Any failure discards the rows gathered so far and yields null, the same result as a
            // failed connection, so callers cannot tell the two apart.
            _trace.traceText("erreur ds ExecRequestWithResult="+ex);
            clist=null;
        }finally{
            // Clean-up environment
            try {
                // The result set is closed before its statement; a failure while closing is only
                // printed and does not change the returned value.
                if(rs != null) rs.close();
                if(stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch(SQLException sqle) {
                sqle.printStackTrace();
            }

        }
        return clist;

    }

    //Execution of the request of any DOCDESC type
    private void ExecRequest(String requete) throws SQLException
    {
        if(_trace.isTracing(0))
            _trace.traceText("Called ExecRequest("+requete+")");
        // Unlike ExecRequestWithResult this rethrows SQL errors, which lets createTableWS and
        // createViewWS record the failure of a group and lets genericDelete print it.
        Statement stmt = null;
        if (con==null)
        {

            _trace.traceText("con is null");
            if ( connection() == false )
            {
                _trace.traceText("con is null");
            }
            else
                _trace.traceText("connection has been initialized");

        }
        try 
        {
            stmt = con.createStatement();
            // executeUpdate serves both the DELETE from genericDelete and the DDL from
            // createTableWS and createViewWS; the affected row count is discarded.
            stmt.executeUpdate(requete);

        } catch (SQLException ex) {
            _trace.traceText("erreur ds ExecRequest="+ex);
            throw ex;

        } finally {
            try {
                // A failure while closing is rethrown too; thrown from the finally block, it
                // replaces any exception the update raised.
                if(stmt != null) stmt.close();
            } catch(SQLException sqle) {
                sqle.printStackTrace();
                throw sqle;
            }
        }

    }

    /**
     * Builds an unaliased SELECT through prepareGenericGet and runs it; null means the build or
     * the query failed, an empty container means nothing matched. wanted needs at least one entry
     * and conditions must not be null, because both arrays are read by length.
     */
    public ENOVContainer genericGet(String tableName, ENOVCondition[] conditions, String[] wanted) {
        try {
            StringBuffer req=prepareGenericGet(tableName, null, conditions, wanted);
            return ExecRequestWithResult(req.toString());

        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Special method in order to retrieve document with a workspace name and a specific meta
     * @param tableName
     * @param conditions
     * @param wanted array of strings containing the wanted columns
     * @param metaName array of strings containing name of meta to search
     * @param eq 0 = OR
     *           1 = AND
     *           2 = EXCLUSIVEOR
     * @return ENOVContainer containing the records corresponding to request
     */
    public ENOVContainer getDocsWithMeta (String tableName, ENOVCondition[] conditions, String[] wanted, String[] metaName, int eq )
    {
        // Without metas the call is a plain genericGet, so the docs alias and the DocMeta join
        // only appear when metas are given; metaName must then hold at least one entry, because
        // metaName[0] is read unconditionally.
        if (metaName == null)
            return genericGet(tableName, conditions, wanted);
        StringBuffer  query = new StringBuffer("Select"); 
        // Each wanted column is qualified with the docs alias so it cannot clash with the DID
        // column of the DocMeta alias; commas go between entries and a space follows the last.
        for(int i=0; i < wanted.length ;i++){
            query.append( " docs.");
            query.append( getArgs(wanted[ i ]) );
            if ( wanted.length > i+1  ) {
                query.append( ',');
            }
            if ( wanted.length == i+1  ){
                query.append(' ');
            }
        }   
        // The two tables are listed together in FROM; their join on DID is written after the
        // caller's conditions.
        query.append("from ");
        query.append(getArgsTable(tableName));
        query.append(" docs, ");
        query.append(getArgsTable("DocMeta"));
        query.append( " docsmeta");
        // Caller conditions use their own operator and apply only to the document side; conditions
        // is read here before the null test below, so it must not be null.
        if (conditions.length > 0){
            query.append( " where ");
            for(int i=0; i < conditions.length ;i++)	{		
                String Condition =getArgs(conditions[ i ].getCondition());

                query.append( " docs.");
                query.append( getArgs(conditions[ i ].getName()) );
                query.append( ' ');
                query.append( Condition);
                query.append( " '" );
                query.append( quoteValue(conditions[ i ].getValue ()) );
                if ( conditions.length > i+1  ){
                    query.append( "'  and " );
                }
                if ( conditions.length == i+1  ){
                    query.append( "'");
                }
            }			
        }
        // With caller conditions the meta clause is joined to them by AND; otherwise it opens the
        // WHERE clause itself.
        if( conditions != null && conditions.length != 0 )
            query.append(" AND ");
        else
            query.append(" WHERE ");
        // The parenthesis opened here is closed by the final append, so whichever mode runs, the
        // whole meta test stays one grouped term after the join.
        query.append("docs.DID = docsmeta.DID AND ( docsmeta.DMETA = '");
        query.append(quoteValue(metaName[0]));
        query.append("'");
        // With metaName {a, b}, eq 0 gives ( docsmeta.DMETA = 'a' OR docsmeta.DMETA = 'b' ), any
        // document with either meta, while eq 1 gives ( docsmeta.DMETA = 'a' AND EXISTS(...
        // docsmeta2.DMETA = 'b' AND docsmeta2.DID = docsmeta.DID )), documents carrying both.
        switch(eq)
        {
            case 0: // OR
                for( int i=1; i< metaName.length;i++)
                {
                    query.append(" OR ");
                    query.append("docsmeta.DMETA = '");
                    query.append(quoteValue(metaName[i]));
                    query.append("'");
                }
                break;
            // The default covers eq 1, eq 2 and any other value, each requiring every listed meta,
            // through one correlated EXISTS per meta after the first.
            default:
                for( int i=1; i< metaName.length;i++)
                {
                    query.append(" AND EXISTS(SELECT * FROM ");
                    query.append(getArgsTable("DocMeta"));
                    query.append(" docsmeta2 WHERE docsmeta2.DMETA = '");
                    query.append(quoteValue(metaName[i]));
                    query.append("' AND docsmeta2.DID = docsmeta.DID )");
                }
                break;
        }
        // Exclusive mode also rejects a document that has any meta outside the list: the NOT
        // EXISTS looks for a row with the same DID whose DMETA differs from every listed value.
        // With {a, b}, a document tagged a, b and c passes the EXISTS part but fails here, so only
        // documents whose metas are exactly a and b remain.
        if(eq == 2)
        {
            query.append(" AND NOT EXISTS(SELECT * FROM ");
            query.append(getArgsTable("DocMeta"));
            query.append(" docsmeta2 WHERE docsmeta2.DID = docsmeta.DID AND ( ");
            query.append("docsmeta2.DMETA <> '");
            query.append(quoteValue(metaName[0]));
            query.append("'");
            for( int i=1; i< metaName.length;i++)
            {
                query.append(" AND docsmeta2.DMETA <> '");
                query.append(quoteValue(metaName[i]));
                query.append("'");
            }
            query.append(" ))");
        }

        query.append(" )");

        try {
            return ExecRequestWithResult(query.toString());

        } catch(Exception ex) {


            ex.printStackTrace();
            return null;
        }

    }
    /**
     * Returns SELECT text only; nothing is run here. With a non-empty prefix every column is
     * qualified and the table gets that alias. For WSCHILDF the logical child and father columns
     * are written as WCID and WFID, the names the wschildf view gives them. Example: table
     * WSCHILDF, wanted {Workspace_Child_ID, Workspace_Name}, one condition Workspace_Father_ID =
     * w1 and an empty ODTPREFIX give Select WCID, WNAME from wschildf where WFID = 'w1'.
     */
    private StringBuffer prepareGenericGet(String tableName,String prefix, ENOVCondition[] conditions, String[] wanted) {

        if(_trace.isTracing(0))
            _trace.traceText("Called genericGet("+tableName+","+conditions+","+wanted+")");


        StringBuffer  query = new StringBuffer("Select"); 
        // An empty prefix is treated like null, so no dangling dot or alias is written.
        boolean hasPrefix = (prefix != null && prefix.length() > 0);
        // For each entry exactly one of the two branches runs: every entry but the last is written
        // with a trailing comma, the last with a trailing space before from.
        for(int i=0; i < wanted.length ;i++){
            if ( wanted.length > i+1  ) {
                query.append(' ');
                if (hasPrefix) {
                    query.append(prefix);
                    query.append('.');
                }
                if (tableName.equals("WSCHILDF") && getArgs(wanted[ i ]).equalsIgnoreCase("WSCHILDID")) {
                    query.append( "WCID,");
                } else if (tableName.equals("WSCHILDF") && getArgs(wanted[ i ]).equalsIgnoreCase("WSFATHERID")) {
                    query.append( "WFID,");
                } else {
                    query.append( getArgs(wanted[ i ]) );
                    query.append( ',');
                }
            }
            if ( wanted.length == i+1  ){
                query.append(' ');
                if (hasPrefix) {
                    query.append(prefix);
                    query.append('.');
                }
                if (tableName.equals("WSCHILDF") && getArgs(wanted[ i ]).equalsIgnoreCase("WSCHILDID")) {
                    query.append( "WCID ");
                } else if (tableName.equals("WSCHILDF") && getArgs(wanted[ i ]).equalsIgnoreCase("WSFATHERID")) {
                    query.append( "WFID ");
                } else {
                    query.append( getArgs(wanted[ i ]) );
                    query.append(' ');
                }
            }
        }
        query.append("from ");
        query.append(getArgsTable(tableName));

        if (hasPrefix) {
            query.append(' ');
            query.append(prefix);
        }

        // An empty conditions array leaves out WHERE and selects every row; each value goes
        // through quoteValue and is written inside single quotes, so every comparison is against a
        // string literal.
        if (conditions.length > 0){
            query.append( " where ");
            for(int i=0; i < conditions.length ;i++)	
            {		
                String Condition =getArgs(conditions[ i ].getCondition());

                // Every condition but the last ends with and, while the last closes its quote. The
                // WSCHILDF renaming here compares with exact case, which matches because getArgs
                // returns those column names in uppercase.
                if ( conditions.length > i+1  ){
                    String temp = getArgs(conditions[ i ].getName());
                    if (hasPrefix) {
                        query.append(prefix);
                        query.append('.');
                    } 
                    if (tableName.equals("WSCHILDF") && temp.equals("WSFATHERID")) {
                        query.append("WFID ");
                    }
                    else if (tableName.equals("WSCHILDF") && temp.equals("WSCHILDID"))
                        query.append("WCID ");
                    else {
                        query.append( temp );
                        query.append( ' ');
                    }
                    query.append( Condition);
                    query.append( " '" );
                    query.append( quoteValue(conditions[ i ].getValue ()) );
                    query.append( "'  and " );
                }

                if ( conditions.length == i+1  ){
                    if (hasPrefix) {
                        query.append(prefix);
                        query.append('.');
                    } 
                    String temp = getArgs(conditions[ i ].getName());
                    if (tableName.equals("WSCHILDF") && temp.equals("WSFATHERID")) {
                        query.append("WFID ");
                    }
                    else if (tableName.equals("WSCHILDF") && temp.equals("WSCHILDID"))
                        query.append("WCID ");
                    else {
                        query.append( temp );
                        query.append( ' ');
                    }
                    query.append( Condition);
                    query.append( " '" );
                    query.append( quoteValue(conditions[ i ].getValue ()) );
                    query.append( "'" );
                }
            }			
        }
        return query;
    }

    /**
     * Builds one UPDATE that sets each entry of updatedValues and runs it directly; errors are
     * printed and never reach the caller, so a failed update returns normally. Conditions are
     * always compared with =, whatever operator they carry.
     */
    public void genericUpdate(String tableName, Hashtable updatedValues, ENOVCondition[] conditions) {

        if(_trace.isTracing(0))
            _trace.traceText("Called genericUpdate("+tableName+","+updatedValues+","+conditions+")");

        try {
            StringBuffer  query = new StringBuffer("UPDATE "); 
            query.append(getArgsTable(tableName));
            query.append("  SET ");
            Enumeration keys = updatedValues.keys();
            // The loop runs size() times over a single enumeration, so updatedValues must not
            // change while the SET list is built.
            for( int i=0; i<updatedValues.size();i++){
                String key = (String) keys.nextElement();
                query.append( ' ');
                query.append( getArgs(key));
                // A byte array is Base64 encoded and inlined as BLOB('...'); every other value is
                // cast to String, so a value of another type throws here and the outer catch
                // abandons the whole update.
                if ( updatedValues.get(key) instanceof byte[]) {
                    String BlobConverted= CATBase64Utils.encode( (byte[]) updatedValues.get(key));
                    query.append( " = BLOB('");
                    query.append( BlobConverted);
                    query.append( "')" );
                } else {
                    query.append( " = '");
                    query.append( quoteValue((String) updatedValues.get(key)) );
                    query.append( "'" );
                }
                if (updatedValues.size() > i+1 )
                    query.append(", ");
                else
                    query.append(' ');
            }


            // Each condition adds name= 'value', joined by and, with the value escaped the same
            // way as the SET values.
            query.append("where ");
            for(int i=0; i < conditions.length ;i++){		
                query.append(getArgs(conditions[ i ].getName())  );
                query.append( "= '" );
                query.append( quoteValue(conditions[ i ].getValue ()) );
                if ( conditions.length > i+1  ){
                    query.append( "' and " );
                }
                if ( conditions.length == i+1  ){
                    query.append( "'");
                }
            }

            Statement stmt = null;
            if (con==null)
            {

                _trace.traceText("con is null");
                if ( connection() == false )
                    System.err.println("con is null");
                else
                    _trace.traceText("connection has been initialized");

            }


            try 
            {
                // Run on a plain statement rather than through ExecRequest, so a SQL error is
                // printed here instead of being rethrown.
                stmt = con.createStatement();
                stmt.executeUpdate(query.toString());

            } catch (Exception ex) {
                    ex.printStackTrace();
            } finally{
                try {
                    if(stmt != null) stmt.close();
                } catch(SQLException sqle) {
                    sqle.printStackTrace();
                }
            }



        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }



    /**
     * Inserts one row with one column per key of args, binding the values through a prepared
     * statement rather than inlining them. Example: args with keys Document_ID and Document_Name
     * and an empty ODTPREFIX give Insert into document ( DID, DNAME) values ( ?, ?), the column
     * order following the Hashtable's enumeration.
     */
    public void genericAdd(String tableName, Hashtable args) {

        if(_trace.isTracing(0))
            _trace.traceText("Called genericAdd("+tableName+","+args+")");
        PreparedStatement pstmt = null;

        StringBuffer  query = new StringBuffer("Insert into "); 
        query.append(getArgsTable(tableName));
        query.append(" (");
        Enumeration keys = args.keys();
        for( int i=0; i < args.size() ;i++){
            String key = (String) keys.nextElement();
            query.append( ' ');
            query.append( getArgs(key));
            if (args.size() > i+1 )
                query.append(",");
            if (args.size()  == i+1 )
                query.append(")");
        }

        query.append(" values (");
        for(int i=0; i < args.size() ;i++){
            if (args.size() > i+1 )
                query.append(" ?,");
            if (args.size()  == i+1 )
                query.append(" ?)");
        }

        try
        {
            if (con==null)
            {
                _trace.traceText("con is null");
                if ( connection() == false )
                {
                    _trace.traceText("con is null");
                } else {
                    _trace.traceText("connection has been initialized");
                }

            }				
            pstmt = con.prepareStatement(query.toString());

            // keys is enumerated a second time to bind the parameters, relying on the Hashtable
            // giving the same order as when the column list was built, which holds only while args
            // stays unchanged between the two passes.
            keys = args.keys();
            for( int i=0; i<args.size();i++) {
                String key = (String) keys.nextElement();
                // Byte arrays are stored as the bytes of their Base64 text, the same encoding
                // genericUpdate uses, so reading DBLOB or ACL back through ExecRequestWithResult
                // yields Base64 text.
                if ( args.get(key) instanceof byte[]) {
                    String encoded= CATBase64Utils.encode( (byte[]) args.get(key));
                    ByteArrayInputStream isb= new ByteArrayInputStream(encoded.getBytes());
                    pstmt.setBinaryStream(i+1, isb,isb.available());
                } else if ( args.get(key) instanceof String) {
                    pstmt.setString(i+1,(String) args.get(key));
                } else if ( args.get(key) instanceof Date) {
                    // A java.util.Date is converted through its millisecond value into
                    // java.sql.Date for a DATE column; only String, byte[] and Date values are
                    // bound.
                    pstmt.setDate(i+1,new java.sql.Date(((Date) args.get(key)).getTime()));
                }

            }
            pstmt.executeUpdate();
        } catch (SQLException se) {
            // Missing table: create the tables and views once, then retry. The views are created
            // even when some tables already exist.
            if(se.getSQLState().equalsIgnoreCase("42S02") && se.getErrorCode() == -204 && !inittable){
                try {
                    // The nested try makes createViewWS run even when createTableWS throws, for
                    // example because some tables already exist; an error from either is printed,
                    // and when both throw only the view error reaches this catch.
                    try {
                        createTableWS();
                    } finally {
                        createViewWS();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // inittable is set before the retry whether creation succeeded or not, so the
                // recursive call can reach this branch only once per instance; the return skips
                // the print below, while this call's finally still closes the first statement
                // after the retry ends.
                inittable=true;
                this.genericAdd(tableName, args);
                return;
            }
            se.printStackTrace();
        }
        finally{
            try {
                if(pstmt != null) pstmt.close();
            } catch(SQLException sqle) {
                sqle.printStackTrace();
            }
        }

    }

    /**
     * Deletes the rows of one table that match every condition by equality, through ExecRequest;
     * the SQL error it rethrows is printed here, so the caller is never told of a failure.
     */
    public void genericDelete(String tableName, ENOVCondition[] conditions) {

        if(_trace.isTracing(0))
            _trace.traceText("Called genericDelete("+tableName+","+conditions+")");

        try {
            StringBuffer  query = new StringBuffer("DELETE FROM "); 
            query.append(getArgsTable(tableName));
            query.append(" WHERE ");
            // Example: conditions Document_ID = d1 and Workspace_ID = w1 on Contain, with an empty
            // ODTPREFIX, give DELETE FROM contain WHERE DID= 'd1' and WID= 'w1'.
            for(int i=0; i < conditions.length ;i++){		
                query.append(getArgs(conditions[ i ].getName())  );
                query.append( "= '" );
                query.append( quoteValue(conditions[ i ].getValue ()) );
                if ( conditions.length > i+1  ){
                    query.append( "' and " );
                }
                if ( conditions.length == i+1  ){
                    query.append( "'");
                }
            }

            ExecRequest(query.toString());



        } catch(Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Creates the five base tables, then drops four columns, then creates DOCMETA, each group in
     * its own try so one failure does not stop the later groups. Inside a group the first failing
     * statement skips the rest, so when DOCUMENT already exists none of the other four tables is
     * attempted. Table names are written unquoted in uppercase, which SQL folds to the same
     * identifiers as the lowercase names from EquivalenceTable.
     */
    public void createTableWS() throws SQLException {
        _trace.traceText("Called createTableWS()");
        SQLException exceptionCaught=null;
        try {
            String createDocument="CREATE TABLE "+ ODTPREFIX	+"DOCUMENT  (  \"DID\" VARCHAR(512) NOT NULL,"
             + "\"DCHECK\" VARCHAR(50) ,"
             + "\"DPATH\" CLOB(1048576) NOT LOGGED ,"
             + "\"DNAME\" VARCHAR(512) NOT NULL ,"
             + "\"DCREATEUID\" VARCHAR(100) NOT NULL ,"
             + "\"DCREATEDATE\" DATE NOT NULL ,"
             + "\"DBLOB\" BLOB(41943040) NOT LOGGED,"
             + "\"ICON\" VARCHAR(254) ,"
             + "\"MIMETYPE\" VARCHAR(50),"
             + "\"DOCSIZE\" VARCHAR(50))";

            String createWS="CREATE TABLE " + ODTPREFIX +"WORKSPACE  ("
             + "\"WID\" VARCHAR(512) NOT NULL , "
             + "\"WNAME\" VARCHAR(512) NOT NULL , "
             + "\"WOWNERID\" VARCHAR(100) NOT NULL , "
             + "\"WCREATEDATE\" DATE NOT NULL , "
             + "\"ACL\" BLOB(1048576) NOT LOGGED  , "
             + "\"URL\" VARCHAR(254) , "
             + "\"ICONPATH\" VARCHAR(350) , "
             + "\"WLOCK\" VARCHAR(2) , "
             + "\"ISEXPOSED\" VARCHAR(2),"
             + "\"ROOT\" VARCHAR(2), "
             + "\"SHORT_DESC\" CLOB(1048576) NOT LOGGED, "
             + "\"LONG_DESC\" CLOB(1048576) NOT LOGGED )";

            String createRelContain="CREATE TABLE " + ODTPREFIX	+ "CONTAIN  ("
                + "\"DID\" VARCHAR(512) NOT NULL , "
                + "\"WID\" VARCHAR(512) NOT NULL )";

            String createWSUser="CREATE TABLE " + ODTPREFIX + "WSUSER  ("
                + "\"WID\" VARCHAR(512) NOT NULL, "
                + "\"UID\" VARCHAR(512) NOT NULL )";

            String createWSHierarchy="CREATE TABLE " + ODTPREFIX + "WSHIERAR  ("
                + "\"WSFATHERID\" VARCHAR(512) NOT NULL, "
                + "\"WSCHILDID\" VARCHAR(512) NOT NULL )";





            ExecRequest(createDocument);
            ExecRequest(createWS);
            ExecRequest(createRelContain);
            ExecRequest(createWSUser);
            ExecRequest(createWSHierarchy);
        } catch (SQLException se) {
            se.printStackTrace();
            exceptionCaught = se;
        }

        // Migration

        _trace.traceText("trying to migrate tables...");
        // The drops run in order, so a failing drop skips the later ones in this group.
        try {
            // remove unnecessary columns
            String sql1="ALTER TABLE "+ ODTPREFIX	+"DOCUMENT "
                + "DROP COLUMN \"DRIVER\"" ;
            String sql2="ALTER TABLE "+ ODTPREFIX	+"DOCUMENT "
                + "DROP COLUMN \"V4DEST\"" ;
            String sql3="ALTER TABLE "+ ODTPREFIX	+"DOCUMENT "
                + "DROP COLUMN \"CSSLEVEL\"" ;
            String sql4="ALTER TABLE "+ ODTPREFIX	+"DOCUMENT "
                + "DROP COLUMN \"URL_ENCODED\"" ;
            ExecRequest(sql1);
            ExecRequest(sql2);
            ExecRequest(sql3);
            ExecRequest(sql4);

        } catch (SQLException se) {
            // removal is optional, the error is not reported
        }
        // DOCMETA has its own try so it is still created when the base tables already existed; its
        // DID and DMETA pairs are what getDocsWithMeta joins against.
        try {
            // add document's keywords
            String createDocMeta =  "CREATE TABLE " + ODTPREFIX + "DOCMETA  ("
                + "\"DID\" VARCHAR(512) NOT NULL, "
                + "\"DMETA\" VARCHAR(512) NOT NULL )";
            ExecRequest(createDocMeta);
            System.out.println("...tables successfully migrated");
        } catch (SQLException se) {
            se.printStackTrace();
            exceptionCaught = se;
        }
        // The recorded failure is thrown only after every group has run; if both the table group
        // and DOCMETA failed, only the DOCMETA error is thrown, since it overwrote the earlier
        // one.
        if(exceptionCaught != null)
            throw exceptionCaught;
    }



    /**
     * Creates three views that join the link tables to workspace or document rows; wschildf and
     * wsuf rename WSFATHERID and WSCHILDID to WFID and WCID, the names prepareGenericGet and
     * EquivalenceRetour use for WSCHILDF. The views are created in order, and the first failure
     * skips the later ones and is rethrown after being printed.
     */
    public void createViewWS() throws SQLException {

        _trace.traceText("Called createViewWS()");

        SQLException exceptionCaught=null;
        try {
            String createWSChildF="create view " + ODTPREFIX + "wschildf (WFID,WCID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ROOT,SHORT_DESC,LONG_DESC) "
                +"as select WSFATHERID,WSCHILDID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ROOT,SHORT_DESC,LONG_DESC "
                +"from "+ODTPREFIX +"wshierar wsh, "+ODTPREFIX +"workspace ws "
                +"where wsh.WSCHILDID=ws.wid";
            // docf gives each document row together with the WID of a workspace containing it, one
            // row per containing workspace.
            String createDocF="create view "+ODTPREFIX +"docf (WID,DID,DPATH,DNAME,DCHECK,DCREATEUID,DCREATEDATE,DBLOB,MIMETYPE,DOCSIZE) "
                +"as select contain.WID,contain.DID,DPATH,DNAME,DCHECK,DCREATEUID,DCREATEDATE,DBLOB,MIMETYPE,DOCSIZE "
                +"from "+ODTPREFIX +"contain contain,"+ODTPREFIX +"document doc "
                +"where contain.did=doc.did";
            String createWSUF="create view "+ODTPREFIX +"wsuf (WFID,WCID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ISEXPOSED,SHORT_DESC,LONG_DESC) "
                +"as select WSFATHERID,WSCHILDID,WNAME,WOWNERID,WCREATEDATE,ACL,URL,ICONPATH,ISEXPOSED,SHORT_DESC,LONG_DESC "
                +"from "+ODTPREFIX +"wshierar wsh,"+ODTPREFIX +"workspace ws "
                +"where wsh.WSCHILDID=ws.wid";
            ExecRequest(createWSChildF);
            ExecRequest(createDocF);		
            ExecRequest(createWSUF);




        } catch (SQLException se) {
            se.printStackTrace();
            exceptionCaught = se;
        }
        if(exceptionCaught != null)
            throw exceptionCaught;
    }

    /*----------------------------------------------------------*/
    //Utilities


    private   String getArgs(String name){
        // Returns null for a name not in Equivalence; callers append the result straight into the
        // SQL text.
        return (String) Equivalence.get(name);
    }

    private   String getArgsTable(String name){
        // A name absent from EquivalenceTable gives ODTPREFIX followed by the text null, because
        // StringBuffer.append writes a null String that way.
        String temp = (String) EquivalenceTable.get(name);		
        StringBuffer newString = new StringBuffer(ODTPREFIX);
        newString.append(temp);
        return newString.toString();
    }

    private   String getArgsRetour(String name){
        // A null result tells ExecRequestWithResult to leave that column out of the row.
        return (String) EquivalenceRetour.get(name);
    }

    // Escapes single quotes of a value placed inside an SQL string literal
    private   String quoteValue(Object value){
        // Doubling each quote keeps the value inside its literal, so it's becomes it''s;
        // String.valueOf turns a null value into the text null.
        return String.valueOf(value).replace("'", "''");
    }
}

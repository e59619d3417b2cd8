package com.lanvebex.enovfederationaccess.enovfdasoap;

import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVCondition;
import com.lanvebex.enovfederationaccess.enovfedeutils.ENOVContainer;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Rows are addressed by table name, and filters are passed as ENOVCondition arrays. Content is a
 * Hashtable, so a column cannot have a null name or null value. Only table and view creation,
 * and genericAdd, declare SQLException.
 */
public interface IFavoritesPersistency {

    /**
     * This method launches the connection to the database
     */

    public boolean connection();

    /**
     * This method allows to insert in the database
     */

    public void genericAdd(String tablename, Hashtable content) throws SQLException;

    /**
     * This method allows to read data from the database
     */

    public ENOVContainer genericGet(String tableName, ENOVCondition[] strWhere, String[] order);

    /**
     * This method allows to update the database
     */

    public void genericUpdate(String strTableName,  Hashtable content, ENOVCondition[] strWhere);

    /**
     * This method allows to delete data in the database
     */

    public void genericDelete(String strTableName, ENOVCondition[] strWhere);

    /**
     * This method create a new table in the database
     */

    public void createTableWS() throws SQLException;

    /**
     * This method create a new view in the database
     */

    public void createViewWS() throws SQLException;

}

/*
 * Stand-in for the commerce server that hands the ID Resolver its data source
 * (-useds): it returns Derby's embedded data source for the database named by
 * the system property "datasource.name".
 */
package com.ibm.commerce.base.helpers;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

public class BaseJDBCHelper {

    public static DataSource getDataSource() {
        EmbeddedDataSource theDataSource = new EmbeddedDataSource();
        theDataSource.setDatabaseName( System.getProperty( "datasource.name" ) );
        return theDataSource;
    }
}

package com.ibm.wca.IdResGen.Handler;

import com.ibm.wca.IdResGen.IdResolve;
import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.Logging.WarnMessage;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Resolves the aliases (values beginning with '@') in the rows of the input
 * files against the database, by the load, update or mixed method.
 */
public class DefaultHandler {

    private IdResolve theIdResolve = null;
    private Connection theConnection = null;
    private int theRunMode = IdResolve.NOMODE;
    private int thePoolSize = 0;
    private ErrorProcessor theErrorProcessor = null;

    /** For each table of the keys file, upper case: its key column, then its unique columns */
    private Hashtable theKeyColumns = new Hashtable();

    /** Alias to value, for all tables and files of a run */
    private HashMap theAliasMap = null;

    /** For each table, the next reserved key and the last one, as long[2] */
    private Hashtable theKeyPools = new Hashtable();

    /** For each table, the names of its timestamp columns, upper case */
    private Hashtable theTimeStampColumns = new Hashtable();

    /**
     * Creates the handler and reads the keys file.
     * @param thePropfile - the keys file: a file path when one exists, else a resource bundle name
     * @param theHashmapType - where the alias map is kept: 0, memory, is the only kind
     * @param theHashmapSize - the initial capacity of the alias map, when positive
     */
    public DefaultHandler( IdResolve anIdResolve, String theDBVendorName, Connection aConnection, String theUserId,
            String thePropfile, int aRunMode, int aPoolSize, int theHashmapType, int theHashmapSize,
            ErrorProcessor anErrorProcessor ) throws Exception {
        theIdResolve = anIdResolve;
        theConnection = aConnection;
        theRunMode = aRunMode;
        thePoolSize = aPoolSize;
        theErrorProcessor = anErrorProcessor;

        ResourceBundle theKeys = null;
        // A path naming an existing file is read as a properties file; any other name is looked up
        // as a resource bundle on the class path.
        if( new File( thePropfile ).isFile() ) {
            try( FileInputStream fis = new FileInputStream( thePropfile ) ) {
                theKeys = new PropertyResourceBundle( fis );
            }
        } else {
            theKeys = ResourceBundle.getBundle( thePropfile );
        }
        for( Enumeration e = theKeys.getKeys(); e.hasMoreElements(); ) {
            String theTable = (String)e.nextElement();
            Vector theColumns = new Vector();
            // A value such as "CATEGORY_ID,IDENTIFIER" gives the key column first, then the unique
            // columns findRow matches on. Names are upper cased with Locale.ENGLISH so lookups do
            // not depend on the default locale.
            StringTokenizer st = new StringTokenizer( theKeys.getString( theTable ), "," );
            while( st.hasMoreTokens() ) {
                theColumns.add( st.nextToken().trim().toUpperCase( Locale.ENGLISH ) );
            }
            theKeyColumns.put( theTable.trim().toUpperCase( Locale.ENGLISH ), theColumns );
        }

        // Any other type only logs a warning; the map is kept in memory all the same.
        if( theHashmapType != 0 ) {
            new WarnMessage( getClass(), "DefaultHandler", "PersistentStorageTypeUnknown",
                "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] { Integer.toString( theHashmapType ) } );
        }
        theAliasMap = theHashmapSize > 0 ? new HashMap( theHashmapSize ) : new HashMap();
        theIdResolve.loadColumnsIgnoredInComparison();
    }

    /**
     * Resolves the aliases of one row.
     * @param theFile - the input file the row is in
     * @param theTable - the table of the row
     * @param theRow - the column names and values, in input order
     * @return the row to write, or null when it is unresolved or a duplicate
     */
    public LinkedHashMap resolveRow( String theFile, String theTable, LinkedHashMap theRow ) throws Exception {
        String theTableName = theTable.toUpperCase( Locale.ENGLISH );
        Vector theColumns = (Vector)theKeyColumns.get( theTableName );
        // A table missing from the keys file, or with no columns, has no key column, so its
        // unknown aliases are all reported unresolved.
        String theKeyColumn = theColumns == null || theColumns.isEmpty() ? null : (String)theColumns.get( 0 );
        LinkedHashMap theResolvedRow = new LinkedHashMap();
        Vector theUnresolvedIds = new Vector();
        String theKeyAttribute = null;

        for( Iterator it = theRow.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry theEntry = (Map.Entry)it.next();
            String theColumn = (String)theEntry.getKey();
            String theValue = (String)theEntry.getValue();
            // A known alias is replaced even in the key column, so a key alias seen in an earlier
            // row or file reuses its key.
            if( theValue.startsWith( "@" ) ) {
                if( theAliasMap.containsKey( theValue ) ) {
                    theValue = (String)theAliasMap.get( theValue );
                } else if( theColumn.equalsIgnoreCase( theKeyColumn ) ) {
                    // An unknown alias in the key column is what asks for a key to be found or
                    // made below.
                    theKeyAttribute = theColumn;
                } else if( !theUnresolvedIds.contains( theValue ) ) {
                    theUnresolvedIds.add( theValue );
                }
            }
            // Unresolved aliases stay in the row as given; such a row is not written anyway.
            theResolvedRow.put( theColumn, theValue );
        }

        Map theStoredRow = null;
        // A key is sought only when every other alias resolved, so a failing row neither queries
        // the database nor uses up a key.
        if( theUnresolvedIds.isEmpty() && theKeyAttribute != null ) {
            String theKey = null;
            // Update and mixed look up the stored row by its unique columns. Load never does, so
            // it always makes a new key.
            if( theRunMode != IdResolve.LOADMODE ) {
                theStoredRow = findRow( theTable, theColumns, theResolvedRow );
                if( theStoredRow != null ) {
                    // Works because findRow stores column names in upper case, as theKeyColumn is.
                    theKey = (String)theStoredRow.get( theKeyColumn );
                }
            }
            // Mixed makes a key when no stored row is found. Update leaves the alias unresolved.
            if( theKey == null && theRunMode != IdResolve.UPDATEMODE ) {
                theKey = nextKey( theTableName );
            }
            if( theKey == null ) {
                theUnresolvedIds.add( theRow.get( theKeyAttribute ) );
            } else {
                // Set before the duplicate check, so later rows in any file resolve this alias
                // even when this row is left out as a duplicate.
                theAliasMap.put( theRow.get( theKeyAttribute ), theKey );
                theResolvedRow.put( theKeyAttribute, theKey );
            }
        }

        if( !theUnresolvedIds.isEmpty() ) {
            // The error document gets the input row, not the partly resolved one.
            theErrorProcessor.addUnresolvedRow( theFile, theTable, theRow, String.join( " ", theUnresolvedIds ) );
            // Counts one per distinct unresolved id, not one per row.
            for( int i = 0; i < theUnresolvedIds.size(); i++ ) {
                theIdResolve.idNotResolved();
            }
            return null;
        }

        // Duplicates can only be found when a stored row was read, that is in update or mixed
        // mode, and only with the optimize flag set.
        if( theStoredRow != null && theIdResolve.theOptimizeFlag && isDuplicate( theResolvedRow, theStoredRow ) ) {
            theIdResolve.increaseDupCount();
            theErrorProcessor.addDuplicateRow( theFile, theTable, theRow );
            return null;
        }

        // Timestamps are formatted only after resolving and the duplicate check, which does its
        // own formatting.
        Vector theTimeStamps = getTimeStampColumns( theTableName );
        for( Iterator it = theResolvedRow.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry theEntry = (Map.Entry)it.next();
            if( theTimeStamps.contains( ((String)theEntry.getKey()).toUpperCase( Locale.ENGLISH ) ) ) {
                String theValue = theIdResolve.formatTimeStamp( (String)theEntry.getValue() );
                // A value formatTimeStamp returns null for is written as given.
                if( theValue != null ) {
                    theEntry.setValue( theValue );
                }
            }
        }
        return theResolvedRow;
    }

    /**
     * Finds the stored row that has the unique columns' values of theRow.
     * @return the stored values by upper case column name, timestamps as
     *  <code>Timestamp</code>, or null when no row is found
     */
    private Map findRow( String theTable, Vector theColumns, Map theRow ) throws SQLException {
        StringBuffer theSQL = new StringBuffer( "SELECT * FROM " + qualify( theTable ) );
        Vector theValues = new Vector();
        // Starts at 1 to skip the key column. A unique column missing from the row ends the lookup
        // with null.
        for( int i = 1; i < theColumns.size(); i++ ) {
            String theValue = null;
            for( Iterator it = theRow.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry theEntry = (Map.Entry)it.next();
                if( ((String)theEntry.getKey()).equalsIgnoreCase( (String)theColumns.get( i ) ) ) {
                    theValue = (String)theEntry.getValue();
                }
            }
            if( theValue == null ) {
                return null;
            }
            theSQL.append( i == 1 ? " WHERE " : " AND " ).append( theColumns.get( i ) ).append( " = ?" );
            theValues.add( theValue );
        }
        // A table whose only listed column is the key has nothing to match on.
        if( theValues.isEmpty() ) {
            return null;
        }

        try( PreparedStatement ps = theConnection.prepareStatement( theSQL.toString() ) ) {
            for( int i = 0; i < theValues.size(); i++ ) {
                ps.setString( i + 1, (String)theValues.get( i ) );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                // Only the first matching row is used.
                if( !rs.next() ) {
                    return null;
                }
                ResultSetMetaData md = rs.getMetaData();
                HashMap theStoredRow = new HashMap();
                for( int i = 1; i <= md.getColumnCount(); i++ ) {
                    // Timestamps stay Timestamp objects so isDuplicate can format them with the
                    // database mask. Other types are read as strings, and SQL NULL as null.
                    Object theValue = md.getColumnType( i ) == Types.TIMESTAMP ? rs.getTimestamp( i ) : rs.getString( i );
                    theStoredRow.put( md.getColumnName( i ).toUpperCase( Locale.ENGLISH ), theValue );
                }
                return theStoredRow;
            }
        }
    }

    /**
     * Tells if every column of theRow, but those ignored in the comparison,
     * equals the stored value; timestamps are compared in the database
     * specific format.
     */
    private boolean isDuplicate( Map theRow, Map theStoredRow ) throws Exception {
        for( Iterator it = theRow.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry theEntry = (Map.Entry)it.next();
            String theColumn = ((String)theEntry.getKey()).toUpperCase( Locale.ENGLISH );
            String theValue = (String)theEntry.getValue();
            if( theIdResolve.columnsIgnoredForTSComp.contains( theColumn ) ) {
                continue;
            }
            Object theStoredValue = theStoredRow.get( theColumn );
            // Both sides are brought to the same mask before comparing. Only columns of the input
            // row are compared; stored columns it lacks do not matter.
            if( theStoredValue instanceof Timestamp ) {
                String theMask = theIdResolve.getDatabaseSpecificFormat();
                theStoredValue = new SimpleDateFormat( theMask ).format( theStoredValue );
                theValue = theIdResolve.formatTimeStampWithMask( theValue, theMask );
            }
            // A null from the formatting, a stored NULL or a column the table lacks all make the
            // row differ.
            if( theValue == null || !theValue.equals( theStoredValue ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands out the next key of a table, reserving a pool of keys in the KEYS
     * table when none is left.
     * @param theTable - the table name, upper case
     */
    private String nextKey( String theTable ) throws SQLException {
        long[] thePool = (long[])theKeyPools.get( theTable );
        // The pool is used up when its next key passes its last. Example: COUNTER 100 and pool
        // size 10 move COUNTER to 110 and give the pool 101 to 110. The eleventh key then reserves
        // 111 to 120.
        if( thePool == null || thePool[0] > thePool[1] ) {
            boolean theAutoCommit = theConnection.getAutoCommit();
            // The update and the select share one transaction, so the counter read is the one this
            // update set. Auto-commit is restored afterwards whatever happens.
            theConnection.setAutoCommit( false );
            try( PreparedStatement update = theConnection.prepareStatement(
                     "UPDATE " + qualify( "KEYS" ) + " SET COUNTER = COUNTER + ? WHERE TABLENAME = ?" );
                 PreparedStatement select = theConnection.prepareStatement(
                     "SELECT COUNTER FROM " + qualify( "KEYS" ) + " WHERE TABLENAME = ?" ) ) {
                update.setLong( 1, thePoolSize );
                update.setString( 2, theTable );
                // A table with no row in KEYS fails with an exception rather than getting a
                // made-up key.
                if( update.executeUpdate() != 1 ) {
                    throw new SQLException( "No row for table " + theTable + " in " + qualify( "KEYS" ) );
                }
                select.setString( 1, theTable );
                try( ResultSet rs = select.executeQuery() ) {
                    rs.next();
                    thePool = new long[] { rs.getLong( 1 ) - thePoolSize + 1, rs.getLong( 1 ) };
                }
                theConnection.commit();
            } catch( SQLException e ) {
                theConnection.rollback();
                throw e;
            } finally {
                theConnection.setAutoCommit( theAutoCommit );
            }
            // Cached only after the commit succeeded.
            theKeyPools.put( theTable, thePool );
        }
        // Hands out the current key, then advances the pool.
        return Long.toString( thePool[0]++ );
    }

    /**
     * Gets the timestamp columns of a table from its column metadata.
     * @param theTable - the table name, upper case
     * @return the column names, upper case
     */
    private Vector getTimeStampColumns( String theTable ) throws SQLException {
        Vector theColumns = (Vector)theTimeStampColumns.get( theTable );
        if( theColumns == null ) {
            theColumns = new Vector();
            // "WHERE 1 = 0" returns no rows but still gives the column metadata. The result is
            // cached, so each table is queried once per handler.
            try( PreparedStatement ps = theConnection.prepareStatement( "SELECT * FROM " + qualify( theTable ) + " WHERE 1 = 0" );
                 ResultSet rs = ps.executeQuery() ) {
                ResultSetMetaData md = rs.getMetaData();
                for( int i = 1; i <= md.getColumnCount(); i++ ) {
                    if( md.getColumnType( i ) == Types.TIMESTAMP ) {
                        theColumns.add( md.getColumnName( i ).toUpperCase( Locale.ENGLISH ) );
                    }
                }
            }
            theTimeStampColumns.put( theTable, theColumns );
        }
        return theColumns;
    }

    /**
     * Qualifies a table name with the schema name, when one is set.
     */
    private String qualify( String theTable ) {
        String theSchemaName = theIdResolve.getSchemaName();
        // With no schema name, tables are looked up unqualified, in the connection's default
        // schema.
        return theSchemaName == null ? theTable : theSchemaName + "." + theTable;
    }

    /**
     * Writes the rows that could not be written to the output to the error
     * documents of their input files.
     */
    public void writeErrorDoc() throws Exception {
        theErrorProcessor.writeErrorDocs();
    }

    /**
     * Empties the alias map.
     */
    public void clearMaps() {
        // Aliases of earlier rows no longer resolve after this.
        theAliasMap.clear();
    }
}

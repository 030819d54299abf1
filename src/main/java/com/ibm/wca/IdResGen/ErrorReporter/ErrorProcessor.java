package com.ibm.wca.IdResGen.ErrorReporter;

import com.ibm.wca.IdResGen.Writer.DataWriter;
import com.ibm.wca.IdResGen.Writer.UTF8DataWriter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the rows that were not written to the output, unresolved or
 * duplicate, and writes them to one error document for each input file.
 */
public class ErrorProcessor {

    /** For each input file, the error entries held, in the order added */
    private LinkedHashMap theErrors = new LinkedHashMap();

    /**
     * Holds a row whose ids could not be resolved.
     * @param theIds - the unresolved ids, separated by spaces
     */
    public void addUnresolvedRow( String theFile, String theTable, Map theRow, String theIds ) {
        // The row is written with its values as given, aliases included, nested in an unresolved
        // element whose only attribute lists the ids.
        LinkedHashMap theAttributes = new LinkedHashMap();
        theAttributes.put( "ids", theIds );
        add( theFile, DataWriter.tag( "unresolved", theAttributes, false )
            + DataWriter.tag( theTable, theRow, true ) + "</unresolved>" );
    }

    /**
     * Holds a row that equals the one stored in the database.
     */
    public void addDuplicateRow( String theFile, String theTable, Map theRow ) {
        add( theFile, "<duplicate>" + DataWriter.tag( theTable, theRow, true ) + "</duplicate>" );
    }

    /**
     * Entries are grouped by input file, and files keep the order of their first error, so a file
     * with no error gets no error document.
     */
    private void add( String theFile, String theEntry ) {
        Vector theEntries = (Vector)theErrors.get( theFile );
        if( theEntries == null ) {
            theEntries = new Vector();
            theErrors.put( theFile, theEntries );
        }
        theEntries.add( theEntry );
    }

    /**
     * Writes the rows held to NAME.error.xml for each input file NAME.xml,
     * then forgets them.
     */
    public void writeErrorDocs() throws Exception {
        for( Iterator it = theErrors.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry theEntry = (Map.Entry)it.next();
            String theFile = (String)theEntry.getKey();
            // Only a trailing ".xml" is cut: "in.xml" gives "in.error.xml", and a file named "b"
            // gives "b.error.xml".
            if( theFile.endsWith( ".xml" ) ) {
                theFile = theFile.substring( 0, theFile.length() - 4 );
            }
            DataWriter dw = new UTF8DataWriter( theFile + ".error.xml" );
            try {
                dw.write( "<errors>\n" );
                for( Iterator rows = ((Vector)theEntry.getValue()).iterator(); rows.hasNext(); ) {
                    dw.write( rows.next() + "\n" );
                }
                dw.write( "</errors>\n" );
            } finally {
                // Closed even when a write fails; that exception then ends the loop, so later
                // files are not written and nothing is cleared.
                dw.close();
            }
        }
        // Cleared so a second call does not write the same rows again.
        theErrors.clear();
    }
}

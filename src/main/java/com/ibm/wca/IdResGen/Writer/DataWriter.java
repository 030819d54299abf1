package com.ibm.wca.IdResGen.Writer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the xml text of the ID Resolver to a character stream.
 */
public class DataWriter {

    protected java.io.Writer theWriter = null;

    /**
     * @param aWriter - the stream the text is written to
     */
    protected DataWriter( java.io.Writer aWriter ) {
        theWriter = aWriter;
    }

    /**
     * Writes the text as it is.
     */
    public void write( String theText ) throws IOException {
        theWriter.write( theText );
    }

    public void flush() throws IOException {
        theWriter.flush();
    }

    public void close() throws IOException {
        theWriter.close();
    }

    /**
     * Closes the stream, ignoring any error.
     */
    public void closeWithoutError() {
        try {
            theWriter.close();
        } catch( Exception e ) {
        }
    }

    /**
     * Makes the start tag of an element, or the whole element when it is empty.
     * @param theName - the element name
     * @param theAttributes - the attribute names and values, in the order written
     * @param theEmptyFlag - true for an empty element
     * @return the tag, with the attribute values escaped
     */
    public static String tag( String theName, Map theAttributes, boolean theEmptyFlag ) {
        StringBuffer buff = new StringBuffer( "<" ).append( theName );
        for( Iterator it = theAttributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry theEntry = (Map.Entry)it.next();
            // Only values are escaped; names are written as given and must be valid XML names.
            buff.append( ' ' ).append( theEntry.getKey() ).append( "=\"" )
                .append( escape( (String)theEntry.getValue() ) ).append( '"' );
        }
        // Without the empty flag, the caller writes the end tag.
        return buff.append( theEmptyFlag ? "/>" : ">" ).toString();
    }

    /**
     * Escapes a text for use in an attribute value.
     */
    public static String escape( String theText ) {
        StringBuffer buff = new StringBuffer();
        for( int i = 0; i < theText.length(); i++ ) {
            char c = theText.charAt( i );
            switch( c ) {
                case '&': buff.append( "&amp;" ); break;
                case '<': buff.append( "&lt;" ); break;
                case '>': buff.append( "&gt;" ); break;
                case '"': buff.append( "&quot;" ); break;
                // Newline, carriage return and tab are written as character references so that
                // attribute normalization by a reader does not turn them into spaces.
                case '\n': buff.append( "&#10;" ); break;
                case '\r': buff.append( "&#13;" ); break;
                case '\t': buff.append( "&#9;" ); break;
                default: buff.append( c );
            }
        }
        return buff.toString();
    }
}

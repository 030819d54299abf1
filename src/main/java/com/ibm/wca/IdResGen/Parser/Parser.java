package com.ibm.wca.IdResGen.Parser;

import com.ibm.wca.IdResGen.IdResolve;
import com.ibm.wca.IdResGen.Handler.DefaultHandler;
import com.ibm.wca.IdResGen.Writer.DataWriter;

import java.io.File;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the input xml files and writes the rows resolved by the
 * DefaultHandler, all files into one output document.
 */
public class Parser extends org.xml.sax.helpers.DefaultHandler {

    private DefaultHandler theDefaultHandler = null;
    private DataWriter theDataWriter = null;

    /** The root element of the output, taken from the first file */
    private String theRootName = null;
    /**
     * Passed to resolveRow, which files the row's errors under this name.
     */
    private String theFile = null;
    private int theDepth = 0;
    private boolean theTerminateFlag = false;

    /** Thrown to stop the current file after terminate() */
    private static class TerminateException extends SAXException {
    }

    public Parser( IdResolve anIdResolve, DefaultHandler aDefaultHandler, DataWriter aDataWriter ) {
        theDefaultHandler = aDefaultHandler;
        theDataWriter = aDataWriter;
    }

    /**
     * Parses one input file and writes its resolved rows.
     * @param aFile - the path of the input file
     * @param theLastFlag - true for the last file, after which the output document is ended
     * @exception Exception when the file cannot be read or parsed
     */
    public void execute( String aFile, boolean theLastFlag ) throws Exception {
        theFile = aFile;
        theDepth = 0;
        // Reset for each file, so terminate() stops only the file being parsed.
        theTerminateFlag = false;
        try {
            // A new SAX parser for each file.
            SAXParserFactory.newInstance().newSAXParser().parse( new File( aFile ), this );
        } catch( TerminateException te ) {
        }
        // Rows already written stay; the output is closed after the last file even when it was
        // stopped. Nothing is written if no file had a root.
        if( theLastFlag && theRootName != null ) {
            theDataWriter.write( "</" + theRootName + ">\n" );
        }
    }

    /**
     * Stops the current file at its next element.
     */
    public void terminate() {
        theTerminateFlag = true;
    }

    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
        if( theTerminateFlag ) {
            throw new TerminateException();
        }
        // Depth 1 is the root, depth 2 a row. Deeper elements are counted but ignored.
        theDepth++;
        LinkedHashMap theRow = new LinkedHashMap();
        for( int i = 0; i < attributes.getLength(); i++ ) {
            theRow.put( attributes.getQName( i ), attributes.getValue( i ) );
        }
        try {
            // Only the first file's root opens the output; the roots of later files are skipped.
            if( theDepth == 1 && theRootName == null ) {
                theRootName = qName;
                theDataWriter.write( DataWriter.tag( qName, theRow, false ) + "\n" );
            } else if( theDepth == 2 ) {
                LinkedHashMap theResolvedRow = theDefaultHandler.resolveRow( theFile, qName, theRow );
                if( theResolvedRow != null ) {
                    theDataWriter.write( DataWriter.tag( qName, theResolvedRow, true ) + "\n" );
                }
            }
        } catch( SAXException se ) {
            throw se;
        } catch( Exception e ) {
            throw new SAXException( e );
        }
    }

    public void endElement( String uri, String localName, String qName ) {
        // Keeps depth matched to the nesting the parser reports.
        theDepth--;
    }
}

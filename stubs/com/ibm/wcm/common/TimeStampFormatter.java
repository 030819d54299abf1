/*
 * Stand-in for the commerce platform's time stamp formatter, which is not
 * available here: it reads a time stamp with the first input mask that reads
 * the whole text and writes it with the output mask. The masks are
 * java.text.SimpleDateFormat patterns.
 */
package com.ibm.wcm.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class TimeStampFormatter {

    private Vector theInputFormatMasks = new Vector();
    private String theOutputFormatMask = null;

    public void setInputFormatMasks( Vector theMasks ) {
        theInputFormatMasks = theMasks;
    }

    public void setOutputFormatMask( String theMask ) {
        theOutputFormatMask = theMask;
    }

    /**
     * @return the time stamp in the output mask
     * @exception Exception when no input mask reads the whole text
     */
    public String format( String theTimeStamp ) throws Exception {
        for( int i = 0; i < theInputFormatMasks.size(); i++ ) {
            SimpleDateFormat theFormat = new SimpleDateFormat( (String)theInputFormatMasks.get( i ) );
            theFormat.setLenient( false );
            ParsePosition thePosition = new ParsePosition( 0 );
            Date theDate = theFormat.parse( theTimeStamp, thePosition );
            if( theDate != null && thePosition.getIndex() == theTimeStamp.length() ) {
                return new SimpleDateFormat( theOutputFormatMask ).format( theDate );
            }
        }
        throw new Exception( "No input mask fits the time stamp " + theTimeStamp );
    }
}

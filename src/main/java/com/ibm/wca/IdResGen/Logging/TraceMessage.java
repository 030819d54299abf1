package com.ibm.wca.IdResGen.Logging;

/**
 * A message of level TRACE: making one logs it.
 */
public class TraceMessage {

    /**
     * Logs the text of theKey in theBundle, formatted with theParams.
     */
    public TraceMessage( Class theClass, String theMethod, String theKey, String theBundle, Object[] theParams ) {
        // Making the object is the log call; the object is not needed afterwards.
        Logger.log( "TRACE", theClass, theMethod, theKey, theBundle, theParams );
    }

    /**
     * Logs the text of theKey in theBundle; the bundle comes before the key here.
     */
    public TraceMessage( Class theClass, String theMethod, String theBundle, String theKey ) {
        // Bundle and key are swapped back into the order the main constructor takes.
        this( theClass, theMethod, theKey, theBundle, null );
    }
}

package com.ibm.wca.IdResGen.Logging;

/**
 * A message of level ERROR: making one logs it.
 */
public class ErrorMessage {

    /**
     * Logs the text of theKey in theBundle, formatted with theParams.
     */
    public ErrorMessage( Class theClass, String theMethod, String theKey, String theBundle, Object[] theParams ) {
        // Making the object is the log call; the object is not needed afterwards.
        Logger.log( "ERROR", theClass, theMethod, theKey, theBundle, theParams );
    }

    /**
     * Logs the text of theKey in theBundle.
     */
    public ErrorMessage( Class theClass, String theMethod, String theKey, String theBundle ) {
        // Without parameters, placeholders in the text stay as written.
        this( theClass, theMethod, theKey, theBundle, null );
    }
}

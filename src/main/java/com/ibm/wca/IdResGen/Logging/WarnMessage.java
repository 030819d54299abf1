package com.ibm.wca.IdResGen.Logging;

/**
 * A message of level WARN: making one logs it.
 */
public class WarnMessage {

    /**
     * Logs the text of theKey in theBundle, formatted with theParams.
     */
    public WarnMessage( Class theClass, String theMethod, String theKey, String theBundle, Object[] theParams ) {
        // Making the object is the log call. This class has no form without parameters.
        Logger.log( "WARN", theClass, theMethod, theKey, theBundle, theParams );
    }
}

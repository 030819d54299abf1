package com.ibm.wca.IdResGen.Parser;

/**
 * Tells that an input file could not be parsed.
 */
public class ParserException extends Exception {

    private String theMessageString = null;

    public void setMessageString( String aMessageString ) {
        theMessageString = aMessageString;
    }

    /**
     * Null until setMessageString is called; no constructor takes a message.
     */
    public String getMessage() {
        return theMessageString;
    }
}

/*
 * Stand-in for the commerce platform's debug trace class, which is not
 * available here: it writes a line to standard output when the system
 * property "debug" is "true".
 */
package com.ibm.wcm.common;

public class Debug {

    public static void print( String theText ) {
        if( "true".equals( System.getProperty( "debug" ) ) ) {
            System.out.println( theText );
        }
    }
}

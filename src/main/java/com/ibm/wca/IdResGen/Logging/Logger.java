package com.ibm.wca.IdResGen.Logging;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.ResourceBundle;

/**
 * Writes the log messages of the ID Resolver to standard output, one line
 * each in the form <code>LEVEL [Class.method] text</code>, in the order they
 * were made. While a Logger runs, messages are queued and written by its
 * thread; a message made while no Logger runs is written at once.
 * The thread is a daemon, so a run that ends without closing it still ends.
 */
public class Logger extends Thread {

    /** The running logger, or null when messages are written at once */
    private static Logger theLogger = null;

    /**
     * Guarded, like theLogger and theClosedFlag, by the lock on Logger.class.
     */
    private final LinkedList theMessages = new LinkedList();
    private boolean theClosedFlag = false;

    /**
     * Creates the logger; messages are queued for it from now on.
     */
    public Logger() {
        // A daemon thread does not keep the JVM alive while it waits.
        setDaemon( true );
        synchronized( Logger.class ) {
            theLogger = this;
        }
        // Messages still queued when the program ends are written before it ends.
        Runtime.getRuntime().addShutdownHook( new Thread( this::close ) );
    }

    /**
     * Writes the queued messages until the logger is closed.
     */
    public void run() {
        synchronized( Logger.class ) {
            while( !theClosedFlag ) {
                // Writes before each wait, so messages queued before the thread started are not
                // held back. The wait releases the lock so log() can queue more.
                writeQueued();
                try {
                    Logger.class.wait();
                } catch( InterruptedException e ) {
                    // An interrupt ends the thread; whatever is still queued is written by
                    // close().
                    return;
                }
            }
        }
    }

    /**
     * Writes what is still queued and stops the logger; later messages are
     * written at once.
     */
    public void close() {
        synchronized( Logger.class ) {
            writeQueued();
            theClosedFlag = true;
            // Clears the static only if this is still the running logger, so closing an older one
            // leaves a newer one in place.
            if( theLogger == this ) {
                theLogger = null;
            }
            // Wakes run() so it sees the flag and ends.
            Logger.class.notifyAll();
        }
    }

    private void writeQueued() {
        while( !theMessages.isEmpty() ) {
            System.out.println( theMessages.removeFirst() );
        }
    }

    /**
     * Logs the text of a message key from a resource bundle.
     * @param theLevel - ERROR, WARN, INFO or TRACE
     * @param theClass - the class that logs
     * @param theMethod - the method that logs
     * @param theKey - the key of the text; a key the bundle lacks is logged itself
     * @param theBundle - the name of the resource bundle
     * @param theParams - the parameters of the text, or null
     */
    public static void log( String theLevel, Class theClass, String theMethod, String theKey, String theBundle, Object[] theParams ) {
        String theText = theKey;
        try {
            theText = ResourceBundle.getBundle( theBundle ).getString( theKey );
        } catch( Exception e ) {
            // A missing bundle or key logs the key itself as the text.
            theText = theKey;
        }
        // Formatted outside the lock. With null parameters, MessageFormat leaves placeholders such
        // as {0} as written.
        String theLine = theLevel + " [" + theClass.getSimpleName() + "." + theMethod + "] "
            + MessageFormat.format( theText, theParams );

        synchronized( Logger.class ) {
            // Without a running logger, lines are printed at once by the calling thread.
            if( theLogger == null ) {
                System.out.println( theLine );
            } else {
                theLogger.theMessages.add( theLine );
                Logger.class.notifyAll();
            }
        }
    }
}

package com.ibm.wca.IdResGen.Writer;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes an xml file in UTF-8, starting with its xml declaration.
 */
public class UTF8DataWriter extends DataWriter {

    /**
     * @param theFile - the path of the file to write
     */
    public UTF8DataWriter( String theFile ) throws IOException {
        // Buffered, so nothing reaches the file until flush or close.
        super( new BufferedWriter( new OutputStreamWriter( new FileOutputStream( theFile ), StandardCharsets.UTF_8 ) ) );
        // The declaration states UTF-8 to match the encoding of the stream, and comes before any
        // text of the caller.
        write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
    }
}

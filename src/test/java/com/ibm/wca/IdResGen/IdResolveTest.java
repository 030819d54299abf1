/*
 * Runs the ID Resolver end to end, as the command line does, against a Derby in-memory database
 * created fresh for each test. Each test writes its keys file and input files under a temporary
 * folder and runs with the given arguments. It then checks the output document, the error
 * documents, the log captured from standard output, and the KEYS counters. The counters show how
 * many keys each run reserved.
 */
package com.ibm.wca.IdResGen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.wca.IdResGen.Logging.Logger;

/**
 * Runs the ID Resolver through IdResolve.execute(String[]) against a Derby
 * in-memory database.
 */
public class IdResolveTest {

    private static final String CLOUDSCAPE = "com.ibm.wca.IdResGen.CloudscapeConnectionCustomizer";
    /**
     * Every output document starts with the UTF-8 declaration from UTF8DataWriter, followed by the
     * root start tag copied from the first input file.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<import>\n";
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle( "com.ibm.wca.IdResGen.IdResGenProperties" );
    /**
     * Static, so each test in the JVM gets its own in-memory database name and no rows or counters
     * carry over between tests.
     */
    private static int theDatabaseCount = 0;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String theDatabase;
    private Connection theConnection;
    private ByteArrayOutputStream theLog = new ByteArrayOutputStream();
    private PrintStream theStdout = System.out;

    @Before
    public void setUp() throws Exception {
        theDatabase = "memory:idr" + theDatabaseCount++;
        theConnection = DriverManager.getConnection( "jdbc:derby:" + theDatabase + ";create=true", "app", "app" );
        // KEYS starts CATEGORY at 100 and PRODUCT at 500. A run reserves a pool by adding the pool
        // size to COUNTER, so its first key is the old counter plus one, for example 101 or 501.
        // The stored CATEGORY rows 7 and 8 are what update and mixed runs find by IDENTIFIER.
        sql( "CREATE TABLE KEYS (TABLENAME VARCHAR(254) NOT NULL PRIMARY KEY, COUNTER BIGINT NOT NULL)",
             "INSERT INTO KEYS VALUES ('CATEGORY', 100), ('PRODUCT', 500)",
             "CREATE TABLE CATEGORY (CATEGORY_ID BIGINT NOT NULL PRIMARY KEY, IDENTIFIER VARCHAR(64) NOT NULL,"
                 + " NAME VARCHAR(64), STARTDATE TIMESTAMP, LASTUPDATE TIMESTAMP)",
             "CREATE TABLE PRODUCT (PRODUCT_ID BIGINT NOT NULL PRIMARY KEY, CATEGORY_ID BIGINT NOT NULL, SKU VARCHAR(64) NOT NULL)",
             "INSERT INTO CATEGORY VALUES (7, 'Garden', 'Garden things', '2024-01-02 10:00:00', '2024-01-02 10:00:00'),"
                 + " (8, 'Tools', 'Tools', NULL, NULL)" );
        // The first column of each table is its key column and the rest are the unique columns
        // that findRow matches on. For CATEGORY that is IDENTIFIER alone.
        write( "keys.properties", "CATEGORY=CATEGORY_ID,IDENTIFIER\nPRODUCT=PRODUCT_ID,SKU\n" );
        // Log lines go to System.out, whether written at once or by the Logger thread, so
        // redirecting it here lets the tests search the log text. Autoflush keeps the buffer
        // current.
        System.setOut( new PrintStream( theLog, true ) );
    }

    @After
    public void tearDown() {
        System.setOut( theStdout );
        // The data source test sets this static flag. Without resetting it, later tests in the
        // same JVM would look up a data source instead of using the database arguments.
        IdResolve.useDSFlag = false;
    }

    private void sql( String... statements ) throws Exception {
        try( Statement st = theConnection.createStatement() ) {
            for( String s : statements ) {
                st.execute( s );
            }
        }
    }

    private long counter( String keysTable, String table ) throws Exception {
        try( Statement st = theConnection.createStatement();
             ResultSet rs = st.executeQuery( "SELECT COUNTER FROM " + keysTable + " WHERE TABLENAME = '" + table + "'" ) ) {
            rs.next();
            return rs.getLong( 1 );
        }
    }

    private String write( String name, String rows ) throws Exception {
        File f = new File( tmp.getRoot(), name );
        f.getParentFile().mkdirs();
        // Names ending in .xml are wrapped in an import root, so callers pass only rows. Any other
        // file is written as given and must carry its own root.
        Files.write( f.toPath(), ( name.endsWith( ".xml" ) ? "<import>" + rows + "</import>" : rows ).getBytes( StandardCharsets.UTF_8 ) );
        return f.getPath();
    }

    private String read( String name ) throws Exception {
        return new String( Files.readAllBytes( new File( tmp.getRoot(), name ).toPath() ), StandardCharsets.UTF_8 );
    }

    /** Runs with the keys file and out.xml, and the given arguments. */
    private boolean run( String... args ) throws Exception {
        // The same array is given to the constructor and to execute, so both see identical
        // arguments.
        List<String> all = new ArrayList<>( Arrays.asList( "-propfile", tmp.getRoot() + "/keys.properties",
            "-outfile", tmp.getRoot() + "/out.xml" ) );
        all.addAll( Arrays.asList( args ) );
        String[] a = all.toArray( new String[0] );
        return new IdResolve( a ).execute( a );
    }

    /** Runs against the test database with the Cloudscape customizer. */
    private boolean derby( String... args ) throws Exception {
        List<String> all = new ArrayList<>( Arrays.asList( "-customizer", CLOUDSCAPE,
            "-dbname", theDatabase, "-dbuser", "app", "-dbpwd", "app" ) );
        all.addAll( Arrays.asList( args ) );
        return run( all.toArray( new String[0] ) );
    }

    private void assertRefused( String message, String... args ) throws Exception {
        try {
            // A refused argument set must throw, and the expected message text must already be in
            // the captured log by then.
            new IdResolve( args ).execute( args );
            fail( "accepted " + Arrays.toString( args ) );
        } catch( Exception e ) {
            assertTrue( theLog.toString(), theLog.toString().contains( message ) );
        }
    }

    @Test
    public void testArgumentsRefused() throws Exception {
        assertRefused( "Usage:" );
        // Load with files but no database user information or data source flag is refused for lack
        // of user information.
        assertRefused( MESSAGES.getString( "InvalidUserInfo" ), "-method", "load", "-infile", "x.xml", "-outfile", "y.xml" );
        // An unknown method name is refused even though -useds stands in for the user information.
        assertRefused( MESSAGES.getString( "MethodNeeded" ), "-method", "copy", "-infile", "x.xml", "-outfile", "y.xml", "-useds" );
        assertRefused( MESSAGES.getString( "InvalidFileInfo" ), "-method", "load", "-useds" );
    }

    @Test
    public void testCustomizerFileAndBundle() throws Exception {
        String in = write( "in.xml", "<CATEGORY CATEGORY_ID=\"@c\" IDENTIFIER=\"New\"/>" );
        String file = write( "cust.properties", new String( getClass().getResourceAsStream(
            "/com/ibm/wca/IdResGen/CloudscapeConnectionCustomizer.properties" ).readAllBytes(), StandardCharsets.UTF_8 ) );
        // The customizer is given three ways: as a properties file path, as that path without its
        // extension, and as a bundle name.
        for( String customizer : new String[] { file, file.replace( ".properties", "" ), CLOUDSCAPE } ) {
            assertTrue( customizer, run( "-method", "load", "-infile", in, "-customizer", customizer,
                "-dbname", theDatabase, "-dbuser", "app", "-dbpwd", "app" ) );
            // Both path forms are expected to log the full .properties path, so the extensionless
            // path must be resolved to the file.
            assertTrue( theLog.toString().contains( "Using the connection customizer " + ( customizer == CLOUDSCAPE ? CLOUDSCAPE : file ) ) );
        }
    }

    @Test
    public void testDB2Fallback() throws Exception {
        String in = write( "in.xml", "<CATEGORY CATEGORY_ID=\"@c\" IDENTIFIER=\"New\"/>" );
        try {
            // Without a customizer, the run tries to load the driver class named in the assertion.
            // That class is absent here, so ClassNotFoundException escapes.
            run( "-method", "load", "-infile", in, "-dbname", "SAMPLE", "-dbuser", "u", "-dbpwd", "p" );
            fail();
        } catch( ClassNotFoundException e ) {
            assertEquals( "com.ibm.db2.jcc.DB2Driver", e.getMessage() );
        }
        // Even when the run fails, no Logger thread may be left behind.
        assertFalse( Thread.getAllStackTraces().keySet().stream().anyMatch( t -> t instanceof Logger ) );
    }

    @Test
    public void testMainExitsWithOneWhenIdsAreUnresolved() throws Exception {
        String db = tmp.getRoot() + "/db";
        // A file-based database is needed because the child JVM cannot see this JVM's in-memory
        // databases.
        DriverManager.getConnection( "jdbc:derby:" + db + ";create=true", "app", "app" ).createStatement().execute(
            "CREATE TABLE CATEGORY (CATEGORY_ID BIGINT NOT NULL, IDENTIFIER VARCHAR(64) NOT NULL)" );
        try {
            // Shutting the database down releases its lock so the child process can boot it. Derby
            // reports a successful shutdown as an SQLException, which is why it is swallowed.
            DriverManager.getConnection( "jdbc:derby:" + db + ";shutdown=true" );
        } catch( SQLException e ) {
        }
        String in = write( "in.xml", "<CATEGORY CATEGORY_ID=\"@n\" IDENTIFIER=\"New\"/>" );
        Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
            "com.ibm.wca.IdResGen.IdResolve", "-method", "update", "-infile", in, "-outfile", tmp.getRoot() + "/out.xml",
            "-propfile", tmp.getRoot() + "/keys.properties", "-customizer", CLOUDSCAPE, "-dbname", db, "-dbuser", "app", "-dbpwd", "app" )
            .directory( tmp.getRoot() ).redirectErrorStream( true ).redirectOutput( new File( tmp.getRoot(), "run.log" ) ).start();
        // In update mode the empty CATEGORY table gives @n no key. The one unresolved id makes the
        // process exit with status 1.
        assertEquals( 1, p.waitFor() );
        assertTrue( read( "run.log" ), read( "run.log" ).contains( "1 ids could not be resolved" ) );
    }

    @Test
    public void testUseDataSource() throws Exception {
        // With -useds the database name comes from this system property rather than from -dbname.
        System.setProperty( "datasource.name", theDatabase );
        String in = write( "in.xml", "<CATEGORY CATEGORY_ID=\"@c\" IDENTIFIER=\"New\"/>" );
        assertTrue( run( "-method", "load", "-useds", "-infile", in, "-customizer", CLOUDSCAPE ) );
        assertEquals( HEAD + "<CATEGORY CATEGORY_ID=\"101\" IDENTIFIER=\"New\"/>\n</import>\n", read( "out.xml" ) );
    }

    @Test
    public void testLoadTwoFilesIntoOneDocument() throws Exception {
        String a = write( "a.xml", "<CATEGORY CATEGORY_ID=\"@c\" IDENTIFIER=\"New\" NAME=\"A &amp; &quot;B&quot;\"/>" );
        String b = write( "b.xml", "<PRODUCT PRODUCT_ID=\"@p1\" CATEGORY_ID=\"@c\" SKU=\"T-1\"/>"
            + "<PRODUCT PRODUCT_ID=\"@p2\" CATEGORY_ID=\"@c\" SKU=\"T-2\"/>" );
        // With pool size 10, CATEGORY reserves 101..110 and PRODUCT reserves 501..510. The alias
        // @c resolved in a.xml stays in the alias map, so b.xml's CATEGORY_ID becomes 101. The
        // escaped NAME is parsed and escaped again, so it is written unchanged.
        assertTrue( derby( "-method", "load", "-infile", a + "," + b, "-poolsize", "10" ) );
        assertEquals( HEAD + "<CATEGORY CATEGORY_ID=\"101\" IDENTIFIER=\"New\" NAME=\"A &amp; &quot;B&quot;\"/>\n"
            + "<PRODUCT PRODUCT_ID=\"501\" CATEGORY_ID=\"101\" SKU=\"T-1\"/>\n"
            + "<PRODUCT PRODUCT_ID=\"502\" CATEGORY_ID=\"101\" SKU=\"T-2\"/>\n</import>\n", read( "out.xml" ) );
        // One pool each is reserved even though only one or two keys were used, so each counter
        // rises by the whole pool size.
        assertEquals( 110, counter( "KEYS", "CATEGORY" ) );
        assertEquals( 510, counter( "KEYS", "PRODUCT" ) );
    }

    @Test
    public void testUpdateLeavesRowsNotFoundUnresolved() throws Exception {
        String in = write( "in.xml", "<CATEGORY CATEGORY_ID=\"@g\" IDENTIFIER=\"Garden\" NAME=\"Yard\"/>"
            + "<CATEGORY CATEGORY_ID=\"@n\" IDENTIFIER=\"New\"/>" );
        // Garden is found by IDENTIFIER and gets key 7. Its NAME differs from the stored one, so
        // the row is written. New is not found, and update mode never makes a key, so the run
        // returns false.
        assertFalse( derby( "-method", "update", "-infile", in ) );
        assertEquals( HEAD + "<CATEGORY CATEGORY_ID=\"7\" IDENTIFIER=\"Garden\" NAME=\"Yard\"/>\n</import>\n", read( "out.xml" ) );
        assertTrue( read( "in.error.xml" ).contains( "<unresolved ids=\"@n\"><CATEGORY CATEGORY_ID=\"@n\" IDENTIFIER=\"New\"/></unresolved>" ) );
        assertTrue( theLog.toString().contains( "TRACE [IdResolve.execute] 1 ids could not be resolved" ) );
        // The counter stays at 100 because update mode never reserves a pool.
        assertEquals( 100, counter( "KEYS", "CATEGORY" ) );
    }

    @Test
    public void testMixedFindsOrMakesKeys() throws Exception {
        String in = write( "in.xml", "<CATEGORY CATEGORY_ID=\"@g\" IDENTIFIER=\"Garden\" NAME=\"Yard\"/>"
            + "<CATEGORY CATEGORY_ID=\"@n\" IDENTIFIER=\"New\"/><PRODUCT PRODUCT_ID=\"@p\" CATEGORY_ID=\"@g\" SKU=\"G-1\"/>" );
        // Garden resolves to the stored key 7. New and the product are not found, so they get the
        // first keys of new pools, 101 and 501. The product's @g resolves to 7 only because the
        // Garden row came before it.
        assertTrue( derby( "-method", "mixed", "-infile", in ) );
        assertEquals( HEAD + "<CATEGORY CATEGORY_ID=\"7\" IDENTIFIER=\"Garden\" NAME=\"Yard\"/>\n"
            + "<CATEGORY CATEGORY_ID=\"101\" IDENTIFIER=\"New\"/>\n"
            + "<PRODUCT PRODUCT_ID=\"501\" CATEGORY_ID=\"7\" SKU=\"G-1\"/>\n</import>\n", read( "out.xml" ) );
    }

    @Test
    public void testMaxErrorStopsOnlyTheFileAndWritesItsErrorDocument() throws Exception {
        String a = write( "a.xml", "<PRODUCT PRODUCT_ID=\"@p1\" CATEGORY_ID=\"@x\" SKU=\"1\"/>"
            + "<PRODUCT PRODUCT_ID=\"@p2\" CATEGORY_ID=\"@y\" SKU=\"2\"/><PRODUCT PRODUCT_ID=\"@p3\" CATEGORY_ID=\"@z\" SKU=\"3\"/>" );
        String b = write( "b", "<import><PRODUCT PRODUCT_ID=\"@p4\" CATEGORY_ID=\"7\" SKU=\"4\"/></import>" );
        // None of @x, @y or @z is ever defined, so each row of a.xml is unresolved. With -maxerror
        // 2 only the first two reach a.xml's error document. The file b, which has no .xml suffix,
        // is still processed and its row gets key 501.
        assertFalse( derby( "-method", "load", "-infile", a + "," + b, "-maxerror", "2" ) );
        assertEquals( HEAD + "<PRODUCT PRODUCT_ID=\"501\" CATEGORY_ID=\"7\" SKU=\"4\"/>\n</import>\n", read( "out.xml" ) );
        assertEquals( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errors>\n"
            + "<unresolved ids=\"@x\"><PRODUCT PRODUCT_ID=\"@p1\" CATEGORY_ID=\"@x\" SKU=\"1\"/></unresolved>\n"
            + "<unresolved ids=\"@y\"><PRODUCT PRODUCT_ID=\"@p2\" CATEGORY_ID=\"@y\" SKU=\"2\"/></unresolved>\n</errors>\n",
            read( "a.error.xml" ) );
        // An error document is written only for a file that has error entries.
        assertFalse( new File( tmp.getRoot(), "b.error.xml" ).exists() );
    }

    @Test
    public void testInputDirectoryAndFileList() throws Exception {
        write( "dir/a.xml", "<CATEGORY CATEGORY_ID=\"@a\" IDENTIFIER=\"A\"/>" );
        write( "dir/b.xml", "<CATEGORY CATEGORY_ID=\"@b\" IDENTIFIER=\"B\"/>" );
        write( "dir/a.error.xml", "<CATEGORY CATEGORY_ID=\"@e\" IDENTIFIER=\"E\" NAME=\"@nothing\"/>" );
        String dir = tmp.getRoot() + "/dir";
        assertTrue( derby( "-method", "load", "-indir", dir ) );
        String out = read( "out.xml" );
        assertTrue( out, out.contains( "IDENTIFIER=\"A\"" ) && out.contains( "IDENTIFIER=\"B\"" ) );

        String list = write( "list.txt", dir + "/b.xml,\n" + dir + "/a.xml" );
        assertTrue( derby( "-method", "load", "-infilelist", list ) );
        // Keys 151 and 152 show that the first run left the counter at 150, one default pool of 50
        // above 100. The second run reserves the next pool and follows the list order, b before a.
        assertTrue( read( "out.xml" ).endsWith( "<CATEGORY CATEGORY_ID=\"151\" IDENTIFIER=\"B\"/>\n"
            + "<CATEGORY CATEGORY_ID=\"152\" IDENTIFIER=\"A\"/>\n</import>\n" ) );
    }

    @Test
    public void testSchemaNameQualifiesEveryTable() throws Exception {
        sql( "CREATE TABLE OTHER.KEYS (TABLENAME VARCHAR(254) NOT NULL PRIMARY KEY, COUNTER BIGINT NOT NULL)",
             "INSERT INTO OTHER.KEYS VALUES ('CATEGORY', 300)",
             "CREATE TABLE OTHER.CATEGORY (CATEGORY_ID BIGINT NOT NULL, IDENTIFIER VARCHAR(64), STARTDATE TIMESTAMP)" );
        String in = write( "in.xml", "<CATEGORY CATEGORY_ID=\"@c\" IDENTIFIER=\"New\" STARTDATE=\"2024-01-02\"/>" );
        // Every table, KEYS included, is prefixed with OTHER. So the key 301 comes from
        // OTHER.KEYS, raised from 300 to 350. The date-only STARTDATE is written as midnight in
        // the full timestamp format.
        assertTrue( derby( "-method", "mixed", "-infile", in, "-schemaname", "OTHER" ) );
        assertEquals( HEAD + "<CATEGORY CATEGORY_ID=\"301\" IDENTIFIER=\"New\" STARTDATE=\"2024-01-02 00:00:00.000\"/>\n</import>\n",
            read( "out.xml" ) );
        assertEquals( 350, counter( "OTHER.KEYS", "CATEGORY" ) );
        // The unqualified KEYS table is left untouched.
        assertEquals( 100, counter( "KEYS", "CATEGORY" ) );
    }

    @Test
    public void testOptimizeLeavesDuplicatesOut() throws Exception {
        String in = write( "in.xml", "<CATEGORY CATEGORY_ID=\"@g\" IDENTIFIER=\"Garden\" NAME=\"Garden things\""
            + " STARTDATE=\"01/02/2024 10:00\" LASTUPDATE=\"2030-01-01\"/>"
            + "<CATEGORY CATEGORY_ID=\"@t\" IDENTIFIER=\"Tools\" NAME=\"Hand tools\"/>" );
        String changed = "<CATEGORY CATEGORY_ID=\"8\" IDENTIFIER=\"Tools\" NAME=\"Hand tools\"/>\n";
        // Garden matches the stored row on NAME and on STARTDATE once both are formatted with the
        // database mask. It is still taken as a duplicate although LASTUPDATE differs, so that
        // column must be ignored in the comparison. Tools differs in NAME and is written with key
        // 8.
        assertTrue( derby( "-method", "update", "-infile", in ) );
        assertEquals( HEAD + changed + "</import>\n", read( "out.xml" ) );
        assertTrue( read( "in.error.xml" ).contains( "<duplicate><CATEGORY CATEGORY_ID=\"@g\"" ) );
        // Leaving out duplicates still counts as success.
        assertTrue( theLog.toString().contains( MESSAGES.getString( "SuccessMessage" ) ) );

        new File( tmp.getRoot(), "in.error.xml" ).delete();
        // With -optimize false no duplicate check is made, so Garden is written with its
        // timestamps reformatted and no error document appears.
        assertTrue( derby( "-method", "update", "-infile", in, "-optimize", "false" ) );
        assertEquals( HEAD + "<CATEGORY CATEGORY_ID=\"7\" IDENTIFIER=\"Garden\" NAME=\"Garden things\""
            + " STARTDATE=\"2024-01-02 10:00:00.000\" LASTUPDATE=\"2030-01-01 00:00:00.000\"/>\n" + changed + "</import>\n", read( "out.xml" ) );
        assertFalse( new File( tmp.getRoot(), "in.error.xml" ).exists() );
    }

    @Test
    public void testTimeStampsWrittenInTargetFormat() throws Exception {
        // Each pair is the input STARTDATE and the expected output. Values the resolver can format
        // become yyyy-MM-dd HH:mm:ss.SSS. A value it cannot format, such as a time without seconds
        // or the impossible date 2024-02-30, is kept as given.
        String[][] cases = { { "2024-01-02 10:00:00.250", "2024-01-02 10:00:00.250" },
                             { "2024-01-02 10:00:00", "2024-01-02 10:00:00.000" },
                             { "01/02/2024 10:00", "2024-01-02 10:00:00.000" },
                             { "2024-01-02 10:00", "2024-01-02 10:00" },
                             { "2024-02-30", "2024-02-30" } };
        StringBuffer rows = new StringBuffer();
        for( int i = 0; i < cases.length; i++ ) {
            rows.append( "<CATEGORY CATEGORY_ID=\"@c" + i + "\" IDENTIFIER=\"" + i + "\" STARTDATE=\"" + cases[i][0] + "\"/>" );
        }
        assertTrue( derby( "-method", "load", "-infile", write( "in.xml", rows.toString() ) ) );
        String out = read( "out.xml" );
        for( int i = 0; i < cases.length; i++ ) {
            assertTrue( out, out.contains( "IDENTIFIER=\"" + i + "\" STARTDATE=\"" + cases[i][1] + "\"/>" ) );
        }
    }
}

package com.ibm.wca.IdResGen;

import com.ibm.commerce.base.helpers.BaseJDBCHelper;
import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.Handler.DefaultHandler;
import com.ibm.wca.IdResGen.Logging.ErrorMessage;
import com.ibm.wca.IdResGen.Logging.InfoMessage;
import com.ibm.wca.IdResGen.Logging.Logger;
import com.ibm.wca.IdResGen.Logging.TraceMessage;
import com.ibm.wca.IdResGen.Logging.WarnMessage;
import com.ibm.wca.IdResGen.Parser.Parser;
import com.ibm.wca.IdResGen.Parser.ParserException;
import com.ibm.wca.IdResGen.Writer.DataWriter;
import com.ibm.wca.IdResGen.Writer.UTF8DataWriter;
import com.ibm.wcm.common.Debug;
import com.ibm.wcm.common.TimeStampFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Entry point for ID Resolver tool. It will obtain a database connection,
 * parse the input xml files and perform the necessary Id resolving.
 * It can also be run as a standalone application.
 */
public class IdResolve {

    /** Counts the number of ids that were not resolved */
    public int theUnresolvedIDCount = 0;

    /** Run modes selected by the method argument. */
    public static final int NOMODE = 0;
    public static final int LOADMODE = 1;
    public static final int UPDATEMODE = 2;
    public static final int MIXEDMODE = 3;
    
	private static ResourceBundle theResolverResource = null;
	private static ResourceBundle theResolverIdResource = null;

	private static int theDefaultPoolSize = 50;

	private String theCustomizerFile = null;

	private String theDBVendorName = null;

	private String theDBDriverName = null;

	private String theDBURL = null;
    
	private static final String theDB2ConnectionCustomizer = "com.ibm.wca.IdResGen.DB2ConnectionCustomizer";

	private ResourceBundle thePropBundle = null;

	private ResourceBundle theCustomizerResource = null;

	private Vector theInputTimeStampFormats = null;	
	
    public int theRunMode = NOMODE;

    private Logger	theLogger = null;
	private String	theOutfile = null;
	private String	thePropfile = null;
	private String	theDataSource = null;
	private String	theUserId = null;
	private String	thePassword = null;
	private Connection theConnection = null;
	private int thePoolSize = theDefaultPoolSize;
	private String	theSchemaName = null;
    private int theMaxErrorCount = 1; 
    private int theDuplicateCount = 0;
    private Parser theParser = null;
    private DefaultHandler theDefaultHandler = null;
    private int theHashmapType=0;
    private int theHashmapSize=-1;
    public boolean theOptimizeFlag = true;
	public Vector columnsIgnoredForTSComp = new Vector();

	private Vector theInfile = new Vector();   
    private String theInputDir = null;         
    private String theInfileList = null;
    public int theTotalUnResolvedIDCount = 0;
    public int theTotalDuplicateCount = 0;
    public static boolean useDSFlag = false;
    
    
    /**
     * Creates the ID Resolver and loads its resource bundles.
     * @param args - Arguments as in the command line.
     * @exception Exception - It only throws an exception.  A return
     *  code is not needed.
     */
    public IdResolve( String[] args ) throws Exception 
    {		
    	if (theResolverResource == null) {
    		theResolverResource = ResourceBundle.getBundle( "com.ibm.wca.IdResGen.IdResGenProperties" );
    	}
		
		if (theResolverIdResource == null) {
			theResolverIdResource = ResourceBundle.getBundle( "com.ibm.wca.IdResGen.IdResGenIdProperties" );
		}        
    }
    
  
    /**
     * Executes the ID Resolver Tool
     * @exception Exception - Just an exception return.  No return code
     * necessary.
     * @return Returns success/failure of the ID Resolver
     */
    public boolean execute() 
        throws Exception 
    {
            
		DataWriter dw = null;
        int good=0;
        
        try 
        {
        	obtainConnection();

        	ErrorProcessor FEP = new ErrorProcessor();

        	theDefaultHandler = new DefaultHandler( this, theDBVendorName, theConnection, theUserId, thePropfile, theRunMode, thePoolSize, theHashmapType, theHashmapSize ,FEP );

        	// Create a writer to write xml to a file
        	dw = new UTF8DataWriter( theOutfile );       	
       	
        	theParser = new Parser( this, theDefaultHandler, dw );
    
	    	int totInFile = theInfile.size();
            for( int i=0;i<theInfile.size();i++ ) {    
            	
            	try {
                    // The second argument is true only for the last input file, so the parser can
                    // finish the output document after the final file.
                    if( i == totInFile - 1 ) {
                        theParser.execute( (String)theInfile.get( i ), true );
                    } else {
                        theParser.execute( (String)theInfile.get( i ), false );
                    }
            	} catch( Exception e ) {
					// Any parse failure is rethrown as a ParserException naming the file, which
					// stops processing of all remaining files.
					ParserException pe = new ParserException() ;
					pe.setMessageString( "Error parsing the file : " + theInfile.get( i ) +":"+ e.getMessage() );
					throw pe;
            	}

            	// write the error document if this file had unresolved ids
                if(theUnresolvedIDCount != 0 ) {
                    good=0;                
                	theDefaultHandler.writeErrorDoc();
                }

                theTotalUnResolvedIDCount += theUnresolvedIDCount;
                theUnresolvedIDCount=0;
            }

            // Close the writer
            dw.flush();
            dw.close();
            Debug.print("Number of errors: " + theTotalUnResolvedIDCount);

            if( theTotalUnResolvedIDCount == 0 ) {
                good = 1;
            } else {
                good = 0;
            }
            
        	// clearMaps is reached only on the normal path; on failure the maps are left as they
        	// are.
        	theDefaultHandler.clearMaps();
        	
        } catch( Exception e ) {
            good=0;
            if(dw != null) {
                dw.closeWithoutError();
            }

            // On failure theUnresolvedIDCount still holds the count of the file that was being
            // parsed, since it is reset only after a file completes.
            if(theUnresolvedIDCount != 0 ) {
                theDefaultHandler.writeErrorDoc();
            }

            new com.ibm.wca.IdResGen.Logging.ErrorMessage( IdResolve.class, "execute", "Error", "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {e.getMessage()} );
            if (theConnection != null) {
                try {
                    theConnection.close();
                } catch( Exception ce ) {
                }
            }
            throw e;
        }
           
        
        // Close the connection
        
        if (theConnection != null) {
        	theConnection.close();
        }

        Debug.print("Number of errors: " + (theTotalUnResolvedIDCount + theUnresolvedIDCount));

        boolean success;
        // Success needs both the writer closed normally and no unresolved ids in any file.
        if( good == 1 && theTotalUnResolvedIDCount == 0 ) {
            success = true;
        } else {
            success = false;

    }
        
        // Duplicates are not reset between files and do not change success; they only cause one
        // more error document to be written.
        if( theDuplicateCount > 0 ) {
            theDefaultHandler.writeErrorDoc();
        }
        
        return success;
    }
    
    
    /**
     * Executes the ID Resolver with the given arguments.
     * @param args - Arguments to be passed in to this tool.  This is a 
     *   command line.
     * @exception Exception - ID Resolver error message.
     * @return Returns success/failure of the ID Resolver.
     */
    public boolean execute(String[] args) 
        throws Exception 
    {
        boolean                 success = false;

        try 
        {
            startLogger();
            
            // The logger is stopped before each early throw here, and again in the outer catch for
            // failures of execute().
            if (args.length == 0) {
                new com.ibm.wca.IdResGen.Logging.ErrorMessage( IdResolve.class, "execute", "NoArguments", "com.ibm.wca.IdResGen.IdResGenProperties" );                
                stopLogger();
                throw new Exception();
            }
                                
            try {
                validateAndStoreArguments(args);
            } catch( Exception e ) {
                stopLogger();
                throw e;
            }

            success = execute();
            
        } catch( Exception e ) {
            String errorMsg = e.getMessage();
            System.err.println( errorMsg );
            if ( errorMsg != null && errorMsg.length() > 0 ) {
                new com.ibm.wca.IdResGen.Logging.ErrorMessage( IdResolve.class, "execute", "Error", "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {e.getMessage()} );
            }
            stopLogger();
            throw e;
        }
        // A failure with no unresolved ids, such as one caused only by duplicates, logs neither
        // message.
        if( success ) {
            new com.ibm.wca.IdResGen.Logging.TraceMessage( IdResolve.class, "execute", "com.ibm.wca.IdResGen.IdResGenProperties", "SuccessMessage" );
        } else if( !success && theTotalUnResolvedIDCount > 0 ) {
            new com.ibm.wca.IdResGen.Logging.TraceMessage( IdResolve.class, "execute", "FailureMessage", "com.ibm.wca.IdResGen.IdResGenProperties", new Object[]{Integer.toString( theTotalUnResolvedIDCount, 10 )} );
        }

        stopLogger();        
        return success;
    }
    
    
    /******************************************************
     * This method creates a logger that will enable 
     * all logging for this migration tool. 
     ******************************************************
     */    
    public void startLogger() 
        throws Exception 
    {
        theLogger = new com.ibm.wca.IdResGen.Logging.Logger();
        theLogger.start();
    }


    /******************************************************
     * This method terminates the logger.  All resources
     * are clean up, and all logging has stopped.
     ******************************************************
     */    
    public void stopLogger() 
        throws Exception 
    {
        if( theLogger != null ) {
            try {
                theLogger.close();
                theLogger.join();
                theLogger = null;
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }   


    /**
     * Main method for ID Resolver 
     * @param args - Arguments to be passed in to this tool.
     * @exception Exception - ID Resolver error message.
     */
    public static void main(String[] args) 
        throws Exception 
    {

        boolean success = false;

        IdResolve idr = new IdResolve( args );
        
        success = idr.execute(args);

        if( !success ) {
            System.exit( 1 );
        }
    }


    /**
     * Sets up the datebase URL connection information through the
     *  ResourceBundle.  The properties are the following:
     * <ul>
     * <li> DBVendorName
     * <li> DBDriverName
     * <li> DBURL
     * <li> PersistentStorageType
     * <li> MemoryStorageSize
     * <li> SchemaName
     * </ul>
     * 
     * If no customizer resource can be loaded
     *   the Resource Bundle is set to
     * <code>com.ibm.wca.IdResGen.DB2ConnectionCustomizer</code>
     * @exception Exception is thrown if there is an error.
     */     
    private void setUpJDBCData() throws Exception {
        ResourceBundle theBundle = null;
        
		// A customizer named on the command line is tried first; only if it cannot be loaded is
		// the DB2 customizer bundle used, and a missing DB2 bundle ends setup with
		// MissingResourceException.
		ResourceBundle theCustomizedBundle = loadCustomizerResource();
		
		if (theCustomizedBundle == null) {
			try {
				theCustomizedBundle = ResourceBundle.getBundle(theDB2ConnectionCustomizer);
                theCustomizerFile = theDB2ConnectionCustomizer;
			} catch (Exception ee) {
				throw ee;
			}
		}
	
        if (theCustomizedBundle != null) {

            new com.ibm.wca.IdResGen.Logging.InfoMessage(getClass(), "setUpJDBCData", "UsingCustomizer", "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] { (theCustomizerFile) });
			theCustomizerResource = theCustomizedBundle;
			theBundle = theCustomizedBundle;
			 
        }

        try {
            // Each key is optional: a missing key leaves the field null, which obtainConnection
            // reports as DBInfoError.
            theDBVendorName = theBundle.getString( "DBVendorName" ).trim();
        } catch( Exception kme ) {
            theDBVendorName = null;
        }
        
        try {
            theDBDriverName = theBundle.getString( "DBDriverName" ).trim();
        } catch( Exception kme ) {
            theDBDriverName = null;
        }
             
        try {
            theDBURL = theBundle.getString( "DBURL" ).trim();
        } catch( Exception kme ) {
            theDBURL = null;
        }             

        String theString = null;    
        try {
            theString = theBundle.getString("PersistentStorageType").trim();
        } catch( Exception kme ) {
            theString = null;
        }

        // Only override the default when the customizer sets a value
        if( theString != null )
            theHashmapType= Integer.parseInt(theString);


        theString = null;    
        try {
            theString = theBundle.getString("MemoryStorageSize").trim();
        } catch( Exception kme ) {
            theString = null;
        }
        
        if( theString != null )
            theHashmapSize= Integer.parseInt(theString);

        // A schema name from the command line takes precedence over the customizer; either way a
        // blank name is turned into null.
        if( theSchemaName == null ) {
            try {
                theSchemaName = theBundle.getString("SchemaName").trim();
            } catch( Exception kme ) {
                theSchemaName = null;
            }
        } else {
            theSchemaName = theSchemaName.trim();
        }

        if( theSchemaName != null ) {
            if( theSchemaName.length() == 0 ) {
                theSchemaName = null;
            }
    }
    
    }


    /**
     * Retrieves the schemaName
     * @return Returns a <code>String</code> containing the 
     * schema name for the input source file.
     */     
    public String getSchemaName() {
        return theSchemaName;
    }


    /**
     * Determines if DB type is Oracle
     * @return Returns <code>boolean</code> true if the DB type is Oracle
     * @return Returns <code>boolean</code> false if the default database type is not Oracle
     */  
    public boolean isDBVendorOracle() {
        String theString = null;
        boolean theReturnBoolean = false;
      
        try {
            theString = thePropBundle.getString( "dbVendorORACLE" ).trim();
        } catch (Exception kme ) {
            theString = null;    
        }
        
        if( theString != null ) {
            // Throws NullPointerException if theDBVendorName is null; thePropBundle is set only by
            // validateAndStoreArguments, so this must run after it.
            theReturnBoolean = theDBVendorName.equalsIgnoreCase( theString );
    }
    
        return theReturnBoolean;
    }


    /**
     * Determines if DB type is iSeries or AS/400
     * @return Returns <code>boolean</code> true if the DB type is iSeries
     * @return Returns <code>boolean</code> false if the default database type is not iSeries
     */    
    public boolean isDBVendorISeries() {
        ResourceBundle theBundle = null;
        String theString = null;
        boolean theReturnBoolean = false;
        
        try { 
        	theBundle = ResourceBundle.getBundle( "com.ibm.wca.IdResGen.IdResGenIdProperties" );		
        	theString = theBundle.getString( "dbVendorOS400" ).trim();			
        } catch ( Exception kme ) {
            theString = null;     
        }
                
        if( theString != null ) {           
            theReturnBoolean = theDBVendorName.equalsIgnoreCase( theString );
    }
    
        return theReturnBoolean;
    }
    
      
    /**
     * Determines if default database type is Cloudscape
     * @return Returns <code>boolean</code> true if DB type is cloudscape
     * @return Returns <code>boolean</code> false if DB type is not cloudscape
     */    
    public boolean isDBVendorCloudscape() {
        // Throws NullPointerException when no DBVendorName was configured.
        boolean theReturnBoolean = theDBVendorName.equalsIgnoreCase( "Cloudscape" );
        return theReturnBoolean;
    }
    
    
    /**
     * Determines if DB type is OS390 or zOS
     * @return Returns <code>boolean</code> true if DB type is OS390
     * @return Returns <code>boolean</code> false if DB type is not OS390
     */    
    public boolean isDBVendorOS390() {

        com.ibm.wcm.common.Debug.print("IdResolve::Vendor Name: " + theDBVendorName);

        ResourceBundle theBundle = null;
        String theString = null;
        boolean theReturnBoolean = false;
                                    
        try { 
        	
        	String className = "com.ibm.wca.IdResGen.IdResGenIdProperties";
        	theBundle = ResourceBundle.getBundle( className );		
        	theString = theBundle.getString( "dbVendorOS390" ).trim();	

        	com.ibm.wcm.common.Debug.print("IdResolve::os390Name: " + theString);

            if( theString != null ) {           
                theReturnBoolean = theDBVendorName.equalsIgnoreCase( theString );
                com.ibm.wcm.common.Debug.print("IdResolve:isOS390: " + theReturnBoolean);
            } else {
                theReturnBoolean = false;
            }

        } catch ( Exception kme ) {
            return theReturnBoolean;
        }
        
        return theReturnBoolean;
    }

    
    /**
     * Retrieves the Database specific timestamp format
     * @return Returns a <code>String</code> containing the database 
     * specific time format
     */
    public String getDatabaseSpecificFormat() {    
        // Throws NullPointerException when the customizer has no DatabaseSpecificFormat key, since
        // getIdString then returns null.
        return new String( getIdString( "DatabaseSpecificFormat" ) );
    }
    

    /**
     * Obtains a DB connection as a <code>Connection</code> object,
     * either from the data source or through the JDBC driver.
     * @exception Exception is thrown if there is an error.
     */   
    protected void obtainConnection() 
        throws Exception 
    { 
        // The connection is built only once; a connection given through setConnection beforehand
        // skips all setup, including loading the customizer.
        if( theConnection == null ) 
        {	
            setUpJDBCData();            
			
			if (theDBVendorName != null) {
				
			    if ( useDSFlag == true ) {
			        try {
			            new TraceMessage(this.getClass(), "obtainConnection", "com.ibm.wca.IdResGen.IdResGenProperties", "UsingDataSource" );
			            new InfoMessage(getClass(), "obtainConnection", "UsingDataSource", "com.ibm.wca.IdResGen.IdResGenProperties");  
			            com.ibm.wcm.common.Debug.print("IdResolve: datasource to be fetched from WCS.");
			            theConnection = BaseJDBCHelper.getDataSource().getConnection();
			            if ( theConnection != null ) {
			                com.ibm.wcm.common.Debug.print("IdResolve: datasource is fetched.");
			                new TraceMessage(this.getClass(), "obtainConnection", "com.ibm.wca.IdResGen.IdResGenProperties", "DataSourceSuccess" );
			        		new InfoMessage(getClass(), "obtainConnection", "DataSourceSuccess", "com.ibm.wca.IdResGen.IdResGenProperties"); 
			            } else {
			                com.ibm.wcm.common.Debug.print("IdResolve: datasource is not fetched.");
				        	new TraceMessage(this.getClass(), "obtainConnection", "com.ibm.wca.IdResGen.IdResGenProperties", "DataSourceFailed" );
				        	new com.ibm.wca.IdResGen.Logging.ErrorMessage( IdResolve.class, "obtainConnection", "DataSourceFailed", "com.ibm.wca.IdResGen.IdResGenProperties" );
				        	new InfoMessage(getClass(), "obtainConnection", "DataSourceFailed", "com.ibm.wca.IdResGen.IdResGenProperties"); 
			            }					            
			        } catch (Exception e) {						            
			            com.ibm.wcm.common.Debug.print("exception in obtain connection"+e);
			            throw e;
			        }
			    } else if (theDBDriverName != null && theDBURL != null) 
				{
		
					try 
					{
						new TraceMessage(this.getClass(), "obtainConnection", "com.ibm.wca.IdResGen.IdResGenProperties", "NewDatabaseConnection" );
						new InfoMessage(getClass(), "obtainConnection", "NewDatabaseConnection", "com.ibm.wca.IdResGen.IdResGenProperties"); 
						
						// The driver class must have a public no-argument constructor; it is
						// registered with DriverManager before connecting.
						Driver theDriver = (Driver)Class.forName(theDBDriverName).newInstance();
						
						DriverManager.registerDriver(theDriver);
						
						try 
						{	
							// The database argument is appended directly to the URL; a first
							// attempt adds ";cursor hold=false" and, if it fails for any reason, a
							// plain connection is tried.
							theConnection = DriverManager.getConnection(theDBURL + theDataSource + ";cursor hold=false", theUserId, thePassword);
						} 
						catch (Exception e) { }

						if( theConnection == null ) 
						{
							theConnection = DriverManager.getConnection(theDBURL + theDataSource, theUserId, thePassword);
						}	
					} 
					catch (Exception e) 
					{
						throw e;
					} catch (UnsatisfiedLinkError ule){
						ule.printStackTrace();
						throw new Exception(ule.getMessage());	
					}
				} else 
				{
					// With no driver or URL the error is only logged and theConnection stays null.
					new ErrorMessage(getClass(), "obtainConnection", "DBInfoError", "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] { theCustomizerFile });
				}
		        
		       } else {
		       new ErrorMessage(getClass(), "obtainConnection", "DBInfoError", "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] { theCustomizerFile });
		     }
        }
    }

    /**
     * Sets the DB connection to a specific value.
     * @param ncon is a java.sql.Connection object to be set.
     */   
    protected void setConnection(Connection ncon ){
        this.theConnection=ncon;
    }

    
    /**
     * Retrieves the DB connection.
     * @return Returns a <code>Connection</code> object.
     */
	public Connection getConnection( )
	{
        return theConnection;
    }


    /**
     * Retrieves the user id for the database.
     * @return Returns a <code>String</code> containing the 
     * user ID for the database connection.
     */ 
	public String getUserId( )
    {
        return theUserId;
    }
    
   
    /**
     * Retrieves the password for the user ID.
     * @return Returns a <code>String</code> containing the 
     * password for the user ID.
     */  
	public String getPassword( )
    {
        return thePassword;
    }
    
    
    /**
     * Retrieves the database source.
     * @return a <code>String</code> with the database name.
     */   
	public String getDataSource( )
	{
        return theDataSource;
    }

    
    /**
     * Formats a timestamp into the target time stamp format.
     * @param datetime is a <code>String</code> with 
     * the timestamp to be set.
     * @return Returns a <code>String</code> representing
     * the timestamp in the target format
     */  
	public String formatDate( String datetime ) 
        throws Exception 
    {
        return formatTimeStampForTarget( datetime );
    }
    
    
    /**
     * Formats a timestamp into the target time stamp format.
     * @param datetime is a <code>String</code> with 
     * the timestamp to be set.
     * @return Returns a <code>String</code> representing
     * the timestamp in the target format
     */  
	public String formatTimeStamp( String datetime ) 
        throws Exception 
    {
        return formatTimeStampForTarget( datetime );
    }


    /**
     * Formats a timestamp into the target time stamp format.
     * @param datetime is a <code>String</code> with 
     * the timestamp to be set.
     * @return Returns a <code>String</code> representing
     * the timestamp in the target format
     */  
	public String formatTimeStampForTarget( String datetime ) 
        throws Exception 
    {
        String theMask = null;


        try {
            // If the key is missing getIdString returns null and new String throws
            // NullPointerException, which is caught here, so a null mask is passed on.
            theMask = new String( getIdString( "TargetTimeStampFormat") );
        } catch (MissingResourceException e ) {
            e.getMessage();    

        } catch (Exception e) {
            e.getMessage();
        }

        return formatTimeStampWithMask( datetime, theMask );

	}
	
	
    /**
     * Formats a timestamp into the timestamp format set in theMask.
     * @param datetime is a <code>String</code> with 
     * the timestamp to be set.
     * @param theMask is a <code>String</code> of the 
     * timestamp format/mask to use for the returned timestamp
     * @return Returns a <code>String</code> representing
     * the timestamp in the format of theMask
     */   
	public String formatTimeStampWithMask( String datetime, String theMask ) 
        throws Exception 
    {


        TimeStampFormatter timeFormatter = new TimeStampFormatter();
        String dts = null;

        // An empty timestamp is returned unchanged without formatting; a null one throws
        // NullPointerException.
        if( datetime.equals( "" )) {
            return new String(datetime);
        } else {
            timeFormatter.setOutputFormatMask(theMask);
            timeFormatter.setInputFormatMasks(getInputTimeStampMasks());

            try {
                dts = timeFormatter.format(datetime);
            } catch( Exception e ) {
                dts = null;
                e.printStackTrace(); 
            }
            return dts;
        }
    }
    

    /**
     * Retrieves masks/time format to be used for a given database.
     * @return Returns a <code>Vector</code> containing the input mask Strings
     * which describe the timestamp to be passed into the Resolver.
     */ 
	public Vector getInputTimeStampMasks()
	{
        String theTimeMask = null;
        int theX = 0;
        String theFormat = null;
        boolean theFlag = true;
        
        // Masks are read once and cached; later changes to the customizer are not seen.
        if (theInputTimeStampFormats == null) {
            theInputTimeStampFormats = new Vector();
            
            // Keys InputTimeStampFormat.1, .2 and so on are read in order until the first missing
            // number, so a gap ends the list; e.g. keys 1, 2 and 4 give only two masks.
            while(theFlag == true)
            {
                theX++;
                theTimeMask = null;
    
				try {
						theFormat = getInputTimeStampFormat( "InputTimeStampFormat." + theX);

						if (theFormat != null) {
							theTimeMask = new String(theFormat);
	    
						} else {
							theFlag = false;
						}
				} catch (MissingResourceException e ) {
					theTimeMask = null;
                    theFlag = false;
				} catch (Exception e) {
					theTimeMask = null;
				}

                if (theTimeMask != null)
                {
					theInputTimeStampFormats.addElement(theTimeMask);
                }                               
            }
        }
        
        return( theInputTimeStampFormats );
    }       
    

    /**
     * Caps the fraction after the last '.' at 000999 when it exceeds 999.
     * @param theString - the timestamp
     * @return Returns the possibly truncated timestamp
     */ 
	private String truncateMilliSeconds(String theString){

		// For "2004-01-01 10:00:00.123456" the fraction 123456 is above 999 and the result ends in
		// ".000999"; a fraction of 999 or less is kept. A string with no '.' parses the whole
		// string and throws NumberFormatException when it is not numeric.
		String theStringTemp=theString.substring(theString.lastIndexOf('.')+1);
		int theValue=Integer.parseInt(theStringTemp);
		if(theValue> 999) {
			theString= theString.substring(0,theString.lastIndexOf('.')+1)+"000999";
		}
		return(theString);
	}


    /**
     * Retrieve given Input TimeStamp Format from the customizer resource
	 * @param id - the key of the timestamp format
     * @return Returns a <code>String</code> representing the
	 *    input time stamp format, or null if not found
     */ 
    public String getInputTimeStampFormat( String id )
    {        
		String theString = null;

		try {   
			theString = theCustomizerResource.getString( id ).trim();
		} catch( Exception kme ) {
			theString = null;
		}
	
		return theString;    
    }


    /**
     * Retrieve a string from the customizer resource
     * @return Returns the trimmed <code>String</code> for the
     * given key, or null if not found.
     */    
	 public String getIdString( String id ) {
        
		String theString = null;

		try {
			theString = theCustomizerResource.getString( id ).trim();
		} catch( Exception  kme ) {
			theString = null;
		}

        return theString;    
    }


    /* Called by main to validate and store the input arguments.
     * The argument keywords are read from
     * com.ibm.wca.IdResGen.IdResGenIdProperties.
     */
    public void validateAndStoreArguments(String[] args) throws Exception {
        boolean  theErrorFlag = false;
        int i = 0;
        // Keyword texts come from IdResGenIdProperties and are trimmed before hashing, so
        // surrounding spaces in the bundle do not matter, but the command-line argument itself is
        // not trimmed.
        int theInfileHash=theResolverIdResource.getString("Inputfile").trim().hashCode();
        int theOutfileHash=theResolverIdResource.getString("Outputfile").trim().hashCode();
        int thePropHash=theResolverIdResource.getString("Propfile").trim().hashCode();
        int theDatabaseHash=theResolverIdResource.getString("Database").trim().hashCode();
        int theDatabaseUserHash=theResolverIdResource.getString("DatabaseUser").trim().hashCode();
        int theDatabasePasswordHash=theResolverIdResource.getString("DatabasePassword").trim().hashCode();
        int theMethodHash=theResolverIdResource.getString("Method").trim().hashCode();
        int theUpdtMethodHash=theResolverIdResource.getString("UpdtMethod").trim().hashCode();
        int theLoadMethodHash=theResolverIdResource.getString("LoadMethod").trim().hashCode();
        int theMixedMethodHash=theResolverIdResource.getString("MixedMethod").trim().hashCode();
        int thePoolSizeHash=theResolverIdResource.getString("PoolSize").trim().hashCode();        
        int theCustomizerHash=theResolverIdResource.getString("Customizer").trim().hashCode();
        int theSchemaNameHash=theResolverIdResource.getString("Schemaname").trim().hashCode();
        int theMaximumErrorHash=theResolverIdResource.getString("MaximumError").trim().hashCode();
        int theOptimizeFlagHash=theResolverIdResource.getString("OptimizeFlag").trim().hashCode();
        int theInputDirHash=theResolverIdResource.getString("InputDirectory").trim().hashCode();
        int theInputFileListHash=theResolverIdResource.getString("InfileList").trim().hashCode();
        int theUseDataSourceHash=theResolverIdResource.getString("UseDataSource").trim().hashCode();
        int theArgument=0;

        final String METHOD_NAME = "validateAndStoreArguments";
        final String propFileName = "com.ibm.wca.IdResGen.IdResGenProperties";

        thePropBundle = ResourceBundle.getBundle( propFileName );	

        thePropfile = "IdResolveKeys";

        String theArg = null;
        
        try {
            for( ;i<args.length; i++ ) {
                theArg=args[i];
                // Arguments are matched by String.hashCode against the keyword hashes, so two
                // different strings with equal hashes are treated as the same keyword; the chain
                // order decides which branch wins.
                theArgument=theArg.hashCode();
                
                if(theArgument == theInfileHash) {
                    // Values are split on commas only, so a file path that itself contains a comma
                    // is split into two input files; a missing value raises
                    // ArrayIndexOutOfBoundsException, caught below as a missing-value error.
                    StringTokenizer st= new StringTokenizer(args[++i],",");
                    while(st.hasMoreTokens())
                    {
                        theInfile.add(st.nextToken());
                    }                    
                } else if( theArgument == theInputDirHash ) {
                	theInputDir=args[++i];                    
                    
                    File dir = new File(args[i]);
                    File[] fileList = dir.listFiles();
                    // listFiles returns null for a path that is not a readable directory.
                    if( fileList == null ) {
                        new ErrorMessage(IdResolve.class, METHOD_NAME, "ArgAndValue", propFileName, new Object[] {theArg, args[i]} );
                        theErrorFlag = true;
                        fileList = new File[0];
                    }
                    for(int j=0;j<fileList.length;j++) {
                    	// Any name containing "xml" and not containing "error" is taken, so files
                    	// such as the error documents this tool writes are skipped, and order
                    	// follows listFiles, which is unspecified.
                    	if(fileList[j].getName().indexOf("xml")!=-1 && fileList[j].getName().indexOf("error")==-1) {
                            theInfile.add(fileList[j].getAbsolutePath());
                        }
                    }
                } else if( theArgument == theInputFileListHash ) {
                	theInfileList=args[++i]; 
										
					BufferedReader is = new BufferedReader(new FileReader(theInfileList));
					StringBuffer buff = new StringBuffer();
                	String str = null;
                	// Lines are joined with no separator, so a comma is needed between entries
                	// even across line breaks; a name split over two lines becomes one name.
                	while ((str =  is.readLine()) != null) {
                   		buff.append(str);
                    }
                    is.close();

                    com.ibm.wcm.common.Debug.print(buff.toString());
                    
                   	StringTokenizer st= new StringTokenizer(buff.toString(),",");
                    while(st.hasMoreTokens())
                    {
                        theInfile.add(st.nextToken());
                    }  
					
                } else if (theArgument == theDatabaseHash) {
                    theDataSource = args[++i];
                } else if (theArgument == theDatabaseUserHash) {
                    theUserId = args[++i];
                } else if (theArgument == theDatabasePasswordHash) {
                    thePassword = args[++i];
                } else if (theArgument == theOutfileHash) {
                    theOutfile = args[++i];
                } else if (theArgument == thePropHash) {
                    thePropfile = args[++i];
                } else if (theArgument == theMethodHash) {
                    theArgument=args[++i].hashCode();
                    if (theArgument==theUpdtMethodHash) {
                        theRunMode=UPDATEMODE;
                    } else if(theArgument==theLoadMethodHash) {
                        theRunMode=LOADMODE;
                    } else if(theArgument==theMixedMethodHash) {
                        theRunMode=MIXEDMODE;
                    } else {
                        theRunMode=NOMODE;
                    }
                } else if (theArgument == thePoolSizeHash) {
                    i++;
                    try {
                        thePoolSize = Integer.parseInt(args[i]);
                    } catch (NumberFormatException nfe) {
                        thePoolSize = theDefaultPoolSize;
                    }

                    // Zero, negative or unparsable pool sizes fall back to the default of 50.
                    if(thePoolSize <= 0) {
                        thePoolSize = theDefaultPoolSize;
                    }
                } else if (theArgument == theCustomizerHash) {
                    theCustomizerFile = args[++i];
                } else if (theArgument == theSchemaNameHash) {
                    theSchemaName = args[++i];
                } else if (theArgument == theMaximumErrorHash) {
                    i++;
                    try {
                        theMaxErrorCount = Integer.parseInt(args[i]);
                    } catch (NumberFormatException nfe) {
                        theMaxErrorCount = 1;
                    }
                    // The limit is at least 1, so by default the parser is terminated at the first
                    // unresolved id.
                    if(theMaxErrorCount <= 0)
                        theMaxErrorCount = 1;
                } else if (theArgument == theOptimizeFlagHash) {
                    i++;
                    // Only "false" or "no" in any case turns optimizing off; any other value
                    // leaves the flag as it was.
                    if( args[i].equalsIgnoreCase( "false" ) || args[i].equalsIgnoreCase( "no" ) ) {
                        theOptimizeFlag=false;                        
                    }
                } else if (theArgument == theUseDataSourceHash) {
                    // UseDataSource takes no value, so i is not advanced here; the message below
                    // then logs the flag itself as its own value.
                    useDSFlag = true;
                    com.ibm.wcm.common.Debug.print("the useds flag has encountered");
                    new com.ibm.wca.IdResGen.Logging.TraceMessage(this.getClass(), "validateAndStoreArguments", 
                    		"com.ibm.wca.IdResGen.IdResGenProperties", "UsingDataSource" );

                    new InfoMessage(getClass(), "validateAndStoreArguments", "UsingDataSource", 
                    		"com.ibm.wca.IdResGen.IdResGenProperties"); 
                } else {
                    new ErrorMessage(IdResolve.class, METHOD_NAME, "InvalidArguments", propFileName, new Object[] {args[i]} );
                    // An unknown keyword is assumed to carry a value, so the next argument is
                    // skipped as well; the ArgAndValue message below then logs that skipped
                    // argument.
                    ++i;
                }

                // theArgument is reused after the Method branch to hold the hash of the method
                // value, so this check compares against that hash for Method arguments rather than
                // the keyword hash.
                if (theArgument==theDatabasePasswordHash) {
                    new InfoMessage(IdResolve.class, METHOD_NAME, "ArgAndValue", propFileName, new Object[] {theArg, "********"} );
                } else {
                    new InfoMessage(IdResolve.class, METHOD_NAME, "ArgAndValue", propFileName, new Object[] {theArg, args[i]} );    
                }
            }
        } catch( ArrayIndexOutOfBoundsException aooube ) {
            theErrorFlag = true;
            new ErrorMessage(IdResolve.class, METHOD_NAME, "ArgAndValue", propFileName, new Object[] {theArg, "(null)"} );
        }

        if( theRunMode == NOMODE ) {
            new ErrorMessage(IdResolve.class, METHOD_NAME, "MethodNeeded", propFileName );
				theErrorFlag = true;                               
        }
        // User, password and database are all required unless the data source flag is set, because
        // in that case the connection comes from BaseJDBCHelper instead of the JDBC URL.
        if( (theDataSource == null || theUserId == null || thePassword == null) && (useDSFlag == false)) {
            new ErrorMessage(IdResolve.class, METHOD_NAME, "InvalidUserInfo", propFileName );
				theErrorFlag = true;                               
        }
        // An input directory or list that yields no files still passes this check, because only
        // the option's presence is tested, not theInfile being filled.
        if( (theInfile.isEmpty() && theInputDir == null && theInfileList==null) || theOutfile == null ) {
            new ErrorMessage(IdResolve.class, METHOD_NAME, "InvalidFileInfo", propFileName );
			theErrorFlag = true;                               
        }
        if( theErrorFlag ) {
            throw new Exception( "InvalidArguments" );
        }
    }

    
    private ResourceBundle loadCustomizerResource() {
        FileInputStream fis = null;
        ResourceBundle rb = null;

        if (theCustomizerFile != null) {	
        	String s = null;
        	
        	// The customizer is looked for first as a file path as given, then with ".properties"
        	// appended, and theCustomizerFile is updated to whichever name was loaded.
        	try {
        		fis = new FileInputStream(theCustomizerFile);

        		s = theCustomizerFile;
        	} catch (Exception e) {		
        	}

        	if (fis == null) {
        		try {
        			fis = new FileInputStream(theCustomizerFile + ".properties");
        			s = theCustomizerFile + ".properties";
        		} catch (Exception e1) {		
        		}
        	}

        	if (fis != null) {
        		try {
        			rb = new PropertyResourceBundle(fis);
        			theCustomizerFile = s;

        		} catch(Exception e) {			
        		} finally {
        			try {
        				fis.close();
        			} catch(Exception e) {
        			}
        		}
        	}
        }

        // If no file could be read, the name is tried as a bundle on the class path, and then with
        // a ".properties" suffix removed, e.g. "my/Cust.properties" becomes bundle "my/Cust".
        if (rb == null && theCustomizerFile != null) {		
        	try {
        		rb = ResourceBundle.getBundle(theCustomizerFile);        		
        	} catch (MissingResourceException mre ) {		
        	} catch (Exception e) {		
        	}

        	if (rb == null) 
        	{  
                // The warning is logged before the suffix retry, so it can appear even when that
                // retry then loads the bundle.
                new WarnMessage(this.getClass(), "setUpJDBCData", "DBInfoPropertiesNotFound", 
                		"com.ibm.wca.IdResGen.IdResGenProperties", new Object[] { (theCustomizerFile) });
            }

        	if (rb == null) {
        		int lastIndex = theCustomizerFile.indexOf(".properties");

        		if (lastIndex != -1) {
        			String fileName = theCustomizerFile.substring(0, lastIndex);

        			try {
        				rb = ResourceBundle.getBundle(fileName);
        				theCustomizerFile = fileName;
        			} catch (MissingResourceException mre ) {		
        			} catch (Exception e) {
        			}
        		}		
        	}
        }

        return (rb);
    }
    
    /**
     * Called after unresolved id found
     */
    public void idNotResolved() {
        Debug.print("Incrementing UnresolvedIdCount... ") ;
        theUnresolvedIDCount++;

        // Parsing is stopped once the count of the current file reaches the maximum error count;
        // the count is per file, since execute resets it after each file.
        if(theUnresolvedIDCount >= theMaxErrorCount ){
            theParser.terminate();
        }
    }

    /**
     * Called after duplicate timestamp detected
     */
    public void increaseDupCount(){
        theDuplicateCount++;
    }
    
    /**
     * Resets the unresolved id count to 0
     */
    public void resetUnresolveCount(){
        theUnresolvedIDCount=0;
    }
    
    /**
     * Gets reference to default handler
     * 
     * @return DefaultHandler for this instance 
     */
    public DefaultHandler getDefaultHandler(){
        return theDefaultHandler;
    }
    
	/**
     * Loads list of columns ignored for timestamp comparison from
     * the customizer resource.
     */
	public void loadColumnsIgnoredInComparison() {
		String getStr = getIdString( "ColumnsIgnoredInTimeStampComparison" ) ;
    	// Each call appends again, so calling this twice duplicates the entries.
    	if (getStr != null) {
            StringTokenizer st = new StringTokenizer(getStr,";");
            while(st.hasMoreTokens()) {
                // Column names are stored upper-cased in English locale so comparisons do not
                // depend on the default locale; entries are separated by ';' and are not trimmed.
                columnsIgnoredForTSComp.add(st.nextToken().toUpperCase(Locale.ENGLISH));
            }
        }
    }
}

/*
 * Static helpers for several jobs: parsing and splitting strings, turning interleaved x,y ordinate
 * arrays into AWT shapes and bounding boxes, reading a file into a byte array, opening JDBC
 * connections with fallbacks, reading version information, and checking or quoting SQL names. Most
 * methods are independent and keep no state. The one shared value is m_conn. The static
 * initializer sets it once, and enquoteNameSQLName picks its quoting path by whether m_conn is
 * present. enquoteTableName splits a dotted name into its parts and quotes each one through
 * enquoteNameSQLName, which is how Pc2Dem builds the table name in its block query.
 */
package oracle.spatial.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleStatement;
import oracle.jdbc.OracleTypes;
import oracle.jdbc.pool.OracleDataSource;

public class Util {
  
  static {
    // Stays null when the default connection URL can't be used, for example outside a database
    // session. The failure is swallowed, so class loading never fails because of it.
    Connection conn = null;
    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");
    }
    catch (Exception ex) {
      // ignore 
    }
    
    // m_conn is final, so its value is fixed here for the life of the class.
    m_conn = conn; 
  }
  
  /**
   * Reads numbers separated by whitespace, commas or semicolons, stopping at the first token that
   * is not a number. For example, "1,2;3" gives {1,2,3}. Returns null when no number is found or
   * reading fails. Each number takes at least one character plus a separator, so length/2+1 slots
   * are enough.
   */
  public static double [] convert(String s)
  {
    double [] dd = new double[s.length()/2+1];
    int count = 0;

    StreamTokenizer st = 
      new StreamTokenizer(new StringReader((s.trim())));

    st.whitespaceChars(',', ',');
    st.whitespaceChars(';', ';');
    
    
    try {
        while (st.nextToken() == StreamTokenizer.TT_NUMBER)
            dd[count++] = st.nval;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      return null;
    } finally {
      st = null;
    }
    
    if (count == 0)
      return null;
    
    double[] d = new double[count];
    for (int i=0; i<count; i++)
      d[i] = dd[i]; 
    
    dd = null;
    st = null;
    
    return d;
  }
  
  /**
   * Every character of delim counts as a separator and empty tokens are dropped, so "a,,b" split
   * by "," gives [a, b].
   */
  public static ArrayList splitBy(String s, String delim)
  {
    StringTokenizer st = new StringTokenizer(s, delim);
    ArrayList a = new ArrayList();

    while (st.hasMoreTokens()) 
      a.add(st.nextToken());
    
    return a;
  }

  /**
   * d holds interleaved x,y pairs. The first pair starts the path and each later pair adds a line.
   * A trailing odd value is ignored. The path is closed only when the flag is set. At least two
   * values are needed.
   */
  public static Shape getShape(double [] d, boolean bOrdinates2Dim)
  {
    int i;
    GeneralPath poly = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    poly.moveTo((float)d[0], (float)d[1]);
    for (i=1; i<d.length/2; i++)
      poly.lineTo((float)d[i*2], (float)d[i*2+1]);

    if (bOrdinates2Dim)
      poly.closePath();
    
    return poly;
  }
  
  /**
   * Uses the same x,y interleaving as getShape. For example, {1,3,5,8} spans x 1..5 and y 3..8,
   * giving a rectangle at (1,3) with width 4 and height 5.
   */
  public static Rectangle2D.Double mbr(double [] d)
  {
    double minX, maxX, minY, maxY;
    minX = maxX = d[0];
    minY = maxY = d[1];
    
    for (int i=1; i<d.length/2; i++)
    {
      if (minX > d[i*2]) minX = d[i*2];
      if (maxX < d[i*2]) maxX = d[i*2];

      if (minY > d[i*2+1]) minY = d[i*2+1];
      if (maxY < d[i*2+1]) maxY = d[i*2+1];
    }
    
    return (new Rectangle2D.Double(minX, minY, maxX-minX, maxY-minY));

  }

  /**
   * Full 2048-byte chunks are kept in v, and the first read that does not fill the buffer ends the
   * loop, leaving the final partial chunk in buffer. A 5000-byte file gives two chunks and nRead
   * 904, so the size is 2*2048+904.
   */
  public static byte [] readFile(String file) throws java.io.IOException
  {
    byte [] buffer = new byte[2048];
    FileInputStream is = new FileInputStream(file);
    Vector v = new Vector(32);
    int fileSize = 0;
    int nRead;
    
    try
    {
      while ((nRead=is.read(buffer))==buffer.length) 
      {
        v.addElement(buffer);
        buffer = new byte[2048];
      }
    }
    finally
    {
      is.close();
    }
    
    // A read of -1 here means the data ended exactly at a chunk boundary. In that case buffer is a
    // fresh, unused array, and nRead is set to 0 so the final copy adds nothing. An empty file
    // returns null.
    if (nRead<=0) 
    {
      // file length is a multiple of the buffer size (or the file is empty)
      if (v.size() == 0)
        return null;
      nRead = 0;
    }
      
    fileSize = v.size()*buffer.length + nRead;
    byte [] full = new byte[fileSize];
    int offset = 0;       
    for (int i=0; i<v.size(); i++)
    {
      System.arraycopy(v.elementAt(i), 0, full, offset, buffer.length);
      offset += buffer.length;
    }

    System.arraycopy(buffer, 0, full, offset, nRead);
    
    return full;
  }

  /**
   * Tries the URL built from conn_type first. If that throws an SQLException or an Error, it tries
   * a load-balanced thin data source with sid used as a service name, then a plain thin URL. It
   * returns null only when that last attempt fails. A fetchsize of zero or less becomes 32.
   */
  public static Connection connect(String host, String sid, String port, 
                                   String user, String pwd, 
                                   String conn_type, int fetchsize)
  {
    Connection conn = null;
    String sURL = getConnStr(conn_type, host, port, sid);
      
    if (fetchsize <= 0) 
        fetchsize = 32;

    try 
    {
      // The Oracle driver is registered only when no JDBC driver is registered at all.
      if (!DriverManager.getDrivers().hasMoreElements())
        DriverManager.registerDriver(new OracleDriver());
      
      conn = DriverManager.getConnection(sURL, user, pwd);
      ((OracleConnection)conn).setDefaultRowPrefetch(fetchsize);
    } 
    catch (SQLException e) 
    {
      try 
      {
        sURL = "jdbc:oracle:thin:@(DESCRIPTION=" + "(LOAD_BALANCE=on)" +
               "(ADDRESS_LIST=" + "(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + 
               ") " + "(PORT=" + port + ")))" + "(CONNECT_DATA=" +
               "(SERVICE_NAME=" + sid + ")))";
        
        OracleDataSource s = new OracleDataSource();
        s.setDriverType("thin");
        s.setURL(sURL);
        s.setUser(user);
        s.setPassword(pwd);
        conn = s.getConnection();
        // The data-source path returns at once, so its connection gets no row prefetch setting.
        conn.setAutoCommit(false);
        if (conn != null)
          return conn;
      }
      catch (Exception ee) {
      } 
      
      try 
      {
        sURL = getConnStr("thin", host, port, sid);

        if (!DriverManager.getDrivers().hasMoreElements())
          DriverManager.registerDriver(new OracleDriver());
      
        conn = DriverManager.getConnection(sURL, user, pwd);
        ((OracleConnection)conn).setDefaultRowPrefetch(fetchsize);
      }  
      catch (SQLException ee) 
      {
        ee.printStackTrace();
        return null;
      }
    } 
    catch (Error e) 
    {
      try 
      {
        sURL = "jdbc:oracle:thin:@(DESCRIPTION=" + "(LOAD_BALANCE=on)" +
               "(ADDRESS_LIST=" + "(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + 
               ") " + "(PORT=" + port + ")))" + "(CONNECT_DATA=" +
               "(SERVICE_NAME=" + sid + ")))";
        
        OracleDataSource s = new OracleDataSource();
        s.setDriverType("thin");
        s.setURL(sURL);
        s.setUser(user);
        s.setPassword(pwd);
        conn = s.getConnection();
        conn.setAutoCommit(false);
        if (conn != null)
          return conn;
      }
      catch (Exception ee) {
      } 
      
      try 
      {
        sURL = getConnStr("thin", host, port, sid);

        if (!DriverManager.getDrivers().hasMoreElements())
          DriverManager.registerDriver(new OracleDriver());
      
        conn = DriverManager.getConnection(sURL, user, pwd);
        ((OracleConnection)conn).setDefaultRowPrefetch(fetchsize);
      }  
      catch (SQLException ee) 
      {
        ee.printStackTrace();
        return null;
      }
    } 

    // Every connection that reaches this point leaves with auto-commit off. A failure to switch it
    // off is ignored.
    try
    {
      conn.setAutoCommit(false);
    }
    catch (SQLException e)
    {
    }

    return conn;
  }
  
  /**
   * Returns null after printing the error when the metadata can't be read.
   */
  public static String getJDBCDriverVersion(Connection c)
  {
    try {
      return c.getMetaData().getDriverVersion();
    } catch (SQLException e) {
      e.printStackTrace(System.err);
      return null;
    }
  }

  public static String getDBVersion(Connection c)
  {
    try {
      return c.getMetaData().getDatabaseProductVersion();
    } catch (SQLException e) {
      e.printStackTrace(System.err);
      return null;
    }
  }

  /**
   * True only for version strings naming Oracle8i or Oracle7; any other string, or none when the
   * version can't be read, gives false.
   */
  public static boolean isPre9i(Connection c)
  {
    String version = Util.getDBVersion(c);
    if (version == null)
      return false;
    if (version.indexOf("Oracle8i") >= 0)
      return true;
    if (version.indexOf("Oracle9i") >= 0)
      return false;
    if (version.indexOf("Oracle7") >= 0)
      return true;
    else
      return false;
  }

  /**
   * True for any SRID from 1 to 32767. For example, 4326 gives true, while 0 and 32768 give false.
   */
  public static boolean isGeodetic(int srid)
  {
    return (((srid > 0) && (srid < 32768)) ? true : false);
  }

  /**
   * Type matching ignores case. A missing host, port or sid, a null type, or the type "default"
   * all give the bare internal oci8 URL. "thin" gives host:port:sid, "oci8" and "oci" give a full
   * descriptor using SID, and any other type gives null.
   */
  public static String getConnStr(String type, String host, 
                                  String port, String sid)
  {
    if ((host == null) || (host.length() == 0) || 
        (port == null) || (port.length() == 0) || 
        (sid == null) || (sid.length() == 0)   ||
        (type == null))
      return "jdbc:oracle:oci8:@";              // internal connection
    
    if (type.equalsIgnoreCase("default"))
      return "jdbc:oracle:oci8:@";              // internal connection
    
    if (type.equalsIgnoreCase("thin"))
      return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;

    if ((type.equalsIgnoreCase("oci8")) ||
        (type.equalsIgnoreCase("oci")))
    {
      return "jdbc:oracle:oci8:@(DESCRIPTION = " +
             "(ADDRESS_LIST = " +
               "(ADDRESS = " +
                 "(PROTOCOL = TCP)" +
                 "(HOST = " + host + ")"  +
                 "(PORT = " + port + ")" +
               ")" +
             ")" +
             "(CONNECT_DATA = " +
               "(SID = " + sid + ")" +
             ")" +
           ")";
    }

    if (type.equalsIgnoreCase("kprb"))
      return null;
    
    return null; 
  }

  /**
   * A component larger than the screen gets a negative position.
   */
  public static void center(Component c)
  {
    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();

    Dimension co = c.getSize();

    c.setLocation((s.width-co.width)/2, (s.height-co.height)/2);
  }

  @SuppressWarnings("unused")
static void which(String name) {}
  
  @SuppressWarnings("unused")
public static void main(String args[]) throws java.io.IOException, Exception, SQLException
  {
    double x[] = {1.0d, 3.0d, 2.0d, 3.0d, 2.0d, 8.0d, 5.0d, 8.0d, 5.0d, 3.0d, 
                  6.0d, 3.0d, 6.0d, 9.0d, 1.0d, 9.0d, 1.0d, 3.0d, 3.0d, 1.0d, 
                  8.0d, 1.0d, 8.0d, 6.0d, 7.0d, 6.0d, 7.0d, 2.0d, 4.0d, 2.0d, 
                  4.0d, 6.0d, 3.0d, 6.0d, 3.0d, 1.0d
                 };
    int e[] = new int[] {1, 1003, 1, 19, 1003, 1};
    
    double x2[] = {1.0d, 6.0d, 2.0d, 6.0d, 2.0d, 7.0d, 1.0d, 7.0d, 1.0d, 6.0d, 
                   1.0d, 3.0d, 2.0d, 3.0d, 2.0d, 4.0d, 1.0d, 4.0d, 1.0d, 3.0d, 
                   1.0d, 1.0d, 2.0d, 1.0d, 2.0d, 2.0d, 1.0d, 2.0d, 1.0d, 1.0d, 
                   3.0d, 2.0d, 4.0d, 2.0d, 4.0d, 4.0d, 3.0d, 4.0d, 3.0d, 2.0d
                  };
    
    
    int e2[] = new int[] {1, 1003, 1, 11, 1003, 1, 21, 1003, 1, 31, 1003, 1};


    int tol_digits = 3;
    double tolerance = 1.0e-8;
  }

  /**
   * Checks the trimmed text for length and characters but returns name as passed. For example, "
   * ab " with iLen 2 passes and comes back with its spaces. Letters, digits, _, #, . and $ are
   * allowed. A null or empty name gives null without any check.
   */
  public static String checkSQLName(String name, int iLen) throws SQLException
  {
    if ((name == null) || (name.length() == 0))  
      return null;

    String trimmed = name.trim();

    int i;
    char c;
    boolean bName;

    if (trimmed.length() > iLen)  
      throw new SQLException("String length Exception!(" + trimmed.length() + 
                             " > " + iLen +")");
    
    for (i=0; i<trimmed.length(); i++)
    {
      c = trimmed.charAt(i);
      
      bName = (Character.isLetterOrDigit(c) ||
               (c == '_')                   ||
               (c == '#')                   ||
               (c == '.')                   ||
               (c == '$'));
              
      if (!bName)
        throw new SQLException("Illegal character [" + c + "] in string");
    }
      
    return name;
  }
  
  /**
   * Set only by the static initializer. When it is non-null, enquoteNameSQLName quotes names
   * through it instead of through the connection it was passed.
   */
  protected static final Connection m_conn;

  /**
   * A null name returns null without calling the database. Otherwise the database function either
   * returns the name or raises an SQLException, which reaches the caller.
   */
  public static String qualifiedSQLName(Connection conn, String name) throws SQLException
  {

    String ret = null;
    CallableStatement stmt = null;
    try 
    {
      if (name != null)
      {
        stmt = conn.prepareCall("begin ? := SYS.DBMS_ASSERT.qualified_sql_name(?); end; ");
        stmt.registerOutParameter(1, OracleTypes.VARCHAR);
        stmt.setString(2, name);
        stmt.execute();
        ret = stmt.getString(1);
      } 
    } 
    finally 
    {
      try 
      {
        if (stmt != null)
          stmt.close();
      } catch (SQLException e) {
        throw e;
      }
    }

    return ret;
  }

  /**
   * Both paths quote the whole name as one identifier with upper-casing. The m_conn path quotes
   * through the driver and ignores conn, while the other path calls DBMS_ASSERT.ENQUOTE_NAME on
   * conn. Errors while closing are printed and then rethrown.
   */
  public static String enquoteNameSQLName(Connection conn, String name) throws SQLException
  {

    String ret = null;
    CallableStatement stmt = null; 
                    
    if (name != null)
    {
      if (m_conn != null) 
      {
        OracleStatement os = null;
        try
        {
          os = (OracleStatement)m_conn.createStatement();
          ret = os.enquoteIdentifier(name.toUpperCase(), true);
        }
        finally 
        {
          try 
          {
            if (os != null)
              os.close();
          } catch (SQLException e) {
            System.out.println(e.getMessage());
            throw e;
          }
        }
      } 
      else
      {
        String call_str = "begin ? := SYS.DBMS_ASSERT.ENQUOTE_NAME(?, true); end; ";
        try 
        {     
          if (name != null)
          {
            stmt = conn.prepareCall(call_str);
            stmt.registerOutParameter(1, OracleTypes.VARCHAR);
            stmt.setString(2, name);
            stmt.execute();
            ret = stmt.getString(1);
          } 
        } 
        finally 
        {
          try 
          {
            if (stmt != null)
              stmt.close();
          } catch (SQLException e) {
            System.out.println(e.getMessage());
            throw e;
          }
        }
      }
    }
      
    return ret;
  }
  
  /**
   * Each dot-separated part is quoted on its own and the parts are rejoined with dots. For
   * example, "a.b" becomes quoted a, a dot, then quoted b. A name without dots is quoted whole,
   * and a null name fails at the first indexOf.
   */
  public static String enquoteTableName(Connection conn, String name) throws SQLException
  {
    String ret = ""; 
    try
    {
      int i = name.indexOf(".");

      while (i > -1)
      {
        String s = name.substring(0, i);
        name = name.substring(i+1);
        s = enquoteNameSQLName(conn, s);
        ret = ret + s + ".";
        i = name.indexOf(".");
      }
      
      return ret + enquoteNameSQLName(conn, name);
	} 
    catch (SQLException e)
    {
      throw e;
    }
  }

  /**
   * Unlike enquoteTableName, this does not split at dots, so the whole name is quoted as one
   * identifier.
   */
  public static String enquoteColumnName(Connection conn, String name) throws SQLException
  {
    String ret = "";
    try
    {
	  ret = enquoteNameSQLName(conn, name);
	}
    catch (SQLException e)
    {
      throw e;
    }
	return ret;
  }
}

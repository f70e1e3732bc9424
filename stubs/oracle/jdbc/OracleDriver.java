// Stand-in for the database maker's JDBC driver: thin URLs reach the in-process stand-in database.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Database;

public class OracleDriver implements Driver
{
  public static final String VERSION = "1.0 (stand-in)";

  // @host:port:sid, or SERVICE_NAME= / SID= inside a (DESCRIPTION=...)
  private static final Pattern NAME =
    Pattern.compile("^jdbc:oracle:thin:@(?:[^:(]*:[^:]*:(.+)|.*\\((?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)\\).*)$");

  public Connection connect(String url, Properties info) throws SQLException
  {
    // Each oci URL throws UnsatisfiedLinkError here without any attempt to load a library; the
    // real driver throws it only when the native client library cannot be loaded.
    if (!acceptsURL(url))
      return null;
    // The oci drivers need the native client library, which this machine lacks.
    if (url.startsWith("jdbc:oracle:oci"))
      throw new UnsatisfiedLinkError("no native client library for " + url);

    Matcher m = NAME.matcher(url);
    if (!m.matches())
      throw new SQLException("Invalid URL: " + url);
    return Database.connect(m.group(1) != null ? m.group(1) : m.group(2));
  }

  public boolean acceptsURL(String url)
  {
    return (url != null) && url.startsWith("jdbc:oracle:");
  }

  public DriverPropertyInfo [] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}

// Stand-in for the database maker's data source: connects through the stand-in driver.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

public class OracleDataSource implements DataSource
{
  private String url;

  public void setDriverType(String type)
  {
    // the URL already names the driver type
  }

  public void setURL(String url)
  {
    this.url = url;
  }

  public void setUser(String user)
  {
    // the stand-in database has no users
  }

  public void setPassword(String pwd)
  {
  }

  public Connection getConnection() throws SQLException
  {
    Connection conn = new OracleDriver().connect(url, new Properties());
    if (conn == null)
      throw new SQLException("No suitable driver: " + url);
    return conn;
  }

  /**
   * Credentials are refused here with SQLFeatureNotSupportedException, whereas the real data
   * source connects with them; the user, password and driver type setters above are ignored as
   * well.
   */
  public Connection getConnection(String user, String pwd) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getConnection(user, password)");
  }

  public PrintWriter getLogWriter()
  {
    return null;
  }

  public void setLogWriter(PrintWriter out)
  {
  }

  public void setLoginTimeout(int seconds)
  {
  }

  public int getLoginTimeout()
  {
    return 0;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    throw new SQLException("not a wrapper");
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return false;
  }
}

// Stand-in for the database maker's driver interface: a connection with a row prefetch setting.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  void setDefaultRowPrefetch(int rows) throws SQLException;
}

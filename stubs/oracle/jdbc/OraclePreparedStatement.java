// Stand-in for the database maker's driver interface: a prepared statement that binds an object.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.STRUCT;

public interface OraclePreparedStatement extends PreparedStatement
{
  void setSTRUCT(int index, STRUCT value) throws SQLException;
}

// Stand-in for the database maker's driver class of SQL type codes.
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes
{
  public static final int VARCHAR = Types.VARCHAR;
}
